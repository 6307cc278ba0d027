/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 6 API), which is not
 * available: no page is ever loaded. Only the members the program uses.
 */
package com.teamdev.jxbrowser.chromium;

/**
 * The browser's cache. Nothing is ever loaded, so it is always empty.
 */
public class CacheStorage {

    public void clearCache() {
        // Nothing is cached.
    }
}
