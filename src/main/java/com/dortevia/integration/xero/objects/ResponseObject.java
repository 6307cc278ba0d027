/*
 * Carries the result of one request to an online service back to its caller. A failure is built
 * with the two-argument constructor, which sets only the status and the error text. A success is
 * filled through setters, with the body in xml or the sign-in tokens in the oauth fields and
 * refreshToken. XeroResponseObject.of reads the token, status and error from it to tell the client
 * whether a connection was made.
 */
package com.dortevia.integration.xero.objects;

/**
 * The answer of an online accounting or payment service (Xero, QuickBooks Online, Intuit
 * Payments) to a request: the HTTP status and either the body of the answer (the XML of a data
 * request) and the tokens of a sign-in, or the error text.
 */
public class ResponseObject {

    /**
     * Stays 0 when nothing sets it, as with an object made by the no-argument constructor.
     */
    private int code;
    private String error;
    private String xml;
    /**
     * A non-empty value here is what XeroResponseObject.of counts as a made connection.
     */
    private String oauth_token;
    private String oauth_token_secret;
    private String oauth_session_handle;
    private String refreshToken;

    public ResponseObject() {
    }

    /**
     * An answer without a body: a failure with its status and text.
     */
    public ResponseObject(int code, String error) {
        this.code = code;
        this.error = error;
    }

    /**
     * @return the HTTP status of the answer, 0 when the service gave none
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * @return the service's error text; null for a successful answer
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * @return the body of a successful data request; null when the request failed
     */
    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    /**
     * @return the access token of a sign-in
     */
    public String getOauth_token() {
        return oauth_token;
    }

    public void setOauth_token(String oauth_token) {
        this.oauth_token = oauth_token;
    }

    public String getOauth_token_secret() {
        return oauth_token_secret;
    }

    public void setOauth_token_secret(String oauth_token_secret) {
        this.oauth_token_secret = oauth_token_secret;
    }

    public String getOauth_session_handle() {
        return oauth_session_handle;
    }

    public void setOauth_session_handle(String oauth_session_handle) {
        this.oauth_session_handle = oauth_session_handle;
    }

    /**
     * @return the token that renews the access token
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
