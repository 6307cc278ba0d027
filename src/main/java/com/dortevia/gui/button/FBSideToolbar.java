/*
 * Sets up a vertical JToolBar once, in its constructor; the caller adds the buttons as with any
 * tool bar, and they stack from top to bottom.
 */
package com.dortevia.gui.button;

import javax.swing.JToolBar;

/**
 * The narrow tool bar beside a list or table, holding {@link FBSideToolbarButton}s one above the
 * other. It stays in place (it cannot be dragged off) and shows its buttons' borders only under
 * the mouse.
 */
public class FBSideToolbar extends JToolBar {

    private static final long serialVersionUID = 1L;

    public FBSideToolbar() {
        super(VERTICAL);
        setFloatable(false);
        setRollover(true);
    }
}
