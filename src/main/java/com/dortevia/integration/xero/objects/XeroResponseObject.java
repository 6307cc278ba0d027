/*
 * Reduces a sign-in result to what the client needs: a connected flag, the status code and the
 * error text. Its fields are final and set once in the constructor, so a value made by of cannot
 * change after it is sent.
 */
package com.dortevia.integration.xero.objects;

import java.io.Serializable;

/**
 * What the client is told after it has asked to connect the company to Xero: whether the
 * connection was made, and if not, why. It travels to the client, so it is serializable.
 */
public class XeroResponseObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean connected;
    private final int code;
    private final String error;

    public XeroResponseObject(boolean connected, int code, String error) {
        this.connected = connected;
        this.code = code;
        this.error = error;
    }

    /**
     * The result of a sign-in answer: connected when Xero gave an access token.
     */
    public static XeroResponseObject of(ResponseObject responseObject) {
        // Connection rests on the token alone. An answer with status 200 but an empty token counts
        // as not connected, while the code and the error are passed through unchanged.
        boolean connected = responseObject.getOauth_token() != null && !responseObject.getOauth_token().isEmpty();
        return new XeroResponseObject(connected, responseObject.getCode(), responseObject.getError());
    }

    public boolean isConnected() {
        return connected;
    }

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }
}
