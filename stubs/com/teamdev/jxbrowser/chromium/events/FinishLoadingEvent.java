/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 6 API), which is not
 * available: no page is ever loaded. Only the members the program uses.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

/**
 * A frame has finished loading.
 */
public class FinishLoadingEvent {

    private final Browser browser;
    private final String validatedURL;
    private final boolean mainFrame;

    public FinishLoadingEvent(Browser browser, String validatedURL, boolean mainFrame) {
        this.browser = browser;
        this.validatedURL = validatedURL;
        this.mainFrame = mainFrame;
    }

    public Browser getBrowser() {
        return browser;
    }

    public String getValidatedURL() {
        return validatedURL;
    }

    public boolean isMainFrame() {
        return mainFrame;
    }
}
