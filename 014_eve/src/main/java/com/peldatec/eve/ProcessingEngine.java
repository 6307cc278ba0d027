/*
 * Starts the server's central event dispatcher and then runs it. init is called once before the
 * thread runs. It checks that the database settings point at MySQL and offers migration if they
 * don't, makes sure a database is chosen, and grants the gone user its rights. It then runs schema
 * updates behind license checks, registers module classes, builds the Spring core context and the
 * module pool, and starts the message handler thread. run then loops over the inBox queue. It
 * forwards type 101 events addressed to this engine into the outBox and routes types 102, 105 and
 * 201 out through the source proxies until shutdown. requestStop tears down the web server, the
 * session factory and the cached context, so a later init builds them again.
 */
package com.peldatec.eve;

import com.peldatec.client.common.Keys;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.data.LicenseColor;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.database.DBSelectionDialog;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.dialogs.ExpiredDialog;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.io.SourceList;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.parser.EventEncoder;
import com.peldatec.eve.parser.EventParser;
import com.peldatec.eve.queue.OrderedEventQueue;
import com.peldatec.eve.spring.SpringModuleCoreContext;
import com.peldatec.security.Encryptor;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.EncoderDecoderBase;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.dbversioning.DatabaseUpdateException;
import com.dortevia.dbversioning.DatabaseUpdater;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.plugins.PluginScannerUtil;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.hibernate.SessionFactory;
import org.reflections.Reflections;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class ProcessingEngine extends Stoppable implements MesgConst {

    /**
     * Fixed once, at class load, from the THREADS property and never below MIN_THREADS: a setting
     * of 1 becomes 3, a missing setting gives 3, and 8 stays 8.
     */
    public static int poolSize;
    private static final Logger LOGGER = FBLogger.getLogger(ProcessingEngine.class);
    private static final int MIN_THREADS = 3;

    static {
        poolSize = ServerProperties.getPropertyInteger(PropertyConst.THREADS, MIN_THREADS);
        if (poolSize < MIN_THREADS) {
            poolSize = MIN_THREADS;
        }
    }

    /**
     * Also serves as the object returned by getLock, so code that synchronizes on getLock shares a
     * monitor with this queue instance.
     */
    private OrderedEventQueue inBox = null;
    private OrderedEventQueue outBox;
    private SourceList sources = null;
    private String engineName = "";
    private org.eclipse.jetty.server.Server jettyServer;
    private ModuleLoader moduleLoader;
    private SpringModuleCoreContext coreContext;
    private Eve eve;
    /**
     * Set true only at the very end of a successful init; cleared on a database failure and when
     * run leaves its loop.
     */
    private boolean started = false;
    /**
     * Replaced as a whole by init and requestStop rather than changed in place, so a reference
     * taken from getModulePool can go stale after a restart.
     */
    private Map<String, BaseModule> modulePool = new ConcurrentHashMap<>();

    public ProcessingEngine(SourceList sources, OrderedEventQueue inBox) {
        this.inBox = inBox;
        this.sources = sources;
    }

    public synchronized Map<String, BaseModule> getModulePool() {
        return modulePool;
    }

    protected final Object getLock() {
        return inBox;
    }

    public boolean isStarted() {
        return started;
    }

    public void setEve(Eve eve) {
        this.eve = eve;
    }

    public Eve getEve() {
        return eve;
    }

    public void setOutBox(OrderedEventQueue outBox) {
        this.outBox = outBox;
    }

    public void setModuleLoader(ModuleLoader moduleLoader) {
        this.moduleLoader = moduleLoader;
    }

    public ModuleLoader getModuleLoader() {
        return moduleLoader;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    /**
     * Each early return leaves started false and usually records the reason through
     * setStatusDatabase. The steps must run in this order: the database location must be settled
     * before the gone user is granted access, and the schema must be valid before modules are
     * loaded.
     */
    public void init() {
        if (!isMySql()) {
            LOGGER.log(Level.WARN, "Database needs to be migrated to run with MySQL.");
            // On macOS the migration tool cannot be launched from here, so only a notice is shown
            // and init stops.
            if (SystemUtils.IS_OS_MAC) {
                UtilGui.showMessageDialog(
                    "Your database needs to be migrated to use MySQL.\nPlease launch the Database Migration tool located in the server directory.",
                    "Migrate Database", JOptionPane.WARNING_MESSAGE);
                return;
            }
            int option =
                UtilGui.showConfirmDialog("Your database needs to be migrated to use MySQL.\nWould you like to migrate now?",
                    "Migrate Database", JOptionPane.WARNING_MESSAGE);
            if (option != JOptionPane.OK_OPTION) {
                getEve().setStatusDatabase("Unable to migrate database");
                return;
            }
            // On success launchMigrationTool ends the JVM, so the catch runs only when it throws.
            // An IOException while starting the process is logged inside that method, and init
            // then carries on with the checks below.
            try {
                launchMigrationTool();
            } catch (FBException e) {
                LOGGER.log(Level.ERROR, e.getMessage(), e);
                UtilGui.showMessageDialog(e.getMessage(), "Migrate Database", JOptionPane.ERROR_MESSAGE);
                return; // only get here if migration failed
            }
        }

        // showDatabaseSelectionDialog does not return until the DB_NAME property is non-empty.
        if (!hasDatabaseSelected()) {
            showDatabaseSelectionDialog();
        }

        // Does nothing unless Util.isProvidedMySql; SQL failures are only logged, so init always
        // continues.
        validateGoneUser();

        // The country setting defaults to US and is copied into a system property that the update
        // gate below reads back.
        System.setProperty("country", ServerProperties.getProperty("country", "US"));
        DatabaseUpdater databaseUpdater;
        try {
            databaseUpdater = new DatabaseUpdater(getEve().getDatabaseSettings(), getEve().isTextOnly());
            // The gate applies only when an update is pending and the country is not AU. AU
            // installs skip the license checks and go straight to validateDatabase. Any non-empty
            // message below blocks the update.
            if (databaseUpdater.needsUpdate() && !"AU".equalsIgnoreCase(System.getProperty("country"))) {

                String registerName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
                String licenseKey = ServerProperties.getProperty(PropertyConst.LICENSE_KEY);
                String message = "";

                final Keys key = Keys.getServerInstance();
                // Trial keys are blocked first. Otherwise, with a network, the license response
                // decides: getDays of 0 blocks, 1 passes. Without a network, the update is blocked
                // because access cannot be verified.
                if (key.isTrial()) {
                    message = "Trial accounts do not have access to update the database.";
                } else if (Util.isNetworkActive()) {
                    Map<String, String> params = new HashMap<>();
                    params.put("key", licenseKey);
                    params.put("company", registerName);

                    final String jsonResponse = Util.getResponseFromUrl(URLConst.FB_CHECK_LICENSE_KEY.getUrl(), params);
                    // Dates in the license response are parsed with the yyyy-MM-dd pattern.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                    LicenseColor licenseColor = gson.fromJson(jsonResponse, LicenseColor.class);

                    if (licenseColor.getDays() <= 0) {
                        message = "Your support contract has expired and does not have permissions to update.";
                    }
                } else {
                    message = "Unable to validate your contract has update access.";
                }

                if (!Util.isEmpty(message)) {
                    LOGGER.log(Level.ERROR, "Unable to update your database.");
                    LOGGER.log(Level.ERROR, message);
                    // Text-only mode has no dialog, so a blocked update simply ends init. In GUI
                    // mode the ExpiredDialog can accept a code, and only a valid code lets init
                    // fall through to validateDatabase.
                    if (getEve().isTextOnly()) {
                        getEve().setStatusDatabase("Unable to update database");
                        return;
                    } else {
                        ExpiredDialog expiredDialog = new ExpiredDialog(licenseKey, "Harborview Update", message, key.isTrial());
                        expiredDialog.setVisible(true);
                        if (!expiredDialog.isCodeValid()) {
                            // Cancelling the dialog skips the invalid-code notice, but init still
                            // stops.
                            if (!expiredDialog.isCancelled()) {
                                UtilGui.showMessageDialog("Upgrade code is not valid.", "Code Not Valid",
                                    JOptionPane.ERROR_MESSAGE);
                            }
                            getEve().setStatusDatabase("Unable to update database");
                            return;
                        }
                    }
                }
            }
            // Reached both when no update is pending and when an update was allowed. A
            // DatabaseUpdateException from here or from the constructor ends init through
            // databaseConnectionFailure.
            databaseUpdater.validateDatabase();
        } catch (DatabaseUpdateException e) {
            databaseConnectionFailure(e);
            return;
        }
        getEve().setStatusDatabase("Started");
        // Must run before createModulePool, because the pool is built from the classes this call
        // registers with the module loader.
        loadModules();

        // Get a list of all plugins
        PluginScannerUtil.getPluginPackageMap();

        getEve().setStatusModules("Starting module threads");

        // createModulePool creates and caches the core context. The broadcaster fetched next comes
        // from that same context and is cast to MessageHandler. It gets a reference back to this
        // engine and is registered with the loader before its thread starts.
        this.modulePool = createModulePool();
        MessageHandler handler = (MessageHandler) createCoreContext().getMessageBroadcaster();
        handler.setProcessingEngine(this);
        this.getModuleLoader().addMessageHandler(handler);
        new Thread(handler, "Handler Thread").start();

        if (System.getenv("FishbowlDev") != null) {
        }

        started = true;
        getEve().setStatusModules("Started");
    }

    /**
     * Blocks the caller, polling once a second until the dialog is hidden; interrupts are ignored,
     * so polling goes on. If DB_NAME is still empty afterwards, the notice and dialog are shown
     * again until a database is chosen.
     */
    private void showDatabaseSelectionDialog() {
        UtilGui.showMessageDialog("There is no database selected to start.", "No Database Selected",
            JOptionPane.INFORMATION_MESSAGE);
        DBSelectionDialog dialog = new DBSelectionDialog(10, eve);
        centerWindowOnScreen(dialog);
        dialog.setVisible(true);
        while (dialog.isVisible()) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                // will keep looping
            }
        }
        if (!hasDatabaseSelected()) {
            showDatabaseSelectionDialog();
        }
    }

    private boolean hasDatabaseSelected() {
        return !Util.isEmpty(ServerProperties.getProperty(PropertyConst.DB_NAME.getName()));
    }

    /**
     * Serves the Spring context from createCoreContext on an embedded Jetty server bound to the
     * given port.
     */
    private void startJettyServer(int port) throws Exception {
        jettyServer = new org.eclipse.jetty.server.Server(port);
        jettyServer.setHandler(getServletContextHandler(createCoreContext()));
        jettyServer.start();
    }

    /**
     * Runs the launcher script from the working directory: the .bat file by default, the .sh file
     * on Linux, and none on macOS. Both output streams go to migration.log two directories above.
     * Once the process starts, the JVM exits with status 0. An IOException is only logged, and the
     * method returns normally.
     */
    private void launchMigrationTool() throws FBException {
        if (SystemUtils.IS_OS_MAC) {
            throw new FBException("Unable to launch the migration tool. Please contact Harborview support.");
        }

        String migrateLauncher = "db-migration.bat";
        if (SystemUtils.IS_OS_LINUX) {
            migrateLauncher = "db-migration.sh";
        }
        String migrateToolPath = System.getProperty("user.dir") + File.separator + migrateLauncher;
        File migrateFile = new File(migrateToolPath);
        if (!migrateFile.exists()) {
            throw new FBException(
                "Unable to launch the migration tool. Please launch it manually from your Harborview server directory.");
        }

        String logPath =
            System.getProperty("user.dir") + File.separator + ".." + File.separator + ".." + File.separator + "logs" +
                File.separator + "migration.log";
        File logFile = new File(logPath);
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(migrateToolPath);
            processBuilder.redirectOutput(logFile);
            processBuilder.redirectError(logFile);
            processBuilder.start();
            System.exit(0);
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Combines two handlers. The first mounts a DispatcherServlet for the given context on every
     * path under the root, serving static resources from the classpath webapp folder. The second
     * writes an extended NCSA request log.
     */
    private static HandlerCollection getServletContextHandler(final WebApplicationContext context) throws IOException {
        HandlerCollection handlers = new HandlerCollection();

        ServletContextHandler contextHandler = new ServletContextHandler();
        contextHandler.setErrorHandler(null);
        contextHandler.setContextPath("/");
        contextHandler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/*");
        contextHandler.addEventListener(new ContextLoaderListener(context));
        contextHandler.setResourceBase(new ClassPathResource("webapp").getURI().toString());

        handlers.addHandler(contextHandler);

        NCSARequestLog requestLog = new NCSARequestLog();
        // Jetty fills the yyyy_mm_dd placeholder in the file name using the date format set next,
        // giving one log per day. Logs go under ../../logs relative to the working directory, are
        // kept 90 days and use GMT times.
        requestLog.setFilename("../../logs/yyyy_mm_dd.request.log");
        requestLog.setFilenameDateFormat("yyyy_MM_dd");
        requestLog.setRetainDays(90);
        requestLog.setAppend(true);
        requestLog.setExtended(true);
        requestLog.setLogCookies(false);
        requestLog.setLogTimeZone("GMT");
        RequestLogHandler requestLogHandler = new RequestLogHandler();
        requestLogHandler.setRequestLog(requestLog);
        handlers.addHandler(requestLogHandler);

        return handlers;
    }

    /**
     * An error dialog appears only when UI_MODE is gui. The database status and the cleared
     * started flag are set in every mode.
     */
    private void databaseConnectionFailure(DatabaseUpdateException e) {
        LOGGER.log(Level.ERROR, e.getMessage(), e);
        String mode = ServerProperties.getProperty(PropertyConst.UI_MODE);
        if (mode.equalsIgnoreCase("gui")) {
            UtilGui.showExceptionDialog(new ExceptionMainFree(CodeObjectConst.DATABASE, CodeErrorConst.FREE_MESSAGE, e,
                e.getMessage()));
        }
        getEve().setStatusDatabase("Unable to connect to database");
        this.started = false;
    }

    /**
     * Lazily builds and caches the Spring context. It links it to the module loader, marks Eve as
     * connected, then registers ConfigCore, loaded by name, and refreshes. If that fails, the
     * error is logged and the context is still cached and returned, so later calls do not retry
     * until requestStop clears it.
     */
    public SpringModuleCoreContext createCoreContext() {
        if (coreContext == null) {
            coreContext = new SpringModuleCoreContext();
            coreContext.setModuleLoader(this.getModuleLoader());
            getEve().setHasConnected(true);
            try {
                final Class<?> myClass = Class.forName("com.peldatec.eve.spring.ConfigCore");
                coreContext.register(myClass);
                coreContext.refresh();
            } catch (ClassNotFoundException | IllegalStateException e) {
                LOGGER.log(Level.ERROR, e.getMessage(), e);
            }
        }
        return coreContext;
    }

    @Override
    public void requestShutDown() {
        shutDownProxies();
        super.requestShutDown();
    }

    @Override
    public void requestStop() {
        getModuleLoader().requestStop();
        super.requestStop();
        if (jettyServer != null && jettyServer.isRunning()) {
            try {
                jettyServer.stop();
            } catch (Exception e) {
                LOGGER.log(Level.ERROR, e.getMessage(), e);
            }
        }

        if (coreContext != null) {
            SessionFactory sessionFactory = coreContext.getBean(SessionFactory.class);
            if (!sessionFactory.isClosed()) {
                sessionFactory.close();
            }
        }
        modulePool = new ConcurrentHashMap<>();
        coreContext = null;

        for (SystemPropertyConst property : SystemPropertyConst.values()) {
            System.clearProperty(property.getName());
        }
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "Processing Engine: Started");
        Eve.addStartCount();
        boolean finished = false;
        while (!finished) {
            // check if stopping
            boolean stopping = isShuttingDown();

            LOGGER.log(Level.TRACE, "Processing Engine: Waiting for an event to process");
            // get the next event, depending on whether the system is stopping
            // or not this call may block
            EVEvent e = inBox.nextEvent(!stopping);

            // if the thread is stopping and all the proxies have finished,
            // request stop
            if (e == null) {
                // requestStop can run on every empty poll until the module loader finishes.
                // areProxiesFinished is true when no proxies exist.
                if (stopping && areProxiesFinished()) {
                    requestStop();
                }

                // if all modules and handler have finished
                // we are finished
                if (getModuleLoader().isFinished()) {
                    // The loop ends only on an empty poll after the module loader reports
                    // finished.
                    finished = true;
                }

                continue;
            }

            // find out if the event is intended for the Processing engine
            String dest = e.getDestination().getPrimaryAddress();
            int type = e.getMessageType();
            switch (type) {
                case 101:
                    // Type 101 events are kept only when their primary address equals engineName;
                    // others are logged and dropped.
                    if (dest.equals(engineName)) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.log(Level.TRACE, "Queueing an event for handling:");
                            ErrorHandler.logEvent(Level.TRACE, LOGGER, e);
                        }
                        outBox.add(e);
                    } else {
                        LOGGER.log(Level.WARN, "Destination not found: " + dest);
                    }
                    break;
                case 102:
                case 105:
                case 201:
                    // The source list routes these types to a proxy. A false return means no proxy
                    // matched, and the event is dropped with a warning.
                    if (!sources.sendEvent(e)) {
                        LOGGER.log(Level.WARN, "Destination not found: " + dest);
                    }
                    break;
                default:
                    LOGGER.log(Level.WARN, "Discarding an unrecognized event");
            }

            // Lets other threads run between events, since this loop can run continuously while
            // the queue is busy.
            Thread.yield();
        }
        // Runs only after the loop ends, so proxies are stopped once the modules have finished.
        stopProxies();

        started = false;
        LOGGER.log(Level.INFO, "Processing Engine Stopped");
    }

    /**
     * Installs one shared EncoderDecoder in all three static slots, so events are encoded and
     * parsed with the same codec. It then scans the modules package for BaseModule subclasses.
     * Each module's name comes from a public static MODULE_NAME field read with get(null). Classes
     * without that field, or where it is inaccessible, are logged and skipped.
     */
    protected void loadModules() {
        this.getEve().setStatusModules("Loading");
        // Register module encoder/decoders
        EncoderDecoderBase encoder = new EncoderDecoder();
        EVEventImpl.setEncoder(encoder);
        EventEncoder.setEncoder(encoder);
        EventParser.setEncoder(encoder);
        final Reflections moduleReflections = new Reflections("com.peldatec.eve.modules");
        final Set<Class<? extends BaseModule>> moduleList = moduleReflections.getSubTypesOf(BaseModule.class);
        for (final Class<? extends BaseModule> moduleClass : moduleList) {

            String className = moduleClass.getName();
            String moduleName = moduleClass.getSimpleName();
            LOGGER.log(Level.INFO, "Loading class " + className + " for module " + moduleName);

            try {
                Object obj = moduleClass.getField("MODULE_NAME").get(null);
                String name = obj.toString();

                // Only successful registrations are logged; a false return is passed over
                // silently.
                if (this.getModuleLoader().registerModule(moduleClass, name)) {
                    LOGGER.log(Level.INFO, "Class loaded: " + name);
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                LOGGER.log(Level.WARN, "Unable to load class " + className + " for module " + moduleName + ":\n"
                    + e.getClass().getName() + " - " + e.getMessage());
            }

        }
    }

    /**
     * Builds a type 105 event from this engine to moduleCommander/unregister, with no primary
     * address and a logout message. It broadcasts that event to every source, then sends the
     * SERVER_SHUTDOWN code. Does nothing when there is no source list.
     */
    private void shutDownProxies() {
        // broadcast an unregister event so the proxies log out all clients
        EventLocation src = new EventLocation(engineName, "moduleCommander", "unregister");
        EventLocation dest = new EventLocation(null, "moduleCommander", "unregister");
        EVEvent event = new EVEventImpl(src, dest, 105, 1);
        event.add(KeyConst.MESSAGE, "The server is exiting.  You have been logged out.");

        if (sources != null) {
            sources.broadcastEvent(event);
            sources.broadcastIAMsgCode(FbiMessage.SERVER_SHUTDOWN.getId());
        }
    }

    private void stopProxies() {

        SourceProxy[] proxies = sources.getAllSources();
        for (SourceProxy proxy : proxies) {
            proxy.requestStop();
        }
    }

    private boolean areProxiesFinished() {

        SourceProxy[] proxies = sources.getAllSources();
        for (SourceProxy proxy : proxies) {
            if (!proxy.isFinished()) {
                return false;
            }
        }

        // The list of proxies are empty
        return true;
    }

    /**
     * Connects with the stored credentials, with the password decrypted. It creates the gone user
     * for any host if absent, grants SELECT on all databases and INSERT on shippingimport in the
     * configured database, then reloads privileges.
     */
    private void validateGoneUser() {
        if (!Util.isProvidedMySql()) {
            return;
        }
        String host = ServerProperties.getProperty(PropertyConst.DB_HOST.getName());
        String port = ServerProperties.getProperty(PropertyConst.DB_PORT.getName());
        String dbName = ServerProperties.getProperty(PropertyConst.DB_NAME.getName());
        String userName = ServerProperties.getProperty(PropertyConst.DB_USERNAME.getName());
        String password = ServerProperties.getProperty(PropertyConst.DB_PASSWORD.getName());
        Encryptor encryptor = Encryptor.getInstance();
        MysqlDataSource rootDataSource =
            MySqlConnectionBuilder.createDataSource(host, Integer.parseInt(port), dbName, userName,
                encryptor.decrypt(password));
        try (final Connection connection = rootDataSource.getConnection();
                final Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE USER IF NOT EXISTS 'gone'@'%' IDENTIFIED BY '<GONE_USER_PASSWORD>'");
            statement.executeUpdate("GRANT SELECT ON *.* TO 'gone'@'%'");
            // quote the database name as an identifier
            statement.executeUpdate("GRANT INSERT ON `" + dbName.replace("`", "``") + "`.shippingimport TO 'gone'@'%'");
            statement.executeUpdate("FLUSH PRIVILEGES");
        } catch (SQLException e) {
            LOGGER.log(Level.WARN, "Unable to grant access for Gone user.", e);
        }
    }

    /**
     * Fetches each registered class as a bean from the core context; a failure is logged and that
     * module skipped. The map is keyed by each module's own getModuleName, not the registration
     * key, so a later module with the same name replaces an earlier one.
     */
    public Map<String, BaseModule> createModulePool() {
        SpringModuleCoreContext coreContext = createCoreContext();
        Map<String, BaseModule> moduleMap = new HashMap<>();
        List<BaseModule> moduleList = new ArrayList<>();
        for (Map.Entry<String, Class> entry : this.getModuleLoader().getRegisteredModules().entrySet()) {
            BaseModule module;
            try {
                module = (BaseModule) coreContext.getBean(entry.getValue());
            } catch (Exception e) {
                LOGGER.log(Level.ERROR, "Unable to load module " + entry.getKey(), e);
                continue;
            }
            moduleMap.put(module.getModuleName(), module);
            moduleList.add(module);
        }
        // initialize property manager first
        (moduleMap.get("Property")).init(coreContext);
        for (BaseModule module : moduleList) {
            if (module != null) {
                module.init(coreContext);
            }
        }
        return moduleMap;
    }

    /**
     * Integer halves place the window's preferred size mid-screen: a 1920x1080 screen and a
     * 400x300 window give x = 960 - 200 = 760 and y = 540 - 150 = 390.
     */
    private void centerWindowOnScreen(Window window) {
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension windowDim = window.getPreferredSize();
        int x = (screenDim.width / 2) - (windowDim.width / 2);
        int y = (screenDim.height / 2) - (windowDim.height / 2);
        window.setBounds(x, y, windowDim.width, windowDim.height);
    }

    /**
     * MySQL is assumed only when both host and username are non-empty; otherwise init asks for
     * migration.
     */
    private boolean isMySql() {
        return !Util.isEmpty(ServerProperties.getProperty(PropertyConst.DB_HOST.getName())) &&
            !Util.isEmpty(ServerProperties.getProperty(PropertyConst.DB_USERNAME.getName()));
    }
}
