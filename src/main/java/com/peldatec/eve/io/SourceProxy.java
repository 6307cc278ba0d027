/*
 * Runs one connection's two-way protocol. A reader thread started in run() turns length-prefixed
 * frames into events and adds them to the per-connection inBox. Each frame is classified as a
 * client event (root element "event"), an XML API request (root FbiXml) or a JSON API request
 * (text starting with "{" that contains FbiJson). The calling thread then drains inBox in
 * outgoing(), where processEvent routes each event by message type and by whether its source or
 * destination is the server: to handleEvent for commander commands, to send for writing to the
 * socket, or to pass for the shared outBox. Login is a round trip: sendRegistration passes a
 * request out, and verifyRegistration handles the answer, marks the proxy registered and starts
 * the inactivity timer. The fields ticket, userCred, lastEvent and connectionType are written on
 * the reader thread and read on the outgoing and timer threads.
 */
package com.peldatec.eve.io;

import com.peldatec.client.common.Keys;
import com.peldatec.common.ErrorCodes;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.Notification;
import com.peldatec.common.data.RunningScheduledTask;
import com.peldatec.common.exceptions.FBException;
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
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.plugins.PluginScannerUtil;
import com.dortevia.sdk.constants.IntegratedApplicationStatusConst;
import com.dortevia.sdk.constants.bi.AccessLevelConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.UtilXML;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.TableRowData;
import com.google.common.annotations.VisibleForTesting;

import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.json.fbfork.JSONException;
import org.json.fbfork.JSONObject;
import org.json.fbfork.XML;
import org.xml.sax.InputSource;

/**
 * A SourceProxy is a connection to a client or an integrated application.
 * This object handles and sends events and is responsible for administering
 * the protocol that goes back and forth between the EVE server and the client.
 */
public abstract class SourceProxy
		extends Stoppable
		implements MesgConst, ErrorCodes, TableRowData, Serializable {
	/**
	 * Connection kinds accepted by setType; any value other than TYPE_SERIAL is stored as TYPE_IP.
	 */
	public static final int TYPE_IP = 0;
	public static final int TYPE_SERIAL = 1;
	/**
	 * userTypeID starts as USER_TYPE_STANDARD and is switched to USER_TYPE_WEB only by the
	 * attemptWebRegistration command in handleEvent.
	 */
	public static final int USER_TYPE_STANDARD = 10;
	public static final int USER_TYPE_WEB = 20;

	public static final String PROPERTY_MESSAGE_MAX_SIZE = "MessageMaxSize";
	/**
	 * Default upper bound on a frame length: 100 * 1024 * 1024 = 104857600 bytes.
	 * getMessageMaxSize lets the system property named by PROPERTY_MESSAGE_MAX_SIZE override it.
	 */
	public static final int DEFAULT_MAX_SIZE = 100 * 1024 * 1024;
	public static final int VIEW_DEFAULT = 10;
	/**
	 * Event key under which the id of this connection's ResponseType (0 for XML, 1 for JSON)
	 * travels, so code that handles the event later can reply in the same format.
	 */
	public static final String KEY_RESPONSE_TYPE = "ResponseType";

	/**
	 * Message type for requests built inside this proxy. processEvent forwards it only when it is
	 * addressed to the server, and pass turns it into MSG_REQUEST before it reaches the shared
	 * queue.
	 */
	protected static final int MSG_LOCAL_REQUEST = 1073741925;

	/**
	 * Root names that mark API traffic. FbiXml must be the root element of an XML document, while
	 * FbiJson only needs to appear somewhere in a message that starts with "{".
	 */
	private static final String FBI_JSON = "FbiJson";
	private static final String FBI_XML = "FbiXml";

	/**
	 * Fragments concatenated around the ticket and the status code to build API replies by hand.
	 * The JSON variants are assembled as XML first and converted with XML.toJSONObject before
	 * writing.
	 */
	private static final String API_JSON_START_TICKET = "<FbiJson><Ticket><Key>";
	private static final String API_XML_START_TICKET = "<FbiXml><Ticket><Key>";
	private static final String API_TICKET_CLOSE = "</Key></Ticket><FbiMsgsRs statusCode=\"";

	private static final String API_JSON_MSG_END = "\"/></FbiJson>";
	private static final String API_XML_MSG_END = "\"/></FbiXml>";


	/**
	 * Inactivity limit in milliseconds, set by startTimer from the TIMEOUT property, which is
	 * given in minutes.
	 */
	private long inactivityTimeout;
	/**
	 * Epoch milliseconds of the last accepted client or API message. The timer task compares it
	 * with inactivityTimeout, and getData shows it in the table row.
	 */
	private long lastEvent;

	/**
	 * API session ticket, a random UUID string created at login and echoed in every API reply. An
	 * XML API request is accepted as logged in only when its Key equals this value.
	 */
	private String ticket;

	private int type = TYPE_IP;
	/**
	 * Set from the format of the most recent incoming message, and chooses whether replies are
	 * built as XML or JSON. It stays null until the first message has been classified.
	 */
	private ResponseType connectionType;
	private String user = "<unknown>";
	private int userTypeID = USER_TYPE_STANDARD;
	private String serverName;
	private UserCredentials userCred;
	/**
	 * Counter that tells apart connections with the same user and address. getName shows it as "
	 * (n)" only when it is greater than 1.
	 */
	private int tag = 0;
	/**
	 * Set by verifyRegistration on a successful login, or directly by a valid JSON API request.
	 * processEvent's decisions for responses, requests and exceptions depend on it.
	 */
	private boolean registered;
	/**
	 * Raised by outgoing when a shutdown is in progress and the inbox returns no event; isFinished
	 * exposes it.
	 */
	private boolean shutDown = false;
	private Keys keys;

	private String encodeType;
	private String clientType = "Unknown";

	/**
	 * Runnable for the reader thread. It and the other transient fields below are not written when
	 * the proxy is serialized.
	 */
	private transient ReaderDaemon daemon = new ReaderDaemon();
	/**
	 * Created only by startTimer after a successful login; outgoing cancels it in its finally
	 * block.
	 */
	private transient Timer timer;
	/**
	 * Per-connection queue filled by the reader thread and by queueEvent and the helper methods.
	 * It is drained only by outgoing, and getLock hands it out as the proxy's lock object.
	 */
	private transient OrderedEventQueue inBox = new OrderedEventQueue();

	/**
	 * Shared queue supplied at construction; pass puts events here for delivery beyond this
	 * connection.
	 */
	private transient OrderedEventQueue outBox = null;
	private transient SourceList sources = null;
	private transient Eve eve;

	/**
	 * Per-instance identity used by equals(Object) and hashCode, so two proxies with the same
	 * user, address and tag are still different keys. hashCode() is also the session value
	 * attached to events and to the EVEModule session.
	 */
	private final UUID randomHash = UUID.randomUUID();

	protected abstract DataInputStream getInput();

	protected abstract DataOutputStream getOutput();

	public abstract String getAddress();

	protected SourceProxy() {

	}

	/**
	 * Constructs a SourceProxy and initializes it with the shared source list and output queue.
	 * 
	 * @param	sources The global SourceList that this SourceProxy belongs to
	 * @param	output The global OrderedEventQueue that we will use to send events to others
	 * @param	serverName The name of the server
	 * @param	keys The keys passed on to the client after a successful registration
	 */
	protected SourceProxy(
			SourceList sources, OrderedEventQueue output, String serverName,
			Keys keys
	) {
		this();
		init(sources, output, serverName, keys);
	}

	/**
	 * Stores the shared list, queue and keys, and reads the event encoding property and the Eve
	 * bean once. encodeMessage and checkIA then use these captured values for the life of the
	 * proxy.
	 */
	private void init(
			SourceList sourceList, OrderedEventQueue output, String engineName,
			Keys keys
	) {
		this.setServerName(engineName);

		sources = sourceList;
		outBox  = output;
		this.keys = keys;
		encodeType = ServerProperties.getProperty(PropertyConst.EVENT_ENCODE);
		eve = SpringFactoryEve.getBean(Eve.class);
	}

	/**
	 * Starts the reader thread for incoming messages and then processes
	 * outgoing events on the current thread.
	 */
	@Override
	public final void run() {
		// Reading runs on its own thread so that waiting on the socket never holds up outgoing,
		// which runs on this thread until a stop is requested and then does the cleanup.
		new Thread(daemon, "SourceProxy-readDaemon").start();
		outgoing();
	}

	/**
	 * Kick the user off of the Fishbowl Server with a special message.
	 */
	public void kick() {
		logoff("You have been logged off the server by an administrator.");
	}


	/**
	 * Times a user out by logging them off the server with an appropriate message.
	 */
	private void timeout() {
		logoff("You have been logged off due to inactivity.");
	}

	/**
	 * Request a logout to be performed on this Source Proxy
	 * @param reason The reason we are logging off the user
	 */
	public void logoff(String reason) {
		// Builds an unregister command from the server to this connection and queues it before
		// requesting the stop. outgoing keeps draining the inbox after a stop request, so this
		// event is still processed; processEvent sees it as a command from the server and sends it
		// to the client.
		EventLocation src = new EventLocation(getServerName(),
		                                      "moduleCommander",
		                                      "unregister"
		);
		EventLocation dest = new EventLocation(getName(),
		                                       "moduleCommander",
		                                       "unregister"
		);
		EVEvent event = new EVEventImpl(src, dest, MSG_COMMAND, NORMAL);
		event.add(KeyConst.MESSAGE, reason);
		queueEvent(event);

		requestStop();
	}

	/**
	 * Sends a message to the client between the server and the user.
	 *
	 * @param message the text of the message
	 */
	public void message(String message) {
		message(message, null);
	}

	/**
	 * Sends a message to the client between the server and the specified user.
	 *
	 * @param message the text of the message
	 * @param username the user that the message is going to
	 */
	public void message(String message, String username) {
		// Like logoff, the message goes through the inbox, so it is written by the outgoing
		// thread. For API connections, send turns the "message" handler into a MessageRs reply.
		EventLocation src = new EventLocation(getServerName(), "moduleCommander", "message");
		EventLocation dest = new EventLocation(getName(), "moduleCommander", "message");
		EVEvent event = new EVEventImpl(src, dest, MSG_COMMAND, NORMAL);
		event.add(KeyConst.MESSAGE, message);
		// The recipient name is added only when it is non-empty; the no-name overload passes null
		// and so leaves the NAME key out.
		if (!Util.isEmpty(username)) {
			event.add(KeyConst.NAME, username);
		}
		queueEvent(event);
	}

	public void notify(Notification notification) {
		// Delivers a notification object to the client through the inbox, using the same
		// server-to-connection command pattern as message.
		EventLocation src = new EventLocation(getServerName(), "moduleCommander", "notify");
		EventLocation dest = new EventLocation(getName(), "moduleCommander", "notify");
		EVEvent event = new EVEventImpl(src, dest, MSG_COMMAND, NORMAL);
		event.addObject(KeyConst.NOTIFICATION, notification);
		queueEvent(event);
	}

	public void updateSchedules(
			List<FbScheduleFpo> schedules, List<FbScheduleFpo> queue, RunningScheduledTask runningTask
	) {
		// Packs the schedule list, the waiting queue and the running task into one command event
		// for the client.
		EventLocation src = new EventLocation(getServerName(), "moduleCommander", "updateSchedule");
		EventLocation dest = new EventLocation(getName(), "moduleCommander", "updateSchedule");
		EVEvent event = new EVEventImpl(src, dest, MSG_COMMAND, NORMAL);
		event.addObject(KeyConst.SCHEDULE_RUNNING_TASK, runningTask);
		event.addList(KeyConst.SCHEDULE_LIST, schedules);
		event.addList(KeyConst.SCHEDULE_QUEUE, queue);
		queueEvent(event);
	}

	/**
	 * Processes the queued events until a stop is requested, then removes
	 * this proxy from the source list.
	 */
	private void outgoing() {
		try {
			boolean finished = false;
			boolean stopping;

			// The session is keyed by hashCode(), the same value put under SESSION on incoming
			// events. It is invalidated only when the loop ends normally, not when processing
			// throws.
			EVEModule.createSession(this.hashCode());

			FBLogger.info(getName() + " <Outgoing> Ready");
			while (!finished) {
				// The flag is read before taking the next event, and it decides both the argument
				// to nextEvent and whether an empty result marks the proxy finished.
				stopping = isShuttingDown();
				EVEvent event = inBox.nextEvent(!stopping);

				// An empty result is the only point where the loop can end. shutDown is raised
				// when shutting down, and the loop exits only if a stop has also been requested,
				// so events queued before the stop are still processed.
				if (event == null) {
					if (stopping) {    //no more events, we should stop so empty the queue
						shutDown = true;
					}
					if (isStopRequested()) {    // we should stop so empty the queue
						finished = true;    // this will be our last run
					}
				}
				// processEvent returns at once for null, so the empty pass costs nothing.
				processEvent(event);
			}
			FBLogger.info(getName() + " <Outgoing> Stopped");
			EVEModule.invalidateSession(this.hashCode());
		} finally {
			// Runs even when processing throws: the inactivity timer, if one was started, is
			// cancelled and the proxy leaves the shared source list.
			if (timer != null) {
				timer.cancel();
			}

			if (!sources.removeSource(this)) {
				FBLogger.debug(" *** Failed to find user to remove *** ");
			}
		}
	}

	/**
	 * This is the main method for incoming messages from the client.
	 */
	private void incoming() {
		label:
		while (!isStopRequested()) {
			byte[] message = readMessage();
			if (!Util.isEmpty(message) && !isShuttingDown()) {
				try {
					// A new builder is configured for every message, so the entity and DTD
					// settings below apply to each parse.
					SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
					// Entity expansion, DTD validation and external DTD and entity loading are off,
					// so a message cannot pull in external or recursively expanded entities.
					builder.setExpandEntities(false);
					builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					// The bytes are decoded with the platform default charset, both to classify
					// the message and for the JSON conversion.
					String messageStr = new String(message);

					// JSON is detected on the trimmed text and turned into XML with the org.json
					// XML class. After that the JSON path works on a JDOM document just like the
					// XML path.
					if (isJsonApi(messageStr.trim())) {
						connectionType = ResponseType.JSON;
						String xmlValue = XML.toString(new JSONObject(messageStr));
						Document doc = builder.build(new InputSource(new StringReader(xmlValue)));
						handleJsonApiRequest(doc);
					} else {
						connectionType = ResponseType.XML;
						// Anything not recognised as JSON is parsed as XML straight from the raw
						// bytes, and the root element name selects the handler.
						try (
								ByteArrayInputStream inputStream =
										new ByteArrayInputStream(message)
						) {
							Document doc = builder.build(inputStream);

							// A null document skips to the next frame without a reply.
							if (doc == null) {
								continue label;
							}

							if (isXmlApi(doc.getRootElement().getName())) {
								FBLogger.debug(getName() + " <Incoming> API Message");
								// the login password is masked before the message is logged
								FBLogger.debug(new String(message).replaceAll(
										"<UserPassword>[^<]*</UserPassword>", "<UserPassword>***</UserPassword>"));

								handleXmlApiRequest(doc);
							} else if (isClient(doc.getRootElement().getName())) {
								// Client events carry the username and password as plain entries.
								// These are wrapped in credentials and attached, then the event is
								// tagged with this session's hashCode and IS_CLIENT true, which
								// sendRegistration uses to apply its version checks.
								EventParser ep = new EventParser();
								EVEvent event = ep.parseMessage(doc);
								UserCredentials userC = new UserCredentialsImpl((String) event.get("username"));
								userC.setBasePassword((String) event.get("password"));
								userC.addCredentialsToEvent(event);
								// Any client event resets the inactivity clock checked by the
								// timer.
								lastEvent = System.currentTimeMillis();
								FBLogger.debug(getName() + "<Incoming> Received an event: " + event.getDestination());
								FBLogger.debug(getName() + " <Incoming> Client Message");
								ErrorHandler.logEvent(event);
								event.add(KeyConst.SESSION, hashCode());
								event.add(KeyConst.IS_CLIENT, true);
								inBox.add(event);
							} else {
								FBLogger.warn(
										"Unknown Application is trying to send Information to Fishbowl Server: " +
												doc.getRootElement().getName()
								);
							}
						}
					}

				} catch (JSONException | JDOMException je) {
					FBLogger.error(je.getMessage(), je);
					sendIAMsgCode(FbiMessage.REQUEST_INVALID.getId());
				} catch (IOException | InvalidXMLException e) {
					FBLogger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Checks a JSON API request against the shared API session table rather than this proxy's
	 * ticket field. The Key must name a session; for an IPSourceProxy, that session must belong to
	 * this socket's remote IP; and it must not have timed out. A LogoutRq ends the session.
	 * Otherwise the request is wrapped as an event carrying the session's ticket and credentials
	 * and is queued, and the proxy is marked registered without a registration round trip.
	 */
	private void handleJsonApiRequest(Document doc) throws InvalidXMLException {
		Element rootElement = doc.getRootElement();
		Element baseRequestElement = rootElement.getChild("FbiMsgsRq");
		Element ticketElement = rootElement.getChild("Ticket");
		// Without a Ticket element the message is dropped with no reply.
		if (ticketElement == null) {
			return;
		}
		Element keyElement = ticketElement.getChild("Key");
		if (keyElement == null) {
			sendIAMsgCode(FbiMessage.LOGIN_BAD_TICKET.getId());
			return;
		}
		String apiKey = keyElement.getValue();

		// An empty key with a LoginRq starts a session-based login.
		if (apiKey.isEmpty()
				&& baseRequestElement != null && baseRequestElement.getChild("LoginRq") != null
		) {
			Element eleLogin = baseRequestElement.getChild("LoginRq");
			processSessionBasedApiLogin(eleLogin);
			return;
		}

		// An empty key without a LoginRq has no session to look up.
		if (apiKey.isEmpty()) {
			sendIAMsgCode(FbiMessage.LOGIN_BAD_IA_KEY.getId());
			return;
		}

		ApiSession activeSession = Eve.getApiSession(apiKey);

		if (activeSession == null) {
			sendIAMsgCode(FbiMessage.LOGIN_BAD_TICKET.getId());
			return;
		}

		// A session whose stored IP differs from this socket's address is removed, not just
		// refused, so its ticket cannot be used again from any address.
		if (this instanceof IPSourceProxy) {
			IPSourceProxy ipSP = ((IPSourceProxy) this);
			String host = ipSP.getSocket().getInetAddress().getHostAddress();
			if (!activeSession.getIpAddress().equals(host)) {
				Eve.removeApiSession(apiKey);
				sendIAMsgCode(FbiMessage.LOGIN_BAD_TICKET.getId());
				return;
			}
		}

		// Logout is checked before the timeout, so logging out of an expired session still answers
		// API_LOGOUT. The source list is told about the change so its views can refresh.
		if (baseRequestElement != null && baseRequestElement.getChild("LogoutRq") != null) {
			Eve.removeApiSession(apiKey);
			sendIAMsgCode(FbiMessage.API_LOGOUT.getId());
			sources.firePropertySourcesChange();
			return;
		} else if (Eve.checkApiTimeout(activeSession.getLastAccess())) {
			Eve.removeApiSession(apiKey);
			sendIAMsgCode(FbiMessage.API_TIMEOUT.getId());
			return;
		}

		// Marking the proxy registered lets processEvent pass the wrapped request on and send the
		// reply back.
		setRegistered(true);

		EVEvent event = EventParser.wrapApiMessage(doc, getOutput(), getServerName());

		ticket = activeSession.getTicket();
		userCred = activeSession.getUserCredentials();

		event.add("Ticket", ticket);
		event.add(KEY_RESPONSE_TYPE, getConnectionType().getId());

		// Each accepted request moves the session's last-access time forward, so the API timeout
		// counts from the latest request, not from login.
		lastEvent = System.currentTimeMillis();
		activeSession.setLastAccess(lastEvent);
		FBLogger.debug(getName() + "<Incoming> Received an event:");
		ErrorHandler.logEvent(event);
		event.add(KeyConst.SESSION, hashCode());
		event.add(KeyConst.IS_CLIENT, false);

		activeSession.getUserCredentials().addCredentialsToEvent(event);
		event.add("UserID", activeSession.getUserCredentials().getUserId());

		event.add(KEY_RESPONSE_TYPE, getConnectionType().getId());
		inBox.add(event);
	}

	/**
	 * Starts a JSON login. After the integrated application passes checkIA, it builds an
	 * ApiSession holding the credentials, the application name, the remote IP (for IP connections)
	 * and a fresh ticket. It then queues an attemptRegistration command to the server with that
	 * session attached. The session is not put into the shared table here; it travels with the
	 * event into sendRegistration and verifyRegistration.
	 */
	private void processSessionBasedApiLogin(Element eleLogin) {
		if (!checkIntegratedApp(eleLogin)) {
			return;
		}

		ApiSession apiSession = new ApiSession();

		EVEvent event = new EVEventImpl(
				new EventLocation(getServerName(), "moduleCommander", "attemptRegistration"),
				new EventLocation(getServerName(), "moduleCommander", "attemptRegistration"),
				MSG_COMMAND,
				NORMAL);

		UserCredentials userCredentials = new UserCredentialsImpl(
				eleLogin.getChild("UserName").getValue());
		userCredentials.setBasePassword(eleLogin.getChild("UserPassword").getValue());
		apiSession.setUserCredentials(userCredentials);
		userCredentials.addCredentialsToEvent(event);

		String appClientName = eleLogin.getChild("IAName").getValue();
		event.add(KeyConst.CLIENT_TYPE, appClientName);
		apiSession.setClient(appClientName);

		if (this instanceof IPSourceProxy) {
			IPSourceProxy ipSP = ((IPSourceProxy) this);
			String host = ipSP.getSocket().getInetAddress().getHostAddress();
			apiSession.setIpAddress(host);
		}

		// The ticket field is set before the login is confirmed, so any status reply sent from
		// here on, including a failure, echoes the new ticket.
		ticket = getNewTicket();
		apiSession.setTicket(ticket);
		lastEvent = System.currentTimeMillis();
		apiSession.setLastAccess(lastEvent);

		FBLogger.debug(getName() + "<Incoming> Received an event:");
		ErrorHandler.logEvent(event);
		event.add(KeyConst.SESSION, hashCode());
		event.add(KEY_RESPONSE_TYPE, getConnectionType().getId());
		event.addObject(KeyConst.API_SESSION, apiSession);

		inBox.add(event);
	}

	/**
	 * Handles XML API traffic using the ticket held by this proxy. A Key equal to that ticket
	 * marks an already logged-in connection, and the request is wrapped with the stored
	 * credentials. Otherwise a LoginRq runs the integrated-application check, replaces the
	 * credentials and ticket, and queues attemptRegistration. Anything else gets a bad-key or
	 * bad-ticket reply.
	 */
	private void handleXmlApiRequest(Document doc) throws InvalidXMLException {
		Element rootElement = doc.getRootElement();
		Element baseRequestElement = rootElement.getChild("FbiMsgsRq");

		Element ticketElement = rootElement.getChild("Ticket");
		// Without a Ticket element the message is dropped with no reply.
		if (ticketElement == null) {
			return;
		}

		Element eleLogin = null;
		if(baseRequestElement != null) {
			eleLogin = baseRequestElement.getChild("LoginRq");
		}
		Element keyElement = ticketElement.getChild("Key");
		// Before any login the ticket field is null, and a Key element's value is a string, so no
		// request can match; it falls through to the login branch.
		if (keyElement != null && keyElement.getValue().equals(ticket)) {
			EVEvent event = EventParser.wrapApiMessage(doc, getOutput(), getServerName());

			event.add("Ticket", ticket);
			event.add(KEY_RESPONSE_TYPE, getConnectionType().getId());

			lastEvent = System.currentTimeMillis();
			FBLogger.debug(getName() + "<Incoming> Received an event:");
			ErrorHandler.logEvent(event);
			event.add(KeyConst.SESSION, hashCode());
			event.add(KeyConst.IS_CLIENT, false);

			// userCred was set by the LoginRq branch of an earlier request on this connection.
			userCred.addCredentialsToEvent(event);
			event.add("UserID", userCred.getUserId());

			event.add(KEY_RESPONSE_TYPE, getConnectionType().getId());
			inBox.add(event);
			return;
		} else if (baseRequestElement != null && eleLogin != null) {
			if (!checkIntegratedApp(eleLogin)) {
				return;
			} else {
				EVEvent event = new EVEventImpl(
						new EventLocation(getServerName(), "moduleCommander", "attemptRegistration"),
						new EventLocation(getServerName(), "moduleCommander", "attemptRegistration"),
						MSG_COMMAND,
						NORMAL);

				event.add(KEY_RESPONSE_TYPE, getConnectionType().getId());
				event.add(KeyConst.CLIENT_TYPE, eleLogin.getChild("IAName").getValue());

				userCred = new UserCredentialsImpl(eleLogin.getChild("UserName").getValue());
				userCred.setBasePassword(eleLogin.getChild("UserPassword").getValue());

				userCred.addCredentialsToEvent(event);
				// Older sessions of the same user and application are logged off before the new
				// ticket is created.
				checkMultipleApiLogin(eleLogin);

				ticket = getNewTicket();
				lastEvent = System.currentTimeMillis();
				FBLogger.debug(getName() + "<Incoming> Received an event:");
				ErrorHandler.logEvent(event);
				event.add(KeyConst.SESSION, hashCode());

				event.add(KEY_RESPONSE_TYPE, getConnectionType().getId());
				inBox.add(event);
				return;
			}
		} else {
			handleBadTicket(keyElement);
		}
	}

	/**
	 * A Key that differs from the current ticket gets LOGIN_BAD_KEY; a missing Key gets
	 * LOGIN_BAD_TICKET.
	 */
	private void handleBadTicket(Element keyElement) {
		if (keyElement != null && !keyElement.getValue().equals(ticket)) {
			sendIAMsgCode(FbiMessage.LOGIN_BAD_KEY.getId());
		} else {
			sendIAMsgCode(FbiMessage.LOGIN_BAD_TICKET.getId());
		}
	}

	private void checkMultipleApiLogin(Element eleLogin) {
		if (!ServerProperties.getPropertyBoolean(PropertyConst.ALLOW_IA) &&
				this instanceof IPSourceProxy) {
			IPSourceProxy ipSP = ((IPSourceProxy) this);
			String host = ipSP.getSocket().getInetAddress().getHostAddress();

			Map<Object, SourceProxy> sMap = sources.getSourceMap();

			for (Map.Entry<Object, SourceProxy> entry : sMap.entrySet()) {
				String key = (String) entry.getKey();
				String test = eleLogin.getChild("UserName").getValue() + "@" + host;
				if (key.contains(test)) {
					SourceProxy sp = entry.getValue();
					if (sp.getClientType().equals(eleLogin.getChild("IAName").getValue())) {
						sp.timeout();
					}
				}
			}
		}

	}

	/**
	 * Sends the failing status code itself, so callers only need to stop when it returns false.
	 */
	private boolean checkIntegratedApp(Element eleLogin) {
		int errorCode = checkIA(
				eleLogin.getChild("IAName").getValue(),
				eleLogin.getChild("IADescription").getValue(),
				eleLogin.getChild("IAID").getValue()
		);

		if (errorCode != FbiMessage.SUCCESS.getId()) {
			sendIAMsgCode(errorCode);
			return false;
		}

		return true;
	}

	/**
	 * Looks up the application by name and returns a message id. If no row exists, the application
	 * is inserted (statusId 1, authorized 0) and LOGIN_NEW_IA is returned, so a first login
	 * attempt always fails. If a row's key matches, its description and activity time are
	 * refreshed, and SUCCESS is returned only when its status is ACCEPTED. Rows without a matching
	 * key give LOGIN_BAD_IA_KEY, and an SQL error gives DATABASE_SQL_ERROR.
	 */
	private int checkIA(String iaName, String iaDescription, String iaKey) {
		String iaSelectQuery = "SELECT id, name, appkey, statusid FROM integratedapp WHERE name = ?";
		try (
				Connection c = eve.getMysqlDataSource().getConnection();
				PreparedStatement st = c.prepareStatement(iaSelectQuery,
						ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		) {
			int count = 0;
			int iaIDMain = 0;
			int iaStatusMain = 0;
			st.setString(1, iaName);
			try (
					ResultSet rs = st.executeQuery();
			) {
				// When several rows share the name, the last one whose appkey equals the given key
				// sets the id and status. A matching row only counts if its id is positive.
				while (rs.next()) {
					count++;
					if (rs.getString("appkey").equals(iaKey)) {
						iaIDMain = rs.getInt("id");
						iaStatusMain = rs.getInt("statusid");
					}
				}
			}

			if (count <= 0) {
				String iaInsertQuery =
						"INSERT INTO integratedapp (name, description, appKey, lastActivity, statusId, authorized) " +
								"VALUES (?, ?, ?, current_timestamp, 1, 0)";

				try (PreparedStatement insert = c.prepareStatement(iaInsertQuery)) {
					insert.setString(1, iaName);
					insert.setString(2, iaDescription);
					insert.setString(3, iaKey);
					insert.executeUpdate();
				}
				// Eve is told that an integrated application changed, for both the new-row and the
				// refresh cases.
				eve.propertyChange(new PropertyChangeEvent(eve, "integratedApplication", "OldValue", "newIA"));
				return FbiMessage.LOGIN_NEW_IA.getId();
			} else if (iaIDMain > 0) {
				String iaUpdateQuery = "UPDATE integratedapp SET description=?, lastactivity=current_timestamp WHERE id = ?";
				try (PreparedStatement update = c.prepareStatement(iaUpdateQuery)) {
					update.setString(1, iaDescription);
					update.setInt(2, iaIDMain);
					update.executeUpdate();
				}
				eve.propertyChange(new PropertyChangeEvent(eve, "integratedApplication", "OldValue", "OldIA"));
				// take the status code and check if it's approved.
				if (iaStatusMain == IntegratedApplicationStatusConst.ACCEPTED.getId()) {
					return FbiMessage.SUCCESS.getId();
				} else {
					return FbiMessage.LOGIN_IA_NOT_APPROVED.getId();
				}
			} else {
				return FbiMessage.LOGIN_BAD_IA_KEY.getId();
			}

		} catch (SQLException e) {
			FBLogger.error(e.getMessage(), e);
			return FbiMessage.DATABASE_SQL_ERROR.getId();
		}
	}

	/**
	 * Writes a status-only reply directly to the output stream, framed as a four-byte big-endian
	 * length followed by the bytes. With XML it looks like
	 * <FbiXml><Ticket><Key>T</Key></Ticket><FbiMsgsRs statusCode="C"/></FbiXml>. Any connection
	 * type other than XML takes the JSON branch. A write failure is only logged.
	 */
	public void sendIAMsgCode(int code) {
		String msg;
		ResponseType responseType = getConnectionType();

		if (responseType == ResponseType.XML) {
			msg = API_XML_START_TICKET + ticket + "</Key></Ticket>" + "<FbiMsgsRs statusCode=\"" + code + API_XML_MSG_END;
		} else {
			msg = API_JSON_START_TICKET + ticket + "</Key></Ticket>" + "<FbiMsgsRs statusCode=\"" + code + API_JSON_MSG_END;
			msg = XML.toJSONObject(msg).toString();
		}

		// The reply is encoded with the platform default charset, and the length prefix counts
		// bytes, not characters.
		byte[] bytes = msg.getBytes();

		try {
			getOutput().writeInt(bytes.length);
			getOutput().write(bytes);
			getOutput().flush();
		} catch (IOException ioe) {
			FBLogger.error(ioe.getMessage(), ioe);
		}
	}

	/**
	 * Same framing as the one-argument form, with a statusMessage attribute added. The message
	 * text is inserted into the attribute as it is.
	 */
	public void sendIAMsgCode(int code, String message) {
		String msg;
		ResponseType responseType = getConnectionType();

		if (responseType == ResponseType.XML) {
			msg = API_XML_START_TICKET + ticket + API_TICKET_CLOSE +
					code + "\" " +
					"statusMessage=\""+ message + API_XML_MSG_END;
		} else {
			msg = API_JSON_START_TICKET + ticket + "</Key></Ticket>" +
					"<FbiMsgsRs statusCode=\"" + code + "\" " +
					"statusMessage=\"" + message + API_JSON_MSG_END;
			msg = XML.toJSONObject(msg).toString();
		}

		byte[] bytes = msg.getBytes();

		try {
			getOutput().writeInt(bytes.length);
			getOutput().write(bytes);
			getOutput().flush();
		} catch (IOException ioe) {
			FBLogger.error(ioe.getMessage(), ioe);
		}
	}

	private String getNewTicket() {
		return UUID.randomUUID().toString();
	}

	private boolean isClient(String name) {
		return ("event".equals(name.trim()));
	}

	private boolean isXmlApi(String name) {
		return (FBI_XML.equals(name.trim()));
	}

	/**
	 * Example: {"FbiJson":{...}} counts as JSON. A JSON object without FbiJson falls through to
	 * the XML parser and gets a REQUEST_INVALID reply.
	 */
	private boolean isJsonApi(String msg) {
		return (msg.startsWith("{") && msg.contains(FBI_JSON));
	}

	/**
	 * Reads one length-prefixed message from the input stream. An invalid
	 * length, an interrupted read or an IOException yields an empty array;
	 * an IOException also requests a stop.
	 * 
	 * @return an array of bytes from the socket
	 */
	protected byte[] readMessage() {
		try {
			DataInputStream in = getInput();
			// Reading the length and the body under the stream's lock keeps a frame's two parts
			// together if another thread reads the same stream.
			synchronized (in) {
				try {
					int size = in.readInt();
					// Example: with the default limit, lengths 0, -5 and 104857601 are all
					// rejected. An HTTP request whose first bytes "GET " are read as an int gives
					// 0x47455420, far above the limit, which is why a rejected length is first
					// checked for an HTTP request line.
					if (size > getMessageMaxSize() || size < 1) {
						//may be a web connection
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						// A plain HTTP client's first four bytes were read as the length, so the
						// rest of the request line is read here; a null at end of stream is
						// treated as a non-HTTP frame.
						String firstLine = reader.readLine();
						// The body of the 400 reply is exactly 39 bytes, which matches its
						// Content-Length. Both streams are then closed, so the next read fails and
						// the IOException path requests a stop.
						if (firstLine != null && firstLine.endsWith("HTTP/1.1")) {
							FBLogger.warn("<Incoming> Web connection tried connecting to legacy port. Discarding");
							DataOutputStream out = getOutput();
							out.write(
									("HTTP/1.1 400 Bad Request\r\n" +
											"Content-Length: 39\r\n" +
											"Connection: Closed\r\n" +
											"\r\n" +
											"Web connection attempted on legacy port").getBytes(StandardCharsets.UTF_8)
							);
							out.flush();
							out.close();
							in.close();
						} else {
							FBLogger.warn("<Incoming> Message length invalid.  Discarding");
							// Only the bytes already available are discarded, and the next readInt
							// starts from whatever arrives after them.
							in.skip(in.available());
						}
						return new byte[0];
					}
					byte[] bytes = new byte[size];
					in.readFully(bytes);
					return bytes;
				} catch (InterruptedIOException iioe) {
					// An interrupted read returns an empty frame without stopping, so incoming
					// simply tries again.
					return new byte[0];
				}
			}
		} catch (IOException ioe) {
			if (!isShuttingDown()) {
				FBLogger.debug("ReadMessage caught an IOException. Client probably closed normally.");
			}
			// After any other read failure the stop is requested, which ends incoming's loop and,
			// once the inbox is empty, outgoing's loop.
			requestStop();            // No sense trying to read again. Stream will always be closed
		}
		return new byte[0];
	}

	protected int getMessageMaxSize() {
		// Reads a JVM system property, not ServerProperties. A missing or non-numeric value gives
		// DEFAULT_MAX_SIZE.
		return Integer.getInteger(PROPERTY_MESSAGE_MAX_SIZE, DEFAULT_MAX_SIZE);
	}

	/**
	 * Send an exception back to the client that sent a specific event. Not this should
	 * never be used to generate a response but rather to report an error.
	 * @param original The Original Event
	 * @param code	The code that represents the reason for the failure
	 */
	public final void sendException(EVEvent original, int code) {
		// The error event is addressed back to the original event's source and goes through the
		// inbox. It carries the code but no parameters, and isThrowable false.
		EventLocation src = new EventLocation(getServerName(), "moduleCommander", "handleException");
		EVEvent event = new EVEventImpl(src, original.getSource(), MSG_EXCEPTION, NORMAL);
		event.add("isThrowable", false);
		event.add("errorCode", code);
		event.add("errorParams", (String[]) null);
		queueEvent(event);
	}

	/**
	 * This method determines what the proper procedure for an event is 
	 * based on it's source, destination, and message type. Each proper procedure
	 * is handled globally by this connection or is forwarded on to the appropriate handler.
	 *
	 * @param event the EVEvent that needs to be processed
	 */
	private void processEvent(EVEvent event) {
		if (event == null) {
			return;
		}
		FBLogger.debug("Processing an event:");
		ErrorHandler.logEvent(event);

		String src = event.getSource().getPrimaryAddress();
		String dest = event.getDestination().getPrimaryAddress();
		boolean fromServer = src.equals(getServerName());
		boolean toServer = dest.equals(getServerName());

		// Routing by type. Commands to the server are handled here, and commands from the server
		// go to the client. Responses from the server go to the client once registered and are
		// handled locally before that. Requests from the server go to the client, while requests
		// to the server are passed on only after registration, otherwise answered with error code
		// 2. Local requests to the server are passed on. Exceptions are sent or handled by the
		// same registered test, and types matching no case are ignored.
		switch (event.getMessageType()) {
			case MSG_COMMAND:
				if (toServer) {
					handleEvent(event);
				} else if (fromServer) {
					send(event);
				}
				break;

			case MSG_RESPONSE:
				if (fromServer) {
					if (isRegistered()) {
						send(event);
					} else {
						handleEvent(event);
					}
				} else if (toServer) {
					pass(event);
				}
				break;

			case MSG_REQUEST:
				if (fromServer) {
					send(event);
				} else if (toServer) {
					if (isRegistered()) {
						pass(event);
					} else {
						sendException(event, 2);
					}
				}
				break;

			case MSG_LOCAL_REQUEST:
				if (toServer) {
					pass(event);
				}
				break;

			case MSG_EXCEPTION:
				if (isRegistered()) {
					send(event);
				} else {
					handleEvent(event);
				}
				break;
		}
	}

	/**
	 * This method is used to pass an event on to another connection.
	 * @param event The EVEvent to be sent out.
	 */
	private void pass(EVEvent event) {
		// Local requests leave the proxy as ordinary requests, so receivers do not need to know
		// MSG_LOCAL_REQUEST.
		if (event.getMessageType() == MSG_LOCAL_REQUEST) {
			event.setMessageType(MSG_REQUEST);
		}
		outBox.add(event);
	}

	/**
	 * This method is used to send a an event out to the client.
	 * @param event The EVEvent to be sent out.
	 */
	private void send(EVEvent event) {
		// getName() depends on the current user, address and tag, so the check uses the name at
		// the moment of sending.
		if (!event.getDestination().getPrimaryAddress().equals(getName())) {
			FBLogger.warn("Invalid address: " + event.getDestination().getPrimaryAddress());
			return;
		}

		// These two client types receive fully encoded events. Every other client type is treated
		// as an API connection and gets a hand-built reply chosen by the source handler.
		if (
				getClientType().equals("Fishbowl Client") ||
						getClientType().equals("Checkout")
		) {
			byte[] message = encodeMessage(event);

			// This should catch the rare instances where the user has illegal characters that
			// do not get translated properly from the EventEncoder
			if (!Util.isEmpty(message)) {
				writeMessage(message);
			} else {
				// If the event cannot be encoded, an exception event with the same source and
				// destination is sent in its place.
				EVEvent exceptionEvent = EVEventUtil.createEvent(
						event.getSource(), event.getDestination(), 201, 1
				);
				exceptionEvent.setMessageType(MSG_EXCEPTION);
				exceptionEvent.add("isThrowable", true);
				exceptionEvent.add("exceptionClass", "EventEncoder");
				exceptionEvent.add("errorMessage", "At least one of the characters saved is an illegal character.");

				message = encodeMessage(exceptionEvent);

				//Something went REALLY wrong here. If we can't handle this, die.
				if (Util.isEmpty(message)) {
					// This exception leaves outgoing's loop, but its finally block still cancels
					// the timer and removes the proxy from the source list.
					throw new RuntimeException(
							"Encoding issues.  The server is unable to recover from this issue. "
					);
				}

				writeMessage(message);
			}
		} else if ("verifyRegistration".equals(event.getSource().getHandler())) {
			sendLoginResponse(event);
		} else if ("message".equals(event.getSource().getHandler())) {
			sendMessageResponse(event);
		} else if ("unregister".equals(event.getSource().getHandler())) {
			sendIAMsgCode(FbiMessage.SERVER_LOGOFF.getId());
		} else if (MethodConst.USER_AUTHENTICATE_USER.getMethodName().equals(event.getSource().getHandler())) {
			// A reply from the user authentication handler is reported as LOGIN_LIMIT with the
			// event's message text.
			sendIAMsgCode(FbiMessage.LOGIN_LIMIT.getId(), event.getString(KeyConst.MESSAGE));
		} else {
			sendIAMsgCode(FbiMessage.UNKNOWN.getId());
		}
	}

	/**
	 * Builds a MessageRs reply that carries the sender and the message text. The sender falls back
	 * to a server label when the event has no user. The XML is built first and converted for JSON
	 * connections.
	 */
	private void sendMessageResponse(EVEvent event) {
		ResponseType responseType = getConnectionType();
		String message = event.getString(KeyConst.MESSAGE);
		String sentFrom;
		if (event.getUser() == null) {
			sentFrom = "The Fishbowl Server";
		} else {
			sentFrom = event.getUser().getUsername();
		}

		StringBuilder msg = new StringBuilder();
		if (responseType == ResponseType.XML) {
			msg.append(API_XML_START_TICKET);
		} else {
			msg.append(API_JSON_START_TICKET);
		}
		msg.append(ticket).append(API_TICKET_CLOSE);
		msg.append(FbiMessage.SUCCESS.getId()).append("\">");
		msg.append("<MessageRs statusCode=\"").append(FbiMessage.SUCCESS.getId()).append("\">");
		msg.append("<Sender>").append(sentFrom).append("</Sender>");
		// Reserved characters are removed from the message text so the hand-built XML stays
		// parseable; the sender name is appended as it is.
		msg.append("<Message>").append(UtilXML.removeReservedChar(message));
		if (responseType == ResponseType.XML) {
			msg.append("</Message></MessageRs></FbiMsgsRs></FbiXml>");
		} else {
			msg.append("</Message></MessageRs></FbiMsgsRs></FbiJson>");
		}
		String returnMsg = msg.toString();

		if (responseType == ResponseType.JSON) {
			returnMsg = XML.toJSONObject(returnMsg).toString();
		}

		byte[] bytes = returnMsg.getBytes();

		try {
			getOutput().writeInt(bytes.length);
			getOutput().write(bytes);
			getOutput().flush();
		} catch (IOException ioe) {
			FBLogger.error(ioe.getMessage(), ioe);
		}

	}

	/**
	 * A failed registration becomes LOGIN_BAD_LOGIN. On success the reply carries the user id, the
	 * current ticket, the full name, each module the user may access, and the installed server
	 * version, in the same XML-then-JSON pattern as the other replies.
	 */
	private void sendLoginResponse(EVEvent event) {
		ResponseType responseType = getConnectionType();
		if (!event.getBoolean(KeyConst.REGISTER_SUCCESSFUL)) {
			sendIAMsgCode(FbiMessage.LOGIN_BAD_LOGIN.getId());
			return;
		}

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
		msg.append("</Key></Ticket><FbiMsgsRs statusCode=\"").append(FbiMessage.SUCCESS.getId()).append("\">");
		msg.append("<LoginRs statusCode=\"").append(FbiMessage.SUCCESS.getId()).append("\">");
		msg.append("<UserFullName>").append(userFullName).append("</UserFullName>");
		msg.append("<ModuleAccess>");
		for (String moduleAccess : moduleAccessList) {
			msg.append("<Module>").append(moduleAccess).append("</Module>");
		}
		msg.append("</ModuleAccess>");
		msg.append("<ServerVersion>").append(new Versioning().getInstalledVersion());
		if (responseType == ResponseType.XML) {
			msg.append("</ServerVersion></LoginRs></FbiMsgsRs></FbiXml>");
		} else {
			msg.append("</ServerVersion></LoginRs></FbiMsgsRs></FbiJson>");
		}

		// Escapes the bare ampersand in that one module name, which was appended into the XML text
		// unescaped, so the XML to JSON conversion and the client's parser accept it.
		String returnMsg = msg.toString().replaceAll("Time & Labor", "Time &amp; Labor");

		if (responseType == ResponseType.JSON) {
			returnMsg = XML.toJSONObject(returnMsg).toString();
		}

		byte[] bytes = returnMsg.getBytes();

		try {
			getOutput().writeInt(bytes.length);
			getOutput().write(bytes);
			getOutput().flush();
		} catch (IOException ioe) {
			FBLogger.error(ioe.getMessage(), ioe);
		}

	}

	/**
	 * JSON logins find their ApiSession in the shared table by ticket, and get the user id, module
	 * access list and report access map stored in its credentials. Without a session, only an XML
	 * connection's userCred receives the user id.
	 */
	private void buildUserCredentials(EVEvent event) {
		ApiSession apiSession = Eve.getApiSession(ticket);

		if (apiSession == null) {
			if (getConnectionType() == ResponseType.XML && userCred != null) {
				userCred.setUserId(event.getInt("userid"));
			}
			return;
		}

		List<String> accessRightList = event.getList(KeyConst.MODULE_ACCESS, String.class);
		Map<Integer, AccessLevelConst> biAccessRights = event.getMap(KeyConst.BI_REPORT_ACCESS,
				Integer.class, AccessLevelConst.class);

		UserCredentials userCredentials = apiSession.getUserCredentials();
		userCredentials.setUserId(event.getInt("userid"));
		userCredentials.setAccessRights(accessRightList);
		userCredentials.setBiAccessRights(biAccessRights);
	}

	/**
	 * A utility method used to write a message (byte array) to the DataOutputStream.
	 *
	 * @param message the message to be sent out
	 * @return whether or not the write was successful
	 */
	private boolean writeMessage(byte[] message) {
		// Unlike the status replies, this path locks the stream for the whole frame and requests a
		// stop on a write failure, which ends the outgoing loop once the inbox is empty.
		DataOutputStream out;

		try {
			out = getOutput();

			synchronized (out) {
				out.writeInt(message.length);
				out.write(message);
				out.flush();
			}
			return true;
		} catch (IOException ioe) {
			FBLogger.error(ioe.getMessage(), ioe);
			requestStop();
			return false;
		}
	}

	/**
	 * This handles the encoding of an event from the Object form to a byte array.
	 *
	 * @param event the event handle encoding
	 * @return a byte array of the encoded event
	 */
	private byte[] encodeMessage(EVEvent event) {
		// Encoding failures are logged and reported as an empty array, which send treats as a
		// signal to replace the event.
		if (event == null) {
			return new byte[0];
		}
		EventEncoder encode = new EventEncoder();
		encode.setEncodingType(encodeType);
		try {
			String xmlEvent = encode.encodeEvent(event);
			return xmlEvent.getBytes(encode.getEncodingType());
		} catch (Exception e) {
			FBLogger.error(e.getMessage(), e);
			return new byte[0];
		}
	}

	/**
	 * This method handles all incoming events received by the server. It sends the event
	 * to the appropriate handler.
	 *
	 * @param event the event that needs to be handled
	 */
	private void handleEvent(EVEvent event) {
		// Any event that carries a CLIENT_TYPE updates the client type before routing. This is how
		// a login's IAName or client name later selects the encoding in send.
		if (!Util.isEmpty(event.getString(KeyConst.CLIENT_TYPE))) {
			setClientType(event.getString(KeyConst.CLIENT_TYPE));
		}
		EventLocation dest = event.getDestination();

		// Only commander events are handled here; everything else is ignored.
		if (!dest.getModule().equals("moduleCommander")) {
			return;
		}

		if (event.getMessageType() == MSG_COMMAND) {
			if (!dest.getPrimaryAddress().equals(getServerName())) {
				return;
			}

			switch (dest.getHandler()) {
				case "attemptRegistration":
					sendRegistration(event);
					break;

				case "attemptWebRegistration":
					userTypeID = USER_TYPE_WEB;
					sendRegistration(event);
					break;

				case "unregister":
					unregister(event);
					break;

				case "requestCompanyName":
					getCompanyName();
					break;

				case "requestUpdateList":
					getClientFileList(event);
					break;

				case "requestUpdateFile":
					downloadFile(event);
					break;
			}
		} else if (event.getMessageType() == MSG_RESPONSE &&
				dest.getHandler().equals("verifyRegistration")) {
			verifyRegistration(event);
		} else if (event.getMessageType() == MSG_EXCEPTION &&
				dest.getHandler().equals("verifyRegistration")) {
			// A failed verification is turned into a negative registration command and sent, so
			// the client gets a login failure instead of a raw exception.
			event.setMessageType(MSG_COMMAND);
			event.add(KeyConst.REGISTER_SUCCESSFUL, false);
			event.add(KeyConst.MESSAGE, "Error attempting to log in");
			send(event);
		}
	}

	/**
	 * Lists the regular files in the lib and plugins directories two levels above the working
	 * directory. A missing directory sends an exception event, but the response is still sent with
	 * whatever files were found.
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
			EVEvent error = EVEventUtil.exceptionEvent(request, "Unable to find Shared lib directory");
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
			EVEvent error = EVEventUtil.exceptionEvent(request, "Unable to find plugins directory");
			send(error);
		}

		EventLocation src = new EventLocation(getName(), "moduleCommander", "requestUpdateList");
		EventLocation dest = new EventLocation(getServerName(), "moduleCommander",
				"requestUpdateList");
		// Source and destination are swapped so that the response comes from the server and is
		// addressed to this connection, which is what send checks.
		EVEvent response = new EVEventImpl(dest, src, MSG_RESPONSE, NORMAL);

		try {
			response.addList("requestUpdateList", files);
		} catch (ExceptionMainFree e) {
			FBLogger.error(e.getMessage(), e);
			EVEvent error = EVEventUtil.exceptionEvent(request, (ExceptionMain) e);
			send(error);
		}

		send(response);
	}

	/**
	 * Sends the requested file's bytes to the client, but only for an existing regular file inside
	 * the directory two levels above the working directory. Any failure is wrapped and reported
	 * through sendError.
	 */
	private void downloadFile(EVEvent request) {
		byte[] fileBytes;
		try {
			String filePath = request.getString("requestUpdateFile");
			File file = new File(filePath);
			String root = new File(".." + File.separator + "..").getCanonicalPath();
			root = root.endsWith(File.separator) ? root : root + File.separator;
			// Paths are compared in canonical form. Example: with root /opt/app/,
			// /opt/app/lib/x.jar passes, while /opt/app/../secret resolves to /opt/secret and is
			// refused.
			if (!file.exists() || file.isDirectory() || !file.getCanonicalPath().startsWith(root)) {
				throw new IOException("Unable to find File: " + file.getAbsolutePath());
			}
			fileBytes = ClientUpdate.getBytesFromFile(file);

			EventLocation src = new EventLocation(getName(), "moduleCommander", "requestUpdateFile");
			EventLocation dest = new EventLocation(getServerName(), "moduleCommander",
					"requestUpdateFile");
			EVEvent response = new EVEventImpl(dest, src, MSG_RESPONSE, NORMAL);

			response.addObject("requestUpdateFile", fileBytes);

			send(response);

		} catch (Throwable e1) {
			FBLogger.error(e1.getMessage(), e1);
			sendError(new IOException(e1));
			return;
		}

	}

	/**
	 * Built as a response and then retyped as an exception. It is addressed with the
	 * requestUpdateList handler even when a file download failed.
	 */
	private void sendError(Exception e) {
		EventLocation src = new EventLocation(getName(), "moduleCommander", "requestUpdateList");
		EventLocation dest = new EventLocation(getServerName(), "moduleCommander",
				"requestUpdateList");
		EVEvent response = new EVEventImpl(dest, src, MSG_RESPONSE, NORMAL);

		response.setMessageType(MSG_EXCEPTION);
		response.add("isThrowable", true);
		response.add("exceptionClass", e.getClass().getName());
		response.add("errorMessage", e.getMessage());

		send(response);
	}

	/**
	 * Sends the company name to the client.
	 */
	private void getCompanyName() {
		// Answers with the company.name system property. The source is the user module location on
		// the server, and loginResults is false.
		EventLocation src = new EventLocation(getName(), "moduleCommander", "requestCompanyName");
		EventLocation dest = new EventLocation(getServerName(), Module.USER.getName(), "requestCompanyName");
		EVEvent registerEvent = new EVEventImpl(dest, src, MSG_RESPONSE, NORMAL);
		registerEvent.add("loginResults", false);
		registerEvent.add(KeyConst.MESSAGE, System.getProperty("company.name"));
		send(registerEvent);
	}

	/**
	 * Process a logout message
	 * @param event
	 */
	private void unregister(EVEvent event) {
		// Called for commands only.
		if (event.getMessageType() != MSG_COMMAND) {
			return;
		}

		String src = event.getSource().getPrimaryAddress();
		boolean fromServer = src.equals(getServerName());
		boolean fromClient = src.equals(getName());

		// From the server: the reason is forwarded to the client, and a shutdown is requested, so
		// outgoing finishes the events already queued before stopping.
		if (fromServer) {
			EventLocation dest = new EventLocation(getName(),
			                                       "moduleCommander",
			                                       "unregister"
			);
			EVEvent response = new EVEventImpl(event.getSource(), dest, MSG_COMMAND, NORMAL);
			response.add(KeyConst.MESSAGE, event.getString(KeyConst.MESSAGE));
			send(response);

			requestShutDown();
		}

		// From the client: the command is echoed back with source and destination swapped, and a
		// stop is requested.
		if (fromClient) {   // means we have already timed the user out or commander has kicked them
			EVEvent response = new EVEventImpl(event.getDestination(), event.getSource(), MSG_COMMAND, NORMAL);
			send(response);
			requestStop();
		}
	}

	/**
	 * Accepts only replies from the user module. It builds a verifyRegistration command to the
	 * client and either reports the failure and stops, or enforces single login if configured and
	 * fills in the session details. On success it starts the timer and marks the proxy registered.
	 */
	private void verifyRegistration(EVEvent event) {
		if (!event.getSource().getModule().equals(Module.USER.getName())) {
			return;
		}

		EventLocation dest = new EventLocation(getName(), "moduleCommander", "verifyRegistration");
		EVEvent response = new EVEventImpl(event.getDestination(), dest, MSG_COMMAND, NORMAL);
		response.add(KeyConst.SERVER_NAME, getServerName());
		response.add(KeyConst.CONNECTION_NAME, getName());
		response.add(KEY_RESPONSE_TYPE, getConnectionType().getId());

		// On failure the stop is requested before sending, but send writes synchronously on this
		// thread, so the client still gets the reason.
		if (!event.getBoolean("loginResults")) {
			FBLogger.warn("Register failed!");
			response.add(KeyConst.REGISTER_SUCCESSFUL, false);
			response.add(KeyConst.MESSAGE, event.getString(KeyConst.MESSAGE));

			setRegistered(false);
			requestStop();
			send(response);
		} else {
			// With SINGLE_LOGIN on, each connection with the same user name, compared without
			// case, is logged off. Each API session of that user is dropped except the one
			// attached to this login.
			if (ServerProperties.getPropertyBoolean(PropertyConst.SINGLE_LOGIN)) {
				for (SourceProxy proxy : sources.getSourceMap().values()) {
					if (this.user.equalsIgnoreCase(proxy.getUser()) &&
							proxy != this) {
						proxy.logoff("Someone has logged in with the same username.");
					}
				}

				ApiSession currentSession = event.getObject(KeyConst.API_SESSION, ApiSession.class);

				for (ApiSession apiSession : Eve.getApiSessionMap().values()) {
					if (this.user.equalsIgnoreCase(apiSession.getUserCredentials().getUsername()) &&
							(currentSession == null ||
									!apiSession.getTicket().equals(currentSession.getTicket()))) {
						Eve.getApiSessionMap().remove(apiSession.getTicket());
					}
				}
			}

			FBLogger.info("Register successful!");
			response.add(KeyConst.REGISTER_SUCCESSFUL, true);
			response.add(KeyConst.DB_NAME, event.getString(KeyConst.DB_NAME));
			response.add(KeyConst.FULL_NAME, event.getString(KeyConst.FULL_NAME));
			response.addList(KeyConst.MODULE_ACCESS, event.getList(KeyConst.MODULE_ACCESS, String.class));
			response.addMap(KeyConst.BI_REPORT_ACCESS,
					event.getMap(KeyConst.BI_REPORT_ACCESS, Integer.class, AccessLevelConst.class));
			response.add(KeyConst.SUBSCRIPTION_ACTIVE, event.getBoolean(KeyConst.SUBSCRIPTION_ACTIVE));
			response.addObject(KeyConst.KEYS, keys);
			response.addList(KeyConst.PLUGIN_LIST, PluginScannerUtil.getAllPluginFiles());
			response.add("userid", event.getInt("userid"));
			// The timer is started before the registered flag is set and before the reply is
			// written.
			startTimer();
			setRegistered(true);
			send(response);
		}
	}

	@VisibleForTesting
	void startTimer() {
		// Example: a TIMEOUT of 30 gives 1,800,000 ms. The first check runs after 10 s and then
		// every minute, so a logoff happens up to a minute after the limit. The timer thread is a
		// daemon, so it does not keep the JVM alive.
		int timeoutProperty = ServerProperties.getPropertyInteger(PropertyConst.TIMEOUT);
		inactivityTimeout = TimeUnit.MINUTES.toMillis(timeoutProperty);

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (System.currentTimeMillis() - lastEvent > inactivityTimeout) {
					timeout();
				}
			}
		};

		timer = new Timer("Inactivity Timer", true);
		timer.schedule(
				task,
				TimeUnit.SECONDS.toMillis(10),
				TimeUnit.MINUTES.toMillis(1)
		);
	}

	/**
	 * Sets the user name, adds this proxy to the shared list, and then either refuses old or
	 * mismatched client versions or passes a local authentication request to the user module.
	 * Credentials come from a userCreds object when present, otherwise from the plain username and
	 * password entries.
	 */
	private void sendRegistration(EVEvent event) {
		if (isRegistered()) {
			FBLogger.info(getName() + " No need to register " + getName() + " - already registered");
			return;
		}

		UserCredentials userCredentials = event.getObject("userCreds", UserCredentials.class);
		if (userCredentials != null) {
			setUser(userCredentials.getUsername());
		} else {
			setUser(event.getString("username"));
		}
		FBLogger.info(" Attempting to register \"" + getUser() + "\" (" + getName() + ")");
		String result = null;

		// A refusal from the source list, such as too many connections, is kept as the failure
		// message instead of being thrown.
		try {
			sources.addSource(this);
		} catch (FBException e) {
			result = e.getMessage();
		}

		EventLocation src = new EventLocation(getName(), "moduleCommander", "verifyRegistration");
		EventLocation dest = new EventLocation(getServerName(), MethodConst.USER_AUTHENTICATE_USER);

		// A client event without the full version entry cannot be checked for updates, so it gets
		// a refusal asking for a manual upgrade.
		if (!event.contains(KeyConst.FB_VERSION_FULL) && event.getBoolean(KeyConst.IS_CLIENT)) {
			EVEvent response = new EVEventImpl(dest, src, MSG_EXCEPTION, NORMAL);
			response.add("loginResults", false);
			response.add(KeyConst.MESSAGE, "You cannot auto update to this version. Please upgrade the client manually.");
			response.add(KEY_RESPONSE_TYPE, getConnectionType().getId());
			send(response);
			return;
		}

		// Only client events get the release-date check; API logins skip it.
		if (event.getBoolean(KeyConst.IS_CLIENT) && needsUpdate(event, src)) {
			return;
		}

		if (result == null) {
			EVEvent registerEvent = new EVEventImpl(src, dest, MSG_LOCAL_REQUEST, NORMAL);

			if (userCredentials != null) {
				registerEvent.add("username", userCredentials.getUsername());
				registerEvent.add("password", userCredentials.getBasePassword());
			} else {
				registerEvent.add("username", (String) event.get("username"));
				registerEvent.add("password", (String) event.get("password"));
			}

			registerEvent.add(KeyConst.SESSION, hashCode());
			registerEvent.add(KEY_RESPONSE_TYPE, getConnectionType().getId());
			registerEvent.addObject(KeyConst.API_SESSION, event.getObject(KeyConst.API_SESSION, ApiSession.class));
			pass(registerEvent);
		} else {
			EVEvent registerEvent = new EVEventImpl(dest, src, MSG_EXCEPTION, NORMAL);
			registerEvent.add("loginResults", false);
			registerEvent.add(KeyConst.MESSAGE, result);
			registerEvent.add(KEY_RESPONSE_TYPE, getConnectionType().getId());
			send(registerEvent);
		}
	}

	/**
	 * A client whose release date equals the server's needs nothing. Any other client, including
	 * one with no version, gets a failed login whose UPGRADE flag tells it whether automatic
	 * upgrade is allowed.
	 */
	private boolean needsUpdate(EVEvent event, EventLocation src) {
		String clientVersion = event.getString(KeyConst.FB_VERSION_FULL);
		Versioning serverVersion = new Versioning();
		if (!Util.isEmpty(clientVersion) && serverVersion.getReleaseDate().equals(Versioning.getReleaseDate(clientVersion))) {
			return false;
		}

		EventLocation dest = new EventLocation(getServerName(), "moduleCommander", "verifyRegistration");
		EVEvent response = new EVEventImpl(dest, src, MSG_RESPONSE, NORMAL);

		response.add("loginResults", false);
		boolean canUpgrade = !Util.isEmpty(clientVersion) && checkVersionCompatibility(clientVersion);
		response.add(KeyConst.UPGRADE, canUpgrade);
		response.add(KEY_RESPONSE_TYPE, getConnectionType().getId());
		send(response);
		return true;
	}

	private boolean checkVersionCompatibility(String clientVersion) {
		String version17_3 = "20170413";
		// Release dates are compared as strings. When both have the same fixed-width digit form as
		// the literal, string order matches date order: "20180101" compares greater and allows an
		// upgrade, while "20170101" does not.
		return Versioning.getReleaseDate(clientVersion).compareTo(version17_3) > 0;
	}

	public void queueEvent(EVEvent event) {
		inBox.add(event);
	}

	public boolean isRegistered() {
		return registered;
	}

	protected void setRegistered(boolean isRegistered) {
		registered = isRegistered;
	}

	/**
	 * The inbox doubles as the lock, so subclasses lock the same object the queue uses.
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

			default:
				this.type = TYPE_IP;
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
		// A null user is stored as an empty string, so getName and the user comparisons never see
		// null.
		if (user == null) {
			user = "";
		}
		this.user = user;
	}

	public String getName() {
		return getUser() + '@' + getAddress() + getTagAsString();
	}

	public long getLastEvent() {
		return lastEvent;
	}

	public ResponseType getConnectionType() {
		return connectionType;
	}

	public String getServerName() {
		return serverName;
	}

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
			return (" (" + tag + ")");
		} else {
			return "";
		}
	}

	/**
	 * This inner class implements the daemon Thread.
	 * In this case it runs the incoming() method.
	 *
	 * see incoming()
	 */
	protected class ReaderDaemon implements Runnable {
		/**
		 * The reader thread's whole job is incoming's loop, which ends once a stop is requested.
		 */
		@Override
		public final void run() {
			incoming();
		}
	}


	/**
	 * This is an overload, not an override. Collections and maps use equals(Object), which
	 * compares randomHash, while this one compares user, address and tag.
	 */
	public boolean equals(SourceProxy sp) {
		return sp != null && getUser().equals(sp.getUser())
				&& (getAddress().equals(sp.getAddress())
				&& getTag() == sp.getTag());
	}

	/******************* TableRowData METHODS ***************************/
	public Object[] getData() {
		return getData(VIEW_DEFAULT);
	}

	/**
	 * Used to generate an Object array that corresponds to the headings
	 *    of the table when the users are displayed in JTable.
	 *           
	 * @return an Object array
	 */
	public Object[] getData(int view) {
		// The view argument is ignored; every view gets the name, the formatted last-event time
		// and the client type.
		return new Object[]{
				getName(), SimpleDateFormat.getInstance().format(new Date(lastEvent)),
				getClientType()};
	}

	/**
	 * This row has no ID, so -1 is returned.
	 *            
	 * @return always -1.
	 */
	public int getID() {
		return -1;
	}

	/**
	 * @see com.jdc.components.TableRowData#setValueAt(int,Object)
	 */
	public void setValueAt(int column, Object value) {
	}

	/**
	 * @see com.jdc.components.TableRowData#setValueAt(int,int,Object)
	 */
	public void setValueAt(int view, int column, Object value) {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SourceProxy that = (SourceProxy) o;

		// Two proxies are equal only if they are the same class and have the same randomHash,
		// which in practice means the same instance.
		return randomHash != null ? randomHash.equals(that.randomHash) : that.randomHash == null;

	}

	@Override
	public int hashCode() {
		return randomHash != null ? randomHash.hashCode() : 0;
	}

	/**
	 * Reply format of a connection, with the id that is stored in events under KEY_RESPONSE_TYPE.
	 */
	public enum ResponseType implements Serializable {
		XML(0), JSON(1);

		private int id;

		ResponseType(int id) {
			this.id = id;
		}

		public int getId() {
			return this.id;
		}

		/**
		 * An unknown id maps to XML, the same format used when no JSON marker is found.
		 */
		public static ResponseType getConst(int id) {
			for (ResponseType responseTypeConst : ResponseType.values()) {
				if (id == responseTypeConst.getId()) {
					return responseTypeConst;
				}
			}
			return XML;
		}
	}
}
