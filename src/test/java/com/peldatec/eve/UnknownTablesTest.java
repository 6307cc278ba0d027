/*
 * Checks that the server's unknown-table report names a table and a view made only for this test,
 * and names none of the tables the new-database schema script creates. A root-logger appender
 * keeps the report's messages in memory while the table and view exist. Finally blocks drop both
 * objects and remove the appender, so later tests see neither. The captured lines are then checked
 * against the table names read from /db/schema.sql.
 */
package com.peldatec.eve;

import com.peldatec.eve.database.MySqlConnectionBuilder;
import com.peldatec.eve.spring.SpringFactoryEve;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * At the end of the start the server logs the tables and views of the company database that are
 * not its own (added by the company); its own tables, also those only SQL uses and the tables of
 * entity collections, are not listed.
 */
class UnknownTablesTest {

    @Test
    void onlyTablesAndViewsTheProgramDoesNotOwnAreLogged() throws Exception {
        EngineFixture fixture = EngineFixture.get();
        // The nanoTime suffix keeps the name unique between runs, so a table left behind by an
        // aborted run cannot make CREATE TABLE fail.
        String table = "zz_custom_" + System.nanoTime();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        StringWriter log = new StringWriter();
        // The pattern "%m%n" writes only the message and a newline, so each captured line starts
        // with the report prefix that the filter below looks for.
        WriterAppender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(),
                null, log, "unknown-tables", false, true);
        appender.start();
        configuration.getRootLogger().addAppender(appender, null, null);
        // The loggers only pick up the changed configuration after updateLoggers, so without this
        // call the report would not reach the appender.
        context.updateLoggers();
        try (Connection connection = MySqlConnectionBuilder.createDataSource(fixture.getDatabaseSettings()).getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE " + table + " (id INT)");
            statement.execute("CREATE VIEW " + table + "_view AS SELECT id FROM " + table);
            try {
                SpringFactoryEve.getBean(Eve.class).showUnknownTables();
            } finally {
                // The view goes first because it selects from the table.
                statement.execute("DROP VIEW " + table + "_view");
                statement.execute("DROP TABLE " + table);
            }
        } finally {
            configuration.getRootLogger().removeAppender("unknown-tables");
            context.updateLoggers();
            appender.stop();
        }
        List<String> reported = log.toString().lines()
                .filter(line -> line.startsWith("Unknown table: ") || line.startsWith("Custom view: "))
                .collect(Collectors.toList());
        assertTrue(reported.containsAll(List.of("Unknown table: " + table, "Custom view: " + table + "_view")), reported::toString);
        // none of the tables the new-database path creates
        Set<String> ownTables;
        try (InputStream schema = getClass().getResourceAsStream("/db/schema.sql")) {
            // Takes the third space-separated word of each line that starts with "create table ",
            // e.g. "create table part (" gives "part". This only finds lowercase statements that
            // begin a line.
            ownTables = new String(schema.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .filter(line -> line.startsWith("create table "))
                    .map(line -> line.split(" ")[2])
                    .collect(Collectors.toSet());
        }
        // Keeps only the name after ": ", e.g. "Unknown table: zz_custom_42" gives "zz_custom_42".
        // No reported name may be one the schema script creates.
        assertTrue(reported.stream().map(line -> line.substring(line.indexOf(": ") + 2)).noneMatch(ownTables::contains), reported::toString);
    }
}
