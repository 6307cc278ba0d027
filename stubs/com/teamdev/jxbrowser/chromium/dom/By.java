/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 6 API), which is not
 * available: no page is ever loaded. Only the members the program uses.
 */
package com.teamdev.jxbrowser.chromium.dom;

/**
 * How an element of a document is looked for.
 */
public final class By {

    private final String id;

    private By(String id) {
        this.id = id;
    }

    /**
     * Looks for the element with this id attribute.
     */
    public static By id(String id) {
        return new By(id);
    }

    public String getId() {
        return id;
    }
}
