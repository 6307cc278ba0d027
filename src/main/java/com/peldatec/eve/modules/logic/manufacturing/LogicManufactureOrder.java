/*
 * Manages manufacture orders and their item trees: searching, saving, status roll-up, deleting and
 * unlinking from sales orders, plus lead time, allocation and reorder-quantity figures. saveMo is
 * the main write path. It writes the order header, then hands the client's item list to
 * saveMoItems, which matches items to stored rows, remaps client-side ids (new ones are negative)
 * to stored ids, keeps sales-order links and deletes stored items no longer sent. The order status
 * is then recomputed from its bill-of-materials items. Item deletion cascades to attached work
 * orders, work order items and sales-order links, and can remove orders left empty, while the
 * static helpers rescale quantities and schedule dates through the item tree in memory.
 */
package com.peldatec.eve.modules.logic.manufacturing;

import com.peldatec.common.CacheListType;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.AuditRecord;
import com.dortevia.fbdata.manufacture.AutoMOTable;
import com.dortevia.fbdata.manufacture.AutoMOTableImpl;
import com.dortevia.fbdata.manufacture.MOSearch;
import com.dortevia.fbdata.manufacture.MOSearchImpl;
import com.dortevia.fbdata.manufacturing.ManufactureOrderFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderItemFpo;
import com.dortevia.fbdata.misc.SoItemToMoItemFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.manufacturing.MOSearchTransformer;
import com.dortevia.fbdata.transformers.manufacturing.WoItemQtyOnOrderTransformer;
import com.dortevia.fbdata.transformers.part.AutoMoPartTransformer;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOMConversion;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.WO;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.peldatec.common.exceptions.FBRestException;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbo.UOM;
import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.manufactureOrder.ManufactureOrderConfigurationItemRest;
import org.springframework.http.HttpStatus;

/**
 * Spring service; its repositories come from ImplController accessors such as
 * getManufactureOrderRepository, and the other logic services it calls are injected into the
 * fields below.
 */
@Service
public class LogicManufactureOrder extends ImplController {

    /**
     * Injected by Spring; logicLocationGroup supplies the current user's location group ids that
     * limit searches and availability checks.
     */
    @Autowired
    private LogicLocationGroup logicLocationGroup;
    @Autowired
    private LogicMemo logicMemo;
    @Autowired
    private LogicWorkOrder logicWorkOrder;
    @Autowired
    private LogicSalesOrder logicSalesOrder;
    @Autowired
    private LogicPurchaseOrder logicPurchaseOrder;
    @Autowired
    private LogicPart logicPart;
    @Autowired
    private LogicInventory logicInventory;
    @Autowired
    private LogicPick logicPick;
    @Autowired
    private LogicSysProperties logicSysProperties;
    @Autowired
    private CostManager costManager;
    @Autowired
    private ObjectManager objectManager;

    /**
     * Replaces the injected location group service, which getMoSearchList and isShort read the
     * user's location groups through.
     */
    public void setLogicLocationGroup(LogicLocationGroup logicLocationGroup) {
        this.logicLocationGroup = logicLocationGroup;
    }

    /**
     * Replaces the injected inventory service that isShort and getAutoMoList use for availability
     * figures.
     */
    public void setLogicInventory(LogicInventory logicInventory) {
        this.logicInventory = logicInventory;
    }


    /**
     * Pages through matching orders, limited to the current user's location groups, and copies
     * each row into an MOSearch. The BOM columns depend on how many BOMs the row counted: none
     * shows Custom BOM, more than one shows Multiple BOMs, and exactly one shows the max BOM
     * number and description, which with a single BOM are that BOM's own.
     */
    @FbReadOnlyTransactional
    public SearchResults<MOSearch> getMoSearchList(int startRecord, int recordCount, int moId, String moNum, String moStatus, String user,
                                                   String moLocGroup, String bomNum, String woCategory, Date dateIssuedStart, Date dateIssuedEnd,
                                                   Date dateScheduledStart, Date dateScheduledEnd, Date dateFinishedStart, Date dateFinishedEnd,
                                                   String containingPartNum, String containingPartDesc, String containPartItemType, List<CustomField> customFields, String soNum) {
        Integer[] locationGroupIds = logicLocationGroup.getUserLocationGroups();
        SearchResultsTransformer<MOSearchTransformer> searchResults = getManufactureOrderRepository().getMOSearch(
                moId, moNum, moStatus, user, moLocGroup, bomNum,woCategory, dateIssuedStart, dateIssuedEnd, dateScheduledStart, dateScheduledEnd, dateFinishedStart, dateFinishedEnd,
                containingPartNum, containingPartDesc, containPartItemType, customFields, soNum, locationGroupIds, startRecord, recordCount);

        List<MOSearch> list = new ArrayList<>();

        for(MOSearchTransformer moSearch : searchResults.getResultList()){
            MOSearch mo = new MOSearchImpl();
            mo.setDateIssued(moSearch.getMoDateIssued());
            mo.setDateScheduled(moSearch.getMoDateScheduled());
            mo.setId(moSearch.getMoId());
            mo.setLocGroup(moSearch.getLocationGroupName());
            mo.setNum(moSearch.getMoNum());
            mo.setStatus(moSearch.getMoStatusName());
            mo.setStatusID(moSearch.getMoStatusId());
            mo.setSONumber(moSearch.getSoNum());
            long bomCount = moSearch.getCountBomId();

            if(bomCount < 1){
                mo.setBomNum("Custom BOM");
                mo.setBomDesc("Custom BOM");
            } else if(bomCount > 1){
                mo.setBomNum("Multiple BOMs");
                mo.setBomDesc("Multiple BOMs");
            } else {
                mo.setBomNum(moSearch.getMaxBomNum());
                mo.setBomDesc(moSearch.getMaxBomDescription());
            }
            list.add(mo);
        }
        // The total count is the query's, so it can exceed the number of rows on this page.
        return new SearchResults<>(searchResults.getCount(),list);
    }

    /**
     * If findById returns null for an unknown id, the overload below returns without doing
     * anything.
     */
    @FbTransactional
    public void deleteMo(int moId)
            throws FBException {
        ManufactureOrderFpo mo = getManufactureOrderRepository().findById(moId);
        deleteMo(mo, true);
    }

    /**
     * Deletes an order that is still Entered, together with its memos. With deleteItems true the
     * items go through deleteMoItems with clearOrders false, so it does not loop back into
     * deleting orders. With false the items keep their rows but are detached from the order.
     */
    @FbTransactional
    public void deleteMo(ManufactureOrderFpo mo, boolean deleteItems)
            throws FBException {
        if (mo == null) {
            return;
        }

        // Relies on status ids being ordered: any status id above Entered blocks deletion.
        if (mo.getStatusId() > MOStatusConst.ENTERED.getId()) {
            throw new FBException("The Manufacture Order status must be Entered in order to be Deleted.");
        }

        logicMemo.deleteMemos(RecordTypeConst.MO, mo.getId());

        List<ManufactureOrderItemFpo> moItems = getManufactureOrderItemRepository().findAllByMOId(mo.getId());
        if (deleteItems) {
            deleteMoItems(moItems, false);
        } else {
            if (moItems != null) {
                for (ManufactureOrderItemFpo moItem : moItems) {
                    // Order id 0 marks a detached item; saveMoItems looks only for ids above 0
                    // when finding a real order, and deleteEmptyOrders skips 0.
                    moItem.setMoId(0);
                    getManufactureOrderItemRepository().save(moItem);
                }
            }
        }
        // The header is removed last, after everything pointing at it, and a module change event
        // is fired for it.
        deleteAndFireEvent(mo);
    }

    /**
     * Deletes each item with its attached work orders, work order items and sales-order links,
     * then, if clearOrders is set, deletes any affected order left with no items. The list is
     * sorted in place, so the caller's list ends up in the new order.
     */
    @FbTransactional
    public void deleteMoItems(List<ManufactureOrderItemFpo> moItemList, boolean clearOrders) throws FBException {
        if (moItemList.isEmpty()) {
            return;
        }
        // The TreeSet keeps each affected order id once, in ascending order, for
        // deleteEmptyOrders.
        Set<Integer> moIdSet = new TreeSet<>();

        // sort the list so children are deleted before parents
        moItemList.sort((o1, o2) -> {

            // Trace: two top-level items sort by ascending id, a top-level item sorts after any
            // child, and two children sort by descending absolute parent id, so items under parent
            // 9 come before items under parent 4.
            if (o1.getParentId() == 0 && o2.getParentId() == 0) {
                return Integer.compare(o1.getId(), o2.getId());
            }
            if (o1.getParentId() == 0) { // o2.parent != 0, so o1 >= o2
                return 1;
            }
            if (o2.getParentId() == 0) { // o1.parent != 0, so o2 >= o1
                return -1;
            }
            // neither parent == 0, so parents stay in relation to each other
            return Integer.compare(Math.abs(o2.getParentId()), Math.abs(o1.getParentId()));
        });

        for (ManufactureOrderItemFpo moItemFpo : moItemList) {

            // Work orders built for this item go first, then work order items that reference it,
            // then its sales-order links, and the item row last.
            List<WorkOrderFpo> attachedWoList = getWorkOrderRepository().findAllByMoItemId(moItemFpo.getId());
            logicWorkOrder.deleteWoList(attachedWoList);

            List<WorkOrderItemFpo> attachedWoItemList = getWoItemRepository().findAllByMOItem(moItemFpo.getId());
            logicWorkOrder.deleteWoItems(attachedWoItemList);

            getSoItemToMoItemRepository().deleteAllByMoItemId(moItemFpo.getId());

            moIdSet.add(moItemFpo.getMoId());
            getManufactureOrderItemRepository().delete(moItemFpo.getId());
        }

        if (clearOrders) {
            // Runs only after every item is gone, because deleteEmptyOrders deletes an order only
            // when findAllByMOId finds nothing left for it.
            deleteEmptyOrders(moIdSet);
        }
    }

    /**
     * for the given id's -- return a map of those parent id's to any FG ids related to them
     */
    @FbReadOnlyTransactional
    public Map<Integer, Integer> getLinkedRepairItems(List<Integer> parentIdList) {
        // Each row holds the parent id at index 0 and the linked id at index 1; if a parent
        // appears in more than one row, the last row read wins.
        Map<Integer, Integer> parentIdMap = new HashMap<>();
        for (Object[] ids : getManufactureOrderItemRepository().getRepairFgParentId(parentIdList)) {
            parentIdMap.put((Integer) ids[0], (Integer) ids[1]);
        }
        return parentIdMap;
    }

    /**
     * Removes every link from the sales order item to manufacture order items, deletes those
     * manufacture order items and any order they leave empty, then resaves the sales order to fire
     * its change event.
     */
    @FbTransactional
    public void unlinkSoItems(int soItemId) throws FBException {

        List<SoItemToMoItemFpo> soItemToMoItemList = getSoItemToMoItemRepository().findAllBySoItemId(soItemId);
        List<ManufactureOrderItemFpo> moItemFpoList = new ArrayList<>();
        // The linked items are collected before the links are deleted, because here the links are
        // the only path from the sales order item to them.
        for (SoItemToMoItemFpo link : soItemToMoItemList) {
            moItemFpoList.add(getManufactureOrderItemRepository().findById(link.getMoItemId()));
        }
        unlinkSoItems(soItemToMoItemList);
        deleteMoItems(moItemFpoList, true);

        // The sales order is found through its item; if the item is missing, no resave happens.
        SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(soItemId);
        if (salesOrderItemFpo != null) {
            SalesOrderFpo soFpo = getSoRepository().findById(salesOrderItemFpo.getSoId());
            logicSalesOrder.saveAndFireEvent(soFpo);
        }
    }

    /**
     * Fallback chain for a location group: the default Manufacturing-type location, returned
     * whether or not it is active, else the first active Manufacturing-type location, else the
     * first active location of any type in the group, else 0 when the group has none active.
     */
    @FbReadOnlyTransactional
    public int getDefaultManufacturingLocationId(int locGroupId) {
        LocationFpo defaultManufacturingLocationFpo = getLocationRepository().findDefaultLocationByType(LocationTypeConst.MANUFACTURING.getId(), locGroupId);
        if (defaultManufacturingLocationFpo != null) {
            return defaultManufacturingLocationFpo.getId();
        } else {
            List<LocationFpo> manufacturingLocationList = new ArrayList<>(getLocationRepository().findAllByType(LocationTypeConst.MANUFACTURING.getId(), locGroupId));
            for (LocationFpo locationFpo : manufacturingLocationList) {
                if (locationFpo.isActiveFlag()) {
                    return locationFpo.getId();
                }
            }

            List<LocationFpo> allLocationList = new ArrayList<>(getLocationRepository().findAllByGroupId(locGroupId));
            for (LocationFpo locationFpo : allLocationList) {
                if (locationFpo.isActiveFlag()) {
                    return locationFpo.getId();
                }
            }
        }
        return 0;
    }

    /**
     * A positive soItemId unlinks only that sales order item's links, otherwise every link of the
     * order is removed. The order's sales order id is cleared only once no links remain for it, so
     * unlinking one line of several keeps the order attached.
     */
    @FbTransactional
    public void unlinkSo(int moId, int soItemId) {

        List<SoItemToMoItemFpo> soItemToMoItemList;
        if (soItemId > 0) {
            soItemToMoItemList = getSoItemToMoItemRepository().findAllBySoItemId(soItemId);
        } else {
            soItemToMoItemList = getSoItemToMoItemRepository().findAllByMoId(moId);
        }

        Set<Integer> soIdList = unlinkSoItems(soItemToMoItemList);

        // Precondition: moId names a stored order, as the result is used without a null check.
        ManufactureOrderFpo mo = getManufactureOrderRepository().findById(moId);

        if (getSoItemToMoItemRepository().findAllByMoId(moId).isEmpty()) {
            mo.setSoId(0);
        }

        saveAndFireEvent(mo);

        // Only the sales orders collected from pick items of the unlinked lines are resaved to
        // fire their change events.
        for (Integer soId : soIdList) {
            SalesOrderFpo so = getSoRepository().findById(soId);
            logicSalesOrder.saveAndFireEvent(so);
        }
    }

    /**
     * Lead time in days for an item list whose first element is the top-level item. Child lead
     * times are in minutes; the top BOM's estimated duration is added and the sum is rounded up to
     * whole days. With MINUTES_IN_A_DAY at 1440, a 2880-minute subtree plus a 60-minute duration
     * gives 2940 / 1440 = 2.04, reported as 3.
     */
    @FbReadOnlyTransactional
    public int getLeadTime(List<MOItem> moItemList) {
        MOItem parentMOItem = moItemList.get(0);
        int leadTime = getLeadTime(parentMOItem.getID(), moItemList);
        if (parentMOItem.getBom() != null) {
            leadTime += parentMOItem.getBom().getEstimatedDuration();
        }
        Double math = Math.ceil((double) leadTime / DateUtil.MINUTES_IN_A_DAY);
        return math.intValue();
    }

    /**
     * The first of the BOM's default pick locations that belongs to the location group wins; with
     * no BOM or no such location it falls back to getDefaultManufacturingLocationId, which can
     * return 0.
     */
    @FbReadOnlyTransactional
    public int getDefaultPickLocation(BOM bom, int locationGroupId){
        if (bom != null) {
            for (Location location : bom.getDefaultPickLocations()) {
                if (location.getLocationGroupID() == locationGroupId) {
                    return location.getLocationID();
                }
            }
        }
        return getDefaultManufacturingLocationId(locationGroupId);
    }

    /**
     * Sums the target quantity of matching work order items. Each quantity is first converted from
     * the work order item's UOM into the part's UOM so the figures add up in one unit; items
     * already in the part's UOM are added as they are.
     */
    @FbReadOnlyTransactional
    public Quantity getQtyAllocated(int partId, Integer[] classIds, Integer[] locationGroupIds, Date beginDate, Date endDate) {

        Quantity qty = Quantity.ZERO;

        List<WoItemQtyOnOrderTransformer> qtyInformation = getWoItemRepository().getQtyAllocated(partId, classIds, locationGroupIds, beginDate, endDate);
        for (WoItemQtyOnOrderTransformer woItemData : qtyInformation) {

            Quantity itemQty = woItemData.getQtyTarget();
            int itemUom = woItemData.getWoItemUomId();
            int systemUom = woItemData.getPartUomId();

            if (systemUom != itemUom) {
                itemQty = UOMUtil.convertQty(itemQty, itemUom, systemUom, true);
            }
            qty = qty.add(itemQty);
        }

        return qty;
    }

    /**
     * Same allocation totals for all parts at once, keyed by part id and location group id joined
     * with a dash, so part 12 in group 3 accumulates under "12-3". A conversion that returns null
     * stops the whole calculation with an error naming the part.
     */
    @FbReadOnlyTransactional
    public Map<String, Quantity> getQtyAllocated(Integer[] locationGroupIds, Date beginDate, Date endDate) {
        Map<String, Quantity> qtyMap = new HashMap<>();

        List<WoItemQtyOnOrderTransformer> qtyInformation = getWoItemRepository().getQtyAllocated(locationGroupIds, beginDate, endDate);
        for (WoItemQtyOnOrderTransformer woItemData : qtyInformation) {

            Quantity itemQty = woItemData.getQtyTarget();
            int itemUom = woItemData.getWoItemUomId();
            int systemUom = woItemData.getPartUomId();

            if (systemUom != itemUom) {
                itemQty = UOMUtil.convertQty(itemQty, itemUom, systemUom, true);
            }
            if (itemQty == null) {
                throw new ExceptionMainFree(CodeObjectConst.PART,
                                            CodeErrorConst.UOM_CONV_MISSING_SOURCE,
                                            new Object[]{woItemData.getPartNum(), "open Work Orders"});
            }

            String key = woItemData.getPartId() + "-" + woItemData.getLocationGroupId();
            // merge adds each further quantity for the same key to the running total instead of
            // replacing it.
            qtyMap.merge(key, itemQty, Quantity::add);
        }
        return qtyMap;
    }

    /**
     * Same as the single-part getQtyAllocated, but sums the work order items that findQtyOnOrder
     * returns.
     */
    @FbReadOnlyTransactional
    public Quantity getQtyOnOrder(int partId, Integer[] classIds, Integer[] locationGroupIds, Date beginDate, Date endDate) {

        Quantity qty = Quantity.ZERO;

        List<WoItemQtyOnOrderTransformer> qtyInformation = getWoItemRepository().findQtyOnOrder(partId, classIds, locationGroupIds, beginDate, endDate);
        for (WoItemQtyOnOrderTransformer woItemData : qtyInformation) {

            Quantity itemQty = woItemData.getQtyTarget();
            int itemUom = woItemData.getWoItemUomId();
            int systemUom = woItemData.getPartUomId();

            if (systemUom != itemUom) {
                itemQty = UOMUtil.convertQty(itemQty, itemUom, systemUom, true);
            }
            qty = qty.add(itemQty);
        }

        return qty;
    }

    /**
     * Per part and location group form of getQtyOnOrder, with the same dash-joined key and the
     * same error when a conversion returns null.
     */
    @FbReadOnlyTransactional
    public Map<String, Quantity> getQtyOnOrder(Integer[] locationGroupIds, Date beginDate, Date endDate) {
        Map<String, Quantity> qtyMap = new HashMap<>();

        List<WoItemQtyOnOrderTransformer> qtyInformation = getWoItemRepository().findQtyOnOrder(locationGroupIds, beginDate, endDate);
        for (WoItemQtyOnOrderTransformer woItemData : qtyInformation) {

            Quantity itemQty = woItemData.getQtyTarget();
            int itemUom = woItemData.getWoItemUomId();
            int systemUom = woItemData.getPartUomId();

            if (systemUom != itemUom) {
                itemQty = UOMUtil.convertQty(itemQty, itemUom, systemUom, true);
            }
            if (itemQty == null) {
                throw new ExceptionMainFree(CodeObjectConst.PART,
                                            CodeErrorConst.UOM_CONV_MISSING_SOURCE,
                                            new Object[]{woItemData.getPartNum(), "open Work Orders"});
            }

            String key = woItemData.getPartId() + "-" + woItemData.getLocationGroupId();
            qtyMap.merge(key, itemQty, Quantity::add);
        }
        return qtyMap;
    }

    /**
     * Returns the longest lead time, in minutes, among the direct children of parentId, so
     * siblings count as running side by side rather than one after another. A BOM child counts its
     * own subtree plus its estimated duration. A stage Repair or Raw Good item passes on its
     * children's lead time, and a non-stage one counts its vendor lead time only when stock is
     * short. Other item types add nothing.
     */
    private int getLeadTime(int parentId, List<MOItem> moItemList) {

        int leadTime = 0;

        for (MOItem moItem : moItemList) {
            // The whole list is scanned at each level, so children are found by parent id whatever
            // their position in the list.
            if (moItem.getParentItemID() != parentId) {
                continue;
            }

            BOMItemTypeConst type = moItem.getType();
            if (type == BOMItemTypeConst.BOM) {

                int tempLeadTime = getLeadTime(moItem.getID(), moItemList);
                tempLeadTime += moItem.getBom().getEstimatedDuration();
                leadTime = updateLeadTime(leadTime, tempLeadTime);

            } else if (type == BOMItemTypeConst.REPAIR || type == BOMItemTypeConst.RAW_GOOD) {

                // stage items take the lead time of their children
                if (moItem.isStage()) {
                    int tempLeadTime = getLeadTime(moItem.getID(), moItemList);
                    leadTime = updateLeadTime(leadTime, tempLeadTime);

                } else {

                    int partId = moItem.getPartId();
                    // A part with enough stock available adds no lead time; only a shortage brings
                    // in the vendor's lead time.
                    if (isShort(partId, moItem.getQtyToFulfill(), moItem.getUOM().getUomId())) {
                        int tempLeadTime = getLeadTimeVendor(partId);
                        leadTime = updateLeadTime(leadTime, tempLeadTime);
                    }

                }
            }
        }
        return leadTime;
    }

    /**
     * Compares the quantity available to sell across the user's location groups, in the item's
     * UOM, with the quantity needed. A part id of 0 or below, or a null needed quantity, counts as
     * not short.
     */
    public boolean isShort(int partId, Quantity qtyNeeded, int uomId) {
        if ((partId > 0) && (qtyNeeded != null)) {
            Integer[] locationGroupIds = logicLocationGroup.getUserLocationGroups();
            Quantity qtyAvailable = logicInventory.getQtyAvailableToSale(partId, uomId, locationGroupIds);
            return qtyAvailable.lessThan(qtyNeeded);
        }
        return false;
    }

    /**
     * Converts the lead-time vendor part's lead time from days to minutes, so 3 days becomes 4320
     * when MINUTES_IN_A_DAY is 1440; with no such vendor part the result is 0.
     */
    protected int getLeadTimeVendor(int partId) {
        VendorPartFpo leadTimeVendorPart = logicPart.getLeadTimeVendorPart(partId);
        if (leadTimeVendorPart == null) {
            return 0;
        }
        return leadTimeVendorPart.getLeadTime() * DateUtil.MINUTES_IN_A_DAY;
    }

    /**
     * Keeps the larger of the two values, so callers build a running maximum rather than a sum.
     */
    private int updateLeadTime(int leadTime, int tempLeadTime) {
        if (tempLeadTime > leadTime) {
            return tempLeadTime;
        }
        return leadTime;
    }

    /**
     * Deletes each link and turns the sales order item's BTO pick items into normal ones. It
     * returns the order ids of every pick item seen, whether or not its type changed, so callers
     * can resave those orders.
     */
    protected Set<Integer> unlinkSoItems(List<SoItemToMoItemFpo> soItemToMoItemList) {

        Set<Integer> modifiedSoIdList = new HashSet<>();
        for (SoItemToMoItemFpo link : soItemToMoItemList) {
            List<PickItemFpo> pickItems = getPickItemRepository().findAllBySoItemId(link.getSoItemId());
            for (PickItemFpo pickItem : pickItems) {
                if (pickItem.getTypeId() == PickItemTypeConst.BTO.getId()) {
                    pickItem.setTypeId(PickItemTypeConst.NORMAL.getId());
                    getPickItemRepository().save(pickItem);
                }

                modifiedSoIdList.add(pickItem.getOrderId());
            }
            getSoItemToMoItemRepository().delete(link);
        }
        return modifiedSoIdList;
    }

    @FbReadOnlyTransactional
    public ManufactureOrderItemFpo getMoItem(int id) {
        return getManufactureOrderItemRepository().findById(id);
    }

    /**
     * Deletes each listed order that has no items left. Ids of 0 or below are skipped, since
     * detached items carry order id 0. The status is forced to Entered first so deleteMo's status
     * check passes, and deleteItems is false because there are no items left to delete.
     */
    @FbTransactional
    public void deleteEmptyOrders(Set<Integer> moIdSet) throws FBException {

        for (int moId : moIdSet) {
            if (moId <= 0) {
                continue;
            }

            List<ManufactureOrderItemFpo> moItemList = getManufactureOrderItemRepository().findAllByMOId(moId);
            if (moItemList.isEmpty()) {
                ManufactureOrderFpo moFpo = getManufactureOrderRepository().findById(moId);
                moFpo.setStatusId(MOStatusConst.ENTERED.getId());
                deleteMo(moFpo, false);
            }
        }
    }

    /**
     * Returns the audit entry recorded when the order was created.
     */
    @FbReadOnlyTransactional
    public AuditRecord getCreatedAuditRecord(int moId) {
        return getAuditRepository().findCreatedAuditRecord(ManufactureOrderFpo.class, moId);
    }

    /**
     * Loads the full order object and hands it to the purchase order logic, passing createAnyway
     * and moToPoOption through unchanged.
     */
    @FbTransactional
    public String moToPo(int moId, boolean createAnyway, int moToPoOption) throws FBException, FbiException {
        MO mo = objectManager.getMo(moId);
        return logicPurchaseOrder.moToPo(mo, createAnyway, moToPoOption);
    }

    /**
     * Lists parts whose projected stock has fallen to or below their reorder point, with the
     * quantity to build. Availability is filtered by the class id when it is positive, else by the
     * location group id when that is positive, else with no id list at all.
     */
    @FbReadOnlyTransactional
    public List<AutoMOTable> getAutoMoList(boolean isIncludeNoRop, boolean isIncludeConfigurable, Date dateStart, Date dateEnd, int locationGroupId, int classId) {
        List<AutoMOTable> autoMoList = new ArrayList<>();
        for (AutoMoPartTransformer autoMoPart : getPartRepository().getAutoMoPartInfo(isIncludeNoRop, isIncludeConfigurable, locationGroupId)) {
            int partId = autoMoPart.getPartId();

            boolean byClass = false;
            Integer[] idList = null;
            if (classId > 0) {
                byClass = true;
                idList = new Integer[]{classId};
            } else if (locationGroupId > 0) {
                idList = new Integer[]{locationGroupId};
            }


            Quantity qtyRop = autoMoPart.getPartROP();
            Quantity qtyNotAvailable = logicInventory.getQtyNotAvailable(partId, byClass, idList);
            Quantity qtyExtraAvailable = logicInventory.getQtyExtraAvailable(partId, byClass, idList, dateStart, dateEnd);
            Quantity qtyOnHand = logicInventory.getQtyOnHand(partId, byClass, idList);
            Quantity qtyOnOrder = logicInventory.getQtyOnOrder(partId, byClass, idList, dateStart, dateEnd);
            Quantity qtyAllocated = logicInventory.getQtyAllocated(partId, byClass, idList, dateStart, dateEnd);

            // Projected stock is on hand minus not available minus extra available plus on order
            // minus allocated. With on hand 10, not available 2, extra available 0, on order 5 and
            // allocated 8, this is 5.
            Quantity qtyHave = qtyOnHand
                    .subtract(qtyNotAvailable)
                    .subtract(qtyExtraAvailable)
                    .add(qtyOnOrder)
                    .subtract(qtyAllocated);


            if (qtyHave.lessThanOrEqualTo(qtyRop)) {
                Quantity qtyOul = autoMoPart.getPartOUL();
                // The build quantity is allocated plus OUL minus on hand and on order. Continuing
                // the example with a reorder point of 6 and an OUL of 20, 5 is at or below 6, and
                // 8 + 20 - 15 gives 13. Rows whose result is zero or below are left out.
                Quantity qtyToOrder = qtyAllocated.add(qtyOul).subtract(qtyOnHand.add(qtyOnOrder));
                if (qtyToOrder.greaterThan(Quantity.ZERO)) {
                    AutoMOTable row = new AutoMOTableImpl();
                    row.setId(partId);
                    row.setPartNum(autoMoPart.getPartNumber());
                    row.setPartDesc(autoMoPart.getPartDescription());
                    row.setAbcCode(autoMoPart.getAbcCode());
                    row.setBomID(autoMoPart.getBomId());
                    // The row records the location group argument even when the class filter was
                    // the one applied.
                    row.setLocGroupID(locationGroupId);
                    row.setQtyPerBOM(autoMoPart.getQtyPerBom());
                    row.setQty(qtyToOrder);
                    autoMoList.add(row);
                }
            }
        }
        return autoMoList;
    }
    /**
     * Saves an order header and its items and returns the stored order id. An order with no number
     * takes the next auto number, and the number must be unique. An existing order is rejected
     * when it is missing or when its last-modified time differs from the client's copy, which
     * stops a stale copy from overwriting newer changes. A status change back to Void or Entered
     * unissues the order, a change to Closed Short closes open work, and any other save recomputes
     * the status from the items.
     */
    @FbTransactional
    public int saveMo(MO mo) throws FbiException {

        if (Util.isEmpty(mo.getNum())) {
            String newNum = logicSysProperties.getIncPropertyNotNull(SystemPropertyConst.MO_AUTO_NUMBER.getName());
            mo.setNum(newNum);
        }

        if (!getManufactureOrderRepository().isMoNumUnique(mo.getID(), mo.getNum())) {
            throw new ExceptionMainFree(CodeObjectConst.MANUFACTURE_ORDER,
                                        CodeErrorConst.DUPLICATE_NUM,
                                        new Object[]{mo.getNum()});
        }

        // find any linked repair items that are missing either their part pair and add those pairs
        // found in the order to the mo item list (if still needed for the save)
        mo.addAllItems(getNeededRepairItems(mo));

        try {
            ManufactureOrderFpo moFpo;
            if (mo.getID() > 0) {
                moFpo = getManufactureOrderRepository().findById(mo.getID());
                if (moFpo == null) {
                    throw new FbiException(FbiMessage.MO_NOT_FOUND);
                } else if (moFpo.getDateLastModified().getTime() != mo.getDateLastModified().getTime()) {
                    throw new FbiException(FbiMessage.MO_NOT_UP_TO_DATE);
                }
            } else {
                moFpo = new ManufactureOrderFpo();
                moFpo.setDateCreated(Calendar.getInstance().getTime());
                // A new order starts as Issued, stamped with the issue time, only when the client
                // asks for an issued status; otherwise it starts as Entered, and the checks below
                // compare against that starting status.
                if (mo.getStatus().isIssued()) {
                    moFpo.setStatusId(MOStatusConst.ISSUED.getId());
                    moFpo.setDateIssued(new Date());
                } else {
                    moFpo.setStatusId(MOStatusConst.ENTERED.getId());
                }
            }

            // Configuration is validated only when the stored status id is not above the requested
            // one, so a save that moves the status back skips it.
            if (moFpo.getStatusId() <= mo.getStatus().getId()) {
                // validate the configuration for each item
                mo.isConfigurationValid();
            }

            moFpo.setNote(mo.getNote());

            moFpo.setUrl(mo.getUrl());
            // An order whose stored status counts as fulfilled takes only custom fields, memos and
            // work order notes, plus the note and URL set just above, unless Closed Short is
            // requested. Its items and status stay as stored.
            if (MOStatusConst.getConst(moFpo.getStatusId()).isFulfilled() && mo.getStatus() != MOStatusConst.CLOSED_SHORT) {
                moFpo.setCustomFieldMap(mo.getCustomFieldMap());
                logicMemo.saveAndRemoveMemos(mo);
                saveWoNotes(mo);
                moFpo = saveAndFireEvent(moFpo);
                return moFpo.getId();
            }


            // A new record has no stored id yet; close-short and unissue apply only to existing
            // orders, and only when the status actually changes.
            boolean newRecord = moFpo.getId() <= 0;
            boolean closeShort = false;
            if (!newRecord && mo.getStatus() == MOStatusConst.CLOSED_SHORT && moFpo.getStatusId() != MOStatusConst.CLOSED_SHORT.getId()) {
                closeShort = true;
            }

            boolean needsUnissue = !newRecord && (mo.getStatus() == MOStatusConst.VOID && moFpo.getStatusId() != MOStatusConst.VOID.getId());
            needsUnissue |= !newRecord && (mo.getStatus() == MOStatusConst.ENTERED && moFpo.getStatusId() != MOStatusConst.ENTERED.getId());

            // The unissue checks run before the header and items are written.
            if (needsUnissue) {
                validateUnissueRequest(moFpo);
            }

            if (mo.getStatus() == MOStatusConst.ISSUED && moFpo.getStatusId() == MOStatusConst.ENTERED.getId()) {
                moFpo.setDateIssued(Calendar.getInstance().getTime());
            }

            moFpo.setNum(mo.getNum());
            moFpo.setStatusId(mo.getStatus().getId());
            moFpo.setDateScheduled(mo.getDateScheduled());
            moFpo.setLocationGroupId(mo.getLocGroup().getLocationGroupID());
            // The revision is one more than the client's copy, not one more than the stored
            // record.
            moFpo.setRevision(mo.getRevision() + 1);
            moFpo.setUserId(getUserID());
            moFpo.setSoId(mo.getSOID());

            // The class id defaults to 1; with class tracking on, the order's own positive class
            // id wins, else the class of its location group.
            int qbClassId = 1;
            if (SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean()) {
                if (mo.getQbClassID() > 0) {
                    qbClassId = mo.getQbClassID();
                } else {
                    LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(mo.getLocGroup().getLocationGroupID());
                    qbClassId = locationGroupFpo.getQbClassId();
                }
            }
            moFpo.setQbClassId(qbClassId);
            moFpo.setCustomFieldMap(mo.getCustomFieldMap());
            // The header is saved before the items so that a new order has a stored id for the
            // items to reference.
            moFpo = saveAndFireEvent(moFpo);
            mo.setID(moFpo.getId());

            logicMemo.saveAndRemoveMemos(mo);

            // Stored items are loaded so saveMoItems can match them by id and delete the ones the
            // client dropped.
            List<ManufactureOrderItemFpo> oldItems = getManufactureOrderItemRepository().findAllByMOId(mo.getID());
            saveMoItems(mo.getItems(), oldItems, mo);

            // Reloaded after the item save so the steps below work on the stored record.
            moFpo = getManufactureOrderRepository().findById(mo.getID());

            if (needsUnissue) {
                unissueMo(moFpo);
                return moFpo.getId();
            } else if (closeShort) {
                // Close short fails on started work orders or picks that are not voided. It then
                // deletes work orders still Entered and marks Entered items Closed Short, leaving
                // other items as they are.
                checkMoIsCloseShortable(mo);
                List<WorkOrderFpo> woList = getWorkOrderRepository().findAllByMoId(mo.getID());
                List<WorkOrderFpo> deleteWoList = new ArrayList<>();
                for (WorkOrderFpo woFpo : woList) {
                    if (woFpo.getStatusId() == WOStatusConst.ENTERED.getId()) {
                        deleteWoList.add(woFpo);
                    }
                }
                logicWorkOrder.deleteWoList(deleteWoList);


                List<ManufactureOrderItemFpo> moItemList = getManufactureOrderItemRepository().findAllByMOId(mo.getID());
                for (ManufactureOrderItemFpo moItem : moItemList) {
                    if (moItem.getStatusId() == MOItemStatusConst.ENTERED.getId()) {
                        moItem.setStatusId(MOItemStatusConst.CLOSED_SHORT.getId());
                        getManufactureOrderItemRepository().save(moItem);
                    }
                }

                return moFpo.getId();
            }

            // On any other save the order status follows its BOM items, and a linked sales order
            // gets a change event.
            moFpo = updateStatus(moFpo);
            if (moFpo.getSoId() > 0) {
                logicSalesOrder.fireModuleChangedEvent(moFpo.getSoId(), Module.SO);
            }
            return moFpo.getId();
        } catch (FbiException FbiException) {
            FBLogger.error(FbiException.getMessage(), FbiException);
            throw FbiException;
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.MO_SAVE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.MO_SAVE_ERROR) + "\n" + e.getMessage(), e);
        }

    }

    /**
     * Builds the missing half of each unpaired Repair or Repair FG item: a clone of the item with
     * its type flipped and the original item as its parent. On a stored order, an item that
     * already has stored children gets no new pair.
     */
    private List<MOItem> getNeededRepairItems(MO mo) {
        List<MOItem> missingPairList = findMissingRepairGroups(mo);

        List<MOItem> newMoItemList = new ArrayList<>();

        // Created pair items take ids below the most negative existing id so they never collide.
        // With ids -1 and -5, new items get -6, -7 and so on.
        int newId = getNewItemId(mo) - 1;

        for (MOItem moItem : missingPairList) {
            if (mo.getID() > 0 && getManufactureOrderItemRepository().hasChildren(moItem.getID())) {
                continue;
            }

            MOItem newMoItem = Util.cloneObject(moItem);
            newMoItem.setID(newId--);
            if (moItem.getType() == BOMItemTypeConst.REPAIR) {
                newMoItem.setType(BOMItemTypeConst.REPAIR_FG);
            } else {
                newMoItem.setType(BOMItemTypeConst.REPAIR);
            }
            newMoItem.setParentItemID(moItem.getID());

            newMoItemList.add(newMoItem);
        }
        return newMoItemList;
    }

    /**
     * Pairs Repair items with Repair FG items whatever their order in the list. A Repair item is
     * keyed by its own id and a Repair FG item by its parent id, so an FG item pairs with the
     * Repair item it sits under. For example, Repair item -3 and an FG item with parent -3 cancel
     * out, while a lone Repair item -4 is returned.
     */
    private List<MOItem> findMissingRepairGroups(MO mo) {
        // if there are any missing repair pairs, their related moItem's
        // will be in these maps, otherwise they are matched and removed
        Map<Integer, MOItem> repairMap = new HashMap<>();
        Map<Integer, MOItem> repairFgMap = new HashMap<>();

        // find any pairs that are not saved together
        for (MOItem moItem : mo.getItems()) {

            if (moItem.getType() == BOMItemTypeConst.REPAIR) {

                if (repairFgMap.containsKey(moItem.getID())) {
                    // repair FG item found, remove the one from the other map
                    repairFgMap.remove(moItem.getID());
                } else {
                    // repair item found, find an associated repair FG item later
                    repairMap.put(moItem.getID(), moItem);
                }

            } else if (moItem.getType() == BOMItemTypeConst.REPAIR_FG) {

                if (repairMap.containsKey(moItem.getParentItemID())) {
                    // repair found, remove the one from the other map
                    repairMap.remove(moItem.getParentItemID());
                } else {
                    // repair FG item found, find an associated repair later
                    repairFgMap.put(moItem.getParentItemID(), moItem);
                }
            }
        }

        // only the unmatched items remain in the maps; return them as the missing repair pair items
        List<MOItem> missingPairList = new ArrayList<>();
        missingPairList.addAll(repairMap.values());
        missingPairList.addAll(repairFgMap.values());

        return missingPairList;
    }

    /**
     * Copies only each work order's note onto its stored record; saveMo uses it for orders already
     * fulfilled.
     */
    private void saveWoNotes(MO mo) {
        for (WO wo : mo.getWorkOrders()) {
            WorkOrderFpo woFpo = getWorkOrderRepository().findById(wo.getID());
            woFpo.setNote(wo.getNote());
            getWorkOrderRepository().save(woFpo);
        }
    }

    /**
     * An order can be unissued only when no item has any fulfilled quantity and
     * checkWoPickItemEnteredStatus returns true for every one of its work orders; the first
     * failure throws with a message for the user.
     */
    private void validateUnissueRequest(ManufactureOrderFpo moFpo)
            throws FbiException {
        List<ManufactureOrderItemFpo> moItemList = getManufactureOrderItemRepository().findAllByMOId(moFpo.getId());
        for (ManufactureOrderItemFpo moItem : moItemList) {
            if (moItem.getQtyFulfilled().greaterThan(Quantity.ZERO)) {
                throw new FbiException(FbiMessage.MO_SAVE_ERROR, "Unable to unissue order. Quantity already fulfilled.");
            }
        }

        List<WorkOrderFpo> woList = getWorkOrderRepository().findAllByMoId(moFpo.getId());
        for (WorkOrderFpo wo : woList) {
            if (!logicPick.checkWoPickItemEnteredStatus(wo.getId())) {
                throw new FbiException(FbiMessage.MO_SAVE_ERROR, "Unable to unissue order.\nPick has not been voided.");
            }
        }
    }

    /**
     * If a MO is not passed into the method (because it is being saved via a list of MO Items not a MO),
     * all saved items are set to the MO id of the first item in oldItemFpoList that has one. If no such item
     * exists, a 0 will be set. The found MO id is used instead of the id on each item because an item may have
     * an MO id of less than 1 if it was cleared as part of an "empty orders" function.
     */
    @FbTransactional
    public List<Integer> saveMoItems(List<MOItem> moItemList, List<ManufactureOrderItemFpo> oldItemFpoList, MO mo)
            throws FbiException, FBException {
        // A null stored list is treated as empty; whatever is left in it after matching is deleted
        // at the end.
        if (oldItemFpoList == null) {
            oldItemFpoList = new ArrayList<>();
        }

        int moId = 0;
        if (mo == null) {
            for (ManufactureOrderItemFpo oldItem : oldItemFpoList) {
                if (oldItem.getMoId() > 0) {
                    moId = oldItem.getMoId();
                    break;
                }
            }
        } else {
            moId = mo.getID();
        }

        List<Integer> itemIdList = new ArrayList<>();

        // Maps each item's client id to its stored id, so items saved later can point at their
        // parent's stored id.
        Map<Integer, Integer> parentIdMap = new HashMap<>();
        // Sorting puts top-level items first, then children by absolute parent id. parentIdMap
        // resolves only parents already saved in this loop, and a parent id it cannot resolve
        // leaves the item with parent 0.
        moItemList.sort(new MoItemSaveSort());

        for (MOItem moItem : moItemList) {
            ManufactureOrderItemFpo moItemFpo = null;
            // A positive id is matched to a stored row from the list, and that row is taken out of
            // the list so it is not deleted below; a positive id not in the list is fetched
            // directly. An id of 0 or below makes a new row.
            if (moItem.getID() > 0) {
                for (ManufactureOrderItemFpo oldItem : oldItemFpoList) {
                    if (oldItem.getId() == moItem.getID()) {
                        moItemFpo = oldItem;
                        break;
                    }
                }

                if (moItemFpo != null) {
                    oldItemFpoList.remove(moItemFpo);
                } else {
                    moItemFpo = getManufactureOrderItemRepository().findById(moItem.getID());
                }
            }

            boolean checkLink = false;
            if (moItemFpo == null) {
                moItemFpo = new ManufactureOrderItemFpo();
                BOM moItemBom = moItem.getBom();
                if (moItemBom != null) {
                    // A negative BOM id is stored as 0, as is a BOM item id below 1; with no BOM
                    // the field is left unset.
                    if (moItemBom.getID() < 0) {
                        moItemFpo.setBomId(0);
                    } else {
                        moItemFpo.setBomId(moItemBom.getID());
                    }
                }
                if (moItem.getBomItem() != null && (moItem.getBomItem().getID() >= 1)) {
                    moItemFpo.setBomItemId(moItem.getBomItem().getID());
                } else {
                    moItemFpo.setBomItemId(0);
                }

                // Only new rows inherit a sales order link from their parent, in the checkLink
                // step below.
                checkLink = true;
            }

            // Every item gets the resolved order id, which also re-attaches items that were
            // detached with order id 0.
            moItemFpo.setMoId(moId);

            Integer properParentId = parentIdMap.get(moItem.getParentItemID());
            if (properParentId == null) {
                moItemFpo.setParentId(0);
            } else {
                moItemFpo.setParentId(properParentId);
            }

            moItemFpo.setDescription(moItem.getDescription());
            moItemFpo.setTypeId(moItem.getType().getId());
            moItemFpo.setQtyToFulfill(moItem.getQtyToFulfill());
            if (moItem.getUOM() != null && (moItem.getUOM().getUomId() >= 1)) {
                moItemFpo.setUomId(moItem.getUOM().getUomId());
            } else {
                moItemFpo.setUomId(0);
            }

            if (moItem.getPartId() < 1) {
                moItemFpo.setPartId(0);
            } else {
                moItemFpo.setPartId(moItem.getPartId());
            }

            moItemFpo.setOneTimeItem(moItem.isOneTimeItem());
            moItemFpo.setStage(moItem.isStage());
            moItemFpo.setAddToService(moItem.isAddToService());
            moItemFpo.setSortIdInstruct(moItem.getSortID());
            if (moItem.getType() == BOMItemTypeConst.BOM) {
                moItemFpo.setDateScheduled(moItem.getDateScheduled());
                moItemFpo.setDateScheduledToStart(moItem.getDateScheduledToStart());
            }

            moItemFpo.setInstructionNote(moItem.getInstructionNote());
            moItemFpo.setPriceAdjustment(moItem.getPriceAdjustment());
            moItemFpo.setPriorityId(moItem.getPriorityID());

            // The status comes from the quantities: Fulfilled, Partial, Closed Short kept, or
            // Entered.
            updateMoItemStatus(moItemFpo, moItem.getStatus());
            moItemFpo.setStageLevel(moItem.getStageLevel());


            int qbClassId = 1;
            // Only BOM items with class tracking on get a real class: the item's own, else the
            // order's, else the class of the current user's location group when neither is
            // positive. Every other item gets 1.
            if (moItem.getType() == BOMItemTypeConst.BOM && SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean()) {
                if (moItem.getQbClassID() > 0) {
                    qbClassId = moItem.getQbClassID();
                } else if (mo != null) {
                    qbClassId = mo.getQbClassID();
                }

                if (qbClassId <= 0) {
                    int locationGroupId = getUserToLgRepository().findLocationGroupIdByUserId(getUserID());
                    qbClassId = getLocationGroupRepository().findById(locationGroupId).getQbClassId();
                }
            }
            moItemFpo.setQbClassId(qbClassId);

            moItemFpo = getManufactureOrderItemRepository().save(moItemFpo);

            if (moItem.getTracking() != null) {
                Tracking moItemTracking = moItem.getTracking();
                // The tracking quantity is the serial count, or 1 when there are no serials, so
                // three serials save a quantity of 3.
                Quantity qty = new Quantity(moItemTracking.getSerialList().size());
                if (qty.isZero()) {
                    qty = Quantity.ONE;
                }
                // The item is saved above, so the id here is its stored id.
                TrackingUtil.saveAssocTracking(moItem.getTracking(), qty, RecordTypeConst.MO_ITEM, moItemFpo.getId(), getEveModule());
            }

            // A new item copies the sales order item of its parent's first link. An existing item
            // on an order tied to a sales order gets the same link only if it has none yet, so
            // repeated saves do not duplicate links.
            if (checkLink) {
                List<SoItemToMoItemFpo> soItemToMoItemList = getSoItemToMoItemRepository().findAllByMoItemId(moItemFpo.getParentId());
                if (!Util.isEmpty(soItemToMoItemList)) {
                    SoItemToMoItemFpo parentLink = soItemToMoItemList.get(0);
                    SoItemToMoItemFpo newLink = new SoItemToMoItemFpo();
                    newLink.setMoItemId(moItemFpo.getId());
                    newLink.setSoItemId(parentLink.getSoItemId());

                    getSoItemToMoItemRepository().save(newLink);
                }
            } else if (mo != null && mo.getSO() != null) {
                List<SoItemToMoItemFpo> parentLinkedList = getSoItemToMoItemRepository().findAllByMoItemId(moItemFpo.getParentId());
                List<SoItemToMoItemFpo> itemLinkedList = getSoItemToMoItemRepository().findAllByMoItemId(moItemFpo.getId());

                if (!Util.isEmpty(parentLinkedList) && Util.isEmpty(itemLinkedList)) {
                    SoItemToMoItemFpo parentLink = parentLinkedList.get(0);
                    SoItemToMoItemFpo newLink = new SoItemToMoItemFpo();
                    newLink.setMoItemId(moItemFpo.getId());
                    newLink.setSoItemId(parentLink.getSoItemId());

                    getSoItemToMoItemRepository().save(newLink);
                }
            }

            // Ids are written back into the client objects, so callers see stored ids after the
            // save.
            parentIdMap.put(moItem.getID(), moItemFpo.getId());

            moItem.setID(moItemFpo.getId());
            moItem.setParentItemID(moItemFpo.getParentId());

            itemIdList.add(moItemFpo.getId());
        }

        // order matters here, sort parents after children
        moItemList.sort(new MoItemSaveSort().reversed());

        // Work orders are updated only for issued orders, and only after every item has a stored
        // id.
        if (mo != null && mo.getStatus().isIssued()) {
            logicWorkOrder.updateWo(mo);
        }

        // Stored items the client no longer sent are deleted with their work orders and links, and
        // orders left empty are removed as well.
        deleteMoItems(oldItemFpoList, true);

        if (mo != null && mo.getID() > 0) {
            // Runs last so that fulfilled parents pass their status down to the children just
            // saved.
            updateMoItemChildrenStatus(mo.getID());
        }
        return itemIdList;
    }

    /**
     * For each BOM item whose status id is Fulfilled or higher, pushes that status to its direct
     * children and, for Repair children, to their children as well. Children already at Fulfilled
     * or above keep their status.
     */
    @FbTransactional
    public void updateMoItemChildrenStatus(int moId) {
        for (ManufactureOrderItemFpo parentMoItemFpo : getManufactureOrderItemRepository().findAllBomTypeByMoId(moId)) {
            if (parentMoItemFpo.getStatusId() < MOItemStatusConst.FULFILLED.getId()) {
                continue;
            }
            for (ManufactureOrderItemFpo moItemFpo : getManufactureOrderItemRepository().findAllByParentId(parentMoItemFpo.getId())) {
                updateMoItemStatus(moItemFpo, parentMoItemFpo.getStatusId());
                if (moItemFpo.getTypeId() == BOMItemTypeConst.REPAIR.getId()) {
                    for (ManufactureOrderItemFpo repairItemFpo : getManufactureOrderItemRepository().findAllByParentId(moItemFpo.getId())) {
                        updateMoItemStatus(repairItemFpo, parentMoItemFpo.getStatusId());
                    }
                }
            }
        }
    }

    /**
     * Changes and saves the row only while its status id is below Fulfilled, so this helper never
     * downgrades a finished item.
     */
    private void updateMoItemStatus(ManufactureOrderItemFpo moItemRec, int statusId) {
        if (moItemRec.getStatusId() < MOItemStatusConst.FULFILLED.getId()) {
            moItemRec.setStatusId(statusId);
            getManufactureOrderItemRepository().save(moItemRec);
        }
    }

    /**
     * Deletes every work order of the order with its picks, items, assigned users, memos and
     * instructions, and clears the issue date on the given record. Before deleting, each work
     * order's priority is recorded under its BOM item, and each BOM item then takes the top
     * priority of its work orders so that setting is kept. Any fulfilled quantity stops it with an
     * error before anything is deleted.
     */
    private void unissueMo(ManufactureOrderFpo moFpo)
            throws FbiException {
        moFpo.setDateIssued(null);
        // Collect the priorities of the work orders per BOM item
        Map<Integer, List<PriorityConst>> moItemWoPriorityMap = new HashMap<>();
        List<ManufactureOrderItemFpo> moItemList = getManufactureOrderItemRepository().findAllByMOId(moFpo.getId());
        for (ManufactureOrderItemFpo moItem : moItemList) {
            if (moItem.getQtyFulfilled().greaterThan(Quantity.ZERO)) {
                throw new FbiException(FbiMessage.MO_SAVE_ERROR, "Unable to unissue order. Quantity already fulfilled.");
            }

            if (moItem.getTypeId() == BOMItemTypeConst.BOM.getId()) {
                moItemWoPriorityMap.put(moItem.getId(), new ArrayList<>());
            }
        }

        // Delete the work orders if they exist
        List<WorkOrderFpo> woList = getWorkOrderRepository().findAllByMoId(moFpo.getId());
        for (WorkOrderFpo woFpo : woList) {
            // Delete the wo picks
            logicPick.deleteWoPick(woFpo.getId());

            // delete the work order and related records
            getWoItemRepository().deleteAllByWorkOrderId(woFpo.getId());

            getWorkOrderAssignedUsersRepository().deleteAllByWoId(woFpo.getId());

            List<PriorityConst> woPriorityList = moItemWoPriorityMap.get(woFpo.getMoItemId());
            if (woPriorityList != null) {
                // A work order whose item has no entry in the map, because it is not a BOM item,
                // has its priority dropped.
                woPriorityList.add(PriorityConst.getConstant(woFpo.getPriorityId()));
            }

            logicMemo.deleteMemos(RecordTypeConst.WO, woFpo.getId());
            getWorkOrderInstructionRepository().deleteAllByWoId(woFpo.getId());

            getWorkOrderRepository().delete(woFpo);
        }

        // Set the MO item's priority to the highest priority level of its Wos
        for (ManufactureOrderItemFpo moItem : moItemList) {
            if (moItemWoPriorityMap.containsKey(moItem.getId())) {
                moItem.setPriorityId(PriorityConst.getTopPriority(moItemWoPriorityMap.get(moItem.getId())).getId());
                getManufactureOrderItemRepository().save(moItem);
            }
        }
    }

    /**
     * Returns the smallest item id, capped at -1: ids 4, -2 and -7 give -7, and a list with no
     * negative ids gives -1.
     */
    private int getNewItemId(MO mo) {
        int id = -1;
        for (MOItem moItem : mo.getItems()) {
            if (moItem.getID() < id) {
                id = moItem.getID();
            }
        }
        return id;
    }

    /**
     * Started work orders block close short, as do Entered work orders whose picks fail
     * checkWoPickItemEnteredStatus; work orders in other statuses pass.
     */
    private void checkMoIsCloseShortable(MO mo)
            throws FbiException {
        List<WorkOrderFpo> woList = getWorkOrderRepository().findAllByMoId(mo.getID());
        for (WorkOrderFpo woFPO : woList) {
            if (woFPO.getStatusId() == WOStatusConst.STARTED.getId()) {
                throw new FbiException(FbiMessage.GENERAL, "Unable to Close Short Manufacture Order.\nWork Orders need to be Entered or Fulfilled.");

            } else if (woFPO.getStatusId() == WOStatusConst.ENTERED.getId()) {
                if (!logicPick.checkWoPickItemEnteredStatus(woFPO.getId())) {
                    throw new FbiException(FbiMessage.GENERAL, "Unable to Close Short Manufacture Order.\nPicks need to be Voided");
                }
            }
        }
    }

    /**
     * Folds the statuses of the order's BOM items into one, starting from ALL. The first Partial,
     * Closed Short or Void item returns that status at once. An Entered item returns Partial when
     * the status so far has a higher id than Entered. A Fulfilled item returns Partial when the
     * status so far is neither ALL nor Fulfilled. Otherwise the folded status is returned, and
     * with no BOM items it stays ALL.
     */
    private MOItemStatusConst checkStatus(int moId) {

        MOItemStatusConst status = MOItemStatusConst.ALL;
        for (Integer statusId : getManufactureOrderItemRepository().findBomTypeStatusByMo(moId)) {
            MOItemStatusConst moItemStatus = MOItemStatusConst.getConst(statusId);
            switch (moItemStatus) {
                case ENTERED:
                    if (status.getId() > MOItemStatusConst.ENTERED.getId()) {
                        return MOItemStatusConst.PARTIAL;
                    } else {
                        status = MOItemStatusConst.ENTERED;
                    }
                    break;
                case FULFILLED:
                    if (status.getId() == MOItemStatusConst.FULFILLED.getId()) {
                        continue;
                    } else if (status.getId() == MOItemStatusConst.ALL.getId()) {
                        status = MOItemStatusConst.FULFILLED;
                    } else {
                        return MOItemStatusConst.PARTIAL;
                    }
                    break;
                case PARTIAL:
                case CLOSED_SHORT:
                case VOID:
                    return moItemStatus;
            }
        }

        return status;
    }

    /**
     * Applies the folded item status to the order and saves it; Fulfilled also sets the completion
     * date to the latest work order finish date. Any other result leaves the record unchanged and
     * unsaved.
     */
    private ManufactureOrderFpo updateStatus(ManufactureOrderFpo moFpo) {

        switch (checkStatus(moFpo.getId())) {
            case FULFILLED:
                moFpo.setStatusId(MOStatusConst.FULFILLED.getId());
                moFpo.setDateCompleted(getWorkOrderRepository().getLastDateFinished(moFpo.getId()));
                break;
            case PARTIAL:
                moFpo.setStatusId(MOStatusConst.PARTIAL.getId());
                break;
            case CLOSED_SHORT:
                moFpo.setStatusId(MOStatusConst.CLOSED_SHORT.getId());
                break;
            case VOID:
                moFpo.setStatusId(MOStatusConst.VOID.getId());
                break;
            default:
                return moFpo;
        }

        return saveAndFireEvent(moFpo);
    }

    /**
     * Recomputes and saves the status of a stored order given by id.
     */
    @FbTransactional
    public void updateStatus(int moId) {
        updateStatus(getManufactureOrderRepository().findById(moId));
    }

    /**
     * Saves first so the event carries the stored record, including the id given to a new order.
     */
    private ManufactureOrderFpo saveAndFireEvent(ManufactureOrderFpo mo) {
        mo = getManufactureOrderRepository().save(mo);
        fireModuleChangedEvent(mo, Module.MO);
        return mo;
    }

    /**
     * The event fires after the delete, carrying the record as it was.
     */
    private void deleteAndFireEvent(ManufactureOrderFpo mo) {
        getManufactureOrderRepository().delete(mo);
        fireModuleChangedEvent(mo, Module.MO);
    }

    /**
     * Sums current unit cost times quantity over Raw Good items only, and writes each unit cost
     * back onto its item. A part costing 2.50 with quantity 4 adds 10.00.
     */
    @FbReadOnlyTransactional
    public Money calculateProjectedCost(List<MOItem> moItemList) {
        Money projectedCost = Money.ZERO;

        for (MOItem moItem : moItemList) {
            if (moItem.getType() != BOMItemTypeConst.RAW_GOOD) {
                continue;
            }

            Money partCost = costManager.getCurrentUnitCost(moItem.getPartId());
            moItem.setUnitCost(partCost);
            projectedCost = projectedCost.add(partCost.multiply(moItem.getQtyToFulfill()));
        }
        return projectedCost;
    }

    /**
     * Copies a stored order into a new Entered order and returns it reloaded. Auto numbering must
     * be on, because the number is blanked and saveMo then draws the next one. Dates, cost,
     * progress, memos and the sales order link are reset, and a scheduled date in the past moves
     * to now. With no order for the id it returns null.
     */
    @FbTransactional
    public MO duplicateMo(int moId) throws FbiException {
        if (!SystemPropertyConst.MO_AUTO_NUMBER_ENABLED.getBoolean()) {
            throw new ExceptionMainFree("Manufacture Order auto-number must be turned on for duplicate to work.");
        }
        MO mo = objectManager.getMo(moId);
        if (mo == null) {
            return null;
        }
        mo.setID(-1);
        mo.setNum("");

        Date now = Calendar.getInstance().getTime();
        mo.setStatus(MOStatusConst.ENTERED);
        mo.setRevision(1);
        mo.setDateCreated(now);
        mo.setDateCompleted(null);
        mo.setDateIssued(null);
        if (mo.getDateScheduled().before(now)) {
            mo.setDateScheduled(now);
        }

        mo.setCost(Money.ZERO);
        mo.setPercentComplete(0.0);

        mo.setMemoList(null);
        mo.setSOID(0);

        // Negating item and parent ids keeps the tree's shape while making every item unmatched,
        // so saveMo inserts new rows for them; a parent id of 0 stays 0.
        for (MOItem item : mo.getItems()) {
            item.setID(item.getID() * -1);
            item.setParentItemID(item.getParentItemID() * -1);
            item.setQtyFulfilled(Quantity.ZERO);
            item.setStatus(MOItemStatusConst.ENTERED);
        }

        int newId = saveMo(mo);
        return objectManager.getMo(newId);
    }

    /**
     * Builds the top-level BOM item of an order, with no parent, stage level 1 and quantity 0. The
     * description joins number and description, such as B100 - Frame; updateMoItemQuantities can
     * set the quantity later.
     */
    public static MOItem createMoItem(BOM bom, int newId) {
        MOItem moItem = new MOItem();
        moItem.setID(newId);

        moItem.setAddToService(false);
        moItem.setBom(bom);
        moItem.setDescription(bom.getNum() + " - " + bom.getDescription());
        moItem.setParentItemID(0);
        moItem.setQtyFulfilled(Quantity.ZERO);
        moItem.setQtyToFulfill(Quantity.ZERO);
        moItem.setStage(false);
        moItem.setSortID(1);
        moItem.setStageLevel(1);
        moItem.setType(BOMItemTypeConst.BOM);

        moItem.setQbClassID(bom.getQBClassId());

        return moItem;
    }

    /**
     * Builds an order item from a BOM line under parentItem. Part, quantity, UOM, type and flags
     * come from the line, while stage level, scheduled date and class come from the parent, and
     * the start date is derived from the scheduled date.
     */
    public static MOItem createMoItem(BOMItem bomItem, BOM bom, int newId, MOItem parentItem) {
        MOItem item = new MOItem();

        item.setID(newId);

        item.setAddToService(bomItem.isAddToService());
        item.setBom(bom);
        item.setBomItem(bomItem);
        item.setDescription(bomItem.getDescription());


        item.setParentItemID(parentItem.getID());
        item.setPartId(bomItem.getPartId());
        item.setQtyFulfilled(Quantity.ZERO);
        item.setQtyToFulfill(bomItem.getQty());
        item.setPriceAdjustment(bomItem.getPriceAdjustment());
        item.setStage(bomItem.isStage());
        item.setSortID(bomItem.getSortIDConfig());
        item.setType(bomItem.getType());
        item.setUOM(bomItem.getUOM());
        item.setStageLevel(parentItem.getStageLevel());
        item.setOneTimeItem(bomItem.isOneTimeItem());
        item.setDateScheduled(parentItem.getDateScheduled());
        item.setDateScheduledToStartFromDateScheduled();

        item.setQbClassID(parentItem.getQbClassID());

        return item;
    }

    /**
     * Creates an item of a custom configuration (one without a bill of materials) from a REST
     * request, under the given parent item. The type is a bill of materials item type name other
     * than "Bill of Materials". A part-related type needs a part; its unit of measure is the one
     * named by id or code, else the part's.
     *
     * @throws FBRestException when the type, the part or the unit of measure is unknown
     */
    public static MOItem createMoItem(ManufactureOrderConfigurationItemRest configItem, int newId, MOItem parentItem)
            throws FBRestException {
        // A type name that getConst maps to null is rejected, and so is the Bill of Materials type
        // itself.
        BOMItemTypeConst type = BOMItemTypeConst.getConst(configItem.getTypeName());
        if (type == null || type == BOMItemTypeConst.BOM) {
            throw new FBRestException("Configuration item type is not valid.",
                    "Configuration item ID: " + configItem.getId() + ", type: " + configItem.getTypeName());
        }

        MOItem item = new MOItem();
        item.setID(newId);
        item.setAddToService(false);
        item.setDescription(configItem.getDescription());
        item.setParentItemID(parentItem.getID());
        item.setQtyFulfilled(Quantity.ZERO);
        // A missing quantity becomes 0.
        item.setQtyToFulfill(configItem.getQtyToFulfill() != null ? configItem.getQtyToFulfill() : Quantity.ZERO);
        item.setStage(false);
        item.setType(type);
        item.setStageLevel(parentItem.getStageLevel());
        item.setDateScheduled(parentItem.getDateScheduled());
        item.setDateScheduledToStartFromDateScheduled();
        item.setQbClassID(parentItem.getQbClassID());

        // Types that are not part related get no part and no UOM.
        if (type.isPartRelated()) {
            ReferenceObjectRest partRef = configItem.getPart();
            PartSearchImpl part = (partRef != null) ? CacheListType.PART.getFbData(partRef.getId()) : null;
            if (part == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Part not found.",
                        "Configuration item ID: " + configItem.getId());
            }
            item.setPartId(part.getId());

            ReferenceObjectAbbreviationRest uomRef = configItem.getUom();
            UOM uom;
            // A supplied UOM reference with an id of 0 or below is looked up by its abbreviation
            // instead.
            if (uomRef == null) {
                uom = UOMUtil.getUom(part.getUOMId(), true);
            } else if (uomRef.getId() > 0) {
                uom = UOMUtil.getUom(uomRef.getId(), true);
            } else {
                uom = UOMUtil.getUomByCode(uomRef.getAbbreviation(), true);
            }
            if (uom == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "UOM not found.",
                        "Configuration item ID: " + configItem.getId());
            }
            item.setUOM(uom);
        }

        return item;
    }

    /**
     * Sets every top-level item to parentQty and rescales its subtree in proportion. The subtree
     * is rescaled before the top item is overwritten, because the recursion needs the old quantity
     * as the base of each ratio.
     */
    public static void updateMoItemQuantities(List<MOItem> moItemList, Quantity parentQty) {
        for (MOItem moItem : moItemList) {
            if (moItem.getParentItemID() == 0) {
                updateMoItemQuantities(moItem.getID(), moItemList, moItem.getQtyToFulfill(), parentQty);
                moItem.setQtyToFulfill(parentQty);
            }
        }
    }

    /**
     * Rescales each direct child of parentId from oldParentQty to newParentQty, then recurses into
     * that child with its old and new quantities before storing the new one.
     */
    public static void updateMoItemQuantities(int parentId, List<MOItem> moItemList, Quantity oldParentQty, Quantity newParentQty) {

        for (MOItem moItem : moItemList) {
            if (moItem.getParentItemID() == parentId) {
                Quantity newQty = getNewQuantity(moItem, oldParentQty, newParentQty, moItemList);
                updateMoItemQuantities(moItem.getID(), moItemList, moItem.getQtyToFulfill(), newQty);
                moItem.setQtyToFulfill(newQty);
            }
        }
    }

    /**
     * An unchanged parent quantity or a one-time item keeps its quantity. Otherwise the item keeps
     * its ratio to the parent: quantity 6 under a parent of 3 has ratio 2, so a new parent of 5
     * gives 10.
     */
    private static Quantity getNewQuantity(MOItem moItem, Quantity oldParentQty, Quantity newParentQty, List<MOItem> moItemList) {
        if (newParentQty.equals(oldParentQty) || moItem.isOneTimeItem()) {
            return moItem.getQtyToFulfill();
        }

        Quantity itemRatioToParent = moItem.getQtyToFulfill().divide(oldParentQty.doubleValue());
        if (moItem.getType().isPartRelated()) {
            // With a whole-number item UOM the ratio is rounded up: 5 under a parent of 2 gives
            // 2.5, rounded to 3, so a new parent of 4 gives 12.
            if (moItem.getUOM().isIntegral()) {
                if (!itemRatioToParent.isIntegral()) {
                    itemRatioToParent = itemRatioToParent.roundUp();
                }
            }

            // If the part's own UOM is whole-number, the ratio is also converted into it, rounded
            // up there and converted back, so each parent unit needs a whole count in the part's
            // UOM.
            UomFpo partUom = CacheListType.UOM.getFbData(moItem.getPartSearch().getUOMId());
            if (partUom.isIntegral()) {
                Quantity partQty = UOMUtil.convertQtyTo(moItem.getUOM(), itemRatioToParent, partUom.getId());
                if (!partQty.isIntegral()) {
                    partQty = partQty.roundUp();
                    itemRatioToParent = UOMUtil.convertQtyFrom(moItem.getUOM(), partQty, partUom.getId());
                }
            }
        }

        // A nested BOM item is sized from its parent item, held as rawGoodItem, and from a
        // Finished Good child of the BOM item with the same part: the new parent quantity divided
        // by finished goods per BOM unit, rounded up. With a new parent of 10 and a Finished Good
        // of 4 per BOM quantity 2, the BOM needs 10 / 2 = 5. With no such Finished Good, it is the
        // new parent quantity rounded up.
        if (moItem.getType() == BOMItemTypeConst.BOM) {

            MOItem rawGoodItem = null;
            MOItem finishedGoodItem = null;
            for (MOItem item : moItemList) {
                if (moItem.getParentItemID() == item.getID()) {
                    rawGoodItem = item;
                }
            }
            for (MOItem item : moItemList) {
                boolean isFinishedGoodPartThatFulfillsNeed = item.getType() == BOMItemTypeConst.FINISHED_GOOD && item.getParentItemID() == moItem.getID();
                if (rawGoodItem != null && isFinishedGoodPartThatFulfillsNeed) {
                    if (item.getPartId() == rawGoodItem.getPartId()) {
                        finishedGoodItem = item;
                    }
                }
            }

            // When the two UOMs differ, the parent quantity is first scaled by the conversion's
            // multiply over factor; a missing conversion throws.
            if (finishedGoodItem != null && !((Object) finishedGoodItem.getUOM()).equals(rawGoodItem.getUOM())) {
                UOMConversion conversionToFinishedGood = rawGoodItem.getUOM().getConversionTo(finishedGoodItem.getUOM().getUomId());
                if (conversionToFinishedGood == null) {
                    throw new ExceptionMainFree(CodeObjectConst.UOM, CodeErrorConst.UOM_CONV_MISSING, new Object[]{});
                }

                Quantity fulfillPerBom = finishedGoodItem.getQtyToFulfill().divide(moItem.getQtyToFulfill().doubleValue());
                return newParentQty.multiply(conversionToFinishedGood.getMultiply().doubleValue() / conversionToFinishedGood.getFactor().doubleValue())
                                   .divide(fulfillPerBom.doubleValue())
                                   .roundUp();
            } else if (finishedGoodItem != null) {
                Quantity fulfillPerBom = finishedGoodItem.getQtyToFulfill().divide(moItem.getQtyToFulfill().doubleValue());
                return newParentQty.divide(fulfillPerBom.doubleValue()).roundUp();
            } else {
                return newParentQty.roundUp();
            }
        }

        return itemRatioToParent.multiply(newParentQty);
    }

    /**
     * Gives each top-level BOM item the new date, derives its start date, and pushes dates down
     * its tree.
     */
    public static void updateMoItemDateScheduled(List<MOItem> moItemList, Date dateScheduled) {

        for (MOItem moItem : moItemList) {
            if (moItem.getType() == BOMItemTypeConst.BOM && moItem.getParentItemID() == 0) {
                moItem.setDateScheduled(dateScheduled);
                moItem.setDateScheduledToStartFromDateScheduled();
                updateMOItemDateScheduledForChildren(moItemList, moItem, moItem);
            }
        }
    }

    /**
     * Each nested BOM item is scheduled to finish on the start date of its nearest BOM ancestor,
     * then derives its own start date. Non-BOM items are passed through so BOM items below them
     * still reach that ancestor; only BOM items' dates change here.
     */
    public static void updateMOItemDateScheduledForChildren(List<MOItem> moItemList, MOItem parent, MOItem lastBomParent) {
        for (MOItem item : moItemList) {
            if (item.getParentItemID() != parent.getID()) {
                continue;
            }

            if (item.getType() == BOMItemTypeConst.BOM) {
                item.setDateScheduled(lastBomParent.getDateScheduledToStart());
                item.setDateScheduledToStartFromDateScheduled();
                updateMOItemDateScheduledForChildren(moItemList, item, item);
            } else {
                updateMOItemDateScheduledForChildren(moItemList, item, lastBomParent);
            }
        }
    }

    /**
     * Status follows quantities: fulfilled at or above the target gives Fulfilled, any fulfilled
     * amount gives Partial, and nothing fulfilled keeps Closed Short if that was the old status or
     * else gives Entered. A target of 0 with nothing fulfilled counts as Fulfilled, since 0 is at
     * least 0.
     */
    public static void updateMoItemStatus(ManufactureOrderItemFpo item, MOItemStatusConst oldStatus) {
        if (item.getQtyFulfilled().greaterThanOrEqualTo(item.getQtyToFulfill())) {
            item.setStatusId(MOItemStatusConst.FULFILLED.getId());
        } else if (item.getQtyFulfilled().greaterThan(Quantity.ZERO)) {
            item.setStatusId(MOItemStatusConst.PARTIAL.getId());
        } else if (oldStatus == MOItemStatusConst.CLOSED_SHORT) {
            item.setStatusId(MOItemStatusConst.CLOSED_SHORT.getId());
        } else {
            item.setStatusId(MOItemStatusConst.ENTERED.getId());
        }
    }

    /**
     * Puts top-level items first (highest id first), then the remaining items ordered by the absolute value
     * of their parent id.
     */
    private static class MoItemSaveSort implements Comparator<MOItem>, Serializable {
        @Override
        public int compare(MOItem o1, MOItem o2) {
            // Example: top-level ids 3, -1 and -2 sort as 3, -1, -2, ahead of all children;
            // children under parents -2 and 5 follow in that order, by absolute parent id 2 then
            // 5. saveMoItems reverses this order after saving.
            if (o1.getParentItemID() == 0 && o2.getParentItemID() == 0) {
                return -1 * Integer.compare(o1.getID(), o2.getID());
            } else if (o1.getParentItemID() == 0) {
                return -1;
            } else if (o2.getParentItemID() == 0) {
                return 1;
            } else {
                return Integer.compare(Math.abs(o1.getParentItemID()), Math.abs(o2.getParentItemID()));
            }
        }
    }


}
