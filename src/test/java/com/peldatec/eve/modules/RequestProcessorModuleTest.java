/*
 * Drives the engine's API request processing end to end and checks the replies. The api helper
 * parses an XML message, wraps it into an event tied to a logged-in admin connection and a byte
 * buffer, queues it, and then polls the buffer for a length-prefixed reply. The xml helper parses
 * that reply for the XML tests. The typed-call test instead sends request-processor events through
 * session clients or the shared engine fixture and reads the typed response objects back.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.eve.parser.EventParser;
import com.peldatec.eve.queue.InQueue;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.dortevia.fbo.impl.ApiCallType;
import com.dortevia.fbo.impl.message.response.LoginResponseImpl;
import com.dortevia.fbo.impl.message.response.MasterResponseImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The XML/JSON API behind a logged-in API connection (the login itself stops at the seat limit):
 * requests handed to their handlers by request name, answered on the connection, and the typed
 * API call sent as an event.
 */
class RequestProcessorModuleTest {

    /**
     * Holds the nanosecond clock written in base 36, so each run's ticket key differs from earlier
     * runs against the same database; for example, a clock value of 35 gives "z".
     */
    private static final String TAG = Long.toString(System.nanoTime(), 36);

    @Test
    void loginInAnOpenSessionIsAnsweredWithTheSessionUser() throws Exception {
        // The ticket key must come back unchanged, and the reply's UserID is the 1 that api put on
        // the event; the other fields come from the handler's login reply.
        Element reply = xml(api("<FbiXml><Ticket><Key>ticket-" + TAG + "</Key></Ticket><FbiMsgsRq><LoginRq><IAID>1</IAID>"
                + "<IAName>Reader</IAName><IADescription>Reads</IADescription><UserName>admin</UserName>"
                + "<UserPassword>" + SessionClient.ADMIN_PASSWORD + "</UserPassword></LoginRq></FbiMsgsRq></FbiXml>", SourceProxy.ResponseType.XML));
        assertEquals("ticket-" + TAG, reply.getChild("Ticket").getChildText("Key"));
        assertEquals("1", reply.getChild("Ticket").getChildText("UserID"));
        Element messages = reply.getChild("FbiMsgsRs");
        assertEquals("1000", messages.getAttributeValue("statusCode"));
        Element login = messages.getChild("LoginRs");
        assertEquals("1000", login.getAttributeValue("statusCode"));
        // The reply is written compact, so the empty last name's space is trimmed.
        assertEquals("Administrator", login.getChildText("UserFullName"));
        // The expected server version is whatever the installed versioning reports, so the check
        // does not depend on a fixed value.
        assertEquals(new Versioning().getInstalledVersion(), login.getChildText("ServerVersion"));
        // The stand-in licence names no edition, so no module is offered.
        assertTrue(login.getChild("ModuleAccess").getChildren().isEmpty());
    }

    @Test
    void unknownRequestAndEmptyMessageGetTheGeneralError() throws Exception {
        // A request element with no handler behind it fails the bean lookup. The XML reply reports
        // the lookup's message, behind an "Unknown error: " prefix, at the message-set level.
        Element unknown = xml(api("<FbiXml><Ticket><Key>t</Key></Ticket><FbiMsgsRq><XyzRq/></FbiMsgsRq></FbiXml>",
                SourceProxy.ResponseType.XML)).getChild("FbiMsgsRs");
        assertEquals(String.valueOf(FbiMessage.GENERAL.getId()), unknown.getAttributeValue("statusCode"));
        assertEquals("Unknown error: No bean named 'XyzRq' available", unknown.getAttributeValue("statusMessage"));

        // A JSON connection gets the same answer as JSON.
        JSONObject empty = new JSONObject(api("<FbiJson><Ticket><Key>t</Key></Ticket><FbiMsgsRq/></FbiJson>", SourceProxy.ResponseType.JSON));
        JSONObject messages = empty.getJSONObject("FbiJson").getJSONObject("FbiMsgsRs");
        assertEquals(FbiMessage.GENERAL.getId(), messages.getInt("statusCode"));
        assertEquals("No requests found.", messages.getString("statusMessage"));
    }

    @Test
    void typedCallRunsTheNamedHandlerAsTheSessionUser() throws Exception {
        try (SessionClient admin = SessionClient.admin()) {
            // The call name picks the handler and the raw request text is handed to it. The reply
            // carries a MasterResponseImpl whose first response is the handler's answer.
            EVEvent reply = admin.call(MethodConst.REQUEST_PROCESSOR_API_CALL, request -> {
                request.addRawObject(KeyConst.API_CALL_NAME, new ApiCallType("LoginRq"));
                request.add(KeyConst.API_REQUEST, "<LoginRq/>");
            });
            MasterResponseImpl response = reply.getRawObject(KeyConst.API_RESPONSE, MasterResponseImpl.class);
            LoginResponseImpl login = (LoginResponseImpl) response.getResponse(0);
            assertEquals(FbiMessage.SUCCESS.getId(), login.getStatusCode());
            // Unlike the compact XML reply, the typed object keeps the trailing space of the empty
            // last name.
            assertEquals("Administrator ", login.getUserFullName());
        }

        // A session nobody has logged in to has no user: the handler answers that the user is not
        // found.
        try (SessionClient guest = SessionClient.connect("guest" + TAG, "pw")) {
            EVEvent noUser = guest.call(MethodConst.REQUEST_PROCESSOR_API_CALL, request -> {
                request.addRawObject(KeyConst.API_CALL_NAME, new ApiCallType("LoginRq"));
                request.add(KeyConst.API_REQUEST, "<LoginRq/>");
            });
            assertEquals(FbiMessage.USER_NOT_FOUND.getId(),
                    noUser.getRawObject(KeyConst.API_RESPONSE, MasterResponseImpl.class).getResponse(0).getStatusCode());
        }

        // Sent outside any session, an unknown call name is not wrapped into an API reply. The
        // event itself comes back as an error, and its message lacks the prefix the XML path adds.
        EVEvent unknown = EngineFixture.get().call(MethodConst.REQUEST_PROCESSOR_API_CALL, request -> {
            request.addRawObject(KeyConst.API_CALL_NAME, new ApiCallType("XyzRq"));
            request.add(KeyConst.API_REQUEST, "<XyzRq/>");
        });
        assertTrue(unknown.isMessageException());
        assertEquals("No bean named 'XyzRq' available", unknown.getErrorMessage());
    }

    /**
     * Hands an API message to the engine as a logged-in API connection passes it on (its ticket,
     * the answer's form and the user's credentials) and returns the answer written on the
     * connection.
     */
    private static String api(String message, SourceProxy.ResponseType type) throws Exception {
        // The reply is expected in this buffer as a 4-byte big-endian length followed by that many
        // UTF-8 bytes, which the loop below waits for.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        Document document = new SAXBuilder().build(new StringReader(message));
        // The connection's hash code names the session. The connection stays open until the reply
        // has been read, and it is closed before the timeout exception is thrown.
        try (SessionClient connection = SessionClient.connect("admin", SessionClient.ADMIN_PASSWORD)) {
            EVEvent event = EventParser.wrapApiMessage(document, new DataOutputStream(written), SpringFactoryEve.SERVER_NAME);
            // The ticket key is copied from the parsed message; a message without a Ticket element
            // would fail here with a NullPointerException.
            event.add("Ticket", document.getRootElement().getChild("Ticket").getChildText("Key"));
            event.add(SourceProxy.KEY_RESPONSE_TYPE, type.getId());
            event.add(KeyConst.SESSION, connection.hashCode());
            event.add(KeyConst.IS_CLIENT, false);
            // The credentials and the UserID both name user 1, the user the login reply reports.
            UserCredentialsImpl credentials = new UserCredentialsImpl("admin", SessionClient.ADMIN_PASSWORD);
            credentials.setUserId(1);
            credentials.addCredentialsToEvent(event);
            event.add("UserID", 1);
            // The event is queued rather than handled in this thread, so the reply arrives later
            // and must be polled for.
            SpringFactoryEve.getBean(InQueue.class).add(event);

            // Waits at most a minute, checking every 100 ms.
            long end = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < end) {
                // Takes a fresh snapshot on each pass, since the buffer may still be filling.
                byte[] bytes = written.toByteArray();
                if (bytes.length >= 4) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                    int length = in.readInt();
                    // Returns only when the whole body is there: with a length of 120, the buffer
                    // must hold at least 124 bytes. A shorter buffer sleeps and is read again.
                    if (bytes.length >= 4 + length) {
                        return new String(bytes, 4, length, StandardCharsets.UTF_8);
                    }
                }
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("No answer to " + message);
    }

    /**
     * Parses the reply text and returns its root element, so callers navigate from there to Ticket
     * and FbiMsgsRs.
     */
    private static Element xml(String text) throws Exception {
        return new SAXBuilder().build(new StringReader(text)).getRootElement();
    }
}
