/*
 * Holds a registered name, license key and activation key, and builds a DeLic from the name and
 * license key to answer product, subscription, manufacturing and expiration questions. A client
 * gets its Keys by asking the server through the shared EVEManager, while server code builds one
 * from ServerProperties. Every query method builds a fresh DeLic through getDeLic, so a name or
 * key that DeLic rejects gives empty or false results.
 */
package com.peldatec.client.common;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.ServerProperties;
import com.dortevia.k.DeLic;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Keys implements Serializable {
    /** "KeyInfo" key for info on key information. **/
    public static final String KEY_KEY_INFO = "KeyInfo";

    private static final Logger LOGGER = FBLogger.getLogger(Keys.class);

    private String registeredName;
    private String licenseKey;
    private String activationKey;

    public Keys(String registeredName, String licenseKey, String activationKey) {
        this.registeredName = registeredName;
        this.licenseKey = licenseKey;
        this.activationKey = activationKey;
    }

    public String getRegisteredName() {
        return registeredName;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getActivationKey() {
        return activationKey;
    }

    public void setActivationKey(String activationKey) {
        this.activationKey = activationKey;
    }

    /**
     * Get a DeLic based on the current settings.
     * 
     * @return DeLic.
     */
    public DeLic getDeLic() {
        // Any exception from the DeLic constructor is logged and turned into null, which the
        // callers in this class check before use.
        try {
            return new DeLic(registeredName, licenseKey);
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns an instance of keys or null if it is not connected to the server.
     */
    public static Keys getInstance() {
        // Needs EVEManagerUtil to already hold a manager; with none set, the isConnected call
        // throws.
        EVEManager eveManager = EVEManagerUtil.getEveManager();
        if (eveManager.isConnected()) {
            EVEvent request = eveManager.createRequest("Property", "getKeys");
            EVEvent response = eveManager.sendAndWait(request);
            // Only a reply of message type 102 yields a Keys, read from the KeyInfo entry; any
            // other reply, or no connection, gives null.
            if (response.getMessageType() == 102) {
                return response.getObject(Keys.KEY_KEY_INFO, Keys.class);
            }
        }
        return null;
    }

    /**
     * Returns an instance of keys server side. Used by server files only
     */
    @SuppressWarnings("deprecation")
    public static Keys getServerInstance() {
        // Reads all three values straight from server properties, so no client connection is
        // involved.
        return new Keys(ServerProperties.getProperty(PropertyConst.REGISTER_NAME),
                ServerProperties.getProperty(PropertyConst.LICENSE_KEY),
                ServerProperties.getProperty(PropertyConst.ACTIVATION_KEY));
    }

    /**
     * Get a string representing the current product.
     * 
     * @return Checkout | Manufacturing & Checkout | Manufacturing
     */
    public String getProductString() {
        if (getDeLic() == null) {
            return "";
        }

        // Codes 1 and 5, 2 and 6, and 3 and 7 share a label, so subscription and non-subscription
        // keys of one kind read alike; any other code, including 8, gives an empty string.
        switch (getDeLic().getProduct()) {
        case 1:
        case 5:
            return "Checkout";
        case 2:
        case 6:
            return "Manufacturing & Checkout";
        case 3:
        case 7:
            return "Manufacturing";
        default:
            return "";
        }

    }

    /**
     * Gets license key information, including decoded key, Product, and Users. If there is no license key or it is
     * invalid, a message of invalid means so.
     * 
     * @param hideLicense If the license key should be hidden
     * @return A string representation of the active license key.
     */
    public String getLicenseKeyInfo(final boolean hideLicense) {
        final String registerName = getRegisteredName();
        final String licenseKey = getLicenseKey();

        final StringBuilder returnMessage = new StringBuilder();

        returnMessage.append("Name: ").append(registerName).append("\n").append("License Key: \n   ");

        // Keeps the last five characters and turns each earlier letter or digit into X, leaving
        // separators: AB12-CD34-EF56 becomes XXXX-XXXX-EF56. A key shorter than five characters,
        // or null, makes substring throw.
        if (hideLicense) {
            final String start = licenseKey.substring(0, licenseKey.length() - 5);
            final String end = licenseKey.substring(licenseKey.length() - 5);
            final StringBuilder key = new StringBuilder();
            for (final char c : start.toCharArray()) {
                if (Character.isLetterOrDigit(c)) {
                    key.append("X");
                } else {
                    key.append(c);
                }
            }
            key.append(end);
            returnMessage.append(key);
        } else {
            returnMessage.append(licenseKey);
        }
        returnMessage.append("\n\n");

        final DeLic deLic = getDeLic();
        if (deLic != null && deLic.isValid()) {
            returnMessage.append("Version: ").append(deLic.getVersion());
            returnMessage.append(" ").append(getProductString());

            // A users value of 97 is printed as the infinity sign instead of a count.
            if (deLic.getUsers() == 97) {
                returnMessage.append("\n").append("Users: \u221E\n\n");
            } else {
                returnMessage.append("\n").append("Users: ").append(deLic.getUsers()).append("\n\n");
            }

            // For the expiration date, calc how many days left.
            if (deLic.isExpired()) {
                returnMessage.append("This license key has expired");
            } else {
                // A year of 97 is printed as a permanent key; otherwise the date uses 2000 plus
                // the year, and the month goes in as Calendar's zero-based month and is printed
                // one higher.
                if (deLic.getYear() == 97) {
                    returnMessage.append("Expiration: Permanent Key");
                } else {
                    final Calendar now = Calendar.getInstance();
                    final Calendar expDate = Calendar.getInstance();
                    expDate.set(Calendar.YEAR, 2000 + deLic.getYear());
                    expDate.set(Calendar.MONTH, deLic.getMonth());
                    expDate.set(Calendar.DATE, deLic.getDay());

                    // Compares days of the year only; when the expiration falls in the next year
                    // the difference is negative and wraps by 365, so day 20 seen on day 350 gives
                    // 20 + 15 = 35 days.
                    int daysLeft = expDate.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
                    if (daysLeft < 0) {
                        daysLeft = expDate.get(Calendar.DAY_OF_YEAR) + (365 - now.get(Calendar.DAY_OF_YEAR));
                    }

                    final String expireString = deLic.getMonth() + 1 + "/" + deLic.getDay() + "/" + (2000 + deLic.getYear())
                            + "  (in " + daysLeft + " days)";
                    returnMessage.append("Expiration: ").append(expireString);
                }
            }
            returnMessage.append("\n\n");
        } else {
            returnMessage.append("License Key is Invalid");
        }
        return returnMessage.toString();
    }

    /**
     * test for if the registration key is a TRIAL license key or not.
     */
    public boolean isTrial() {
        // The name is trimmed and compared ignoring case, so " trial " counts; a null name throws.
        return "TRIAL".equalsIgnoreCase(getRegisteredName().trim());
    }

    public boolean isManufacturing() {
        if (getDeLic() == null) {
            return false;
        }

        // These are the codes getProductString labels with Manufacturing.
        switch (getDeLic().getProduct()) {
        case 2:
        case 3:
        case 6:
        case 7:
            return true;
        default:
            return false;
        }
    }

    public boolean isSubscription() {
        if (getDeLic() == null) {
            return false;
        }

        // Codes 5 to 8 count as subscription; 5, 6 and 7 share labels with 1, 2 and 3.
        switch (getDeLic().getProduct()) {
        case 5:
        case 6:
        case 7:
        case 8:
            return true;
        default:
            return false;
        }
    }

}
