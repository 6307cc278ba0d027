/*
 * Static helpers that check for and download server updates. checkForUpdates queries Versioning
 * only when the network is up, records on Eve whether an update is needed, and returns null when
 * offline. Both download entry points share downloadUpdate, which rechecks versions, runs a
 * DownloadWorker and blocks until it returns; a static flag stops a second call from starting
 * while one runs.
 */
package com.peldatec.eve;

import com.peldatec.client.common.Keys;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.util.Util;
import com.dortevia.util.DownloadWorker;
import com.dortevia.util.UpdateInfo;
import com.dortevia.util.logging.FBLogger;

import java.util.concurrent.ExecutionException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class UtilUpdate {

    private static final Logger LOGGER = FBLogger.getLogger(UtilUpdate.class);

    private static boolean downloadingUpdates = false;

    private UtilUpdate() {
    }

    public static UpdateInfo checkForUpdates() {
        UpdateInfo updateInfo = null;
        if (Util.isNetworkActive()) {
            final Keys key = Keys.getServerInstance();
            updateInfo = new Versioning().checkUpdates(key);
            Eve.setServerUpdateAvailable(updateInfo.isUpdateNeeded());
        }
        return updateInfo;
    }

    public static boolean downloadUpdateFiles() {
        return downloadUpdate(true);
    }

    public static boolean downloadUpdates() {
        return downloadUpdate(false);
    }

    /**
     * returnFilesDownloaded selects what is reported. While a download is already running, the
     * call returns false in that mode and true otherwise. After a run, that mode returns
     * isDownloadedFiles; the other returns the worker result, and on success also marks the update
     * downloaded on Eve.
     */
    private static boolean downloadUpdate(boolean returnFilesDownloaded) {
        if (downloadingUpdates) {
            if (returnFilesDownloaded) {
                return false;
            } else {
                return true;
            }
        }

        downloadingUpdates = true;
        final Keys key = Keys.getServerInstance();
        Versioning versioning = new Versioning();
        versioning.checkUpdates(key);
        DownloadWorker downloadWorker = new DownloadWorker(null, versioning.getAvailableVersionList(), key.getLicenseKey());
        downloadWorker.execute();
        boolean success = false;
        try {
            success = downloadWorker.get();
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        } finally {
            // Cleared in finally so an interrupted or failed worker does not leave later calls
            // blocked.
            downloadingUpdates = false;
        }

        if (returnFilesDownloaded) {
            return downloadWorker.isDownloadedFiles();
        }

        if (success) {
            Eve.setServerUpdateDownloaded(true);
        }
        return success;
    }
}
