/*
 * Builds and shows a modal About window with the installed version, product string, license key
 * details and region-specific contact details. The constructor first lays out the widgets through
 * initComponents, then fills the kept fields from versioning, server properties and the server key
 * object. The country setting alone chooses which contact HTML is shown. Both the Close button and
 * the window frame close through closeDialog.
 */
package com.peldatec.eve.dialogs;

import com.peldatec.client.common.Keys;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.subscription.SubscriptionWorker;
import com.peldatec.util.ServerProperties;
import com.dortevia.gui.misc.FBTabbedPane;
import com.dortevia.gui.textfield.FBLabel;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.qb.QBType;
import com.dortevia.util.PropertyConst;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

public class AboutDialog extends JDialog {

    private JLabel programNameLabel;
    private FBLabel lblVersionStamp;
    private JTextArea txtKeys;
    private JTextPane contactTextArea;

    public AboutDialog() {
        // Application-modal, so input to the application's other windows is blocked until the
        // dialog goes away; the owner is whatever window UtilGui.getActiveWindow returns.
        super(UtilGui.getActiveWindow(), Dialog.ModalityType.APPLICATION_MODAL);
        setLocationRelativeTo(getOwner());
        setIconImage(new ImageIcon(getClass().getResource("/logos/fb_server16.png")).getImage());
        // Must run before the field writes below, because it creates the label and text components
        // they use; those fields are null until it returns.
        initComponents();
        final Versioning version = new Versioning();
        programNameLabel.setText(version.getVersionTitle());
        // Falls back to the US name when the country property is unset. Any value that is not a
        // case-insensitive match of the AU name gets the second contact block.
        final String eveCountry = ServerProperties.getProperty(PropertyConst.DB_COUNTRY, QBType.US.getName());
        if (QBType.AU.getName().equalsIgnoreCase(eveCountry)) {
            contactTextArea.setText("<b>Australia:</b><br>Phone: 1300 555 010<br>Email: support@au.acmestock.example<br>Website: www.au.acmestock.example<br><br>" +
                    "<b>New Zealand:</b><br>Phone: 0800 555 010<br>Email: support@nz.acmestock.example<br>Website: www.nz.acmestock.example");
        } else {
            contactTextArea.setText("Acme Stock Phone Numbers:<br>" +
                    "&nbsp &nbsp 1-800-555-0100<br>" +
                    "&nbsp &nbsp 1-801-555-0100<br>" +
                    "Fax:<br>" +
                    "&nbsp &nbsp 1-801-555-0101<br>" +
                    "<br>" +
                    "E-mail Addresses<br>" +
                    "Sales: sales@acmestock.example<br>" +
                    "Support: support@acmestock.example<br>" +
                    "Website: www.acmestock.example");
        }
        // Moving the caret to 0 keeps the scroll pane showing the start of the contact text after
        // setText.
        contactTextArea.setCaretPosition(0);
        Keys keys = Keys.getServerInstance();
        // For subscription keys, the expiration cached by the SubscriptionWorker's last parsed
        // response is copied into the key object before its product string and license text are
        // read. It is null if no response has been parsed yet.
        if (keys.isSubscription()) {
            keys.setSubscriptionExpiration(SubscriptionWorker.getExpiration());
        }
        lblVersionStamp.setText(version.getInstalledVersion() + " " + keys.getProductString());
        String licenseInfo = keys.getLicenseKeyInfo(false);
        txtKeys.setText(licenseInfo);
        txtKeys.setCaretPosition(0);
    }

    /**
     * Fixed size that pack uses, so the dialog opens at 550 by 375 whatever its content. With
     * setResizable(false) the tabs cannot be enlarged and scroll instead.
     */
    @Override
    public Dimension getPreferredSize() {
    	return new Dimension(550, 375);
    }

    private void okButtonActionPerformed() {
        closeDialog();
    }

    /**
     * Shared by the Close button and the window-closing listener. Hiding ends the modal wait of
     * the code that showed the dialog, and dispose releases its native window resources.
     */
    private void closeDialog() {
        setVisible(false);
        dispose();
    }

    /**
     * Builds the component tree: a white logo panel on the west, an info grid in the centre and a
     * right-aligned Close button along the bottom. It creates programNameLabel, lblVersionStamp,
     * txtKeys and contactTextArea, which the constructor fills afterwards, and ends with pack so
     * the size comes from getPreferredSize.
     */
    private void initComponents() {
        JPanel aboutPanel = new JPanel();
        JPanel imagePanel = new JPanel();
        JLabel imageLabel = new JLabel();
        JPanel infoPanel = new JPanel();
        JLabel versionLabel = new JLabel();
        programNameLabel = new JLabel();
        lblVersionStamp = new FBLabel();
        FBTabbedPane tabsPane = new FBTabbedPane();
        JPanel pnlKeys = new JPanel();
        JScrollPane scrKeys = new JScrollPane();
        txtKeys = new JTextArea();
        JPanel contactInfoPanel = new JPanel();
        JScrollPane contactScrollPane = new JScrollPane();
        contactTextArea = new JTextPane();
        JPanel buttonPanel = new JPanel();
        JButton okButton = new JButton();

        //======== this ========
        setTitle("About");
        setResizable(false);
        setName("this");
        // Routes the frame's close box through closeDialog, so the dialog is disposed and not just
        // hidden, which is the JDialog default.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== aboutPanel ========
        {
            aboutPanel.setName("aboutPanel");
            aboutPanel.setLayout(new BorderLayout());

            //======== imagePanel ========
            {
                imagePanel.setBackground(Color.white);
                imagePanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
                imagePanel.setMinimumSize(new Dimension(4, 4));
                imagePanel.setPreferredSize(new Dimension(180, 300));
                imagePanel.setName("imagePanel");
                imagePanel.setLayout(new BorderLayout());

                //---- imageLabel ----
                imageLabel.setBackground(Color.white);
                imageLabel.setIcon(new ImageIcon(getClass().getResource("/logos/fb_vertical.png")));
                imageLabel.setName("imageLabel");
                imagePanel.add(imageLabel, BorderLayout.CENTER);
            }
            aboutPanel.add(imagePanel, BorderLayout.WEST);

            //======== infoPanel ========
            {
                infoPanel.setName("infoPanel");
                // Grid rows: row 0 holds the program title across both columns, row 1 the Version
                // caption and stamp side by side, and row 2 the tab pane across both columns.
                infoPanel.setLayout(new GridBagLayout());

                //---- versionLabel ----
                versionLabel.setText("Version:");
                versionLabel.setName("versionLabel");
                infoPanel.add(versionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 12, 0, 0), 0, 0));

                //---- programNameLabel ----
                programNameLabel.setFont(new Font("Dialog", Font.PLAIN, 18));
                // The constructor overwrites this text with version.getVersionTitle() once
                // initComponents returns.
                programNameLabel.setText("Acme Stock 2010");
                programNameLabel.setName("programNameLabel");
                // A gridwidth of 2 lets the title span the caption and stamp columns below it.
                infoPanel.add(programNameLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                        new Insets(12, 12, 0, 12), 0, 0));

                //---- lblVersionStamp ----
                lblVersionStamp.setEditable(false);
                // The constructor replaces this text with the installed version followed by the
                // key's product string. Non-editable and borderless, it reads as a label.
                lblVersionStamp.setText("V");
                lblVersionStamp.setBorder(null);
                // Equal minimum and preferred widths of 150 keep GridBagLayout from collapsing the
                // stamp when the row is tight.
                lblVersionStamp.setMinimumSize(new Dimension(150, 14));
                lblVersionStamp.setName("versionStampLabel");
                lblVersionStamp.setPreferredSize(new Dimension(150, 14));
                infoPanel.add(lblVersionStamp, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(6, 12, 0, 0), 0, 0));

                //======== tabsPane ========
                {
                    tabsPane.setName("tabsPane");

                    //======== pnlKeys ========
                    {
                        pnlKeys.setName("pnlKeys");
                        pnlKeys.setLayout(new GridBagLayout());

                        //======== scrKeys ========
                        {
                            scrKeys.setName("scrKeys");

                            //---- txtKeys ----
                            txtKeys.setEditable(false);
                            // Word wrapping fits long license lines to the fixed dialog width.
                            txtKeys.setLineWrap(true);
                            txtKeys.setWrapStyleWord(true);
                            txtKeys.setName("txtKeys");
                            scrKeys.setViewportView(txtKeys);
                        }
                        pnlKeys.add(scrKeys, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));
                    }
                    tabsPane.addTab("Licensing", pnlKeys);

                    //======== contactInfoPanel ========
                    {
                        contactInfoPanel.setName("contactInfoPanel");
                        contactInfoPanel.setLayout(new GridBagLayout());

                        //======== contactScrollPane ========
                        {
                            contactScrollPane.setName("contactScrollPane");

                            //---- contactTextArea ----
                            contactTextArea.setEditable(false);
                            // The HTML content type is set here, before the constructor's setText,
                            // so the br and b tags in the contact text are rendered instead of
                            // shown literally.
                            contactTextArea.setContentType("text/html");
                            contactTextArea.setName("contactTextArea");
                            contactScrollPane.setViewportView(contactTextArea);
                        }
                        contactInfoPanel.add(contactScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));
                    }
                    tabsPane.addTab("Contact", contactInfoPanel);
                }
                // Weights of 1.0 give the tab pane all spare space in the info grid, so it grows
                // while the title and version rows keep their natural height.
                infoPanel.add(tabsPane, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(6, 3, 0, 3), 0, 0));
            }
            aboutPanel.add(infoPanel, BorderLayout.CENTER);
        }
        contentPane.add(aboutPanel, BorderLayout.CENTER);

        //======== buttonPanel ========
        {
            buttonPanel.setBorder(new EtchedBorder());
            buttonPanel.setName("buttonPanel");
            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

            //---- okButton ----
            okButton.setText("Close");
            okButton.setName("ServerAboutClosebtn");
            // The lambda ignores the event and delegates to okButtonActionPerformed, which only
            // closes the dialog.
            okButton.addActionListener(e -> okButtonActionPerformed());
            buttonPanel.add(okButton);
        }
        // Added to aboutPanel's south, so the button bar runs under both the logo panel and the
        // info panel.
        aboutPanel.add(buttonPanel, BorderLayout.SOUTH);
        pack();
        // Centring again after pack uses the final packed size, not the unsized dialog from the
        // constructor's first call.
        setLocationRelativeTo(getOwner());
    }
}
