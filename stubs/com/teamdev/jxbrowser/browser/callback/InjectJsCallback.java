/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 7 API), which is not
 * available: no page is ever loaded and no script runs. Only the members the program uses.
 */
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.frame.Frame;

/**
 * Called when a frame is ready for scripts, before the page's own scripts run, so Java objects
 * can be put into the page.
 */
@FunctionalInterface
public interface InjectJsCallback {

    Response on(Params params);

    /**
     * What the callback is given.
     */
    interface Params {

        /**
         * @return the frame being loaded
         */
        Frame frame();
    }

    /**
     * What the callback answers.
     */
    final class Response {

        private static final Response PROCEED = new Response();

        private Response() {
        }

        /**
         * Lets the page load on.
         */
        public static Response proceed() {
            return PROCEED;
        }
    }
}
