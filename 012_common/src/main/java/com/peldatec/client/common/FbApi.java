/*
 * Wraps the server's REST endpoints for the desktop client. login stores a bearer token that every
 * later call sends. postLogin fetches session settings, eve sends one event and returns the
 * server's reply event, and getBroadcasts polls for events queued for this client. All calls go
 * through the private request method, which writes the body as JSON, turns HTTP status 400 and
 * above into ApiException and parses the reply into the requested type. Repeated failures in eve
 * or getBroadcasts come back as a synthetic unregister event instead of an exception, so callers
 * see a logout.
 */
package com.peldatec.client.common;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.bi.AccessLevelConst;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.RequestMethod;

@SuppressWarnings("WeakerAccess")
public class FbApi
{
	/**
	 * Used for request and reply bodies, and also inside ApiException to parse error bodies.
	 */
	private static final ObjectMapper OBJECT_MAPPER = Util.getJsonObjectMapper();

	public final static String CLIENT_ID = "8675309";
	public final static String CLIENT_DESCRIPTION = "Acme Client (REST API)";
	public final static String CLIENT_NAME = "Acme Client";

	/**
	 * Put into the synthetic logout event only when the failure text mentions the authorization
	 * token.
	 */
	public final static String TIMEOUT_ERROR_MESSAGE = "Your session has ended. Log in and try again.";

	private String protocol;
	private String server;
	private int port;
	/**
	 * Both limits are read once in the constructor; eve uses the connection limit and
	 * getBroadcasts uses the broadcast limit.
	 */
	private int maxFailedBroadcastCount;
	private int maxFailedConnectionCount;

	/**
	 * Null until login succeeds; while null, no Authorization header is sent and getBroadcasts
	 * makes no request.
	 */
	private String token;

	/**
	 * Counts consecutive failed polls; set back to 0 by any successful poll and changed only
	 * inside the synchronized getBroadcasts.
	 */
	private int failedBroadcasts;

	public FbApi(String protocol, String server, int port)
	{
		this.protocol = protocol;
		this.server = server;
		this.port = port;

		// The defaults 5 and 2 apply when a property is absent; a non-numeric value makes parseInt
		// throw, so construction fails.
		maxFailedBroadcastCount = Integer.parseInt(ClientProperties.getProperty("MaxFailedBroadcastCount", "5"));
		maxFailedConnectionCount = Integer.parseInt(ClientProperties.getProperty("MaxFailedConnectionCount", "2"));
	}

	private <T extends Serializable> T request(RequestMethod verb, String path, Object body, Class<T> type) throws IOException, ApiException
	{
		return request(verb, path, body, type, EVEManagerImpl.DEFAULT_WAIT_REPLY);
	}

	private <T extends Serializable> T request(RequestMethod verb, String path, Object body, Class<T> type, final int timeout) throws IOException, ApiException
	{
		// The URL is built from the stored protocol, server and port plus the given path, such as
		// "/api/login".
		final HttpURLConnection connection = (HttpURLConnection) new URL(protocol, server, port, path).openConnection();
		connection.setRequestMethod(verb.name());
		if (body != null)
			connection.setRequestProperty("Content-Type", "application/json");
		if (token != null)
			connection.setRequestProperty("Authorization", "Bearer " + token);
		connection.setDoOutput(body != null);
		connection.setDoInput(true);
		// The value is in milliseconds and limits only the wait for reply data.
		connection.setReadTimeout(timeout);
		connection.connect();

		try
		{
			if (connection.getDoOutput())
			{
				final OutputStream out = connection.getOutputStream();
				// A String body, such as the client version in postLogin, is written as a quoted
				// JSON string literal.
				final String json = OBJECT_MAPPER.writeValueAsString(body);
				out.write(json.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}

			// Reading the status code completes the request, after any body was flushed above.
			int code = connection.getResponseCode();
			if (code >= 400)
			{
				final InputStream errorStream = connection.getErrorStream();
				// Some errors carry no body, so the message is only the status, for example "HTTP
				// 404".
				if (errorStream == null)
					throw new ApiException("HTTP " + code);
				final InputStreamReader reader = new InputStreamReader(errorStream);
				final BufferedReader buffer = new BufferedReader(reader);
				final String response = buffer.lines().collect(Collectors.joining("\n"));
				FBLogger.error("HTTP " + code + ": " + response);
				// The raw error body becomes the exception text, and ApiException.getMessage later
				// pulls the message field out of it if it is JSON.
				throw new ApiException(response);
			}

			final InputStream in = connection.getInputStream();
			final InputStreamReader reader = new InputStreamReader(in);
			final BufferedReader buffer = new BufferedReader(reader);
			final String response = buffer.lines().collect(Collectors.joining("\n"));

			// A null type means the caller needs only success, as in logout, but the reply is
			// still read in full first.
			if (type == null)
				return null;
			else
				return OBJECT_MAPPER.readValue(response, type);
		}
		finally
		{
			// Runs on every path, including thrown exceptions, so each call opens and closes its
			// own connection.
			connection.disconnect();
		}
	}


	/**
	 * Request body for /api/login. login fills the fields directly, and the getters let the mapper
	 * serialize them.
	 */
	private static class AuthorizationRest implements Serializable
	{
		String appName;
		String appDescription;
		String appId;
		String username;
		String password;

		public String getAppName()
		{
			return appName;
		}

		public void setAppName(String appName)
		{
			this.appName = appName;
		}

		public String getAppDescription()
		{
			return appDescription;
		}

		public void setAppDescription(String appDescription)
		{
			this.appDescription = appDescription;
		}

		public String getAppId()
		{
			return appId;
		}

		public void setAppId(String appId)
		{
			this.appId = appId;
		}

		public String getUsername()
		{
			return username;
		}

		public void setUsername(String username)
		{
			this.username = username;
		}

		public String getPassword()
		{
			return password;
		}

		public void setPassword(String password)
		{
			this.password = password;
		}
	}

	public static class LoginResponseRest implements Serializable
	{
		private String token;
		private AuthenticatedUserRest user;

		public String getToken()
		{
			return token;
		}

		public void setToken(String token)
		{
			this.token = token;
		}

		public AuthenticatedUserRest getUser()
		{
			return user;
		}

		public void setUser(AuthenticatedUserRest user)
		{
			this.user = user;
		}
	}

	public static class AuthenticatedUserRest implements Serializable
	{
		private int id;
		private String userFullName;
		private List<String> moduleAccessList;
		private String serverVersion;

		public int getId()
		{
			return id;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		public String getUserFullName()
		{
			return userFullName;
		}

		public void setUserFullName(String userFullName)
		{
			this.userFullName = userFullName;
		}

		public List<String> getModuleAccessList()
		{
			return moduleAccessList;
		}

		public void setModuleAccessList(List<String> moduleAccessList)
		{
			this.moduleAccessList = moduleAccessList;
		}

		public String getServerVersion()
		{
			return serverVersion;
		}

		public void setServerVersion(String serverVersion)
		{
			this.serverVersion = serverVersion;
		}
	}

	/**
	 * Returns null on any failure. showMessages decides whether the failure is logged and shown in
	 * a dialog or dropped silently.
	 */
	public LoginResponseRest login(String username, String password, final boolean showMessages)
	{
		AuthorizationRest request = new AuthorizationRest();
		request.username = username;
		request.password = password;
		request.appId = CLIENT_ID;
		request.appDescription = CLIENT_DESCRIPTION;
		request.appName = CLIENT_NAME;

		try
		{
			LoginResponseRest response = request(RequestMethod.POST, "/api/login", request, LoginResponseRest.class);
			// Storing the token here makes every later request carry it as a bearer header.
			token = response.token;
			return response;
		}
		catch (IOException | ApiException e)
		{
			final String message = e.getMessage();
			if (showMessages)
			{
				FBLogger.error(message, e);

				// A text match on the server's message picks the dialog, and every other failure
				// gets the generic connection-error dialog.
				if (message.contains("Unknown username or password"))
					UtilGui.showErrorMessageDialog("Unknown username or password.  NOTE: Usernames and Passwords are case-sensitive.", "Login Failure");
				else
					UtilGui.showErrorMessageDialog(EVEManagerImpl.getCouldNotConnectErrorMessage(true), "Error connecting to Server");
			}
			return null;
		}
	}

	public void logout()
	{
		try
		{
			// Passes a null type, so the reply body is ignored, and failures are only logged.
			request(RequestMethod.POST, "/api/logout", null, null);
		}
		catch (IOException | ApiException e)
		{
			FBLogger.error(e.getMessage(), e);
		}
	}
	public static class PostLogin implements Serializable
	{
		private String dbName;

		/**
		 * Maps the JSON name biReportAccess onto this field; pluginFiles below works the same way.
		 */
		@JsonProperty("biReportAccess")
		private Map<Integer, AccessLevelConst> biReportAccessMap;
		private boolean subscriptionActive;
		private Keys keys;

		@JsonProperty("pluginFiles")
		private List<String> pluginFileList;
		private boolean update;

		public String getDbName()
		{
			return dbName;
		}

		public void setDbName(String dbName)
		{
			this.dbName = dbName;
		}

		public Map<Integer, AccessLevelConst> getBiReportAccessMap()
		{
			return biReportAccessMap;
		}

		public void setBiReportAccessMap(Map<Integer, AccessLevelConst> biReportAccessMap)
		{
			this.biReportAccessMap = biReportAccessMap;
		}

		public boolean isSubscriptionActive()
		{
			return subscriptionActive;
		}

		public void setSubscriptionActive(boolean subscriptionActive)
		{
			this.subscriptionActive = subscriptionActive;
		}

		public Keys getKeys()
		{
			return keys;
		}

		public void setKeys(Keys keys)
		{
			this.keys = keys;
		}

		public List<String> getPluginFileList()
		{
			return pluginFileList;
		}

		public void setPluginFileList(List<String> pluginFileList)
		{
			this.pluginFileList = pluginFileList;
		}

		public boolean isUpdate()
		{
			return update;
		}

		public void setUpdate(boolean update)
		{
			this.update = update;
		}
	}

	public PostLogin postLogin(final String clientVersion)
	{
		try
		{
			// Returns null after logging any failure, so callers must check for null.
			return request(RequestMethod.POST, "/api/legacy/post-login", clientVersion, PostLogin.class);
		}
		catch (IOException | ApiException e)
		{
			FBLogger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The loop makes at most maxFailedConnectionCount attempts, pausing one second between them.
	 * With the default of 2, the first failure sets tries to 1, sleeps and retries, and a second
	 * failure reaches the limit and returns a logout event. A limit of 0 or 1 returns that event
	 * after the first failure without sleeping.
	 */
	public EVEvent eve(EVEvent event, final int timeout)
	{
		// retries once a second until maxFailedConnectionCount failures, then logs the user out
		for (int tries = 0; ; )
		{
			try
			{
				final EncoderDecoder serializer = new EncoderDecoder();

				// The encoded bytes are sent as a JSON string body, and the reply string is turned
				// back into bytes the same way before decoding.
				final String eventBase64 = new String(serializer.encodeObject(event), StandardCharsets.UTF_8);
				final String responseBase64 = request(RequestMethod.POST, "/api/legacy/eve", eventBase64, String.class, timeout);
				// Because the type is String, null comes back only when the reply body is JSON
				// null.
				if (responseBase64 == null)
					return null;
				return (EVEvent) serializer.decodeObject(responseBase64.getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException | ApiException e)
			{
				tries++;
				String message = e.getMessage();
				FBLogger.error(message, e);
				if (tries >= maxFailedConnectionCount)
					return createLogoutEvent(message);
				try
				{
					// An interrupt during the pause is caught and the loop retries at once.
					TimeUnit.SECONDS.sleep(1);
				}
				catch (InterruptedException ignored) {}
			}
		}
	}

	/**
	 * Builds the unregister event between the fixed Server and User locations below that eve and
	 * getBroadcasts hand back in place of a real reply. If the failure text does not mention the
	 * authorization token, no message is added.
	 */
	private EVEvent createLogoutEvent(String message)
	{
		final EventLocation src = new EventLocation("Server", "moduleCommander", "unregister");
		final EventLocation dest = new EventLocation("User", "moduleCommander", "unregister");
		final EVEvent errorEvent = new EVEventImpl(src, dest, 105, 1);
		if (message != null && message.contains("authorization token"))
			errorEvent.add(KeyConst.MESSAGE, TIMEOUT_ERROR_MESSAGE);
		return errorEvent;
	}

	/**
	 * Shape of the server's JSON error body; only message is read, in ApiException.getMessage.
	 */
	public static class HttpError
	{
		private Date timeStamp;
		private int status;
		private String message;
		private String details;
		private String path;

		public Date getTimeStamp()
		{
			return timeStamp;
		}

		public void setTimeStamp(Date timeStamp)
		{
			this.timeStamp = timeStamp;
		}

		public int getStatus()
		{
			return status;
		}

		public void setStatus(int status)
		{
			this.status = status;
		}

		public String getMessage()
		{
			return message;
		}

		public void setMessage(String message)
		{
			this.message = message;
		}

		public String getDetails()
		{
			return details;
		}

		public void setDetails(String details)
		{
			this.details = details;
		}

		public String getPath()
		{
			return path;
		}

		public void setPath(String path)
		{
			this.path = path;
		}
	}

	public static class ApiException extends Exception
	{
		public ApiException(String message)
		{
			super(message);
		}

		/**
		 * Parses the stored text as an HttpError. For example, a body whose message field is
		 * "Unknown username or password" yields just that text, while "HTTP 503" is not JSON and
		 * is returned unchanged. A JSON body with no message field yields null.
		 */
		@Override
		public String getMessage()
		{
			try
			{
				final HttpError error = OBJECT_MAPPER.readValue(super.getMessage(), HttpError.class);
				return error.getMessage();
			}
			catch (JsonProcessingException ex)
			{
				return super.getMessage();
			}
		}
	}

	/**
	 * Synchronized, so concurrent polls cannot interleave their updates to failedBroadcasts.
	 */
	public synchronized List<EVEvent> getBroadcasts()
	{
		if (token == null)
			return Collections.emptyList();

		try
		{
			final String responseBase64 = request(RequestMethod.GET, "/api/legacy/broadcasts", null, String.class);
			if (responseBase64 == null)
				return null;

			// The decoded object is cast to a list of events without a check.
			final List<EVEvent> eventList = (List<EVEvent>) new EncoderDecoder().decodeObject(responseBase64.getBytes(StandardCharsets.UTF_8));
			failedBroadcasts = 0;
			return eventList;
		}
		catch (IOException | ApiException e)
		{
			// With the default limit of 5, the first four consecutive failures return null, and
			// the fifth returns a single logout event. The counter is not reset at that point, so
			// each further failure also returns a logout event until a poll succeeds.
			failedBroadcasts++;
			if (failedBroadcasts >= maxFailedBroadcastCount)
				return Collections.singletonList(createLogoutEvent(e.getMessage()));
			return null;
		}
	}
}
