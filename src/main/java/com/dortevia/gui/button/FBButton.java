/*
 * Adds nothing to JButton except a serial version id.
 */
package com.dortevia.gui.button;

import javax.swing.JButton;

/**
 * The program's button; it behaves as the Swing button it is.
 */
public class FBButton extends JButton {

    private static final long serialVersionUID = 1L;
}
