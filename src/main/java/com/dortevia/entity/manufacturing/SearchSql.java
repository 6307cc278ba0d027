/*
 * Helpers that add AND conditions to a native SQL WHERE clause and put their values in one
 * parameter list; they also bind that list, page the query, and convert column and filter values.
 * Each helper numbers its placeholder as the list's size plus one just before adding the value, so
 * placeholder ?n always holds element n-1. bind relies on this, and the same list can be bound to
 * both the count query and the page query.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;

import jakarta.persistence.Query;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import static com.dortevia.entity.part.ItemSearchSql.isBlank;
import static com.dortevia.entity.part.ItemSearchSql.likePattern;

/**
 * Pieces shared by the search lists of orders and bills, which are built as native SQL because
 * custom field values are kept as JSON. Parameters are numbered in the order they are added to
 * the parameter list.
 */
public final class SearchSql {

    private SearchSql() {
    }

    /**
     * Adds "column LIKE value" when a value is given.
     */
    public static void like(StringBuilder where, List<Object> params, String column, String value) {
        // A blank value adds nothing, so an absent filter costs neither SQL nor a parameter.
        if (!isBlank(value)) {
            where.append(" AND ").append(column).append(" LIKE ?").append(params.size() + 1);
            params.add(likePattern(value));
        }
    }

    /**
     * Adds one filter for each custom field that has a value: the stored value of the field (kept
     * as JSON in the customFields column) must match it.
     */
    public static void customFieldFilters(StringBuilder where, List<Object> params, String table, List<CustomField> customFields) {
        if (customFields == null) {
            return;
        }
        for (CustomField customField : customFields) {
            // Null fields, and fields with no text to match, are skipped.
            if (customField == null || isBlank(customField.getInfo())) {
                continue;
            }
            where.append(" AND JSON_UNQUOTE(JSON_EXTRACT(").append(table).append(".customFields, ?").append(params.size() + 1)
                    .append(")) LIKE ?").append(params.size() + 2);
            // Example: with two parameters already listed and a field with ID 7, this appends
            // JSON_EXTRACT(bom.customFields, ?3) LIKE ?4 and adds the path $."7".value and then
            // the pattern; passing the path as a parameter keeps the field id out of the SQL text.
            params.add("$.\"" + customField.getID() + "\".value");
            params.add(likePattern(customField.getInfo()));
        }
    }

    public static Query bind(Query query, List<Object> params) {
        for (int i = 0; i < params.size(); i++) {
            // JPA positional parameters start at 1, while list indexes start at 0.
            query.setParameter(i + 1, params.get(i));
        }
        return query;
    }

    /**
     * Limits a query to one page; a record count of 0 returns every row from the start record.
     */
    public static void page(Query query, int startRecord, int recordCount) {
        // A start of 0 or less begins at the first row, and a count of 0 or less sets no limit.
        if (startRecord > 0) {
            query.setFirstResult(startRecord);
        }
        if (recordCount > 0) {
            query.setMaxResults(recordCount);
        }
    }

    /**
     * Accepts a Boolean or a Number, since a native flag column can come back as either; null
     * gives false and any non-zero number gives true.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ((Number) value).intValue() != 0;
    }

    /**
     * Adds "column &gt;= from AND column &lt;= to" for each bound that is given.
     */
    public static void between(StringBuilder where, List<Object> params, String column, Date from, Date to) {
        if (from != null) {
            where.append(" AND ").append(column).append(" >= ?").append(params.size() + 1);
            params.add(from);
        }
        if (to != null) {
            where.append(" AND ").append(column).append(" <= ?").append(params.size() + 1);
            params.add(to);
        }
    }

    /**
     * Adds "column IN (...)" with one parameter for each id; an empty list matches nothing.
     */
    public static void in(StringBuilder where, List<Object> params, String column, Collection<?> ids) {
        // An empty IN list is not valid SQL, so a condition that never holds is added instead.
        if (ids.isEmpty()) {
            where.append(" AND 1 = 0");
            return;
        }
        where.append(" AND ").append(column).append(" IN (");
        // The separator is empty before the first id; for example, two ids with three parameters
        // already listed give IN (?4, ?5).
        String separator = "";
        for (Object id : ids) {
            where.append(separator).append('?').append(params.size() + 1);
            params.add(id);
            separator = ", ";
        }
        where.append(')');
    }

    /**
     * @return the id a filter text holds, or 0 when it holds no positive number
     */
    public static int toId(String value) {
        if (isBlank(value)) {
            return 0;
        }
        try {
            // Examples: " 12 " gives 12, "-5" gives 0 through Math.max, and "abc" gives 0 from the
            // caught exception.
            return Math.max(Integer.parseInt(value.trim()), 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the bill item type a filter text names by id or by name, or null for none
     */
    public static BOMItemTypeConst toBomItemType(String value) {
        // A positive number is read as a type id; any other text is trimmed and compared with the
        // type names, ignoring case.
        int id = toId(value);
        if (id > 0) {
            return BOMItemTypeConst.getConst(id);
        }
        if (!isBlank(value)) {
            for (BOMItemTypeConst type : BOMItemTypeConst.values()) {
                if (type.getName().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * @return true when the filter text is a whole number
     */
    public static boolean isNumber(String value) {
        // A leading minus is allowed, so "-3" counts as a number even though toId turns it into 0.
        return !isBlank(value) && value.trim().matches("-?\\d+");
    }
}
