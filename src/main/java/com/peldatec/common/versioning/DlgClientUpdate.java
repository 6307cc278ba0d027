package com.peldatec.common.versioning;

import com.dortevia.gui.exception.DlgExceptionMain;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainForce;
import com.dortevia.util.logging.FBLogger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.SystemUtils;

/**
 * Dialog showing real-time output as the client updates from the server.
 */
public class DlgClientUpdate extends JDialog {
  /**
   * Construct the GUI with the given <var>owner</var>.
   *
   * @param owner
   *    The frame.
   */
  public DlgClientUpdate(Frame owner) {
    super(owner);
    this.initComponents();
    this.pack();
    // OK stays disabled until setFinishable is called, so the restart path cannot run before the
    // update reports it is done.
    this.btnOk.setEnabled(false);
    // A new dialog always starts uncanceled; only cancel sets this flag, and nothing clears it
    // again.
    this.canceled = false;
  }

  /**
   * Set the maximum number of work units to represent the progress.
   *
   * @param maximum
   *    The maximum number of work units.
   */
  public void setProgressMax(int maximum) {
    this.proUpdate.setMaximum(maximum);
  }

  /**
   * Indicate that a work unit has been completed.
   */
  public void addProgressCount() {
    // Each call adds exactly one unit; once the value reaches the maximum set by setProgressMax,
    // the bar clamps it and further calls have no visible effect.
    this.proUpdate.setValue(this.proUpdate.getValue() + 1);
  }

  /**
   * Add new output data to the log.
   *
   * @param data
   *    The new data.
   */
  public void addProgressData(String data) {
    // Two line breaks leave a blank line between entries, so each output chunk reads as its own
    // block in the log.
    this.txtUpdate.append(data + "\n\n");
  }

  /**
   * Check if the update was stopped.
   *
   * @return If the update was stopped.
   */
  public boolean isCanceled() {
    return this.canceled;
  }

  /**
   * Cancel the update progress, disable the controls, and dispose the dialog.
   */
  public void cancel(Throwable e) {
    // The flag is set before the controls are disabled and the dialog is disposed, so a caller
    // polling isCanceled sees the stop even while the error dialog is still open.
    this.canceled = true;
    this.btnOk.setEnabled(false);
    this.btnCancel.setEnabled(false);
    this.addProgressData("Canceling ...");
    if (e != null) {
      // An error with a null or empty message is not shown to the user; the dialog is still
      // disposed.
      if (e.getMessage() != null && !e.getMessage().isEmpty()) {
        ExceptionMainForce exception = new ExceptionMainForce(CodeObjectConst.SYSTEM, CodeErrorConst.AUTO_UPDATE ,e ,new Object[]{});
        DlgExceptionMain.showError(exception);
      }
    }
    // The modal dialog is disposed whether or not an error was shown, which returns control to the
    // code that opened it.
    this.dispose();
  }
  
  /**
   * Cancel the update progress, disable the controls, and dispose the dialog.
   */
  private void btnCancelActionPerformed() {
    this.cancel(null);
  }

  /**
   * Reboot the application to the new version, and close the dialog.
   */
  private void btnOkActionPerformed() {
    UtilGui.showMessageDialog("<html>The client is done installing the necessary files from the server.<br /> The client will now restart.</html>"
                                , "Done Updating"
                                , 1);
    
    // start client on exit
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
        public void run() { 
          try 
          {
            String extension = "bat";
            // Picks client.bat on Windows and client.sh everywhere else, both looked up in the
            // working directory the current client was started from.
            if(!SystemUtils.IS_OS_WINDOWS)
            {
                extension = "sh";
            }
            String clientPath = (System.getProperty("user.dir") + File.separator + "client."+extension);

            ProcessBuilder processBuilder = new ProcessBuilder(clientPath);
            processBuilder.start();
          } catch (IOException e) 
          {
            // A failed relaunch is only logged; the process still exits, so the user has to start
            // the client again by hand.
            FBLogger.error(e.getMessage(), e);
          } 
        } 
    }));

    // end the client process
    System.exit(0);
  }

  /**
   * Cancel the update progress, disable the controls, and dispose the dialog.
   */
  private void thisWindowClosing() {
    // Closing the window is handled as a press of Cancel, because the default close operation is
    // disabled below.
    this.btnCancelActionPerformed();
  }
  
  /**
   * Set the option to cancel the update.
   *
   * @param canCancel
   *    If this is to be cancelable.
   */
  public void setCanCancel(boolean canCancel) {
    this.btnCancel.setEnabled(canCancel);
  }

  /**
   * enable the OK button.
   */
  public void setFinishable() {
    this.btnOk.setEnabled(true);
  }
  
  /**
   * Initialize the GUI controls.
   */
  private void initComponents() {
    this.pnlMain      = new JPanel();
    this.pnlContent   = new JPanel();
    this.proUpdate    = new JProgressBar();
    this.scrUpdate    = new JScrollPane();
    this.txtUpdate    = new JTextArea();
    this.pnlButtons   = new JPanel();
    this.btnOk        = new JButton();
    this.btnCancel    = new JButton();

    //======== this ========
    this.setTitle("Fishbowl Client Update");
    // Closing is routed through the window listener to cancel, so the canceled flag is always set
    // and the controls are disabled before the dialog goes away.
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // Being modal, setVisible blocks its caller until the dialog is disposed by cancel or the
    // process exits from OK.
    this.setModal(true);
    this.setResizable(false);
    this.setName("this");
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        thisWindowClosing();
      }
    });
    Container contentPane = this.getContentPane();
    contentPane.setLayout(new BorderLayout());

    //======== pnlMain ========
    this.pnlMain.setBorder(new EmptyBorder(12, 12, 12, 12));
    this.pnlMain.setName("pnlMain");
    this.pnlMain.setLayout(new BorderLayout());

    //======== pnlContent ========
    this.pnlContent.setName("pnlContent");
    this.pnlContent.setLayout(new GridBagLayout());
    ((GridBagLayout)this.pnlContent.getLayout()).columnWidths = new int[] {350, 0};
    ((GridBagLayout)this.pnlContent.getLayout()).rowHeights = new int[] {0, 175, 0};
    ((GridBagLayout)this.pnlContent.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
    ((GridBagLayout)this.pnlContent.getLayout()).rowWeights = new double[] {0.0, 1.0, 1.0E-4};

    this.proUpdate.setStringPainted(true);
    this.proUpdate.setName("proUpdate");
    this.pnlContent.add(this.proUpdate, new GridBagConstraints(0, 0, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

    //======== scrUpdate ========
    {
      this.scrUpdate.setName("scrUpdate");

      this.txtUpdate.setEditable(false);
      this.txtUpdate.setName("txtUpdate");
      this.scrUpdate.setViewportView(this.txtUpdate);
    }
    this.pnlContent.add(this.scrUpdate, new GridBagConstraints(0, 1, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.pnlMain.add(this.pnlContent, BorderLayout.CENTER);

    //======== pnlButtons ========
    this.pnlButtons.setBorder(new EmptyBorder(12, 0, 0, 0));
    this.pnlButtons.setName("pnlButtons");
    this.pnlButtons.setLayout(new GridBagLayout());
    ((GridBagLayout)this.pnlButtons.getLayout()).columnWidths = new int[] {0, 85, 80};
    ((GridBagLayout)this.pnlButtons.getLayout()).columnWeights = new double[] {1.0, 0.0, 0.0};

    this.btnOk.setText("OK");
    this.btnOk.setName("btnOk");
    this.btnOk.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnOkActionPerformed();
      }
    });
    this.pnlButtons.add(this.btnOk, new GridBagConstraints(1, 0, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

    this.btnCancel.setText("Cancel");
    this.btnCancel.setName("btnCancel");
    this.btnCancel.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        btnCancelActionPerformed();
      }
    });
    this.pnlButtons.add(this.btnCancel, new GridBagConstraints(2, 0, 1, 1, 0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.pnlMain.add(this.pnlButtons, BorderLayout.SOUTH);

    contentPane.add(this.pnlMain, BorderLayout.CENTER);

    this.pack();
    // Centred over the owner frame; with a null owner Swing centres it on the screen.
    this.setLocationRelativeTo(this.getOwner());
  }

  private JPanel pnlMain;
  private JPanel pnlContent;
  private JProgressBar proUpdate;
  private JScrollPane scrUpdate;
  private JTextArea txtUpdate;
  private JPanel pnlButtons;
  private JButton btnOk;
  private JButton btnCancel;
  private boolean canceled;
}
