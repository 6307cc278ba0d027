/*
 * Builds pieces of native SQL WHERE clauses and page limits, and converts the values of native
 * query rows to Java types. Each add method appends one condition to the caller's StringBuilder
 * and its value to the caller's parameter list, numbering the placeholder by the list's size after
 * adding. The clause and the list must therefore be built together and in the same order. The to
 * methods turn null into 0, false, ZERO or null.
 */
package com.dortevia.entity.part;

import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

/**
 * Pieces of the native SQL searches of the repositories: text and date filters, custom field
 * conditions, pages and the conversion of the values of result rows.
 *
 * Custom field values are stored in the customFields JSON column of the record, keyed by custom
 * field id, each with its value under "value". A field with an empty search value adds no
 * condition; a check box matches its stored "true" or "false" (searched as 1/true or 0/false, an
 * unset box counting as false); any other field matches when its value contains the search text.
 */
public final class ItemSearchSql {

    /**
     * Not instantiable; every member is static.
     */
    private ItemSearchSql() {
    }

    /**
     * Adds "column LIKE %value%" unless the value is null or empty.
     */
    public static void addLike(StringBuilder where, List<Object> params, String column, String value) {
        if (value != null && !value.isEmpty()) {
            // Unlike like, this does not trim the value and does not treat "*" as a wildcard.
            params.add("%" + value + "%");
            where.append(" AND ").append(column).append(" LIKE ?").append(params.size());
        }
    }

    /**
     * Adds the conditions of the custom fields searched for on the table with this alias.
     */
    public static void addCustomFieldConditions(StringBuilder where, List<Object> params, String alias, List<CustomField> customFields) {
        if (customFields == null) {
            return;
        }
        for (CustomField customField : customFields) {
            String info = customField.getInfo();
            if (info == null || info.trim().isEmpty()) {
                continue;
            }
            // The JSON path is bound as a parameter; custom field id 12 gives the path
            // $."12".value.
            params.add("$.\"" + customField.getID() + "\".value");
            // The same placeholder number appears twice in the unchecked condition, so the path is
            // added to params only once.
            String value = "JSON_UNQUOTE(JSON_EXTRACT(" + alias + ".customFields, ?" + params.size() + "))";
            if (customField.getTypeID() == CustomFieldTypeConst.CHECKBOX.getId()) {
                // "1" or "true" in any letter case means checked; any other text, "0" included,
                // searches for unchecked boxes.
                boolean checked = "1".equals(info.trim()) || Boolean.parseBoolean(info.trim());
                // An unset box has no stored value and JSON_EXTRACT gives NULL for it, so the IS
                // NULL branch counts it as unchecked.
                if (checked) {
                    where.append(" AND ").append(value).append(" = 'true'");
                } else {
                    where.append(" AND (").append(value).append(" IS NULL OR ").append(value).append(" <> 'true')");
                }
            } else {
                // Every other field type is a substring match on the trimmed search text.
                params.add("%" + info.trim() + "%");
                where.append(" AND ").append(value).append(" LIKE ?").append(params.size());
            }
        }
    }

    /**
     * Adds " LIMIT count OFFSET start" for a page of count rows (no limit when count is 0 or less).
     */
    public static String page(List<Object> params, int start, int count) {
        if (count <= 0) {
            return "";
        }
        // Count is added before start, so the numbers follow in that order; with three parameters
        // already present, the fragment is " LIMIT ?4 OFFSET ?5". The caller appends the returned
        // text to its query.
        params.add(count);
        String limit = " LIMIT ?" + params.size();
        // A negative start is treated as 0.
        params.add(Math.max(start, 0));
        return limit + " OFFSET ?" + params.size();
    }

    /**
     * Adds "column LIKE pattern" (see likePattern) unless the value is blank.
     */
    public static void like(StringBuilder where, List<Object> params, String column, String value) {
        if (!isBlank(value)) {
            params.add(likePattern(value));
            where.append(" AND ").append(column).append(" LIKE ?").append(params.size());
        }
    }

    /**
     * A text without wildcards matches anywhere; "*" stands for any text.
     */
    public static String likePattern(String value) {
        String pattern = value.trim().replace('*', '%');
        // A value that already holds % is used as given. So "ab*" becomes "ab%" and matches only
        // at the start, while "ab" becomes "%ab%" and matches anywhere.
        return pattern.contains("%") ? pattern : "%" + pattern + "%";
    }

    /**
     * Adds the bounds that are given of a date range, both included.
     */
    public static void dateRange(StringBuilder where, List<Object> params, String column, Date from, Date to) {
        if (from != null) {
            params.add(from);
            where.append(" AND ").append(column).append(" >= ?").append(params.size());
        }
        if (to != null) {
            params.add(to);
            where.append(" AND ").append(column).append(" <= ?").append(params.size());
        }
    }

    /**
     * @return whether the text is null or holds only white space
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * @return the number the text holds, or null when it is not a number
     */
    public static Integer parseId(String value) {
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A date of a native query row, which Hibernate gives as a java.time value.
     */
    public static Date toDate(Object value) {
        if (value instanceof LocalDateTime dateTime) {
            // LocalDateTime carries no zone, so the system default zone places it on the timeline.
            // A LocalDate becomes midnight of that day in the same zone.
            return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate date) {
            return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        // Any other value is cast directly, so null stays null and a type other than Date throws
        // ClassCastException.
        return (Date) value;
    }

    public static int toInt(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    public static long toLong(Object value) {
        return value == null ? 0 : ((Number) value).longValue();
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        // Accepts a Boolean or a number, where any non-zero number is true and null is false.
        return value != null && ((Number) value).intValue() != 0;
    }

    public static Quantity toQuantity(Object value) {
        return value == null ? Quantity.ZERO : new Quantity(toBigDecimal(value));
    }

    public static Money toMoney(Object value) {
        return value == null ? Money.ZERO : new Money(toBigDecimal(value));
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal decimal) {
            return decimal;
        }
        // Other numbers go through their text form, so a Double 0.1 becomes exactly 0.1 rather
        // than its binary expansion.
        return new BigDecimal(value.toString());
    }
}
