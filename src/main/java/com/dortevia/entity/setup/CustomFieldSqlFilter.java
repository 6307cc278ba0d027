/*
 * Builds the custom field part of a native WHERE clause for a caller that owns both the clause and
 * its positional parameter list. Each placeholder number is the size of that shared list right
 * after its value is appended, so the caller's earlier parameters must already be in placeholder
 * order.
 */
package com.dortevia.entity.setup;

import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.CustomFieldTypeConst;

import java.util.List;

/**
 * Adds the custom field conditions of a search to a native SQL WHERE clause. Custom field values
 * are stored in the customFields JSON column of the record, keyed by the custom field id, each with
 * its value under "value". A field with an empty search value adds no condition; a checkbox matches
 * its stored "true" or "false" (searched as 1/true or 0/false, an unset box counting as false);
 * any other field matches when its value contains the search text.
 */
final class CustomFieldSqlFilter {

    /**
     * Holds only a static method, so it is never instantiated.
     */
    private CustomFieldSqlFilter() {
    }

    /**
     * @param where  the clause to extend, which already holds at least one condition
     * @param params the parameters of the query; the new ones are appended and numbered after them
     * @param alias  the alias of the table holding the customFields column
     */
    static void addConditions(StringBuilder where, List<Object> params, String alias, List<CustomField> customFields) {
        if (customFields == null) {
            return;
        }
        for (CustomField customField : customFields) {
            String info = customField.getInfo();
            if (info == null || info.trim().isEmpty()) {
                continue;
            }
            params.add("$.\"" + customField.getID() + "\".value");
            // The JSON path is bound as a parameter, not spliced into the SQL. With one earlier
            // parameter, field 7 searched for "red" binds the path as ?2 and "%red%" as ?3, giving
            // ... LIKE ?3.
            String value = "JSON_UNQUOTE(JSON_EXTRACT(" + alias + ".customFields, ?" + params.size() + "))";
            if (customField.getTypeID() == CustomFieldTypeConst.CHECKBOX.getId()) {
                // Only "1" or "true", in any case, mean checked; any other text, such as "0",
                // searches for a box that is unset or not "true".
                boolean checked = "1".equals(info.trim()) || Boolean.parseBoolean(info.trim());
                if (checked) {
                    where.append(" AND ").append(value).append(" = 'true'");
                } else {
                    where.append(" AND (").append(value).append(" IS NULL OR ").append(value).append(" <> 'true')");
                }
            } else {
                params.add("%" + info.trim() + "%");
                where.append(" AND ").append(value).append(" LIKE ?").append(params.size());
            }
        }
    }
}
