/*
 * Builds JasperReports data sources for reports: createDataSource reads the helper class name from
 * the report's FBI_Helper parameter and instantiates it by reflection, and helpers can call
 * getQueryDataSource to run the report's own query. The JDBC connection reaches getQueryDataSource
 * only through a thread-local that createDataSource fills just for the duration of the helper
 * constructor. The query text goes through three steps in order: $P{} parameters become JDBC
 * placeholders, $P!{} parameters are pasted in as raw text, and then optional date-range and sort
 * clauses are spliced in before the statement runs.
 */
package com.dortevia.reporthelpers;

import com.peldatec.eve.modules.BaseModule;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Util;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ReportHelperDataSourceFactory {
    /**
     * The pattern has no zero padding, so a value one second past nine o'clock is formatted as "…
     * 9:0:1".
     */
    private static final Logger LOGGER = FBLogger.getLogger(ReportHelperDataSourceFactory.class);
    private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd H:m:s");
    /**
     * Holds the connection only while a helper constructor runs on this thread; at any other time
     * get() returns null.
     */
    private static final ThreadLocal<Connection> CURRENT_CONNECTION = new ThreadLocal<>();

    public static JRDataSource createDataSource(
        JasperReport jasperReport, Map<String, Object> parameters, BaseModule eveModule, Connection connection) {

        // The parameter's description, not its value, names the helper class.
        JRParameter fbiHelperParameter = findParameter(jasperReport, "FBI_Helper");
        if (fbiHelperParameter == null) {
            throw new ExceptionMainFree(CodeObjectConst.REPORT_HELPER, CodeErrorConst.NOT_FOUND);
        }

        String helperName = fbiHelperParameter.getDescription();
        ClassLoader classloader = ReportHelperDataSourceFactory.class.getClassLoader();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends JRDataSource> cls = 
                (Class<? extends JRDataSource>)classloader.loadClass("com.dortevia.reporthelpers." + helperName);
            Constructor<? extends JRDataSource> ctor = 
                cls.getDeclaredConstructor(new Class[]{JasperReport.class, Map.class, BaseModule.class});
            ctor.setAccessible(true);
            // Set just before construction so that getQueryDataSource, called on this thread from
            // inside the constructor, can find the connection.
            CURRENT_CONNECTION.set(connection);
            return ctor.newInstance(jasperReport, parameters, eveModule);
        } catch (ClassNotFoundException | InstantiationException | NoSuchMethodException
                  | InvocationTargetException | IllegalAccessException e) {
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            // Every reflection failure, including an exception thrown by the helper constructor
            // itself, is reported as REPORT_HELPER/NOT_FOUND, with the cause kept.
            throw new ExceptionMainFree(CodeObjectConst.REPORT_HELPER, CodeErrorConst.NOT_FOUND, e);
        } finally {
            // Cleared even on failure so pooled threads do not keep a stale connection.
            CURRENT_CONNECTION.remove();
        }
    }

    public static JRParameter findParameter(JasperReport jr, String parameter) {
        // The name match is exact and case-sensitive, unlike findField.
        for (JRParameter jrParameter : jr.getParameters()) {
            if (jrParameter.getName().equals(parameter)) {
                return jrParameter;
            }
        }
        return null;
    }

    public static JRField findField(JasperReport jr, String parameter) {
        for (JRField jrField : jr.getFields()) {
            // Field names match without regard to case.
            if (jrField.getName().equalsIgnoreCase(parameter)) {
                return jrField;
            }
        }
        return null;
    }

    public static JRDataSource getQueryDataSource(JasperReport jasperReport, Map<String, Object> parameters)
        throws FbiException {

        ResultSet data = getCustomQueryDataSourceList(jasperReport, parameters);
        // The returned data source reads the live ResultSet, so the statement behind it stays open
        // after this method returns.
        return new JRResultSetDataSource(DefaultJasperReportsContext.getInstance(), data);
    }

    private static ResultSet getCustomQueryDataSourceList(
        JasperReport jasperReport, Map<String, Object> parameters)
        throws FbiException {

        JRQuery jrQuery = jasperReport.getQuery();

        // wrap pickNum for use inside the query text
        if (parameters.containsKey("pickNum")) {
            // The caller's map is changed in place, so a second pass over the same map wraps the
            // already wrapped value again.
            parameters.put("pickNum", Util.wrapStrForQuery(parameters.get("pickNum").toString(), false));
        }

        String sql = jrQuery.getText();
        List<String> boundValues = new ArrayList<>();
        // Must run before replaceMiscParams: it turns every $P{} into "?", leaving only $P!{} for
        // the text substitution, and fills boundValues in placeholder order.
        sql = bindQuotedParams(sql, parameters, boundValues);
        sql = replaceMiscParams(sql, parameters);
        sql = adjustSQL(sql, parameters);
        if (sql.contains(";")) {
            sql = sql.replaceAll(";", "\\;");
        }

        // Null unless called from within a helper constructor started by createDataSource on this
        // thread.
        Connection connection = CURRENT_CONNECTION.get();
        if (connection == null) {
            throw new FbiException(FbiMessage.GENERAL, "Connection is not available to run report.");
        } else {
            try {
                PreparedStatement statement = connection.prepareStatement(sql);
                // JDBC parameters are 1-based, and the i-th value belongs to the i-th "?" created
                // by bindQuotedParams.
                for (int i = 0; i < boundValues.size(); i++) {
                    statement.setString(i + 1, boundValues.get(i));
                }
                return statement.executeQuery();
            } catch (SQLException e) {
                LOGGER.log(Level.ERROR, e.getMessage(), e);
                throw new FbiException(FbiMessage.GENERAL, "Unable to create report datasource.", e);
            }
        }
    }

    private static String bindQuotedParams(String sqlMain, Map<String, Object> parameters, List<String> values) {
        // replace $P{xxxxx} with placeholders and collect their values in order
        String paramSearchStr = "$P{";
        int paramID = -1;
        StringBuilder sql = new StringBuilder(sqlMain);
        // Searching resumes one character past the last match, which is now the "?" just written,
        // so the next placeholder is still found.
        while ((paramID = sql.indexOf(paramSearchStr, paramID + 1)) >= 0) {
            int endID = sql.indexOf("}", paramID);
            if (endID < 0) {
                /* invalid */ return sql.toString();
            }
            String paramName = sql.substring(paramID + paramSearchStr.length(), endID);
            // A name missing from the map is bound as the string "0"; a key mapped to null throws
            // NullPointerException at toString.
            String insertStr = "0";
            if (parameters.containsKey(paramName)) {
                Object insert = parameters.get(paramName);
                insertStr = insert.toString();
                // Only exact Date or Timestamp classes are formatted; a subclass would fall back
                // to toString.
                if (insert.getClass() == Date.class || insert.getClass() == Timestamp.class) {
                    insertStr = DATE_FORMATTER.format((Date)insert);
                }
            }
            // For example, "id=$P{id} AND n=$P{n}" with id=5 and n absent becomes "id=? AND n=?"
            // with values ["5", "0"].
            sql.replace(paramID, endID + 1, "?");
            values.add(insertStr);
        }
        return sql.toString();
    }

    public static String replaceMiscParams(String sqlMain, Map<String, Object> parameters) {
        // replace $P{xxxxx}
        String paramSearchStr = "$P{";
        int paramID = -1;
        StringBuilder sql = new StringBuilder(sqlMain);
        while ((paramID = sql.indexOf(paramSearchStr, paramID + 1)) >= 0) {
            int endID = sql.indexOf("}", paramID);
            if (endID < 0) {
                /* invalid */ return sql.toString();
            }
            String paramName = sql.substring(paramID + paramSearchStr.length(), endID);
            if (parameters.containsKey(paramName)) {
                // replace with value
                sql.delete(paramID, endID + 1);
                Object insert = parameters.get(paramName);
                String insertStr = insert.toString();
                if (insert.getClass() == Date.class || insert.getClass() == Timestamp.class) {
                    insertStr = DATE_FORMATTER.format((Date)insert);
                }
                // Values are wrapped in single quotes, so a string parameter "abc" becomes 'abc'
                // in the SQL text.
                sql.insert(paramID, "'" + insertStr + "'");
            } else {
                // parameter does not exist, replace with quoted 0
                sql.delete(paramID, endID + 1);
                String insertStr = "0";
                sql.insert(paramID, "'" + insertStr + "'");
            }
        }

        // replace $P!{xxxxx}
        paramSearchStr = "$P!{";
        // The first loop leaves paramID at -1, so this scan starts again at the beginning of the
        // text.
        while ((paramID = sql.indexOf(paramSearchStr, paramID + 1)) >= 0) {
            int endID = sql.indexOf("}", paramID);
            if (endID < 0) {
                /* invalid */ return sql.toString();
            }
            String paramName = sql.substring(paramID + paramSearchStr.length(), endID);
            if (parameters.containsKey(paramName)) {
                // replace with value
                sql.delete(paramID, endID + 1);
                // Inserted without quotes, so the value becomes part of the SQL text, for example
                // a column list or a whole condition.
                sql.insert(paramID, parameters.get(paramName).toString());
            } else {
                // parameter does not exist, replace with 0
                sql.delete(paramID, endID + 1);
                sql.insert(paramID, "0");
            }
        }
        return sql.toString();
    }

    @SuppressWarnings("rawtypes")
    public static String adjustSQL(String sqlMain, Map params) {
        // The uppercased copy is used only to find keywords; its offsets match sqlReturn because
        // uppercasing under Locale.US does not change the length of ordinary SQL text.
        String sqlTemp = sqlMain.toUpperCase(Locale.US);
        StringBuilder sqlReturn = new StringBuilder(sqlMain);
        if (params.containsKey("dateRangeAuto99")) {
            String dateRange = params.get("dateRangeAuto99").toString();
            if (!dateRange.equals("NONE")) {
                int indexWhere = sqlTemp.indexOf("WHERE ");
                // Only a "WHERE " after position 0 counts, and the date condition goes right after
                // the keyword with "AND " joined to the existing restriction.
                if (indexWhere > 0) { // already has some restrictions, add in front
                    sqlReturn.insert(indexWhere + 6, params.get("dateRangeAuto99") + "AND ");
                } else {
                    int location = findWherePlace(sqlTemp);
                    if (location == 0) {
                        sqlReturn.append(" WHERE ");
                        sqlReturn.append(params.get("dateRangeAuto99"));
                    } else {
                        sqlReturn.insert(location, " WHERE ");
                        // 7 is the length of " WHERE "; for example, "SELECT a FROM t ORDER BY a"
                        // gives location 15 and becomes "SELECT a FROM t WHERE <range> ORDER BY
                        // a".
                        sqlReturn.insert(location + 7, params.get("dateRangeAuto99"));
                    } // if -else
                } // if-else
            } // if not none
        } // if needs date filter

        if (params.containsKey("sortAuto99")) {
            // The offset is taken from the text as it was before any WHERE insertion, but the sort
            // clause is always appended at the end, so it is never out of step.
            int indexOrderBy = sqlTemp.indexOf("ORDER BY");
            if (indexOrderBy < 0) {
                sqlReturn.append(" \nOrder By ");
                sqlReturn.append(params.get("sortAuto99"));
            } else {
                // An existing ORDER BY is extended with ", <sortAuto99>", which works only when
                // that clause is the last thing in the query.
                sqlReturn.append(", ");
                sqlReturn.append(params.get("sortAuto99"));
            } // if-else
        } // if needs sort

        return sqlReturn.toString();
    }

    /**
     * Returns the position just before the first GROUP BY, then HAVING, then ORDER BY, checked in
     * that priority and not by position in the text; 0 means none was found, and the caller then
     * appends at the end.
     */
    private static int findWherePlace(String sql) {
        // FIXME:
        // text inside '' string literals is not skipped, so keywords within literals are matched too
        int indexGroupBy = sql.indexOf("GROUP BY");
        if (indexGroupBy > 0) {
            return indexGroupBy - 1;
        } // if
        int indexHaving = sql.indexOf("HAVING");
        if (indexHaving > 0) {
            return indexHaving - 1;
        } // if
        int indexOrderBy = sql.indexOf("ORDER BY");
        if (indexOrderBy > 0) {
            return indexOrderBy - 1;
        }
        return 0;
    }
}
