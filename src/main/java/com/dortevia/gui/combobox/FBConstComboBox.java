/*
 * Wraps a JComboBox of FBConst values. init loads the model, the renderer shows each constant's
 * name, and the id methods translate between constant ids and the selection. Change listeners are
 * kept in the component's own listener list and are told from selectedItemChanged, which JComboBox
 * calls when the selected item changes. They therefore hear a selection made by the user and one
 * made through setSelectedID alike.
 */
package com.dortevia.gui.combobox;

import com.dortevia.sdk.constants.FBConst;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A combo box of constants, shown by name and selected by id. Change listeners hear every change
 * of the selection.
 */
public class FBConstComboBox<E extends FBConst> extends JComboBox<E> {

    private static final long serialVersionUID = 1L;

    public FBConstComboBox() {
        setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                Object text = value instanceof FBConst ? ((FBConst) value).getName() : value;
                // A null entry, or a constant with no name, renders as a blank so its row keeps
                // its height.
                return super.getListCellRendererComponent(list, text == null ? " " : text, index, isSelected, cellHasFocus);
            }
        });
    }

    /**
     * Offers the constants, in the order given, with none selected.
     */
    public void init(List<E> constants) {
        DefaultComboBoxModel<E> model = new DefaultComboBoxModel<>();
        for (E constant : constants) {
            model.addElement(constant);
        }
        setModel(model);
        // DefaultComboBoxModel selects the first constant added to it, and this clears that
        // selection so the box starts empty.
        setSelectedIndex(-1);
    }

    /**
     * Offers the constants, in the order given, with none selected.
     */
    public void init(E[] constants) {
        init(Arrays.asList(constants));
    }

    /**
     * The selected constant; null when none is selected.
     */
    @SuppressWarnings("unchecked")
    public E getSelectedConst() {
        Object selected = getSelectedItem();
        return selected instanceof FBConst ? (E) selected : null;
    }

    /**
     * The id of the selected constant; -1 when none is selected.
     */
    public int getSelectedID() {
        E selected = getSelectedConst();
        // -1 stands for no selection, so a constant whose id is -1 cannot be told from none.
        return selected == null ? -1 : selected.getId();
    }

    /**
     * Selects the constant with the given id; none is selected when no constant offered has it.
     */
    public void setSelectedID(int id) {
        for (int i = 0; i < getItemCount(); i++) {
            E constant = getItemAt(i);
            // When ids repeat, the first constant with the id wins; null entries are skipped.
            if (constant != null && constant.getId() == id) {
                setSelectedIndex(i);
                return;
            }
        }
        // An unknown id clears the selection rather than keeping the old one: setSelectedID(99)
        // with no such constant leaves getSelectedID returning -1.
        setSelectedIndex(-1);
    }

    public void addChangeListener(ChangeListener listener) {
        // listenerList is the component's EventListenerList, shared with the box's other listeners
        // and kept apart by listener type.
        listenerList.add(ChangeListener.class, listener);
    }

    /**
     * Called by the combo box once per change of the selection; tells the change listeners too.
     */
    @Override
    protected void selectedItemChanged() {
        // super fires the item events first, so item listeners hear the change before the change
        // listeners do.
        super.selectedItemChanged();
        // All the listeners share one event, whose source is this combo box.
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listenerList.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }
}
