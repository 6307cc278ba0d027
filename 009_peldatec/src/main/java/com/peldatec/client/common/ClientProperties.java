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

/**
 * This is the a client settings system. It will store all client properties.
 */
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
	/** The string to save the last LG ID to **/
	public static final String P_LAST_LG_ID = "lastLGID";;
	/** Parameter to allow hiding the print options dialog */
	public static final String P_HIDE_PRINT_OPTIONS = "HidePrinterOptions";
	/** Parameter for use system printing from a JPrintPreview component */
	public static final String P_USE_SYSTEM_PRINTING = "UseSystemPrinting";
	/** Parameter for hiding the splash screen at startup */
	public static final String P_HIDE_SPLASH_SCREEN = "HideSplashScreen";
	/** Parameter to show the secondary display component */
	public static final String P_SHOW_SECONDARY_DISPLAY = "ShowSecondaryDisplay";
	/** The name of the system property to set the country property to */
	public static final String P_COUNTRY = "country";
	/** Last Country saved in the loaction frame. **/
	public static final String P_LAST_SAVED = "lastSavedLocation";
	public static final String P_SETUP_DONE = "SetupDone";
	/** Depoist to account id */
	public static final String P_ACCT_DEPOSIT_TO_ACCTID = "Acct depositToAccountID";
	/** The client property used to define the connection timeout */
	public static final String P_DEF_TIME_OUT = "timeout";
	public static final String P_SHOW_INV_STATS = "ShowInventoryStats";
	public static final String P_DISPLAY_IMAGE = "DisplayQuickFindImage";

	private static final Logger LOGGER = FBLogger.getLogger(ClientProperties.class);

	/**
	 * Loaded lazily on first access and then kept for the life of the process; nothing here ever
	 * resets it to null.
	 */
	private static Properties clientProperties = null;
	private static String clientPropertiesName = "client.properties";
	/**
	 * The name and path for the client properties file. By default uses user.dir as the path. If this changes, it should
	 * be changed prior to instantiating any class which utilizes this class.
	 */
	public static String clientPropertiesFullPathName = System.getProperty("user.dir") + File.separatorChar
			+ clientPropertiesName;

	/** Whether properties are being written to a file or not. **/
	private static boolean forTests = false;

	/**
	 * Method to set the client property file name to include the applications working directory. If it is not set it
	 * will be set where the client property file name defaults, which is user.dir.
	 */
	public static void setWorkingDir(final String workingDir) {
		// Only changes the path and never reloads, so this has to run before the first
		// getProperties call or the file at the old path stays loaded.
		clientPropertiesFullPathName = workingDir + File.separatorChar + clientPropertiesName;
	}

	/**
	 * Turn on or off writing properties to a file during unit tests.
	 * 
	 * @param forTests
	 */
	public static void setForTests(final boolean forTests) {
		ClientProperties.forTests = forTests;
	}

	/**
	 * Gets the client properties.
	 */
	public static Properties getProperties() {
		loadProperties();
		return clientProperties;
	}

	/**
	 * Loads the client properties from the clientPropertiesFullPathName file.
	 */
	private static void loadProperties() {
		// Nothing is synchronized, so two threads making the first call at the same time could
		// each create and load their own Properties object.
		if (clientProperties == null) {
			clientProperties = new Properties();
			try {
				final File propertyFile = new File(clientPropertiesFullPathName);
				if (propertyFile.exists()) {
					// This stream is never closed. A file that is missing or unreadable leaves an
					// empty Properties object, and it is never loaded again.
					clientProperties.load(new FileInputStream(clientPropertiesFullPathName));

					// Every stored key is copied into the JVM system properties, so code that
					// reads System.getProperty sees client settings from startup on.
					for (final Map.Entry<Object, Object> entry : clientProperties.entrySet()) {
						if (entry.getValue() != null) {
							System.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
						}
					}
				}
			} catch (final Exception e) {
				LOGGER.log(Level.ERROR, "Unable to find and load a client.properties file.", e);
			}
		}
	}

	/**
	 * Save the property information to the client.properties file.
	 */
	public static void saveProperties() {
		// Return without writing to the file system while testing.
		if (forTests) {
			return;
		}
		// If nothing was ever read or set, clientProperties is still null, and no file is written.
		if (clientProperties != null) {
			try (FileOutputStream out = new FileOutputStream(clientPropertiesFullPathName)) {
				// store replaces the whole file with the current in-memory contents and the
				// "Client Data" header.
				clientProperties.store(out, "Client Data");
			} catch (final Exception e) {
				LOGGER.log(Level.ERROR, "Error writing client.properties file", e);
			}
		}
	}

	/** Sets the property to an object. **/
	public static Object setProperty(final String key, final String value) {
		// Writes to both the file-backed map and System properties, keeping them in step. Only
		// saveProperties writes the change to disk.
		final Object property = getProperties().setProperty(key, value);
		System.setProperty(key, value);
		return property;
	}

	/** Sets the property to an object. **/
	public static Object setProperty(final PropertyConst key, final Object value) {
		// Converts the value with toString, so a null value throws NullPointerException here.
		return setProperty(key.getName(), value.toString());
	}

	/** Gets a string property from the client.properties file. **/
	public static String getProperty(final String key) {
		return getProperties().getProperty(key);
	}

	/** Gets a string property with a default value returned if the key does not exist. **/
	public static String getProperty(final String key, final String defaultValue) {
		return getProperties().getProperty(key, defaultValue);
	}

	/** Gets a string property with a default value returned if the key does not exist. **/
	public static String getProperty(final PropertyConst key, final String defaultValue) {
		return getProperty(key.getName(), defaultValue);
	}

	/** Gets a string property with a default value returned if the key does not exist. **/
	public static String getProperty(final PropertyConst key) {
		// Missing keys fall back to the default declared on the PropertyConst.
		return getProperty(key, key.getDefaultValue());
	}

	/** Removes the property from the client.properties file. **/
	public static void removeProperty(final PropertyConst key) {
		removeProperty(key.getName());
	}

	/** Removes the property from the client.properties file. **/
	public static void removeProperty(final String key) {
		// Removes the key only from the file-backed map. Any copy already placed in System
		// properties stays, and the disk is unchanged until saveProperties runs.
		getProperties().remove(key);
	}
}
