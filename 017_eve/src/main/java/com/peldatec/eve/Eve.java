/*
 * Boots and stops the server process: main picks console or windowed mode, and start checks the
 * license keys, schedules update checks and builds the processing engine. It then launches the
 * socket, UDP, API-timeout and engine threads, and mainLoop holds the calling thread in console
 * mode until finished is set. Much of the shared state is static: API sessions keyed by ticket, a
 * start counter raised through addStartCount, the update flags and the ui mode. Status changes
 * reach listeners through a PropertyChangeSupport, which also re-fires events from other
 * components. setSourceList must be called before connections are listed or worker threads start,
 * because both read the source list.
 */
package com.peldatec.eve;

import com.peldatec.client.common.Keys;
import com.peldatec.common.Notification;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.database.DatabaseSettings;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.integratedapp.IntegratedApplicationController;
import com.peldatec.eve.io.IPSocketServer;
import com.peldatec.eve.io.SourceList;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.eve.io.UDPSocketServer;
import com.peldatec.eve.queue.InQueue;
import com.peldatec.eve.queue.OrderedEventQueue;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.eve.subscription.SubscriptionWorker;
import com.peldatec.eve.webclient.WebClientServer;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.GsonParser;
import com.peldatec.util.LockMutex;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.k.DeAct;
import com.dortevia.k.DeLic;
import com.dortevia.plugins.PluginScannerUtil;
import com.dortevia.sdk.constants.AutoUpdateConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.UpdateInfo;
import com.dortevia.util.concurrency.NotificationThread;
import com.dortevia.util.concurrency.ThreadListener;
import com.dortevia.util.logging.FBLogger;
import com.mysql.cj.jdbc.MysqlDataSource;

import java.awt.GraphicsEnvironment;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Acts as a ThreadListener so the subscription worker can report back through threadComplete. Acts
 * as a PropertyChangeListener so events from other components can be passed on to this class's own
 * listeners.
 */
public class Eve implements Runnable, MesgConst, PropertyChangeListener, ThreadListener {

    // Strings
    public static final String STATUS_STARTED = "Started";
    public static final String STATUS_STOPPED = "Stopped";
    public static final String NEED_UPDATE = "Update required";

    /**
     * Name of the event fired once init has run. Its new value is the company.name system
     * property.
     */
    public static final String DATABASE_NAME_CHANGE = "DatabaseNameChange";
    public static final String PROPERTY_STARTED = "started";
    public static final String PROPERTY_CONNECTIONS = "connections";
    public static final String PROPERTY_IA = "integratedApplication";
    /**
     * File handed to LockMutex by lock(); locked becomes true when that file cannot be locked.
     */
    public static final String LOCK_FILE = "eve.lck";
    /**
     * Used when the PORT property is missing or out of range, both by the already-running probe
     * and by startWorkerThreads.
     */
    public static final int DEFAULT_PORT = 28192;

    /**
     * Relative path, so the list of plugin files to delete lands in the process working directory.
     */
    public static final String TEMP_DELETE_SERVER_PLUGIN_FILES = "deleteFiles.tmp";

    static {
        // configure log settings
        try {
            // Points java.util logging at the server properties file; any failure is only logged,
            // so class loading carries on.
            System.setProperty("java.util.logging.config.file", ServerProperties.serverPropertiesPath);
        } catch (Exception e) {
            LogManager.getRootLogger().log(Level.ERROR, "Caught exception while trying to read log configuration: ", e);
        }
    }

    private static final Logger LOGGER = FBLogger.getLogger(Eve.class);

    // Variables
    private static final Object lock = new Object();
    /**
     * Reset to zero by startWorkerThreads and raised through addStartCount; startWorkerThreads
     * spins until it reaches 2.
     */
    private static transient int startCount = 0;
    private Thread subscriptionThread;
    /**
     * Either "console" or another mode read from properties or the -u argument; isTextOnly and
     * displayErrorMessage compare it case-insensitively.
     */
    private static String uiMode;
    private static String registerName;
    private static String licenseKey;
    private static String activationKey;
    private static Long installationDate;

    private static boolean allowConsoleInput;
    /**
     * Ends the console mainLoop once true; it is checked each time the loop wakes on lock.
     */
    private static boolean finished;

    private static boolean serverUpdateAvailable;
    private static boolean serverUpdateDownloaded;
    private static boolean pluginUpdateAvailable;


    private String engineName = "";
    public String databaseUrl = "";
    private OrderedEventQueue inBox;
    private SourceList sources;
    private ProcessingEngine processingEngine;
    private IPSocketServer socketServer;
    private UDPSocketServer udpSocketServer;
    /**
     * Created on first use by getApiSessionMap; keys are session tickets.
     */
    private static Map<String, ApiSession> apiSessionMap;
    private static WebClientServer webClientServer;

    private String statusDatabase;
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private String statusModules;
    private String statusSocketServer;
    private boolean started;
    public static String versionStamp = "";
    /**
     * True when this instance could not take the lock file, meaning another holder has it.
     */
    private boolean locked;

    private boolean hasConnected;
    private boolean isShuttingDown;

    public Eve() {
        // Lock this class
        lock();

        Util.generateNewIDInit(-80000);
    }

    /**
     * Builds the concurrent map on first call. Callers should go through this getter rather than
     * the field, which may still be null.
     */
    public static Map<String, ApiSession> getApiSessionMap() {
        if (apiSessionMap == null) {
            apiSessionMap = new ConcurrentHashMap<>();
        }
        return apiSessionMap;
    }

    public static void clearApiSessionMap() {
        getApiSessionMap().clear();
    }

    public static void addApiSession(ApiSession apiSession) {
        getApiSessionMap().put(apiSession.getTicket(), apiSession);
    }

    /**
     * Removes the session as it returns it, so a ticket yields its session once and a second call
     * gives null. The timeout thread relies on this removal to drop expired sessions.
     */
    public static ApiSession getApiSession(String ticket) {
        return getApiSessionMap().remove(ticket);
    }

    /**
     * @param subscriptionActive active value to set
     */
    public static void setSubscriptionActive(boolean subscriptionActive) {
        // Stored as the system property string "true" or "false", not kept in a field.
        System.setProperty(SystemPropertyConst.SUBSCRIPTION_ACTIVE.getName(), String.valueOf(subscriptionActive));
    }

    public boolean isShuttingDown() {
        return isShuttingDown;
    }

    public void setShuttingDown(boolean shuttingDown) {
        isShuttingDown = shuttingDown;
    }

    public static boolean addPluginFileToDelete(String filePath) {
        try {
            Path tempFilePath = Paths.get(TEMP_DELETE_SERVER_PLUGIN_FILES);
            // Files.write with only APPEND set does not create the file, so the file is created
            // first when missing.
            if (!Files.exists(tempFilePath)) {
                Files.createFile(tempFilePath);
            }
            // One path per line, appended so earlier entries are kept; an IOException is logged
            // and false is returned.
            Files.write(tempFilePath, (filePath + "\n").getBytes(), StandardOpenOption.APPEND);
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
        return false;
    }

    private void init() {
        // Only the settings read here plus the Spring-built engine are prepared; the engine gets a
        // back-reference to this instance before its own init.
        this.databaseUrl = ServerProperties.getProperty(PropertyConst.DB_URL);

        this.engineName = "EVE Server";

        // Create ProcessingEngine
        this.processingEngine = SpringFactoryEve.getBean(ProcessingEngine.class);
        this.processingEngine.setEve(this);
        this.processingEngine.init();
    }


    public DatabaseSettings getDatabaseSettings() {
        DatabaseSettings dbSettings = new DatabaseSettings();
        dbSettings.setDbName(ServerProperties.getProperty(PropertyConst.DB_NAME));
        dbSettings.setHost(ServerProperties.getProperty(PropertyConst.DB_HOST));
        // Integer.valueOf throws NumberFormatException when the port property is missing or not
        // numeric.
        dbSettings.setPort(Integer.valueOf(ServerProperties.getProperty(PropertyConst.DB_PORT)));
        dbSettings.setUsername(ServerProperties.getProperty(PropertyConst.DB_USERNAME));
        dbSettings.setPassword(ServerProperties.getProperty(PropertyConst.DB_PASSWORD));
        return dbSettings;
    }

    public MysqlDataSource getMysqlDataSource() {
        DatabaseSettings dbSettings = getDatabaseSettings();
        return MySqlConnectionBuilder.createDataSource(dbSettings);
    }

    public static void startWebClient() {
        // With the START_WEB_CLIENT property off, nothing is created or started.
        if (!ServerProperties.getPropertyBoolean(PropertyConst.START_WEB_CLIENT)) {
            // If the Start Web Client setting is not set, don't start it.
            return;
        }
        // Only start the Web Client Server if not already started.
        if (webClientServer == null) {
            webClientServer = WebClientServer.getInstance();
        }
        // Starts only when the web client exists and is not already running, so repeated calls do
        // not start it twice. The success line is logged at ERROR so it is kept under any
        // threshold up to ERROR.
        if (webClientServer.webClientExists() && !webClientServer.isStarted()) {
            webClientServer.start();
            if (webClientServer.isStarted()) {
                LOGGER.log(Level.ERROR, "*** Web Client Server Started Successfully ***");
            }
        }
    }

    public static void stopWebClient() {
        // Gets the instance even when none was held, so a client started elsewhere can still be
        // stopped.
        if (webClientServer == null) {
            webClientServer = WebClientServer.getInstance();
        }
        if (webClientServer.isStarted()) {
            webClientServer.stop();
            try {
                // Pauses two seconds after stop before logging; an interrupt just cuts the pause
                // short.
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                // no actions
            }
            LOGGER.log(Level.ERROR, "*** Web Client Server Stopped Successfully ***");
            // Dropping the reference makes the next startWebClient fetch the instance again.
            webClientServer = null;
        }
    }

    /**
     * @throws FbiException - possible Exception with specific messages
     */
    public void start() throws FbiException {
        LOGGER.info("Starting Fishbowl Server.  Please Wait...");

        // A successful local connect on the server port counts as another server already running.
        if (checkAlreadyRunning()) {
            throw new FbiException(FbiMessage.GENERAL, "Server is already running");
        }

        // this throws customized messages
        isCDKeyValid();

        // Both checks only schedule background tasks here; the first run comes later, so start is
        // not delayed.
        startUpdateCheck();
        startPluginUpdateCheck();
        checkForDownloadedFiles();

        // Start ProcessingEngine
        setStatusDatabase("Starting");

        // Call the private method that actually does the establishing a connection
        // to the database and creating the processing engine.
        init();
        propertyChangeSupport.firePropertyChange(DATABASE_NAME_CHANGE, "old Name", System.getProperty("company.name"));

        // When the engine failed to start, no threads are launched and the started flag is set
        // false.
        if (this.processingEngine.isStarted()) {
            LOGGER.info("EVE Server Starting");

            setStatusSocketServer("Starting");

            startWorkerThreads();

            setStatusSocketServer("Started");

            // Needs the database reachable, so it runs only after the engine has started.
            IntegratedApplicationController iac = new IntegratedApplicationController(getMysqlDataSource());
            iac.logAllIntegratedApps();

            startWebClient();

            setStarted(true);

            logServerStarted();

            // This has to be run after sources is instantiated
            // If there was a connection problem, then we don't want to go into the
            // main loop....
            mainLoop();
        } else {
            // We were not able to start.
            setStarted(false);
        }
    }

    private void checkForDownloadedFiles() {
        File updatesFolder = new File(Util.UPDATES_DIR);
        if (!updatesFolder.exists()) {
            return;
        }

        // Matches names ending in .zip in any case, such as "UPDATE.ZIP". listFiles returns null
        // when the path is not a directory, which counts as no download.
        File[] zipFiles = updatesFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase(Locale.US).endsWith(".zip");
            }
        });

        Eve.setServerUpdateDownloaded(zipFiles != null && zipFiles.length > 0);
    }

    private void startUpdateCheck() {
        final Eve eve = this;
        // Each call makes a new single-thread scheduler, and the task reschedules itself on that
        // same scheduler after every run.
        final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                String autoUpdate = ServerProperties.getProperty(PropertyConst.AUTO_UPDATES.getName(), PropertyConst.AUTO_UPDATES.getDefaultValue());
                AutoUpdateConst updateConst = AutoUpdateConst.getConst(Integer.valueOf(autoUpdate));
                // The flag is read before checkForUpdates and again after it, so a NOTIFY notice
                // goes out only when the flag changed during the check.
                boolean serverUpdateAvailable = Eve.isServerUpdateAvailable();
                UpdateInfo updateInfo = UtilUpdate.checkForUpdates();
                if (updateConst == AutoUpdateConst.NOTIFY && serverUpdateAvailable != Eve.isServerUpdateAvailable()) {
                    // Update is available for download. Isn't automatically downloaded, though.
                    Notification notification = Notification
                            .createDownloadAvailableNotification(updateInfo == null || updateInfo.isForceDownload());
                    eve.notifyLoggedInUsers(notification);
                } else if ((updateConst == AutoUpdateConst.DOWNLOAD || updateConst == AutoUpdateConst.APPLY) && updateInfo != null
                        && updateInfo.isUpdateNeeded()) {
                    // If serverUpdateAvailable is already true, but download fails - it will try
                    // to download again.
                    boolean filesDownloaded = UtilUpdate.downloadUpdateFiles();

                    if (filesDownloaded) {
                        Notification notification = Notification.createDownloadCompleteNotification();
                        eve.notifyLoggedInUsers(notification);

                        if (updateConst == AutoUpdateConst.APPLY) {
                            try {
                                new File(Util.APPLY_UPDATE_FILE).createNewFile();
                            } catch (IOException e) {
                                LOGGER.log(Level.ERROR, e.getMessage(), e);
                            }
                        }
                    }
                }
                // The next check runs after a random 50 to 249 hours, as nextInt excludes its
                // upper bound.
                scheduledExecutorService.schedule(this, ThreadLocalRandom.current().nextInt(50, 250), TimeUnit.HOURS);
            }
        };
        scheduledExecutorService.schedule(command, ThreadLocalRandom.current().nextInt(50, 250), TimeUnit.HOURS);
    }

    private void startPluginUpdateCheck() {
        final Eve eve = this;
        final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("version", new Versioning().getInstalledVersion());
                // Sends the installed version and a JSON list of all plugin files; a response that
                // parses as "true" means updates exist.
                params.put("installed", GsonParser.GSON.toJson(PluginScannerUtil.getAllPluginFiles()));
                String result = Util.getResponseFromUrl(URLConst.FB_PLUGIN_UPDATES.getUrl(), params);
                if (Boolean.parseBoolean(result)) {
                    // Update is available for download.
                    Notification notification = Notification.createPluginUpdateAvailableNotification();
                    eve.notifyLoggedInUsers(notification);
                    pluginUpdateAvailable = true;
                } else {
                    // Rescheduled every 72 hours only while no update is reported. Once one is
                    // found the flag is set and checks stop for this process.
                    scheduledExecutorService.schedule(this, 72, TimeUnit.HOURS);
                }
            }
        };
        // The first plugin check runs one minute after start.
        scheduledExecutorService.schedule(command, 1, TimeUnit.MINUTES);
    }

    public void notifySingleUser(Notification notification, String userName) {
        // Only XML connections are included, and every connection for that user name gets the
        // notice.
        for (SourceProxy proxy : getConnectionsView()) {
            if (proxy.getUser().equals(userName)) {
                proxy.notify(notification);
            }
        }
    }

    /**
     * Reaches XML connections only, since getConnectionsView filters on that type.
     */
    public void notifyLoggedInUsers(Notification notification) {
        for (SourceProxy proxy : getConnectionsView()) {
            proxy.notify(notification);
        }
    }

    public boolean isHasConnected() {
        return hasConnected;
    }

    public void setHasConnected(boolean hasConnected) {
        this.hasConnected = hasConnected;
    }

    private void logServerStarted() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("\n  ********************************************************");
        sb.append("\n  *                                                      *");
        sb.append("\n  *  Fishbowl Server Started                             *");
        sb.append("\n  *                                                      *");
        sb.append("\n  ********************************************************");
        LOGGER.error(sb.toString());

        Versioning versioning = new Versioning();
        // Logged at ERROR, like the banner above, so these lines are kept under any threshold up
        // to ERROR.
        LOGGER.error("Fishbowl Version: " + versioning.getInstalledVersion());
        LOGGER.error("Operating System: " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
    }

    /*************************************************************************
     * Checks the license and activation keys on start; throws an FbiException
     * with a specific message when they are not valid.
     *************************************************************************/
    private boolean isCDKeyValid() throws FbiException {
        // Loads register name, keys and install date into the static fields read below. A missing
        // install date makes parseLong throw here.
        getKeyInfo();

        Keys key = Keys.getServerInstance();
        DeLic deLic = key.getDeLic();
        if ((deLic != null) && deLic.isValid()) {
            String version = getVersionStamp();
            // Keeps the text before the first dot: a stamp of "21.3.1" gives 21, and a license
            // version of 20 is then rejected as older.
            version = version.substring(0, version.indexOf('.'));
            int ver = Integer.parseInt(version);
            if (deLic.getVersion() < ver) {
                throw new FbiException(FbiMessage.GENERAL, "License Key is for an Older Version of Fishbowl Inventory.");
            }

            if (System.currentTimeMillis() < installationDate) {
                throw new FbiException(FbiMessage.GENERAL, "Installed from the future?!");
            }

            if (deLic.isExpired()) {
                throw new FbiException(FbiMessage.GENERAL, "License Key has expired.");
            }

            // make sure active key works
            if (!key.isTrial()) {
                DeAct deAct = new DeAct(activationKey, licenseKey);
                if (!deAct.isValid()) {
                    throw new FbiException(FbiMessage.GENERAL, "Invalid Activation Key.");
                }

                if (key.isSubscription()) {
                    checkSubscriptionStatus();
                }
            }

        } else {
            // A null or invalid license ends start with an exception; the method never returns
            // false.
            throw new FbiException(FbiMessage.GENERAL, "Invalid License Key.");
        }

        return true;
    }

    private void checkSubscriptionStatus() {
        SubscriptionWorker worker = new SubscriptionWorker();
        // Registering here means threadComplete runs when this worker finishes.
        worker.addListener(this);

        // If the network check fails, the subscription flag is left as it was and no worker thread
        // starts.
        if (!worker.networkCheck()) {
            displayErrorMessage("Subscription has not been able to be validated.");
            return;
        }

        clearSubscriptionNetworkTimer();
        setSubscriptionActive(worker.validateSubscription());

        // A non-empty message is shown and the background worker is not started.
        if (!Util.isEmpty(worker.getMessage())) {
            displayErrorMessage(worker.getMessage());
            return;
        }
        startSubscriptionThread(worker);
    }

    private void clearSubscriptionNetworkTimer() {
        // Removes and saves only when the entry exists, so the properties file is not rewritten
        // needlessly.
        if (!Util.isEmpty(ServerProperties.getProperty(PropertyConst.SUBSCRIPTION_FAIL_CHECK.getName()))) {
            ServerProperties.removeProperty(PropertyConst.SUBSCRIPTION_FAIL_CHECK.getName());
            ServerProperties.saveProperties();
        }
    }

    private void startSubscriptionThread(SubscriptionWorker worker) {
        subscriptionThread = new Thread(worker);
        subscriptionThread.start();
    }

    public void stopSubscriptionCheckThread() {
        // Only a live thread is interrupted and dropped; a finished thread keeps its reference.
        if (subscriptionThread != null && subscriptionThread.isAlive()) {
            subscriptionThread.interrupt();
            subscriptionThread = null;
        }
    }

    public static boolean isServerUpdateDownloaded() {
        return serverUpdateDownloaded;
    }

    public static void setServerUpdateDownloaded(boolean serverUpdateDownloaded) {
        Eve.serverUpdateDownloaded = serverUpdateDownloaded;
    }

    public static boolean isServerUpdateAvailable() {
        return serverUpdateAvailable;
    }

    public static void setServerUpdateAvailable(boolean serverUpdateAvailable) {
        Eve.serverUpdateAvailable = serverUpdateAvailable;
    }

    public static boolean isPluginUpdateAvailable() {
        return pluginUpdateAvailable;
    }

    @Override
    public void threadComplete(NotificationThread runner) {
        // The cast assumes the runner is a SubscriptionWorker, the only listener registration in
        // this class.
        SubscriptionWorker worker = (SubscriptionWorker) runner;
        String message = runner.getMessage();
        // Shutdown starts only when the worker left a message and a positive stop time. The
        // shutdown itself always uses a fixed 30 minute countdown.
        if (!Util.isEmpty(message) && worker.getStopMinutes() > 0) {
            for (SourceProxy connection : getConnectionsView()) {
                connection.message(message);
            }
            displayErrorMessage(message);
            stop(30);
        }
    }

    private void displayErrorMessage(String message) {
        // A dialog needs both a display and ui mode "gui"; in every other case the message goes to
        // the log.
        if (!GraphicsEnvironment.isHeadless() && "gui".equalsIgnoreCase(uiMode)) {
            UtilGui.showMessageDialog(message, "Subscription Error", JOptionPane.ERROR_MESSAGE);
        } else {
            LOGGER.log(Level.ERROR, message);
        }
    }

    private void getKeyInfo() {
        registerName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
        licenseKey = ServerProperties.getProperty(PropertyConst.LICENSE_KEY);
        activationKey = ServerProperties.getProperty(PropertyConst.ACTIVATION_KEY);
        installationDate = Long.parseLong(ServerProperties.getProperty(PropertyConst.INSTALLATION_DATE));
    }

    private boolean checkAlreadyRunning() {
        Integer port = ServerProperties.getPropertyInteger(PropertyConst.PORT);
        try {
            // Connects on the configured port or the default; any exception, such as a refused
            // connection, means nothing is listening.
            try (Socket s = new Socket("localhost", port == null ? DEFAULT_PORT : port)) {
                return s.isConnected();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static void main(String[] args) {
        FBLogger.turnOffGuiLogging();
        UtilGui.setupLicenses();

        boolean showServer = false;

        // Load ui.mode from the properties. The ui.mode parameter will override this
        // value.
        uiMode = ServerProperties.getProperty(PropertyConst.UI_MODE);

        // command line arguments
        // -u<ui mode>
        // -s showserver
        for (String arg : args) {
            // Options take the form -u<mode> and -s, so "-uconsole" sets the mode to "console".
            // Arguments without a leading dash are ignored.
            if (arg.charAt(0) == '-') {
                String value = arg.substring(2);
                switch (arg.charAt(1)) {
                    case 'u':
                        uiMode = value;
                        break;
                    case 's':
                        showServer = true;
                        break;
                    default:
                        LogManager.getRootLogger().warn("Unknown parameter: " + arg.charAt(1));
                }
            }
        }

        // This sets the ui.mode property to whatever was passed in as command line
        // arguments or from the properties
        ServerProperties.setProperty(PropertyConst.UI_MODE, uiMode);

        // Console mode runs start on this thread; otherwise a ServerUI is built around the bean
        // and starts the service.
        if (uiMode.equalsIgnoreCase("console")) {
            // adding shutdown hook to console UI, in case if server stops and then in UI
            // local console mode is set.
            Runtime.getRuntime().addShutdownHook(new Thread(new ResetUIModePropertyHook(), "Eve-shutdownHook"));

            // allow console input
            allowConsoleInput = true;

            var eve = SpringFactoryEve.getBean(Eve.class);
            if (eve.isLocked()) {
                LogManager.getRootLogger().error("Fishbowl Server is already running.");
                // A held lock file means another server owns it, so the process exits with status
                // 0.
                System.exit(0);
            }
            try {
                eve.start();
            } catch (FbiException e) {
                LOGGER.log(Level.ERROR, e.getMessage(), e);
            }

        } else {
            var eve = SpringFactoryEve.getBean(Eve.class);
            ServerUI eveUI = new ServerUI(eve);

            eveUI.setLocationRelativeTo(null);
            eveUI.startService();

            if (showServer) {
                eveUI.showStatusDialog();
            }
        }
    }

    /**
     * With connections and a positive count, users are warned and the thread waits that many
     * minutes before everyone is kicked. With zero or fewer minutes the timer thread is never
     * started, so join returns at once and users are kicked without a warning.
     */
    public void stop(final int minutes) {
        // Notify all clients of shutdown
        Thread timerThread = null;
        List<SourceProxy> connections = getConnectionsView();
        if (!connections.isEmpty()) {
            // start timer thread
            timerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        TimeUnit.MINUTES.sleep(minutes);
                    } catch (InterruptedException e) {
                        // Thread interrupted before countdown reached 0.
                    }
                }
            });

            if (minutes > 0) {
                // notify users
                for (SourceProxy connection : connections) {
                    connection.message("The server will shutdown in " + minutes + " minutes.");
                }

                timerThread.start();
            }
        }

        if (timerThread != null) {
            // wait for timeout
            try {
                // Blocks the calling thread for the whole countdown; an interrupt here ends the
                // wait early and users are kicked at once.
                timerThread.join();
            } catch (InterruptedException e) {
                // Countdown has finished.
            }

            // remove users
            for (SourceProxy connection : connections) {
                connection.kick();
            }
        }

        // Clear API Sessions
        clearApiSessionMap();

        stop();
    }

    /**
     * Registered only in console mode by main.
     */
    private static class ResetUIModePropertyHook implements Runnable {

        @Override
        public void run() {
            if (!Util.isEmpty(ServerProperties.getProperty(PropertyConst.UI_MODE))) {
                ServerProperties.removeProperty(PropertyConst.UI_MODE.getName());
                ServerProperties.saveProperties();
            }
        }
    }

    /*************************************************************************
     * Call this when the server needs shutdown. All the primary threads should shut
     * down cleanly.
     *************************************************************************/
    public void stop() {
        stopWorkerThreads();

        LOGGER.info("EVE Server Stopping");
    }

    /**
     * Where the main action is at as it runs in a loop.
     */
    public void mainLoop() {
        if (allowConsoleInput) {
            // Main loop
            while (!Eve.finished) {
                // Wait for external notify (call to finished) which breaks us out of this run
                // method
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (Exception e) {
                        LOGGER.log(Level.ERROR, e.getMessage(), e);
                        LOGGER.log(Level.ERROR, "Thread interrupted!");
                    }
                }
            }
        }

        // Only console mode stops the workers here; in other modes stopping is left to other
        // callers.
        if (allowConsoleInput) {
            stop();
        }
    }

    /*************************************************************************
     * Controls socket creation.
     */
    public void startWorkerThreads() {
        // read in port number
        Integer port = ServerProperties.getPropertyInteger(PropertyConst.PORT);

        // Out-of-range values are replaced and written back: a configured 70000 becomes the
        // default port.
        if ((port == null) || (port > 65535) || (port <= 0)) {
            port = DEFAULT_PORT;
            ServerProperties.setProperty(PropertyConst.PORT, port);
        }

        // reset start count
        startCount = 0;

        getKeyInfo();
        Keys keys = Keys.getServerInstance();
        // socket server
        this.socketServer = new IPSocketServer(port, this.sources, SpringFactoryEve.getBean(InQueue.class), this.engineName, keys);
        Thread socketThread = new Thread(this.socketServer, "IP Socket Server");
        socketThread.start();

        Thread apiTimeoutThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    // Iterating a ConcurrentHashMap while removing from it is allowed, so expired
                    // sessions can be dropped inside the loop.
                    for (ApiSession apiSession : getApiSessionMap().values()) {
                        if (checkApiTimeout(apiSession.getLastAccess())) {
                            // Called for its side effect: getApiSession removes the expired
                            // session.
                            getApiSession(apiSession.getTicket());
                            // PropertyChangeSupport fires even when old and new values are both
                            // null, so listeners always hear of each removal.
                            propertyChangeSupport.firePropertyChange(PROPERTY_CONNECTIONS, null, null);
                        }
                    }

                    try {
                        // Scans every 5 seconds and loops forever, ignoring interrupts.
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        });
        apiTimeoutThread.start();

        // udp socket server
        if (ServerProperties.getPropertyBoolean(PropertyConst.BROADCAST)) {
            this.udpSocketServer = new UDPSocketServer(port);
            Thread udpThread = new Thread(this.udpSocketServer, "UDP Socket Server");
            udpThread.start();
        }

        Thread processingEngineThread = new Thread(this.processingEngine, "Processing Engine");
        processingEngineThread.start();

        // wait for threads to start
        while (getStartedCount() < 2) {
            // wait
        }

        LOGGER.log(Level.INFO, "EVE Server Started");
        LOGGER.log(Level.INFO, "Enter EXIT to shutdown");
    }

    public static boolean checkApiTimeout(long lastAccess) {
        Integer inactivityTimeout = ServerProperties.getPropertyInteger(PropertyConst.TIMEOUT);
        if (inactivityTimeout == null) {
            // default 30min
            inactivityTimeout = 30;
        }

        // Minutes become milliseconds: the default of 30 gives 1,800,000 ms.
        inactivityTimeout = inactivityTimeout * 60 * 1000;

        // Zero or negative minutes fall back to 3 minutes (180,000 ms). So does a value large
        // enough that the int product wraps negative, such as 40,000 minutes.
        if (inactivityTimeout <= 0) {
            // set fallback of 3min again
            inactivityTimeout = 3 * 60 * 1000;
        }

        // A session expires only when strictly more than the timeout has passed since its last
        // access.
        return System.currentTimeMillis() - lastAccess > inactivityTimeout;
    }

    /**
     * @return - int start count
     */
    public static synchronized int getStartedCount() {
        return startCount;
    }

    /**
     * Add start count
     */
    public static synchronized void addStartCount() {
        startCount++;
    }

    /**
     * Properly shut down things to avoid errors in the database, etc.
     */
    public void stopWorkerThreads() {
        setStatusSocketServer("Stopping");

        // Setting stop should cause the socketServer to stop blocking
        if (this.socketServer != null) {
            // Each server is only asked to stop; this does not wait for its thread to end.
            this.socketServer.requestStop();
        }

        // stop UDP socket server
        if (this.udpSocketServer != null) {
            this.udpSocketServer.requestStop();
        }

        // clear out API Session Map.
        clearApiSessionMap();

        // If the subscription check thread is running, stop it.
        stopSubscriptionCheckThread();

        // If the web client is running, stop it.
        stopWebClient();

        setStatusModules("Stopping");
        setStatusDatabase("Stopping");

        if (this.processingEngine != null) {
            // The status lines below are set right after the shutdown request, without waiting for
            // the engine to finish.
            this.processingEngine.requestShutDown();
        }

        setStatusModules("Stopped");
        setStatusDatabase("Stopped");
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void setStatusDatabase(String statusDatabase) {
        String oldStatusDatabase = this.statusDatabase;
        this.statusDatabase = statusDatabase;
        propertyChangeSupport.firePropertyChange("statusDatabase", oldStatusDatabase, statusDatabase);
    }

    public boolean isTextOnly() {
        // Any letter case of "console" counts as text-only.
        return uiMode.equalsIgnoreCase("console");
    }

    public void setStatusModules(String statusModules) {
        String oldStatusModules = this.statusModules;
        this.statusModules = statusModules;
        propertyChangeSupport.firePropertyChange("statusModules", oldStatusModules, statusModules);
    }

    public void setStatusSocketServer(String statusSocketServer) {
        String oldStatusSocketServer = this.statusSocketServer;
        this.statusSocketServer = statusSocketServer;
        // A "Stopped" socket status also clears the started flag, firing its own event before the
        // socket status event.
        if (statusSocketServer.equals("Stopped")) {
            setStarted(false);
        }

        propertyChangeSupport.firePropertyChange("statusSocketServer", oldStatusSocketServer, statusSocketServer);
    }

    public void setSourceList(SourceList list) {
        this.sources = list;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        boolean oldStarted = this.started;
        this.started = started;
        propertyChangeSupport.firePropertyChange(PROPERTY_STARTED, oldStarted, started);
    }

    @Override
    public void run() {
        try {
            this.start();
        } catch (FbiException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The "sources" event is renamed to the connections event; every other event is re-fired
        // unchanged.
        if (evt.getPropertyName().equals("sources")) {
            propertyChangeSupport.firePropertyChange(PROPERTY_CONNECTIONS, evt.getOldValue(), evt.getNewValue());
        } else {
            propertyChangeSupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }
    }

    public List<SourceProxy> getConnectionsView() {
        // Returns a new list holding only XML-type connections, so callers can loop over it while
        // the source list changes.
        List<SourceProxy> proxyList = new ArrayList<SourceProxy>();
        for (SourceProxy proxy : this.sources.getAllSourcesView()) {
            if (proxy.getConnectionType() == SourceProxy.ResponseType.XML) {
                proxyList.add(proxy);
            }
        }
        return proxyList;
    }

    public String getVersionStamp() {
        // Read once and cached in a static field shared by all instances.
        if (Util.isEmpty(versionStamp)) {
            versionStamp = new Versioning().getInstalledVersion();
        }
        return versionStamp;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getCompany() {
        // Result has the form "<company.name> (<database name>)".
        return System.getProperty("company.name") + " (" + getDatabase() + ")";
    }

    public String getDatabase() {
        return ServerProperties.getProperty(PropertyConst.DB_NAME);
    }

    public String getDatabaseHost() {
        if (Util.isProvidedMySql()) {
            return "Fishbowl Provided MySQL";
        } else {
            // Result has the form "host:port -uuser", for example "dbhost:3306 -uadmin".
            return ServerProperties.getProperty(PropertyConst.DB_HOST) + ":" + ServerProperties.getProperty(PropertyConst.DB_PORT) + " -u" + ServerProperties.getProperty(PropertyConst.DB_USERNAME);
        }
    }

    public void lock() {
        LockMutex eveLock = new LockMutex(LOCK_FILE);
        // LockMutex.lock returning false means the lock file could not be taken, so locked becomes
        // true.
        this.locked = !eveLock.lock();
    }

    public void setInQueue(OrderedEventQueue inQueue) {
        this.inBox = inQueue;
    }

}
