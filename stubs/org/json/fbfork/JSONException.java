/*
 * Stand-in for the JSON exception of a private fork of the org.json library, which no registry
 * serves. Thrown by this package's JSONObject and XML when their text cannot be read.
 */
package org.json.fbfork;

public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
