package com.peldatec.client.common;

import com.peldatec.util.Util;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Process-wide cache of file revisions, stored as a properties file under
 * ../../Dropbox/<key>/dropbox.properties relative to user.dir.
 */
public class DropboxCache {
	private static final Logger LOGGER = FBLogger.getLogger(DropboxCache.class);

	/**
	 * Static, so the path from the first instance built is the one save() writes to.
	 */
	private static String path;
	private static DropboxCache cache;

	private Properties properties;

	/**
	 * Loads the cache from the properties file for the given key
	 */
	private DropboxCache(final String keyName) {
		buildPath(keyName);
		properties = new Properties();
		try {
			final File file = new File(DropboxCache.path);
			if (file.exists()) {
				properties.load(new FileInputStream(file));
			}
		} catch (final IOException e) {
			LOGGER.log(Level.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Gets the instance of the cache
	 */
	public static DropboxCache getInstance(final String keyName) {
		// Only the first keyName counts. Later calls with a different key still get the original
		// cache until reset() clears it.
		if (cache == null) {
			cache = new DropboxCache(keyName);
		}
		return cache;
	}

	private void buildPath(final String keyName) {
		// For example, with user.dir /a/b/c and key k, this gives
		// /a/b/c/../../Dropbox/k/dropbox.properties.
		path = new StringBuilder().append(System.getProperty("user.dir")).append(File.separator).append("..")
				.append(File.separator).append("..").append(File.separator).append("Dropbox").append(File.separator)
				.append(keyName).append(File.separator).append("dropbox.properties").toString();
	}

	/**
	 * Stores the revisions in the cache
	 */
	public static void save() {
		if (cache != null) {
			try {
				final File file = new File(path);
				// Creates any missing parent folders before writing, since the Dropbox/<key>
				// folder may not exist on first save.
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					cache.properties.store(out, "Dropbox cache");
				}
			} catch (final IOException e) {
				LOGGER.log(Level.ERROR, e.getMessage(), e);
			}
		}
	}

	/**
	 * Sets the value in the cache
	 */
	public void setValue(final String filePath, final String rev) {
		properties.put(filePath, rev);
	}

	/**
	 * Removes a value from the cache
	 */
	public void removeValue(final String filePath) {
		properties.remove(filePath);
	}

	/**
	 * Retrieves a value from the cache
	 */
	public String getValue(final String filePath) {
		// A missing entry comes back as an empty string, never null.
		final Object value = properties.get(filePath);
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	/**
	 * Sets the downloaded flag on a file
	 */
	public void setDownloadedFile(final String filePath, final String rev) {
		// Download markers live in the same map under the key "downloaded" followed by the path,
		// next to the plain revision entries.
		setValue("downloaded" + filePath, rev);
	}

	/**
	 * Checks if the file was downloaded or not
	 */
	public boolean isFileNew(final String filePath, final String rev) {
		final String downloadedRev = getValue("downloaded" + filePath);
		// A file counts as new when it has never been recorded, or when the recorded revision
		// differs from the one given.
		return Util.isEmpty(downloadedRev) || !downloadedRev.equals(rev);
	}

	/**
	 * Resets the caches (used for unit tests)
	 */
	public static void reset() {
		cache = null;
	}
}
