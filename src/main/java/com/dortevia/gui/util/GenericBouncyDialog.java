/*
 * The constructor does all the work and blocks until the task ends, choosing one of three paths by
 * whether there is a display and whether it is called on the event dispatch thread. On every path
 * runTask catches whatever the task throws and keeps it in error; getError and throwErrorException
 * only read it afterwards. The modal dialog built by createDialog has no buttons and ignores the
 * close button, so only the dispose queued when the task ends closes it.
 */
package com.dortevia.gui.util;

import com.dortevia.util.exception.ExceptionMainFree;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Runs a task behind a busy dialog: a small window with the message and a bouncing (indeterminate)
 * progress bar that blocks the rest of the program until the task ends. The constructor returns
 * once the task has ended; what the task threw is then {@link #getError()}.
 * <p>
 * Called on the event dispatch thread, the task runs on a thread of its own while the dialog
 * keeps the event thread dispatching (so the task may show dialogs through {@link UtilGui}).
 * Called on any other thread, the task runs on the calling thread while the event thread shows
 * the dialog. Without a display the task simply runs on the calling thread.
 */
public class GenericBouncyDialog {

    /**
     * Written by the worker thread and read by the caller once the constructor has returned, hence
     * volatile.
     */
    private volatile Throwable error;

    /**
     * Runs the task and returns when it has ended.
     *
     * @param title   the dialog's title
     * @param message the line shown above the bar; empty for none
     * @param owner   the window the dialog stands over; null for the active window
     * @param task    the work to do; it cannot be cancelled, so the dialog cannot be closed
     */
    public GenericBouncyDialog(String title, String message, Window owner, Runnable task) {
        if (GraphicsEnvironment.isHeadless()) {
            // No dialog can be made without a display, so the task runs directly and the
            // constructor returns when it ends.
            runTask(task);
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            // Built on this thread before the worker starts, so the worker's dispose always has a
            // dialog to close.
            JDialog dialog = createDialog(title, message, owner);
            Thread worker = new Thread(() -> {
                try {
                    runTask(task);
                } finally {
                    // Queued behind the dialog's showing, so it closes the dialog the constructor
                    // is waiting on even when the task ends at once.
                    SwingUtilities.invokeLater(dialog::dispose);
                }
            }, "Busy: " + title);
            // A daemon thread does not keep the program alive if it exits while the task is still
            // running.
            worker.setDaemon(true);
            worker.start();
            // Blocks in the modal loop, which keeps dispatching events, until the queued dispose
            // runs.
            dialog.setVisible(true);
        } else {
            // A one-element array holds the dialog, so the lambda, which needs an effectively
            // final variable, can fill it in on the event thread.
            JDialog[] dialog = new JDialog[1];
            SwingUtilities.invokeLater(() -> {
                dialog[0] = createDialog(title, message, owner);
                dialog[0].setVisible(true);
            });
            try {
                // The task runs here while the dialog may still be appearing on the event thread.
                runTask(task);
            } finally {
                // Runs after the showing queued above, inside the dialog's modal loop.
                SwingUtilities.invokeLater(() -> dialog[0].dispose());
            }
        }
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            // Errors are caught too, so nothing escapes the constructor; callers must ask getError
            // or throwErrorException.
            error = t;
        }
    }

    private static JDialog createDialog(String title, String message, Window owner) {
        Window parent = owner != null ? owner : UtilGui.getActiveWindow();
        // Application modal: every other window of the program is blocked while it is shown.
        JDialog dialog = new JDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        if (message != null && !message.isEmpty()) {
            content.add(new JLabel(message), BorderLayout.NORTH);
        }
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        content.add(bar, BorderLayout.CENTER);
        dialog.setContentPane(content);
        dialog.pack();
        // At least 300 pixels wide, even with a short title and no message.
        dialog.setSize(Math.max(dialog.getWidth(), 300), dialog.getHeight());
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }

    /**
     * What the task threw; null when it ended normally.
     */
    public Throwable getError() {
        return error;
    }

    /**
     * Throws what the task threw, as an ExceptionMainFree (an ExceptionMainFree as it is, anything
     * else with its message and itself as the cause); returns when the task ended normally.
     */
    public void throwErrorException() {
        if (error == null) {
            return;
        }
        if (error instanceof ExceptionMainFree) {
            throw (ExceptionMainFree) error;
        }
        // Any other throwable, checked exceptions and Errors included, is wrapped; its message may
        // be null.
        throw new ExceptionMainFree(error.getMessage(), error);
    }
}
