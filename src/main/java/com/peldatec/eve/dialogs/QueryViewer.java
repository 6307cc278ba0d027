package com.peldatec.eve.dialogs;

import com.peldatec.eve.Eve;
import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.Util;
import com.dortevia.util.logging.FBLogger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * <p>
 * Runs a query against the company database, shows its rows and exports them to a CSV file. Only
 * SELECT queries are run, each in a transaction that is rolled back, so the viewer reads data and
 * never changes it.
 * </p>
 */
public class QueryViewer extends JDialog
{
   private final DefaultTableModel mdlResults = new DefaultTableModel()
   {
      @Override
      public boolean isCellEditable(int row, int column)
      {
         return false;
      }
   };

   private JTextArea txtSql;
   private JTable tblResults;
   private JLabel lblRowCount;
   private JButton btnExport;

   /**
    * @param owner the server window
    */
   public QueryViewer(Frame owner)
   {
      super(owner, "Export Queries", false);
      initComponents();
   }

   private void btnRunActionPerformed()
   {
      String query = txtSql.getText().trim();
      if (query.isEmpty())
      {
         return;
      }
      if (!query.toUpperCase(Locale.US).startsWith("SELECT"))
      {
         JOptionPane.showMessageDialog(this, "Only SELECT queries can be run.", "Query Error", JOptionPane.ERROR_MESSAGE);
         return;
      }

      Eve eve = SpringFactoryEve.getBean(Eve.class);
      try (Connection connection = eve.getMysqlDataSource().getConnection())
      {
         connection.setAutoCommit(false);
         try (Statement statement = connection.createStatement();
              ResultSet rs = statement.executeQuery(query))
         {
            showResults(rs);
         }
         finally
         {
            connection.rollback();
         }
      }
      catch (SQLException e)
      {
         FBLogger.error(e.getMessage(), e);
         JOptionPane.showMessageDialog(this, e.getMessage(), "Query Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   private void showResults(ResultSet rs) throws SQLException
   {
      ResultSetMetaData metaData = rs.getMetaData();
      int columnCount = metaData.getColumnCount();

      Vector<String> columnNames = new Vector<>();
      for (int i = 1; i <= columnCount; i++)
      {
         columnNames.add(metaData.getColumnLabel(i));
      }
      Vector<Vector<Object>> rows = new Vector<>();
      while (rs.next())
      {
         Vector<Object> row = new Vector<>();
         for (int i = 1; i <= columnCount; i++)
         {
            row.add(rs.getObject(i));
         }
         rows.add(row);
      }
      mdlResults.setDataVector(rows, columnNames);
      lblRowCount.setText("Row Count: " + rows.size());
      btnExport.setEnabled(true);
   }

   private void btnExportActionPerformed()
   {
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setDialogTitle("Export Query Results");
      fileChooser.setFileFilter(new FileNameExtensionFilter("CSV File", "csv"));
      if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
      {
         return;
      }
      File file = fileChooser.getSelectedFile();
      if (!file.getName().toLowerCase(Locale.US).endsWith(".csv"))
      {
         file = new File(file.getParentFile(), file.getName() + ".csv");
      }

      try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))
      {
         int columnCount = mdlResults.getColumnCount();
         for (int column = 0; column < columnCount; column++)
         {
            if (column > 0)
            {
               writer.write(',');
            }
            writer.write(toCsvField(mdlResults.getColumnName(column)));
         }
         writer.newLine();
         for (int row = 0; row < mdlResults.getRowCount(); row++)
         {
            for (int column = 0; column < columnCount; column++)
            {
               if (column > 0)
               {
                  writer.write(',');
               }
               Object value = mdlResults.getValueAt(row, column);
               writer.write(toCsvField(value == null ? "" : value.toString()));
            }
            writer.newLine();
         }
      }
      catch (IOException e)
      {
         FBLogger.error(e.getMessage(), e);
         JOptionPane.showMessageDialog(this, "Unable to write " + file.getAbsolutePath() + ".", "Export Error", JOptionPane.ERROR_MESSAGE);
         return;
      }
      JOptionPane.showMessageDialog(this, "The results were exported to " + file.getAbsolutePath() + ".", "Export Query Results",
            JOptionPane.INFORMATION_MESSAGE);
   }

   /**
    * A CSV field: quoted, with quotes doubled, when it holds a comma, a quote or a line break.
    */
   private static String toCsvField(String value)
   {
      if (Util.isEmpty(value) || value.matches("[^,\"\r\n]*"))
      {
         return value;
      }
      return "\"" + value.replace("\"", "\"\"") + "\"";
   }

   private void initComponents()
   {
      JSplitPane splitPane = new JSplitPane();
      JScrollPane scrSql = new JScrollPane();
      txtSql = new JTextArea();
      JScrollPane scrResults = new JScrollPane();
      tblResults = new JTable(mdlResults);
      JPanel pnlButtons = new JPanel(new BorderLayout());
      lblRowCount = new JLabel();
      JPanel pnlActions = new JPanel();
      JButton btnRun = new JButton();
      btnExport = new JButton();
      JButton btnClose = new JButton();

      setName("QueryViewer");
      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());

      //======== splitPane ========
      {
         splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
         splitPane.setResizeWeight(0.3);
         splitPane.setBorder(new EmptyBorder(5, 5, 5, 5));

         //---- txtSql ----
         txtSql.setName("txtSql");
         txtSql.setRows(5);
         scrSql.setViewportView(txtSql);
         splitPane.setTopComponent(scrSql);

         //---- tblResults ----
         tblResults.setName("tblResults");
         tblResults.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
         scrResults.setViewportView(tblResults);
         splitPane.setBottomComponent(scrResults);
      }
      contentPane.add(splitPane, BorderLayout.CENTER);

      //======== pnlButtons ========
      {
         pnlButtons.setBorder(new EmptyBorder(0, 5, 0, 0));

         //---- lblRowCount ----
         lblRowCount.setText("Row Count: 0");
         lblRowCount.setName("lblRowCount");
         pnlButtons.add(lblRowCount, BorderLayout.WEST);

         pnlActions.setLayout(new FlowLayout(FlowLayout.RIGHT));

         //---- btnRun ----
         btnRun.setText("Run");
         btnRun.setName("btnRun");
         btnRun.addActionListener(e -> btnRunActionPerformed());
         pnlActions.add(btnRun);

         //---- btnExport ----
         btnExport.setText("Export");
         btnExport.setName("btnExport");
         // Enabled once a query has given results.
         btnExport.setEnabled(false);
         btnExport.addActionListener(e -> btnExportActionPerformed());
         pnlActions.add(btnExport);

         //---- btnClose ----
         btnClose.setText("Close");
         btnClose.setName("btnClose");
         btnClose.addActionListener(e -> dispose());
         pnlActions.add(btnClose);

         pnlButtons.add(pnlActions, BorderLayout.EAST);
      }
      contentPane.add(pnlButtons, BorderLayout.SOUTH);

      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setSize(new Dimension(600, 450));
      setLocationRelativeTo(getOwner());
   }
}
