/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 6 API), which is not
 * available: no page is ever loaded. Only the members the program uses.
 */
package com.teamdev.jxbrowser.chromium;

/**
 * The browser's cookies. No page is ever loaded, so no cookie is ever stored.
 */
public class CookieStorage {

    /**
     * @return how many cookies were deleted: none
     */
    public int deleteAll() {
        return 0;
    }
}
