/*
 * Keeps the items of custom lists through JPA. It also checks and renames the chosen items inside
 * the customFields JSON of record tables, reusing CustomFieldRepository's tableName and valuePath
 * so that the tables and paths agree with the field definitions. Because a record holds the item's
 * name, renaming an item means calling updateExistingValues for each drop-down field that uses the
 * list.
 */
package com.dortevia.entity.custom;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.custom.CustomListItemFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the items of the custom lists. A record stores the name of the item chosen in a
 * drop-down field as the field's value.
 */
@Repository
public class CustomListItemRepository extends BaseRepository<CustomListItemFpo> {

    public CustomListItemRepository() {
        super(CustomListItemFpo.class);
    }

    /**
     * @return the items of the list, in the order they were added
     */
    public List<CustomListItemFpo> findAllByListId(int listId) {
        // Ordering by id gives the order in which the items were stored.
        return find("SELECT i FROM CustomListItemFpo i WHERE i.listId = ?1 ORDER BY i.id", listId);
    }

    /**
     * @return the item of the list with this name, or null
     */
    public CustomListItemFpo findByNameListId(String name, int listId) {
        // Among duplicates, the lowest id is returned.
        return findFirst("SELECT i FROM CustomListItemFpo i WHERE i.name = ?1 AND i.listId = ?2 ORDER BY i.id", name, listId);
    }

    /**
     * @return whether no other item of the list has the name
     */
    public boolean isNameUniqueWithinList(int listId, int itemId, String name) {
        // Leaving out the item's own id lets an edited item keep its name.
        return count("SELECT COUNT(i) FROM CustomListItemFpo i WHERE i.listId = ?1 AND i.id <> ?2 AND i.name = ?3",
                listId, itemId, name) == 0;
    }

    /**
     * @return whether a record of the record type (RecordTypeConst id) has the item chosen in the
     *         drop-down field
     */
    public boolean isListItemUsed(int customFieldId, int tableId, String itemName) {
        // An unknown record type counts as not used.
        String table = CustomFieldRepository.tableName(tableId);
        if (table == null) {
            return false;
        }
        // The value at the field's value path is unquoted and compared exactly with the item name.
        List<Number> counts = findNative("SELECT COUNT(*) FROM " + table
                + " r WHERE JSON_UNQUOTE(JSON_EXTRACT(r.customFields, ?1)) = ?2", CustomFieldRepository.valuePath(customFieldId),
                itemName);
        // An empty result or a count of 0 both mean the item is unused.
        return !counts.isEmpty() && counts.get(0).longValue() > 0;
    }

    /**
     * Renames a chosen item in the values of the drop-down field that the records of the record
     * type hold.
     */
    @Transactional
    public void updateExistingValues(int customFieldId, int tableId, String oldName, String newName) {
        String table = CustomFieldRepository.tableName(tableId);
        // Nothing runs for an unknown record type, a null old name or an unchanged name.
        if (table == null || oldName == null || oldName.equals(newName)) {
            return;
        }
        String path = CustomFieldRepository.valuePath(customFieldId);
        // ?1 serves as both the set path and the match path; only records whose value equals the
        // old name exactly are rewritten to the new name.
        executeNative("UPDATE " + table + " r SET r.customFields = JSON_SET(r.customFields, ?1, ?2)"
                + " WHERE JSON_UNQUOTE(JSON_EXTRACT(r.customFields, ?1)) = ?3", path, newName, oldName);
    }
}
