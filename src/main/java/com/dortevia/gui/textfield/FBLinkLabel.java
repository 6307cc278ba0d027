/*
 * Styles a JLabel as a link in the constructor and holds one FBLinkInternet, which a mouse click
 * opens. setLink takes a ready link and may take over its text. setURL builds a link from the
 * label's current text and a URLConst address, so the label's text should be set before calling
 * it.
 */
package com.dortevia.gui.textfield;

import com.dortevia.gui.misc.FBLinkInternet;
import com.peldatec.util.URLConst;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

/**
 * A label that looks like a link (blue and underlined, with the hand cursor). A click opens the
 * link set on it; without one it only tells its own mouse listeners.
 */
public class FBLinkLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    private static final Color LINK_COLOR = new Color(0, 102, 204);

    private FBLinkInternet link;

    public FBLinkLabel() {
        setForeground(LINK_COLOR);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Copies the current font's attributes and adds only the underline, so family, size and
        // style are kept.
        Map<TextAttribute, Object> attributes = new HashMap<>(getFont().getAttributes());
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        setFont(new Font(attributes));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A disabled label, or one with no link, ignores the click; the label's other
                // mouse listeners still get it.
                if (link != null && isEnabled()) {
                    link.open();
                }
            }
        });
    }

    /**
     * The link a click opens (null for none); the label shows the link's text where it has one.
     */
    public void setLink(FBLinkInternet link) {
        this.link = link;
        // A link whose text is null or empty leaves the label's text as it was.
        if (link != null && link.getText() != null && !link.getText().isEmpty()) {
            setText(link.getText());
        }
    }

    /**
     * Links to one of the program's web addresses; the label's text stays as it is.
     */
    public void setURL(URLConst url) {
        // The text is read now, so changing the label's text later does not change the text the
        // link was built with.
        this.link = url == null ? null : new FBLinkInternet(getText(), url.getUrl());
    }
}
