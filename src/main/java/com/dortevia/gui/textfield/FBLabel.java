/*
 * A JTextField set up once in its constructor to act as a label whose text can be selected: not
 * editable, without a border and transparent.
 */
package com.dortevia.gui.textfield;

import javax.swing.JTextField;

/**
 * A label whose text the user can select and copy: a read-only text field without a border that
 * lets its background show through.
 */
public class FBLabel extends JTextField {

    private static final long serialVersionUID = 1L;

    public FBLabel() {
        setEditable(false);
        setBorder(null);
        setOpaque(false);
    }
}
