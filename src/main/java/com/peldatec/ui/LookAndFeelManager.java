package com.peldatec.ui;

import com.dortevia.util.logging.FBLogger;

import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Sets the Swing look and feel for a window of the program and refreshes the window to it. A look
 * and feel is named by its id, the name of its class.
 */
public class LookAndFeelManager {

    private final Window window;

    /**
     * @param window the window that is refreshed once a look and feel is loaded
     */
    public LookAndFeelManager(Window window) {
        this.window = window;
    }

    /**
     * The id of the look and feel native to the desktop the program runs on.
     */
    public String getDefaultLAFID() {
        return UIManager.getSystemLookAndFeelClassName();
    }

    /**
     * Loads the default look and feel ({@link #getDefaultLAFID()}).
     */
    public void loadLAF() {
        loadLAF(getDefaultLAFID());
    }

    /**
     * Loads the look and feel with the given id. One that cannot be loaded is logged and the
     * current look and feel stays.
     */
    public void loadLAF(String lafId) {
        try {
            UIManager.setLookAndFeel(lafId);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                 | UnsupportedLookAndFeelException e) {
            FBLogger.warn("Unable to load the look and feel " + lafId, e);
            return;
        }
        if (window != null) {
            SwingUtilities.updateComponentTreeUI(window);
        }
    }
}
