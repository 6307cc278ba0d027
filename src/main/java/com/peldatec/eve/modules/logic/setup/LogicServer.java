/*
 * Provides server administration operations: it changes the log4j root logging level and reads it
 * back, lists live connections, sends administrator messages to them and kicks them, and runs
 * update, notification and license actions. Connection rows come from getConnectedUsers as
 * ConnectionRowData; sendMessage and kickUsers match each row back to a live proxy in Eve's
 * connections view by equals, so a row whose connection has already closed matches nothing.
 * Messages and notifications are sent under the current user's name, looked up in the user cache
 * by getUserID.
 */
package com.peldatec.eve.modules.logic.setup;

import com.peldatec.common.CacheListType;
import com.peldatec.common.Notification;
import com.peldatec.eve.ConnectionRowData;
import com.peldatec.eve.Eve;
import com.peldatec.eve.UpdateUtil;
import com.peldatec.eve.io.ApiSessionSourceProxy;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.util.Log4jProperties;
import com.peldatec.util.ServerProperties;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.UpdateInfo;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.springframework.stereotype.Service;

@Service
public class LogicServer extends ImplController {

    /**
     * Every key starting with "log4j.rootLogger" is removed first, so only one root logger entry
     * is left, for example "WARN, stdout, file". The live root logger is also set, so the new
     * level applies without reloading the configuration. Level.toLevel gives DEBUG for text it
     * cannot parse.
     */
    public void saveLoggingInfo(final String level) {
        Properties props = Log4jProperties.getProperties();
        Enumeration names = props.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            if (key.startsWith("log4j.rootLogger"))
                props.remove(key);
        }
        props.setProperty("log4j.rootLogger", level + ", stdout, file");
        LogManager.getRootLogger().setLevel(Level.toLevel(level));
        Log4jProperties.saveProperties();
        FBLogger.turnOffGuiLogging();
    }

    /**
     * The level is the text before the first comma of the rootLogger value, so "INFO, stdout,
     * file" gives "INFO". A level missing from LOG_LEVEL_MAP, or a missing rootLogger key, gives
     * FBLogger.DEFAULT_LOG_LEVEL.
     */
    public String getLoggingLevel() {
        Properties props = Log4jProperties.getProperties();
        Enumeration names = props.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            if (key.equals("log4j.rootLogger")) {
                String level = props.getProperty(key);
                level = level.substring(0, level.indexOf(","));
                if (FBLogger.LOG_LEVEL_MAP.get(level) == null) {
                    level = FBLogger.DEFAULT_LOG_LEVEL;
                }
                return level;
            }
        }
        return FBLogger.DEFAULT_LOG_LEVEL;
    }

    /**
     * Socket connections come from Eve's connections view and API sessions from the static session
     * map. Each API session therefore yields one row, built from the ApiSession itself.
     */
    public List<ConnectionRowData> getConnectedUsers() {
        List<ConnectionRowData> rowList = new ArrayList<ConnectionRowData>();
        for (SourceProxy proxy : getEve().getConnectionsView()) {
            // The view also wraps each API session; those are listed once, from the session map.
            if (!(proxy instanceof ApiSessionSourceProxy))
                rowList.add(new ConnectionRowData(proxy));
        }
        for (ApiSession apiSession : Eve.getApiSessionMap().values()) {
            rowList.add(new ConnectionRowData(apiSession));
        }
        return rowList;
    }

    /**
     * A null connection broadcasts to every connection whose client type is "Fishbowl Client" or
     * "Checkout". A given row must have a source proxy of one of those types, or the error is
     * logged and ExceptionMainFree is thrown. The message then reaches only the live proxies equal
     * to that row's proxy.
     */
    public void sendMessage(final ConnectionRowData connection, String message) {
        SysUserFpo sysUser = CacheListType.USER.getFbData(getUserID());
        if (connection == null) {
            for (SourceProxy proxy : getEve().getConnectionsView()) {
                String clientType = proxy.getClientType();
                if (!(clientType.equals("Fishbowl Client") || clientType.equals("Checkout")))
                    continue;
                proxy.message(message, sysUser.getUserName());
            }
        } else {
            SourceProxy sourceProxy = connection.getSourceProxy();
            if (sourceProxy == null) {
                FBLogger.error("Unable to broadcast a message to this user.");
                throw new ExceptionMainFree("Unable to broadcast a message to this user.");
            }
            String clientType = sourceProxy.getClientType();
            if (!(clientType.equals("Fishbowl Client") || clientType.equals("Checkout"))) {
                FBLogger.error("Unable to broadcast a message to this user. You can only send messages to users using the Fishbowl clients.");
                throw new ExceptionMainFree("Unable to broadcast a message to this user. You can only send messages to users using the Fishbowl clients.");
            }
            for (SourceProxy proxy : getEve().getConnectionsView()) {
                if (!proxy.equals(sourceProxy))
                    continue;
                proxy.message(message, sysUser.getUserName());
            }
        }
    }

    /**
     * Sends the message to each of the connections; an empty list broadcasts it as a null
     * connection does.
     */
    public void sendMessage(final List<ConnectionRowData> connectionList, String message) {
        if (connectionList.isEmpty()) {
            sendMessage((ConnectionRowData) null, message);
            return;
        }
        // An exception for one connection ends the loop, so the connections after it get no
        // message.
        for (ConnectionRowData connection : connectionList) {
            sendMessage(connection, message);
        }
    }

    /**
     * Logs the connections off the server: an API session is dropped by its ticket, a socket
     * connection equal to a live one is logged off with the administrator's message.
     */
    public void kickUsers(final List<ConnectionRowData> connectionList) {
        for (ConnectionRowData connection : connectionList) {
            ApiSession apiSession = connection.getApiSession();
            if (apiSession != null) {
                // An API session row is only removed by its ticket; it skips the proxy search
                // below.
                Eve.removeApiSession(apiSession.getTicket());
                continue;
            }
            for (SourceProxy proxy : getEve().getConnectionsView()) {
                if (proxy.equals(connection.getSourceProxy())) {
                    proxy.kick();
                }
            }
        }
    }

    /**
     * With queryWebsite false, no check is made and the method returns whatever update flag Eve
     * already holds.
     */
    public boolean checkForUpdates(boolean queryWebsite) {
        if (queryWebsite) {
            UpdateUtil.checkForUpdates();
        }
        return Eve.isServerUpdateAvailable();
    }

    /**
     * The patch, downloaded-update and available-update checks are tried in that order, and at
     * most one of those notifications is sent. The plugin update check runs on its own, so a user
     * can get two notifications.
     */
    public void checkForNotifications() {
        SysUserFpo sysUser = CacheListType.USER.getFbData(this.getUserID());
        if (Eve.isServerHasPatches()) {
            Notification notification = Notification.createPatchPendingNotification();
            this.getEve().notifySingleUser(notification, sysUser.getUserName());
        } else if (Eve.isServerUpdateDownloaded()) {
            Notification notification = Notification.createUpdatePendingNotification();
            this.getEve().notifySingleUser(notification, sysUser.getUserName());
        } else if (Eve.isServerUpdateAvailable()) {
            UpdateInfo updateInfo = UpdateUtil.checkForUpdates();
            // The flag is true when no update info comes back or when the info asks for a forced
            // download.
            Notification notification = Notification.createDownloadAvailableNotification(updateInfo == null || updateInfo.isForceDownload());
            this.getEve().notifySingleUser(notification, sysUser.getUserName());
        }
        if (Eve.isPluginUpdateAvailable()) {
            Notification notification = Notification.createPluginUpdateAvailableNotification();
            this.getEve().notifySingleUser(notification, sysUser.getUserName());
        }
    }

    /**
     * Only a successful download notifies the logged-in users; a failed one notifies no one here.
     */
    public void downloadUpdates() {
        boolean success = UpdateUtil.downloadUpdates();
        if (success) {
            Notification notification = Notification.createDownloadCompleteNotification();
            this.getEve().notifyLoggedInUsers(notification);
        }
    }

    /**
     * The stored activation key is removed along with the key change, so it does not stay paired
     * with the new license key. Both changes are written by the single saveProperties call.
     */
    public void updateLicense(final String licenseKey) {
        ServerProperties.setProperty(PropertyConst.LICENSE_KEY, licenseKey);
        ServerProperties.removeProperty(PropertyConst.ACTIVATION_KEY);
        ServerProperties.saveProperties();
    }
}
