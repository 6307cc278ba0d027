/*
 * Carries what a REST login sends, each field with a plain getter and setter. Nothing here checks,
 * encodes or clears the password, so it stays in the object exactly as it was set.
 */
package com.dortevia.fbo.impl.message.request;

/**
 * A REST login: the integrated application logging in (name, description and id), the user name
 * and the password, plain or already encoded.
 */
public class LoginRequest extends RequestBaseImpl {

    private static final long serialVersionUID = 1L;

    private String appName;
    private String appDescription;
    private String appId;
    private String username;
    private String password;
    /**
     * passwordEncrypted starts false, so a request that never sets it has its password treated as
     * plain. All the string fields start null.
     */
    private boolean passwordEncrypted;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** True when the password is already encoded, so it is used as sent. */
    public boolean isPasswordEncrypted() {
        return passwordEncrypted;
    }

    public void setPasswordEncrypted(boolean passwordEncrypted) {
        this.passwordEncrypted = passwordEncrypted;
    }
}
