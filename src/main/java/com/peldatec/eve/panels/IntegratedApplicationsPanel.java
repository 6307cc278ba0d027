package com.peldatec.eve.panels;

import com.peldatec.eve.Eve;
import com.peldatec.util.Util;
import com.dortevia.sdk.constants.IntegratedApplicationStatusConst;
import com.dortevia.util.logging.FBLogger;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * <p>
 * The "Integrated Applications" card of the server window: the applications that have logged in
 * to the server through the API (table integratedapp) with their approval status. A selected
 * application can be accepted or declined; an application is let in only once accepted.
 * </p>
 * <p>
 * The list is read from the company database while the server runs ({@link #updateList()}) and
 * emptied when it stops ({@link #clearList()}); it is read again when an application logs in.
 * </p>
 */
public class IntegratedApplicationsPanel extends JPanel implements PropertyChangeListener
{
   private static final String[] COLUMN_NAMES = {"Name", "Description", "Last Activity", "Status"};

   private static final String SELECT_APPS =
         "SELECT id, name, description, lastActivity, statusId FROM integratedapp ORDER BY name";
   private static final String UPDATE_STATUS = "UPDATE integratedapp SET statusId = ? WHERE id = ?";

   private final Eve eve;
   private final ApplicationTableModel tblModel = new ApplicationTableModel();

   private JTable tblApplications;

   public IntegratedApplicationsPanel(Eve eve)
   {
      this.eve = eve;
      initComponents();
      eve.addPropertyChangeListener(this);
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      // An application logging in may have added itself to the list or changed its activity.
      if (Eve.PROPERTY_IA.equalsIgnoreCase(evt.getPropertyName()) && eve.isStarted())
      {
         SwingUtilities.invokeLater(this::updateList);
      }
   }

   /**
    * Reads the integrated applications from the company database.
    */
   public void updateList()
   {
      List<Application> applications = new ArrayList<>();
      try (Connection connection = eve.getMysqlDataSource().getConnection();
           PreparedStatement statement = connection.prepareStatement(SELECT_APPS);
           ResultSet rs = statement.executeQuery())
      {
         while (rs.next())
         {
            Application application = new Application();
            application.id = rs.getInt("id");
            application.name = rs.getString("name");
            application.description = rs.getString("description");
            Timestamp lastActivity = rs.getTimestamp("lastActivity");
            application.lastActivity = lastActivity == null ? "" : Util.DATE_SQL_FORMATTER.format(lastActivity);
            IntegratedApplicationStatusConst status = IntegratedApplicationStatusConst.getConstant(rs.getInt("statusId"));
            application.status = status == null ? "" : status.getName();
            applications.add(application);
         }
      }
      catch (SQLException e)
      {
         FBLogger.warn("Unable to get integrated applications.", e);
      }
      tblModel.setRows(applications);
   }

   /**
    * Empties the list, as while the server is stopped.
    */
   public void clearList()
   {
      tblModel.setRows(new ArrayList<>());
   }

   private void setSelectedStatus(IntegratedApplicationStatusConst status)
   {
      int[] viewRows = tblApplications.getSelectedRows();
      if (viewRows.length == 0)
      {
         return;
      }
      try (Connection connection = eve.getMysqlDataSource().getConnection();
           PreparedStatement statement = connection.prepareStatement(UPDATE_STATUS))
      {
         for (int viewRow : viewRows)
         {
            Application application = tblModel.getRow(tblApplications.convertRowIndexToModel(viewRow));
            statement.setInt(1, status.getId());
            statement.setInt(2, application.id);
            statement.executeUpdate();
         }
      }
      catch (SQLException e)
      {
         FBLogger.warn("Unable to update integrated application status.", e);
         JOptionPane.showMessageDialog(this, "Unable to update the integrated application.",
               "Integrated Application", JOptionPane.ERROR_MESSAGE);
      }
      updateList();
   }

   private void initComponents()
   {
      JScrollPane scrApplications = new JScrollPane();
      tblApplications = new JTable(tblModel);
      JPanel pnlButtons = new JPanel();
      JButton btnAccept = new JButton();
      JButton btnDecline = new JButton();

      setLayout(new BorderLayout());

      //---- tblApplications ----
      tblApplications.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      tblApplications.setAutoCreateRowSorter(true);
      tblApplications.setName("tblApplications");
      scrApplications.setViewportView(tblApplications);
      add(scrApplications, BorderLayout.CENTER);

      //======== pnlButtons ========
      pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
      pnlButtons.setName("pnlButtons");

      //---- btnAccept ----
      btnAccept.setText("Accept");
      btnAccept.setName("btnAccept");
      btnAccept.addActionListener(e -> setSelectedStatus(IntegratedApplicationStatusConst.ACCEPTED));
      pnlButtons.add(btnAccept);

      //---- btnDecline ----
      btnDecline.setText("Decline");
      btnDecline.setName("btnDecline");
      btnDecline.addActionListener(e -> setSelectedStatus(IntegratedApplicationStatusConst.DECLINED));
      pnlButtons.add(btnDecline);

      add(pnlButtons, BorderLayout.SOUTH);
   }

   /**
    * One row of table integratedapp as listed.
    */
   private static class Application
   {
      int id;
      String name;
      String description;
      String lastActivity;
      String status;
   }

   private static class ApplicationTableModel extends AbstractTableModel
   {
      private List<Application> rows = new ArrayList<>();

      void setRows(List<Application> rows)
      {
         this.rows = rows;
         fireTableDataChanged();
      }

      Application getRow(int index)
      {
         return rows.get(index);
      }

      @Override
      public int getRowCount()
      {
         return rows.size();
      }

      @Override
      public int getColumnCount()
      {
         return COLUMN_NAMES.length;
      }

      @Override
      public String getColumnName(int column)
      {
         return COLUMN_NAMES[column];
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex)
      {
         Application application = rows.get(rowIndex);
         switch (columnIndex)
         {
            case 0:
               return application.name;
            case 1:
               return application.description;
            case 2:
               return application.lastActivity;
            default:
               return application.status;
         }
      }
   }
}
