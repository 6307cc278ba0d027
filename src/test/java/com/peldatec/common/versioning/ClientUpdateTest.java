/*
 * Drives a client update end to end against the running server. It plants a jar with unique
 * content in the client's lib folder and asks the server for its update list, which must name that
 * jar. It then runs ClientUpdate on the Swing event thread and waits for the progress window's OK
 * button to enable. After the window is closed, the jar's bytes must be in the update folder and
 * its canonical path in FileList.txt. The jar and the update folder are removed afterwards
 * whatever the outcome.
 */
package com.peldatec.common.versioning;

import com.peldatec.client.common.ClientSession;
import com.peldatec.client.common.EVEManagerImpl;
import com.peldatec.eve.WindowDriver;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.KeyConst;

import java.awt.Dialog;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client's update from the server: the list of the server's client files, the files the
 * client lacks (and the updater, always) downloaded into the update folder with the list of files
 * to keep. Its progress window needs a display.
 */
class ClientUpdateTest {

    @Test
    void theFilesTheClientLacksAreFetchedIntoTheUpdateFolder() throws Exception {
        // Skips the test when no display is available, before anything is created on disk.
        WindowDriver.assumeDisplay();
        File lib = new File(ClientUpdate.ROOT_DIR, "lib");
        lib.mkdirs();
        new File(ClientUpdate.ROOT_DIR, "plugins").mkdirs();
        // createTempFile puts a random part between prefix and suffix, so the list check below can
        // match on this exact file name.
        Path updater = Files.createTempFile(lib.toPath(), "fb-updater-x", ".jar");
        // nanoTime makes the content differ per run, so the byte comparison cannot pass on a file
        // left by an earlier run.
        byte[] content = ("updater " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        Files.write(updater, content);
        EVEManagerImpl manager = ClientSession.open();
        try {
            // the list request as the client sends it when the server asks it to update
            EVEvent request = new EVEventImpl(manager.getSourceLocation("moduleCommander", "requestUpdateList"),
                    manager.getDestLocation("moduleCommander", "requestUpdateList"), MesgConst.MSG_COMMAND, MesgConst.NORMAL);
            request.add(KeyConst.CLIENT_TYPE, "Fishbowl Client");
            assertTrue(manager.send(request));
            // waitForReply blocks for the reply named requestUpdateList; the list it carries holds
            // paths of the server's client files.
            List<String> files = manager.waitForReply("requestUpdateList").getList("requestUpdateList", String.class);
            // Matched on the end of each path, so only the file name has to agree.
            assertTrue(files.stream().anyMatch(path -> path.endsWith(updater.getFileName().toString())));

            ClientUpdate update = new ClientUpdate(null, manager, files, "Fishbowl Client");
            // The update runs on the event thread through later, which leaves this thread free to
            // find the dialog and poll its button.
            WindowDriver.later(update::update);
            Dialog window = WindowDriver.waitForDialog("Fishbowl Client Update");
            JButton ok = WindowDriver.find(window, "btnOk");
            // The test takes an enabled OK as the end of the update; polling every 100 ms for at
            // most 60 seconds bounds the wait, and the assertion below fails if it never enables.
            long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60);
            while (!ok.isEnabled() && System.currentTimeMillis() < end) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
            assertTrue(ok.isEnabled());
            // OK restarts the client; closing the window leaves the prepared update in place
            WindowDriver.later(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));

            // The fetched copy keeps the lib subfolder and file name under TEMP_UPDATE_DIR.
            File fetched = new File(ClientUpdate.TEMP_UPDATE_DIR, "lib" + File.separator + updater.getFileName());
            assertArrayEquals(content, Files.readAllBytes(fetched.toPath()));
            String keep = Files.readString(new File(ClientUpdate.TEMP_UPDATE_DIR, "FileList.txt").toPath());
            // The canonical path is compared, so relative parts or links in ROOT_DIR still give
            // the same entry.
            assertTrue(keep.contains(updater.toFile().getCanonicalPath()));
        } finally {
            // Disconnects first, then removes the planted jar and the whole update folder so the
            // next run starts without them.
            manager.disconnect();
            Files.delete(updater);
            FileUtils.deleteDirectory(new File(ClientUpdate.TEMP_UPDATE_DIR));
        }
    }
}
