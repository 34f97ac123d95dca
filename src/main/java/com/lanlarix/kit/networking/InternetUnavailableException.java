package com.lanlarix.kit.networking;

/**
 * The device is offline, so the API was not called.
 */
public class InternetUnavailableException extends Exception {

    public InternetUnavailableException() {
        super("internet unavailable");
    }
}
