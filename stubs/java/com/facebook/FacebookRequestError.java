/*
 * Stand-in for the Facebook SDK's request error.
 */
package com.facebook;

/**
 * Unlike the SDK's error, this stub keeps no error code, type or category.
 */
public class FacebookRequestError {
    private final int status;
    private final String message;

    FacebookRequestError(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getRequestStatusCode() {
        return status;
    }

    public String getErrorMessage() {
        return message;
    }
}
