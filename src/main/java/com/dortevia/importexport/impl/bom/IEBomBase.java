package com.dortevia.importexport.impl.bom;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.accounting.QbClassFpo;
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

/**
 * Base class for the Import and Export of Bills of Material.
 */
public abstract class IEBomBase extends IEBaseImpl {

    /**
     * Constructor
     * 
     * @param defaultFilename
     * @param exportDescription
     * @param importDescription
     * @param instructionFilename
     */
    public IEBomBase(String defaultFilename, String exportDescription,
            String importDescription, String instructionFilename) {
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    /**
     * Organize the list of BOMs and export them in an order that makes sense:
     * "Leaf" BOMs (Stage BOMs with no children) come first, and the remaining
     * BOMs come last (we don't want to sort the BOMItems, just sort the import
     * order). This method enables ImportExport to export BOMs with Stage BOMs
     * on them.
     * 
     * @param bomList
     *            The Fishbowl list of BOMs
     * @param listOfStageBomItemList
     *            The stage BOM items
     * @return The organized list
     */
    protected List<BomFpo> getExportOrder(List<BomFpo> bomList,
            List<BomItemFpo> listOfStageBomItemList) {

        /**
         * List of BOMs so we can return ordered list to export
         */
        List<BomFpo> exportInThisOrder = new ArrayList<BomFpo>();

        /**
         * The original list of BOM records, in a map so that it is more
         * efficient to remove objects from the list
         */
        HashMap<Integer, BomFpo> mapOfBOMRecords = new HashMap<Integer, BomFpo>();
        for (BomFpo bomFPO : bomList) {
            mapOfBOMRecords.put(bomFPO.getId(), bomFPO);
        }

        /**
         * The leaf BOM list is a list of tree leaves (or Stage BOMs with no
         * "children" BOMs) The idea is to export the "leaves" so that they will
         * be there when the root exists on import
         */

        List<BomFpo> leafs;

        // Leaf passes repeat until a pass removes no stage items. Each pass removes the stage
        // items it resolved, so the passes peel the stage tree from its deepest level upward. BOMs
        // still left in the map, including those in any cycle, are appended last in hash-map order.
        while (!listOfStageBomItemList.isEmpty()) {
            int remaining = listOfStageBomItemList.size();
            leafs = getLeafBom(mapOfBOMRecords, listOfStageBomItemList);
            exportInThisOrder.addAll(leafs);
            if (listOfStageBomItemList.size() == remaining) {
                break;
            }
        }
        exportInThisOrder.addAll(mapOfBOMRecords.values());

        return exportInThisOrder;
    }

    /**
     * Parses the list of BOM records to determine which are "leaves" of a tree
     * (or Stage BOMs with no "children" BOMs) In the case of a stage BOM list,
     * we can ignore any Stage BOM ID's that is referenced by any STAGE BOM ITEM
     * objects
     * 
     * @param mapOfBOMRecords
     * @param listOfStageBOMItems
     * @return
     */
    protected List<BomFpo> getLeafBom(HashMap<Integer, BomFpo> mapOfBOMRecords,
            List<BomItemFpo> listOfStageBOMItems) {

        List<BomFpo> listOfLeafs = new ArrayList<BomFpo>();
        List<BomItemFpo> toBeDeleted = new ArrayList<BomItemFpo>();
        for (BomItemFpo bomItemFpo : listOfStageBOMItems) {
            boolean isLeaf = true;
            // An item's stage BOM is a leaf when no remaining stage item belongs to that BOM,
            // meaning that BOM has no stage children of its own. For example, if A stages B and B
            // stages C, the first pass yields C, the next B, and A is added last.
            int potentialParentBOMID = bomItemFpo.getStageBomId();

            for (BomItemFpo bomItemFpo1 : listOfStageBOMItems) {
                if (bomItemFpo1.getBomId() == potentialParentBOMID) {
                    isLeaf = false;
                }
            }

            if (isLeaf) {
                BomFpo bomFPO = mapOfBOMRecords.get(potentialParentBOMID);
                if (bomFPO != null) {
                    listOfLeafs.add(bomFPO);
                    // remove any leaf BOMs from list
                    mapOfBOMRecords.remove(potentialParentBOMID);
                }
                // The item is dropped even when its stage BOM is not in the map, because it was
                // already emitted or filtered out. This ensures the loop ends.
                toBeDeleted.add(bomItemFpo);
            }
        }

        // This mutates the caller's list, which getExportOrder relies on to make progress between
        // passes.
        listOfStageBOMItems.removeAll(toBeDeleted);
        if (listOfLeafs.isEmpty()) {
            // If there are no leaf objects, we'll pretend like we found none
            return new ArrayList<BomFpo>();
        }

        return listOfLeafs;
    }

    /**
     * Filter a list of BOMS bases on IDs
     * 
     * @param ids
     * @param bomList
     * @return
     */
    protected List<BomFpo> getFilteredBomList(int[] ids, List<BomFpo> bomList) {
        List<BomFpo> newList = new ArrayList<BomFpo>();

        for (BomFpo bomFpo : bomList) {
            for (int i : ids) {
                // Output keeps the order of bomList, not of ids. A duplicated id adds the same BOM
                // twice.
                if (i == bomFpo.getId()) {
                    newList.add(bomFpo);
                }
            }
        }
        return newList;
    }

    /**
     * Get the BOM item
     * 
     * @param part
     * @param uom
     * @param qty
     * @param bomItemList
     * @return
     */
    protected BOMItem getItem(String part, String uom, Quantity qty,
            List<BOMItem> bomItemList) {
        BOMItem returnItem = null;
        for (BOMItem item : bomItemList) {
            // The first item matching part number, quantity and UOM code is taken. It is removed
            // from the list so that identical lines are matched one-to-one. When nothing matches,
            // remove(null) leaves the list unchanged.
            if (item.getPart() != null && part.equals(item.getPart().getNum())
                    && qty.equals(item.getQty()) && item.getUOM() != null
                    && uom.equals(item.getUOM().getCode())) {
                returnItem = item;
                break;
            }
        }
        bomItemList.remove(returnItem);
        return returnItem;
    }

    /**
     * Validate a BOM imported via the ImportExport
     * 
     * @param bom
     *            The BOM being imported
     * @throws FBException
     */
    protected void validateBom(BOM bom) throws FBException {

        for (BOMItem bomItem : bom.getItems()) {
            // Items with group ID 0 are ungrouped and are marked as their own default.
            // checkGroupDefault then requires each group to carry at least one default item.
            if (bomItem.getGroupID() == 0) {
                bomItem.setGroupDefault(true);
            }
        }

        for (BOMItemGroup group : bom.getItemGroups()) {
            checkGroupDefault(bom, group);
        }
    }

    /**
     * Ensure the group has a default item
     * 
     * @param bom
     * @param group
     * @throws FBException
     */
    protected void checkGroupDefault(BOM bom, BOMItemGroup group)
            throws FBException {
        for (BOMItem item : bom.getGroupItems(group.getID())) {
            if (item.isGroupDefault()) {
                // We found the default.
                return;
            }
        }
        throw new FBException("Group has no default item: " + group.getName());
    }

    /**
     * Properly sets the sorts on all the BOM items
     * 
     * @param bom
     *            The BOM being processed
     */
    protected void sortSorts(BOM bom) {
        List<BOMItem> itemList = bom.getItems();

        // build list of groups
        Map<Integer, ArrayList<BOMItem>> groups = new HashMap<>();
        // and ungrouped items
        ArrayList<BOMItem> unGrouped = new ArrayList<BOMItem>();

        for (BOMItem item : itemList) {
            // Negative group IDs mark grouped items. Every other value is treated as ungrouped.
            if (item.getGroupID() < 0) {
                List<BOMItem> groupItems = groups.computeIfAbsent(
                        item.getGroupID(), k -> new ArrayList<BOMItem>());
                groupItems.add(item);
            } else {
                unGrouped.add(item);
            }
        }

        for (ArrayList<BOMItem> groupList : groups.values()) {
            // sort each group based on its sort config
            groupList.sort(Comparator.comparingInt(BOMItem::getSortIDConfig));
            // setup sort order
            for (int index = 0; index < groupList.size(); index++) {
                groupList.get(index).setSortIDConfig(index + 1);
            }
        }
        // sort all the ungrouped items based on their config and assign a new
        // sort order
        unGrouped.sort(Comparator.comparingInt(BOMItem::getSortIDConfig));
        for (int index = 0; index < unGrouped.size(); index++) {
            // Ungrouped items are numbered after one slot per group. For example, with 2 groups
            // and 3 ungrouped items, the ungrouped items get 3, 4 and 5, while items within each
            // group are numbered 1 and up independently.
            unGrouped.get(index).setSortIDConfig(groups.size() + 1 + index);
        }
    }

    /**
     * Will set the quantity for all supported Item Types
     * 
     * @param bomItem
     * @param qty
     */
    protected void setItemQty(BOMItem bomItem, Quantity qty) {
        if (bomItem.getType() != BOMItemTypeConst.NOTE) {
            bomItem.setQty(qty);
        }
    }

    /**
     * Converts a String into a boolean. If the string is not a valid boolean
     * representation, an exception will be thrown.
     * 
     * @param string
     * @param columnName
     * @throws FBException
     */
    protected boolean valueOfBoolean(String string, String columnName)
            throws FBException {
        // An empty string is accepted and yields false. A null string throws a
        // NullPointerException from isEmpty.
        if (!"true".equalsIgnoreCase(string)
                && !"false".equalsIgnoreCase(string) && !string.isEmpty()) {
            throw new FBException("'" + string
                    + "' is not a valid value for field " + columnName + ".\n");
        }
        return Boolean.valueOf(string);
    }

    /**
     * Sets the UOM for Item.
     * 
     * @param objectManager
     * @param bomItem
     * @param uomCode
     * @throws FBException
     */
    protected void setItemUom(ObjectManager objectManager, BOMItem bomItem,
            String uomCode) throws FBException {

        if (bomItem.getType() == BOMItemTypeConst.NOTE) {
            return; // No UOM for Note, skip validation
        }

        try {
            UOM uom = objectManager.getUom(uomCode);
            // An inactive UOM is rejected. A UOM that differs from the part's UOM must be
            // convertible to it.
            if (!uom.isActive()) {
                throw new FBException("BOM Item "
                        + bomItem.getPart().getNum() + " UOM \"" + uomCode
                        + "\" is inactive.");
            }
            if (bomItem.getPart().getUomID() != uom.getUomId()) {
                UOMConversion conv = uom.getConversionTo(bomItem.getPart()
                        .getUomID());
                if (conv == null) {
                    throw new FBException(
                            "BOM Item UOM must have a conversion to the part UOM.");
                }
            }

            UOMQuantity uomQuantity = new UOMQuantityImpl(bomItem.getQty(), uom);
            // The quantity is checked against the UOM before the UOM is assigned, so a failure
            // leaves the item's UOM unchanged.
            UOMUtil.testQuantityWithUOM(uomQuantity);
            bomItem.setUOM(uom);
        } catch (FbiException e) {
            // Only UOM_NOT_FOUND is reformatted to include the code. Other failures pass through
            // their original message.
            if (e.getFbiMessage() != FbiMessage.UOM_NOT_FOUND) {
                throw new FBException(e.getMessage(), e);
            }
            throw new FBException(UtilFbiMessage.formatMessage(e.getFbiMessage(), uomCode), e);
        }

    }

    /**
     * Set the BOM class for the BOM being imported
     */
    protected void setBomClass(String className, BOM bom) throws FBException {
        if (Util.isEmpty(className)) {
            // A blank class name falls back to class ID 1.
            bom.setQBClassId(1);
        } else {
            QbClassFpo qbClassFpo = getQbClassRepository().findByName(
                    className);
            if (qbClassFpo == null) {
                throw new FBException("QuickBooks class '" + className
                        + "' cannot be found.");
            }
            bom.setQBClassId(qbClassFpo.getId());
        }
    }

    /**
     * Import the Auto Create Type
     * 
     * @param autoCreateTypeImport
     *            value read from import file
     * @param bom
     *            bom that is being created
     */
    protected void importAutoCreateType(String autoCreateTypeImport, BOM bom) {
        BOMAutoCreateTypeConst autoCreateType = BOMAutoCreateTypeConst
                .getConst(autoCreateTypeImport);

        // An unrecognised auto-create value falls back to the system default property instead of
        // raising an error.
        if (autoCreateType == null) {
            autoCreateType = BOMAutoCreateTypeConst
                    .getConst(SystemPropertyConst.BOM_DEFAULT_AUTO_CREATE_TYPE
                            .getInt());
        }

        bom.setAutoCreateType(autoCreateType);
    }
}
