/*
 * Serves one connected peer of the event engine over a pair of data streams that subclasses
 * supply. A reader thread pulls length-prefixed frames off the input, parses each one as client
 * event XML, API XML or API JSON, and puts the resulting events into the private inBox queue. The
 * thread that calls run drains inBox and, for each event, passes it to the shared outBox for the
 * engine, handles it here, or writes it back to the peer. API callers log in through an
 * integratedapp table check, a generated ticket and ApiSession records kept by Eve; standard
 * clients go through an attemptRegistration then verifyRegistration round trip. The registered
 * flag, ticket, credentials, connectionType and lastEvent are shared between the reader thread,
 * the outgoing thread and the inactivity timer.
 */
package com.peldatec.eve.io;

import com.peldatec.client.common.Keys;
import com.peldatec.common.ErrorCodes;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.Notification;
import com.peldatec.common.data.RunningScheduledTask;
import com.peldatec.common.versioning.ClientUpdate;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.Eve;
import com.peldatec.eve.Stoppable;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.parser.EventEncoder;
import com.peldatec.eve.parser.EventParser;
import com.peldatec.eve.parser.InvalidXMLException;
import com.peldatec.eve.queue.OrderedEventQueue;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.security.Password;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.FBSchedule;
import com.dortevia.plugins.PluginScannerUtil;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.UtilXML;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.TableRowData;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.xml.sax.InputSource;

/**
 * Abstract base for one peer connection. Equality and hashCode come only from a per-instance
 * random UUID, so two proxies for the same user and address are distinct map keys; the hashCode
 * also serves as the session id stored in events.
 */
public abstract class SourceProxy extends Stoppable implements MesgConst, ErrorCodes, TableRowData, Serializable {

    /**
     * setType stores TYPE_SERIAL only for exactly 1; any other value is stored as TYPE_IP.
     */
    public static final int TYPE_IP = 0;
    public static final int TYPE_SERIAL = 1;

    public static final int USER_TYPE_STANDARD = 10;
    /**
     * Switched on by handleEvent when an attemptWebRegistration event arrives; otherwise the user
     * type stays standard.
     */
    public static final int USER_TYPE_WEB = 20;

    /**
     * Read through Integer.getInteger, so this is a JVM system property name, not a
     * ServerProperties key.
     */
    public static final String PROPERTY_MESSAGE_MAX_SIZE = "MessageMaxSize";
    /**
     * 10 * 1024 * 1024 = 10485760 bytes; frames larger than this are dropped by readMessage.
     */
    public static final int DEFAULT_MAX_SIZE = 10485760; // 10 MB
    public static final int VIEW_DEFAULT = 10;

    /**
     * Key under which events carry a ResponseType id (0 for XML, 1 for JSON), so replies produced
     * later can be written in the caller's format.
     */
    public static final String KEY_RESPONSE_TYPE = "ResponseType";
    /**
     * Outcomes chosen by processEvent's first switch and acted on by its second; any value not
     * listed falls to the ignore branch.
     */
    protected static final int RESPONSE_IGNORE = 0;
    protected static final int RESPONSE_HANDLE = 1;
    protected static final int RESPONSE_SEND = 2;
    protected static final int RESPONSE_PASS = 3;
    /**
     * Registration requests are built with this type so that pass recognises them and rewrites
     * them to type 101 before they reach the engine.
     */
    protected static final int MSG_LOCAL_REQUEST = 1073741925;
    private static final Logger LOGGER = FBLogger.getLogger(SourceProxy.class);
    private static final String FBI_JSON = "FbiJson";
    private static final String FBI_XML = "FbiXml";
    /**
     * These fragments are concatenated around the ticket and status code. For ticket T and code C
     * the XML reply reads <FbiXml><Ticket><Key>T</Key></Ticket><FbiMsgsRs
     * statusCode="C"/></FbiXml>, and the JSON reply is that same string passed through
     * XML.toJSONObject.
     */
    private static final String API_JSON_START_TICKET = "<FbiJson><Ticket><Key>";
    private static final String API_XML_START_TICKET = "<FbiXml><Ticket><Key>";
    private static final String API_TICKET_CLOSE = "</Key></Ticket><FbiMsgsRs statusCode=\"";
    private static final String API_JSON_MSG_END = "\"/></FbiJson>";
    private static final String API_XML_MSG_END = "\"/></FbiXml>";
    /**
     * Milliseconds, derived from the TIMEOUT property in startTimer; zero until the timer is
     * started at registration.
     */
    private long inactivityTimeout;
    /**
     * Epoch milliseconds of the last accepted inbound event; the inactivity timer compares against
     * it and getData shows it.
     */
    private long lastEvent;
    /**
     * Null until an API login or a ticketed request sets it; every API reply embeds whatever value
     * it holds at that moment.
     */
    private String ticket;
    private int type = 0;  //Use SourceProxy.TYPE_IP or SourceProxy.TYPE_SERIAL
    /**
     * Rewritten by the reader thread for every message, before parsing, so error replies for a
     * message that fails to parse still go out in that message's format.
     */
    private ResponseType connectionType;
    /**
     * setUser maps null to an empty string, so this is never null; it forms the first part of
     * getName.
     */
    private String user = "<unknown>";
    private int userTypeID = USER_TYPE_STANDARD;
    private String serverName;
    private UserCredentials userCred;
    /**
     * Shown in getName only when it is greater than 1; setTag clamps negative values to 0.
     */
    private int tag = 0; //used to distinguish sessions
    /**
     * Gates processEvent: type 101 requests from the peer are passed to the engine only once this
     * is true.
     */
    private boolean registered;
    /**
     * Set by the outgoing loop when a shutdown is in progress and the queue returns no event;
     * reported by isFinished.
     */
    private boolean shutDown = false;
    private Keys keys;
    private String encodeType;
    private String clientType = "Unknown";
    /**
     * Transient fields are excluded from serialization; only the identity, user and session data
     * are meant to travel.
     */
    private transient ReaderDaemon daemon = new ReaderDaemon();
    private transient Timer timer;
    /**
     * Holds both the reader's parsed events and events other components queue for this peer;
     * getLock exposes it.
     */
    private transient OrderedEventQueue inBox = new OrderedEventQueue();
    /**
     * Shared engine input queue handed in by the constructor; pass is its only writer here.
     */
    private transient OrderedEventQueue outBox = null;
    private transient SourceList sources = null;
    private transient Eve eve;
    /**
     * Final and assigned at construction, so equals and hashCode stay stable for the life of the
     * object.
     */
    private final UUID randomHash = UUID.randomUUID();

    /**
     * Leaves sources, outBox, eve and keys unset; outgoing and the login paths use them, so
     * instances made this way need them set before run.
     */
    protected SourceProxy() {
    }

    /**
     * Normal construction path: wires the connection to the source list, the engine queue and the
     * server name before any thread starts.
     */
    protected SourceProxy(SourceList sourceList, OrderedEventQueue output, String engineName, Keys keys) {
        this();
        init(sourceList, output, engineName, keys);
    }

    /**
     * Read by readMessage, which locks on the returned stream, so a subclass should return the
     * same instance every time.
     */
    protected abstract DataInputStream getInput();

    /**
     * Every reply path writes a four-byte length followed by the payload to this stream.
     */
    protected abstract DataOutputStream getOutput();

    /**
     * Forms the middle of getName, and therefore part of the routing address this connection
     * answers to.
     */
    public abstract String getAddress();

    /**
     * Reads the event encoding name once and looks up the Eve bean; encodeMessage and checkIA
     * depend on both being set here.
     */
    private void init(SourceList sourceList, OrderedEventQueue output, String engineName, Keys keys) {
        setServerName(engineName);
        sources = sourceList;
        outBox = output;
        this.keys = keys;
        encodeType = ServerProperties.getProperty(PropertyConst.EVENT_ENCODE);
        eve = SpringFactoryEve.getBean(Eve.class);
    }

    /**
     * Starts the reader on a new thread and then runs the outgoing loop on the caller's thread, so
     * this call blocks until that loop ends and the proxy has been removed from the source list.
     */
    final public void run() {
        //start input daemon
        new Thread(daemon, "SourceProxy-readDaemon").start();
        //launch outgoing thread
        outgoing();
    }

    /**
     * Both kick and timeout go through logoff, which differs only in the reason text shown to the
     * peer.
     */
    public void kick() {
        logoff("You have been logged off the server by an administrator.");
    }

    private void timeout() {
        logoff("You have been logged off due to inactivity.");
    }

    /**
     * Queues a type 105 unregister event addressed from the server to this connection, which
     * processEvent sends to the peer. It is queued before requestStop because the outgoing loop
     * only ends on an iteration where nextEvent returns null, so the notice is still delivered.
     */
    public void logoff(String reason) {
        EventLocation src = new EventLocation(getServerName(), "moduleCommander", "unregister");
        EventLocation dest = new EventLocation(getName(), "moduleCommander", "unregister");
        EVEvent event = new EVEventImpl(src, dest, 105, RESPONSE_HANDLE);
        event.add(KeyConst.MESSAGE, reason);
        queueEvent(event);
        requestStop();
    }

    public void message(String message) {
        message(message, null);
    }

    /**
     * An empty or null username is left out of the event instead of being added as a blank NAME.
     */
    public void message(String message, String username) {
        message("message", message, username);
    }

    /**
     * Source and destination share the same handler, so the peer sees the handler name it is being
     * asked to run; the event goes through the queue like any other and is sent by the outgoing
     * thread.
     */
    public void message(String handler, String message, String username) {
        EventLocation src = new EventLocation(getServerName(), "moduleCommander", handler);
        EventLocation dest = new EventLocation(getName(), "moduleCommander", handler);
        EVEvent event = new EVEventImpl(src, dest, 105, RESPONSE_HANDLE);
        event.add(KeyConst.MESSAGE, message);
        if (!Util.isEmpty(username)) {
            event.add(KeyConst.NAME, username);
        }
        queueEvent(event);
    }

    /**
     * Wraps the notification object in a type 105 event from the server to this peer; processEvent
     * sends it because its source is the server.
     */
    public void notify(Notification notification) {
        EventLocation src = new EventLocation(getServerName(), "moduleCommander", "notify");
        EventLocation dest = new EventLocation(getName(), "moduleCommander", "notify");
        EVEvent event = new EVEventImpl(src, dest, 105, RESPONSE_HANDLE);
        event.addObject(KeyConst.NOTIFICATION, notification);
        queueEvent(event);
    }

    /**
     * Bundles the running task and both schedule lists into one event so the peer receives them
     * together.
     */
    public void updateSchedules(List<FBSchedule> scheduleList, List<FBSchedule> queueList, RunningScheduledTask runningTask) {
        EventLocation src = new EventLocation(getServerName(), "moduleCommander", "updateSchedule");
        EventLocation dest = new EventLocation(getName(), "moduleCommander", "updateSchedule");
        EVEvent event = new EVEventImpl(src, dest, 105, RESPONSE_HANDLE);
        event.addObject(KeyConst.SCHEDULE_RUNNING_TASK, runningTask);
        event.addList(KeyConst.SCHEDULE_LIST, scheduleList);
        event.addList(KeyConst.SCHEDULE_QUEUE, queueList);
        queueEvent(event);
    }

    /**
     * Thread to process outgoing events.
     */
    private void outgoing() {
        // The session is keyed by this proxy's hashCode, the same value placed in events under
        // KeyConst.SESSION, so modules can match events to it.
        try {
            EVEModule.createSession(hashCode());

            LOGGER.info(getName() + " <Outgoing> Ready");
            boolean finished = false;
            while (!finished) {
                // Sampled once per pass; while shutting down, nextEvent is called with false, and
                // a null result then marks the proxy finished.
                boolean stopping = isShuttingDown();
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.log(Level.TRACE, getName() + " <Outgoing> Waiting for an event to process");
                }
                EVEvent event = inBox.nextEvent(!stopping);
                // A null event during shutdown means the queue has nothing more to give.
                if ((event == null) && (stopping != false)) {
                    shutDown = true;
                }
                // The loop exits only after a stop was requested and the queue returned nothing,
                // so events queued before the stop are still processed.
                if (event == null) {
                    if (isStopRequested()) {
                        finished = true;
                    }
                }
                // processEvent returns at once on null, so an empty pass costs nothing.
                processEvent(event);
            }
            // Session invalidation sits after the loop rather than in finally, so it runs only
            // when the loop ends normally.
            LOGGER.info(getName() + " <Outgoing> Stopped");
            // We are exiting the thread make sure we close the session
            EVEModule.invalidateSession(hashCode());

        } finally {
            // Runs on every exit: the inactivity timer is cancelled and the proxy leaves the
            // SourceList, even if an exception escaped processing.
            if (timer != null) {
                timer.cancel();
            }
            if (!sources.removeSource(this)) {
                LOGGER.log(Level.DEBUG, " *** Failed to find user to remove *** ");
            }
        }
    }

    /**
     * Method to process incoming messages or pass them to the Eve.
     */
    private void incoming() {
        // Each pass reads one frame; readMessage returns null on timeouts, bad lengths and closed
        // streams, so those cases just loop and recheck the stop flag.
        while (!isStopRequested()) {
            byte[] message = readMessage();
            try {
                if ((message != null) && (!isShuttingDown())) {
                    // A new builder per message; the feature makes Xerces reject any document
                    // containing a DOCTYPE declaration, so no DTD or entity declarations are
                    // processed.
                    SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
                    builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    // Decoded with the platform default charset, only to test for the JSON marker
                    // and to feed the JSON parser.
                    String messageStr = new String(message);
                    // Any message whose text contains FbiJson anywhere takes this path, even if it
                    // is otherwise XML.
                    if (isJsonApi(messageStr)) {
                        this.connectionType = ResponseType.JSON;
                        // org.json turns the object into XML text, so a body like
                        // {"FbiJson":{"Ticket":{"Key":"..."}}} becomes
                        // <FbiJson><Ticket><Key>...</Key></Ticket></FbiJson> and is then handled
                        // as a document.
                        String xmlValue = XML.toString(new JSONObject(messageStr));
                        Document doc = builder.build(new InputSource(new StringReader(xmlValue)));
                        handleJsonApiRequest(doc, ResponseType.JSON);
                    } else {
                        this.connectionType = ResponseType.XML;
                        Document doc;
                        // The XML path parses the raw bytes, so the document's own encoding
                        // declaration governs decoding rather than the default charset.
                        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(message)) {
                            doc = builder.build(inputStream);
                        }
                        if (doc != null) {
                            // The root element name picks the handler: FbiXml for the XML API,
                            // event for native clients; anything else is only logged.
                            if (isXmlApi(doc.getRootElement().getName())) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.log(Level.DEBUG, getName() + " <Incoming> API Message");
                                }
                                handleXmlApiRequest(doc, ResponseType.XML);
                            } else if (isClient(doc.getRootElement().getName())) {
                                EventParser parser = new EventParser();
                                EVEvent event = parser.parseMessage(doc);

                                // Native clients send their credentials inside the event; they are
                                // rebuilt as a credentials object and written back onto the event
                                // in that object's form.
                                UserCredentials userC = new UserCredentialsImpl((String) event.get("username"),
                                        (String) event.get("passwordEncrypted"));
                                userC.setBasePassword((String) event.get("password"));
                                userC.addCredentialsToEvent(event);
                                // Refreshes the inactivity clock that startTimer's task compares
                                // against.
                                lastEvent = System.currentTimeMillis();

                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.log(Level.DEBUG, getName() + "<Incoming> Received an event: " + event.getDestination());
                                    LOGGER.log(Level.DEBUG, getName() + " <Incoming> Client Message");
                                    ErrorHandler.logEvent(Level.DEBUG, LOGGER, event);
                                }
                                // add the session that will be the event source
                                event.add(KeyConst.SESSION, this.hashCode());
                                // Marks the event as coming from a native client; sendRegistration
                                // uses this flag to decide whether to apply the version checks.
                                event.add(KeyConst.IS_CLIENT, true);
                                // Goes to this proxy's own queue, not the engine, so processEvent
                                // decides whether it may be passed on.
                                inBox.add(event);
                            } else {
                                LOGGER.log(Level.WARN, "Unknown Application is trying to send Information to Fishbowl Server: " + doc.getRootElement().getName());
                            }
                        }
                    }
                }
            } catch (JDOMException e) {
                // Parse failures get an explicit invalid-request reply in the format already
                // stored in connectionType.
                LOGGER.log(Level.ERROR, e.getMessage(), e);
                String messageStr = new String(message);
                if (messageStr.toUpperCase(Locale.US).contains(FBI_XML.toUpperCase(Locale.US))) {
                    sendIAMsgCode(FbiMessage.REQUEST_INVALID.getId());
                } else {
                    sendIAMsgCode(FbiMessage.REQUEST_INVALID.getId());
                }
            } catch (JSONException e) {
                LOGGER.log(Level.ERROR, e.getMessage(), e);
                sendIAMsgCode(FbiMessage.REQUEST_INVALID.getId());
            } catch (IOException | InvalidXMLException e) {
                // These failures are only logged; the peer gets no reply for that message.
                LOGGER.log(Level.ERROR, e.getMessage(), e);
            }
        }
    }

    /**
     * Validates a JSON API request step by step, stopping at the first failure with a status
     * reply: no Ticket element means the message is dropped silently, an empty key is only
     * accepted with a LoginRq, and a known key must belong to the same host, be neither a logout
     * nor timed out.
     */
    private void handleJsonApiRequest(Document doc, ResponseType responseType) throws InvalidXMLException, IOException {
        Element rootElement = doc.getRootElement();
        Element baseRequestElement = rootElement.getChild("FbiMsgsRq");
        Element ticketElement = rootElement.getChild("Ticket");
        if (ticketElement == null) {
            return;
        }
        Element keyElement = ticketElement.getChild("Key");
        if (keyElement == null) {
            sendIAMsgCode(FbiMessage.LOGIN_BAD_TICKET.getId());
            return;
        }
        String apiKey = keyElement.getValue();

        // If there is not ticket key CHECK to see if we need to log in or not
        if (apiKey.isEmpty() && baseRequestElement != null && baseRequestElement.getChild("LoginRq") != null) {
            processSessionBasedApiLogin(responseType, baseRequestElement.getChild("LoginRq"));
            return;
        } else if (apiKey.isEmpty()) {
            sendIAMsgCode(FbiMessage.LOGIN_BAD_IA_KEY.getId());
            return;
        }
        // IF there is a ticket key then check if the API session for that key is still valid
        ApiSession activeSession = Eve.getApiSession(apiKey);
        // JSON API sessions live in Eve's shared map, so a ticket issued on one connection is
        // honoured on another.
        if (activeSession == null) {
            sendIAMsgCode(FbiMessage.LOGIN_BAD_TICKET.getId());
            return;
        }
        // For IP connections the ticket is bound to the host recorded at login; a request from a
        // different address is refused as a bad ticket. Other transports skip this check.
        if (this instanceof IPSourceProxy) {
            IPSourceProxy ipSP = (IPSourceProxy) this;
            String host = ipSP.getSocket().getInetAddress().getHostAddress();
            if (!activeSession.getIpAddress().equals(host)) {
                sendIAMsgCode(FbiMessage.LOGIN_BAD_TICKET.getId());
                return;
            }
        }
        // Check if the user wants to logout
        if (baseRequestElement != null && baseRequestElement.getChild("LogoutRq") != null) {
            // Logout removes the ticket from Eve's map, so any later request with it fails the
            // lookup above.
            Eve.getApiSessionMap().remove(activeSession.getTicket());
            sendIAMsgCode(FbiMessage.API_LOGOUT.getId());
            return;
        }
        // The timeout is judged against the previous access time, before this request refreshes it
        // below.
        if (Eve.checkApiTimeout(activeSession.getLastAccess())) {
            sendIAMsgCode(FbiMessage.API_TIMEOUT.getId());
            return;
        }
        // Marking the connection registered lets processEvent pass this request's type 101 event
        // to the engine.
        setRegistered(true);
        // Else since there is a valid ticket key then carry on with regular logic
        EventParser parser = new EventParser();
        // Wraps the whole document as an event; the ticket and credentials are copied onto this
        // proxy so later replies written by sendIAMsgCode carry the same ticket.
        EVEvent event = parser.wrapMessage(doc, getOutput(), this.getServerName());
        this.ticket = activeSession.getTicket();
        this.userCred = activeSession.getUserCredentials();
        event.add("Ticket", this.ticket);
        event.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());
        lastEvent = System.currentTimeMillis();
        // Updating lastAccess and storing the session again keeps the ticket alive for the next
        // timeout check.
        activeSession.setLastAccess(lastEvent);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.log(Level.DEBUG, getName() + "<Incoming> Received an event:");
            ErrorHandler.logEvent(Level.DEBUG, LOGGER, event);
        }
        event.add(KeyConst.SESSION, this.hashCode());
        event.add(KeyConst.IS_CLIENT, false);

        // The event carries the session's credentials, not the proxy's, so the engine acts as the
        // user who owns the ticket.
        activeSession.getUserCredentials().addCredentialsToEvent(event);
        event.add("UserID", activeSession.getUserCredentials().getUserID());
        event.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());

        Eve.addApiSession(activeSession);
        inBox.add(event);

    }

    /**
     * Builds an attemptRegistration event addressed from the server to the server. processEvent
     * treats type 105 to the server as handle-locally, so handleEvent routes it to
     * sendRegistration, which forwards the ApiSession carried under API_SESSION with the
     * authentication request.
     */
    private void processSessionBasedApiLogin(ResponseType responseType, Element eleLogin) {
        // check if app is approved.
        if (!checkIntegratedApp(responseType, eleLogin)) {
            // An unapproved or unknown application has already been sent its status code by
            // checkIntegratedApp.
            return;
        }
        ApiSession apiSession = new ApiSession();
        EVEvent event = new EVEventImpl(new EventLocation(this.getServerName(), "moduleCommander", "attemptRegistration"),
                (new EventLocation(this.getServerName(), "moduleCommander", "attemptRegistration")), 105, RESPONSE_HANDLE);
        // The LoginRq element must contain UserName, UserPassword and IAName children; their text
        // becomes the session's credentials and client type.
        UserCredentials userCred = new UserCredentialsImpl(eleLogin.getChild("UserName").getValue(),
                eleLogin.getChild("UserPassword").getValue());
        apiSession.setUserCredentials(userCred);
        userCred.addCredentialsToEvent(event);
        event.add(KeyConst.CLIENT_TYPE, eleLogin.getChild("IAName").getValue());

        // Get ipAddress
        if (this instanceof IPSourceProxy) {
            IPSourceProxy ipSP = (IPSourceProxy) this;
            String host = ipSP.getSocket().getInetAddress().getHostAddress();
            apiSession.setIpAddress(host);
        }

        // The ticket is issued before authentication finishes; a failed login is reported later
        // through sendLoginResponse.
        this.ticket = getNewTicket();
        apiSession.setTicket(ticket);
        lastEvent = System.currentTimeMillis();
        apiSession.setLastAccess(lastEvent);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.log(Level.DEBUG, getName() + "<Incoming> Received an event:");
            ErrorHandler.logEvent(Level.DEBUG, LOGGER, event);
        }
        event.add(KeyConst.SESSION, this.hashCode());
        event.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());
        event.addObject(KeyConst.API_SESSION, apiSession);
        inBox.add(event);
    }

    /**
     * Handles XML API requests, whose session is held on this proxy: the ticket and credentials
     * live in fields rather than being looked up in Eve's map. A matching key wraps the request
     * for the engine, a LoginRq starts a new login, and anything else gets a bad key or bad ticket
     * reply.
     */
    private void handleXmlApiRequest(Document doc, ResponseType responseType) throws InvalidXMLException, IOException {
        EventParser parser = new EventParser();
        Element rootElement = doc.getRootElement();
        Element baseRequestElement = rootElement.getChild("FbiMsgsRq");
        Element ticketElement = rootElement.getChild("Ticket");
        if (ticketElement == null) {
            return;
        }
        Element eleLogin = null;
        if (baseRequestElement != null) {
            eleLogin = baseRequestElement.getChild("LoginRq");
        }

        Element keyElement = ticketElement.getChild("Key");
        // IF the ticket key is valid THEN carry on with regular logic:
        if (keyElement != null && keyElement.getValue().equals(this.ticket)) {
            // An optional UserID child in the ticket overrides the user id held in the stored
            // credentials.
            String userId = ticketElement.getChildText("UserID");
            if (userId != null && userId.length() > 0) {
                this.userCred.setUserID(Integer.valueOf(userId));
            }
            EVEvent event = parser.wrapMessage(doc, getOutput(), this.getServerName());
            event.add("Ticket", this.ticket);
            event.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());
            lastEvent = System.currentTimeMillis();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.log(Level.DEBUG, getName() + "<Incoming> Received an event:");
                ErrorHandler.logEvent(Level.DEBUG, LOGGER, event);
            }
            event.add(KeyConst.SESSION, this.hashCode());
            event.add(KeyConst.IS_CLIENT, false);

            this.userCred.addCredentialsToEvent(event);
            event.add("UserID", this.userCred.getUserID());
            event.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());
            inBox.add(event);
        } // Else IF this is a login request AND a ticket key has not been created THEN proceed with logging in:
        else if (baseRequestElement != null && eleLogin != null) {
            // check if app is approved.
            if (!checkIntegratedApp(responseType, eleLogin)) {
                return;
            }
            EVEvent event = new EVEventImpl(
                    new EventLocation(this.getServerName(), "moduleCommander", "attemptRegistration"),
                    (new EventLocation(this.getServerName(), "moduleCommander", "attemptRegistration")),
                    105, RESPONSE_HANDLE);
            event.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());
            event.add(KeyConst.CLIENT_TYPE, eleLogin.getChild("IAName").getValue());
            this.userCred = new UserCredentialsImpl(eleLogin.getChild("UserName").getValue(),
                    eleLogin.getChild("UserPassword").getValue());
            this.userCred.addCredentialsToEvent(event);

            // Other sessions of the same user and application from this host are timed out before
            // the new ticket replaces the old one.
            checkMultipleApiLogin(eleLogin);
            this.ticket = getNewTicket();
            lastEvent = System.currentTimeMillis();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.log(Level.DEBUG, getName() + "<Incoming> Received an event:");
                ErrorHandler.logEvent(Level.DEBUG, LOGGER, event);
            }
            event.add(KeyConst.SESSION, this.hashCode());
            event.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());
            inBox.add(event);
        } else { //this is a logged in users request but has a bad key
            // Without a LoginRq a mismatched or missing key ends here.
            handleBadTicket(keyElement);
        }
    }

    /**
     * A key present but different from the current ticket yields LOGIN_BAD_KEY; no key element at
     * all yields LOGIN_BAD_TICKET. With no ticket issued yet, any supplied key counts as
     * different.
     */
    private void handleBadTicket(Element keyElement) {
        if (keyElement != null && !keyElement.getValue().equals(this.ticket)) {
            sendIAMsgCode(FbiMessage.LOGIN_BAD_KEY.getId());
        } else {
            sendIAMsgCode(FbiMessage.LOGIN_BAD_TICKET.getId());
        }
    }

    /**
     * Unless ALLOW_IA is set to true, any IP proxy whose source-map key contains the text
     * <UserName>@<host> and whose client type equals the request's IAName is timed out, which logs
     * it off. Serial connections are not checked.
     */
    private void checkMultipleApiLogin(Element eleLogin) {
        String allowIA = ServerProperties.getProperty(PropertyConst.ALLOW_IA);
        if (allowIA == null || !Boolean.parseBoolean(allowIA)) {
            if (this instanceof IPSourceProxy) {
                IPSourceProxy ipSP = (IPSourceProxy) this;
                String host = ipSP.getSocket().getInetAddress().getHostAddress();
                Map<Object, SourceProxy> sMap = sources.getSourceMap();
                for (Object o : sMap.keySet()) {
                    String key = (String) o;
                    String test = eleLogin.getChild("UserName").getValue() + "@" + host;
                    if (key.contains(test)) {
                        SourceProxy sp = sMap.get(key);
                        if (sp.getClientType().equals(eleLogin.getChild("IAName").getValue())) {
                            // timeout queues a logoff on that proxy's own queue and requests its
                            // stop; the other proxy finishes on its own thread.
                            sp.timeout();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false after sending the status code to the peer, so callers only need to return.
     */
    private boolean checkIntegratedApp(ResponseType responseType, Element eleLogin) {
        int errorCode = checkIA(eleLogin.getChild("IAName").getValue(),
                eleLogin.getChild("IADescription").getValue(), eleLogin.getChild("IAID").getValue());

        if (errorCode != FbiMessage.SUCCESS.getId()) {
            sendIAMsgCode(errorCode);
            return false;
        }

        return true;
    }

    /**
     * Looks up every integratedapp row with the given name and remembers the id and status of the
     * one whose appkey equals the supplied key. A matching row with status 2 gives SUCCESS, a
     * match with any other status gives LOGIN_IA_NOT_APPROVED, rows under the name but none with
     * that key give LOGIN_BAD_IA_KEY, and no rows at all insert a new one and give LOGIN_NEW_IA.
     */
    private int checkIA(String iaName, String iaDescription, String iaKey) {

        FbiMessage errorCode;
        String query = "SELECT id, name, appkey, statusid FROM integratedapp WHERE name = ?";

        try (Connection connection = eve.getMysqlDataSource().getConnection()) {

            int count = 0;
            int iaIDMain = 0;
            int iaStatusMain = 0;
            try (PreparedStatement statement = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                statement.setString(1, iaName);
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        count++;
                        // If several rows match the key, the last one read wins.
                        if (rs.getString("appkey").equals(iaKey)) {
                            iaIDMain = rs.getInt("id");
                            iaStatusMain = rs.getInt("statusid");
                        }
                    }
                }
            }

            if (count > 0) {
                if (iaIDMain > 0) {
                    // A matching app has its description and last activity refreshed even when it
                    // is not approved.
                    try (PreparedStatement update = connection.prepareStatement("UPDATE integratedapp SET description=?, lastactivity=current_timestamp WHERE id = ?")) {
                        update.setString(1, iaDescription);
                        update.setInt(2, iaIDMain);
                        update.executeUpdate();
                    }
                    // Tells Eve's property listeners that integrated application data changed; the
                    // old and new values are fixed strings, not real data.
                    eve.propertyChange(new PropertyChangeEvent(eve, "integratedApplication", "OldValue", "OldIA"));
                    if (iaStatusMain == 2) {
                        errorCode = FbiMessage.SUCCESS;
                    } else {
                        errorCode = FbiMessage.LOGIN_IA_NOT_APPROVED;
                    }
                } else {
                    errorCode = FbiMessage.LOGIN_BAD_IA_KEY;
                }
            } else {
                // New applications are stored with statusId 1 and authorized 0, so a first login
                // from an unknown application is always refused with LOGIN_NEW_IA.
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO integratedapp (name, description, appKey, lastActivity, statusId, authorized) " +
                        "VALUES (?, ?, ?, current_timestamp, 1, 0)")) {
                    insert.setString(1, iaName);
                    insert.setString(2, iaDescription);
                    insert.setString(3, iaKey);
                    insert.executeUpdate();
                }
                eve.propertyChange(new PropertyChangeEvent(eve, "integratedApplication", "OldValue", "newIA"));
                errorCode = FbiMessage.LOGIN_NEW_IA;
            }
        } catch (SQLException e) {
            // Any database error is turned into DATABASE_SQL_ERROR, which the caller then sends to
            // the peer.
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            errorCode = FbiMessage.DATABASE_SQL_ERROR;
        }

        return errorCode.getId();
    }

    /**
     * Sends at response message, back to an api call request. The message can be
     * a check request or error.
     *
     * @param code the status code to send
     */
    public void sendIAMsgCode(int code) {

        // Builds the status reply as XML first; for JSON peers the same string is converted with
        // XML.toJSONObject, so both formats have the same shape.
        ResponseType responseType = this.getConnectionType();
        String msg;
        if (responseType == ResponseType.XML) {
            msg = API_XML_START_TICKET + this.ticket + API_TICKET_CLOSE + code
                    + API_XML_MSG_END;
        } else {
            msg = API_JSON_START_TICKET + this.ticket + API_TICKET_CLOSE + code + API_JSON_MSG_END;
            msg = XML.toJSONObject(msg).toString();
        }

        // Encoded with the platform default charset; the length prefix is the byte count, not the
        // character count.
        byte[] bytes = msg.getBytes();
        try {
            // DataOutputStream.writeInt writes four bytes, high byte first, matching what
            // readMessage expects on the other side.
            getOutput().writeInt(bytes.length);
            getOutput().write(bytes);
            getOutput().flush();
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Sends at response message, back to an api call request. The message can be
     * a check request or error.
     *
     * @param code    the status code to send
     * @param message the status message to send
     */

    public void sendIAMsgCode(int code, String message) {

        // Same framing as the single-argument version, plus a statusMessage attribute placed next
        // to statusCode.
        ResponseType responseType = this.getConnectionType();
        String msg;
        if (responseType == ResponseType.XML) {
            msg = API_XML_START_TICKET + this.ticket + API_TICKET_CLOSE + code
                    + "\" statusMessage=\"" + message + API_XML_MSG_END;
        } else {
            msg = API_JSON_START_TICKET + this.ticket + API_TICKET_CLOSE + code
                    + "\" statusMessage=\"" + message + API_JSON_MSG_END;
            msg = XML.toJSONObject(msg).toString();
        }

        byte[] bytes = msg.getBytes();
        try {
            getOutput().writeInt(bytes.length);
            getOutput().write(bytes);
            getOutput().flush();
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Gets a new unique ticket based on a random value and the time.
     *
     * @return the encoded ticket
     */
    private String getNewTicket() {
        // Combines the client type, a fixed literal, a random UUID and the current time to the
        // second, then encodes the result with Password.encode. If encoding throws, the unencoded
        // text is used as the ticket.
        String preTicket = getClientType() + "1337" + UUID.randomUUID() + FastDateFormat.getInstance("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        try {
            return new String(Password.encode(preTicket));
        } catch (Exception e) {
            return preTicket;
        }
    }

    private boolean isClient(String name) {
        // Leading and trailing whitespace in the root name is ignored.
        return name.trim().equals("event");
    }

    private boolean isXmlApi(String name) {
        return name.trim().equals(FBI_XML);
    }

    private boolean isJsonApi(String message) {
        // A substring test on the raw text, not a structural check.
        return message.contains(FBI_JSON);
    }

    /**
     * Reads one frame of a four-byte length followed by that many bytes, holding the input
     * stream's lock so only one reader takes a frame at a time. With the default limit a declared
     * length of 0 or 20000000 is rejected. A read timeout returns null and keeps the connection
     * open; any other IOException requests a stop.
     */
    protected byte[] readMessage() {
        try {
            DataInputStream in = getInput();
            synchronized (in) {
                int size;
                try {
                    size = in.readInt();
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.log(Level.TRACE, "<Incoming> Incoming message length: " + size + " bytes");
                    }
                    if ((size > getMessageMaxSize()) || (size < 1)) {
                        LOGGER.log(Level.WARN, "<Incoming> Message length invalid.  Discarding");
                        // Discards only the bytes already buffered, since the declared length
                        // cannot be trusted to find the next frame.
                        in.skip(in.available());
                        return null;
                    }
                } catch (InterruptedIOException ioe) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.log(Level.TRACE, "<Incoming> Timed out");
                    }
                    return null;
                }
                byte[] bytes = new byte[size];
                try {
                    // readFully blocks until all bytes arrive; end of stream raises EOFException,
                    // which is an IOException and so stops the connection.
                    in.readFully(bytes);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.log(Level.TRACE, "<Incoming> Received " + bytes.length + " bytes");
                    }
                    return bytes;
                } catch (InterruptedIOException ioe) {
                    LOGGER.log(Level.TRACE, "<Incoming> Timed out waiting for the rest of the message");
                    return null;
                }
            }
        } catch (IOException ioe) {
            // During shutdown a closed stream is expected, so it is not logged; either way the
            // connection is asked to stop.
            if (isShuttingDown()) {
                // do nothing
            } else {
                LOGGER.log(Level.DEBUG, "ReadMessage caught an IOException. Client probably closed normally.", ioe);
            }
            requestStop();
            return null;
        }
    }

    /**
     * Message size limit (default is 10MB).
     *
     * @return The max number of bytes allowed in a message.
     */
    protected int getMessageMaxSize() {
        // For example, starting the JVM with -DMessageMaxSize=1048576 lowers the limit to 1 MB; an
        // absent or non-numeric value falls back to the default.
        return Integer.getInteger(PROPERTY_MESSAGE_MAX_SIZE, DEFAULT_MAX_SIZE);
    }

    /**
     * Sends an Exception to the user
     *
     * @param original Event that caused the exception
     * @param code     code of the error
     */
    final public void sendException(EVEvent original, int code) {
        // Replies to the original event's source with a type 201 event carrying the code. The cast
        // on null makes the call resolve to the add overload that takes a String array.
        EventLocation src = new EventLocation(getServerName(), "moduleCommander", "handleException");
        EVEvent event = new EVEventImpl(src, original.getSource(), 201, RESPONSE_HANDLE);
        event.add("isThrowable", false);
        event.add("errorCode", code);
        event.add("errorParams", (String[]) null);
        queueEvent(event);
    }

    /**
     * Evaluates an event to decide what should be done with it and then does it
     */
    private void processEvent(EVEvent event) {
        // Chooses an action from the message type and from whether the source or destination
        // primary address equals the server name. For example, a type 101 from the peer to the
        // server is passed only once registered and otherwise answered with error code 2, while a
        // type 102 from the server to an unregistered connection is handled here so
        // verifyRegistration can run.
        if (event == null) {
            return;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.log(Level.TRACE, "Proccessing an event:");
            ErrorHandler.logEvent(Level.TRACE, LOGGER, event);
        }
        int choice = RESPONSE_IGNORE;
        String src = event.getSource().getPrimaryAddress();
        String dest = event.getDestination().getPrimaryAddress();
        // An event can be both from and to the server; in that case type 101 is sent to the peer
        // and type 105 is handled here, because those branches test different flags first.
        boolean fromServer = src.equals(getServerName());
        boolean toServer = dest.equals(getServerName());
        int messageType = event.getMessageType();
        switch (messageType) {
            case 101:
                if (fromServer) { // pass to client
                    choice = RESPONSE_SEND;
                } else if (toServer) { // pass to server
                    if (isRegistered()) {
                        choice = RESPONSE_PASS;
                    } else {
                        sendException(event, 2);
                    }
                }
                break;
            case 102:
                if (fromServer) { // pass to client
                    if (isRegistered()) {
                        choice = RESPONSE_SEND;
                    } else {
                        choice = RESPONSE_HANDLE;
                    }
                } else if (toServer) { // pass to server
                    choice = RESPONSE_PASS;
                }
                break;
            case 105:
                if (toServer) {
                    choice = RESPONSE_HANDLE;
                } else if (fromServer) {
                    choice = RESPONSE_SEND;
                }
                break;
            case 201:
                // Type 201 events are sent to the peer only after registration; before that they
                // are handled here, where a verifyRegistration failure is turned into a login
                // refusal.
                if (isRegistered()) {
                    choice = RESPONSE_SEND;
                } else {
                    choice = RESPONSE_HANDLE;
                }
                break;
            case MSG_LOCAL_REQUEST:
                if (toServer) {
                    choice = RESPONSE_PASS;
                }
                break;
            default: //ignore
                break;
        }

        switch (choice) {
            case RESPONSE_PASS: // pass the event
                pass(event);
                break;
            case RESPONSE_HANDLE: // handle the event locally
                handleEvent(event);
                break;
            case RESPONSE_SEND: // Send Event to Client
                send(event);
                break;
            default: // ignore
                LOGGER.log(Level.TRACE, "ignoring an event");
        }
    }

    /**
     * Forward event to the server
     *
     * @param event event to forward
     */
    private void pass(EVEvent event) {
        // Registration requests built locally with MSG_LOCAL_REQUEST reach the engine as type 101.
        if (event.getMessageType() == MSG_LOCAL_REQUEST) {
            event.setMessageType(101);
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.log(Level.TRACE, "passing an event to the server");
        }
        // outBox is shared with the engine, so this is the only point where events leave this
        // proxy toward the server.
        outBox.add(event);
    }

    private void send(EVEvent event) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.log(Level.TRACE, "sending an event to the client");
        }
        // Only events addressed to this connection's current name are written; the name includes
        // the user, so events built before a user change are dropped with a warning.
        if (event.getDestination().getPrimaryAddress().equals(this.getName())) {
            // The two client types named here receive the fully encoded event; every other client
            // type is treated as an API peer and gets a fixed reply chosen by the source handler.
            if (this.getClientType().equals("Fishbowl Client") || this.getClientType().equals("SalesPoint")) {
                byte[] message = encodeMessage(event);
                if (message != null) {
                    writeMessage(message);
                } else {
                    // If the event cannot be encoded, the peer gets a type 201 event reporting an
                    // illegal character instead. If even that fails, the RuntimeException ends the
                    // outgoing loop, whose finally block removes the proxy.
                    EVEvent exceptionEvent = EVEventUtil.createEvent(event.getSource(), event.getDestination(),
                            201, RESPONSE_HANDLE);
                    exceptionEvent.setMessageType(201);
                    exceptionEvent.add("isThrowable", true);
                    exceptionEvent.add("exceptionClass", "EventEncoder");
                    exceptionEvent.add("errorMessage", "At least one of the characters saved is an illegal character.");
                    message = encodeMessage(exceptionEvent);
                    if (message == null) {
                        throw new RuntimeException("Encoding issues.  The server is unable to recover from this issue. ");
                    }
                    writeMessage(message);
                }
            } else {
                // API peers only understand login results, text messages, logoff notices and login
                // limit messages; every other event becomes an UNKNOWN status code.
                if (event.getSource().getHandler().equals("verifyRegistration")) {
                    sendLoginResponse(event);
                } else if (event.getSource().getHandler().equals("message")) {
                    sendMessageResponse(event);
                } else if (event.getSource().getHandler().equals("unregister")) {
                    sendIAMsgCode(FbiMessage.SERVER_LOGOFF.getId());
                } else if (event.getSource().getHandler().equals("authenticateUser")) {
                    sendIAMsgCode(FbiMessage.LOGIN_LIMIT.getId(), event.getString(KeyConst.MESSAGE));
                } else {
                    sendIAMsgCode(FbiMessage.UNKNOWN.getId());
                }
            }
        } else {
            LOGGER.log(Level.WARN, "Invalid address: " + event.getDestination().getPrimaryAddress());
        }
    }

    /**
     * Builds a MessageRs reply nested inside a successful FbiMsgsRs. The sender is the event
     * user's name, or a fixed server label when the event has no user, and the message text has
     * reserved characters removed before it is embedded.
     */
    private void sendMessageResponse(EVEvent event) {
        ResponseType responseType = this.getConnectionType();
        String message = event.getString(KeyConst.MESSAGE);
        UserCredentials user = event.getUser();
        String sentFrom;
        if (user == null) {
            sentFrom = "The Fishbowl Server";
        } else {
            sentFrom = user.getUsername();
        }

        StringBuilder msg = new StringBuilder();
        if (responseType == ResponseType.XML) {
            msg.append(API_XML_START_TICKET);
        } else {
            msg.append(API_JSON_START_TICKET);
        }
        msg.append(this.ticket);
        msg.append(API_TICKET_CLOSE);
        msg.append(FbiMessage.SUCCESS.getId());
        msg.append("\"><MessageRs statusCode=\"");
        msg.append(FbiMessage.SUCCESS.getId());
        msg.append("\"><Sender>");
        msg.append(sentFrom);
        msg.append("</Sender><Message>");
        msg.append(UtilXML.removeReservedChar(message));
        if (responseType == ResponseType.XML) {
            msg.append("</Message></MessageRs></FbiMsgsRs></FbiXml>");
        } else {
            msg.append("</Message></MessageRs></FbiMsgsRs></FbiJson>");
        }

        String returnMsg = msg.toString();
        if (responseType == ResponseType.JSON) {
            // The XML text is converted only at the end, so both formats share one builder.
            returnMsg = XML.toJSONObject(returnMsg).toString();
        }

        byte[] bytes = returnMsg.getBytes();
        try {
            getOutput().writeInt(bytes.length);
            getOutput().write(bytes);
            getOutput().flush();
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Sends a response to the user regarding if server accepted their
     * registration or not.
     *
     * @param event event to respond to
     */
    private void sendLoginResponse(EVEvent event) {
        // A failed registration gets a bare LOGIN_BAD_LOGIN code; success builds a LoginRs with
        // the user id inside the Ticket element, the full name, one Module element per access
        // entry, and the installed server version.
        ResponseType responseType = this.getConnectionType();
        if (!event.getBoolean(KeyConst.REGISTER_SUCCESSFUL)) {
            sendIAMsgCode(FbiMessage.LOGIN_BAD_LOGIN.getId());
            return;
        }

        // The Eve session for this ticket is updated with the user id and access rights before the
        // reply goes out.
        buildUserCredentials(event);
        String userFullName = event.getString(KeyConst.FULL_NAME);
        List<String> moduleAccessList = event.getList(KeyConst.MODULE_ACCESS, String.class);

        StringBuilder msg = new StringBuilder();
        if (responseType == ResponseType.XML) {
            msg.append("<FbiXml><Ticket><UserID>");
        } else {
            msg.append("<FbiJson><Ticket><UserID>");
        }
        msg.append(event.getInt("userid")).append("</UserID><Key>");
        msg.append(ticket);
        msg.append(API_TICKET_CLOSE);
        msg.append(FbiMessage.SUCCESS.getId());
        msg.append("\"><LoginRs statusCode=\"");
        msg.append(FbiMessage.SUCCESS.getId());
        msg.append("\"><UserFullName>");
        msg.append(userFullName);
        msg.append("</UserFullName><ModuleAccess>");
        for (String moduleAccess : moduleAccessList) {
            msg.append("<Module>");
            msg.append(moduleAccess);
            msg.append("</Module>");
        }
        msg.append("</ModuleAccess><ServerVersion>");
        String currentVersion;
        try {
            // A failure to read the installed version leaves ServerVersion empty rather than
            // aborting the login reply.
            currentVersion = new Versioning().getInstalledVersion();
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            currentVersion = "";
        }
        msg.append(currentVersion);
        if (responseType == ResponseType.XML) {
            msg.append("</ServerVersion></LoginRs></FbiMsgsRs></FbiXml>");
        } else {
            msg.append("</ServerVersion></LoginRs></FbiMsgsRs></FbiJson>");
        }
        // Escapes the ampersand in that one known module name so the text remains well-formed XML
        // for the JSON conversion and for the peer.
        String returnMsg = msg.toString().replaceAll("Time & Labor", "Time &amp; Labor");

        if (responseType == ResponseType.JSON) {
            returnMsg = XML.toJSONObject(returnMsg).toString();
        }

        byte[] bytes = returnMsg.getBytes();
        try {
            getOutput().writeInt(bytes.length);
            getOutput().write(bytes);
            getOutput().flush();
        } catch (IOException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Only sessions stored in Eve's map under this ticket are updated; when there is none, nothing
     * changes. The session is stored again after its credentials get the user id and access rights
     * from the login result.
     */
    private void buildUserCredentials(EVEvent event) {
        ApiSession apiSession = Eve.getApiSession(ticket);
        if (apiSession == null) {
            return;
        }
        List<String> accessRightList = event.getList(KeyConst.MODULE_ACCESS, String.class);
        UserCredentials user = apiSession.getUserCredentials();
        user.setUserID(event.getInt("userid"));
        user.setAccessRights(accessRightList);
        Eve.addApiSession(apiSession);
    }

    /**
     * Writes a message to the client stream
     *
     * @param message the message to send
     * @return successful write or not.
     */
    private boolean writeMessage(byte[] message) {
        // Locks the output stream so a frame's length and payload are never interleaved with
        // another writer using the same lock. A write failure requests a stop and returns false.
        LOGGER.log(Level.TRACE, "Sending a message");
        try {
            DataOutputStream out = getOutput();
            synchronized (out) {
                out.writeInt(message.length);
                out.write(message);
                out.flush();
            }
            LOGGER.log(Level.TRACE, "Message sent");
            return true;
        } catch (IOException ioe) {
            LOGGER.log(Level.ERROR, ioe.getMessage(), ioe);
            requestStop();
        }
        return false;
    }

    /**
     * Encodes event to byte array
     *
     * @param event event to encode
     * @return byte array of encoded event
     */
    private byte[] encodeMessage(EVEvent event) {
        // Uses the encoding name read from server properties both for encoding and for converting
        // to bytes; an unsupported charset or an encoder error yields null, which send treats as
        // unencodable.
        if (event == null) {
            return null;
        }
        EventEncoder encode = new EventEncoder();
        encode.setEncodingType(this.encodeType);
        LOGGER.log(Level.TRACE, "Encoding an event");
        try {
            if (LOGGER.isTraceEnabled()) {
                // With trace logging on the event is encoded twice, once for the log and once for
                // the bytes.
                LOGGER.log(Level.TRACE, encode.encodeEvent(event));
            }
            return encode.encodeEvent(event).getBytes(encode.getEncodingType());
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Handles event sent by server
     *
     * @param event event that server sent
     */
    private void handleEvent(EVEvent event) {
        LOGGER.log(Level.TRACE, "handling an event");
        // The client type is taken from any handled event that carries one, so an API login's
        // IAName becomes this connection's client type before registration begins.
        String clientType = event.getString(KeyConst.CLIENT_TYPE);
        if (!Util.isEmpty(clientType)) {
            setClientType(clientType);
        }
        EventLocation dest = event.getDestination();
        // Only moduleCommander events are handled here; others return without the
        // unrecognized-event warning.
        if (!dest.getModule().equals("moduleCommander")) {
            return;
        }
        String handler = dest.getHandler();
        boolean success = false;

        int type = event.getMessageType();
        switch (type) {
            case 102:
                if (handler.equals("verifyRegistration")) {
                    verifyRegistration(event);
                    success = true;
                }
                break;
            case 105:
                // Type 105 handlers run only for events addressed to the server; anything else
                // falls through to the warning.
                if (!dest.getPrimaryAddress().equals(getServerName())) {
                    break;
                }
                switch (handler) {
                    case "attemptRegistration":
                        sendRegistration(event);
                        success = true;
                        break;
                    case "attemptWebRegistration":
                        userTypeID = USER_TYPE_WEB;
                        sendRegistration(event);
                        success = true;
                        break;
                    case "unregister":
                        unregister(event);
                        success = true;
                        break;
                    case "requestCompanyName":
                        getCompanyName();
                        success = true;
                        break;
                    case "requestUpdateList":
                        getClientFileList(event);
                        success = true;
                        break;
                    case "requestUpdateFile":
                        downloadFile(event);
                        success = true;
                        break;
                    default:
                        break;
                }
                break;
            case 201:
                if (handler.equals("verifyRegistration")) {
                    // A type 201 failure for verifyRegistration is rewritten in place into a type
                    // 105 refusal and sent straight to the peer.
                    event.setMessageType(105);
                    event.add(KeyConst.REGISTER_SUCCESSFUL, false);
                    event.add(KeyConst.MESSAGE, "Error attempting to log in");
                    send(event);
                    success = true;
                }
                break;
            default:
                break;
        }
        if (!success) {
            LOGGER.log(Level.WARN, "-Discarding an unrecognized event");
        }
    }

    /**
     * Lists the absolute paths of regular files in ../../lib and ../../plugins, relative to the
     * working directory. A missing directory sends an error event to the peer, but the list from
     * the other directory is still sent afterwards.
     */
    private void getClientFileList(EVEvent request) {
        List<String> files = new ArrayList<>();
        String rootDir = ".." + File.separator + ".." + File.separator;
        File libDir = new File(rootDir + "lib");
        if (libDir.exists() && libDir.isDirectory()) {
            for (File file : libDir.listFiles()) {
                if (!file.isDirectory()) {
                    files.add(file.getAbsolutePath());
                }
            }
        } else {
            EVEvent error = EVEventUtil.exceptionEvent(request,
                    "Unable to find Shared lib directory");
            send(error);
        }
        File pluginsDir = new File(rootDir + "plugins");
        if (pluginsDir.exists() && pluginsDir.isDirectory()) {
            for (File file : pluginsDir.listFiles()) {
                if (!file.isDirectory()) {
                    files.add(file.getAbsolutePath());
                }
            }
        } else {
            EVEvent error = EVEventUtil.exceptionEvent(request,
                    "Unable to find plugins directory");
            send(error);
        }
        EventLocation src = new EventLocation(getName(), "moduleCommander", "requestUpdateList");
        EventLocation dest = new EventLocation(getServerName(), "moduleCommander", "requestUpdateList");
        // Source and destination are swapped so the reply comes from the server and is addressed
        // to this connection, which is what send requires.
        EVEvent response = new EVEventImpl(dest, src, 102, RESPONSE_HANDLE);
        try {
            response.addList("requestUpdateList", files);
        } catch (ExceptionMainFree e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            EVEvent error = EVEventUtil.exceptionEvent(request,
                    (ExceptionMain) e);
            send(error);
        }
        send(response);
    }

    /**
     * Any failure, including a path that does not pass isClientUpdateFile, is reported to the peer
     * through sendError rather than thrown.
     */
    private void downloadFile(EVEvent request) {
        try {
            String filePath = request.getString("requestUpdateFile");
            File file = new File(filePath);
            if (!file.exists() || file.isDirectory() || !isClientUpdateFile(file)) {
                throw new Exception("Unable to find File: " + file.getAbsolutePath());
            }
            byte[] fileBytes = ClientUpdate.getBytesFromFile(file);
            EventLocation src = new EventLocation(getName(), "moduleCommander", "requestUpdateFile");
            EventLocation dest = new EventLocation(getServerName(), "moduleCommander", "requestUpdateFile");
            EVEvent response = new EVEventImpl(dest, src, 102, RESPONSE_HANDLE);
            response.addObject("requestUpdateFile", fileBytes);
            send(response);
        } catch (Throwable e1) {
            LOGGER.log(Level.ERROR, e1.getMessage(), e1);
            sendError(new Exception(e1));
        }
    }

    /**
     * Compares the canonical parent directory with the canonical lib and plugins directories, so
     * ../../lib/a.jar passes, while ../../lib/sub/a.jar or a path leading out through .. segments
     * does not. Only files directly inside one of those two directories qualify.
     */
    private boolean isClientUpdateFile(File file) throws IOException {
        String rootDir = ".." + File.separator + ".." + File.separator;
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null) {
            return false;
        }
        return parent.equals(new File(rootDir + "lib").getCanonicalFile())
                || parent.equals(new File(rootDir + "plugins").getCanonicalFile());
    }

    /**
     * The error reply always uses the requestUpdateList handler names, whichever request failed,
     * and is sent as type 201.
     */
    private void sendError(Exception e) {
        EventLocation src = new EventLocation(getName(), "moduleCommander", "requestUpdateList");
        EventLocation dest = new EventLocation(getServerName(), "moduleCommander", "requestUpdateList");
        EVEvent response = new EVEventImpl(dest, src, 102, RESPONSE_HANDLE);
        response.setMessageType(201);
        response.add("isThrowable", true);
        response.add("exceptionClass", e.getClass().getName());
        response.add("errorMessage", e.getMessage());
        send(response);
    }

    /**
     * The company name comes from the company.name system property; the reply goes from the
     * server's User module to this connection as type 102.
     */
    private void getCompanyName() {
        EventLocation src = new EventLocation(getName(), "moduleCommander", "requestCompanyName");
        EventLocation dest = new EventLocation(getServerName(), "User", "requestCompanyName");
        EVEvent registerEvent = new EVEventImpl(dest, src, 102, RESPONSE_HANDLE);
        registerEvent.add("loginResults", false);
        registerEvent.add(KeyConst.MESSAGE, System.getProperty("company.name"));
        send(registerEvent);
    }

    /**
     * Unregisters the client from this server connection
     *
     * @param event event that asked to unregister
     */
    private void unregister(EVEvent event) {
        // A server-initiated unregister forwards the reason to the peer and begins a shutdown; a
        // client-initiated one is acknowledged and the connection is asked to stop.
        if (event.getMessageType() != 105) {
            return;
        }
        String src = event.getSource().getPrimaryAddress();
        boolean fromServer = src.equals(getServerName());
        boolean fromClient = src.equals(getName());
        if (fromServer) {
            EventLocation dest = new EventLocation(this.getName(), "moduleCommander", "unregister");
            EVEvent response = new EVEventImpl(event.getSource(), dest, 105, RESPONSE_HANDLE);
            response.add(KeyConst.MESSAGE, event.getString(KeyConst.MESSAGE));
            send(response);
            requestShutDown();
        }
        if (fromClient) {
            EVEvent response = new EVEventImpl(event.getDestination(), event.getSource(), 105, RESPONSE_HANDLE);
            send(response);
            requestStop();
        }
    }

    /**
     * Verifies users registration
     *
     * @param event server registration event
     */
    private void verifyRegistration(EVEvent event) {
        // Only answers from the User module are accepted. On success, with single login enabled,
        // every other proxy with the same user name (ignoring case) is logged off, and every API
        // session of that user is removed except the ticket that made this request.
        if (!event.getSource().getModule().equals("User")) {
            return;
        }
        EventLocation dest = new EventLocation(this.getName(), "moduleCommander", "verifyRegistration");
        EVEvent response = new EVEventImpl(event.getDestination(), dest, 105, RESPONSE_HANDLE);
        response.add(KeyConst.SERVER_NAME, getServerName());
        response.add(KeyConst.CONNECTION_NAME, getName());
        response.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());
        boolean isAuthenticated = event.getBoolean("loginResults");
        if (isAuthenticated) {
            boolean singleLogin = ServerProperties.getPropertyBoolean(PropertyConst.SINGLE_LOGIN);
            if (singleLogin) {
                for (SourceProxy proxy : sources.getSourceMap().values()) {
                    if (this.user.equalsIgnoreCase(proxy.getUser()) && proxy != this) {
                        proxy.logoff("Someone has logged in with the same username.");
                    }
                }
                // For native client logins no ApiSession is attached, so this is null and all of
                // the user's API sessions are removed.
                ApiSession currentSession = (ApiSession) event.getObject(KeyConst.API_SESSION, ApiSession.class);
                for (ApiSession apiSession : Eve.getApiSessionMap().values()) {
                    if (this.user.equalsIgnoreCase(apiSession.getUserCredentials().getUsername())
                            && (currentSession == null || !apiSession.getTicket().equals(currentSession.getTicket()))) {
                        Eve.getApiSessionMap().remove(apiSession.getTicket());
                    }
                }
            }
            LOGGER.info("Register successful!");
            response.add(KeyConst.REGISTER_SUCCESSFUL, true);
            response.add(KeyConst.DB_NAME, event.getString(KeyConst.DB_NAME));
            response.add(KeyConst.FULL_NAME, event.getString(KeyConst.FULL_NAME));
            // Failures in these optional fields are logged as warnings, and the fields added
            // before the failure stay in the reply.
            try {
                response.addList(KeyConst.MODULE_ACCESS, event.getList(KeyConst.MODULE_ACCESS, String.class));
                response.add((Object) KeyConst.SUBSCRIPTION_ACTIVE, (Object) event.get(KeyConst.SUBSCRIPTION_ACTIVE));
                response.addObject(KeyConst.KEYS, keys);
                response.addList(KeyConst.PLUGIN_LIST, PluginScannerUtil.getAllPluginFiles());
            } catch (Exception e) {
                LOGGER.log(Level.WARN, "Unable to send module versioning info: " + e.getMessage());
            }

            response.add("userid", event.getInt("userid"));
            // The timer starts before the registered flag is set, and only on successful
            // registration.
            startTimer();
            setRegistered(true);
        } else {
            LOGGER.log(Level.WARN, "Register failed!");
            response.add(KeyConst.REGISTER_SUCCESSFUL, false);
            response.add(KeyConst.MESSAGE, event.getString(KeyConst.MESSAGE));
            // A failed login leaves the connection unregistered and stops it once the refusal has
            // been queued for sending.
            setRegistered(false);
            requestStop();
        }
        send(response);
    }

    /**
     * Runs a daemon timer whose first check comes 10 seconds after registration and then repeats
     * every TIMEOUT minutes. With TIMEOUT 30 the period is 1800000 ms, so a connection that goes
     * idle just after a check is logged off at the check after next, between one and two periods
     * after its last event.
     */
    private void startTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - lastEvent > inactivityTimeout) {
                    timeout();
                }
            }
        };
        timer = new Timer("Inactivity Timer", true);
        int timeoutProperty = ServerProperties.getPropertyInteger(PropertyConst.TIMEOUT);
        inactivityTimeout = TimeUnit.MINUTES.toMillis(timeoutProperty);
        timer.schedule(task, TimeUnit.SECONDS.toMillis(10), inactivityTimeout);
    }

    /**
     * Sends an registration event
     *
     * @param event request that clients sent
     */
    private void sendRegistration(EVEvent event) {
        // Ignored once registered. Otherwise the user is set, the proxy is added to the SourceList
        // (a non-null result is a refusal message), native clients pass the version checks, and an
        // authentication request built with MSG_LOCAL_REQUEST is passed to the engine's User
        // module. Its answer returns to verifyRegistration.
        String user = event.getString("username");
        if (isRegistered()) {
            LOGGER.info(getName() + " No need to register " + getName() + " - already registered");
            return;
        }
        setUser(user);
        LOGGER.info(" Attempting to register \"" + getUser() + "\" (" + getName() + ")");
        String result = sources.addSource(this);
        EventLocation src = new EventLocation(getName(), "moduleCommander", "verifyRegistration");
        EventLocation dest = new EventLocation(getServerName(), "User", "authenticateUser");
        // A native client event without a full version string is refused outright with a type 201
        // reply.
        if (!event.contains(KeyConst.FB_VERSION_FULL) && event.getBoolean(KeyConst.IS_CLIENT)) {
            EVEvent response = new EVEventImpl(dest, src, 201, RESPONSE_HANDLE);
            response.add("loginResults", false);
            response.add(KeyConst.MESSAGE, "You cannot auto update to this version. Please upgrade the client manually.");
            response.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());
            send(response);
            return;
        }
        if (event.getBoolean(KeyConst.IS_CLIENT) && needsUpdate(event, src)) {
            return;
        }
        // A null from addSource means the connection was accepted; any other value is a refusal
        // text sent back to the peer.
        if (result == null) {
            EVEvent registerEvent = new EVEventImpl(src, dest, MSG_LOCAL_REQUEST, RESPONSE_HANDLE);
            registerEvent.add("username", (String) event.get("username"));
            registerEvent.add("password", (String) event.get("password"));
            registerEvent.add("passwordEncrypted", (String) event.get("passwordEncrypted"));
            registerEvent.add(KeyConst.SESSION, this.hashCode());
            registerEvent.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());
            // An ApiSession attached by an API login travels with the request so
            // verifyRegistration can later tell it apart from the user's other sessions.
            registerEvent.addObject(KeyConst.API_SESSION, (Serializable) event.getObject(KeyConst.API_SESSION, ApiSession.class));
            pass(registerEvent);
        } else {
            EVEvent registerEvent = new EVEventImpl(dest, src, 201, RESPONSE_HANDLE);
            registerEvent.add("loginResults", false);
            registerEvent.add(KeyConst.MESSAGE, result);
            registerEvent.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());
            send(registerEvent);
        }
    }

    /**
     * Returns false only when the client's release date equals the server's. Otherwise it sends a
     * type 102 refusal whose UPGRADE flag tells the client whether it can update itself, and
     * returns true so registration stops.
     */
    private boolean needsUpdate(EVEvent event, EventLocation src) {
        String clientVersion = event.getString(KeyConst.FB_VERSION_FULL);
        Versioning serverVersion = new Versioning();
        if (!Util.isEmpty(clientVersion)
                && serverVersion.getReleaseDate().equals(Versioning.getReleaseDate(clientVersion))) {
            return false;
        }
        EventLocation dest = new EventLocation(this.getServerName(), "moduleCommander", "verifyRegistration");
        EVEvent response = new EVEventImpl(dest, src, 102, RESPONSE_HANDLE);
        response.add("loginResults", false);
        boolean canUpgrade = !Util.isEmpty(clientVersion) && checkVersionCompatibility(clientVersion);
        response.add(KeyConst.UPGRADE, canUpgrade);
        response.add(KEY_RESPONSE_TYPE, this.getConnectionType().getId());
        send(response);
        return true;
    }

    private boolean checkVersionCompatibility(String clientVersion) {
        String version17_3 = "20170413";
        // Plain string comparison against a fixed eight-digit value, so the order is right only
        // when both strings have the same digit layout.
        return Versioning.getReleaseDate(clientVersion).compareTo(version17_3) > 0;
    }

    /**
     * Callable from any thread; the event is processed later by the outgoing thread.
     */
    public void queueEvent(EVEvent event) {
        LOGGER.log(Level.TRACE, "Adding an event to the queue");
        inBox.add(event);
    }

    public boolean isRegistered() {
        return registered;
    }

    protected void setRegistered(boolean isRegistered) {
        registered = isRegistered;
    }

    /**
     * Exposes inBox as the lock object so subclasses synchronize on the same queue.
     */
    protected final Object getLock() {
        return inBox;
    }

    public boolean isFinished() {
        return shutDown;
    }

    protected void setType(int type) {
        switch (type) {
            case TYPE_SERIAL:
                this.type = TYPE_SERIAL;
                break;
            case TYPE_IP:
            default:
                this.type = TYPE_IP;
                break;
        }
    }

    public int getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public int getUserTypeID() {
        return userTypeID;
    }

    protected void setUser(String user) {
        if (user == null) {
            user = "";
        }
        this.user = user;
    }

    /**
     * The routing address of this connection: a user named clerk with tag 2 becomes
     * clerk@<address> (2), while tags 0 and 1 add no suffix. send accepts only events whose
     * destination equals this value.
     */
    public String getName() {
        return getUser() + '@' + getAddress() + getTagAsString();
    }

    public long getLastEvent() {
        return lastEvent;
    }

    public ResponseType getConnectionType() {
        return connectionType;
    }

    /**
     * @return the serverName
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @param serverName the serverName to set
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setTag(int tag) {
        if (tag < 0) {
            tag = 0;
        }
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public String getTagAsString() {
        if (tag > 1) {
            return " (" + tag + ')';
        } else {
            return "";
        }
    }

    /**
     * daemon thread that processes incoming events
     */
    protected class ReaderDaemon implements Runnable {

        /**
         * Runs the reader loop until a stop is requested.
         */
        public final void run() {
            incoming();
        }
    }

    /**
     * An overload, not an override: it is chosen only when the argument's static type is
     * SourceProxy, and compares user, address and tag, whereas collections use equals(Object) and
     * its UUID identity.
     */
    public boolean equals(SourceProxy otherProxy) {
        return (otherProxy != null && this.getUser().equals(otherProxy.getUser())
                && this.getAddress().equals(otherProxy.getAddress()) && this.getTag() == otherProxy.getTag());
    }

    public Object[] getData() {
        return getData(VIEW_DEFAULT);
    }

    /**
     * Every view, including VIEW_DEFAULT, yields the name, the last event time in the default
     * short date format and the client type; with no events yet, the time shown is the epoch.
     */
    public Object[] getData(int view) {
        final int headerLength = 3;
        switch (view) {
            default: // VIEW_DEFAULT and any other view
                Object[] data = new Object[headerLength];
                data[0] = getName();
                data[1] = SimpleDateFormat.getInstance().format(new Date(lastEvent));
                data[2] = getClientType();
                return data;
        }
    }

    /**
     * Rows are read-only, so there is no id and the setters do nothing.
     */
    public int getID() {
        return -1;
    }

    public void setValueAt(int column, Object data) {
    }

    public void setValueAt(int view, int column, Object data) {
    }

    /**
     * Identity is based on the random UUID only, so two proxies are equal only when they are the
     * same object or one is a copy carrying the same UUID.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SourceProxy that = (SourceProxy) o;

        return randomHash != null ? randomHash.equals(that.randomHash) : that.randomHash == null;
    }

    /**
     * Matches equals by hashing the same UUID; the value also names this proxy's module session
     * and the SESSION key in its events.
     */
    @Override
    public int hashCode() {
        return randomHash != null ? randomHash.hashCode() : 0;
    }

    /**
     * The id is what travels under KEY_RESPONSE_TYPE; XML is 0 and JSON is 1.
     */
    public enum ResponseType implements Serializable {
        XML(0), JSON(1);

        private int id;

        ResponseType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Unknown ids fall back to XML instead of failing.
         */
        public static ResponseType getConst(int id) {
            for (ResponseType responseTypeConst : ResponseType.values()) {
                if (id == responseTypeConst.getId()) {
                    return responseTypeConst;
                }
            }
            return ResponseType.XML;
        }
    }
}
