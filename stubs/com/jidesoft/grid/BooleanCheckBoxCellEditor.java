/*
 * Stand-in for BooleanCheckBoxCellEditor of the commercial JIDE Grids library, which is not
 * available: a check box editor for Boolean cells and the context that asks for it. Only the
 * members the program uses.
 */
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/**
 * Edits a Boolean value with a centred check box.
 */
public class BooleanCheckBoxCellEditor extends DefaultCellEditor {

    private static final long serialVersionUID = 1L;

    /**
     * The context a property gives to be edited with a check box. Properties carry it to the
     * desktop client, so it is serializable.
     */
    public static final EditorContext CONTEXT = new EditorContext("BooleanCheckBox");

    public BooleanCheckBoxCellEditor() {
        super(new JCheckBox());
        ((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
    }
}
