/*
 * Collects two answers for stopping the server, a return value and a minute count, which the
 * caller reads once the modal dialog has closed. Only the Shut Down button changes the return
 * value from its cancel default. The minutes come straight from the spinner's model, so
 * getMinutes() gives the value showing when the dialog closed, whichever way it was closed.
 */
package com.peldatec.eve.dialogs;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * <p>
 * Asked before the server is stopped while clients are connected: how many minutes the clients
 * get before they are logged off, or whether to keep the server running. The dialog is modal;
 * afterwards {@link #getReturnValue()} tells which button ended it and {@link #getMinutes()} the
 * minutes chosen.
 * </p>
 */
public class ForceShutdownDialog extends JDialog
{
   /** {@link JOptionPane#OK_OPTION} after Shut Down, {@link JOptionPane#CANCEL_OPTION} otherwise. */
   private int returnValue = JOptionPane.CANCEL_OPTION;
   /**
    * Its model holds Integer values from 0 up, which getMinutes() relies on for its cast.
    */
   private JSpinner spnMinutes;

   public ForceShutdownDialog()
   {
      // Owned by the window that is active when the stop is asked for.
      super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
            Dialog.ModalityType.APPLICATION_MODAL);
      initComponents();
   }

   /**
    * @return {@link JOptionPane#OK_OPTION} when the server is to be stopped;
    * {@link JOptionPane#CANCEL_OPTION} (2) when the user cancelled or closed the dialog
    */
   public int getReturnValue()
   {
      return returnValue;
   }

   /**
    * @return the minutes the connected clients get before they are logged off; 0 stops at once
    */
   public int getMinutes()
   {
      // The cast holds because the model was built from Integer value, minimum and step, so it
      // only produces Integer values.
      return (Integer) spnMinutes.getValue();
   }

   private void btnShutDownActionPerformed()
   {
      // The only place that sets OK_OPTION.
      returnValue = JOptionPane.OK_OPTION;
      closeDialog();
   }

   private void btnCancelActionPerformed()
   {
      returnValue = JOptionPane.CANCEL_OPTION;
      closeDialog();
   }

   private void closeDialog()
   {
      setVisible(false);
      // The spinner keeps its value after dispose(), so getMinutes() still works once the dialog
      // is closed.
      dispose();
   }

   private void initComponents()
   {
      JPanel pnlContent = new JPanel();
      JLabel lblMessage = new JLabel();
      JLabel lblMinutes = new JLabel();
      spnMinutes = new JSpinner();
      JLabel lblMinutesUom = new JLabel();
      JPanel pnlButtons = new JPanel();
      JButton btnShutDown = new JButton();
      JButton btnCancel = new JButton();

      setTitle("Server Shutdown");
      setName("ForceShutdownDialog");
      // Closing the window keeps the server running, like Cancel.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());

      //======== pnlContent ========
      {
         pnlContent.setBorder(new EmptyBorder(12, 12, 6, 12));
         pnlContent.setName("pnlContent");
         pnlContent.setLayout(new GridBagLayout());

         //---- lblMessage ----
         lblMessage.setText("<html>Clients are connected to the server. They are told how many minutes are left "
               + "and are logged off when the time is up.</html>");
         lblMessage.setName("lblMessage");
         // Spans all three columns, above the row of caption, spinner and unit.
         pnlContent.add(lblMessage, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
               new Insets(0, 0, 10, 0), 0, 0));

         //---- lblMinutes ----
         lblMinutes.setText("Shut down in:");
         lblMinutes.setLabelFor(spnMinutes);
         lblMinutes.setName("lblMinutes");
         pnlContent.add(lblMinutes, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.NONE,
               new Insets(0, 0, 0, 5), 0, 0));

         //---- spnMinutes ----
         // No upper limit; 0 stops the server at once without notice.
         spnMinutes.setModel(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), null, Integer.valueOf(1)));
         spnMinutes.setName("spnMinutes");
         pnlContent.add(spnMinutes, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.NONE,
               new Insets(0, 0, 0, 5), 30, 0));

         //---- lblMinutesUom ----
         lblMinutesUom.setText("minutes");
         lblMinutesUom.setName("lblMinutesUom");
         // The unit label takes all extra width, which keeps the spinner next to its caption when
         // the dialog grows.
         pnlContent.add(lblMinutesUom, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.NONE,
               new Insets(0, 0, 0, 0), 0, 0));
      }
      contentPane.add(pnlContent, BorderLayout.CENTER);

      //======== pnlButtons ========
      {
         pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
         pnlButtons.setName("pnlButtons");

         //---- btnShutDown ----
         btnShutDown.setText("Shut Down");
         btnShutDown.setName("btnShutDown");
         btnShutDown.addActionListener(e -> btnShutDownActionPerformed());
         pnlButtons.add(btnShutDown);

         //---- btnCancel ----
         btnCancel.setText("Cancel");
         btnCancel.setName("btnCancel");
         btnCancel.addActionListener(e -> btnCancelActionPerformed());
         pnlButtons.add(btnCancel);
      }
      contentPane.add(pnlButtons, BorderLayout.SOUTH);

      // Enter presses Shut Down.
      getRootPane().setDefaultButton(btnShutDown);
      // pack() sizes the dialog to its finished contents, and centring needs that final size, so
      // the two calls come last and in this order.
      pack();
      setLocationRelativeTo(getOwner());
   }
}
