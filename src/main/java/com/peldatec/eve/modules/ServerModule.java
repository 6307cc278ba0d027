/*
 * Handles server administration requests from the client: logging level, connected users, messages
 * to users, update and notification checks, update downloads, license update and check, and server
 * settings. Each handler reads its inputs from the request event and delegates to the injected
 * LogicServer, except the settings and license-check handlers, which read static utilities. Every
 * handler builds its reply from the request with MSG_RESPONSE and adds any result under a KeyConst
 * key. No state is kept between calls beyond the injected logic object.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.Module;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.ConnectionRowData;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.setup.LogicServer;
import com.peldatec.fb.util.LicenseUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class ServerModule extends BaseModule {

    /**
     * Filled by Spring injection; every handler except getServerSettings and licenseCheck calls
     * it.
     */
    @Autowired
    private LogicServer logicServer;

    public ServerModule() {
        // Registers this module under Module.SERVER through the base class.
        this.setModuleDetails(Module.SERVER);
    }

    @ClientCalled(methodName = MethodConst.GET_LOGGING_LEVEL)
    public EVEvent getLogLevel(final EVEvent request) {
        // The level comes back as a string and is sent unchanged under LOG_LEVEL, the same key
        // saveLogLevel reads.
        final String logLevel = this.logicServer.getLoggingLevel();
        final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.add(KeyConst.LOG_LEVEL, logLevel);
        return response;
    }

    @ClientCalled(methodName = MethodConst.SAVE_LOGGING_LEVEL)
    public EVEvent saveLogLevel(final EVEvent request) {
        // The string is not checked here; saveLoggingInfo receives exactly what the client sent,
        // including null when the key is absent, if getString returns null for it.
        final String logLevel = request.getString(KeyConst.LOG_LEVEL);

        this.logicServer.saveLoggingInfo(logLevel);
        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_CONNECTED_USERS)
    public EVEvent getConnectedUsers(final EVEvent request) {
        final List<ConnectionRowData> connectionList = this.logicServer.getConnectedUsers();

        final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // Sent as a raw list; sendMessage reads recipients back with getRawList under this same
        // key, so the client can return this list as is.
        response.addRawList(KeyConst.CONNECTION_LIST, connectionList);
        return response;
    }

    @ClientCalled(methodName = MethodConst.SEND_MESSAGE)
    public EVEvent sendMessage(final EVEvent request) {
        List<ConnectionRowData> connectionList;

        // CONNECTION_LIST takes precedence over a single CONNECTION; with neither, an empty list
        // is passed to sendMessage.
        if (request.contains(KeyConst.CONNECTION_LIST)) {
            connectionList = request.getRawList(KeyConst.CONNECTION_LIST, ConnectionRowData.class);
        } else if (request.contains(KeyConst.CONNECTION)) {
            // List.of builds an immutable one-element list and throws NullPointerException if the
            // element is null.
            connectionList = List.of(request.getRawObject(KeyConst.CONNECTION, ConnectionRowData.class));
        } else {
            connectionList = List.of();
        }

        // The message is read the same way whichever branch chose the recipients.
        final String message = request.getString(KeyConst.MESSAGE);
        this.logicServer.sendMessage(connectionList, message);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.CHECK_FOR_UPDATES)
    public EVEvent checkForUpdates(final EVEvent request) {
        // QUERY_WEBSITE is passed through to checkForUpdates to decide whether the website is
        // queried.
        final boolean queryWebsite = request.getBoolean(KeyConst.QUERY_WEBSITE);
        final boolean needsUpdate = this.logicServer.checkForUpdates(queryWebsite);

        final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // The boolean from checkForUpdates is sent unchanged; with queryWebsite false, the website
        // is not asked.
        response.add(KeyConst.NEEDS_UPDATE, needsUpdate);
        // Network status is reported separately, so a false NEEDS_UPDATE can be told apart from
        // having no connection.
        response.add(KeyConst.HAS_INTERNET, Util.isNetworkActive());
        return response;
    }

    @ClientCalled(methodName = MethodConst.DOWNLOAD_UPDATES)
    public EVEvent downloadUpdates(final EVEvent request) {
        // Returns no result, so the reply is only an acknowledgement that the call finished
        // without an exception.
        this.logicServer.downloadUpdates();
        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.CHECK_FOR_NOTIFICATIONS)
    public EVEvent checkForNotifications(final EVEvent request) {
        this.logicServer.checkForNotifications();
        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.UPDATE_LICENSE)
    public EVEvent updateLicense(final EVEvent request) {
        // The license key travels under the generic KEY entry and is passed unchanged to
        // updateLicense.
        final String licenseKey = request.getString(KeyConst.KEY);
        this.logicServer.updateLicense(licenseKey);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_SERVER_SETTINGS)
    public EVEvent getServerSettings(final EVEvent request) {
        final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // Returns the whole server properties object to the client as is.
        response.addRawObject(KeyConst.PROPERTIES, ServerProperties.getProperties());

        return response;
    }

    @ClientCalled(methodName = MethodConst.CHECK_LICENSE)
    public EVEvent licenseCheck(final EVEvent request) {
        final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // The license contract response is returned under the generic VALUE key.
        response.addRawObject(KeyConst.VALUE, LicenseUtil.getLicenseContractResponse());

        return response;
    }
}
