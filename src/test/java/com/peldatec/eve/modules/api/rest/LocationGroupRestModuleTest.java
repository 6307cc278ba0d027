/*
 * Checks the REST location-group list end to end. Rows are inserted straight into the
 * locationgroup table, and an administrator ticket is obtained through RestCalls.login. entireList
 * then sends that ticket as ticketKey in a JSON body on a GET. The list must hold both inserted
 * names whatever their active flag, and the call must move the session's last-access time forward.
 * Missing, unknown and stale tickets must each come back with the matching status code.
 */
package com.peldatec.eve.modules.api.rest;

import com.peldatec.eve.Eve;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.util.FbiMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.api.rest.RestCalls.sendJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The location-group list over REST (GET /api/location-group/entire-list) and the ticket check of
 * the REST calls.
 */
class LocationGroupRestModuleTest {

    /**
     * Builds the body {"ticketKey": ticket}, so a null ticket goes out as a JSON null. The whole
     * reply is parsed as an object, so a non-JSON reply fails here rather than in the assertions.
     */
    private static JsonObject entireList(String ticket) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("ticketKey", ticket);
        return JsonParser.parseString(sendJson("GET", "/api/location-group/entire-list", request.toString()).body())
                .getAsJsonObject();
    }

    @Test
    void entireListAnswersEveryLocationGroup() throws Exception {
        // The nanoTime suffix keeps these names apart from rows left by earlier runs, since
        // nothing here deletes the inserted rows.
        String first = "REST group A " + System.nanoTime();
        String second = "REST group B " + System.nanoTime();
        try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO locationgroup (activeFlag, qbClassId, dateLastModified, name) VALUES (?, 0, NOW(), ?)")) {
            statement.setBoolean(1, true);
            statement.setString(2, first);
            statement.executeUpdate();
            // The second row is inactive, so the list is expected to include inactive groups as
            // well.
            statement.setBoolean(1, false);
            statement.setString(2, second);
            statement.executeUpdate();
        }
        String ticket = RestCalls.login("Location groups " + System.nanoTime());
        // Taken after login, so the last-access check below proves that the list call itself
        // touched the session, not the login.
        long before = System.currentTimeMillis();

        JsonObject reply = entireList(ticket);
        assertNull(reply.get("errorMessage"));
        List<String> names = new ArrayList<>();
        for (JsonElement group : reply.getAsJsonObject("data").getAsJsonArray("FBD_WholeList")) {
            names.add(group.getAsJsonObject().get("locationGroupName").getAsString());
        }
        assertTrue(names.contains(first), names.toString());
        assertTrue(names.contains(second), names.toString());
        assertTrue(Eve.getApiSession(ticket).getLastAccess() >= before);
    }

    @Test
    void entireListRefusesAMissingUnknownOrTimedOutTicket() throws Exception {
        // A null ticket and an unknown string must both give the same bad-ticket id.
        assertEquals(FbiMessage.LOGIN_BAD_TICKET.getId(), entireList(null).get("statusCode").getAsInt());
        assertEquals(FbiMessage.LOGIN_BAD_TICKET.getId(), entireList("no such ticket").get("statusCode").getAsInt());

        String ticket = RestCalls.login("Location timeout " + System.nanoTime());
        // The default inactivity limit is 30 minutes.
        Eve.getApiSession(ticket).setLastAccess(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31));
        // Moving last access 31 minutes back puts the session one minute past the limit. The
        // ticket is still known, so the refusal is API_TIMEOUT rather than LOGIN_BAD_TICKET.
        assertEquals(FbiMessage.API_TIMEOUT.getId(), entireList(ticket).get("statusCode").getAsInt());
    }
}
