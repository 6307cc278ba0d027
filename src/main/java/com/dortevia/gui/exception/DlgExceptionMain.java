/*
 * Builds a modal error dialog from an ExceptionMain and shows it only through showError. The
 * constructor lays out the message beside the error icon, a hidden details area holding the
 * printed stack trace, and the Details and OK buttons. Details toggles the area and repacks the
 * dialog, and OK disposes it. showError logs the error instead when there is no display, builds
 * the dialog directly when already on the event thread, and otherwise hands the work to the event
 * thread and waits. Because the dialog is application modal, showing it blocks until the user
 * closes it.
 */
package com.dortevia.gui.exception;

import com.dortevia.gui.util.UtilGui;
import com.dortevia.util.exception.ExceptionMain;
import com.dortevia.util.logging.FBLogger;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Shows the program's error to the user: its message, and on request the details (the error with
 * its causes and where they happened) for support.
 */
public class DlgExceptionMain extends JDialog {

    private static final long serialVersionUID = 1L;

    private DlgExceptionMain(Window owner, ExceptionMain exception) {
        // APPLICATION_MODAL blocks input to every window of the program and makes setVisible(true)
        // return only after the dialog closes.
        super(owner, "Error", Dialog.ModalityType.APPLICATION_MODAL);
        // Closing by the window's close button disposes the dialog just as OK does.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JTextArea txtMessage = new JTextArea(exception.getMsgErr());
        txtMessage.setEditable(false);
        txtMessage.setLineWrap(true);
        txtMessage.setWrapStyleWord(true);
        // Transparent and in the label font, the text area looks like a label but still wraps long
        // messages at word boundaries.
        txtMessage.setOpaque(false);
        // Forty columns give the message a preferred width for pack, so wrapping has a width to
        // work against.
        txtMessage.setColumns(40);
        txtMessage.setFont(UIManager.getFont("Label.font"));

        JPanel pnlMessage = new JPanel(new BorderLayout(10, 0));
        pnlMessage.add(new JLabel(UIManager.getIcon("OptionPane.errorIcon")), BorderLayout.WEST);
        pnlMessage.add(txtMessage, BorderLayout.CENTER);

        // Fifteen rows by sixty columns set the details' preferred size; the scroll pane handles
        // longer traces.
        JTextArea txtDetails = new JTextArea(getDetails(exception), 15, 60);
        txtDetails.setEditable(false);
        txtDetails.setFont(new Font(Font.MONOSPACED, Font.PLAIN, txtDetails.getFont().getSize()));
        // Places the caret, and so the view, at the first line of the trace.
        txtDetails.setCaretPosition(0);
        JScrollPane scrDetails = new JScrollPane(txtDetails);
        // Hidden at first, so the layout gives it no room until Details shows it.
        scrDetails.setVisible(false);

        JButton btnDetails = new JButton("Details >>");
        btnDetails.setName("btnDetails");
        btnDetails.addActionListener(e -> {
            scrDetails.setVisible(!scrDetails.isVisible());
            btnDetails.setText(scrDetails.isVisible() ? "Details <<" : "Details >>");
            // Repacking grows or shrinks the dialog to fit the details area as it appears or
            // disappears.
            pack();
        });
        JButton btnOk = new JButton("OK");
        btnOk.setName("btnOk");
        btnOk.addActionListener(e -> dispose());
        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlButtons.add(btnDetails);
        pnlButtons.add(btnOk);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(pnlMessage, BorderLayout.NORTH);
        content.add(scrDetails, BorderLayout.CENTER);
        content.add(pnlButtons, BorderLayout.SOUTH);
        setContentPane(content);
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(btnOk);
        pack();
        // Centres the dialog on its owner, or on the screen when the owner is null.
        setLocationRelativeTo(owner);
    }

    private static String getDetails(ExceptionMain exception) {
        StringWriter details = new StringWriter();
        // printStackTrace writes the error and its chain of causes, so the details show all of
        // them.
        exception.printStackTrace(new PrintWriter(details));
        return details.toString();
    }

    /**
     * Shows the error and waits until the user closes it. Without a display the error is logged.
     * It may be called from any thread.
     */
    public static void showError(ExceptionMain exception) {
        // Without a display a dialog cannot be made, so the error goes to the log instead.
        if (GraphicsEnvironment.isHeadless()) {
            FBLogger.error(exception.getMsgErr(), exception);
            return;
        }
        // The window active at the time of the call owns the dialog and is where the dialog is
        // centred.
        Runnable show = () -> new DlgExceptionMain(UtilGui.getActiveWindow(), exception).setVisible(true);
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread the dialog is shown directly, because invokeAndWait throws an
            // Error when called from that thread.
            show.run();
            return;
        }
        try {
            // Blocks this thread until the dialog closes, because the modal setVisible returns
            // only then.
            SwingUtilities.invokeAndWait(show);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the dialog may still be queued or
            // showing.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // Showing the dialog failed, so the error is logged as it is when there is no display.
            FBLogger.error(exception.getMsgErr(), exception);
        }
    }
}
