/*
 * Finds integrated applications whose authorized column is 0 and asks a remote activation URL
 * about each one, sending the company name with the app's key, name and description. If the reply
 * is empty, or the user answers Yes to a dialog showing the reply, the row is set to authorized =
 * 1. logAllIntegratedApps builds the query, logIntegratedAppQuery walks the rows and calls
 * validateAppAuthorization for each, and that calls updateAppAuthorization to write the row. Each
 * database step borrows a connection from the MysqlDataSource given to the constructor, and SQL
 * failures are logged as warnings rather than thrown.
 */
package com.peldatec.eve.integratedapp;

import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;
import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IntegratedApplicationController
{
   private static final Logger LOGGER = FBLogger.getLogger(IntegratedApplicationController.class);
   private MysqlDataSource connectionPool;
   /**
    * While null, getCompanyName reads the registered-name server property on every call; setting
    * it to null again restores that fallback.
    */
   private String companyName = null;

   public IntegratedApplicationController(MysqlDataSource connectionPool)
   {
      this.connectionPool = connectionPool;
   }

   public MysqlDataSource getConnectionPool()
   {
      return connectionPool;
   }

   public String getCompanyName()
   {
      if(companyName == null)
         return ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
      else
         return companyName;
   }

   public void setCompanyName(String companyName)
   {
      this.companyName = companyName;
   }

   public void logAllIntegratedApps()
   {
      LOGGER.info("Logging all integrated applications.");
      // Selects only rows not yet authorized, giving "SELECT * FROM <table> WHERE authorized = 0".
      StringBuilder query = new StringBuilder();
      query.append("SELECT * FROM ");
      query.append(TableConst.INTEGRATED_APP.getName());
      query.append(" WHERE ");
      query.append("authorized");
      query.append(" = 0");

      // A null id makes logIntegratedAppQuery use each row's own ID column.
      logIntegratedAppQuery(query.toString(), null);
   }

   protected void validateAppAuthorization(Integer id, String name, String desc, String appKey)
   {
      Map<String, String> params = new HashMap<>();
      params.put("c", getCompanyName());
      params.put("id", appKey);
      params.put("name", name);
      params.put("desc", desc);

      // An empty reply authorizes without asking. Any other reply is shown to the user, and only a
      // Yes authorizes; a No leaves the row at 0, so the next run picks it up again.
      String response = Util.getResponseFromUrl(URLConst.FB_ACTIVATE_SDK.getUrl(), params);
      if(response.isEmpty())
         updateAppAuthorization(id, 1);
      else if(displayAlert(response) == JOptionPane.YES_OPTION)
         updateAppAuthorization(id, 1);
   }

   /**
    * Asks the user to confirm the server's response for an integrated application.
    */
   protected int displayAlert(String response)
   {
      // validateAppAuthorization compares the returned option with JOptionPane.YES_OPTION.
      return UtilGui.showConfirmDialog(response, "Integrated Application", JOptionPane.YES_NO_OPTION);
   }

   /**
    * Sets the authorized column of the row with the given id; the only call shown passes 1. The
    * inner catch covers a failed update and the outer catch a failed connection.
    */
   protected void updateAppAuthorization(Integer id, Integer authorization)
   {
      Connection connection = null;
      try
      {
         connection = getConnectionPool().getConnection();
         // The statement is closed by try-with-resources, while the connection is closed
         // separately in the finally block.
         try(Statement authStatement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY))
         {
            // Both Integers are rendered as decimal text, so id 5 and authorization 1 give "UPDATE
            // IntegratedApp SET authorized = 1 WHERE id = 5".
            String authQuery = "UPDATE IntegratedApp SET authorized = " + authorization + " WHERE id = " + id;
            authStatement.executeUpdate(authQuery);
         }
         catch(SQLException sqle)
         {
            LOGGER.log(Level.WARN, "Unable to update integrated application " + id);
         }
      }
      catch(SQLException sqle)
      {
         LOGGER.log(Level.WARN, "Unable to get integrated applications.");
      }
      finally
      {
         try
         {
            // The connection is closed only if it was obtained and is still open, and a failure
            // while closing is ignored.
            if(connection != null && !connection.isClosed())
               connection.close();
         }
         catch(SQLException sqle)
         {
            //ignore the exception
         }
      }
   }

   private void logIntegratedAppQuery(String query, Integer id)
   {
      // validateAppAuthorization runs while this result set and its connection are still open, so
      // each update borrows a second connection from the pool.
      try (Connection connection = getConnectionPool().getConnection();
           Statement findStatement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
           ResultSet integratedApplications = findStatement.executeQuery(query))
      {
         while(integratedApplications.next())
         {
            Integer appId = id;
            // A non-null id would be applied to every row, while null uses each row's own ID.
            if(appId == null)
               appId = integratedApplications.getInt("ID");
            String name = integratedApplications.getString("name");
            String desc = integratedApplications.getString("description");
            String appKey = integratedApplications.getString("appKey");
            validateAppAuthorization(appId, name, desc, appKey);
         }
      }
      catch(SQLException sqle)
      {
         LOGGER.log(Level.WARN, "Unable to get integrated applications.");
      }

   }
}
