/*
 * Stand-in for JLookupComboBox of the outside component library (com.jdc.components), which is
 * not available: a Swing JComboBox of list entries. Only the members the program uses.
 */
package com.jdc.components;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box of {@link ListItem}s in which typing looks up an entry: the keys typed in quick
 * succession form a prefix, and the first entry whose text starts with it (ignoring case) is
 * selected.
 */
public class JLookupComboBox extends JComboBox<ListItem> {

    private static final long serialVersionUID = 1L;

    /** Keys typed further apart than this start a new prefix. */
    private static final long LOOKUP_DELAY_MILLIS = 1000;

    public JLookupComboBox() {
        setKeySelectionManager(new PrefixKeySelectionManager());
    }

    private static class PrefixKeySelectionManager implements KeySelectionManager {

        private final StringBuilder prefix = new StringBuilder();
        private long lastKeyTime;

        @Override
        public int selectionForKey(char key, ComboBoxModel<?> model) {
            long now = System.currentTimeMillis();
            if (now - lastKeyTime > LOOKUP_DELAY_MILLIS) {
                prefix.setLength(0);
            }
            lastKeyTime = now;
            prefix.append(key);
            String search = prefix.toString().toLowerCase();
            for (int i = 0; i < model.getSize(); i++) {
                Object element = model.getElementAt(i);
                if (element != null && String.valueOf(element).toLowerCase().startsWith(search)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
