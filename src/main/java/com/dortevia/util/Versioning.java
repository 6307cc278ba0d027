/*
 * Asks the common versioning library for the installed and latest versions and words the answer
 * for an information dialog, returning the library's UpdateInfo with its message and dialog type
 * filled in. The registered name and licence key are bundled into Keys only when both have text;
 * otherwise null keys are passed.
 */
package com.dortevia.util;

import com.peldatec.client.common.Keys;

import javax.swing.JOptionPane;

/**
 * Checks whether the download server has a newer version than the installed one, and words the
 * answer as a message for a dialog.
 */
public class Versioning {

    /**
     * Asks the download server for its versions with the server's licence key. Without a licence
     * key or registered name the server is not asked, and the installed version counts as the
     * latest.
     */
    public UpdateInfo checkUpdates(String licenseKey, String registerName) {
        Keys keys = null;
        if (!isEmpty(licenseKey) && !isEmpty(registerName)) {
            keys = new Keys(registerName, licenseKey, null);
        }
        UpdateInfo updateInfo = new com.peldatec.common.versioning.Versioning().checkUpdates(keys);
        if (updateInfo.isUpdateNeeded()) {
            updateInfo.setMessage("Version " + updateInfo.getLatestVersion() + " is available. The installed version is "
                    + updateInfo.getInstalledVersion() + ".");
        } else {
            updateInfo.setMessage("The installed version " + updateInfo.getInstalledVersion() + " is the latest version.");
        }
        updateInfo.setDialogType(JOptionPane.INFORMATION_MESSAGE);
        return updateInfo;
    }

    /**
     * Null, empty and whitespace-only values all count as empty, so "  " also leaves the keys
     * null.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
