/*
 * Obtains and stores a product activation key. doActivation first tries activateByInternet, which
 * sends the company name, the license key and a validation code built from this machine to the
 * activation URL as a GET query, reads the reply and, on success, saves the key to the server
 * properties. If that yields nothing and a display is available, a dialog asks for the key
 * instead. renewLicense asks a renewal URL for a new license key, activates it through
 * doActivation and then saves both keys. reportError shows errors in a dialog, or logs them when
 * there is no display.
 */
package com.peldatec.eve;

import com.peldatec.client.common.Keys;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.dialogs.DlgActivation;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivationUtil {
    private ActivationUtil() {
    }

    /**
     * A non-empty key from the online attempt is returned at once. Headless servers get an empty
     * string, while activateByInternet reports its failures as null, so callers test with
     * Util.isEmpty, as renewLicense does.
     */
    public static String doActivation(String licenseKey, String companyName) {
        String activationKey = activateByInternet(licenseKey, companyName);
        if (!Util.isEmpty(activationKey)) {
            return activationKey;
        }
        if (!GraphicsEnvironment.isHeadless()) {
            DlgActivation activate = new DlgActivation();
            // The dialog is pre-filled only when both values are present; otherwise it starts
            // empty.
            if (!Util.isEmpty(licenseKey) && !Util.isEmpty(companyName)) {
                activate.init(companyName, licenseKey);
            }
            activate.setVisible(true);
            return activate.getActivationKey();
        } else {
            return "";
        }
    }

    private static final String ERROR_MESSAGE_OLD_KEY = "License Key is for an Older Version of Fishbowl Inventory.";

    /**
     * Trial keys are rejected before any network call. An empty reply, or one containing the word
     * "license", counts as a refusal. The license key property is written only after the new
     * license activates, so any failure leaves the stored license key unchanged.
     */
    public static void renewLicense(Keys key, final String installedYear) throws FbiException {
        if (key.isTrial()) {
            throw new FbiException(FbiMessage.GENERAL, ERROR_MESSAGE_OLD_KEY);
        }
        final Map<String, String> params = new HashMap<>();
        params.put("l", key.getLicenseKey());
        params.put("c", key.getRegisteredName());
        params.put("v", installedYear);
        final String newLicense = Util.getResponseFromUrl(URLConst.FB_RENEW_LICENSE.getUrl(), params);
        if (Util.isEmpty(newLicense) || newLicense.contains("license")) {
            throw new FbiException(FbiMessage.GENERAL, ERROR_MESSAGE_OLD_KEY);
        }
        final String activationCode = doActivation(newLicense, key.getRegisteredName());
        if (Util.isEmpty(activationCode)) {
            throw new FbiException(FbiMessage.GENERAL, ERROR_MESSAGE_OLD_KEY);
        } else {
            ServerProperties.setProperty(PropertyConst.LICENSE_KEY, newLicense);
            ServerProperties.setProperty(PropertyConst.ACTIVATION_KEY, activationCode);
            ServerProperties.saveProperties();
        }
    }

    /**
     * Returns null when there is no network, on an I/O failure, on a reply starting with ERROR, or
     * when the key is shorter than 35 characters. Only the success path logs the update and saves
     * the activation key.
     */
    private static String activateByInternet(String licenseKey, String companyName) {
        // create the ActKey by connecting to the activation server
        if (!Util.isNetworkActive()) {
            return null;
        }
        String actKey = "";
        String error = "";
        try {
            // A name or key shorter than 5 characters, or null, is replaced by the stored value in
            // upper case, so callers may pass null to reuse the configured license.
            if (companyName == null || companyName.length() < 5) {
                companyName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME).toUpperCase(java.util.Locale.US);
            }

            if (licenseKey == null || licenseKey.length() < 5) {
                licenseKey = ServerProperties.getProperty(PropertyConst.LICENSE_KEY).toUpperCase(Locale.US);
            }
            String validation = getEncodedValidationCode(licenseKey);

            StringBuilder url = new StringBuilder(URLConst.FB_ACTIVATE_AUTO.getUrl());
            url.append("?c=").append(companyName);
            url.append("&l=").append(licenseKey);
            url.append("&v=").append(validation);

            // Spaces become %20 so that values such as a two-word company name still form a valid
            // URL.
            URL webSite = new URL(url.toString().replaceAll(" ", "%20"));
            URLConnection yc = webSite.openConnection();
            String inputLine;
            StringBuilder tempKey = new StringBuilder();
            // All lines are joined without separators, so a reply that spans several lines becomes
            // one string.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()))) {
                while ((inputLine = in.readLine()) != null) {
                    tempKey.append(inputLine);
                }
            }
            if (!tempKey.toString().startsWith("ERROR")) {
                actKey = tempKey.toString();
            } else {
                error = tempKey.toString();
            }
        } catch (IOException e) {
            FBLogger.error(e.getMessage(), e);
            return null;
        }
        // The error stays empty unless the reply started with ERROR, so a length greater than 1
        // means the server refused.
        if (error.length() > 1) {
            reportError(error);
            return null;
        }
        if (actKey.length() < 35) {
            reportError("Activation Key is invalid");
            return null;
        } else {
            Versioning version = new Versioning();
            Util.logUpdate(companyName, licenseKey, version.getInstalledVersion(), "activate");
            ServerProperties.setProperty(PropertyConst.ACTIVATION_KEY, actKey);
            ServerProperties.saveProperties();
            return actKey;
        }
    }

    /**
     * Joins the license key, working directory, OS name, host name, host address and user name
     * with | separators, then encodes the result. Each byte is mapped to a char so the code can be
     * appended to the URL. CR and LF are removed to keep the code on one line in the query string.
     * If the host or the path cannot be resolved, an empty code is sent.
     */
    private static String getEncodedValidationCode(String licenseKey) {
        try {
            InetAddress localaddr = InetAddress.getLocalHost();
            File dir1 = new File(".");
            StringBuilder s = new StringBuilder();
            s.append(licenseKey);
            s.append("|");
            s.append(dir1.getCanonicalPath());
            s.append("|");
            s.append(System.getProperty("os.name"));
            s.append("|");
            s.append(localaddr.getCanonicalHostName());
            s.append("|");
            s.append(localaddr.getHostAddress());
            s.append("|");
            s.append(System.getProperty("user.name"));
            String str = s.toString();
            EncoderDecoder coder = new EncoderDecoder();
            byte[] bytes = coder.encodeObject(str);
            StringBuilder code = new StringBuilder();
            for (byte aByte : bytes) {
                code.append((char) aByte);
            }
            String subCode = code.toString();
            subCode = subCode.replaceAll("\n", "");
            subCode = subCode.replaceAll("\r", "");
            return subCode;
        } catch (IOException ignore) {
            // fall through to an empty validation code
        }
        return "";
    }

    /**
     * A dialog is used only when a display exists; otherwise the logger is used, so headless
     * activation never waits on the UI.
     */
    private static void reportError(String error) {
        if (!GraphicsEnvironment.isHeadless()) {
            UtilGui.showMessageDialog(error, "Activation Error", 2);
        } else {
            FBLogger.error(error);
        }
    }
}
