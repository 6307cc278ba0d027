package com.dortevia.importexport.impl.manufacturing;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.BomItemFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMConversion;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.BOMItemGroup;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class IEBomBase extends IEBaseImpl {

    public IEBomBase(String defaultFilename, String exportDescription, String importDescription, String instructionFilename) {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }
    protected static List<Integer> getIds(Map args) {
        // A missing BOM id argument yields an empty list rather than an exception.
        int[] bomIds = Objects.nonNull(args.get(KeyConst.BOM_ID.getString())) ? (int[]) args.get(KeyConst.BOM_ID.getString()) : new int[0];
        return IntStream.of(bomIds).boxed().collect(Collectors.toList());
    }

    /**
     * Get the order that the BOMs need to be exported to not have
     * data errors. We need to get the Leafs(nonparents) from the
     * bomList and work our way up to the base parent. BOMs that
     * are never found as leafs are added at the end.
     */
    protected List<BomFpo> getExportOrder(List<BomFpo> bomList, List<BomItemFpo> listOfStageBomItemList) {
        List<BomFpo> exportInThisOrder = new ArrayList<>();
        HashMap<Integer, BomFpo> mapOfBOMRecords = new HashMap<>();
        for (BomFpo bomFPO : bomList) {
            mapOfBOMRecords.put(bomFPO.getId(), bomFPO);
        }
        List<BomFpo> leafs;
        // Each pass strips one layer of leaves from both the map and the stage item list, so the
        // loop ends once a pass removes no stage items; a cycle between stage BOMs yields no leaves
        // and those BOMs fall through to the remainder.
        while (!listOfStageBomItemList.isEmpty()) {
            int remaining = listOfStageBomItemList.size();
            leafs = getLeafBom(mapOfBOMRecords, listOfStageBomItemList);
            exportInThisOrder.addAll(leafs);
            if (listOfStageBomItemList.size() == remaining) {
                break;
            }
        }
        // BOMs never reached as a leaf, such as ones with no stage items, go last in the map's
        // iteration order.
        exportInThisOrder.addAll(mapOfBOMRecords.values());
        return exportInThisOrder;
    }

    /**
     * Removes the leaf BOM records from the mapOfBOMRecords and returns them.
     */
    protected List<BomFpo> getLeafBom(HashMap<Integer, BomFpo> mapOfBOMRecords, List<BomItemFpo> listOfStageBOMItems) {
        List<BomFpo> listOfLeafs = new ArrayList<>();
        List<BomItemFpo> toBeDeleted = new ArrayList<>();
        for (BomItemFpo bomItemFpo : listOfStageBOMItems) {
            boolean isLeaf = true;
            // A stage item's stage BOM counts as a leaf only when no remaining item belongs to it,
            // meaning it has no stage sub-BOMs still unexported.
            int potentialParentBOMID = bomItemFpo.getStageBomId();
            for (BomItemFpo bomItemFpo1 : listOfStageBOMItems) {
                if (bomItemFpo1.getBomId() == potentialParentBOMID) {
                    // we have found a child item of this
                    isLeaf = false;
                }
            }
            if (isLeaf) {
                BomFpo bomFPO = mapOfBOMRecords.get(potentialParentBOMID);
                if (bomFPO != null) {
                    listOfLeafs.add(bomFPO);
                    mapOfBOMRecords.remove(potentialParentBOMID);
                }
                // The item is removed even when its stage BOM is outside the export map, so the
                // next pass sees its parent as a possible leaf.
                toBeDeleted.add(bomItemFpo);
            }
        }
        listOfStageBOMItems.removeAll(toBeDeleted);
        if (listOfLeafs.isEmpty()) {
            return new ArrayList<>();
        }
        return listOfLeafs;
    }

    protected List<BomFpo> getFilteredBomList(int[] ids, List<BomFpo> bomList) {
        List<BomFpo> newList = new ArrayList<>();
        for (BomFpo bomFpo : bomList) {
            // Duplicate ids in the array add the same BOM more than once.
            for (int i : ids) {
                if (i == bomFpo.getId()) {
                    newList.add(bomFpo);
                }
            }
        }
        return newList;
    }

    protected BOMItem getItem(String partNum, String uom, Quantity qty, List<BOMItem> bomItemList) throws FBException {
        // Find an existing item with matching part, qty and uom
        if (Util.isEmpty(partNum)) {
            throw new FBException("Part field is required.");
        }
        BOMItem returnItem = null;
        for (BOMItem item : bomItemList) {
            PartSearchImpl partSearch = item.getPartSearch();
            if (partSearch != null && partNum.equals(partSearch.getNumber())) {
                // A match needs the same part number, equal quantity and same UOM code; an item
                // without a UOM never matches.
                if (qty.equals(item.getQty()) && !(item.getUOM() == null)) {
                    if (uom.equals(item.getUOM().getCode())) {
                        returnItem = item;
                        break;
                    }
                }
            }
        }
        // The matched item is taken out of the list so a second row with identical values cannot
        // reuse it; a null result leaves the list unchanged.
        bomItemList.remove(returnItem);
        return returnItem;
    }

    protected void validateBom(BOM bom) throws FBException {
        for (BOMItem bomItem : bom.getItems()) {
            // Ungrouped items are always marked as default before group defaults are checked.
            if (bomItem.getGroupID() == 0) {
                bomItem.setGroupDefault(true);
            }
        }
        for (BOMItemGroup group : bom.getItemGroups()) {
            //  Groups must have a default to ensure more than one item is not added to a
            //  WorkOrder through this group unwittingly.
            checkGroupDefault(bom, group);
        }
    }

    /**
     * Ensure the group has a default item
     */
    protected void checkGroupDefault(BOM bom, BOMItemGroup group) throws FBException {
        for (BOMItem item : bom.getGroupItems(group.getID())) {
            if (item.isGroupDefault()) {
                return;
            }
        }
        throw new FBException("Group has no default item: " + group.getName());
    }

    /**
     * Renumbers the sort ids: items within each group and finished goods are numbered
     * from 1, ungrouped items are numbered after the number of groups.
     */
    protected void sortSorts(BOM bom) {
        List<BOMItem> itemList = bom.getItems();

        Map<Integer, ArrayList<BOMItem>> groups = new HashMap<>();
        List<BOMItem> finished = new ArrayList<>();
        List<BOMItem> ungrouped = new ArrayList<>();

        //  group BOMItems according to the group ID and status being finished or not finished
        for (BOMItem item : itemList) {
            if (item.getGroupID() != 0) {
                groups.computeIfAbsent(item.getGroupID(), k -> new ArrayList<>()).add(item);
                continue;
            }
            if (item.isFinishedGood()) {
                finished.add(item);
                continue;
            }
            ungrouped.add(item);
        }

        for (ArrayList<BOMItem> groupList : groups.values()) {
            groupList.sort(Comparator.comparingInt(BOMItem::getSortIDConfig));
            for (int index = 0; index < groupList.size(); index++) {
                groupList.get(index).setSortIDConfig(index + 1);
            }
        }

        finished.sort(Comparator.comparingInt(BOMItem::getSortIDConfig));
        for (int index = 0; index < finished.size(); index++) {
            finished.get(index).setSortIDConfig(index + 1);
        }

        ungrouped.sort(Comparator.comparingInt(BOMItem::getSortIDConfig));
        for (int index = 0; index < ungrouped.size(); index++) {
            // Ungrouped items are numbered after the group slots: with 2 groups and 3 ungrouped
            // items they get 3, 4 and 5. Relative order inside each set is kept from the old sort
            // ids.
            ungrouped.get(index).setSortIDConfig(groups.size() + 1 + index);
        }
    }

    protected void setItemQty(BOMItem bomItem, Quantity qty) {
        if (bomItem.getType() != BOMItemTypeConst.NOTE) {
            bomItem.setQty(qty);
        }
    }

    protected boolean valueOfBoolean(String string, String columnName) throws FBException {
        // Only "true", "false" (any case) or an empty string are accepted; empty reads as false. A
        // null string throws a NullPointerException here.
        if (    !"true".equalsIgnoreCase(string) &&
                !"false".equalsIgnoreCase(string) &&
                !string.isEmpty()) {
            throw new FBException("'" + string + "' is not a valid value for field " + columnName + ".\n");
        }
        return Boolean.valueOf(string);
    }

    protected void setItemUom(ObjectManager objectManager, BOMItem bomItem, String uomCode) throws FBException {
        // Note items carry no UOM, so they are left untouched; setItemQty skips them for the same
        // reason.
        if (bomItem.getType() == BOMItemTypeConst.NOTE) {
            return;
        }
        try {
            UOM uom = objectManager.getUom(uomCode);
            if (!uom.isActive())
                throw new FBException("BOM Item " + bomItem.getPartSearch().getNumber() + " UOM \"" + uomCode + "\" is inactive.");

            int partUomId = bomItem.getPartSearch().getUOMId();
            // A UOM differing from the part's UOM is accepted only if it converts to the part UOM.
            if (partUomId != uom.getUomId()) {
                // check for an existing conversion
                UOMConversion conv = uom.getConversionTo(partUomId);
                if (conv == null)
                    throw new FBException("BOM Item UOM must have a conversion to the part UOM.");
            }

            //  check that the qty passed in to this object is compatible with the UOM.
            //  a Count UOM won't accept fractional quantities for example.
            UOMQuantity uomQuantity = new UOMQuantityImpl(bomItem.getQty(), uom);
            UOMUtil.testQuantityWithUOM(uomQuantity);
            bomItem.setUOM(uom);
        } catch (FbiException e) {
            // A missing UOM is reported with the UOM code in the message; other failures keep
            // their own message.
            if (e.getFbiMessage() != FbiMessage.UOM_NOT_FOUND)
                throw new FBException(e.getMessage(), e);
            else
                throw new FBException(UtilFbiMessage.formatMessage(e.getFbiMessage(), uomCode), e);
        }
    }

    protected void setBomClass(String className, BOM bom) throws FBException {
        if (Util.isEmpty(className)) {
            // An empty class name selects class id 1.
            bom.setQBClassId(1);
        } else {
            final QbClassFpo qbClassFpo = getQbClassRepository().findByName(className);
            if (qbClassFpo == null) {
                throw new FBException("QuickBooks class '" + className + "' cannot be found.");
            }
            bom.setQBClassId(qbClassFpo.getId());
        }
    }

    protected void importAutoCreateType(String autoCreateTypeImport, BOM bom) {
        BOMAutoCreateTypeConst autoCreateType = BOMAutoCreateTypeConst.getConst(autoCreateTypeImport);
        // An unrecognised auto-create value falls back to the system default property.
        if (autoCreateType == null) {
            autoCreateType = BOMAutoCreateTypeConst.getConst(
                SystemPropertyConst.BOM_DEFAULT_AUTO_CREATE_TYPE.getInt());
        }
        bom.setAutoCreateType(autoCreateType);
    }
}
