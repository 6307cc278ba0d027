package com.peldatec.eve;

import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.dialogs.DlgActivation;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.gui.util.UtilGui;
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
import java.net.URLEncoder;
import java.util.Locale;
import javax.swing.JOptionPane;

public class ActivationUtil {

    private ActivationUtil() {

    }

    /**
     * Tries online activation first; returns an empty string when that fails and no display is
     * available for the manual dialog.
     */
    public static String doActivation(String licenseKey, String companyName) {
        String activationKey = activateByInternet(licenseKey, companyName);

        if (!Util.isEmpty(activationKey)) {
            return activationKey;
        }

        if (!GraphicsEnvironment.isHeadless()) {
            DlgActivation activate = new DlgActivation();
            // The dialog is pre-filled only when both values are present, otherwise it opens
            // blank.
            if (!Util.isEmpty(licenseKey) && !Util.isEmpty(companyName)) {
                activate.init(companyName, licenseKey);
            }

            activate.setVisible(true);

            // Reached after the dialog closes; the result is whatever key the user entered there.
            return activate.getActivationKey();
        } else {
            return "";
        }
    }


    /**
     * Activate via internet using the license key and company name, falling back to the stored values when
     * the given ones are missing or too short.
     *
     * @param licenseKey  license key of current installation
     * @param companyName registered company name
     * @return the activation key, or null if activation failed
     */
    private static String activateByInternet(String licenseKey, String companyName) {
        if (!Util.isNetworkActive()) {
            return null;
        }

        String actKey = "";
        String error = "";

        try {
            /**
             * Are there already valid license values in the configuration we can use? Load the license values
             */
            if ((companyName == null) || (companyName.length() < 5)) {
                companyName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME).toUpperCase(Locale.US);
            }
            if ((licenseKey == null) || (licenseKey.length() < 5)) {
                licenseKey = ServerProperties.getProperty(PropertyConst.LICENSE_KEY).toUpperCase(Locale.US);
            }

            /**
             * Collect system specific data on this computer, we need that to identify this local copy of the installation
             */
            final String validation = getEncodedValidationCode(licenseKey);

            /**
             * Now do a request to the licensing server
             */
            final StringBuilder url = new StringBuilder(URLConst.FB_ACTIVATE_AUTO.getUrl());
            url.append("?c=").append(URLEncoder.encode(companyName, "UTF-8"));
            url.append("&l=").append(URLEncoder.encode(licenseKey, "UTF-8"));
            url.append("&v=").append(URLEncoder.encode(validation, "UTF-8"));

            // URLEncoder turns spaces into "+", so this replacement only affects spaces in the
            // base URL itself, not in the encoded parameters.
            final URL webSite = new URL(url.toString().replaceAll(" ", "%20"));
            final URLConnection connection = webSite.openConnection();

            /**
             * Read the response from the request
             */
            final StringBuilder tempKey = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String inputLine;

                while (((inputLine = in.readLine()) != null)) {
                    tempKey.append(inputLine);
                }
            }

            /**
             * Check for errors
             */
            if (!tempKey.toString().startsWith("ERROR")) {
                actKey = tempKey.toString();
            } else {
                error = tempKey.toString();
            }
        } catch (final IOException e) {
            // Network and read failures end activation silently, with no dialog; the caller then
            // falls back to manual entry.
            FBLogger.error(e.getMessage(), e);
            return null;
        }

        /**
         * If errors were returned by the activation service, report error to User
         */
        if (error.length() > 1) {
            reportError(error);
            return null;
        }

        // A key shorter than 35 characters is rejected even when the server reported no error, so
        // an empty or truncated response never gets stored as the activation key.
        if (actKey.length() < 35) {
            reportError("Activation Key is invalid");
            return null;
        }

        final Versioning version = new Versioning();
        Util.logUpdate(companyName, licenseKey, version.getInstalledVersion(), "activate");

        /**
         * Add the given activation key to the configuration and save it
         */
        ServerProperties.setProperty(PropertyConst.ACTIVATION_KEY, actKey);
        ServerProperties.saveProperties();

        return actKey;
    }

    private static String getEncodedValidationCode(String licenseKey) {
        try {
            final InetAddress localaddr = InetAddress.getLocalHost();
            final File dir = new java.io.File(".");

            final StringBuilder s = new StringBuilder();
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

            final String str = s.toString();

            final EncoderDecoder coder = new EncoderDecoder();
            int i = 0;
            final byte[] bytes = coder.encodeBase64(str);
            final StringBuilder code = new StringBuilder();
            // Each Base64 byte is ASCII, so casting it straight to char rebuilds the encoded text
            // without a charset.
            while (i < bytes.length) {
                code.append((char) bytes[i]);
                i++;
            }
            String subCode = code.toString();
            // Line breaks inserted by the encoder are stripped so the code fits in a single query
            // parameter.
            subCode = subCode.replaceAll("\n", "");
            subCode = subCode.replaceAll("\r", "");
            return subCode;
        } catch (final IOException ignore) {
        }

        // If the canonical path cannot be resolved, an empty validation code is sent and the
        // request still goes out.
        return "";
    }


    /**
     * Shows a warning dialog when a display is available, otherwise writes the message to the log.
     */
    private static void reportError(String error) {
        if (!GraphicsEnvironment.isHeadless()) {
            UtilGui.showMessageDialog(error, "Activation Error", JOptionPane.WARNING_MESSAGE);
        } else {
            FBLogger.error(error);
        }
    }
}
