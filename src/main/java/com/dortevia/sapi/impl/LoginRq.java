/*
 * Handles a login request inside a live session by filling a login response from the user id. The
 * full name comes from the stored user, module rights from the user logic and the version from the
 * installed build. The response is added to the master response list whether or not the lookups
 * succeed.
 */
package com.dortevia.sapi.impl;

import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.modules.SapiHandler;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.dortevia.fbo.User;
import com.dortevia.fbo.impl.message.response.LoginResponseImpl;
import com.dortevia.fbo.impl.message.response.MasterResponseImpl;
import com.dortevia.fbo.message.Response;
import com.dortevia.util.FbiException;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Answers a LoginRq sent in a session that is already logged in (the connection's ticket is
 * valid, so the login reaches the request processor instead of the connection's own login): the
 * session user's full name, module rights and the server version, as the connection's login
 * answer gives them.
 */
@Service("LoginRq")
public class LoginRq implements SapiHandler {

    /**
     * Both collaborators are injected by Spring and the handler holds no other state, so one
     * instance can serve every request.
     */
    @Autowired
    private ObjectManager objectManager;

    @Autowired
    private LogicUser logicUser;

    @Override
    public void execute(String request, int userId, Response response) {
        // Created before the try so that a failure still yields a response carrying the status.
        LoginResponseImpl loginResponse = new LoginResponseImpl();
        try {
            User user = objectManager.getUser(userId);
            // Joins the first and last names with one space; by string concatenation, a null part
            // is written as the text null.
            loginResponse.setUserFullName(user.getFirstName() + " " + user.getLastName());
            // Copied into a new ArrayList so the response owns its list.
            loginResponse.setModuleAccessList(new ArrayList<>(logicUser.getModuleAccess(userId)));
            loginResponse.setServerVersion(new Versioning().getInstalledVersion());
        } catch (FbiException e) {
            loginResponse.setStatusCode(e.getStatusCode());
            loginResponse.setStatusMessage(e.getMessage());
        }
        ((MasterResponseImpl) response).getResponseList().add(loginResponse);
    }
}
