/*
 * Sets up a JTextArea once in its constructor as a multi-line label; unlike FBLabel it also takes
 * no keyboard focus.
 */
package com.dortevia.gui.textfield;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label for a longer text: read-only, wrapped at word boundaries to its width, in the label font
 * and without a background of its own.
 */
public class FBLabelMultiRow extends JTextArea {

    private static final long serialVersionUID = 1L;

    public FBLabelMultiRow() {
        setEditable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(false);
        setFocusable(false);
        setBorder(null);
        // The look and feel may have no Label.font entry; the area then keeps the font it already
        // has.
        if (UIManager.getFont("Label.font") != null) {
            setFont(UIManager.getFont("Label.font"));
        }
    }
}
