/*
 * Static helper, with a private constructor so it is never instantiated, that hands a URL to
 * java.awt.Desktop. openURL checks for browser support first, then logs the expected failures
 * instead of throwing them.
 */
package com.dortevia.util;

import com.dortevia.util.logging.FBLogger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens web pages in the desktop's default browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * Opens the page in the default browser. Where the desktop offers no browser (for example on a
     * server without a display) or the address is not valid, the failure is logged and nothing
     * opens.
     */
    public static void openURL(String url) {
        // Checking both conditions first avoids getDesktop throwing where Desktop is unsupported
        // and browse failing where BROWSE is not offered.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            FBLogger.warn("No browser is available to open " + url);
            return;
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException | UnsupportedOperationException e) {
            FBLogger.error("Unable to open " + url, e);
        }
    }
}
