package com.brivivel.android.app.rest;

import com.brivivel.android.app.providers.SecurityApiException;

/** The backend refused the access token; body and status are its answer. */
public class SecurityRestException extends SecurityApiException {
    /**
     * HTTP status of the refusal; the message holds the response body.
     */
    public final int status;

    public SecurityRestException(String body, int status) {
        super(body);
        this.status = status;
    }
}
