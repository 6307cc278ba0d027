/*
 * Static helpers around JOptionPane that all follow one pattern. Each checks for a headless
 * environment and logs instead; otherwise it builds the dialog inside a Supplier and hands it to
 * onEventThread, which runs it directly on the event dispatch thread or waits for it there from
 * any other thread. Every dialog is parented by getActiveWindow, which falls back through
 * getParentFrame to getModalFrame, so a dialog has an owner even when no window is active. Each
 * call also passes the answer to give when the wait is interrupted.
 */
package com.dortevia.gui.util;

import com.dortevia.gui.exception.DlgExceptionMain;
import com.dortevia.util.BrowserLauncher;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.logging.FBLogger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.HyperlinkEvent;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The program's message, question and input dialogs and the windows they belong to.
 * <p>
 * The dialogs open over the active window and wait for the user's answer. They may be called from
 * any thread: they are shown on the event dispatch thread, and a caller on another thread waits
 * for them there.
 * <p>
 * Without a display (a headless start of the server) no dialog can be shown: the message is
 * logged instead, a question is answered no (cancel where it offers OK and Cancel) and an input is
 * answered as cancelled. The window getters then return null.
 */
public final class UtilGui {

    /** The largest size an image is shown at before it scrolls. */
    private static final Dimension MAX_IMAGE_VIEW = new Dimension(800, 600);

    private UtilGui() {
    }

    // ---- windows ----

    /**
     * The window the user is working in: the active window, else the frontmost window shown, else
     * the frame of {@link #getParentFrame()}.
     */
    public static Window getActiveWindow() {
        // The window lookups need a display; without one there are no windows to find.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        // The window that owns the keyboard focus is the first choice.
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (active != null) {
            return active;
        }
        Window[] windows = Window.getWindows();
        // Scans Window.getWindows from the end and takes the first window still showing, skipping
        // hidden and disposed ones.
        for (int i = windows.length - 1; i >= 0; i--) {
            if (windows[i].isShowing()) {
                return windows[i];
            }
        }
        return getParentFrame();
    }

    /**
     * The frame the active window belongs to (the active window itself when it is a frame); when
     * no window is active, {@link #getModalFrame()}.
     */
    public static Frame getParentFrame() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // Climbs the owner chain: a dialog's frame is found through its owner, and an active frame
        // matches at the first step.
        for (; window != null; window = window.getOwner()) {
            if (window instanceof Frame) {
                return (Frame) window;
            }
        }
        return getModalFrame();
    }

    /**
     * The program's main frame, which the program's dialogs stand over: the first frame shown;
     * while none is shown, the shared hidden frame of ownerless dialogs.
     */
    public static Frame getModalFrame() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        // Frame.getFrames lists every frame made, shown or not, so hidden ones are passed over.
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing()) {
                return frame;
            }
        }
        // JOptionPane's shared frame is made when first asked for, so with a display this lookup
        // does not end in null.
        return JOptionPane.getRootFrame();
    }

    /**
     * Registers the licences of licensed desktop components at start up. The components this
     * program is built with need no licence key, so there is nothing to register.
     */
    public static void setupLicenses() {
    }

    // ---- messages ----

    /**
     * Shows a message with the default title.
     */
    public static void showMessageDialog(String message) {
        if (isHeadless()) {
            // Logged at info level, since this form has no title or message type to pick a level
            // by.
            FBLogger.info(message);
            return;
        }
        // The second argument is the answer for an interrupted wait; a message has no answer.
        onEventThread(() -> {
            JOptionPane.showMessageDialog(getActiveWindow(), message);
            return null;
        }, null);
    }

    /**
     * @param messageType a JOptionPane message type (ERROR_MESSAGE, WARNING_MESSAGE,
     *                    INFORMATION_MESSAGE, QUESTION_MESSAGE or PLAIN_MESSAGE)
     */
    public static void showMessageDialog(String message, String title, int messageType) {
        if (isHeadless()) {
            log(title, message, messageType);
            return;
        }
        onEventThread(() -> {
            JOptionPane.showMessageDialog(getActiveWindow(), message, title, messageType);
            return null;
        }, null);
    }

    /**
     * Shows a panel as the message.
     */
    public static void showMessageDialog(Component message, String title, int messageType) {
        if (isHeadless()) {
            // A component cannot be logged, so only its title and a note are written.
            log(title, "(a panel that cannot be shown without a display)", messageType);
            return;
        }
        onEventThread(() -> {
            JOptionPane.showMessageDialog(getActiveWindow(), message, title, messageType);
            return null;
        }, null);
    }

    public static void showErrorMessageDialog(String message, String title) {
        showMessageDialog(message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows an error written in HTML; its links open in the browser.
     */
    public static void showHtmlErrorMessageDialog(String html, String title) {
        if (isHeadless()) {
            // Strips tags and squeezes whitespace for the log: "<b>Failed</b> to load" becomes
            // "Failed to load".
            log(title, html == null ? null : html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        onEventThread(() -> {
            // Built inside the Supplier, so it is made on the event thread as Swing components
            // must be.
            JEditorPane pane = new JEditorPane("text/html", html);
            pane.setEditable(false);
            pane.setOpaque(false);
            pane.addHyperlinkListener(e -> {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    // A link that Swing could not turn into a URL still has its description, which
                    // is passed on as it is.
                    BrowserLauncher.openURL(e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription());
                }
            });
            JOptionPane.showMessageDialog(getActiveWindow(), pane, title, JOptionPane.ERROR_MESSAGE);
            return null;
        }, null);
    }

    /**
     * Shows an image under the title, scrolling when it is larger than the screen allows.
     */
    public static void showImageMessageDialog(ImageIcon image, String title) {
        if (isHeadless()) {
            log(title, "(an image that cannot be shown without a display)", JOptionPane.PLAIN_MESSAGE);
            return;
        }
        onEventThread(() -> {
            JScrollPane scrollPane = new JScrollPane(new JLabel(image));
            // The preferred size fits the whole image and is capped at 800 by 600; an image 1200
            // wide is shown in a view 800 wide and scrolls sideways.
            Dimension size = scrollPane.getPreferredSize();
            scrollPane.setPreferredSize(new Dimension(Math.min(size.width, MAX_IMAGE_VIEW.width),
                    Math.min(size.height, MAX_IMAGE_VIEW.height)));
            JOptionPane.showMessageDialog(getActiveWindow(), scrollPane, title, JOptionPane.PLAIN_MESSAGE);
            return null;
        }, null);
    }

    /**
     * Shows the program's error with its details ({@link DlgExceptionMain}).
     */
    public static void showExceptionDialog(ExceptionMain exception) {
        DlgExceptionMain.showError(exception);
    }

    // ---- questions and input ----

    /**
     * Asks a question.
     *
     * @param optionType a JOptionPane option type (YES_NO_OPTION, YES_NO_CANCEL_OPTION or
     *                   OK_CANCEL_OPTION)
     * @return the option chosen (JOptionPane.YES_OPTION ...), or CLOSED_OPTION when the dialog was
     *         closed
     */
    public static int showConfirmDialog(String message, String title, int optionType) {
        // The question icon by default.
        return showConfirmDialog(message, title, optionType, JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Asks a question with the icon of the message type.
     */
    public static int showConfirmDialog(String message, String title, int optionType, int messageType) {
        if (isHeadless()) {
            // The log records which answer was given in place of the user.
            log(title, message + " (answered " + (optionType == JOptionPane.OK_CANCEL_OPTION ? "cancel" : "no")
                    + ": no display to ask on)", messageType);
            return declined(optionType);
        }
        // An interrupted wait is also answered as declined.
        return onEventThread(() -> JOptionPane.showConfirmDialog(getActiveWindow(), message, title, optionType,
                messageType), declined(optionType));
    }

    /**
     * Shows a panel with the options of the option type.
     *
     * @return the option chosen, or CLOSED_OPTION when the dialog was closed
     */
    public static int showOptionDialog(Component panel, String title, int optionType, int messageType) {
        if (isHeadless()) {
            log(title, "(a panel that cannot be shown without a display)", messageType);
            return declined(optionType);
        }
        // With null options and initial value, JOptionPane shows the standard buttons of the
        // option type.
        return onEventThread(() -> JOptionPane.showOptionDialog(getActiveWindow(), panel, title, optionType,
                messageType, null, null, null), declined(optionType));
    }

    /**
     * Asks for a line of text.
     *
     * @return the text entered; null when the dialog was cancelled
     */
    public static String showInputDialog(String message, String title, int messageType) {
        if (isHeadless()) {
            log(title, message + " (not asked: no display)", messageType);
            // Null, the same answer a cancelled dialog gives.
            return null;
        }
        return onEventThread(() -> JOptionPane.showInputDialog(getActiveWindow(), message, title, messageType), null);
    }

    /**
     * Asks for the code of a multi-factor login and whether to remember this device.
     *
     * @param messageType a JOptionPane message type; -1 (PLAIN_MESSAGE) for no icon
     * @return the code entered (null when cancelled) and whether the device is to be remembered
     */
    public static Pair<String, Boolean> showMfaInputDialog(String message, String title, int messageType) {
        if (isHeadless()) {
            log(title, message + " (not asked: no display)", messageType);
            // Headless, cancelled and interrupted all give a null code with the remember flag
            // cleared.
            return Pair.of(null, Boolean.FALSE);
        }
        return onEventThread(() -> {
            JPanel panel = new JPanel(new GridBagLayout());
            JTextField txtCode = new JTextField(12);
            txtCode.setName("txtMfaCode");
            JCheckBox chkRemember = new JCheckBox("Remember this device");
            chkRemember.setName("chkRememberDevice");
            panel.add(new JLabel(message), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 8, 0), 0, 0));
            panel.add(new JLabel("Code:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
            panel.add(txtCode, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            panel.add(chkRemember, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            // Must be set before the dialog is shown, since the listener waits for the field to be
            // added to it.
            focusWhenShown(txtCode);
            int option = JOptionPane.showConfirmDialog(getActiveWindow(), panel, title, JOptionPane.OK_CANCEL_OPTION,
                    messageType);
            // Cancel or close gives a null code; OK gives the trimmed text, which may be empty.
            // The check box state is returned either way.
            String code = option == JOptionPane.OK_OPTION ? txtCode.getText().trim() : null;
            return Pair.of(code, chkRemember.isSelected());
        }, Pair.of(null, Boolean.FALSE));
    }

    /**
     * Asks again for the code of a multi-factor login after the server refused the last one.
     */
    public static Pair<String, Boolean> showMfaFailureToValidateCodeInputDialog() {
        // Shown with the error icon to mark the retry.
        return showMfaInputDialog("The code could not be validated. Please enter the current code.", "MFA Required",
                JOptionPane.ERROR_MESSAGE);
    }

    // ---- helpers ----

    private static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    /**
     * The answer of a question no one can answer: cancel where it offers OK and Cancel, no
     * otherwise.
     */
    private static int declined(int optionType) {
        // OK_CANCEL_OPTION gives CANCEL_OPTION; YES_NO_OPTION and YES_NO_CANCEL_OPTION give
        // NO_OPTION.
        return optionType == JOptionPane.OK_CANCEL_OPTION ? JOptionPane.CANCEL_OPTION : JOptionPane.NO_OPTION;
    }

    private static void log(String title, String message, int messageType) {
        // A null or empty title adds no prefix; title "Save" and message "disk full" give "Save:
        // disk full".
        String text = (title == null || title.isEmpty() ? "" : title + ": ") + message;
        // Error and warning types map to their own log levels; every other type, question and
        // plain included, goes to info.
        if (messageType == JOptionPane.ERROR_MESSAGE) {
            FBLogger.error(text);
        } else if (messageType == JOptionPane.WARNING_MESSAGE) {
            FBLogger.warn(text);
        } else {
            FBLogger.info(text);
        }
    }

    /**
     * Gives the field the focus once the dialog holding it is shown (a dialog otherwise focuses its
     * first button).
     */
    private static void focusWhenShown(JTextField field) {
        field.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Queued, so the request comes after the dialog has set its own first focus.
                SwingUtilities.invokeLater(field::requestFocusInWindow);
                // Removed after the first time, so a later re-add of the field does not move the
                // focus again.
                field.removeAncestorListener(this);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

    /**
     * Runs the dialog on the event dispatch thread and returns its answer; a caller on another
     * thread waits for it. An interrupted wait gives the answer given for that case.
     */
    static <T> T onEventThread(Supplier<T> dialog, T answerIfInterrupted) {
        if (SwingUtilities.isEventDispatchThread()) {
            // invokeAndWait cannot be called from the event thread itself, so here the dialog runs
            // directly.
            return dialog.get();
        }
        // Starts with the fallback answer, so it holds a value even if the dialog never ran.
        AtomicReference<T> answer = new AtomicReference<>(answerIfInterrupted);
        try {
            SwingUtilities.invokeAndWait(() -> answer.set(dialog.get()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller to see.
            Thread.currentThread().interrupt();
            return answerIfInterrupted;
        } catch (InvocationTargetException e) {
            // Unwraps what the dialog threw, so the caller sees the original exception; a checked
            // one is wrapped in an IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
        return answer.get();
    }
}
