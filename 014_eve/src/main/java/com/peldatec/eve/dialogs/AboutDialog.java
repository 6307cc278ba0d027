/*
 * Builds a modal About dialog that shows the program title, the installed version with the product
 * string, license key details and contact information. The constructor first calls initComponents
 * to create and lay out every component with placeholder text from the "eveClient" bundle. It then
 * overwrites the title, version stamp, license and contact fields with live values from
 * Versioning, Keys and the server properties. The OK button and the window's close button both end
 * in closeDialog.
 */
package com.peldatec.eve.dialogs;

import com.peldatec.client.common.Keys;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.util.ServerProperties;
import com.dortevia.gui.misc.FBTabbedPane;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.util.PropertyConst;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

/**
 * EVE Console's about and license key dialog.
 */
public class AboutDialog
		extends JDialog
{

	/**
	 * These four fields are created only in initComponents and filled in by the constructor, so
	 * they stay null until initComponents has run.
	 */
	private JLabel programNameLabel;
	private JTextField lblVersionStamp;

	private JTextArea txtKeys;
	private JTextPane contactTextArea;

	/**
	 * Fixed at 550x375, and pack() in initComponents sizes the dialog from this value rather than
	 * from its children.
	 */
	public Dimension getPreferredSize()
	{
		return new Dimension( 550, 375 );
	}


	/**
	 * Constructor of the about dialog.
	 */
	public AboutDialog()
	{
		// The dialog is modal and owned by the frame that UtilGui supplies.
		super( UtilGui.getParentFrame(), true );
		// At this point the dialog has no size yet, so initComponents centres it again after
		// pack().
		setLocationRelativeTo( UtilGui.getParentFrame() );

		final ResourceBundle bundle = ResourceBundle.getBundle( "eveClient" );
		// Must run before the setText calls below, which would otherwise hit null fields; the
		// bundle texts it sets are placeholders replaced here.
		initComponents();
		final Versioning version = new Versioning();
		programNameLabel.setText( version.getVersionTitle() );

		// Only a value equal to "AU", ignoring case, selects the Australian contact text; for
		// example "au" does too, while "NZ" or the "US" default gets the general text.
		String eveCountry = ServerProperties.getProperty( PropertyConst.DB_COUNTRY, "US" );

		if( eveCountry.equalsIgnoreCase( "AU" ) )
			contactTextArea.setText( bundle.getString( "AboutDialog.contactInfoAU" ) );
		else contactTextArea.setText( bundle.getString( "AboutDialog.contactInfo" ) );
		// Moves the caret to the start so the HTML pane opens scrolled to the top after setText.
		contactTextArea.setCaretPosition( 0 );

		final Keys keys = Keys.getServerInstance();

		// Shows the installed version and the product string, joined by one space.
		lblVersionStamp.setText( version.getInstalledVersion() + " " + keys.getProductString() );
		String licenseInfo = keys.getLicenseKeyInfo(false);
		
		txtKeys.setText( licenseInfo );
		// Keeps the license text scrolled to its beginning rather than its end.
		txtKeys.setCaretPosition( 0 );
	}


	/**
	 * Ok button action.
	 */
	private void okButtonActionPerformed()
	{
		closeDialog();
	}


	/**
	 * Close up dialog.
	 */
	private void closeDialog()
	{
		setVisible( false );
		dispose();
	}


	/**
	 * Component initialization.
	 */
	private void initComponents()
	{
		final ResourceBundle bundle = ResourceBundle.getBundle( "eveClient" );
		final JPanel aboutPanel = new JPanel();
		final JPanel imagePanel = new JPanel();
		final JLabel imageLabel = new JLabel();
		final JPanel infoPanel = new JPanel();
		final JLabel versionLabel = new JLabel();
		programNameLabel = new JLabel();
		lblVersionStamp = new JTextField();
		final FBTabbedPane tabsPane = new FBTabbedPane();
		final JPanel pnlKeys = new JPanel();
		final JScrollPane scrKeys = new JScrollPane();
		txtKeys = new JTextArea();
		// contact info on its own tab
		final JPanel contactInfoPanel = new JPanel();
		final JScrollPane contactScrollPane = new JScrollPane();
		contactTextArea = new JTextPane();
		final JPanel buttonPanel = new JPanel();
		final JButton okButton = new JButton();

		setTitle( bundle.getString( "AboutDialog.this.title" ) );

		setResizable( false );
		setName( "this" );
		// Sends the title-bar close through the same path as OK.
		addWindowListener( new WindowAdapter()
		{


			public void windowClosing( final WindowEvent e )
			{
				closeDialog();
			}
		} );

		final Container contentPane = getContentPane();
		contentPane.setLayout( new BorderLayout() );

		aboutPanel.setName( "aboutPanel" );
		aboutPanel.setLayout( new BorderLayout() );

		imagePanel.setBackground( Color.white );
		imagePanel.setBorder( new BevelBorder( BevelBorder.LOWERED ) );
		imagePanel.setMinimumSize( new Dimension( 4, 4 ) );
		// The image column on the west side is kept at 180x300 beside the information area.
		imagePanel.setPreferredSize( new Dimension( 180, 300 ) );
		imagePanel.setName( "imagePanel" );
		imagePanel.setLayout( new BorderLayout() );

		imageLabel.setBackground( Color.white );
		imageLabel.setIcon( new ImageIcon( getClass().getResource( "/com/peldatec/eve/images/about.png" ) ) );
		imageLabel.setName( "imageLabel" );
		imagePanel.add( imageLabel, BorderLayout.CENTER );

		aboutPanel.add( imagePanel, BorderLayout.WEST );

		infoPanel.setName( "infoPanel" );
		infoPanel.setLayout( new GridBagLayout() );

		versionLabel.setText( bundle.getString( "AboutDialog.versionLabel.text" ) );
		versionLabel.setName( "versionLabel" );
		// infoPanel grid: row 0 holds the program name across both columns, row 1 holds the
		// version label and stamp, and row 2 holds the tabs across both columns.
		infoPanel.add( versionLabel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 6, 12, 0, 0 ), 0, 0 ) );

		programNameLabel.setFont( new Font( "Dialog", Font.PLAIN, 18 ) );
		programNameLabel.setText( bundle.getString( "AboutDialog.programNameLabel.text" ) );
		programNameLabel.setName( "programNameLabel" );
		infoPanel.add( programNameLabel, new GridBagConstraints( 0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets( 12, 12, 0, 12 ), 0, 0 ) );

		lblVersionStamp.setEditable( false );
		lblVersionStamp.setText( bundle.getString( "AboutDialog.lblVersionStamp.text" ) );
		// Without a border, the read-only field looks like a label while its text can still be
		// selected.
		lblVersionStamp.setBorder( null );
		lblVersionStamp.setMinimumSize( new Dimension( 150, 14 ) );
		lblVersionStamp.setName( "versionStampLabel" );
		lblVersionStamp.setPreferredSize( new Dimension( 150, 14 ) );
		infoPanel.add( lblVersionStamp, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets( 6, 12, 0, 0 ), 0, 0 ) );

		tabsPane.setName( "tabsPane" );

		pnlKeys.setName( "pnlKeys" );
		pnlKeys.setLayout( new GridBagLayout() );

		scrKeys.setName( "scrKeys" );

		txtKeys.setEditable( false );
		// Wrapping at word boundaries fits long license lines to the visible width.
		txtKeys.setLineWrap( true );
		txtKeys.setWrapStyleWord( true );
		txtKeys.setName( "txtKeys" );
		scrKeys.setViewportView( txtKeys );

		pnlKeys.add( scrKeys, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		tabsPane.addTab( bundle.getString( "AboutDialog.pnlKeys.tab.title" ), pnlKeys );

		contactInfoPanel.setName( "contactInfoPanel" );
		contactInfoPanel.setLayout( new GridBagLayout() );
		contactScrollPane.setName( "contactScrollPane" );

		contactTextArea.setEditable( false );
		// The contact bundle strings are rendered as HTML, not shown as plain text.
		contactTextArea.setContentType( "text/html" );
		contactTextArea.setName( "contactTextArea" );
		contactScrollPane.setViewportView( contactTextArea );
		contactInfoPanel.add( contactScrollPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		tabsPane.addTab( bundle.getString( "AboutDialog.contactInfoPanel.tab.title" ), contactInfoPanel );
		// Weights of 1.0 let the tab pane take all spare space in infoPanel.
		infoPanel.add( tabsPane, new GridBagConstraints( 0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 6, 3, 0, 3 ), 0, 0 ) );

		aboutPanel.add( infoPanel, BorderLayout.CENTER );

		buttonPanel.setBorder( new EtchedBorder() );
		buttonPanel.setName( "buttonPanel" );
		buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT ) );

		okButton.setText( bundle.getString( "AboutDialog.okButton.text" ) );
		okButton.setName( "ServerAboutClosebtn" );
		okButton.addActionListener( new ActionListener()
		{


			public void actionPerformed( final ActionEvent e )
			{
				okButtonActionPerformed();
			}
		} );
		buttonPanel.add( okButton );

		aboutPanel.add( buttonPanel, BorderLayout.SOUTH );

		contentPane.add( aboutPanel, BorderLayout.CENTER );

		// pack() sets the size from getPreferredSize, and only then can the dialog be centred on
		// its owner.
		pack();
		setLocationRelativeTo( getOwner() );
	}
}
