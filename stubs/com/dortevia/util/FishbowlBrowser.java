/*
 * Stand-in for the program's holder of the embedded browser, which only wraps the commercial
 * embedded Chromium browser; that browser is not available (see the stand-ins in
 * com.teamdev.jxbrowser). No page loads and no script runs: the addresses and scripts the program
 * sends are kept, and the view shows that the browser is not available. Only a test may set a page
 * that stands in for the payment processor's page, with setPage.
 */
package com.dortevia.util;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * One embedded browser for a payment or sign-in page.
 */
public class FishbowlBrowser extends Browser {

    private static volatile BiConsumer<String, PageObject> page;

    private final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    private final List<InjectJsCallback> injectCallbacks = new ArrayList<>();
    private BrowserView browserView;
    private Component contentParent;
    private PageObject window;

    /**
     * Empties the browser's cache before a page is loaded.
     */
    public void clearCache() {
        getCacheStorage().clearCache();
    }

    /**
     * Keeps the callback that puts Java objects into each page before its own scripts run. No
     * page loads here, so it is not called (except for a test's page).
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
        if (page != null) {
            Frame frame = new Frame() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T executeJavaScript(String javaScript) {
                    return (T) ("window".equals(javaScript) ? window : new PageObject(this));
                }
            };
            window = new PageObject(frame);
            for (InjectJsCallback callback : injectCallbacks) {
                callback.on(() -> frame);
            }
        }
    }

    /**
     * Keeps the script; no page is loaded to run it in.
     */
    public void executeJs(String script) {
        scripts.add(script);
        runOnPage(script);
    }

    /**
     * Keeps the script and hands the callback its result, which is always empty (null) since no
     * page is loaded to run it in.
     */
    public <T> void executeJs(String script, Consumer<T> callback) {
        scripts.add(script);
        runOnPage(script);
        callback.accept(null);
    }

    /**
     * Hands the script to a test's page, on a thread of its own as a browser runs page scripts.
     */
    private void runOnPage(String script) {
        BiConsumer<String, PageObject> current = page;
        PageObject loaded = window;
        if (current != null && loaded != null) {
            new Thread(() -> current.accept(script, loaded), "page script").start();
        }
    }

    /**
     * Sets the page that every browser loads from now on, for tests only; null goes back to no
     * page. The page is handed each script the program runs, with the page's window object, which
     * holds what the program put into it.
     */
    public static void setPage(BiConsumer<String, PageObject> testPage) {
        page = testPage;
    }

    /**
     * An object of a test's page: the properties the program put into it.
     */
    public static final class PageObject implements JsObject {

        private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<>());
        private final Frame frame;

        PageObject(Frame frame) {
            this.frame = frame;
        }

        @Override
        public boolean putProperty(String name, Object value) {
            properties.put(name, value);
            return true;
        }

        @Override
        public Frame frame() {
            return frame;
        }

        public Object get(String name) {
            return properties.get(name);
        }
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
