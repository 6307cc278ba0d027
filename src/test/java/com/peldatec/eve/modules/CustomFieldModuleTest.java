/*
 * Drives custom field definitions and custom lists through CustomFieldModule's methods via
 * TestClient. Fields of one record type keep consecutive sort orders: each save appends, moving
 * swaps neighbours and deleting closes the gap, so the tests compare sort orders read back after
 * each step. Fields on the BOM instruction item type keep a same-named twin on the work-order
 * instruction type. Lists are saved with their items, cannot be deleted while a field chooses from
 * them, and the cached copies under "FBD_WholeList" must follow both fields and lists.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.util.CustomList;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.RecordTypeSearch;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.custom.CustomListFpo;
import com.dortevia.fbdata.custom.CustomListItemFpo;
import com.dortevia.fbdata.setup.CustomListSearch;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Custom field definitions of a record type (saved, ordered, searched, deleted) and the custom
 * lists their drop-down fields choose from.
 */
class CustomFieldModuleTest {

    /**
     * Base-36 nanosecond suffix keeping this instance's field and list names apart from earlier
     * runs.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void fieldsAreSavedReorderedAndDeleted() throws Exception {
        // All three fields go on SHIP; each save appends, so the sort orders run consecutively,
        // e.g. 4, 5, 6.
        RecordTypeConst table = RecordTypeConst.SHIP;
        CustomFieldFpo bay = save(field(table, "Bay " + unique, CustomFieldTypeConst.TEXT, 0));
        CustomFieldFpo fragile = save(field(table, "Fragile " + unique, CustomFieldTypeConst.CHECKBOX, 0));
        // The list field points at list 1, whose name is read back below through the field.
        CustomFieldFpo issue = save(field(table, "Issue " + unique, CustomFieldTypeConst.LIST, 1));
        assertEquals(bay.getSortOrder() + 1, fragile.getSortOrder());
        assertEquals(fragile.getSortOrder() + 1, issue.getSortOrder());

        // moving the last one up swaps it with the one before
        EVEvent reply = TestClient.call(MethodConst.ADJUST_SORTORDER_CUSTOM_FIELD, request -> {
            request.addObject(CustomFieldModule.KEY_RECORD, issue);
            // Amount -1 moves the field one place up; the reply holds the table's definitions, and
            // with bay 4, fragile 5, issue 6 issue becomes 5 and fragile 6.
            request.add(CustomFieldModule.KEY_ADJUST_AMOUNT, -1);
        });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        List<CustomFieldFpo> fields = (List<CustomFieldFpo>) reply.getObject(CustomFieldModule.KEY_CUSTOM_FIELD_DEFS);
        assertEquals(fragile.getSortOrder(), sortOrder(fields, issue.getId()));
        assertEquals(issue.getSortOrder(), sortOrder(fields, fragile.getId()));

        CustomFieldFpo byName = TestClient.call(MethodConst.GET_CUSTOM_FIELD, request -> {
            request.add(CustomFieldModule.KEY_CUSTOM_FIELD_NAME, "Issue " + unique);
            request.add(CustomFieldModule.KEY_TABLE_ID, table.getId());
        }).getObject(CustomFieldModule.KEY_CUSTOM_FIELD_DEFS, CustomFieldFpo.class);
        // The list id saved with the field is returned by the lookup by name and table id.
        assertEquals(1, byName.getListId());

        List<CustomField> values = TestClient.call(MethodConst.GET_CUSTOM_FIELDS, request -> {
            // This method takes the RecordTypeConst itself under TABLE_ID, while the DTO call
            // below takes the int id under KEY_TABLE_ID.
            request.addObject(KeyConst.TABLE_ID, table);
            request.add(CustomFieldModule.KEY_ACTIVE_ONLY_FLAG, true);
        }).getList(KeyConst.CUSTOM_FIELDS, CustomField.class);
        CustomField listField = values.stream().filter(f -> f.getID() == issue.getId()).findFirst().orElseThrow();
        assertEquals("RMA Issue", listField.getCustomList().getName(), "the list comes from the cache filled at start");
        assertEquals(CustomFieldTypeConst.LIST, listField.getType(), "the type goes with its id");

        // Searching by the unique name fragment returns the record types that have a matching
        // field, which here is only SHIP.
        List<RecordTypeSearch> types = TestClient.call(MethodConst.GET_CUSTOMFIELD_SEARCH_LIST, request -> {
            request.add(KeyConst.NAME, unique);
            request.add(KeyConst.DESCRIPTION, "");
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 10);
        }).getList(KeyConst.SEARCH_RESULTS, RecordTypeSearch.class);
        assertEquals(List.of(table), types.stream().map(RecordTypeSearch::getRecordType).toList());

        // deleting the first closes the gap it leaves
        delete(bay);
        fields = (List<CustomFieldFpo>) TestClient.call(MethodConst.GET_CUSTOM_FIELDS_DTO, request -> request.add(CustomFieldModule.KEY_TABLE_ID, table.getId()))
                .getObject(CustomFieldModule.KEY_CUSTOM_FIELD_DEFS);
        assertFalse(fields.stream().anyMatch(f -> f.getId() == bay.getId()));
        // Issue takes the deleted field's sort order: after the swap issue is 5 and fragile 6, and
        // deleting bay at 4 moves them to 4 and 5.
        assertEquals(bay.getSortOrder(), sortOrder(fields, issue.getId()));
        // The cached whole list must drop the deleted field and keep the others.
        List<CustomFieldFpo> cached = (List<CustomFieldFpo>) TestClient.call(MethodConst.LIST_CUSTOM_FIELDS, request -> { }).getZip("FBD_WholeList");
        assertFalse(cached.stream().anyMatch(f -> f.getId() == bay.getId()));
        assertTrue(cached.stream().anyMatch(f -> f.getId() == issue.getId()));
        // the last one first, each as now stored, so no other field of the table moves
        for (CustomFieldFpo field : List.of(stored(fields, fragile.getId()), stored(fields, issue.getId()))) {
            delete(field);
        }
    }

    @Test
    void duplicateNameOrUnknownNameIsAnError() throws Exception {
        // A second field with the same name on the same type is refused even with a different
        // field type.
        CustomFieldFpo dock = save(field(RecordTypeConst.SHIP, "Dock " + unique, CustomFieldTypeConst.TEXT, 0));
        assertTrue(TestClient.call(MethodConst.UPDATE_CUSTOM_FIELD, request -> request.addObject(CustomFieldModule.KEY_RECORD,
                field(RecordTypeConst.SHIP, "Dock " + unique, CustomFieldTypeConst.DATE, 0))).isMessageException());
        delete(dock);
        // Looking up a name that does not exist on the type is an error, not an empty reply.
        assertTrue(TestClient.call(MethodConst.GET_CUSTOM_FIELD, request -> {
            request.add(CustomFieldModule.KEY_CUSTOM_FIELD_NAME, "No such " + unique);
            request.add(CustomFieldModule.KEY_TABLE_ID, RecordTypeConst.SHIP.getId());
        }).isMessageException());
    }

    @Test
    void bomInstructionFieldKeepsAWorkOrderInstructionTwin() throws Exception {
        // Saving a field on the BOM instruction item type also creates a field of the same name on
        // the work-order instruction type.
        CustomFieldFpo step = save(field(RecordTypeConst.BOM_INSTRUCTION_ITEM, "Torque " + unique, CustomFieldTypeConst.QUANTITY, 0));
        CustomFieldFpo twin = twin("Torque " + unique);
        assertNotNull(twin);
        step.setDescription("Newton metres");
        // Saving the changed description again must carry it to the twin.
        save(step);
        assertEquals("Newton metres", twin("Torque " + unique).getDescription());
        assertFalse(TestClient.call(MethodConst.DELETE_CUSTOM_FIELD, request -> request.addObject(CustomFieldModule.KEY_RECORD, step)).isMessageException());
        // After the BOM field is deleted, its twin can no longer be found by name.
        assertTrue(TestClient.call(MethodConst.GET_CUSTOM_FIELD, request -> {
            request.add(CustomFieldModule.KEY_CUSTOM_FIELD_NAME, "Torque " + unique);
            request.add(CustomFieldModule.KEY_TABLE_ID, RecordTypeConst.WO_INSTRUCTION.getId());
        }).isMessageException());
    }

    @Test
    @SuppressWarnings("unchecked")
    void customListIsSavedWithItemsAndDeleted() throws Exception {
        CustomListFpo listFpo = new CustomListFpo();
        listFpo.setName("Colours " + unique);
        listFpo.setDescription("Paint colours");
        // Both items carry id -1 from item(), so the save inserts them and returns the list with
        // its new id.
        CustomList list = new CustomList(listFpo, new ArrayList<>(List.of(item("Red"), item("Blue"))));
        EVEvent reply = TestClient.call(MethodConst.SAVE_CUSTOM_FIELD_LIST, request -> request.addObject(CustomFieldModule.KEY_CUSTOM_LIST, list));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        CustomList saved = reply.getObject(CustomFieldModule.KEY_CUSTOM_LIST, CustomList.class);
        int listId = saved.getId();
        assertTrue(listId > 0);

        // one item dropped, one added
        saved.getCustomListItems().removeIf(i -> i.getName().equals("Red"));
        saved.getCustomListItems().add(item("Green"));
        assertFalse(TestClient.call(MethodConst.SAVE_CUSTOM_FIELD_LIST, request -> request.addObject(CustomFieldModule.KEY_CUSTOM_LIST, saved)).isMessageException());

        CustomList byName = TestClient.call(MethodConst.GET_CUSTOM_FIELD_LIST, request -> request.add(CustomFieldModule.KEY_CUSTOM_LIST_NAME, "Colours " + unique))
                .getObject(CustomFieldModule.KEY_CUSTOM_LIST, CustomList.class);
        // Names are sorted before comparing, so item order in the reply is not checked.
        assertEquals(List.of("Blue", "Green"), byName.getCustomListItems().stream().map(CustomListItemFpo::getName).sorted().toList());
        List<CustomList> all = (List<CustomList>) TestClient.call(MethodConst.GET_CUSTOM_FIELD_LISTS, request -> { }).getObject(CustomFieldModule.KEY_CUSTOM_LISTS);
        assertTrue(all.stream().anyMatch(l -> l.getId() == listId));
        List<CustomListSearch> cached = (List<CustomListSearch>) TestClient.call(MethodConst.LIST_CUSTOM_FIELD_LIST, request -> { }).getZip("FBD_WholeList");
        // The cached entry for the list must hold the two current items.
        assertEquals(2, cached.stream().filter(l -> l.getId() == listId).findFirst().orElseThrow().getItemList().size());

        // a list a field chooses from is kept
        CustomFieldFpo field = save(field(RecordTypeConst.SHIP, "Colour " + unique, CustomFieldTypeConst.LIST, listId));
        // Deleting a list a field chooses from is refused; after the field is deleted the same
        // call succeeds and the cache drops the list.
        assertTrue(TestClient.call(MethodConst.DELETE_CUSTOM_FIELD_LIST, request -> request.add(CustomFieldModule.KEY_CUSTOM_LIST_ID, listId)).isMessageException());
        delete(field);
        assertFalse(TestClient.call(MethodConst.DELETE_CUSTOM_FIELD_LIST, request -> request.add(CustomFieldModule.KEY_CUSTOM_LIST_ID, listId)).isMessageException());
        cached = (List<CustomListSearch>) TestClient.call(MethodConst.LIST_CUSTOM_FIELD_LIST, request -> { }).getZip("FBD_WholeList");
        assertFalse(cached.stream().anyMatch(l -> l.getId() == listId));
    }

    @Test
    void newListItemWithoutAnIdIsSaved() throws Exception {
        CustomListFpo listFpo = new CustomListFpo();
        listFpo.setName("Sizes " + unique);
        listFpo.setDescription("Box sizes");
        CustomListItemFpo small = new CustomListItemFpo();
        small.setName("Small");
        small.setDescription("");
        CustomList list = new CustomList(listFpo, new ArrayList<>(List.of(small)));
        EVEvent reply = TestClient.call(MethodConst.SAVE_CUSTOM_FIELD_LIST, request -> request.addObject(CustomFieldModule.KEY_CUSTOM_LIST, list));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        assertEquals(List.of("Small"), reply.getObject(CustomFieldModule.KEY_CUSTOM_LIST, CustomList.class)
                .getCustomListItems().stream().map(CustomListItemFpo::getName).toList());
    }

    @Test
    void rmaListsAreNotDeleted() throws Exception {
        // Deleting list 1 must be refused, and so must deleting list 987654.
        assertTrue(TestClient.call(MethodConst.DELETE_CUSTOM_FIELD_LIST, request -> request.add(CustomFieldModule.KEY_CUSTOM_LIST_ID, 1)).isMessageException());
        assertTrue(TestClient.call(MethodConst.DELETE_CUSTOM_FIELD_LIST, request -> request.add(CustomFieldModule.KEY_CUSTOM_LIST_ID, 987654)).isMessageException());
    }

    /**
     * Looks up the work-order instruction field of the given name and fails the test if the server
     * reports an error.
     */
    private CustomFieldFpo twin(String name) throws Exception {
        EVEvent reply = TestClient.call(MethodConst.GET_CUSTOM_FIELD, request -> {
            request.add(CustomFieldModule.KEY_CUSTOM_FIELD_NAME, name);
            request.add(CustomFieldModule.KEY_TABLE_ID, RecordTypeConst.WO_INSTRUCTION.getId());
        });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getObject(CustomFieldModule.KEY_CUSTOM_FIELD_DEFS, CustomFieldFpo.class);
    }

    private static void delete(CustomFieldFpo field) throws Exception {
        // Fails the test with no message if the delete is refused.
        assertFalse(TestClient.call(MethodConst.DELETE_CUSTOM_FIELD, request -> request.addObject(CustomFieldModule.KEY_RECORD, field)).isMessageException());
    }

    /**
     * The field goes in under KEY_RECORD but the saved one, with its id and sort order, comes back
     * under KeyConst.CUSTOM_FIELD.
     */
    private CustomFieldFpo save(CustomFieldFpo field) throws Exception {
        EVEvent reply = TestClient.call(MethodConst.UPDATE_CUSTOM_FIELD, request -> request.addObject(CustomFieldModule.KEY_RECORD, field));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getObject(KeyConst.CUSTOM_FIELD, CustomFieldFpo.class);
    }

    private static int sortOrder(List<CustomFieldFpo> fields, int id) {
        return stored(fields, id).getSortOrder();
    }

    private static CustomFieldFpo stored(List<CustomFieldFpo> fields, int id) {
        // orElseThrow fails the test with NoSuchElementException when no field has the id.
        return fields.stream().filter(f -> f.getId() == id).findFirst().orElseThrow();
    }

    /**
     * Description repeats the name; callers pass list id 0 for the types that are not lists.
     */
    private static CustomFieldFpo field(RecordTypeConst table, String name, CustomFieldTypeConst type, int listId) {
        CustomFieldFpo field = new CustomFieldFpo();
        field.setTableId(table.getId());
        field.setName(name);
        field.setDescription(name);
        field.setCustomFieldTypeId(type.getId());
        field.setListId(listId);
        return field;
    }

    private static CustomListItemFpo item(String name) {
        CustomListItemFpo item = new CustomListItemFpo();
        item.setId(-1); // a new item, as the save tells them apart from stored ones (id 1 and up)
        item.setName(name);
        item.setDescription("");
        return item;
    }
}
