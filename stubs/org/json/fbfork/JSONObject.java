/*
 * Stand-in for the JSON object of a private fork of the org.json library, which no registry serves.
 * It hands the work on to the served org.json library.
 */
package org.json.fbfork;

public class JSONObject {

    private final org.json.JSONObject json;

    /**
     * Reads a JSON object from its text.
     *
     * @throws JSONException when the text is not a JSON object
     */
    public JSONObject(String source) {
        try {
            this.json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    org.json.JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
