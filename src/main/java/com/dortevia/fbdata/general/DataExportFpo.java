/*
 * Persists a named SQL export query with its description, creation time and last editor, and
 * checks that a query text only reads data. validateSQL blanks out quoted text and comments
 * through stripQuotedParts and upper-cases what remains. It then scans the remaining words against
 * the read and write word sets, and every refusal leaves through invalid as an ExceptionMainFree.
 * setDataQuery does not call the check, so a query is checked only where validateSQL is called.
 */
package com.dortevia.fbdata.general;

import com.dortevia.fbdata.FBDataAutoMethods;
import com.dortevia.fbdata.FbEntity;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A saved data export: a named SQL query whose result a user or a schedule exports. Only queries
 * that read data can be saved or run as exports (see {@link #validateSQL(String)}).
 */
@Entity
@Table(name = "dataexport")
public class DataExportFpo extends FbEntity implements FBDataAutoMethods {

    private static final long serialVersionUID = 1L;

    /** The statements a read-only query may start with. */
    private static final Set<String> READ_STATEMENTS = Set.of("SELECT", "WITH", "SHOW", "DESCRIBE", "DESC", "EXPLAIN");

    /**
     * Words that change data or the database, lock rows or write files. INSERT and REPLACE are also
     * names of string functions; followed by "(" they are the functions and allowed.
     */
    private static final Set<String> WRITE_WORDS = Set.of("INSERT", "UPDATE", "DELETE", "REPLACE", "DROP", "ALTER",
            "CREATE", "TRUNCATE", "RENAME", "GRANT", "REVOKE", "LOCK", "OUTFILE", "DUMPFILE");

    /**
     * These write words are also function names. The loop below allows them only when the next
     * non-blank text is an opening parenthesis, so REPLACE(a,'x','y') passes while REPLACE INTO t
     * fails.
     */
    private static final Set<String> FUNCTION_WORDS = Set.of("INSERT", "REPLACE");

    /**
     * A run of letters, digits, underscores and dollar signs, matched against the upper-cased
     * text. A name such as UPDATED is one word and so does not count as UPDATE.
     */
    private static final Pattern WORD = Pattern.compile("[A-Z0-9_$]+");

    @Column(nullable = false, unique = true)
    private String name;

    @Column(length = 1024)
    private String description;

    @Lob
    private String dataQuery;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    @Column(nullable = false)
    private int lastChangedUserId;

    /**
     * Refuses a query that is not a single read-only statement: it must start with SELECT (or
     * WITH, SHOW, DESCRIBE, EXPLAIN), hold no second statement after a ';', and, outside quoted
     * text, quoted names and comments, none of the words that change data or the database.
     *
     * @throws ExceptionMainFree when the query is empty or may change data
     */
    public static void validateSQL(String query) {
        // A null query becomes empty, which then fails the first-word check. Upper-casing with
        // Locale.US keeps the result independent of the default locale.
        String words = stripQuotedParts(query == null ? "" : query).toUpperCase(Locale.US);
        // Only the first ';' matters, and anything but blanks after it counts as a second
        // statement: 'SELECT 1;' passes and 'SELECT 1; DROP t' fails. A ';' inside quotes was
        // already blanked out.
        int semicolon = words.indexOf(';');
        if (semicolon >= 0 && !words.substring(semicolon + 1).trim().isEmpty()) {
            throw invalid("Only one statement can be run.");
        }
        Matcher matcher = WORD.matcher(words);
        // The first word must be a read statement; text with no word at all also fails here.
        if (!matcher.find() || !READ_STATEMENTS.contains(matcher.group())) {
            throw invalid("Only queries that read data (SELECT) can be run.");
        }
        // A do-while loop, so the first word, already found, is tested along with every later one.
        // In 'WITH x AS (SELECT 1) DELETE FROM t' the first word passes, but DELETE is then
        // refused.
        do {
            String word = matcher.group();
            if (WRITE_WORDS.contains(word)
                    && !(FUNCTION_WORDS.contains(word) && words.substring(matcher.end()).trim().startsWith("("))) {
                throw invalid("The query cannot use " + word + "; only queries that read data can be run.");
            }
        } while (matcher.find());
    }

    /**
     * Returns the exception for the caller to throw, naming the query field and giving the reason
     * text.
     */
    private static ExceptionMainFree invalid(String reason) {
        return new ExceptionMainFree(CodeObjectConst.DATA_EXPORT, CodeErrorConst.INVALID_INFORMATION, "query", reason);
    }

    /**
     * @return the query with string literals, quoted names and comments replaced by spaces, so
     *         that only its SQL words remain
     */
    private static String stripQuotedParts(String query) {
        // Scans left to right with i as the read position. Each quoted part or comment adds a
        // single space, which keeps the words on either side apart: SELECT'a'FROM becomes SELECT
        // FROM.
        StringBuilder result = new StringBuilder(query.length());
        int i = 0;
        while (i < query.length()) {
            char c = query.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int end = i + 1;
                while (end < query.length()) {
                    char e = query.charAt(end);
                    // Inside single or double quotes a backslash skips the next character, so
                    // 'it\'s' stays one literal; inside backticks a backslash is an ordinary
                    // character.
                    if (e == '\\' && c != '`') {
                        end += 2;
                        continue;
                    }
                    if (e == c) {
                        // A doubled closing character is an escaped one, so 'it''s' is read as one
                        // literal.
                        if (end + 1 < query.length() && query.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                // If the closing character is never found, end reaches or passes the length. The
                // rest of the text is then dropped and the outer loop stops.
                i = end + 1;
                result.append(' ');
            } else if (c == '-' && query.startsWith("--", i)
                    && (i + 2 == query.length() || Character.isWhitespace(query.charAt(i + 2))) || c == '#') {
                int end = query.indexOf('\n', i);
                i = end < 0 ? query.length() : end;
                result.append(' ');
            } else if (c == '/' && query.startsWith("/*", i)) {
                int end = query.indexOf("*/", i + 2);
                String comment = query.substring(i + 2, end < 0 ? query.length() : end);
                i = end < 0 ? query.length() : end + 2;
                result.append(' ');
                // The database runs the text of a "/*!" or "/*M!" comment as SQL.
                if (comment.startsWith("!") || comment.startsWith("M!")) {
                    result.append(stripQuotedParts(comment.substring(comment.indexOf('!') + 1))).append(' ');
                }
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataQuery() {
        return dataQuery;
    }

    public void setDataQuery(String dataQuery) {
        this.dataQuery = dataQuery;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getLastChangedUserId() {
        return lastChangedUserId;
    }

    @Override
    public void setLastChangedUserId(int lastChangedUserId) {
        this.lastChangedUserId = lastChangedUserId;
    }
}
