package com.peldatec.eve;

import com.peldatec.client.common.Keys;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.util.DownloadWorker;
import com.dortevia.util.UpdateInfo;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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

	/**
	 * Downloads the patch that the patch check named into the patch folder, as &lt;patch&gt;.zip. The patch is
	 * applied when the server starts next. A patch already in the folder is not downloaded again.
	 * 
	 * @param patch The patch name that the patch check returned.
	 * @return true if the patch file was downloaded. False otherwise.
	 */
	public static boolean downloadPatch(String patch) {
		if (Util.isEmpty(patch)) {
			return false;
		}
		// Only the last part of the name is used, so the file stays inside the patch folder.
		String name = new File(patch.trim()).getName();
		if (name.isEmpty()) {
			return false;
		}
		File patchFolder = new File(Util.PATCH_DIR);
		if (!patchFolder.isDirectory() && !patchFolder.mkdirs()) {
			LOGGER.error("Unable to create the folder " + patchFolder.getAbsolutePath());
			return false;
		}
		File patchFile = new File(patchFolder, name.toLowerCase().endsWith(".zip") ? name : name + ".zip");
		if (patchFile.isFile()) {
			return false;
		}
		String licenseKey = Keys.getServerInstance().getLicenseKey();
		String address = URLConst.FB_PATCH_DOWNLOAD.getUrl();
		HttpURLConnection connection = null;
		// Written beside the final file first, so an interrupted download leaves no zip that would be
		// applied as a complete patch.
		File partFile = new File(patchFolder, patchFile.getName() + ".part");
		try {
			address += (address.contains("?") ? "&" : "?") + "patch=" + URLEncoder.encode(patch.trim(), StandardCharsets.UTF_8)
					+ "&lkey=" + URLEncoder.encode(licenseKey == null ? "" : licenseKey, StandardCharsets.UTF_8);
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(15 * 1000);
			connection.setReadTimeout(60 * 1000);
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				LOGGER.error("The download of patch " + patch + " failed: HTTP " + responseCode);
				return false;
			}
			try (InputStream in = connection.getInputStream()) {
				Files.copy(in, partFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(partFile.toPath(), patchFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LOGGER.log(Level.ERROR, "Unable to download patch " + patch, e);
			partFile.delete();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		LOGGER.info("Downloaded patch " + patch + " to " + patchFile.getAbsolutePath());
		Eve.setServerHasPatches(true);
		return true;
	}
}
