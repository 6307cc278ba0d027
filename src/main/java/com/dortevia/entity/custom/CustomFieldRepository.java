/*
 * Keeps the custom field definitions in JPA and reaches the stored values with native SQL. The
 * table name comes from RecordTypeConst through tableName, and the JSON paths come from fieldPath
 * and valuePath, which CustomListItemRepository also uses. When the record type is unknown, the
 * value methods return false or change nothing. getSearchResults finds the record types that own
 * matching fields and pages that list in memory.
 */
package com.dortevia.entity.custom;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.custom.CustomFieldFPO;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;

import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the custom field definitions. The values of a field live in the customFields JSON column
 * of the records of the field's record type, keyed by the field id (see
 * com.dortevia.fbdata.system.CustomFieldEntity); the methods that look at or change stored values
 * work on that column of the record type's table.
 */
@Repository
public class CustomFieldRepository extends BaseRepository<CustomFieldFpo> {

    public CustomFieldRepository() {
        super(CustomFieldFpo.class);
    }

    /**
     * Stores a field definition given as CustomFieldFPO: a definition entity is saved as it is,
     * any other CustomFieldFPO is stored as a new definition with its fields.
     */
    @Transactional
    public CustomFieldFpo save(CustomFieldFPO customField) {
        // A definition entity goes to save as it is; any other CustomFieldFPO is copied into a new
        // CustomFieldFpo through its constructor before saving.
        if (customField instanceof CustomFieldFpo customFieldFpo) {
            return save(customFieldFpo);
        }
        return save(new CustomFieldFpo(customField));
    }

    /**
     * @return every field, by record type and sort order
     */
    public List<CustomFieldFpo> findAllSorted() {
        return find("SELECT c FROM CustomFieldFpo c ORDER BY c.tableId, c.sortOrder, c.id");
    }

    /**
     * @return the fields whose editing needs an access right of their own
     */
    public List<CustomFieldFpo> findAllWithAccessRights() {
        return find("SELECT c FROM CustomFieldFpo c WHERE c.accessRight = true ORDER BY c.tableId, c.sortOrder, c.id");
    }

    /**
     * @return the field of the record type with this name, or null
     */
    public CustomFieldFpo findByNameTableId(String name, int tableId) {
        return findFirst("SELECT c FROM CustomFieldFpo c WHERE c.name = ?1 AND c.tableId = ?2 ORDER BY c.id", name, tableId);
    }

    /**
     * @return the fields of the record type (RecordTypeConst id) in sort order
     */
    public List<CustomFieldFpo> findByTableId(int tableId) {
        // Copies the result into a fresh ArrayList, separate from the list that find returned.
        return new ArrayList<>(find("SELECT c FROM CustomFieldFpo c WHERE c.tableId = ?1 ORDER BY c.sortOrder, c.id", tableId));
    }

    /**
     * @return the fields of the record type in sort order, only the active ones when asked
     */
    public List<CustomFieldFpo> findByTableId(int tableId, boolean activeOnly) {
        // Without the active filter, the call falls through to the unfiltered query, which has the
        // same order.
        if (!activeOnly) {
            return findByTableId(tableId);
        }
        return new ArrayList<>(find("SELECT c FROM CustomFieldFpo c WHERE c.tableId = ?1 AND c.activeFlag = true"
                + " ORDER BY c.sortOrder, c.id", tableId));
    }

    /**
     * @return the field of the record type at the sort order, or null
     */
    public CustomFieldFpo findByTableIdSortOrder(int tableId, int sortOrder) {
        // If several fields share the sort order, the one with the lowest id is returned.
        return findFirst("SELECT c FROM CustomFieldFpo c WHERE c.tableId = ?1 AND c.sortOrder = ?2 ORDER BY c.id", tableId, sortOrder);
    }

    /**
     * @return the work order instruction field that mirrors the bill of materials instruction
     *         field (the one of the same name), or null
     */
    public CustomFieldFpo findWoInstruction(int bomInstructionFieldId) {
        // A missing instruction field returns null before any name lookup. Otherwise the match is
        // by name among the WO_INSTRUCTION fields, e.g. bill of materials field "Torque" maps to
        // the work order instruction field "Torque".
        CustomFieldFpo bomField = findById(bomInstructionFieldId);
        if (bomField == null) {
            return null;
        }
        return findByNameTableId(bomField.getName(), RecordTypeConst.WO_INSTRUCTION.getId());
    }

    /**
     * @return the drop-down fields that choose from the custom list
     */
    public List<CustomFieldFpo> getCustomFieldsByListId(int listId) {
        return find("SELECT c FROM CustomFieldFpo c WHERE c.listId = ?1 ORDER BY c.tableId, c.sortOrder, c.id", listId);
    }

    /**
     * @return the sort order after the last field of the record type (1 when it has none)
     */
    public int getMaxSortOrder(int tableId) {
        // The result is one more than the highest sort order, e.g. fields at 1, 2 and 4 give 5.
        return (int) count("SELECT MAX(c.sortOrder) FROM CustomFieldFpo c WHERE c.tableId = ?1", tableId) + 1;
    }

    /**
     * @return whether another field of the record type has the sort order
     */
    public boolean isSortOrderUsed(int tableId, Integer sortOrder) {
        // A null sort order returns false without querying.
        return sortOrder != null
                && count("SELECT COUNT(c) FROM CustomFieldFpo c WHERE c.tableId = ?1 AND c.sortOrder = ?2", tableId, sortOrder) > 0;
    }

    /**
     * @return whether no other field of the record type has the name
     */
    public boolean isCustomFieldNameUnique(int id, String name, int tableId) {
        // Leaving out the field's own id lets an edited field keep its name.
        return count("SELECT COUNT(c) FROM CustomFieldFpo c WHERE c.name = ?1 AND c.tableId = ?2 AND c.id <> ?3",
                name, tableId, id) == 0;
    }

    /**
     * @return whether a field chooses from the custom list
     */
    public boolean isCustomListInUse(int listId) {
        return count("SELECT COUNT(c) FROM CustomFieldFpo c WHERE c.listId = ?1", listId) > 0;
    }

    /**
     * @return whether a record of the field's record type holds a value for the field (an
     *         unchecked checkbox, "false", counts as no value)
     */
    public boolean isInUse(CustomFieldFpo customField) {
        // An unknown record type counts as not in use.
        String table = tableName(customField.getTableId());
        if (table == null) {
            return false;
        }
        // The same ?1 path is used three times and bound once. A missing entry gives SQL NULL, and
        // a JSON null unquotes to the text 'null', so both are left out. A checkbox stored as
        // "false" also counts as empty, while for other types only '' does.
        String value = "JSON_UNQUOTE(JSON_EXTRACT(r.customFields, ?1))";
        String blank = customField.getCustomFieldTypeId() == CustomFieldTypeConst.CHECKBOX.getId() ? "'false'" : "''";
        // The table name is joined into the SQL text because a table name cannot be a bound
        // parameter.
        List<Number> counts = findNative("SELECT COUNT(*) FROM " + table + " r WHERE " + value + " IS NOT NULL AND " + value
                + " <> 'null' AND " + value + " <> " + blank, valuePath(customField.getId()));
        // An empty result or a count of 0 both mean not in use.
        return !counts.isEmpty() && counts.get(0).longValue() > 0;
    }

    /**
     * After a field was added, renamed or given another type, stores its name and type in the
     * values the records hold for it, so that values found by name (when values are copied from
     * one record type to another) stay right. A new field has no values yet.
     */
    @Transactional
    public void setCustomField(CustomFieldFpo original, CustomFieldFpo customField) {
        // Without an original the field is new, so no record holds an entry to update.
        if (original == null) {
            return;
        }
        String table = tableName(customField.getTableId());
        CustomFieldTypeConst type = CustomFieldTypeConst.getConstant(customField.getCustomFieldTypeId());
        // An unknown record type or field type leaves the records unchanged.
        if (table == null || type == null) {
            return;
        }
        String field = fieldPath(customField.getId());
        // Each JSON_SET path/value pair rewrites the entry's name and type, e.g. for field 12 the
        // paths are $."12".name and $."12".type. The WHERE on ?5 limits the update to records that
        // already hold an entry for the field, so records without one get none added.
        executeNative("UPDATE " + table + " r SET r.customFields = JSON_SET(r.customFields, ?1, ?2, ?3, ?4)"
                + " WHERE JSON_EXTRACT(r.customFields, ?5) IS NOT NULL",
                field + ".name", customField.getName(), field + ".type", type.getName(), field);
    }

    /**
     * Takes the values of a deleted field off the records of its record type.
     */
    @Transactional
    public void removeCustomField(int customFieldId, int tableId) {
        String table = tableName(tableId);
        if (table == null) {
            return;
        }
        // JSON_REMOVE takes the field's whole entry; the WHERE on the same ?1 path leaves records
        // without the entry untouched.
        String field = fieldPath(customFieldId);
        executeNative("UPDATE " + table + " r SET r.customFields = JSON_REMOVE(r.customFields, ?1)"
                + " WHERE JSON_EXTRACT(r.customFields, ?1) IS NOT NULL", field);
    }

    /**
     * Lists the record types that have fields matching the search: the name and description
     * contain the given texts (empty texts match all), and the type, list, active and required
     * flags equal the given ones when given (a type or list id of 0 or less, or a null flag, is
     * not searched on).
     *
     * @param start the first record type of the page (0 for the first)
     * @param count the number of record types on the page, 0 or less for all
     */
    public SearchResultsTransformer<RecordTypeConst> getSearchResults(String name, String description, int typeId, int listId,
            Boolean activeFlag, Boolean requiredFlag, int start, int count) {
        // The name and description filters are always bound as ?1 and ?2. The optional filters
        // below take the next numbers in the order they are added.
        StringBuilder where = new StringBuilder(" FROM CustomFieldFpo c WHERE c.name LIKE ?1 AND COALESCE(c.description, '') LIKE ?2");
        List<Object> params = new ArrayList<>();
        params.add(like(name));
        params.add(like(description));
        if (typeId > 0) {
            params.add(typeId);
            where.append(" AND c.customFieldTypeId = ?").append(params.size());
        }
        if (listId > 0) {
            params.add(listId);
            where.append(" AND c.listId = ?").append(params.size());
        }
        if (activeFlag != null) {
            params.add(activeFlag);
            where.append(" AND c.activeFlag = ?").append(params.size());
        }
        if (requiredFlag != null) {
            params.add(requiredFlag);
            where.append(" AND c.required = ?").append(params.size());
        }
        // DISTINCT returns each record type once, however many of its fields match.
        TypedQuery<Integer> query = getEntityManager().createQuery("SELECT DISTINCT c.tableId" + where + " ORDER BY c.tableId",
                Integer.class);
        for (int i = 0; i < params.size(); i++) {
            query.setParameter(i + 1, params.get(i));
        }
        List<RecordTypeConst> recordTypes = new ArrayList<>();
        for (Integer tableId : query.getResultList()) {
            // Table ids with no RecordTypeConst are dropped, so neither the total nor the page
            // counts them.
            RecordTypeConst recordType = RecordTypeConst.getConst(tableId);
            if (recordType != null) {
                recordTypes.add(recordType);
            }
        }
        int total = recordTypes.size();
        // Paging runs in memory and is clamped, e.g. with 7 types, start 5 and count 5 give items
        // 5 to 6, and start 9 gives an empty page with a total of 7.
        int from = Math.min(Math.max(start, 0), total);
        int to = count > 0 ? Math.min(from + count, total) : total;
        // The subList view is copied, so the result does not hold on to recordTypes.
        return new SearchResultsTransformer<>(total, new ArrayList<>(recordTypes.subList(from, to)));
    }

    /**
     * Null or empty becomes "%", which matches anything; otherwise the text is matched anywhere.
     */
    private static String like(String text) {
        return text == null || text.isEmpty() ? "%" : "%" + text + "%";
    }

    /**
     * @return the table of the record type's records, or null for an unknown record type
     */
    static String tableName(int tableId) {
        // Package-private so that CustomListItemRepository builds its native SQL against the same
        // tables.
        RecordTypeConst recordType = RecordTypeConst.getConst(tableId);
        return recordType == null ? null : recordType.getTableName();
    }

    /**
     * @return the JSON path of the field's entry in a customFields column, e.g. $."12"
     */
    static String fieldPath(int customFieldId) {
        // The id is quoted as a member name because the keys of customFields are the field ids as
        // text.
        return "$.\"" + customFieldId + "\"";
    }

    /**
     * @return the JSON path of the field's value in a customFields column, e.g. $."12".value
     */
    static String valuePath(int customFieldId) {
        // The field's value sits under the key value inside the field's entry.
        return fieldPath(customFieldId) + ".value";
    }
}
