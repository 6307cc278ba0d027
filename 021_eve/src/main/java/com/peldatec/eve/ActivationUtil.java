/*
 * Obtains and stores an activation key for a license key. doActivation first tries
 * activateByInternet, which builds a query URL from the company name, the license key and an
 * encoded machine validation code. It reads the whole reply and, if the reply looks like a key,
 * logs the activation and saves it to ServerProperties; otherwise a DlgActivation dialog is shown,
 * unless the code runs headless. renewLicense requests a replacement license from a renewal URL,
 * activates it through doActivation and only then saves both keys. Errors go to a warning dialog,
 * or to the log when headless.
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

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class ActivationUtil {
    private static final Logger LOGGER = FBLogger.getLogger(ActivationUtil.class);

    /**
     * Shared message for every renewal failure: trial keys, refused renewal replies and failed
     * activation all report it.
     */
    private static final String ERROR_MESSAGE_OLD_KEY = "License Key is for an Older Version of Fishbowl Inventory.";

    private ActivationUtil() {
    }

    /**
     * Returns the online key if it is non-empty; otherwise returns the key the user enters in the
     * dialog, or an empty string when there is no display to show the dialog on.
     */
    public static String doActivation(String licenseKey, String companyName) {
        String activationKey = activateByInternet(licenseKey, companyName);
        if (!Util.isEmpty(activationKey)) {
            return activationKey;
        }

        if (!GraphicsEnvironment.isHeadless()) {
            DlgActivation activate = new DlgActivation();
            activate.init(companyName, licenseKey);
            activate.setVisible(true);
            return activate.getActivationKey();
        } else {
            return "";
        }
    }

    /**
     * Throws before touching ServerProperties on any failure, so the stored license key is
     * replaced only once the new one has been activated; installedYear is sent as the v parameter.
     */
    public static void renewLicense(Keys key, String installedYear) throws FbiException {
        if (key.isTrial()) {
            throw new FbiException(FbiMessage.GENERAL, ERROR_MESSAGE_OLD_KEY);
        }

        Map<String, String> params = new HashMap<>();
        params.put("l", key.getLicenseKey());
        params.put("c", key.getRegisteredName());
        params.put("v", installedYear);
        String newLicense = Util.getResponseFromUrl(URLConst.FB_RENEW_LICENSE.getUrl(), params);
        // An empty reply, or one containing the word license, is taken as a refusal rather than a
        // new key.
        if (Util.isEmpty(newLicense) || newLicense.contains("license")) {
            throw new FbiException(FbiMessage.GENERAL, ERROR_MESSAGE_OLD_KEY);
        }

        String activationCode = doActivation(newLicense, key.getRegisteredName());
        if (Util.isEmpty(activationCode)) {
            throw new FbiException(FbiMessage.GENERAL, ERROR_MESSAGE_OLD_KEY);
        }

        ServerProperties.setProperty(PropertyConst.LICENSE_KEY, newLicense);
        ServerProperties.setProperty(PropertyConst.ACTIVATION_KEY, activationCode);
        ServerProperties.saveProperties();
    }

    private static String activateByInternet(String licenseKey, String companyName) {
        // Returns null without contacting the server when offline, which makes doActivation fall
        // back to the dialog.
        if (!Util.isNetworkActive()) {
            return null;
        }

        URL website;
        URLConnection connection;
        String inputLine;

        String actKey = "";
        String error = "";

        try {
            // Null or short arguments are replaced by stored values; for example, a company name
            // of Acme (four characters) is replaced by the upper-cased registered name.
            if (companyName == null || companyName.length() < 5) {
                companyName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME).toUpperCase(Locale.US);
            }

            if (licenseKey == null || licenseKey.length() < 5) {
                licenseKey = ServerProperties.getProperty(PropertyConst.LICENSE_KEY).toUpperCase(Locale.US);
            }

            String validation = getEncodedValidationCode(licenseKey);

            StringBuilder url = new StringBuilder(URLConst.FB_ACTIVATE_AUTO.getUrl());
            url.append("?c=").append(companyName);
            url.append("&l=").append(licenseKey);
            url.append("&v=").append(validation);
            // Spaces are turned into %20 so that names containing spaces still form a URL that can
            // be opened.
            website = new URL(url.toString().replaceAll(" ", "%20"));
            connection = website.openConnection();

            StringBuilder tempKey = new StringBuilder();

            // All reply lines are joined into one string with no separators.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                while ((inputLine = in.readLine()) != null) {
                    tempKey.append(inputLine);
                }
            }

            // A reply starting with ERROR is kept as error text and shown to the user below
            // instead of being used as a key.
            if (!tempKey.toString().startsWith("ERROR")) {
                actKey = tempKey.toString();
            } else {
                error = tempKey.toString();
            }

        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }

        if (error.length() > 1) {
            reportError(error);
            return null;
        } else if (actKey.length() < 35) {
            reportError("Activation Key is invalid");
            return null;
        }

        // Only a key that passed both checks is logged and persisted here, so callers of
        // doActivation receive a key that is already saved.
        Versioning version = new Versioning();
        Util.logUpdate(licenseKey, version.getInstalledVersion(), "activate");
        ServerProperties.setProperty(PropertyConst.ACTIVATION_KEY, actKey);
        ServerProperties.saveProperties();
        return actKey;
    }

    /**
     * Joins the license key, canonical working directory, OS name, canonical host name, host
     * address and user name with | separators. It then encodes that text with EncoderDecoder and
     * turns each byte into one char. Line breaks are stripped so the code fits in a single URL
     * parameter; an IOException yields an empty code.
     */
    private static String getEncodedValidationCode(String licenseKey) {
        try {
            InetAddress localaddr = InetAddress.getLocalHost();
            // Get the local file system directory
            File dir = new File(".");
            StringBuilder s = new StringBuilder();
            s.append(licenseKey);
            s.append("|");
            s.append(dir.getCanonicalPath());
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
            return "";
        }
    }

    private static void reportError(String error) {
        if (!GraphicsEnvironment.isHeadless()) {
            UtilGui.showMessageDialog(error, "Activation Error", JOptionPane.WARNING_MESSAGE);
        } else {
            LOGGER.error(error);
        }
    }
}
