/*
 * Stand-in for the program's holder of the embedded browser, which only wraps the commercial
 * embedded Chromium browser; that browser is not available (see the stand-ins in
 * com.teamdev.jxbrowser). No page loads and no script runs: the addresses and scripts the program
 * sends are kept, and the view shows that the browser is not available.
 */
package com.dortevia.util;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * One embedded browser for a payment or sign-in page.
 */
public class FishbowlBrowser extends Browser {

    private final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    private final List<InjectJsCallback> injectCallbacks = new ArrayList<>();
    private BrowserView browserView;
    private Component contentParent;

    /**
     * Empties the browser's cache before a page is loaded.
     */
    public void clearCache() {
        getCacheStorage().clearCache();
    }

    /**
     * Keeps the callback that puts Java objects into each page before its own scripts run. No
     * page loads here, so it is not called.
     */
    public void injectJs(InjectJsCallback callback) {
        injectCallbacks.add(callback);
    }

    /**
     * @return the component that shows this browser's page, made once
     */
    public BrowserView getBrowserView() {
        if (browserView == null) {
            browserView = new BrowserView();
        }
        return browserView;
    }

    /**
     * Sets the component that pop-ups and dialogs of the page belong to.
     */
    public void setContentParent(Component contentParent) {
        this.contentParent = contentParent;
    }

    public Component getContentParent() {
        return contentParent;
    }

    public void loadUrl(String url) {
        loadURL(url);
    }

    /**
     * Keeps the script; no page is loaded to run it in.
     */
    public void executeJs(String script) {
        scripts.add(script);
    }

    /**
     * Keeps the script and hands the callback its result, which is always empty (null) since no
     * page is loaded to run it in.
     */
    public <T> void executeJs(String script, Consumer<T> callback) {
        scripts.add(script);
        callback.accept(null);
    }

    /**
     * @return the scripts the program asked to run, oldest first
     */
    public List<String> getScripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }

    /**
     * Releases the browser; it can load nothing afterwards.
     */
    public void close() {
        injectCallbacks.clear();
        dispose();
    }
}
