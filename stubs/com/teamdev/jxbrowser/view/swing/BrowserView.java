/*
 * Stand-in for the commercial embedded Chromium browser (JxBrowser 7 API), which is not
 * available: no page is ever loaded and no script runs. Only the members the program uses.
 */
package com.teamdev.jxbrowser.view.swing;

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

    /**
     * Binds no browser, unlike JxBrowser 7, whose view comes from
     * BrowserView.newInstance(browser).
     */
    public BrowserView() {
        super(new BorderLayout());
        add(new JLabel("The embedded browser is not available.", SwingConstants.CENTER), BorderLayout.CENTER);
    }
}
