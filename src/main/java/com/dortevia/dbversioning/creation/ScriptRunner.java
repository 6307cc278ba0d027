/*
 * Starts the mysql client with the login in a temporary option file, streams the whole script to
 * its input, collects its error output and treats a non-zero exit code as failure. The File
 * overload only opens the file and hands the stream to the other overload.
 */
package com.dortevia.dbversioning.creation;

import com.peldatec.eve.database.DatabaseSettings;
import com.dortevia.dbversioning.CredentialsFile;
import com.dortevia.util.DbConfig;
import com.dortevia.util.FbiException;
import com.peldatec.util.FbiMessage;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Runs an SQL script (a backup made by mysqldump, or a dump streamed from another server) against a
 * database with the MySQL command-line client, which understands everything mysqldump writes
 * (delimiters, routines, triggers).
 */
public final class ScriptRunner {

    private ScriptRunner() {
    }

    public static void runScript(DatabaseSettings settings, File script) throws FbiException {
        try (InputStream in = new FileInputStream(script)) {
            runScript(settings, in);
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.GENERAL, "Unable to read " + script.getPath() + ": " + e.getMessage());
        }
    }

    /**
     * Feeds the script to the client program and waits for it to finish.
     *
     * @throws FbiException when the client cannot be started or reports an error
     */
    public static void runScript(DatabaseSettings settings, InputStream script) throws FbiException {
        // The option file lives until this try block ends, after the client has exited, and it is
        // deleted even when the run fails.
        try (CredentialsFile credentialsFile = new CredentialsFile(settings)) {
            // The directory path is joined to "mysql" with no separator added, and the password
            // reaches the client only through the option file.
            ProcessBuilder processBuilder = new ProcessBuilder(
                    DbConfig.getMysqlDirPath() + "mysql",
                    "--defaults-extra-file=" + credentialsFile.getPath(),
                    "--host=" + settings.getHost(),
                    "--protocol=tcp",
                    "--port=" + settings.getPort(),
                    "--default-character-set=utf8mb4",
                    settings.getDbName());
            // The client's normal output is thrown away; only its error stream is read.
            processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process process = processBuilder.start();
            // Closing the client's input after the transfer ends the script for the client, so it
            // can finish and exit.
            try (OutputStream toClient = process.getOutputStream()) {
                script.transferTo(toClient);
            }
            String errors;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                // The error output is read to its end before waiting, so errors holds everything
                // the client wrote there.
                errors = reader.lines().collect(Collectors.joining("\n"));
            }
            if (process.waitFor() != 0) {
                throw new FbiException(FbiMessage.GENERAL, "The script could not be run: " + errors);
            }
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.GENERAL, "The script could not be run: " + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new FbiException(FbiMessage.GENERAL, "The script was interrupted.");
        }
    }
}
