/*
 * Routes events from an inbound queue either to an internal outbound queue for modules or back out
 * to the sources, and prepares everything that routing needs. init runs first: it checks the
 * database settings and offers migration, makes sure a database is selected, grants a limited
 * MySQL account, and allows schema updates only with a valid license. It then registers module
 * classes found by reflection and builds module instances from a lazily created Spring context.
 * Last, it starts a message-handler thread. run drains the inbox until the module loader reports
 * finished, and requestShutDown and requestStop tear the pieces down in order.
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
import com.mysql.cj.jdbc.MysqlDataSource;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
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

/**
 * The ProcessingEngine implements components which provide a event eventBox in
 * which events are passed to modules and from which the response is
 * transmitted.
 */
public class ProcessingEngine extends Stoppable implements MesgConst {
  private static final Logger LOGGER = FBLogger.getLogger(ProcessingEngine.class);
  // Number of threads, at least 3
  public static int poolSize = ServerProperties.getPropertyInteger(PropertyConst.THREADS,  3);
  static {
    // Clamps the configured thread count to a floor of three, so a configured value of 2 becomes
    // 3, and an unset property also yields 3.
    if (poolSize < 3)
      poolSize = 3;
  }

  private static final int MIN_THREADS = 3;
  private OrderedEventQueue inBox = null; // inbound events passed by proxies
  /**
   * Receives type 101 events addressed to engineName; setOutBox must be called before run handles
   * one, or outBox.add throws NullPointerException.
   */
  private OrderedEventQueue outBox;
  private SourceList sources = null; // all sources, proxies, clients
  private String engineName = ""; // destination name for server events
  /**
   * Stays null unless startJettyServer has run; requestStop stops it only if it is non-null and
   * running.
   */
  private Server jettyServer;
  private ModuleLoader moduleLoader;
  /**
   * Built lazily by createCoreContext and cleared by requestStop, so the next createCoreContext
   * call builds a fresh context.
   */
  private SpringModuleCoreContext coreContext;
  private Eve eve;
  /**
   * Becomes true only at the very end of a successful init; the end of run and
   * databaseConnectionFailure set it back to false.
   */
  private boolean started = false;

  /**
   * init replaces this with the HashMap from createModulePool, and requestStop resets it to an
   * empty ConcurrentHashMap.
   */
  private Map<String, BaseModule> modulePool = new ConcurrentHashMap<>();

  /**
   * Constructor, requires only the inbound event queue and the list of
   * sources.
   * 
   * @param sl
   *          list all lSources, proxies, and clients
   * @param eventBox
   *          eventBox used by proxies to pass inbound events
   */
  public ProcessingEngine(SourceList sl, OrderedEventQueue eventBox) {
    inBox = eventBox;
    sources = sl;
  }

  /**
   * Synchronizes on this engine but hands back the live map, not a copy.
   */
  public synchronized Map<String, BaseModule> getModulePool() {
    return modulePool;
  }

  /**
   * The inbound queue doubles as the lock object, so code synchronizing on getLock() shares a
   * monitor with anything synchronizing on the queue itself.
   */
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

  public void setOutBox(OrderedEventQueue ob) {
    outBox = ob;
  }

  public void setModuleLoader(ModuleLoader moduleLoader) {
    this.moduleLoader = moduleLoader;
  }

  public ModuleLoader getModuleLoader() {
    return moduleLoader;
  }

  public void setEngineName(String name) {
    engineName = name;
  }

  /**
   * Each early return leaves started false and no modules loaded. The order matters: the database
   * must be MySQL-configured and selected before validateGoneUser and DatabaseUpdater read the
   * connection properties, and loadModules must register classes before createModulePool asks the
   * loader for them.
   */
  public void init() {
    if (!isMySql()) {
      LOGGER.log(Level.WARN, "Database needs to be migrated to run with MySQL.");
      // On macOS no automatic migration is offered; init just stops after the warning.
      if (SystemUtils.IS_OS_MAC) {
        UtilGui.showMessageDialog(
            "Your database needs to be migrated to use MySQL.\nPlease launch the Database Migration " +
                "tool located in the server directory.",
            "Migrate Database", JOptionPane.WARNING_MESSAGE);
        return;
      } else {
        int option = UtilGui.showConfirmDialog(
            "Your database needs to be migrated to use MySQL.\nWould you like to migrate now?",
            "Migrate Database", JOptionPane.WARNING_MESSAGE);
        if (option != JOptionPane.YES_OPTION) {
          getEve().setStatusDatabase("Unable to migrate database");
          return;
        } else {
          try {
            // If the tool starts, the JVM exits here; an FBException shows an error and aborts
            // init, while an IOException inside the method is only logged and init carries on.
            launchMigrationTool();
          } catch (FBException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            UtilGui.showMessageDialog(e.getMessage(), "Migrate Database", JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
      }
    }
    // Returns only once a database name is set, because the selection dialog repeats until one is
    // chosen.
    if (!hasDatabaseSelected())
      showDatabaseSelectionDialog();

    // Add "gone" account to grant access in MySQL
    validateGoneUser();

    // Copies the country setting, defaulting to "US", into a system property that the update check
    // reads back just below.
    System.setProperty("country", ServerProperties.getProperty("country", "US"));
    try {
      DatabaseUpdater databaseUpdater = new DatabaseUpdater(getEve().getDatabaseSettings(), getEve().isTextOnly());
      if (databaseUpdater.needsUpdate()) {
        // Do not ask for key if Australia
        if (!"AU".equalsIgnoreCase(System.getProperty("country"))) {
          String company = ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
          String key = ServerProperties.getProperty(PropertyConst.LICENSE_KEY);
          String message = "";
          Keys k = Keys.getServerInstance();
          if (k.isTrial()) {
            message = "Trial accounts do not have access to update the database.";
          } else {
            // First we need to check to see how many days are left on this license
            // If its still good then we can let them update regardless
            boolean networkAvailable = Util.isNetworkActive();
            if (!networkAvailable) {
              message = "Unable to validate your contract has update access.";
            } else {
              Map<String, String> params = new HashMap<>();
              params.put("key", key);
              params.put("company", company);
              // Sends the key and company to the license-check URL and parses the JSON reply,
              // whose dates use yyyy-MM-dd. A reply with days 0 sets the expired message; days 5
              // leaves the message empty, so the update goes ahead.
              String response = Util.getResponseFromUrl(URLConst.FB_CHECK_LICENSE_KEY.getUrl(), params);
              Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
              LicenseColor code = gson.fromJson(response, LicenseColor.class);
              if (code.getDays() <= 0) {
                message = "Your support contract has expired and does not have permissions to update.";
              }
            }
          }
          // A non-empty message blocks the update. Text-only mode stops init here, while GUI mode
          // shows a dialog in which a valid code lets init continue.
          if (!Util.isEmpty(message)) {
            LOGGER.log(Level.ERROR, "Unable to update your database.");
            LOGGER.log(Level.ERROR, message);
            if (getEve().isTextOnly()) {
              getEve().setStatusDatabase("Unable to update database");
              return;
            } else {
              ExpiredDialog expiredDialog = new ExpiredDialog(key, "Fishbowl Update", message, k.isTrial());
              expiredDialog.setVisible(true);
              // Cancelling the dialog skips the "not valid" notice but still aborts init.
              if (!expiredDialog.isCodeValid()) {
                if (!expiredDialog.isCancelled()) {
                  UtilGui.showMessageDialog("Upgrade code is not valid.", "Code Not Valid", JOptionPane.ERROR_MESSAGE);
                }
                getEve().setStatusDatabase("Unable to update database");
                return;
              }
              // If they enter a valid code they can update that database. Its
              // up to them to disable or renew their license so their database
              // can update.
            }
          }
        }

      }
      // Reached when no update is needed, the country is AU, or the license allows it; any
      // DatabaseUpdateException from building, checking or validating is treated as a connection
      // failure.
      databaseUpdater.validateDatabase();
    } catch (DatabaseUpdateException e) {
      databaseConnectionFailure(e);
      return;
    }
    getEve().setStatusDatabase("Started");
    // Module classes must be registered with the loader before createModulePool turns them into
    // beans.
    loadModules();
    PluginScannerUtil.getPluginPackageMap();
    getEve().setStatusModules("Starting module threads");
    modulePool = createModulePool();

    // Start internal message handler and register it with the module loader
    MessageHandler handler = ((MessageHandler) createCoreContext().getMessageBroadcaster());
    handler.setProcessingEngine(this);
    getModuleLoader().addMessageHandler(handler);
    Thread handlerThread = new Thread(handler, "Handler Thread");
    handlerThread.start();
    if (System.getenv("FishbowlDev") != null) {
    }

    started = true;
    getEve().setStatusModules("Started");
  }

  /**
   * Polls the dialog's visibility once a second until it closes, ignoring interrupts. If still no
   * database name is set, the method calls itself again, so it returns only after a name exists.
   */
  private void showDatabaseSelectionDialog() {
    UtilGui.showMessageDialog("There is no database selected to start.",
        "No Database Selected",
        JOptionPane.INFORMATION_MESSAGE);
    DBSelectionDialog selector = new DBSelectionDialog(10, eve);
    centerWindowOnScreen(selector);
    selector.setVisible(true);
    while (selector.isVisible()) {
      try {
        TimeUnit.SECONDS.sleep(1);
      } catch (InterruptedException e) {
        // Nothing to do.
      }
    }
    if (!hasDatabaseSelected())
      showDatabaseSelectionDialog();
  }

  /**
   * A missing or empty DB_NAME property counts as no database selected.
   */
  private boolean hasDatabaseSelected() {
    return !Util.isEmpty(ServerProperties.getProperty(PropertyConst.DB_NAME.getName()));
  }

  /**
   * Serves the shared core context through the handlers from getServletContextHandler on the given
   * port.
   */
  private void startJettyServer(int port) throws Exception {
    jettyServer = new Server(port);
    // Create the WebApplicationContext
    jettyServer.setHandler(getServletContextHandler(createCoreContext()));
    jettyServer.start();
  }

  /**
   * macOS throws at once; Linux uses the shell script and any other OS the batch file, both
   * resolved against the working directory. A missing script throws. Output and errors go to
   * migration.log two directories above the working directory, and the JVM exits with status 0
   * right after starting the child, without waiting for it. An IOException is only logged and the
   * method returns normally.
   */
  private void launchMigrationTool() throws FBException {
    if (SystemUtils.IS_OS_MAC) {
      throw new FBException("Unable to launch the migration tool. Please contact Fishbowl support.");
    }
    String migrateLauncher = "db-migration.bat";
    if (SystemUtils.IS_OS_LINUX) {
      migrateLauncher = "db-migration.sh";
    }
    String migrateToolPath = System.getProperty("user.dir") + File.separator + migrateLauncher;
    File migrateFile = new File(migrateToolPath);

    if (!migrateFile.exists()) {
      throw new FBException(
          "Unable to launch the migration tool. Please launch it manually from your Fishbowl server directory.");
    }
    String logPath = System.getProperty("user.dir") + File.separator + ".." + File.separator +
        ".." + File.separator + "logs" + File.separator + "migration.log";
    File logFile = new File(logPath);
    try {
      ProcessBuilder processBuilder = new ProcessBuilder(migrateToolPath);

      // Set the output to the migration log
      processBuilder.redirectOutput(logFile);
      processBuilder.redirectError(logFile);

      processBuilder.start();
      System.exit(0);
    } catch (IOException e) {
      LOGGER.log(Level.ERROR, e.getMessage(), e);
    }
  }

  /**
   * Combines two handlers: a servlet context at "/" whose DispatcherServlet takes every path and
   * whose ContextLoaderListener uses the same Spring context, and an NCSA request log.
   * ClassPathResource.getURI throws IOException when "webapp" cannot be resolved on the classpath.
   */
  private static HandlerCollection getServletContextHandler(WebApplicationContext context)
      throws IOException {
    HandlerCollection handlers = new HandlerCollection();

    ServletContextHandler contextHandler = new ServletContextHandler();

    contextHandler.setErrorHandler(null);
    contextHandler.setContextPath("/");
    contextHandler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/*");
    contextHandler.addEventListener(new ContextLoaderListener(context));
    contextHandler.setResourceBase(new ClassPathResource("webapp").getURI().toString());
    handlers.addHandler(contextHandler);
    NCSARequestLog requestLog = new NCSARequestLog();
    // Jetty substitutes the date, formatted with setFilenameDateFormat, for yyyy_mm_dd in the file
    // name; files are kept 90 days and written in extended format with GMT timestamps and no
    // cookies.
    requestLog.setFilename( "../../logs/yyyy_mm_dd.request.log");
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
   * The exception dialog appears only when UI_MODE is "gui" in any case; the status update and
   * started=false happen in every mode.
   */
  private void databaseConnectionFailure(DatabaseUpdateException e) {
    LOGGER.log(Level.ERROR, e.getMessage(), e);
    String mode = ServerProperties.getProperty(PropertyConst.UI_MODE);
    if (mode.equalsIgnoreCase("gui")) {
      UtilGui.showExceptionDialog(new ExceptionMainFree(CodeObjectConst.DATABASE,
          CodeErrorConst.FREE_MESSAGE, e, new Object[] { e.getMessage() }));
    }
    getEve().setStatusDatabase("Unable to connect to database");
    started = false;
  }

  /**
   * Only the first call builds the context: it attaches the loader, marks Eve as connected,
   * registers ConfigCore by class name and refreshes. A missing class or a refresh
   * IllegalStateException is only logged, and that context is still cached and returned.
   */
  public SpringModuleCoreContext createCoreContext() {
    if (coreContext == null) {
      coreContext = new SpringModuleCoreContext();
      coreContext.setModuleLoader(getModuleLoader());
      getEve().setHasConnected(true);
      try {
        Class myClass = Class.forName("com.peldatec.eve.spring.ConfigCore");
        coreContext.register(myClass);
        coreContext.refresh();
      } catch (ClassNotFoundException | IllegalStateException e) {
        LOGGER.log(Level.ERROR, e.getMessage(), e);
      }
    }
    return coreContext;
  }

  /**
   * Sources get the logout broadcast before Stoppable's shutdown request is made.
   */
  public void requestShutDown() {
    shutDownProxies();
    super.requestShutDown();
  }

  /**
   * Stops the module loader first, then Stoppable, then Jetty, then closes the Hibernate session
   * factory if it is open. It then resets the pool and context so a later init rebuilds them, and
   * clears every SystemPropertyConst system property.
   */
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

  /**
   * Contains the primary loop for the module processor. This loop checks for
   * events on the inbox and switches them to either the internal outbox or the
   * appropriate proxy or client.
   * 
   * @see Runnable.run
   */
  public void run() {
    LOGGER.log(Level.INFO, "Processing Engine: Started");
    Eve.addStartCount();
    boolean finished = false;

    while (!finished) {
      // Sampled on each pass; once shutdown starts, nextEvent is called with false instead of
      // true.
      boolean isEnding = isShuttingDown();

      LOGGER.log(Level.TRACE, "Processing Engine: Waiting for an event to process");
      EVEvent e = inBox.nextEvent(!isEnding);
      // A null event means nothing was taken. During shutdown, requestStop runs once every proxy
      // is finished (an empty source list counts as finished), and the loop ends only after the
      // module loader reports finished.
      if (e == null) {
        // if the system is shutting down and the proxies are finished
        // it's time to finish
        if (isEnding && areProxiesFinished())
          requestStop();

        if (getModuleLoader().isFinished()) {
          finished = true;
        }

        continue; // always retry
      }
      // Every event must carry a destination, or this line throws NullPointerException.
      String dest = e.getDestination().getPrimaryAddress();

      int type = e.getMessageType();
      // Type 101 stays inside the engine only when its primary address equals engineName. Types
      // 102, 105 and 201 go through sources.sendEvent, where false means no source matched, and
      // any other type is discarded. For example, a type 105 event for a client is forwarded,
      // while a type 101 event for another name is logged and dropped.
      switch (type) {
        case 101:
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
          if (!sources.sendEvent(e)) {
            LOGGER.log(Level.WARN, "Destination not found: " + dest);
          }
          break;
        default:
          LOGGER.log(Level.WARN, "Discarding an unrecognized event");
          break;
      }

      // Gives other threads a turn between events.
      Thread.yield();
    }
    // inform the proxies that the commander has stopped
    stopProxies();
    started = false;
    LOGGER.log(Level.INFO, "Processing Engine Stopped");

  }

  /**
   * Registers every BaseModule subclass found in the modules package with the
   * module loader, using the class's MODULE_NAME field as the module name.
   */
  protected void loadModules() {
    // One EncoderDecoder is shared statically by EVEventImpl, EventEncoder and EventParser, and it
    // is set before any module is registered.
    getEve().setStatusModules("Loading");
    // determine encoding
    EncoderDecoderBase enc = new EncoderDecoder();
    EVEventImpl.setEncoder(enc);
    EventEncoder.setEncoder(enc);
    EventParser.setEncoder(enc);

    // Retrieves all class that extend BaseModule in com.peldatec.eve.modules package
    Reflections moduleReflections = new Reflections("com.peldatec.eve.modules");
    // Reflections returns indirect subclasses in the scanned package as well as direct ones.
    Set<Class<? extends BaseModule>> moduleList = moduleReflections.getSubTypesOf(BaseModule.class);
    for (Class<? extends BaseModule> moduleClass : moduleList) {
      String className = moduleClass.getName();
      String moduleName = moduleClass.getSimpleName();
      LOGGER.log(Level.INFO, "Loading class " + className + " for module " + moduleName);
      try {
        // getField only finds public fields and also sees inherited ones, so a subclass without
        // its own MODULE_NAME reuses its superclass's value. A class with no such field is logged
        // and skipped, and a false result from registerModule logs nothing.
        String name = moduleClass.getField("MODULE_NAME").get(null).toString();
        if (getModuleLoader().registerModule(moduleClass, name)) {
          LOGGER.log(Level.INFO, "Class loaded: " + name);
        }
      } catch (NoSuchFieldException | IllegalAccessException e) {
        LOGGER.log(Level.WARN, "Unable to load class " + className + " for module " + moduleName +
            ":\n" + e.getClass().getName() + " - " + e.getMessage());
      }
    }
  }

  /**
   * Broadcasts an unregister event and the server shutdown message to all
   * open sources.
   */
  private void shutDownProxies() {
    // The destination has a null primary address, and the event carries the logout text. A null
    // source list skips both broadcasts.
    EventLocation source = new EventLocation(engineName, "moduleCommander", "unregister");
    EventLocation dest = new EventLocation(null, "moduleCommander", "unregister");

    EVEvent event = new EVEventImpl(source, dest, 105, 1);

    event.add(KeyConst.MESSAGE, "The server is exiting.  You have been logged out.");

    if (sources != null) {
      sources.broadcastEvent(event);
      sources.broadcastIAMsgCode(FbiMessage.SERVER_SHUTDOWN.getId());
    }
  }

  /**
   * Signals all current proxies to stop
   */
  private void stopProxies() {
    // Asks each proxy to stop; it does not wait for any of them to finish.
    SourceProxy[] lp = sources.getAllSources();

    for (SourceProxy sp : lp) {
      sp.requestStop();
    }
  }

  /**
   * @return boolean true if all open proxies have declared that they are
   *         finished
   */
  private boolean areProxiesFinished() {
    // Returns true at once when the source list is empty.
    SourceProxy[] lp = sources.getAllSources();

    for (SourceProxy sp : lp) {
      if (!sp.isFinished()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Runs only when Util.isProvidedMySql is true. It connects as the configured user with the
   * decrypted stored password, ensures the 'gone' account exists, grants it SELECT on every
   * database and INSERT on the selected database's shippingimport table, then flushes privileges.
   * SQL failures are only logged, so init continues; a non-numeric port throws
   * NumberFormatException, which is not caught here.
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

    MysqlDataSource rootDataSource = MySqlConnectionBuilder.createDataSource(host, Integer.parseInt(port), dbName,
        userName, encryptor.decrypt(password));
    try (Connection connection = rootDataSource.getConnection();
        Statement statement = connection.createStatement()) {
      // The password is bound as a parameter; because of IF NOT EXISTS, an existing 'gone' account
      // keeps its current password.
      try (PreparedStatement createUser = connection.prepareStatement("CREATE USER IF NOT EXISTS 'gone'@'%' IDENTIFIED BY ?")) {
        createUser.setString(1, ServerProperties.getProperty(PropertyConst.DB_GONE_PASSWORD.getName(), "fishing"));
        createUser.executeUpdate();
      }

      // Grant SELECT on all databases
      statement.executeUpdate("GRANT SELECT ON *.* TO 'gone'@'%'");

      // Grant INSERT on a specific table
      statement.executeUpdate("GRANT INSERT ON " + dbName + ".shippingimport TO 'gone'@'%'");
      statement.executeUpdate("FLUSH PRIVILEGES");
    } catch (SQLException e) {
      // This is only a warning
      LOGGER.log(Level.WARN, "Unable to grant access for Gone user.", e);
    }
  }

  /**
   * Fetches each registered class as a bean from the core context, logging and skipping any that
   * fail, and keys the map by each module's own getModuleName. A module named "Property" must be
   * present because it is initialised first. Every module, including Property again, is then
   * initialised in list order. With duplicate names the later module replaces the earlier one in
   * the map, but both stay in the list and both are initialised.
   */
  public Map<String, BaseModule> createModulePool() {
    List<BaseModule> moduleList = new ArrayList<>();
    SpringModuleCoreContext coreContext = createCoreContext();
    Map<String, BaseModule> moduleMap = new HashMap<>();
    for (Map.Entry<String, Class> moduleEntry : getModuleLoader().getRegisteredModules().entrySet()) {
      BaseModule module;
      try {
        module = (BaseModule) coreContext.getBean(moduleEntry.getValue());
      } catch (Exception ex) {
        LOGGER.log(Level.ERROR, "Unable to load module " + moduleEntry.getKey(), ex);
        continue;
      }
      moduleMap.put(module.getModuleName(), module);
      moduleList.add(module);
    }
    moduleMap.get("Property").init(coreContext);
    for (BaseModule module : moduleList) {
      if (module != null) {
        module.init(coreContext);
      }
    }
    return moduleMap;
  }

  /**
   * Centers the window on the screen using its preferred size.
   */
  private void centerWindowOnScreen(Window window) {
    // With a 1920x1080 screen and an 800x600 preferred size, the window is placed at x=560, y=240.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = window.getPreferredSize();
    int x = (screenSize.width / 2) - (frameSize.width / 2);
    int y = (screenSize.height / 2) - (frameSize.height / 2);
    window.setBounds(x, y, frameSize.width, frameSize.height);
  }

  /**
   * Counts as MySQL only when both the host and username properties are non-empty; otherwise init
   * takes the migration path.
   */
  private boolean isMySql() {
    return !Util.isEmpty(ServerProperties.getProperty(PropertyConst.DB_HOST.getName())) &&
        !Util.isEmpty(ServerProperties.getProperty(PropertyConst.DB_USERNAME.getName()));
  }
}
