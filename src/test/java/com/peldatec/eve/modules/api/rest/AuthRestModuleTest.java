/*
 * Logs in and out through the REST endpoints as JSON and checks both the replies and the server
 * state they leave: the integratedapp row, the API session and whether the ticket still works. A
 * new application must be approved before its login succeeds. Each test therefore names its
 * application with System.nanoTime so it starts from one the server has not seen.
 */
package com.peldatec.eve.modules.api.rest;

import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.Eve;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.util.FbiMessage;
import com.dortevia.sdk.constants.IntegratedApplicationStatusConst;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.api.rest.RestCalls.loginJson;
import static com.peldatec.eve.modules.api.rest.RestCalls.postJson;
import static com.peldatec.eve.modules.api.rest.RestCalls.sendJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The REST login and logout (POST /api/login, /api/logout) against the running web server.
 */
class AuthRestModuleTest {

    @Test
    void loginOfANewApplicationWaitsForApprovalThenGivesTicketRightsAndVersion() throws Exception {
        // A fresh name makes the first login the new-application case.
        String app = "Auth app " + System.nanoTime();
        String login = loginJson(app, "key-1", "admin", "admin", false);

        // The first login only registers the application and answers LOGIN_NEW_IA.
        assertEquals(FbiMessage.LOGIN_NEW_IA.getId(), postJson("/api/login", login).get("statusCode").getAsInt());
        // The registered row is read straight from the database: a description built from the
        // name, the key as sent, pending status and not authorized.
        try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT description, appKey, statusId, authorized FROM integratedapp WHERE name = ?")) {
            statement.setString(1, app);
            try (ResultSet row = statement.executeQuery()) {
                assertTrue(row.next());
                assertEquals(app + " description", row.getString(1));
                assertEquals("key-1", row.getString(2));
                assertEquals(IntegratedApplicationStatusConst.PENDING.getId(), row.getInt(3));
                assertFalse(row.getBoolean(4));
            }
        }
        // Until it is approved, the same login is refused.
        assertEquals(FbiMessage.LOGIN_IA_NOT_APPROVED.getId(), postJson("/api/login", login).get("statusCode").getAsInt());

        RestCalls.approve(app);
        JsonObject reply = postJson("/api/login", login);
        assertEquals(FbiMessage.SUCCESS.getId(), reply.get("statusCode").getAsInt());
        JsonObject user = reply.getAsJsonObject("user");
        assertEquals(1, user.get("id").getAsInt());
        // The name is compared exactly, trailing space included.
        assertEquals("Administrator ", user.get("userFullName").getAsString());
        assertTrue(user.get("moduleAccessList").isJsonArray());
        assertEquals(new Versioning().getInstalledVersion(), user.get("serverVersion").getAsString());
        // The session id joins the user name and the caller's address, and the token resolves to
        // an ApiSession that holds both.
        assertEquals("admin@127.0.0.1", reply.get("sessionId").getAsString());
        ApiSession session = Eve.getApiSession(reply.get("token").getAsString());
        assertEquals("127.0.0.1", session.getIpAddress());
        assertEquals("admin", session.getUserCredentials().getUsername());
    }

    @Test
    void loginChecksApplicationKeyAndPassword() throws Exception {
        String app = "Auth checks " + System.nanoTime();
        // The calls below show this login registers the key "key", so each one gets only the key
        // or only the password wrong.
        RestCalls.login(app);

        JsonObject wrongKey = postJson("/api/login", loginJson(app, "other-key", "admin", "admin", false));
        assertEquals(FbiMessage.LOGIN_BAD_IA_KEY.getId(), wrongKey.get("statusCode").getAsInt());

        JsonObject wrongPassword = postJson("/api/login", loginJson(app, "key", "admin", "not-the-password", false));
        assertEquals(FbiMessage.LOGIN_BAD_LOGIN.getId(), wrongPassword.get("statusCode").getAsInt());
        assertTrue(wrongPassword.get("statusMessage").getAsString().contains("Unknown username or password"));

        // An encoded password is used as sent; a plain one flagged as encoded does not match.
        String encoded = "ISMvKXpXpadDiUoOSoAfww==";
        assertEquals(FbiMessage.SUCCESS.getId(),
                postJson("/api/login", loginJson(app, "key", "admin", encoded, true)).get("statusCode").getAsInt());
        assertEquals(FbiMessage.LOGIN_BAD_LOGIN.getId(),
                postJson("/api/login", loginJson(app, "key", "admin", "admin", true)).get("statusCode").getAsInt());
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        String ticket = RestCalls.login("Auth logout " + System.nanoTime());

        // Logout reads the ticket from a ticketKey field in the body and answers with a JSON
        // string.
        HttpResponse<String> logout = sendJson("POST", "/api/logout", "{\"ticketKey\":\"" + ticket + "\"}");
        assertEquals(200, logout.statusCode());
        assertEquals("\"Logout successful.\"", logout.body());
        assertNull(Eve.getApiSession(ticket));
        // The ended ticket no longer authorizes other calls.
        assertTrue(sendJson("GET", "/api/location-group/entire-list", "{\"ticketKey\":\"" + ticket + "\"}").body()
                .contains("\"statusCode\":" + FbiMessage.LOGIN_BAD_TICKET.getId()));

        // Without a ticket there is nothing to end; the answer stays the same.
        assertEquals("\"Logout successful.\"", sendJson("POST", "/api/logout", "{}").body());
    }
}
