/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 7 API), which is not
 * available: no page is ever loaded and no script runs. Only the members the program uses.
 */
package com.teamdev.jxbrowser.js;

import com.teamdev.jxbrowser.frame.Frame;

/**
 * A JavaScript object of a page.
 */
public interface JsObject {

    /**
     * Sets a property of the object; a {@link JsFunctionCallback} value becomes a function the
     * page can call.
     */
    boolean putProperty(String name, Object value);

    /**
     * @return the frame the object belongs to
     */
    Frame frame();
}
