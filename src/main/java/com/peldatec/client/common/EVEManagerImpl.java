/*
 * Manages the client's link to the server, over either a length-prefixed XML socket or a REST
 * client. It sends events and routes each incoming one to a waiting caller, the data cache, the
 * object repository, the built-in commander handlers, registered event handlers or the client UI.
 * Logging in sends a registration event, or for REST builds one from the login response, and
 * passes the verifyRegistration reply through handleEvent. That step checks plugin and version
 * conflicts, fills the credentials, loads system properties and starts a reader thread running
 * run(). sendAndWait swaps the event source for waitLocation so the reader thread recognises the
 * reply and hands it over through the shared wait event and lock; with REST the reply comes back
 * from the call itself and is kept per thread. disconnect tears down the REST session, JavaPOS
 * devices, UI state and socket, and resets the connection settings to their defaults.
 */
package com.peldatec.client.common;

import com.peldatec.client.repository.FBDataCache;
import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.client.repository.ObjectRepository;
import com.peldatec.client.repository.ObjectSource;
import com.peldatec.common.FishbowlModule;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Notification;
import com.peldatec.common.data.RunningScheduledTask;
import com.peldatec.common.versioning.ClientUpdate;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.parser.EventEncoder;
import com.peldatec.eve.parser.EventParser;
import com.peldatec.eve.parser.InvalidEventException;
import com.peldatec.eve.parser.InvalidXMLException;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.util.EnvConst;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StatusMessage;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.gui.exception.DlgExceptionMain;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.bi.AccessLevelConst;
import com.dortevia.util.JavaVersioningDialog;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import jpos.CashDrawer;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.tuple.Pair;

public class EVEManagerImpl implements EVEManager {

    /**
     * Reply timeout in milliseconds. It is the socket read timeout and the default wait for
     * sendAndWait and waitForReply(String); the static block below sets it once.
     */
    public static int DEFAULT_WAIT_REPLY;

    private static final String DEFAULT_ADDRESS = "localhost";
    private static final int DEFAULT_PORT = 2002;
    /**
     * Socket connect tries per connect call; only a SocketException uses up a try and leads to
     * another.
     */
    private static final int MAX_CONNECT_ATTEMPTS = 3;

    protected EVEManagerClient emc;
    protected StatusMessage statusMessage;

    /**
     * Registered handlers keyed by their possibly suffixed handler name. handlerHandleEvent looks
     * them up by an event's destination module, so the key must equal the module name that events
     * are addressed to.
     */
    private Map<String, EVEventHandler> eventHandlers = new ConcurrentHashMap<>();
    /**
     * True while a disconnect is under way. It makes isConnected report false, keeps waitForReply
     * from treating read failures as a lost connection, and stops handleDisconnect from showing
     * its logout message twice; a new socket or REST client clears it.
     */
    private boolean disconnecting;
    private String sourceName;
    private String sourceType = "Unknown";
    private String destName;
    private EventLocation sourceLocation, destLocation;
    /**
     * Registration mode: 20 makes connect send attemptWebRegistration, any other value sends
     * attemptRegistration.
     */
    private int mode = 10;

    private boolean registered;
    /**
     * Source location stamped on every sendAndWait request. A reply whose destination matches it
     * in address, module and handler goes to the waiting caller instead of the normal handlers.
     */
    private EventLocation waitLocation;
    /**
     * Monitor that the socket-mode sendAndWait waits on and that the reader thread notifies once
     * it has stored the reply.
     */
    private final Object lock = new Object();

    private String message;

    private ObjectRepository repository;

    private FBDataCache cacheFBData;

    /**
     * Module name to module map set by the client; the Schedule entry and handleModuleChanged cast
     * its values to CModule.
     */
    private HashMap modules;

    private CashDrawer cashDrawer;
    /**
     * Logical JavaPOS device names read by initJPOS; an empty name means no device is configured,
     * and the getters then return null.
     */
    private String cashDrawerName = "";
    private LineDisplay lineDisplay;
    private String lineDisplayName = "";

    private Socket engineSocket;

    /**
     * Streams of engineSocket; they are null whenever no socket is open, which makes waitForReply
     * return null at once.
     */
    private DataInputStream in;
    private DataOutputStream out;

    /**
     * encode writes the XML form of events and parser reads it; init takes the encoding type from
     * client properties.
     */
    private EventParser parser = new EventParser();
    private EventEncoder encode;
    private String serverName, serverAddress;
    private int serverPort;

    private boolean initialSetup;

    private Versioning clientVersion;

    private FishbowlRestClient fishbowlRestClient;
    /**
     * Reply slot used when no REST client is set: the reader thread writes it and the sendAndWait
     * caller reads it after waking. In REST mode threadLocalWaitEvent is used instead, so each
     * calling thread gets its own reply.
     */
    private EVEvent waitEvent;
    private final transient ThreadLocal<EVEvent> threadLocalWaitEvent = new ThreadLocal<>();

    private UserCredentials userCredentials;

    /**
     * Connection state, mirrored to the client by setConnectionStatus. connect sets 2 before
     * opening the socket, loginSuccess sets 1, and disconnect and the lost-connection paths set 3;
     * the listeners treat a null read while in 3 as a lost connection.
     */
    private int connectionState = 3;

    /**
     * When false, loginSuccess starts no reader thread, so nothing consumes unsolicited socket
     * events.
     */
    protected boolean useMessageHandling = true;
    private Thread readerThread;
    private Frame frame;
    protected String clientType = "Fishbowl Client";

    static {
        // Reads the timeout property in milliseconds; when it is missing the default is 3600000,
        // one hour. A non-numeric value makes Integer.parseInt throw, and class initialisation
        // then fails.
        String str = ClientProperties.getProperty("timeout");
        if (str == null) {
            DEFAULT_WAIT_REPLY = 3600000;
        } else {
            DEFAULT_WAIT_REPLY = Integer.parseInt(str);
        }
    }

    public EVEManagerImpl() {
        this(null);
    }

    /**
     * emc may be null for use without a UI; every UI step below is guarded on it.
     */
    public EVEManagerImpl(EVEManagerClient emc) {
        repository = new ObjectRepository(this);
        encode = new EventEncoder();
        this.emc = emc;
        init();
    }

    @Override
    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * Resets the per-session helpers. The encoder must already exist, so the constructor creates
     * it before calling init.
     */
    protected void init() {
        initialSetup = false;
        cacheFBData = new FBDataCacheImpl(this);
        encode.setEncodingType(ClientProperties.getProperty(PropertyConst.EVENT_ENCODE));
        clientVersion = new Versioning();
    }

    @Override
    public void resetCacheFBData() {
        cacheFBData = null;
    }

    /**
     * In REST mode each thread keeps its own reply, because REST calls return their response on
     * the calling thread. In socket mode the single shared field is used, since replies arrive on
     * the reader thread.
     */
    private EVEvent getWaitEvent() {
        if (fishbowlRestClient != null) {
            return threadLocalWaitEvent.get();
        }
        return waitEvent;
    }

    /**
     * Null clears the slot; in REST mode that removes the thread-local entry instead of storing
     * null.
     */
    private void setWaitEvent(final EVEvent waitEvent) {
        if (fishbowlRestClient != null) {
            if (waitEvent == null) {
                threadLocalWaitEvent.remove();
            } else {
                threadLocalWaitEvent.set(waitEvent);
            }
        } else {
            this.waitEvent = waitEvent;
        }
    }

    @Override
    public void run() {
        // Body of the reader thread started by loginSuccess; it picks the listener by whether a
        // REST client is set.
        if (fishbowlRestClient == null) {
            listenForSocketEvents();
        } else {
            pollRestApi(fishbowlRestClient);
        }
    }

    /**
     * Loops until engineSocket becomes null. A null read while the state is 3 means the link
     * dropped, so it unregisters and disconnects; that nulls the socket and ends the loop on the
     * next pass. A null from a read timeout in any other state just reads again, and errors are
     * logged without ending the loop.
     */
    private void listenForSocketEvents() {
        while (true) {
            try {
                if (engineSocket == null) {
                    break;
                }

                EVEvent incoming = waitForReply();
                if (incoming == null) {
                    if (connectionState == 3) {
                        FBLogger.info("The connection with the server has been lost.  Please log in again");
                        setRegistered(false);
                        disconnect();
                    }
                    continue;
                }
                sendEventToHandler(incoming);
            } catch (Throwable t) {
                FBLogger.error(t.getMessage(), t);
            }
        }
    }

    /**
     * Polls for broadcast events with a backoff. Successive empty polls set the next sleep to 1, 2
     * and then 4 seconds, and any non-empty poll resets it to 1; polls returning empty, empty,
     * empty and then events sleep 1, 1, 2, 4 and then 1. It stops on interruption or once the
     * client reports a logout.
     */
    public void pollRestApi(final FishbowlRestClient restClient) {
        int sleepSeconds = 1;
        int noResultsCount = 0;
        while (true) {
            try {
                TimeUnit.SECONDS.sleep(sleepSeconds);
            } catch (InterruptedException e) {
                break;
            }

            List<EVEvent> eventList = restClient.getBroadcasts(true);
            if (restClient.isLoggedOut() || Thread.currentThread().isInterrupted()) {
                break;
            }

            // A null list means the call failed; in state 3 the session is torn down, which logs
            // out the REST client, and the next isLoggedOut check ends the loop.
            if (eventList == null) {
                if (connectionState == 3) {
                    FBLogger.info("The connection with the server has been lost.  Please log in again");
                    setRegistered(false);
                    disconnect();
                }
                continue;
            }

            if (eventList.isEmpty()) {
                int i;
                switch (noResultsCount++) {
                    case 0: i = 1; break;
                    case 1: i = 2; break;
                    default: i = 4;
                }
                sleepSeconds = i;
            } else {
                sleepSeconds = 1;
                noResultsCount = 0;
            }

            // Polled events are dispatched with restPolling true, so they are never taken for a
            // sendAndWait reply.
            for (final EVEvent event : eventList) {
                sendEventToHandler(event, true);
            }
        }
    }

    public void sendEventToHandler(final EVEvent event) {
        sendEventToHandler(event, false);
    }

    /**
     * Routing order: a reply for waitLocation goes to the waiting caller; otherwise handleEvent
     * runs, then the handler registered for the destination module. If neither takes the event and
     * the user is registered, the client gets it only when the destination includes this session's
     * address. connect or setFishbowlRestClient sets waitLocation, so socket events must not
     * arrive before that.
     */
    public void sendEventToHandler(final EVEvent event, final boolean restPolling) {
        EventLocation dest = event.getDestination();
        if (!restPolling && waitLocation.getPrimaryAddress().equals(dest.getPrimaryAddress()) &&
            waitLocation.getModule().equals(dest.getModule()) && waitLocation.getHandler().equals(dest.getHandler())) {

            // Stored before notifying, so the woken sendAndWait finds the reply when it reads the
            // wait event.
            setWaitEvent(event);

            synchronized (lock) {
                lock.notifyAll();
            }

        } else if (!handleEvent(event) && !handlerHandleEvent(event)) {

            if (emc != null && isRegistered()) {
                if (event.getDestination().containsAddress(sourceLocation.getPrimaryAddress())) {
                    emc.handleEvent(event);
                }
            }
        }
    }

    @Override
    public boolean handleEvent(EVEvent event) {

        // Once registered, the data cache and then the object repository see every event first;
        // whichever reports it handled stops further processing.
        if (isRegistered() && cacheFBData.handleEvent(event)) {
            return true;
        }

        if (isRegistered() && repository.handleEvent(event)) {
            return true;
        }

        String destMod = event.getDestination().getModule();

        if (destMod == null) {
            return false;
        }

        // Only moduleCommander events are handled here; everything else falls through to the
        // registered handlers.
        if (!destMod.equals("moduleCommander")) {
            return false;
        }

        String handler = event.getDestination().getHandler();

        // Before registration only the verifyRegistration reply is accepted; other events are left
        // for the caller.
        if (!isRegistered()) {

            if (!handler.equals("verifyRegistration")) {
                return false;
            }

            FBLogger.info("Validating successful login...");
            setRegistered(event.getBoolean(KeyConst.REGISTER_SUCCESSFUL));

            if (isRegistered()) {
                // A plugin mismatch blocks login: the user is offered an update, and the session
                // is closed whatever they choose.
                List<Object[]> pluginUpdateList = checkForConflicts(event);
                if (Util.isEmpty(pluginUpdateList)) {
                    loginSuccess(event);
                } else {
                    requestUpdate(true);
                    // In socket mode the server is asked to drop the session, and its
                    // acknowledgement is read before the socket closes; REST has no such exchange.
                    if (fishbowlRestClient == null) {
                        requestDisconnect();
                        waitForReply();
                    }
                    disconnect();
                }
            } else {
                // A failed registration is treated as an update case when the event carries the
                // upgrade flag at all, true or false, or when the always-update environment
                // setting is on. Only then are the update paths tried; otherwise loginFailure
                // runs.
                Boolean canUpgrade = event.getBooleanValue(KeyConst.UPGRADE);
                boolean forceUpdate = EnvConst.FishbowlAlwaysUpdate.getBoolean();
                if (canUpgrade != null || forceUpdate) {
                    if (emc != null) {
                        boolean isClientOnly = !isOnServer();
                        // A Java version mismatch on a client-only install leads to the install
                        // dialog. A true upgrade flag on a client-only install, or the forced
                        // setting, leads to the automatic update, and any other case shows a
                        // dialog asking for a manual update.
                        if (event.getBoolean(KeyConst.JAVA_VERSION_MISMATCHED) && isClientOnly) {
                            String serverJavaVersion = event.getString(KeyConst.JAVA_VERSION);
                            String serverFishbowlVersion = event.getString(KeyConst.FB_VERSION_FULL);
                            requestClientInstall(serverJavaVersion, serverFishbowlVersion);
                        } else if (forceUpdate || (isClientOnly && canUpgrade)) {
                            // Try automatic upgrade
                            requestUpdate(false);
                        } else {
                            String upgradeMessage = "This is not a client only install.\n" +
                                                    "Auto update only works with client only install. Please try " +
                                                    "updating manually.";
                            // canUpgrade is unboxed here only when forceUpdate is off, and in that
                            // case the check above guarantees it is not null.
                            if (!canUpgrade) {
                                upgradeMessage = "This client needs to be updated manually to connect to the requested " +
                                                 "server.\nThe client must also be a client only install to enable auto updating.";
                            }
                            UtilGui.showMessageDialog(upgradeMessage, "Update Needed", JOptionPane.ERROR_MESSAGE);
                        }
                        if (fishbowlRestClient == null) {
                            requestDisconnect();
                            waitForReply();
                        }
                        disconnect();
                    }
                } else {
                    loginFailure(event);
                }
            }

        } else if (handler.equals("getSystemProperties")) {

            populateSystemProperties(event);

        } else if (handler.equals("message")) {

            handleServerMessage(event);

        } else if (handler.equals("notify")) {

            handleNotification(event);

        } else if (handler.equals("updateSchedule")) {

            // Schedule updates are pushed to the module registered as "Schedule", so the modules
            // map must contain it.
            List<FbScheduleFpo> scheduleList = event.getRawList(KeyConst.SCHEDULE_LIST, FbScheduleFpo.class);
            List<FbScheduleFpo> queueList = event.getRawList(KeyConst.SCHEDULE_QUEUE, FbScheduleFpo.class);
            RunningScheduledTask runningTask = event.getRawObject(KeyConst.SCHEDULE_RUNNING_TASK, RunningScheduledTask.class);

            CModule scheduleModule = (CModule) getModules().get("Schedule");
            scheduleModule.refreshSchedules(scheduleList, queueList, runningTask);

        } else if (handler.equals("unregister")) {

            handleDisconnect(event);

        } else if (handler.equals(KeyConst.MODULE_CHANGED.getString())) {

            handleModuleChanged(event);

        } else {
            // Unknown commander handlers count as handled only for command messages; other message
            // types return false and go on to the registered handlers.
            return event.getMessageType() == MSG_COMMAND;
        }

        return true;
    }

    /**
     * Compares the jar names in ../../plugins with the server's plugin list and returns at the
     * first name found on only one side, so the list has at most one entry; an empty list means no
     * conflict. For example, server [a.jar] and client [a.jar, b.jar] give one entry for b.jar.
     * The check is skipped without a client or on a server install.
     */
    private List<Object[]> checkForConflicts(final EVEvent event) {
        if (emc == null || isOnServer()) {
            return new ArrayList<>();
        }

        List<String> serverPluginList = event.getList(KeyConst.PLUGIN_LIST, String.class);
        List<String> clientPluginList = new ArrayList<>();
        String rootDir = ".." + File.separator + ".." + File.separator;

        File pluginsDir = new File(rootDir + "plugins");
        if (pluginsDir.exists() && pluginsDir.isDirectory()) {
            for (File file : pluginsDir.listFiles()) {
                if (file.getName().endsWith(".jar")) {
                    clientPluginList.add(file.getName());
                }
            }
        }

        List<Object[]> conflicts = new ArrayList<>();

        // Check if server contains any plugins the client doesn't.
        for (String serverPluginName : serverPluginList) {
            if (!clientPluginList.contains(serverPluginName)) {
                conflicts.add(new Object[] {serverPluginName, null, null});
                return conflicts;
            }
        }

        // Check if client contains any plugins the server doesn't.
        for (String clientPluginName : clientPluginList) {
            if (!serverPluginList.contains(clientPluginName)) {
                conflicts.add(new Object[] {clientPluginName, null, null});
                return conflicts;
            }
        }

        return conflicts;
    }

    private void handleModuleChanged(final EVEvent event) {
        String moduleName = event.getString(KeyConst.MODULE_NAME);
        int objectId = event.getInt(KeyConst.ID);
        String clientIpAddress = event.getString(KeyConst.ADDRESS);
        // True when the change came from this machine, judged by comparing the event's address
        // with this session's primary address; the module receives this flag.
        boolean isSameIPAddress = clientIpAddress != null && clientIpAddress.equals(getSourceLocation().getPrimaryAddress());

        for (Object o : getModules().values()) {
            final CModule module = (CModule) o;
            if (module.getModuleName().equals(moduleName)) {
                // Runs on a new thread so the module's refresh cannot block the reader thread that
                // delivered the event; only the first module with a matching name is told.
                new Thread(() -> module.moduleChanged(objectId, isSameIPAddress),
                        "EVEManagerImpl-module_changed").start();

                break;
            }
        }
    }

    private void handleDisconnect(final EVEvent event) {
        // Skipped while a disconnect is under way, so a logout the client already started shows no
        // extra message.
        if (!disconnecting) {
            String serverMessage = event.getString(KeyConst.MESSAGE);
            if (serverMessage == null) {
                serverMessage = "The server has logged you out";
            } else {
                serverMessage = "The server has logged you out with the following message: %s".formatted(serverMessage);
            }

            setMessage(serverMessage);

            if (emc != null) {
                // Set before the message so further unregister events are ignored; the logout
                // itself is queued on the Swing event thread.
                disconnecting = true;
                emc.showMessage(serverMessage, "Logout", JOptionPane.INFORMATION_MESSAGE);
                SwingUtilities.invokeLater((Runnable) () -> emc.logout());
            } else {
                setRegistered(false);
                disconnect();
            }
        }
    }

    private void populateSystemProperties(final EVEvent event) {
        // Names in propertyNameList are removed from the JVM properties first, then every entry
        // with a non-null key and value is set, so a name found in both ends up with the new
        // value. The date formatters are rebuilt afterwards.
        Map<String, String> systemPropertyMap = event.getRawMap("propertyList", String.class, String.class);
        if (systemPropertyMap == null) {
            FBLogger.debug("The System Properties map was null.");
            return;
        }

        List<String> systemPropertyNameList = event.getRawList("propertyNameList", String.class);
        if (systemPropertyNameList != null) {
            for (String propertyName : systemPropertyNameList) {
                System.getProperties().remove(propertyName);
            }
        }

        for (Map.Entry<String, String> entry : systemPropertyMap.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                System.setProperty(entry.getKey(), entry.getValue());
            }
        }

        Util.setupDateFormatters();
    }

    /**
     * Applies the verifyRegistration reply in order: credentials and access rights, database name,
     * default time zone, session address, then system properties through onConnect. Only after
     * those succeed is the reader thread started, because earlier replies are read directly by
     * waitForReply. The state becomes 1 even when loading the properties failed.
     */
    private void loginSuccess(final EVEvent event) {
        userCredentials.setUserId(event.getInt("userid"));
        FBLogger.info("Logged in with UserID: " + userCredentials.getUserId());

        if (event.contains(KeyConst.MODULE_ACCESS)) {
            List<String> moduleAccess = event.getList(KeyConst.MODULE_ACCESS, String.class);
            userCredentials.setAccessRights(moduleAccess);
        }

        if (event.contains(KeyConst.BI_REPORT_ACCESS)) {
            Map<Integer, AccessLevelConst> biAccessMap = event.getMap(KeyConst.BI_REPORT_ACCESS, Integer.class, AccessLevelConst.class);
            userCredentials.setBiAccessRights(biAccessMap);
        }

        if (event.contains(KeyConst.SUBSCRIPTION_ACTIVE)) {
            userCredentials.setSubscriptionActive(event.getBoolean(KeyConst.SUBSCRIPTION_ACTIVE));
        }

        if (event.contains(KeyConst.MFA_REQUIRED)) {
            userCredentials.setMfaSetupRequired(event.getBoolean(KeyConst.MFA_REQUIRED));
            userCredentials.setMfaBypassCountsRemaining(event.getInt(KeyConst.MFA_BYPASS_COUNTS_REMAINING));
        }

        if (event.contains(KeyConst.PASSWORD_EXPIRED)) {
            userCredentials.setPasswordExpired(event.getBoolean(KeyConst.PASSWORD_EXPIRED));
        }

        String dbName = event.contains(KeyConst.DB_NAME) ? event.getString(KeyConst.DB_NAME) : "UnknownEM";
        System.setProperty(KeyConst.DB_NAME.toString(), dbName);

        // With UseServerTimeZone true, the server's zone from the event becomes the JVM default;
        // otherwise the JVM's user.timezone property is applied again.
        if (Boolean.parseBoolean(ClientProperties.getProperty("UseServerTimeZone"))) {
            TimeZone.setDefault(TimeZone.getTimeZone(event.getString(KeyConst.TIMEZONE)));
        } else {
            TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("user.timezone")));
        }

        // The connection name from the server becomes this session's source address, used for all
        // later event locations and for the broadcast address check.
        setSourceLocation(event.getString(KeyConst.CONNECTION_NAME));

        if (onConnect()) {
            if (useMessageHandling) {
                readerThread = new Thread(this, "EVEManagerImpl-readerThread");
                readerThread.start();
            }

        } else {
            FBLogger.info("showing an error message (hopefully)");
            setMessage("Error getting system properties");
            if (emc != null) {
                emc.showMessage(getMessage(), "Login failure", JOptionPane.ERROR_MESSAGE);
            }
        }

        setConnectionStatus(1);
    }

    private void handleServerMessage(final EVEvent event) {
        String serverMessage = event.getString(KeyConst.MESSAGE);

        // Only the exact text "The server will shutdown in N minutes." starts the countdown; a
        // null message is matched as empty text, so it falls through.
        var shutdownMessagePattern = Pattern.compile("^The server will shutdown in (\\d+) minutes\\.$")
                .matcher(serverMessage == null ? "" : serverMessage);
        if (shutdownMessagePattern.matches()) {
            final int minutesToShutdown = Integer.parseInt(shutdownMessagePattern.group(1));
            showShutdownCountdown(minutesToShutdown);
        } else {
            if (serverMessage == null) {
                serverMessage = "The server has logged you out";
            } else if (event.contains(KeyConst.NAME)) {
                String username = event.getString(KeyConst.NAME);
                serverMessage = "%s sent you the following message:%n%s".formatted(username, serverMessage);
            } else if (serverMessage.contains(":")) {
                final var msgParts = serverMessage.split(":", 2);
                serverMessage = "%s sent you the following message:%n%s".formatted(msgParts[0], msgParts[1]);
            } else {
                serverMessage = "The server has sent you the following message:%n%s".formatted(serverMessage);
            }

            setMessage(serverMessage);

            if (emc != null) {
                emc.showMessage(serverMessage, "Message", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    private void handleNotification(final EVEvent event) {
        Notification notification = event.getRawObject(KeyConst.NOTIFICATION, Notification.class);
        if (emc != null) {
            emc.addNotification(notification);
        }
    }

    /**
     * Replies that require MFA also arrive here, because their registration failed. Their message
     * is left to connect, which prompts for the code, so only other failures show a dialog; the
     * session is closed either way.
     */
    private void loginFailure(final EVEvent event) {
        FBLogger.warn("Login failure.");

        if (!event.contains(KeyConst.MFA_REQUIRED)) {
            String errorMessage = event.getString(KeyConst.MESSAGE);
            if (errorMessage == null) {
                errorMessage = "Unable to log in due to an unknown error";
            }

            setMessage(errorMessage);

            if (emc != null) {
                emc.showMessage(errorMessage, "Login Failure", JOptionPane.ERROR_MESSAGE);
            }
        }

        if (fishbowlRestClient == null) {
            requestDisconnect();
            waitForReply();
        }

        setRegistered(false);
        disconnect();
    }

    private void requestClientInstall(final String serverJavaVersion, final String serverVersion) {
        // Builds and shows the Java version dialog. It runs directly on the Swing event thread, or
        // else through invokeAndWait, so this caller blocks until the dialog code returns.
        Runnable dialogRunner = (Runnable) () -> {
            Versioning versioning = new Versioning();

            final JavaVersioningDialog javaVersioningDialog = new JavaVersioningDialog(UtilGui.getActiveWindow(),
                    serverJavaVersion, versioning.getInstalledVersion(), serverVersion);

            javaVersioningDialog.setVisible(true);
        };

        if (SwingUtilities.isEventDispatchThread()) {
            dialogRunner.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(dialogRunner);
            } catch (Exception e) {
                FBLogger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * ensureHeapSize may exit the JVM before the question is asked. On yes, the server's
     * requestUpdateList reply supplies the file list for ClientUpdate, and an exception reply
     * shows its errorMessage instead. This is reached only with a client, since checkForConflicts
     * and the upgrade branch both require emc, which getRootFrame uses here.
     */
    private void requestUpdate(final boolean forPlugins) {
        ensureHeapSize();

        String updateMessage;
        if (forPlugins) {
            updateMessage = "The Fishbowl server has updated plugin files. Would you like to update?";
        } else {
            updateMessage = "The Fishbowl server is a different version. Would you like to update?";
        }

        int confirmOption = UtilGui.showConfirmDialog(updateMessage, "Update",
            JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);

        if (confirmOption == JOptionPane.YES_OPTION) {
            EVEvent request = new EVEventImpl(
                getSourceLocation("moduleCommander", "requestUpdateList"),
                getDestLocation("moduleCommander", "requestUpdateList"),
                MSG_COMMAND, NORMAL);

            request.add(KeyConst.CLIENT_TYPE, clientType);
            send(request);
            // The reply is matched by handler name: waitForReply(String) drops other events until
            // this one, an exception reply or null arrives.
            EVEvent reply = waitForReply("requestUpdateList");

            if (reply.isMessageException()) {
                UtilGui.showMessageDialog(reply.getString("errorMessage"), "Update Fail", JOptionPane.ERROR_MESSAGE);

            } else {
                List<String> files = reply.getList("requestUpdateList", String.class);
                ClientUpdate clientUpdate = new ClientUpdate(emc.getRootFrame(), this, files, clientType);
                clientUpdate.update();
            }
        }
    }

    /**
     * Raises any -Xmx setting below 2048 MB in the launcher's vmoptions file to -Xmx2048M, then
     * tells the user and exits so the next start uses it. For example, "-Xmx1024m" becomes
     * "-Xmx2048M", while "-Xmx4096M" or "-Xmx2g" stay as they are and nothing is written. It is
     * skipped for REST connections and when os.name starts with Mac; a missing or unreadable file
     * is logged and the update goes on.
     */
    private void ensureHeapSize() {
        if (fishbowlRestClient != null || System.getProperty("os.name").startsWith("Mac")) {
            return;
        }

        // A clientType equal to the POS module name selects its own vmoptions file; every other
        // type uses the main client's file in the working directory.
        String vmOptionsFileName = clientType.equals(FishbowlModule.POS.getName()) ? "./Checkout.vmoptions" : "./Fishbowl Client.vmoptions";
        Path path = new File(vmOptionsFileName).toPath();
        Pattern heapSizePattern = Pattern.compile("-Xmx(\\d+)[Mm]");

        try {
            List<String> originalFileContent = Files.readAllLines(path, StandardCharsets.UTF_8);
            List<String> newFileContent = originalFileContent.stream().map(line -> {
                Matcher matcher = heapSizePattern.matcher(line);

                if (matcher.find() && Integer.parseInt(matcher.group(1)) < 2048) {
                    return matcher.replaceAll("-Xmx2048M");
                }

                return line;
            }).collect(Collectors.toList());

            if (!originalFileContent.equals(newFileContent)) {
                final String message = "Updating memory settings to prepare for the update. "
                        + "Please restart the Client and login again to apply the update.";

                UtilGui.showMessageDialog(message, "Update", JOptionPane.INFORMATION_MESSAGE);

                Files.write(path, newFileContent, StandardCharsets.UTF_8);
                // The JVM stops here, so no update request is sent in this run.
                System.exit(0);
            }
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
        }
    }

    private void showShutdownCountdown(final int minutesToShutdown) {
        // Deadline in epoch milliseconds; for 5 minutes it is the current time plus 300000.
        long shutdownTime = new Date().getTime() + minutesToShutdown * 60 * 1000;
        // The time placeholder is spliced into the text block, leaving a template with %d:%02d for
        // minutes and seconds.
        final var format = """
                The server has sent you the following message:
                %s""".formatted("The Server will shutdown in %d:%02d minutes.");
        final var timerMessage = new JLabel(format.formatted(minutesToShutdown, 0));
        // A Swing timer fires every second on the event thread and updates the label shown in the
        // message.
        final Timer timer = new Timer(1000, null);

        final ActionListener timerEvent = e -> {
            final var currentTime = new Date().getTime();
            if (currentTime <= shutdownTime) {
                // The remaining milliseconds are split into whole minutes and seconds, so 210000
                // ms left shows 3:30. Past the deadline it shows 0:00 and the timer stops.
                timerMessage.setText(format.formatted((shutdownTime - currentTime) / 1000 / 60,
                        (shutdownTime - currentTime) / 1000 % 60));
            } else {
                timerMessage.setText(format.formatted(0, 0));
                timer.stop();
            }
        };

        timer.addActionListener(timerEvent);
        timer.start();

        setMessage(timerMessage.toString());

        if (emc != null) {
            emc.showMessage(timerMessage, "Message", JOptionPane.INFORMATION_MESSAGE);
        }

    }

    // Checks for a server directory two levels above the working directory
    private boolean isOnServer() {
        String serverPath = ".." + File.separator + ".." + File.separator + "server";
        File serverFile = new File(serverPath);
        return serverFile.exists();
    }

    /**
     * Stores the target and the credentials, then connects with auto login and the given MFA code
     * and device id.
     */
    @Override
    public boolean connect(final String serverName, final String address, final int port,
                           final UserCredentials userCredentials, final String mfaCode, final String deviceId) {
        setServerName(serverName);
        setServerAddress(address);
        setServerPort(port);
        setUserCredentials(userCredentials);
        return connect(true, mfaCode, deviceId);
    }

    @Override
    public boolean connect(final String serverName, final String address, final int port) {
        setServerName(serverName);
        setServerAddress(address);
        setServerPort(port);
        return connect(true);
    }

    @Override
    public boolean isConnected() {
        // Connected means a socket or a REST client exists and no disconnect is in progress.
        return (engineSocket != null && !disconnecting) || (fishbowlRestClient != null && !disconnecting);
    }

    @Override
    public boolean connect(boolean autoLogin) {
        // Connects with no MFA code and the stored DeviceId property.
        return connect(autoLogin, "", ClientProperties.getProperty("DeviceId"));
    }

    /**
     * Socket login. It returns true at once when already connected, and with a client but no
     * source name yet the login dialog takes over and its result is returned. Otherwise it opens
     * the socket, sends the registration event and reads verifyRegistration directly, since no
     * reader thread runs yet; handleEvent then completes or fails the login. The result is whether
     * the session ended up registered.
     */
    public boolean connect(boolean autoLogin, String mfaCode, String deviceId) {

        if (isConnected()) {
            return true;
        }

        // JavaPOS device names are refreshed on every login attempt, and any open devices are
        // closed first.
        initJPOS();

        if (emc != null && Util.isEmpty(getSourceName())) {
            return emc.showLogin(this, autoLogin, mfaCode, deviceId);
        }
        setConnectionStatus(2);

        engineSocket = socketConnect(getServerAddress(), getServerPort());

        if (engineSocket == null) {
            disconnect();
            setMessage(getCouldNotConnectErrorMessage(false));

            if (emc != null) {
                emc.showMessage(getMessage(), "Error connecting to Server", JOptionPane.ERROR_MESSAGE);
            }

            return false;
        }

        try {
            // DEFAULT_WAIT_REPLY becomes the read timeout, so a blocked read ends with a timeout
            // that waitForReply treats as no message.
            engineSocket.setSoTimeout(DEFAULT_WAIT_REPLY);
            in = new DataInputStream(engineSocket.getInputStream());
            out = new DataOutputStream(engineSocket.getOutputStream());
        } catch (Exception e) {
            FBLogger.error("connect caught an exception" + e.getMessage(), e);
            in = null;
            out = null;
        }
        FBLogger.info("Sockets Created");

        // The server name is the destination address and the source name the local address for all
        // events of this session.
        setDestLocation(getServerName());
        setSourceLocation(getSourceName());

        EVEvent event = null;

        switch (mode) {
            case 20:
                event = new EVEventImpl(
                    getSourceLocation("moduleCommander", "attemptWebRegistration"),
                    getDestLocation("moduleCommander", "attemptWebRegistration"),
                    MSG_COMMAND, NORMAL);
                break;

            default:
                event = new EVEventImpl(
                    getSourceLocation("moduleCommander", "attemptRegistration"),
                    getDestLocation("moduleCommander", "attemptRegistration"),
                    MSG_COMMAND, NORMAL);
                break;

        }

        // The client type and versions let the server detect version and Java mismatches in its
        // verifyRegistration reply.
        event.add(KeyConst.CLIENT_TYPE, clientType);
        event.add(KeyConst.FB_VERSION_FULL, clientVersion.getInstalledVersion());
        event.add(KeyConst.JAVA_VERSION, System.getProperty("java.version"));

        if (!Util.isEmpty(mfaCode)) {
            event.add(KeyConst.MFA_CODE, mfaCode);
        }

        if (!Util.isEmpty(deviceId)) {
            event.add(KeyConst.DEVICE_ID, deviceId);
        }

        send(event);

        event = waitForReply("verifyRegistration");
        if (event == null) {
            setConnectionStatus(3);
            setMessage("Could not connect to the server.  Try again later, or contact your administrator if you continue to see this error.");
            if (emc != null) {
                emc.showMessage(getMessage(), "Error connecting to server", JOptionPane.ERROR_MESSAGE);
            }
            closeEngineSocket();

            return false;
        }

        // handleEvent returns true for any verifyRegistration reply, so this fails only when the
        // reply was addressed to another handler.
        if (!handleEvent(event)) {
            requestDisconnect();
            return false;
        }

        // Set only after the login reply, which was read without it; from now on sendAndWait
        // replies are recognised by this location.
        waitLocation = getSourceLocation(getClass().getName(), "sendAndWait");

        EVEManagerUtil.setEveManager(this);

        if (isRegistered()) {
            // Objects left in the repository from an earlier session are dropped once a new login
            // succeeds.
            repository.purgeAll();
        } else if (event.contains(KeyConst.MFA_REQUIRED)) {
            String message = event.getString(KeyConst.MESSAGE);
            Pair<String, Boolean> dialogResponse;

            if (message.contains("MFA code invalid")) {
                dialogResponse = UtilGui.showMfaFailureToValidateCodeInputDialog();
            } else {
                dialogResponse = UtilGui.showMfaInputDialog(message, "MFA Required", -1);
            }

            String code = dialogResponse.getLeft();
            // When the user asks to remember the device, a random DeviceId is created once, stored
            // in client properties and reused; otherwise no device id is sent.
            if (dialogResponse.getRight()) {
                if (Util.isEmpty(deviceId) && Util.isEmpty(ClientProperties.getProperty("DeviceId"))) {
                    ClientProperties.setProperty("DeviceId", UUID.randomUUID().toString());
                }

                deviceId = ClientProperties.getProperty("DeviceId");
            } else {
                deviceId = null;
            }

            if (!Util.isEmpty(code)) {
                // Whitespace is removed before retrying, so "123 456" becomes "123456". The retry
                // goes through the login dialog, whose result is returned.
                mfaCode = code.replaceAll("\\s", "");
                return emc.showLogin(this, autoLogin, mfaCode, deviceId);
            } else {
                UtilGui.showErrorMessageDialog("MFA code is required to login.", "MFA Required");
            }
        }

        return isRegistered();
    }

    /**
     * Builds the HTML text that Swing dialogs show when no connection can be made. The country
     * property picks the support number, and webLogin picks the web port property over the fixed
     * socket port text.
     */
    public static String getCouldNotConnectErrorMessage(final boolean webLogin) {
        String phoneNumber;
        if ("AU".equalsIgnoreCase(ClientProperties.getProperty(PropertyConst.DB_COUNTRY))) {
            phoneNumber = "1300 555 010"; // Australia
        } else {
            phoneNumber = "1-800-555-0100";
        }

        String port = webLogin ? ClientProperties.getProperty(PropertyConst.WEB_PORT) : "28192";

        return String.format("<HTML>We're sorry the Fishbowl Client was unable to connect to Fishbowl.<br><br><a href=\"%s\">Common Client Connection Troubleshooting</a><br><br>Make sure the Fishbowl server is running and that the client is using the correct address (IP/Server name and port %s).<br><br>Verify that no firewall or anti-virus software is blocking the Fishbowl client.<br><br>Call %s for additional support.</HTML>",
                URLConst.FB_WIKI_CONNECTION_TROUBLESHOOTING.getUrl(), port, phoneNumber);
    }

    /**
     * Requests all system properties right after login and applies them through handleEvent; a
     * missing or unhandled reply asks for a disconnect and returns false.
     */
    private boolean onConnect() {
        EventLocation src = getSourceLocation("moduleCommander", "getSystemProperties");
        EventLocation dest = getDestLocation(MethodConst.GET_ALL_SYSPROPERTIES);

        EVEvent event = new EVEventImpl(src, dest, MSG_REQUEST, NORMAL);

        send(event);
        event = waitForReply(MethodConst.GET_ALL_SYSPROPERTIES.getMethodName());
        if (event == null) {
            requestDisconnect();
            return false;
        }

        if (!handleEvent(event)) {
            requestDisconnect();
            return false;
        }
        return true;
    }

    /**
     * Tries up to MAX_CONNECT_ATTEMPTS times with a 10-second connect timeout each. Only a
     * SocketException, such as a refused connection, leads to another try. A timeout or unknown
     * host is another IOException and ends at once with null, and a port outside 0 to 65535 makes
     * InetSocketAddress throw IllegalArgumentException, which also gives null.
     */
    private Socket socketConnect(String ipAddress, int port) {
        try {
            int i = 0;
            while (i < MAX_CONNECT_ATTEMPTS) {
                try {
                    SocketAddress sockaddr = new InetSocketAddress(ipAddress, port);
                    Socket socket = new Socket();
                    socket.connect(sockaddr, 10 * 1000);
                    // a new connection ends an earlier requested disconnect
                    disconnecting = false;
                    return socket;
                } catch (SocketException e) {
                    i++;
                }
            }
            return null;
        } catch (IllegalArgumentException e) {
            FBLogger.error(e.getMessage(), e);
            return null;
        } catch (IOException e) {
            FBLogger.error("socketConnect caught an exception" + e, e);
            return null;
        }
    }

    /**
     * Disconnects and then leaves disconnecting set, so isConnected reports false until a new
     * socket or REST client clears it, and later read errors are not treated as a lost connection.
     */
    @Override
    public void requestDisconnect() {
        disconnect();
        disconnecting = true;
        setConnectionStatus(3);
    }

    /**
     * Tears down in order: REST logout and reader interrupt, JavaPOS devices, client state,
     * registration and state 3, socket, then credentials and target settings. disconnecting is
     * true only while the client is told, so its callbacks see a disconnect in progress. Address
     * and port are reset, so their getters fall back to localhost and 2002.
     */
    @Override
    public void disconnect() {
        if (fishbowlRestClient != null) {
            fishbowlRestClient.logout();
            fishbowlRestClient = null;
            if (readerThread != null) {
                readerThread.interrupt();
            }
        }

        closeJPOS();
        disconnecting = true;

        if (emc != null) {
            emc.disconnect();
        }

        setRegistered(false);
        setConnectionStatus(3);
        disconnecting = false;

        closeEngineSocket();

        setUserCredentials(null);
        setSourceName(null);
        setServerAddress(null);
        setServerPort(0);
        setSourceType("Unknown");
    }

    /**
     * Close errors are only logged; socket and streams are nulled in every case, which ends
     * listenForSocketEvents on its next pass.
     */
    private void closeEngineSocket() {
        try {
            if (engineSocket != null) {
                engineSocket.close();
            }
        } catch (Exception e) {
            FBLogger.error("Error closing connection:" + e, e);
        }

        engineSocket = null;
        this.in = null;
        this.out = null;
    }

    private void closeJPOS() {

        if (cashDrawer != null) {
            try {
                cashDrawer.close();
            } catch (JposException e) {
                FBLogger.error(e.getMessage(), e);
            }

            cashDrawer = null;
        }

        if (lineDisplay != null) {
            try {
                lineDisplay.clearText();
                lineDisplay.close();
            } catch (JposException e) {
                FBLogger.error(e.getMessage(), e);
            }

            lineDisplay = null;
        }
    }

    /**
     * Reads the logical names of CashDrawer and LineDisplay from the JavaPOS registry; a missing
     * entry or an empty name keeps the previous name. The getters open the devices later.
     */
    private void initJPOS() {

        closeJPOS();

        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();

        JposEntry jeCD = registry.getJposEntry("CashDrawer");
        if (jeCD != null && !Util.isEmpty(jeCD.getLogicalName())) {
            cashDrawerName = jeCD.getLogicalName();
        }

        JposEntry jeLD = registry.getJposEntry("LineDisplay");
        if (jeLD != null && !Util.isEmpty(jeLD.getLogicalName())) {
            lineDisplayName = jeLD.getLogicalName();
        }

    }

    @Override
    public CashDrawer getCashDrawer() {

        // Opens a new CashDrawer by its logical name and enables it on each call. It returns null
        // when no name is configured or opening fails, and closeCashDrawer releases it.
        if (cashDrawerName.length() > 0) {
            try {
                cashDrawer = new CashDrawer();
                cashDrawer.open(cashDrawerName);
                cashDrawer.setDeviceEnabled(true);
            } catch (JposException e) {
                FBLogger.error(e.getMessage(), e);
                cashDrawer = null;
                return null;
            }

            return cashDrawer;

        } else {
            cashDrawer = null;
            return null;
        }
    }

    @Override
    public void closeCashDrawer() {

        if (cashDrawer != null) {
            try {
                cashDrawer.close();
            } catch (JposException e) {
                FBLogger.error(e.getMessage(), e);
            }

            cashDrawer = null;
        }

    }

    @Override
    public LineDisplay getLineDisplay() {

        if (lineDisplayName.length() > 0) {
            try {
                lineDisplay = new LineDisplay();
                lineDisplay.open(lineDisplayName);
                // Claims the display for exclusive use, waiting up to 1000 ms, then enables and
                // clears it.
                lineDisplay.claim(1000);
                lineDisplay.setDeviceEnabled(true);
                lineDisplay.clearText();
            } catch (JposException e) {
                FBLogger.error(e.getMessage(), e);
                lineDisplay = null;
                return null;
            }

            return lineDisplay;
        } else {
            lineDisplay = null;
            return null;
        }
    }

    @Override
    public void closeLineDisplay() {
        if (lineDisplay == null) {
            return;
        }
        try {
            lineDisplay.close();
        } catch (JposException e) {
            FBLogger.error(e.getMessage(), e);
        }

        lineDisplay = null;
    }

    @Override
    public boolean send(final EVEvent event) {
        return send(event, true);
    }

    /**
     * Without a connection it sets the message, shows it if asked, sets state 3 and returns false.
     * In REST mode the call is synchronous: the response becomes this thread's wait event and is
     * routed through sendEventToHandler. In socket mode credentials are attached, and the XML is
     * framed as a 4-byte big-endian length followed by the encoded bytes, which waitForReply reads
     * back.
     */
    @Override
    public boolean send(final EVEvent event, final boolean showError) {
        if (!isConnected()) {
            setMessage("Could not connect to the server.  Try again later, or contact your administrator if you continue to see this error.");
            if (showError && emc != null) {
                emc.showMessage(getMessage(), "Error connecting to server", JOptionPane.ERROR_MESSAGE);
            }
            setConnectionStatus(3);
            return false;
        }

        if (userCredentials != null && fishbowlRestClient == null) {
            event.addObject("userCreds", userCredentials);
        }

        boolean success = false;
        if (fishbowlRestClient != null) {
            // BROADCASTS_AVAILABLE in a response triggers fetching and dispatching the pending
            // broadcasts before the response itself.
            setWaitEvent(fishbowlRestClient.eve(event, DEFAULT_WAIT_REPLY));
            if (getWaitEvent().contains(KeyConst.BROADCASTS_AVAILABLE)) {
                getAndHandleBroadcasts();
            }
            sendEventToHandler(getWaitEvent());
            success = true;

        } else {
            try {
                String xml = encode.encodeEvent(event);
                FBLogger.debug(xml);
                byte[] bytes = xml.getBytes(encode.getEncodingType());
                int size = bytes.length;

                // byte[] is more efficient than a String
                // and note the use of a fixed length instead of using a carriage return
                // as an end of message delimiter in the comm channel.
                // this allows us to send any kind of xml document in a single transmission
                // without any possibility of interpreting the charAt(n) of the xml document
                // as the delimiter.

                synchronized (out) {
                    // Holding out's monitor keeps each length and its body together when several
                    // threads send at once.
                    out.writeInt(size);
                    out.write(bytes);
                    out.flush();
                    success = true;
                }

            } catch (IOException ioe) {
                FBLogger.error("send caught an IOException" + ioe, ioe);

            } catch (InvalidEventException iee) {
                FBLogger.error("send caught an InvalidEventException" + iee, iee);

            }
        }

        return success;
    }

    /**
     * Dispatching broadcasts can overwrite this thread's wait event when one of them matches
     * waitLocation, so the response is saved first and restored afterwards.
     */
    private void getAndHandleBroadcasts() {
        EVEvent event = getWaitEvent();
        List<EVEvent> broadcasts = fishbowlRestClient.getBroadcasts(false);

        if (broadcasts != null) {
            for (EVEvent broadcast : broadcasts) {
                sendEventToHandler(broadcast, false);
            }
        }

        setWaitEvent(event);
    }

    @Override
    public boolean isInitialSetup() {
        return initialSetup;
    }

    @Override
    public void setInitialSetup(boolean initialSetup) {
        this.initialSetup = initialSetup;
    }

    @Override
    public EVEvent sendAndWait(final EVEvent event) {
        // These overloads default to DEFAULT_WAIT_REPLY and to showing error dialogs.
        return sendAndWait(event, DEFAULT_WAIT_REPLY);
    }

    @Override
    public EVEvent sendAndWait(final EVEvent event, final int waitTime) {
        return sendAndWait(event, waitTime, true);
    }

    @Override
    public EVEvent sendAndWait(final EVEvent event, final boolean showErrorDialog) {
        return sendAndWait(event, DEFAULT_WAIT_REPLY, showErrorDialog);
    }

    /**
     * Shows the wait cursor and the root frame's glass pane, blocking input on the client window
     * while a reply is awaited; unbusy reverses both.
     */
    private void busy() {
        if (emc == null) {
            return;
        }
        UtilGui.getModalFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        emc.getRootFrame().getGlassPane().setVisible(true);
    }

    private void unbusy() {
        if (emc == null) {
            return;
        }
        UtilGui.getModalFrame().setCursor(Cursor.getDefaultCursor());
        emc.getRootFrame().getGlassPane().setVisible(false);
    }

    /**
     * Synchronized, so only one caller at a time waits on the single shared reply slot. The
     * event's source is replaced by waitLocation so the reader thread recognises the reply, and
     * the reply's destination is set back to the original source before it is returned.
     */
    public synchronized EVEvent sendAndWait(final EVEvent event, final int waitTime, final boolean showErrorDialog) {

        // Without a client there is no window to show as busy.
        busy();

        // The reader thread is the one that delivers replies, so a wait on it would never end; the
        // call is refused instead.
        if (readerThread != null && Thread.currentThread().getName().equals(readerThread.getName())) {
            FBLogger.debug("Tried to call send and wait from within the reader thread:"
                                                    + event.getSource().getModule() + "-" + event.getSource().getHandler());
            unbusy();
            throw new IllegalStateException("Cannot call 'sendAndWait' from inside the HandleEvent thread");
        }

        event.setUserLocale(Locale.getDefault());
        EventLocation originalSource = event.getSource();
        event.setSource(waitLocation);

        // Clears a stale reply so that a timeout cannot return an earlier answer.
        setWaitEvent(null);

        try {
            if (fishbowlRestClient != null) {
                setWaitEvent(fishbowlRestClient.eve(event, waitTime));
                if (getWaitEvent().contains(KeyConst.BROADCASTS_AVAILABLE)) {
                    getAndHandleBroadcasts();
                }
            } else {
                synchronized (lock) {
                    // The wait starts only if the send worked. Sending while holding lock means
                    // the reader thread cannot notify before the wait begins; the slot is read
                    // after lock.wait returns, by notify or by timeout.
                    if (send(event)) {
                        lock.wait(waitTime);
                    }
                }
            }
        } catch (InterruptedException e) {
            FBLogger.error("Interrupted while waiting for the return event" + e.getMessage(), e);
        } finally {
            unbusy(); // Make sure we always reset the busy cursor.
        }

        EVEvent waitEvent = getWaitEvent();

        // Null here means the send failed, the wait timed out or was interrupted. With a client a
        // dialog reports it and null is returned; without one, null passes through below.
        if (waitEvent == null && emc != null) {
            FBLogger.error("Never received response from server after send");
            DlgExceptionMain.showError(new ExceptionMainFree(CodeObjectConst.SERVER, CodeErrorConst.FREE_MESSAGE,
                    new Object[] {"Unable to send data to the server, please contact fishbowl support at 1-800-555-0100."}));

            return null;
        }

        if (waitEvent != null) {
            waitEvent.setDestination(originalSource);
            EVEventUtil.checkEventForExceptionMain(waitEvent, showErrorDialog);
        }

        EVEvent result = waitEvent;
        // The slot is cleared so the next waiter starts empty; result still holds the reply.
        setWaitEvent(null);
        return result;
    }

    /**
     * Reads one framed message: a 4-byte length, then the XML parsed from a stream bounded to that
     * length. It returns null when there is no stream, on a timeout, on bad XML or on an I/O
     * failure. An I/O failure marks the connection lost unless a disconnect is under way, and an
     * end of stream with a client also shows the message.
     */
    @Override
    public EVEvent waitForReply() {
        if (null == in) {
            return null;
        }

        try {
            int size = in.readInt();
            BoundedInputStream messageStream = new BoundedInputStream(in, size);
            // Closing the bounded stream must not close the socket stream, which later reads still
            // use.
            messageStream.setPropagateClose(false);

            try {
                EVEvent event = parser.parseMessage(messageStream);
                FBLogger.info("Received a message at " + System.currentTimeMillis() + "ms");
                return event;
            } catch (InvalidXMLException e) {
                FBLogger.error("Bad XML message:" + e, e);
            } finally {
                // Discards whatever the parser left unread in this frame, so the next readInt
                // starts at a length prefix; the bound stops the skip at the frame's end.
                messageStream.skip(size);
            }
        } catch (InterruptedIOException e) { //NOSONAR swallow timeouts.
        } catch (IndexOutOfBoundsException | IOException ignore){
            // A failure during a requested disconnect is expected and returns null quietly.
            if(disconnecting){
                return null;
            }else{
                setNotConnected();
                if(ignore instanceof EOFException && null != emc) {
                    emc.showMessage(getMessage(), "Logout", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        return null;
    }

    private void setNotConnected() {
        setConnectionStatus(3);
        FBLogger.info("WaitForMessage catches IO Exception... lost connection");
        setMessage("The connection to the server has been lost.");
    }

    /**
     * In REST mode send has already stored the reply, so it is returned directly. In socket mode
     * each read runs on a WaitThread polled every 100 ms, up to DEFAULT_WAIT_REPLY/100 times:
     * 36000 polls, about one hour, at the default. Replies for other handlers are dropped and
     * reading repeats; a null, an exception reply or one from handlerName ends the loop.
     */
    @Override
    public EVEvent waitForReply(final String handlerName) {
        if (fishbowlRestClient != null) {
            return getWaitEvent();
        }

        EVEvent reply;

        do {
            WaitThread t = new WaitThread();
            t.start();

            int count = 0;

            try {
                while (count < (DEFAULT_WAIT_REPLY / 100) && t.getReply() == null && t.isAlive()) {
                    TimeUnit.MILLISECONDS.sleep(100);
                    count++;
                }
            } catch (InterruptedException e) {
                FBLogger.error(e.getMessage(), e);
                // threads are used here to give the waitForReply its own fixed timeout.
            }

            if (t.isAlive()) {
                // A read still running past the limit is interrupted, and its null reply ends the
                // wait.
                t.interrupt();
            }

            reply = t.getReply();
        } while (reply != null && !reply.isMessageException() && !reply.getSource().getHandler().equals(handlerName));

        return reply;
    }

    @Override
    @Deprecated
    public EVEvent createRequest(String module, String handler) {
        // Connects first if needed, which may show the login dialog; the request then goes from
        // this session's address to the named module and handler.
        connect(true);
        return new EVEventImpl(getSourceLocation(), getDestLocation(module, handler), MSG_REQUEST, NORMAL);
    }

    @Override
    public EVEvent createRequest(final MethodConst method) {
        connect(true);
        return new EVEventImpl(getSourceLocation(), getDestLocation(method), MSG_REQUEST, NORMAL);
    }

    @Override
    public EVEvent createRequest(final String destModule, final String destHandler, final String sourceModule, final String sourceHandler) {
        // Builds the request, then replaces the source module and handler, which are where a reply
        // would be addressed.
        EVEvent e = createRequest(destModule, destHandler);
        e.getSource().setModule(sourceModule);
        e.getSource().setHandler(sourceHandler);
        return e;
    }

    @Override
    public EVEvent createRequest(final MethodConst destMethod, final String sourceModule, final String sourceHandler) {
        EVEvent e = createRequest(destMethod);
        e.getSource().setModule(sourceModule);
        e.getSource().setHandler(sourceHandler);
        return e;
    }

    @Override
    public EVEvent createRequest(final MethodConst destMethod, final EVEventHandler source, final String sourceHandlerMethod) {
        // The source handler's registered name is used as the source module, so an event addressed
        // back to that module name is found by handlerHandleEvent.
        return createRequest(destMethod.getModuleName(), destMethod.getMethodName(), source.getHandlerName(), sourceHandlerMethod);
    }

    @Override
    public String getServerAddress() {
        // A null address falls back to localhost and port 0 falls back to 2002; disconnect relies
        // on this by resetting both.
        if (serverAddress == null) {
            return DEFAULT_ADDRESS;
        } else {
            return serverAddress;
        }
    }

    @Override
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    @Override
    public int getServerPort() {
        if (serverPort == 0) {
            return DEFAULT_PORT;
        } else {
            return serverPort;
        }
    }

    @Override
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    @Override
    public UserCredentials getUserCredentials() {
        return userCredentials;
    }

    @Override
    public void setUserCredentials(UserCredentials userCredentials) {
        this.userCredentials = userCredentials;
    }

    @Override
    public String getSourceName() {
        return sourceName;
    }

    @Override
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    @Override
    public final void setConnectionStatus(final int status) {
        connectionState = status;

        if (emc != null) {
            emc.setConnectionStatus(status);
        }
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public String getDestName() {
        return destName;
    }

    @Override
    public void setDestName(String destName) {
        this.destName = destName;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public ObjectRepository getRepository() {
        return repository;
    }

    @Override
    public FBDataCache getCacheFBData() {
        return cacheFBData;
    }

    @Override
    public void setRepository(ObjectRepository repository) {
        this.repository = repository;
    }

    @Override
    public HashMap getModules() {
        return modules;
    }

    @Override
    public void setModules(HashMap modules) {
        this.modules = modules;
    }

    @Override
    public void sendRequest(ObjectSource source) {
        // Sends without waiting, and the reply arrives later as an ordinary event. Nothing is sent
        // and no request time is recorded unless registered.
        if (isRegistered()) {
            EVEvent e = createRequest(source.getModule(), source.getHandler(), "objectRepository", "loadObject");
            e.add("objectID", source.getObjectID());
            send(e);
            source.setTimeOfLastRequest(System.currentTimeMillis());
        }
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    private void setRegistered(boolean registered) {
        this.registered = registered;
    }

    @Override
    public EventLocation getSourceLocation() {
        // Builds a new EventLocation from the stored source location; getSourceLocation(String,
        // String) sets module and handler on that new object.
        return new EventLocation(sourceLocation);
    }

    @Override
    public EventLocation getSourceLocation(String module, String handler) {
        EventLocation el = getSourceLocation();
        el.setModule(module);
        el.setHandler(handler);
        return el;
    }

    @Override
    public void setSourceLocation(String address) {
        // Only the address is kept; module and handler stay null until a caller fills them.
        sourceLocation = new EventLocation(address, null, null);
    }

    @Override
    public String getSourceType() {
        return sourceType;
    }

    @Override
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public EventLocation getDestLocation() {
        return new EventLocation(destLocation);
    }

    @Override
    @Deprecated
    public EventLocation getDestLocation(String module, String handler) {
        EventLocation el = getDestLocation();
        el.setModule(module);
        el.setHandler(handler);
        return el;
    }

    @Override
    public EventLocation getDestLocation(final MethodConst destMethod) {
        EventLocation el = getDestLocation();
        el.setModule(destMethod.getModuleName());
        el.setHandler(destMethod.getMethodName());
        return el;
    }

    @Override
    public void setDestLocation(String address) {
        destLocation = new EventLocation(address, null, null);
    }

    @Override
    public void registerEventHandler(EVEventHandler eventHandler) {
        // Makes the name unique by appending a counter to the original name. With "orders" taken
        // it tries "orders0", then "orders1", and so on, then renames the handler and registers it
        // under the free name.
        String uniqueKey = eventHandler.getHandlerName();

        for (int i = 0; getEventHandlers().containsKey(uniqueKey); i++) {
            uniqueKey = eventHandler.getHandlerName() + i;
        }

        eventHandler.setHandlerName(uniqueKey);

        getEventHandlers().put(eventHandler.getHandlerName(), eventHandler);
    }

    @Override
    public void unRegisterEventHandler(EVEventHandler eventHandler) {
        getEventHandlers().remove(eventHandler.getHandlerName());
    }

    // allows for same module to have multiple handlers per EVEManager if desired

    protected Map<String, EVEventHandler> getEventHandlers() {
        return eventHandlers;
    }

    private boolean handlerHandleEvent(EVEvent event) {
        // Looks up a handler by the event's destination module; no module or no registered handler
        // means the event is not handled.
        String moduleHandler = event.getDestination().getModule();

        if (moduleHandler == null) {
            return false;
        }

        EVEventHandler eventHandler = eventHandlers.get(moduleHandler);
        return eventHandler != null && eventHandler.handleEvent(event);
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void printRepositoryStats(PrintStream ps) {
        repository.printStats(ps);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        // The text also goes to statusMessage when one is set.
        this.message = message;
        if (statusMessage != null) {
            statusMessage.setMessage(message);
        }
    }

    @Override
    public boolean hasModuleAccess(String moduleName) {
        return hasModuleAccess(moduleName, true);
    }

    @Override
    public boolean hasModuleAccess(String moduleName, boolean verbose) {
        // Connects first, which may prompt for login. Unregistered users get false, the user
        // module is always allowed, and otherwise the credentials decide. On refusal, with verbose
        // and a client, the message names the module text before the first hyphen, so "abc-def"
        // shows "abc"; the admin user asking for the MO or BOM module names gets the edition
        // message instead.
        connect(true);
        if (!isRegistered()) {
            return false;
        }
        if (FishbowlModule.USER.getName().equals(moduleName)) {
            return true;
        } //always allow access to the user module

        if (userCredentials.hasModuleAccess(moduleName)) {
            return true;
        }

        String displayName = moduleName;

        if ((moduleName.indexOf('-')) > 0) {
            displayName = moduleName.substring(0, moduleName.indexOf('-'));
        }

        if (verbose && emc != null) {
            if ("admin".equalsIgnoreCase(userCredentials.getUsername())
                    && (FishbowlModule.MO.getName().equalsIgnoreCase(displayName)
                    || FishbowlModule.BOM.getName().equalsIgnoreCase(displayName))) {
                emc.showMessage("This Feature is only available in the Manufacturing Edition", "Need Edition Upgrade", JOptionPane.ERROR_MESSAGE);
            } else {
                emc.showMessage("You are not authorized to use the '%s' module.".formatted(displayName),
                        "Authorization Fail", JOptionPane.ERROR_MESSAGE);
            }
        }
        return false;
    }

    @Override
    public void sendAndWaitRequest(ObjectSource source) {
        if (isRegistered()) {
            EVEvent e = createRequest(source.getModule(), source.getHandler(), "objectRepository", "loadObject");
            e.add("objectID", source.getObjectID());
            // handleEvent is called only on a non-null reply; the reply is null when there is
            // no client and no answer arrived.
            EVEvent reply = sendAndWait(e);
            if (reply != null) {
                handleEvent(reply);
            }
            source.setTimeOfLastRequest(System.currentTimeMillis());
        }
    }

    @Override
    public void setBaseFrame(Frame frame) {
        this.frame = frame;
    }

    @Override
    public Frame getbaseFrame() {
        return frame;
    }

    @Override
    public void setFishbowlRestClient(final FishbowlRestClient connection, final FishbowlRestClient.LoginResponseRest login,
        final UserCredentials userCredentials ) {

        // Sets up a REST session: it records the client, reloads the JavaPOS names and
        // waitLocation, then builds a verifyRegistration reply from the login and post-login data
        // and passes it to handleEvent. REST logins thus take the same success, update and failure
        // paths as socket logins; a null connection only clears the client.
        fishbowlRestClient = connection;
        if ( connection == null ) {
            return;
        }
        // a new connection ends an earlier requested disconnect
        disconnecting = false;

        initJPOS();
        waitLocation = getSourceLocation(getClass().getName(), "sendAndWait");

        final FishbowlRestClient.PostLogin postLogin = connection.postLogin( clientVersion.getInstalledVersion() );

        EventLocation source = new EventLocation( "EVE Server", MethodConst.USER_AUTHENTICATE_USER );
        EventLocation destination = new EventLocation( "me@localhost", "moduleCommander", "verifyRegistration" );

        EVEventImpl event = new EVEventImpl(source, destination, MSG_RESPONSE, NORMAL);
        event.add("loginResults", true);
        event.add(KeyConst.UPGRADE, postLogin.isUpdate() );
        event.add(KeyConst.FB_VERSION_FULL, postLogin.getServerFishbowlVersion() );
        event.add(KeyConst.JAVA_VERSION, postLogin.getServerJavaVersion() );
        event.add(KeyConst.JAVA_VERSION_MISMATCHED, postLogin.isJavaVersionMismatched() );
        // Registration counts as successful only when no update is needed and the Java versions
        // match; otherwise handleEvent takes its update or failure paths.
        event.add(KeyConst.REGISTER_SUCCESSFUL, !postLogin.isUpdate() && !postLogin.isJavaVersionMismatched() );
        event.add("userid", login.getUser().getId());
        event.addObject("userCreds", userCredentials);
        event.add(KeyConst.DB_NAME, postLogin.getDbName());
        event.add(KeyConst.FULL_NAME, login.getUser().getUserFullName());
        event.addList(KeyConst.MODULE_ACCESS, login.getUser().getModuleAccessList());
        event.addMap(KeyConst.BI_REPORT_ACCESS, postLogin.getBiReportAccessMap());
        event.add(KeyConst.SUBSCRIPTION_ACTIVE, postLogin.isSubscriptionActive());
        event.addList(KeyConst.PLUGIN_LIST, postLogin.getPluginFileList());
        event.add(KeyConst.CONNECTION_NAME, login.getSessionId());
        event.addObject(KeyConst.API_SESSION, null);
        event.add( KeyConst.TIMEZONE, postLogin.getTimeZone() );
        if (postLogin.isMfaSetupRequired()) {
            event.add(KeyConst.MFA_REQUIRED, true);
            event.add(KeyConst.MFA_BYPASS_COUNTS_REMAINING, postLogin.getMfaBypassCountsRemaining());

        }

        if (postLogin.isPasswordExpired()) {
            event.add(KeyConst.PASSWORD_EXPIRED, true);
        }

        if (!handleEvent(event)) {
            requestDisconnect();
        }
    }

    @Override
    public FishbowlRestClient getFishbowlRestClient() {
        return fishbowlRestClient;
    }

    /**
     * Reads one message on its own thread so waitForReply(String) can give up after its own limit;
     * this thread writes reply and the polling caller reads it.
     */
    private class WaitThread extends Thread {

        EVEvent reply;

        public WaitThread() {
            super("WaitThread");
        }

        EVEvent getReply() {
            return reply;
        }

        @Override
		public void run() {
			reply = waitForReply();
		}
	}
}
