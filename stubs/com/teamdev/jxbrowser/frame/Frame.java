/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 7 API), which is not
 * available: no page is ever loaded and no script runs. Only the members the program uses.
 */
package com.teamdev.jxbrowser.frame;

/**
 * A frame of a loaded page, in which scripts run.
 */
public interface Frame {

    /**
     * Runs a script in this frame and returns its result, e.g. a {@link com.teamdev.jxbrowser.js.JsObject}
     * for a script that evaluates to an object.
     */
    <T> T executeJavaScript(String javaScript);
}
