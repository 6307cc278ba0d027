/*
 * Declares the login reply's values on top of the common ResponseBase status: full name, module
 * list, server version and ticket key, each with a getter and a setter. The user id and the
 * session id can only be written through this interface; no getter reads them back.
 */
package com.dortevia.fbo.message.response;

import java.util.ArrayList;

/**
 * The answer to a login: the user's full name, the modules the user may use, the server version
 * and the ticket key to send with later requests.
 */
public interface LoginResponse extends ResponseBase {

    String getUserFullName();

    void setUserFullName(String userFullName);

    /**
     * Declared as ArrayList, not List, so callers must pass that class to the setter.
     */
    ArrayList<String> getModuleAccessList();

    void setModuleAccessList(ArrayList<String> moduleAccessList);

    String getServerVersion();

    void setServerVersion(String serverVersion);

    String getTicketKey();

    void setTicketKey(String ticketKey);

    void setUserId(int userId);

    /** The name the session's events are addressed to (user name and address). */
    void setSessionId(String sessionId);
}
