/*
 * Starts and runs the server's event-routing core. init picks and upgrades the database, registers
 * module classes found by reflection, builds them as beans of one shared Spring context, and
 * starts a message-handler thread. run then drains the inbound queue: events addressed to this
 * engine go to the outbound queue, and others go to client sources according to their message
 * type. Shutdown has two phases: requestShutDown first broadcasts a logout to clients, then run
 * keeps polling and calls requestStop once every proxy has finished, which stops modules, Jetty
 * and Hibernate and drops the context. setEve and setModuleLoader must be called before init,
 * because init uses both.
 */
package com.peldatec.eve;

import com.peldatec.client.common.Keys;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.data.LicenseColor;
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
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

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
 * This class is responsible for events coming from the clients and modules
 * loading on the server
 *
 */
@SuppressWarnings({"unused", "StaticInitializerReferencesSubClass"})
public class ProcessingEngine extends Stoppable implements MesgConst {
  /**
   * The logger
   */
  private static final Logger LOGGER = FBLogger.getLogger(ProcessingEngine.class);

  // Lower bound for poolSize: the static block raises any smaller configured THREADS value, so a
  // configured 1 becomes 3, while 8 stays 8.
  private static final int MIN_THREADS = 3;

  public static int poolSize;

  static {
    // Read once when the class loads, so a later change to the THREADS property does not affect
    // this value.
    poolSize =
            ServerProperties.getPropertyInteger(PropertyConst.THREADS, MIN_THREADS);
    if (poolSize < MIN_THREADS) {
      poolSize = MIN_THREADS;
    }
  }

  // Queue of events that run consumes; getLock also returns it as the lock object for Stoppable.
  private OrderedEventQueue inBox = null;

  // Receives type 101 events whose primary address equals engineName; it must be set through
  // setOutBox before run handles such an event.
  private OrderedEventQueue outBox;

  // Client source proxies, used to forward events, to broadcast the shutdown notice and to test
  // whether every client has finished.
  private SourceList sources = null;

  // Compared with each type 101 event's primary address; it stays empty unless setEngineName is
  // called.
  private String engineName = "";

  private Server jettyServer;

  private ModuleLoader moduleLoader;

  // Built lazily by createCoreContext and shared by the message handler and all modules;
  // requestStop sets it back to null so the next call builds a fresh context.
  private SpringModuleCoreContext coreContext;

  private Eve eve;

  // Set to true only at the end of a successful init; it is cleared when run exits or the database
  // update fails.
  private boolean started = false;

  // init replaces this with the map returned by createModulePool, and requestStop replaces it with
  // an empty map.
  private Map<String, BaseModule> modulePool = new ConcurrentHashMap<>();

  public ProcessingEngine(SourceList sourceList, OrderedEventQueue inbound) {
    inBox = inbound;
    sources = sourceList;
  }

  public synchronized Map<String, BaseModule> getModulePool() {
    return modulePool;
  }

  @Override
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

  public void setOutBox(OrderedEventQueue queue) {
    outBox = queue;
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

  // Blocks until a database name is configured, makes sure the gone user exists, then runs the
  // schema update. An update is gated by the license unless the country is AU: a trial key or no
  // network always blocks it, and otherwise the remote check must report days remaining. Any
  // blocked or failed update returns early, before modules load, so started stays false.
  public void init() {
    if (!hasDatabaseSelected()) {
      this.showDatabaseSelectionDialog();
    }
    this.validateGoneUser();

    // Defaults to US when no country is configured; the value is read back below to skip the
    // license gate for AU.
    System.setProperty("country", ServerProperties.getProperty("country", "US"));

    try {
      //Checks for updates
      DatabaseUpdater databaseUpdater = new DatabaseUpdater(getEve().getDatabaseSettings(), getEve().isTextOnly());
      if (databaseUpdater.needsUpdate() && !"AU".equalsIgnoreCase(System.getProperty("country"))) {
        String registerName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
        String licenseKey = ServerProperties.getProperty(PropertyConst.LICENSE_KEY);
        String message = "";
        Keys key = Keys.getServerInstance();

        if (key.isTrial()) {
          message = "Trial accounts do not have access to update the database.";
        } else if (!Util.isNetworkActive()) {
          message = "Unable to validate your contract has update access.";
        } else {
          Map<String, String> params = new HashMap<>();
          params.put("key", licenseKey);
          params.put("company", registerName);
          String jsonResponse = Util.getResponseFromUrl(URLConst.FB_CHECK_LICENSE_KEY.getUrl(), params);
          Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
          LicenseColor licenseColor = gson.fromJson(jsonResponse, LicenseColor.class);
          // A reply with 0 or fewer days blocks the update; for example, 5 days left leaves
          // message empty, so the update goes ahead.
          if (licenseColor.getDays() <= 0) {
            message = "Your support contract has expired and does not have permissions to update.";
          }
        }

        // An empty message means the update is allowed. In text-only mode a block ends init at
        // once; in GUI mode only a valid upgrade code entered in ExpiredDialog lets the update go
        // on.
        if (!Util.isEmpty(message)) {
          LOGGER.log(Level.ERROR, "Unable to update your database.");
          LOGGER.log(Level.ERROR, message);
          if (getEve().isTextOnly()) {
            getEve().setStatusDatabase("Unable to update database");
            return;
          } else {
            ExpiredDialog expiredDialog = new ExpiredDialog(licenseKey, "Orbitware Update", message, key.isTrial());
            expiredDialog.setVisible(true);
            if (!expiredDialog.isCodeValid()) {
              // A cancelled dialog suppresses the invalid-code notice but still aborts init.
              if (!expiredDialog.isCancelled()) {
                UtilGui.showMessageDialog("Upgrade code is not valid.", "Code Not Valid", JOptionPane.ERROR_MESSAGE);
              }
              getEve().setStatusDatabase("Unable to update database");
              return;
            }
          }
        }
      }

      //Start updates
      databaseUpdater.validateDatabase();
    } catch (DatabaseUpdateException e) {
      // Reports the failure and returns before any module is loaded.
      databaseConnectionFailure(e);
      return;
    }
    getEve().setStatusDatabase("Started");
    // Modules must be registered before createModulePool, which builds only registered classes;
    // the handler comes from the same context, so it shares the modules' beans.
    loadModules();
    // scan for additional modules
    PluginScannerUtil.getPluginPackageMap();
    getEve().setStatusModules("Starting module threads");
    modulePool = createModulePool();
    MessageHandler handler = (MessageHandler) createCoreContext().getMessageBroadcaster();
    handler.setProcessingEngine(this);
    getModuleLoader().addMessageHandler(handler);
    // The handler runs on its own thread, separate from the event loop in run.
    Thread handlerThread = new Thread(handler, "Handler Thread");
    handlerThread.start();
    if (System.getenv("FishbowlDev") != null) {
    }
    started = true;
    getEve().setStatusModules("Started");
  }

  // Waits for the dialog by checking its visibility once a second, then calls itself again until
  // hasDatabaseSelected returns true.
  private void showDatabaseSelectionDialog() {
    UtilGui.showMessageDialog(
            "There is no database selected to start.",
            "No Database Selected",
            JOptionPane.INFORMATION_MESSAGE);
    DBSelectionDialog dialog = new DBSelectionDialog(10, eve);
    centerWindowOnScreen(dialog);
    dialog.setVisible(true);
    while (dialog.isVisible()) {
      try {
        TimeUnit.SECONDS.sleep(1);
      } catch (InterruptedException e) {
        //Do Nothing
      }
    }
    if (!hasDatabaseSelected()) {
      this.showDatabaseSelectionDialog();
    }
  }

  private boolean hasDatabaseSelected() {
    // A missing or empty DB_NAME property counts as no database selected.
    return !Util.isEmpty(ServerProperties.getProperty(PropertyConst.DB_NAME.getName()));
  }

  private void startJettyServer(int port) throws Exception {
    jettyServer = new Server(port);
    jettyServer.setHandler(getServletContextHandler(createCoreContext()));
    jettyServer.start();
  }

  private static HandlerCollection getServletContextHandler(WebApplicationContext context) throws IOException {
    HandlerCollection handlers = new HandlerCollection();
    ServletContextHandler contextHandler = new ServletContextHandler();
    contextHandler.setErrorHandler(null);
    contextHandler.setContextPath("/");
    contextHandler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/*");
    contextHandler.addEventListener(new ContextLoaderListener(context));
    contextHandler.setResourceBase(new ClassPathResource("webapp").getURI().toString());
    handlers.addHandler(contextHandler);
    NCSARequestLog requestLog = new NCSARequestLog();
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

  // Logs the error, shows an exception dialog only when UI_MODE is gui, then marks the database
  // status and clears started.
  private void databaseConnectionFailure(DatabaseUpdateException e) {
    LOGGER.log(Level.ERROR, e.getMessage(), e);
    String mode = ServerProperties.getProperty(PropertyConst.UI_MODE);
    if (mode.equalsIgnoreCase("gui")) {
      UtilGui.showExceptionDialog(
              new ExceptionMainFree(
                      CodeObjectConst.DATABASE,
                      CodeErrorConst.FREE_MESSAGE,
                      e,
                      new Object[]{e.getMessage()}));
    }
    getEve().setStatusDatabase("Unable to connect to database");
    started = false;
  }

  /**
   * Create a central coreContext.
   *
   * @return Spring ApplicationContext
   */
  public SpringModuleCoreContext createCoreContext() {
    // The first call wires in the module loader, marks Eve as connected, and registers ConfigCore
    // by name before refreshing. A missing class or a failed refresh is only logged, and the
    // context is still returned and cached.
    if (coreContext == null) {
      coreContext = new SpringModuleCoreContext();
      coreContext.setModuleLoader(getModuleLoader());
      getEve().setHasConnected(true);
      try {
        //noinspection unchecked
        Class myClass = Class.forName("com.peldatec.eve.spring.ConfigCore");
        coreContext.register(new Class[]{myClass});
        coreContext.refresh();
      } catch (ClassNotFoundException | IllegalStateException e) {
        LOGGER.log(Level.ERROR, e.getMessage(), e);
      }
    }
    return coreContext;
  }

  @Override
  public void requestShutDown() {
    // Clients get the logout broadcast before the base shutdown request.
    this.shutDownProxies();
    super.requestShutDown();
  }

  @Override
  public void requestStop() {
    // Order matters: modules are asked to stop first, then Jetty is stopped, then the Hibernate
    // SessionFactory taken from the context is closed.
    getModuleLoader().requestStop();
    super.requestStop();
    if (jettyServer != null && jettyServer.isRunning()) {
      //Stops Jetty
      try {
        jettyServer.stop();
      } catch (Exception e) {
        LOGGER.log(Level.ERROR, e.getMessage(), e);
      }
    }
    // closing hibernate
    if (coreContext != null) {
      SessionFactory sessionFactory = coreContext.getBean(SessionFactory.class);
      if (!sessionFactory.isClosed()) {
        sessionFactory.close();
      }
    }
    //Clear everything
    modulePool = new ConcurrentHashMap<>();
    // Dropping the context lets a later init build a new one rather than reuse one whose
    // SessionFactory is closed.
    coreContext = null;
    // clearing system properties
    for (SystemPropertyConst systemPropertyConst : SystemPropertyConst.values()) {
      // Removes every system property listed in SystemPropertyConst, so none of them carry over
      // into a restart.
      System.clearProperty(systemPropertyConst.getName());
    }
  }

  /**
   * Processes incoming events until shut down.
   */
  @Override
  public void run() {
    LOGGER.log(Level.INFO, "Processing Engine: Started");
    Eve.addStartCount();
    boolean finished = false;

    while (!finished) {
      boolean stopping = isShuttingDown();
      LOGGER.log(Level.TRACE, "Processing Engine: Waiting for an event to process");
      // The wait flag becomes false once shutdown is requested; a null result sends the loop to
      // the proxy and loader checks below.
      EVEvent e = inBox.nextEvent(!stopping);
      if (e == null) {
        // Stops the engine only during shutdown and only after every proxy reports finished.
        if (stopping && areProxiesFinished()) {
          requestStop();
        }
        // This is the only exit from the loop: it waits until the module loader reports finished,
        // which follows the requestStop call above.
        if(getModuleLoader().isFinished()){
          finished = true;
        }
        continue;
      }

      String dest = e.getDestination().getPrimaryAddress();
      int type = e.getMessageType();

      // Routing by message type: 101 goes to outBox only when addressed to this engine; 102, 105
      // and 201 are handed to sources, so the type 105 logout built in shutDownProxies would be
      // forwarded. Any other type is dropped.
      switch (type) {
        case 101:
          if (!dest.equals(engineName)) {
            LOGGER.log(Level.WARN, "Destination not found: " + dest);
          } else {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.log(Level.TRACE, "Queueing an event for handling:");
              ErrorHandler.logEvent(Level.TRACE, LOGGER, e);
            }
            outBox.add(e);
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

      // Lets other threads run between events.
      Thread.yield();
    }

    // Reached only after the loader finishes; proxies are told to stop, and then the engine is
    // marked as not started.
    this.stopProxies();
    started = false;
    LOGGER.log(Level.INFO, "Processing Engine Stopped");
  }

  /**
   * Registers every module class found in the modules package.
   */
  protected void loadModules() {
    getEve().setStatusModules("Loading");
    // One shared encoder is installed in all three static holders before any module class is
    // registered.
    EncoderDecoderBase encoder = new EncoderDecoder();
    EVEventImpl.setEncoder(encoder);
    EventEncoder.setEncoder(encoder);
    EventParser.setEncoder(encoder);
    // Scans the package for BaseModule subclasses. Each one needs a public static MODULE_NAME
    // field; a class without it logs a warning and is skipped, and the loop goes on.
    Reflections moduleReflections = new Reflections("com.peldatec.eve.modules");
    Set<Class<? extends BaseModule>> moduleList = moduleReflections.getSubTypesOf(BaseModule.class);

    for (Class<? extends BaseModule> moduleClass : moduleList) {
      String className = moduleClass.getName();
      String moduleName = moduleClass.getSimpleName();

      LOGGER.log(Level.INFO, "Loading class " + className + " for module " + moduleName);

      try {
        String name = moduleClass.getField("MODULE_NAME").get(null).toString();

        // A false result from registerModule only skips the success log.
        if (getModuleLoader().registerModule(moduleClass, name)) {
          LOGGER.log(Level.INFO, "Class loaded: " + name);
        }
      } catch (NoSuchFieldException | IllegalAccessException e) {
        LOGGER.log(Level.WARN, "Unable to load class "
                + className + " for module " + moduleName + ":\n"
                + e.getClass().getName() + " - " + e.getMessage());
      }
    }
  }

  /**
   * Shuts down all client sources.
   */
  private void shutDownProxies() {
    // The logout event has a null primary destination and is broadcast to every source, followed
    // by the shutdown message code.
    EventLocation src = new EventLocation(engineName, "moduleCommander", "unregister");
    EventLocation dest = new EventLocation(null, "moduleCommander", "unregister");
    EVEvent event = new EVEventImpl(src, dest, 105, 1);
    event.add(KeyConst.MESSAGE, "The server is exiting.  You have been logged out.");
    if (sources != null) {
      sources.broadcastEvent(event);
      sources.broadcastIAMsgCode(FbiMessage.SERVER_SHUTDOWN.getId());
    }
  }

  /**
   * Signals all source proxies to stop.
   */
  private void stopProxies() {
    // Sends a stop request to each proxy without waiting for any of them to finish.
    SourceProxy proxies[] = sources.getAllSources();
    for (SourceProxy proxy : proxies) {
      proxy.requestStop();
    }
  }

  private boolean areProxiesFinished() {
    // An empty source list counts as finished, so shutdown can go on when no clients are
    // connected.
    SourceProxy proxies[] = sources.getAllSources();
    for (SourceProxy proxy : proxies) {
      if (!proxy.isFinished())
        return false;
    }
    return true;
  }

  /**
   * Ensures the Gone database user exists and has its grants. This is done on each start.
   */
  private void validateGoneUser() {
    // Runs only for the bundled MySQL; for any other database it does nothing.
    if (!Util.isProvidedMySql()) {
      return;
    }
    String host = ServerProperties.getProperty(PropertyConst.DB_HOST.getName());
    String port = ServerProperties.getProperty(PropertyConst.DB_PORT.getName());
    String dbName = ServerProperties.getProperty(PropertyConst.DB_NAME.getName());
    String userName = ServerProperties.getProperty(PropertyConst.DB_USERNAME.getName());
    String password = ServerProperties.getProperty(PropertyConst.DB_PASSWORD.getName());
    Encryptor encryptor = Encryptor.getInstance();
    // The stored password is encrypted, so it is decrypted before the data source is built.
    MysqlDataSource rootDataSource = MySqlConnectionBuilder.createDataSource(host, Integer.parseInt(port), dbName, userName, encryptor.decrypt(password));
    try (Connection connection = rootDataSource.getConnection();
         Statement statement = connection.createStatement()) {
      // The user is created only if it is absent, with the configured gone password bound as a
      // parameter.
      try (PreparedStatement createUser = connection.prepareStatement("CREATE USER IF NOT EXISTS 'gone'@'%' IDENTIFIED BY ?")) {
        createUser.setString(1, ServerProperties.getProperty(PropertyConst.DB_GONE_PASSWORD.getName(), "CHANGE_ME"));
        createUser.executeUpdate();
      }
      // Grants SELECT on all schemas and INSERT on the shippingimport table of the configured
      // database, where %% produces a literal %. Any SQLException is only logged, so startup
      // continues.
      statement.executeUpdate("GRANT SELECT ON *.* TO 'gone'@'%'");
      statement.executeUpdate(String.format("GRANT INSERT ON %s.shippingimport TO 'gone'@'%%'", dbName));
      statement.executeUpdate("FLUSH PRIVILEGES");
    } catch (SQLException e) {
      LOGGER.log(Level.WARN, "Unable to grant access for Gone user.", e);
    }
  }

  // Each registered class is fetched as a bean from the shared context; a class that fails is
  // logged and left out. The map is keyed by each module's own getModuleName value, not by its
  // registration key.
  public Map<String, BaseModule> createModulePool() {
    ArrayList<BaseModule> moduleList = new ArrayList<>();
    SpringModuleCoreContext coreContext = this.createCoreContext();
    Map<String, BaseModule> moduleMap = new HashMap<>();
    for (Map.Entry<String, Class> entry : getModuleLoader().getRegisteredModules().entrySet()) { // Load the modules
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
    // the Property module is initialized before all the others
    moduleMap.get("Property").init(coreContext);
    // Each module built above is initialized with the same context, in registration order.
    for (BaseModule module : moduleList) {
      if (module != null) {
        module.init(coreContext);
      }
    }
    return moduleMap;
  }

  private void centerWindowOnScreen(Window window) {
    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension windowDim = window.getPreferredSize();
    // Centers the window: on a 1920x1080 screen, a 400x300 window gets x = 960 - 200 = 760 and y =
    // 540 - 150 = 390.
    int x = (screenDim.width / 2) - (windowDim.width / 2);
    int y = (screenDim.height / 2) - (windowDim.height / 2);
    window.setBounds(x, y, windowDim.width, windowDim.height);
  }
}
