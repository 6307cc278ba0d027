package com.peldatec.eve.panels;

import com.peldatec.client.common.Keys;
import com.peldatec.eve.Eve;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * <p>
 * The "Info" card of the server window: the installed version with the licensed edition, the
 * company database and the database host. It is refreshed whenever the server starts or stops or
 * the company name changes.
 * </p>
 */
public class InfoPanel extends JPanel implements PropertyChangeListener
{
   private final Eve eve;

   private JLabel txtVersion;
   private JLabel txtDatabase;
   private JLabel txtHost;

   public InfoPanel(Eve eve)
   {
      this.eve = eve;
      initComponents();
      updateInfo();
      eve.addPropertyChangeListener(this);
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      String property = evt.getPropertyName();
      if (Eve.PROPERTY_STARTED.equalsIgnoreCase(property) || Eve.DATABASE_NAME_CHANGE.equalsIgnoreCase(property))
      {
         // Events come from the server threads; the labels are changed on the event thread.
         SwingUtilities.invokeLater(this::updateInfo);
      }
   }

   private void updateInfo()
   {
      txtVersion.setText(eve.getVersionStamp() + " " + Keys.getServerInstance().getProductString());
      // The company name is known only once the server has opened the database.
      txtDatabase.setText(eve.isStarted() ? eve.getCompany() : eve.getDatabase());
      txtHost.setText(eve.getDatabaseHost());
   }

   private void initComponents()
   {
      JLabel lblVersion = new JLabel();
      txtVersion = new JLabel();
      JLabel lblDatabase = new JLabel();
      txtDatabase = new JLabel();
      JLabel lblHost = new JLabel();
      txtHost = new JLabel();

      setBorder(new EmptyBorder(10, 10, 10, 10));
      setLayout(new GridBagLayout());
      ((GridBagLayout) getLayout()).columnWeights = new double[] {0.0, 1.0};
      ((GridBagLayout) getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0};

      //---- lblVersion ----
      lblVersion.setText("Version:");
      lblVersion.setName("lblVersion");
      add(lblVersion, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 0, 5, 15), 0, 0));

      //---- txtVersion ----
      txtVersion.setName("txtVersion");
      add(txtVersion, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 0), 0, 0));

      //---- lblDatabase ----
      lblDatabase.setText("Database:");
      lblDatabase.setName("lblDatabase");
      add(lblDatabase, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 0, 5, 15), 0, 0));

      //---- txtDatabase ----
      txtDatabase.setName("txtDatabase");
      add(txtDatabase, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 0), 0, 0));

      //---- lblHost ----
      lblHost.setText("Database Host:");
      lblHost.setName("lblHost");
      add(lblHost, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 15), 0, 0));

      //---- txtHost ----
      txtHost.setName("txtHost");
      add(txtHost, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
   }
}
