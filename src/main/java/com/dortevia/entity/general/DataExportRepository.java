/*
 * Keeps saved data exports and runs SQL for the export screens and plugins. Lookups go through the
 * base repository's JPQL and native helpers. The query runners take the JDBC connection of the
 * current Hibernate session and read results column by column. The named-parameter runner first
 * rewrites ":name" markers to '?' with toPositional, then hands the ordered values to the
 * positional runner. Support statements alone go through executeNative, each in a new transaction.
 */
package com.dortevia.entity.general;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.general.DataExportFpo;
import com.dortevia.fbo.impl.dataexport.DataExportResult;
import com.dortevia.fbo.impl.dataexport.QueryRow;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the saved data exports and runs queries for them, for the query screens and for plugins.
 * The queries are checked by the callers (DataExportFpo.validateSQL) before they get here, except
 * the support statements, which change data on purpose.
 */
@Repository
public class DataExportRepository extends BaseRepository<DataExportFpo> {

    public DataExportRepository() {
        super(DataExportFpo.class);
    }

    /**
     * @return the export with this name, or null
     */
    public DataExportFpo findByName(String name) {
        // The name is compared with = as given. No order is set, so when several rows match,
        // findFirst returns whichever the query yields first.
        return findFirst("SELECT d FROM DataExportFpo d WHERE d.name = ?1", name);
    }

    /**
     * @return the exports whose name and description contain the given texts (empty texts match
     *         all), by name
     */
    public List<DataExportFpo> findSearchList(String name, String description) {
        // like wraps each text in %. COALESCE turns a missing description into '', so a null
        // description still matches the "%" of an empty search instead of dropping the row. For
        // example, name "inv" with description null finds names containing "inv" with any
        // description.
        return find("SELECT d FROM DataExportFpo d WHERE d.name LIKE ?1 AND COALESCE(d.description, '') LIKE ?2 ORDER BY d.name",
                like(name), like(description));
    }

    /**
     * @return the names of the tables and views of the company database, in order
     */
    public List<String> findTableList() {
        // DATABASE() is the MySQL function for the current schema, so only that schema's tables
        // and views are listed.
        List<Object> names = findNative("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()"
                + " ORDER BY table_name");
        List<String> tables = new ArrayList<>();
        for (Object name : names) {
            // Native rows come back as Object, so each one is turned into its text.
            tables.add(String.valueOf(name));
        }
        return tables;
    }

    /**
     * @return the columns of the table, one row each with its name and SQL type, in table order
     */
    public DataExportResult findColumnNames(String tableName) {
        // Each row holds the column name and its type as the database writes it (column_type).
        // Ordering by ordinal_position keeps the table's own column order.
        List<Object[]> rows = findNative("SELECT column_name, column_type FROM information_schema.columns"
                + " WHERE table_schema = DATABASE() AND table_name = ?1 ORDER BY ordinal_position", tableName);
        DataExportResult result = new DataExportResult();
        // Headers and types are parallel lists with one entry per column, so each header is added
        // together with its type. Both columns are strings.
        result.getHeaders().add("Column");
        result.getTypes().add(String.class);
        result.getHeaders().add("Type");
        result.getTypes().add(String.class);
        for (Object[] row : rows) {
            List<Serializable> resultRow = new ArrayList<>();
            resultRow.add(String.valueOf(row[0]));
            resultRow.add(String.valueOf(row[1]));
            result.getResults().add(resultRow);
        }
        return result;
    }

    /**
     * Runs a query and returns its column labels, the Java classes of its columns and its rows.
     *
     * @throws ExceptionMainFree when the database cannot run the query
     */
    public DataExportResult runQuery(String query) {
        // doReturningWork hands over the JDBC connection of the current session, so the query runs
        // in whatever transaction the caller has. The try-with-resources closes the statement and
        // result set but not the connection.
        return getEntityManager().unwrap(Session.class).doReturningWork(connection -> {
            DataExportResult result = new DataExportResult();
            try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                // JDBC columns count from 1. Each column's Java class is loaded from the class
                // name the driver reports, so the caller knows what type that column's values
                // have.
                for (int i = 1; i <= columnCount; i++) {
                    result.getHeaders().add(metaData.getColumnLabel(i));
                    result.getTypes().add(Class.forName(metaData.getColumnClassName(i)));
                }
                while (rs.next()) {
                    List<Serializable> row = new ArrayList<>();
                    for (int i = 1; i <= columnCount; i++) {
                        // Values are kept as the driver's own objects, cast to Serializable so the
                        // result can be carried as it is.
                        row.add((Serializable) rs.getObject(i));
                    }
                    result.getResults().add(row);
                }
            } catch (SQLException e) {
                // The database's own message goes into the exception so the user sees why the
                // query failed. A column class the JVM cannot load is reported as UNKNOWN instead.
                throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.DB_FAILED_EXECUTE, e, e.getMessage());
            } catch (ClassNotFoundException e) {
                throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.UNKNOWN, e);
            }
            return result;
        });
    }

    /**
     * Runs a query whose '?' markers take the parameters in order.
     *
     * @return the rows, each column as the bytes of a binary value or the UTF-8 bytes of the text
     *         of any other value (null for SQL NULL)
     */
    public List<QueryRow> runSqlQuery(String query, List<Object> parameters) {
        // A null parameter list counts as no parameters, so a query without markers runs as it is.
        List<Object> values = parameters == null ? new ArrayList<>() : parameters;
        return getEntityManager().unwrap(Session.class).doReturningWork(connection -> {
            List<QueryRow> rows = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                for (int i = 0; i < values.size(); i++) {
                    // JDBC parameters count from 1, so the value at list index i fills marker i +
                    // 1.
                    statement.setObject(i + 1, values.get(i));
                }
                try (ResultSet rs = statement.executeQuery()) {
                    int columnCount = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        List<byte[]> columns = new ArrayList<>();
                        for (int i = 1; i <= columnCount; i++) {
                            // Binary values keep their bytes; numbers, dates and text come as their text
                            Object value = rs.getObject(i);
                            // SQL NULL stays null and byte arrays keep their bytes. Every other
                            // value is read again with getString and stored as UTF-8, so a number
                            // 12.5 becomes the bytes of "12.5".
                            columns.add(value == null || value instanceof byte[] ? (byte[]) value : rs.getString(i).getBytes(StandardCharsets.UTF_8));
                        }
                        rows.add(new QueryRow(columns));
                    }
                }
            } catch (SQLException e) {
                throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.DB_FAILED_EXECUTE, e, e.getMessage());
            }
            return rows;
        });
    }

    /**
     * Runs a query whose ":name" markers take the parameters of those names; a name used more than
     * once takes its value each time.
     *
     * @return the rows, as {@link #runSqlQuery(String, List)} gives them
     */
    public List<QueryRow> runSqlQuery(String query, Map<String, Object> parameters) {
        List<String> names = new ArrayList<>();
        // toPositional fills names with one entry per marker, in marker order. So "a = :p OR b =
        // :p" gives names [p, p], and the value of p is passed twice.
        String positional = toPositional(query, names);
        List<Object> values = new ArrayList<>();
        for (String name : names) {
            // A marker without a value fails before any SQL runs. Map entries that no marker names
            // are never read.
            if (parameters == null || !parameters.containsKey(name)) {
                throw new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.DB_FAILED_EXECUTE,
                        "No value was given for the parameter :" + name);
            }
            values.add(parameters.get(name));
        }
        return runSqlQuery(positional, values);
    }

    /**
     * Runs one statement of a support query in a transaction of its own, so that a failing
     * statement undoes only itself.
     *
     * @return the statement, the number of rows it changed and "Success"
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<Serializable> runSupportQuery(String nativeQuery) {
        // REQUIRES_NEW suspends any running transaction and commits this statement on its own. A
        // later failing statement therefore cannot undo it, and its own failure does not undo the
        // caller's work.
        int changed = executeNative(nativeQuery);
        // The row is a new ArrayList, so callers can add to it.
        return new ArrayList<>(Arrays.asList(nativeQuery, changed, "Success"));
    }

    private static String like(String text) {
        // Null and empty texts become "%" and match everything; any other text is wrapped, so
        // "abc" becomes "%abc%". Percent signs and underscores in the text keep their LIKE
        // meaning.
        return text == null || text.isEmpty() ? "%" : "%" + text + "%";
    }

    /**
     * Replaces the ":name" markers of a query by '?' and lists the names in order. Markers in
     * quoted text, quoted names and comments, and ":=" assignments, are left as they are.
     */
    static String toPositional(String query, List<String> names) {
        StringBuilder result = new StringBuilder(query.length());
        int i = 0;
        while (i < query.length()) {
            char c = query.charAt(i);
            // Quoted text is copied whole. Inside single and double quotes a backslash skips the
            // next character, so 'it\'s :x' stays one string and :x is not a marker. Backtick
            // names end at the next backtick only.
            if (c == '\'' || c == '"' || c == '`') {
                int end = i + 1;
                while (end < query.length() && query.charAt(end) != c) {
                    end += query.charAt(end) == '\\' && c != '`' ? 2 : 1;
                }
                // An unclosed quote runs to the end of the query; min keeps end within the string.
                end = Math.min(end + 1, query.length());
                result.append(query, i, end);
                i = end;
            } else if (c == '/' && query.startsWith("/*", i)) {
                // An unclosed block comment takes the rest of the query.
                int end = query.indexOf("*/", i + 2);
                end = end < 0 ? query.length() : end + 2;
                result.append(query, i, end);
                i = end;
            } else if (c == '#' || (c == '-' && query.startsWith("--", i))) {
                // A # or -- comment is copied up to, but not including, the newline. The next pass
                // then copies the newline as an ordinary character.
                int end = query.indexOf('\n', i);
                end = end < 0 ? query.length() : end;
                result.append(query, i, end);
                i = end;
            } else if (c == ':' && i + 1 < query.length() && Character.isJavaIdentifierStart(query.charAt(i + 1))) {
                int end = i + 1;
                // The name runs over Java identifier characters, so ":id1," ends at the comma and
                // gives the name "id1".
                while (end < query.length() && Character.isJavaIdentifierPart(query.charAt(end))) {
                    end++;
                }
                names.add(query.substring(i + 1, end));
                result.append('?');
                i = end;
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }
}
