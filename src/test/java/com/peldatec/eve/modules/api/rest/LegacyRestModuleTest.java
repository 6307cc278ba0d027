/*
 * Sends the desktop client's requests over HTTP the way its REST transport does, with a REST login
 * ticket as the bearer token. Post-login goes as JSON, events for /eve go encoded by
 * EncoderDecoder, broadcasts come back as a Base64 list and downloads as raw bytes. A session
 * keeps broadcasts only after post-login, so the tests that need them call it first. Each test
 * logs in under a new application name, and the last test checks the 401 and 400 answers for a
 * missing or bad token and an undecodable body.
 */
package com.peldatec.eve.modules.api.rest;

import com.peldatec.client.common.FishbowlRestClient;
import com.peldatec.common.ErrorCodes;
import com.peldatec.common.MethodConst;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.Eve;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.io.SourceList;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.peldatec.eve.event.MesgConst;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.api.rest.RestCalls.HTTP;
import static com.peldatec.eve.modules.api.rest.RestCalls.uri;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The desktop client's calls over HTTP (/api/legacy/*), sent and read as the client's REST
 * transport sends and reads them, with the ticket of a REST login as the bearer token.
 */
class LegacyRestModuleTest {

    /**
     * One encoder both writes request events and reads replies, so both directions use the same
     * format.
     */
    private static final EncoderDecoder ENCODER = new EncoderDecoder();

    /**
     * With no token the Authorization header is left off, which the last test relies on; a null
     * body sends no body and no Content-Type.
     */
    private static HttpResponse<byte[]> call(String method, String pathAndQuery, String token, String contentType, byte[] body)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(pathAndQuery));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (body == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", contentType);
            request.method(method, HttpRequest.BodyPublishers.ofByteArray(body));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static FishbowlRestClient.PostLogin postLogin(String token, String versions) throws Exception {
        // The mapper writes the version text as a JSON string, quotes included, and that is the
        // body post-login reads.
        HttpResponse<byte[]> response = call("POST", "/api/legacy/post-login", token, "application/json",
                Util.getJsonObjectMapper().writeValueAsBytes(versions));
        // The response body becomes the failure message, so a refused call shows why.
        assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
        return Util.getJsonObjectMapper().readValue(response.body(), FishbowlRestClient.PostLogin.class);
    }

    /** A request as the client's sendAndWait sends it: from its wait location to the server. */
    private static EVEvent request(MethodConst method) {
        // The source mirrors the client's, and the eve test checks that replies come back
        // addressed to it.
        return new EVEventImpl(new EventLocation("admin@127.0.0.1", "com.peldatec.client.common.EVEManagerImpl", "sendAndWait"),
                new EventLocation(SpringFactoryEve.SERVER_NAME, method), MesgConst.MSG_REQUEST, MesgConst.NORMAL);
    }

    private static EVEvent eve(String token, long lastId, EVEvent event) throws Exception {
        // lastId names the last broadcast the client already has.
        HttpResponse<byte[]> response = call("POST", "/api/legacy/eve?lastId=" + lastId, token, "application/octet-stream",
                ENCODER.encode(event));
        assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
        return (EVEvent) ENCODER.decode(new ByteArrayInputStream(response.body()));
    }

    private static List<EVEvent> broadcasts(String token, long lastId) throws Exception {
        HttpResponse<byte[]> response = call("GET", "/api/legacy/broadcasts?lastId=" + lastId, token, null, null);
        assertEquals(200, response.statusCode());
        // Broadcasts arrive as a Base64 body holding a list of events.
        return ENCODER.decodeBase64(new ByteArrayInputStream(response.body()));
    }

    @Test
    void postLoginStartsTheClientSessionAndTellsWhetherTheClientMustBeUpdated() throws Exception {
        String token = RestCalls.login("Legacy post-login " + System.nanoTime());
        String serverVersion = new Versioning().getInstalledVersion();
        String javaVersion = System.getProperty("java.version");

        // The versions go as server version and Java version joined by a bar.
        FishbowlRestClient.PostLogin current = postLogin(token, serverVersion + "|" + javaVersion);
        assertEquals(EngineFixture.get().getDatabaseSettings().getDbName(), current.getDbName());
        // With the same versions as the server, neither flag is set.
        assertFalse(current.isUpdate());
        assertFalse(current.isJavaVersionMismatched());
        assertEquals(serverVersion, current.getServerFishbowlVersion());
        assertEquals(javaVersion, current.getServerJavaVersion());
        assertTrue(current.getBiReportAccessMap().isEmpty());
        assertTrue(current.getPluginFileList() != null);
        ApiSession session = Eve.getApiSession(token);
        // Post-login turns on broadcasting for this session, which the broadcast test depends on.
        assertTrue(session.isBroadcasting());
        assertEquals(1, session.getUserCredentials().getUserId());

        // An older server version and another Java version set both flags.
        FishbowlRestClient.PostLogin old = postLogin(token, "16.2.20160101|11.0.2");
        assertTrue(old.isUpdate());
        assertTrue(old.isJavaVersionMismatched());
        // The older client form sends its version alone.
        assertFalse(postLogin(token, serverVersion).isJavaVersionMismatched());
    }

    @Test
    void eveHandsTheEventToTheEngineAndAnswersItsReply() throws Exception {
        String token = RestCalls.login("Legacy eve " + System.nanoTime());
        postLogin(token, new Versioning().getInstalledVersion());
        EVEvent request = request(MethodConst.GET_CURRENCY);
        // Currency 1 is the one the assertion below expects to be USD.
        request.add(KeyConst.ID, 1);

        EVEvent reply = eve(token, 0, request);
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        assertEquals("USD", reply.getObject(KeyConst.CURRENCY, CurrencyFpo.class).getCode());
        // The reply is addressed back to where the client sent from.
        assertEquals("admin@127.0.0.1", reply.getDestination().getPrimaryAddress());
        assertEquals("sendAndWait", reply.getDestination().getHandler());

        // The older client form: the event as a JSON Base64 string, answered in Base64.
        HttpResponse<byte[]> base64 = call("POST", "/api/legacy/eve", token, "application/json",
                Util.getJsonObjectMapper().writeValueAsBytes(ENCODER.encode(request)));
        EVEvent base64Reply = ENCODER.decodeBase64(new ByteArrayInputStream(base64.body()));
        assertEquals("USD", base64Reply.getObject(KeyConst.CURRENCY, CurrencyFpo.class).getCode());

        // The source is the same as before, but the handler on the server does not exist.
        EVEvent unknown = new EVEventImpl(request.getSource(),
                new EventLocation(SpringFactoryEve.SERVER_NAME, "Currency", "noSuchHandler"), MesgConst.MSG_REQUEST, MesgConst.NORMAL);
        EVEvent unknownReply = eve(token, 0, unknown);
        assertTrue(unknownReply.isMessageException());
        assertEquals(ErrorCodes.E_NO_SUCH_HANDLER, unknownReply.getInt(ErrorCodes.KEY_ERROR_CODE));
    }

    @Test
    void broadcastsAreKeptForTheClientSessionUntilAcknowledged() throws Exception {
        String token = RestCalls.login("Legacy broadcasts " + System.nanoTime());
        // This second session never calls post-login.
        String otherToken = RestCalls.login("Legacy no post-login " + System.nanoTime());
        postLogin(token, new Versioning().getInstalledVersion());
        String text = "Broadcast " + System.nanoTime();
        // The destination has no primary address, so the event goes to every client.
        EVEvent message = new EVEventImpl(new EventLocation(SpringFactoryEve.SERVER_NAME, "moduleCommander", "message"),
                new EventLocation(null, "moduleCommander", "message"), MesgConst.MSG_COMMAND, MesgConst.NORMAL);
        message.add(KeyConst.MESSAGE, text);
        SpringFactoryEve.getBean(SourceList.class).broadcastEvent(message);

        EVEvent currency = request(MethodConst.GET_CURRENCY);
        currency.add(KeyConst.ID, 1);
        // Any reply tells the client that broadcasts are waiting for it.
        assertTrue(eve(token, 0, currency).getBoolean(KeyConst.BROADCASTS_AVAILABLE));

        List<EVEvent> received = broadcasts(token, 0);
        // The broadcast is matched by its unique text, since others may be waiting too; its
        // destination now names this session.
        EVEvent broadcast = received.stream().filter(event -> text.equals(event.getString(KeyConst.MESSAGE))).findFirst().orElseThrow();
        assertEquals("admin@127.0.0.1", broadcast.getDestination().getPrimaryAddress());
        // The highest event id received is the acknowledgement sent next.
        long lastId = received.stream().mapToLong(event -> event.getLong(KeyConst.EVENT_ID)).max().orElseThrow();

        // Once the client names the last id it has, those events are gone.
        assertFalse(broadcasts(token, lastId).stream().anyMatch(event -> text.equals(event.getString(KeyConst.MESSAGE))));
        // A session that has not started the client session keeps none.
        assertFalse(Eve.getApiSession(otherToken).hasBroadcasts(-1));
    }

    @Test
    void downloadSendsTheListedUpdateFilesOnly() throws Exception {
        String token = RestCalls.login("Legacy download " + System.nanoTime());
        // Paths are relative to the working directory, and both folders are created if absent.
        File lib = new File("../../lib");
        new File("../../plugins").mkdirs();
        lib.mkdirs();
        // A temp jar with unique content inside lib is a file the update list names.
        Path jar = Files.createTempFile(lib.toPath(), "update", ".jar");
        byte[] content = ("client library " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        Files.write(jar, content);
        // This file lies outside the listed folders, in the system temp directory.
        Path outside = Files.createTempFile("outside", ".jar");
        try {
            // The update list is asked for as a command event through /eve, as the client does.
            EVEvent listRequest = new EVEventImpl(new EventLocation("admin@127.0.0.1", "moduleCommander", "requestUpdateList"),
                    new EventLocation(SpringFactoryEve.SERVER_NAME, "moduleCommander", "requestUpdateList"), MesgConst.MSG_COMMAND, MesgConst.NORMAL);
            List<String> files = eve(token, 0, listRequest).getList("requestUpdateList", String.class);
            // The file is found by name because the list holds paths.
            String listed = files.stream().filter(path -> new File(path).getName().equals(jar.getFileName().toString()))
                    .findFirst().orElseThrow();

            HttpResponse<byte[]> download = call("GET", "/api/legacy/download?filePath=" + Util.urlEncode(listed), token, null, null);
            assertEquals(200, download.statusCode());
            assertArrayEquals(content, download.body());
            // The checksum header is the SHA-256 hex of the bytes sent.
            assertEquals(DigestUtils.sha256Hex(content), download.headers().firstValue("X-Checksum-SHA256").orElseThrow());

            HttpResponse<byte[]> refused = call("GET", "/api/legacy/download?filePath=" + Util.urlEncode(outside.toString()), token, null, null);
            // A path not on the list gets 404 even though the file exists.
            assertEquals(404, refused.statusCode());
        } finally {
            // Both temp files are deleted whether or not the assertions passed.
            Files.delete(jar);
            Files.delete(outside);
        }
    }

    @Test
    void callsWithoutAValidTokenAreRefused() throws Exception {
        // The request has no Authorization header at all.
        HttpResponse<byte[]> missing = call("GET", "/api/legacy/broadcasts", null, null, null);
        assertEquals(401, missing.statusCode());
        // The client reads the message of the JSON error and ends the session when it names the token.
        String body = new String(missing.body(), StandardCharsets.UTF_8);
        assertTrue(new FishbowlRestClient.ApiException(401, body).getMessage().contains("authorization token"), body);

        // A bad ticket gets 401 before the two bytes, which are no event, are ever decoded.
        assertEquals(401, call("POST", "/api/legacy/eve", "not a ticket", "application/octet-stream", new byte[]{1, 2}).statusCode());

        String token = RestCalls.login("Legacy bad event " + System.nanoTime());
        // With a valid ticket, the same kind of body reaches decoding and gets 400.
        assertEquals(400, call("POST", "/api/legacy/eve", token, "application/octet-stream", "not an event".getBytes()).statusCode());
    }
}
