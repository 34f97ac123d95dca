package com.lanlarix.kit.networking;

/**
 * The API refused the request for want of a signed-in user (HTTP 401), or the app has no user
 * and no channel to sync.
 */
public class AuthenticationRESTException extends RESTException {

    public AuthenticationRESTException(int httpCode, String message) {
        super(httpCode, message);
    }
}
