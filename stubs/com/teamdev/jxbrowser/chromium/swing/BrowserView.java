/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 6 API), which is not
 * available: no page is ever loaded. Only the members the program uses.
 */
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The component that would show a browser's page. It shows that the embedded browser is not
 * available.
 */
public class BrowserView extends JPanel {

    private static final long serialVersionUID = 1L;

    private final transient Browser browser;

    public BrowserView(Browser browser) {
        super(new BorderLayout());
        this.browser = browser;
        add(new JLabel("The embedded browser is not available.", SwingConstants.CENTER), BorderLayout.CENTER);
    }

    public Browser getBrowser() {
        return browser;
    }
}
