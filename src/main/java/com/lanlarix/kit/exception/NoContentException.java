package com.lanlarix.kit.exception;

/**
 * An item the API listed has nothing to play or show.
 */
public class NoContentException extends Exception {

    public NoContentException(String message) {
        super(message);
    }
}
