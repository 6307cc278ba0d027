/*
 * Keeps one socket connection to an event server and carries XML-encoded events over it, each
 * framed as a 4-byte length followed by the encoded bytes. connect opens the socket, sends a
 * registration event and reads the answer on the calling thread through waitForReply(String);
 * handleEvent then either finishes the login or disconnects. On success, loginSuccess fetches
 * system properties the same synchronous way and then starts a reader thread running run(). From
 * then on, sendAndWait stamps outgoing events with waitLocation and blocks on lock, while run
 * reads every frame. run either hands a matching reply to the waiting caller through waitEvent, or
 * passes the event to the caches, the commander handlers, registered EVEventHandlers or the
 * client. disconnect closes the devices and socket and resets the server, credential and source
 * settings.
 */
package com.peldatec.client.common;

import com.peldatec.client.repository.FBDataCache;
import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.client.repository.ObjectRepository;
import com.peldatec.client.repository.ObjectSource;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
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
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.gui.exception.DlgExceptionMain;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.bi.AccessLevelConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.awt.Cursor;
import java.awt.Frame;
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
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import jpos.CashDrawer;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

/**
 * Provides connection, communication, and log in capabilities between the client and the server. This code will both send and receive messages from the server.
 */

public class EVEManagerImpl implements EVEManager
{
    // defines the default wait time for a reply message
    public static int DEFAULT_WAIT_REPLY;
    /**
     * getServerAddress falls back to this whenever serverAddress is null, which includes every
     * point after disconnect.
     */
    private static final String DEFAULT_ADDRESS = "localhost"; // default address of the server
    /**
     * getServerPort falls back to this whenever serverPort is 0; disconnect stores 0, so a
     * reconnect that does not set the port again uses this value.
     */
    private static final int DEFAULT_PORT = 2002; // default port of the server
    /**
     * socketConnect retries only when a SocketException is thrown; any other IOException ends the
     * attempts at once.
     */
    private static final int MAX_CONNECT_ATTEMPTS = 3; // the maximum number of
                                                       // attempts at
                                                       // connecting to the
                                                       // server before
                                                       // giving up
    protected EVEManagerClient emc; // instance of the EVEManagerClient (if applicable)
    /**
     * setMessage forwards every message to this object whenever it is non-null, in addition to
     * storing it in the message field.
     */
    protected StatusMessage statusMessage; // contains a reference to what will send connection status messages

    /**
     * Keys are unique handler names, kept unique by registerEventHandler; handlerHandleEvent looks
     * a handler up by the destination module name of an incoming event.
     */
    private Map<String, EVEventHandler> eventHandlers = new HashMap<>(); // list of event handling objects

    /**
     * Read by isConnected and by waitForReply, which stays silent about read failures while it is
     * true; requestDisconnect leaves it true and only a successful socketConnect clears it again.
     */
    private boolean disconnecting; // used to determine when the client is shutting down
    /**
     * An empty value makes connect(boolean) hand the login over to emc.showLogin when a client
     * exists; connect also uses it as the initial source address.
     */
    private String sourceName; // source of events
    private String sourceType = "Unknown"; // type of interface
    private String destName; // name of the destination of event

    /**
     * Replaced on each setSourceLocation call with only an address; every getSourceLocation call
     * builds a new EventLocation from it, and run uses its primary address to decide whether an
     * event is for this client.
     */
    private EventLocation sourceLocation; // data structure to hold all sorts of pertinent info about the
    // source of an event; used to determine the name of the machine, the module name,
    // and module's handler that an event is coming from

    private EventLocation destLocation; // data structure to hold all sorts of pertinent info about the
    // destination of an event; used to determine the name of the machine, the module
    // name, and module's handler that an event is going to

    private int mode = 10;

    /**
     * Gates cache and repository handling in handleEvent, request sending in sendRequest and
     * sendAndWaitRequest, and forwarding to the client in run.
     */
    private boolean registered;
    /**
     * Set near the end of connect to this class's name as module and "sendAndWait" as handler;
     * sendAndWait makes it the source of each request, and run recognises replies by comparing all
     * three parts with the incoming destination.
     */
    private EventLocation waitLocation; // stores the location of the object that sent event, so that it can be used when receiving a reply

    /**
     * sendAndWait sends and then waits inside this monitor, and run notifies inside it. The waiter
     * holds the monitor from send until wait releases it, so the notify cannot run before the wait
     * has begun.
     */
    private final Object lock = new Object(); // used to synchronize sending and waiting for events
    /**
     * Holds the 4-byte length and the payload of one message together, so two threads sending at
     * once cannot interleave their bytes on the stream.
     */
    private final Object sendLock = new Object(); // used to keep each written message whole on the output stream
    /**
     * Written by the reader thread before it notifies lock; sendAndWait clears it before sending
     * and clears it again after taking the reply.
     */
    private EVEvent waitEvent; // used for temporarily holding events between threads; stores
    // event temporarily

    private String message; // used for storing messages from the server obtained from an
    // Message event
    private ObjectRepository repository = new ObjectRepository(this); // repository of all objectRepository on the client
    // side of the application
    private FBDataCache cacheFBData; // repository of commonly used data

    /**
     * handleModuleChanged casts every value to CModule, and the updateSchedule branch expects a
     * CModule under the key "Schedule".
     */
    private HashMap modules; // maps module names to the loaded modules

    private CashDrawer cashDrawer; // stores the a representation of the cash drawer
    /**
     * Filled by initJPOS from the device registry; getCashDrawer opens a device only when this is
     * non-empty.
     */
    private String cashDrawerName = ""; // String representing the cash drawer, used for determining if a cash drawer exists

    private LineDisplay lineDisplay; // stores a representation of the line display
    /**
     * Filled by initJPOS; getLineDisplay opens the display only when this is non-empty.
     */
    private String lineDisplayName = ""; // String representing the line display, used for determining if a line display exists

    /**
     * Non-null while a connection is held. run loops only while it is non-null, and disconnect
     * sets it back to null, which ends that loop.
     */
    private Socket engineSocket; // used for handling connection to a remote site
    /**
     * Read only by waitForReply and readMessageBytes; the connect paths set it from the socket
     * after setting the read timeout.
     */
    private DataInputStream in; // handles input from the socket
    /**
     * Written only by send, under sendLock.
     */
    private DataOutputStream out; // handles output to the socket
    /**
     * Turns the bytes of one framed message back into an event in waitForReply.
     */
    private EventParser parser = new EventParser();
    /**
     * Its encoding type comes from a client property in init and is also the charset used to turn
     * the XML into bytes in send.
     */
    private EventEncoder encode = new EventEncoder();

    private String serverName;
    private String serverAddress; // ip address used to look up a connection to a
    // server on the internet and establish the connection
    private int serverPort; // port used to establish the connection of the client to
    // the server
    private boolean initialSetup;
    /**
     * Supplies the installed version that connect sends with the registration event.
     */
    private Versioning clientVersion;

    /**
     * Attached to every outgoing event by send while non-null; loginSuccess expects it to be set
     * already, because it writes the user id and access rights into it.
     */
    private UserCredentials userCredentials;

    /**
     * send sets 4 for the length of a write and then restores the earlier value; run treats a null
     * read while this is 3 as a lost connection.
     */
    private int connectionState = 3; // initially this manager is offline (doing nothing)

    /**
     * When false, loginSuccess starts no reader thread, so nothing reads the stream in the
     * background after login.
     */
    protected boolean useMessageHandling = true;
    /**
     * sendAndWait compares the current thread's name with this thread's name to refuse calls made
     * from the reader itself.
     */
    private Thread readerThread; // used to read new messages in the background (if needed)
    /**
     * Stored and returned by setBaseFrame and getbaseFrame only; busy and unbusy use
     * UtilGui.getModalFrame instead.
     */
    private Frame frame;

    /**
     * Sent with the registration, company-name and update-list requests, and passed on to
     * ClientUpdate.
     */
    protected String clientType = "Fishbowl Client";

    /**
     * Runs once when the class loads. The "timeout" client property, in milliseconds, becomes the
     * socket read timeout, the default wait of sendAndWait and the polling limit of
     * waitForReply(String). A missing property gives 3600000 ms; a value that is not an integer
     * makes Integer.parseInt throw during class initialisation.
     */
    static
    {
        String str = ClientProperties.getProperty("timeout");
        if ( str == null )
        {
            DEFAULT_WAIT_REPLY = 3600000;
        }
        else
        {
            DEFAULT_WAIT_REPLY = Integer.parseInt(str);
        }
    }

    /**
     * Without a client, every dialog branch guarded by emc != null is skipped, and errors are only
     * kept through setMessage.
     */
    public EVEManagerImpl()
    {
        this(null);
    }

    public EVEManagerImpl(EVEManagerClient emc)
    {
        this.emc = emc;
        // init is protected and called from the constructor, so a subclass override runs before
        // the subclass's own field initialisers.
        init();
    }

    @Override
	public void setClientType(String clientType)
    {
        this.clientType = clientType;
    }

    protected void init()
    {
        initialSetup = false;
        // The cache gets this manager, so the cache can use this connection itself.
        cacheFBData = new FBDataCacheImpl(this);
        encode.setEncodingType(ClientProperties.getProperty(PropertyConst.EVENT_ENCODE));

        // Created once per manager; connect reads its installed version for every registration.
        clientVersion = new Versioning();
    }

    @Override
	public void resetCacheFBData()
    {
        // Only init creates the cache, so after this call the field stays null until init runs
        // again.
        cacheFBData = null;
    }

    /**
     * Body of the reader thread that loginSuccess starts. It reads one frame at a time until
     * engineSocket is null, and routes each event either to a blocked sendAndWait caller or to the
     * event handlers.
     */
    @Override
	public void run()
    {

        while ( engineSocket != null )
        {
            try
            {
                // waitForReply returns null on a read timeout, a parse failure or a lost
                // connection; only the lost-connection case changes connectionState.
                EVEvent incoming = this.waitForReply();
                if ( incoming == null )
                {
                    // A read timeout leaves the state as it was, so the loop simply reads again.
                    // setNotConnected stores 3, and in that case the session is torn down.
                    if ( connectionState == 3 )
                    {
                        FBLogger.info("The connection with the server has been lost.  Please log in again");
                        this.setRegistered(false);

                        // disconnect also sets engineSocket to null, which would end the loop
                        // anyway; the break just leaves before another read.
                        disconnect();

                        break;
                    }
                    continue;
                }

                EventLocation dest = incoming.getDestination();
                // A reply counts as the awaited one only when its destination matches waitLocation
                // in address, module and handler, that is, only replies to events sent through
                // sendAndWait.
                boolean isDestination = waitLocation.getPrimaryAddress().equals(dest.getPrimaryAddress());

                // Wake up the thread waiting for this reply
                if ( isDestination && waitLocation.getModule().equals(dest.getModule()) && waitLocation.getHandler().equals(dest.getHandler()) )
                {
                    // The reply is stored before the monitor is taken, so it is already visible
                    // when the waiting thread wakes and reads waitEvent.
                    waitEvent = incoming;
                    synchronized (lock)
                    {
                        lock.notifyAll();
                    }
                }
                // Handle this event properly
                else if ( !(this.handleEvent(incoming) || handlerHandleEvent(incoming))
                && this.emc != null && this.isRegistered() && incoming.getDestination().containsAddress(this.sourceLocation.getPrimaryAddress()) )
                {
                    // Reached only when the reply did not match waitLocation and neither this
                    // class's handleEvent nor a registered handler consumed the event; the second
                    // is tried only if the first returns false. The client then gets the event
                    // only while the manager is registered and the destination contains this
                    // client's primary address.
                    this.emc.handleEvent(incoming);
                }

            }
            catch ( Throwable t )
            { // catching generalized errors

                // Any Throwable is logged and the loop goes on, so one bad event cannot end the
                // reader thread while the socket is still open.
                FBLogger.error(t.getMessage(), t);
            }
        }

    }

    /**
     * Returns true when the event was consumed here. While the manager is registered, the data
     * cache and then the object repository get the first chance at every event. After that, only
     * events for the "moduleCommander" module are handled: before login only its
     * "verifyRegistration" handler is accepted, and after login the handler name picks the action.
     */
    @Override
	public boolean handleEvent(EVEvent event)
    {
        // if logged in, let the caches handle the event first
        if ( this.isRegistered() )
        {
            // Throws a NullPointerException here if resetCacheFBData ran after init and the
            // manager is registered.
            if ( cacheFBData.handleEvent(event) )
                return true;

            if ( repository.handleEvent(event) )
                return true;
        }

        // A null or different module returns false, so run goes on to the handler registered under
        // that module name.
        String destMod = event.getDestination().getModule();

        if ( destMod == null )
            return false;

        if ( !destMod.equals("moduleCommander") )
        {
            return false;
        }

        String handler = event.getDestination().getHandler();

        // In this branch the method ends at the final return true, so connect sees true even when
        // the login failed. connect then reports the failure through isRegistered.
        if ( !this.isRegistered() )
        {

            // ensures that the correct handler was receiving input
            if ( !handler.equals("verifyRegistration") )
            {
                // Any other commander event before login is refused, so connect's handleEvent
                // check fails and it requests a disconnect.
                return false;
            }

            FBLogger.info("Validating successful login...");

            // Check to see if login was successful
            this.setRegistered(event.getBoolean(KeyConst.REGISTER_SUCCESSFUL));

            // Call the login success handling method (notifies client of successful log in)
            if ( this.isRegistered() )
            {
                // A non-empty list means the client's plugin files differ from the server's. The
                // user is offered an update and the session ends instead of completing the login.
                List<Object[]> pluginUpdateList = checkForConflicts(event);
                if ( Util.isEmpty(pluginUpdateList) )
                {
                    loginSuccess(event);
                }
                else
                {
                    // requestDisconnect already closes the socket and leaves disconnecting true,
                    // so the following waitForReply sees a closed stream and returns null without
                    // reporting a lost connection; disconnect then resets the state once more.
                    requestUpdate(true);
                    requestDisconnect();
                    waitForReply();
                    disconnect();
                }
            }
            else
            {
                // The UPGRADE key being absent gives null, which means a plain failed login unless
                // the update is forced.
                Boolean canUpgrade = event.getBooleanValue(KeyConst.UPGRADE);
                // An environment variable holding exactly "true" forces the update path even when
                // the server offered no upgrade flag.
                boolean forceUpdate = "true".equals(System.getenv("FishbowlAlwaysUpdate"));
                // When forceUpdate is false and this test fails, canUpgrade is non-null, so
                // unboxing it below cannot meet a null.
                if ( (canUpgrade == null) && (!forceUpdate) )
                {
                    loginFailure(event);
                }
                else
                {
                    if ( emc != null )
                    {
                        // With emc present, an update is requested when it is forced, or when the
                        // server allows it and no server directory sits two levels above the
                        // working directory.
                        if ( forceUpdate || (!isOnServer() && canUpgrade) )
                        {
                            requestUpdate(false);
                        }
                        else
                        {
                            String upgradeMessage = "This is not a client only install.\n"
                            + "Auto update only works with client only install. Please try updating manually.";
                            // canUpgrade false picks the manual-update text; canUpgrade true but
                            // running inside a server install keeps the client-only text.
                            if ( !canUpgrade )
                            {
                                upgradeMessage = "This client needs to be updated manually to connect to the requested server.\n"
                                + "The client must also be a client only install to enable auto updating.";
                            }
                            UtilGui.showMessageDialog(upgradeMessage, "Update Needed", JOptionPane.ERROR_MESSAGE);
                        }
                        // Whatever was chosen in the dialogs, the session is closed. Without a
                        // client this whole block is skipped and the method still returns true
                        // with registered false.
                        requestDisconnect();
                        waitForReply();
                        disconnect();
                    }
                }
            }
        }
        else
        { // if the user is logged in already

            // Logged-in commander events are dispatched by handler name; each named branch falls
            // through to return true.
            if ( handler.equals("getSystemProperties") )
            {
                populateSystemProperties(event);
            }
            else if ( handler.equals("message") )
            { // if the handler of this message is a message
                handleServerMessage(event);
            }
            else if ( handler.equals("notify") )
            {
                handleNotification(event);
            }
            else if ( handler.equals("updateSchedule") )
            {
                // The "Schedule" entry of the modules map must be a CModule, because the cast and
                // the refresh call are not guarded.
                List<FbScheduleFpo> scheduleList = event.getList(KeyConst.SCHEDULE_LIST, FbScheduleFpo.class);
                List<FbScheduleFpo> queueList = event.getList(KeyConst.SCHEDULE_QUEUE, FbScheduleFpo.class);
                RunningScheduledTask runningTask = event.getObject(KeyConst.SCHEDULE_RUNNING_TASK, RunningScheduledTask.class);
                CModule scheduleModule = (CModule) this.getModules().get("Schedule");
                scheduleModule.refreshSchedules(scheduleList, queueList, runningTask);
            }
            else if ( handler.equals("unregister") )
            {
                handleDisconnect(event);
            }
            else if ( handler.equals(KeyConst.MODULE_CHANGED.getString()) )
            {
                handleModuleChanged(event);
            }
            else if ( event.getMessageType() != 105 )
            { // if the event is not positive
                return false;
            }

            // handling of the event was successful/complete as far as we can
            // tell
            return true;
        }

        return true;
    }

    /**
     * Compares the client plugins list with the server list of plugins to see if they match.
     *
     * @param event
     *            the registration event.
     * @return the first plugin that does not match, or an empty list if they match.
     */
    private List<Object[]> checkForConflicts(EVEvent event)
    {
        // Returns an empty list without a client or when running inside a server install.
        // Otherwise the list holds at most one {name, null, null} entry: first a server plugin
        // missing on the client, otherwise a client plugin missing on the server. For example,
        // server [a, b] with client [a] gives b, and server [a] with client [a, c] gives c.
        if ( (emc == null) || isOnServer() )
        {
            return new ArrayList<Object[]>();
        }

        // get the server list
        List<String> serverPluginList = event.getList(KeyConst.PLUGIN_LIST, String.class);

        // get the client list
        List<String> clientPluginList = new ArrayList<String>();

        // The path is relative to the process working directory, two levels up.
        String rootDir = ".." + File.separator + ".." + File.separator;
        File pluginsDir = new File(rootDir + "plugins");

        // Without a plugins directory the client list stays empty, so any plugin named by the
        // server becomes a conflict.
        if ( pluginsDir.exists() && pluginsDir.isDirectory() )
        {
            // build client list
            for ( File file : pluginsDir.listFiles() )
            {
                // Every entry in the directory, file or subdirectory, counts by its bare name.
                clientPluginList.add(file.getName());
            }
        }

        // check against server list
        List<Object[]> conflicts = new ArrayList<Object[]>();
        for ( String serverPluginName : serverPluginList )
        {
            if ( !clientPluginList.contains(serverPluginName) )
            {
                conflicts.add(new Object[] {serverPluginName, null, null});
                // The caller only tests for emptiness, so the first mismatch is enough.
                break;

            }
        }

        // Client-side extras are looked for only when every server plugin was found on the client.
        if ( conflicts.isEmpty() )
        {
            for ( String clientPluginName : clientPluginList )
            {
                if ( !serverPluginList.contains(clientPluginName) )
                {
                    conflicts.add(new Object[] {clientPluginName, null, null});
                    break;
                }
            }

        }

        return conflicts;
    }

    /**
     * Handles the Module Changed notification.
     *
     * @param event
     */
    private void handleModuleChanged(EVEvent event)
    {
        // Only the first module whose name equals the event's module name is told about the
        // change; if none matches, nothing happens.
        String moduleName = event.getString(KeyConst.MODULE_NAME);
        final int objectId = event.getInt(KeyConst.ID);
        String clientIpAddress = event.getString(KeyConst.ADDRESS);
        // True when the change came from a client whose address equals this client's primary
        // source address; a missing ADDRESS gives false.
        final boolean isSameIPAddress = ((clientIpAddress != null) && clientIpAddress.equals(this.getSourceLocation().getPrimaryAddress()));

        for (Object o : this.getModules().values())
        {
            final CModule module = (CModule) o;

            if ( module.getModuleName().equals(moduleName) )
            {

                // The work runs on its own thread because this method runs on the reader thread,
                // where sendAndWait throws IllegalStateException and a blocking call would stop
                // all further reads.
                Thread gotoWork = new Thread("EVEManagerImpl-module_changed")
                {
                    @Override
					public void run()
                    {
                        module.moduleChanged(objectId, isSameIPAddress);
                    }
                };

                gotoWork.start();
                break;

            }
        }
    }

    /**
     * Handles when another user has logged out this user.
     *
     * @param event
     *            the EVEvent from the server
     */
    private void handleDisconnect(EVEvent event)
    {
        // ignore unregister events as we may have already disconnected
        if ( disconnecting )
        {
            // An unregister that arrives after this client started disconnecting is ignored, so
            // the logout happens only once.
            return;
        }

        String serverMessage = event.getString(KeyConst.MESSAGE);

        if ( serverMessage == null )
        {
            serverMessage = "The server has logged you out";
        }
        else
        {
            // A message such as "Maintenance" becomes "The server has logged you out with the
            // following message: Maintenance".
            serverMessage = String.format("The server has logged you out with the following message: %s", serverMessage);
        }
        this.setMessage(serverMessage);

        if ( emc != null )
        {
            // Set before the dialog, so further unregister events and the read failures that
            // follow the logout are ignored.
            disconnecting = true;
            emc.showMessage(serverMessage, "Logout", JOptionPane.INFORMATION_MESSAGE);
            // The client's logout is queued on the Swing event thread instead of running on the
            // reader thread.
            SwingUtilities.invokeLater(() -> emc.logout());
        }
        else
        {
            // Without a client, the session is ended right away on the calling thread.
            this.setRegistered(false);
            disconnect();
        }
    }

    /**
     * Extracts system properties from the {@link EVEvent} and Map them to the System Properties.
     *
     * @param event
     */
    private void populateSystemProperties(EVEvent event)
    {
        // A missing map leaves the system properties untouched, including those that would
        // otherwise have been removed.
        Map<String, String> systemPropertyMap = event.getMap("propertyList", String.class, String.class);

        if ( systemPropertyMap == null )
        {
            FBLogger.debug("The System Properties map was null.");
            return;
        }

        // Every name in this list is removed first, and then the map is applied, so a name found
        // in both ends with the new value and a name only in the list disappears.
        List<String> systemPropertyNameList = event.getList("propertyNameList", String.class);

        if ( systemPropertyNameList != null )
        {
            for (String propertyName : systemPropertyNameList)
            {
                System.getProperties().remove(propertyName);
            }

        }

        // Add the current list of properties to the available system
        for (Map.Entry<String, String> entry : systemPropertyMap.entrySet())
        {
            // Pairs with a null key or value are skipped, since System.setProperty rejects null
            // with a NullPointerException.
            if ( (entry.getKey() != null) && (entry.getValue() != null) )
            {
                System.setProperty(entry.getKey(), entry.getValue());
            }
        }

        // Set up the date formatter according to what was set on the server by the Database properties
        Util.setupDateFormatters();
    }

    /**
     * Completes a successful login. It copies the user id, module and report access rights and the
     * subscription flag into userCredentials, sets the database-name system property and takes the
     * connection name as the new source address. It then loads the system properties before
     * starting the reader thread.
     */
    private void loginSuccess(EVEvent event)
    {
        // Retrieves the user ID of this logged in user (used when checking for
        // module access levels)
        userCredentials.setUserId(event.getInt("userid"));
        // userCredentials must already be set, through connect with credentials or
        // setUserCredentials; a null value fails on the call above.
        FBLogger.info("Logged in with UserID: " + userCredentials.getUserId());

        // checks if a list of module rights has been set
        if ( event.contains(KeyConst.MODULE_ACCESS) )
        {
            List<String> moduleAccess = event.getList(KeyConst.MODULE_ACCESS, String.class);
            userCredentials.setAccessRights(moduleAccess);
        }

        // Retrieves the BI Report Access Rights
        if ( event.contains(KeyConst.BI_REPORT_ACCESS) )
        {
            Map<Integer, AccessLevelConst> biAccessMap = event.getMap(KeyConst.BI_REPORT_ACCESS, Integer.class, AccessLevelConst.class);
            userCredentials.setBiAccessRights(biAccessMap);
        }

        // Retrieves the Subscription Active indicator.
        if ( event.contains(KeyConst.SUBSCRIPTION_ACTIVE) )
        {
            userCredentials.setSubscriptionActive(event.getBoolean(KeyConst.SUBSCRIPTION_ACTIVE));
        }

        // When the reply carries no database name, the property is set to "UnknownEM", so it
        // always exists after login.
        String dbName = event.contains(KeyConst.DB_NAME) ? event.getString(KeyConst.DB_NAME) : "UnknownEM";
        System.setProperty(KeyConst.DB_NAME.toString(), dbName);

        // sets the id of this manager based on the information from the logged
        // in user from the event
        setSourceLocation(event.getString(KeyConst.CONNECTION_NAME));

        // retrieves information about the company's fishbowl darta from the
        // server data server
        if ( this.onConnect() )
        {

            // Allows a notification of the user login to be sent before
            // establishing the listening thread if used
            if ( useMessageHandling )
            {
                // Started only after onConnect, because onConnect reads its reply directly from
                // the stream; a running reader thread would compete with it for the same frames.
                readerThread = new Thread(this, "EVEManagerImpl-readerThread");
                readerThread.start();
            }
        }
        else
        { // if not properly connected to the Fishbowl server

            FBLogger.info("showing an error message (hopefully)");
            // onConnect has already called requestDisconnect at this point, so the message only
            // reports why the session ended.
            this.setMessage("Error getting system properties");
            if ( emc != null )
            {
                emc.showMessage(this.getMessage(), "Login failure", JOptionPane.ERROR_MESSAGE);
            }
        }

        // The status is set on both branches, including when loading the system properties failed.
        this.setConnectionStatus(1); // alerts the system that
        // the login was
        // successful
    }

    /**
     * Shows a server message. An exact "The server will shutdown in N minutes." text starts a live
     * countdown instead. Other text is prefixed with its sender, taken from the NAME key or from
     * the text before the first colon, or else with the server as sender.
     */
    private void handleServerMessage(EVEvent event)
    {
        String serverMessage = event.getString(KeyConst.MESSAGE);
        // A null message is matched as the empty string, so the matcher never gets null and the
        // null case falls through to the logged-out text.
        Matcher shutdownMessagePattern = Pattern.compile("^The server will shutdown in (\\d+) minutes\\.$").matcher(serverMessage == null ? "" : serverMessage);
        if ( shutdownMessagePattern.matches() )
        {
            // Group 1 holds only digits, for example "5" from "The server will shutdown in 5
            // minutes.".
            showShutdownCountdown(Integer.parseInt(shutdownMessagePattern.group(1)));
        }
        else
        {
            if ( serverMessage == null )
            {
                serverMessage = "The server has logged you out";
            }
            else if ( event.contains(KeyConst.NAME) )
            {
                String username = event.getString(KeyConst.NAME);
                serverMessage = String.format("%s sent you the following message:%n%s", username, serverMessage);
            }
            else if ( serverMessage.contains(":") )
            {
                // The split limit of 2 keeps later colons inside the message: "Ops: back at 10:30"
                // gives the sender "Ops" and the text " back at 10:30", leading space included.
                String[] msgParts = serverMessage.split(":", 2);
                serverMessage = String.format("%s sent you the following message:%n%s", msgParts[0], msgParts[1]);
            }
            else
            {
                serverMessage = String.format("The server has sent you the following message:%n%s", serverMessage);
            }
            this.setMessage(serverMessage);

            if ( emc != null )
            {
                emc.showMessage(serverMessage, "Message", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * The notification is dropped when no client is attached.
     */
    private void handleNotification(EVEvent event)
    {
        Notification notification = event.getObject(KeyConst.NOTIFICATION, Notification.class);
        if ( emc != null )
        {
            emc.addNotification(notification);
        }
    }

    /**
     * Shows the login failure, then ends the session; called from handleEvent while connect is
     * still waiting, and connect returns false because registered stays false.
     */
    private void loginFailure(EVEvent event)
    {
        FBLogger.warn("Login failure.");
        String errorMessage = event.getString(KeyConst.MESSAGE);

        if ( errorMessage == null )
        {
            errorMessage = "Unable to log in due to an unknown error";
        }

        this.setMessage(errorMessage);
        if ( emc != null )
        {
            emc.showMessage(errorMessage, "Login Failure", JOptionPane.ERROR_MESSAGE);
        }

        // requestDisconnect has already closed the socket, so the following read returns null
        // without reporting a lost connection.
        requestDisconnect();
        waitForReply();

        this.setRegistered(false); // alerts the system that the login was unsuccessful
        disconnect();
    }

    /**
     * Asks the user whether to update; forPlugins only picks the wording. On yes it requests the
     * update file list and reads the reply directly from the stream, because this runs during
     * login, before the reader thread exists. Both callers reach this only with a non-null emc,
     * which the ClientUpdate call relies on.
     */
    private void requestUpdate(boolean forPlugins)
    {
        String updateMessage;
        if ( forPlugins )
        {
            updateMessage = "The Fishbowl server has updated plugin files. Would you like to update?";
        }
        else
        {
            updateMessage = "The Fishbowl server is a different version. Would you like to update?";
        }

        int confirmOption = UtilGui.showConfirmDialog(updateMessage, "Update", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
        if ( confirmOption == JOptionPane.YES_OPTION )
        {
            EVEvent request = new EVEventImpl(this.getSourceLocation("moduleCommander", "requestUpdateList"), this.getDestLocation("moduleCommander",
                    "requestUpdateList"), 105, 1);
            request.add(KeyConst.CLIENT_TYPE, this.clientType);
            this.send(request);

            EVEvent reply = this.waitForReply("requestUpdateList");

            // An exception reply shows the server's "errorMessage" text, and no files are fetched.
            if ( reply.isMessageException() )
            {
                UtilGui.showMessageDialog(reply.getString("errorMessage"), "Update Fail", JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                List<String> files = reply.getList("requestUpdateList", String.class);
                ClientUpdate clientUpdate = new ClientUpdate(this.emc.getRootFrame(), this, files, this.clientType);
                clientUpdate.update();
            }
        }
    }

    /**
     * Opens a dialog whose label counts down to the shutdown once a second on a Swing timer, and
     * stops the timer once the end time has passed.
     */
    private void showShutdownCountdown(int minutesToShutdown)
    {
        // The end time in epoch milliseconds; for 5 minutes it is now plus 300000.
        final long shutdownTime = new Date().getTime() + minutesToShutdown * 60 * 1000;
        // Only the %s is filled in here, so the inserted "%d:%02d" stays as a pattern for the
        // later format calls.
        final String format = String.format("The server has sent you the following message:\n%s", "The Server will shutdown in %d:%02d minutes.");
        final JLabel timerMessage = new JLabel(String.format(format, minutesToShutdown, 0));
        final Timer timer = new Timer(1000, null);
        ActionListener timerEvent = e -> {
            long currentTime = new Date().getTime();
            if ( currentTime <= shutdownTime )
            {
                // For 61500 ms left, 61500 / 1000 / 60 = 1 and 61500 / 1000 % 60 = 1, so the label
                // reads 1:01.
                timerMessage.setText(String.format(format, (shutdownTime - currentTime) / 1000 / 60, (shutdownTime - currentTime) / 1000 % 60));
            }
            else
            {
                // Once the end time has passed, the label shows 0:00 and the timer stops, so the
                // listener no longer fires.
                timerMessage.setText(String.format(format, 0, 0));
                timer.stop();
            }
        };
        timer.addActionListener(timerEvent);
        timer.start();
        this.setMessage(timerMessage.toString());
        if ( emc != null )
        {
            emc.showMessage(timerMessage, "Message", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Checks whether a server directory exists two levels above the working directory.
     * @return true if it exists otherwise false.
     */
    private boolean isOnServer()
    {
        // The path is relative to the working directory, and exists() is true for a file or a
        // directory of that name.
        String serverPath = ".." + File.separator + ".." + File.separator + "server";
        File serverFile = new File(serverPath);

        return serverFile.exists();
    }

    /**
     * Method that is used for establishing whether a connection between the server and client is currently established.
     *
     * @param serverName
     *            the name of the server being communicated with
     * @param address
     *            the address of the server being contacted
     * @param port
     *            port used for communication with the server
     * @param userCredentials
     *            the user' id, password, and name
     * @return true if the connection was successful
     */
    @Override
	public boolean connect(String serverName, String address, int port, UserCredentials userCredentials)
    {

        // setting up manager location details
        this.setServerName(serverName);
        this.setServerAddress(address);
        this.setServerPort(port);
        this.setUserCredentials(userCredentials);

        // The stored address, port and credentials are used by the connect(boolean) path below;
        // after a disconnect these fields are reset.
        return this.connect(true);
    }

    /**
     * Opens a short-lived connection only to ask for the company name, reading the reply directly
     * on the calling thread, then disconnects. It returns "" when the socket cannot be opened, the
     * streams fail, no reply arrives or the reply has no MESSAGE. The closing disconnect also
     * clears the address, port, credentials and source name.
     */
    @Override
    public String getCompanyName(String serverName, String address, int port)
    {

        // setting up manager location details
        this.setServerName(serverName);
        this.setServerAddress(address);
        this.setServerPort(port);

        this.setConnectionStatus(2);
        engineSocket = socketConnect(getServerAddress(), getServerPort());

        if ( engineSocket == null )
        {
            disconnect();
            return "";
        }

        try
        {
            // The read timeout makes a blocked readInt give up after DEFAULT_WAIT_REPLY ms, which
            // waitForReply turns into null.
            engineSocket.setSoTimeout(DEFAULT_WAIT_REPLY);
            in = new DataInputStream(engineSocket.getInputStream());
            out = new DataOutputStream(engineSocket.getOutputStream());
        }
        catch ( Exception e )
        {
            FBLogger.error("connect caught an exception" + e.getMessage(), e);
            in = null;
            out = null;

            return "";
        }

        this.setDestLocation(getServerName());
        // The source address is taken from the source name, which may still be unset at this
        // point.
        this.setSourceLocation(getSourceName());

        EVEvent event = new EVEventImpl(this.getSourceLocation("moduleCommander", "requestCompanyName"), this.getDestLocation("moduleCommander",
                "requestCompanyName"), 105, 1);
        event.add(KeyConst.CLIENT_TYPE, this.clientType);

        send(event);

        // Frames whose source handler is not "requestCompanyName" are read and dropped until a
        // match, an exception reply or a null read.
        EVEvent reply = this.waitForReply("requestCompanyName");

        String companyName = "";

        if ( reply != null )
        {
            if ( reply.contains(KeyConst.MESSAGE) )
                companyName = reply.getString(KeyConst.MESSAGE);
        }

        disconnect();

        return companyName;
    }

    /**
     * Same as the credential variant, except that userCredentials keeps whatever value it already
     * had.
     */
    @Override
	public boolean connect(String serverName, String address, int port)
    {

        // setting up manager location details
        this.setServerName(serverName);
        this.setServerAddress(address);
        this.setServerPort(port);

        return this.connect(true);
    }

    @Override
	public boolean isConnected()
    {
        // After requestDisconnect the socket is already null and disconnecting is true; a fresh
        // socketConnect clears the flag.
        return (engineSocket != null && !disconnecting);
    }

    /**
     * Method that is used for establishing whether a connection between the server and client is currently established.
     *
     * @param autoLogin
     *            passed on to the login dialog when one has to be shown
     *
     * @return true if the connection was successful
     */
    @Override
	public boolean connect(boolean autoLogin)
    {
        // An existing connection is reused without logging in again.
        if ( this.isConnected() )
            return true;

        // Any open devices are closed, and the device names are read again on every attempt, even
        // when the login dialog takes over below.
        this.initJPOS();

        if ( emc != null && Util.isEmpty(getSourceName()) )
        {
            // With a client and no source name yet, the whole login is left to the client's
            // dialog, and its result is returned as is.
            return emc.showLogin(this, autoLogin);
        }

        this.setConnectionStatus(2);
        engineSocket = socketConnect(getServerAddress(), getServerPort());

        if ( engineSocket == null )
        {
            // disconnect resets the address and port as well, so the next attempt needs them set
            // again.
            disconnect();

            String phoneNumber;
            // The support text in the message depends only on the country client property.
            if ( "AU".equalsIgnoreCase(ClientProperties.getProperty(PropertyConst.DB_COUNTRY)) )
            {
                phoneNumber = "1300 555 010";
            }
            else
            {
                phoneNumber = "1-800-555-0199";
            }

            String errorMessage = String.format("We're sorry the Fishbowl Client was unable to connect to Fishbowl.\n\n"
            + "Make sure the Fishbowl server is running and that the client is using the \n"
            + "correct address (IP/Server name and port 28192).\n\n"
            + "Verify that no firewall or anti-virus software is blocking the Fishbowl client.\n\n"
            + "Call %s for additional support.", phoneNumber);

            this.setMessage(errorMessage);

            if ( emc != null )
            {
                emc.showMessage(this.getMessage(), "Error connecting to Server", JOptionPane.ERROR_MESSAGE);
            }

            return false;
        }

        // If the streams cannot be opened, the error is logged with in and out set to null and the
        // registration still goes ahead.
        try
        {
            engineSocket.setSoTimeout(DEFAULT_WAIT_REPLY);
            in = new DataInputStream(engineSocket.getInputStream());
            out = new DataOutputStream(engineSocket.getOutputStream());
        }
        catch ( Exception e )
        {
            FBLogger.error("connect caught an exception" + e.getMessage(), e);
            in = null;
            out = null;
        }

        FBLogger.info("Sockets Created");
        this.setDestLocation(getServerName());
        this.setSourceLocation(getSourceName());

        EVEvent event;

        // Mode 20 sends "attemptWebRegistration"; every other mode, including the default 10,
        // sends "attemptRegistration". Both wait for a "verifyRegistration" reply.
        switch ( this.mode )
        {
            case 20:
                event = new EVEventImpl(this.getSourceLocation("moduleCommander", "attemptWebRegistration"), this.getDestLocation("moduleCommander",
                        "attemptWebRegistration"), 105, 1);
                break;

            default:
                event = new EVEventImpl(this.getSourceLocation("moduleCommander", "attemptRegistration"), this.getDestLocation("moduleCommander",
                        "attemptRegistration"), 105, 1);
                break;
        }

        event.add(KeyConst.CLIENT_TYPE, this.clientType);
        // The server compares this version, and a mismatch comes back as a failed login carrying
        // the UPGRADE flag.
        event.add(KeyConst.FB_VERSION_FULL, clientVersion.getInstalledVersion());
        send(event);

        // Runs on the calling thread before any reader thread exists. Frames from other handlers
        // are read and dropped until the verifyRegistration reply, an exception reply or a null
        // read.
        EVEvent reply = this.waitForReply("verifyRegistration");

        if ( reply == null )
        {
            this.setConnectionStatus(3);
            this.setMessage("Could not connect to the server.  Try again later, or contact your administrator if you continue to see this error.");
            if ( emc != null )
            {
                emc.showMessage(this.getMessage(), "Error connecting to server", JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        else
        {
            // These messages will be sent if the login fails
            if ( !handleEvent(reply) )
            {
                // handleEvent returns false here only when the reply is not a commander
                // "verifyRegistration" event.
                this.requestDisconnect();
                return false;
            }
        }

        // added to allow threads a location to start waiting from each time a
        // message is sent
        waitLocation = this.getSourceLocation(this.getClass().getName(), "sendAndWait");
        // Registers this manager through EVEManagerUtil once the login exchange is over, whether
        // or not it succeeded.
        EVEManagerUtil.setEveManager(this);
        if ( this.isRegistered() )
        {
            // Objects held from before this login are dropped once registration succeeds.
            repository.purgeAll();

        }

        // False after a refused login, a plugin conflict or an update prompt, because those paths
        // leave registered false.
        return this.isRegistered();
    }

    /**
     * Requests all system properties and reads the reply on the calling thread; handleEvent then
     * stores them through the "getSystemProperties" branch. Returns false, after requesting a
     * disconnect, when no reply arrives or nothing handles it.
     */
    private boolean onConnect()
    {

        EventLocation src = this.getSourceLocation("moduleCommander", "getSystemProperties");
        EventLocation dest = this.getDestLocation(MethodConst.GET_ALL_SYSPROPERTIES);
        // The message type here is 101, unlike the 105 used for the registration event.
        EVEvent event = new EVEventImpl(src, dest, 101, 1);
        this.send(event);

        // Waits for the reply from the server and handles the reply.  If something goes wrong, then return false
        EVEvent reply = this.waitForReply(MethodConst.GET_ALL_SYSPROPERTIES.getMethodName());
        if ( reply == null )
        {
            this.requestDisconnect();

            return false;
        }
        else
        {
            // The manager is already registered here, so the data cache and repository see the
            // reply before the commander branch does.
            if ( !this.handleEvent(reply) )
            {
                this.requestDisconnect();
                return false;
            }
        }

        return true;
    }

    /**
     * Tries up to MAX_CONNECT_ATTEMPTS times to connect, each with a 10000 ms connect timeout. It
     * retries only on SocketException, which includes a refused connection. A connect timeout is a
     * SocketTimeoutException and an unknown host an UnknownHostException; neither is a
     * SocketException, so both end the attempts and give null.
     */
    private Socket socketConnect(String ipAddress, int port)
    {
        Socket socket;
        int i;
        try
        {

            for ( i = 0; i < MAX_CONNECT_ATTEMPTS; i++ )
            {

                try
                {
                    // A port outside 0 to 65535 or a null host makes this constructor throw
                    // IllegalArgumentException, which gives null without a retry.
                    SocketAddress sockaddr = new InetSocketAddress(ipAddress, port);
                    socket = new Socket();

                    // This method will block no more than timeout ms. If the
                    // timeout occurs, SocketTimeoutException is thrown.
                    socket.connect(sockaddr, 10000);

                    // a new connection ends an earlier requested disconnect
                    disconnecting = false;
                    // The open socket is returned with no read timeout yet; the callers set one
                    // before opening the streams.
                    return socket;
                }
                catch ( SocketException e )
                {
                    continue;
                }

            }
        }
        catch ( IllegalArgumentException e )
        {
            FBLogger.error(e.getMessage(), e);
            return null;
        }
        catch ( IOException e )
        {
            FBLogger.error("socketConnect caught an exception" + e, e);
        }
        // Also reached after every attempt failed with a SocketException.
        return null;
    }

    /**
     * Method that is used when a disconnect request is received and needs to be handled.
     */
    @Override
	public void requestDisconnect()
    {
        // disconnect resets disconnecting to false, so the flag is set again afterwards to keep
        // later read failures silent and isConnected false.
        this.disconnect();
        disconnecting = true;
        this.setConnectionStatus(3);
    }

    /**
     * Method that is used when a disconnect request is received and needs to be handled.
     */
    @Override
	public void disconnect()
    {
        // Devices are released first, and the flag stays true while the client runs its own
        // disconnect, so failing reads meanwhile are not reported.
        this.closeJPOS();
        disconnecting = true;

        if ( this.emc != null )
        {
            this.emc.disconnect();
        }

        this.setRegistered(false); // allows the client to log in again in the
        // case of another connection
        this.setConnectionStatus(3);
        // The flag is cleared before the socket is closed.
        disconnecting = false;

        try
        {
            if ( this.engineSocket != null )
            {
                this.engineSocket.close(); // closes any existing sockets to
                // ensure that the client is
                // no longer connected
            }
        }
        catch ( Exception e )
        {
            FBLogger.error("Error closing connection:" + e, e);
        }
        // A null socket ends the reader loop in run and makes isConnected false.
        this.engineSocket = null;
        // Clearing the credentials stops send from attaching them; clearing the server fields
        // makes the getters fall back to their defaults.
        this.setUserCredentials(null);
        this.setSourceName(null);
        this.setServerAddress(null);
        this.setServerPort(0);
        this.setSourceType("Unknown");

    }

    /**
     * Closes whichever devices are open and drops them even when close fails, so a later open
     * starts from null. The line display is cleared before it is closed.
     */
    private void closeJPOS()
    {
        if ( cashDrawer != null )
        {
            try
            {
                cashDrawer.close();
            }
            catch ( JposException e )
            {
                FBLogger.error(e.getMessage(), e);
            }
            cashDrawer = null;
        }
        if ( lineDisplay != null )
        {
            try
            {
                lineDisplay.clearText();
                lineDisplay.close();
            }
            catch ( JposException e )
            {
                FBLogger.error(e.getMessage(), e);
            }
            lineDisplay = null;
        }
    }

    /**
     * Closes open devices and reads the logical names of the "CashDrawer" and "LineDisplay"
     * entries from the device registry; it only records the names and opens nothing. A missing
     * entry or empty name leaves the stored name as it was.
     */
    private void initJPOS()
    {

        this.closeJPOS();

        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();

        JposEntry jeCD = registry.getJposEntry("CashDrawer");
        if ( jeCD != null && !Util.isEmpty(jeCD.getLogicalName()) )
        {
            cashDrawerName = jeCD.getLogicalName();
        }

        JposEntry jeLD = registry.getJposEntry("LineDisplay");
        if ( jeLD != null && !Util.isEmpty(jeLD.getLogicalName()) )
        {
            lineDisplayName = jeLD.getLogicalName();
        }

    }

    /**
     * Each call opens and enables a new device instance and stores it in cashDrawer. It returns
     * null when no name is known or when opening fails.
     */
    @Override
    public CashDrawer getCashDrawer()
    {
        if ( cashDrawerName.length() > 0 )
        {
            try
            {
                cashDrawer = new CashDrawer();
                cashDrawer.open(cashDrawerName);
                cashDrawer.setDeviceEnabled(true);
            }
            catch ( JposException e )
            {
                FBLogger.error(e.getMessage(), e);
                cashDrawer = null;

                return null;
            }
        }
        else
            cashDrawer = null;

        return cashDrawer;
    }

    /**
     * Closes the drawer opened last, if any, and forgets it.
     */
    @Override
    public void closeCashDrawer()
    {
        if ( cashDrawer != null )
        {
            try
            {
                cashDrawer.close();
            }
            catch ( JposException e )
            {
                FBLogger.error(e.getMessage(), e);
            }

            this.cashDrawer = null;
        }
    }

    /**
     * Each call opens a new display, claims it with a 1000 ms timeout, enables it and clears its
     * text. It returns null when no name is known or when any of these steps fails.
     */
    @Override
    public LineDisplay getLineDisplay()
    {

        if ( lineDisplayName.length() > 0 )
        {
            try
            {
                lineDisplay = new LineDisplay();
                lineDisplay.open(lineDisplayName);
                lineDisplay.claim(1000);
                lineDisplay.setDeviceEnabled(true);
                lineDisplay.clearText();
            }
            catch ( JposException e )
            {
                FBLogger.error(e.getMessage(), e);
                lineDisplay = null;

                return null;
            }

        }
        else
            lineDisplay = null;

        return lineDisplay;
    }

    /**
     * Closes and forgets the current display, if any; a failed close is logged and the field is
     * still cleared.
     */
    @Override
    public void closeLineDisplay()
    {
        if ( lineDisplay == null )
            return;

        try
        {
            lineDisplay.close();
        }
        catch ( JposException e )
        {
            FBLogger.error(e.getMessage(), e);
        }
        lineDisplay = null;
    }

    /**
     * Method used to send an event to the given destination using the current socket communication.
     *
     * @param event
     *            the event to send to communication channel
     *
     * @return true unless there is an error
     */
    @Override
	public boolean send(EVEvent event)
    {
        // Errors are shown in a dialog when a client is attached.
        return send(event, true);
    }

    /**
     * Writes one framed event. When not connected, it stores an error message, sets status 3 and
     * returns false without writing. Otherwise it sets status 4 during the write and restores the
     * earlier status afterwards, whether the write failed or not.
     */
    @Override
    public boolean send(EVEvent event, boolean showError)
    {

        if ( !this.isConnected() )
        {
            this.setMessage("Could not connect to the server.  Try again later, or contact your administrator if you continue to see this error.");

            if ( showError && emc != null )
            {
                emc.showMessage(getMessage(), "Error connecting to server", JOptionPane.ERROR_MESSAGE);
            }

            this.setConnectionStatus(3);
            return false;
        }

        // assumes that the client will regain its connection once the message
        // has been sent
        int oldStatus = getConnectionState();
        this.setConnectionStatus(4);

        // Every outgoing event carries the credentials under "userCreds" while they are set, so a
        // request after disconnect goes out without them.
        if ( userCredentials != null )
            event.addObject("userCreds", userCredentials);

        boolean success = false ;

        try
        {
            String xml = encode.encodeEvent(event);
            FBLogger.debug(xml); // For debugging

            // Send out the binary representation of the data size and then
            // the xml as encoded.
            byte[] bytes = xml.getBytes(encode.getEncodingType());
            // The length counts encoded bytes, not characters, so multi-byte characters are framed
            // correctly; for example, 120 bytes are sent as writeInt(120) followed by those 120
            // bytes.
            int size = bytes.length;
            synchronized (sendLock)
            {
                // writeInt puts the length as four big-endian bytes, which waitForReply reads back
                // with readInt.
                out.writeInt(size);
                out.write(bytes);
                out.flush();
            }
            success = true;
        }
        catch ( IOException ioe )
        {
            FBLogger.error("send caught an IOException" + ioe, ioe);
        }
        catch ( InvalidEventException iee )
        {
            FBLogger.error("send caught an InvalidEventException" + iee, iee);
        }

        // there was either an error, or this message was not sent fast enough
        this.setConnectionStatus(oldStatus);
        return success;
    }

    /**
     * Determines if this manager is setup as a client program for the first time.
     *
     * @return true if this is the first time
     */
    @Override
	public boolean isInitialSetup()
    {
        return initialSetup;
    }

    @Override
	public void setInitialSetup(boolean initialSetup)
    {
        this.initialSetup = initialSetup;
    }

    /**
     * Sends an EVEvent via the given connection and waits for a single
     * response. In an ideal situation, this manager will keep its connection
     * after an EVEvent has been sent and wait for an exclusive time period
     * until the message has been returned in a positive or negative form. If an
     * exception occurs during this time, then the repsonse will not be returned
     * within the exclusive receive method. If no exception occurs, and the
     * recipe returns in response before this time period completes, then it
     * will be returned.
     *
     * @param event
     *            the EVEvent to send to its destination
     *
     * @return the response message to the submited event
     */
    @Override
	public EVEvent sendAndWait(EVEvent event)
    {
        // Waits up to DEFAULT_WAIT_REPLY ms and shows error dialogs for exception replies.
        return this.sendAndWait(event, DEFAULT_WAIT_REPLY);
    }

    /**
     * Sends an EVEvent via the given connection and waits for a single
     * response. In an ideal situation, this manager will keep its connection
     * after an EVEvent has been sent and wait for an exclusive time period
     * until the message has been returned in a positive or negative form. If an
     * exception occurs during this time, then the repsonse will not be returned
     * within the exclusive receive method. If no exception occurs, and the
     * recipe returns in response before this time period completes, then it
     * will be returned.
     *
     * @param event
     *            the EVEvent to send to its destination
     * @param waitTime
     *            the amount of time to wait for a message to return, in
     *            milliseconds
     *
     * @return the response message to the submited event
     */
    @Override
    public synchronized EVEvent sendAndWait(EVEvent event, int waitTime)
    {
        // Synchronized like the three-argument method it calls, so one thread holds the monitor
        // across the whole exchange.
        return this.sendAndWait(event, waitTime, true);
    }

    /**
     * Sends an EVEvent via the given connection and waits for a single response. In an ideal situation, this manager will keep its connection after an EVEvent has been sent and wait for an exclusive time period until the message has been returned in a positive or negative form. If an exception occurs during this time, then the
     * repsonse will not be returned within the exclusive receive method. If no exception occurs, and the recipe returns in response before this time period completes, then it will be returned.
     *
     * @param event
     *            the EVEvent to send to its destination
     * @param showErrorDialog
     *            whether to show any error messages returned
     *
     * @return the response message to the submited event
     */
    @Override
    public EVEvent sendAndWait(EVEvent event, boolean showErrorDialog)
    {
        // Not synchronized itself; the three-argument method it calls is.
        return this.sendAndWait(event, DEFAULT_WAIT_REPLY, showErrorDialog);
    }

    /**
     * Shows the wait cursor on the modal frame and, with a client, makes the root frame's glass
     * pane visible while a request is outstanding.
     */
    private void busy()
    {
        Frame frame = UtilGui.getModalFrame();
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if ( emc != null )
        {
            emc.getRootFrame().getGlassPane().setVisible(true);
        }
    }

    /**
     * Undoes busy; sendAndWait calls it on every exit, including the refusal on the reader thread.
     */
    private void unbusy()
    {
        Frame frame = UtilGui.getModalFrame();
        frame.setCursor(Cursor.getDefaultCursor());
        if ( emc != null )
        {
            emc.getRootFrame().getGlassPane().setVisible(false);
        }
    }

    /**
     * Sends an EVEvent via the given connection and waits for a single response. In an ideal situation, this manager will keep its connection after an EVEvent has been sent and wait for an exclusive time period
     * until the message has been returned in a positive or negative form. If an exception occurs during this time, then the repsonse will not be returned within the exclusive receive method. If no exception
     * occurs, and the recipe returns in response before this time period completes, then it will be returned.
     *
     * @param event
     *            the <code>EVEvent</code> to send to its destination
     * @param waitTime
     *            the amount of time to wait for a message to return, in milliseconds
     * @param showErrorDialog
     *            whether to show any error messages returned
     *
     * @return the response message to the submited event
     */
    public synchronized EVEvent sendAndWait(EVEvent event, int waitTime, boolean showErrorDialog)
    {
        // Sends one event and blocks until the reader thread delivers the reply or waitTime ms
        // pass. The method is synchronized because waitEvent and waitLocation are single slots, so
        // only one request may be outstanding per manager. The reply comes back with the caller's
        // original source as its destination. With a client attached, a missing reply shows an
        // error and returns null.
        EVEvent ret = null;

        this.busy();

        // do not wait for a return event on the reader thread as it makes
        // processing of the event impossible
        if ( (readerThread != null) && Thread.currentThread().getName().equals(readerThread.getName()) )
        {
            // The reader thread delivers the replies itself, so waiting on it would block until
            // the timeout and nothing else would be read.
            FBLogger.debug("Tried to call send and wait from within the reader thread:" + event.getSource().getModule() + "-" + event.getSource().getHandler());
            this.unbusy();
            throw new IllegalStateException("Cannot call 'sendAndWait' from inside the HandleEvent thread");
        }

        // The default locale of this JVM travels with every request sent this way.
        event.setUserLocale(Locale.getDefault());

        // back up source in case of exception
        EventLocation originalSource = event.getSource();
        // The caller's event object keeps waitLocation as its source after this method returns.
        event.setSource(waitLocation); // the reader thread recognizes replies to this
        // location and wakes the waiting thread

        waitEvent = null;
        try
        {
            // The reader notifies lock only while holding it, and this thread holds it from send
            // until wait releases it, so the reply cannot be signalled before the wait begins.
            synchronized (lock)
            {
                if ( this.send(event) )
                {
                    // Skipped when send fails, so a failed send returns quickly with no reply.
                    // Object.wait(0) waits with no time limit, so a waitTime of 0 waits until
                    // notified.
                    lock.wait(waitTime);
                }
            }
        }
        catch ( InterruptedException e )
        {
            FBLogger.error("Interrupted while waiting for the return event" + e.getMessage(), e);
        }
        finally
        {
            this.unbusy();
        }

        // Without a client, a missing reply is not reported here, and null goes through the
        // exception check and is returned.
        if ( this.waitEvent == null && emc != null )
        {
            FBLogger.error("Never received response from server after send");
            DlgExceptionMain.showError(new ExceptionMainFree(CodeObjectConst.SERVER, CodeErrorConst.FREE_MESSAGE, new Object[] {"Unable to send data to the server, please contact fishbowl support at 1-800-555-0199."}));

            return null;
        }

        // The reply is re-addressed to where the caller's event came from, so callers see it as
        // answering their own location.
        if ( this.waitEvent != null )
            this.waitEvent.setDestination(originalSource);

        // Exception replies are turned into error handling here, with a dialog only when
        // showErrorDialog is true.
        EVEventUtil.checkEventForExceptionMain(waitEvent, showErrorDialog);

        ret = waitEvent;
        // Cleared so a late reply from another request cannot be handed to the next caller.
        waitEvent = null;

        return ret;
    }

    /**
     * Causes this manager to wait for an uninterrupted exclusive send method to refresh its length of connection. This method will wait for an extended period of time, but requires continuous calling over an infinite
     * period in ordfer to wait and receive messages. This method will tell the current thread to wait until a message has been passed to it and for a given period of time.
     *
     * @return the EvEvent that was received, or null
     */
    @Override
	public EVEvent waitForReply()
    {
        // Reads exactly one framed message and parses it, returning null on any failure. A read
        // timeout changes nothing. A clean end of stream, unless disconnecting, marks the
        // connection lost and shows the message in a dialog. Other read errors mark it lost
        // quietly. Subclasses are caught before IOException, since InterruptedIOException and
        // EOFException are both IOExceptions.
        byte[] bytes = null;
        try
        {
            // Blocks until four bytes arrive or the socket read timeout expires.
            int size = in.readInt(); // Peel off the pre-pended bytes length
            bytes = readMessageBytes(size);
        }
        catch ( InterruptedIOException ignore )
        {
            // A socket read timeout lands here as SocketTimeoutException, so a quiet connection is
            // not treated as lost.
            return null;
        }
        catch ( EOFException ignore )
        {
            if ( disconnecting )
                return null;

            this.setNotConnected();

            if ( emc != null )
            {
                emc.showMessage(this.getMessage(), "Logout", JOptionPane.ERROR_MESSAGE);
            }

            return null;
        }
        catch ( IndexOutOfBoundsException ignore )
        {
            if ( disconnecting )
                return null;

            this.setNotConnected();

            return null;
        }
        catch ( IOException ignore )
        { // should only occur if the client has disconnected
            if ( disconnecting )
                return null;

            this.setNotConnected();

            return null;
        }

        if ( bytes == null )
            return null;

        EVEvent event = null;

        ByteArrayInputStream bis;
        try
        {

            // The whole received message is written to the info log before parsing.
            FBLogger.info(new String(bytes));
            bis = new ByteArrayInputStream(bytes);
            event = parser.parseMessage(bis);

            FBLogger.info("Received a message at " + System.currentTimeMillis() + "ms");
        }
        catch ( InvalidXMLException ixe )
        {
            // A message that cannot be parsed is logged and null is returned; the connection state
            // is left alone.
            FBLogger.error("Bad XML message:" + ixe, ixe);
        }

        return event;
    }

    /**
     * Reads exactly size bytes from the socket stream, in chunks of at most 8192 bytes, because
     * one read may return fewer bytes than asked. For example, 20000 bytes arriving in full reads
     * come in as 8192, 8192 and 3616. A size of 0 returns an empty array. A negative size throws
     * an IOException, and end of stream throws an EOFException.
     */
    private byte[] readMessageBytes(int size) throws IOException
    {
        if ( size < 0 )
            throw new IOException("Invalid message length: " + size);

        int chunkSize = Math.min(size, 8192);
        // The buffer starts no larger than one chunk and grows as bytes arrive, so a large
        // declared size allocates nothing in advance.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0)
        {
            int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if ( read < 0 )
                throw new EOFException();
            buffer.write(chunk, 0, read);
            remaining -= read;
        }
        return buffer.toByteArray();
    }

    private void setNotConnected()
    {
        // Status 3 is what makes the reader loop in run tear the session down after a null read.
        this.setConnectionStatus(3);

        FBLogger.info("WaitForMessage catches IO Exception... lost connection");
        this.setMessage("The connection to the server has been lost.");
    }

    /**
     * Reads frames on the calling thread, one WaitThread per frame, until one comes from
     * handlerName's source handler or is an exception reply. Frames from other handlers are
     * dropped. Each frame is polled every 100 ms for at most DEFAULT_WAIT_REPLY / 100 polls, which
     * is 36000 polls, about an hour, with the default. Returns null on timeout or on a read
     * failure.
     */
    @Override
	public EVEvent waitForReply(String handlerName)
    {
        EVEvent reply = null;
        do
        {

            WaitThread t = new WaitThread();
            t.start();

            int count;
            try
            {
                count = 0;
                // Polling stops early once a reply is in or the reading thread has ended without
                // one, for example after a read timeout or a lost connection.
                while (count < DEFAULT_WAIT_REPLY / 100 && t.getReply() == null && t.isAlive())
                {
                    TimeUnit.MILLISECONDS.sleep(100);
                    count++;
                }
            }
            catch ( InterruptedException e )
            {
                FBLogger.error(e.getMessage(), e);
            }

            // A reading thread still blocked after the poll limit is stopped, so its late reply is
            // never used.
            if ( t.isAlive() )
                t.stop();

            reply = t.getReply();

        }
        while (reply != null && !reply.isMessageException() && !reply.getSource().getHandler().equals(handlerName));

        // For example, while waiting for "verifyRegistration", a "notify" frame is dropped and the
        // next frame is read.
        return reply;
    }

    /**
     * Method that starts a new message transaction and sends it to the given destination using the given handler. This method is useful for sending a new request, but the user must be aware that he must also reset the
     * source so that any replies will be sent to the right handler. This method will set the source of the reply, but because it does not know the handler it is not able to set it. This method is very useful when
     * handling messages to handlers who will not proceed any further.
     *
     * @param module
     *            the given module to send the message to
     * @param handler
     *            the name of the handler in the module to send the message to
     *
     * @return the event created
     *
     * @deprecated Use the {@link #createRequest(MethodConst)} method.
     */
    @Deprecated
    @Override
	public EVEvent createRequest(String module, String handler)
    {
        // Connects first, which may open the login dialog; the event is built even if that fails.
        this.connect(true);

        // The source carries only the address, with module and handler unset, so replies have no
        // handler to go to unless the caller sets one, as the overloads below do.
        return new EVEventImpl(this.getSourceLocation(), this.getDestLocation(module, handler), 101, 1);
    }

    /**
     * Method that starts a new message transaction and sends it to the given destination using the given handler. This method is useful for sending a new request, but the user must be aware that he must also reset the
     * source so that any replies will be sent to the right handler. This method will set the source of the reply, but because it does not know the handler it is not able to set it. This method is very useful when
     * handling messages to handlers who will not proceed any further.
     *
     * @param destinationMethod
     *            the given module and method to send the message to
     *
     * @return the event created
     */
    @Override
	public EVEvent createRequest(MethodConst destinationMethod)
    {
        this.connect(true);

        return new EVEventImpl(this.getSourceLocation(), this.getDestLocation(destinationMethod), 101, 1);
    }

    /**
     * Method that starts a new message transaction and sends it to the given destination using the given handler. This method is useful for sending a new request, but the user must be aware that he must also reset the
     * source so that any replies will be sent to the right handler. This method will set the source of the reply, but because it does not know the handler it is not able to set it. This method is very useful when
     * handling messages to handlers who will not proceed any further.
     *
     * @param destModule
     *            the given module to send the message to
     * @param destHandler
     *            the name of the handler in the module to send the message to
     * @param sourceModule
     *            module name to reset the source to the correct location of where an reply response should return
     * @param sourceHandler
     *            the handler of the module to reset the source to the correct location of where an reply response should return
     *
     * @return the created event
     */
    @Override
	public EVEvent createRequest(String destModule, String destHandler, String sourceModule, String sourceHandler)
    {
        // getSourceLocation builds a new EventLocation on each call, so these setters change only
        // this event's source, not the stored sourceLocation.
        EVEvent event = this.createRequest(destModule, destHandler);
        event.getSource().setModule(sourceModule);
        event.getSource().setHandler(sourceHandler);

        return event;
    }

    /**
     * Method that starts a new message transaction and sends it to the given destination using the given handler. This method is useful for sending a new request, but the user must be aware that he must also reset the
     * source so that any replies will be sent to the right handler. This method will set the source of the reply, but because it does not know the handler it is not able to set it. This method is very useful when
     * handling messages to handlers who will not proceed any further.
     *
     * @param destMethod
     *            the given module and method to send the message to
     * @param sourceModule
     *            module name to reset the source to the correct location of where an reply response should return
     * @param sourceHandler
     *            the handler of the module to reset the source to the correct location of where an reply response should return
     *
     * @return the created event
     */
    @Override
	public EVEvent createRequest(MethodConst destMethod, String sourceModule, String sourceHandler)
    {
        EVEvent event = this.createRequest(destMethod);
        event.getSource().setModule(sourceModule);
        event.getSource().setHandler(sourceHandler);

        return event;
    }

    /**
     * Method that starts a new message transaction and sends it to the given destination using the given handler. This method is useful for sending a new request, but the user must be aware that he must also reset the
     * source so that any replies will be sent to the right handler. This method will set the source of the reply, but because it does not know the handler it is not able to set it. This method is very useful when
     * handling messages to handlers who will not proceed any further.
     *
     * @param destMethod
     *            the given module and method to send the message to
     * @param source
     *            the module handler that the message is coming from
     * @param sourceHandlerMethod
     *            the method of the handler that the message is returning to
     *
     * @return the created event
     */
    @Override
	public EVEvent createRequest(MethodConst destMethod, EVEventHandler source, String sourceHandlerMethod)
    {
        // The source handler's name is used as the source module, and sourceHandlerMethod as the
        // source handler.
        return this.createRequest(destMethod.getModuleName(), destMethod.getMethodName(), source.getHandlerName(), sourceHandlerMethod);
    }

    @Override
    public String getServerAddress()
    {
        if ( serverAddress == null )
            return DEFAULT_ADDRESS;

        return serverAddress;
    }

    @Override
    public void setServerAddress(String serverAddress)
    {
        this.serverAddress = serverAddress;
    }

    @Override
    public int getServerPort()
    {
        if ( serverPort == 0 )
            return DEFAULT_PORT;

        return serverPort;
    }

    @Override
    public void setServerPort(int serverPort)
    {
        this.serverPort = serverPort;
    }

    @Override
    public UserCredentials getUserCredentials()
    {
        return userCredentials;
    }

    @Override
    public void setUserCredentials(UserCredentials userCredentials)
    {
        this.userCredentials = userCredentials;
    }

    @Override
	public String getSourceName()
    {
        return sourceName;
    }

    @Override
	public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    /**
     * The state is also pushed to the client, when there is one, on every change, including the
     * temporary 4 set during send.
     */
    @Override
    public final void setConnectionStatus(int status)
    {
        connectionState = status;

        if ( emc != null )
            emc.setConnectionStatus(status);

    }

    @Override
	public int getConnectionState()
    {
        return connectionState;
    }

    @Override
	public String getDestName()
    {
        return destName;
    }

    @Override
	public void setDestName(String destName)
    {
        this.destName = destName;
    }

    @Override
	public String getServerName()
    {
        return serverName;
    }

    @Override
	public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    @Override
	public ObjectRepository getRepository()
    {
        return repository;
    }

    @Override
    public FBDataCache getCacheFBData()
    {
        return cacheFBData;
    }

    @Override
    public void setRepository(ObjectRepository repository)
    {
        this.repository = repository;
    }

    @Override
	public HashMap getModules()
    {
        return modules;
    }

    @Override
	public void setModules(HashMap modules)
    {
        this.modules = modules;
    }

    /**
     * Method used to originate a request based on the given source. If the source isn't needed for another task, rather if it is superfluous, then it should be sent to the server via this method.
     *
     * @param source
     *            the source to send a request to
     */
    @Override
	public void sendRequest(ObjectSource source)
    {
        // Sends a load request for one object without waiting. The reply is addressed to module
        // "objectRepository", handler "loadObject", and arrives through the reader thread. Nothing
        // is sent while not registered, and the request time is then not updated either.
        if ( this.isRegistered() )
        {
            EVEvent request = this.createRequest(source.getModule(), source.getHandler(), "objectRepository", "loadObject");
            request.add("objectID", source.getObjectID());
            this.send(request);

            // The request time is recorded even when send failed.
            source.setTimeOfLastRequest(System.currentTimeMillis());
        }
    }

    @Override
	public boolean isRegistered()
    {
        return registered;
    }

    private void setRegistered(boolean registered)
    {
        this.registered = registered;
    }

    /**
     * A blank {@link EventLocation}.
     *
     * @return the sourceLocation
     */
    @Override
	public EventLocation getSourceLocation()
    {
        // Each call returns a new EventLocation built from sourceLocation, and callers fill in
        // module and handler on that object.
        return new EventLocation(sourceLocation);
    }

    /**
     * An EventLocation with the given module and handler filed in.
     *
     * @param module
     *            the module
     * @param handler
     *            the handler
     * @return the sourceLocation
     */
    @Override
	public EventLocation getSourceLocation(String module, String handler)
    {
        EventLocation el = this.getSourceLocation();
        el.setModule(module);
        el.setHandler(handler);

        return el;
    }

    /**
     * @param address
     *            the address of the sourceLocation to set
     */
    @Override
	public void setSourceLocation(String address)
    {
        // Only the address is kept, with null module and handler; loginSuccess calls this with the
        // connection name, which then marks every later event.
        sourceLocation = new EventLocation(address, null, null);
    }

    /**
     * @return the sourceType
     */
    @Override
	public String getSourceType()
    {
        return sourceType;
    }

    /**
     * @param sourceType
     *            the sourceType to set
     */
    @Override
	public void setSourceType(String sourceType)
    {
        this.sourceType = sourceType;
    }

    /**
     * A blank {@link EventLocation}.
     *
     * @return the destLocation
     */
    @Override
	public EventLocation getDestLocation()
    {
        return new EventLocation(destLocation);
    }

    /**
     * An {@link EventLocation} with the given module and handler filed in.
     *
     * @param module
     *            the module
     * @param handler
     *            the handler
     *
     * @return the destLocation
     *
     * @deprecated Use the EventLocation of the destination of the {@link com.peldatec.common.MethodConst} that defines the destination.
     */
    @Deprecated
    @Override
	public EventLocation getDestLocation(String module, String handler)
    {
        EventLocation el = this.getDestLocation();
        el.setModule(module);
        el.setHandler(handler);

        return el;
    }

    /**
     * An {@link EventLocation} with the given destination method filed in.
     *
     * @param destMethod
     *            the destination method
     * @return the destLocation
     */
    @Override
	public EventLocation getDestLocation(MethodConst destMethod)
    {
        EventLocation el = this.getDestLocation();
        el.setModule(destMethod.getModuleName());
        el.setHandler(destMethod.getMethodName());

        return el;
    }

    /**
     * @param address
     *            the address of the destLocation to set
     */
    @Override
	public void setDestLocation(String address)
    {
        // Only the address is kept; every destination is built from it with the module and handler
        // filled in per request.
        destLocation = new EventLocation(address, null, null);
    }

    /**
     * This method registers a dialog as a handler of an event.
     *
     * @param eventHandler
     *            the handler of an event
     */
    @Override
	public void registerEventHandler(EVEventHandler eventHandler)
    {
        // Adds a handler under a unique name and renames the handler to match. If "dlg" is taken,
        // it tries "dlg0", then "dlg1", and so on. handlerHandleEvent finds handlers by the
        // destination module of an event, so a renamed handler only gets events addressed to its
        // new name.
        String uniqueKey = eventHandler.getHandlerName();

        int i = 0;
        while (this.getEventHandlers().containsKey(uniqueKey))
        {
            uniqueKey = eventHandler.getHandlerName() + (i++);
        }
        eventHandler.setHandlerName(uniqueKey);

        this.getEventHandlers().put(eventHandler.getHandlerName(), eventHandler);
    }

    /**
     * This method removes a dialog as a handler of an event.
     *
     * @param eventHandler
     *            the handler of an event
     */
    @Override
	public void unRegisterEventHandler(EVEventHandler eventHandler)
    {
        // Removes the handler by its current name, which includes any suffix added by
        // registerEventHandler.
        this.getEventHandlers().remove(eventHandler.getHandlerName());
    }

    /**
     * @return the eventHandlers
     */
    protected Map<String, EVEventHandler> getEventHandlers()
    {
        return eventHandlers;
    }

    /**
     * Passes an event off to an event handler if it is registered for the destination module of that event.
     *
     * @param event
     *            the event to handle
     */
    private boolean handlerHandleEvent(EVEvent event)
    {
        // The destination module of an event picks the handler; a missing handler, or one that
        // returns false, gives false.
        String moduleHandler = event.getDestination().getModule();
        EVEventHandler eventHandler = this.eventHandlers.get(moduleHandler);

        return ((eventHandler != null) && eventHandler.handleEvent(event));
    }

    /**
     * Method that should be used to get the mode that this manager is operating in.
     *
     * @return the mode
     */
    @Override
	public int getMode()
    {
        return mode;
    }

    /**
     * Method that should be used to set the mode that this manager is operating.
     *
     * @param mode
     *            the mode to set to
     */
    @Override
	public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * Simple method that will print statistics about the repository to the given stream.
     *
     * @param ps
     *            the stream to print to
     */
    @Override
	public void printRepositoryStats(PrintStream ps)
    {
        repository.printStats(ps);
    }

    /**
     * Gets a message as loaded after an event was received.
     *
     * @return the message
     */
    @Override
	public String getMessage()
    {
        return message;
    }

    /**
     * Sets the message of this loader to the given message.
     *
     * @param message
     *            the message to set to
     */
    @Override
	public void setMessage(String message)
    {
        // Also forwarded to statusMessage when it is set; several failure paths call this before
        // showing the same text.
        this.message = message;

        if ( statusMessage != null )
        {
            statusMessage.setMessage(message);
        }
    }

    /**
     * Indicates whether the current user has access to the given module. This function will attempt to connect if it currently does not have a connection.
     *
     * @param moduleName
     *            the name of the module to check for
     *
     * @return true if the user has a valid registration and has access to the given module
     */
    @Override
    public boolean hasModuleAccess(String moduleName)
    {
        return this.hasModuleAccess(moduleName, true);
    }

    @Override
    public boolean hasModuleAccess(String moduleName, boolean verbose)
    {
        // Connects first, which may open the login dialog, and refuses access when the manager is
        // still not registered afterwards.
        this.connect(true);

        if ( !this.isRegistered() )
        {
            return false;
        }

        // There are two modules at the top level that everyone has access to.
        if ( Module.USER.getName().equals(moduleName) || Module.MY_FISHBOWL.getName().equals(moduleName) )
        {
            // The USER and MY_FISHBOWL Module names are allowed without looking at the
            // credentials.
            return true;
        }

        // Otherwise we check the user credentials
        if ( userCredentials.hasModuleAccess(moduleName) )
        {
            return true;
        }

        // The part of the name before the first '-' is used for display and for the edition check;
        // "Sales Order-View" becomes "Sales Order". A leading '-' gives index 0 and leaves the
        // name whole.
        String displayName = moduleName;
        int index = moduleName.indexOf('-');
        if ( index > 0 )
        {
            displayName = moduleName.substring(0, index);
        }

        // Dialogs appear only when verbose is true and a client exists; the result is false either
        // way.
        if ( verbose && (emc != null) )
        {
            // The administrator is at Manufacturing Edition. Use specialized message.
            if ( "admin".equalsIgnoreCase(userCredentials.getUsername())
            && ((Module.MO.getName().equalsIgnoreCase(displayName)) || (Module.BOM.getName().equalsIgnoreCase(displayName))) )
            {
                emc.showMessage("This Feature is only available in the Manufacturing Edition", "Need Edition Upgrade", JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                emc.showMessage(String.format("You are not authorized to use the '%s' module.", displayName), "Authorization Fail", JOptionPane.ERROR_MESSAGE);
            }
        }

        return false;
    }

    /**
     * Method used to originate a request based on the given source. If the source isn't needed for another task, rather if it is superfluous, then it should be sent to the server via this method.
     *
     * @param source
     *            the source to send a request to
     */
    @Override
    public void sendAndWaitRequest(ObjectSource source)
    {
        // Blocking form of sendRequest. The reply goes through handleEvent, so the data cache and
        // repository see it first, and the request time is recorded even when no reply came.
        if ( this.isRegistered() )
        {
            EVEvent request = this.createRequest(source.getModule(), source.getHandler(), "objectRepository", "loadObject");
            request.add("objectID", source.getObjectID());
            EVEvent reply = this.sendAndWait(request);
            if ( reply != null )
            {
                this.handleEvent(reply);
            }

            source.setTimeOfLastRequest(System.currentTimeMillis());
        }
    }

    @Override
    public void setBaseFrame(Frame frame)
    {
        this.frame = frame;
    }

    @Override
    public Frame getbaseFrame()
    {
        return frame;
    }

    /**
     * Reads a single frame with waitForReply so that waitForReply(String) can bound the wait by
     * polling and give up on a read that does not return.
     */
    private class WaitThread extends Thread
    {
        /**
         * Written by this thread and read by the polling thread; it stays null when the read
         * failed or timed out.
         */
        EVEvent reply;

        public WaitThread()
        {
            super("WaitThread");
        }

        EVEvent getReply()
        {
            return reply;
        }

        @Override
        public void run()
        {
            reply = EVEManagerImpl.this.waitForReply();
        }
    }

}
