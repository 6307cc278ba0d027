/*
 * Starts and stops the web client through Eve's static calls, with a shell script written into the
 * installation's webclient/bin folder. The script writes its working folder and process id to
 * files, then waits, so the test can check where it ran and whether the process lives. The finally
 * block resets the setting, stops the client again and deletes what the test created.
 */
package com.peldatec.eve.webclient;

import com.peldatec.eve.Eve;
import com.peldatec.util.ServerProperties;
import com.dortevia.util.PropertyConst;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The separate web client: the server runs the start script of the installation's webclient/bin
 * folder (linux_start.sh here) in that folder when the settings ask for it, and ends it on stop.
 * The script made here records where it runs and its process id, then waits.
 */
class WebClientServerTest {

    @Test
    void startRunsTheWebClientScriptOnlyWhenTheSettingsAskAndStopEndsIt() throws Exception {
        Path bin = Path.of(WebClientServer.WEB_CLIENT_PATH);
        Path webclient = bin.getParent();
        // Records whether the webclient folder existed, so cleanup removes the whole folder only
        // when this test made it, and otherwise only bin.
        boolean madeHere = !Files.exists(webclient);
        Files.createDirectories(bin);
        Path script = bin.resolve("linux_start.sh");
        Path started = bin.resolve("started.txt");
        Path pid = bin.resolve("pid.txt");
        // exec replaces the shell with sleep under the same process id, so the id written to
        // pid.txt is the process that stopping must end.
        Files.writeString(script, "#!/bin/sh\npwd > started.txt\necho $$ > pid.txt\nexec sleep 300\n");
        // Without the execute bit the script could not be started.
        assertTrue(script.toFile().setExecutable(true));
        try {
            ServerProperties.setProperty(PropertyConst.START_WEB_CLIENT, false);
            Eve.startWebClient();
            assertFalse(WebClientServer.getInstance().isStarted());

            ServerProperties.setProperty(PropertyConst.START_WEB_CLIENT, true);
            Eve.startWebClient();
            assertTrue(WebClientServer.getInstance().isStarted());
            // Polls up to 100 × 100 ms for a non-empty pid file, since the script runs
            // asynchronously after startWebClient returns.
            for (int i = 0; i < 100 && !(Files.exists(pid) && Files.size(pid) > 0); i++) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
            // The canonical path is compared because pwd prints an absolute path while bin may be
            // relative.
            assertEquals(bin.toFile().getCanonicalPath(), Files.readString(started).trim());
            ProcessHandle process = ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).orElseThrow();
            assertTrue(process.isAlive());

            Eve.stopWebClient();
            assertFalse(WebClientServer.getInstance().isStarted());
            // Waits at most 10 seconds for the process to end; a TimeoutException fails the test
            // if it is still running.
            process.onExit().get(10, TimeUnit.SECONDS);
            assertFalse(process.isAlive());
        } finally {
            ServerProperties.removeProperty(PropertyConst.START_WEB_CLIENT);
            // Stops again in case an assertion failed before the stop above, so no sleeping
            // process is left behind.
            Eve.stopWebClient();
            try (Stream<Path> files = Files.walk(madeHere ? webclient : bin)) {
                // Reverse order puts children before their parents, so each folder is empty when
                // File.delete reaches it.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
