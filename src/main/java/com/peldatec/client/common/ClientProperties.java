/*
 * Keeps one process-wide Properties set backed by client.properties in a working directory. It is
 * loaded lazily on first access and written back only when saveProperties is called. Loading
 * copies each stored entry into the JVM system properties, and setProperty by default mirrors each
 * write there too, so System.getProperty sees the same values. setWorkingDir has to run before the
 * first read, because the path is used only once at load, while saves use whatever path is current
 * at that moment.
 */
package com.peldatec.client.common;

import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

public class ClientProperties
{
    public static final String P_SERVER_NAME    ="ServerName";
    public static final String P_SERVER_ADDRESS ="ServerAddress";
    public static final String P_SERVER_PORT    ="ServerPort";
    public static final String P_USERNAME       ="Username";
    public static final String P_CURRENT_REGISTER="lastRegister";
    public static final String P_CURRENT_REGISTER_NAME="lastRegisterName";
    public static final String P_LAST_QBCLASS_ID="lastQBClassID";
    public static final String P_LAST_LG_ID="lastLGID";
    public static final String P_HIDE_PRINT_OPTIONS ="HidePrinterOptions";
    public static final String P_USE_SYSTEM_PRINTING ="UseSystemPrinting";
    public static final String P_HIDE_SPLASH_SCREEN ="HideSplashScreen";
    public static final String P_SHOW_SECONDARY_DISPLAY ="ShowSecondaryDisplay";
    public static final String P_COUNTRY     ="country";
    public static final String P_LAST_SAVED  ="lastSavedLocation";
    public static final String P_USE_WEB_CONNECTION="UseWebConnection";
    public static final String P_USE_SECURE_WEB_CONNECTION="UseSecureWebConnection";
    public static final String P_MAX_FAILED_CONNECTION_COUNT="MaxFailedConnectionCount";
    public static final String P_MAX_FAILED_BROADCAST_COUNT="MaxFailedBroadcastCount";
    public static final String P_SETUP_DONE  ="SetupDone";
    public static final String P_DEF_TIME_OUT="timeout";
    public static final String P_SHOW_INV_STATS="ShowInventoryStats";
    public static final String P_DISPLAY_IMAGE="DisplayQuickFindImage";
    public static final String P_LOGIN_TIMEOUT="LoginTimeout";
    public static final String P_USE_SERVER_TIMEZONE="UseServerTimeZone";
    public static final String P_DEVICE_ID="DeviceId";
    public static final String P_USE_HTTP_1_1="useHttp1.1";

    /**
     * Stays null until the first getProperties call and is never reset afterwards, so a missing
     * file or a failed load is not retried.
     */
    private static Properties clientProperties;
    private static String clientPropertiesName = "client.properties";
    private static String clientPropertiesFullPathName = System.getProperty("user.dir") + File.separatorChar + clientPropertiesName;
    /**
     * When true, saveProperties returns at once and the file on disk is left as it was.
     */
    private static boolean forTests= false;

    public static void setWorkingDir(String workingDir)
    {
        clientPropertiesFullPathName = workingDir + File.separatorChar + clientPropertiesName;
    }

    public static void setForTests(boolean forTests)
    {
        ClientProperties.forTests = forTests;
    }

    public static Properties getProperties()
    {
        loadProperties();
        return clientProperties;
    }

    private static void loadProperties()
    {
        if(clientProperties != null) return;
        // The empty set is assigned before reading. If the file is absent, the set stays empty and
        // nothing is logged; if reading fails, whatever was read before the exception stays in the
        // set.
        clientProperties = new Properties();
        try
        {
	        File propertyFile = new File(clientPropertiesFullPathName);
            if(propertyFile.exists())
            {
                clientProperties.load(new FileInputStream(clientPropertiesFullPathName));
                for (Map.Entry<Object, Object> entry : clientProperties.entrySet())
                {
                    if (entry.getValue() != null)
                    {
                        // Each entry becomes a system property and replaces any value already set
                        // under the same name.
                        System.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }
                }
            }
        }
        catch(Exception e)
        {
            FBLogger.error("Unable to find and load a client.properties file.", e);
        }

    }

    public static void saveProperties()
    {
        if(forTests) return;
        // Nothing is written unless the set was loaded, which every getter and setter triggers
        // first.
        if(clientProperties !=null)
        {
            try (FileOutputStream out = new FileOutputStream(clientPropertiesFullPathName)) {
                // Writes the whole in-memory set over the file's previous contents, with "Client
                // Data" as the header comment.
                clientProperties.store( out, "Client Data" );
            } catch (Exception e) {
                FBLogger.error("Error writing client.properties file", e);
            }
        }
    }


    public static Object setProperty(String key, String value)
    {
        return setProperty(key ,value, true);
    }
    /**
     * Returns the previous value for the key, or null. Key and value must be non-null, because
     * Properties and System.setProperty both reject null. Passing false keeps the change in this
     * set only.
     */
    public static Object setProperty(String key, String value,boolean setSystemProperty)
    {
        Object property = getProperties().setProperty(key, value);
        if(setSystemProperty) System.setProperty(key,value);
        return property;
    }

    public static Object setProperty(PropertyConst key, Object value)
    {
        // The value is stored in its toString form, so it must be non-null.
        return setProperty(key.getName(), value.toString());
    }

    public static String getProperty(String key)
    {
        return getProperties().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue)
    {
	    return getProperties().getProperty(key, defaultValue);
    }

    public static String getProperty(PropertyConst key, String defaultValue)
    {
        return getProperty(key.getName(),defaultValue);
    }

    public static String getProperty(PropertyConst key){
    	// Falls back to the constant's own default when the file has no entry for it.
    	return getProperty(key,key.getDefaultValue());
    }

    public static void removeProperty(PropertyConst key)
    {
        removeProperty(key.getName());
    }
    /**
     * Removes the key only from the in-memory set. A system property copied at load or by
     * setProperty stays, and the file changes only at the next saveProperties.
     */
    public static void removeProperty(String key)
    {
        getProperties().remove(key);
    }
}
