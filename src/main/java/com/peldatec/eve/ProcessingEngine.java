package com.peldatec.eve;

import com.peldatec.client.common.Keys;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.Module;
import com.peldatec.common.data.LicenseContractResponse;
import com.peldatec.eve.database.DBSelectionDialog;
import com.peldatec.eve.database.DatabaseMigrator;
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
import com.dortevia.dbversioning.DatabaseUtil;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.k.DeLic;
import com.dortevia.plugins.PluginScannerUtil;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.file.AccessDeniedException;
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

import jakarta.persistence.EntityManagerFactory;
import jakarta.servlet.ServletContext;
import javax.swing.JOptionPane;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.mariadb.jdbc.MariaDbDataSource;
import org.reflections.Reflections;
import org.springframework.beans.BeansException;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The main engine for the back-end of the program.  Routes events between
 * the inbound queue, the outbound queue and the connected sources, and
 * starts the modules and the web server.
 */
public class ProcessingEngine extends Stoppable implements MesgConst
{
  public static int      poolSize;

  private static final int        MIN_THREADS = 3;
  // Queues
  private       OrderedEventQueue inBox;                  // incoming messages
  private       OrderedEventQueue outBox;
  private       SourceList        sources;                // list of source proxies, like clients

  private String           engineName              = ""; // engine identifying name
  private Server           jettyServer;
  private ModuleLoader     moduleLoader;
  private SpringModuleCoreContext          coreContext;
  private ServletContextHandler contextHandler;
  private Eve              eve;
  private boolean          started;
  // Pool of modules, keyed by module name
  private Map<String,BaseModule> modulePool = new ConcurrentHashMap();

  /**
   * Build a ProcessingEngine.
   *
   * @param sourceList - source list
   * @param inbound    - inbox, with incoming messages
   */
  public ProcessingEngine(SourceList sourceList, OrderedEventQueue inbound)
  {
    // set vars
    inBox = inbound;
    sources = sourceList;

    //Obtain the value of poolSize from the eve.properties file.
    //Use the user count from the delic file as the default for the
    //value of poolSize if threadCount was not set in eve.properties.
    DeLic logic = Keys.getServerInstance().getDeLic();
    int userCount = PropertyConst.THREAD_COUNT_OVERRIDE.getDefaultIntValue();
    if(logic != null)
    {
      userCount = logic.getUsers() + 1;
    }
    // Determine the thread pool size:
    poolSize = ServerProperties
        .getPropertyInteger(PropertyConst.THREAD_COUNT_OVERRIDE, userCount);

    if(poolSize < MIN_THREADS)
    {
      poolSize = MIN_THREADS;
    }
  }
  public ServletContext getServletContext()
  {
    return contextHandler.getServletContext();
  }
  /**
   * Return the map of services for the modules. It is synchronized to avoid
   * returning old data while someone is in the process of reloading modules.
   *
   * @return - a map of all the module services, with the module name as the
   *         key.
   */
  public synchronized Map<String,BaseModule> getModulePool()
  {
    return modulePool;
  }

  protected final Object getLock()
  {
    return inBox;
  }

  public boolean isStarted()
  {
    return started;
  }

  public void setEve(Eve eve)
  {
    this.eve = eve;
  }

  public Eve getEve()
  {
    return eve;
  }

  public void setOutBox(OrderedEventQueue queue)
  {
    this.outBox = queue;
  }

  public void setModuleLoader(ModuleLoader moduleLoader)
  {
    this.moduleLoader = moduleLoader;
  }

  private ModuleLoader getModuleLoader()
  {
    return moduleLoader;
  }

  public void setEngineName(String name)
  {
    this.engineName = name;
  }

  public void init()
  {
    if (!hasDatabaseSelected())
    {
      showDatabaseSelectionDialog();
    }
    validateGoneUser();
    //Set the country system variable
    System.setProperty("country", ServerProperties.getProperty("country", "US"));
    try
    {
      DatabaseUpdater du =
          new DatabaseUpdater(eve.getDatabaseSettings(), eve.isTextOnly());
      if(du.needsUpdate() && !"AU".equalsIgnoreCase(System.getProperty("country")))
      {
        String registerName =
            ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
        String licenseKey =
            ServerProperties.getProperty(PropertyConst.LICENSE_KEY);

        String errorMessage = "";

        Keys keys = Keys.getServerInstance();
        if(keys.isTrial())
        {
          errorMessage = "Trial accounts do not have access to update the database.";
        }
        else if(!Util.isNetworkActive())
        {
          errorMessage = "Unable to validate your contract has update access.";
        }
        else
        {
          //Check the contract status before allowing an update
          Map<String,String> params = new HashMap<>();
          params.put("key",licenseKey);
          params.put("company",registerName);
          String jsonResponse = Util.getResponseFromUrl(URLConst.FB_LICENSE_CONTRACT_STATUS.getUrl(),
              params);
          Gson gson = new GsonBuilder()
              .setDateFormat("yyyy-MM-dd")
              .create();
          LicenseContractResponse licenseContractResponse = gson.fromJson(jsonResponse,
              LicenseContractResponse.class);
          // No answer from the service (it cannot be reached or refuses) also refuses the update.
          if(licenseContractResponse == null)
            errorMessage = "Unable to validate your contract has update access.";
          else if(licenseContractResponse.getDays() <= 0)
            errorMessage = "Your support contract has expired and does not have permissions to update.";
        }

        if(!Util.isEmpty(errorMessage))
        {
          FBLogger.message("Unable to update your database.");
          FBLogger.error(errorMessage);
          if(eve.isTextOnly())
          {
            eve.setStatusDatabase("Unable to update database");
            return;
          }
          ExpiredDialog ed = new ExpiredDialog(licenseKey,
              "Fishbowl Update", errorMessage, keys.isTrial());
          ed.setVisible(true);
          if(ed.isCodeValid() == false)
          {
            if(!ed.isCancelled())
            {
              UtilGui.showMessageDialog("Upgrade code is not valid.",
                  "Code Not Valid", JOptionPane.ERROR_MESSAGE);
            }
            eve.setStatusDatabase("Unable to update database");
            return;
          }
        }
      }
      du.updateDatabase();
      DatabaseMigrator.run(eve.getDatabaseSettings());
    }
    catch(DatabaseUpdateException e)
    {
      //If isTextOnly, the failure handler exits the program.
      databaseConnectionFailure(e);
      return;
    }
    eve.setStatusDatabase("Started");
    loadModules();
    //This sets the value within PluginScannerUtil so it is only scanned
    //once per run
    PluginScannerUtil.getPluginPackageMap();

    eve.setStatusModules("Starting module threads");
    modulePool = createModulePool();
    // Set standard messages to the client:
    MessageHandler theHandler =
        (MessageHandler) createCoreContext().getMessageBroadcaster();
    theHandler.setProcessingEngine(this);
    getModuleLoader().addMessageHandler(theHandler);
    // Execute the message handler:
    new Thread(theHandler, "Handler Thread").start();
    Integer webPort = null;
    try
    {
      // Start web connection server
      webPort = ServerProperties.getPropertyInteger(PropertyConst.WEB_PORT);
      startJettyServer(webPort);
    }
    catch(AccessDeniedException e)
    {
      String exMsg = "Unable to access: " + e.getMessage();
      UtilGui.showErrorMessageDialog(exMsg,
          "Unable to Start Web Connection Server");
      FBLogger.error(e.getMessage(), e);
    }
    catch(Exception e)
    {
      if(e.getCause() instanceof BindException && e.getMessage().startsWith("Failed to bind"))
      {
        String message =
            "Failed to bind port " + webPort + ".\nPlease update your web port in the server settings and restart your server.";
        UtilGui.showErrorMessageDialog(message,
            "Unable to Start Web Connection Server");
      }
      else
      {
        UtilGui.showErrorMessageDialog("Unexpected error: " + e.getMessage(),
            "Unable to Start Web Connection Server");
      }
      FBLogger.error(e.getMessage(), e);
    }
    started = true;
    eve.setStatusModules("Started");
  }

  public boolean isWebServerStarted()
  {
    return jettyServer != null && jettyServer.isStarted();
  }
  private void showDatabaseSelectionDialog()
  {
    String message="There is no database selected to start.";
    if(eve.isTextOnly())
    {
      FBLogger.message(message + "\nIn eve.properties, set dbName to the database schema name.");
      System.exit(1);
    }
    UtilGui.showMessageDialog(message, "No Database Selected",
        JOptionPane.INFORMATION_MESSAGE);
    DBSelectionDialog dialog = new DBSelectionDialog(DBSelectionDialog.MODE_DIALOG, this.eve);
    centerWindowOnScreen(dialog);
    dialog.setVisible(true);
    while(dialog.isVisible())
    {
      try
      {
        TimeUnit.SECONDS.sleep(1);
      }
      catch(InterruptedException e)
      {
      }
    }
    if(!hasDatabaseSelected())
    {
      showDatabaseSelectionDialog();
    }
  }

  private boolean hasDatabaseSelected()
  {
    return !Util.isEmpty(ServerProperties.getProperty(PropertyConst.DB_NAME.getName()));
  }

  private void startJettyServer(int port) throws Exception
  {
    jettyServer = new Server();
    HttpConfiguration httpConfig = new HttpConfiguration();

    String keyStorePath =
        ServerProperties.getProperty(PropertyConst.WEB_CERTIFICATE_PATH);
    if(!Util.isEmpty(keyStorePath))
    {
      // Enable SSL
      httpConfig.setSecureScheme("https");
      httpConfig.setSecurePort(port);

      SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
      sslContextFactory.setKeyStorePath(keyStorePath);

      String certificatePassword =
          ServerProperties.getProperty(PropertyConst.WEB_CERTIFICATE_PASSWORD);
      String decryptPassword =
          Encryptor.getInstance().decrypt(certificatePassword);
      if(decryptPassword != null)
      {
        sslContextFactory.setKeyStorePassword(decryptPassword);
      }

      HttpConfiguration https_config = new HttpConfiguration(httpConfig);
      https_config.addCustomizer(new SecureRequestCustomizer());

      ServerConnector sslConnector = new ServerConnector(jettyServer,
          new SslConnectionFactory(sslContextFactory,
              HttpVersion.HTTP_1_1.asString()),
          new HttpConnectionFactory(https_config));

      sslConnector.setPort(port);

      jettyServer.addConnector(sslConnector);
    }
    else
    {
      // Only http
      ServerConnector http = new ServerConnector(jettyServer,
          new HttpConnectionFactory(httpConfig));
      http.setPort(port);
      jettyServer.addConnector(http);
    }

    jettyServer.setHandler(getServletContextHandler());

    jettyServer.start();
  }

  private HandlerCollection getServletContextHandler()
  {
    HandlerCollection handlerCollection = new HandlerCollection();

    //Setup the default servlet
    ServletHolder holderDefault =
        new ServletHolder("default", DefaultServlet.class);
    contextHandler.addServlet(holderDefault, "/*");
    //support custom ErrorHandlers
    ErrorPageErrorHandler errorPageErrorHandler = new JsonErrorHandler();
    //send 404 errors to the root page instead of a default
    errorPageErrorHandler.addErrorPage(404, "/");
    contextHandler.setErrorHandler(errorPageErrorHandler);
    handlerCollection.addHandler(contextHandler);

    //request logging, into the logs folder of the installation (made if missing)
    new File("../../logs").mkdirs();
    RequestLogWriter requestLogWriter = new RequestLogWriter();
    requestLogWriter.setFilename("../../logs/yyyy_mm_dd.request.log");
    requestLogWriter.setFilenameDateFormat("yyyy_MM_dd");
    requestLogWriter.setRetainDays(90);
    requestLogWriter.setAppend(true);
    requestLogWriter.setTimeZone("GMT");
    // the extended NCSA format logs no cookies
    CustomRequestLog ncsaRequestLog = new CustomRequestLog(requestLogWriter,
        CustomRequestLog.EXTENDED_NCSA_FORMAT);
    RequestLogHandler requestLogHandler = new RequestLogHandler();
    requestLogHandler.setRequestLog(ncsaRequestLog);
    handlerCollection.addHandler(requestLogHandler);

    return handlerCollection;
  }

  private void databaseConnectionFailure(DatabaseUpdateException e)
  {
    FBLogger.error(e.getMessage(), e);
    if(!eve.isTextOnly())
    {
      UtilGui.showExceptionDialog(new ExceptionMainFree(
          CodeObjectConst.DATABASE, CodeErrorConst.FREE_MESSAGE, e,
          new Object[]{e.getMessage()}));
    }
    eve.setStatusDatabase("Unable to connect to database");
    started = false;
    if(eve.isTextOnly())
    {
      System.exit(1);
    }
  }

  private SpringModuleCoreContext createCoreContext()
  {
    if(coreContext == null)
    {
      coreContext = new SpringModuleCoreContext();
      coreContext.setModuleLoader(getModuleLoader());
      try
      {
        contextHandler = new ServletContextHandler();
        contextHandler.setContextPath("/");
        contextHandler.setResourceBase(
            new File("../../webapp").getCanonicalPath());
        contextHandler.setWelcomeFiles(new String[]{"index.html"});
        coreContext.setServletContext(contextHandler.getServletContext());

        //Setup Spring with ConfigCore
        Class myClass = Class.forName("com.peldatec.eve.spring.ConfigCore");
        coreContext.register(myClass);
        coreContext.refresh();

        //This is what starts the Spring web stack
        contextHandler.addServlet(
            new ServletHolder(new DispatcherServlet(coreContext)), "/api/*");
        //Add a ContextLoaderListener for the Spring context
        contextHandler.addEventListener(
            new ContextLoaderListener(coreContext));

      }
      catch(ClassNotFoundException | IllegalStateException | IOException e)
      {
        FBLogger.error(e.getMessage(), e);
      }
    }
    return coreContext;
  }

  /**
   * Notify the sources that the server is exiting and request shut-down.
   */
  @Override
  public void requestShutDown()
  {
    shutDownProxies();
    super.requestShutDown();
  }

  @Override
  public void requestStop()
  {
    // message the module loader
    getModuleLoader().requestStop();
    //Clear cached values
    ServerCache.clearServerCache();
    super.requestStop();
    //Close any open resources

    //Close the database connections
    EntityManagerFactory hibernateFactory = coreContext
        .getBean(EntityManagerFactory.class);
    if(hibernateFactory.isOpen())
    {
      hibernateFactory.close();
    }
    if (jettyServer != null)
    {
      try
      {
        jettyServer.stop();
      }
      catch(Exception e)
      {
        FBLogger.error(e.getMessage(), e);
      }
    }
    // Clear the current module Service Thread Pool Map:
    //Use modulePool again next time we start
    //Set as a new object to clear out anything in the current object,
    // because someone else might be referencing the same object again
    modulePool = new ConcurrentHashMap<>();
    coreContext = null;
    //Reset any system variables
    for(SystemPropertyConst systemProperty : SystemPropertyConst.values())
    {
      System.clearProperty(systemProperty.getName());
    }
  }

  /**
   * This method executes continuously, waiting for messages to pass on to the
   * proper location. The event is parsed to determine its destination.
   */
  @Override
  public void run()
  {
    FBLogger.info("Processing Engine: Started");
    Eve.addStartCount();
    EVEvent nextEv;
    String dest;
    int type;
    boolean done = false;
    boolean stopRequested = false;

    // Main message relaying loop:
    while(!done)
    {
      // Determine if breaking is required:
      boolean breakOnNull = isShuttingDown();

      // Retrieve the next message, breaking on null requirement:
      nextEv = inBox.nextEvent(!breakOnNull);

      // Process the message if there is one, otherwise break if the
      // processing engine is shutting down, and all proxies are finished:
      if(nextEv != null)
      {
        dest = nextEv.getDestination().getPrimaryAddress();
        type = nextEv.getMessageType();

        // Route the message (if necessary):
        switch(type)
        {
          // Messages addressed to this engine:
          case MSG_REQUEST:
            if(!dest.equals(engineName))
            {
              FBLogger.warn("Destination not found: " + dest);
            }
            else
            {
              // Log messages sent to the ProcessingEngine:
              ErrorHandler.logEvent(nextEv);
              // Add the message to the outbox:
              outBox.add(nextEv);
            }
            break;

          // Messages routed to a source:
          case MSG_RESPONSE:
          case MSG_COMMAND:
          case MSG_EXCEPTION:
            if(!sources.sendEvent(nextEv))
            {
              FBLogger.warn("Destination not found: " + dest);
            }
            break;

          // Default receive an unrecognized event
          default:
            FBLogger.warn("Discarding an unrecognized event");
            break;
        } // END SWITCH
      }
      // A message was not made available, break locking, house cleaning:
      else
      {
        // If the engine has requested shut-down and all proxies are
        // finished, request a stop:
        if(!stopRequested && breakOnNull && areProxiesFinished())
        {
          stopRequested = true;
          requestStop();
        }

        // Begin final clean-up if the module loader is finished:
        if(getModuleLoader().isFinished())
        {
          done = true;
        }
        continue;
      }

      // Yield before attempting to send or receive another request:
      Thread.yield();
    }

    stopProxies();
    started = false;
    FBLogger.info("Processing Engine Stopped");
  } // END RUN

  private void loadModules()
  {
    eve.setStatusModules("Loading");
    // set the Encoder Decoder
    EncoderDecoderBase ed = new EncoderDecoder();
    EVEventImpl.setEncoder(ed);
    EventEncoder.setEncoder(ed);
    EventParser.setEncoder(ed);
    Reflections reflections = new Reflections("com.peldatec.eve.modules");
    Set<Class<? extends BaseModule>> subTypes =
        reflections.getSubTypesOf(BaseModule.class);
    for(Class<? extends BaseModule> mcl : subTypes)
    {
      String className = mcl.getName();
      String moduleName = mcl.getSimpleName();
      FBLogger.info("Loading class " + className + " for module " + moduleName);
      try
      {
        // look up the module name declared by this module class
        Method getModuleName = mcl.getMethod("getModuleName");
        BaseModule cinst =
            (BaseModule) mcl.newInstance();
        String modName = (String) getModuleName.invoke(cinst);
        if(getModuleLoader().registerModule(mcl, modName))
        {
          FBLogger.info("Class loaded: " + modName);
        }
      }
      catch(NoSuchMethodException | InvocationTargetException | InstantiationException
            | IllegalAccessException e)
      {
        FBLogger.warn("Unable to load class " + className + " for module " +
                      moduleName + ":\n" + e.getClass().getName() + " - " +
                      e.getMessage(), e);
      }
    }
  }

  /**
   * Shutdown all proxies
   */
  private void shutDownProxies()
  {
    EventLocation src = new EventLocation(engineName, "moduleCommander",
        "unregister");
    EventLocation dest = new EventLocation(null, "moduleCommander",
        "unregister");
    EVEvent event = new EVEventImpl(src, dest, MSG_COMMAND, NORMAL);

    event.add(KeyConst.MESSAGE, "The server is exiting.  You have been logged out.");

    if(sources != null)
    {
      sources.broadcastEvent(event);
      sources.broadcastIAMsgCode(FbiMessage.SERVER_SHUTDOWN.getId());
    }
  }

  private void stopProxies()
  {
    // Fetch a list of sources:
    SourceProxy src[] = sources.getAllSources();

    // Request that all source proxies stop:
    for(int i = 0; i < src.length; i++)
    {
      src[i].requestStop();
    }
  }

  private boolean areProxiesFinished()
  {
    // Fetch a list of sources:
    SourceProxy src[] = sources.getAllSources();

    // Determine if the source proxies are all finished:
    for(int i = 0; i < src.length; i++)
    {
      // If any source proxy is not finished, return false:
      if(!src[i].isFinished())
      {
        return false;
      }
    }

    // Return true if no proxies were not finished:
    return true;
  }

  private void validateGoneUser()
  {
    String dbHost = ServerProperties.getProperty(PropertyConst.DB_HOST.getName());
    String dbPort = ServerProperties.getProperty(PropertyConst.DB_PORT.getName());
    String dbName = ServerProperties.getProperty(PropertyConst.DB_NAME.getName());
    String dbUserName = ServerProperties.getProperty(PropertyConst.DB_USERNAME.getName());
    String dbPassword = ServerProperties.getProperty(PropertyConst.DB_PASSWORD.getName());
    Encryptor encryptor = Encryptor.getInstance();
    MariaDbDataSource rootDataSource = MySqlConnectionBuilder.createDataSource(dbHost, Integer.parseInt(dbPort), dbName, dbUserName, encryptor.decrypt(dbPassword));
    try(Connection connection = rootDataSource.getConnection();
        Statement statement = connection.createStatement())
    {
      if(!DatabaseUtil.hasResults(connection, "SELECT 1 FROM mysql.user WHERE user = 'gone'"))
      {
        try(PreparedStatement createUser = connection.prepareStatement("CREATE USER IF NOT EXISTS 'gone'@'%' IDENTIFIED BY ?"))
        {
          createUser.setString(1, ServerProperties.getProperty(PropertyConst.DB_GONE_PASSWORD));
          createUser.executeUpdate();
        }
        statement.executeUpdate("GRANT SELECT ON *.* TO 'gone'@'%'");
        statement.executeUpdate("GRANT EXECUTE ON *.* TO 'gone'@'%'");
        statement.executeUpdate(String.format("GRANT INSERT ON %s.shippingimport TO 'gone'@'%%'", dbName));
        statement.executeUpdate("FLUSH PRIVILEGES");
      }
    }
    catch(SQLException e)
    {
      FBLogger.error("Unable to grant access for Gone user.", e);
      if(eve.isTextOnly())
      {
        System.exit(1);
      }
    }
  }

  // Modules are created through Spring so their dependencies are wired
  // and created in the right order.
  private Map<String,BaseModule> createModulePool()
  {
    SpringModuleCoreContext coreContext = createCoreContext();
    Map<String,BaseModule> moduleMap = new HashMap<>();
    // Use a List to keep the modules in the order they were registered
    List<BaseModule> moduleList = new ArrayList<>();
    for(Map.Entry<String,Class> moduleEntry : getModuleLoader().getRegisteredModules()
        .entrySet())
    {
      BaseModule theService;
      try
      {
        theService = (BaseModule) coreContext.getBean(moduleEntry.getValue());
      }
      catch (BeansException e)
      {
        FBLogger.error("Unable to load module " + moduleEntry.getKey(), e);
        continue;
      }
      moduleMap.put(theService.getModuleName(), theService);
      moduleList.add(theService);
    }
    // Start property module first.
    moduleMap.get(Module.PROPERTY.getName()).init();
    // Initialize all modules:
    for(BaseModule theService : moduleList)
    {
      if(theService != null)
      {
        FBLogger.info("Initializing module: " + theService.getModuleName());
        theService.init();
      }
    }
    return moduleMap;
  }
  private void centerWindowOnScreen(Window window)
  {
    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();

    Dimension windowDim = window.getPreferredSize();

    int x = screenDim.width / 2 - windowDim.width / 2;
    int y = screenDim.height / 2 - windowDim.height / 2;

    window.setBounds(x, y, windowDim.width, windowDim.height);
  }

} // END CLASS PROCESSING ENGINE
