/*
 * Holds a link's display text and address; open passes the trimmed address to
 * BrowserLauncher.openURL unless there is none.
 */
package com.dortevia.gui.misc;

import com.dortevia.util.BrowserLauncher;

/**
 * A link to a web page: the text it is shown with and the address it opens in the browser.
 */
public class FBLinkInternet {

    private final String text;
    private final String url;

    public FBLinkInternet(String text, String url) {
        this.text = text;
        this.url = url;
    }

    public String getText() {
        return text;
    }

    /**
     * Opens the page in the browser; a link without an address opens nothing.
     */
    public void open() {
        // An address of only spaces counts as none, and spaces around a real address are dropped
        // before it is passed on.
        if (url != null && !url.trim().isEmpty()) {
            BrowserLauncher.openURL(url.trim());
        }
    }
}
