/*
 * Adds two features to FBTextArea. Each document insert or removal restarts a one-shot Swing
 * timer. When the timer fires, inspect scans the whole text with a stack of open brackets and a
 * quote state, and replaces the red highlights it keeps in problemHighlights. A mouse press, once
 * the caret has taken it, may call moveIntoVirtualSpace, which pads the clicked line with spaces.
 * The timer and the invoked-later click both run on the event dispatch thread.
 */
package com.dortevia.gui.textfield;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * A plain text editor for code such as SQL: a monospaced font and lines that are not wrapped.
 * <p>
 * With auto inspecting on, the text is checked shortly after each change and every bracket
 * without a partner, and every quote left open, is underlined in red. Brackets inside quotes
 * (' " `) do not count.
 * <p>
 * With virtual space allowed, a click to the right of a line's end puts the caret where the click
 * was, filling the line with spaces up to there.
 */
public class FbCodeEditor extends FBTextArea {

    private static final long serialVersionUID = 1L;

    private static final String QUOTES = "'\"`";
    /**
     * Paired by index: a closing bracket matches the opening one at the same position.
     */
    private static final String OPENING = "([{";
    private static final String CLOSING = ")]}";
    /** How long the text must rest before it is inspected. */
    private static final int INSPECTION_DELAY_MILLIS = 300;

    private boolean autoInspecting;
    private boolean virtualSpaceAllowed;
    private final Timer inspectionTimer;
    /**
     * The tags the highlighter returned for the current marks, kept so that clearProblems removes
     * exactly these and no other highlights.
     */
    private final List<Object> problemHighlights = new ArrayList<>();

    public FbCodeEditor() {
        setLineWrap(false);
        // Keeps the size of the current font (12 when there is none) and changes only the family.
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont() == null ? 12 : getFont().getSize()));
        inspectionTimer = new Timer(INSPECTION_DELAY_MILLIS, e -> inspect());
        // One-shot: each change restarts it, so a burst of typing leads to a single inspection 300
        // ms after the last keystroke.
        inspectionTimer.setRepeats(false);
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            // Attribute changes leave the characters as they are, so they need no inspection.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (virtualSpaceAllowed && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                    // After the caret has taken the click, so the spaces go where it landed.
                    SwingUtilities.invokeLater(() -> moveIntoVirtualSpace(e.getX(), e.getY()));
                }
            }
        });
    }

    public void setAutoInspecting(boolean autoInspecting) {
        this.autoInspecting = autoInspecting;
        if (autoInspecting) {
            // Turning it on marks the current text at once instead of waiting for an edit.
            inspect();
        } else {
            // Stops a pending run, so no marks come back after the feature is off.
            inspectionTimer.stop();
            clearProblems();
        }
    }

    public void setVirtualSpaceAllowed(boolean virtualSpaceAllowed) {
        this.virtualSpaceAllowed = virtualSpaceAllowed;
    }

    private void textChanged() {
        if (autoInspecting) {
            inspectionTimer.restart();
        }
    }

    /**
     * Underlines the brackets without a partner and the quotes left open.
     */
    private void inspect() {
        clearProblems();
        String text = getText();
        Deque<Integer> open = new ArrayDeque<>();
        List<Integer> problems = new ArrayList<>();
        int quoteStart = -1;
        char quote = 0;
        // Walks the text once. Inside a quote only an escape and the closing quote matter;
        // outside, opening brackets are pushed and each closing bracket must match the top of the
        // stack.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoteStart >= 0) {
                if (c == '\\') {
                    // A backslash inside a quote skips the next character, so an escaped quote
                    // does not close the string.
                    i++;
                } else if (c == quote) {
                    quoteStart = -1;
                }
            } else if (QUOTES.indexOf(c) >= 0) {
                quoteStart = i;
                quote = c;
            } else if (OPENING.indexOf(c) >= 0) {
                open.push(i);
            } else if (CLOSING.indexOf(c) >= 0) {
                // A closing bracket of another kind, or one with nothing open, is marked and the
                // stack is left as it is. For "(a]" the ']' is marked and the '(' stays open, so
                // both get underlined.
                if (!open.isEmpty() && OPENING.indexOf(text.charAt(open.peek())) == CLOSING.indexOf(c)) {
                    open.pop();
                } else {
                    problems.add(i);
                }
            }
        }
        // Whatever is still open at the end never found its partner.
        problems.addAll(open);
        if (quoteStart >= 0) {
            // Only the quote that opens the unclosed string is marked, not the text after it.
            problems.add(quoteStart);
        }
        Highlighter highlighter = getHighlighter();
        for (int offset : problems) {
            try {
                // Each mark covers one character, which the painter underlines.
                problemHighlights.add(highlighter.addHighlight(offset, offset + 1, PROBLEM_PAINTER));
            } catch (BadLocationException e) {
                // the offset came from the text just read
            }
        }
    }

    private void clearProblems() {
        for (Object highlight : problemHighlights) {
            getHighlighter().removeHighlight(highlight);
        }
        problemHighlights.clear();
    }

    /**
     * Where a click falls right of a line's end, fills the line with spaces up to the click and
     * puts the caret there.
     */
    private void moveIntoVirtualSpace(int x, int y) {
        try {
            // A click past a line's end maps to that line's end offset, which is what the check
            // below looks for.
            int offset = viewToModel2D(new java.awt.Point(x, y));
            int line = getLineOfOffset(offset);
            int lineEnd = getLineEndOffset(line);
            // getLineEndOffset counts the line break; stepping back over it gives the offset
            // before the break, where the spaces belong.
            if (lineEnd > 0 && lineEnd <= getDocument().getLength() && lineEnd > getLineStartOffset(line)
                    && "\n".equals(getText(lineEnd - 1, 1))) {
                lineEnd--;
            }
            // A click on the text itself lands inside the line, and the caret stays where Swing
            // put it.
            if (offset != lineEnd) {
                return;
            }
            Rectangle2D end = modelToView2D(lineEnd);
            int spaceWidth = getFontMetrics(getFont()).charWidth(' ');
            // A click below the last row also maps to its end; the height check keeps such clicks
            // from padding that line.
            if (end == null || spaceWidth <= 0 || y < end.getY() || y > end.getMaxY()) {
                return;
            }
            // Rounds the gap to whole spaces: with the line end at x 40, a click at 63 and a space
            // width of 7, the gap is 23 / 7 = 3.3, so 3 spaces.
            int spaces = (int) Math.round((x - end.getX()) / spaceWidth);
            if (spaces > 0) {
                // This insert is a document change too, so it restarts the inspection timer when
                // auto inspecting is on.
                getDocument().insertString(lineEnd, " ".repeat(spaces), null);
                setCaretPosition(lineEnd + spaces);
            }
        } catch (BadLocationException e) {
            // the click fell outside the text
        }
    }

    /**
     * A red wavy line under the marked characters.
     */
    private static final Highlighter.HighlightPainter PROBLEM_PAINTER = new Highlighter.HighlightPainter() {
        @Override
        public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
            try {
                Rectangle2D start = c.modelToView2D(p0);
                Rectangle2D end = c.modelToView2D(p1);
                if (start == null || end == null) {
                    return;
                }
                // Spans from the position before the marked character to the one after it, so the
                // wave is as wide as the character.
                Rectangle area = start.getBounds().union(end.getBounds());
                int baseline = area.y + area.height - 2;
                g.setColor(Color.RED);
                // Draws 2-pixel dashes alternately on the baseline and one pixel below it, and at
                // least 4 pixels wide, so a narrow character still shows a wave.
                for (int xPos = area.x; xPos < area.x + Math.max(area.width, 4); xPos += 2) {
                    int yPos = ((xPos - area.x) / 2) % 2 == 0 ? baseline : baseline + 1;
                    g.drawLine(xPos, yPos, xPos + 1, yPos);
                }
            } catch (BadLocationException e) {
                // the highlight no longer fits the text
            }
        }
    };
}
