package com.dortevia.importexport.impl.customfield;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.custom.CustomListFpo;
import com.dortevia.fbdata.custom.CustomListItemFpo;
import com.dortevia.fbdata.setup.CustomListItemSearch;
import com.dortevia.fbdata.setup.CustomListSearch;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Imports and exports custom field lists as one flat CSV: a "List" row followed by its "Item"
 * rows. Export writes rows in that order, and import reads them back the same way.
 */
@FishbowlImport(name="ImportCustomFieldLists")
@FishbowlExport(name="ExportCustomFieldLists")
public class IECustomFieldListImpl extends IEBaseImpl {

    public static final String COL_TYPE = "Type";
    public static final String COL_NAME = "Name";
    public static final String COL_DESCRIPTION = "Description";

    public final static String[] defaultHeader = {COL_TYPE, COL_NAME, COL_DESCRIPTION};

    private final static String defaultFilename = "CustomFieldLists.csv";
    private static final String exportDescription = "Export the Custom Field List definitions.";
    private static final String importDescription = "Import Custom Field List definitions.";
    private static final String instructionFilename = "/importexport/customfield/importCustomFieldLists.html";

    public IECustomFieldListImpl() {
        super(defaultFilename,exportDescription,importDescription,instructionFilename);
    }

    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        // Passes the injected proxy so each importRow call goes through the proxy and gets its own
        // new transaction; calling this instance directly would skip @FbNewTransactional.
        return doImportIterator(data, args, COL_TYPE, defaultHeader, self, null, commitEachLine);
    }

    @Autowired
    private IECustomFieldListImpl self;

    @Override
    @FbNewTransactional
    public void importRow(ListIterator<StringRowData> iterator, StringRowData row, Map args, StringRowData header, List<CustomFieldFpo> customFieldFpoList) throws FBException {

        String listName = row.getString(COL_NAME);
        // A blank list name skips the row quietly, before the type check, so blank lines never
        // raise "Expected 'List' type.".
        if (listName.trim().length() < 1) return;

        // this method is designed to be called once per CSV list entry and will keep
        // reading item rows until it runs out of rows or runs into another list.
        // The incoming row will be for the list.

        // check type
        if(!"List".equalsIgnoreCase(row.getString(COL_TYPE))){
            throw new FBException("Expected 'List' type.");
        }

        // Lists are matched by name, so a repeated import updates the description instead of
        // adding a duplicate list.
        CustomListFpo customList = getCustomListRepository().findByName(listName);
        if(customList==null){
            customList = new CustomListFpo();
            customList.setName(listName);
        }
        customList.setDescription(row.getString(COL_DESCRIPTION));
        // save the main custom list
        customList = getCustomListRepository().save(customList);

        // now we need item rows
        while(iterator.hasNext()) {
            // The caller's header is applied to each item row here because this loop reads rows
            // past the one the caller prepared.
            StringRowData itemRow = iterator.next();
            itemRow.setColumnNames(header);
            // Any row that is not typed "List" counts as an item, including "Item", blank or
            // misspelled types.
            if("List".equalsIgnoreCase(itemRow.getString(COL_TYPE))){
                // we have hit another list, so pass this item back to the caller and stop reading items
                iterator.previous();
                // Stepping back one row lets the caller's iterator hand this "List" row to the
                // next importRow call. Leaving the loop here still runs the cache refresh below,
                // so every list in the file is re-cached by this method.
                break;
            }
            String itemName = itemRow.getString(COL_NAME);
            if (itemName.trim().length() < 1) continue;
            // Items are matched by name within this list only, so the same item name may exist in
            // several lists.
            CustomListItemFpo customListItem = getCustomListItemRepository().findByNameListId(itemName, customList.getId());
            if(customListItem==null){
                customListItem = new CustomListItemFpo();
                customListItem.setName(itemName);
            }
            customListItem.setDescription(itemRow.getString(COL_DESCRIPTION));
            customListItem.setListId(customList.getId());
            // save the custom list item
            getCustomListItemRepository().save(customListItem);


        }

        // retrieve list + items for ServerCache
        CustomListSearch customListSearch = new CustomListSearch(getCustomListRepository().findById(customList.getId()));
        // The cache entry is rebuilt from the stored items, so items already saved for the list
        // but absent from the file are kept too.
        List<CustomListItemFpo> itemList = getCustomListItemRepository().findAllByListId(customList.getId());
        for (CustomListItemFpo listItemFpo : itemList) {
            CustomListItemSearch customListItemSearch = new CustomListItemSearch(listItemFpo);
            customListSearch.addItem(customListItemSearch);
        }

        // add new list to cache
        ServerCache.addCacheObject(CacheListType.CUSTOM_FIELD_LIST, customListSearch);
    }

    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {

        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);

        // Every list is exported, and each is followed directly by its items so the file can be
        // re-imported unchanged.
        List<CustomListFpo> list = getCustomListRepository().findAll();
        for (CustomListFpo customListFpo : list) {
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);
            row.set(COL_TYPE,"List");
            row.set(COL_NAME,customListFpo.getName());
            row.set(COL_DESCRIPTION,customListFpo.getDescription());
            exportedData.add(row);

            // now process list items
            List<CustomListItemFpo> itemList = getCustomListItemRepository().findAllByListId(customListFpo.getId());
            for (CustomListItemFpo customListItemFpo : itemList) {
                StringRowData listItemRow = new StringRowData(header.size());
                listItemRow.setColumnNames(header);
                listItemRow.set(COL_TYPE,"Item");
                listItemRow.set(COL_NAME,customListItemFpo.getName());
                listItemRow.set(COL_DESCRIPTION,customListItemFpo.getDescription());
                exportedData.add(listItemRow);
            }

        }

        return exportedData;
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(defaultHeader));
        return headerList;
    }



}
