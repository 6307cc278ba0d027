/*
 * Serves the server administration screen for clients. It reads and saves the single-login and
 * inactivity-timeout settings, and returns the current connection list. It can also disconnect
 * chosen connections, restart the server after a delay and reset the admin password. Each method
 * is a thin wrapper: it pulls values out of the request event, hands them to the logic service and
 * wraps the result or error in a response event.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.Module;
import com.peldatec.common.MethodConst;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ConnectionRowData;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.setup.LogicServer;
import com.peldatec.eve.modules.logic.setup.LogicServerAdministration;
import com.peldatec.util.KeyConst;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class ServerAdministrationModule extends BaseModule {

    /**
     * Used only to disconnect users, while every other action goes to the administration logic.
     */
    private LogicServer logicServer;
    private LogicServerAdministration logicServerAdministration;

    public ServerAdministrationModule() {
        this.setModuleDetails(Module.SERVER_ADMINISTRATION);
    }

    /**
     * Calls the no-arg constructor first, so the module details are set before the injected
     * services are stored.
     */
    @Autowired
    public ServerAdministrationModule(final LogicServer logicServer,
                                      final LogicServerAdministration logicServerAdministration) {
        this();
        this.logicServer = logicServer;
        this.logicServerAdministration = logicServerAdministration;
    }

    @ClientCalled(methodName = MethodConst.SERVER_ADMINISTRATION_DATA)
    public EVEvent getData(final EVEvent request) {
        // The connection list, single-login flag and inactivity timeout all come from one getData
        // snapshot, so the three values match each other.
        final LogicServerAdministration.Data data = this.logicServerAdministration.getData();
        final EVEvent response = EVEventUtil.createResponse(request);

        response.addRawList(KeyConst.CONNECTION_LIST, data.connectionList());
        response.add(KeyConst.SINGLE_LOGIN_PER_USER, data.singleLogin());
        response.add(KeyConst.INACTIVITY_TIMEOUT, data.inactivityTimeout());

        return response;
    }

    @ClientCalled(methodName = MethodConst.SAVE_SERVER_ADMINISTRATION)
    public EVEvent saveData(final EVEvent request) {
        final boolean singleLogin = request.getBoolean(KeyConst.SINGLE_LOGIN_PER_USER);
        final int inactivityTimeout = request.getInt(KeyConst.INACTIVITY_TIMEOUT);
        try {
            this.logicServerAdministration.saveData(singleLogin, inactivityTimeout);
        } catch (FBException e) {
            return EVEventUtil.exceptionEvent(request, e);
        }
        return EVEventUtil.createResponse(request);
    }

    @ClientCalled(methodName = MethodConst.KICK_USER)
    public EVEvent kickUser(final EVEvent request) {
        // The client sends back the rows it picked from the connection list, and all of them go to
        // kickUsers in a single call.
        final List<ConnectionRowData> connectionList = request.getRawList(KeyConst.CONNECTION_LIST,
                ConnectionRowData.class);
        this.logicServer.kickUsers(connectionList);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.RESTART_SERVER)
    public EVEvent restartServer(final EVEvent request) {
        // The delay in minutes is passed as given, and an FBException from the restart becomes an
        // exception event.
        final int minutes = request.getInt(KeyConst.RESTART_TIMER);

        try {
            this.logicServerAdministration.restartServer(minutes);
        } catch (FBException e) {
            return EVEventUtil.exceptionEvent(request, e);
        }

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.RESET_ADMIN_PASSWORD)
    public EVEvent resetAdminPassword(final EVEvent request) {
        // Catches every Exception, not only FBException, so any failure goes back to the client as
        // an exception event.
        try {
            this.logicServerAdministration.resetAdminPassword();
        } catch (final Exception e) {
            return EVEventUtil.exceptionEvent(request, e);
        }

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }
}
