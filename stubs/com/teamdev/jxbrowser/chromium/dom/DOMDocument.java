/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 6 API), which is not
 * available: no page is ever loaded. Only the members the program uses.
 */
package com.teamdev.jxbrowser.chromium.dom;

/**
 * The document of a page. No page is ever loaded, so the document has no elements.
 */
public class DOMDocument {

    /**
     * @return the element looked for, or null when there is none (always, here)
     */
    public DOMElement findElement(By by) {
        return null;
    }
}
