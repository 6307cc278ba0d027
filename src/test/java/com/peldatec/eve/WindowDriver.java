/*
 * Helpers that let window tests act on Swing components from the test thread. Changes run on the
 * event dispatch thread: onEdt is used when a result is needed, and later when the action may open
 * a modal dialog and would block until it closes. Components are found by name with a depth-first
 * search of the container tree. Windows, dialogs and option panes are found by polling
 * Window.getWindows() every 100 ms for up to WAIT_MS. Every wait that runs out throws
 * IllegalStateException naming what was not shown.
 */
package com.peldatec.eve;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Assumptions;

/**
 * Drives the server's windows as a user does, for tests run on a display (Xvfb): presses their
 * buttons and menu items on the event thread, fills their fields, and answers the message,
 * question and input dialogs they open.
 */
public final class WindowDriver {

    /**
     * 60 seconds, the upper limit of every wait in this class.
     */
    private static final long WAIT_MS = 60_000;

    private WindowDriver() {
    }

    /** Skips the test when there is no display to show windows on. */
    public static void assumeDisplay() {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (e.g. Xvfb)");
    }

    /** Runs on the event thread and returns the result. */
    public static <T> T onEdt(Callable<T> call) throws Exception {
        // invokeAndWait returns no value, so the result and any exception cross from the event
        // thread in these references. The exception is rethrown here as it is, not wrapped.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Runs on the event thread without waiting, for an action that opens a modal window. */
    public static void later(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    /** The component of the given name inside the container (the window's own names). */
    public static <T extends Component> T find(Container container, String name) {
        // Returns the first match in depth-first order. The cast is unchecked, so a wrong T fails
        // with ClassCastException where the caller assigns the result.
        Component found = search(container, name);
        if (found == null) {
            throw new IllegalStateException("No component " + name + " in " + container.getName());
        }
        @SuppressWarnings("unchecked")
        T component = (T) found;
        return component;
    }

    private static Component search(Container container, String name) {
        // A JMenu keeps its items in its popup rather than among its own children, so menus are
        // searched through getMenuComponents.
        Component[] components = container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents();
        for (Component component : components) {
            // Components with no name never match, since equals returns false for null.
            if (name.equals(component.getName())) {
                return component;
            }
            if (component instanceof Container) {
                Component inner = search((Container) component, name);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** Presses the named button or menu item; returns at once (the press may open a modal window). */
    public static void press(Container container, String name) {
        AbstractButton button = find(container, name);
        // invokeAndWait here would leave the test thread waiting while a modal dialog opened by
        // the click stays open, so the test could never answer it.
        later(button::doClick);
    }

    /**
     * Right-clicks the named component (as a user opens its context menu) and presses the named
     * item of the menu that opens.
     */
    public static void pressInMenu(Container container, String invokerName, String itemName) throws Exception {
        Component invoker = find(container, invokerName);
        onEdt(() -> {
            // A right-button click with popupTrigger set, at (5, 5) inside the component. It is
            // dispatched through onEdt, which waits, so the popup is shown before the windows are
            // searched.
            invoker.dispatchEvent(new MouseEvent(invoker, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        AbstractButton item = null;
        // Every showing window is searched because the popup may sit in a window of its own. When
        // several match, the last one in the list wins.
        for (Window window : Window.getWindows()) {
            Component found = window.isShowing() ? search(window, itemName) : null;
            if (found instanceof AbstractButton && found.isShowing()) {
                item = (AbstractButton) found;
            }
        }
        if (item == null) {
            throw new IllegalStateException("No menu item " + itemName + " was shown");
        }
        AbstractButton pressed = item;
        later(() -> {
            // The open popup's selection is cleared first, so the menu is closed before the item's
            // action runs.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            pressed.doClick();
        });
    }

    /**
     * Replaces the field's whole text on the event thread and waits until that is done.
     */
    public static void type(Container container, String name, String text) throws Exception {
        JTextComponent field = find(container, name);
        onEdt(() -> {
            field.setText(text);
            return null;
        });
    }

    /** Waits for a shown dialog with the given title. */
    public static Dialog waitForDialog(String title) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                // The title must match exactly, case included. The first showing dialog found is
                // returned.
                if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
                    return (Dialog) window;
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("No dialog \"" + title + "\" was shown");
    }

    /** Waits for a shown window of the given class. */
    public static <T extends Window> T waitFor(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("No " + type.getSimpleName() + " was shown");
    }

    /**
     * Answers the message or question dialog of the given title with the option (e.g.
     * JOptionPane.YES_OPTION, or OK_OPTION for a message) and returns its message text.
     */
    public static String answer(String title, int option) throws Exception {
        return answer(title, option, null);
    }

    /** Answers an input dialog of the given title with the text. */
    public static String answer(String title, int option, String input) throws Exception {
        // Waits for a showing dialog with this title that holds a JOptionPane. When several match,
        // the last one in the window list is used.
        JOptionPane pane = null;
        Window dialog = null;
        long end = System.currentTimeMillis() + WAIT_MS;
        while (pane == null) {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())
                        && optionPane((Dialog) window) != null) {
                    pane = optionPane((Dialog) window);
                    dialog = window;
                }
            }
            if (pane == null) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("No message \"" + title + "\" was shown");
                }
                Thread.sleep(100);
            }
        }
        JOptionPane shown = pane;
        String text = onEdt(() -> {
            // The message is read before the value is set. setInputValue comes first so the input
            // is in place when setValue makes the pane's dialog close.
            String message = String.valueOf(shown.getMessage());
            if (input != null) {
                shown.setInputValue(input);
            }
            shown.setValue(option);
            return message;
        });
        // Waits until the dialog has closed, so the next step cannot find this dialog still
        // showing.
        waitClosed(dialog);
        return text;
    }

    /**
     * Depth-first search that returns the first JOptionPane found, or null when there is none.
     */
    private static JOptionPane optionPane(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JOptionPane) {
                return (JOptionPane) component;
            }
            if (component instanceof Container) {
                JOptionPane inner = optionPane((Container) component);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** Waits until the condition holds, e.g. until a window's work on its own thread has ended. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        // The condition runs on the calling thread, not the event thread. It is checked before any
        // sleep, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("The condition was not met in time");
            }
            Thread.sleep(100);
        }
    }

    /** Waits until the window is no longer shown. */
    public static void waitClosed(Window window) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        // Returns at once for a window that is not showing, including one never shown.
        while (window.isShowing()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("The window " + window.getName() + " stayed open");
            }
            Thread.sleep(100);
        }
    }
}
