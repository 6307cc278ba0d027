/*
 * Keeps the login answer in the shape the JSON writer needs: status, token and sessionId at the
 * top, and the user's details in a nested object. The LoginResponse accessors reach through that
 * nesting, so callers never handle LoggedInUser. toXmlElement builds the XML form from the same
 * fields but leaves out the token, user id and sessionId.
 */
package com.dortevia.fbo.impl.message.response;

import com.peldatec.util.FbiMessage;
import com.dortevia.fbo.message.response.LoginResponse;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The answer to a login. The fields are written by name when the answer is sent as JSON (the REST
 * login): the status, the ticket as "token", the user's id, full name, modules and the server
 * version under "user", and the name the session's events are addressed to as "sessionId", as
 * the desktop client's REST login reads them. As XML it is the LoginRs element with UserFullName,
 * ModuleAccess (one Module per module) and ServerVersion, as the socket login answers.
 */
public class LoginResponseImpl implements LoginResponse {

    private static final long serialVersionUID = 1L;

    /**
     * The status starts as success, so only a failed login needs to set it.
     */
    private int statusCode = FbiMessage.SUCCESS.getId();
    private String statusMessage;
    /**
     * The ticket key lives in a field named token because field names become the JSON keys;
     * getTicketKey and setTicketKey read and write this field.
     */
    private String token;
    /**
     * user is never replaced, only its fields are set, so the delegating accessors below never
     * meet a null user.
     */
    private LoggedInUser user = new LoggedInUser();
    private String sessionId;

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public String getUserFullName() {
        return user.userFullName;
    }

    @Override
    public void setUserFullName(String userFullName) {
        user.userFullName = userFullName;
    }

    @Override
    public ArrayList<String> getModuleAccessList() {
        return user.moduleAccessList;
    }

    @Override
    public void setModuleAccessList(ArrayList<String> moduleAccessList) {
        user.moduleAccessList = moduleAccessList;
    }

    @Override
    public String getServerVersion() {
        return user.serverVersion;
    }

    @Override
    public void setServerVersion(String serverVersion) {
        user.serverVersion = serverVersion;
    }

    @Override
    public String getTicketKey() {
        return token;
    }

    @Override
    public void setTicketKey(String ticketKey) {
        token = ticketKey;
    }

    /**
     * The user id and session id have setters but no getters here, so they reach a client only
     * through the field-based JSON form.
     */
    @Override
    public void setUserId(int userId) {
        user.id = userId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public Element toXmlElement() {
        Element element = new Element("LoginRs");
        element.setAttribute("statusCode", String.valueOf(statusCode));
        // statusMessage is written only when set, while statusCode is always written.
        if (statusMessage != null) {
            element.setAttribute("statusMessage", statusMessage);
        }
        element.addContent(new Element("UserFullName").setText(user.userFullName));
        Element moduleAccess = new Element("ModuleAccess");
        // ModuleAccess is always added. A null or empty list gives an empty ModuleAccess element
        // rather than no element at all.
        if (user.moduleAccessList != null) {
            for (String module : user.moduleAccessList) {
                moduleAccess.addContent(new Element("Module").setText(module));
            }
        }
        element.addContent(moduleAccess);
        element.addContent(new Element("ServerVersion").setText(user.serverVersion));
        return element;
    }

    /**
     * The logged-in user as the JSON answer carries it.
     */
    private static final class LoggedInUser implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * These field names are the JSON keys, so renaming one changes what the client reads.
         * moduleAccessList starts as an empty list, not null.
         */
        private int id;
        private String userFullName;
        private ArrayList<String> moduleAccessList = new ArrayList<>();
        private String serverVersion;
    }
}
