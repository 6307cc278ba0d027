/*
 * Builds and runs the desktop control window for the server held by the Eve bean: a status bar
 * with Start/Stop buttons, a tree-driven card panel of info, connections and
 * integrated-application views, menus, and a system-tray icon with its own popup menu. Startup and
 * every Start request pass through startService, which checks the registration name, license key,
 * version, expiry and activation before a background EveThread calls eve.start(). The window does
 * not set its own status directly: it listens to Eve property changes, and the "started" event
 * switches the label, icons and buttons to green or red. Closing the window only hides it; the
 * process exits only through an Exit menu item and only after stopService succeeds.
 */
package com.peldatec.eve;

import com.peldatec.eve.database.dbselecttool.DBSelectionDialog;
import com.peldatec.eve.dialogs.AboutDialog;
import com.peldatec.eve.dialogs.DlgActivation;
import com.peldatec.eve.dialogs.EVEStatusDialog;
import com.peldatec.eve.dialogs.QueryViewer;
import com.peldatec.eve.panels.ConnectionsPanel;
import com.peldatec.eve.panels.InfoPanel;
import com.peldatec.eve.panels.IntegratedApplicationsPanel;
import com.peldatec.eve.panels.OptionNode;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.ui.LookAndFeelManager;
import com.dortevia.k.DeAct;
import com.dortevia.k.DeLic;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.UpdateInfo;
import com.dortevia.util.Versioning;
import com.jdc.components.JTree2;
import com.jdc.help.HelpManager;
import com.jdc.help.HelpManagerFBImpl;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class EveUI extends JFrame implements PropertyChangeListener {
	/**
	 * Used as the tray icon's tooltip, and as the prefix when a DatabaseNameChange event appends
	 * the company name to that tooltip.
	 */
	public final static String APP_NAME = "Fishbowl Inventory Server";

	public static final int DEFAULT_FONT_SIZE = 12;
	
	/**
	 * Also compared in mniHideShowActionPerformed to tell that a start is still in progress when
	 * the window is shown.
	 */
	private static final String STARTING = "Starting...";

	/**
	 * Taken from SpringFactoryEve in the constructor; every start, stop, lock and connection query
	 * goes through it, and its property events drive the status display.
	 */
	private Eve eve;

	private EVEStatusDialog eveStatusDialog;

	/**
	 * Status codes are used only as the selector passed to setStatus; any other value falls
	 * through to the red branch there.
	 */
	private final int STATUS_RED = 10;

	private final int STATUS_YELLOW = 20;

	private final int STATUS_GREEN = 30;

	/**
	 * Static, but assigned again by every constructor call, so they hold the icons of the most
	 * recently built window.
	 */
	public static ImageIcon STATUS_ICON_RED;

	public static ImageIcon STATUS_ICON_YELLOW;

	public static ImageIcon STATUS_ICON_GREEN;

	/**
	 * Images for the tray icon, swapped by setStatus in step with the status button's icon.
	 */
	private static Image TT_STATUS_ICON_RED;

	private static Image TT_STATUS_ICON_YELLOW;

	private static Image TT_STATUS_ICON_GREEN;

	private IntegratedApplicationsPanel integratedApplicationsPanel;

	private ConnectionsPanel connectionsPanel;
    
    private InfoPanel infoPanel;

	/**
	 * Stays null when SystemTray is not supported, which is why every tray call in this class is
	 * guarded by SystemTray.isSupported().
	 */
	private TrayIcon trayIcon;

	/**
	 * Set only by the two Exit menu actions; exitForm reads it to choose between hiding the window
	 * and shutting the process down.
	 */
	private boolean closeApplicationOnExit = false;

	/**
	 * Set at the end of startService once the license and activation checks pass, so
	 * formWindowOpened retries the start only when the earlier attempt from main stopped at a
	 * check.
	 */
	private boolean serviceBeenStartedOnce = false;

	/**
	 * Non-null only while the modal options dialog is showing; showOptions uses this to bring the
	 * open dialog forward instead of creating a second one.
	 */
	private DBSelectionDialog optionsDialog = null;

	/**
	 * Keeps a second version dialog from appearing while one is already shown, for example when
	 * the startup thread and a menu click both ask.
	 */
	private boolean versionDialogOpen = false;
	
    private Logger logger = Logger.getLogger( getClass().getName() );
    
    private HelpManager helpManager;
    
    private UpdateInfo updateInfo; // see getUpdateInfo 

	private JMenuItem aboutMenuItem;
	private JMenuItem checkUpdatesMenuItem;
	private JMenuItem contentsMenuItem;
	private JMenuItem exitMenuItem;
	private JMenu fileMenu;
	private JMenu helpMenu;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JMenuBar jMenuBar1;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JScrollPane jScrollPane1;
	private JSplitPane jSplitPane1;
	/**
	 * The tray popup uses AWT MenuItem and PopupMenu because TrayIcon accepts only an AWT
	 * PopupMenu, unlike the Swing menu bar below.
	 */
	private MenuItem mniExit;
	private MenuItem mniCheckUpdates;
	private MenuItem mniHideShow;
	private MenuItem mniOptions;
	private MenuItem mniStartStop;
	private PopupMenu mnuServer;
	private JPanel optionItemsPanel;
	private JMenuItem optionsMenuItem;
	private JTree2 optionsTree;
	private JMenuItem queryMenuItem;
	private JButton startButton;
	private JButton statusButton;
	private JLabel statusLabel;
	private JPanel statusPanel;
	private JButton stopButton;
	private JPanel titlePanel;
	private JMenu toolsMenu;

	/**
	 * The order of steps matters: fonts and look-and-feel are set before any component is created
	 * so the components pick them up, and the icons are loaded before initComponents and
	 * setupTrayIcon read them.
	 */
	public EveUI() {
		// Make all GUI components use the same font
		setDefaultFonts();
		setUI();

		// getResource returns null for a missing image, so these paths must exist on the classpath
		// for the window to build.
		STATUS_ICON_RED = new ImageIcon(getClass().getResource("/com/peldatec/eve/images/status_red.gif"));
		STATUS_ICON_YELLOW = new ImageIcon(getClass().getResource("/com/peldatec/eve/images/status_yellow.gif"));
		STATUS_ICON_GREEN = new ImageIcon(getClass().getResource("/com/peldatec/eve/images/status_green.gif"));
		TT_STATUS_ICON_RED = new ImageIcon(getClass().getResource("/com/peldatec/eve/images/fb-red16.png")).getImage();
		TT_STATUS_ICON_YELLOW = new ImageIcon(getClass().getResource("/com/peldatec/eve/images/fb-yellow16.png")).getImage();
		TT_STATUS_ICON_GREEN = new ImageIcon(getClass().getResource("/com/peldatec/eve/images/fb-green16.png")).getImage();

		initComponents();
		// Must follow initComponents, because the tray icon is built with mnuServer, which
		// initComponents creates.
		setupTrayIcon();
		setIconImage(new ImageIcon(getClass().getResource("/com/peldatec/eve/images/fb32.png")).getImage());

		eve = SpringFactoryEve.getBean(Eve.class);
		eve.addPropertyChangeListener(this);

		// When another server instance holds the lock, the user is told and the JVM exits before
		// any further panels or dialogs are built.
		if (eve.isLocked()) {
			JOptionPane.showMessageDialog(null, "Fishbowl Server is already running.",
					"Fishbowl Server", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		eveStatusDialog = new EVEStatusDialog(this, false, eve);
		eveStatusDialog.setLocationRelativeTo(this);
		eve.addPropertyChangeListener(this);

		// The panels must exist before updateOptionsTree adds them as cards.
		integratedApplicationsPanel = new IntegratedApplicationsPanel(eve);
		connectionsPanel = new ConnectionsPanel(eve);
        infoPanel = new InfoPanel(eve);

		updateOptionsTree();

		// Selects the Info row to match the card CardLayout shows first, since Info is the first
		// card added.
		optionsTree.setSelectionRow(0);
		optionsTree.setRowHeight(30);
		
        // The help set is loaded through this class's loader; the Contents menu later opens it at
        // the "top" ID.
        helpManager = new HelpManagerFBImpl(logger);
        helpManager.addHelpSet(EveUI.class.getClassLoader(), "fbhelp");
        helpManager.setSize(new Dimension(850, 600));
	}

	/**
	 * Nothing is created when the platform has no tray, leaving trayIcon null; a failed tray.add
	 * is only reported on stderr, and trayIcon stays non-null.
	 */
	private void setupTrayIcon() {
		if (SystemTray.isSupported()) {
			final SystemTray tray = SystemTray.getSystemTray();
			MouseListener mouseListener = new java.awt.event.MouseAdapter() {
				@Override
				public void mousePressed(java.awt.event.MouseEvent e) {
					// The popup labels are refreshed on every press so Start/Stop and Show/Hide
					// match the current state when the menu opens; a double click also toggles the
					// window.
					updatePopupMenuItems();
					if (e.getClickCount() == 2) {
						mniHideShowActionPerformed();
					}
				}
			};

			// The icon starts red because the server is not running yet; setStatus swaps it later.
			trayIcon = new TrayIcon(TT_STATUS_ICON_RED, APP_NAME,
					mnuServer);
			trayIcon.addMouseListener(mouseListener);

			try {
				tray.add(trayIcon);
			} catch (AWTException e) {
				System.err.println("TrayIcon could not be added.");
			}
		}
	}

	/**
	 * Loads the look-and-feel that LookAndFeelManager names as its default for this frame.
	 */
	private void setUI() {
		LookAndFeelManager lfManager = new LookAndFeelManager(this);

		lfManager.loadLAF(lfManager.getDefaultLAFID());
	}

	/**
	 * Labels follow eve.isStarted() and the window's visibility; the tray's menu actions route
	 * through mniStartStopActionPerformed and mniHideShowActionPerformed, which read the same
	 * state.
	 */
	private void updatePopupMenuItems() {
		if (eve.isStarted()) {
			mniStartStop.setLabel("Stop");
		} else {
			mniStartStop.setLabel("Start");
		}

		if (isVisible()) {
			mniHideShow.setLabel("Hide");
		} else {
			mniHideShow.setLabel("Show");
		}
	}

	/**
	 * Each card is added under the same string given to its tree node, including the HTML label,
	 * because optionsTreeMouseClicked looks a card up by the node's getName(); changing one string
	 * without the other leaves the click showing nothing new.
	 */
	private void updateOptionsTree() {
		OptionNode infoNode = new OptionNode("Info");
		infoNode.setIcon("/icon24/helpandsupport/about.png");
		optionsTree.add(infoNode);
        optionItemsPanel.add(infoPanel, "Info");

		OptionNode connectionsNode = new OptionNode("Connections");
		connectionsNode.setIcon("/icon24/filesystem/diskdrives/harddisk_network.png");
		optionsTree.add(connectionsNode);
		optionItemsPanel.add(connectionsPanel, "Connections");

		OptionNode integratedApplicationsNode = new OptionNode(
				"<html>Integrated<br>Applications</html>");
		integratedApplicationsNode.setIcon("/icon24/others/fish.png");
		optionsTree.add(integratedApplicationsNode);
		optionItemsPanel.add(integratedApplicationsPanel,
				"<html>Integrated<br>Applications</html>");
	}

	/*
     * Fixed initial size of the window. Can later be resized.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(600, 350);
    }

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		// Builds both menus, the status row and the split pane, wiring every listener to the
		// private handler methods below; pack() at the end sizes the frame from getPreferredSize.
		mnuServer = new PopupMenu();
		mniStartStop = new java.awt.MenuItem();
		mniOptions = new java.awt.MenuItem();
		mniHideShow = new java.awt.MenuItem();
		mniCheckUpdates = new java.awt.MenuItem();
		mniExit = new java.awt.MenuItem();
		titlePanel = new JPanel();
		jLabel1 = new JLabel();
		jPanel2 = new JPanel();
		statusPanel = new JPanel();
		jLabel2 = new JLabel();
		statusLabel = new JLabel();
		jPanel1 = new JPanel();
		startButton = new JButton();
		stopButton = new JButton();
		statusButton = new JButton();
		jPanel3 = new JPanel();
		jSplitPane1 = new JSplitPane();
		jScrollPane1 = new JScrollPane();
		optionsTree = new JTree2();
		optionItemsPanel = new JPanel();
		jMenuBar1 = new JMenuBar();
		fileMenu = new JMenu();
		exitMenuItem = new JMenuItem();
		toolsMenu = new JMenu();
		optionsMenuItem = new JMenuItem();
		queryMenuItem = new JMenuItem();
		helpMenu = new JMenu();
		contentsMenuItem = new JMenuItem();
		checkUpdatesMenuItem = new JMenuItem();
		aboutMenuItem = new JMenuItem();

		// This popup is the tray icon's menu, created here and handed to the TrayIcon in
		// setupTrayIcon.
		mnuServer.setLabel("Fishbowl Server");
		mnuServer.setName("mnuServer");

		mniStartStop.setLabel("Start");
		mniStartStop.setName("mniOptions");
		mniStartStop.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				mniStartStopActionPerformed();
			}
		});

		mnuServer.add(mniStartStop);

		mniOptions.setLabel("Options");
		mniOptions.setName("mniOptions");
		mniOptions.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				mniOptionsActionPerformed();
			}
		});

		mnuServer.add(mniOptions);

		mniCheckUpdates.setLabel("Check Version");
		mniCheckUpdates.setName("mniCheckUpdates");
		mniCheckUpdates.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				checkUpdatesMenuItemActionPerformed();
			}
		});

		mnuServer.add(mniCheckUpdates);

		mnuServer.addSeparator();

		mniHideShow.setLabel("Show");
		mniHideShow.setName("mniHideShow");
		mniHideShow.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				mniHideShowActionPerformed();
			}
		});

		mnuServer.add(mniHideShow);

		mniExit.setLabel("Exit");
		mniExit.setName("mniExit");
		mniExit.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				mniExitActionPerformed();
			}
		});

		mnuServer.add(mniExit);

		setTitle("Fishbowl Server");
		// Closing the window goes through exitForm, so the close box hides the window unless an
		// Exit menu item has set closeApplicationOnExit.
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowOpened(java.awt.event.WindowEvent evt) {
				formWindowOpened();
			}

			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				exitForm();
			}
		});

		// The title panel is a fixed-height white strip that holds only the banner image.
		titlePanel.setLayout(new GridBagLayout());
		titlePanel.setBackground(new Color(255, 255, 255));
		titlePanel.setBorder(BorderFactory
				.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
		titlePanel.setMinimumSize(new Dimension(114, 40));
		titlePanel.setPreferredSize(new Dimension(114, 45));
		jLabel1.setIcon(new ImageIcon(
				getClass().getResource("/com/peldatec/eve/images/banner.png")));
		titlePanel.add(jLabel1, new GridBagConstraints());

		getContentPane().add(titlePanel, "North");

		jPanel2.setLayout(new GridBagLayout());

		statusPanel.setLayout(new GridBagLayout());
		statusPanel.setBorder(BorderFactory.createEtchedBorder());
		jLabel2.setText("Server Status:");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new Insets(6, 6, 6, 0);
		statusPanel.add(jLabel2, gridBagConstraints);

		statusLabel.setText("Stopped");
		statusLabel.setName("ServerUIServerStatusValueLabel");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new Insets(6, 6, 6, 0);
		statusPanel.add(statusLabel, gridBagConstraints);

		jPanel1.setLayout(new GridBagLayout());

		startButton.setText("Start");
		startButton.setName("ServerUIStartButton"); 
		startButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				startButtonActionPerformed();
			}
		});

		gridBagConstraints = new GridBagConstraints();
		// Start, Stop and the status button share row 2 of jPanel1 in columns 4, 5 and 6.
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 2;
		
		// A negative ipady shrinks each button's height by 4 pixels below its preferred size.
		gridBagConstraints.ipady = -4;
		gridBagConstraints.insets = new Insets(6, 6, 6, 0);
		jPanel1.add(startButton, gridBagConstraints);

		stopButton.setText("Stop");
		stopButton.setName("ServerUIStopButton"); 
		stopButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				stopButtonActionPerformed();
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 2;
		
		gridBagConstraints.ipady = -4;
		gridBagConstraints.insets = new Insets(6, 6, 6, 0);
		jPanel1.add(stopButton, gridBagConstraints);

		statusButton.setIcon(new ImageIcon(getClass().getResource(
				"/com/peldatec/eve/images/status_red.gif")));
		statusButton.setBorder(null);
		statusButton.setName("ServerUIStatusButton"); // NOI18N
		statusButton.setPreferredSize(new Dimension(22, 23));
		statusButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				statusButtonActionPerformed();
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 6;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		// weightx 1.0 with an EAST anchor lets this cell take spare width, pushing the status icon
		// button to the right edge.
		gridBagConstraints.weightx = 1.0;
		
		
		gridBagConstraints.insets = new Insets(6, 12, 6, 6);
		jPanel1.add(statusButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		statusPanel.add(jPanel1, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		jPanel2.add(statusPanel, gridBagConstraints);

		jPanel3.setLayout(new BorderLayout());

		// The tree pane starts 125 pixels wide.
		jSplitPane1.setDividerLocation(125);
		optionsTree.setRootVisible(false);
		optionsTree.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				optionsTreeMouseClicked();
			}
		});

		jScrollPane1.setViewportView(optionsTree);

		jSplitPane1.setLeftComponent(jScrollPane1);

		// CardLayout lets the right side show one option panel at a time, selected by name from
		// the tree.
		optionItemsPanel.setLayout(new CardLayout());
		
		jSplitPane1.setRightComponent(optionItemsPanel);

		jPanel3.add(jSplitPane1, "Center");

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		jPanel2.add(jPanel3, gridBagConstraints);

		getContentPane().add(jPanel2, "Center");

		fileMenu.setMnemonic('F');
		fileMenu.setText("File");
		fileMenu.setName("ServerUIFileMenu"); // NOI18N

		exitMenuItem.setMnemonic('x');
		exitMenuItem.setText("Exit");
		exitMenuItem.setName("ServerUIExitMenuItem"); // NOI18N
		exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				exitMenuItemActionPerformed();
			}
		});

		fileMenu.add(exitMenuItem);

		jMenuBar1.add(fileMenu);

		toolsMenu.setMnemonic('T');
		toolsMenu.setText("Tools");
		toolsMenu.setName("ServerUIToolsMenu"); 

		optionsMenuItem.setMnemonic('O');
		optionsMenuItem.setText("Options");
		optionsMenuItem.setName("ServerUIOptionsMenu"); 
		optionsMenuItem
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						optionsMenuItemActionPerformed();
					}
				});

		toolsMenu.add(optionsMenuItem);

		queryMenuItem.setText("Export Queries");
		queryMenuItem.setName("ServerUIQueryMenuItem"); 
		queryMenuItem.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				queryMenuItemActionPerformed();
			}
		});

		toolsMenu.add(queryMenuItem);

		jMenuBar1.add(toolsMenu);

		helpMenu.setMnemonic('H');
		helpMenu.setText("Help");
		helpMenu.setName("ServerUIHelpMenu"); 

		contentsMenuItem.setMnemonic('c');
		contentsMenuItem.setText("Contents");
		contentsMenuItem.setName("ServerUIContentsMenuItem"); 
		contentsMenuItem
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						contentsMenuItemActionPerformed();
					}
				});

		helpMenu.add(contentsMenuItem);

		checkUpdatesMenuItem.setMnemonic('v');
		checkUpdatesMenuItem.setText("Check Version");
		checkUpdatesMenuItem.setName("ServerUICheckUpdatesMenuItem"); 
		checkUpdatesMenuItem
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						checkUpdatesMenuItemActionPerformed();
					}
				});

		helpMenu.add(checkUpdatesMenuItem);

		aboutMenuItem.setMnemonic('a');
		aboutMenuItem.setText("About");
		aboutMenuItem.setName("ServerUIAboutMenuItem"); 
		aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				aboutMenuItemActionPerformed();
			}
		});

		helpMenu.add(aboutMenuItem);

		jMenuBar1.add(helpMenu);

		setJMenuBar(jMenuBar1);

		pack();
	}

	/**
	 * The Exit items set the exit flag first so that exitForm tries to stop the server and
	 * terminate instead of just hiding.
	 */
	private void mniExitActionPerformed() {
		closeApplicationOnExit = true;
		exitForm();
	}

	/**
	 * Toggles the window; when it becomes visible while the label still reads Starting... and the
	 * server is not started, the buttons are reset and the status dialog is shown.
	 */
	private void mniHideShowActionPerformed() {
		setVisible(!isVisible());
		
		if (!eve.isStarted() && isVisible() && statusLabel.getText().equals(STARTING)) {
			stopButton.setEnabled(false);
			startButton.setEnabled(true);
			eveStatusDialog.setLocationRelativeTo(this);
			eveStatusDialog.setVisible(true);
		}

		// Restoring NORMAL state and raising the frame brings it back even if it was minimized
		// before being hidden.
		if (isVisible()) {
			setState(Frame.NORMAL);
			toFront();
		}
	}

	private void mniOptionsActionPerformed() {
		showOptions();
	}

	/**
	 * The tray's single Start/Stop item chooses its action from the live server state, not from
	 * its label.
	 */
	private void mniStartStopActionPerformed() {
		if (eve.isStarted()) {
			stopService();
		} else {
			startService();
		}
	}

	/**
	 * Blocks on a modal message; the flag is cleared afterwards so a later request can show the
	 * dialog again.
	 */
	private void checkUpdatesMenuItemActionPerformed() {
		if (!versionDialogOpen) {
			versionDialogOpen = true;
			UpdateInfo updateInfo = getUpdateInfo();
			JOptionPane.showMessageDialog(this, updateInfo.getMessage(),
					updateInfo.getTitle(), updateInfo.getDialogType());
			versionDialogOpen = false;
		} 
	}
	
	/**
	 * Memoized method to get update info.
	 * We memoize it because this is called from both the menu option
	 * and from the startService call. This way we only do it once.
	 * @return the cached update info
	 */
	private UpdateInfo getUpdateInfo() {
		// The field is assigned only here and never cleared, so the first successful check is
		// reused for the rest of the session; if checkUpdates returns null the check is repeated
		// on the next call.
		if (updateInfo == null) {

			String licenseKey = ServerProperties
					.getProperty(PropertyConst.LICENSE_KEY);
			String registerName = ServerProperties
					.getProperty(PropertyConst.REGISTER_NAME);
			Versioning vc = new Versioning();
			// The version check is given the stored license key and registration name read from
			// ServerProperties.
			updateInfo = vc.checkUpdates(licenseKey, registerName);
		}
		return updateInfo;
	}

	private void contentsMenuItemActionPerformed() {
		helpManager.showHelpID("top");
	}

	private void queryMenuItemActionPerformed() {
		QueryViewer qv = new QueryViewer(this);
		qv.setVisible(true);
	}

	/**
	 * Public entry that toggles the main window through the tray's hide/show logic; the status
	 * dialog appears only in the still-starting case.
	 */
	public void showStatusDialog() {
		mniHideShowActionPerformed();
	}

	private void aboutMenuItemActionPerformed() {
		new AboutDialog(this, true).setVisible(true);
	}

	private void optionsMenuItemActionPerformed() {
		showOptions();
	}

	/**
	 * When the server runs, the user must confirm stopping it first; 0 is JOptionPane's
	 * YES_OPTION, and if eve.stop() throws, the error is shown and the options dialog is not
	 * opened.
	 */
	private void showOptions() {
		boolean showOptions = false;

		if (eve.isStarted()) {
			if (0 == JOptionPane
					.showConfirmDialog(
							this,
							"The Server must be stopped prior to modifying any options.  Do you wish to stop the server and continue?",
							"Server Options", JOptionPane.YES_NO_OPTION)) {
                try {
                    eve.stop();
                    showOptions = true;
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    e.printStackTrace();
                }
			}
		} else {
			showOptions = true;
		}

		if (showOptions) {
			// The dialog is modal, so setVisible blocks until it closes and the field is cleared
			// afterwards; a request arriving while it is open only brings it to the front.
			if (optionsDialog == null) {
				optionsDialog = new DBSelectionDialog(this,true,helpManager);
				optionsDialog.setLocationRelativeTo(this);
				optionsDialog.setVisible(true);
				optionsDialog = null;
			} else {
				optionsDialog.toFront();
			}
		}
	}

	/**
	 * A click with no selection does nothing; otherwise the card whose key equals the selected
	 * node's name is shown.
	 */
	private void optionsTreeMouseClicked() {
		OptionNode oNode = (OptionNode) optionsTree.getSelectedNode();

		if (oNode != null) {
			CardLayout cl = (CardLayout) (optionItemsPanel.getLayout());
			cl.show(optionItemsPanel, oNode.getName());
		}
	}

	private void formWindowOpened() {
		// Paints the frame at once so it appears before startService, which may block on dialogs.
		this.update(getGraphics());

		// Skips the start when main's earlier call got past the license checks, avoiding a second
		// start attempt when the window first opens.
		if (!serviceBeenStartedOnce) {
			startService();
		}
	}

	private void statusButtonActionPerformed() {
		eveStatusDialog.setLocationRelativeTo(this);
		eveStatusDialog.setVisible(true);

	}

	private void startButtonActionPerformed() {
		startService();
	}

	private void stopButtonActionPerformed() {
		stopService();
	}

    
	/**
	 * Synchronized on the frame so two start requests run one at a time; when the server is
	 * already running it only syncs the buttons and returns true.
	 */
	public synchronized boolean startService() {
		if (eve.isStarted()) {
			stopButton.setEnabled(true);
			startButton.setEnabled(false);
			return true;
		}

		boolean success = false;
		// All keys are read from ServerProperties; the installation date is parsed as a
		// millisecond timestamp and compared with the current time below.
		String registerName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
		String licenseKey   = ServerProperties.getProperty(PropertyConst.LICENSE_KEY);
		String activationKey =ServerProperties.getProperty(PropertyConst.ACTIVATION_KEY);
		long installationDate = Long.parseLong(ServerProperties.getProperty(PropertyConst.INSTALLATION_DATE));
		
		// The registration name and license key must each be at least 5 characters; a null or
		// shorter value stops the start with a message pointing to Tools|Options.
		try {
			// license key exists & is legit?
			if ((registerName==null) || registerName.length() < 5 ) {
				JOptionPane.showMessageDialog(null, "Invalid License Key. Go to Tools|Options to edit the License Key.", "License Key Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if ((licenseKey==null) || licenseKey.length() < 5 ) {
				JOptionPane.showMessageDialog(null, "Invalid License Key. Go to Tools|Options to edit the License Key.", "License Key Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
					
			// DeLic is built from the registration name and license key; its validity, version and
			// expiry fields decide the checks that follow.
			DeLic deLic = new DeLic(registerName, licenseKey);

			if (!deLic.isValid()) {
				JOptionPane.showMessageDialog(null, "Invalid License Key. Go to Tools|Options to edit the License Key.", "License Key Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			// If the license key is for an older major version than the server, bail.
			String version = eve.getVersionStamp();
			if (version.contains(".")) {
				String currentNum = version.substring(0, version.indexOf('.'));
				int ver = Integer.parseInt(currentNum);
				if (deLic.getVersion() < ver) {
	                JOptionPane.showMessageDialog(null, "Invalid License Key. This License Key is for an Older Version of Fishbowl Inventory.", "License Key Error", JOptionPane.ERROR_MESSAGE);
	                return false;
				}
			}
			
			
			// When the license year is 97 the expiry, installation-date and expiry-warning checks
			// are all skipped.
			if (deLic.getYear() != 97) {
				if (deLic.isExpired()) {
					JOptionPane.showMessageDialog(null, "License Key has expired.", "License Key Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// A stored installation date later than the current clock stops the start.
				if (System.currentTimeMillis() < installationDate) {
					JOptionPane.showMessageDialog(null, "Installed in the Future!?", "Intallation Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}		
				// Day-of-year difference: now on day 350 and expiry on day 20 gives -330, so the
				// wrap branch computes 20 + (365 - 350) = 35 days, which falls under the 45-day
				// warning limit.
				Calendar now = Calendar.getInstance();
				Calendar expDate =  Calendar.getInstance();
				expDate.set(Calendar.YEAR, 2000 + deLic.getYear());
				expDate.set(Calendar.MONTH, deLic.getMonth());
				expDate.set(Calendar.DAY_OF_MONTH, deLic.getDay());
				int daysLeft = expDate.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
				if (daysLeft < 0) {
					daysLeft = expDate.get(Calendar.DAY_OF_YEAR) + (365-now.get(Calendar.DAY_OF_YEAR));
				}
				if (daysLeft <= 45) {
					// getMonth is used directly as the zero-based Calendar.MONTH above, so one is
					// added here to print the month; year 25, month 2, day 9 prints 3/9/2025.
					String expireString = (deLic.getMonth() + 1 ) + "/" + deLic.getDay()+ "/"+(2000+deLic.getYear());
					final String msg = "Warning: The License Key will expire in " + daysLeft + " days. (" + expireString + ")";
					// Without a tray the warning goes to a dialog on a new thread so the start
					// continues without waiting for the user to dismiss it.
					if (SystemTray.isSupported()) {
						trayIcon.displayMessage("License Key Expiration", msg, TrayIcon.MessageType.WARNING);
					} else {
						new Thread() {
							public void run() {
								JOptionPane.showMessageDialog(null, msg, "License Key Expiration", JOptionPane.INFORMATION_MESSAGE);
							}
						}.start();
					}
				}				
			}
			// Runs after the license checks pass and before activation; any dialog it raises is on
			// its own thread.
			checkForUpdatesOnStart();
		} catch (NumberFormatException e) {
			// A malformed number or an IllegalAccessException from the license handling ends the
			// start with the same key error for either case.
			JOptionPane.showMessageDialog(null, "Invalid License Key. Go to Tools|Options to edit the Keys.", "Keys Error", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (IllegalAccessException e) {
		    JOptionPane.showMessageDialog(null, "Invalid License Key. Go to Tools|Options to edit the Keys.", "Keys Error", JOptionPane.ERROR_MESSAGE);
		    return false;
        } 
		
		// A registration name of TRIAL, ignoring case and surrounding spaces, skips activation
		// entirely.
		if (!registerName.trim().equalsIgnoreCase("TRIAL")) {
			try {
				// activationKey exists & is legit?
				if ((activationKey==null) || activationKey.length() < 5 ) {
					// A missing or short activation key starts activation, then the key is re-read
					// from ServerProperties rather than taken from doActiviation's return value.
					EveUI.doActiviation(this,null,null);
					activationKey =ServerProperties.getProperty(PropertyConst.ACTIVATION_KEY);
				}
				// DeAct pairs the activation key with the license key; an invalid pair or any
				// parse or access failure reruns activation and aborts this start.
				DeAct deAct = new DeAct(activationKey,licenseKey);
				if (!deAct.isValid()) {
					JOptionPane.showMessageDialog(null, "Invalid Activation Key. We will attempt to Re-Activate your copy of Fishbowl Inventory.", "Activation Key Error", JOptionPane.ERROR_MESSAGE);
					EveUI.doActiviation(this,null,null);
					return false;
				}
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(null, "Invalid Activation Key. We will attempt to Re-Activate your copy of Fishbowl Inventory.", "Activation Key Error", JOptionPane.ERROR_MESSAGE);
				EveUI.doActiviation(this,null,null);
				return false;
			} catch (IllegalAccessException e) {
		        JOptionPane.showMessageDialog(null, "Invalid Activation Key. We will attempt to Re-Activate your copy of Fishbowl Inventory.", "Activation Key Error", JOptionPane.ERROR_MESSAGE);
		        EveUI.doActiviation(this,null,null);
		        return false;
	        }
		}
				
		try {
			// The yellow Starting... status is set before the thread starts, and the green or red
			// state arrives later through propertyChange.
			setStatus(STARTING, STATUS_YELLOW);
			if (isVisible()) {
				eveStatusDialog.setLocationRelativeTo(this);
				eveStatusDialog.setVisible(true);
			}

            // eve.start() runs on EveThread, so this method returns without waiting for the
            // server; start failures are reported by that thread, not by the catch below.
            new EveThread(eve).start();

		} catch (Exception e) {
			setStatus("Error", STATUS_RED);
			JOptionPane.showMessageDialog(null, e.getMessage(),
					"Server Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			success = false;
		}

		// Reached only after all license and activation checks passed, whether or not the start
		// itself later succeeds.
		serviceBeenStartedOnce = true;

		return success;
	}
	
	private void checkForUpdatesOnStart() {
		// Setting the FishbowlNoUpdate environment variable to true, in any case, suppresses the
		// startup version check.
		if ("true".equalsIgnoreCase(System.getenv("FishbowlNoUpdate"))) {
			return;
		}
		UpdateInfo info = getUpdateInfo();
		if (info.isUpdateNeeded()) {
			// The version dialog is shown from a separate thread so startService is not blocked
			// while the message is open.
			Runnable run = new Runnable() {
				@Override
				public void run() {
					checkUpdatesMenuItemActionPerformed();
				}
			};
			Thread runThread = new Thread(run);
			runThread.start();	
		}
	}
	

	/**
	 * Activates the installation, by internet when headless, otherwise through the activation dialog.
	 * @param parent the parent frame
	 * @param licenseKey the license key
	 * @param companyName the company name
	 * @return the activation key
	 */
	public static String doActiviation(Frame parent, String licenseKey, String companyName ) {
		// startService calls this with null for both the license key and the company name.
		String activationKey;
		if (GraphicsEnvironment.isHeadless()) {
			activationKey = DlgActivation.activateByInternet(licenseKey, companyName, parent);
		} else {
			DlgActivation activate = new DlgActivation(parent, false);
			activate.setCompanyName(companyName);
			activate.setLicenseKey(licenseKey);
			activate.setVisible(true);
			activationKey = activate.getActivationKey();
		}
		return activationKey;
	}
	
	/**
	 * Returns true when the server is already stopped and false when the user cancels or
	 * eve.stop() throws; exitForm exits only on true.
	 */
	private synchronized boolean stopService() {
		if (!eve.isStarted()) {
			stopButton.setEnabled(false);
			startButton.setEnabled(true);
			return true;
		}

		if (eve.getConnectionsView().size() > 0) {
			// The warning appears only with open connections; only an explicit No (1) cancels, any
			// other answer continues the shutdown.
			if (1 == JOptionPane
					.showConfirmDialog(
							this,
							"Shutting down the Fishbowl Server will disconnect all users.\n Do you wish to continue?",
							"Fishbowl Server Shutdown",
							JOptionPane.YES_NO_OPTION)) {
				return false;
			}
		}

		// The red Stopped status is not set here; it arrives through the started=false property
		// event after eve.stop().
		boolean success = true;

		try {
			setStatus("Stopping...", STATUS_YELLOW);
			if (isVisible()) {
				eveStatusDialog.setLocationRelativeTo(this);
				eveStatusDialog.setVisible(true);
			}
			eve.stop();
		} catch (Exception e) {
			setStatus("Error", STATUS_RED);
			JOptionPane.showMessageDialog(this, e.getMessage(),
					"Server Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * Sets the label, then the status button icon and, when a tray exists, the tray image; green
	 * refreshes the integrated-applications list and red clears it.
	 */
	private void setStatus(String text, int status) {
		statusLabel.setText(text);
		try {
			// Any status other than yellow or green takes the red branch.
			switch (status) {
			case STATUS_YELLOW:
				statusButton.setIcon(STATUS_ICON_YELLOW);

				if (SystemTray.isSupported()) {
					trayIcon.setImage(TT_STATUS_ICON_YELLOW);
				}
				break;
			case STATUS_GREEN:
				statusButton.setIcon(STATUS_ICON_GREEN);
				integratedApplicationsPanel.updateList();

				if (SystemTray.isSupported()) {
					trayIcon.setImage(TT_STATUS_ICON_GREEN);
				}
				break;
			case STATUS_RED:
			default:
				statusButton.setIcon(STATUS_ICON_RED);
				integratedApplicationsPanel.clearList();

				if (SystemTray.isSupported()) {
					trayIcon.setImage(TT_STATUS_ICON_RED);
				}
				break;
			}
		} catch (Exception e) {
			// Failures while swapping icons or updating the list are printed and swallowed so a
			// status change never throws to its caller.
			e.printStackTrace();
		}
	}

	private void exitMenuItemActionPerformed() {
		closeApplicationOnExit = true;
		exitForm();
	}

	/**
	 * Without the exit flag this only hides the window, leaving the server running in the tray;
	 * with it, the process ends only if stopService returns true.
	 */
	private void exitForm() {
		if (closeApplicationOnExit) {
			if (stopService()) {
				System.exit(0);
			}
		} else {
			setVisible(false);
		}
	}

	/**
	 * Any argument whose second character is s after a leading dash, such as -s, shows the window
	 * after startup; otherwise the server runs with only the tray icon.
	 */
	public static void main(String args[]) {
		boolean showServer = false;

		for (String arg : args) {
			if (arg.charAt(0) == '-') {
				switch (arg.charAt(1)) {
                case 's':
                    showServer = true;
                    break;
				}
			}
		}

		// The frame is built and centred but not shown; startService runs from here, so the
		// license checks happen even when the window stays hidden.
		EveUI eveUI = new EveUI();
		eveUI.setLocationRelativeTo(null);
		eveUI.startService();

		if (showServer) {
			eveUI.mniHideShowActionPerformed();
		}
	}

	/**
	 * Property names are matched ignoring case; started carries a Boolean, Update required and
	 * DatabaseNameChange carry a String, and integratedApplication is acted on only for the value
	 * newIA.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String property = evt.getPropertyName();

		if (property.equalsIgnoreCase("started")) {
			// Both branches hide the status dialog shown during starting or stopping and swap
			// which of Start and Stop is enabled.
			boolean isStarted = (Boolean) evt.getNewValue();
			if (isStarted) {
				setStatus("Started and ready for Client connections...",STATUS_GREEN);
				stopButton.setEnabled(true);
				startButton.setEnabled(false);
				eveStatusDialog.setVisible(false);
			} else {
				setStatus("Stopped", STATUS_RED);
				stopButton.setEnabled(false);
				startButton.setEnabled(true);
				eveStatusDialog.setVisible(false);
			}
		} else if (property.equalsIgnoreCase("Update required")) {
			// Database update notices and tooltip changes are shown only through the tray, so they
			// are dropped when no tray exists.
			if (SystemTray.isSupported()) {
				String name = (String) evt.getNewValue();

				trayIcon
						.displayMessage(
								"Database Update",
								"The Fishbowl database("
										+ name + ") is being updated.  Please wait.",
								TrayIcon.MessageType.NONE);
			}
		} else if (property.equalsIgnoreCase("DatabaseNameChange")) {
			if (SystemTray.isSupported()) {
				String companyName = (String) evt.getNewValue();
                trayIcon.setToolTip(APP_NAME + " - " + companyName);
			}
		} else if (property.equalsIgnoreCase("integratedApplication")) {
			if (SystemTray.isSupported()
					&& evt.getNewValue().equals("newIA")) {
				trayIcon.displayMessage("A Fishbowl Inventory Integrated Application is requesting Approval", "Integrated Application", TrayIcon.MessageType.INFO);
			}
		}
	}
	
    // This method ensures that the application uses the same font for all
    // GUI components.
    public void setDefaultFonts() {
        // Every font is plain at DEFAULT_FONT_SIZE, wrapped in FontUIResource and written straight
        // into the UIManager defaults before any component is created.
        final Font nbDialogPlain = new FontUIResource(new Font("Dialog", Font.PLAIN, DEFAULT_FONT_SIZE));
        final Font nbSerifPlain = new FontUIResource(new Font("Serif", Font.PLAIN, DEFAULT_FONT_SIZE));
        final Font nbSansSerifPlain = new FontUIResource(new Font("SansSerif", Font.PLAIN, DEFAULT_FONT_SIZE));
        final Font nbMonoSpacedPlain = new FontUIResource(new Font("Monospaced", Font.PLAIN, DEFAULT_FONT_SIZE));

        UIManager.getDefaults().put("Button.font", nbDialogPlain);
        UIManager.getDefaults().put("ToggleButton.font", nbDialogPlain);
        UIManager.getDefaults().put("RadioButton.font", nbDialogPlain);
        UIManager.getDefaults().put("CheckBox.font", nbDialogPlain);
        UIManager.getDefaults().put("ColorChooser.font", nbDialogPlain);
        UIManager.getDefaults().put("ComboBox.font", nbDialogPlain);
        UIManager.getDefaults().put("Label.font", nbDialogPlain);
        UIManager.getDefaults().put("List.font", nbDialogPlain);
        UIManager.getDefaults().put("MenuBar.font", nbDialogPlain);
        UIManager.getDefaults().put("MenuItem.font", nbDialogPlain);
        UIManager.getDefaults().put("RadioButtonMenuItem.font", nbDialogPlain);
        UIManager.getDefaults().put("CheckBoxMenuItem.font", nbDialogPlain);
        UIManager.getDefaults().put("Menu.font", nbDialogPlain);
        UIManager.getDefaults().put("PopupMenu.font", nbDialogPlain);
        UIManager.getDefaults().put("OptionPane.font", nbDialogPlain);
        UIManager.getDefaults().put("Panel.font", nbDialogPlain);
        UIManager.getDefaults().put("ProgressBar.font", nbDialogPlain);
        UIManager.getDefaults().put("ScrollPane.font", nbDialogPlain);
        UIManager.getDefaults().put("Viewport.font", nbDialogPlain);
        UIManager.getDefaults().put("TabbedPane.font", nbDialogPlain);
        UIManager.getDefaults().put("Table.font", nbDialogPlain);
        UIManager.getDefaults().put("TableHeader.font", nbDialogPlain);
        // Text fields and tooltips use SansSerif, password fields Monospaced, text and editor
        // panes Serif, and the remaining keys use Dialog.
        UIManager.getDefaults().put("TextField.font", nbSansSerifPlain);
        UIManager.getDefaults().put("PasswordField.font", nbMonoSpacedPlain);
        UIManager.getDefaults().put("TextArea.font", nbDialogPlain);
        UIManager.getDefaults().put("TextPane.font", nbSerifPlain);
        UIManager.getDefaults().put("EditorPane.font", nbSerifPlain);
        UIManager.getDefaults().put("TitledBorder.font", nbDialogPlain);
        UIManager.getDefaults().put("ToolBar.font", nbDialogPlain);
        UIManager.getDefaults().put("ToolTip.font", nbSansSerifPlain);
        UIManager.getDefaults().put("Tree.font", nbDialogPlain);
    }

	/**
	 * Static, so the check-and-start in EveThread is serialized across every EveThread, including
	 * ones started by separate startService calls.
	 */
	private static final Object syncLock = new Object();
	
    /**
     * A thread to start EVE
     */	
    private class EveThread extends Thread {
        /**
         * Keeps its own reference to the Eve passed in, which is the outer window's eve.
         */
        private Eve eve;
        public EveThread(Eve eve) {
            this.eve = eve;
        }
        public void run() {
            try {
                // Only one thread at a time may check and start the server.
                synchronized ( syncLock ) {
                    // Rechecking isStarted inside the lock keeps a second thread from calling
                    // start on a server the first has already started.
                    if (!eve.isStarted()) {
                        eve.start();
                    }
                }
            } catch (Exception e) {
                // A failed start turns the status red and shows the exception message; success is
                // reported through the started property event instead.
                setStatus("Error", STATUS_RED);
                JOptionPane.showMessageDialog(null, e.getMessage(),
                        "Server Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
            }
        }
    }
}
