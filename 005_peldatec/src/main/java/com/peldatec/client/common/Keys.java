/*
 * Holds a registered name, license key and activation key, and reads meaning from them by decoding
 * the name and key into a DeLic each time a question is asked. Instances come from the server
 * through the event manager (getInstance, which needs a live connection) or from server-side
 * properties (getServerInstance). The product, manufacturing and subscription checks and the text
 * built by getLicenseKeyInfo all rebuild the decoded license through getDeLic. Each of them treats
 * a null result as no usable license. The class is Serializable so an instance can travel inside a
 * server reply.
 */
package com.peldatec.client.common;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.ServerProperties;
import com.dortevia.k.DeLic;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.io.Serializable;
import java.util.Calendar;

public class Keys implements Serializable {
    /**
     * Name of the entry in the server's reply from which getInstance reads the serialized Keys
     * object.
     */
    public static final String KEY_KEY_INFO = "KeyInfo";


    /**
     * Key years are stored relative to the epoch year; a user count or
     * expiration year of 97 marks an unlimited / permanent key.
     */
    public static final int LICENSE_KEY_EPOCH_YEAR = 2000;
    public static final int PERMANENT_KEY_USER_COUNT = 97;
    public static final int PERMANENT_KEY_EXPIRATION_YEAR = 97;

    /**
     * Only the registered name and license key feed the decoder; the activation key is carried
     * along and is the one field with a setter.
     */
    private String registeredName;
    private String licenseKey;
    private String activationKey;

    public Keys() {}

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
	 * This method returns null if the license key is bad.
	 * @return the decoded license, or null
	 */
	public DeLic getDeLic()
	{
		try
		{
			// Any Throwable from the constructor, errors included, is logged and turned into null,
			// so every caller below checks for null before use.
			return new DeLic(this.registeredName, this.licenseKey);
		}
        catch(Throwable e)
        {
	        FBLogger.error(e.getMessage(), e);
            return null;
        }
	}

	/**
	 *
	 * @return latest Keys instance from server
	 */
	public static Keys getInstance() {
		EVEManager eveManager = EVEManagerUtil.getEveManager();
		// Returns null without sending anything when disconnected, and also when the reply's
		// message type is anything other than 102.
		if(eveManager.isConnected())
		{
			EVEvent request = eveManager.createRequest(MethodConst.GET_PROPERTY_KEYS);
			EVEvent response = eveManager.sendAndWait(request);
			if(response.getMessageType()==102)
			{
				return response.getRawObject(Keys.KEY_KEY_INFO, Keys.class);
			}
		}
		return null;
	}

    public static Keys getServerInstance() {
        return new Keys(ServerProperties.getProperty(PropertyConst.REGISTER_NAME),ServerProperties.getProperty(PropertyConst.LICENSE_KEY), ServerProperties.getProperty(PropertyConst.ACTIVATION_KEY));
    }

	/**
	 * Codes 1/5, 2/6 and 3/7 each share a label. An unmatched code such as 8 yields an empty
	 * string, and so does a key that cannot be decoded.
	 */
	public String getProductString()
    {
		if(this.getDeLic()==null)return "";
		switch(getDeLic().getProduct())
		{
			case 1:
            case 5:
				return "Checkout";
			case 2:
            case 6:
				return "Manufacturing & Checkout";
			case 3:
            case 7:
				return "Manufacturing";
		}
		return "";
	}


    /**
     * Returns the license key information.
     * If specified key will be masked.
     * @param hideLicense - true to mask key.
     * @return key info.
     */
    public String getLicenseKeyInfo(boolean hideLicense){
        String registerName = getRegisteredName();
        StringBuilder returnMessage = new StringBuilder();
        returnMessage.append("Name: ").append(registerName).append("\n").append("License Key: \n   ");
        if(hideLicense){
            String displayLicenseKey = getLicenseKey();
            // Masks every letter or digit outside the last five characters and keeps separators,
            // so "ABCD-1234-EFGH5" becomes "XXXX-XXXX-EFGH5". The key must be at least five
            // characters long or substring throws.
            String start = displayLicenseKey.substring(0, displayLicenseKey.length() - 5);
            String end = displayLicenseKey.substring(displayLicenseKey.length() - 5);
            StringBuilder key = new StringBuilder();
            for(char c: start.toCharArray()){
                if(Character.isLetterOrDigit(c)){
                    key.append("X");
                }else{
                    key.append(c);
                }
            }
            key.append(end);
            returnMessage.append(key);
        }else{
            returnMessage.append(getLicenseKey());
        }
        returnMessage.append("\n\n");
        DeLic deLic = getDeLic();
        if(deLic !=null&& deLic.isValid())
        {
            returnMessage.append("Version: ").append(getProductString());
            // 97 is the same value as PERMANENT_KEY_USER_COUNT and is shown as an infinity sign.
            if(deLic.getUsers() ==97)
                returnMessage.append("\n").append("Users: \u221E\n\n");
            else
                returnMessage.append("\n").append("Users: ").append(deLic.getUsers()).append("\n\n");

            // The expired check comes before the permanent-year check, so only a live,
            // non-permanent key gets a date.
            if(deLic.isExpired())
            {
                returnMessage.append("This license key has expired");
            }
            else if(deLic.getYear()==PERMANENT_KEY_EXPIRATION_YEAR)
            {
                returnMessage.append("Expiration: Permanent Key");

            }
            else
            {
                Calendar now = Calendar.getInstance();
                Calendar expDate = Calendar.getInstance();
                // The decoded year is an offset from 2000, and the month goes to Calendar as a
                // zero-based value, hence the +1 when shown. For example, year 25, month 0 and day
                // 15 display as 1/15/2025.
                int expirationYear = deLic.getYear() + LICENSE_KEY_EPOCH_YEAR;
                expDate.set(Calendar.YEAR,expirationYear);
                expDate.set(Calendar.MONTH,deLic.getMonth());
                expDate.set(Calendar.DAY_OF_MONTH,deLic.getDay()); //days left
                // Only day-of-year is compared. Expiry on day 100 with today on day 40 gives 60.
                // Expiry on day 50 with today on day 300 first gives a negative number and then
                // becomes 50 + (365 - 300) = 115.
                int daysLeft = expDate.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
                if(daysLeft<0) daysLeft = expDate.get(Calendar.DAY_OF_YEAR) + (365 - now.get(Calendar.DAY_OF_YEAR));
                String expireString =deLic.getMonth()+1+"/"+deLic.getDay()+"/"+expirationYear+"  (in "+daysLeft+" days)";
                returnMessage.append("Expiration: ").append(expireString);
            }
            returnMessage.append("\n\n");
        }
        else
        {
            returnMessage.append("License Key is Invalid");
        }
        return returnMessage.toString();
    }

    public boolean isTrial()
    {
        // The name is trimmed and compared case-insensitively, so " trial " counts; a null
        // registered name throws here.
        return "TRIAL".equalsIgnoreCase(this.getRegisteredName().trim());
    }

	public boolean isManufacturing()
	{
		// True for products 2, 3, 6 and 7, the codes whose labels include Manufacturing.
		if(getDeLic()==null) return false;
		switch(getDeLic().getProduct())
		{
			case 2:
			case 3:
            case 6:
			case 7:
				return true;
		}
		return false;
	}

    public boolean isSubscription()
    {
        // True for codes 5 to 8, which include the second code of each label pair and code 8,
        // which has no label.
        if(this.getDeLic()==null)return false;
        switch(getDeLic().getProduct())
        {
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
        }
        return false;
    }

}
