/*
 * Sends engine requests as a signed-in user and reads single values from the database. call wraps
 * the fixture's call and adds admin credentials with user id 1 before running the caller's fill,
 * so the fill can add to the request or replace entries in it. count opens a connection from the
 * fixture's database settings, binds the parameters in order and returns the first column of the
 * first row. setProperties turns a refused reply into an exception.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.security.UserCredentialsImpl;

import com.peldatec.eve.database.MySqlConnectionBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Sends requests as the desktop client does over its socket (besides the login fields, every event
 * carries the user's credentials object, from which the modules take the session's user) and reads
 * stored rows.
 */
public final class TestClient {

    private TestClient() {
    }

    public static EVEvent call(MethodConst method, Consumer<EVEvent> fill) throws InterruptedException {
        return EngineFixture.get().call(method, request -> {
            UserCredentialsImpl credentials = new UserCredentialsImpl("admin");
            credentials.setUserId(1);
            // The credentials go in before fill runs, so every request carries a user even when
            // fill adds nothing.
            request.addObject(UserCredentials.KEY_USER_CREDS, credentials);
            fill.accept(request);
        });
    }

    /** The single number the query gives. */
    public static int count(String sql, Object... parameters) throws Exception {
        try (Connection connection = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings()).getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC numbers its parameters from 1, so parameters[0] binds to the first '?'.
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /** Sets server settings (system properties) as the settings screens do; an empty value removes one. */
    public static void setProperties(Map<String, String> properties) throws Exception {
        // The map is copied into a HashMap before it is added to the request.
        EVEvent reply = call(MethodConst.SET_PROPERTIES, r -> r.addObject(SysPropertiesModule.KEY_PROPERTY_LIST, new HashMap<>(properties)));
        if (reply.isMessageException()) {
            throw new IllegalStateException(reply.getErrorMessage());
        }
    }
}
