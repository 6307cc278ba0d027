/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 7 API), which is not
 * available: no page is ever loaded and no script runs. Only the members the program uses.
 */
package com.teamdev.jxbrowser.js;

/**
 * Java code a page calls as a JavaScript function.
 */
@FunctionalInterface
public interface JsFunctionCallback {

    /**
     * @param args the arguments the page passed
     * @return the value the function returns to the page
     */
    Object invoke(Object... args);
}
