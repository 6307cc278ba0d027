/*
 * Finds integrated applications whose authorized flag is 0 and checks each one with a remote
 * activation URL, then marks it authorized in the database. logAllIntegratedApps builds the query
 * and logIntegratedAppQuery runs it, calling validateAppAuthorization for each row. That call
 * sends the registered name and the app's key, name and description, and may show the response to
 * the user before calling updateAppAuthorization. Each database step takes its own connection from
 * the data source passed to the constructor.
 */
package com.peldatec.eve.integratedapp;

import com.peldatec.util.ServerProperties;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.mariadb.jdbc.MariaDbDataSource;

public class IntegratedApplicationController {

    private MariaDbDataSource connectionPool;

    public IntegratedApplicationController(MariaDbDataSource connectionPool) {
        this.connectionPool = connectionPool;
    }

    public MariaDbDataSource getConnectionPool() {
        return connectionPool;
    }

    public void logAllIntegratedApps() {
        FBLogger.info("Logging all integrated applications.");

        // Only rows with authorized = 0 are selected, so apps already approved are not sent again
        // on later calls.
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ");
        query.append(TableConst.INTEGRATED_APP.getName());
        query.append(" WHERE ");
        query.append("authorized");
        query.append(" = 0");

        logIntegratedAppQuery(query.toString());
    }

    private void validateAppAuthorization(int id, String name, String desc, String appKey) {
        Map<String, String> params = new HashMap<>();
        params.put("c", ServerProperties.getProperty(PropertyConst.REGISTER_NAME));
        params.put("id", appKey);
        params.put("name", name);
        params.put("desc", desc);

        String response = Util.getResponseFromUrl(URLConst.FB_ACTIVATE_SDK.getUrl(), params);
        // An empty response authorizes the app without asking. Any other text is shown to the
        // user, and only a Yes answer authorizes it, because JOptionPane.OK_OPTION and YES_OPTION
        // share the value 0.
        if (response.isEmpty()) {
            updateAppAuthorization(id);
        } else if (displayAlert(response) == JOptionPane.OK_OPTION) {
            updateAppAuthorization(id);
        }
    }

    private int displayAlert(String response) {
        return UtilGui.showConfirmDialog(response, "Integrated Application", JOptionPane.YES_NO_OPTION);
    }

    private void updateAppAuthorization(int id) {
        try (Connection connection = getConnectionPool().getConnection();
                Statement statement = connection.createStatement()) {

            // This runs on a second connection, opened while the caller's result set is still
            // being read. An SQL failure is only logged, and the app stays unauthorized until the
            // next pass.
            statement.executeUpdate(String.format("UPDATE integratedapp SET authorized = 1 WHERE id = %d", id));
        } catch (SQLException e) {
            FBLogger.warn("Unable to update integrated application " + id, e);
        }
    }

    private void logIntegratedAppQuery(String query) {
        try (Connection connection = getConnectionPool().getConnection();
                Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = statement.executeQuery(query) ) {

            while (rs.next()) {
                int id = rs.getInt("ID");
                String name = rs.getString("name");
                String desc = rs.getString("description");
                String appKey = rs.getString("appKey");

                validateAppAuthorization(id, name, desc, appKey);
            }
        } catch (SQLException e) {
            FBLogger.warn("Unable to get integrated applications.", e);
        }
    }
}
