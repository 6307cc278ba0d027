/*
 * Talks to a server over HTTP with JSON, holding one session's bearer token and reporting failures
 * as null results or a synthetic logout event instead of throwing. Every public method funnels
 * into the private request method, which opens a connection to protocol, server, port and path,
 * writes any body as JSON, and either maps the response stream or throws ApiException carrying the
 * error body. login has to succeed first: it stores the token that later requests send in the
 * Authorization header, and getBroadcasts returns an empty list until then. eve retries a failed
 * exchange and getBroadcasts counts consecutive failed polls; past each configured limit they hand
 * back a logout event. The nested classes are the JSON shapes of the login request and reply, the
 * post-login reply and the server's error body.
 */
package com.peldatec.client.common;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.peldatec.util.function.IOExceptionalFunction;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.bi.AccessLevelConst;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.eve.event.MesgConst;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.RequestMethod;

public class FbApi {

  /**
   * Shared by request bodies, response mapping and ApiException.getMessage, which reuses it to
   * parse error bodies.
   */
  private static final ObjectMapper OBJECT_MAPPER = Util.getJsonObjectMapper();

  //~ Static fields/initializers ===============================================================================================================

  public static final String CLIENT_ID = "<APP_ID>";
  /**
   * Sent, together with CLIENT_ID and CLIENT_NAME, in each login request.
   */
  public static final String CLIENT_DESCRIPTION ="Fishbowl Client (REST API)";
  public static final String CLIENT_NAME = "Fishbowl Client";

  /**
   * Attached by createLogoutEvent only when the failure message mentions an authorization token.
   */
  public static final String TIMEOUT_ERROR_MESSAGE = "Your session has ended. Log in and try again.";


  //~ Instance fields ==========================================================================================================================

  private String protocol;
  private String server;
  private int port;
  /**
   * Consecutive failed broadcast polls tolerated before getBroadcasts answers with a logout event;
   * read once, in the constructor.
   */
  private int maxFailedBroadcastCount;
  /**
   * Failed attempts eve accepts in one call before it gives up and returns a logout event.
   */
  private int maxFailedConnectionCount;
  /**
   * Null until login succeeds; while set, each request carries it as a bearer token and
   * getBroadcasts actually polls the server.
   */
  private String token;
  /**
   * Consecutive failed polls, reset by a successful one; only getBroadcasts touches it, and that
   * method is synchronized.
   */
  private int failedBroadcasts;


  //~ Constructors =============================================================================================================================

  public FbApi(String protocol, String server, int port) {
    this.protocol = protocol;
    this.server = server;
    this.port = port;
    // A non-numeric property value makes Integer.parseInt throw NumberFormatException, so
    // construction fails.
    maxFailedBroadcastCount = Integer.parseInt(ClientProperties.getProperty(ClientProperties.P_MAX_FAILED_BROADCAST_COUNT, "5"));
    maxFailedConnectionCount = Integer.parseInt(ClientProperties.getProperty(ClientProperties.P_MAX_FAILED_CONNECTION_COUNT, "2"));
  }


  //~ Methods ==================================================================================================================================

  private <T extends Serializable> T request(RequestMethod verb, String path, Object body, Class<T> type) throws IOException, ApiException {
    // With no type the mapper is null, so the response body is never read and the call returns
    // null; logout relies on this.
    IOExceptionalFunction<InputStream, T> mapper = type != null ? (in) -> OBJECT_MAPPER.readValue(in, type) : null;
    // Uses the shared default read timeout, while eve passes its caller's timeout.
    return request(verb, path, body, mapper, EVEManagerImpl.DEFAULT_WAIT_REPLY);
  }

  private <T extends Serializable> T request(RequestMethod verb, String path, Object body, IOExceptionalFunction<InputStream, T> mapper, int timeout) throws IOException, ApiException {
    // The path becomes the file part of the URL, so it has to start with a slash, as each caller's
    // path does.
    HttpURLConnection connection = (HttpURLConnection) new URL(protocol, server, port, path).openConnection();
    connection.setRequestMethod(verb.name());
    if (body != null) {
      connection.setRequestProperty("Content-Type", "application/json");
    }
    if (token != null) {
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }
    // Output is enabled only with a body, and the getDoOutput check below reuses this flag to
    // decide whether to write.
    connection.setDoOutput(body != null);
    connection.setDoInput(true);
    // setReadTimeout takes milliseconds, and zero means wait without limit.
    connection.setReadTimeout(timeout);
    connection.connect();
    T data = null;
    try {
      if (connection.getDoOutput()) {
        OutputStream out = connection.getOutputStream();
        // Jackson writes a String body as a quoted JSON string and a byte array as a base64 JSON
        // string.
        OBJECT_MAPPER.writeValue(out, body);
        out.flush();
      }
      // The body must be written before this, since getResponseCode finishes the request and waits
      // for the status under the read timeout.
      int code = connection.getResponseCode();
      if (code >= 400) {
        InputStream errorStream = connection.getErrorStream();
        // With no error body the message is just "HTTP 404" or similar, which
        // ApiException.getMessage returns unchanged because it is not JSON.
        if (errorStream == null) {
          throw new ApiException("HTTP " + code);
        }
        InputStreamReader reader = new InputStreamReader(errorStream);
        BufferedReader buffer = new BufferedReader(reader);
        // The whole error body is read with its lines joined by newlines, and the raw text becomes
        // the exception message, parsed only when getMessage is called.
        String response = buffer.lines().collect(Collectors.joining("\n"));
        FBLogger.error("HTTP " + code + ": " + response);
        throw new ApiException(response);
      }
      InputStream in = connection.getInputStream();
      if (mapper != null) {
        // The mapper reads the stream itself; the finally block then drops the connection.
        data = mapper.apply(in);
      }
    } finally {
      // Runs on success and on each thrown exception; every call opens its own connection.
      connection.disconnect();
    }
    return data;
  }

  /**
   * Returns null on any failure, so callers must check; with showMessages false there is neither
   * logging nor a dialog.
   */
  public LoginResponseRest login(String username, String password, boolean showMessages) {
    AuthorizationRest request = new AuthorizationRest();
    request.username = username;
    request.password = password;
    request.appId = CLIENT_ID;
    request.appDescription = CLIENT_DESCRIPTION;
    request.appName = CLIENT_NAME;
    try {
      LoginResponseRest response = request(RequestMethod.POST, "/api/login", request, LoginResponseRest.class);
      // Stored before returning, so every later request sends it in the Authorization header.
      token = response.token;
      return response;
    } catch (IOException | ApiException e) {
      String message = e.getMessage();
      if (showMessages) {
        FBLogger.error(message, e);
        // Matches the parsed message: an error body like {"message":"Unknown username or
        // password"} yields that text and the credentials dialog; any other failure, a timeout
        // included, shows the connection dialog.
        if (message != null && message.contains("Unknown username or password")) {
          UtilGui.showErrorMessageDialog("Unknown username or password.  NOTE: Usernames and Passwords are case-sensitive.", "Login Failure");
        } else {
          UtilGui.showErrorMessageDialog(EVEManagerImpl.getCouldNotConnectErrorMessage(true), "Error connecting to Server");
        }
      }
      return null;
    }
  }

  public void logout() {
    try {
      // No body and no type, so nothing is written or read; failures are only logged.
      request(RequestMethod.POST, "/api/logout", null, null);
    } catch (IOException | ApiException e) {
      FBLogger.error(e.getMessage(), e);
    }
  }

  public PostLogin postLogin(String clientVersion) {
    try {
      // The client version goes out as a JSON string body; any failure is logged and yields null.
      return request(RequestMethod.POST, "/api/legacy/post-login", clientVersion, PostLogin.class);
    } catch (IOException | ApiException e) {
      FBLogger.error(e.getMessage(), e);
      return null;
    }
  }

  // Retries once a second until maxFailedConnectionCount failures, then answers with a logout event
  public EVEvent eve(EVEvent event, int timeout) {
    // Counts failures across loop passes: with maxFailedConnectionCount at 2, the first failure
    // sleeps one second and the second returns the logout event.
    int tries = 0;
    while (true) {
      try {
        // A new encoder on each attempt, whose decodeBase64 then reads the reply, so encoding and
        // decoding happen on the same instance.
        EncoderDecoder serializer = new EncoderDecoder();
        byte[] eventBytes = serializer.encode(event);
        // The encoded bytes travel as a base64 JSON string, because that is how Jackson writes
        // byte arrays.
        return request(RequestMethod.POST, "/api/legacy/eve", eventBytes, serializer::decodeBase64, timeout);
      } catch (IOException | ApiException e) {
        tries++;
        String message = e.getMessage();
        FBLogger.error(message, e);
        // A limit of 1 or less gives up on the first failure without sleeping.
        if (tries >= maxFailedConnectionCount) {
          return createLogoutEvent(message);
        }
        try {
          // An interrupt ends the wait early and is swallowed, so the loop retries at once and the
          // thread's interrupt status is left cleared.
          TimeUnit.SECONDS.sleep(1L);
        } catch (InterruptedException e1) {
          // keep retrying
        }
      }
    }
  }

  private EVEvent createLogoutEvent(String message) {
    // The event is addressed as if from the server to the user side of moduleCommander with action
    // unregister, built as MSG_COMMAND with NORMAL.
    EventLocation src = new EventLocation("Server", "moduleCommander", "unregister");
    EventLocation dest = new EventLocation("User", "moduleCommander", "unregister");
    EVEvent errorEvent = new EVEventImpl(src, dest, MesgConst.MSG_COMMAND, MesgConst.NORMAL);
    // Only token-related failures carry the session-ended text; any other message leaves the event
    // with no message key.
    if (message != null && message.contains("authorization token")) {
      errorEvent.add(KeyConst.MESSAGE, TIMEOUT_ERROR_MESSAGE);
    }
    return errorEvent;
  }

  /**
   * Synchronized so concurrent pollers don't race on failedBroadcasts.
   */
  public synchronized List<EVEvent> getBroadcasts() {
    // Before login nothing is requested and the failure count stays as it is.
    if (token == null) {
      return Collections.emptyList();
    }
    try {
      EncoderDecoder decoder = new EncoderDecoder();
      List<EVEvent> eventList = request(RequestMethod.GET, "/api/legacy/broadcasts", null, decoder::decodeBase64, EVEManagerImpl.DEFAULT_WAIT_REPLY);
      // A null decode result returns null without resetting the failure count.
      if (eventList == null) {
        return null;
      }
      failedBroadcasts = 0;
      return eventList;
    } catch (IOException | ApiException e) {
      // With a limit of 5, four failures in a row each return null and the fifth returns the
      // logout event; since the count isn't reset there, each further failure does the same until
      // a poll succeeds.
      failedBroadcasts++;
      if (failedBroadcasts >= maxFailedBroadcastCount) {
        return Collections.singletonList(createLogoutEvent(e.getMessage()));
      }
      return null;
    }
  }


  //~ Inner Classes ============================================================================================================================

  public static class AuthenticatedUserRest implements Serializable {

    //~ Instance fields ========================================================================================================================

    private int id;
    /**
     * Filled by Jackson from the user object of the login reply, through these setters.
     */
    private String userFullName;
    private List<String> moduleAccessList;
    private String serverVersion;


    //~ Methods ================================================================================================================================

    public int getId() {
      return id;
    }

    public void setId(int id) {
      this.id = id;
    }

    public String getUserFullName() {
      return userFullName;
    }

    public void setUserFullName(String userFullName) {
      this.userFullName = userFullName;
    }

    public List<String> getModuleAccessList() {
      return moduleAccessList;
    }

    public void setModuleAccessList(List<String> moduleAccessList) {
      this.moduleAccessList = moduleAccessList;
    }

    public String getServerVersion() {
      return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
      this.serverVersion = serverVersion;
    }


  } // end class AuthenticatedUserRest


  /**
   * The login reply; FbApi.login reads token directly, which the private access rules for nested
   * classes allow.
   */
  public static class LoginResponseRest implements Serializable {

    //~ Instance fields ========================================================================================================================

    private String token;
    private AuthenticatedUserRest user;


    //~ Methods ================================================================================================================================

    public String getToken() {
      return token;
    }

    public void setToken(String token) {
      this.token = token;
    }

    public AuthenticatedUserRest getUser() {
      return user;
    }

    public void setUser(AuthenticatedUserRest user) {
      this.user = user;
    }


  } // end class LoginResponseRest


  /**
   * Carries either the raw error body or an "HTTP" plus status code string as its message.
   */
  public static class ApiException extends Exception {

    //~ Constructors ===========================================================================================================================

    public ApiException(String message) {
      super(message);
    }


    //~ Methods ================================================================================================================================

    @Override
    public String getMessage() {
      // Example: a raw message of {"message":"Bad token"} returns Bad token, valid JSON without a
      // message field returns null, and "HTTP 502" is not JSON, so it comes back unchanged.
      try {
        HttpError error = OBJECT_MAPPER.readValue(super.getMessage(), HttpError.class);
        return error.getMessage();
      } catch (JsonProcessingException ex) {
        return super.getMessage();
      }
    }


  } // end class ApiException


  /**
   * Shape of the server's JSON error body; ApiException.getMessage reads only its message.
   */
  public static class HttpError {

    //~ Instance fields ========================================================================================================================

    private Date timeStamp;
    private int status;
    private String message;
    private String details;
    private String path;


    //~ Methods ================================================================================================================================

      //~ Get/Set Methods ========================================================================================================================

    public Date getTimeStamp() {
      return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
      this.timeStamp = timeStamp;
    }

    public int getStatus() {
      return status;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    public String getDetails() {
      return details;
    }

    public void setDetails(String details) {
      this.details = details;
    }

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }


  } // end class HttpError


  /**
   * Reply to postLogin; the JsonProperty annotations map the JSON names biReportAccess and
   * pluginFiles onto fields with different names.
   */
  public static class PostLogin implements Serializable {

    //~ Instance fields ========================================================================================================================

    private String dbName;
    @JsonProperty("biReportAccess")
    private Map<Integer, AccessLevelConst> biReportAccessMap;
    private boolean subscriptionActive;
    private Keys keys;
    @JsonProperty("pluginFiles")
    private List<String> pluginFileList;
    private boolean update;


    //~ Methods ================================================================================================================================

      //~ Get/Set Methods ========================================================================================================================

    public String getDbName() {
      return dbName;
    }

    public void setDbName(String dbName) {
      this.dbName = dbName;
    }

    public Map<Integer, AccessLevelConst> getBiReportAccessMap() {
      return biReportAccessMap;
    }

    public void setBiReportAccessMap(Map<Integer, AccessLevelConst> biReportAccessMap) {
      this.biReportAccessMap = biReportAccessMap;
    }

    public boolean isSubscriptionActive() {
      return subscriptionActive;
    }

    public void setSubscriptionActive(boolean subscriptionActive) {
      this.subscriptionActive = subscriptionActive;
    }

    public Keys getKeys() {
      return keys;
    }

    public void setKeys(Keys keys) {
      this.keys = keys;
    }

    public List<String> getPluginFileList() {
      return pluginFileList;
    }

    public void setPluginFileList(List<String> pluginFileList) {
      this.pluginFileList = pluginFileList;
    }

    public boolean isUpdate() {
      return update;
    }

    public void setUpdate(boolean update) {
      this.update = update;
    }


  } // end class PostLogin


  /**
   * Body of the login request; login sets its fields directly before sending it.
   */
  private static class AuthorizationRest implements Serializable {

    //~ Instance fields ========================================================================================================================

    String appName;
    String appDescription;
    String appId;
    String username;
    String password;


    //~ Methods ================================================================================================================================

      //~ Get/Set Methods ========================================================================================================================

    public String getAppName() {
      return appName;
    }

    public void setAppName(String appName) {
      this.appName = appName;
    }

    public String getAppDescription() {
      return appDescription;
    }

    public void setAppDescription(String appDescription) {
      this.appDescription = appDescription;
    }

    public String getAppId() {
      return appId;
    }

    public void setAppId(String appId) {
      this.appId = appId;
    }

    public String getUsername() {
      return username;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }


  } // end class AuthorizationRest

}
