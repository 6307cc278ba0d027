/*
 * Binds keystrokes to a button through the button's window-wide input and action maps, so the key
 * clicks the button wherever the focus is in its window. The static register methods build the
 * keystroke and give each binding its own ButtonAction, which tests the button's state at the
 * moment the key is pressed.
 */
package com.dortevia.gui.button;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Clicks a button from the keyboard: registered for a key, the button is clicked when the key is
 * pressed anywhere in its window, as long as the button is shown and enabled.
 */
public class ButtonAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final AbstractButton button;

    public ButtonAction(AbstractButton button) {
        this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Tested on every press rather than when the key is registered, so a hidden or disabled
        // button ignores the key without being unregistered; doClick then runs the button's own
        // listeners.
        if (button.isShowing() && button.isEnabled()) {
            button.doClick();
        }
    }

    /**
     * Ctrl+key clicks the button.
     */
    public static void registerCtrlKeyEvent(AbstractButton button, int keyCode) {
        register(button, KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_DOWN_MASK));
    }

    /**
     * Ctrl+Shift+key clicks the button.
     */
    public static void registerCtrlShiftKeyEvent(AbstractButton button, int keyCode) {
        register(button, KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
    }

    private static void register(AbstractButton button, KeyStroke keyStroke) {
        // The key includes the keystroke, so two keystrokes on one button get separate action
        // entries, and registering the same keystroke again replaces the earlier entry.
        String actionKey = ButtonAction.class.getName() + ":" + keyStroke;
        // WHEN_IN_FOCUSED_WINDOW fires the binding while any component of the window has the
        // focus, not only the button itself.
        button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionKey);
        button.getActionMap().put(actionKey, new ButtonAction(button));
    }
}
