/*
 * Writes a "[client]" option file with the user and password to a new temp file and deletes it on
 * close. Callers use it in try-with-resources, so the file exists only while a client program
 * whose command line points at getPath() is running.
 */
package com.dortevia.dbversioning;

import com.peldatec.eve.database.DatabaseSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

/**
 * A temporary option file that gives the MySQL client programs (mysqldump, mysql) the login of a
 * database, so the password never shows on their command line. Only the owner can read it, and
 * it is deleted when closed.
 */
public class CredentialsFile implements AutoCloseable {

    private final Path path;

    public CredentialsFile(DatabaseSettings settings) throws IOException {
        path = Files.createTempFile("dbcredentials", ".cnf");
        try {
            // The permissions are set before the login is written, so on POSIX systems the content
            // never sits in a file others can read.
            Files.setPosixFilePermissions(path, EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException e) {
            // a file system without POSIX permissions (Windows) keeps the temp folder's own rights
        }
        String password = settings.getCleanPassword();
        // A null password is written as an empty quoted value, so the file always has both a user
        // and a password line.
        String content = "[client]\nuser=" + quote(settings.getUsername()) + "\npassword=" + quote(password == null ? "" : password) + "\n";
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the full path of the option file, for --defaults-extra-file
     */
    public String getPath() {
        return path.toAbsolutePath().toString();
    }

    @Override
    public void close() throws IOException {
        // deleteIfExists makes a second close, or a close after the file was removed elsewhere, do
        // nothing.
        Files.deleteIfExists(path);
    }

    private static String quote(String value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash added for each quote. Example: a"b\c becomes "a\"b\\c".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
