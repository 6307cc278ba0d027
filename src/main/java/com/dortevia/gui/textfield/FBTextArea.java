/*
 * Wires a caret listener to updateBracketPopup. That method asks getBracketAtCaret for a bracket
 * beside the caret and findMatchingBracket for its partner, and shows the partner's line in a
 * tooltip popup when the partner lies outside the visible rectangle. There is at most one popup at
 * a time: every caret move, every focus loss and turning the feature off hide the current one
 * first. The two lookups are protected, so subclasses can reuse them.
 */
package com.dortevia.gui.textfield;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.text.BadLocationException;

/**
 * The program's text area, wrapped at word boundaries. When the caret stands next to a bracket
 * whose partner is scrolled out of view, a small popup over the area shows the line that holds the
 * partner (unless turned off with {@link #setShowMatchedBracketPopup(boolean)}).
 */
public class FBTextArea extends JTextArea {

    private static final long serialVersionUID = 1L;

    /**
     * Paired by index: the opening and closing bracket of one kind sit at the same position in
     * these two strings.
     */
    private static final String OPENING = "([{";
    private static final String CLOSING = ")]}";

    private boolean showMatchedBracketPopup = true;
    /**
     * The popup now shown, or null; transient, so it is left out of serialization.
     */
    private transient Popup bracketPopup;

    public FBTextArea() {
        setLineWrap(true);
        setWrapStyleWord(true);
        addCaretListener(e -> updateBracketPopup());
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                hideBracketPopup();
            }
        });
    }

    public void setShowMatchedBracketPopup(boolean showMatchedBracketPopup) {
        this.showMatchedBracketPopup = showMatchedBracketPopup;
        if (!showMatchedBracketPopup) {
            hideBracketPopup();
        }
    }

    private void updateBracketPopup() {
        // Removes any earlier popup before deciding again, so a moved caret never leaves an old
        // one on screen.
        hideBracketPopup();
        // getLocationOnScreen below needs the area to be showing.
        if (!showMatchedBracketPopup || !isShowing()) {
            return;
        }
        int bracket = getBracketAtCaret();
        int match = bracket < 0 ? -1 : findMatchingBracket(getText(), bracket);
        if (match < 0) {
            return;
        }
        try {
            Rectangle2D matchView = modelToView2D(match);
            Rectangle visible = getVisibleRect();
            // A partner already in view needs no popup; only a partner whose bounds lie wholly
            // inside the visible rectangle counts as in view.
            if (matchView == null || visible.contains(matchView.getBounds())) {
                return;
            }
            int line = getLineOfOffset(match);
            int start = getLineStartOffset(line);
            int end = getLineEndOffset(line);
            // The line's end offset includes its line break, which is stripped so the tip stays on
            // one row.
            String lineText = getText(start, end - start).replaceAll("[\\r\\n]+$", "");
            JToolTip tip = createToolTip();
            // getLineOfOffset counts lines from 0; the user sees them counted from 1.
            tip.setTipText((line + 1) + ": " + lineText);
            Point origin = getLocationOnScreen();
            int x = origin.x + visible.x;
            // Places the tip just above the top left corner of the visible part, so it covers what
            // lies above the area and not the text itself.
            int y = origin.y + visible.y - tip.getPreferredSize().height;
            bracketPopup = PopupFactory.getSharedInstance().getPopup(this, tip, x, y);
            bracketPopup.show();
        } catch (BadLocationException e) {
            // the text changed under the caret; no popup
        }
    }

    private void hideBracketPopup() {
        if (bracketPopup != null) {
            bracketPopup.hide();
            bracketPopup = null;
        }
    }

    /**
     * The offset of the bracket just before the caret or, failing that, just after it; -1 when the
     * caret stands next to no bracket.
     */
    protected int getBracketAtCaret() {
        String text = getText();
        int caret = getCaretPosition();
        // A bracket before the caret wins: with the caret at 1 in ")(", the result is 0, not 1.
        // The length check keeps a caret past the text from reading outside it.
        if (caret > 0 && caret <= text.length() && isBracket(text.charAt(caret - 1))) {
            return caret - 1;
        }
        if (caret < text.length() && isBracket(text.charAt(caret))) {
            return caret;
        }
        return -1;
    }

    private static boolean isBracket(char c) {
        return OPENING.indexOf(c) >= 0 || CLOSING.indexOf(c) >= 0;
    }

    /**
     * The offset of the bracket that pairs with the one at the offset, counting nested pairs of
     * the same kind; -1 when it has no partner or there is no bracket at the offset.
     */
    protected static int findMatchingBracket(String text, int offset) {
        if (offset < 0 || offset >= text.length()) {
            return -1;
        }
        char c = text.charAt(offset);
        // The index into OPENING or CLOSING gives the kind; an opening bracket is searched
        // forward, a closing one backward.
        int kind = OPENING.indexOf(c);
        boolean forward = kind >= 0;
        if (!forward) {
            kind = CLOSING.indexOf(c);
            if (kind < 0) {
                return -1;
            }
        }
        char open = OPENING.charAt(kind);
        char close = CLOSING.charAt(kind);
        int depth = 0;
        int step = forward ? 1 : -1;
        // Depth counts unclosed pairs of this kind only, moving by step, so it rises away from the
        // start bracket in either direction; the first offset where it is back to 0 holds the
        // partner. For "(a(b))" from 0 the depths are 1, 1, 2, 2, 1, 0, so the result is 5.
        for (int i = offset; i >= 0 && i < text.length(); i += step) {
            char ch = text.charAt(i);
            if (ch == open) {
                depth += step;
            } else if (ch == close) {
                depth -= step;
            }
            if (depth == 0) {
                return i;
            }
        }
        // The scan ran off the start or end of the text with the pair still open.
        return -1;
    }
}
