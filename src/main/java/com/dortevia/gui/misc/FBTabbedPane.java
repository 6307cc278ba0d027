/*
 * A Swing tabbed pane under the program's own type, adding no behaviour.
 */
package com.dortevia.gui.misc;

import javax.swing.JTabbedPane;

/**
 * The program's tabbed pane; it behaves as the Swing tabbed pane it is.
 */
public class FBTabbedPane extends JTabbedPane {

    private static final long serialVersionUID = 1L;
}
