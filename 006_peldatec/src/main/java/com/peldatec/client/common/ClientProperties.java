/*
 * Keeps one lazily loaded, process-wide Properties set backed by a client.properties file and
 * mirrors its entries into the JVM system properties. Every getter and setter goes through
 * getProperties, so the file is read only on first access. A setWorkingDir call after that first
 * access no longer changes what is read, only where saveProperties writes. Changes stay in memory
 * until saveProperties stores them, and it stores nothing once setForTests(true) has been called.
 */
package com.peldatec.client.common;

import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ClientProperties {

	public static final String P_MODULE_DIR = "ModulesDirectory";
	public static final String P_SERVER_NAME = "ServerName";
	public static final String P_SERVER_ADDRESS = "ServerAddress";
	public static final String P_SERVER_PORT = "ServerPort";
	public static final String P_USERNAME = "Username";
	public static final String P_CURRENT_REGISTER = "lastRegister";
	public static final String P_CURRENT_REGISTER_NAME = "lastRegisterName";
	public static final String P_DEFAULT_COUNTRY = "defaultCountry";
	public static final String P_DEFAULT_STATE = "defaultState";
	public static final String P_LAST_QBCLASS_ID = "lastQBClassID";
	public static final String P_LAST_LG_ID = "lastLGID";
	public static final String P_HIDE_PRINT_OPTIONS = "HidePrinterOptions";
	public static final String P_USE_SYSTEM_PRINTING = "UseSystemPrinting";
	public static final String P_HIDE_SPLASH_SCREEN = "HideSplashScreen";
	public static final String P_SHOW_SECONDARY_DISPLAY = "ShowSecondaryDisplay";
	public static final String P_COUNTRY = "country";
	public static final String P_LAST_SAVED = "lastSavedLocation";
	public static final String P_SETUP_DONE = "SetupDone";
	public static final String P_ACCT_DEPOSIT_TO_ACCTID = "Acct depositToAccountID";
	public static final String P_DEF_TIME_OUT = "timeout";
	public static final String P_SHOW_INV_STATS = "ShowInventoryStats";
	public static final String P_DISPLAY_IMAGE = "DisplayQuickFindImage";

	private static final Logger LOGGER = FBLogger.getLogger(ClientProperties.class);
	private static Properties clientProperties = null;
	private static String clientPropertiesName = "client.properties";
	/**
	 * Fixed at class load from the user.dir system property; setWorkingDir replaces it with a path
	 * under the given directory.
	 */
	public static String clientPropertiesFullPathName = System.getProperty("user.dir") + File.separatorChar + clientPropertiesName;

	/**
	 * When true, saveProperties returns at once, so tests never overwrite the file on disk.
	 */
	private static boolean forTests = false;

	public static void setWorkingDir(String workingDir) {
		clientPropertiesFullPathName = workingDir + File.separatorChar + clientPropertiesName;
	}

	public static void setForTests(boolean forTests) {
		ClientProperties.forTests = forTests;
	}

	/**
	 * Runs the one-time load, then returns the shared live instance; edits made on it are seen by
	 * all callers and written by the next saveProperties.
	 */
	public static Properties getProperties() {
		loadProperties();
		return clientProperties;
	}

	/**
	 * The null check makes loading happen once. The instance is assigned before the file is read,
	 * so a missing or unreadable file leaves an empty set that is never read again.
	 */
	private static void loadProperties() {
		if (clientProperties == null) {
			clientProperties = new Properties();
			try {
				File propertyFile = new File(clientPropertiesFullPathName);
				// A missing file is not treated as an error: the set simply stays empty.
				if (propertyFile.exists()) {
					clientProperties.load(new FileInputStream(clientPropertiesFullPathName));
					// mirror the loaded entries into the system properties
					for (Map.Entry<Object, Object> entry : clientProperties.entrySet()) {
						if (entry.getValue() != null) {
							System.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
						}
					}
				}
			} catch (Exception e) {
				// Failures are only logged, so getProperties still returns a non-null, possibly
				// empty, set.
				LOGGER.log(Level.ERROR, "Unable to find and load a client.properties file.", e);
			}
		}
	}

	public static void saveProperties() {
		if (forTests) {
			return;
		}
		// If nothing was ever loaded or set there is nothing to write, and an existing file is
		// left untouched.
		if (clientProperties != null) {
			try (FileOutputStream out = new FileOutputStream(clientPropertiesFullPathName)) {
				clientProperties.store(out, "Client Data");
			} catch (Exception e) {
				LOGGER.log(Level.ERROR, "Error writing client.properties file", e);
			}
		}
	}

	/**
	 * Writes the same key to both the stored set and the system properties so the two stay in
	 * step. It returns the previous stored value, or null if the key was new. A null key or value
	 * throws NullPointerException.
	 */
	public static Object setProperty(String key, String value) {
		Object property = getProperties().setProperty(key, value);
		System.setProperty(key, value);
		return property;
	}

	public static Object setProperty(PropertyConst key, Object value) {
		// The value is stored as its toString() text, so it must not be null.
		return setProperty(key.getName(), value.toString());
	}

	public static String getProperty(String key) {
		return getProperties().getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return getProperties().getProperty(key, defaultValue);
	}

	public static String getProperty(PropertyConst key, String defaultValue) {
		return getProperty(key.getName(), defaultValue);
	}

	public static String getProperty(PropertyConst key) {
		// Falls back to the constant's own default when the key is absent from the file and from
		// later setProperty calls.
		return getProperty(key, key.getDefaultValue());
	}
}
