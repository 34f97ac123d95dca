package com.lanlarix.kit.networking;

/**
 * The API answered with an HTTP status the caller does not accept.
 */
public class RESTException extends Exception {

    private final Integer httpCode;

    public RESTException(Integer httpCode, String message) {
        super(message);
        this.httpCode = httpCode;
    }

    /** Null when there was no HTTP answer. */
    public Integer getHttpCode() {
        return httpCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + httpCode + "): " + getMessage();
    }
}
