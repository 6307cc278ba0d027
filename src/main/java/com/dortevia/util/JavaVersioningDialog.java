/*
 * Builds, entirely in its constructor, a modal dialog that lists the server's and this client's
 * versions with their Java versions and has a Close button. The dialog is packed and placed over
 * its owner but not shown; the caller makes it visible. text() turns missing values into "unknown"
 * and escapes the characters HTML reserves, because the label renders HTML.
 */
package com.dortevia.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tells the user of a client that it cannot work with the server it connected to because the
 * server runs another version on another Java version, and that the client matching the server
 * must be installed.
 */
public class JavaVersioningDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * @param owner the window the dialog belongs to
     * @param serverJavaVersion the Java version the server runs on
     * @param installedVersion the version of this client
     * @param serverVersion the version of the server
     */
    public JavaVersioningDialog(Window owner, String serverJavaVersion, String installedVersion, String serverVersion) {
        // APPLICATION_MODAL blocks input to every window of the application, and setVisible(true)
        // does not return until the dialog is closed.
        super(owner, "Client Update Required", ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JLabel lblMessage = new JLabel("<html>This client cannot connect to the server.<br><br>"
                + "Server version: " + text(serverVersion) + " (Java " + text(serverJavaVersion) + ")<br>"
                + "Client version: " + text(installedVersion) + " (Java " + System.getProperty("java.version") + ")<br><br>"
                + "Install the client of the server's version and log in again.</html>");
        lblMessage.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JButton btnClose = new JButton("Close");
        btnClose.addActionListener(e -> dispose());
        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlButtons.add(btnClose);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(lblMessage, BorderLayout.CENTER);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);
        // Makes Enter close the dialog.
        getRootPane().setDefaultButton(btnClose);
        // pack gives the dialog its size first, so setLocationRelativeTo can centre it over the
        // owner.
        pack();
        setLocationRelativeTo(owner);
    }

    private static String text(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "unknown";
        }
        // The label shows HTML, so the characters HTML reserves are written as entities.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
