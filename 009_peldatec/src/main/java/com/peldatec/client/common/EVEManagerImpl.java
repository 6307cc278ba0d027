/*
 * Keeps a single socket connection from a desktop client to a server and routes the
 * length-prefixed XML events that travel over it. connect opens the socket, sends a registration
 * event and gives the reply to handleEvent. On success, loginSuccess loads system properties and
 * starts a reader thread that runs run(). That thread reads each incoming message and either wakes
 * a caller blocked in sendAndWait (matched against waitLocation) or offers it in turn to the data
 * cache, the object repository, the built-in moduleCommander handlers, a registered EVEventHandler
 * and the client callback. Writes are serialized on sendLock, while the wait/notify handoff
 * between run and sendAndWait goes through lock and the single waitEvent slot. The class also
 * opens and closes JavaPOS cash drawer and line display devices, using logical names taken from
 * the JPOS registry.
 */
package com.peldatec.client.common;

import com.peldatec.client.repository.FBDataCache;
import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.client.repository.ObjectRepository;
import com.peldatec.client.repository.ObjectSource;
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
import com.peldatec.util.KeyConst;
import com.peldatec.util.StatusMessage;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.FBSchedule;
import com.dortevia.gui.exception.DlgExceptionMain;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.UtilResourceBundle;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import jpos.CashDrawer;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is the connection between the client and server.  The class has
 * two basic functions: communication and event handling.<BR><BR>
 *
 * Communication:<BR>
 * There are several methods for sending events and receiving replies.
 * Each method is associated with one form of communication and in
 * most cases, one of the other methods must be used in order to prevent
 * any undefined behavior on the server.<BR>
 * <p/>
 * Event Handling:<BR>
 * When a class is interested in receiving events for a specific module
 * it needs to implement the EVEventHandler interface and register as
 * an EVEventHandler via the registerEventHandler method.  That instance
 * will be added to the eventHandlers HashMap with it's handlerName as
 * the KEY.  The receiver uses it's handler name as the EVEvent target
 * module name.  The class must be careful to remove it's name as an
 * active handler when it is no longer active or when it dies, else the
 * class will sticky leave itself in memory and fill the HashMap with
 * useless keys and data.<BR><BR>
 */
public class EVEManagerImpl implements EVEManager {
	
	/**
	 * Reply timeout in milliseconds, set once by the static block. It is the socket read timeout,
	 * the default wait in sendAndWait, and the bound on polling in waitForReply(String).
	 */
	public static int DEFAULT_WAIT_REPLY;
    private final static transient Logger LOGGER = FBLogger.getLogger(EVEManagerImpl.class);

    /**
     * Fallbacks returned by getServerAddress and getServerPort while no address is set or the port
     * is 0, which is the state disconnect leaves behind.
     */
    private final static String DEFAULT_ADDRESS = "localhost";
    private final static int DEFAULT_PORT = 2002;
    /**
     * socketConnect retries only on SocketException, so this caps repeated refused connections,
     * not timeouts or unknown hosts.
     */
    private final static int MAX_CONNECT_ATTEMPTS = 3;

    /**
     * Client-side callback for dialogs, login and status. The no-argument constructor leaves it
     * null, and the UI steps here check it for null before use so the manager can run without a
     * GUI.
     */
    protected EVEManagerClient emc;
    protected StatusMessage statusMessage;
    /**
     * Keyed by handler name. registerEventHandler keeps keys unique, and handlerHandleEvent looks
     * up the key equal to an event's destination module.
     */
    private Map<String, EVEventHandler> eventHandlers = new HashMap<String, EVEventHandler>(); //Event Handling

    /**
     * True while a disconnect is under way or after requestDisconnect. It makes isConnected false
     * and lets waitForReply return null quietly on read errors instead of reporting a lost
     * connection. socketConnect clears it when a new socket opens.
     */
    private boolean disconnecting;
    private String sourceName;
    private String sourceType = "Unknown";
    private String destName;
    private EventLocation sourceLocation;
    private EventLocation destLocation;
    /**
     * Checked only in connect: 20 selects the attemptWebRegistration handler, and any other value
     * selects attemptRegistration.
     */
    private int mode = 10;
    private boolean registered; //Registration (credentialed)
    /**
     * Source location stamped on every sendAndWait request. run treats an incoming event whose
     * destination address, module and handler all equal this location as the awaited reply.
     * connect sets it after the registration reply has been handled.
     */
    private EventLocation waitLocation; //Communication
    /**
     * sendAndWait waits on this monitor and run calls notifyAll on it once waitEvent holds a
     * reply.
     */
    private final Object lock = new Object(); //Communication
    private final Object sendLock = new Object(); // keeps each written message whole on the output stream
    /**
     * Single slot that hands one reply from the reader thread to sendAndWait. The synchronized
     * sendAndWait keeps it to one waiting request at a time.
     */
    private EVEvent waitEvent; //Communication
    private String message;
    /**
     * Created with this manager so it can issue its own requests; handleEvent offers it incoming
     * events once registered.
     */
    private ObjectRepository repository = new ObjectRepository(this);
    private FBDataCache cacheFBData;	
    private HashMap modules;
    private CashDrawer cashDrawer; //POS System
    private String cashDrawerName = ""; //POS System
    private LineDisplay lineDisplay; //POS System
    private String lineDisplayName = ""; //POS System
    private java.net.Socket engineSocket; //Communication
    private DataInputStream in; //Communication
    private DataOutputStream out; //Communication
    private EventParser parser = new EventParser(); //Communication
    private EventEncoder encode = new EventEncoder(); //Communication
    private String serverName;
    private String serverAddress;
    private int serverPort;
    private UserCredentials userCredentials;
    /**
     * Mirrored to the client through setConnectionStatus. run treats a null read while this equals
     * 3 as a lost server, and waitForReply, disconnect and failed sends set it to 3.
     */
    private int connectionState = 3;
    /**
     * When false, loginSuccess starts no reader thread, so nothing calls run and sendAndWait
     * replies are never delivered through lock.
     */
    protected boolean useMessageHandling = true; //start the reader thread after login
    private boolean initialSetup;
    private UtilResourceBundle bundle;
    private Versioning clientVersion;

    /**
     * sendAndWait compares the current thread's name with this thread's name and refuses to block
     * on the thread that would have to deliver the reply.
     */
    private Thread readerThread;

    // a reference to the app frame or "main frame"
    private Frame frame;
    
	protected String clientType = "Fishbowl Client";

    static {
        // The "timeout" client property is parsed as milliseconds. When it is absent the default
        // is 3600000, one hour. A non-numeric value makes Integer.parseInt throw during class
        // initialization.
        final String str = ClientProperties.getProperty("timeout");
        if (str == null) {
            DEFAULT_WAIT_REPLY = 3600000;
        } else {
            DEFAULT_WAIT_REPLY = Integer.parseInt(str);
        }
    }

    public EVEManagerImpl() {
        // No client callback: dialogs, login prompts and status updates are skipped wherever emc
        // is checked.
        this(null);
    }

    public EVEManagerImpl(EVEManagerClient emc) {
        // emc is assigned before init so that a subclass's init override can already see the
        // callback.
        this.emc = emc;
        init();
    }
    
    @Override
    public void setClientType(String clientType) {
    	this.clientType = clientType;
    }

    /**
     * Protected so subclasses can replace the setup. It builds the data cache around this manager
     * and reads the event encoding type from client properties before any send encodes an event.
     */
    protected void init() {
    	initialSetup = false;
        cacheFBData = new FBDataCacheImpl(this);           
        encode.setEncodingType(ClientProperties.getProperty(PropertyConst.EVENT_ENCODE));
        bundle = new UtilResourceBundle();
        clientVersion = new Versioning();
    }

    @Override
    public void resetCacheFBData() {
    	// Only init creates a cache, and handleEvent calls cacheFBData.handleEvent whenever
    	// registered, so the cache must be set again before registered events arrive.
    	cacheFBData = null;
    }

    /**
     * A seperate thread that will listen for replies from the server and will
     * process them if received.  If no reply was received, it will wait
     * again for a reply.
     * <p/>
     * NOTE: This server reply handling cannot rely upon a particular line
     * of code returning, 'send' ater 'sendAndWait' in this thread.  The server
     * reply must be handled and the code be ready for the next call before
     * the code receives notification of any new incoming communication.  This
     * is an aid in making sure that new incoming communication does not start
     * until the display is ready to handle it.
     */
    @Override
	public void run() {
        // Reader loop started by loginSuccess. It exits only when engineSocket is null at the top
        // of a pass, which disconnect arranges. Each pass blocks in waitForReply until a message,
        // a read timeout or an error.
        while(true) {
            try {
                if(engineSocket == null) {
                    return;
                }
                EVEvent incoming = waitForReply();
                if(incoming != null) {
                    EventLocation dest = incoming.getDestination();
                    // Reply detection needs address, module and handler to all equal waitLocation.
                    // sendAndWait put waitLocation on the outgoing source, so the server's reply
                    // is addressed back to it.
                    boolean isDestination = waitLocation.getPrimaryAddress().equals(dest.getPrimaryAddress());
                    if(isDestination && waitLocation.getModule().equals(dest.getModule()) && waitLocation.getHandler().equals(dest.getHandler())) {
                        // waitEvent is written before notifyAll, and sendAndWait holds lock from
                        // send until wait, so a reply cannot be announced before the waiter is
                        // waiting.
                        waitEvent = incoming;
                        synchronized(lock) {
                            lock.notifyAll(); //release any send()s waiting
                        }
                    } else if(!(
                               handleEvent(incoming)
                                         ||
                               handlerHandleEvent(incoming)
                            ) && emc != null && isRegistered() && incoming.getDestination().containsAddress(sourceLocation.getPrimaryAddress())) {
                        // Reached only when neither handleEvent nor a registered handler consumed
                        // the event, the client callback exists, the login is registered and the
                        // destination includes this client's own address.
                        emc.handleEvent(incoming);
                    }
                } else if(connectionState == 3) { //server down
                    LOGGER.log(Level.INFO,"The connection with the server has been lost.  Please log in again");
                    setRegistered(false);
                    // disconnect nulls engineSocket, so the next pass of the loop returns and the
                    // thread ends.
                    disconnect();
                }
            } catch (Throwable t) {
                //Log this, but don't break
                LOGGER.log(Level.ERROR,t.getMessage(),t);
            }
        }
    }

    /**
     * These are all events coming from the server.  The client does NOT
     * send events to itself, unless specified otherwise (unless clients
     * are registered as event handlers and another client knows about them)
     */
    @Override
	public boolean handleEvent(EVEvent event) {
        // Returns true when some part of this class consumed the event. The cache and then the
        // repository get the first chance, and only while registered. After that only events
        // addressed to the moduleCommander module are handled here, and before registration the
        // only one accepted is verifyRegistration.
        if(isRegistered() && cacheFBData.handleEvent(event)) {
            //do nothing
        } else if(isRegistered() && repository.handleEvent(event)) {
            //these are objectRepository requests
        } else {
            String destMod = event.getDestination().getModule();
            if(destMod == null) {
                return false;
            } 
            else if(!destMod.equals("moduleCommander")) {
                return false;
            }
            String handler = event.getDestination().getHandler();
            if(!isRegistered()) {
                if(handler.equals("verifyRegistration")) {
                    //These are mutually exclusive of all other incoming communication
                    LOGGER.log(Level.INFO,"Validating successful login...");
                    // The server's REGISTER_SUCCESSFUL flag alone decides the registered state.
                    // Every later step in this branch depends on it.
                    setRegistered(event.getBoolean(KeyConst.REGISTER_SUCCESSFUL));
                    if(isRegistered()) {
                        // A non-empty result means the plugin sets differ. The user is offered an
                        // update and the connection is dropped instead of completing the login.
                        List<Object[]> pluginUpdateList = checkForConflicts(event);
                        if(Util.isEmpty(pluginUpdateList)) {
                            loginSuccess(event);
                        } else {
                            requestUpdate(true);
                            requestDisconnect();
                            // requestDisconnect leaves disconnecting true, so if this read fails
                            // because the socket is already closed, waitForReply returns null
                            // without reporting a lost connection.
                            waitForReply();//the acknowledgement has to come from somewhere
                            disconnect();
                        }
                    } else {
                        // A missing UPGRADE flag, with no forced update, is treated as an ordinary
                        // login failure. Traced cases: forced update goes to requestUpdate(false);
                        // a flag of false, or running on the server, shows a manual-update dialog;
                        // a flag of true on a client-only install goes to requestUpdate(false).
                        Boolean canUpgrade = (Boolean)event.getBooleanValue(KeyConst.UPGRADE);
                        // An environment variable set to exactly "true" forces the update path.
                        // Because the check at 275 short-circuits on it, a null canUpgrade is then
                        // never unboxed.
                        boolean forceUpdate = "true".equals(System.getenv("FishbowlAlwaysUpdate"));
                        if(canUpgrade == null && !forceUpdate) {
                            loginFailure(event);
                        } else if(emc != null) {
                            if(!forceUpdate && (isOnServer() || !canUpgrade)) {
                                String message = bundle.getString("EveManagerImpl.not.client.only.install.no.auto.update");
                                if(!canUpgrade) {
                                    message = bundle.getString("EveManagerImpl.needs.manual.update");
                                }
                                UtilGui.showMessageDialog(message, bundle.getString("EveManagerImpl.update.needed"), JOptionPane.ERROR_MESSAGE);
                            } else {
                                requestUpdate(false);
                            }
                            requestDisconnect();
                            waitForReply();//the acknowledgement has to come from somewhere
                            disconnect();
                        }
                    }
                } else {
                    return false;
                }
            } else if(handler.equals("getSystemProperties")) {
                populateSystemProperties(event);
            } else if(handler.equals("message")) {
                handleServerMessage(event);
            } else if(handler.equals("notify")) {
                handleNotification(event);
            } else if(handler.equals("updateSchedule")) {
                List<FBSchedule> scheduleList = event.getList(KeyConst.SCHEDULE_LIST, FBSchedule.class);
                List<FBSchedule> queueList = event.getList(KeyConst.SCHEDULE_QUEUE, FBSchedule.class);
                RunningScheduledTask runningTask = event.getObject(KeyConst.SCHEDULE_RUNNING_TASK, RunningScheduledTask.class);
                // The schedule module is found under the key "Schedule" in the modules map that
                // the client supplied through setModules.
                CModule scheduleModule = (CModule) getModules().get("Schedule");
                scheduleModule.refreshSchedules(scheduleList, queueList, runningTask);
            } else if(handler.equals("unregister")) {
                handleDisconnect(event);
            } else if(handler.equals(KeyConst.MODULE_CHANGED.getString())) {
                handleModuleChanged(event);
            } else if(handler.equals("OpenModule")) {
                handleOpenModule(event);
            } else if(event.getMessageType() == 105) {
                //accepted without further action
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks to see if the server is sending different plugins than this client is
     * aware of, which either adds or removes functionality.
     *
     * @param event the EVEvent from the server with the plguin names on it.
     * @return a list holding the first plugin found on only one side, empty if there is no difference.
     */
    private List<Object[]> checkForConflicts(EVEvent event) {
        // Only a GUI client that is not installed beside the server compares plugins. Otherwise
        // the result is an empty list and login continues.
        if(emc != null && !isOnServer()) {
            final List<String> serverPluginList = event.getList(KeyConst.PLUGIN_LIST, String.class);
            final List<String> clientPluginList = new ArrayList<String>();
            final String rootDir = ".." + File.separator + ".." + File.separator;
            // The plugins folder is resolved two directories above the working directory, and each
            // entry's file name counts as a client plugin.
            final File pluginsDir = new File(rootDir + "plugins");
            if(pluginsDir.exists() && pluginsDir.isDirectory()) {
                for(final File file : pluginsDir.listFiles()) {
                    clientPluginList.add(file.getName());
                }
            }
            final List<Object[]> conflicts = new ArrayList<Object[]>();
            // Returns at the first difference, so the list holds at most one entry. Example:
            // server [A, B] and client [A] give [[B, null, null]]; server [A] and client [A, C]
            // give [[C, null, null]].
            for(final String serverPluginName : serverPluginList) {
                if(!clientPluginList.contains(serverPluginName)) {
                    conflicts.add(new Object[] {serverPluginName,null,null});
                    return conflicts;
                }
            }
            for(final String clientPluginName : clientPluginList) {
                if(!serverPluginList.contains(clientPluginName)) {
                    conflicts.add(new Object[] {clientPluginName,null,null});
                    return conflicts;
                }
            }
            return conflicts;
        }
        return new ArrayList<Object[]>();
    }

    /**
     * Perform the actual call to refresh a module.
     *
     * @param event the EVEvent on the Socket to refresh
     */
    private void handleModuleChanged(final EVEvent event) {
        final String moduleName = (String)event.getString(KeyConst.MODULE_NAME);
        final int objectId = (Integer)event.getInt(KeyConst.ID);
        final String clientIpAddress = event.getString(KeyConst.ADDRESS);

        // True only when the event carries an address equal to this client's primary address. A
        // missing address gives false. The value is passed to moduleChanged.
        final boolean isSameIPAddress = (clientIpAddress != null) ? clientIpAddress.equals(this.getSourceLocation().getPrimaryAddress()) : false;

        for (Object o : this.getModules().values()) {
            final CModule module = (CModule) o;
            if (module.getModuleName().equals(moduleName)) {
                // The module runs on its own thread so the reader thread is not held up. A call to
                // sendAndWait from that work is therefore allowed, whereas the reader thread
                // itself would be refused.
                Thread gotoWork = new Thread("EVEManagerImpl-module_changed") {

                    @Override
                    public void run() {
                        module.moduleChanged(objectId, isSameIPAddress);
                    }
                };
                gotoWork.start();
                // Only the first module whose name matches is notified.
                break;
            }
        }
    }

    /**
     * Opens the named module with the event's action and parameter map. Like handleModuleChanged,
     * it uses a separate thread and only the first module whose name matches.
     */
    private void handleOpenModule(final EVEvent event) {
        final String moduleName = (String)event.getString(KeyConst.MODULE_NAME);
        final String action = (String)event.get("action");
        final HashMap params = (HashMap)event.getObject("parameters");

        for (Object o : this.getModules().values()) {
            final CModule module = (CModule) o;
            if (module.getModuleName().equals(moduleName)) {
                Thread gotoWork = new Thread("EVEManagerImpl-gotowork-2") {

                    @Override
                    public void run() {
                        module.showModule(module.getModuleName(), action, params);
                    }
                };
                gotoWork.start();
                break;
            }
        }
    }

    private void handleDisconnect(EVEvent event) {
        // Ignored while a disconnect is already under way, so repeated unregister events show a
        // single message.
        if(!disconnecting) {
            String message = event.getString(KeyConst.MESSAGE);
            if(message == null) {
                message = bundle.getString("EveManagerImpl.handleEvent.serverLogYouOut");
            } else {
                message = bundle.getString("EveManagerImpl.handleEvent.serverMessage2", message);
            }
            setMessage(message);
            if(emc != null) {
                // Set before the dialog so that further unregister events arriving meanwhile are
                // skipped. Logout then runs on its own thread instead of the reader thread.
                disconnecting = true;
                emc.showMessage(message, bundle.getString("EveManagerImpl.handleEvent.logout"), JOptionPane.INFORMATION_MESSAGE);
                Thread t = new Thread(new Runnable() {
                    @Override
					public void run() {
                        emc.logout();
                    }
                }, "Auto-Logout Thread");
                t.start();
            } else {
                // Without a client callback there is no logout flow, so the connection is torn
                // down directly.
                setRegistered(false);
                disconnect();
            }
        }
    }
    
    /**
     * Update the local system properties with ones from the server.
     * 
     * @param event the Event with the system properties set on it.
     */
    private void populateSystemProperties(final EVEvent event) {
    	final Map<String, String> systemPropertyMap = event.getMap("propertyList", String.class, String.class);
    	if(systemPropertyMap == null) {
    		LOGGER.log(Level.DEBUG,"The System Properties map was null.");
    		return;
    	}
    	// Named properties are removed before the map is applied. A name in both the list and the
    	// map therefore ends with the map's value, and one only in the list is left unset.
    	final List<String> systemPropertyNameList = event.getList("propertyNameList", String.class);
    	if(systemPropertyNameList != null) {
    		for(final String propertyName : systemPropertyNameList) {
    			System.getProperties().remove(propertyName);
    		}
    	}
		for(final Map.Entry<String, String> entry : systemPropertyMap.entrySet()) {
			// Entries with a null key or value are skipped, since System.setProperty does not
			// accept nulls.
			if(entry.getKey() != null && entry.getValue() != null) {
				System.setProperty(entry.getKey(), entry.getValue());
			}
		}
		// Date formatters are rebuilt after the property change so they are set up again from the
		// new values.
		Util.setupDateFormatters();
    }

    private void loginSuccess(EVEvent event) {
        userCredentials.setUserID((Integer)event.getInt("userid"));
        LOGGER.log(Level.INFO,"Logged in with UserID: " + userCredentials.getUserID());
        if (event.contains(KeyConst.MODULE_ACCESS)) { 
            List<String> moduleAccess = event.getList(KeyConst.MODULE_ACCESS, String.class);
            userCredentials.setAccessRights(moduleAccess);
        }
        if (event.contains(KeyConst.SUBSCRIPTION_ACTIVE)) {
            userCredentials.setSubscriptionActive((Boolean) event.getBoolean(KeyConst.SUBSCRIPTION_ACTIVE));
        }
        // The database name becomes a JVM system property, with "UnknownEM" when the server sent
        // none.
        String dbName = event.contains(KeyConst.DB_NAME) ? (String)event.getString(KeyConst.DB_NAME) : "UnknownEM";
        System.setProperty(KeyConst.DB_NAME.toString(), dbName);
        // From here on the server-assigned connection name is this client's address in every
        // source location built by getSourceLocation.
        setSourceLocation((String)event.getString(KeyConst.CONNECTION_NAME));
        // onConnect sends and reads its reply on the current thread before the reader thread
        // exists, so waitForReply(String) is the only reader of the stream at that moment.
        if(onConnect()) { //After a login, the system properties are loaded from the server
        	if (useMessageHandling) {
        		readerThread = new Thread(this,"EVEManagerImpl-readerThread");
        		readerThread.start();
			}
        } else {
            LOGGER.log(Level.INFO,"showing an error message (hopefully)");
            setMessage("Error getting system properties");
            if(emc != null) {
                emc.showMessage(getMessage(), "Login failure", JOptionPane.ERROR_MESSAGE);
            }
        }
        // Status 1 is set whether or not the system properties loaded.
        setConnectionStatus(1);
    }

	private void handleServerMessage(EVEvent event) {
		final String message = event.getString(KeyConst.MESSAGE);
		// Only an exact match gets a live countdown, for example "The server will shutdown in 5
		// minutes." gives 5. Any other text goes to a plain message dialog.
		final Matcher shutdownMessagePattern = message == null ? null
				: Pattern.compile("^The server will shutdown in (\\d+) minutes\\.$").matcher(message);
		if (shutdownMessagePattern != null && shutdownMessagePattern.matches()) {
			showShutdownCountdown(Integer.parseInt(shutdownMessagePattern.group(1)));
		} else {
			String message2;
			if (message == null) {
				message2 = bundle.getString("EveManagerImpl.handleEvent.serverLogYouOut");
			} else if (event.contains(KeyConst.NAME)) {
				String username = (String) event.getString(KeyConst.NAME);
				message2 = username + " sent you the following message:\n" + message;
			} else if (message.contains(":")) {
				String[] msgParts = message.split(":", 2);
				message2 = msgParts[0] + " sent you the following message:\n" + msgParts[1];
			} else {
				message2 = bundle.getString("EveManagerImpl.handleEvent.serverMessage", message);
			}
			setMessage(message2);
			if(emc != null) {
				emc.showMessage(message2, bundle.getString("EveManagerImpl.handleEvent.serverMessageTitle"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * add notification to be printed
	 * @param event a notify event for the client to handle
	 */
	private void handleNotification(EVEvent event) {
		Notification notification = event.getObject(KeyConst.NOTIFICATION, Notification.class);
		if (emc != null) {
			emc.addNotification(notification);
		}
	}

	/**
	 * Shows the server's message or a default, then tears the connection down. The extra read
	 * consumes a final message, and disconnecting is already true so a failed read stays silent.
	 */
	private void loginFailure(EVEvent event) {		
		LOGGER.log(Level.WARN, "Login failure.");
		String message = event.getString(KeyConst.MESSAGE);
		if(message == null) {
			message = bundle.getString("EveManagerImpl.handleEvent.unableToLogIn");
		}
		setMessage(message);
		if(emc != null) {
			emc.showMessage(message, bundle.getString("EveManagerImpl.handleEvent.unableToLogInTitle"), JOptionPane.ERROR_MESSAGE);
		}
		requestDisconnect();
		waitForReply();  //the acknowledgement has to come from somewhere
		setRegistered(false);
		disconnect();
	}

    /**
     * Called when a version mismatch is found.  Asks the user whether to
     * update and, if confirmed, kicks off the update process.
     */
    private void requestUpdate(boolean forPlugins) {
    	// forPlugins only picks the prompt text. Both cases fetch the same update file list from
    	// the server.
    	final String updateMessage;
    	if(forPlugins) {
    		updateMessage = bundle.getString("EveManagerImpl.serverNewPlugins");
    	} else {
    		updateMessage = bundle.getString("EveManagerImpl.serverIsADifferentVersion");
    	}
        int confirmOption = UtilGui.showConfirmDialog(updateMessage, bundle.getString("EveManagerImpl.update"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
        // On yes the request is sent and its reply read directly with waitForReply(String), which
        // works because this runs during login before any reader thread exists. An exception reply
        // shows an error; otherwise the file list is handed to ClientUpdate with the client type.
        if(confirmOption == JOptionPane.YES_OPTION) {
            EVEvent request = new EVEventImpl(getSourceLocation("moduleCommander", "requestUpdateList"), getDestLocation("moduleCommander", "requestUpdateList"), 105, 1);
            request.add(KeyConst.CLIENT_TYPE, clientType);
            send(request);
            EVEvent reply = waitForReply("requestUpdateList");
            if(reply.isMessageException()) {
                UtilGui.showMessageDialog(reply.getString("errorMessage"), bundle.getString("EveManagerImpl.update.failed"), JOptionPane.ERROR_MESSAGE);
            } else {
                List<String> files = reply.getList("requestUpdateList", String.class);
                ClientUpdate clientUpdate = new ClientUpdate(emc.getRootFrame(), this, files, clientType);
                clientUpdate.update();
            }
        }
    }

    /**
     * Display a message with a timematic updating every second, indicating the amount
     * of time left before the server will shutdown.
     *
     * @param minutesToShutdown the amount of time, in minutes, till server shutdown.
     */
    private void showShutdownCountdown(final int minutesToShutdown) {
        // Example: with 5 minutes the deadline is now + 300000 ms. When 125000 ms remain the label
        // shows 125000/1000/60 = 2 and 125 % 60 = 5, that is "2:05".
        final long shutdownTime = new Date().getTime() + minutesToShutdown * 60 * 1000;
        // The bundle message wraps the countdown pattern, and the %d:%02d placeholders are then
        // filled by String.format on each tick.
        final String format = bundle.getString("EveManagerImpl.handleEvent.serverMessage", new Object[] { "The Server will shutdown in %d:%02d minutes." });
        final JLabel timerMessage = new JLabel(String.format(format, minutesToShutdown, 0));
        // A Swing Timer fires every second on the event dispatch thread, where it can update the
        // label. It stops itself once the deadline passes, after showing 0:00.
        final Timer timer = new Timer(1000, null);
        final ActionListener timerEvent = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final long currentTime = new Date().getTime();
                if (currentTime <= shutdownTime) {
                    timerMessage.setText(String.format(format, (shutdownTime - currentTime) / 1000 / 60, (shutdownTime - currentTime) / 1000 % 60));
                } else {
                    timerMessage.setText(String.format(format, 0, 0));
                    timer.stop();
                }
            }
        };
        timer.addActionListener(timerEvent);
        timer.start();
        setMessage(timerMessage.toString());
        if (emc != null) {
            emc.showMessage(timerMessage, bundle.getString("EveManagerImpl.handleEvent.serverMessageTitle"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Is this instance running on the server.
     *
     * @return boolean flag indicating client or server.
     */
    private boolean isOnServer() {
        // Treated as running on the server when a "server" entry exists two directories above the
        // working directory.
        final String serverPath = ".." + File.separator + ".." + File.separator + "server";
        final File serverFile = new File(serverPath);
        return serverFile.exists();

    }

    @Override
	public boolean connect(final String serverName, String address, int port, UserCredentials userCredentials) {
        // Stores the target and credentials, then runs the full connect(true) flow, which returns
        // early if already connected.
        setServerName(serverName);
        setServerAddress(address);
        setServerPort(port);
        setUserCredentials(userCredentials);
        return connect(true);
    }

    @Override
	public String getCompanyName(final String serverName, String address, int port) {
        // Makes a one-off connection: open, ask for the company name, read the reply directly,
        // then disconnect. Any failure gives "". Since disconnect clears the address, port and
        // credentials, the caller must supply the target again before connecting.
        setServerName(serverName);
        setServerAddress(address);
        setServerPort(port);
        setConnectionStatus(2);
        engineSocket = socketConnect(getServerAddress(), getServerPort());
        if(engineSocket == null) {
            disconnect();
            return "";
        }
        try {
            engineSocket.setSoTimeout(DEFAULT_WAIT_REPLY);
            in = new DataInputStream(engineSocket.getInputStream());
            out = new DataOutputStream(engineSocket.getOutputStream());
        } catch (Exception e) {
            LOGGER.log(Level.ERROR,"connect caught an exception" +e.getMessage(),e);
            in = null;
            out = null;
            return "";
        }
        setDestLocation(getServerName());
        setSourceLocation(getSourceName());
        final EVEvent event = new EVEventImpl(getSourceLocation("moduleCommander", "requestCompanyName"), getDestLocation("moduleCommander", "requestCompanyName"), 105, 1);
        event.add(KeyConst.CLIENT_TYPE, clientType);
        send(event);
        final EVEvent reply =  waitForReply("requestCompanyName");
        String companyName = "";
        if(reply != null && reply.contains(KeyConst.MESSAGE)) {
            companyName = reply.getString(KeyConst.MESSAGE);
        }
        disconnect();
        return companyName;
    }

    @Override
    public boolean connect(final String serverName, String address, int port) {
        setServerName(serverName);
        setServerAddress(address);
        setServerPort(port);
        return connect(true);
    }

    @Override
	public boolean isConnected() {
        // A socket alone is not enough: while disconnecting is set, sends are refused.
        return engineSocket != null && !disconnecting;
    }

    /**
     * @param autoLogin Whether we're entering a timed auto-connect mode
     * @return true on success, or false otherwise
     */
    @Override
	public boolean connect(boolean autoLogin) {
        // Returns true at once if already connected. A GUI client with no source name hands the
        // whole login to the client's login dialog and returns its result. After a disconnect,
        // which clears the source name, that is the path taken.
        if(isConnected()) {
            return true;
        }
        // Device logical names are refreshed from the JPOS registry on each new connection
        // attempt.
        initJPOS();
        if(emc != null && Util.isEmpty(getSourceName())) {
            return emc.showLogin(this, autoLogin);
        }
        setConnectionStatus(2);
        engineSocket = socketConnect(getServerAddress(), getServerPort());
        if(engineSocket == null) {
            disconnect();
            String phoneNumber;
            // The unable-to-connect message includes a support contact chosen by the DB_COUNTRY
            // property: "AU" in any case selects one bundle entry, any other value the other.
            if ("AU".equalsIgnoreCase(ClientProperties.getProperty(PropertyConst.DB_COUNTRY))) {
                phoneNumber = bundle.getString("EveManagerImpl.phoneAU");
            } else {
                phoneNumber = bundle.getString("EveManagerImpl.phoneUS");
            }
            setMessage(bundle.getString("EveManagerImpl.connect.unableToConnectToDatabase", phoneNumber));
            if (emc != null) {
                emc.showMessage(getMessage(), bundle.getString("EveManagerImpl.connect.errorConnectingToServer"), JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        // A failure setting up the streams is only logged here, and the registration send that
        // follows then fails.
        try {
            engineSocket.setSoTimeout(DEFAULT_WAIT_REPLY);
            in = new DataInputStream(engineSocket.getInputStream());
            out = new DataOutputStream(engineSocket.getOutputStream());
        } catch (Exception e) {
            LOGGER.log(Level.ERROR,"connect caught an exception" +e.getMessage(),e);
            in = null;
            out = null;
        }
        LOGGER.log(Level.INFO,"Sockets Created");
        setDestLocation(getServerName());
        setSourceLocation(getSourceName());
        EVEvent event;
        switch (mode) {
        case 20:
            event = new EVEventImpl(getSourceLocation("moduleCommander", "attemptWebRegistration"), getDestLocation("moduleCommander", "attemptWebRegistration"), 105, 1); 
            break;
		default:
            event = new EVEventImpl(getSourceLocation("moduleCommander", "attemptRegistration"), getDestLocation("moduleCommander", "attemptRegistration"), 105, 1); 
			break;
		}
        // Credentials are optional here. The client type and installed version always go with the
        // registration.
        if(userCredentials != null) {
            userCredentials.addCredentialsToEvent(event);
        }
        event.add(KeyConst.CLIENT_TYPE, clientType);
        event.add(KeyConst.FB_VERSION_FULL, clientVersion.getInstalledVersion());
        send(event);
        // Read directly because no reader thread exists yet. The loop in waitForReply(String)
        // skips any message whose source handler is not verifyRegistration.
        EVEvent reply = waitForReply("verifyRegistration");
        if (reply == null) {
            setConnectionStatus(3);
            setMessage(bundle.getString("EveManagerImpl.connect.couldNotConnectToServer"));
            if(emc != null) {
                emc.showMessage(getMessage(), bundle.getString("EveManagerImpl.connect.couldNotConnectToServerTitle"), JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        // handleEvent also returns true for a failed or refused login it has already torn down, so
        // the final result comes from isRegistered.
        if (!handleEvent(reply)) {
            requestDisconnect();
            return false;
        }
        // Set after registration handling, using this class's name as module and "sendAndWait" as
        // handler. run compares against it to recognize sendAndWait replies.
        waitLocation = getSourceLocation(this.getClass().getName(), "sendAndWait");
		EVEManagerUtil.setEveManager(this);

		if (isRegistered()) {
			// Objects cached in the repository from an earlier session are purged after a
			// successful login.
			repository.purgeAll();
		}
		return isRegistered();
    }

    /**
     * Requests all system properties with a type 101 event, then passes the reply to handleEvent,
     * whose getSystemProperties branch applies them. A missing or unhandled reply requests a
     * disconnect and returns false.
     */
    private boolean onConnect() {
        EventLocation src = getSourceLocation("moduleCommander", "getSystemProperties");
        EventLocation dest = getDestLocation("Property", "getAllSysProperties");
        EVEvent event = new EVEventImpl(src, dest, 101, 1);
        send(event);
        EVEvent reply = waitForReply("getAllSysProperties");
        if(reply == null) {
            requestDisconnect();
            return false;
        }
        if(!handleEvent(reply)) {
            requestDisconnect();
            return false;
        }
        return true;
    }

    /**
     * Tries up to MAX_CONNECT_ATTEMPTS times with a 10 second connect timeout. Only
     * SocketException, such as a refused connection, is retried. A connect timeout is an
     * InterruptedIOException rather than a SocketException, so it goes to the outer catch and ends
     * the attempts with null.
     */
    private Socket socketConnect(String ipAddress, int port) {
        try {
            int i = 0;
            while (i < MAX_CONNECT_ATTEMPTS) {
                try {
                    SocketAddress sockaddr = new InetSocketAddress(ipAddress, port);
                    Socket socket = new Socket();
                    socket.connect(sockaddr, 10000);
                    // a new connection ends an earlier requested disconnect
                    disconnecting = false;
                    return socket;
                } catch (SocketException e) {
                    i += 1;
                }
            }
        } catch(IOException e) {
            LOGGER.log(Level.ERROR,"socketConnect caught an exception" + e,e);
        }
        return null;
    }

    @Override
    public void requestDisconnect() {
        disconnect();
        disconnecting = true;
        setConnectionStatus(3);
    }

    @Override
	public void disconnect() {
        closeJPOS();
        disconnecting = true;
        if (emc != null) {
            emc.disconnect();
        }
        setRegistered(false);
        setConnectionStatus(3);
        disconnecting = false;
        try {
            if(engineSocket != null) {
                engineSocket.close();
            }
        } catch(Exception e) {
            LOGGER.log(Level.ERROR,"Error closing connection:" + e, e);
        }
        engineSocket = null;
        setUserCredentials(null);
        setSourceName(null);
        setServerAddress(null);
        setServerPort(0);
        setSourceType("Unknown");
    }

    /**
     * Each device is closed independently. A JposException is logged and the field is nulled
     * anyway, so a failing device is not retried on the next close.
     */
    private void closeJPOS() {
        if(cashDrawer != null) {
            try {
                cashDrawer.close();
            } catch(jpos.JposException e) {
                LOGGER.log(Level.ERROR,e.getMessage(),e);
            }
            cashDrawer = null;
        }
        if(lineDisplay != null) {
            try {
                // The line display text is cleared before closing so no stale text stays on the
                // device.
                lineDisplay.clearText();
                lineDisplay.close();
            } catch(jpos.JposException e) {
                LOGGER.log(Level.ERROR,e.getMessage(),e);
            }
            lineDisplay = null;
        }	
    }

    /**
     * Keeps the previous logical name when the registry entry is missing or has an empty name.
     * Both names start as "", which makes the getters return null.
     */
    private void initJPOS() {
        closeJPOS();
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        JposEntry jeCD = registry.getJposEntry("CashDrawer");
        if(jeCD != null) {
            String cashDrawerName = jeCD.getLogicalName();
            if(cashDrawerName != null && cashDrawerName.length() > 0) {
                this.cashDrawerName = cashDrawerName;
            }
        }
        JposEntry jeLD = registry.getJposEntry("LineDisplay");
        if(jeLD != null) {
            String lineDisplayName = jeLD.getLogicalName();
            if(lineDisplayName != null && lineDisplayName.length() > 0)
                this.lineDisplayName = lineDisplayName;
        }
    }

    @Override
	public CashDrawer getCashDrawer() {
        // Opens and enables a new device on each call. An empty logical name or any JposException
        // gives null and leaves the field null.
        if(cashDrawerName.length() > 0) {
            try {
                cashDrawer = new CashDrawer();
                cashDrawer.open(cashDrawerName);
                cashDrawer.setDeviceEnabled(true);
            } catch(jpos.JposException e) {
                LOGGER.log(Level.ERROR,e.getMessage(),e);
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
        if(cashDrawer != null) {
            try {
                cashDrawer.close();
            } catch(jpos.JposException e) {
                LOGGER.log(Level.ERROR,e.getMessage(),e);
            }
            cashDrawer = null;
        }
    }

    @Override
	public LineDisplay getLineDisplay() {
        // Claims the display with a 1000 ms timeout, then enables and clears it. Any failing step
        // gives null.
        if(lineDisplayName.length() > 0) {
            try {
                lineDisplay = new LineDisplay();
                lineDisplay.open(lineDisplayName);
                lineDisplay.claim(1000);
                lineDisplay.setDeviceEnabled(true);
                lineDisplay.clearText();
            } catch(jpos.JposException e) {
                LOGGER.log(Level.ERROR,e.getMessage(),e);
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
        // Unlike closeJPOS, this closes the display without clearing its text first.
        if(lineDisplay != null) {
            try {
                lineDisplay.close();
            } catch(jpos.JposException e) {
                LOGGER.log(Level.ERROR,e.getMessage(),e);
            }
            lineDisplay = null;
        }
    }

    @Override
	public boolean send(EVEvent event) {
    	// Shorthand that shows a connection error dialog when the send is refused.
    	return send(event, true);
    }
    
    @Override
	public boolean send(EVEvent event, boolean showError) {
        // When not connected nothing is written. The message is set, a dialog is shown if asked
        // and a GUI exists, the state becomes 3 and false is returned.
        if(!isConnected()) {
            setMessage(bundle.getString("EveManagerImpl.connect.couldNotConnectToServer"));
            if(showError && emc != null) {
                emc.showMessage(getMessage(), bundle.getString("EveManagerImpl.connect.couldNotConnectToServerTitle"), JOptionPane.ERROR_MESSAGE);
            }

            setConnectionStatus(3);
            return false;
        }
        // The previous state is restored after the write, so status 4 is visible only while the
        // event is being encoded and written.
        int oldStatus = getConnectionState();
        setConnectionStatus(4);
        if(userCredentials != null) {
            // Each sent event carries the current credentials under "userCreds" when they are set.
            event.addObject("userCreds", userCredentials);
        }
        boolean success = false;
        try {
            String xml = encode.encodeEvent(event);
            LOGGER.log(Level.DEBUG, xml);
            // Frame format: a four-byte big-endian length from writeInt, then the bytes in the
            // encoder's charset. A 350-byte encoding is sent as the int 350 followed by 350 bytes.
            // waitForReply reads the same layout.
            byte [] bytes = xml.getBytes(encode.getEncodingType());
            int size = bytes.length;
            // The length and body are written under one lock so that messages sent from several
            // threads cannot interleave.
            synchronized (sendLock) {
                out.writeInt(size);
                out.write(bytes);
                out.flush();
            }
            success = true;
        } catch (IOException ioe) {
            LOGGER.log(Level.ERROR, "send caught an IOException" + ioe, ioe);
        } catch (InvalidEventException iee) {
            LOGGER.log(Level.ERROR, "send caught an InvalidEventException" + iee, iee);
        }
        setConnectionStatus(oldStatus);
        return success;
    }

    @Override
	public boolean isInitialSetup() {
		return initialSetup;
	}

	@Override
	public void setInitialSetup(boolean initialSetup) {
		this.initialSetup = initialSetup;
	}

	/**
     * Sends an event and waits for a reply
     * @return a reply event
     */
    @Override
	public EVEvent sendAndWait(EVEvent event) {
        // Uses DEFAULT_WAIT_REPLY as the wait, one hour unless the timeout property says
        // otherwise.
        return sendAndWait(event, DEFAULT_WAIT_REPLY);
    }

    /**
     * Sends an event and waits for a reply
     * @return a reply event
     */
    @Override
	public synchronized EVEvent sendAndWait(EVEvent event, int waitTime) {
        return sendAndWait(event, waitTime, true);
    }

    /**
     * Shows a wait cursor and makes the root frame's glass pane visible while a sendAndWait is
     * pending; unbusy reverses both. Neither does anything without a client callback.
     */
    private void busy(){
        if (emc != null) {
            UtilGui.getModalFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            emc.getRootFrame().getGlassPane().setVisible(true);
        }
    }
    private void unbusy(){
        if (emc != null) {
            UtilGui.getModalFrame().setCursor(Cursor.getDefaultCursor());
            emc.getRootFrame().getGlassPane().setVisible(false);
        }
    }
    /**
     * synchronized, so only one request per manager waits at a time, matching the single waitEvent
     * slot. It must not run on the reader thread, which is the only thread that delivers the
     * reply; that case throws IllegalStateException after undoing busy.
     */
    public synchronized EVEvent sendAndWait(EVEvent event, int waitTime, boolean showErrorDialog) {
    	busy();
        // Called on the HandleEvent thread; refuse to avoid waiting on the thread that delivers the reply
        if (readerThread != null && Thread.currentThread().getName().equals(readerThread.getName())) {
        	LOGGER.log(Level.DEBUG,"Tried to call send and wait from within the reader thread:" +
        			event.getSource().getModule() + "-" + event.getSource().getHandler());
        	unbusy();
        	throw new IllegalStateException("Cannot call 'sendAndWait' from inside " +
        	"the HandleEvent thread");
        }
        
        event.setUserLocale(Locale.getDefault());
        EventLocation es = event.getSource();
        // The source is replaced with waitLocation so run can recognize the reply. The original
        // source is kept and later set as the reply's destination, so the caller sees the reply
        // addressed to itself.
        event.setSource(waitLocation);
        // Cleared before sending so a stale reply from an earlier call is never returned.
        waitEvent = null;
        try {
            // lock is held across send and wait. run needs lock to notify, so it cannot notify in
            // the gap between writing the request and starting to wait. If the send fails, no wait
            // happens and waitEvent stays null.
            synchronized (lock) {
                if (send(event)) {
                    lock.wait(waitTime);
                }
            }
        } catch (InterruptedException e) {
            LOGGER.log(Level.ERROR,"Interrupted while waiting for the return event" + e.getMessage(), e);
        } finally{
            unbusy();
        }
        // With a GUI a missing reply shows a generic error dialog and returns null. Without a GUI
        // the null goes on to the exception check below and is returned.
        if(waitEvent == null && emc != null) {
        	LOGGER.log(Level.ERROR,"Never received response from server after send");
        	DlgExceptionMain.showError(new ExceptionMainFree(CodeObjectConst.SERVER, CodeErrorConst.FREE_MESSAGE,
                    new Object[]{"Unable to send data to the server, please contact Acme support at 1-800-555-0199."}));
        	return null;
        }
        if(waitEvent != null) {
            waitEvent.setDestination(es);
        }
        EVEventUtil.checkEventForExceptionMain(waitEvent, showErrorDialog, LOGGER);
        try {
            // The slot is cleared in finally after the return value is taken, so the next call
            // starts empty.
            return waitEvent;
        } finally {
            waitEvent = null;
        }
    }

    @Override
	public EVEvent waitForReply() {
        byte [] bytes;
        try {
            int size = in.readInt();
            bytes = readMessage(size);
        } catch (InterruptedIOException ioe) {
            bytes = null;
        } catch (IndexOutOfBoundsException | IOException ioe) {
            // Errors expected during a requested disconnect return null silently. Any other error
            // sets state 3 and the lost-connection message. A dialog appears only for
            // EOFException, that is, when the stream ended.
            if (disconnecting) {
                return null;
            }
            setConnectionStatus(3);
            LOGGER.log(Level.INFO,"WaitForMessage catches IO Exception... lost connection");
            setMessage(bundle.getString("EveManagerImpl.waitForReply.connectionLost"));
            if(ioe instanceof EOFException && emc != null) {
                emc.showMessage(getMessage(), bundle.getString("EveManagerImpl.handleEvent.logout"), JOptionPane.ERROR_MESSAGE);
            }
            return null;
        }
        if(bytes == null) {
            return null;
        }
        EVEvent event = null;
        try {
            LOGGER.log(Level.INFO, new String(bytes));
            event = parser.parseMessage(new ByteArrayInputStream(bytes));
            LOGGER.log(Level.INFO,"Received a message at " + System.currentTimeMillis() + "ms");
        } catch (com.peldatec.eve.parser.InvalidXMLException ixe) {
            LOGGER.log(Level.ERROR,"Bad XML message:" + ixe, ixe);
        }
        return event;
    }

    /**
     * A negative length prefix is treated as a stream error. A length of 0 gives an empty array.
     */
    private byte[] readMessage(int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid message length: " + size);
        }
        final byte[] chunk = new byte[8192];
        // Initial capacity is capped at one chunk, so a large declared length does not reserve
        // memory before any bytes arrive. Example: 20000 bytes read in full chunks arrive as 8192,
        // 8192 and 3616.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int remaining = size;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // read returns -1 when the stream ends mid-message, and that is reported as EOF
            // instead of returning a short message.
            if (read < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, read);
            remaining -= read;
        }
        return buffer.toByteArray();
    }

    @Override
	public EVEvent waitForReply(String handlerName) {
        EVEvent reply;
        do {
            WaitThread t = new WaitThread();
            t.start();
            int count = 0;
            try {
                // Polls every 100 ms for up to DEFAULT_WAIT_REPLY/100 rounds; with the default
                // 3600000 that is 36000 rounds, about one hour. It also stops early once the read
                // thread has ended.
                while (count < DEFAULT_WAIT_REPLY / 100 && t.getReply() == null && t.isAlive()) {
                    TimeUnit.MILLISECONDS.sleep(100);
                    count++;
                }
            } catch (InterruptedException e) {
                LOGGER.log(Level.ERROR,e.getMessage(),e);
            }
            if (t.isAlive()) {
                // A read thread still blocked after the polling bound is stopped, and its reply,
                // if any, is taken.
                t.stop();
            }
            reply = t.getReply();
        } while (reply != null && !reply.isMessageException() && !reply.getSource().getHandler().equals(handlerName));
        return reply;
    }

    @Override
	public EVEvent createRequest(String module, String handler) {
        // connect(true) runs first, so a GUI client that is not connected is prompted to log in.
        // The source location keeps only this client's address, with module and handler null, and
        // the event is type 101.
        connect(true);
        return new EVEventImpl(getSourceLocation(), getDestLocation(module, handler), 101, 1);
    }

    @Override
    public EVEvent createRequest(String destModule, String destHandler, String sourceModule, String sourceHandler) {
        EVEvent event = createRequest(destModule, destHandler);
        event.getSource().setModule(sourceModule);
        event.getSource().setHandler(sourceHandler);
        return event;
    }

    @Override
    public EVEvent createRequest(String destModule, String destHandler, EVEventHandler source, String sourceHandlerMethod) {
        // Uses the handler's registered name, which registerEventHandler may have given a numeric
        // suffix. That name is also the key handlerHandleEvent looks up.
        return createRequest(destModule, destHandler, source.getHandlerName(),sourceHandlerMethod);
    }

    @Override
	public String getServerAddress() {
        if(serverAddress == null) {
            return DEFAULT_ADDRESS;
        }
        return serverAddress;
    }

    @Override
	public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    @Override
	public int getServerPort() {
        // A port of 0, including after disconnect, falls back to DEFAULT_PORT.
        if(serverPort == 0) {
            return DEFAULT_PORT;
        }
        return serverPort;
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
	public final void setConnectionStatus(int status) {
        // The state is stored and also pushed to the client callback, so status changes made on
        // any thread reach the UI through emc.
        connectionState = status;
        if(emc != null) {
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
        // Send without waiting: the reply comes back through run like any other event. Nothing is
        // sent before registration, but the request time is stamped only when a request is sent.
        if(isRegistered()) {
            EVEvent request = createRequest(source.getModule(), source.getHandler(), "objectRepository", "loadObject");
            request.add("objectID", source.getObjectID());
            send(request);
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
        // Throws NullPointerException before setSourceLocation has run, because no source location
        // exists yet.
        return sourceLocation.clone();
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
        // Only the address is kept. Callers fill in module and handler through
        // getSourceLocation(module, handler).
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
        return destLocation.clone();
    }

    @Override
    public EventLocation getDestLocation(String module, String handler) {
        EventLocation el = getDestLocation();
        el.setModule(module);
        el.setHandler(handler);
        return el;
    }

    @Override
	public void setDestLocation(String address) {
        destLocation = new EventLocation(address, null, null);
    }

    @Override
	public void registerEventHandler(EVEventHandler eventHandler) {
        // Makes the key unique by appending a counter. If "Parts" is taken the handler becomes
        // "Parts0", and if that is also taken "Parts1". The chosen name is written back to the
        // handler, so unRegisterEventHandler removes by that name.
        String uniqueKey = eventHandler.getHandlerName();
        int i = 0;
        while(getEventHandlers().containsKey(uniqueKey)) {
            uniqueKey = eventHandler.getHandlerName() + i++;
        }
        eventHandler.setHandlerName(uniqueKey);
        getEventHandlers().put(eventHandler.getHandlerName(), eventHandler);
    }

    @Override
	public void unRegisterEventHandler(EVEventHandler eventHandler) {
        // Removes by the handler's current name, so renaming a handler after registration leaves
        // its entry in the map.
        getEventHandlers().remove(eventHandler.getHandlerName());
    }
    
	protected Map<String, EVEventHandler> getEventHandlers() {
		return eventHandlers;
	}

    private boolean handlerHandleEvent(EVEvent event) {
        // Routing uses the destination module as the key. An unknown key, or a handler that
        // declines the event, gives false.
        String moduleHandler = event.getDestination().getModule();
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
        // Besides keeping the text for getMessage, forwards it to the status display when one is
        // attached.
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
        // Connects or prompts for login first, and unregistered users are denied. Two fixed module
        // names are allowed for every registered user; the rest depend on the credentials' access
        // list.
        connect(true);
        if(!isRegistered()) {
            return false;
        } else if("User".equals(moduleName) || "My Fishbowl".equals(moduleName)) {
            return true;
        } else if(userCredentials.hasModuleAccess(moduleName)) {
            return true;
        } else {
            String displayName = moduleName;
            // For the dialog the module name is cut at its first '-' past position 0. "Sales
            // Order-Edit" shows as "Sales Order", and a name beginning with '-' is kept whole.
            int index = moduleName.indexOf('-');
            if(index > 0) {
                displayName = moduleName.substring(0, index);
            }
            if(verbose && emc != null) {
                // A user named "admin" (any case) denied the Manufacture Order or Bill of
                // Materials module gets the edition message instead of the generic not-authorized
                // one.
                if("admin".equalsIgnoreCase(userCredentials.getUsername()) && (
                        "Manufacture Order".equalsIgnoreCase(displayName) ||
                        "Bill of Materials".equalsIgnoreCase(displayName)
                    )) {
                    emc.showMessage(
                            bundle.getString("EveManagerImpl.authorize.needManufacturingEdition"),
                            bundle.getString("EveManagerImpl.authorize.needManufacturingEdition.title"),
                            JOptionPane.ERROR_MESSAGE);
                } else {
                    emc.showMessage(bundle.getString("EveManagerImpl.authorize.notAuthorized", displayName),
                                    bundle.getString("EveManagerImpl.authorize.notAuthorized.title"),
                                    JOptionPane.ERROR_MESSAGE);
                }
            }
            return false;
        }
    }

    @Override
    public void sendAndWaitRequest(ObjectSource source) {
        // Blocking version of sendRequest. The reply is handed to handleEvent on the caller's
        // thread, not the reader thread. Calling it from the reader thread throws
        // IllegalStateException from sendAndWait.
        if(isRegistered()) {
            EVEvent request = createRequest(source.getModule(), source.getHandler(), "objectRepository", "loadObject");
            request.add("objectID", source.getObjectID());
            // A timeout gives a null reply from sendAndWait, which is not handed to handleEvent.
            EVEvent reply = sendAndWait(request);
            if(reply != null) {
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

	/**
	 * Runs a single blocking waitForReply so that waitForReply(String) can poll it with a time
	 * bound. reply is written by this thread and read by the polling thread.
	 */
	private class WaitThread extends Thread {
		 EVEvent reply = null;
 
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
