/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 6 API), which is not
 * available: no page is ever loaded. Only the members the program uses.
 */
package com.teamdev.jxbrowser.chromium.events;

/**
 * A load listener that does nothing until a subclass says otherwise.
 */
public abstract class LoadAdapter implements LoadListener {

    @Override
    public void onFinishLoadingFrame(FinishLoadingEvent event) {
    }
}
