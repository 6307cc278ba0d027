/*
 * Shows three status lines, for the database, the modules and the socket server, and keeps them
 * current by listening to the server's property changes. Each change is matched by property name
 * to one label and applied on the Swing event thread. The dialog never asks the server for status;
 * it only shows what the server fires, so the labels stay empty until the first change arrives.
 */
package com.peldatec.eve.dialogs;

import com.peldatec.eve.Eve;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * <p>
 * Shows how far the server is in starting or stopping: the status of the database, of the modules
 * and of the socket server, as the server reports them. The server window shows it while the
 * server starts or stops and hides it once the server has started or stopped.
 * </p>
 */
public class EVEStatusDialog extends JDialog implements PropertyChangeListener
{
   /**
    * Property names the server fires; a change of any other property is ignored.
    */
   private static final String PROPERTY_STATUS_DATABASE = "statusDatabase";
   private static final String PROPERTY_STATUS_MODULES = "statusModules";
   private static final String PROPERTY_STATUS_SOCKET_SERVER = "statusSocketServer";

   /**
    * Value labels that propertyChange rewrites; the captions beside them never change.
    */
   private JLabel txtDatabase;
   private JLabel txtModules;
   private JLabel txtSocketServer;

   /**
    * @param owner the server window
    * @param modal whether the dialog blocks its owner while shown
    * @param eve   the server whose status is shown
    */
   public EVEStatusDialog(Frame owner, boolean modal, Eve eve)
   {
      super(owner, modal);
      initComponents();
      // Registered only after initComponents, so any change that arrives finds the labels already
      // created.
      eve.addPropertyChangeListener(this);
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      final String property = evt.getPropertyName();
      // Read here on the firing thread so the lambda captures only final values. A null new value
      // clears the label, and any other object shows as its toString().
      final String status = evt.getNewValue() == null ? "" : evt.getNewValue().toString();
      // The server reports from its own threads; the labels are changed on the event thread.
      SwingUtilities.invokeLater(() -> {
         if (PROPERTY_STATUS_DATABASE.equals(property))
         {
            txtDatabase.setText(status);
         }
         else if (PROPERTY_STATUS_MODULES.equals(property))
         {
            txtModules.setText(status);
         }
         else if (PROPERTY_STATUS_SOCKET_SERVER.equals(property))
         {
            txtSocketServer.setText(status);
         }
      });
   }

   private void initComponents()
   {
      JPanel pnlStatus = new JPanel();
      JLabel lblDatabase = new JLabel();
      txtDatabase = new JLabel();
      JLabel lblModules = new JLabel();
      txtModules = new JLabel();
      JLabel lblSocketServer = new JLabel();
      txtSocketServer = new JLabel();
      JPanel pnlButtons = new JPanel();
      JButton btnHide = new JButton();

      setTitle("Server Status");
      setName("EVEStatusDialog");
      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());

      //======== pnlStatus ========
      {
         pnlStatus.setBorder(new EmptyBorder(12, 12, 6, 12));
         pnlStatus.setName("pnlStatus");
         pnlStatus.setLayout(new GridBagLayout());
         ((GridBagLayout) pnlStatus.getLayout()).columnWeights = new double[] {0.0, 1.0};

         //---- lblDatabase ----
         lblDatabase.setText("Database:");
         lblDatabase.setName("lblDatabase");
         pnlStatus.add(lblDatabase, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.NONE,
               new Insets(0, 0, 5, 10), 0, 0));

         //---- txtDatabase ----
         txtDatabase.setName("txtDatabase");
         pnlStatus.add(txtDatabase, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
               new Insets(0, 0, 5, 0), 0, 0));

         //---- lblModules ----
         lblModules.setText("Modules:");
         lblModules.setName("lblModules");
         pnlStatus.add(lblModules, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.NONE,
               new Insets(0, 0, 5, 10), 0, 0));

         //---- txtModules ----
         txtModules.setName("txtModules");
         pnlStatus.add(txtModules, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
               new Insets(0, 0, 5, 0), 0, 0));

         //---- lblSocketServer ----
         lblSocketServer.setText("Socket Server:");
         lblSocketServer.setName("lblSocketServer");
         pnlStatus.add(lblSocketServer, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.NONE,
               new Insets(0, 0, 0, 10), 0, 0));

         //---- txtSocketServer ----
         txtSocketServer.setName("txtSocketServer");
         pnlStatus.add(txtSocketServer, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
               new Insets(0, 0, 0, 0), 0, 0));
      }
      contentPane.add(pnlStatus, BorderLayout.CENTER);

      //======== pnlButtons ========
      {
         pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
         pnlButtons.setName("pnlButtons");

         //---- btnHide ----
         btnHide.setText("Hide");
         btnHide.setName("btnHide");
         // Hidden, not disposed: the server window shows the same dialog again.
         btnHide.addActionListener(e -> setVisible(false));
         pnlButtons.add(btnHide);
      }
      contentPane.add(pnlButtons, BorderLayout.SOUTH);

      // A fixed size: the value labels start empty, so sizing to their preferred width would leave
      // them almost no room for later texts.
      setSize(350, 160);
      // Centred over the server window, or on the screen when the owner is null.
      setLocationRelativeTo(getOwner());
   }
}
