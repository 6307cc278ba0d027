/*
 * Shows an About dialog with the program title, version stamp, build number, licence text and
 * contact lines, plus a Support tab that edits java.util.logging level settings held in the shared
 * server properties. A slider picks the root .level value, and a text area lists the other
 * key.level=LEVEL lines; moving the slider rewrites a level name inside that text. Apply validates
 * the text and passes it, with the slider's level, to saveLoggingInfo(String, List). Defaults
 * passes fixed values to the same method, which persists the properties, asks LogManager to reread
 * its configuration and reloads the tab through loadLoggingInfo. Restore only reloads from the
 * stored properties, discarding unsaved edits.
 */
package com.peldatec.eve.dialogs;

import com.peldatec.client.common.Keys;
import com.peldatec.eve.ServerProperties;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.Versioning;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class AboutDialog extends JDialog
{
    /**
     * Accepted level names, most severe first. A label's position plus one is its slider value, so
     * SEVERE is 1 and FINEST is 6, which matches the slider's 1 to 6 range set in initComponents.
     */
    private static final String[] LEVEL_LABELS = new String[]{
        Level.SEVERE.toString(),
        Level.WARNING.toString(),
        Level.INFO.toString(),
        Level.FINE.toString(),
        Level.FINER.toString(),
        Level.FINEST.toString(),
    };

    /**
     * Fallback for stored values that are not in LEVEL_LABELS, and the root level written by the
     * Defaults button.
     */
    private static final String DEFAULT_LEVEL = Level.INFO.toString();

    /**
     * Joined by the constructor, with a newline after each entry, into the read-only text of the
     * Contact tab.
     */
    private static final String[] contactInfo =
    {
        "Example Co Phone Numbers:",
        "  1-555-010-0100",
        "  1-555-010-0101",
        "Fax:",
        "  1-555-010-0102",
        "",
        "E-mail Addresses",
        "Sales: sales@company.example",
        "Support: support@company.example",
        "",
        "Website: www.company.example"
    };

    /**
     * Commands saved by the Defaults button, as {property key, level} pairs in the shape
     * saveLoggingInfo(String, List) expects. The list is static and shared by every dialog, so it
     * is wrapped unmodifiable.
     */
    private static final List DEFAULT_COMMANDS;

    static
    {
        List temp = new ArrayList();

        // With the console handler at FINEST, what reaches the console is limited only by the
        // logger levels.
        temp.add(new String[]{"java.util.logging.ConsoleHandler.level", Level.FINEST.toString()});

        DEFAULT_COMMANDS = Collections.unmodifiableList(temp);
    }

    /**
     * Maps each label to its 1-based slider value; a null lookup result is how the code detects an
     * unknown level name.
     */
    private static final Map LEVEL_MAP;

    static
    {
        Map labels = new HashMap();

        for (int i = 0; i < LEVEL_LABELS.length; i++)
        {
            // Stores i + 1 because the slider minimum is 1, so INFO at index 2 maps to 3.
            labels.put(LEVEL_LABELS[i], i + 1);
        }
        LEVEL_MAP = Collections.unmodifiableMap(labels);
    }

    /**
     * The root logger key in the logging properties format. It is handled apart from other keys
     * ending in .level, which all go to the text area.
     */
    private static final String LEVEL = ".level";

    /**
     * Turns the slider value back into a label: value 4 gives LEVEL_LABELS[3], which is FINE. This
     * relies on the slider staying within 1 to 6.
     */
    private String getCurrentLevel()
    {
        return LEVEL_LABELS[levelSlider.getValue() - 1];
    }

    /**
     * A fixed size, which pack() in initComponents uses whatever the components ask for.
     */
    public Dimension getPreferredSize()
    {
        return new Dimension(495, 375);
    }

    /**
     * Runs on every slider change. It shows the new label, then finds the longest level name
     * present anywhere in the command text and replaces every occurrence of it with the new level.
     * Taking the longest stops FINEST from being matched as FINE. For example, with text
     * a.level=FINEST and the slider at 2, both FINE and FINEST are found, FINEST wins, and the
     * text becomes a.level=WARNING. Only that one name is rewritten, and nothing changes if no
     * name is found.
     */
    private void updateLevelLabel()
    {
        levelLabel.setText(getCurrentLevel());

        String commands = commandEdit.getText();
        String oldLevel = "";
        for (String level : LEVEL_LABELS)
        {
            int index = commands.indexOf(level);
            if (index > -1)
            {
                if (oldLevel.length() < level.length())
                {
                    oldLevel = level;
                }
            }
        }

        if (oldLevel.length() > 0)
        {
            // replaceAll treats oldLevel as a regular expression; the level names are plain
            // letters, so they match literally.
            commands = commands.replaceAll(oldLevel, getCurrentLevel());
            commandEdit.setText(commands);
        }
    }

	/** Creates new form AboutDialog */
    public AboutDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        // Must run before anything else here, because every component field is null until it does.
        // The version field is already set, since field initializers run right after super
        // returns.
        initComponents();

        programNameLabel.setText(version.getVersionTitle());
        setLocationRelativeTo(parent);
		// Load logging values
        this.loadLoggingInfo();
        // Set explicitly because the slider notifies its listener only when its value changes. If
        // the stored root level is SEVERE (the slider's starting value 1), or there is no root
        // key, the label would otherwise keep its design text.
        levelLabel.setText(getCurrentLevel());
        
        String text = "";
        for (String aContactInfo : contactInfo)
        {
            text += aContactInfo;
            text += "\n";
        }
        
        contactTextArea.setText(text);
        // Moves the caret to 0 so the scroll pane shows the top of the text.
        contactTextArea.setCaretPosition(0);

        // Get Keys object from server properties
        Keys keys = new Keys();
        // The registration name and both keys come from the server properties. Keys' static
        // helpers then derive the product string appended to the version stamp and the text of the
        // Licensing tab.
        keys.setRegistedName(ServerProperties.getProperty(PropertyConst.REGISTER_NAME));
        keys.setLicenseKey(ServerProperties.getProperty(PropertyConst.LICENSE_KEY));
        keys.setActivationKey(ServerProperties.getProperty(PropertyConst.ACTIVATION_KEY));
        versionStampLabel.setText(version.getVersionStamp() + " " + Keys.getProductString(keys));
        txtBuildNumber.setText(version.getBuildNumber());
        String licenseInfo = Keys.getLicenseKeyInfo(keys);
        txtKeys.setText(licenseInfo);
        txtKeys.setCaretPosition(0);
    }

    /**
     * Fills the Support tab from the shared server properties. The root .level value sets the
     * slider, and each other key ending in .level becomes one key=LEVEL line, in the order
     * propertyNames yields them. Unknown stored values appear as INFO in both places, so the
     * editor starts with text that passes validation. Setting the slider fires updateLevelLabel
     * against the old text, but the whole text is replaced at the end anyway. With no root key,
     * the slider keeps its current value.
     */
    private void loadLoggingInfo()
    {
        Properties props = ServerProperties.getProperties();

        StringBuilder commands = new StringBuilder();

        for (Enumeration names = props.propertyNames(); names.hasMoreElements(); )
        {

            String key = (String) names.nextElement();

            if (key.equals(LEVEL))
            {
                // The lookup succeeds only when the stored text exactly matches a label, case
                // included, so info falls back to INFO.
                Integer value = (Integer) LEVEL_MAP.get(props.getProperty(key));

                if (value == null)
                {
                    value = (Integer) LEVEL_MAP.get(DEFAULT_LEVEL);
                }

                levelSlider.setValue(value);

                continue;
            }

            if (key.endsWith(".level"))
            {
                String level = props.getProperty(key);
                if (LEVEL_MAP.get(level) == null)
                {
                    level = DEFAULT_LEVEL;
                }

                // Adds a newline only between entries, so the text has no trailing empty line.
                if (commands.length() > 0)
                {
                    commands.append('\n');
                }

                commands.append(key).append('=').append(level);
            }
        }
        commandEdit.setText(commands.toString());
    }

    /**
     * Always throws, which is how the parser in saveLoggingInfo() stops at the first bad line. The
     * message shows the line, then the reason on the next line.
     */
    private void error(String line, String message) throws Exception
    {
        throw new Exception(line + "\nis invalid - " + message);
    }

    /**
     * Parses the text area and hands the slider's level and the parsed lines to
     * saveLoggingInfo(String, List). Each non-blank, trimmed line must be key=value, with the key
     * ending in .level and the value one of LEVEL_LABELS. The first failure throws from error()
     * and shows its message in an error box, and nothing is saved. An IOException from reading the
     * text takes the same path.
     */
    private void saveLoggingInfo()
    {
        try
        {
            ArrayList commands = new ArrayList();

            BufferedReader in = new BufferedReader(new StringReader(commandEdit.getText()));
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                // Only the ends of the line are trimmed. So a.level = INFO splits into key
                // "a.level " and value " INFO", and the key fails the .level check because of its
                // trailing space.
                line = line.trim();
                
                if (line.equals(""))
                {
                    continue;
                }
                
                // Splits at the first '=', so any further '=' becomes part of the value and then
                // fails the level check.
                int equals = line.indexOf('=');
                if (equals < 0)
                {
                    error(line, "it does not set a logging level");
                }

                String key = line.substring(0, equals);
                
                if (key.equals(""))
                {
                    error(line, "it does not say what to log");
                }
                else if (!key.endsWith(".level"))
                {
                    error(line, "it must end with '.level'");
                }

                String value = line.substring(equals + 1, line.length());

                if (value.equals(""))
                {
                    error(line, "it does not set a logging level");
                }
                else if (LEVEL_MAP.get(value) == null)
                {
                    // Builds ": SEVERE, WARNING, INFO, FINE, FINER, FINEST", so the message reads
                    // "must be one of: SEVERE, ...".
                    StringBuilder levelList = new StringBuilder();
                    for (int i = 0; i < LEVEL_LABELS.length; i++)
                    {
                        levelList.append(i == 0 ? ": " : ", ").append(LEVEL_LABELS[i]);
                    }
                    error(line, "the logging level must be one of" + levelList);
                }

                // Duplicate keys are all kept; the later line wins when they are written into the
                // properties.
                commands.add(new String[]{key, value});
            }

            saveLoggingInfo(getCurrentLevel(), commands);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Invalid Logging Command", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Replaces every .level entry in the shared properties with the given root level and commands,
     * so keys left out of the list are deleted rather than kept. It then saves the properties,
     * asks LogManager to reread its configuration, and reloads the tab so the editor and slider
     * show what was stored. A reconfiguration failure is reported, but the saved properties stay.
     */
    private void saveLoggingInfo(String level, List commands)
    {
        Properties props = com.peldatec.eve.ServerProperties.getProperties();

        for (Enumeration names = props.propertyNames(); names.hasMoreElements(); )
        {
            String key = (String) names.nextElement();
            // This includes the root .level key, which is set again just below.
            if (key.endsWith(".level"))
            {
                props.remove(key);
            }
        }

        props.setProperty(LEVEL, level);

        for (Object command : commands)
        {
            // Each command is a two-element {key, level} array, as built by saveLoggingInfo() or
            // held in DEFAULT_COMMANDS.
            String[] value = (String[]) (String[]) command;
            props.setProperty(value[0], value[1]);
        }

        com.peldatec.eve.ServerProperties.saveProperties();

        try
        {
            // Rereads the logging configuration from the source LogManager is set up to use, not
            // from props itself.
            LogManager.getLogManager().readConfiguration();
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this, "Unable to reconfigure logging: " + e.getMessage(),
                                          "Error Reconfiguring Logging", JOptionPane.ERROR_MESSAGE);
        }

        // Reloads the Support tab from the updated properties. After Defaults this also replaces
        // whatever the user had typed.
        loadLoggingInfo();
    }


	/** This method is called from within the constructor to
	* initialize the form.
	*/
    private void initComponents()//GEN-BEGIN:initComponents
    {
        aboutPanel = new javax.swing.JPanel();
        imagePanel = new javax.swing.JPanel();
        imageLabel = new javax.swing.JLabel();
        infoPanel = new javax.swing.JPanel();
        versionLabel = new javax.swing.JLabel();
        programNameLabel = new javax.swing.JLabel();
        versionStampLabel = new javax.swing.JTextField();
        lblBuildNumber = new javax.swing.JLabel();
        txtBuildNumber = new javax.swing.JTextField();
        tabsPane = new javax.swing.JTabbedPane();
        pnlKeys = new javax.swing.JPanel();
        scrKeys = new javax.swing.JScrollPane();
        txtKeys = new javax.swing.JTextArea();
        contactInfoPanel = new javax.swing.JPanel();
        contactScrollPane = new javax.swing.JScrollPane();
        contactTextArea = new javax.swing.JTextArea();
        logPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        levelLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        commandEdit = new javax.swing.JTextArea();
        jLabel4 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        levelSlider = new javax.swing.JSlider();
        jLabel2 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        applyButton = new javax.swing.JButton();
        restoreButton = new javax.swing.JButton();
        defaultButton = new javax.swing.JButton();
        buttonPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        setTitle("About");
        setResizable(false);
        setName("this");
        // Closing from the title bar goes through closeDialog, like the Close button, so the
        // dialog is disposed and not just hidden.
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                closeDialog();
            }
        });

        java.awt.Container contentPane = getContentPane();
        contentPane.setLayout(new java.awt.BorderLayout());

        aboutPanel.setName("aboutPanel");
        aboutPanel.setLayout(new java.awt.BorderLayout());

        imagePanel.setBackground(java.awt.Color.white);
        imagePanel.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.LOWERED));
        imagePanel.setMinimumSize(new java.awt.Dimension(4, 4));
        imagePanel.setPreferredSize(new java.awt.Dimension(180, 300));
        imagePanel.setName("imagePanel");
        imagePanel.setLayout(new java.awt.BorderLayout());

        imageLabel.setBackground(java.awt.Color.white);
        // The picture is loaded from the classpath, so it must be packaged at this resource path.
        imageLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peldatec/eve/images/about.png")));
        imageLabel.setName("imageLabel");
        imagePanel.add(imageLabel, java.awt.BorderLayout.CENTER);

        aboutPanel.add(imagePanel, java.awt.BorderLayout.WEST);

        infoPanel.setName("infoPanel");
        infoPanel.setLayout(new java.awt.GridBagLayout());

        versionLabel.setText("Version:");
        versionLabel.setName("versionLabel");
        infoPanel.add(versionLabel, new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(6, 12, 0, 0), 0, 0));

        programNameLabel.setFont(new java.awt.Font("Dialog", 0, 18));
        // Design-time text; the constructor replaces it with the version title.
        programNameLabel.setText("Example Co 2010");
        programNameLabel.setName("programNameLabel");
        infoPanel.add(programNameLabel, new java.awt.GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTH, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(12, 12, 0, 12), 0, 0));

        // A read-only, borderless text field, so the stamp looks like a label but can still be
        // selected. Its placeholder text is replaced in the constructor, as is the build number's
        // below.
        versionStampLabel.setEditable(false);
        versionStampLabel.setText("V");
        versionStampLabel.setBorder(null);
        versionStampLabel.setMinimumSize(new java.awt.Dimension(150, 14));
        versionStampLabel.setName("versionStampLabel");
        versionStampLabel.setPreferredSize(new java.awt.Dimension(150, 14));
        infoPanel.add(versionStampLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(6, 12, 0, 0), 0, 0));

        lblBuildNumber.setText("Build Number:");
        lblBuildNumber.setName("lblBuildNumber");
        infoPanel.add(lblBuildNumber, new java.awt.GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(6, 12, 0, 0), 0, 0));

        txtBuildNumber.setEditable(false);
        txtBuildNumber.setText("V");
        txtBuildNumber.setBorder(null);
        txtBuildNumber.setMinimumSize(new java.awt.Dimension(150, 14));
        txtBuildNumber.setName("AboutversionStampLbl");
        txtBuildNumber.setPreferredSize(new java.awt.Dimension(150, 14));
        infoPanel.add(txtBuildNumber, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(6, 12, 0, 0), 0, 0));

        tabsPane.setName("tabsPane");
        pnlKeys.setName("pnlKeys");
        pnlKeys.setLayout(new java.awt.GridBagLayout());

        scrKeys.setName("scrKeys");
        txtKeys.setEditable(false);
        txtKeys.setLineWrap(true);
        txtKeys.setWrapStyleWord(true);
        txtKeys.setName("txtKeys");
        scrKeys.setViewportView(txtKeys);

        pnlKeys.add(scrKeys, new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        tabsPane.addTab("Licensing", pnlKeys);

        contactInfoPanel.setName("contactInfoPanel");
        contactInfoPanel.setLayout(new java.awt.GridBagLayout());

        contactScrollPane.setName("contactScrollPane");
        contactTextArea.setEditable(false);
        contactTextArea.setName("contactTextArea");
        contactScrollPane.setViewportView(contactTextArea);

        contactInfoPanel.add(contactScrollPane, new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        tabsPane.addTab("Contact", contactInfoPanel);

        logPanel.setName("logPanel");
        logPanel.setLayout(new java.awt.GridBagLayout());

        jLabel1.setText("Logging Detail Level:");
        jLabel1.setName("jLabel1");
        logPanel.add(jLabel1, new java.awt.GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 12, 0, 0), 0, 0));

        // Replaced by getCurrentLevel once the constructor has loaded the logging settings.
        levelLabel.setText("Info");
        levelLabel.setName("levelLabel");
        logPanel.add(levelLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 12, 0, 0), 0, 0));

        jScrollPane1.setName("jScrollPane1");
        commandEdit.setName("ServerAboutLoggingCommandstxa");
        jScrollPane1.setViewportView(commandEdit);

        logPanel.add(jScrollPane1, new java.awt.GridBagConstraints(0, 6, 2, 1, 1.0, 1.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 12, 0, 12), 0, 0));

        jLabel4.setText("Special Logging Commands:");
        jLabel4.setName("jLabel4");
        logPanel.add(jLabel4, new java.awt.GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(12, 12, 0, 0), 0, 0));

        jPanel2.setName("jPanel2");
        jPanel2.setLayout(new java.awt.FlowLayout());

        jLabel3.setText("Low");
        jLabel3.setName("jLabel3");
        jPanel2.add(jLabel3);

        // The slider's 1 to 6 range mirrors LEVEL_MAP's values. If LEVEL_LABELS changes length,
        // setMaximum must change too, or getCurrentLevel indexes out of bounds.
        levelSlider.setMajorTickSpacing(1);
        levelSlider.setMinimum(1);
        levelSlider.setPaintTicks(true);
        levelSlider.setSnapToTicks(true);
        levelSlider.setToolTipText("Adjusts the level of logging detail");
        // Runs before the change listener is attached, so this initial value fires nothing.
        levelSlider.setValue(1);
        levelSlider.setMinimumSize(new java.awt.Dimension(150, 27));
        levelSlider.setName("ServerAboutLogDetailslider");
        levelSlider.setPreferredSize(new java.awt.Dimension(150, 27));
        levelSlider.setMaximum(6);
        levelSlider.addChangeListener(new javax.swing.event.ChangeListener()
        {
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                levelSliderStateChanged();
            }
        });

        jPanel2.add(levelSlider);

        jLabel2.setText("High");
        jLabel2.setName("jLabel2");
        jPanel2.add(jLabel2);

        logPanel.add(jPanel2, new java.awt.GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 12, 0, 0), 0, 0));

        jPanel3.setName("jPanel3");
        jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        // Apply validates and saves the text, Restore reloads stored values, and Defaults saves
        // fixed values without reading the text.
        applyButton.setText("Apply");
        applyButton.setName("ServerAboutApplybtn");
        applyButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                applyButtonActionPerformed();
            }
        });

        jPanel3.add(applyButton);

        restoreButton.setText("Restore");
        restoreButton.setName("ServerAboutRestorebtn");
        restoreButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                restoreButtonActionPerformed();
            }
        });

        jPanel3.add(restoreButton);

        defaultButton.setText("Defaults");
        defaultButton.setName("SeverAboutDefaultbtn");
        defaultButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                defaultButtonActionPerformed();
            }
        });

        jPanel3.add(defaultButton);

        logPanel.add(jPanel3, new java.awt.GridBagConstraints(0, 7, 2, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 7, 0, 7), 0, 0));

        // The Support tab holds the logging controls, third after Licensing and Contact.
        tabsPane.addTab("Support", logPanel);

        infoPanel.add(tabsPane, new java.awt.GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(6, 3, 0, 3), 0, 0));

        aboutPanel.add(infoPanel, java.awt.BorderLayout.CENTER);

        buttonPanel.setBorder(new javax.swing.border.EtchedBorder());
        buttonPanel.setName("buttonPanel");
        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        okButton.setText("Close");
        okButton.setName("ServerAboutClosebtn");
        okButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                okButtonActionPerformed();
            }
        });

        buttonPanel.add(okButton);

        aboutPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);

        contentPane.add(aboutPanel, java.awt.BorderLayout.CENTER);

        // Sizes the dialog from the getPreferredSize override.
        pack();
        setLocationRelativeTo(getOwner());
    }//GEN-END:initComponents

    private void applyButtonActionPerformed()//GEN-FIRST:event_applyButtonActionPerformed
    {
        // Saves the edited commands, with the slider's level as the root level.
        saveLoggingInfo();
    }//GEN-LAST:event_applyButtonActionPerformed

    private void defaultButtonActionPerformed()//GEN-FIRST:event_defaultButtonActionPerformed
    {
        // Saves INFO as the root level and the console handler at FINEST, removing every other
        // .level key without reading the editor.
        saveLoggingInfo(DEFAULT_LEVEL, DEFAULT_COMMANDS);
    }//GEN-LAST:event_defaultButtonActionPerformed

    private void restoreButtonActionPerformed()//GEN-FIRST:event_restoreButtonActionPerformed
    {
        // Discards unsaved edits by reloading from the stored properties.
        this.loadLoggingInfo();
    }//GEN-LAST:event_restoreButtonActionPerformed

    private void levelSliderStateChanged()//GEN-FIRST:event_levelSliderStateChanged
    {
        updateLevelLabel();
    }//GEN-LAST:event_levelSliderStateChanged

    private void okButtonActionPerformed()//GEN-FIRST:event_okButtonActionPerformed
    {
        closeDialog();
    }//GEN-LAST:event_okButtonActionPerformed

	/** Closes the dialog */
    private void closeDialog()//GEN-FIRST:event_closeDialog
    {
        // Hides the dialog, then releases its window resources.
        setVisible(false);
        dispose();
    }//GEN-LAST:event_closeDialog

	/**
 	* 	@param args the command line arguments
 	*/
    public static void main(String args[])
    {
        // Standalone launch on a new frame; because the dialog is modal, setVisible blocks until
        // it closes.
        AboutDialog dialog = new AboutDialog(new javax.swing.JFrame(), true);
        dialog.setVisible(true);
    }

	// Variables declaration//GEN-BEGIN:variables
    private javax.swing.JPanel aboutPanel;

    private javax.swing.JPanel buttonPanel;

    private javax.swing.JButton okButton;

    private javax.swing.JPanel infoPanel;

    private javax.swing.JLabel programNameLabel;

    private javax.swing.JLabel versionLabel;

    private javax.swing.JPanel imagePanel;

    private javax.swing.JLabel imageLabel;

    private javax.swing.JPanel logPanel;

    private javax.swing.JLabel jLabel1;

    private javax.swing.JLabel levelLabel;

    private javax.swing.JPanel contactInfoPanel;

    /**
     * Holds the root level as a 1-based position in LEVEL_LABELS.
     */
    private javax.swing.JSlider levelSlider;

    private javax.swing.JPanel jPanel2;

    private javax.swing.JButton defaultButton;

    private javax.swing.JButton restoreButton;

    private javax.swing.JScrollPane contactScrollPane;

    private javax.swing.JLabel jLabel2;

    private javax.swing.JButton applyButton;

    private javax.swing.JPanel jPanel3;

    /**
     * Editable extra logging commands, one key=LEVEL per line. The text is parsed by
     * saveLoggingInfo() and rewritten by updateLevelLabel.
     */
    private javax.swing.JTextArea commandEdit;

    private javax.swing.JScrollPane jScrollPane1;

    private javax.swing.JLabel jLabel4;

    private javax.swing.JTextArea contactTextArea;

    private javax.swing.JLabel jLabel3;

    private javax.swing.JTextField versionStampLabel;
    private javax.swing.JLabel lblBuildNumber;
    private javax.swing.JTextField txtBuildNumber;

    private javax.swing.JTabbedPane tabsPane;
    private javax.swing.JPanel pnlKeys;
    private javax.swing.JScrollPane scrKeys;
    private javax.swing.JTextArea txtKeys;
    
    /**
     * Supplies the title, version stamp and build number shown at the top of the dialog.
     */
    private Versioning version = new Versioning();
}//GEN-END:variables
