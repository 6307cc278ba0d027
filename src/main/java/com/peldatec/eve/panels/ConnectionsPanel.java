package com.peldatec.eve.panels;

import com.peldatec.eve.ConnectionRowData;
import com.peldatec.eve.Eve;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.util.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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
 * The "Connections" card of the server window: the clients connected to the server, with their
 * last activity and client type. Selected clients can be sent a message or logged off. The list
 * is refreshed whenever the server reports a change of its connections.
 * </p>
 */
public class ConnectionsPanel extends JPanel implements PropertyChangeListener
{
   /** Column titles, in the order of {@link ConnectionRowData#getRow()}. */
   private static final String[] COLUMN_NAMES = {"Name", "Last Activity", "Client Type"};

   private final Eve eve;
   private final ConnectionTableModel tblModel = new ConnectionTableModel();

   private JTable tblConnections;

   public ConnectionsPanel(Eve eve)
   {
      this.eve = eve;
      initComponents();
      eve.addPropertyChangeListener(this);
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      String property = evt.getPropertyName();
      if (Eve.PROPERTY_CONNECTIONS.equalsIgnoreCase(property) || Eve.PROPERTY_STARTED.equalsIgnoreCase(property))
      {
         // Events come from the server threads; the table is changed on the event thread.
         SwingUtilities.invokeLater(this::updateConnectionsList);
      }
   }

   /**
    * Reloads the list from the server's current connections.
    */
   public void updateConnectionsList()
   {
      List<ConnectionRowData> rows = new ArrayList<>();
      // The server has no connection list before it has been started.
      if (eve.isStarted())
      {
         for (SourceProxy proxy : eve.getConnectionsView())
         {
            rows.add(new ConnectionRowData(proxy));
         }
      }
      tblModel.setRows(rows);
   }

   private List<ConnectionRowData> getSelectedRows()
   {
      List<ConnectionRowData> selected = new ArrayList<>();
      for (int viewRow : tblConnections.getSelectedRows())
      {
         selected.add(tblModel.getRow(tblConnections.convertRowIndexToModel(viewRow)));
      }
      return selected;
   }

   private void btnSendMessageActionPerformed()
   {
      List<ConnectionRowData> selected = getSelectedRows();
      if (selected.isEmpty())
      {
         return;
      }
      String message = JOptionPane.showInputDialog(this, "Message: ", "Send Message to User", JOptionPane.INFORMATION_MESSAGE);
      // An empty or cancelled message sends nothing.
      if (Util.isEmpty(message))
      {
         return;
      }
      for (ConnectionRowData rowData : selected)
      {
         rowData.getSourceProxy().message(message);
      }
   }

   private void btnLogOffActionPerformed()
   {
      // Each selected client is confirmed on its own.
      for (ConnectionRowData rowData : getSelectedRows())
      {
         String message = "Are you sure you would like to logout " + rowData.getValue() + "?";
         int option = JOptionPane.showConfirmDialog(this, message, "Logout confirmation", JOptionPane.YES_NO_OPTION);
         if (option == JOptionPane.YES_OPTION)
         {
            rowData.getSourceProxy().kick();
         }
      }
      updateConnectionsList();
   }

   private void initComponents()
   {
      JScrollPane scrConnections = new JScrollPane();
      tblConnections = new JTable(tblModel);
      JPanel pnlButtons = new JPanel();
      JButton btnSendMessage = new JButton();
      JButton btnLogOff = new JButton();
      JButton btnRefresh = new JButton();

      setLayout(new BorderLayout());

      //---- tblConnections ----
      tblConnections.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      tblConnections.setAutoCreateRowSorter(true);
      tblConnections.setShowHorizontalLines(false);
      tblConnections.setName("tblConnections");
      scrConnections.setViewportView(tblConnections);
      add(scrConnections, BorderLayout.CENTER);

      //======== pnlButtons ========
      pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
      pnlButtons.setName("pnlButtons");

      //---- btnSendMessage ----
      btnSendMessage.setText("Send Message");
      btnSendMessage.setName("btnSendMessage");
      btnSendMessage.addActionListener(e -> btnSendMessageActionPerformed());
      pnlButtons.add(btnSendMessage);

      //---- btnLogOff ----
      btnLogOff.setText("Log off");
      btnLogOff.setName("btnLogOff");
      btnLogOff.addActionListener(e -> btnLogOffActionPerformed());
      pnlButtons.add(btnLogOff);

      //---- btnRefresh ----
      btnRefresh.setText("Refresh");
      btnRefresh.setName("btnRefresh");
      btnRefresh.addActionListener(e -> updateConnectionsList());
      pnlButtons.add(btnRefresh);

      add(pnlButtons, BorderLayout.SOUTH);
   }

   /**
    * The connection rows; each row shows the cells of its {@link ConnectionRowData}.
    */
   private static class ConnectionTableModel extends AbstractTableModel
   {
      private List<ConnectionRowData> rows = new ArrayList<>();

      void setRows(List<ConnectionRowData> rows)
      {
         this.rows = rows;
         fireTableDataChanged();
      }

      ConnectionRowData getRow(int index)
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
         return rows.get(rowIndex).getRow()[columnIndex];
      }
   }
}
