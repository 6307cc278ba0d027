/*
 * Every endpoint begins with authorize, which turns the bearer ticket into its ApiSession and, on
 * a session's first call, fills in the user's ID and rights, opens the engine session under the
 * hash of the session ID and starts keeping broadcasts. The eve endpoint decodes one event, sends
 * MSG_REQUEST events through dispatch and handles all others in handleLocally. Dispatch places the
 * event on the engine's in queue, having first registered a ReplySource for that call in the
 * shared SourceList, and blocks until a reply reaches that source's queue. ROOT_DIR anchors both
 * the update-file listing and the download check, so the paths the list hands out are the paths
 * download accepts.
 */
package com.peldatec.eve.modules.api.rest;

import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.io.SourceList;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.api.RestModule;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.peldatec.eve.queue.InQueue;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.client.common.Keys;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.plugins.PluginScannerUtil;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;

/**
 * The desktop client's connection over HTTP. After a REST login the client sends the ticket of
 * that login as a bearer token with each call, and its events come here instead of over the
 * socket: post-login starts the client's session and answers what the socket login answers, eve
 * hands one event to the engine as a socket connection does and answers the engine's reply,
 * broadcasts hands over the events queued for the session, and download sends one file of a
 * client update.
 * <p>
 * Events travel in their serialized form; a request sent as JSON (a Base64 string) is answered
 * in Base64.
 */
@Controller
@RequestMapping("/legacy")
public class LegacyRestModule extends RestModule {

    /**
     * The same message answers a missing header and a failed ticket check, so a client cannot tell
     * the two apart.
     */
    private static final String BAD_TOKEN = "The authorization token is not valid or has expired.";

    private static final String BEARER = "Bearer ";
    /**
     * Response header holding the hex SHA-256 of the downloaded bytes, for the client to verify
     * the file.
     */
    private static final String CHECKSUM_HEADER = "X-Checksum-SHA256";
    /**
     * Two levels above the working directory; lib and plugins are read from under it, and
     * downloads must resolve inside its canonical path.
     */
    private static final String ROOT_DIR = ".." + File.separator + "..";
    /**
     * One shared mapper reads the post-login body and writes its answer.
     */
    private static final ObjectMapper OBJECT_MAPPER = Util.getJsonObjectMapper();

    // Numbers the reply sources of the eve calls, so each call gets its own address.
    private static final AtomicLong CALL_NUMBER = new AtomicLong();

    @Autowired
    private LogicUser logicUser;

    /**
     * Starts the client's session and answers the login details the socket login gives: the
     * company database, report rights, keys, plugins, and whether the client (version and Java
     * version sent as "version|javaVersion") must be updated.
     */
    @RequestMapping(value = "/post-login", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<String> postLogin(HttpServletRequest servletRequest, @RequestBody String request) throws IOException {
        // authorize rejects the call with 401 before the body is read and starts the session on a
        // first call.
        ApiSession apiSession = authorize(servletRequest);
        // The body is a JSON string, not an object; split on "|" gives ["a", "b"] for "a|b", and
        // with no "|" the Java version is null and no mismatch is reported.
        String[] versions = OBJECT_MAPPER.readValue(request, String.class).split("\\|");
        String clientVersion = versions[0];
        String clientJavaVersion = versions.length > 1 ? versions[1] : null;
        UserCredentials credentials = apiSession.getUserCredentials();
        Versioning versioning = new Versioning();
        String javaVersion = System.getProperty("java.version");
        // The registered name, license key and activation key below come from the server's own
        // Keys instance.
        Keys keys = Keys.getServerInstance();

        Map<String, Object> keyMap = new LinkedHashMap<>();
        keyMap.put("registeredName", keys.getRegisteredName());
        keyMap.put("licenseKey", keys.getLicenseKey());
        keyMap.put("activationKey", keys.getActivationKey());

        Map<String, Object> postLogin = new LinkedHashMap<>();
        // "UnknownUM" is answered when the database name property is not set.
        postLogin.put("dbName", ServerProperties.getProperty(PropertyConst.DB_NAME, "UnknownUM"));
        postLogin.put("biReportAccess", logicUser.getBiReportAccess(credentials.getUserId()));
        postLogin.put("subscriptionActive", SystemPropertyConst.SUBSCRIPTION_ACTIVE.getBoolean());
        postLogin.put("keys", keyMap);
        // The plugin files let the client know which plugins the server has.
        postLogin.put("pluginFiles", PluginScannerUtil.getAllPluginFiles());
        // The client must take the server's version when its release date differs, as at the
        // socket login.
        postLogin.put("update", Util.isEmpty(clientVersion)
                || !versioning.getReleaseDate().equals(Versioning.getReleaseDate(clientVersion)));
        postLogin.put("serverFishbowlVersion", versioning.getInstalledVersion());
        postLogin.put("serverJavaVersion", javaVersion);
        // A client on another Java release than the server needs a new client install.
        postLogin.put("javaVersionMismatched", !Util.isEmpty(clientJavaVersion)
                && getJavaRelease(clientJavaVersion) != getJavaRelease(javaVersion));
        // The MFA and password-expiry flags are read from the session's credentials, as the REST
        // login left them.
        postLogin.put("mfaSetupRequired", credentials.isMfaSetupRequired());
        postLogin.put("mfaBypassCountsRemaining", credentials.getMfaBypassCountsRemaining());
        // The server JVM's default zone is sent as a zone ID string.
        postLogin.put("timeZone", TimeZone.getDefault().toZoneId().toString());
        postLogin.put("passwordExpired", credentials.isPasswordExpired());
        // A LinkedHashMap keeps the JSON fields in the order they were put.
        return ResponseEntity.ok(OBJECT_MAPPER.writeValueAsString(postLogin));
    }

    /**
     * Hands one event to the engine and answers its reply. The reply is flagged when broadcasts
     * newer than lastId wait for the client.
     */
    @RequestMapping(value = "/eve", method = RequestMethod.POST)
    public ResponseEntity<byte[]> eve(HttpServletRequest servletRequest,
                                      @RequestParam(value = "lastId", defaultValue = "-1") long lastId) throws IOException {
        ApiSession apiSession = authorize(servletRequest);
        // The wire format follows the request: a Content-Type starting with application/json means
        // Base64 text both ways, anything else raw bytes.
        boolean base64 = isJson(servletRequest);
        EncoderDecoder encoder = new EncoderDecoder();
        EVEvent event;
        try (InputStream in = servletRequest.getInputStream()) {
            Object decoded = base64 ? encoder.decodeBase64(in) : encoder.decode(in);
            // Anything that decodes to a non-event is turned into an IOException so the single
            // catch answers it with 400.
            if (!(decoded instanceof EVEvent)) {
                throw new IOException("not an event");
            }
            event = (EVEvent) decoded;
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The request does not hold an event.");
        }

        // Only MSG_REQUEST events reach the engine; every other message type is answered by this
        // connection itself.
        EVEvent reply = event.getMessageType() == MSG_REQUEST ? dispatch(apiSession, event) : handleLocally(event);
        // With the default lastId of -1, any broadcast held for the session sets the flag, which
        // prompts the client to call broadcasts.
        if (apiSession.hasBroadcasts(lastId)) {
            reply.add(KeyConst.BROADCASTS_AVAILABLE, true);
        }
        if (base64) {
            // Base64 replies go as plain text, matching the JSON request form.
            return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body(encoder.encodeBase64(reply));
        }
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(encoder.encode(reply));
    }

    /**
     * Hands over the session's broadcasts that follow lastId (all of them, and a fresh list, when
     * no id is given), in Base64.
     */
    @RequestMapping(value = "/broadcasts", method = RequestMethod.GET)
    public ResponseEntity<byte[]> broadcasts(HttpServletRequest servletRequest,
                                             @RequestParam(value = "lastId", defaultValue = "-1") long lastId) throws IOException {
        ApiSession apiSession = authorize(servletRequest);
        // clearBroadcasts hands back the broadcasts after lastId from the session's store.
        ArrayList<EVEvent> broadcastList = apiSession.clearBroadcasts(lastId);
        // Broadcasts are always Base64-encoded, whatever content type the client uses for eve.
        return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body(new EncoderDecoder().encodeBase64(broadcastList));
    }

    /**
     * Sends one file of the installation (a client library or plugin listed by requestUpdateList)
     * with its SHA-256 checksum. Files outside the installation are refused.
     */
    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public ResponseEntity<byte[]> download(HttpServletRequest servletRequest, @RequestParam("filePath") String filePath) throws IOException {
        // The session is not needed here; the call only has to pass authorization.
        authorize(servletRequest);
        // A relative path resolves against the working directory, as the absolute paths from
        // requestUpdateList do not need to.
        File file = new File(filePath);
        String root = new File(ROOT_DIR).getCanonicalPath();
        // Appending the separator stops a sibling such as /x/app2 from passing a prefix check
        // against the root /x/app.
        root = root.endsWith(File.separator) ? root : root + File.separator;
        // The canonical path resolves ".." segments and links, so a path is judged by where it
        // really lies, not by how it is written.
        if (!file.exists() || file.isDirectory() || !file.getCanonicalPath().startsWith(root)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to find File: " + file.getAbsolutePath());
        }
        // The whole file is read into memory, and the checksum is computed over exactly the bytes
        // sent.
        byte[] fileBytes = Files.readAllBytes(file.toPath());
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(CHECKSUM_HEADER, DigestUtils.sha256Hex(fileBytes))
                .body(fileBytes);
    }

    /**
     * The session of the bearer token, checked as the other REST calls check their ticket. The
     * first call of a client session gives its credentials the user's id and rights (a REST login
     * stores the name only), opens its engine session and starts keeping its broadcasts.
     */
    private ApiSession authorize(HttpServletRequest servletRequest) {
        String header = servletRequest.getHeader("Authorization");
        // Only the "Bearer " scheme is accepted; any other header or none is refused with 401.
        if (header == null || !header.startsWith(BEARER)) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, BAD_TOKEN);
        }
        ApiSession apiSession;
        try {
            // The ticket is checked together with the caller's remote address.
            apiSession = checkTicket(servletRequest.getRemoteAddr(), header.substring(BEARER.length()));
        } catch (FbiException e) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, BAD_TOKEN);
        }
        // Locking on the session makes two concurrent first calls run this setup once.
        synchronized (apiSession) {
            // The broadcasting flag marks a session as set up; it is set last so a failure
            // part-way leaves the setup to be retried on the next call.
            if (!apiSession.isBroadcasting()) {
                UserCredentials credentials = apiSession.getUserCredentials();
                // The REST login stored only the user name, so the user's ID and rights are looked
                // up here.
                SysUserFpo user = logicUser.getUser(credentials.getUsername());
                credentials.setUserId(user.getId());
                credentials.setAccessRights(new ArrayList<>(logicUser.getModuleAccess(user.getId())));
                credentials.setBiAccessRights(logicUser.getBiReportAccess(user.getId()));
                // The engine session uses the same ID that dispatch puts into every event under
                // KeyConst.SESSION.
                EVEModule.createSession(getSessionId(apiSession));
                apiSession.initBroadcasting();
            }
        }
        // Last access is refreshed on every authorized call, not only the first.
        apiSession.setLastAccess(System.currentTimeMillis());
        return apiSession;
    }

    /**
     * The feature release of a Java version (17 for "17.0.15"); -1 for a version that cannot be
     * read, which then never matches.
     */
    private static int getJavaRelease(String version) {
        try {
            return Runtime.Version.parse(version).feature();
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    private static int getSessionId(ApiSession apiSession) {
        // The session number is the hashCode of the ApiSession's ID, so the same session always
        // maps to the same number.
        return apiSession.getId().hashCode();
    }

    private static boolean isJson(HttpServletRequest servletRequest) {
        // A prefix test also accepts a type with parameters such as "application/json;
        // charset=UTF-8".
        String contentType = servletRequest.getContentType();
        return contentType != null && contentType.startsWith(MediaType.APPLICATION_JSON_VALUE);
    }

    /**
     * Puts the request into the engine's in queue with the session's credentials, as a socket
     * connection does for a logged-in client, and waits for the reply. The reply comes back to a
     * source of its own for this call; it is then addressed to the location the client sent from.
     */
    private EVEvent dispatch(ApiSession apiSession, EVEvent event) {
        // The client's source is kept so the reply can be addressed back to it at the end.
        EventLocation origin = event.getSource();
        // Each call gets a unique name, e.g. the 42nd call since start-up for user u from address
        // a is "u@a#42", so concurrent calls from one session never share a reply source.
        ReplySource replySource = new ReplySource(apiSession.getUserCredentials().getUsername() + '@'
                + apiSession.getIpAddress() + '#' + CALL_NUMBER.incrementAndGet());
        // Only the source's name changes; its module and handler are kept, and the engine routes
        // the reply to the source registered under this name.
        event.setSource(new EventLocation(replySource.getName(), origin.getModule(), origin.getHandler()));
        // The credentials go in both as an object under "userCreds" and through
        // addCredentialsToEvent.
        event.addObject("userCreds", apiSession.getUserCredentials());
        apiSession.getUserCredentials().addCredentialsToEvent(event);
        // The session number and client flag mark the event as coming from this logged-in client's
        // session.
        event.add(KeyConst.SESSION, getSessionId(apiSession));
        event.add(KeyConst.IS_CLIENT, true);

        SourceList sourceList = SpringFactoryEve.getBean(SourceList.class);
        synchronized (sourceList) {
            // The source is registered before the event is queued, so even an immediate reply
            // finds it.
            sourceList.getSourceMap().put(replySource.getName(), replySource);
        }
        EVEvent reply;
        try {
            SpringFactoryEve.getBean(InQueue.class).add(event);
            // Waits up to the TIMEOUT property in minutes (30 when unset) for the reply queued to
            // this source.
            reply = replySource.replies.poll(ServerProperties.getPropertyInteger(PropertyConst.TIMEOUT, 30), TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the call is then answered as a timeout.
            Thread.currentThread().interrupt();
            reply = null;
        } finally {
            // Removing the source in finally means it never outlives the call, whether the reply
            // came, timed out or was interrupted.
            synchronized (sourceList) {
                sourceList.getSourceMap().remove(replySource.getName());
            }
        }
        if (reply == null) {
            // A missing reply, from timeout or interrupt, is answered with 504.
            throw new ResponseStatusException(HttpStatus.GATEWAY_TIMEOUT, "The server did not answer the request.");
        }
        // The reply is addressed to a copy of the client's original source, as it would be over
        // the socket.
        reply.setDestination(new EventLocation(origin));
        return reply;
    }

    /**
     * The connection's own requests (moduleCommander), which a socket connection answers itself.
     * Over HTTP only the list of update files is asked for; anything else has no handler.
     */
    private EVEvent handleLocally(EVEvent event) {
        EventLocation destination = event.getDestination();
        // Only moduleCommander's requestUpdateList is served; anything else gets E_NO_SUCH_HANDLER
        // with the handler and module names, which String.valueOf turns into "null" if absent.
        if (!"moduleCommander".equals(destination.getModule()) || !"requestUpdateList".equals(destination.getHandler())) {
            return EVEventUtil.exceptionEvent(event, E_NO_SUCH_HANDLER,
                    new String[]{String.valueOf(destination.getHandler()), String.valueOf(destination.getModule())});
        }
        File libDir = new File(ROOT_DIR + File.separator + "lib");
        File pluginsDir = new File(ROOT_DIR + File.separator + "plugins");
        // Both directories must exist; either one missing returns an exception event rather than a
        // partial list.
        if (!libDir.isDirectory()) {
            return EVEventUtil.exceptionEvent(event, "Unable to find Shared lib directory");
        }
        if (!pluginsDir.isDirectory()) {
            return EVEventUtil.exceptionEvent(event, "Unable to find plugins directory");
        }
        List<String> files = new ArrayList<>();
        // Plain files of lib, then of plugins, are listed without descending into subdirectories,
        // as absolute paths that download accepts.
        for (File dir : new File[]{libDir, pluginsDir}) {
            File[] dirFiles = dir.listFiles();
            // listFiles returns null on an I/O error, and that directory is then skipped.
            if (dirFiles != null) {
                for (File file : dirFiles) {
                    if (!file.isDirectory()) {
                        files.add(file.getAbsolutePath());
                    }
                }
            }
        }
        EVEvent response = EVEventUtil.createResponse(event);
        response.addList("requestUpdateList", files);
        return response;
    }

    /**
     * The source that one eve call's reply is routed to.
     */
    private static final class ReplySource extends SourceProxy {
        private final String name;
        /**
         * Unbounded queue that queueEvent fills and dispatch polls for the one reply.
         */
        private final BlockingQueue<EVEvent> replies = new LinkedBlockingQueue<>();

        private ReplySource(String name) {
            this.name = name;
        }

        @Override
        public void queueEvent(EVEvent event) {
            replies.add(event);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAddress() {
            return "";
        }

        /**
         * No streams back this source; events reach it only through queueEvent.
         */
        @Override
        protected DataInputStream getInput() {
            return null;
        }

        @Override
        protected DataOutputStream getOutput() {
            return null;
        }
    }
}
