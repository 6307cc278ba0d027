/*
 * Holds a registered name, license key and activation key, and turns them into license facts for
 * display and feature checks. Instances come either from the server properties through
 * getServerInstance or from a connected EVEManager through getInstance, which reads the KeyInfo
 * object out of a GET_PROPERTY_KEYS response. Each query method decodes a fresh DeLic from the
 * name and license key through getDeLic. A key that cannot be decoded therefore makes the product
 * string empty and the manufacturing and subscription checks false. getLicenseKeyInfo combines
 * these into one multi-line text, and the subscription date it prints must first be set through
 * setSubscriptionExpiration.
 */
package com.peldatec.client.common;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.k.DeLic;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.eve.event.MesgConst;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class Keys implements Serializable {
    public static final String KEY_KEY_INFO = "KeyInfo";

    /**
     * Added to the two-digit year held by DeLic to get the calendar year, so a stored 25 becomes
     * 2025.
     */
    public static final int LICENSE_KEY_EPOCH_YEAR = 2000;
    /**
     * A DeLic user count equal to this value is printed as unlimited (∞) instead of a number.
     */
    public static final int PERMANENT_KEY_USER_COUNT = 97;
    /**
     * A DeLic year equal to this value marks a key with no end date, so no expiration date is
     * computed for it.
     */
    public static final int PERMANENT_KEY_EXPIRATION_YEAR = 97;

    private String registeredName;
    private String licenseKey;
    private String activationKey;
    /**
     * Neither constructor nor either factory sets this; only setSubscriptionExpiration fills it,
     * and getLicenseKeyInfo prints it for subscription keys.
     */
    private Date subscriptionExpiration;

    public Keys() {
    }

    public Keys(String registeredName, String licenseKey, String activationKey) {
        this.registeredName = registeredName;
        this.licenseKey = licenseKey;
        this.activationKey = activationKey;
    }

    public String getRegisteredName() {
        return this.registeredName;
    }

    public String getLicenseKey() {
        return this.licenseKey;
    }

    public String getActivationKey() {
        return this.activationKey;
    }

    public void setActivationKey(String activationKey) {
        this.activationKey = activationKey;
    }

    public void setSubscriptionExpiration(Date subscriptionExpiration) {
        this.subscriptionExpiration = subscriptionExpiration;
    }

    /**
     * Builds a new DeLic on every call instead of caching one; any Throwable from decoding is
     * logged and becomes a null result, which every caller here treats as no usable license.
     */
    public DeLic getDeLic() {
        DeLic
                result = null;
        try {
            result = new DeLic(this.registeredName, this.licenseKey);
        } catch (Throwable e) {
            FBLogger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns null when the manager is not connected or when the reply is any message type other
     * than MSG_RESPONSE; otherwise the object stored under KeyInfo in the response is returned.
     */
    public static Keys getInstance() {
        Keys
                result = null;

        EVEManager
                eveManager = EVEManagerUtil.getEveManager();

        if (eveManager.isConnected()) {
            EVEvent
                    request = eveManager.createRequest(MethodConst.GET_PROPERTY_KEYS),
                    response = eveManager.sendAndWait(request);
            if (response.getMessageType() == MesgConst.MSG_RESPONSE) {
                result = response.getRawObject(KEY_KEY_INFO, Keys.class);
            }
        }
        return result;
    }

    public static Keys getServerInstance() {
        // Reads the three keys straight from the server's own properties without any network call,
        // leaving subscriptionExpiration null.
        return new Keys(ServerProperties.getProperty(PropertyConst.REGISTER_NAME),
                ServerProperties.getProperty(PropertyConst.LICENSE_KEY),
                ServerProperties.getProperty(PropertyConst.ACTIVATION_KEY));
    }

    public String getProductString() {
        if (this.getDeLic() == null) {
            return "";
        } else {
            // Codes 5–7 are the subscription codes (see isSubscription) and map to the same names
            // as 1–3; code 4 and unknown codes give an empty string.
            switch (this.getDeLic().getProduct()) {
                case 1:
                case 5:
                    return "Checkout";
                case 2:
                case 6:
                    return "Manufacturing & Checkout";
                case 3:
                case 7:
                    return "Manufacturing";
                case 4:
                default:
                    return "";
            }
        }
    }

    /**
     * With hideLicense, every letter and digit except those in the last five characters becomes X
     * while separators stay, e.g. "ABCD-1234-WXYZ9" shows as "XXXX-XXXX-WXYZ9".
     */
    public String getLicenseKeyInfo(boolean
                                            hideLicense) {
        String
                registerName = this.getRegisteredName();
        StringBuilder
                returnMessage = new StringBuilder();
        returnMessage.append("Name: ").append(registerName).append("\n").append("License Key: \n   ");
        String
                licenseKeyStringtoUse = "";
        if (hideLicense) {
            // The license key must be non-null and at least five characters long here, or
            // substring throws.
            String
                    displayLicenseKey = this.getLicenseKey(),
                    start = displayLicenseKey.substring(0, displayLicenseKey.length() - 5),
                    end = displayLicenseKey.substring(displayLicenseKey.length() - 5);
            StringBuilder
                    key = new StringBuilder();
            for (char c : start.toCharArray()) {
                if (Character.isLetterOrDigit(c)) {
                    key.append("X");
                } else {
                    key.append(c);
                }
            }
            key.append(end);
            licenseKeyStringtoUse = key.toString();
        } else {
            licenseKeyStringtoUse = this.getLicenseKey();
        }
        returnMessage.append(licenseKeyStringtoUse).append("\n\n");
        DeLic
                deLic = this.getDeLic();
        if (deLic != null && deLic.isValid()) {
            returnMessage.append("Version: ").append(this.getProductString());
            if (deLic.getUsers() == PERMANENT_KEY_USER_COUNT) {
                returnMessage.append("\n").append("Users: \u221e\n\n");
            } else {
                returnMessage.append("\n").append("Users: ").append(deLic.getUsers()).append("\n\n");
            }
            // Expiry is tested first, so an expired subscription or permanent-looking key still
            // reports only that it has expired.
            if (deLic.isExpired()) {
                returnMessage.append("This license key has expired");
            } else {
                if (this.isSubscription()) {
                    returnMessage.append("Expiration: ").append(Util.format(this.subscriptionExpiration, 2)).append(" (Subscription)");
                } else if (deLic.getYear() == PERMANENT_KEY_EXPIRATION_YEAR) {
                    returnMessage.append("Expiration: Permanent Key");
                } else {
                    Calendar
                            now = Calendar.getInstance(),
                            expDate = Calendar.getInstance();
                    int
                            expirationYear = LICENSE_KEY_EPOCH_YEAR + deLic.getYear(),
                            daysLeft;
                    // Calendar field 1 is YEAR, 2 is MONTH (zero-based) and 5 is DAY_OF_MONTH; the
                    // time of day is kept from now.
                    expDate.set(1, expirationYear);
                    expDate.set(2, deLic.getMonth());
                    expDate.set(5, deLic.getDay());
                    // Uses day-of-year only: with now on day 350 and expiry on day 20, 20 − 350 is
                    // negative, so the branch below gives 20 + (365 − 350) = 35 days.
                    daysLeft = expDate.get(6) - now.get(6);
                    if (daysLeft < 0) {
                        daysLeft = expDate.get(6) + (365 - now.get(6));
                    }
                    String
                            expireString = (deLic.getMonth() + 1) + "/" + deLic.getDay() + "/" + expirationYear + "  (in " + daysLeft + " days)";
                    returnMessage.append("Expiration: ").append(expireString);
                }
            }
            returnMessage.append("\n\n");
        } else {
            returnMessage.append("License Key is Invalid");
        }

        return returnMessage.toString();
    }

    public boolean isTrial() {
        // Trial status comes only from the registered name, matched case-insensitively after
        // trimming; the name must not be null.
        return "TRIAL".equalsIgnoreCase(this.getRegisteredName().trim());
    }

    public boolean isManufacturing() {
        if (this.getDeLic() == null) {
            return false;
        } else {
            // Codes 2, 3, 6 and 7 include manufacturing; a null DeLic, codes 1, 4, 5 and any other
            // code do not.
            switch (this.getDeLic().getProduct()) {
                case 1:
                case 4:
                case 5:
                default:
                    return false;
                case 2:
                case 3:
                case 6:
                case 7:
                    return true;
            }
        }
    }

    public boolean isSubscription() {
        if (this.getDeLic() == null) {
            return false;
        } else {
            // Codes 5 through 8 are subscriptions; everything else, including a null DeLic, is
            // not.
            switch (this.getDeLic().getProduct()) {
                case 1:
                case 2:
                case 3:
                case 4:
                default:
                    return false;
                case 5:
                case 6:
                case 7:
                case 8:
                    return true;
            }
        }
    }
}
