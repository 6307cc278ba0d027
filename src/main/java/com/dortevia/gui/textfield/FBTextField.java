/*
 * Installs a DocumentFilter on the field's document, and every insert (typed, pasted or set by
 * code) passes through its replace method. That method first asks acceptsInput, which subclasses
 * override to reject characters, then cuts the text to the room that maxCharacters leaves.
 */
package com.dortevia.gui.textfield;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * The program's text field. It can limit how many characters it takes: typed or pasted text that
 * would go past the limit is cut off there.
 */
public class FBTextField extends JTextField {

    private static final long serialVersionUID = 1L;

    /** The most characters the field takes; 0 for no limit. */
    private int maxCharacters;

    /**
     * The filter can only be set on an AbstractDocument; the default document of a JTextField is
     * one.
     */
    public FBTextField() {
        ((AbstractDocument) getDocument()).setDocumentFilter(new InputFilter());
    }

    /**
     * @param maxCharacters the most characters the field takes; 0 or less for no limit. Text
     *                      already longer stays until it is edited.
     */
    public void setMaxCharacters(int maxCharacters) {
        // A negative limit is stored as 0, which means no limit.
        this.maxCharacters = Math.max(0, maxCharacters);
    }

    /**
     * Whether the field takes the text being typed or pasted; every text by default.
     */
    protected boolean acceptsInput(String text) {
        return true;
    }

    /**
     * Cuts new text off at the character limit and drops text the field does not take.
     */
    private class InputFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
            // An insert is a replace of nothing, so both paths share one check.
            replace(fb, offset, 0, text, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            String input = text == null ? "" : text;
            // A rejected text drops the whole insert, not just its bad characters; removals carry
            // empty text and always pass.
            if (!input.isEmpty() && !acceptsInput(input)) {
                return;
            }
            if (maxCharacters > 0) {
                // Room is the limit minus what remains once the replaced range is gone: with limit
                // 5, length 4 and 0 characters replaced, room is 1, so a paste of "abc" becomes
                // "a".
                int room = maxCharacters - (fb.getDocument().getLength() - length);
                // A full field takes no plain insert, but a replace over a selection still goes
                // on, so the selection is at least removed.
                if (room <= 0 && length == 0) {
                    return;
                }
                if (input.length() > Math.max(room, 0)) {
                    input = input.substring(0, Math.max(room, 0));
                }
            }
            fb.replace(offset, length, input, attrs);
        }
    }
}
