/*
 * Inserts an unauthorised integrated application under a name unique to this run, then runs the
 * controller's check of every integrated application against the engine's data source. It then
 * reads the row back and expects it to be authorised. EngineFixture.get prepares the engine first,
 * and one connection serves both the insert and the check.
 */
package com.peldatec.eve.integratedapp;

import com.peldatec.eve.Eve;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.spring.SpringFactoryEve;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * At the start, integrated applications not yet registered with the vendor are offered for
 * registration; an empty answer from the vendor's service registers them without asking.
 */
class IntegratedApplicationControllerTest {

    @Test
    void unregisteredApplicationIsRegisteredWhenTheVendorHasNothingToSay() throws Exception {
        EngineFixture.get();
        // A base-36 nanoTime suffix keeps this row apart from rows of earlier runs, since the row
        // is never deleted.
        String name = "Scale Reader " + Long.toString(System.nanoTime(), 36);
        Eve eve = SpringFactoryEve.getBean(Eve.class);
        try (Connection connection = eve.getMysqlDataSource().getConnection()) {
            // authorized starts at 0, so a true value afterwards can only have come from the
            // controller.
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO integratedapp (name, description, appKey, "
                    + "lastActivity, statusId, authorized) VALUES (?, 'Reads scales', 'scale-key', current_timestamp, 1, 0)")) {
                insert.setString(1, name);
                insert.executeUpdate();
            }

            // The vendor's service is not reachable here, which gives the empty answer.
            new IntegratedApplicationController(eve.getMysqlDataSource()).logAllIntegratedApps();

            // The row is found by its unique name. row.next must succeed before its flag is read.
            try (PreparedStatement select = connection.prepareStatement("SELECT authorized FROM integratedapp WHERE name = ?")) {
                select.setString(1, name);
                try (ResultSet row = select.executeQuery()) {
                    assertTrue(row.next());
                    assertTrue(row.getBoolean("authorized"));
                }
            }
        }
    }
}
