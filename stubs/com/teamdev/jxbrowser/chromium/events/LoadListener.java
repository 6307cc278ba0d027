/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 6 API), which is not
 * available: no page is ever loaded. Only the members the program uses.
 */
package com.teamdev.jxbrowser.chromium.events;

/**
 * Told when a frame of a page has finished loading.
 */
public interface LoadListener {

    void onFinishLoadingFrame(FinishLoadingEvent event);
}
