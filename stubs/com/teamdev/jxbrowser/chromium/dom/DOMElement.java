/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 6 API), which is not
 * available: no page is ever loaded. Only the members the program uses.
 */
package com.teamdev.jxbrowser.chromium.dom;

/**
 * An element of a document.
 */
public class DOMElement {

    private final String innerText;

    public DOMElement(String innerText) {
        this.innerText = innerText;
    }

    public String getInnerText() {
        return innerText;
    }
}
