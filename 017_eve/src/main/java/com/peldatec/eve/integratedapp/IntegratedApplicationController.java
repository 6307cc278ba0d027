/*
 * Finds integrated applications whose authorized flag is 0, sends each one's company name, key,
 * name and description to a remote activation URL, and sets the flag to 1 when the reply allows
 * it. logAllIntegratedApps builds the query, logIntegratedAppQuery walks the rows and calls
 * validateAppAuthorization for each, which may ask the user through displayAlert before
 * updateAppAuthorization writes the change. All database access borrows connections from the data
 * source given to the constructor.
 */
package com.peldatec.eve.integratedapp;

import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;
import com.mysql.cj.jdbc.MysqlDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IntegratedApplicationController {

    private static final Logger LOGGER = FBLogger.getLogger(IntegratedApplicationController.class);

    private MysqlDataSource connectionPool;
    /**
     * Stays null until setCompanyName is called, and while null getCompanyName falls back to the
     * REGISTER_NAME server property.
     */
    private String companyName = null;

    public IntegratedApplicationController(MysqlDataSource connectionPool) {
        this.connectionPool = connectionPool;
    }

    public MysqlDataSource getConnectionPool() {
        return connectionPool;
    }

    public String getCompanyName() {
        if(companyName==null){
            return ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
        }else {
            return companyName;
        }
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Every unauthorized row goes through validateAppAuthorization and may be switched to
     * authorized. The null id makes each row use its own ID column.
     */
    public void logAllIntegratedApps() {
        LOGGER.info("Logging all integrated applications.");
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ");
        query.append(TableConst.INTEGRATED_APP.getName());
        query.append(" WHERE ");
        query.append("authorized");
        query.append(" = 0");

        logIntegratedAppQuery(query.toString(),null);
    }

    /**
     * An empty reply authorizes the app without asking. Any other reply is shown to the user, and
     * only a result of 0 from displayAlert authorizes. No path here writes a value other than 1.
     */
    protected void validateAppAuthorization(Integer id,String name,String desc, String appKey){
        Map<String,String> params = new HashMap<>();
        params.put("c", getCompanyName());
        params.put("id",appKey);
        params.put("name",name);
        params.put("desc",desc);
        String response = Util.getResponseFromUrl(URLConst.FB_ACTIVATE_SDK.getUrl(), params);
        if(response.isEmpty()){
            updateAppAuthorization(id,1);
        }else{
            if(displayAlert(response) == 0){
                updateAppAuthorization(id,1);
            }
        }
    }

    protected int displayAlert(String response){
        return UtilGui.showConfirmDialog(response,"Integrated Application",JOptionPane.YES_NO_OPTION);
    }

    protected void updateAppAuthorization(Integer id, Integer authorization){
        Connection connection = null;
        try {
            // A failure to get a connection goes to the outer catch, while a failing UPDATE is
            // logged by the inner catch with the id.
            connection = getConnectionPool().getConnection();
            try (Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                String sqlString = "UPDATE IntegratedApp SET authorized = " + authorization + " WHERE id = " + id;
                statement.executeUpdate(sqlString);
            } catch (SQLException e) {
                LOGGER.log(Level.WARN,"Unable to update integrated application " + id);
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARN, "Unable to get integrated applications.");
        } finally {
            // Closing in finally runs whether or not the update succeeded, and errors while
            // closing are dropped.
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException e) {
                // failures while closing the connection are ignored
            }
        }
    }

    private void logIntegratedAppQuery(String query,Integer id) {
        try (Connection connection = getConnectionPool().getConnection()) {
            try (Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                try (ResultSet resultSet = statement.executeQuery(query)) {
                    while (resultSet.next()) {
                        // If a fixed id is passed, every returned row is validated and updated
                        // under that one id rather than its own ID.
                        Integer appId = id;
                        if(appId == null){
                            appId = resultSet.getInt("ID");
                        }
                        String name = resultSet.getString("name");
                        String desc = resultSet.getString("description");
                        String appKey = resultSet.getString("appKey");
                        validateAppAuthorization(appId,name,desc,appKey);
                    }
                }
            }
        } catch (SQLException e) {
            // An SQL failure ends the loop early. Rows already handled keep their updates, and the
            // rest wait for the next call.
            LOGGER.log(Level.WARN, "Unable to get integrated applications.");
        }
    }

}
