package com.peldatec.eve;

import com.peldatec.client.common.Keys;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.Module;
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
import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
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

import javax.persistence.EntityManagerFactory;
import javax.swing.JOptionPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.reflections.Reflections;
import org.springframework.beans.BeansException;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The module commander class will be run as a single thread that polls the inbound queue for a message, and when received,
 * forwards system messages to the outbound queue for handling and sends responses and alerts to the sources.
 */
public class ProcessingEngine extends Stoppable implements MesgConst {
	
	/**
	 * The size of the thread pool.
	 */
	public static int poolSize;
	
	/**
	 * The Logger for this class.
	 */
	private final static Logger LOGGER = FBLogger.getLogger(ProcessingEngine.class);
	
	/**
	 * The minimal number of threads in the pool.
	 */
	private static final int MIN_THREADS = 3;
	static {
		// Reads the configured pool size; an absent value defaults to MIN_THREADS, and a smaller
		// configured value (including zero or a negative) is raised to it, so poolSize is never
		// below 3.
		poolSize = ServerProperties.getPropertyInteger(PropertyConst.THREADS, MIN_THREADS);
		if (poolSize < MIN_THREADS) {
			poolSize = MIN_THREADS;
		}		
	}
	
	/**
	 * The queues of the inbound events and of the events waiting to be handled.
	 */
	private OrderedEventQueue inBox, outBox;
	
	/**
	 * The list of the sources, from which events come and to which they are sent.
	 */
	private SourceList sources;
	
	/**
	 * The Eve name.
	 */
	private String engineName = "";
	
	/**
	 * The Web server
	 */
	private Server jettyServer;
	
	/**
	 * The class initialization method.
	 * @param sources the source list object.
	 * @param inbound the queue of inbound events to be processed.
	 */
	public ProcessingEngine(SourceList sources, OrderedEventQueue inbound) {
		this.inBox = inbound;
		this.sources = sources;
	}
	
	/**
	 * The object synchronization lock.
	 */
	protected final Object getLock() {
		// The inbound queue doubles as the monitor, so anything synchronizing on getLock()
		// contends with the queue itself rather than with a separate lock object.
		return inBox;
	}
	
	/**
	 * Flags whether the engine is in started state.
	 */
	private boolean started;					
	
	/**
	 * Checks if the engine is in started state.
	 */
	public boolean isStarted() {
		return started;
	}
	
	/**
	 * The Eve class.
	 */
	private Eve eve;
	
	/**
	 * The Eve class setter method.
	 * @param eve the Eve class instance.
	 */
	public void setEve(Eve eve) {
		this.eve = eve;
	}
	
	/**
	 * The Eve class getter method.
	 * @return the Eve class instance.
	 */
	public Eve getEve() {
		return eve;
	}
	
	/**
	 * The outbound queue.
	 */
	public void setOutBox(OrderedEventQueue queue) {
		outBox = queue;
	}
	
	/**
	 * The module loader.
	 */
	private ModuleLoader moduleLoader;
	
	/**
	 * The module loader setter method.
	 * @param moduleLoader the module loader instance.
	 */
	public void setModuleLoader(ModuleLoader moduleLoader) {
		this.moduleLoader = moduleLoader;
	}
	
	/**
	 * The module loader getter method.
	 * @return the module loader instance.
	 */
	private ModuleLoader getModuleLoader() {
		return moduleLoader;
	}
	
	/**
	 * Sets the name of this module commander.
	 * @param name The name of the module commander
	 */
	public void setEngineName(String name) {
		engineName = name;
	}
	
	/**
	 * The commander initialization method.
	 */
	public void init() {
		// A database name must be present before the user check and schema validation below, since
		// both read DB_NAME from the server properties.
		if (!hasDatabaseSelected()) {
			showDatabaseSelectionDialog();
		}
		
		// Runs before the schema check, so in text-only mode a failed grant exits the process
		// before any update is attempted.
		validateGoneUser();
		// Set the country system property; it is used for the country-specific customizations
		System.setProperty("country", ServerProperties.getProperty("country", "US"));
		try {
			// Check the upgrade schema
			DatabaseUpdater databaseUpdater = new DatabaseUpdater(getEve().getDatabaseSettings(), getEve().isTextOnly());
			// Installations whose country property is AU skip the license check entirely and go
			// straight to validateDatabase().
			if (databaseUpdater.needsUpdate() && !"AU".equalsIgnoreCase(System.getProperty("country"))) {
				String company = ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
				String key = ServerProperties.getProperty(PropertyConst.LICENSE_KEY);
				String message = "";
				Keys keys = Keys.getServerInstance();
				if (keys.isTrial()) {
					message = "Trial accounts do not have access to update the database.";
				} else if (!Util.isNetworkActive()) {
					message = "Unable to validate your contract has update access.";
				} else {
					Map<String, String> params = new HashMap<>();
					params.put("key", key);
					params.put("company", company);
					// The response is parsed as a LicenseColor; a zero or negative day count is
					// treated as an expired contract.
					String jsonResponse = Util.getResponseFromUrl(URLConst.FB_CHECK_LICENSE_KEY.getUrl(), params);
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
					LicenseColor licenseColor = gson.fromJson(jsonResponse, LicenseColor.class);
					if (licenseColor.getDays() <= 0) {
						message = "Your support contract has expired and does not have permissions to update.";
					}
				}
				// An empty message means the update is allowed; otherwise text-only mode stops
				// here, and the GUI gets one chance to enter an upgrade code.
				if (!Util.isEmpty(message)) {
					LOGGER.log(Level.ERROR, "Unable to update your database.");
					LOGGER.log(Level.ERROR, message);
					if (getEve().isTextOnly()) {
						getEve().setStatusDatabase("Unable to update database");
						return;
					}
					ExpiredDialog expiredDialog = new ExpiredDialog(key, "Fishbowl Update", message, keys.isTrial());
					expiredDialog.setVisible(true);
					// Both a cancelled dialog and an invalid code leave the database status as
					// failed and skip module loading; only the invalid code shows an extra error
					// message.
					if (!expiredDialog.isCodeValid()) {
						if (!expiredDialog.isCancelled()) {
							UtilGui.showMessageDialog("Upgrade code is not valid.", "Code Not Valid", JOptionPane.ERROR_MESSAGE);
						}
						getEve().setStatusDatabase("Unable to update database");
						return;
					}
				}
			}
			// Reached only when no update is needed, the country is AU, or the license or upgrade
			// code allowed it.
			databaseUpdater.validateDatabase();
		} catch (DatabaseUpdateException e) {
			databaseConnectionFailure(e);
			return;
		}
		getEve().setStatusDatabase("Started");
		
		// Modules must be registered with the ModuleLoader before createModulePool() asks the
		// Spring context for their beans.
		loadModules();
		PluginScannerUtil.getPluginPackageMap();
		getEve().setStatusModules("Starting module threads");
		
		// Create and initialize the modules
		modulePool = createModulePool();
		
		// Start up a new thread that will poll for outbound messages to
		// send on the sources
		MessageHandler handler = (MessageHandler)createCoreContext().getMessageBroadcaster();
		// The broadcaster bean is expected to be a MessageHandler; it needs the engine reference
		// before its thread starts polling.
		handler.setProcessingEngine(this);
		getModuleLoader().addMessageHandler(handler);
		Thread t = new Thread(handler, "Handler Thread");
		t.start();
		
		if (System.getenv("FishbowlDev") != null) {
		}
		
		// started is set only after the handler thread is running; every early return above leaves
		// it false.
		started = true;
		getEve().setStatusModules("Started");
	}
	
	private void showDatabaseSelectionDialog() {
		String message = "There is no database selected to start.";
		// Text-only mode has no dialog to fall back on, so the process exits.
		if (getEve().isTextOnly()) {
			LOGGER.error(message + "\nIn eve.properties, set dbName to the database schema name.");
			System.exit(1);
		}
		UtilGui.showMessageDialog(message, "No Database Selected", JOptionPane.INFORMATION_MESSAGE);
		DBSelectionDialog dialog = new DBSelectionDialog(10, eve);
		centerWindowOnScreen(dialog);
		dialog.setVisible(true);
		// Polls once a second until the dialog closes; interruptions are swallowed so the wait
		// continues.
		while (dialog.isVisible()) {
			try {
				TimeUnit.SECONDS.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		// Repeats recursively until a database name is saved, so the user cannot proceed without
		// one.
		if (!hasDatabaseSelected()) {
			showDatabaseSelectionDialog();
		}
	}
	
	private boolean hasDatabaseSelected() {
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
		// Clears the context's error handler so Jetty's own error handling applies to failures.
		contextHandler.setErrorHandler(null);
		contextHandler.setContextPath("/");
		contextHandler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/*");
		contextHandler.addEventListener(new ContextLoaderListener(context));
		contextHandler.setResourceBase(new ClassPathResource("webapp").getURI().toString());
		handlers.addHandler(contextHandler);
		// Add Tomcat like logging
		NCSARequestLog requestLog = new NCSARequestLog();
		// The yyyy_mm_dd token in the file name is replaced with the date formatted by
		// setFilenameDateFormat, for example 2000_01_31.request.log.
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
	
	private void databaseConnectionFailure(DatabaseUpdateException e) {
		LOGGER.log(Level.ERROR, e.getMessage(), e);
		// The dialog is shown only with a GUI, and text-only mode exits afterwards.
		if (!getEve().isTextOnly()) {
			UtilGui.showExceptionDialog(new ExceptionMainFree(CodeObjectConst.DATABASE, CodeErrorConst.FREE_MESSAGE, e, new Object[]{e.getMessage()}));
		}
		getEve().setStatusDatabase("Unable to connect to database");
		started = false;
		if (getEve().isTextOnly()) {
			System.exit(1);
		}
	}
	
	private SpringModuleCoreContext coreContext;
	
	private SpringModuleCoreContext createCoreContext() {
		// Built lazily once and shared by the handler, the module pool and the web server;
		// requestStop() resets it so a restart builds a new one.
		if (coreContext == null) {
			coreContext = new SpringModuleCoreContext();
			coreContext.setModuleLoader(getModuleLoader());
			getEve().setHasConnected(true);
			try {
				Class myClass = Class.forName("com.peldatec.eve.spring.ConfigCore");
				coreContext.register(myClass);
				// A failed registration or refresh is only logged, so callers may receive a
				// context without its beans.
				coreContext.refresh();
			} catch (ClassNotFoundException | IllegalStateException e) {
				LOGGER.log(Level.ERROR, e.getMessage(), e);
			}
		}
		return coreContext;
	}
	
	/**
	 * Request this EVE object to clean up anything it might be using and exit. This call includes a notification to all of the
	 * client sources that this server is exiting and unregistering those sources. By calling shutDownProxies(), we are notifying
	 * the engine thread that we are only waiting for all of the sources to shut down and this class will terminate. In other
	 * words, no new events will be sent or received for processing.
	 */
	@Override
	public void requestShutDown() {
		// Sources are notified before the base shutdown so the run loop can wait for them to
		// finish.
		shutDownProxies();
		super.requestShutDown();
	}
	
	@Override
	public void requestStop() {
		// Modules stop before the cache is cleared and before the web server and persistence
		// factory are closed.
		getModuleLoader().requestStop();
		ServerCache.clearServerCache();
		super.requestStop();
		if (jettyServer != null && jettyServer.isRunning()) {
			try {
				jettyServer.stop();
			} catch (Exception e) {
				LOGGER.log(Level.ERROR, e.getMessage(), e);
			}
		}
		// Not the best place for this code.  But how do we stop a spring context correctly?
		// Probably should add shutdown method to the context.
		EntityManagerFactory hibernateFactory = coreContext == null ? null : coreContext.getBean(EntityManagerFactory.class);
		if (hibernateFactory != null && hibernateFactory.isOpen()) {
			hibernateFactory.close();
		}
		// The pool and context are reset so a later init() builds fresh ones.
		modulePool = new ConcurrentHashMap<>();
		coreContext = null;
		// Clears every system property named in SystemPropertyConst so none carry over into a
		// restart.
		for (SystemPropertyConst property : SystemPropertyConst.values()) {
			System.clearProperty(property.getName());
		}
	}
	
	/**
	 * The main thread of this object. Queues system events addressed to this engine for handling and sends responses and
	 * alerts to their sources. Unrecognized events are dropped.
	 */
	@Override
	public void run() {
		LOGGER.log(Level.INFO, "Processing Engine: Started");
		Eve.addStartCount();
		boolean finished = false;
		// Main processing loop; cycle continuously, waiting for events
		while (!finished) {
			boolean stopping = isShuttingDown();
			LOGGER.log(Level.TRACE, "Processing Engine: Waiting for an event to process");
			// While shutting down, the call is made with false, so a null return signals that no
			// event is waiting rather than blocking.
			EVEvent e = inBox.nextEvent(!stopping);
			// Check status of shutting down
			if (e == null) {
				if (stopping) {
					// Stopping is requested only after every proxy reports it has finished.
					if (areProxiesFinished()) {
						requestStop();
					}
				}
				// The loop ends only once the module loader reports no modules left, even after a
				// stop has been requested.
				if (getModuleLoader().isFinished()) { // If there are no modules
					finished = true; // left to process, then this engine will shutdown
				}
			} else {
				String dest = e.getDestination().getPrimaryAddress();
				int type = e.getMessageType();
				switch (type) {
					// Type 101 goes to the outbound queue only when addressed to this engine's
					// name; other destinations are logged and dropped.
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
					// Types 102, 105 and 201 are forwarded to the sources; an unknown destination
					// is only logged.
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
				Thread.yield(); // allow another thread to work
			}
		}
		// Proxies are asked to stop only after the loop ends.
		stopProxies();
		started = false;
		LOGGER.log(Level.INFO, "Processing Engine Stopped");
	}
	
	/**
	 * Scans the com.peldatec.eve.modules package for classes that extend com.peldatec.eve.modules.BaseModule. Gets the name of each of
	 * these classes and registers the class with the ModuleLoader. Information about all classes will be logged.
	 */
	private void loadModules() {
		getEve().setStatusModules("Loading");
		// One encoder instance is shared by events, the encoder and the parser, so all three must
		// be set before any module builds events.
		EncoderDecoderBase encoder = new EncoderDecoder();
		EVEventImpl.setEncoder(encoder);
		EventEncoder.setEncoder(encoder);
		EventParser.setEncoder(encoder);
		Reflections moduleReflections = new Reflections("com.peldatec.eve.modules");
		Set<Class<? extends BaseModule>> moduleList = moduleReflections.getSubTypesOf(BaseModule.class);
		for (Class<? extends BaseModule> moduleClass : moduleList) {
			String className = moduleClass.getName();
			String moduleName = moduleClass.getSimpleName();
			LOGGER.log(Level.INFO, "Loading class " + className + " for module " + moduleName);
			try {
				// Each module class is instantiated once just to read its name; a module without a
				// usable no-argument constructor or getModuleName is logged and skipped.
				String name = (String)moduleClass.getMethod("getModuleName").invoke(moduleClass.newInstance());
				if (getModuleLoader().registerModule(moduleClass, name)) {
					LOGGER.log(Level.INFO, "Class loaded: " + name);
				}
			} catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
				LOGGER.log(Level.WARN, "Unable to load class " + className + " for module " + moduleName + ":\n"
						+ e.getClass().getName() + " - " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Notifies all connected sources that the server is exiting and they have been logged out.
	 */
	private void shutDownProxies() {
		EventLocation src = new EventLocation(engineName, "moduleCommander", "unregister");
		// A null host in the destination marks a broadcast to every source.
		EventLocation dest = new EventLocation(null, "moduleCommander", "unregister");
		EVEvent event = new EVEventImpl(src, dest, 105, 1);
		event.add(KeyConst.MESSAGE, "The server is exiting.  You have been logged out.");
		// sources may be null here; then no one is notified.
		if (sources != null) {
			sources.broadcastEvent(event);
			sources.broadcastIAMsgCode(FbiMessage.SERVER_SHUTDOWN.getId());
		}
	}
	
	/**
	 * Requests all sources connected to the server to stop.
	 */
	private void stopProxies() {
		SourceProxy[] proxies = sources.getAllSources();
		for (SourceProxy proxy : proxies) {
			proxy.requestStop();
		}
	}
	
	/**
	 * Checks if all proxies are finished. Returns true if all sources have completed their tasks. Returns false if some source is
	 * still running.
	 */
	private boolean areProxiesFinished() {
		SourceProxy[] proxies = sources.getAllSources();
		for (SourceProxy proxy : proxies) {
			if (!proxy.isFinished()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Ensures the Gone user exists, with select access on all tables and insert access on the shippingimport table of the
	 * selected database.
	 */
	private void validateGoneUser() {
		// Runs only against the provided MySQL installation; other databases skip this step.
		if (!Util.isProvidedMySql()) {
			return;
		}
		String host = ServerProperties.getProperty(PropertyConst.DB_HOST.getName());
		String port = ServerProperties.getProperty(PropertyConst.DB_PORT.getName());
		String dbName = ServerProperties.getProperty(PropertyConst.DB_NAME.getName());
		String userName = ServerProperties.getProperty(PropertyConst.DB_USERNAME.getName());
		String password = ServerProperties.getProperty(PropertyConst.DB_PASSWORD.getName());
		Encryptor encryptor = Encryptor.getInstance();
		MysqlDataSource rootDataSource = MySqlConnectionBuilder.createDataSource(host, Integer.parseInt(port), dbName, userName,
				encryptor.decrypt(password));
		try (Connection connection = rootDataSource.getConnection(); Statement statement = connection.createStatement()) {
			try (PreparedStatement createUser = connection.prepareStatement("CREATE USER IF NOT EXISTS 'gone'@'%' IDENTIFIED BY ?")) {
				createUser.setString(1, ServerProperties.getProperty(PropertyConst.DB_GONE_PASSWORD.getName(), "GONE_USER_PASSWORD"));
				createUser.executeUpdate();
			}
			statement.executeUpdate("GRANT SELECT ON *.* TO 'gone'@'%'");
			// dbName is inserted directly into the statement; %% produces the literal % host
			// wildcard.
			statement.executeUpdate(String.format("GRANT INSERT ON %s.shippingimport TO 'gone'@'%%'", dbName));
			statement.executeUpdate("FLUSH PRIVILEGES");
		} catch (SQLException e) {
			// In text-only mode a failure exits the process; with a GUI startup continues without
			// the grants.
			LOGGER.error("Unable to grant access for Gone user.", e);
			if (getEve().isTextOnly()) {
				System.exit(1);
			}
		}
	}
	
	/**
	 * The modules, keyed by module name.
	 */
	private Map<String, BaseModule> modulePool = new ConcurrentHashMap<>();
	
	/**
	 * Gets a bean from the Spring context for every module registered with the ModuleLoader, initializes the property module
	 * first and then every loaded module.
	 * 
	 * @return The modules, keyed by module name.
	 */
	private Map<String, BaseModule> createModulePool() {
		SpringModuleCoreContext coreContext = createCoreContext();
		Map<String, BaseModule> moduleMap = new HashMap<>();
		List<BaseModule> moduleList = new ArrayList<>();
		for (Map.Entry<String, Class> entry : getModuleLoader().getRegisteredModules().entrySet()) {
			BaseModule module;
			try {
				// A module whose bean cannot be created is logged and left out of the pool.
				module = (BaseModule)coreContext.getBean(entry.getValue());
			} catch (BeansException e) {
				LOGGER.log(Level.ERROR, "Unable to load module " + entry.getKey(), e);
				continue;
			}
			moduleMap.put(module.getModuleName(), module);
			moduleList.add(module);
		}
		// The property module initializes first, and its absence throws a NullPointerException; it
		// is then initialized a second time in the loop.
		moduleMap.get(Module.PROPERTY.getName()).init();
		for (BaseModule module : moduleList) {
			if (module != null) {
				LOGGER.info("Initializing module: " + module.getModuleName());
				module.init();
			}
		}
		return moduleMap;
	}
	
	/**
	 * Returns the map of modules that are running in this JVM.
	 */
	public synchronized Map<String, BaseModule> getModulePool() {
		return this.modulePool;
	}
	
	private void centerWindowOnScreen(Window window) {
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension windowDim = window.getPreferredSize();
		
		// Centers the window; for a 1920x1080 screen and a 400x300 window, x is 960-200=760 and y
		// is 540-150=390.
		int x = (screenDim.width / 2) - (windowDim.width / 2);
		int y = (screenDim.height / 2) - (windowDim.height / 2);
		
		window.setBounds(x, y, windowDim.width, windowDim.height);
	}
}
