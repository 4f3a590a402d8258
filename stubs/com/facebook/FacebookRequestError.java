/*
 * Stand-in for the Facebook Android SDK 4.x: com.facebook.FacebookRequestError.
 */
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
