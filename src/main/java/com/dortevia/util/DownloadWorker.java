/*
 * Downloads, on a SwingWorker background thread, the newest version named in a download-server
 * list into the updates folder as a zip, and parses that list for its version, force mark and
 * message line. doInBackground takes the version from getLatestVersion and stops early when there
 * is none or its zip is already present. Otherwise it sends the version and licence key as query
 * parameters and streams the reply into a ".part" file, which is renamed to the final zip only
 * after the copy has finished. openStream adds a progress monitor when a parent component was
 * given.
 */
package com.dortevia.util;

import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.util.logging.FBLogger;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingWorker;

/**
 * Downloads the latest version on the download server's list into the updates folder, as
 * updates-&lt;version&gt;.zip, in the background. The server offers to apply the files found there
 * when it restarts.
 * <p>
 * The list is the one the download server sends: the versions, newest first, optionally preceded
 * by one "message=..." line; the newest version may be marked "force-" when it must be installed.
 * The result is true when the latest version's file is in the updates folder at the end.
 */
public class DownloadWorker extends SwingWorker<Boolean, Void> {

    /**
     * Checked only on the list's first element; a message line anywhere else is taken for a
     * version.
     */
    private static final String MESSAGE_PREFIX = "message=";
    /**
     * Checked on the latest line before trimming, and stripped from it by getLatestVersion.
     */
    private static final String FORCE_PREFIX = "force-";
    /**
     * Both timeouts are in milliseconds: 15 s to connect, and 60 s for any single read to block,
     * not for the whole download.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;

    private final Component parent;
    private final List<String> availableVersionList;
    private final String licenseKey;
    /**
     * Set only after the final move, so it stays false when the zip was already present; it is
     * written on the worker thread and read from others, hence volatile.
     */
    private volatile boolean downloadedFiles;

    /**
     * @param parent the window part over which the download's progress is shown; null shows none
     * @param availableVersionList the download server's version list
     * @param licenseKey the server's licence key, which the download server asks for
     */
    public DownloadWorker(Component parent, List<String> availableVersionList, String licenseKey) {
        this.parent = parent;
        this.availableVersionList = availableVersionList;
        this.licenseKey = licenseKey;
    }

    /**
     * Whether this worker has written a file into the updates folder.
     */
    public boolean isDownloadedFiles() {
        return downloadedFiles;
    }

    @Override
    protected Boolean doInBackground() throws IOException {
        String version = getLatestVersion(availableVersionList);
        // An empty version (no list, only a message line, or a null entry) ends with false before
        // any folder or network access.
        if (version.isEmpty()) {
            return false;
        }

        File updatesFolder = new File(Util.UPDATES_DIR);
        // mkdirs runs only when no directory exists; if it fails, for example because a plain file
        // holds that path, the IOException reaches callers of get() as an ExecutionException.
        if (!updatesFolder.isDirectory() && !updatesFolder.mkdirs()) {
            throw new IOException("Unable to create the folder " + updatesFolder.getAbsolutePath());
        }
        File updateFile = new File(updatesFolder, "updates-" + version + ".zip");
        // An existing zip of that version counts as success without a request; leftover ".part"
        // files are not looked at here.
        if (updateFile.isFile()) {
            // downloaded before
            return true;
        }

        String address = URLConst.FB_UPDATE_FISHBOWL.getUrl();
        // The parameters are appended with "&" when the address already has a query, e.g.
        // "...?a=1" becomes "...?a=1&version=2.5&lkey=...". A null key is sent as an empty value.
        address += (address.contains("?") ? "&" : "?")
                + "version=" + URLEncoder.encode(version, StandardCharsets.UTF_8)
                + "&lkey=" + URLEncoder.encode(licenseKey == null ? "" : licenseKey, StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("GET");
        try {
            // getResponseCode sends the request; any status other than 200 logs and returns false
            // with nothing written.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                FBLogger.error("The download of version " + version + " failed: HTTP " + responseCode);
                return false;
            }

            // Written beside the final file first, so an interrupted download leaves no zip that
            // would be taken for a complete update.
            File partFile = new File(updatesFolder, updateFile.getName() + ".part");
            try (InputStream in = openStream(connection, version)) {
                // REPLACE_EXISTING overwrites a ".part" file left by an earlier failed run.
                Files.copy(in, partFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // The partial file is removed before the failure is rethrown, so get() reports it
                // and no fragment stays behind.
                Files.deleteIfExists(partFile.toPath());
                throw e;
            }
            // The zip name appears only once the copy is complete, and this is the only path that
            // sets downloadedFiles.
            Files.move(partFile.toPath(), updateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            downloadedFiles = true;
            FBLogger.info("Downloaded version " + version + " to " + updateFile.getAbsolutePath());
            return true;
        } finally {
            // Runs on every path, including the early return on a bad status and a rethrown copy
            // failure.
            connection.disconnect();
        }
    }

    /**
     * Without a parent the raw stream is returned. With one, ProgressMonitorInputStream shows a
     * dialog over it when the read takes a while. Its maximum is set from the content length only
     * when that length is known and fits in an int: -1 (unknown) or a 3 GB body keeps the maximum
     * the monitor set when it was built.
     */
    private InputStream openStream(HttpURLConnection connection, String version) throws IOException {
        InputStream in = connection.getInputStream();
        if (parent == null) {
            return in;
        }
        ProgressMonitorInputStream monitored =
                new ProgressMonitorInputStream(parent, "Downloading version " + version, in);
        long length = connection.getContentLengthLong();
        if (length > 0 && length <= Integer.MAX_VALUE) {
            monitored.getProgressMonitor().setMaximum((int) length);
        }
        return monitored;
    }

    /**
     * The newest version on the download server's list, without its "force-" mark; empty when the
     * list names none.
     */
    static String getLatestVersion(List<String> versionList) {
        // Example: ["message=Hi", "force-2.5.1 ", "2.5.0"] gives the line "force-2.5.1 ", which
        // becomes "2.5.1" once the mark is removed and the text trimmed.
        String line = getLatestLine(versionList);
        if (line.startsWith(FORCE_PREFIX)) {
            line = line.substring(FORCE_PREFIX.length());
        }
        return line.trim();
    }

    /**
     * Whether the newest version on the list is marked as one that must be installed.
     */
    static boolean isForced(List<String> versionList) {
        // Uses the same line as getLatestVersion, so a leading message line is skipped; an empty
        // or missing list gives false.
        return getLatestLine(versionList).startsWith(FORCE_PREFIX);
    }

    /**
     * The "message=..." line's text; empty when the list has none.
     */
    static String getServerMessage(List<String> versionList) {
        // A null or empty list, or a first element without the prefix, gives "". Otherwise the
        // text after "message=" is returned trimmed.
        if (Util.isEmpty(versionList) || !versionList.get(0).startsWith(MESSAGE_PREFIX)) {
            return "";
        }
        return versionList.get(0).substring(MESSAGE_PREFIX.length()).trim();
    }

    private static String getLatestLine(List<String> versionList) {
        if (Util.isEmpty(versionList)) {
            return "";
        }
        // The latest version sits at index 1 when a message line comes first, otherwise at 0. A
        // list holding only a message line, or a null entry at that index, gives "".
        int index = versionList.get(0).startsWith(MESSAGE_PREFIX) ? 1 : 0;
        if (versionList.size() <= index || versionList.get(index) == null) {
            return "";
        }
        return versionList.get(index);
    }
}
