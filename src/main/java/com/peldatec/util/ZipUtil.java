/*
 * Creates a zip archive from a list of paths. Each entry is named relative to the parent of the
 * path it came from, so a directory keeps its own name as the top folder in the archive. pack
 * keeps one ZipOutputStream open for the whole run, and addEntry writes one entry for each file or
 * directory it is given.
 */
package com.peldatec.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes zip files.
 */
public final class ZipUtil {

    private ZipUtil() {
    }

    /**
     * Packs the files and directories into a new zip file. A file is stored under its own name, a
     * directory with everything below it under the directory's name, e.g. logs/server.log.
     * Missing paths are skipped.
     */
    public static void pack(List<Path> paths, Path zipFile) throws IOException {
        try (OutputStream fileOut = Files.newOutputStream(zipFile);
             ZipOutputStream zip = new ZipOutputStream(fileOut)) {
            for (Path path : paths) {
                if (!Files.exists(path)) {
                    continue;
                }
                // The base is the parent of the given path, so relativizing keeps the path's own
                // name as the first name part. A root path has no parent, and base is then null.
                Path base = path.toAbsolutePath().getParent();
                if (Files.isDirectory(path)) {
                    try (Stream<Path> walk = Files.walk(path)) {
                        // Files.walk yields the directory itself first and then everything below
                        // it, so each folder gets its entry before its contents.
                        for (Path entry : (Iterable<Path>) walk::iterator) {
                            addEntry(zip, base, entry);
                        }
                    }
                }
                else {
                    addEntry(zip, base, path);
                }
            }
        }
    }

    private static void addEntry(ZipOutputStream zip, Path base, Path path) throws IOException {
        Path absolute = path.toAbsolutePath();
        // With no base, only the file name is used. Backslashes become forward slashes because zip
        // entry names use "/" as the separator.
        String name = (base == null ? absolute.getFileName() : base.relativize(absolute)).toString().replace('\\', '/');
        if (Files.isDirectory(path)) {
            // A trailing slash marks a directory entry in the zip format; such an entry carries no
            // data.
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(path, zip);
        zip.closeEntry();
    }
}
