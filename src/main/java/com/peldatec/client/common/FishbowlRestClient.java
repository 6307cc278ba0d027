/*
 * Connects a desktop client to its server over HTTP. It logs in for a bearer token, then sends
 * encoded events, polls for broadcasts, downloads update files and forwards arbitrary requests.
 * Every call goes through a RequestBuilder, which builds the URI, adds the current token, sends
 * through the one shared HttpClient, turns a status of 400 or more into ApiException and maps the
 * body with a per-call mapper. eve and getBroadcasts share maxBroadcastId and the eve activity
 * counters, and repeated failures in either one yield a synthetic unregister event instead of an
 * exception.
 */
package com.peldatec.client.common;

import com.peldatec.common.versioning.ClientUpdate;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.EnvConst;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.peldatec.util.function.IOExceptionalBiFunction;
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
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.springframework.web.bind.annotation.RequestMethod;

@SuppressWarnings("unused")
public class FishbowlRestClient {
	
	/**
	 * One Jackson mapper serves the login and post-login bodies, the JSON responses, and the
	 * parsing of HttpError inside ApiException.getMessage.
	 */
	private final static ObjectMapper OBJECT_MAPPER = Util.getJsonObjectMapper();
	
	public static final String CLIENT_ID = "YOUR_APP_ID";
	public static final String CLIENT_DESCRIPTION = "Fishbowl Client (REST API)";
	public static final String CLIENT_NAME = "Fishbowl Client";

	/**
	 * createLogoutEvent puts this text into the unregister event when the failure message mentions
	 * an authorization token.
	 */
	public static final String TIMEOUT_ERROR_MESSAGE = "Your session has ended. Log in and try again.";

	/**
	 * The delay in milliseconds that RequestBuilder.send sleeps before every request; 0 means no
	 * delay.
	 */
	private static int NETWORK_LAG_MS;
	static {
		try {
			NETWORK_LAG_MS = EnvConst.FishbowlSimulateNetworkLag.getInt();
			if(NETWORK_LAG_MS < 0) // positive values override
				NETWORK_LAG_MS = 0;
		} catch(NumberFormatException nfe) {
			// A non-numeric setting disables the delay instead of failing class initialisation.
			NETWORK_LAG_MS = 0;
		}
	}

	private final String protocol;
	private final String server;
	private final int port;
	/**
	 * The number of consecutive failed broadcast polls after which getBroadcasts returns a logout
	 * event; defaults to 5.
	 */
	private final int maxFailedBroadcastCount;
	/**
	 * The number of attempts one eve call makes before giving up; with the default of 2 there is
	 * one retry after a 1-second pause.
	 */
	private final int maxFailedConnectionCount;
	private final HttpClient httpClient;

	/**
	 * Set only by a successful login and cleared by logout; while it is null, requests go out
	 * without an Authorization header and getBroadcasts returns nothing.
	 */
	private String token;

	/**
	 * A plain int, so it relies on getBroadcasts being synchronized for its updates.
	 */
	private int failedBroadcasts;
	/**
	 * The highest EVENT_ID seen in a broadcast batch, sent as lastId with both eve and broadcast
	 * requests.
	 */
	private AtomicLong maxBroadcastId = new AtomicLong(0);
	/**
	 * activeEveCalls counts eve calls in progress, and lastEveCall holds the time of the latest
	 * eve start or finish; getBroadcasts reads both to hold off broadcast-thread polls.
	 */
	private AtomicLong activeEveCalls = new AtomicLong(0);
	private AtomicLong lastEveCall = new AtomicLong(System.currentTimeMillis());

	public FishbowlRestClient(String protocol, String server, int port) {
		this.protocol = protocol;
		this.server = server;
		this.port = port;
		// Integer.parseInt throws NumberFormatException for a non-numeric property, so
		// construction fails, unlike getTimeout, which falls back.
		this.maxFailedBroadcastCount = Integer.parseInt(ClientProperties.getProperty("MaxFailedBroadcastCount", "5"));
		this.maxFailedConnectionCount = Integer.parseInt(ClientProperties.getProperty("MaxFailedConnectionCount", "2"));

		// HTTP/2 unless useHttp1.1 is true. The 10-second connect timeout applies to every
		// request, separately from the per-request timeout set in send.
		HttpClient.Version httpVersion = Boolean.parseBoolean(ClientProperties.getProperty("useHttp1.1", "false")) ? HttpClient.Version.HTTP_1_1 : HttpClient.Version.HTTP_2;
		httpClient = HttpClient.newBuilder()
			.version(httpVersion)
			.connectTimeout(Duration.ofSeconds(10))
			.build();
	}

	public LoginResponseRest login(String username, String password, boolean showMessages) {
		AuthorizationRest request = new AuthorizationRest();
		request.username = username;
		request.password = password;
		request.appId = CLIENT_ID;
		request.appDescription = CLIENT_DESCRIPTION;
		request.appName = CLIENT_NAME;
		request.deviceId = ClientProperties.getProperty("DeviceId");

		// Each MFA round resends the same request object with mfaCode and deviceId updated; the
		// loop ends only by returning a response or null.
		while(true) {
			try {
				LoginResponseRest response = new RequestBuilder<LoginResponseRest>(RequestMethod.POST, "/api/login")
					.withBody(OBJECT_MAPPER.writeValueAsBytes(request), ContentType.APPLICATION_JSON)
					.withResponseType(LoginResponseRest.class)
					.withTimeout(getTimeout())
					.send();
				// The server refuses a login with HTTP 200, no token and its status in the body.
				if (response.token == null) {
					// Raising ApiException sends this refusal to the same catch clause as HTTP
					// errors.
					throw new ApiException(response.statusCode, response.statusMessage);
				}
				this.token = response.token;
				return response;
			} catch(MfaRequiredException mre) {
				String message = mre.getMessage();

				Pair<String, Boolean> dialogResponse;
				// The server's message text chooses the dialog: a rejected code gets the retry
				// dialog, and anything else gets the first-time prompt showing the server's
				// message.
				if(message.contains("MFA code invalid")) {
					dialogResponse = UtilGui.showMfaFailureToValidateCodeInputDialog();
				} else {
					dialogResponse = UtilGui.showMfaInputDialog(message, "MFA Required", -1);
				}
				String code = dialogResponse.getLeft();
				// An empty code ends the login with null after an error dialog, instead of
				// retrying.
				if (Util.isEmpty(code)) {
					UtilGui.showErrorMessageDialog("MFA code is required to login.", "MFA Required");
					return null;
				}

				request.mfaCode = code;
				// The dialog's boolean decides whether this device is identified. When it is true,
				// the stored DeviceId is reused, or a random UUID is stored once if none exists;
				// when it is false, deviceId is sent as null.
				if ((dialogResponse.getRight())) {
					if (Util.isEmpty(request.deviceId) && Util.isEmpty(ClientProperties.getProperty("DeviceId"))) {
						ClientProperties.setProperty("DeviceId", UUID.randomUUID().toString());
					}
					request.deviceId = ClientProperties.getProperty("DeviceId");
				} else {
					request.deviceId = null;
				}
			} catch(IOException | ApiException ex) {
				String message = ex.getMessage();
				// Failures always return null, but they are logged and shown in a dialog only when
				// showMessages is set; the message can be null, hence the guards.
				if(showMessages) {
					FBLogger.error(message, ex);
					if(message != null && message.contains("Unknown username or password")) {
						UtilGui.showErrorMessageDialog("Unknown username or password.  NOTE: Usernames and Passwords are case-sensitive.", "Login Failure");
					} else if(message != null && message.contains("login limit")) {
						UtilGui.showErrorMessageDialog(message, "Login Failure");
					} else {
						UtilGui.showHtmlErrorMessageDialog(
							EVEManagerImpl.getCouldNotConnectErrorMessage(true), "Error connecting to Server");
					}
				}
				return null;
			}
		}
	}

	/**
	 * LoginTimeout in milliseconds, falling back to 5000 when the property is absent or not a
	 * number; used by login, logout and postLogin.
	 */
	private static int getTimeout() {
		String timeoutString = ClientProperties.getProperty("LoginTimeout", "5000");
		int timeout;
		try {
			timeout = Integer.parseInt(timeoutString);
		} catch (NumberFormatException e) {
			timeout = 5000;
		}
		return timeout;
	}

	public void logout() {
		try {
			// No response mapper is set, so send returns null and the body is not read.
			new RequestBuilder<Void>(RequestMethod.POST, "/api/logout").withTimeout(getTimeout()).send();
		} catch(IOException | ApiException ex) {
			FBLogger.error(ex.getMessage(), ex);
		} finally {
			// The token is cleared even if the logout request fails, so this instance cannot send
			// again afterwards.
			token = null;
		}
	}

	public PostLogin postLogin(String clientVersion) {
		try {
			// The client version and the running Java version are joined by a vertical bar and
			// serialized as one JSON string literal, not an object.
			String clientVersions = clientVersion + "|" + System.getProperty("java.version");
			return new RequestBuilder<PostLogin>(RequestMethod.POST, "/api/legacy/post-login")
				.withBody(OBJECT_MAPPER.writeValueAsBytes(clientVersions), ContentType.APPLICATION_JSON)
				.withResponseType(PostLogin.class)
				.withTimeout(getTimeout())
				.send();
		} catch(IOException | ApiException ex) {
			FBLogger.error(ex.getMessage(), ex);
			return null;
		}
	}

	public EVEvent eve(EVEvent event, int timeout) {
		// Marking the call active before any network work makes broadcast-thread polls skip while
		// it runs; the finally block stamps the time again, so polling resumes no sooner than 1000
		// ms after the call ends.
		activeEveCalls.incrementAndGet();
		lastEveCall.set(System.currentTimeMillis());

		try {
			int tries = 0;
			while(true) {
				try {
					// Update-file requests go to the download endpoint instead of being encoded
					// and posted.
					if("requestUpdateFile".equals(event.getDestination().getHandler())) {
						return downloadUpdateFile(event, timeout);
					}

					// The same EncoderDecoder instance encodes the request and decodes the
					// response inside the mapper.
					EncoderDecoder serializer = new EncoderDecoder();
					byte[] eventBytes = serializer.encode(event);

					return new RequestBuilder<EVEvent>(RequestMethod.POST, "/api/legacy/eve")
						.withQueryParameter("lastId", maxBroadcastId.toString())
						.withBody(eventBytes, ContentType.APPLICATION_OCTET_STREAM)
						.withResponseMapper((in, headers) -> (EVEvent) serializer.decode(in))
						.withTimeout(timeout)
						.send();
				} catch(IOException | ApiException ex) {
					tries++;
					String message = ex.getMessage();
					FBLogger.error(message, ex);

					// Trace with the default of 2: the first failure sets tries to 1, which is
					// below 2, so the loop sleeps and retries; a second failure sets tries to 2,
					// and the logout event is returned instead of an exception.
					if(tries >= maxFailedConnectionCount) {
						return createLogoutEvent(message);
					}

					// An interrupt during the pause is ignored, and the next attempt follows at
					// once.
					try {
						TimeUnit.SECONDS.sleep(1);
					} catch(InterruptedException ignored) {
					}
				}
			}
		} finally {
			activeEveCalls.decrementAndGet();
			lastEveCall.set(System.currentTimeMillis());
		}
	}

	/**
	 * Streams the file named by the event's requestUpdateFile value into a temporary .jar under
	 * TEMP_UPDATE_DIR/tmp. It accepts the file only if its SHA-256 hex matches X-Checksum-SHA256,
	 * then returns a response event whose requestRawUpdateFile object holds the file's Path.
	 */
	private EVEvent downloadUpdateFile(EVEvent event, int timeout) throws IOException, ApiException {
		Path filePath = new RequestBuilder<Path>(RequestMethod.GET, "/api/legacy/download")
			.withQueryParameter("filePath", event.getString("requestUpdateFile"))
			.withResponseMapper((in, headers) -> {
				Path downloadLocation = Path.of(ClientUpdate.TEMP_UPDATE_DIR, "tmp");

				// Files.createDirectory creates only the last level, so TEMP_UPDATE_DIR itself
				// must already exist.
				if(!downloadLocation.toFile().exists()) {
					Files.createDirectory(downloadLocation);
				}

				Path file = Files.createTempFile(downloadLocation, "update", ".jar");
				Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);

				try(InputStream fileInput = Files.newInputStream(file)) {
					String sha256Hash = DigestUtils.sha256Hex(fileInput);
					// A missing header also gives an empty Optional, so a file without a checksum
					// is deleted and rejected just like a mismatch; eve counts the IOException as
					// a failed attempt.
					if(headers.firstValue("X-Checksum-SHA256").filter(sha256Hash::equals).isEmpty()) {
						Files.delete(file);
						throw new IOException("File integrity check failed.");
					}
				}

				return file;
			})
			.withTimeout(timeout)
			.send();

		EVEvent response = new EVEventImpl(event.getSource(), event.getDestination(), MesgConst.MSG_RESPONSE, MesgConst.NORMAL);
		response.addOddObject("requestRawUpdateFile", filePath);
		return response;
	}

	/**
	 * Forwards any request and returns the body as UTF-8 text. An unknown verb, an empty path or
	 * an empty query key throws IllegalArgumentException, pairs with empty values are dropped, and
	 * a body without a content type is sent as JSON. ApiException reaches the caller unchanged,
	 * while IOException is rethrown unchecked.
	 */
	public String send(String verb, String path, List<Pair<String, String>> queryParameterList, String body, String contentType, int timeout) throws ApiException {
		RequestMethod requestMethod = RequestMethod.resolve(verb);
		if(requestMethod == null) {
			throw new IllegalArgumentException("Invalid HTTP method");
		}
		if(Util.isEmpty(path)) {
			throw new IllegalArgumentException("Invalid path");
		}
		RequestBuilder<String> request = new RequestBuilder<String>(requestMethod, path)
			.withResponseMapper((in, headers) -> IOUtils.toString(in, StandardCharsets.UTF_8))
			.withTimeout(timeout);

		if(!Util.isEmpty(queryParameterList)) {
			for(Pair<String, String> pair : queryParameterList) {
				if(Util.isEmpty(pair.getKey())) {
					throw new IllegalArgumentException("Invalid query parameter");
				}
				if(!Util.isEmpty(pair.getValue())) {
					request.withQueryParameter(pair.getKey(), pair.getValue());
				}
			}
		}
		if(!Util.isEmpty(body)) {
			ContentType contentTypeConst = Util.isEmpty(contentType) ? ContentType.APPLICATION_JSON : ContentType.parse(contentType);
			request.withBody(body.getBytes(StandardCharsets.UTF_8), contentTypeConst);
		}

		try {
			return request.send();
		} catch (IOException ex) {
			FBLogger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Builds a command event from Server to User addressed to moduleCommander's unregister
	 * handler; eve and getBroadcasts return it in place of an error.
	 */
	private EVEvent createLogoutEvent(String message) {
		EventLocation src = new EventLocation("Server", "moduleCommander", "unregister");
		EventLocation dest = new EventLocation("User", "moduleCommander", "unregister");
		EVEvent errorEvent = new EVEventImpl(src, dest, MesgConst.MSG_COMMAND, MesgConst.NORMAL);
		if(message != null && message.contains("authorization token")) {
			errorEvent.add(KeyConst.MESSAGE, TIMEOUT_ERROR_MESSAGE);
		}
		return errorEvent;
	}

	/**
	 * Synchronized so that concurrent polls cannot interleave updates to failedBroadcasts and
	 * maxBroadcastId. Returns an empty list when logged out or deferred, and null when the decoded
	 * list is null or a failure is below the threshold.
	 */
	public synchronized List<EVEvent> getBroadcasts(boolean fromBroadcastThread) {
		if(token == null) {
			return List.of();
		}

		// Only broadcast-thread polls yield: they wait while any eve call is active and for 1000
		// ms after the latest eve start or finish. Other callers poll immediately.
		if(fromBroadcastThread && (activeEveCalls.get() != 0 || System.currentTimeMillis() - lastEveCall.get() < 1000)) {
			return List.of();
		}

		try {
			List<EVEvent> eventList = new RequestBuilder<List<EVEvent>>(RequestMethod.GET, "/api/legacy/broadcasts")
				.withQueryParameter("lastId", maxBroadcastId.toString())
				.withResponseMapper((in, headers) -> (List<EVEvent>) new EncoderDecoder().decodeBase64(in))
				.withTimeout(10_000)
				.send();

			if(eventList == null) {
				return null;
			}

			// The failure count resets only after a poll that returns a list.
			failedBroadcasts = 0;
			// Replaces lastId with the batch maximum; for example, ids 41, 43 and 42 set it to 43.
			// An empty batch leaves it unchanged.
			eventList.stream()
				.mapToLong(event -> event.getLong(KeyConst.EVENT_ID))
				.max()
				.ifPresent(maxBroadcastId::set);

			return eventList;
		} catch(IOException | ApiException ex) {
			failedBroadcasts++;

			// With the default of 5, the fifth consecutive failure returns the logout event. The
			// counter is not reset here, so every further failure returns it too.
			if(failedBroadcasts >= maxFailedBroadcastCount) {
				return List.of(createLogoutEvent(ex.getMessage()));
			}
			return null;
		}
	}

	public boolean isLoggedOut() {
		// True when the token is null or empty, which holds before login, after logout and after a
		// refused login.
		return Util.isEmpty(token);
	}

	/**
	 * A non-static inner class, so send reads the outer protocol, server, port, token and
	 * httpClient at send time. Each request uses a fresh builder.
	 */
	private class RequestBuilder<T> {

		private final RequestMethod verb;
		private final String path;
		private final List<NameValuePair> queryParameters = new ArrayList<>();
		private byte[] body;
		private ContentType contentType;
		/**
		 * Maps the decoded body and headers to the result; when it is null, send returns null
		 * without reading the body.
		 */
		private IOExceptionalBiFunction<InputStream, HttpHeaders, T> responseMapper;
		private int timeout;

		RequestBuilder(RequestMethod verb, String path) {
			this.verb = verb;
			this.path = path;
		}

		RequestBuilder<T> withQueryParameter(String key, String value) {
			queryParameters.add(new BasicNameValuePair(key, value));
			return this;
		}

		RequestBuilder<T> withBody(byte[] body, ContentType contentType) {
			this.body = body;
			this.contentType = contentType;
			return this;
		}

		RequestBuilder<T> withResponseMapper(IOExceptionalBiFunction<InputStream, HttpHeaders, T> responseMapper) {
			this.responseMapper = responseMapper;
			return this;
		}

		/**
		 * Replaces any mapper set earlier, so whichever of the two mapper methods is called last
		 * wins.
		 */
		RequestBuilder<T> withResponseType(Class<T> responseType) {
			responseMapper = (in, headers) -> OBJECT_MAPPER.readValue(in, responseType);
			return this;
		}

		RequestBuilder<T> withTimeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		T send() throws IOException, ApiException {
			try {
				// The simulated lag is applied before the URI is built, so it delays every
				// request, including login.
				if(NETWORK_LAG_MS > 0) {
					TimeUnit.MILLISECONDS.sleep(NETWORK_LAG_MS);
				}

				// URIBuilder encodes the query parameters, so values such as file paths need no
				// escaping by the caller.
				URI uri = new URIBuilder()
					.setScheme(protocol)
					.setHost(server)
					.setPort(port)
					.setPath(path)
					.addParameters(queryParameters)
					.build();

				HttpRequest.Builder request = HttpRequest
					.newBuilder(uri)
					.timeout(Duration.ofMillis(timeout));

				// The token is read when the request is sent, so a builder created before login
				// still picks up a token set later.
				if(token != null) {
					request.header("Authorization", "Bearer " + token);
				}

				// Content-Type is sent only with a body; bodiless requests use noBody.
				if(body == null) {
					request.method(verb.name(), HttpRequest.BodyPublishers.noBody());
				} else {
					request.header("Content-Type", contentType.getMimeType());
					request.method(verb.name(), HttpRequest.BodyPublishers.ofByteArray(body));
				}

				HttpResponse<InputStream> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());

				int code = response.statusCode();
				// Error bodies are read fully with the platform default charset and their lines
				// joined with newlines, so the exception message is the server's raw text,
				// gzip-decoded when needed.
				if(code >= 400) {
					InputStream errorStream = handleGzip(response);

					InputStreamReader reader = new InputStreamReader(errorStream);
					BufferedReader buffer = new BufferedReader(reader);
					String responseBody = buffer.lines().collect(Collectors.joining("\n"));

					// The MFA header value is compared case-insensitively, and a missing header
					// counts as false.
					boolean mfaRequired = response.headers()
						.firstValue("MFA")
						.map("Required"::equalsIgnoreCase)
						.orElse(false);

					// Only a 401 together with MFA: Required becomes MfaRequiredException; every
					// other error status is logged and raised as ApiException carrying its code.
					if(code == HttpURLConnection.HTTP_UNAUTHORIZED && mfaRequired) {
						throw new MfaRequiredException(responseBody);
					} else {
						FBLogger.error("HTTP " + code + ": " + responseBody);
						throw new ApiException(code, responseBody);
					}
				}

				InputStream in = handleGzip(response);
				if(responseMapper == null) {
					return null;
				} else {
					return responseMapper.apply(in, response.headers());
				}
			} catch(InterruptedException | URISyntaxException ex) {
				throw new RuntimeException(ex);
			}
		}

		/**
		 * Wraps the body in a GZIPInputStream when Content-Encoding contains gzip. That
		 * constructor reads the gzip header immediately, so a bad header surfaces here as a
		 * RuntimeException.
		 */
		private InputStream handleGzip(HttpResponse<InputStream> response) {
			boolean gzip = response.headers()
				.firstValue("Content-Encoding")
				.map(header -> header.contains("gzip"))
				.orElse(false);
			if(gzip) {
				try {
					return new GZIPInputStream(response.body());
				} catch(IOException ex) {
					throw new RuntimeException(ex);
				}
			}
			return response.body();
		}

	}

	/**
	 * The JSON body for login. Its package-private fields are set directly by login, and its
	 * getters are what Jackson serializes.
	 */
	private static class AuthorizationRest implements Serializable {

		String appName;
		String appDescription;
		String appId;
		String username;
		String password;
		String mfaCode;
		String deviceId;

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

		public void setAppId(String clientId) {
			this.appId = clientId;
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

		public String getMfaCode() {
			return mfaCode;
		}

		public void setMfaCode(String mfaCode) {
			this.mfaCode = mfaCode;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

	}

	/**
	 * The login reply. statusCode and statusMessage are annotated so Jackson fills them without
	 * setters; login reads them only when no token came back.
	 */
	public static class LoginResponseRest implements Serializable {

		private AuthenticatedUserRest user;
		private String token;
		private String sessionId;
		@JsonProperty
		private int statusCode;
		@JsonProperty
		private String statusMessage;

		public AuthenticatedUserRest getUser() {
			return user;
		}

		public void setUser(AuthenticatedUserRest user) {
			this.user = user;
		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public String getSessionId() {
			return sessionId;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

	}

	/**
	 * The user part of the login reply: id, full name, module access list and server version.
	 */
	public static class AuthenticatedUserRest implements Serializable {

		private int id;
		private String userFullName;
		private List<String> moduleAccessList;
		private String serverVersion;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getUserFullName() {
			return userFullName;
		}

		public void setUserFullName(String fullName) {
			this.userFullName = fullName;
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

	}

	/**
	 * The post-login reply; the JSON names biReportAccess and pluginFiles are mapped onto the
	 * differently named fields.
	 */
	public static class PostLogin implements Serializable {

		private String dbName;
		@JsonProperty("biReportAccess")
		private Map<Integer, AccessLevelConst> biReportAccessMap;
		private boolean subscriptionActive;
		private Keys keys;
		@JsonProperty("pluginFiles")
		private List<String> pluginFileList;
		private boolean update;
		private String serverFishbowlVersion;
		private String serverJavaVersion;
		private boolean javaVersionMismatched;
		private boolean mfaSetupRequired;
		private Integer mfaBypassCountsRemaining;
		private String timeZone;
		private boolean passwordExpired;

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

		public String getServerFishbowlVersion() {
			return serverFishbowlVersion;
		}

		public void setServerFishbowlVersion(String serverFishbowlVersion) {
			this.serverFishbowlVersion = serverFishbowlVersion;
		}

		public String getServerJavaVersion() {
			return serverJavaVersion;
		}

		public void setServerJavaVersion(String serverJavaVersion) {
			this.serverJavaVersion = serverJavaVersion;
		}

		public boolean isJavaVersionMismatched() {
			return javaVersionMismatched;
		}

		public void setJavaVersionMismatched(boolean javaVersionMismatched) {
			this.javaVersionMismatched = javaVersionMismatched;
		}

		public boolean isMfaSetupRequired() {
			return mfaSetupRequired;
		}

		public void setMfaSetupRequired(boolean mfaSetupRequired) {
			this.mfaSetupRequired = mfaSetupRequired;
		}

		public Integer getMfaBypassCountsRemaining() {
			return mfaBypassCountsRemaining;
		}

		public void setMfaBypassCountsRemaining(Integer mfaBypassCountsRemaining) {
			this.mfaBypassCountsRemaining = mfaBypassCountsRemaining;
		}

		public String getTimeZone() {
			// When the server omits the zone, the JVM default zone id is stored, so later calls
			// return that value even if the default changes.
			if (Objects.isNull(timeZone)) {
				timeZone = TimeZone.getDefault().toZoneId().toString();
			}
			return timeZone;
		}

		public void setTimeZone(String timeZone) {
			this.timeZone = timeZone;
		}

		public boolean isPasswordExpired() {
			return passwordExpired;
		}

		public void setPasswordExpired(boolean passwordExpired) {
			this.passwordExpired = passwordExpired;
		}
	}

	/**
	 * Carries the HTTP status with the raw error body as its message.
	 */
	public static class ApiException extends Exception {

		int code;

		public ApiException(int code, String message) {
			super(message);
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		@Override
		public String getMessage() {
			// The raw body is parsed as HttpError JSON, and that object's message is returned; for
			// example, {"message":"Bad token"} yields Bad token. Plain text fails to parse and is
			// returned unchanged, and JSON without a message field yields null.
			try {
				HttpError error = OBJECT_MAPPER.readValue(super.getMessage(), HttpError.class);
				return error.getMessage();
			} catch(JsonProcessingException ex) {
				return super.getMessage();
			}
		}

		/**
		 *
		 * @return Original http error message
		 */
		public String getUnprocessedMessage() {
			return super.getMessage();
		}
	}

	public static class MfaRequiredException extends ApiException {

		public MfaRequiredException(String message) {
			// The code is always 401, and the message is the raw response body.
			super(HttpURLConnection.HTTP_UNAUTHORIZED, message);
		}

	}

	/**
	 * The shape of the server's JSON error body that ApiException.getMessage parses.
	 */
	public static class HttpError {

		private Date timeStamp;
		private int status;
		private String message;
		private String details;
		private String path;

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

	}

}
