/*
 * Shows one label in the centre of a border layout carrying a module icon and a title; the setters
 * change that label in place.
 */
package com.dortevia.gui.panel;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The heading across the top of a window: the icon of the module the window belongs to and its
 * title in large bold type.
 */
public class TitlePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel titleLabel = new JLabel();

    public TitlePanel() {
        super(new BorderLayout());
        // Keeps the current font family and raises its size by six points in bold, for example 12
        // to 18.
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 6f));
        titleLabel.setIconTextGap(10);
        // Padding of 8 pixels above and below and 10 at the sides keeps the heading off the
        // window's edges.
        setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        add(titleLabel, BorderLayout.CENTER);
    }

    /**
     * @param icon the module's icon; null for none
     */
    public void setModuleIcon(Icon icon) {
        titleLabel.setIcon(icon);
    }

    public void setModuleTitle(String title) {
        titleLabel.setText(title);
    }
}
