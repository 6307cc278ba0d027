/*
 * At start-up, unpacks each zip in the patch folder over the working directory, then deletes it. A
 * patch that fails is logged and kept, and the remaining patches still run. Entries are resolved
 * against the normalized working directory, and any entry that would land outside it aborts that
 * patch.
 */
package com.peldatec.app;

import com.peldatec.util.Util;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Applies the patches downloaded before the server starts: each zip file in the patch folder is
 * unpacked over the working directory and then removed.
 */
public final class AppLoader {

    private AppLoader() {
    }

    /**
     * @param args the program's arguments (not used)
     */
    public static void handleSecurityUpdateFile(String[] args) {
        // listFiles gives null when the folder is missing or unreadable. Its order is unspecified,
        // so when two patches write the same file, which one wins is not fixed.
        File[] patches = new File(Util.PATCH_DIR).listFiles((dir, name) -> name.toLowerCase().endsWith(".zip"));
        if (patches == null) {
            return;
        }
        // The target is made absolute and normalized so that startsWith compares it with the
        // normalized entry paths in the same form.
        Path target = new File(System.getProperty("user.dir")).toPath().toAbsolutePath().normalize();
        for (File patch : patches) {
            try {
                unzip(patch, target);
                // Deletion comes only after a full unpack, so a failed patch stays for the next
                // start. Files it had already written remain in place.
                Files.delete(patch.toPath());
                FBLogger.info("Applied patch " + patch.getName());
            } catch (IOException e) {
                FBLogger.error("Unable to apply patch " + patch.getName(), e);
            }
        }
    }

    private static void unzip(File zip, Path target) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path file = target.resolve(entry.getName()).normalize();
                // A patch may only write inside the working directory.
                if (!file.startsWith(target)) {
                    throw new IOException("Patch entry outside the server folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                    continue;
                }
                // Parent folders are created because a zip need not list directory entries before
                // its files.
                Files.createDirectories(file.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    // Existing files are overwritten.
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
