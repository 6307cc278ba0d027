/*
 * A JButton whose constructor turns off focusability. Nothing here sets the icon or the tool tip;
 * the caller does that.
 */
package com.dortevia.gui.button;

import javax.swing.JButton;

/**
 * An icon button of an {@link FBSideToolbar}. It does not take the keyboard focus, so clicking it
 * leaves the focus in the form; its tool tip says what it does.
 */
public class FBSideToolbarButton extends JButton {

    private static final long serialVersionUID = 1L;

    public FBSideToolbarButton() {
        setFocusable(false);
    }
}
