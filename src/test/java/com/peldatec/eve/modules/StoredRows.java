/*
 * Gives tests one-statement access to the fixture's database: value reads a single cell, insert
 * returns the generated key and execute returns the count of changed rows. All three bind
 * positional parameters in order and open a new connection per call, closed before returning, from
 * one data source built on first use and kept for the rest of the run.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.database.MySqlConnectionBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

/**
 * Reads and writes rows of the fixture's company database directly, to check what a job stored
 * and to set up rows that belong to other areas.
 */
final class StoredRows {

    /**
     * Built once by dataSource and reused; being static, it outlives a single test class within
     * the JVM.
     */
    private static DataSource dataSource;

    private StoredRows() {
    }

    /** The first column of the first row, or null when there is none. */
    static Object value(String sql, Object... params) throws Exception {
        try (Connection connection = dataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rows = statement.executeQuery()) {
            // Only the first column of the first row is read; any further rows are ignored.
            return rows.next() ? rows.getObject(1) : null;
        }
    }

    /** Runs an insert and gives the generated key. */
    static int insert(String sql, Object... params) throws Exception {
        try (Connection connection = dataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                // The first generated key is returned as an int.
                return keys.getInt(1);
            }
        }
    }

    /** Runs an update or delete and gives the count of rows it changed. */
    static int execute(String sql, Object... params) throws Exception {
        try (Connection connection = dataSource().getConnection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * Synchronized so that concurrent first calls build a single data source.
     */
    private static synchronized DataSource dataSource() {
        if (dataSource == null) {
            dataSource = MySqlConnectionBuilder.createDataSource(EngineFixture.get().getDatabaseSettings());
        }
        return dataSource;
    }
}
