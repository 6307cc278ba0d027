/*
 * Checks that the update and patch checks report nothing to install. No update is needed, offered
 * or downloaded, and a named patch download fails and leaves neither the zip nor its .part file in
 * the patch folder.
 */
package com.peldatec.eve;

import com.peldatec.util.Util;
import com.dortevia.util.UpdateInfo;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The update and patch checks ask the vendor's update service, whose stand-in has nothing new: no
 * update is offered and a named patch is not downloaded.
 */
class UpdateChecksTest {

    @Test
    void updateServiceOffersNothingNew() {
        UpdateInfo updateInfo = UpdateUtil.checkForUpdates();
        // A null UpdateInfo also counts as no update needed.
        assertFalse(updateInfo != null && updateInfo.isUpdateNeeded());
        assertFalse(Eve.isServerUpdateAvailable());
        assertFalse(UpdateUtil.downloadUpdates());
    }

    @Test
    void patchIsNotDownloadedFromTheStandIn() {
        assertFalse(UpdateUtil.downloadPatch("24.1.1-security"));
        // The .part file is checked as well, so a download that stopped halfway also fails the
        // test.
        assertFalse(new File(Util.PATCH_DIR, "24.1.1-security.zip").exists());
        assertFalse(new File(Util.PATCH_DIR, "24.1.1-security.zip.part").exists());
    }
}
