/*
 * Manages user-defined custom fields and custom lists: reading field definitions, saving and
 * deleting them, reordering them and turning stored or REST-supplied values into maps keyed by
 * field id. Each write goes to a repository and then refreshes the server cache (CUSTOM_FIELD for
 * fields, CUSTOM_FIELD_LIST for lists), and the static mapping helpers read field definitions back
 * from that cache. So a definition that is saved but not cached is invisible to mapCustomFields,
 * getCustomFieldMap, mergeCustomFields and mapCustomFieldsRest. Renaming or deactivating a field
 * also renames or deletes user access rights named "<module>-Edit Custom Field-<field name>", and
 * renaming a list item rewrites stored record values that hold the old item name.
 */
package com.peldatec.eve.modules.logic.extra;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.CustomFieldEntityInt;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.RecordTypeSearch;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.custom.CustomListFpo;
import com.dortevia.fbdata.custom.CustomListItemFpo;
import com.dortevia.fbdata.setup.CustomListItemSearch;
import com.dortevia.fbdata.setup.CustomListSearch;
import com.dortevia.fbdata.setup.UserAccessFpo;
import com.dortevia.fbdata.system.CustomFieldEntity;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.CustomList;
import com.dortevia.fbo.CustomListItem;
import com.dortevia.fbo.impl.CustomFieldImpl;
import com.dortevia.fbo.impl.CustomListImpl;
import com.dortevia.fbo.impl.CustomListItemImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.rest.data.common.CustomFieldRest;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Spring service whose repositories and module handle come from ImplController; the instance
 * methods run inside the transaction their annotation names, while the static helpers touch only
 * the cache and IEUtil.
 */
@Service
public class LogicCustomField extends ImplController {

    /**
     * Supplies a record's stored custom field values (its custom field entity) for
     * getCustomFieldsFbo.
     */
    @Autowired
    private ObjectManager objectManager;

    @FbReadOnlyTransactional
    public ArrayList<CustomFieldFpo> getCustomFields(RecordTypeConst recordType) {
        // A null record type gives an empty, modifiable list instead of a repository call.
        if (recordType == null) {
            return new ArrayList<>();
        }

        return (ArrayList<CustomFieldFpo>) getCustomFieldRepository().findByTableId(recordType.getId());
    }

    @FbReadOnlyTransactional
    public CustomFieldFpo getCustomField(String customFieldName, RecordTypeConst recordType) {
        // Looks the field up by its name within the record type's table, so the same name under
        // another record type is not found.
        return getCustomFieldRepository().findByNameTableId(customFieldName, recordType.getId());
    }

    @FbReadOnlyTransactional
    public List<CustomField> getCustomFieldsFbo(RecordTypeConst recordType, int recordId, boolean includeActiveOnly) {
        List<CustomField> customFields = new ArrayList<>();
        // The repository is asked for all or only active fields depending on includeActiveOnly; an
        // empty result returns before the record's entity is fetched at all.
        List<CustomFieldFpo> results = getCustomFieldRepository().findByTableId(recordType.getId(), includeActiveOnly);
        if (Util.isEmpty(results)) {
            return customFields;
        }

        // The entity is fetched once and reused for every field in the loop below.
        CustomFieldEntityInt<?> customFieldEntity = objectManager.getCustomFieldEntity(recordType, recordId);
        for (CustomFieldFpo customFieldFpo : results) {
            CustomField customField = new CustomFieldImpl();
            customField.setID(customFieldFpo.getId());
            customField.setName(customFieldFpo.getName());
            customField.setDescription(customFieldFpo.getDescription());
            customField.setSortOrder(customFieldFpo.getSortOrder());
            customField.setTypeID(customFieldFpo.getCustomFieldTypeId());
            customField.setRequired(customFieldFpo.isRequired());
            customField.setAccessRight(customFieldFpo.isAccessRight());

            int listId = customFieldFpo.getListId();
            // A list id of 0 or less means the field has no list; otherwise the list and its items
            // come from the cache and may be null if the list is not cached.
            if (listId > 0) {
                CustomList customList = getCustomListFbo(listId);
                customField.setCustomList(customList);
            }

            JsonCustomField jsonCustomField = customFieldEntity.getCustomField(customField.getID());
            // Fields with no stored value for this record are still returned, but with no info
            // set.
            if (jsonCustomField != null) {
                String value = jsonCustomField.getValue();

                if (customFieldFpo.getCustomFieldTypeId() == CustomFieldTypeConst.CHECKBOX.getId()) {
                    // Checkbox values are stored as "true"/"false" text and exposed as "1"/"0";
                    // Boolean.parseBoolean is case-insensitive and treats null or anything other
                    // than "true" as false, so "TRUE" becomes "1" and "yes" becomes "0".
                    value = Boolean.parseBoolean(value) ? "1" : "0";
                } else if (customFieldFpo.getCustomFieldTypeId() == CustomFieldTypeConst.MONEY.getId()){
                    // Money values are re-rendered through Money so the caller gets its standard
                    // text form rather than the raw stored string.
                    value = new Money(value).toString();
                }

                customField.setInfo(value);
            }

            customFields.add(customField);
        }
        return customFields;
    }

    private CustomList getCustomListFbo(int listId) {
        // Reads only the CUSTOM_FIELD_LIST cache, not the repository, so a list that was saved
        // without a cache refresh comes back as null.
        CustomListSearch customListSearch = CacheListType.CUSTOM_FIELD_LIST.getFbData(listId);
        if (customListSearch == null) {
            return null;
        }

        CustomList customList = new CustomListImpl();
        customList.setID(customListSearch.getId());
        customList.setName(customListSearch.getName());
        customList.setDescription(customListSearch.getDescription());

        ArrayList<CustomListItem> customListItems = new ArrayList<>();
        // Items are copied in the order the cached list holds them.
        for (CustomListItemSearch listItemSearch : customListSearch.getItemList()) {
            CustomListItem customListItem = new CustomListItemImpl();
            customListItem.setID(listItemSearch.getId());
            customListItem.setName(listItemSearch.getName());
            customListItem.setDescription(listItemSearch.getDescription());
            customListItems.add(customListItem);
        }
        customList.setCustomListItems(customListItems);
        return customList;
    }

    @FbTransactional
    public CustomFieldFpo update(CustomFieldFpo customFieldFpo) throws FBException {
        // The uniqueness check runs before anything is saved; it is passed the field's own id
        // together with its name and table.
        if (!getCustomFieldRepository().isCustomFieldNameUnique(customFieldFpo.getId(), customFieldFpo.getName(), customFieldFpo.getTableId())) {
            throw new FBException("The custom field name must be unique.");
        }

        CustomFieldFpo orgCustomFieldFpo = null;
        String orgCustomFieldName = null;

        // An id of 0 or less marks a new field, which takes the repository's max sort order for
        // its table; an existing field keeps whatever sort order the caller sent.
        if (customFieldFpo.getId() <= 0) {
            int maxSortOrder = getCustomFieldRepository().getMaxSortOrder(customFieldFpo.getTableId());
            customFieldFpo.setSortOrder(maxSortOrder);
        } else {
            // The stored copy is loaded before saving so the old name and type are still known
            // after the save overwrites them.
            orgCustomFieldFpo = getCustomFieldRepository().findById(customFieldFpo.getId());
            //Verify Custom Field Type change
            if (customFieldFpo.getCustomFieldTypeId() != orgCustomFieldFpo.getCustomFieldTypeId()) {
                //Verify that there is not data for this field.
                if (isCustomFieldInUse(orgCustomFieldFpo)) {
                    // Changing the type is only refused when isInUse reports stored data; an
                    // unused field may change type freely.
                    throw new FBException("There are already records with data stored using the original type.  Try creating a new custom field and inactivate this one.");
                }
            }
            orgCustomFieldName = orgCustomFieldFpo.getName();
        }

        customFieldFpo = getCustomFieldRepository().save(customFieldFpo);
        // The saved object, not the argument, is cached so the cache holds what the repository
        // returned, including a newly assigned id.
        ServerCache.addCacheObject(CacheListType.CUSTOM_FIELD, customFieldFpo);

        //Update the projectionview customfields settings
        //No need to update if the name/type are unchanged
        if (orgCustomFieldFpo == null || !Objects.equals(orgCustomFieldName, customFieldFpo.getName())
                || orgCustomFieldFpo.getCustomFieldTypeId() != customFieldFpo.getCustomFieldTypeId()) {
            // For a new field orgCustomFieldFpo is null here, so the repository receives null as
            // the old definition; for an existing field this runs only on a name or type change.
            getCustomFieldRepository().setCustomField(orgCustomFieldFpo, customFieldFpo);
        }

        //Update the access rights
        if (orgCustomFieldFpo != null) {
            // Deactivating deletes the access rights under the original name, so a field renamed
            // and deactivated in one call still has the rights it had before removed.
            if (!customFieldFpo.isActiveFlag()) {
                deleteCustomFieldAccessRight(orgCustomFieldFpo);
            } else {
                // we need to update the current privileges
                String moduleName = RecordTypeConst.getModuleNameForCustomFields(customFieldFpo.getTableId());
                // Access rights are found by the old name, e.g. module M with field "Color"
                // renamed to "Colour" moves "M-Edit Custom Field-Color" to "M-Edit Custom
                // Field-Colour"; when the name is unchanged each right is saved with the same
                // module name.
                List<UserAccessFpo> userAccessFpoList = getUserAccessRepository().findAllByName(moduleName + "-Edit Custom Field-" + orgCustomFieldName);
                if ((moduleName != null) && (userAccessFpoList != null)) {
                    for (UserAccessFpo userAccessFpo : userAccessFpoList) {
                        userAccessFpo.setModuleName(moduleName + "-Edit Custom Field-" + customFieldFpo.getName());
                        getUserAccessRepository().save(userAccessFpo);
                    }
                }
            }
        }

        return customFieldFpo;
    }

    public boolean isCustomFieldInUse(CustomFieldFpo customFieldFpo) {
        // Delegates to the repository's check for stored data using this field.
        return getCustomFieldRepository().isInUse(customFieldFpo);
    }

    private void deleteCustomFieldAccessRight(CustomFieldFpo customFieldFpo) {
        String moduleName = RecordTypeConst.getModuleNameForCustomFields(customFieldFpo.getTableId());
        if (moduleName != null) {
            // The access right name combines the module of the field's table with the field name
            // as given on the argument.
            moduleName = moduleName + "-Edit Custom Field-" + customFieldFpo.getName();

            // delete all access rights having the same module name as the custom field.
            getUserAccessRepository().deleteByModuleName(moduleName);
        }
    }

    @FbTransactional
    public void deleteCustomField(CustomFieldFpo customFieldFpo) {
        // A null field is ignored rather than raising an error.
        if (customFieldFpo == null) {
            return;
        }

        // Table and sort order are copied out first because the loop below reuses the variable for
        // the fields that follow.
        int tableId = customFieldFpo.getTableId();
        int sortOrder = customFieldFpo.getSortOrder();

        // Access rights, the field row, its cache entry and its projection view settings are all
        // removed before the remaining fields are renumbered.
        deleteCustomFieldAccessRight(customFieldFpo);
        getCustomFieldRepository().delete(customFieldFpo);
        ServerCache.removeCacheObject(CacheListType.CUSTOM_FIELD, customFieldFpo.getId());

        //Update the projectionview customfields settings
        getCustomFieldRepository().removeCustomField(customFieldFpo.getId(), tableId);

        //Adjust all the sort order
        while (customFieldFpo != null) {
            // Closes the gap left by the deleted field: deleting order 3 moves 4 to 3, then 5 to
            // 4, and so on; the loop stops at the first sort order with no field, so fields after
            // a gap keep their numbers.
            sortOrder++;
            customFieldFpo = getCustomFieldRepository().findByTableIdSortOrder(tableId, sortOrder);
            if (customFieldFpo != null) {
                customFieldFpo.setSortOrder(sortOrder - 1);
                customFieldFpo = getCustomFieldRepository().save(customFieldFpo);
                ServerCache.addCacheObject(CacheListType.CUSTOM_FIELD, customFieldFpo);
            }
        }
    }

    @FbTransactional
    public void adjustSortOrder(CustomFieldFpo customFieldFpo, int adjustAmount) {
        int curSortOrder = customFieldFpo.getSortOrder();
        int newSortOrder = curSortOrder + adjustAmount;
        // A move that would go below 0 is silently ignored.
        if (newSortOrder < 0) {
            return;
        }

        // Normal case: the field at the target position takes the moving field's old position, so
        // moving order 4 by -1 swaps it with the field at 3.
        CustomFieldFpo otherCustomFieldFpo = getCustomFieldRepository().findByTableIdSortOrder(customFieldFpo.getTableId(), newSortOrder);
        if (otherCustomFieldFpo != null) {
            otherCustomFieldFpo.setSortOrder(curSortOrder);
            otherCustomFieldFpo = getCustomFieldRepository().save(otherCustomFieldFpo);
            ServerCache.addCacheObject(CacheListType.CUSTOM_FIELD, otherCustomFieldFpo);
        } else {
            // No field sits at the target, which happens with gaps or duplicate orders, so every
            // field of the table is renumbered 1, 2, 3... in its current order before retrying the
            // swap.
            List<CustomFieldFpo> customFields = getCustomFieldRepository().findByTableId(customFieldFpo.getTableId());
            Comparator<CustomFieldFpo> comparator = (cf1, cf2) -> {
                int sortOrder1 = cf1.getSortOrder();
                int sortOrder2 = cf2.getSortOrder();

                if( sortOrder1 < sortOrder2 ) {
                    return -1;
                }
                else if( sortOrder1 > sortOrder2 ) {
                    return 1;
                }
                else {
                    return 0;
                }
            };
            // List.sort is stable, so fields with equal sort orders keep the order the repository
            // returned them in.
            customFields.sort(comparator);
            int sortOrder = 1;
            for (CustomFieldFpo customField : customFields) {
                customField.setSortOrder(sortOrder++);
                customField = getCustomFieldRepository().save(customField);
                ServerCache.addCacheObject(CacheListType.CUSTOM_FIELD, customField);
            }

            //Update the customFieldfpo to the latest sortorder
            if (customFieldFpo.getId() >= 1) {
                customFieldFpo = getCustomFieldRepository().findById(customFieldFpo.getId());
            }
            // The target is recomputed from the renumbered position; if still nothing is there
            // (e.g. moving the last field down), the field is simply given the new order with no
            // swap.
            curSortOrder = customFieldFpo.getSortOrder();
            newSortOrder = curSortOrder + adjustAmount;
            otherCustomFieldFpo = getCustomFieldRepository().findByTableIdSortOrder(customFieldFpo.getTableId(), newSortOrder);
            if (otherCustomFieldFpo != null) {
                otherCustomFieldFpo.setSortOrder(curSortOrder);
                otherCustomFieldFpo = getCustomFieldRepository().save(otherCustomFieldFpo);
                ServerCache.addCacheObject(CacheListType.CUSTOM_FIELD, otherCustomFieldFpo);
            }
        }

        // Reached by both paths; the moving field is saved and cached last so it ends at the
        // target order.
        customFieldFpo.setSortOrder(newSortOrder);
        customFieldFpo = getCustomFieldRepository().save(customFieldFpo);
        ServerCache.addCacheObject(CacheListType.CUSTOM_FIELD, customFieldFpo);
    }


    @FbReadOnlyTransactional
    public CustomListFpo getCustomList(String listName) {
        // Returns whatever the repository finds for the name, without items.
        return getCustomListRepository().findByName(listName);
    }

    @FbReadOnlyTransactional
    public com.peldatec.common.data.util.CustomList getCustomList(int listId) {
        // Ids below 1 mean no list and return null, while a positive id with no stored list raises
        // IllegalArgumentException.
        if (listId < 1) {
            return null;
        }

        CustomListFpo customListFpo = getCustomListRepository().findById(listId);
        if (customListFpo == null) {
            throw new IllegalArgumentException("Invalid custom list id: " + listId);
        }

        // The list is paired with all of its items from the item repository, not from the cache.
        return new com.peldatec.common.data.util.CustomList(
                customListFpo,
                getCustomListItemRepository().findAllByListId(customListFpo.getId()));
    }

    @FbReadOnlyTransactional
    public ArrayList<com.peldatec.common.data.util.CustomList> getCustomLists() {
        ArrayList<com.peldatec.common.data.util.CustomList> customLists = new ArrayList<>();

        // One item query is made per list.
        for (CustomListFpo customListFpo : getCustomListRepository().findAll()){
            List<CustomListItemFpo> customListItems = getCustomListItemRepository().findAllByListId(customListFpo.getId());
            com.peldatec.common.data.util.CustomList customList = new com.peldatec.common.data.util.CustomList(customListFpo, customListItems);
            customLists.add(customList);
        }

        return customLists;
    }

    /**
     * Save the custom list data. If the custom list contains new items, then create the list items.
     * If the custom list has removed items, then delete the list items.
     * If the name is used elsewhere, then an exception is thrown.
     */
    @FbTransactional
    public com.peldatec.common.data.util.CustomList saveCustomList(com.peldatec.common.data.util.CustomList customList) throws FBException {
        CustomListFpo customListFpo = customList.getCustomListFpo();
        List<CustomListItemFpo> listItems = customList.getCustomListItems();

        // For an existing list the stored row is reloaded and only the incoming name and
        // description are copied onto it, so other stored columns are not overwritten by the
        // caller's object.
        if (customListFpo.getId() >= 1) {
            String customListFpoName = customListFpo.getName();
            String customListFpoDescription = customListFpo.getDescription();
            customListFpo = getCustomListRepository().findById(customListFpo.getId());
            // The protection compares the stored name, so a list already called "RMA Resolution"
            // or "RMA Issue" cannot be renamed, while renaming another list to one of these names
            // is allowed.
            if (!customListFpo.getName().equals(customListFpoName)) {
                //Don't allow the default RMA names to be changed.
                if (customListFpo.getName().equals("RMA Resolution") || customListFpo.getName().equals("RMA Issue")) {
                    throw new FBException("Custom list (" + customListFpo.getName() + ") is used by the RMA Module.");
                }
            }

            customListFpo.setName(customListFpoName);
            customListFpo.setDescription(customListFpoDescription);
        }

        // Saving first gives a new list its id, which the item lookups and setListId below depend
        // on.
        customListFpo = getCustomListRepository().save(customListFpo);

        // Holds the items stored before this save, keyed by id; whatever remains after the loop
        // was dropped by the caller and is treated as deleted.
        Map<Integer, CustomListItemFpo> orgItemsMap = getCustomListItemRepository().findAllByListId(customListFpo.getId()).stream().collect(Collectors.toMap(k -> k.getId(), k -> k));

        // The custom fields that use this list, whose stored record values must follow item
        // renames and block item deletes.
        List<CustomFieldFpo> customFieldList = getCustomFieldRepository().getCustomFieldsByListId(customListFpo.getId());
        List<CustomListItemFpo> savedItemList = new ArrayList<>();

        for (CustomListItemFpo customListItemFpo :listItems) {
            //Verify the name is unique
            if (!getCustomListItemRepository().isNameUniqueWithinList(customListFpo.getId(), customListItemFpo.getId(), customListItemFpo.getName())) {
                throw new ExceptionMainFree(CodeObjectConst.CUSTOM_LIST, CodeErrorConst.DB_DUPLICATE, customListItemFpo.getName());
            }

            if (customListItemFpo.getId() >= 1) {
                //Update the original value
                String name = customListItemFpo.getName();
                String description = customListItemFpo.getDescription();
                // The stored item is reloaded so its old name is still available for the value
                // rewrite below.
                customListItemFpo = getCustomListItemRepository().findById(customListItemFpo.getId());

                //Update the custom field values with the new name
                for (CustomFieldFpo customFieldFpo : customFieldList) {
                    // Runs before setName on purpose: the stored item still has its old name, so
                    // renaming "Red" to "Crimson" rewrites every record value "Red" to "Crimson"
                    // in each field using this list.
                    getCustomListItemRepository().updateExistingValues(customFieldFpo.getId(),
                            customFieldFpo.getTableId(), customListItemFpo.getName(), name);
                }
                customListItemFpo.setName(name);
                customListItemFpo.setDescription(description);
            }

            customListItemFpo.setListId(customListFpo.getId());
            customListItemFpo = getCustomListItemRepository().save(customListItemFpo);
            savedItemList.add(customListItemFpo);

            // New items get ids that were never in the map, so this removal only affects items
            // that already existed.
            orgItemsMap.remove(customListItemFpo.getId());
        }

        //verify if any items are deleted, if so, then verify if they are currently used. If not, then delete the items.
        if (!orgItemsMap.isEmpty()) {
            for (CustomListItemFpo customListItemFpo : orgItemsMap.values()) {

                //Verify that the list item is not used by the RMA Module.
                if (getEveModule().getRmaItemRepository().isListItemUsed(customListItemFpo.getId())) {
                    throw new FBException("The list item is in use by the RMA Module.");
                }

                //Verify that the list item is not used by any record
                for (CustomFieldFpo customFieldFpo : customFieldList) {
                    // Usage by records is checked by item name per field; the first field where it
                    // is used throws and names that field's module.
                    if (getCustomListItemRepository().isListItemUsed(customFieldFpo.getId(),
                                customFieldFpo.getTableId(), customListItemFpo.getName())) {
                        throw new FBException("The list item " + customListItemFpo.getName() + " is in use in the "
                                 + RecordTypeConst.getConst(customFieldFpo.getTableId()).getModuleName() + " module.");
                    }
                }
                //Delete the older list item.
                getCustomListItemRepository().delete(customListItemFpo);
            }
        }

        // The cache entry is rebuilt from the repository so it holds every item currently stored
        // for the list, not only the ones saved in this call.
        CustomListSearch customListSearch = new CustomListSearch(getCustomListRepository().findById(customList.getId()));
        for (CustomListItemFpo listItemFpo : getCustomListItemRepository().findAllByListId(customList.getId())) {
            customListSearch.addItem(new CustomListItemSearch(listItemFpo));
        }
        ServerCache.addCacheObject(CacheListType.CUSTOM_FIELD_LIST, customListSearch);

        customList.setCustomListFpo(customListFpo);
        // The returned list carries only the items saved in this call, with their assigned ids.
        customList.setCustomListItems(savedItemList);

        return customList;
    }

    @FbTransactional
    public void deleteCustomList(int listId) throws FBException {
        CustomListFpo customListFpo = getCustomListRepository().findById(listId);
        if (customListFpo == null) {
            // Unlike getCustomList(int), a missing list here raises FBException.
            throw new FBException("Unable to find custom list id: " + listId);
        }

        //Don't allow the default RMA names to be deleted.
        if (customListFpo.getName().equals("RMA Resolution") || customListFpo.getName().equals("RMA Issue")) {
            throw new FBException("Custom list (" + customListFpo.getName() + ") is used by the RMA Module.");
        }

        //Verify that the custom list fpo is not currently used
        if (getCustomFieldRepository().isCustomListInUse(listId)) {
            throw new FBException("Cannot delete " + customListFpo.getName() + " because it is used on a Custom Field.");
        }

        List<CustomListItemFpo> orgItems = getCustomListItemRepository().findAllByListId(customListFpo.getId());
        // Items are deleted before the list row, and the cache entry is dropped before the list
        // itself is deleted.
        for (CustomListItemFpo orgItem : orgItems) {
            getCustomListItemRepository().delete(orgItem);
        }
        ServerCache.removeCacheObject(CacheListType.CUSTOM_FIELD_LIST, customListFpo.getId());
        getCustomListRepository().delete(customListFpo);
    }

    @FbReadOnlyTransactional
    public List<CustomField> getCustomFieldValues(RecordTypeConst recordType, boolean includeActiveOnly) {
        List<CustomField> customFields = new ArrayList<>();
        for (CustomFieldFpo customFieldFpo : getCustomFieldRepository().findByTableId(recordType.getId(), includeActiveOnly)) {
            CustomField customField = new CustomFieldImpl();
            customField.setID(customFieldFpo.getId());
            customField.setName(customFieldFpo.getName());
            customField.setDescription(customFieldFpo.getDescription());
            customField.setTypeID(customFieldFpo.getCustomFieldTypeId());
            customField.setSortOrder(customFieldFpo.getSortOrder());
            customField.setRequired(customFieldFpo.isRequired());
            customField.setActive(customFieldFpo.isActiveFlag());
            customField.setAccessRight(customFieldFpo.isAccessRight());
            // Definitions only: no record is read, so every field gets an empty info value and its
            // active flag.
            customField.setInfo("");

            int listId = customFieldFpo.getListId();
            if (listId > 0) {
                CustomList customList = getCustomListFbo(listId);
                customField.setCustomList(customList);
            }

            customFields.add(customField);
        }
        return customFields;
    }

    /**
     * Match up the fromCustomFieldMap data with the toCustomFieldEntity.
     * If same name and type, then set value, otherwise ignore.
     */
    public static void mapCustomFields(Map<Integer, JsonCustomField> fromCustomFieldMap, CustomFieldEntity toCustomFieldEntity,
                                       RecordTypeConst fromTypeConst, RecordTypeConst toTypeConst) {
        for (JsonCustomField fromCustomField : fromCustomFieldMap.values()) {
            // Fields are matched by name, and a target with no field of that name is skipped.
            JsonCustomField toCustomField = toCustomFieldEntity.getCustomFieldByName(fromCustomField.getName());
            if (toCustomField != null &&
                    toCustomField.getType().equalsIgnoreCase(fromCustomField.getType())) {
                // The type names are compared case-insensitively, and list fields additionally
                // need both definitions, found in the cache by table and name, to use the same
                // list id.
                if (toCustomField.getType().equalsIgnoreCase(CustomFieldTypeConst.LIST.getName())) {
                    //List fields only match when both use the same custom list.
                    CustomFieldFpo fromCustomFieldFpo = CacheListType.CUSTOM_FIELD.getByPredicate(
                            cf -> fromTypeConst.getId() == cf.getTableId() && fromCustomField.getName().equals(cf.getName()));

                    CustomFieldFpo toCustomFieldFpo = CacheListType.CUSTOM_FIELD.getByPredicate(
                            cf -> toTypeConst.getId() == cf.getTableId() && toCustomField.getName().equals(cf.getName()));

                    // If either definition is missing from the cache, the list value is not
                    // copied.
                    if (toCustomFieldFpo != null && fromCustomFieldFpo != null &&
                            toCustomFieldFpo.getListId() == fromCustomFieldFpo.getListId()) {
                        toCustomField.setValue(fromCustomField.getValue());
                    }
                } else {
                    toCustomField.setValue(fromCustomField.getValue());
                }
            }
        }
    }

    /**
     * Takes all the custom field fbo values to generate a map with typed empty values
     */
    public static Map<Integer, JsonCustomField> createCustomFieldMap(List<CustomField> customFieldList) {
        // Keys are field ids, so a duplicate id later in the list overwrites the earlier entry.
        Map<Integer, JsonCustomField> customFieldMap = new HashMap<>();

        for (CustomField customField : customFieldList) {
            String value = "";
            // Checkboxes start as "false" so they parse as a boolean; every other type starts as
            // an empty string.
            if (customField.getType() == CustomFieldTypeConst.CHECKBOX) {
                value = "false";
            }
            JsonCustomField jsonCustomField = new JsonCustomField(customField.getName(), value, customField.getType().getName());
            customFieldMap.put(customField.getID(), jsonCustomField);
        }

        return customFieldMap;
    }

    /**
     * @param customFieldList an FBO list of custom field objects
     * @throws FbiException
     */
    public static Map<Integer, JsonCustomField> getCustomFieldMap(List<CustomField> customFieldList, int tableId) throws FbiException {
        Map<Integer, JsonCustomField> customFieldMap = new HashMap<>();

        for (CustomField customField : customFieldList) {
            // fall back to a lookup by table and name when the id is not cached
            CustomFieldFpo customFieldFpo = CacheListType.CUSTOM_FIELD.getFbData(customField.getID());
            if (customFieldFpo == null) {
                // The fallback name match ignores case and is restricted to the given table.
                customFieldFpo = CacheListType.CUSTOM_FIELD.getByProperty(cf -> cf.getTableId() == tableId && cf.getName().equalsIgnoreCase(customField.getName()));
                if (customFieldFpo == null) {
                    throw new FbiException("Custom field not found: " + customField.getName());
                }
            }

            // The type comes from the cached definition, not from the FBO passed in.
            CustomFieldTypeConst cfType = CustomFieldTypeConst.getConstant(customFieldFpo.getCustomFieldTypeId());
            String value;
            try {
                // The raw info is converted to the stored form of the type; a conversion failure
                // is rethrown as FbiException keeping the original message and cause.
                value = IEUtil.getCustomFieldDataSanitized(customFieldFpo, customFieldFpo.getName(), customField.getInfo(), cfType);
            } catch (FBException e) {
                throw new FbiException(e.getMessage(), e);
            }

            JsonCustomField jsonCustomField = new JsonCustomField(customFieldFpo.getName(), value, cfType.getName());
            // Keyed by the cached definition's id, so an FBO found only by name is stored under
            // the correct id.
            customFieldMap.put(customFieldFpo.getId(), jsonCustomField);
        }

        return customFieldMap;
    }

    /**
     * Puts the custom field values of a REST body over a record's stored values and returns the
     * new map; fields the body does not name keep their stored values. See
     * {@link #mergeCustomFields(Map, List, List, RecordTypeConst)}; the fields of the record type
     * come from the custom field cache.
     */
    public static Map<Integer, JsonCustomField> mergeCustomFields(Map<Integer, JsonCustomField> customFieldMap,
                                                                  List<CustomFieldRest> customFieldRestList,
                                                                  RecordTypeConst recordType) throws FBRestException {
        // Uses every cached custom field; the four-argument version filters them to the record
        // type.
        return mergeCustomFields(customFieldMap, customFieldRestList, CacheListType.CUSTOM_FIELD.getList(), recordType);
    }

    /**
     * Puts the custom field values of a REST body over a record's stored values and returns the
     * new map; fields the body does not name keep their stored values. Each body entry names a
     * field of the record type by id, or by name when the id is 0 or less, and its value is
     * turned into the stored form of the field's type.
     *
     * @param customFieldFpoList the custom fields to look the body's fields up in; only those of
     *                           the record type count
     * @throws FBRestException 404 when the record type has no such field, 400 when a value does
     *                         not fit the field's type
     */
    public static Map<Integer, JsonCustomField> mergeCustomFields(Map<Integer, JsonCustomField> customFieldMap,
                                                                  List<CustomFieldRest> customFieldRestList,
                                                                  List<CustomFieldFpo> customFieldFpoList,
                                                                  RecordTypeConst recordType) throws FBRestException {
        // The stored map is copied so the caller's map is never modified; a null stored map starts
        // from empty and a null body returns that copy unchanged.
        Map<Integer, JsonCustomField> mergedMap = (customFieldMap == null) ? new HashMap<>() : new HashMap<>(customFieldMap);
        if (customFieldRestList == null) {
            return mergedMap;
        }

        for (CustomFieldRest customFieldRest : customFieldRestList) {
            // An unknown field throws 404 before any value is converted.
            CustomFieldFpo customFieldFpo = findCustomField(customFieldRest, customFieldFpoList, recordType);
            CustomFieldTypeConst cfType = CustomFieldTypeConst.getConstant(customFieldFpo.getCustomFieldTypeId());
            String value;
            try {
                value = IEUtil.getCustomFieldDataSanitized(customFieldFpo, customFieldFpo.getName(), customFieldRest.getValue(), cfType);
            } catch (FBException e) {
                // Conversion errors become a 400 that names the field.
                throw new FBRestException(HttpStatus.BAD_REQUEST, e.getMessage(), "Custom field: " + customFieldFpo.getName());
            }
            // Later entries for the same field overwrite earlier ones, e.g. stored {5: Color=Red}
            // with body [{id 0, name "color", value "Blue"}] matches field 5 by name and gives {5:
            // Color=Blue}.
            mergedMap.put(customFieldFpo.getId(), new JsonCustomField(customFieldFpo.getName(), value, cfType.getName()));
        }
        return mergedMap;
    }

    /**
     * Turns the custom field filters of a REST search into custom fields carrying the searched
     * value (info), as the search queries read them.
     *
     * @throws FBRestException 404 when the record type has no such field
     */
    public static List<CustomField> mapCustomFieldsRest(List<CustomFieldRest> customFieldRestList,
                                                        RecordTypeConst recordType) throws FBRestException {
        List<CustomField> customFieldList = new ArrayList<>();
        if (customFieldRestList == null) {
            return customFieldList;
        }

        List<CustomFieldFpo> customFieldFpoList = CacheListType.CUSTOM_FIELD.getList();
        for (CustomFieldRest customFieldRest : customFieldRestList) {
            // Unlike mergeCustomFields, the searched value is kept as sent, without type
            // conversion.
            CustomField customField = new CustomFieldImpl(findCustomField(customFieldRest, customFieldFpoList, recordType));
            customField.setInfo(customFieldRest.getValue());
            customFieldList.add(customField);
        }
        return customFieldList;
    }

    /**
     * The custom field of the record type that a REST entry names: by id, or by name (ignoring
     * case) when the id is 0 or less.
     */
    private static CustomFieldFpo findCustomField(CustomFieldRest customFieldRest, List<CustomFieldFpo> customFieldFpoList,
                                                  RecordTypeConst recordType) throws FBRestException {
        for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
            // Fields of other record types are skipped, so an id belonging to another type is
            // reported as not found.
            if (customFieldFpo.getTableId() != recordType.getId()) {
                continue;
            }
            // An id above 0 matches by id only, and the name is then ignored; otherwise the name
            // is compared ignoring case; the first match in list order wins.
            if (customFieldRest.getId() > 0 ? customFieldFpo.getId() == customFieldRest.getId()
                    : customFieldFpo.getName().equalsIgnoreCase(customFieldRest.getName())) {
                return customFieldFpo;
            }
        }
        // The 404 detail repeats whichever key was used for the lookup.
        throw new FBRestException(HttpStatus.NOT_FOUND, "Custom field not found.", customFieldRest.getId() > 0
                ? "Custom field ID: " + customFieldRest.getId() : "Custom field name: " + customFieldRest.getName());
    }

    public SearchResults<RecordTypeSearch> getCustomFieldSearchList(String name, String description, int typeId, int listId,
                                                                     Boolean activeFlag, Boolean requiredFlag, int start, int count) {
        List<RecordTypeSearch> searchList = new ArrayList<>();

        // The repository returns record types rather than fields, filtered by the field criteria
        // and paged by start and count.
        SearchResultsTransformer<RecordTypeConst> searchResults = getCustomFieldRepository().getSearchResults(
                name, description, typeId, listId, activeFlag, requiredFlag, start, count);

        for (RecordTypeConst recordTypeConst : searchResults.getResultList()) {
            searchList.add(new RecordTypeSearch(recordTypeConst));
        }
        // The count given to SearchResults is the number of entries in this page.
        return new SearchResults<>(searchList.size(), searchList);
    }

}
