/*
 * Declares only a serial version; all behaviour comes from JPasswordField.
 */
package com.dortevia.gui.textfield;

import javax.swing.JPasswordField;

/**
 * The program's password field; it behaves as the Swing password field it is.
 */
public class FBPasswordField extends JPasswordField {

    private static final long serialVersionUID = 1L;
}
