package com.brivivel.android.app.providers;

/** The app's access is refused: a new access code is needed. */
public class SecurityApiException extends RuntimeException {
    /**
     * Unchecked, so it can travel as an Rx error without wrapping.
     */
    public SecurityApiException(String message) {
        super(message);
    }
}
