/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 6 API), which is not
 * available: no page is ever loaded. Only the members the program uses.
 */
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.dom.DOMDocument;
import com.teamdev.jxbrowser.chromium.events.LoadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A browser that loads nothing: it keeps the addresses it is asked to load and the listeners
 * added to it. As no page ever loads, no listener is ever called.
 */
public class Browser {

    private final List<String> loadedUrls = Collections.synchronizedList(new ArrayList<>());
    private final List<LoadListener> loadListeners = new ArrayList<>();
    private final CacheStorage cacheStorage = new CacheStorage();
    private final CookieStorage cookieStorage = new CookieStorage();
    private boolean disposed;

    public void loadURL(String url) {
        loadedUrls.add(url);
    }

    /**
     * @return the addresses asked for so far, oldest first
     */
    public List<String> getLoadedUrls() {
        synchronized (loadedUrls) {
            return new ArrayList<>(loadedUrls);
        }
    }

    public void addLoadListener(LoadListener listener) {
        loadListeners.add(listener);
    }

    /**
     * @return the document of the current page; with no page loaded, an empty document
     */
    public DOMDocument getDocument() {
        return new DOMDocument();
    }

    public CacheStorage getCacheStorage() {
        return cacheStorage;
    }

    public CookieStorage getCookieStorage() {
        return cookieStorage;
    }

    /**
     * Only marks the browser disposed and drops its listeners; the real dispose also shuts down
     * the browser's Chromium instance and frees its native resources.
     */
    public void dispose() {
        disposed = true;
        loadListeners.clear();
    }

    public boolean isDisposed() {
        return disposed;
    }
}
