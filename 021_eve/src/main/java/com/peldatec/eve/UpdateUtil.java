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

/**
 * The class provides methods to check if Fishbowl server has updates, and to download them.
 */
public final class UpdateUtil {
	
	/**
	 * The Logger for this class.
	 */
	private final static Logger LOGGER = FBLogger.getLogger(UpdateUtil.class);
	
	/**
	 * Flags whether we are downloading updates.
	 */
	private static boolean downloadingUpdates = false;
	
	/**
	 * The class initialization method.
	 */
	private UpdateUtil() {
	}
	
	/**
	 * Returns the update information object. The method checks for Fishbowl available updates.
	 * 
	 * @return The object, containing information about the server version.
	 */
	public static UpdateInfo checkForUpdates() {
		UpdateInfo updateInfo = null;
		// Without network access this returns null and leaves the update-available flag unchanged.
		if (Util.isNetworkActive()) {
			Keys keys = Keys.getServerInstance();
			updateInfo = (new Versioning()).checkUpdates(keys);
			Eve.setServerUpdateAvailable(updateInfo.isUpdateNeeded());
		}
		return updateInfo;
	}
	
	/**
	 * Downloads files to Fishbowl Eve server.
	 * 
	 * @return true if files were downloaded. False otherwise.
	 */
	public static boolean downloadUpdateFiles() {
		return downloadUpdate(true);
	}
	
	/**
	 * Downloads updates to Fishbowl Eve server. Reports true if downloading was completed. Note that the updates are not
	 * installed.
	 * 
	 * @return true if downloading was completed. False otherwise.
	 */
	public static boolean downloadUpdates() {
		return downloadUpdate(false);
	}
	
	/**
	 * Downloads updates to Fishbowl Eve server.
	 * 
	 * @param returnFilesDownloaded Flags whether we are interested on downloading of some file (or files) only, or we need
	 *            successful downloading of all files
	 * @return If returnFilesDownloaded is true, the resulting flag indicates whether some file or files were
	 *         downloaded.<br>
	 *         Otherwise, the result flag indicates whether all files were downloaded.
	 */
	private static boolean downloadUpdate(boolean returnFilesDownloaded) {
		// The flag is a plain static boolean, so two threads can both see false and start
		// concurrent downloads.
		if (downloadingUpdates) {
			if (returnFilesDownloaded) {
				// Some other thread is now downloading some file, but files were not yet downloaded; we report
				// false.
				return false;
			}
			// Another download is already in progress; report it as successful.
			return true;
		}
		downloadingUpdates = true;
		Keys keys = Keys.getServerInstance();
		Versioning versioning = new Versioning();
		// The available version list comes from this check, so it must run before the worker is
		// built.
		versioning.checkUpdates(keys);
		DownloadWorker downloadWorker = new DownloadWorker(null, versioning.getAvailableVersionList(), keys.getLicenseKey());
		downloadWorker.execute();
		boolean success = false;
		try {
			// Blocks until the worker finishes; an interruption or failure is logged and counts as
			// unsuccessful.
			success = downloadWorker.get();
		} catch (InterruptedException | ExecutionException e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
		} finally {
			// The flag is cleared in finally so a failed download does not block later attempts.
			downloadingUpdates = false;
		}
		if (returnFilesDownloaded) {
			// This mode reports whether any file arrived, whatever the overall result, and never
			// sets the downloaded flag.
			return downloadWorker.isDownloadedFiles();
		}
		if (success) {
			Eve.setServerUpdateDownloaded(true);
		}
		return success;
	}
}
