package com.peldatec.eve.modules.api.rest;

import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.util.ServerProperties;
import com.dortevia.sdk.constants.IntegratedApplicationStatusConst;
import com.dortevia.util.PropertyConst;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * HTTP calls to the web server that the engine fixture starts, sent as the API's clients send
 * them, and a logged-in REST session for the tests that need one.
 */
final class RestCalls {

    /**
     * Shared by every request of every test that uses these helpers.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    private RestCalls() {
    }

    static URI uri(String pathAndQuery) {
        // Called only for its side effect, since its result is ignored: the fixture must be
        // running before the port property is read and the request goes out.
        EngineFixture.get();
        return URI.create("http://127.0.0.1:" + ServerProperties.getPropertyInteger(PropertyConst.WEB_PORT) + pathAndQuery);
    }

    /** Sends a JSON body (also with GET, as the SDK's list calls do) and parses the JSON reply. */
    static HttpResponse<String> sendJson(String method, String path, String json) throws Exception {
        // The builder's method call takes a body publisher, which is how a body is sent even with
        // GET; the builder's GET() takes no body.
        HttpRequest request = HttpRequest.newBuilder(uri(path))
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(json))
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    static JsonObject postJson(String path, String json) throws Exception {
        // Gives only the parsed body and drops the status code, so callers must read errors from
        // the JSON. A non-JSON body throws while parsing.
        return JsonParser.parseString(sendJson("POST", path, json).body()).getAsJsonObject();
    }

    /**
     * appId is filled from appKey, and appDescription is derived from the name: for example,
     * "Sales" gives "Sales description".
     */
    static String loginJson(String appName, String appKey, String username, String password, boolean encrypted) {
        JsonObject login = new JsonObject();
        login.addProperty("appName", appName);
        login.addProperty("appDescription", appName + " description");
        login.addProperty("appId", appKey);
        login.addProperty("username", username);
        login.addProperty("password", password);
        login.addProperty("passwordEncrypted", encrypted);
        return login.toString();
    }

    static void approve(String appName) throws Exception {
        try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE integratedapp SET statusId = ? WHERE name = ?")) {
            // Sets the status straight in the database, so approval needs no call over the API.
            // Every application with that name is updated.
            statement.setInt(1, IntegratedApplicationStatusConst.ACCEPTED.getId());
            statement.setString(2, appName);
            statement.executeUpdate();
        }
    }

    /** Logs the administrator in through an approved application of its own; gives the ticket. */
    static String login(String appName) throws Exception {
        // The first login's reply is ignored; its only use is to create the application row that
        // approve updates. The ticket is then read from the second login, after approval.
        postJson("/api/login", loginJson(appName, "key", "admin", "admin", false));
        approve(appName);
        return postJson("/api/login", loginJson(appName, "key", "admin", "admin", false)).get("token").getAsString();
    }
}
