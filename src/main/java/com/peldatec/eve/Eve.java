/*
 * Boots and supervises the server process. main reads the UI mode and flags, then either starts an
 * Eve instance directly in console mode or hands it to a ServerUI. start() runs in a fixed order:
 * a local port probe for another running server, license and subscription checks, scheduling of
 * background update, patch and plugin checks, and processing-engine init. It then starts the
 * socket, UDP and API-timeout threads, the web client and a report of unrecognised database
 * tables. Static fields hold state shared by all instances: the API session map, the update flags
 * and the start counter that startWorkerThreads waits on. Status changes and relayed engine events
 * reach UI listeners through one PropertyChangeSupport, and stop() and stop(int) take the worker
 * threads down again.
 */
package com.peldatec.eve;

import com.peldatec.app.AppLoader;
import com.peldatec.client.common.Keys;
import com.peldatec.common.Notification;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.database.DatabaseSettings;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.integratedapp.IntegratedApplicationController;
import com.peldatec.eve.io.ApiSessionSourceProxy;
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
import com.peldatec.util.Log4jProperties;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.dbversioning.views.FishbowlView;
import com.dortevia.fbdata.FbEntity;
import com.dortevia.fbdata.FbEntityLong;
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
import com.google.common.annotations.VisibleForTesting;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.JoinTable;
import jakarta.persistence.Table;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.hibernate.envers.Audited;
import org.mariadb.jdbc.MariaDbDataSource;
import org.reflections.Reflections;

/**
 * Implements Runnable so start() can run on its own thread, PropertyChangeListener to relay engine
 * events, and ThreadListener to react when a subscription worker finishes.
 */
public class Eve implements Runnable, MesgConst, PropertyChangeListener, ThreadListener
{
   public static final String STATUS_STARTED = "Started";
   public static final String STATUS_STOPPED = "Stopped";
   public static final String NEED_UPDATE = "Update required";
   public static final String DATABASE_NAME_CHANGE = "DatabaseNameChange";
   /**
    * Property names fired to listeners; PROPERTY_CONNECTIONS is also the name that relayed
    * "sources" events are renamed to.
    */
   public static final String PROPERTY_STARTED = "started";
   public static final String PROPERTY_CONNECTIONS = "connections";
   public static final String PROPERTY_IA = "integratedApplication";
   public static final String LOCK_FILE = "eve.lck";
   /**
    * Used when the PORT property is unset, both for the already-running probe and for the socket
    * servers, and also when the value lies outside 1 to 65535.
    */
   public static final int DEFAULT_PORT = 28192;

   /**
    * Relative path, so the list lives in the JVM's working directory; addPluginFileToDelete
    * appends one path per line.
    */
   public static final String TEMP_DELETE_SERVER_PLUGIN_FILES = "deleteFiles.tmp";

   /**
    * Monitor that mainLoop waits on; the console loop ends only after finished is set and this
    * monitor is notified.
    */
   private static final Object lock = new Object();

   /**
    * Reset to 0 by startWorkerThreads and raised through addStartCount; startWorkerThreads spins
    * until it reaches 2.
    */
   private static transient int startCount;
   private Thread subscriptionThread;
   /**
    * Set from the UI_MODE property or a -u flag in main. "console" selects text mode, and "gui"
    * allows dialogs in displayErrorMessage.
    */
   private static String uiMode;
   /**
    * Epoch milliseconds, read by getKeyInfo and compared with the current clock in
    * checkForValidLicenseKey.
    */
   private static Long installationDate;
   /**
    * True only in console mode; without it mainLoop returns at once, so start() does not block.
    */
   private static boolean allowConsoleInput;
   private static boolean finished;
   /**
    * Update state shared by all instances. The update check compares serverUpdateAvailable before
    * and after a check to decide whether to notify users.
    */
   private static boolean serverUpdateAvailable;
   private static boolean serverUpdateDownloaded;
   private static boolean serverHasPatches;
   private static boolean pluginUpdateAvailable;

   /**
    * Runs once at class load, before main, so java.util.logging takes its configuration path from
    * the server properties path; a failure is logged and loading continues.
    */
   static
   {
      try
      {
         // set the logging properties
         System.setProperty("java.util.logging.config.file", ServerProperties.serverPropertiesPath);
      }
      catch (Exception e)
      {
         LogManager.getRootLogger().log(Level.ERROR, "Caught exception while trying to read log configuration: ", e);
      }
   }

   private String engineName = "";
   /**
    * Filled by init from the DB_URL property.
    */
   public String databaseUrl = "";

   private OrderedEventQueue inBox;
   private SourceList sources;
   private ProcessingEngine processingEngine;
   private IPSocketServer socketServer;
   private UDPSocketServer udpSocketServer;
   /**
    * Keyed by each session's ticket. It is concurrent because the API-timeout thread removes
    * entries while other threads add, read and iterate them.
    */
   private static Map<String, ApiSession> apiSessionMap = new ConcurrentHashMap<>();
   private static WebClientServer webClientServer;
   private String statusDatabase;
   /**
    * Single channel to UI listeners for status, started, connections and database-name events.
    */
   private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
   private String statusModules;
   private String statusSocketServer;
   private boolean started;
   /**
    * Cached by getVersionStamp; an empty value means it is not yet computed.
    */
   public static String versionStamp = "";
   /**
    * True when the lock file could not be acquired, meaning another process already holds it.
    */
   private boolean locked;
   private boolean isShuttingDown;
   /**
    * Executor of the auto-update apply timer, kept so a later start() can shut down the previous
    * one.
    */
   private ScheduledExecutorService scheduledExecutorService;

   /**
    * Tries the single-instance lock at construction, so isLocked is meaningful as soon as the bean
    * exists; main checks it before start() in console mode.
    */
   public Eve()
   {
      lock();
      Util.generateNewIDInit(-80000);
   }

   public static Map<String, ApiSession> getApiSessionMap()
   {
      return apiSessionMap;
   }

   /**
    * Drops every API session; the stop paths call it so that no session outlives a shutdown.
    */
   public static void clearApiSessionMap()
   {
      getApiSessionMap().clear();
   }

   /**
    * A second session with the same ticket replaces the first.
    */
   public static void addApiSession(ApiSession apiSession)
   {
      getApiSessionMap().put(apiSession.getTicket(), apiSession);
   }

   public static ApiSession getApiSession(String ticket)
   {
      return getApiSessionMap().get(ticket);
   }

   public static void removeApiSession(String ticket)
   {
      getApiSessionMap().remove(ticket);
   }

   /**
    * Published as a JVM system property holding the string "true" or "false", so other code can
    * read it without a reference to this class.
    */
   public static void setSubscriptionActive(boolean subscriptionActive)
   {
      System.setProperty(SystemPropertyConst.SUBSCRIPTION_ACTIVE.getName(), String.valueOf(subscriptionActive));
   }

   public boolean isShuttingDown()
   {
      return isShuttingDown;
   }

   public void setShuttingDown(boolean shuttingDown)
   {
      isShuttingDown = shuttingDown;
   }

   /**
    * Appends filePath plus a newline to the delete list, creating the file on first use; the bytes
    * use the platform default charset. Duplicates are not filtered. Returns false, after logging,
    * when the file cannot be created or written.
    */
   public static boolean addPluginFileToDelete(String filePath)
   {
      try
      {
         Path tempFilePath = Paths.get(TEMP_DELETE_SERVER_PLUGIN_FILES);
         if (!Files.exists(tempFilePath))
         {
            Files.createFile(tempFilePath);
         }
         Files.write(tempFilePath, (filePath + "\n").getBytes(), StandardOpenOption.APPEND);
         return true;
      }
      catch (IOException e)
      {
         FBLogger.error(e.getMessage(), e);
      }
      return false;
   }

   /**
    * Reads the database URL, takes the processing engine from the Spring factory and links it back
    * to this instance before calling its init. start() checks processingEngine.isStarted() right
    * after, so init must run first.
    */
   @VisibleForTesting
   void init()
   {
      databaseUrl = ServerProperties.getProperty(PropertyConst.DB_URL);
      engineName = "EVE Server";
      processingEngine = SpringFactoryEve.getBean(ProcessingEngine.class);
      processingEngine.setEve(this);
      processingEngine.init();
   }

   /**
    * Builds fresh settings from the current server properties on each call. A missing or
    * non-numeric DB_PORT throws NumberFormatException from Integer.valueOf.
    */
   public DatabaseSettings getDatabaseSettings()
   {
      DatabaseSettings dbSettings = new DatabaseSettings();
      dbSettings.setDbName(ServerProperties.getProperty(PropertyConst.DB_NAME));
      dbSettings.setHost(ServerProperties.getProperty(PropertyConst.DB_HOST));
      dbSettings.setPort(Integer.valueOf(ServerProperties.getProperty(PropertyConst.DB_PORT)));
      dbSettings.setUsername(ServerProperties.getProperty(PropertyConst.DB_USERNAME));
      dbSettings.setPassword(ServerProperties.getProperty(PropertyConst.DB_PASSWORD));

      return dbSettings;
   }

   /**
    * Each call creates a new data source from the current properties.
    */
   public MariaDbDataSource getMysqlDataSource()
   {
      DatabaseSettings dbSettings = getDatabaseSettings();
      return MySqlConnectionBuilder.createDataSource(dbSettings);
   }

   /**
    * Does nothing unless START_WEB_CLIENT is true. The server instance is fetched lazily and
    * started only if the web client exists and is not already running, so repeated calls never
    * start it twice.
    */
   public static void startWebClient()
   {
      if (!ServerProperties.getPropertyBoolean(PropertyConst.START_WEB_CLIENT))
      {
         return;
      }
      if(webClientServer == null)
      {
         webClientServer = WebClientServer.getInstance();
      }
      if (webClientServer.webClientExists() && !webClientServer.isStarted())
      {
         webClientServer.start();

         if (webClientServer.isStarted())
         {
            FBLogger.message("*** Web Client Server Started Successfully ***");
         }
      }
   }

   /**
    * Fetches the instance even when none was started, but acts only if it is running. After
    * stopping it pauses two seconds and drops the reference, so the next startWebClient fetches
    * the instance again.
    */
   public static void stopWebClient()
   {
      if(webClientServer == null)
      {
         webClientServer = WebClientServer.getInstance();
      }
      if (webClientServer.isStarted())
      {
         webClientServer.stop();
         try
         {
            // rest for two seconds
            TimeUnit.SECONDS.sleep(2);
         }
         catch (InterruptedException ignore)
         {
         }
         FBLogger.message("*** Web Client Server Stopped Successfully ***");
         webClientServer = null;
      }
   }

   /**
    * The port probe and the license check throw FbiException before anything is scheduled or
    * opened; the update, patch and plugin timers are scheduled next, and init then brings up the
    * processing engine. The worker threads, integrated-app log, web client, table report and
    * mainLoop run only if the engine reports started. Otherwise the started flag is set false and
    * the method returns.
    */
   public void start() throws FbiException
   {
      FBLogger.info("Starting Fishbowl Server.  Please Wait...");

      if (checkAlreadyRunning())
      {
         throw new FbiException(FbiMessage.GENERAL, "Server is already running");
      }

      checkForValidLicenseKey();
      startPatchCheck();
      startUpdateCheck();
      startAutoUpdateApply();
      startPluginUpdateCheck();
      // Both scans run before init, so the flags are set before clients connect; each leaves its
      // flag unchanged when its folder is absent.
      checkForPatchFiles();
      checkForDownloadedFiles();

      setStatusDatabase("Starting");
      init();

      // must be after inited
      propertyChangeSupport.firePropertyChange(DATABASE_NAME_CHANGE, "old Name", System.getProperty("company.name"));

      if (processingEngine.isStarted())
      {
         FBLogger.info("EVE Server Starting");
         setStatusSocketServer("Starting");
         // Blocks until the socket server and engine have both reported started.
         startWorkerThreads();
         setStatusSocketServer(STATUS_STARTED);

         IntegratedApplicationController iac = new IntegratedApplicationController(getMysqlDataSource());
         iac.logAllIntegratedApps();

         startWebClient();

         setStarted(true);
         logServerStarted();
         // A failure to list tables is logged and does not stop startup.
         try
         {
            showUnknownTables();
         }
         catch (SQLException e)
         {
            FBLogger.error(e.getMessage(), e);
         }
         // Returns immediately outside console mode; in console mode it blocks here until
         // shutdown.
         mainLoop();
      }
      else
      {
         setStarted(false);
      }
   }

   /**
    * Sets serverUpdateDownloaded true when UPDATES_DIR holds at least one .zip, matched in any
    * case (UPDATE.ZIP counts). It sets it false when there is none or listFiles returns null.
    */
   private void checkForDownloadedFiles()
   {
      File updatesFolder = new File(Util.UPDATES_DIR);
      if (!updatesFolder.exists())
      {
         return;
      }

      // look for only zip files
      File[] zipFiles = updatesFolder.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".zip"));
      setServerUpdateDownloaded(zipFiles != null && zipFiles.length > 0);
   }

   /**
    * Same scan as checkForDownloadedFiles, applied to PATCH_DIR, and it drives serverHasPatches.
    */
   private void checkForPatchFiles()
   {
      File updatesFolder = new File(Util.PATCH_DIR);
      if (!updatesFolder.exists())
      {
         return;
      }
      File[] zipFiles = updatesFolder.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".zip"));
      setServerHasPatches(zipFiles != null && zipFiles.length > 0);
   }

   /**
    * Runs on its own single-thread scheduler, and the task reschedules itself after every run, so
    * checks continue for the life of the JVM; nextInt's upper bound is exclusive, giving delays of
    * 50 to 249 hours. In NOTIFY mode users are told only when the flag differs after the check. In
    * DOWNLOAD or APPLY mode a needed update is downloaded and users are told; APPLY also creates
    * the apply-flag file.
    */
   private void startUpdateCheck()
   {
      // update check repeats after a random delay of 50 to 250 hours

      Eve eve = this;
      ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
      Runnable command = new Runnable()
      {
         @Override
         public void run()
         {
            AutoUpdateConst updateConst = getAutoUpdateConst();
            // Captured before checkForUpdates so the comparison below sees whether that check
            // changed the flag.
            boolean serverUpdateAvailable = isServerUpdateAvailable();

            UpdateInfo updateInfo = UpdateUtil.checkForUpdates();
            if (updateConst == AutoUpdateConst.NOTIFY && serverUpdateAvailable != isServerUpdateAvailable())
            {
               // The notification is marked forced when no update info came back or when the info
               // asks for a forced download.
               Notification notification = Notification.createDownloadAvailableNotification(updateInfo == null || updateInfo.isForceDownload());
               eve.notifyLoggedInUsers(notification);
            }
            else
            {
               if ((updateConst == AutoUpdateConst.DOWNLOAD || updateConst == AutoUpdateConst.APPLY) && updateInfo != null && updateInfo.isUpdateNeeded())
               {
                  boolean filesDownloaded = UpdateUtil.downloadUpdateFiles();

                  if (filesDownloaded)
                  {
                     // tell the users that the update was downloaded
                     Notification notification = Notification.createDownloadCompleteNotification();
                     eve.notifyLoggedInUsers(notification);
                     if (updateConst == AutoUpdateConst.APPLY)
                     {
                        try
                        {
                           // Creates an empty marker file that startAutoUpdateApply looks for at
                           // its scheduled time; createNewFile returns false without error if the
                           // file already exists.
                           new File(Util.APPLY_UPDATE_FILE).createNewFile();
                        }
                        catch (IOException e)
                        {
                           FBLogger.error(e.getMessage(), e);
                        }
                     }
                  }
               }
            }

            scheduledExecutorService.schedule(this, ThreadLocalRandom.current().nextInt(50, 250), TimeUnit.HOURS);
         }
      };
      scheduledExecutorService.schedule(command, ThreadLocalRandom.current().nextInt(50, 250), TimeUnit.HOURS);
   }

   /**
    * Shuts down any earlier apply timer, so calling start() again keeps a single one. A fresh
    * executor is made even when the mode is not APPLY, and the method then returns with nothing
    * scheduled. The task fires at the next configured weekday and hour. If the apply-flag file is
    * absent, it recomputes the wait, which at that moment points to the same slot a week later.
    */
   private void startAutoUpdateApply()
   {
      if (scheduledExecutorService != null)
      {
         scheduledExecutorService.shutdownNow();
      }
      scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

      if (getAutoUpdateConst() != AutoUpdateConst.APPLY)
      {
         return;
      }

      Runnable command = new Runnable()
      {
         @Override
         public void run()
         {
            if (new File(Util.APPLY_UPDATE_FILE).exists())
            {
               LogManager.getRootLogger().log(Level.INFO, "Stopping server to apply update.");
               // stop() only requests shutdown, so the loop polls once a second until the engine
               // reports it has stopped.
               stop();
               while (processingEngine.isStarted())
               {
                  try
                  {
                     Thread.sleep(1000);
                  }
                  catch (InterruptedException ignore)
                  {
                  }
               }

               // The hook runs during the System.exit below. It launches eve.bat on Windows or
               // eve.sh elsewhere from the working directory, and if the direct launch throws it
               // retries through sh, so a new server process starts as this JVM exits.
               Runtime.getRuntime().addShutdownHook(new Thread(() ->
               {
                  String extension = "bat";
                  if (!SystemUtils.IS_OS_WINDOWS)
                  {
                     extension = "sh";
                  }

                  String serverPath = System.getProperty("user.dir") + File.separator + "eve." + extension;
                  try
                  {
                     ProcessBuilder processBuilder = new ProcessBuilder(serverPath);
                     processBuilder.start();
                  }
                  catch (IOException e1)
                  {
                     ProcessBuilder processBuilder = new ProcessBuilder("sh", serverPath);
                     try
                     {
                        processBuilder.start();
                     }
                     catch (IOException e)
                     {
                        FBLogger.error(e1.getMessage(), e1);
                     }
                     FBLogger.error(e1.getMessage(), e1);
                  }
               }));

               System.exit(0);
            }
            else
            {
               scheduledExecutorService.schedule(this, getAutoUpdateWaitTimeInMinutes(), TimeUnit.MINUTES);
            }
         }
      };
      scheduledExecutorService.schedule(command, getAutoUpdateWaitTimeInMinutes(), TimeUnit.MINUTES);
   }

   /**
    * Reads AUTO_UPDATES, or its default when unset, and maps the integer to a constant; a
    * non-numeric value throws NumberFormatException.
    */
   private static AutoUpdateConst getAutoUpdateConst()
   {
      String autoUpdate = ServerProperties.getProperty(PropertyConst.AUTO_UPDATES.getName(), PropertyConst.AUTO_UPDATES.getDefaultValue());
      return AutoUpdateConst.getConst(Integer.parseInt(autoUpdate));
   }

   /**
    * Day values follow DayOfWeek.of, with 1 as Monday and 7 as Sunday, and 0 also means Sunday.
    * Example: at Wednesday 10:15 with day 3 and hour 14, the hour is still ahead, so nextOrSame
    * gives today and the wait is 225 minutes. At Wednesday 15:00 the hour has passed, so next
    * gives the following Wednesday at 14:00, 10,020 minutes away. An hour equal to the current one
    * counts as passed.
    */
   private int getAutoUpdateWaitTimeInMinutes()
   {
      // get the day and time from the properties
      int scheduledDay = Integer.parseInt(ServerProperties.getProperty(PropertyConst.AUTO_UPDATE_DAY));
      if (scheduledDay == 0)
      {
         scheduledDay = 7;
      }
      int scheduledHour = Integer.parseInt(ServerProperties.getProperty(PropertyConst.AUTO_UPDATE_TIME));

      LocalDateTime now = LocalDateTime.now();
      LocalDateTime target;
      if (now.getHour() < scheduledHour)
      {
         target = now.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(scheduledDay))); // today or later
      }
      else
      {
         target = now.with(TemporalAdjusters.next(DayOfWeek.of(scheduledDay))); // scheduled hour has passed, so the next such day
      }
      target = target.withHour(scheduledHour).withMinute(0).withSecond(0);

      // Nanoseconds of now are kept in target, so a remainder below a whole minute is truncated.
      // The hour property must be 0 to 23, or withHour throws.
      return (int) ChronoUnit.MINUTES.between(now, target);
   }

   /**
    * The first check runs one minute after start, then every 72 hours until the service answers
    * "true" in any case; Boolean.parseBoolean treats null or any other reply as false. Once
    * updates are reported it notifies users, sets pluginUpdateAvailable and stops rescheduling.
    */
   private void startPluginUpdateCheck()
   {
      Eve eve = this;
      ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
      Runnable command = new Runnable()
      {
         @Override
         public void run()
         {
            Map<String, String> params = new HashMap<>();
            params.put("version", new Versioning().getInstalledVersion());
            // Sends the installed version and a JSON list of the plugin files the scanner finds.
            params.put("installed", GsonParser.GSON.toJson(PluginScannerUtil.getAllPluginFiles()));
            String result = Util.getResponseFromUrl(URLConst.FB_PLUGIN_UPDATES.getUrl(), params);
            if (Boolean.parseBoolean(result))
            {
               // plugin updates available
               Notification notification = Notification.createPluginUpdateAvailableNotification();
               eve.notifyLoggedInUsers(notification);
               pluginUpdateAvailable = true;
            }
            else
            {
               scheduledExecutorService.schedule(this, 72, TimeUnit.HOURS);
            }
         }
      };
      scheduledExecutorService.schedule(command, 1, TimeUnit.MINUTES);
   }

   /**
    * The first run is one minute after start. A non-empty reply is passed to downloadPatch and
    * ends the checks whether or not the download succeeds, while an empty reply retries after 48
    * hours. Users are told only when the download succeeds.
    */
   private void startPatchCheck()
   {
      Eve eve = this;

      ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
      Runnable command = new Runnable()
      {
         @Override
         public void run()
         {
            Map<String, String> params = new HashMap<>();
            params.put("version", new Versioning().getInstalledVersion());
            String result = Util.getResponseFromUrl(URLConst.FB_PATCH_CHECK.getUrl(), params);
            if (!Util.isEmpty(result))
            {
               boolean filesDownloaded = UpdateUtil.downloadPatch(result);
               if (filesDownloaded)
               {
                  // tell the users that a patch is pending
                  Notification notification = Notification.createPatchPendingNotification();
                  eve.notifyLoggedInUsers(notification);
               }
            }
            else
            {
               scheduledExecutorService.schedule(this, 48, TimeUnit.HOURS);
            }
         }
      };
      scheduledExecutorService.schedule(command, 1, TimeUnit.MINUTES);
   }

   /**
    * Walks the combined XML and API connection view, so every connection of that user is notified,
    * not just the first.
    */
   public void notifySingleUser(Notification notification, String userName)
   {
      for (SourceProxy proxy : getConnectionsView())
      {
         if (proxy.getUser().equals(userName))
         {
            proxy.notify(notification);
         }
      }
   }

   /**
    * Reaches XML socket connections and API sessions alike, because getConnectionsView wraps each
    * session in a proxy.
    */
   public void notifyLoggedInUsers(Notification notification)
   {
      for (SourceProxy proxy : getConnectionsView())
      {
         proxy.notify(notification);
      }
   }

   private void logServerStarted()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("\n");
      sb.append("\n  ********************************************************");
      sb.append("\n  *                                                      *");
      sb.append("\n  *  Fishbowl Server Started                             *");
      sb.append("\n  *                                                      *");
      sb.append("\n  ********************************************************");
      FBLogger.message(sb.toString());

      Versioning versioning = new Versioning();
      FBLogger.message("Fishbowl Version: " + versioning.getInstalledVersion());
      FBLogger.message("Operating System: " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
      FBLogger.message("Thread Count: " + ProcessingEngine.poolSize);

      // The web port is logged only when the engine reports its web server running.
      if (processingEngine.isWebServerStarted())
      {
         Integer webPort = ServerProperties.getPropertyInteger(PropertyConst.WEB_PORT);
         FBLogger.message("Web server started on port " + webPort);
      }
   }

   /**
    * Adds the tables of the entity's collections (@JoinTable, @CollectionTable), which the entity
    * owns as it owns its own table.
    */
   private static void addCollectionTables(Class<?> entity, Set<String> tableNames)
   {
      // getDeclaredFields covers only fields declared on this class, not inherited ones;
      // annotations left at their default empty name are skipped.
      for (Field field : entity.getDeclaredFields())
      {
         JoinTable joinTable = field.getAnnotation(JoinTable.class);
         if (joinTable != null && !joinTable.name().isEmpty())
         {
            tableNames.add(joinTable.name().toLowerCase(Locale.US));
         }
         CollectionTable collectionTable = field.getAnnotation(CollectionTable.class);
         if (collectionTable != null && !collectionTable.name().isEmpty())
         {
            tableNames.add(collectionTable.name().toLowerCase(Locale.US));
         }
      }
   }

   @VisibleForTesting
   void showUnknownTables() throws SQLException
   {
      Reflections reflections = new Reflections("com.dortevia.fbdata");

      Set<Class<? extends FbEntity>> entityList = reflections.getSubTypesOf(FbEntity.class);
      // Table names are lowercased because the comparison with the database listing below is
      // case-sensitive. revinfo and the tables that only SQL uses are added as known names.
      Set<String> fbTableNameList = new TreeSet<>();
      fbTableNameList.add("revinfo");
      fbTableNameList.add("databaseversion");
      fbTableNameList.add("shippingimport");

      for (Class<? extends FbEntity> entity : entityList)
      {
         Table table = entity.getAnnotation(Table.class);
         // Subtypes without @Table have no table name of their own and add nothing.
         if (table == null)
         {
            continue;
         }

         String tableName = table.name().toLowerCase(Locale.US);
         fbTableNameList.add(tableName);
         addCollectionTables(entity, fbTableNameList);
         if (entity.isAnnotationPresent(Audited.class))
         {
            // Matches the _AUD suffix that Hibernate Envers uses by default, compared in
            // lowercase.
            fbTableNameList.add(tableName + "_aud");
         }
      }

      Set<Class<? extends FbEntityLong>> longEntityList = reflections.getSubTypesOf(FbEntityLong.class);
      for (Class<? extends FbEntityLong> entity : longEntityList)
      {
         Table table = entity.getAnnotation(Table.class);
         if (table == null)
         {
            continue;
         }

         String tableName = table.name().toLowerCase(Locale.US);
         fbTableNameList.add(tableName);
         addCollectionTables(entity, fbTableNameList);
         if (entity.isAnnotationPresent(Audited.class))
         {
            fbTableNameList.add(tableName + "_aud");
         }
      }

      // known views are not reported as custom views
      try
      {
         Reflections viewReflections = new Reflections("com.dortevia.dbversioning.views");
         Set<Class<? extends FishbowlView>> viewList = viewReflections.getSubTypesOf(FishbowlView.class);
         // Each view class needs a public no-arg constructor. One failure ends the loop, so views
         // after it are not added and would be logged as custom views.
         for (Class<? extends FishbowlView> viewClass : viewList)
         {
            FishbowlView view = viewClass.getConstructor().newInstance();
            fbTableNameList.add(view.getViewName().toLowerCase(Locale.US));
         }
      }
      catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
      {
         FBLogger.error(e.getMessage(), e);
      }

      // try-with-resources closes the result set, statement and connection even when a row fails;
      // the SQLException propagates to start(), which logs it.
      try (Connection connection = getMysqlDataSource().getConnection();
           Statement statement = connection.createStatement();
           ResultSet rs = statement.executeQuery("SHOW FULL TABLES"))
      {
         while (rs.next())
         {
            // In MySQL and MariaDB the first column is the table name and the second its type,
            // BASE TABLE or VIEW.
            String tableName = rs.getString(1).toLowerCase(Locale.US);
            if (!fbTableNameList.contains(tableName))
            {
               String tableType = rs.getString(2).toLowerCase(Locale.US);
               if ("view".equalsIgnoreCase(tableType))
               {
                  FBLogger.message("Custom view: " + tableName);
               }
               else
               {
                  FBLogger.message("Unknown table: " + tableName);
               }
            }
         }
      }
   }

   /**
    * Reads the installation date first, since the clock check below needs it. The checks run in
    * order: key validity, key version, installation date not later than now, then expiry, and each
    * failure throws FbiException, which aborts start(). Trial keys skip the activation and
    * subscription checks. Other keys need a valid activation key, and subscription keys then go
    * through checkSubscriptionStatus.
    */
   private void checkForValidLicenseKey() throws FbiException
   {
      getKeyInfo();
      Keys key = Keys.getServerInstance();
      DeLic deLic = key.getDeLic();
      if (deLic == null || !deLic.isValid())
      {
         throw new FbiException(FbiMessage.GENERAL, "Invalid License Key.");
      }
      else
      {
         // keys from version 22 and before are rejected
         if (deLic.getVersion() <= 22)
         {
            throw new FbiException(FbiMessage.GENERAL, "This license key is no longer valid. Please contact support for a new key.");
         }

         if (System.currentTimeMillis() < installationDate)
         {
            throw new FbiException(FbiMessage.GENERAL, "Installed from the future?!");
         }
         if (deLic.isExpired())
         {
            throw new FbiException(FbiMessage.GENERAL, "License Key has expired.");
         }

         if (!key.isTrial())
         {
            DeAct deAct = new DeAct(key.getActivationKey(), key.getLicenseKey());
            if (!deAct.isValid())
            {
               throw new FbiException(FbiMessage.GENERAL, "Invalid Activation Key.");
            }

            if (key.isSubscription())
            {
               checkSubscriptionStatus();
            }
         }
      }
   }

   /**
    * A failed network check shows the error and returns without throwing, so start() goes on; the
    * stored failure marker is cleared only after a successful check. The validation result is
    * published as SUBSCRIPTION_ACTIVE before any message is shown. The worker thread starts only
    * when the worker reports no message. This instance is registered as listener so threadComplete
    * sees the worker finish.
    */
   private void checkSubscriptionStatus()
   {
      SubscriptionWorker worker = new SubscriptionWorker();
      worker.addListener(this);

      if (!worker.networkCheck())
      {
         displayErrorMessage("Subscription has not been able to be validated.");
         return;
      }
      clearSubscriptionNetworkTimer();

      setSubscriptionActive(worker.validateSubscription());

      if (!Util.isEmpty(worker.getMessage()))
      {
         displayErrorMessage(worker.getMessage());
         return;
      }

      startSubscriptionThread(worker);
   }

   /**
    * Removes SUBSCRIPTION_FAIL_CHECK and saves only when it is set, so the properties file is not
    * rewritten on every start.
    */
   private void clearSubscriptionNetworkTimer()
   {
      if (!Util.isEmpty(ServerProperties.getProperty(PropertyConst.SUBSCRIPTION_FAIL_CHECK.getName())))
      {
         ServerProperties.removeProperty(PropertyConst.SUBSCRIPTION_FAIL_CHECK.getName());
         ServerProperties.saveProperties();
      }
   }

   private void startSubscriptionThread(SubscriptionWorker worker)
   {
      subscriptionThread = new Thread(worker);
      subscriptionThread.start();
   }

   /**
    * Interrupts a live worker and drops the reference; if the thread has already ended, the
    * reference is kept.
    */
   public void stopSubscriptionCheckThread()
   {
      if (subscriptionThread != null && subscriptionThread.isAlive())
      {
         subscriptionThread.interrupt();
         subscriptionThread = null;
      }
   }

   public static boolean isServerUpdateDownloaded()
   {
      return serverUpdateDownloaded;
   }

   public static void setServerUpdateDownloaded(boolean serverUpdateDownloaded)
   {
      Eve.serverUpdateDownloaded = serverUpdateDownloaded;
   }

   public static boolean isServerHasPatches()
   {
      return serverHasPatches;
   }

   public static void setServerHasPatches(boolean serverHasPatches)
   {
      Eve.serverHasPatches = serverHasPatches;
   }

   public static boolean isServerUpdateAvailable()
   {
      return serverUpdateAvailable;
   }

   public static void setServerUpdateAvailable(boolean serverUpdateAvailable)
   {
      Eve.serverUpdateAvailable = serverUpdateAvailable;
   }

   public static boolean isPluginUpdateAvailable()
   {
      return pluginUpdateAvailable;
   }

   /**
    * The cast requires every runner reporting here to be a SubscriptionWorker;
    * checkSubscriptionStatus registers this instance on one. A non-empty message with a positive
    * stop value is sent to every connection, then shown or logged, and triggers stop(30), which
    * warns users and waits 30 minutes before kicking them. The worker's stop value only decides
    * whether shutdown happens.
    */
   @Override
   public void threadComplete(NotificationThread runner)
   {
      SubscriptionWorker worker = (SubscriptionWorker) runner;
      String message = runner.getMessage();
      if (!Util.isEmpty(message) && worker.getStopMinutes() > 0)
      {
         for (SourceProxy connection : getConnectionsView())
         {
            connection.message(message);
         }

         displayErrorMessage(message);

         stop(30);
      }
   }

   /**
    * A dialog appears only when a display is available and uiMode is "gui" in any case; in
    * console, headless or unset modes the message is logged as an error.
    */
   private void displayErrorMessage(String message)
   {
      if (!GraphicsEnvironment.isHeadless() && "gui".equalsIgnoreCase(uiMode))
      {
         UtilGui.showMessageDialog(message, "Subscription Error", JOptionPane.ERROR_MESSAGE);
      }
      else
      {
         FBLogger.error(message);
      }
   }

   /**
    * Parses INSTALLATION_DATE as epoch milliseconds into the static field. A missing or
    * non-numeric value throws NumberFormatException, an unchecked exception that escapes to the
    * caller.
    */
   private void getKeyInfo()
   {
      installationDate = Long.parseLong(ServerProperties.getProperty(PropertyConst.INSTALLATION_DATE));
   }

   /**
    * <p>Checks to see if a server is already running.</p>
    */
   private boolean checkAlreadyRunning()
   {
      Integer port = ServerProperties.getPropertyInteger(PropertyConst.PORT);
      // A successful connect to localhost on the configured port, or DEFAULT_PORT when unset,
      // means something already listens there; any exception, such as a refused connection, counts
      // as not running.
      try (Socket s = new Socket("localhost", port == null ? DEFAULT_PORT : port))
      {
         return s.isConnected();
      }
      catch (Exception ignore)
      {
         return false;
      }
   }

   /**
    * Each flag is a dash, one letter and an optional value run together: -s shows the status
    * dialog and -uconsole sets uiMode to console. Arguments without a leading dash are ignored,
    * and unknown letters are only warned about. The chosen mode is saved to UI_MODE. Console mode
    * then registers a hook that removes it at exit, checks the instance lock and runs start() on
    * this thread; any other mode hands the Spring bean to ServerUI.
    */
   public static void main(String[] args)
   {
      // the levels saved from the server window or the server settings
      Log4jProperties.applyLevels();
      FBLogger.turnOffGuiLogging();
      UtilGui.setupLicenses();

      uiMode = ServerProperties.getProperty(PropertyConst.UI_MODE);
      // Defaults to showing the status dialog when a display exists but no system tray is
      // supported; -s forces it on.
      boolean showServer = !SystemTray.isSupported() && !GraphicsEnvironment.isHeadless();
      for (String arg : args)
      {
         if (arg.charAt(0) == '-')
         {
            String value = arg.substring(2);
            switch (arg.charAt(1))
            {
               case 's':
                  showServer = true;
                  break;
               case 'u':
                  uiMode = value;
                  break;
               default:
                  LogManager.getRootLogger().warn("Unknown parameter: " + arg.charAt(1));
                  break;
            }
         }
      }
      // Runs before any mode handling, so a downloaded patch reaches AppLoader before the server
      // starts.
      checkForPatches();

      ServerProperties.setProperty(PropertyConst.UI_MODE, uiMode);

      if ("console".equalsIgnoreCase(uiMode))
      {
         Runtime.getRuntime().addShutdownHook(new Thread(new ResetUIModePropertyHook(), "Eve-shutdownHook"));
         allowConsoleInput = true;
         Eve eve = SpringFactoryEve.getBean(Eve.class);
         // only one server instance may run at a time
         if (eve.isLocked())
         {
            LogManager.getRootLogger().error("Fishbowl Server is already running.");
            // Exits with status 0 after logging, without starting anything.
            System.exit(0);
         }
         try
         {
            eve.start();
         }
         catch (FbiException e)
         {
            FBLogger.error(e.getMessage(), e);
         }
      }
      else
      {
         Eve eve = SpringFactoryEve.getBean(Eve.class);
         ServerUI eveUI = new ServerUI(eve);
         eveUI.setLocationRelativeTo(null);
         eveUI.startService();

         if (showServer)
         {
            eveUI.showStatusDialog();
         }
      }
   }

   /**
    * A single synchronous patch check at launch; an empty reply does nothing. Unlike the scheduled
    * check in startPatchCheck, it passes a downloaded patch straight to
    * AppLoader.handleSecurityUpdateFile.
    */
   private static void checkForPatches()
   {
      Map<String, String> params = new HashMap<>();
      params.put("version", new Versioning().getInstalledVersion());
      String result = Util.getResponseFromUrl(URLConst.FB_PATCH_CHECK.getUrl(), params);

      if (!Util.isEmpty(result))
      {
         boolean filesDownloaded = UpdateUtil.downloadPatch(result);

         if (filesDownloaded)
         {
            AppLoader.handleSecurityUpdateFile(new String[0]);
         }
      }
   }

   /**
    * <p>Shuts down the server after warning the connected users.</p>
    *
    * @param minutes - number of minutes to send the minutes mesg in
    */
   public void stop(final int minutes)
   {
      // With no connections, the method goes straight to clearing sessions and stopping. With
      // connections and minutes > 0, each connection is warned and this thread blocks for the full
      // wait through join. With minutes <= 0 the timer thread never starts, join returns at once,
      // and connections are kicked immediately. Example: stop(30) with two users sends two
      // warnings, waits 30 minutes, then kicks both.
      Thread timerThread = null;
      // A snapshot taken once, so connections that open during the wait are neither warned nor
      // kicked here.
      List<SourceProxy> connections = getConnectionsView();

      if (!connections.isEmpty())
      {
         timerThread = new Thread(() ->
         {
            try
            {
               TimeUnit.MINUTES.sleep(minutes);
            }
            catch (InterruptedException ignore)
            {
            }
         });
         if (minutes > 0)
         {
            for (SourceProxy connection : connections)
            {
               connection.message("The server will shutdown in " + minutes + " minutes.");
            }
            timerThread.start();
         }
      }
      if (timerThread != null)
      {
         try
         {
            timerThread.join();
         }
         catch (InterruptedException ignore)
         {
         }
         for (SourceProxy connection : connections)
         {
            connection.kick();
         }
      }
      // API sessions are cleared before stop(), and stopWorkerThreads clears them again.
      clearApiSessionMap();
      stop();
   }

   /**
    * <p>Shuts down the server.</p>
    */
   public void stop()
   {
      // Only asks the servers and engine to stop and does not wait for them, which is why the
      // apply-update task polls processingEngine.isStarted() afterwards.
      stopWorkerThreads();
      FBLogger.info("EVE Server Stopping");
   }

   /**
    * Used only in console mode: the calling thread waits on lock until finished is true,
    * rechecking after each wake, then stops the server. An interrupt is logged and the wait
    * resumes. In other modes it returns immediately.
    */
   public void mainLoop()
   {
      if (!allowConsoleInput)
      {
         return;
      }

      while (!finished)
      {
         synchronized (lock)
         {
            try
            {
               lock.wait();
            }
            catch (InterruptedException e)
            {
               FBLogger.error(e.getMessage(), e);
            }
         }
      }
      stop();
   }

   /**
    * Resets the start counter, then starts the TCP socket server, the API-timeout sweeper, the
    * optional UDP broadcast server and the processing engine, each on its own thread. It then
    * spins until two components have called addStartCount. The loop has no sleep or timeout, so
    * the method returns only after both have reported. setSourceList must have been called first,
    * since the socket server receives sources.
    */
   public void startWorkerThreads()
   {
   	Integer port = ServerProperties.getPropertyInteger(PropertyConst.PORT);
      // A missing or out-of-range port falls back to DEFAULT_PORT and is saved back; for example,
      // 70000 or 0 becomes 28192.
      if (port == null || port > 65535 || port <= 0)
      {
         port = DEFAULT_PORT;
         ServerProperties.setProperty(PropertyConst.PORT, port);
      }

      startCount = 0;
   	getKeyInfo();
   	Keys keys = Keys.getServerInstance();
   	socketServer = new IPSocketServer(port, sources, SpringFactoryEve.getBean(InQueue.class), engineName, keys);
      Thread socketThread = new Thread(socketServer, "IP Socket Server");
   	socketThread.start();

      // Every five seconds it removes sessions idle past the timeout and fires a connections event
      // so listeners refresh. The event fires even with both values null, because
      // PropertyChangeSupport suppresses only equal non-null values. Iterating the concurrent map
      // while removing from it is allowed. The loop never exits.
      Thread apiTimeoutThread = new Thread(() -> {
         while(true)
         {
            for (ApiSession apiSession : getApiSessionMap().values())
            {
               if (checkApiTimeout(apiSession.getLastAccess()))
               {
                  removeApiSession(apiSession.getTicket());
                  propertyChangeSupport.firePropertyChange(PROPERTY_CONNECTIONS, null, null);
               }
            }

            try
            {
               TimeUnit.SECONDS.sleep(5);
            }
            catch (InterruptedException ignore)
            {
            }
         }
      }
      );

      apiTimeoutThread.start();

   	// The UDP server reuses the TCP port number and runs only when BROADCAST is true.
   	if (ServerProperties.getPropertyBoolean(PropertyConst.BROADCAST))
      {
      	udpSocketServer = new UDPSocketServer(port);
         Thread udpThread = new Thread(udpSocketServer, "UDP Socket Server");
         udpThread.start();
      }

      Thread processingEngineThread = new Thread(processingEngine, "Processing Engine");
      processingEngineThread.start();
      while (getStartedCount() < 2)
      {
         //sit here and spin until the socket server and processing engine start properly
      }

      FBLogger.info("EVE Server Started");
      FBLogger.info("Enter EXIT to shutdown");
   }

   /**
    * TIMEOUT is in minutes, with 30 as the default, converted to milliseconds, so 30 gives
    * 1,800,000. A converted value of zero or below falls back to 3 minutes (180,000 ms). A session
    * times out only when idle strictly longer than that.
    */
   public static boolean checkApiTimeout(long lastAccess)
   {
      Integer inactivityTimeout = ServerProperties.getPropertyInteger(PropertyConst.TIMEOUT);
      if(inactivityTimeout == null)
      {
         inactivityTimeout = 30;
      }
      inactivityTimeout = inactivityTimeout * 60 * 1000;
      inactivityTimeout = inactivityTimeout <= 0 ? 3 * 60 * 1000 : inactivityTimeout;
      long now = System.currentTimeMillis();

      return now - lastAccess > inactivityTimeout;
   }

   /**
    * Synchronized on the class together with addStartCount, so the spin in startWorkerThreads sees
    * increments made by other threads.
    */
   public synchronized static int getStartedCount()
   {
   	return startCount;
   }

   public synchronized static void addStartCount()
   {
   	startCount++;
   }

   /**
    * <p>
    * Stops the socket servers, the subscription check, the web client and
    * the processing engine.
    * </p>
    */
   public void stopWorkerThreads()
   {
   	// Each component is asked to stop without waiting. The null checks let this run before start
   	// or after a failed start. The statuses move to Stopping and then straight to Stopped, so they
   	// reflect the requests rather than completion.
   	setStatusSocketServer("Stopping");
      if (socketServer != null)
      {
         socketServer.requestStop();
      }
   	if (udpSocketServer != null)
   	{
   		udpSocketServer.requestStop();
   	}

      clearApiSessionMap();
      stopSubscriptionCheckThread();
      stopWebClient();

   	setStatusModules("Stopping");
   	setStatusDatabase("Stopping");
   	if (processingEngine != null)
   	{
   		processingEngine.requestShutDown();
   	}

   	setStatusModules(STATUS_STOPPED);
   	setStatusDatabase(STATUS_STOPPED);
   }

   /*******************************************
    * Property Change Listener methods
    *******************************************/
   public void addPropertyChangeListener(PropertyChangeListener l)
   {
   	propertyChangeSupport.addPropertyChangeListener(l);
   }

   /**
    * PropertyChangeSupport skips the event when old and new are equal and non-null, so repeating a
    * status fires nothing.
    */
   public void setStatusDatabase(String statusDatabase)
   {
   	String oldStatusDatabase = this.statusDatabase;
   	this.statusDatabase = statusDatabase;
   	propertyChangeSupport.firePropertyChange("statusDatabase", oldStatusDatabase, statusDatabase);
   }

   /**
    * True in console mode, or whenever no display is available, whatever the mode.
    */
   public boolean isTextOnly()
   {
      return "console".equalsIgnoreCase(uiMode) || GraphicsEnvironment.isHeadless();
   }

   public void setStatusModules(String statusModules)
   {
   	String oldStatusModules = this.statusModules;
   	this.statusModules = statusModules;
   	propertyChangeSupport.firePropertyChange("statusModules", oldStatusModules, statusModules);
   }

   /**
    * Setting STATUS_STOPPED also clears the started flag, whose event fires before this one.
    */
   public void setStatusSocketServer(String statusSocketServer)
   {
   	String oldStatusSocketServer = this.statusSocketServer;
   	this.statusSocketServer = statusSocketServer;
   	if (statusSocketServer.equals(STATUS_STOPPED))
   	{
   		setStarted(false);
   	}
   	propertyChangeSupport.firePropertyChange("statusSocketServer", oldStatusSocketServer, statusSocketServer);
   }

   /**
    * Must be set before start(): the socket server, the connection view, notifications and login
    * checks all read it.
    */
   public void setSourceList(SourceList list)
   {
   	sources = list;
   }

   public void firePropertySourcesChange()
   {
   	sources.firePropertySourcesChange();
   }

   /**
    * The license is checked before the login count, and either check may throw FBException.
    */
   public void checkLoginLimit() throws FBException
   {
   	sources.checkLicenseKey();
   	sources.checkLoginLimit();
   }

   public boolean isStarted()
   {
   	return started;
   }

   /**
    * Fires PROPERTY_STARTED only when the value actually changes.
    */
   public void setStarted(boolean started)
   {
   	boolean oldStarted = this.started;
   	this.started = started;
   	propertyChangeSupport.firePropertyChange(PROPERTY_STARTED, oldStarted, started);
   }

   /**
    * Lets start() run on another thread; an FbiException is logged rather than thrown.
    */
   @Override
   public void run()
   {
      try
      {
         start();
      }
      catch (FbiException e)
      {
         FBLogger.error(e.getMessage(), e);
      }
   }

   /**
    * <p>
    * When the engine reports any info to display the event is forwarded to the
    * engines property change listeners.
    * </p>
    */
   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      // Renames "sources" events to PROPERTY_CONNECTIONS so listeners see one name for connection
      // changes; all other events pass through unchanged.
      if (evt.getPropertyName().equals("sources"))
      {
         propertyChangeSupport.firePropertyChange("connections", evt.getOldValue(), evt.getNewValue());
      }
      else
      {
         propertyChangeSupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
      }
   }

   /**
    * Returns a view both XML and iApp connections.
    * @return a list of XML and iApp connections
    */
   public List<SourceProxy> getConnectionsView()
   {
      // Builds a new list on each call. Only XML-type socket sources are kept, and each API
      // session gets a new ApiSessionSourceProxy wrapper, so changes to the list affect neither
      // the sources nor the session map.
      List<SourceProxy> proxyList = new ArrayList<>();
      for (SourceProxy proxy : sources.getAllSourcesView())
      {
         if (proxy.getConnectionType() == SourceProxy.ResponseType.XML)
         {
            proxyList.add(proxy);
         }
      }
      for (ApiSession apiSession : getApiSessionMap().values())
      {
         proxyList.add(new ApiSessionSourceProxy(apiSession));
      }
      return proxyList;
   }

   public String getVersionStamp()
   {
      // Computed once and cached in the shared static field; an empty stamp is recomputed on the
      // next call.
      if (Util.isEmpty(versionStamp))
      {
         versionStamp = new Versioning().getInstalledVersion();
      }
      return versionStamp;
   }

   public boolean isLocked()
   {
      return locked;
   }

   public String getCompany()
   {
      // Combines the company.name system property with the database name, so an unset company name
      // appears as the text "null".
      return System.getProperty("company.name") + " (" + getDatabase() + ")";
   }

   public String getDatabase()
   {
      return ServerProperties.getProperty(PropertyConst.DB_NAME);
   }

   public String getDatabaseHost()
   {
      // Formats the result as host:port -uuser, for example "db1:3306 -ureader".
      return ServerProperties.getProperty(PropertyConst.DB_HOST) + ":" + ServerProperties.getProperty(PropertyConst.DB_PORT) + " -u" + ServerProperties.getProperty(PropertyConst.DB_USERNAME);
   }

   /**
    * locked becomes true when the lock could not be taken, so a second process finds isLocked()
    * true.
    */
   public void lock()
   {
      LockMutex eveLock = new LockMutex(LOCK_FILE);
      locked = !eveLock.lock();
   }

   /**
    * Shutdown hook for console mode: it removes the UI_MODE value that main saved and saves the
    * properties, so the next launch reads its mode afresh.
    */
   private static class ResetUIModePropertyHook implements Runnable
   {
      public void run()
      {
         if (!Util.isEmpty(ServerProperties.getProperty(PropertyConst.UI_MODE)))
         {
            ServerProperties.removeProperty(PropertyConst.UI_MODE.getName());
            ServerProperties.saveProperties();
         }
      }
   }

   public void setInQueue(OrderedEventQueue inQueue)
   {
      inBox = inQueue;
   }
}
