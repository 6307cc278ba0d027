/*
 * Runs a program as a Runnable, after setCommands and setWorkDirectory have been called. run
 * starts the program, blocks until it ends, logs a non-zero exit as a warning and a start failure
 * as an error, and throws neither out to the thread.
 */
package com.dortevia.exec;

import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.IOException;

/**
 * Runs an outside program in its own working directory and waits for it to end. Its output is
 * passed through to the server's own output. Stopping the thread that runs it (an interrupt) ends
 * the program.
 */
public class ProcessExecutor implements Runnable {

    private String[] commands;
    private File workDirectory;

    public void setCommands(String[] commands) {
        this.commands = commands;
    }

    public void setWorkDirectory(File workDirectory) {
        this.workDirectory = workDirectory;
    }

    @Override
    public void run() {
        Process process = null;
        try {
            process = new ProcessBuilder(commands).directory(workDirectory).inheritIO().start();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                FBLogger.warn(String.join(" ", commands) + " ended with exit code " + exitCode);
            }
        } catch (IOException e) {
            FBLogger.error("Unable to run " + String.join(" ", commands), e);
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
        }
    }
}
