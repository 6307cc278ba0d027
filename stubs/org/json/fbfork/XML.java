/*
 * Stand-in for the XML/JSON conversion of a private fork of the org.json library, which no registry
 * serves. It hands the work on to the served org.json library.
 */
package org.json.fbfork;

public final class XML {

    private XML() {
    }

    /**
     * Converts an XML text to a JSON object: elements become keys, repeated elements arrays.
     *
     * @throws JSONException when the text cannot be read
     */
    public static JSONObject toJSONObject(String xml) {
        try {
            return new JSONObject(org.json.XML.toJSONObject(xml));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * Converts a JSON object to XML text.
     */
    public static String toString(JSONObject jsonObject) {
        try {
            return org.json.XML.toString(jsonObject.getJson());
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
