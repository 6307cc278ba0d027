/*
 * Wraps a JPanel in a titled border whose text can be changed after construction; the title starts
 * empty.
 */
package com.dortevia.gui.misc;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel framed by a border that carries its title. The panel's layout is free for its content.
 */
public class IconTitleBorderPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final TitledBorder border = BorderFactory.createTitledBorder("");

    public IconTitleBorderPanel() {
        setBorder(border);
    }

    public void setTitle(String title) {
        border.setTitle(title);
        // Changing the border's text does not redraw the panel by itself, so the repaint is what
        // shows the new title.
        repaint();
    }
}
