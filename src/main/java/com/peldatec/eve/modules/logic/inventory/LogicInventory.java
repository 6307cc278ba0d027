/*
 * Keeps per-part inventory on tags, each holding a quantity, a committed quantity, a location and
 * tracking values with serial numbers, and changes that stock through add, receive, remove, ship,
 * scrap, cycle count, move, yield, commit and tracking edits. Most writes go through adjust,
 * addInventory, removeInventory or cancelInventory, which save the tag and its tracking rows
 * through saveTag, write an inventory log and then add, consume or reverse cost layers through the
 * cost manager. Those paths also store their log in a per-thread field, which doCycleTag and
 * triggerScrapInventory clear before adjusting and read afterwards to hand the log to the
 * accounting hooks. The read side sums on-hand, committed, allocated, on-order and drop-ship
 * quantities per part and location group. runAutoPo combines bulk versions of those sums with
 * reorder levels to suggest purchase quantities.
 */
package com.peldatec.eve.modules.logic.inventory;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.data.inventory.InvQtys;
import com.peldatec.common.data.inventory.InventoryDetailsData;
import com.peldatec.common.data.inventory.InventoryLog;
import com.peldatec.common.data.inventory.LGQtyRowData;
import com.peldatec.common.data.inventory.MoveData;
import com.peldatec.common.data.inventory.PartDetailData;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.common.exceptions.inventory.DuplicateSerialNumberException;
import com.peldatec.common.exceptions.inventory.DuplicateTagNumberException;
import com.peldatec.common.exceptions.inventory.InsufficientInventoryException;
import com.peldatec.common.exceptions.inventory.TagNotFoundException;
import com.peldatec.common.exceptions.location.IncompatibleLocationException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.InventoryManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.manufacturing.LogicManufactureOrder;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.validators.InventoryAdjustment;
import com.peldatec.eve.modules.validators.ValidatorInventory;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.inventory.PartCost;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.accounting.CostLayerFpo;
import com.dortevia.fbdata.inventory.InventoryQuantities;
import com.dortevia.fbdata.inventory.InventoryQuantitiesImpl;
import com.dortevia.fbdata.inventory.InventorySearch;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.PartToTrackingFpo;
import com.dortevia.fbdata.inventory.PartTrackingFpo;
import com.dortevia.fbdata.inventory.SerialFpo;
import com.dortevia.fbdata.inventory.SerialNumFpo;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.inventory.TrackingDateFpo;
import com.dortevia.fbdata.inventory.TrackingDecimalFpo;
import com.dortevia.fbdata.inventory.TrackingIntegerFpo;
import com.dortevia.fbdata.inventory.TrackingTextFpo;
import com.dortevia.fbdata.part.PartCostFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbdata.transformers.OrderAllocTransformer;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.inventory.SerialTransformer;
import com.dortevia.fbdata.transformers.purchasing.AutoPoSelectHelperTransformer;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbdata.views.QtyInventoryViewFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.LocationImpl;
import com.dortevia.fbo.impl.inventory.AutoPoData;
import com.dortevia.fbo.impl.inventory.InvQtyImpl;
import com.dortevia.fbo.impl.part.PartImpl;
import com.dortevia.fbo.impl.tracking.SerialBoxImpl;
import com.dortevia.fbo.impl.tracking.SerialNumImpl;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.impl.tracking.TrackingItemImpl;
import com.dortevia.fbo.inventory.InvQty;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.rest.data.common.SearchResultsRest;
import com.dortevia.rest.data.inventory.InventoryAdjustmentRest;
import com.dortevia.rest.data.inventory.InventorySearchParamsRest;
import com.dortevia.rest.data.inventory.InventorySearchRest;
import com.dortevia.rest.data.inventory.TrackingEditRest;
import com.dortevia.rest.data.tracking.TrackingItemSearchParamsRest;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.DateRange;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Repository getters such as getTagRepository, getSerialRepository and getPartRepository come from
 * ImplController, as do getEveModule, getUserID and the validate access checks. The autowired
 * services below supply allocated and on-order sums per order type, costing, accounting hooks, tag
 * lookups and input validation.
 */
@Service
public class LogicInventory extends ImplController {

    /**
     * Location group lookups: the user's groups and active groups serve as defaults for searches
     * and on-hand totals, and the user's default group supplies a class when a cost change is
     * posted.
     */
    @Autowired private LogicLocationGroup logicLocationGroup;
    /**
     * The purchase, manufacture and transfer order services, like the sales order service, each
     * report allocated and on-order quantities. The availability and auto-PO sums add all four
     * order types together.
     */
    @Autowired private LogicPurchaseOrder logicPurchaseOrder;
    @Autowired private LogicManufactureOrder logicManufactureOrder;
    @Autowired private LogicTransferOrder logicTransferOrder;
    /**
     * Part lookups: vendor part records for minimum order quantities, and building a cached search
     * object after a standard cost is set.
     */
    @Autowired private LogicPart logicPart;
    @Autowired private LogicPartTracking logicPartTracking;
    @Autowired private LogicSalesOrder logicSalesOrder;
    /**
     * Accounting hooks receive one event per stock or cost change. A failing result makes the
     * caller throw.
     */
    @Autowired private LogicAccounting logicAccounting;
    /**
     * Cost layers: add, remove and cancel are called with the saved inventory log, and
     * getCurrentUnitCost prices increases that arrive without a cost.
     */
    @Autowired private CostManager costManager;
    /**
     * Loads tags, parts, locations and tracking as domain objects. Most methods here work on those
     * objects and write them back through saveTag.
     */
    @Autowired private ObjectManager objectManager;
    /**
     * Used for location-to-location moves and for listing candidate tags when scrapping by
     * location.
     */
    @Autowired private InventoryManager inventoryManager;
    /**
     * Turns REST adjustment input into a checked InventoryAdjustment, testing the access right
     * passed in.
     */
    @Autowired private ValidatorInventory validatorInventory;

    /**
     * Hands the most recent inventory log from the add, remove and cancel paths back to the caller
     * on the same thread. doCycleTag and triggerScrapInventory clear it before calling adjust and
     * read it afterwards, so this field holds the log the accounting trigger needs. Each request
     * thread has its own value.
     */
    private ThreadLocal<InventoryLog> cycleCountInventoryLog = new ThreadLocal<>();

    /**
     * Same as the full runAutoPo without rounding up: only count-type vendor UOMs are rounded up.
     */
    @FbReadOnlyTransactional
    public List<AutoPoData> runAutoPo(boolean showVpn, Integer vendorId, boolean matchVendors, boolean showAll,
            Boolean configurable, Boolean alwaysManufacture, Integer qbClassId, Integer locationGroupId, Date begDate,
            Date endDate, boolean perLocationGroup) throws FbiException {
        return runAutoPo(showVpn, vendorId, matchVendors, showAll, configurable, alwaysManufacture, qbClassId,
                locationGroupId, begDate, endDate, perLocationGroup, false);
    }

    /**
     * Suggests purchase quantities. For each part row it sums on-hand, on-order and allocated
     * stock over the chosen location groups and compares the shortfall with the reorder point. It
     * then orders up to the target level, applies any vendor minimum, converts to the vendor UOM
     * and rounds. With perLocationGroup each group is evaluated on its own. Otherwise all groups
     * are pooled into one row with group 0.
     */
    @FbReadOnlyTransactional
    public List<AutoPoData> runAutoPo(
            boolean showVpn,
            Integer vendorId,
            boolean matchVendors,
            boolean showAll,
            Boolean configurable,
            Boolean alwaysManufacture,
            Integer qbClassId,
            Integer locationGroupId,
            Date begDate,
            Date endDate,
            boolean perLocationGroup,
            boolean roundUp
    ) throws FbiException {
        // A set, so a group named directly and also reached through the class is evaluated once.
        Set<Integer> locationGroupIdSet = new HashSet<>();
        if (locationGroupId != null && locationGroupId > 0) {
            locationGroupIdSet.add(locationGroupId);
        }
        // A positive class id adds every location group the repository assigns to that class, on
        // top of any group given directly.
        if (qbClassId != null && qbClassId > 0) {
            for (LocationGroupFpo locationGroupFpo : getLocationGroupRepository().findAllByQBClassId(qbClassId)) {
                locationGroupIdSet.add(locationGroupFpo.getId());
            }
        }
        // With neither a location group nor a class given, the search falls back to all of the
        // user's active location groups.
        if (Util.isEmpty(locationGroupIdSet)) {
            locationGroupIdSet = new HashSet<>(logicLocationGroup.getUserActiveLocationGroupList());
        }
        // The set's iteration order fixes the order of this array, and so the order of the
        // per-group entries in separatedLgList.
        Integer[] filteredLocationGroupIds = locationGroupIdSet.toArray(new Integer[0]);
        List<Integer[]> separatedLgList = new ArrayList<>();
        // Per-group rows for "show all" are built once and shared by every part.
        if (perLocationGroup && showAll) {
            for (Integer lgId : filteredLocationGroupIds) {
                separatedLgList.add(new Integer[]{lgId});
            }
        }

        // Every sum is fetched once in bulk for all chosen groups and dates instead of per part.
        // getQuantity reads these maps with keys of the form "partId-locationGroupId".
        Map<String, Quantity> qtyOnHandMap = getTagRepository().getQtyOnHand(filteredLocationGroupIds);
        Map<String, Quantity> qtyDropShippedMap = logicSalesOrder.getQtyDropShipped(filteredLocationGroupIds, begDate, endDate);
        Map<String, Quantity> qtySoOnOrderMap = logicSalesOrder.getQtyOnOrder(filteredLocationGroupIds, begDate, endDate);
        Map<String, Quantity> qtySoAllocatedMap = logicSalesOrder.getQtyAllocated(filteredLocationGroupIds, begDate, endDate);
        Map<String, Quantity> qtyPoOnOrderMap = logicPurchaseOrder.getQtyOnOrder(filteredLocationGroupIds, begDate, endDate);
        Map<String, Quantity> qtyPoAllocatedMap = logicPurchaseOrder.getQtyAllocated(filteredLocationGroupIds, begDate, endDate);
        Map<String, Quantity> qtyMoOnOrderMap = logicManufactureOrder.getQtyOnOrder(filteredLocationGroupIds, begDate, endDate);
        Map<String, Quantity> qtyMoAllocatedMap = logicManufactureOrder.getQtyAllocated(filteredLocationGroupIds, begDate, endDate);
        Map<String, Quantity> qtyToOnOrderMap = logicTransferOrder.getQtyOnOrder(filteredLocationGroupIds, begDate, endDate);
        Map<String, Quantity> qtyToAllocatedMap = logicTransferOrder.getQtyAllocated(filteredLocationGroupIds, begDate, endDate);

        List<AutoPoData> returnDataList = new ArrayList<>();
        // The loop does not assume one row per part. addOrReplaceAutoPoData merges rows that end
        // up with the same part and group.
        for (AutoPoSelectHelperTransformer autoPoTransformer : getPartRepository().loadAutoPoSearchDetails(
                showVpn,
                vendorId,
                matchVendors,
                showAll,
                configurable,
                perLocationGroup,
                alwaysManufacture,
                locationGroupIdSet)) {

            // -1 stands for a row without a vendor. It is stored on the result and compared
            // against vendor-part records when the minimum quantity setting is on.
            int vendorIdData = -1;
            Integer transformerVendorId = autoPoTransformer.getVendorId();
            if (transformerVendorId != null) {
                vendorIdData = transformerVendorId;
            }
            Integer partId = autoPoTransformer.getPartId();

            // Each array in this list is evaluated separately and yields at most one suggestion.
            // Pooled mode has a single array holding every group, so all group sums are added
            // together.
            List<Integer[]> locationGroupIdsList = new ArrayList<>();
            if (perLocationGroup) {
                Integer partReorderLocationGroupId = autoPoTransformer.getPartReorderLocationGroupId();
                // showAll evaluates the part in every chosen group. Without it, only the part's
                // own reorder group is evaluated.
                if (showAll) {
                    locationGroupIdsList = separatedLgList;
                } else {
                    locationGroupIdsList.add(new Integer[]{partReorderLocationGroupId});
                }
            } else {
                locationGroupIdsList.add(filteredLocationGroupIds);
            }

            for (Integer[] locationGroupIds : locationGroupIdsList) {
                // All four quantities are summed over the groups in the current array, so in
                // pooled mode a part with 3 on hand in one group and 2 in another shows 5.
                Quantity qtyOnHand = getQuantity(qtyOnHandMap, partId, locationGroupIds);
                Quantity qtyOnDropShip = getQuantity(qtyDropShippedMap, partId, locationGroupIds);
                Quantity qtyOnOrder = getQtyOnOrder(qtySoOnOrderMap, qtyPoOnOrderMap, qtyMoOnOrderMap, qtyToOnOrderMap, partId, locationGroupIds);
                Quantity qtyAllocated = getQtyAllocated(qtySoAllocatedMap, qtyPoAllocatedMap, qtyMoAllocatedMap, qtyToAllocatedMap, partId, locationGroupIds);
                Quantity targetLevel;
                // In per-location-group mode, the reorder sums apply only to the part's own
                // reorder location group. Other groups use zero.
                if (autoPoTransformer.getPartReorderOrderUpToLevelSum() != null && (!perLocationGroup || autoPoTransformer.getPartReorderLocationGroupId().equals(locationGroupIds[0]))) {
                    targetLevel = new Quantity(autoPoTransformer.getPartReorderOrderUpToLevelSum());
                } else {
                    targetLevel = Quantity.ZERO;
                }
                Quantity reorderPoint;
                if (autoPoTransformer.getPartReorderPointSum() != null && (!perLocationGroup || autoPoTransformer.getPartReorderLocationGroupId().equals(locationGroupIds[0]))) {
                    reorderPoint = new Quantity(autoPoTransformer.getPartReorderPointSum());
                } else {
                    reorderPoint = Quantity.ZERO;

                }
                // Shortfall before the reorder point, computed as allocated minus (on hand plus on
                // order). For example, allocated 10, on hand 4 and on order 2 give 4.
                Quantity needed = qtyAllocated.subtract(qtyOnHand.add(qtyOnOrder));
                // The part is skipped when stock still covers the reorder point. For example,
                // needed -3 with reorder point 2 sums to -1.
                if (needed.add(reorderPoint).lessThan(Quantity.ZERO)) {
                    continue;
                }
                // Order up to the target level. With needed 4 and target 20, the suggestion
                // becomes 24.
                needed = needed.add(targetLevel);

                // A zero need means nothing to order. For example, needed −5 with reorder point 5
                // passes the check above, because 0 is not below zero. Adding target 5 then gives
                // 0, and the part is skipped.
                if (needed.isZero()) {
                    continue;
                }

                // This setting raises the need to the vendor's minimum order quantity when that
                // minimum is positive and larger than the need.
                if (SystemPropertyConst.VENDOR_USE_MIN_QTY_AUTO_GEN_PO.getBoolean()) {
                    // Copied to a final local so the lambda below can read it.
                    int finalVendorIdData = vendorIdData;
                    // Uses the first vendor-part record of this part whose vendor id equals the
                    // row's vendor. For example, a need of 3 with a minimum of 10 becomes 10,
                    // while a need of 12 stays 12.
                    VendorPartFpo vendorPartHelper = logicPart.getVendorPartList(partId).stream()
                            .filter(vendorPart -> vendorPart.getVendorId() == finalVendorIdData)
                            .findFirst()
                            .orElse(null);
                    if (vendorPartHelper != null &&
                            vendorPartHelper.getQtyMin().greaterThan(Quantity.ZERO) &&
                            vendorPartHelper.getQtyMin().greaterThan(needed)) {
                        needed = vendorPartHelper.getQtyMin();
                    }
                }

                Integer uomId = autoPoTransformer.getPartUomId();
                // 0 means the row carries no vendor UOM.
                int vendorUomId = 0;
                if (autoPoTransformer.getVendorUomId() != null) {
                    vendorUomId = autoPoTransformer.getVendorUomId();
                }

                // Without a vendor UOM, the part's own UOM is used, so the conversion below
                // changes nothing.
                if (vendorUomId == 0) {
                    vendorUomId = uomId;
                }
                // The need is in the part UOM, and this converts it to the vendor's ordering UOM.
                // A null result means the two UOMs cannot be converted, which stops the whole run
                // with an error.
                Quantity suggested = UOMUtil.convertQty(needed, uomId, vendorUomId);
                if (suggested == null) {
                    throw new FbiException(FbiMessage.UOM_CANNOT_CONVERT);
                }
                // If the conversion gives a negative value, the suggestion falls back to the
                // unconverted need in the part UOM.
                if (suggested.lessThan(Quantity.ZERO)) {
                    suggested = needed;
                    vendorUomId = uomId;
                }
                // 0 when the vendor UOM has no type, so in that case only the roundUp flag can
                // trigger rounding.
                int uomTypeId = 0;
                if (autoPoTransformer.getVendorUomTypeId() != null) {
                    uomTypeId = autoPoTransformer.getVendorUomTypeId();
                }
                // Count-type vendor UOMs are always rounded up. Other UOMs are rounded up only
                // when roundUp is set.
                if (uomTypeId == UOMTypeConst.COUNT.getId() || roundUp) {
                    suggested = suggested.roundUp();
                }
                // The vendor UOM code stays null when the row has none, even though the vendor UOM
                // id above falls back to the part's UOM.
                String uom = autoPoTransformer.getPartUomCode();
                String vendorUom = null;
                if (autoPoTransformer.getVendorUomCode() != null) {
                    vendorUom = autoPoTransformer.getVendorUomCode();
                }
                String pn = autoPoTransformer.getPartNum();
                String partNum = null;
                // With vendor part numbers shown, a differing vendor number is followed by the
                // part number in parentheses, as in "V-100 (P-100)".
                if (showVpn && autoPoTransformer.getVendorPartNumber() != null) {
                    partNum = autoPoTransformer.getVendorPartNumber();
                    if (partNum.equals(pn)) {
                        partNum = pn;
                    } else {
                        partNum += " (" + pn + ")";
                    }
                } else {
                    partNum = pn;
                }
                // The vendor part's last cost, converted to the home currency when multi-currency
                // is on.
                Money lastCost = getLastCost(autoPoTransformer);

                AutoPoData autoPoData = new AutoPoData();
                autoPoData.setVendorName(autoPoTransformer.getVendorName());
                autoPoData.setPartNum(partNum);
                autoPoData.setPartDescription(autoPoTransformer.getPartDescription());
                autoPoData.setQtyOnHand(qtyOnHand);
                autoPoData.setQtyOnOrder(qtyOnOrder);
                autoPoData.setQtyAllocated(qtyAllocated);
                autoPoData.setTargetLevel(targetLevel);
                autoPoData.setQtyNeeded(needed);
                autoPoData.setPartUomCode(uom);
                autoPoData.setQtySuggested(suggested);
                autoPoData.setVendorUomCode(vendorUom);
                autoPoData.setVendorId(vendorIdData);
                autoPoData.setPartId(partId);
                autoPoData.setPartUomId(uomId);
                autoPoData.setVendorUomId(vendorUomId);
                autoPoData.setReorderLevel(reorderPoint);
                autoPoData.setQtyOnDropShip(qtyOnDropShip);
                autoPoData.setLastCost(lastCost);
                // Pooled rows carry group 0, which is also the group value addOrReplaceAutoPoData
                // matches on.
                autoPoData.setLocationGroupId(perLocationGroup ? locationGroupIds[0] : 0);
                // A blank PO number and note for the caller to fill in.
                autoPoData.setPoNum("");
                autoPoData.setNote("");
                autoPoData.setLeadTime(autoPoTransformer.getLeadTime());

                // Rows are de-duplicated by part and location group. Only the row with the larger
                // need is kept.
                addOrReplaceAutoPoData(returnDataList, autoPoData);
            }
        }
        // An empty result is reported as an error rather than an empty list.
        if (Util.isEmpty(returnDataList)) {
            throw new FbiException(FbiMessage.RESPONSE_INVALID);
        }
        return returnDataList;
    }

    /**
     * Linear scan of the list, so the cost grows with the square of the result size. When the need
     * is equal, the first row seen wins.
     */
    private void addOrReplaceAutoPoData(List<AutoPoData> returnDataList, AutoPoData newAutoPoData) {
        for (int i = 0; i < returnDataList.size(); i++) {
            AutoPoData existing = returnDataList.get(i);
            if (existing.getLocationGroupId() == newAutoPoData.getLocationGroupId() && existing.getPartId() == newAutoPoData.getPartId()) {
                // Only a strictly larger need replaces the stored row, in place, keeping its
                // position in the list. For example, a need of 5 replaces 3, but 5 does not
                // replace 5.
                if (existing.getQtyNeeded().lessThan(newAutoPoData.getQtyNeeded())) {
                    returnDataList.set(i, newAutoPoData);
                }

                return;
            }
        }

        // No row for this part and group exists yet, so the new one is appended.
        returnDataList.add(newAutoPoData);
    }

    /**
     * Map keys have the form "partId-locationGroupId", for example "12-3". Groups with no entry
     * add nothing.
     */
    private Quantity getQuantity(Map<String, Quantity> quantityMap, Integer partId, Integer[] locationGroupIds) {
        Quantity total = Quantity.ZERO;

        for (Integer locGroupId : locationGroupIds) {
            // A null group id builds a key such as "12-null", which finds no entry and adds
            // nothing.
            Quantity qty = quantityMap.get(partId + "-" + locGroupId);
            if (qty != null) {
                total = total.add(qty);
            }
        }

        return total;
    }

    /**
     * Reverses stock on a tag for adjust's event code 15. It takes qty off the tag, deletes the
     * listed serial rows and writes a negative log. It then lets the cost manager reverse cost
     * layers and returns the cost that manager reports. qty is the amount to cancel, not a target
     * count.
     */
    private Money cancelInventory(
            Tag tag,
            Quantity qty,
            Money totalCost,
            List<SerialBox> serialList,
            String note,
            int invEvent,
            int tableId,
            int recordId
    ) throws FBException {
        // Serialized tags need exactly qty serials, and non-serialized tags must have none. This
        // is checked before anything is written.
        checkSerialNumberQuantity(tag, qty, serialList);
        // The reduced quantity is saved first, with saveSn true. Only then are the serial rows of
        // the cancelled units deleted.
        tag.setQuantity(tag.getQuantity().subtract(qty));
        saveTag(tag, true);
        deleteSerials(serialList, tag.getPartID());

        // The log records the negative change, for example −4 when 4 units are cancelled, along
        // with the tag, its location and the cancelled serials.
        InventoryLog inventoryLog = new InventoryLog(getEveModule(), invEvent, note);
        inventoryLog.getInventoryLogFpo().setChangeQty(qty.negate());
        inventoryLog.fillLog(tag, tag.getLocationID());
        if (tag.isSerialized()) {
            inventoryLog.setSerialNum(serialList);
        }
        inventoryLog.setTableInfo(tableId, recordId);
        inventoryLog.save();
        // With no source record, the log points at itself. It is saved once to get an id, then
        // saved again with that id as its record id.
        if (tableId == 0) {
            inventoryLog.getInventoryLogFpo().setTableId(RecordTypeConst.INVENTORY_LOG.getId());
            inventoryLog.getInventoryLogFpo().setRecordId(inventoryLog.getInventoryLogFpo().getLongId());
            inventoryLog.setInventoryLogFpo(getInventoryLogRepository().save(inventoryLog.getInventoryLogFpo()));
        }
        // The cost layers are reversed against this log, and the cost the cost manager returns
        // replaces the one passed in.
        totalCost = costManager.cancel(CacheListType.PART.getFbData(tag.getPartID()), qty, totalCost, tableId, recordId, inventoryLog);
        // The tag is removed only after the cost reversal, and only if both its quantities are at
        // zero or below and its type allows deletion.
        deleteTagIfZero(tag);
        // Publishes this log for callers that read it after adjust returns.
        cycleCountInventoryLog.set(inventoryLog);

        return totalCost;
    }

    @FbReadOnlyTransactional
    public long getNextTagNum() {
        // The next free tag number from the tag repository's sequence.
        return getTagRepository().getNextTagNum();
    }

    @FbTransactional
    public void incrementPartTracking(PartTracking partTracking, int partId){
        // Copies the part tracking's current next value onto this part's part-to-tracking row and
        // saves it. The value itself is not changed here.
        PartToTrackingFpo partToTracking = getPartToTrackingRepository().findByPartAndTracking(partId, partTracking.getID());
        partToTracking.setNextValue(partTracking.getNextValue());
        getPartToTrackingRepository().save(partToTracking);
    }



    /**
     * Returns the quantity on hand for the tag's part.
     */
    @FbTransactional
    public Quantity addInventoryTag(
            Tag tag,
            Quantity qty,
            Money totalCost,
            List<SerialBox> serialList,
            int fromUomId,
            int toUomId,
            String note,
            Date actionDate,
            int customerId,
            int qbClassId) throws FBException {
        // The returned on-hand figure covers the user's location groups.
        return addInventoryTag(tag, qty, totalCost, serialList, fromUomId, toUomId, note, actionDate, customerId, qbClassId,
                logicLocationGroup.getUserLocationGroups());
    }

    private Money addInventory(
            Tag tag,
            Quantity qty,
            Money totalCost,
            List<SerialBox> serialList,
            String note,
            int invEvent,
            Date eventDate,
            int tableId,
            int recordId
    ) throws FBException {
        // No earlier consumption log is linked, so 0 is passed.
        return addInventory(tag, qty, totalCost, serialList, note, invEvent, eventDate, tableId, recordId, 0);
    }

    /**
     * Adds qty to a tag. It checks the part's serial setting against the tag, numbers the tag if
     * needed and raises its quantity. It then checks that the tag number is unique, saves the tag
     * with its serials, writes a positive log and adds cost layers. The return value is totalCost
     * as passed in; the cost manager's result is not read back.
     */
    private Money addInventory(
            Tag tag,
            Quantity qty,
            Money totalCost,
            List<SerialBox> serialList,
            String note,
            int invEvent,
            Date eventDate,
            int tableId,
            int recordId,
            long originalConsumptionLogId
    ) throws FBException {
        // The part comes from the server cache. A missing part is rejected before anything is
        // written.
        PartSearchImpl part = CacheListType.PART.getFbData(tag.getPartID());
        if (part == null) {
            throw new IllegalArgumentException("Part record not found. ID: " + tag.getPartID());
        }
        // A tag flagged as serialized whose part no longer tracks serials drops its serials and
        // the flag. The reverse case is rejected.
        if (tag.isSerialized()) {
            if (!part.isSerialized()) {
                serialList = new ArrayList<>();
                tag.setSerializedFlag(false);
            } else if (qty.greaterThan(Quantity.ZERO)) {
                checkSerialNumberQuantity(tag, qty, serialList);
            }
        } else {
            if (part.isSerialized()) {
                throw new IllegalArgumentException("Serialization has been turned on for part: "
                        + part.getNumber() + ". You must provide serial numbers to add inventory.");
            }
        }
        // A tag without a creation date gets the current time, for example a tag built by
        // cycleByLocation with a null cycle date.
        if (tag.getDateCreated() == null) {
            tag.setDateCreated(new Date());
        }
        // Tag numbers of zero or below are replaced by the next sequence number.
        if (tag.getNum() <= 0) {
            tag.setNum(getTagRepository().getNextTagNum());
        }
        // qty is the delta here. For example, a tag at 5 receiving qty 3 is stored as 8.
        tag.setQuantity(tag.getQuantity().add(qty));
        // The uniqueness check runs after numbering and before the save, so a clash writes
        // nothing.
        if (!getTagRepository().isTagNumUnique(tag.getTagID(), tag.getNum())) {
            throw new FBException("The tag number must be unique.");
        }
        if (tag.isSerialized()) {
            // The serial count is the number of boxes passed in. For positive adds,
            // checkSerialNumberQuantity has already matched it against qty.
            tag.getTracking().setSerialList(new Quantity(serialList.size()), serialList);
        }
        // Saving with saveSn true writes the serial rows. A serial already held by another serial
        // row of the part raises DuplicateSerialNumberException from saveTracking.
        saveTag(tag, true);
        InventoryLog inventoryLog = new InventoryLog(getEveModule(), invEvent, note);
        // An explicit event date replaces the log's default date.
        if (eventDate != null) {
            inventoryLog.getInventoryLogFpo().setEventDate(eventDate);
        }
        inventoryLog.setTableInfo(tableId, recordId);
        inventoryLog.getInventoryLogFpo().setChangeQty(qty);
        inventoryLog.fillLog(tag, tag.getLocationID());
        if (tag.isSerialized()) {
            inventoryLog.setSerialNum(serialList);
        }
        inventoryLog.save();
        // Without a source record the log is pointed at its own id, as in the cancel and remove
        // paths.
        if (tableId == 0) {
            inventoryLog.getInventoryLogFpo().setTableId(RecordTypeConst.INVENTORY_LOG.getId());
            inventoryLog.getInventoryLogFpo().setRecordId(inventoryLog.getInventoryLogFpo().getLongId());
            inventoryLog.setInventoryLogFpo(getInventoryLogRepository().save(inventoryLog.getInventoryLogFpo()));
        }
        // Cost layers are added last, against the saved log. originalConsumptionLogId is passed
        // through so the cost manager can relate this addition to an earlier consumption.
        costManager.add(part.getId(), qty, totalCost, inventoryLog, originalConsumptionLogId);
        // Stored after the cost layers are added, so a reader after adjust sees the log of this
        // add.
        cycleCountInventoryLog.set(inventoryLog);

        return totalCost;
    }

    /**
     * Returns the quantity on hand for the tag's part in the given location groups.
     */
    @FbTransactional
    public Quantity addInventoryTag(
            Tag tag,
            Quantity qty,
            Money totalCost,
            List<SerialBox> serialList,
            int fromUomId,
            int toUomId,
            String note,
            Date actionDate,
            int customerId,
            int qbClassId,
            Integer[] locationGroupIds
    ) throws FBException {
        // A DuplicateSerialNumberException raised anywhere in this block, including inside the
        // receive, is rewrapped below.
        try {
            // The quantity is converted into the tag's UOM before receiving. A from-UOM of 0 means
            // it is already in the target UOM.
            if (fromUomId != 0 && fromUomId != toUomId) {
                // Both UOM ids must be set and differ. Otherwise qty is used as given.
                qty = UOMUtil.convertQty(qty, fromUomId, toUomId, true);
            }
            if (actionDate == null) {
                actionDate = new Date();
            }
            // Receives with event code 10 and no source record, so the log points at itself. The
            // tag, serials, log and cost layers are written before the standard cost update and
            // the accounting hook.
            receive(tag, qty, totalCost, serialList, "Initial: " + note, 0, 0, actionDate);
            // Under standard costing, a part whose standard cost is zero takes the unit cost of
            // this first receipt. For example, 50.00 over 10 units gives 5.00. The part cache is
            // refreshed afterwards.
            if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
                // The part is read from the repository here, not from the cache, so the zero check
                // sees the stored standard cost.
                PartFpo partFpo = getPartRepository().findById(tag.getPartID());
                if (partFpo.getStdCost().isZero()) {
                    // Divides by qty, so a zero quantity here would divide by zero.
                    Money stdCost = totalCost.divide(qty);
                    partFpo.setStdCost(stdCost);
                    partFpo = getPartRepository().save(partFpo);
                    PartSearchImpl partSearch = logicPart.getPartSearch(partFpo);
                    ServerCache.addCacheObject(CacheListType.PART, partSearch);
                }
            }
            // The accounting hook runs last. If it fails, the exception leaves this method after
            // the receive has already been written in the same transaction.
            addInventoryTagTrigger(tag, totalCost, actionDate, customerId, qbClassId);

            return getQtyOnHand(tag.getPartID(), locationGroupIds);
        } catch (DuplicateSerialNumberException dsne) {
            // The duplicate-serial error is rewrapped with code -16631491 and a readable message.
            FBException fbe = new FBException(-16631491, new String[]{dsne.getMessage()}, dsne);
            fbe.setMessage("Serial Number " + dsne.getMessage() + " is a duplicate.");
            throw fbe;
        }
    }

    /**
     * Builds the add-inventory event for the accounting hook: part id and number, the tag's
     * quantity after the receive, the total cost, the customer, the action date and a class id.
     */
    private void addInventoryTagTrigger(Tag tag, Money totalCost, Date actionDate, int customerId, int qbClassId) throws FBException {
        // Trigger to create a PostRecord for the inventory added.
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("Part ID", tag.getPartID());
        trigger.add("Quantity", tag.getQuantity());
        trigger.add("totalCost", totalCost);
        trigger.add("CustomerID", customerId);
        if (actionDate != null) {
            trigger.add("Cycle Date", actionDate);
        }
        // When the part is not cached, a search object is built from the stored part and its UOM
        // code, here only to read the part number.
        PartSearchImpl partSearch = CacheListType.PART.getFbData(tag.getPartID());
        if (partSearch == null) {
            PartFpo partFpo = getPartRepository().findById(tag.getPartID());
            partSearch = new PartSearchImpl(partFpo, UOMUtil.getUom(partFpo.getUomId(), true).getCode());
        }
        trigger.add("Part Num", partSearch.getNumber());

        // Without a given QB class, use the one of the tag location's location group.
        int locationGroupId = CacheListType.LOCATION.getFbData(tag.getLocationID()).getLocationGroupId();
        if (qbClassId < 1) {
            qbClassId = getLocationGroupRepository().findById(locationGroupId).getQbClassId();
        }
        trigger.add("qbClassID", qbClassId);
        // Any non-zero result from the accounting hook fails the whole add.
        if (logicAccounting.onAddInventory(trigger) != 0) {
            throw new FBException("Unable to connect to the accounting system.\nPlease try again later");
        }
    }

    /**
     * Writes one log per changed non-serial tracking value and one per renamed serial. The tag is
     * saved last, with its tracking encoding regenerated.
     */
    private void modifyTag(Tag newTag, Tag oldTag, List<SerialBox> serialList) throws FBException {
        Tracking newTracking = newTag.getTracking();
        Tracking oldTracking = oldTag.getTracking();
        for (TrackingItem newTrackingItem : newTracking.getTrackingItemList()) {
            if (newTrackingItem.getPartTrackingType() != PartTrackingTypeConst.SERIAL_NUM) {
                // The matching old item is found by part tracking id, so the old tracking must
                // contain every non-serial item of the new one.
                TrackingItem oldTrackingItem = oldTracking.getTrackingItem(newTrackingItem.getPartTrackingID());
                if (!oldTrackingItem.getTrackingString().equals(newTrackingItem.getTrackingString())) {
                    String note = oldTrackingItem.getTrackingString() + " to " + newTrackingItem.getTrackingString();
                    // Each changed value gets its own log with event code 72 and a note such as
                    // "Red to Blue". The last of these logs stays in the per-thread field.
                    cycleCountInventoryLog.set(InventoryLog.createAndSave(getEveModule(), 72, note, oldTag, newTag, newTracking));
                }
            } else {
                // The new serial list is checked for duplicates, both within itself and against
                // other tags, before any change is logged.
                checkForDuplicateSerialNums(serialList, newTag);

                List<SerialBox> serialNumbers = new ArrayList<>();
                // Maps each stored serial-number id to its stored text for this tag. A serial
                // whose id is not in the map reads as null, so its note starts with "null to".
                HashMap<Long, String> serialMap = getSerialsByTag(newTag.getTagID());
                for (SerialBox serialBox : newTrackingItem.getSerialList()) {
                    for (SerialNum serialNum : serialBox.getSerialList()) {
                        String oldSerialNum = serialMap.get(serialNum.getID());
                        // Serials with no stored row (map value null) also count as changed.
                        if (!serialNum.getSerialNum().equals(oldSerialNum)) {
                            String note = oldSerialNum + " to " + serialNum.getSerialNum();
                            InventoryLog inventoryLog = new InventoryLog(getEveModule(), 72, note);
                            // The list is reused and holds only the current box, so each log names
                            // one serial box with a change of one.
                            serialNumbers.clear();
                            serialNumbers.add(serialBox);
                            inventoryLog.getInventoryLogFpo().setChangeQty(Quantity.ONE);
                            // Log against a copy of the tag's complete tracking
                            Tracking t2 = Util.cloneObject(newTag.getTracking());
                            inventoryLog.fillLog(oldTag, newTag, t2);
                            inventoryLog.setSerialNum(serialNumbers);
                            inventoryLog.save();
                        }
                    }
                }
            }
        }
        saveTag(newTag, true, true);
    }

    @FbTransactional
    public void cycleInventory(Tag tag, Quantity qty, List<SerialBox> serialList, String note, Date cycleDate, Money unitCost)
            throws FBException {
        // Customer and class −1 make doCycleTag take the class from the tag's location group. qty
        // is the counted total, not a delta.
        doCycleTag(tag, qty, serialList, note, cycleDate, unitCost, -1, -1, false);
    }

    @FbTransactional
    public void doCycleTag(Tag tag, Quantity qty, List<SerialBox> serialList, String note, Date cycleDate, Money unitCost, int customerId, int qbClassId, boolean voidedShipment)
            throws FBException {
    	// No earlier consumption log is linked, so 0 is passed.
    	doCycleTag(tag, qty, serialList, note, cycleDate, unitCost, customerId, qbClassId, voidedShipment, 0l);
    }

    /**
     * Takes the target absolute quantity for the tag, not a delta.
     */
    public void doCycleTag(Tag tag, Quantity qty, List<SerialBox> serialList, String note, Date cycleDate, Money unitCost, int customerId, int qbClassId, boolean voidedShipment, long originalConsumptionLogId)
            throws FBException {
        // Checked before any snapshot or event is built. The message reports tag id 0.
        if (tag == null) {
            throw new FBException(UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, 0));
        }
        // Snapshot taken before adjust changes the tag. It gives the delta for the cost and the
        // event, and it decides at the end whether the accounting hook runs.
        Quantity prevQty = tag.getQuantity();
        Money totalCost = null;
        // Update the inventory.
        int invEvent;
        // Cycle can either be used for adding or removing inventory.
        if (qty.greaterThan(prevQty)) {
            if (unitCost != null) {
                // Only the increase is priced. For example, unit cost 2.00, previous 5 and target
                // 8 give 6.00. Decreases leave totalCost null, and the remove path prices them
                // from cost layers.
                totalCost = unitCost.multiply(qty.subtract(prevQty));
            } else {
                // Without a unit cost, the cost manager's current unit cost for the part is used.
                unitCost = costManager.getCurrentUnitCost(tag.getPartID());
                totalCost = unitCost.multiply(qty.subtract(prevQty));
            }
            // With code 64, adjust adds the increase through addInventory. Code 65 makes it remove
            // the difference, and code 68 writes a log with no stock change.
            invEvent = 64;
        } else if (qty.lessThan(prevQty)) {
            invEvent = 65;
        } else {
            // no change in inv
            invEvent = 68;
        }
        // A voided shipment overrides whichever direction code was picked above.
        if (voidedShipment) {
            invEvent = 90;
        }
        // Trigger to create a PostRecord for the inventory adjustment.
        EVEvent trigger = EVEventUtil.createEvent();
        // The trigger carries the signed delta. It is negative when stock is counted down.
        trigger.add("Quantity", qty.subtract(prevQty));
        trigger.add("Part ID", tag.getPartID());
        trigger.add("Part Num", tag.getPartNumber());
        trigger.add("CustomerID", customerId);

        // Without a given QB class, use the one of the tag location's location group.
        int locationGroupId = tag.getLocation().getLocationGroupID();
        // Class ids below 1 mean "not given". The class of the tag's location group is used
        // instead.
        if (qbClassId < 1) {
            qbClassId = getLocationGroupRepository().findById(locationGroupId).getQbClassId();
        }
        trigger.add("qbClassID", qbClassId);
        // Clear any log left by an earlier call on this thread. Without this, the trigger could
        // carry a log written by some other operation.
        cycleCountInventoryLog.remove();
        // Table and record 0 make the add or remove log point at itself. On the code 65 path
        // adjust returns the removed cost negated.
        totalCost = adjust(tag, qty, serialList, note, invEvent, totalCost, cycleDate, 0, 0, originalConsumptionLogId);
        trigger.add("totalCost", totalCost);
        trigger.add("Cycle Date", cycleDate);
        // Reads the log that the adjust call above stored. The add path, the remove path and the
        // no-change branch of adjust each set it.
        trigger.addRawObject("inventoryLog", cycleCountInventoryLog.get().getInventoryLogFpo());

        // The accounting hook runs unless the quantity is unchanged and the call is not a voided
        // shipment. A voided shipment always posts, even when the quantity stays the same.
        if (!(qty.equals(prevQty) && !voidedShipment)) {
            if (logicAccounting.onCycleCountAdj(trigger) != 0) {
                cycleCountInventoryLog.remove();
                throw new FBException("Unable to create PostRecord for Cycle Count Adjustment.");
            }
        }
        // Clear on every successful exit so the next call on this pooled thread starts empty.
        cycleCountInventoryLog.remove();
    }

    /**
     * Adds stock for API callers by part number and location tag number. It resolves and checks
     * the part and location, and defaults the UOM, unit cost and tracking. It then reuses or
     * creates the tag and calls addInventoryTag.
     */
    @FbTransactional
    public Tag addInventoryApi(String partNumber, Quantity qty, int uomId, Money cost,
                               String note, Tracking tracking, long locationTagNum, long tagNum, int customerId)
            throws FBException, FbiException {
        // First, find the part
        PartFpo partFpo = getPartRepository().findByNum(partNumber);
        if (partFpo == null) {
            throw new FBException("Invalid part number: " + partNumber);
        }
        // Only inventory-type parts can hold stock on tags.
        if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
            throw new FBException("Can only add inventory to inventory type parts.");
        }
        // next, the location
        Location location = objectManager.getLocationByTag(locationTagNum);
        if (location == null) {
            throw new FBException("Invalid location tag number: " + locationTagNum);
        }
        // Default other values
        if (uomId <= 0) {
            // A UOM id of zero or below means the part's own UOM, so addInventoryTag converts
            // nothing.
            uomId = partFpo.getUomId();
        }
        if (cost == null) {
            // A null cost means the current unit cost. Either way cost is per unit and is
            // multiplied by qty below.
            cost = costManager.getCurrentUnitCost(partFpo.getId());
        }
        if (tracking == null) {
            tracking = new TrackingImpl();
        }
        // The tag is looked up by number. When none is found, a new tag is made at the location
        // with the given tracking.
        Tag tag = objectManager.getTag(Long.toString(tagNum));
        // The lookup is by tag number as text. When no tag has that number, a new one is built.
        if (tag == null) {
            tag = new TagImpl();
            tag.setDateCreated(Calendar.getInstance().getTime());
            // A new tag takes the next sequence number, not tagNum.
            tag.setNum(getTagRepository().getNextTagNum());
            tag.setLocation(location);
            tag.setPartID(partFpo.getId());
            tag.setTracking(tracking);
        } else {
            // check existing
            if (tag.getPartID() != partFpo.getId()) {
                throw new FBException("Existing Tag specifies a part different from the one being added: " + partNumber);
            } else if (tag.getLocationID() != location.getLocationID()) {
                throw new FBException("Existing Tag specifies a location different from the one being added: " + locationTagNum);
            } else if (tracking.isTrackingSomething() && !tag.isCompatible(tracking, partFpo.getId())) {
                throw new FBException("Existing Tag is not compatible with the new tracking information: " + tracking.toString());
            }
        }
        // The total cost is unit cost × qty in the caller's UOM. Only qty is converted to the part
        // UOM inside addInventoryTag. The empty location-group array is passed through to the
        // on-hand lookup.
        addInventoryTag(tag, qty, cost.multiply(qty), tracking.getSerialList(), uomId, partFpo.getUomId(),
                note, new Date(), customerId, -1, new Integer[0]);

        // The tag carries the id that saveTag assigned during the receive.
        return tag;
    }

    @FbTransactional
    public void scrapInventoryTag(long tagId, String note, Quantity qty, List<SerialBox> specifiedSerials, Date scrapDate, int customerId, int qbClassId) throws FBException, FbiException {
        // A quantity of zero or less deletes the tag outright instead of scrapping stock.
        if (qty.lessThanOrEqualTo(Quantity.ZERO)) {
            // This path writes no inventory log, cost change or accounting event.
            getTagRepository().delete(tagId);
        } else {
            Tag tag = objectManager.getTag(tagId);
            if (tag == null) {
                throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagId));
            }
            // With serials given, only those that belong to this tag count toward what can be
            // scrapped.
            Quantity movableAmount = countMovable(tag, specifiedSerials);
            // For example, three serials of which two belong to this tag allow at most 2, so
            // asking for 3 fails.
            if (qty.greaterThan(movableAmount)) {
                throw new InsufficientInventoryException("There is not enough inventory to fulfill this request.");
            }
            // The quantity and serials are passed on as given, and adjust removes them through
            // event code 67.
            triggerScrapInventory(note, qty, tag, specifiedSerials, scrapDate, customerId, qbClassId);
        }
    }

    @FbReadOnlyTransactional
    public List<Tag> getTagDataForPartLocation(int partId, int locationId) {
        // One full tag load per stored row, so the list keeps the repository's row order.
        List<Tag> tagList = new ArrayList<>();
        for (TagFpo tagFpo : getTagRepository().findTagDataForPartLocation(partId, locationId)) {
            tagList.add(objectManager.getTag(tagFpo.getLongId()));
        }

        return tagList;
    }

    /**
     * @return the serial numbers of the boxes that the part does not hold in its inventory (no
     *         serial box of the part carries that number of that part tracking); empty when all are
     *         found
     */
    @FbReadOnlyTransactional
    public List<SerialNum> isSerialValid(List<SerialBox> serialList, int partId) {
        List<SerialNum> invalidSerialNums = new ArrayList<>();
        if (serialList == null) {
            return invalidSerialNums;
        }
        for (SerialBox serialBox : serialList) {
            for (SerialNum serialNum : serialBox.getSerialList()) {
                // A serial counts as held when a serial row exists with the same text, part and
                // tracking type.
                if (getSerialRepository().findByNumberPartAndType(serialNum.getSerialNum(), partId, serialNum.getPartTrackingID()) == null) {
                    invalidSerialNums.add(serialNum);
                }
            }
        }
        return invalidSerialNums;
    }

    @FbReadOnlyTransactional
    public void checkForCommittedNumber(Tracking tracking, Tag tag) throws FBException {
        // Every serial in tracking must be among the tag's current serials, and the first one
        // missing throws. The comparison relies on SerialBox equality.
        List<SerialBox> numList = objectManager.getTracking(tag.getTagID(), tag.tracksSerialNumbers(), false).getSerialList();
        for (SerialBox serialNum : tracking.getSerialList()) {
            if (!numList.contains(serialNum)) {
                throw new FBException("Serial Number already committed.");
            }
        }
    }

    @FbTransactional
    public void moveInventoryRest(InventoryAdjustmentRest inventoryAdjustmentRest) throws FBException, FbiException {
        // The validator checks the move right and supplies the source location, destination, part,
        // quantity, tracking, note and date.
        InventoryAdjustment inventoryAdjustment = validatorInventory.validateInventoryMove(inventoryAdjustmentRest, AccessRights.INVENTORY_MOVE);

        Location sourceLocation = objectManager.getLocation(inventoryAdjustment.getSourceLocationId());
        Location destinationLocation = objectManager.getLocation(inventoryAdjustment.getLocationId());
        // Compared by location id, so two objects for the same location are still rejected.
        if (sourceLocation.getLocationID() == destinationLocation.getLocationID()) {
            throw new FBException("Source location and end location cannot be the same.");
        }
        Part part = objectManager.getPart(inventoryAdjustment.getPartId());
        if (part == null) {
            throw new FBException("Part not found.");
        }
        // The inventory manager carries out the move itself, with its logs and tag changes.
        inventoryManager.move(sourceLocation, destinationLocation, part, inventoryAdjustment.getQuantity(), inventoryAdjustment.getTracking(), inventoryAdjustment.getNote(), 0, inventoryAdjustment.getDate());
    }

    @FbTransactional
    public void scrapInventoryRest(InventoryAdjustmentRest inventoryAdjustmentRest) throws FBException, FbiException {
        // Checked against the scrap right. The part is loaded by id and passed on as it is.
        InventoryAdjustment inventoryAdjustment = validatorInventory.validateInventoryAdjustment(inventoryAdjustmentRest, AccessRights.INVENTORY_SCRAP);

        scrapInventory(inventoryAdjustment.getLocationId(),
                objectManager.getPart(inventoryAdjustment.getPartId()),
                inventoryAdjustment.getQuantity(),
                inventoryAdjustment.getTracking(),
                inventoryAdjustment.getNote(),
                inventoryAdjustment.getCustomerId(),
                inventoryAdjustment.getQbClassId(),
                inventoryAdjustment.getDate());
    }

    @FbTransactional
    public void scrapInventory(Location location, Part part, Quantity quantity, Tracking tracking, String note, int customerId, int classId, Date date) throws FBException, FbiException {
        // Delegates by location id.
        scrapInventory(location.getLocationID(), part, quantity, tracking, note, customerId, classId, date);
    }

    @FbTransactional
    public void scrapInventory(int locationId, Part part, Quantity quantity, Tracking tracking, String note, int customerId, int classId, Date date) throws FBException, FbiException {
        // Tags are consumed in the order returned. Each tag gives up at most its available
        // quantity.
        List<Tag> tagList = inventoryManager.getTagList(objectManager.getLocationOld(locationId), part, tracking, -1, null);

        // remainder counts down as tags are scrapped and must reach zero by the end.
        Quantity remainder = quantity;
        for (Tag tag : tagList) {
            // Tags whose stock is all committed, or that are empty, give nothing.
            if (tag.getQuantityAvailable().lessThanOrEqualTo(Quantity.ZERO)) {
                continue;
            }
            Quantity qtyAvailable = tag.getQuantityAvailable();
            // The tag can give its whole available quantity. For example, remainder 10 and a tag
            // with 4 available scraps 4 and leaves 6.
            if (qtyAvailable.lessThanOrEqualTo(remainder)) {
                // Only the requested serials that sit on this tag are passed on.
                Tracking commonSerialNumbers = TrackingUtil.getCommonSerialNumbers(tracking, tag.getTracking());
                // A tag without the requested serials is skipped.
                if (tracking.isTrackingSN() && !commonSerialNumbers.isTrackingSN()) {
                    continue;
                }
                triggerScrapInventory(note, tag.getQuantityAvailable(), tag, commonSerialNumbers.getSerialList(), date, customerId, classId);
                remainder = remainder.subtract(qtyAvailable);
            } else {
                // The tag holds more than is still needed, so only the remainder is scrapped and
                // the loop ends. For example, remainder 6 taken from a tag with 9 available.
                Tracking commonSerialNumbers = TrackingUtil.getCommonSerialNumbers(tracking, tag.getTracking());
                if (tracking.isTrackingSN() && !commonSerialNumbers.isTrackingSN()) {
                    continue;
                }
                triggerScrapInventory(note, remainder, tag, commonSerialNumbers.getSerialList(), date, customerId, classId);
                remainder = Quantity.ZERO;
                break;
            }
        }
        // The whole scrap fails if the tags together could not supply the full quantity.
        if (!remainder.isZero()) {
            throw new InsufficientInventoryException("There is not enough inventory to fulfill this request.");
        }
    }

    @FbTransactional
    public void cycleTag(Date cycleDate, Quantity qty, Tag tag, List<SerialBox> serialList, String note, Money unitCost, int customerId, int qbClassId) throws FBException, FbiException {
        // Two checks run before the cycle: a missing tag, and a count below the committed
        // quantity, such as counting a tag with 4 committed down to 3.
        if (tag == null) {
            throw new TagNotFoundException("The specified tag was not found.");
        }
        // A count may not go below what is committed on the tag.
        if (qty.lessThan(tag.getQuantityCommitted())) {
            throw new InsufficientInventoryException("New quantity is less than what has been committed.");
        }
        if (cycleDate == null) {
            cycleDate = new Date();
        }
        // qty is the new total for this one tag, and voidedShipment is false.
        doCycleTag(tag, qty, serialList, note, cycleDate, unitCost, customerId, qbClassId, false);
    }

    @FbTransactional
    public void addInventoryRest(InventoryAdjustmentRest inventoryAdjustmentRest) throws FBException, FbiException {
        // With createNew true, the request quantity is added on top of what the matching tags
        // hold, priced at the request's unit cost.
        InventoryAdjustment inventoryAdjustment = validatorInventory.validateInventoryAdjustment(inventoryAdjustmentRest, AccessRights.INVENTORY_ADD);

        cycleByLocation(inventoryAdjustment.getDate(),
                inventoryAdjustment.getQuantity(),
                inventoryAdjustment.getUnitCost(),
                inventoryAdjustment.getLocationId(),
                inventoryAdjustment.getPartId(),
                inventoryAdjustment.getTracking(),
                inventoryAdjustment.getNote(),
                inventoryAdjustment.getCustomerId(),
                inventoryAdjustment.getQbClassId(),
                true,
                null);
    }

    @FbTransactional
    public void cycleInventoryRest(InventoryAdjustmentRest inventoryAdjustmentRest) throws FBException, FbiException {
        // With createNew false and no unit cost, the request quantity is the target total, and any
        // increase is priced by the cost manager.
        InventoryAdjustment inventoryAdjustment = validatorInventory.validateInventoryAdjustment(inventoryAdjustmentRest, AccessRights.INVENTORY_CYCLE);

        cycleByLocation(inventoryAdjustment.getDate(),
                inventoryAdjustment.getQuantity(),
                null,
                inventoryAdjustment.getLocationId(),
                inventoryAdjustment.getPartId(),
                inventoryAdjustment.getTracking(),
                inventoryAdjustment.getNote(),
                inventoryAdjustment.getCustomerId(),
                inventoryAdjustment.getQbClassId(),
                false,
                null);
    }

	@FbTransactional
	public void cycleByLocation(Date cycleDate, Quantity qty, Money unitCost, int locationId, int partId,
			Tracking tracking, String note, int customerId, int qbClassId, boolean createNew, String woNum)
			throws FBException {
		// No voided shipment and no existing tag. The returned tag is discarded.
		cycleByLocation(cycleDate, qty, unitCost, locationId, partId, tracking, note, customerId, qbClassId, createNew,
				woNum, false, null);
	}

	@FbTransactional
	public Tag cycleByLocation(Date cycleDate, Quantity qty, Money unitCost, int locationId, int partId, Tracking tracking,
			String note, int customerId, int qbClassId, boolean createNew, String woNum, boolean voidedShipment,
			Tag existingTag) throws FBException {
    	// No earlier consumption log is linked, so 0 is passed.
    	return 	cycleByLocation(cycleDate, qty, unitCost, locationId, partId, tracking,
				note, customerId, qbClassId, createNew, woNum, voidedShipment,
				existingTag, 0l);
    }

    /**
     * Makes the stock of one part with given tracking at one location match a count, or with
     * createNew adds to it, spreading the change over the matching tags through doCycleTag.
     * Serialized stock is changed by serial differences, other stock by quantity. Returns the
     * first matching tag, the given tag, or the new tag built when none matched.
     */
    public Tag cycleByLocation(Date cycleDate, Quantity qty, Money unitCost, int locationId, int partId, Tracking tracking,
			      String note, int customerId, int qbClassId, boolean createNew, String woNum, boolean voidedShipment,
			      Tag existingTag, long originalConsumptionLogId) throws FBException {
        Tag newTag = null;
        List<Tag> tagList = new ArrayList<>();
        if (existingTag == null) {
            try {
                // Tags at the location whose tracking matches the request. The first of them
                // becomes the returned tag.
                tagList = objectManager.getTagsByTracking(locationId, partId, tracking);
                if (!tagList.isEmpty()) {
                    newTag = tagList.get(0);
                }
            } catch (FbiException e) {
                throw new FBException(e);
            }
        } else {
            // A given tag is the only one cycled.
            newTag = existingTag;
            tagList.add(newTag);
        }
        Tracking originalSnTracking = new TrackingImpl();
        List<SerialBox> originalSnList = new ArrayList<>();
        Quantity originalQty = Quantity.ZERO;
        // With a work order number, only tags of that work order count toward the original
        // quantity and serials. Tags for other work orders are left untouched.
        if (!Util.isEmpty(woNum)) {
            List<Tag> removeList = new ArrayList<>();
            for (Tag tag : tagList) {
                if (!tag.getWONum().equals(woNum)) {
                    removeList.add(tag);
                    continue;
                }
                // For example, tags of this work order holding 2 and 3 give an original quantity
                // of 5.
                originalQty = originalQty.add(tag.getQuantity());
                originalSnList.addAll(tag.getSerialNumbers());
            }
            // Removed after the loop, since removing during the for-each would throw
            // ConcurrentModificationException.
            for (Tag tag : removeList) {
                tagList.remove(tag);
            }
        } else {
            for (Tag tag : tagList) {
                originalQty = originalQty.add(tag.getQuantity());
                originalSnList.addAll(tag.getSerialNumbers());
            }
        }
        // No matching tag exists yet, so a new child tag is built. It takes only the tracking
        // items shared by all entries, and the serials are applied later through doCycleTag.
        if (tagList.isEmpty()) {
            newTag = new TagImpl();
            // If cycleDate is null at this point, the creation date stays null until addInventory
            // stamps the current time when it receives stock into this tag.
            newTag.setDateCreated(cycleDate);
            newTag.setNum(getTagRepository().getNextTagNum());
            newTag.setPartID(partId);
            // New stock is created as a child tag.
            newTag.setTypeID(TagTypeConst.CHILD.getId());
            try {
                newTag.setLocation(objectManager.getLocationOld(locationId));
            } catch (FbiException e) {
                throw new FBException(e);
            }
            if (tracking != null) {
                // The flags follow the request's tracking, so a request with serials builds a
                // serialized tag.
                newTag.setTrackingFlag(tracking.hasTrackingItem());
                newTag.setSerializedFlag(tracking.isTrackingSN());
                Tracking commonTracking = new TrackingImpl();
                commonTracking.setTrackingItemList(tracking.getCommonTrackingItems());
                newTag.setTracking(commonTracking);
            }
            // Added to the list so the loop below cycles it like any existing tag.
            tagList.add(newTag);
        }
        List<SerialBox> snToAdd = new ArrayList<>();
        Tracking snToRemoveTracking = new TrackingImpl();
        // Serial handling is decided by the first tag in the list.
        if (tagList.get(0).isSerialized()) {
            TrackingItem snTrackingItem = tagList.get(0).getTracking().getSerialTracking();
            if (snTrackingItem != null) {
                // Cloned so that setting the pooled serial list does not change the tag's own
                // tracking item.
                snTrackingItem = snTrackingItem.clone();
                // This item holds every serial on all matched tags. For example, 2 serials on one
                // tag and 3 on another give 5.
                snTrackingItem.setSerialList(new Quantity(originalSnList.size()), originalSnList);
                originalSnTracking.addTrackingItem(snTrackingItem);
            }
            // When adding new stock, any serial that is already on hand is treated as a duplicate.
            if (createNew) {
                // Requested serials that are already present on the matched tags.
                List<SerialBox> matches = originalSnTracking.getSerialList().stream()
                        .filter(sn -> tracking.getSerialList().contains(sn))
                        .collect(Collectors.toList());
                if (!matches.isEmpty()) {
                    String message = "Serial Number(s): ";
                    List<String> serialNumbers = new ArrayList<>();
                    for (SerialBox serialBox : matches) {
                        for (SerialNum serialNum : serialBox.getSerialList()) {
                            serialNumbers.add(serialNum.getSerialNum());
                        }
                    }
                    message = message + String.join(", ", serialNumbers);
                    throw new DuplicateSerialNumberException(new DuplicateSerialNumberException(message));
                }
            }
            // Serials in the request but not on hand get an id of -1. This makes saveTag create
            // new serial rows for them.
            snToAdd = TrackingUtil.subtractSerialNumbers(tracking, originalSnTracking).getSerialList();
            for (SerialBox serialBox : snToAdd) {
                serialBox.setSerialID(-1);
            }
            // Only a target-count cycle removes serials. Those on hand but missing from the
            // request are removed.
            if (!createNew) {
                snToRemoveTracking = TrackingUtil.subtractSerialNumbers(originalSnTracking, tracking);
            }
            for (SerialBox serialBox : snToRemoveTracking.getSerialList()) {
                // Committed serials may never be removed by a count. This check runs before any
                // quantity is touched.
                if (serialBox.isCommitted()) {
                    throw new FBException("Cannot remove committed serial number " + serialBox.toString());
                }
            }
        }
        // Defaulted here, after any new tag has already taken its creation date.
        if (cycleDate == null) {
            cycleDate = new Date();
        }
        // With createNew the qty is added on top of what exists. Otherwise qty is the target total
        // across all matching tags. For example, tags holding 3 and 4 with qty 10 give a
        // difference of 3.
        Quantity difference = createNew ? qty : qty.subtract(originalQty);
        for (Tag tag : tagList) {
            // Available is quantity minus committed, read before this tag changes.
            Quantity availableQty = tag.getQuantityAvailable();
            // When reducing, tags with nothing available are skipped. Committed stock is never
            // cycled away here.
            if (availableQty.lessThanOrEqualTo(0) && difference.isNegative()) {
                continue;
            }
            try {
                // For non-serialized tags, a decrease takes from each tag's available stock in
                // list order until difference reaches zero.
                if (!tag.isSerialized()) {
                    // For non-serialized tags the whole increase goes onto the first tag visited.
                    if (difference.isPositive()) {
                        doCycleTag(tag, tag.getQuantity().add(difference), null, note, cycleDate, unitCost, customerId, qbClassId, voidedShipment, originalConsumptionLogId);
                        difference = Quantity.ZERO;
                        continue;
                    } else if (tag.getQuantityAvailable().greaterThan(difference.abs())) {
                        // This tag covers the rest of the decrease. For example, difference −3
                        // with 5 available cycles the tag down by 3.
                        doCycleTag(tag, tag.getQuantity().add(difference), null, note, cycleDate, unitCost, customerId, qbClassId, voidedShipment, originalConsumptionLogId);
                        difference = Quantity.ZERO;
                        continue;
                    } else {
                        // The tag gives all it has available and the rest carries on. For example,
                        // difference −7 with 5 available lowers the tag by 5 and leaves −2.
                        // Exactly 3 available with −3 also lands here and ends at 0. Once
                        // difference is 0, later tags with available stock are still cycled, with
                        // a change of zero.
                        doCycleTag(tag, tag.getQuantity().subtract(availableQty), null, note, cycleDate, unitCost, customerId, qbClassId, voidedShipment, originalConsumptionLogId);
                        difference = difference.add(availableQty);
                        continue;
                    }
                }
                // For serialized tags the change is driven by the serial differences, not by the
                // quantity. Removals come first, then all additions go onto the first tag
                // processed.
                Tracking tagTracking = tag.getTracking().clone();
                if (!snToRemoveTracking.getSerialList().isEmpty()) {
                    Tracking commonSNTracking = TrackingUtil.getCommonSerialNumbers(snToRemoveTracking, tagTracking);
                    if (!commonSNTracking.getSerialList().isEmpty()) {
                        int commonSNCount = commonSNTracking.getSerialList().size();
                        // The target count drops by the number of this tag's serials being
                        // removed, and those serials are removed with it.
                        doCycleTag(tag, tag.getQuantity().subtract(commonSNCount),
                                commonSNTracking.getSerialList(), note, cycleDate, unitCost, customerId, qbClassId, voidedShipment, originalConsumptionLogId);
                        // Removing raises difference toward zero. For example, −2 plus 2 removed
                        // gives 0.
                        difference = difference.add(commonSNCount);
                        // Serials already removed are dropped from the pending set, so a later tag
                        // cannot remove them again.
                        snToRemoveTracking = TrackingUtil.subtractSerialNumbers(snToRemoveTracking, commonSNTracking);
                    }
                }
                if (!snToAdd.isEmpty()) {
                    // The count rises by the number of new serial boxes. For example, a tag at 4
                    // with 2 new serials goes to 6.
                    doCycleTag(tag, tag.getQuantity().add(snToAdd.size()), snToAdd, note, cycleDate, unitCost, customerId, qbClassId, voidedShipment, originalConsumptionLogId);
                    difference = difference.subtract(snToAdd.size());
                    // The additions are cleared after being applied once, so later tags do not
                    // receive the same serials again.
                    snToAdd.clear();
                }
            } catch (DuplicateSerialNumberException e) {
                // Rethrown wrapped, so callers see a DuplicateSerialNumberException from this
                // method.
                throw new DuplicateSerialNumberException(e);
            }
        }
        // Any leftover difference means the target could not be reached with uncommitted stock.
        // Everything already cycled in this call is part of the same transaction.
        if (!difference.isZero()) {
            throw new InsufficientInventoryException("New quantity is less than what has been committed.");
        }
        return newTag;
    }

    /**
     * Rewrites tracking on each tag of the part at the location, for the work order, whose
     * tracking matches oldTracking. Tags without committed stock are edited in place through
     * adjust's code 60. A tag with committed stock whose non-serial values change is split: the
     * committed stock keeps the old values, and a new tag takes the new values and the uncommitted
     * stock.
     */
    @FbTransactional
    public void modifyTracking(int partId, int locationId, Tracking oldTracking, Tracking newTracking, int woId) throws FBException, FbiException {
        // Serials added by the edit (new minus old) are applied to each tag's serial list.
        Tracking serialDiff = TrackingUtil.subtractSerialNumbers(newTracking, oldTracking);
        for (Tag tag : objectManager.getTagsByTracking(locationId, partId, oldTracking, woId)) {
            // Tags with nothing available are left as they are.
            if (tag.getQuantityAvailable().lessThanOrEqualTo(Quantity.ZERO)) {
                continue;
            }
            Tag newTag = null;
            // Tags with committed stock are split. The uncommitted part moves to a new tag with
            // the new tracking, and the committed part keeps the old tracking.
            if (!tag.getQuantityCommitted().isZero()) {
                Tracking trackingOld = tag.getTracking();
                for (TrackingItem trackingItemOld : trackingOld.getTrackingItemList()) {
                    if (trackingItemOld.getPartTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                        continue;
                    }
                    // Only non-serial items are compared. The first differing one triggers the
                    // split and ends the comparison.
                    TrackingItem trackingItem = newTracking.getTrackingItem(trackingItemOld.getPartTrackingID());
                    if (!trackingItemOld.getTrackingString().equals(trackingItem.getTrackingString())) {
                        newTag = Util.cloneObject(tag);
                        // An id and number of -1 make saveTag insert a new row and assign a fresh
                        // tag number.
                        newTag.setTagID(-1);
                        newTag.setNum(-1);
                        Tracking tracking = new TrackingImpl();
                        tracking.setTrackingItemList(newTracking.getCommonTrackingItems());
                        newTag.setTracking(tracking);
                        // The new tag takes the available quantity and starts with nothing
                        // committed. For example, it takes 6 from a tag holding 10 with 4
                        // committed.
                        newTag.setQuantity(tag.getQuantityAvailable());
                        newTag.setQuantityCommitted(Quantity.ZERO);
                        List<SerialBox> uncommittedList = trackingOld.getUncommittedSerialList();
                        // The original tag keeps only its committed quantity. Its uncommitted
                        // serials move to the new tag.
                        tag.setQuantity(tag.getQuantityCommitted());
                        // The uncommitted serials are taken off the old tag's list. This relies on
                        // SerialBox equality.
                        trackingOld.getSerialList().removeAll(uncommittedList);
                        TrackingUtil.updateSNList(uncommittedList, serialDiff.getSerialList());
                        tracking.setSerialList(newTag.getQuantity(), uncommittedList);
                        break;
                    }
                }
            }
            try {
                if (newTag == null) {
                    Tracking tracking = tag.getTracking();
                    // The tag keeps its serials but takes the new common tracking items.
                    tracking.replaceTrackingItems(newTracking.getCommonTrackingItems());
                    TrackingUtil.updateSNList(tracking.getSerialList(), serialDiff.getSerialList());
                    // Without a split, the tag is edited in place through event 60. Only the
                    // uncommitted serials are passed for the duplicate check.
                    adjust(tag, Quantity.ZERO, tag.getTracking().getUncommittedSerialList(), "", 60, 0, 0);
                } else {
                    // Both tags are saved first, so the new tag has an id before modifyTag reads
                    // its stored serials and writes the change logs.
                    saveTag(tag, true);
                    saveTag(newTag, true);
                    modifyTag(newTag, tag, newTag.getSerialNumbers());
                }
            } catch (DuplicateSerialNumberException dsne) {
                // Uses the same error code as the duplicate-serial case in addInventoryTag.
                String msg = "Serial number `" + dsne.getMessage() + "` already exists for this part.";
                FBException fbException = new FBException(msg, dsne);
                fbException.setCode(-16631491);
                throw fbException;
            }
        }
    }

    @FbTransactional
    public void modifyTrackingRest(int partId, TrackingEditRest trackingEdit) throws FBException, FbiException {
        // Edit access and location access are checked before any lookup.
        validateAccess(AccessRights.INVENTORY_EDIT);
        validateLocationAccess(trackingEdit.getLocation());

        int locationId = trackingEdit.getLocation().getId();
        // The work order reference is validated and turned into an id.
        int woId = validatorInventory.validateWo(trackingEdit.getWo());
        PartSearchImpl part = validatorInventory.validatePart(partId);
        // Both trackings are validated against the part with zero quantity.
        Tracking oldTracking = validatorInventory.validateTracking(trackingEdit.getOldTracking(), true, part, Quantity.ZERO, false);
        Tracking newTracking = validatorInventory.validateTracking(trackingEdit.getNewTracking(), true, part, Quantity.ZERO, false);

        modifyTracking(partId, locationId, oldTracking, newTracking, woId);
    }

    @FbTransactional
    public void modifyInventoryTag(long tagId, Tracking tracking) throws FBException, FbiException {
        // Replaces the tracking of one tag and saves it through adjust's code 60, which logs each
        // changed value against the stored tag.
        Tag tag = objectManager.getTag(tagId);
        if (tag == null) {
            throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagId));
        }
        // Non-serial tracking values on a tag with committed stock may not change here. The caller
        // must split the tag first.
        if (!tag.getQuantityCommitted().isZero()) {
            Tracking trackingOld = tag.getTracking();
            for (TrackingItem trackingItemOld : trackingOld.getTrackingItemList()) {
                if (trackingItemOld.getPartTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                    continue;
                }
                TrackingItem trackingItem = tracking.getTrackingItem(trackingItemOld.getPartTrackingID());
                if (!trackingItemOld.getTrackingString().equals(trackingItem.getTrackingString())) {
                    throw new FBException("You may not change the tracking information on a tag with committed inventory.  Please yield the uncommitted inventory to a new tag first.");
                }
            }
        }
        // The whole tracking is replaced before adjust reloads the stored tag to compare the old
        // and new values.
        tag.setTracking(tracking);
        try {
            adjust(tag, Quantity.ZERO, tag.getTracking().getUncommittedSerialList(), "", 60, 0, 0);
        } catch (DuplicateSerialNumberException dsne) {
            String msg = "Serial number '" + dsne.getMessage() + "' already exists for this part.";
            FBException fbException = new FBException(msg, dsne);
            fbException.setCode(-16631491);
            throw fbException;
        }
    }

    @FbReadOnlyTransactional
    public List<InventoryQuantities> getInventoryNumbers(List<Integer> partIdList, List<Integer> locationGroupIdList) {
        // One result per view row, holding the row's part and the requested group list. The view's
        // Mo columns fill the WO fields.
        List<InventoryQuantities> list = new ArrayList<>();
        for (QtyInventoryViewFpo qtyInventoryView : getInventoryLogRepository().getQuantitiesForAllViewsByPartAndLocationGroup(partIdList, locationGroupIdList)) {
            InventoryQuantities qtys = new InventoryQuantitiesImpl(qtyInventoryView.getPartId(), locationGroupIdList);
            qtys.setQtyAllocPO(qtyInventoryView.getQtyAllocatedPo());
            qtys.setQtyAllocSO(qtyInventoryView.getQtyAllocatedSo());
            qtys.setQtyAllocTO(qtyInventoryView.getQtyAllocatedTo());
            qtys.setQtyAllocWO(qtyInventoryView.getQtyAllocatedMo());
            qtys.setQtyDropShip(qtyInventoryView.getQtyDropShip());
            qtys.setQtyNotAvailable(qtyInventoryView.getQtyNotAvailable());
            qtys.setQtyOnHand(qtyInventoryView.getQtyOnHand());
            qtys.setQtyOnOrderPO(qtyInventoryView.getQtyOnOrderPo());
            qtys.setQtyOnOrderSO(qtyInventoryView.getQtyOnOrderSo());
            qtys.setQtyOnOrderTO(qtyInventoryView.getQtyOnOrderTo());
            qtys.setQtyOnOrderWO(qtyInventoryView.getQtyOnOrderMo());
            list.add(qtys);
        }

        return list;
    }

    @FbReadOnlyTransactional
    public PartCostFpo getPartCogs(int partId) {
        PartCostFpo partCostFpo = getPartCostRepository().findByPartId(partId);
        if (partCostFpo == null) {
            // A part with no cost record gets a new, unsaved record with its id and the current
            // date.
            partCostFpo = new PartCostFpo();
            partCostFpo.setPartId(partId);
            partCostFpo.setDateCreated(new Date());
        }
        Quantity qty = getQtyOnHand(partId, null);
        // The returned record's quantity is synced to live on-hand stock. It is not saved here.
        if (!qty.equals(partCostFpo.getQty())) {
            partCostFpo.setQty(qty);
            partCostFpo.setTotalCost(partCostFpo.getTotalCost());
        }
        return partCostFpo;
    }

    /**
     * Returns a two-element array. Element 0 holds the tags of the part at the location. Element 1
     * holds their serials when hasSerials is set and is null otherwise.
     */
    @FbReadOnlyTransactional
    public Collection[] getPartLocationTags(int partId, int locationId, long tagId, boolean hasSerials) throws FbiException {
        List<Tag> tagList = objectManager.getTagsByPartAndLocation(partId, locationId);
        if (tagId > 0) {
            Tag compatibleTag = objectManager.getTag(tagId);
            if (compatibleTag != null) {
                // Iterates over a copy so tags can be removed from tagList during the loop.
                for (Tag tag : new ArrayList<>(tagList)) {
                    // Keeps only tags compatible with the given tag, and drops the tag itself.
                    if (tag.getTagID() == tagId || !compatibleTag.isCompatible(tag)) {
                        tagList.remove(tag);
                    }
                }
            } else {
                // An unknown tag id only logs a warning, and the unfiltered list is returned.
                FBLogger.warn("Could not find tagID: " + tagId);
            }
        }
        Collection[] returnValues = new Collection[2];
        returnValues[0] = tagList;
        if (hasSerials) {
            ArrayList<SerialBox> serialList = new ArrayList<>();
            for (Tag tag : tagList) {
                serialList.addAll(tag.getSerialNumbers());
            }
            returnValues[1] = serialList;
        }
        return returnValues;
    }

    /**
     * Returns the part record and the tag as a two-element array. A positive id is used ahead of
     * the tag number.
     */
    @FbReadOnlyTransactional
    public Object[] getTag(Long tagId, Long tagNum) {
        Tag tag = null;
        if (tagId != null && tagId > 0) {
            tag = objectManager.getTag(tagId, true);
        } else {
            if (tagNum != null) {
                tag = objectManager.getTag(Long.toString(tagNum), true);
            }
        }
        // An unknown tag yields an empty placeholder with an empty location, not null.
        if (tag == null) {
            tag = new TagImpl();
            tag.setLocation(new LocationImpl());
        }
        Object[] returnVals = new Object[2];
        // The part is read by the tag's part id, also for the empty tag.
        returnVals[0] = getPartRepository().findById(tag.getPartID());
        returnVals[1] = tag;

        return returnVals;
    }

    /**
     * A location id takes precedence over a tag number. The result is null when no tag row is
     * found.
     */
    @FbReadOnlyTransactional
    public Tag getLocationTagObject(Integer locationId, Long tagNum) {
        TagFpo tagFpo = null;
        if (locationId != null) {
            tagFpo = getTagRepository().findLocationTag(locationId);
        } else {
            if (tagNum != null) {
                tagFpo = getTagRepository().findByNum(tagNum);
            }
        }
        Tag tag = null;
        if (tagFpo != null) {
            tag = objectManager.getTag(tagFpo, true);
        }

        return tag;
    }

    @FbReadOnlyTransactional
    public boolean userHasAccess(int locationGroupId) {
        // Checks the current user's access to one location group.
        return getUserToLgRepository().userHasAccess(locationGroupId, getUserID());
    }

    /**
     * Returns an empty array when the number is free. Otherwise it returns the number and
     * "group-location", for example "Main-A" for group Main and location A.
     */
    @FbTransactional
    public String[] isTagNumUsed(long tagNum) {
        String[] returnString = new String[0];
        TagFpo tagFpo = getTagRepository().findByNum(tagNum);

        if (tagFpo != null) {
            // Location tags, parent tags and tags with any quantity count as in use. An empty
            // unused tag with this number is deleted as a side effect, freeing the number.
            if (tagFpo.getTypeId() == TagTypeConst.LOCATION.getId() || tagFpo.getTypeId() == TagTypeConst.PARENT.getId() ||
                    !tagFpo.getQty().isZero() || !tagFpo.getQtyCommitted().isZero()) {
                LocationSearch location = CacheListType.LOCATION.getFbData(tagFpo.getLocationId());
                LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(location.getLocationGroupId());

                String tagNumStr = Long.toString(tagNum);
                String locName = locationGroupFpo.getName() + "-" + location.getName();
                returnString = new String[]{tagNumStr, locName};
            } else {
                getTagRepository().delete(tagFpo);
            }
        }
        return returnString;
    }

    /**
     * Moves stock out of a tag. A transfer relocates the whole tag. Otherwise part or all of the
     * stock is yielded into an existing tag or into a new copy of the source.
     */
    @FbTransactional
    public void moveInventoryTag(MoveData moveData) throws FBException, FbiException {
        List<SerialBox> serialList = moveData.getSerialList();
        String note = moveData.getNote();
        long srcTagId = moveData.getSrcTagID();
        Tag srcTag = objectManager.getTag(srcTagId);
        // Also rejects ids below 1, even if a tag was returned for them.
        if (srcTag == null || srcTagId < 1) {
            throw new TagNotFoundException("Source tag not found.");
        }

        if (moveData.isTransfer()) {
            transfer(srcTag, moveData.getDstLocID(), note);
        } else {
            Tag dstTag;
            // A positive destination id selects an existing tag.
            if (moveData.getDstTagID() > 0) {
                dstTag = objectManager.getTag(moveData.getDstTagID());
                if (dstTag == null) {
                    throw new TagNotFoundException("Destination tag not found.");
                }
            } else {
                long tagNum = moveData.getDstTagNum();
                // A requested tag number must be free. Zero or below takes the next number from
                // the sequence.
                if (tagNum > 0) {
                    // isTagNumUsed may delete an empty, unused tag with this number, which frees
                    // the number.
                    String[] tagUsages = isTagNumUsed(tagNum);
                    if (tagUsages.length > 0) {
                        throw new DuplicateTagNumberException();
                    }
                } else {
                    tagNum = getTagRepository().getNextTagNum();
                }
                // The new destination tag is a copy of the source with id 0, so saveTag inserts
                // it. Quantities start at zero and are filled in by yieldResult.
                dstTag = Util.cloneObject(srcTag);
                dstTag.setTagID(0L);
                dstTag.setNum(tagNum);
                dstTag.setQuantity(Quantity.ZERO);
                dstTag.setQuantityCommitted(Quantity.ZERO);
                dstTag.setLocation(objectManager.getLocationOld(moveData.getDstLocID()));
                dstTag.setDateCreated(new Date());
            }
            // UOM −1 means qty is already in the part UOM. No source record and no event date are
            // given.
            yieldResult(srcTag, dstTag, serialList, moveData.getQty(), -1, note, 0, 0, null);
        }
    }

    /**
     * Returns an exception event with code −16631485, carrying the number and location name, when
     * the tag number is taken, or null when it is free.
     */
    @FbReadOnlyTransactional
    public EVEvent isTagNumUsed(EVEvent request, long tagNum) {
        String[] returnString = isTagNumUsed(tagNum);
        if (returnString.length > 0) {
            return EVEventUtil.exceptionEvent(request, -16631485, returnString);
        }
        return null;
    }

    /**
     * For example, four serials of which three sit on this tag give 3. With no serials, the tag's
     * available quantity is used.
     */
    private Quantity countMovable(Tag tag, List<SerialBox> serialList) {
        Quantity movable;
        // With serials given, the movable amount is the number of those serials that sit on this
        // tag.
        if (!Util.isEmpty(serialList)) {
            long tagId = tag.getTagID();
            int movableCount = 0;
            for (SerialBox serialBox : serialList) {
                if (serialBox.getTagID() == tagId) {
                    movableCount++;
                }
            }
            movable = new Quantity(movableCount);
        } else {
            movable = tag.getQuantityAvailable();
        }
        return movable;
    }

    /**
     * Scraps qty from a tag and posts it. It builds the event, removes the stock through adjust's
     * code 67 with no source record, and passes cost, date and the written log to the accounting
     * hook. A non-zero hook result throws after the stock has been removed.
     */
    private void triggerScrapInventory(String note, Quantity qty, Tag tag, List<SerialBox> serialList, Date scrapDate, int customerId, int qbClassId) throws FBException, FbiException {
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("Quantity", qty);
        trigger.add("Part ID", tag.getPartID());
        trigger.add("Part Num", tag.getPartNumber());
        trigger.add("CustomerID", customerId);

        int locationGroupId = CacheListType.LOCATION.getFbData(tag.getLocationID()).getLocationGroupId();

        if (qbClassId < 1) {
            qbClassId = getLocationGroupRepository().findById(locationGroupId).getQbClassId();
        }

        trigger.add("qbClassID", qbClassId);
        // Cleared first so the log read below is the one the scrap wrote.
        cycleCountInventoryLog.remove();
        // qty is removed as a delta. The cost returned by the remove path is not negated here.
        Money totalCost = adjust(tag, qty, serialList, note, 67, 0, 0);
        trigger.add("totalCost", totalCost);
        trigger.add("Cycle Date", scrapDate);
        trigger.addRawObject("inventoryLog", cycleCountInventoryLog.get().getInventoryLogFpo());
        if (logicAccounting.onScrapInventory(trigger) != 0) {
            throw new FBException("Unable to create PostRecord for Scrapping a part.");
        }
    }

    /**
     * Moves an entire tag to another location. It checks commitment and serial count, re-points
     * the tag's location, saves it with serials and writes a code 30 log naming the source
     * location. Returns the tag id.
     */
    @FbTransactional
    public long transfer(
            Tag tag,
            int destinationLocationId,
            String note
    ) throws FBException {
        // Transfer moves the whole tag. Any committed quantity blocks it.
        if (tag.getQuantityCommitted().greaterThan(Quantity.ZERO)) {
            throw new InsufficientInventoryException("You cannot move a tag that has been committed.");
        }
        // A serialized tag must list exactly as many serials as it holds.
        checkSerialNumberQuantity(tag, tag.getQuantity(), tag.getSerialNumbers());
        int sourceLocationId = tag.getLocationID();
        // Only the location id is set on the tag. The location is not loaded.
        Location location = new LocationImpl();
        location.setLocationID(destinationLocationId);
        tag.setLocation(location);
        saveTag(tag, true);
        // The source location was captured before the tag was re-pointed, because the log needs
        // both locations.
        InventoryLog.createAndSave(getEveModule(), 30, note, tag, sourceLocationId);

        return tag.getTagID();
    }

    @FbTransactional
    public Money adjust(Tag tag, Quantity qty, List<SerialBox> serialList, String note, int invEvent, int tableId, int recordId) throws FBException, FbiException {
        return adjust(tag, qty, serialList, note, invEvent, null, null, tableId, recordId);
    }

    @FbTransactional
    public Money adjust(Tag tag, Quantity qty, List<SerialBox> serialList, String note, int invEvent, Money totalCost, Date date, int tableId, int recordId) throws FBException {
    	// No earlier consumption log is linked, so 0 is passed.
    	return adjust(tag, qty, serialList, note, invEvent, totalCost, date, tableId, recordId, 0l);
    }

    @FbTransactional
    public Money adjust(
    		Tag tag,
    		Quantity qty, 
    		List<SerialBox> serialList, 
    		String note, 
    		int invEvent, 
    		Money totalCost, 
    		Date date, 
    		int tableId, 
    		int recordId, 
    		long originalConsumptionLogId
    ) throws FBException {
        // Stays zero for code 60 and for unknown codes.
        Money totalAdjustment = Money.ZERO;
        // Dispatches on the event code. Codes 64, 65, 68 and 90 take a target count in qty, while
        // codes 15 and 67 take the amount to remove.
        switch (invEvent) {
            // qty is the amount to cancel. totalCost goes to the cost manager, which returns the
            // reversed cost.
            case 15 -> totalAdjustment = cancelInventory(tag, qty, totalCost, serialList, note, invEvent, tableId, recordId);
            // 64, 68 and 90 all stamp the cycle date on the tag. Only 64, or 90 with a positive
            // increase, goes through addInventory and costing. The other cases write a log with no
            // cost change.
            case 64, 68, 90 -> {
                Date cycleDate = (date != null) ? date : new Date();
                tag.setDateLastCycleCount(cycleDate);
                // Here qty is the new absolute count, not a delta. For example, a tag at 5 counted
                // to 8 gives an increase of 3.
                Quantity increaseQty = qty.subtract(tag.getQuantity());
                // doCycleTag picks 64 only when the count rises, so increaseQty is positive on
                // that route.
                if (invEvent == 64 ||
                        (invEvent == 90
                                && increaseQty.greaterThan(Quantity.ZERO) ) ) {
                    totalAdjustment = addInventory(tag, increaseQty, totalCost, serialList, note, invEvent, cycleDate, 0, 0, originalConsumptionLogId);
                } else {
                    // Covers 68, and 90 without an increase: a log only, with no cost or serial
                    // change.
                    InventoryLog inventoryLog = new InventoryLog(getEveModule(), invEvent, note);
                    inventoryLog.getInventoryLogFpo().setEventDate(cycleDate);
                    // For code 68 the change quantity is the computed difference. For code 90 it
                    // is the raw qty passed in.
                    if (invEvent == 68) {
                        inventoryLog.getInventoryLogFpo().setChangeQty(increaseQty);
                    } else {
                        inventoryLog.getInventoryLogFpo().setChangeQty(qty);
                    }
                    inventoryLog.fillLog(tag, tag.getLocationID());
                    inventoryLog.save();
                    cycleCountInventoryLog.set(inventoryLog);

                    // Only tags with stock left are saved here. A tag at zero is left as it is.
                    if (tag.getQuantity().greaterThan(Quantity.ZERO)) {
                        saveTag(tag, true);
                    }
                }
            }
            // Decreases are priced through cost layers and come back negated. For example,
            // removing 3 units costing 6.00 returns −6.00.
            case 65 -> {
                Date adjustDate = (date != null) ? date : new Date();
                tag.setDateLastCycleCount(adjustDate);
                // Code 65 also receives the target count. For example, a tag at 10 cycled to 7
                // removes 3. The returned cost is negated so the result reads as a reduction.
                Quantity decreaseQty = tag.getQuantity().subtract(qty);
                totalAdjustment = removeInventory(tag, decreaseQty, serialList, note, invEvent, adjustDate, tableId, recordId);
                totalAdjustment = totalAdjustment.negate();
            }
            // Code 67 receives the amount to remove directly, not a target count. The event date
            // is left unset.
            case 67 -> totalAdjustment = removeInventory(tag, qty, serialList, note, invEvent, null, tableId, recordId);
            case 60 -> {
                // Code 60 changes tracking without changing the quantity. The stored tag is
                // reloaded so the old tracking values can be compared with the new ones.
                Tag orgTag = objectManager.getTag(tag.getTagID());
                modifyTag(tag, orgTag, serialList);
            }
            // An unknown code only logs an error and returns zero, and nothing is written.
            default -> FBLogger.error("Unhandled Event type: " + invEvent);
        }
        return totalAdjustment;
    }

    /**
     * Loads both tags by id and delegates.
     */
    @FbTransactional
    public long yieldCommittedToNewTag(long orgTagId, long destTagId, Quantity qty, String note, RecordTypeConst recordType, int recordId, Tracking tracking, boolean checkForUserAccess, boolean recommitInventory, Date eventDate) throws FBException, FbiException {
        Tag orgTag = objectManager.getTag(orgTagId, true);
        Tag destTag = objectManager.getTag(destTagId);
        return yieldCommittedToNewTag(orgTag, destTag, qty, note, recordType, recordId, tracking, checkForUserAccess, recommitInventory, eventDate);
    }

    /**
     * Moves committed stock from one tag to another. When asked, it first checks the user's access
     * to both location groups. It picks the target: a matching tag at a location tag's location, a
     * new virtual tag, or the destination itself. It then uncommits qty on the source, yields it
     * across and recommits it on the target when recommitInventory is set. Returns the target tag
     * id.
     */
    @FbTransactional
    public long yieldCommittedToNewTag(Tag orgTag, Tag destTag, Quantity qty, String note, RecordTypeConst recordType, int recordId, Tracking tracking, boolean checkForUserAccess, boolean recommitInventory, Date eventDate) throws FBException, FbiException {
        if (orgTag == null) {
            throw new IllegalArgumentException("Source Tag does NOT exist.");
        }
        if (destTag == null) {
            throw new IllegalArgumentException("Destination Tag does NOT exist.");
        }
        if (checkForUserAccess) {
            LocationSearch location = CacheListType.LOCATION.getFbData(destTag.getLocationID());
            if (!getUserToLgRepository().userHasAccess(location.getLocationGroupId(), getUserID())) {
                LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(location.getLocationGroupId());
                FBLogger.error("LG No Access.\nUser ID: " + getUserID() + "\nLG ID: " + location.getLocationGroupId());
                throw new FbiException(FbiMessage.LOCATION_GROUP_NO_ACCESS, UtilFbiMessage.formatMessage(FbiMessage.LOCATION_GROUP_NO_ACCESS, locationGroupFpo.getName()));
            }
            LocationSearch orgLocation = CacheListType.LOCATION.getFbData(orgTag.getLocationID());
            if (!getUserToLgRepository().userHasAccess(orgLocation.getLocationGroupId(), getUserID())) {
                LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(orgLocation.getLocationGroupId());
                FBLogger.error("LG No Access.\nUser ID: " + getUserID() + "\nLG ID: " + orgLocation.getLocationGroupId());
                throw new FbiException(FbiMessage.LOCATION_GROUP_NO_ACCESS, UtilFbiMessage.formatMessage(FbiMessage.LOCATION_GROUP_NO_ACCESS, locationGroupFpo.getName()));
            }
        }
        Tag targetTag;
        // For a location tag, stock goes to a matching tag at that location or to a new virtual
        // tag. Child and virtual tags receive it directly.
        switch (destTag.getType()) {
            case LOCATION -> {
                if (objectManager != null) {
                    // Matches on the destination location, the source part, its tracking and its
                    // work order item.
                    targetTag = objectManager.getTagByTracking(destTag.getLocationID(), orgTag.getPartID(), orgTag.getTracking(), orgTag.getWOItemID());
                } else {
                    targetTag = null;
                }
            }
            case CHILD, VIRTUAL -> targetTag = destTag;
            default -> throw new IllegalArgumentException("Unsupported Tag Type used for destination tag.");
        }
        // The source quantity is uncommitted before the move, because yieldResult moves only
        // uncommitted stock.
        uncommitInventory(orgTag, qty, 0, tracking);
        // No matching tag, so a new virtual tag is built at the destination location with a copy
        // of the source tracking and the source's part and work order ids.
        if (targetTag == null) {
            targetTag = new TagImpl();
            targetTag.setTracking(Util.cloneObject(orgTag.getTracking()));
            targetTag.setNum(getTagRepository().getNextTagNum());
            targetTag.setType(TagTypeConst.VIRTUAL);
            targetTag.setQuantityCommitted(Quantity.ZERO);
            targetTag.setQuantity(Quantity.ZERO);
            targetTag.setLocation(destTag.getLocation());
            targetTag.setPartID(orgTag.getPartID());
            targetTag.setPartNumber(orgTag.getPartNumber());
            targetTag.setWOID(orgTag.getWOID());
            targetTag.setWOItemID(orgTag.getWOItemID());
            // A brand-new target has no id yet, so this comparison is true unless the source id
            // also equals that unset value.
            if (orgTag.getTagID() != targetTag.getTagID()) {
                // The yield saves the new tag, which gives it an id.
                yieldResult(orgTag, targetTag, tracking.getSerialList(), qty, -1, note, recordType.getId(), recordId, eventDate);
            }
            if (recommitInventory) {
                commitInventory(targetTag, qty, 0, tracking);
            }
            // Saved last so the quantity and commitment set above are stored.
            saveTag(targetTag, false);
        } else {
            // When the target is the source itself, nothing moves; only the commitment may be
            // restored.
            if (orgTag.getTagID() != targetTag.getTagID()) {
                yieldResult(orgTag, targetTag, tracking.getSerialList(), qty, -1, note, recordType.getId(), recordId, eventDate);
                if (recommitInventory) {
                    commitInventory(targetTag, qty, 0, tracking);
                }
            } else if (recommitInventory) {
                commitInventory(orgTag, qty, 0, tracking);
            }
        }
        // For a new target, this is the id assigned when yieldResult saved it.
        return targetTag.getTagID();
    }

    /**
     * Moves qty from one tag to another. It converts to the part UOM when uomId is positive and
     * validates. It then lowers the source, raises the destination and re-points the serial rows.
     * Finally it writes a code 40 log and deletes the source if it is now empty.
     */
    @FbTransactional
    public void yieldResult(Tag srcTag, Tag dstTag, List<SerialBox> serialList, Quantity qty, int uomId, String note, int tableId, int recordId, Date eventDate) throws FBException {
        PartSearchImpl part = CacheListType.PART.getFbData(srcTag.getPartID());
        if (uomId > 0) {
            qty = UOMUtil.convertQty(qty, uomId, part.getUOMId(), true);
        }
        // May replace a null serial list with all of the source's serials when the whole tag
        // moves.
        serialList = validateYield(srcTag, dstTag, serialList, qty, part);

        // The source is debited before the destination is credited. Both are saved without
        // serials, which are re-pointed one by one below.
        srcTag.setQuantity(srcTag.getQuantity().subtract(qty));
        // Both tags are saved with saveSn false, so serial rows are not rewritten from the tag
        // objects here.
        saveTag(srcTag, false);

        dstTag.setQuantity(dstTag.getQuantity().add(qty));
        saveTag(dstTag, false);

        // Each serial row is found by id, or by number, part and type, and its tag id is set to
        // the destination.
        if (dstTag.isSerialized()) {
            for (SerialBox serialBox : serialList) {
                SerialFpo serialFpo;
                if (serialBox.getSerialID() > 0) {
                    serialFpo = getSerialRepository().findById(serialBox.getSerialID());
                } else {
                    SerialNum serialNum = serialBox.getSerialList().get(0);
                    serialFpo = getSerialRepository().findByNumberPartAndType(serialNum.getSerialNum(), dstTag.getPartID(), serialNum.getPartTrackingID());
                }
                serialFpo.setTagId(dstTag.getTagID());
                getSerialRepository().save(serialFpo);
            }
        }
        // The log's change quantity is qty in the part UOM.
        InventoryLog inventoryLog = new InventoryLog(getEveModule(), 40, note);
        if (eventDate != null) {
            inventoryLog.getInventoryLogFpo().setEventDate(eventDate);
        }
        inventoryLog.setTableInfo(tableId, recordId);
        inventoryLog.getInventoryLogFpo().setChangeQty(qty);
        // fillLog can return a second log. Both logs are saved.
        InventoryLog destinationLocGroupLog = inventoryLog.fillLog(srcTag, dstTag, dstTag.getTracking());
        if (srcTag.isSerialized()) {
            inventoryLog.setSerialNum(serialList);
        }
        inventoryLog.save();
        if (destinationLocGroupLog != null) {
            destinationLocGroupLog.save();
        }
        // Only the source can become empty here.
        deleteTagIfZero(srcTag);
    }

    /**
     * Checks a yield before anything is written and returns the serial list to use.
     */
    private List<SerialBox> validateYield(Tag srcTag, Tag dstTag, List<SerialBox> serialList, Quantity qty, PartSearchImpl part) throws FBException {
        // Compared by tag id.
        if (srcTag.getTagID() == dstTag.getTagID()) {
            throw new FBException("Source and destination tags are the same.");
        }
        if (!srcTag.isCompatible(dstTag)) {
            throw new IncompatibleLocationException("The destination tag is incompatible with the source tag.");
        }
        // Only uncommitted stock may be yielded.
        Quantity availableQty = srcTag.getQuantity().subtract(srcTag.getQuantityCommitted());
        // For example, a tag holding 10 with 4 committed can yield at most 6.
        if (qty.greaterThan(availableQty)) {
            throw new InsufficientInventoryException("There is not enough inventory to fulfill this yield.");
        }
        // UOM id 1 is required to be whole. The message calls it Each.
        if (part.getUOMId() == 1 && !qty.isIntegral()) {
            throw new FBException("Cannot yield a fractional amount of Each.");
        }
        // A null list with the full quantity means all of the tag's serials, for example qty 5
        // from a tag holding 5.
        if (serialList == null && qty.equals(srcTag.getQuantity())) {
            serialList = srcTag.getTracking().getSerialList();
        }
        checkSerialNumberQuantity(srcTag, qty, serialList);
        // Every given serial must be on the source tag, checked by SerialBox equality.
        if (srcTag.isSerialized() && !Util.isEmpty(serialList)) {
            for (SerialBox serialBox : serialList) {
                if (!srcTag.getSerialNumbers().contains(serialBox)) {
                    throw new FBException("Tag " + srcTag.getNum() + " does not contain " + serialBox.getSerialNum(0));
                }
            }
        }
        return serialList;
    }

    /**
     * @param uomId UOM of qty param, ok if zero if same as part uom
     */
    public void commitInventory(Tag tag, Quantity qty, int uomId, Tracking tracking) throws FBException {
        if (uomId > 0) {
            PartSearchImpl partSearch = CacheListType.PART.getFbData(tag.getPartID());
            qty = UOMUtil.convertQty(qty, uomId, partSearch.getUOMId(), true);
        }
        // Assumes qty is already in the part UOM unless uomId is given.
        tag.setQuantityCommitted(tag.getQuantityCommitted().add(qty));
        // The tag is saved without serials. Serial commitment is written separately below.
        saveTag(tag, false);
        if (tag.isSerialized()) {
            // Marks the given serials committed, both in memory and in storage.
            setCommittedSerialNumbers(tracking.getSerialList(), tag.getPartID(), true);
        }
    }

    private void setCommittedSerialNumbers(List<SerialBox> serialBoxList, int partId, boolean committed) {
        // An empty or null list changes nothing.
        if (Util.isEmpty(serialBoxList)) {
            return;
        }
        for (SerialBox serialBox : serialBoxList) {
            serialBox.setCommitted(committed);
            // The box is looked up by its id, or by its first serial number when it has no id.
            SerialNum serialNum = serialBox.getSerialList().get(0);
            SerialFpo serialFpo;
            if (serialBox.getSerialID() > 0) {
                serialFpo = getSerialRepository().findById(serialBox.getSerialID());
            } else {
                serialFpo = getSerialRepository().findByNumberPartAndType(serialNum.getSerialNum(), partId, serialNum.getPartTrackingID());
            }
            // Serials with no stored row are skipped. Only their in-memory flag is changed.
            if (serialFpo == null) {
                continue;
            }
            serialFpo.setCommittedFlag(committed);
            getSerialRepository().save(serialFpo);
        }
    }

    /**
     * Loads the tag and the tracking recorded on the given record, then uncommits. Duplicate
     * serial errors become a plain FBException.
     */
    @FbTransactional
    public void uncommitInventory(long tagId, Quantity qty, int uomId, RecordTypeConst trackingRecordType, int trackingRecordId) throws FBException {
    	try {
    		Tag tag = objectManager.getTag(tagId);
    		if (tag == null) {
    			throw new FBException(UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagId));
    		}
    		Tracking tracking = objectManager.getTracking(trackingRecordType, trackingRecordId);
            uncommitInventory(tag, qty, uomId, tracking);
    	} catch (DuplicateSerialNumberException e) {
    		throw new FBException("Duplicate serial numbers found: " + e.getMessage(), e);
    	}
    }

    @FbTransactional
    public void uncommitInventory(Tag tag, Quantity qty, int uomId, Tracking tracking) throws FBException {
        // Nothing to uncommit on a tag without a part.
        if (tag.getPartID() < 1) {
            return;
        }
        // The part is read from the cache.
        PartSearchImpl part = CacheListType.PART.getFbData(tag.getPartID());

        // Non-inventory parts and parts without a number are ignored.
        if (part.getTypeID() != PartTypeConst.INVENTORY.getId() || Util.isEmpty(part.getNumber())) {
            return;
        }
        if (uomId > 0) {
            qty = UOMUtil.convertQty(qty, uomId, part.getUOMId(), true);
        }
        // For example, 5 committed minus 2 leaves 3.
        tag.setQuantityCommitted(tag.getQuantityCommitted().subtract(qty));
        saveTag(tag, false);
        // Serial flags change only when tracking is given and the tag is serialized.
        if (tracking != null && tag.isSerialized()) {
            setCommittedSerialNumbers(tracking.getSerialList(), tag.getPartID(), false);
        }
    }

    /**
     * Maps each serial-number id to its stored text for the tag's serial rows.
     */
    private HashMap<Long, String> getSerialsByTag(long tagId) {
        HashMap<Long, String> serialMap = new HashMap<>();

        for (SerialNumFpo serialNum : getSerialNumRepository().findAllByTag(tagId)) {
            serialMap.put(serialNum.getLongId(), serialNum.getSerialNum());
        }

        return serialMap;
    }

    /**
     * Rejects a serial list with repeats, first within the list and then against serials held by
     * other tags. Every offending number is listed in the message.
     */
    private void checkForDuplicateSerialNums(List<SerialBox> serialList, Tag tag) throws FBException {
        StringBuilder errMsg = new StringBuilder();
        // Keys of the list's own serials. The second pass looks up other tags' serials in this
        // set.
        Set<String> uniqueSerialNums = new HashSet<>();
        for (SerialBox serialBox : serialList) {
            for (SerialNum serialNum : serialBox.getSerialList()) {
                // Keys combine the tracking id and serial text, for example "5|ABC". The same text
                // under a different tracking type is not a duplicate.
                String key = serialNum.getPartTracking().getID() + "|" + serialNum.getSerialNum();
                if (uniqueSerialNums.contains(key)) {
                    if (errMsg.length() > 0) {
                        errMsg.append(",");
                    }
                    errMsg.append(serialNum.getSerialNum());
                } else uniqueSerialNums.add(key);
            }
        }
        if (errMsg.length() > 0) {
            throw new FBException("ERROR: Duplicate serial number(s).  The following serial numbers are duplicates: "
                    + errMsg.toString());
        }
        boolean newTag = true;
        long tagNum = 0;
        // Results are expected grouped by tag number. The tag number is printed once for each run
        // of duplicates.
        for (SerialTransformer serialTransformer : getSerialRepository().findSerialNumbersNotInTag(tag)) {
            // A change of tag number starts a new group in the message, for example "Tag #7 A, B,
            // Tag #9 C".
            long resultTagNum = serialTransformer.getNum();
            if (tagNum != resultTagNum) {
                tagNum = resultTagNum;
                newTag = true;
            }
            int partTrackingId = serialTransformer.getPartTrackingId();
            String serialNum = serialTransformer.getSerialNum();
            String key = partTrackingId + "|" + serialNum;
            if (uniqueSerialNums.contains(key)) {
                if (errMsg.length() > 0) {
                    errMsg.append(", ");
                }
                if (newTag) {
                    errMsg.append("Tag #").append(tagNum).append(" ");
                    newTag = false;
                }
                errMsg.append(serialNum);
            }
        }
        if (errMsg.length() > 0) {
            throw new FBException("ERROR: Duplicate serial number(s).  The following " +
                    "serial numbers are duplicates of ones in the current list: "
                    + errMsg.toString());
        }
    }

    @FbReadOnlyTransactional
    public int checkLocationDependencies(int locationId) {
        // The number of tags at the location.
        return getTagRepository().countTagsInLocation(locationId);
    }

    /**
     * Removes stock for a source record with event code 50 and consumes cost layers.
     */
    @FbTransactional
    public Money removeInventory(
            Tag tag,
            Quantity qty,
            List<SerialBox> serialList,
            String note,
            Date date,
            RecordTypeConst recordType,
            int recordId
    ) throws FBException {
        return removeInventory(tag, qty, serialList, note, 50, date, recordType.getId(), recordId);
    }

    private Money removeInventory(
            Tag tag,
            Quantity qty,
            List<SerialBox> deleteSerialList,
            String note,
            int invEvent,
            Date eventDate,
            int tableId,
            int recordId
    ) throws FBException {
    	// Costs are consumed.
    	return removeInventory(tag, qty, deleteSerialList, note, invEvent, eventDate, tableId, recordId, true);
    }

    /**
     * Takes qty off a tag. It checks the serial count, saves the lower quantity, deletes the
     * listed serial rows and writes a negative log. It then consumes cost layers when asked,
     * deletes the tag if it is empty and resyncs the part cost quantity. Returns the consumed
     * cost, or zero when costs are not consumed.
     */
    @FbTransactional
    public Money removeInventory(
            Tag tag,
            Quantity qty,
            List<SerialBox> deleteSerialList,
            String note,
            int invEvent,
            Date eventDate,
            int tableId,
            int recordId,
            boolean consumeCosts) throws FBException {
        // The quantity is written before the serials and logs. The tag is saved without serials or
        // a new encoding, so the deleted serials are not written back.
        checkSerialNumberQuantity(tag, qty, deleteSerialList);

        // For example, a tag at 10 with qty 3 is saved at 7.
        tag.setQuantity(tag.getQuantity().subtract(qty));
        saveTag(tag, false, false);

        deleteSerials(deleteSerialList, tag.getPartID());

        InventoryLog inventoryLog = new InventoryLog(getEveModule(), invEvent, note);
        if (eventDate != null) {
            inventoryLog.getInventoryLogFpo().setEventDate(eventDate);
        }
        // The change quantity is negative, for example −3.
        inventoryLog.getInventoryLogFpo().setChangeQty(qty.negate());
        inventoryLog.fillLog(tag, tag.getLocationID());
        if (tag.isSerialized()) {
            inventoryLog.setSerialNum(deleteSerialList);
        }
        inventoryLog.setTableInfo(tableId, recordId);
        inventoryLog.save();
        // Without a source record the log points at its own id.
        if (tableId == 0) {
            inventoryLog.getInventoryLogFpo().setTableId(RecordTypeConst.INVENTORY_LOG.getId());
            inventoryLog.getInventoryLogFpo().setRecordId(inventoryLog.getInventoryLogFpo().getLongId());
            inventoryLog.setInventoryLogFpo(getInventoryLogRepository().save(inventoryLog.getInventoryLogFpo()));
        }
        Money totalCost = Money.ZERO;
        // With consumeCosts false, the cost layers and part cost quantity stay as they are and a
        // cost of zero is returned.
        if (consumeCosts) {
        	// Consumes cost layers for qty against this log and returns their cost.
        	totalCost = costManager.remove(CacheListType.PART.getFbData(tag.getPartID()), qty, inventoryLog);
        }
        deleteTagIfZero(tag);
        // update QtyOnHand on PartCost
        if (consumeCosts) {
            // The part cost quantity is resynced only after the empty tag may have been deleted.
            getPartCostRepository().syncPartCostQuantityWithTagsQuantity(tag.getPartID());
        }

        // Published for doCycleTag and triggerScrapInventory.
        cycleCountInventoryLog.set(inventoryLog);
        return totalCost;
    }

    private void deleteTagIfZero(Tag tag) {
        // A tag is removed only when both its quantity and its committed quantity are at or below
        // zero, and only for type ids above PARENT. Location and parent tags are never deleted.
        if (tag.getQuantity().lessThanOrEqualTo(Quantity.ZERO) && tag.getQuantityCommitted().lessThanOrEqualTo(Quantity.ZERO)) {
            if (tag.getTypeID() > TagTypeConst.PARENT.getId()) {
                // Tracking rows are deleted before the tag row.
                deleteAllTagTracking(tag.getTagID());
                getTagRepository().delete(tag.getTagID());
            }
        }
    }

    /**
     * Deletes every tracking value row of a tag: text, date, decimal and integer values, then each
     * serial container together with its numbers.
     */
    private void deleteAllTagTracking(long tagId) {
        getTrackingTextRepository().deleteAllByTagId(tagId);
        getTrackingDateRepository().deleteAllByTagId(tagId);
        getTrackingDecimalRepository().deleteAllByTagId(tagId);
        getTrackingIntegerRepository().deleteAllByTagId(tagId);
        // Serial number rows are deleted before their parent serial rows.
        for (SerialFpo serialFpo : getSerialRepository().findAllByTag(tagId)) {
            getSerialNumRepository().deleteAllBySerialId(serialFpo.getLongId());
            getSerialRepository().delete(serialFpo);
        }
    }

    /**
     * Drops the given tracking types from a part. It logs each tag's old value with code 74 and
     * deletes the stored values by type. It then rebuilds every tag's tracking encoding. An empty
     * or null list does nothing.
     */
    @FbTransactional
    public void deleteTracking(List<PartTracking> partTrackingList, int partId) throws FbiException {
        if (Util.isEmpty(partTrackingList)) {
            return;
        }
        for (PartTracking partTracking : partTrackingList) {
            // Every tag of the part gets a log recording the tracking value being dropped before
            // the values are deleted.
            for (TagFpo tagFpo : getTagRepository().findAllByPartId(partId)) {
                InventoryLog inventoryLog = new InventoryLog(getEveModule(), 74, "Disabled tracking: " + partTracking.getName());
                Tag tag = objectManager.getTag(tagFpo, true);

                Tracking tracking = new TrackingImpl();
                List<TrackingItem> trackingItemList = new ArrayList<>();
                // A tag without this item logs an empty tracking.
                TrackingItem trackingItem = tag.getTracking().getTrackingItem(partTracking.getID());
                if (trackingItem != null) {
                    trackingItemList.add(trackingItem);
                }
                tracking.setTrackingItemList(trackingItemList);
                // The log's change quantity is the tag's whole quantity.
                inventoryLog.getInventoryLogFpo().setChangeQty(tag.getQuantity());
                inventoryLog.fillLog(tag, tag, tracking);
                inventoryLog.setSerialNum(tracking.getSerialList());
                inventoryLog.save();
            }
            switch (partTracking.getTrackingType()) {
                case TEXT -> {
                    for (TrackingTextFpo textFpo : getTrackingTextRepository().findAllByPartAndType(partId, partTracking.getID())) {
                        getTrackingTextRepository().delete(textFpo);
                    }
                }
                case DATE, DATE_EXPIRE -> {
                    for (TrackingDateFpo dateFpo : getTrackingDateRepository().findAllByPartAndType(partId, partTracking.getID())) {
                        getTrackingDateRepository().delete(dateFpo);
                    }
                }
                case QUANTITY, MONEY -> {
                    for (TrackingDecimalFpo decimalFpo : getTrackingDecimalRepository().findAllByPartAndType(partId, partTracking.getID())) {
                        getTrackingDecimalRepository().delete(decimalFpo);
                    }
                }
                case CHECK_BOX, COUNT -> {
                    for (TrackingIntegerFpo integerFpo : getTrackingIntegerRepository().findAllByPartAndType(partId, partTracking.getID())) {
                        getTrackingIntegerRepository().delete(integerFpo);
                    }
                }
                case SERIAL_NUM -> {
                    for (SerialNumFpo serialNumFpo : getSerialNumRepository().findAllByPartAndTracking(partId, partTracking.getID())) {
                        getSerialNumRepository().delete(serialNumFpo);
                    }
                    // Serial containers are removed only when no serial number of the part remains
                    // under any tracking.
                    if (getSerialNumRepository().findAllByPartId(partId).isEmpty()) {
                        for (SerialFpo serialFpo : getSerialRepository().findAllByPart(partId)) {
                            getSerialRepository().delete(serialFpo);
                        }
                    }
                }
            }
        }
        // Encodings are rebuilt after all deletions, so they reflect the tracking that remains.
        for (TagFpo tagFpo : getTagRepository().findAllByPartId(partId)) {
            // Reloaded after the deletes, so the encoding reflects the tracking that remains.
            Tag tag = objectManager.getTag(tagFpo, true);
            tagFpo.setTrackingEncoding(tag.getTracking().getEncoding());
            getTagRepository().save(tagFpo);
        }
    }

    /**
     * Deletes each listed serial container and its numbers. Boxes without an id are found by their
     * first serial number, and boxes with no stored row are skipped.
     */
    private void deleteSerials(List<SerialBox> deleteList, int partId) {
        if (Util.isEmpty(deleteList)) {
            return;
        }
        for (SerialBox serialBox : deleteList) {
            SerialFpo serialFpo;
            if (serialBox.getSerialID() > 0) {
                serialFpo = getSerialRepository().findById(serialBox.getSerialID());
            } else {
                SerialNum serialNum = serialBox.getSerialList().get(0);
                serialFpo = getSerialRepository().findByNumberPartAndType(serialNum.getSerialNum(), partId, serialNum.getPartTrackingID());
            }
            if (serialFpo == null) {
                continue;
            }
            getSerialNumRepository().deleteAllBySerialId(serialFpo.getLongId());
            getSerialRepository().delete(serialFpo);
        }
    }

    @FbReadOnlyTransactional
    public boolean canPartBeDeleted(int partId) {
        // A part with any inventory log row cannot be deleted.
        return !getInventoryLogRepository().existsForPartId(partId);
    }

    @FbTransactional
    public Tag saveTag(Tag tag, boolean saveSn) throws FBException {
        // An existing tag keeps its stored encoding.
        return saveTag(tag, saveSn, false);
    }

    /**
     * You must pass in a valid Tag object
     */
    @FbTransactional
    public Tag saveTag(Tag tag, boolean saveSn, boolean regenerateEncoding) throws FBException {
        // Looks the tag up by id. When found, the row is updated in place.
        TagFpo tagFpo = getTagRepository().findById(tag.getTagID());
        // A tag not found in storage is inserted, and an encoding is always generated for it.
        if (tagFpo == null) {
            tagFpo = new TagFpo();
            regenerateEncoding = true;
        }
        if (regenerateEncoding) {
            tagFpo.setTrackingEncoding(tag.getTracking().getEncoding());
        }
        tagFpo.setDateCreated(tag.getDateCreated());
        tagFpo.setDateLastCycleCount(tag.getDateLastCycleCount());
        tagFpo.setLocationId(tag.getLocationID());
        // A tag number of zero or below takes the next sequence number.
        if (tag.getNum() > 0) {
            tagFpo.setNum(tag.getNum());
        } else {
            tagFpo.setNum(getTagRepository().getNextTagNum());
        }
        tagFpo.setPartId(tag.getPartID());
        tagFpo.setQty(tag.getQuantity());
        tagFpo.setQtyCommitted(tag.getQuantityCommitted());
        tagFpo.setSerializedFlag(tag.isSerialized());
        tagFpo.setTypeId(tag.getTypeID());
        tagFpo.setWoItemId(tag.getWOItemID());
        // Saved before the tracking, so a new tag has an id for its tracking rows.
        tagFpo = getTagRepository().save(tagFpo);

        // The caller's tag takes the stored id and number, so later saves update the same row.
        tag.setTagID(tagFpo.getLongId());
        tag.setNum(tagFpo.getNum());
        Tracking tracking = tag.getTracking();

        // Tracking rows are written against the saved id, and serials only when saveSn is set.
        saveTracking(tracking.getTrackingItemList(), tag.getTagID(), tag.getPartID(), saveSn);

        return tag;
    }

    @FbTransactional
    public void updateTagSnFlag(int partId, boolean tracksSn) {
        // Sets the serialized flag on every tag of the part.
        for (TagFpo tagFpo : getTagRepository().findAllByPartId(partId)) {
            tagFpo.setSerializedFlag(tracksSn);
            getTagRepository().save(tagFpo);
        }
    }

    /**
     * Writes each tracking item into its typed table. The row for this tag and tracking is updated
     * when it exists and created otherwise.
     */
    private void saveTracking(List<TrackingItem> trackingList, long tagId, int partId, boolean saveSn) throws FBException {
        for (TrackingItem trackingItem : trackingList) {
            switch (trackingItem.getPartTrackingType()) {
                case TEXT -> {
                    TrackingTextFpo textFpo = getTrackingTextRepository().findByTagAndType(tagId, trackingItem.getPartTrackingID());
                    // A row with id 0 is treated like a missing one.
                    if (textFpo == null || textFpo.getId() == 0) {
                        textFpo = new TrackingTextFpo();
                    }
                    textFpo.setTagId(tagId);
                    textFpo.setPartTrackingId(trackingItem.getPartTrackingID());
                    textFpo.setInfo(trackingItem.getTrackingString());
                    getTrackingTextRepository().save(textFpo);
                }
                case DATE, DATE_EXPIRE -> {
                    TrackingDateFpo dateFpo = getTrackingDateRepository().findByTagAndType(tagId, trackingItem.getPartTrackingID());
                    if (dateFpo == null || dateFpo.getId() == 0) {
                        dateFpo = new TrackingDateFpo();
                    }
                    dateFpo.setTagId(tagId);
                    dateFpo.setPartTrackingId(trackingItem.getPartTrackingID());
                    // Date values are cast directly from the item.
                    dateFpo.setInfo((Date) trackingItem.getTracking());
                    getTrackingDateRepository().save(dateFpo);
                }
                case QUANTITY, MONEY -> {
                    TrackingDecimalFpo decimalFpo = getTrackingDecimalRepository().findByTagAndType(tagId, trackingItem.getPartTrackingID());
                    if (decimalFpo == null || decimalFpo.getId() == 0) {
                        decimalFpo = new TrackingDecimalFpo();
                    }
                    decimalFpo.setTagId(tagId);
                    decimalFpo.setPartTrackingId(trackingItem.getPartTrackingID());
                    Object value = trackingItem.getTracking();
                    // Decimal items may hold a Quantity or a Money. Both are stored as double.
                    if (value instanceof Quantity) {
                        decimalFpo.setInfo(((Quantity) value).doubleValue());
                    } else {
                        decimalFpo.setInfo(((Money) value).doubleValue());
                    }
                    getTrackingDecimalRepository().save(decimalFpo);
                }
                case CHECK_BOX, COUNT -> {
                    TrackingIntegerFpo integerFpo = getTrackingIntegerRepository().findByTagAndType(tagId, trackingItem.getPartTrackingID());
                    if (integerFpo == null || integerFpo.getId() == 0) {
                        integerFpo = new TrackingIntegerFpo();
                    }
                    integerFpo.setTagId(tagId);
                    integerFpo.setPartTrackingId(trackingItem.getPartTrackingID());
                    Object intValue = trackingItem.getTracking();
                    if (intValue instanceof Boolean) {
                        // Checkbox values are stored as 1 or 0.
                        intValue = ((Boolean) intValue) ? 1 : 0;
                    }
                    integerFpo.setInfo((Integer) intValue);
                    getTrackingIntegerRepository().save(integerFpo);
                }
                case SERIAL_NUM -> {
                    // A break inside the switch arm skips only serials. Other tracking items are
                    // still saved.
                    if (!saveSn) {
                        break;
                    }
                    // The part's existing serials, keyed by tracking id and upper-case text in the
                    // same way as the key built below.
                    Map<String, SerialNum> existingSerials = objectManager.getSerialNumList(partId);
                    for (SerialBox serialBox : trackingItem.getSerialList()) {
                        SerialFpo serialFpo;
                        // A box with an id is loaded by that id. Otherwise it is found by its
                        // first serial number, the part and the type.
                        if (serialBox.getSerialID() > 0) {
                            serialFpo = getSerialRepository().findById(serialBox.getSerialID());
                        } else {
                            SerialNum serialNum = serialBox.getSerialList().get(0);
                            serialFpo = getSerialRepository().findByNumberPartAndType(serialNum.getSerialNum(), partId, serialNum.getPartTrackingID());
                        }
                        boolean newBox;
                        // A missing or unsaved serial container is created and saved first, so its
                        // id can be given to its numbers.
                        if (serialFpo == null || serialFpo.getLongId() < 1) {
                            // A new container, so every number in the box is inserted below.
                            newBox = true;
                            serialFpo = new SerialFpo();
                            serialFpo.setTagId(tagId);
                            serialFpo = getSerialRepository().save(serialFpo);
                        } else {
                            newBox = false;
                        }
                        for (SerialNum serialNum : serialBox.getSerialList()) {
                            // Blank serials and serials longer than 256 characters are rejected.
                            // Throwing at this point can leave the container just created; that
                            // only holds if the transaction is rolled back.
                            if (serialNum.getSerialNum().isEmpty()) {
                                throw new FBException("Serial numbers must not be blank.");
                            }
                            if (serialNum.getSerialNum().length() > 256) {
                                throw new FBException("Serial numbers cannot be longer than 256 characters.\n" + serialNum.getPartTracking().getName() + ": " +
                                        serialNum.getSerialNum());
                            }
                            // Duplicates are found case-insensitively, per tracking type. A match
                            // with a different id is a duplicate, while the same id means the
                            // serial is being re-saved.
                            String key = serialNum.getPartTrackingID() + "---" + serialNum.getSerialNum().toUpperCase(Locale.US);
                            // For example, the key "5---ABC" matches a stored "abc" of tracking 5.
                            if (existingSerials.containsKey(key)) {
                                SerialNum foundSerialNum = existingSerials.get(key);
                                if (foundSerialNum.getID() != serialNum.getID()) {
                                    throw new DuplicateSerialNumberException(serialNum.getPartTracking().getName() + ": " +
                                            serialNum.getSerialNum());
                                }
                            }
                            // Numbers in a new container, or without an id, are inserted. Others
                            // are updated by id with the new text.
                            if (newBox || serialNum.getID() <= 0) {
                                SerialNumFpo serialNumFpo = new SerialNumFpo();
                                serialNumFpo.setSerialId(serialFpo.getLongId());
                                serialNumFpo.setPartTrackingId(serialNum.getPartTracking().getID());
                                serialNumFpo.setSerialNum(serialNum.getSerialNum());
                                getSerialNumRepository().save(serialNumFpo);
                            } else {
                                SerialNumFpo serialNumFpo = getSerialNumRepository().findById(serialNum.getID());
                                serialNumFpo.setSerialNum(serialNum.getSerialNum());
                                getSerialNumRepository().save(serialNumFpo);
                            }
                        }
                        // The container is re-pointed to this tag, so saving a tag also moves its
                        // listed serials onto it.
                        serialFpo.setTagId(tagId);
                        getSerialRepository().save(serialFpo);
                    }
                }
            }
        }
    }

    /**
     * A serialized tag needs exactly qty serial boxes; for example, qty 3 with two boxes fails. A
     * non-serialized tag must have none.
     */
    private void checkSerialNumberQuantity(Tag tag, Quantity qty, List<SerialBox> deleteSerialList) throws FBException {
        if (tag.isSerialized()) {
            if (Util.isEmpty(deleteSerialList)) {
                throw new FBException("No serial numbers passed.  Expected: " + qty.toString());
            } else if (!qty.equals(deleteSerialList.size())) {
                throw new FBException("Invalid number of serial numbers: Found: " +
                        deleteSerialList.size() + " Expected: " + qty);
            }
        } else if (!Util.isEmpty(deleteSerialList)) {
            throw new FBException("Cannot use serial numbers on a non serialized part.");
        }
    }

    /**
     * Saves a manual change to a part's total cost under average costing. It posts the previous
     * and new values through the accounting hook, saves the record and then writes a code 70 log
     * per location group.
     */
    @FbTransactional
    public PartCostFpo savePartCogs(PartCostFpo partCostFpo) {
        // Outside average costing this does nothing and returns null.
        if (CostManager.getCostingMethod() != CostingMethodConst.CM_AVG) {
            return null;
        }
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("Part ID", partCostFpo.getPartId());
        PartSearchImpl partSearch = CacheListType.PART.getFbData(partCostFpo.getPartId());
        trigger.add("Part Num", partSearch.getNumber());
        trigger.add("QuantityOnHand", partCostFpo.getQty());

        // The previous value is read from the stored record with the same id, before the save.
        PartCostFpo oldFPO = getPartCostRepository().findById(partCostFpo.getId());
        Money prevCOGS = oldFPO.getTotalCost();
        Money newCOGS = partCostFpo.getTotalCost();

        trigger.add("previousCogsValue", oldFPO.getTotalCost());
        trigger.add("currentCogsValue", partCostFpo.getTotalCost());

        int locationGroupID = logicLocationGroup.getDefaultLocationGroupId(getUserID());
        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(locationGroupID);
        // Class 1 is used when the user's default location group cannot be found.
        int qbClassId = 1;
        if (locationGroupFpo != null) {
            qbClassId = locationGroupFpo.getQbClassId();
        }
        trigger.add("qbClassID", qbClassId);

        // Only a negative result blocks the save.
        if (logicAccounting.onPartCogsChange(trigger) < 0) {
            throw new IllegalStateException("Unable to change the inventory total value at this time.");
        }
        partCostFpo = getPartCostRepository().save(partCostFpo);
        String note = "Inventory total value manually adjusted from " + prevCOGS.toFullString() + " to " + newCOGS.toFullString();
        // Reused for each group's on-hand query.
        Integer[] locGrpIds = new Integer[1];
        // One log per location group, written only where the group has a location. It is placed on
        // the group's first location.
        for (LocationGroupFpo locationGroup : getLocationGroupRepository().findAll()) {
            InventoryLog inventoryLog = new InventoryLog(getEveModule(), 70, note);
            inventoryLog.getInventoryLogFpo().setPartId(partCostFpo.getPartId());
            locGrpIds[0] = locationGroup.getId();
            inventoryLog.getInventoryLogFpo().setQtyOnHand(getQtyOnHand(partCostFpo.getPartId(), locGrpIds));
            List<LocationFpo> locationList = getLocationRepository().findAllByGroupId(locationGroup.getId());
            if (!locationList.isEmpty()) {
                LocationFpo locationFpo = locationList.get(0);
                int locationId = locationFpo.getId();
                inventoryLog.getInventoryLogFpo().setBegLocationId(locationId);
                inventoryLog.getInventoryLogFpo().setEndLocationId(locationId);
                inventoryLog.getInventoryLogFpo().setLocationGroupId(locationGroup.getId());
                inventoryLog.save();
            }
        }

        return partCostFpo;
    }

    /**
     * Ships committed stock. It lowers the commitment by the shipped amount and saves the tag,
     * then removes the stock with event code 20 against the source record. Returns the consumed
     * cost.
     */
    @FbTransactional
    public Money ship(Tag tag, Quantity quantityToShip, List<SerialBox> serialList, String note, RecordTypeConst recordType, int recordId, Date dateShipped) throws FBException {
        Quantity quantityCommitted = tag.getQuantityCommitted();
        // Only committed stock can be shipped. The commitment is reduced before the quantity is
        // removed.
        if (quantityToShip.greaterThan(quantityCommitted)) {
            throw new IllegalArgumentException("Tried to decrement qtyCommitted by: " + quantityToShip + " but qtyCommitted is: "
                    + quantityCommitted + " on Tag num: " + tag.getNum());
        }
        tag.setQuantityCommitted(quantityCommitted.subtract(quantityToShip));

        // Saved without serials. The remove below deletes the shipped serial rows.
        saveTag(tag, false, false);
        // A ship date within the elapsed threshold (argument 5) of now is dropped, so the log
        // keeps its default event date.
        if (DateUtil.elapsed(dateShipped, new Date(), 5) == 0) {
            dateShipped = null;
        }

        return removeInventory(tag, quantityToShip, serialList, note, 20, dateShipped, recordType.getId(), recordId);
    }

    /**
     * Receives with event code 10 and no earlier consumption log.
     */
    @FbTransactional
    public void receive(Tag tag, Quantity qty, Money totalCost, List<SerialBox> serialList, String note, int tableId, int recordId, Date date)
            throws FBException {
        addInventory(tag, qty, totalCost, serialList, note, 10, date, tableId, recordId);
    }

    private Quantity getQtyOnOrder(int partId, Integer[] locGrpIds) {
        // Location groups, with no class filter and no date range.
        return getQtyOnOrder(partId, false, locGrpIds, null, null);
    }

    @FbReadOnlyTransactional
    public Quantity getQtyOnOrder(int partId, boolean byClass, Integer[] idList, Date begDate, Date endDate) {
        // byClass chooses whether idList holds class ids or location group ids.
        if (byClass) {
            return getQtyOnOrder(partId, idList, null, begDate, endDate);
        }
        return getQtyOnOrder(partId, null, idList, begDate, endDate);
    }

    /**
     * Sums sales, purchase, manufacture and transfer order quantities. Transfer orders take no
     * class ids.
     */
    private Quantity getQtyOnOrder(int partId, Integer[] qbClassIds, Integer[] locationGroupIds, Date begDate, Date endDate) {
        Quantity onOrder = Quantity.ZERO;
        onOrder = onOrder.add(logicSalesOrder.getQtyOnOrder(partId, qbClassIds, locationGroupIds, begDate, endDate));
        onOrder = onOrder.add(logicPurchaseOrder.getQtyOnOrder(partId, qbClassIds, locationGroupIds, begDate, endDate));
        onOrder = onOrder.add(logicManufactureOrder.getQtyOnOrder(partId, qbClassIds, locationGroupIds, begDate, endDate));
        onOrder = onOrder.add(logicTransferOrder.getQtyOnOrder(partId, locationGroupIds, begDate, endDate));

        return onOrder;
    }

    /**
     * The bulk-map form of the same sum, used by runAutoPo.
     */
    private Quantity getQtyOnOrder(Map<String, Quantity> qtyOnOrderSoMap, Map<String, Quantity> qtyPoOnOrderMap, Map<String, Quantity> qtyMoOnOrderMap, Map<String, Quantity> qtyToOnOrderMap, int partId, Integer[] locationGroupIds) {
        Quantity onOrder = Quantity.ZERO;
        onOrder = onOrder.add(getQuantity(qtyOnOrderSoMap, partId, locationGroupIds));
        onOrder = onOrder.add(getQuantity(qtyPoOnOrderMap, partId, locationGroupIds));
        onOrder = onOrder.add(getQuantity(qtyMoOnOrderMap, partId, locationGroupIds));
        onOrder = onOrder.add(getQuantity(qtyToOnOrderMap, partId, locationGroupIds));

        return onOrder;
    }

    @FbReadOnlyTransactional
    public Quantity getQtyAvailable(int partId, Integer[] locationGroupIdList) {
        // All four terms use the same location groups.
        Quantity onHand = getQtyOnHand(partId, locationGroupIdList);
        Quantity allocated = getQtyAllocated(partId, locationGroupIdList);
        Quantity notAvailable = getQtyNotAvailable(partId, false, locationGroupIdList);
        Quantity extraAvailable = getQtyExtraAvailable(partId, locationGroupIdList);

        // Available = on hand − allocated − not available + extra available. For example, 10 − 4 −
        // 1 + 2 = 7.
        return onHand.subtract(allocated).subtract(notAvailable).add(extraAvailable);
    }

    /**
     * @param uomId UOM the quantity should be returned in, ok if zero if same as part default uom
     */
    @FbReadOnlyTransactional
    public Quantity getQtyAvailableToSale(int partId, int uomId, Integer[] locationGroupIds) {
        // With this setting on, only committed stock reduces what can be sold.
        boolean onlyCommitted = SystemPropertyConst.SO_INSUFF_INVENTORY_COMMITTED_ONLY.getBoolean();
        Quantity available;
        if (!onlyCommitted) {
            available = getQtyAvailable(partId, locationGroupIds);
        } else {
            available = calculateAvailable(partId, locationGroupIds);
        }

        // A positive uomId that differs from the part's UOM converts the result. With 0 the result
        // stays in the part UOM.
        if (uomId > 0) {
            PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
            if (partSearch.getUOMId() != uomId) {
                available = UOMUtil.convertQty(available, partSearch.getUOMId(), uomId, true);
            }
        }

        return available;
    }

    private Quantity calculateAvailable(int partId, Integer[] locationGroupIds) {
        Quantity onHand = getQtyOnHand(partId, locationGroupIds);
        // The committed quantity is summed over tags in the same groups.
        Quantity committed = getTagRepository().getQtyCommitted(partId, locationGroupIds);

        // Pickable = on hand minus committed.
        return onHand.subtract(committed);
    }

    @FbReadOnlyTransactional
    public Quantity getQtyAllocated(int partId, Integer[] locGroupIds) {
        // Location groups, with no date range.
        return getQtyAllocated(partId, false, locGroupIds, null, null);
    }

    @FbReadOnlyTransactional
    public Quantity getQtyAllocated(int partId, boolean byClass, Integer[] idList, Date begDate, Date endDate) {
        if (byClass) {
            return getQtyAllocated(partId, idList, null, begDate, endDate);
        }
        return getQtyAllocated(partId, null, idList, begDate, endDate);
    }

    /**
     * Transfer orders take no class ids.
     */
    private Quantity getQtyAllocated(int partId, Integer[] qbClassIds, Integer[] locationGroupIds, Date begDate, Date endDate) {
        Quantity allocated = Quantity.ZERO;
        allocated = allocated.add(logicSalesOrder.getQtyAllocated(partId, qbClassIds, locationGroupIds, begDate, endDate));
        allocated = allocated.add(logicPurchaseOrder.getQtyAllocated(partId, qbClassIds, locationGroupIds, begDate, endDate));
        allocated = allocated.add(logicManufactureOrder.getQtyAllocated(partId, qbClassIds, locationGroupIds, begDate, endDate));
        allocated = allocated.add(logicTransferOrder.getQtyAllocated(partId, locationGroupIds, begDate, endDate));

        return allocated;
    }

    /**
     * The map-based sum used by runAutoPo.
     */
    private Quantity getQtyAllocated(Map<String, Quantity> qtySoAllocatedMap, Map<String, Quantity> qtyPoAllocatedMap, Map<String, Quantity> qtyMoAllocatedMap, Map<String, Quantity> qtyToAllocatedMap, int partId, Integer[] locationGroupIds) {
        Quantity allocated = Quantity.ZERO;
        allocated = allocated.add(getQuantity(qtySoAllocatedMap, partId, locationGroupIds));
        allocated = allocated.add(getQuantity(qtyPoAllocatedMap, partId, locationGroupIds));
        allocated = allocated.add(getQuantity(qtyMoAllocatedMap, partId, locationGroupIds));
        allocated = allocated.add(getQuantity(qtyToAllocatedMap, partId, locationGroupIds));

        return allocated;
    }

    @FbReadOnlyTransactional
    public Quantity getQtyExtraAvailable(int partId, Integer[] locationGroupIds) {
        // Location groups, with no date range.
        return getQtyExtraAvailable(partId, false, locationGroupIds, null, null);
    }

    @FbReadOnlyTransactional
    public Quantity getQtyExtraAvailable(int partId, boolean byClass, Integer[] idList, Date begDate, Date endDate) {
        Quantity qtyOnOrder = Quantity.ZERO;
        // Open drop-ship sales items for the part.
        List<OrderAllocTransformer> dataList = getSoItemRepository().getDropShipQuantities(partId, byClass, idList, begDate, endDate);
        for (OrderAllocTransformer data : dataList) {
            Quantity qtyToFulfill = data.getQtyToFulfill();
            Quantity qtyFulfilled = data.getQtyFulfilled();
            int itemUomId = data.getItemUomId();
            int partUomId = data.getPartUomId();
            qtyToFulfill = UOMUtil.convertQty(qtyToFulfill, itemUomId, partUomId, true);
            qtyFulfilled = UOMUtil.convertQty(qtyFulfilled, itemUomId, partUomId, true);
            // Open drop-ship quantity is converted to the part UOM before summing. For example, 5
            // ordered with 2 shipped adds 3.
            qtyOnOrder = qtyOnOrder.add(qtyToFulfill.subtract(qtyFulfilled));
        }
        return qtyOnOrder;
    }

    /**
     * @param byClass If true, the parameter idList is a list of qbClassId
     *                otherwise idList is a list of locationGroupId
     */
    @FbReadOnlyTransactional
    public Quantity getQtyNotAvailable(int partId, boolean byClass, Integer[] idList) {
        // byClass chooses which repository argument idList fills.
        if (byClass) {
            return getTagRepository().getQtyNotAvailable(partId, idList, null);
        }
        return getTagRepository().getQtyNotAvailable(partId, null, idList);
    }

    /**
     * @param uomId UOM the quantity should be returned in, ok if zero if same as part default uom
     */
    @FbReadOnlyTransactional
    public Quantity getQtyAvailableToPick(int partId, int uomId, Integer[] locationGroupIds) {
        // The same on-hand minus committed figure that getQtyAvailableToSale uses when the
        // committed-only setting is on.
        Quantity available = calculateAvailable(partId, locationGroupIds);
        if (uomId > 0) {
            PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
            if (partSearch.getUOMId() != uomId) {
                available = UOMUtil.convertQty(available, partSearch.getUOMId(), uomId, true);
            }
        }

        return available;
    }

    @FbReadOnlyTransactional
    public Quantity getQtyOnHand(int partId, Integer[] locationGroupIds) {
        return getQtyOnHand(partId, false, locationGroupIds);
    }

    @FbReadOnlyTransactional
    public Quantity getQtyOnHand(int partId, boolean byClass, Integer[] idList) {
        // The tag repository sum, by class ids or by location group ids.
        if (byClass) {
            return getTagRepository().getQtyOnHand(partId, idList, null);
        }
        return getTagRepository().getQtyOnHand(partId, null, idList);
    }

    /**
     * Tags at one location, merged into rows that carry full part objects.
     */
    public List<InvQty> getQtyInfoByLocation(int locationId) throws FbiException {
        List<Tag> tagList = objectManager.getTagsByLocation(locationId);
        return getInvQty(tagList, false);
    }

    @FbReadOnlyTransactional
    public List<InvQty> getQtyInfoForAllLocationGroups() throws FbiException {
        List<Tag> tagList = new ArrayList<>();
        Map<Integer, Location> locationMap = new HashMap<>();
        for (TagFpo tagFpo : getTagRepository().findAllByLocationGroups(logicLocationGroup.getUserLocationGroups())) {
        	Tag tag = objectManager.getTag(tagFpo, true, locationMap, true);
        	// Tags the object manager cannot build are left out.
        	if(tag != null) {
                tagList.add(tag);        		
        	}
        }

        // Export rows carry a small part object built from the cache.
        return getInvQty(tagList, true);
    }

    /**
     * Collects part costs, tags, available quantity, tracking setup and serials for a part in the
     * given groups.
     */
    @FbReadOnlyTransactional
    public InventoryDetailsData getInventoryDetails(int partId, Integer[] locationGroupIds, long tagId) throws FbiException {
        Part part = objectManager.getPart(partId);
        if (part == null) {
            throw new FbiException("RecordNotFound");
        }
        List<Tag> tagList = objectManager.getTagsByPartAndLocationGroup(partId, locationGroupIds);
        List<SerialBox> serialList = null;

        // Without a tag id, the serials of every serialized tag are gathered.
        if (tagId <= 0) {
            serialList = new ArrayList<>();
            for (Tag tag : tagList) {
                if (tag.isSerialized()) {
                    serialList.addAll(tag.getSerialNumbers());
                }
            }
        }
        // With a tag id and a serialized part, only that tag's serials are used.
        if (part.isSerialized() && tagId > 0) {
            Tag tag = objectManager.getTag(tagId);
            if (tag == null) {
                throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, tagId));
            }
            serialList = tag.getSerialNumbers();
        }

        PartDetailData partData = new PartDetailData();
        // The cost fields stay unset when no part cost can be built.
        PartCost partCost = costManager.createPartCost(partId);
        if (partCost != null) {
            partData.setAverageCost(partCost.getAvgCost());
            partData.setTotalCost(partCost.getTotalCost());
            partData.setFIFOCost(partCost.getFIFOCost());
            partData.setLIFOCost(partCost.getLIFOCost());
            partData.setStandardCost(part.getStandardCost());
        }
        partData.setPartDescription(part.getDescription());
        partData.setPartNumber(part.getNum());
        partData.setUOM(part.getUOM().getName());
        partData.setUOMID(part.getUomID());
        partData.setPartID(part.getID());
        partData.setSerialized(part.isSerialized());
        partData.setCustomFieldMap(part.getCustomFieldMap());

        InventoryDetailsData invDetails = new InventoryDetailsData();
        invDetails.setQuantityAvailable(getQtyAvailable(partId, locationGroupIds));
        invDetails.setPartData(partData);
        invDetails.setTagList(tagList);
        invDetails.setTagId(tagId);
        invDetails.setPartTrackingList(logicPartTracking.getPartTracking(partId, false));
        if (serialList != null && !serialList.isEmpty()) {
            invDetails.setSerialList(serialList);
        }

        return invDetails;
    }

    @FbReadOnlyTransactional
    public List<InvQty> getQtyInfo(int partId) throws FbiException {
        // Tags of the part across the user's location groups.
        List<Tag> tagList = objectManager.getTagsByPartAndLocationGroup(partId, logicLocationGroup.getUserLocationGroups(true));
        return getInvQty(tagList, true);
    }

    @FbReadOnlyTransactional
    public List<InvQty> getQtyInfo(int partId, int locationId) throws FbiException {
        List<Tag> tagList = objectManager.getTagsByPartAndLocation(partId, locationId);
        return getInvQty(tagList, true);
    }

    @FbReadOnlyTransactional
    public List<InvQty> getQtyInfo(int partId, Integer[] locationGroupIds) throws FbiException {
        List<Tag> tagList = objectManager.getTagsByPartOrderedByLocation(partId, locationGroupIds);
        return getInvQty(tagList, false);
    }

    @FbReadOnlyTransactional
    public List<InvQty> getQtyInfo(List<Integer> partIdList, Integer[] locationGroupIds) throws FbiException {
        List<Tag> tagList = new ArrayList<>();
        for (Integer partId : partIdList) {
            // One tag per part, with quantities summed over the groups.
            tagList.add(objectManager.getTagByPartSummedQtys(partId, locationGroupIds));
        }
        return getInvQty(tagList, false);
    }

    /**
     * Returns a map of quantity figures for an inventory part in the given groups, with per-group
     * rows when getGrpDetails is set. Returns null for part 0 or for non-inventory parts.
     */
    public Map<String, Object> getQtyInfo(
            int partId,
            Integer[] locationGroupIds,
            boolean getGrpDetails
    ) {
        if (partId == 0) {
            return null;
        }
        PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
        if (partSearch == null) {
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_UNABLE_TO_FIND);
        }
        if (partSearch.getTypeID() != PartTypeConst.INVENTORY.getId()) {
            return null;
        }

        Quantity allocatedSo = logicSalesOrder.getQtyAllocated(partId, null, locationGroupIds, null, null);
        Quantity allocatedPo = logicPurchaseOrder.getQtyAllocated(partId, null, locationGroupIds, null, null);
        Quantity allocatedMo = logicManufactureOrder.getQtyAllocated(partId, null, locationGroupIds, null, null);
        Quantity allocatedTo = logicTransferOrder.getQtyAllocated(partId, locationGroupIds, null, null);
        // Allocated is the sum of the four order types.
        Quantity allocated = allocatedSo.add(allocatedPo.add(allocatedMo.add(allocatedTo)));

        Quantity notAvailable = getQtyNotAvailable(partId, false, locationGroupIds);
        Quantity notAvailableToPick = getTagRepository().getQtyNotAvailableToPick(partId, null, locationGroupIds);
        Quantity extraAvailable = getQtyExtraAvailable(partId, locationGroupIds);

        Quantity onHand = getQtyOnHand(partId, locationGroupIds);
        // Same formula as getQtyAvailable, computed from the parts already gathered above.
        Quantity available = onHand.subtract(allocated).subtract(notAvailable).add(extraAvailable);

        Quantity committed = getTagRepository().getQtyCommitted(partId, locationGroupIds);

        Quantity onOrderSo = logicSalesOrder.getQtyOnOrder(partId, null, locationGroupIds, null, null);
        Quantity onOrderPo = logicPurchaseOrder.getQtyOnOrder(partId, null, locationGroupIds, null, null);
        Quantity onOrderMo = logicManufactureOrder.getQtyOnOrder(partId, null, locationGroupIds, null, null);
        Quantity onOrderTo = logicTransferOrder.getQtyOnOrder(partId, locationGroupIds, null, null);
        Quantity onOrder = onOrderPo.add(onOrderSo.add(onOrderMo.add(onOrderTo)));

        ArrayList<LGQtyRowData> locGroupData = new ArrayList<>();
        if (getGrpDetails) {
            // Per-group rows are built only for active groups among those given.
            for (LocationGroupFpo locationGroupFpo : getLocationGroupRepository().findAllByActiveFlag(true, locationGroupIds)) {
                LGQtyRowData data = new LGQtyRowData();
                Integer[] currentLocationGroupIds = {locationGroupFpo.getId()};
                data.setLocationGroupId(locationGroupFpo.getId());
                data.setGroupName(locationGroupFpo.getName());
                data.setOnHand(getQtyOnHand(partId, currentLocationGroupIds));
                data.setAllocated(getQtyAllocated(partId, currentLocationGroupIds));
                data.setNotAvailable(getQtyNotAvailable(partId, false, currentLocationGroupIds));
                data.setNotAvailableToPick(getTagRepository().getQtyNotAvailableToPick(partId, null, currentLocationGroupIds));
                data.setExtraAvailable(getQtyExtraAvailable(partId, currentLocationGroupIds));
                data.setAvailable(data.getOnHand().subtract(data.getAllocated()).subtract(data.getNotAvailable()).add(data.getExtraAvailable()));
                data.setCommitted(getTagRepository().getQtyCommitted(partId, currentLocationGroupIds));
                // On-order per group uses the same four-order sum, with no dates.
                data.setOnOrder(getQtyOnOrder(partId, currentLocationGroupIds));

                locGroupData.add(data);
            }
        }

        Map<String, Object> returnVal = new HashMap<>();
        // Reports whether per-group rows were built.
        returnVal.put("booleanflag", getGrpDetails);

        returnVal.put("QuantityLGList", locGroupData);
        returnVal.put("QuantityOnHand", onHand);
        returnVal.put("QuantityAllocated", allocated);
        returnVal.put("QuantityAllocatedSO", allocatedSo);
        returnVal.put("QuantityAllocatedPO", allocatedPo);
        returnVal.put("QuantityAllocatedWO", allocatedMo);
        returnVal.put("QuantityAllocatedTO", allocatedTo);
        returnVal.put("QuantityAvailable", available);
        returnVal.put("QuantityNotAvailable", notAvailable);
        returnVal.put("QuantityNotAvailableToPick", notAvailableToPick);
        returnVal.put("QuantityExtraAvailable", extraAvailable);
        returnVal.put("QuantityCommitted", committed);
        returnVal.put("QuantityOnPurchaseOrder", onOrderPo);
        returnVal.put("QuantityOnSalesOrder", onOrderSo);
        returnVal.put("QuantityOnWorkOrder", onOrderMo);
        returnVal.put("QuantityOnTransferOrder", onOrderTo);
        returnVal.put("QuantityOnOrder", onOrder);

        return returnVal;
    }

    /**
     * Sorts tags by location and tracking, then walks them, merging each tag into the previous one
     * while combineTags returns a merged tag. A null result closes the current row.
     */
    private ArrayList<InvQty> getInvQty(List<Tag> tagList, boolean forExporting) throws FbiException {
        ArrayList<InvQty> invQtyList = new ArrayList<>();
        Tag tag;
        Tag previousTag = null;
        // Sort the list by Location and Tracking Values
        TrackingUtil.sortTagsByLocationTracking(tagList);
        for (Tag value : tagList) {
            tag = value;
            if (previousTag != null) {
                Tag newTag = TrackingUtil.combineTags(tag, previousTag);
                if (newTag == null) {
                    InvQty qtyObject = getInvQty(previousTag, forExporting);
                    invQtyList.add(qtyObject);
                    previousTag = tag;
                } else {
                    previousTag = newTag;
                }
            } else {
                previousTag = tag;
            }
        }
        // Be sure to catch the last tag.
        if (previousTag != null) {
            InvQty qtyObject = getInvQty(previousTag, forExporting);
            invQtyList.add(qtyObject);
        }

        return invQtyList;
    }

    /**
     * Copies the quantities, location, tracking and work order details of one tag into a row.
     */
    private InvQty getInvQty(Tag tag, boolean forExporting) throws FbiException {
        InvQty qtyObject = new InvQtyImpl();
        qtyObject.setQtyCommitted(tag.getQuantityCommitted());
        qtyObject.setQtyOnHand(tag.getQuantity());
        qtyObject.setQtyAvailable(tag.getQuantityAvailable());
        qtyObject.setLocation(tag.getLocation());
        // Non-export rows load the full part, while export rows build a small part from the cache.
        if (!forExporting) {
            qtyObject.setPart(objectManager.getPart(tag.getPartID()));
        } else {
            PartSearchImpl partSearch = CacheListType.PART.getFbData(tag.getPartID());
            Part part = new PartImpl();

            part.setID(partSearch.getId());
            part.setNum(partSearch.getNumber());
            part.setDescription(partSearch.getDescription());
            part.setHasTracking(partSearch.hasTracking());
            part.setSerializedFlag(partSearch.isSerialized());
            part.setUOM(UOMUtil.getUom(partSearch.getUOMId(), true));

            qtyObject.setPart(part);
        }
        qtyObject.setTracking(tag.getTracking());
        qtyObject.setWoId(tag.getWOID());
        qtyObject.setWoNum(tag.getWONum());
        qtyObject.setDateCreated(tag.getDateCreated());

        return qtyObject;
    }

    /**
     * Quantity figures for a part in the given groups and dates. Unknown or non-inventory parts
     * get an empty result.
     */
    @FbReadOnlyTransactional
    public InvQtys getInvQtys(int partId, Integer[] locationGroupIds, Date begDate, Date endDate) {
        PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
        if (partSearch == null || partSearch.getTypeID() != PartTypeConst.INVENTORY.getId()) {
            return new InvQtys();
        }

        // Each order service is called through a different overload, and the date range is passed
        // along.
        Quantity allocatedSo = logicSalesOrder.getQtyAllocated(partId, locationGroupIds, begDate, endDate);
        Quantity allocatedPo = logicPurchaseOrder.getQtyAllocated(partId, false, locationGroupIds, begDate, endDate);
        Quantity allocatedMo = logicManufactureOrder.getQtyAllocated(partId, null, locationGroupIds, begDate, endDate);
        Quantity allocatedTo = logicTransferOrder.getQtyAllocated(partId, locationGroupIds, begDate, endDate);
        Quantity allocated = allocatedSo.add(allocatedPo.add(allocatedMo.add(allocatedTo)));

        Quantity notAvailable = getQtyNotAvailable(partId, false, locationGroupIds);

        Quantity onHand = getQtyOnHand(partId, locationGroupIds);
        // Unlike getQtyAvailable, this total leaves out extra drop-ship availability.
        Quantity available = onHand.subtract(allocated).subtract(notAvailable);

        // The committed quantity ignores the date range.
        Quantity committed = getTagRepository().getQtyCommitted(partId, locationGroupIds);

        Quantity onOrderPo = logicPurchaseOrder.getQtyOnOrder(partId, locationGroupIds, begDate, endDate);
        Quantity onOrderSo = logicSalesOrder.getQtyOnOrder(partId, locationGroupIds, begDate, endDate);
        Quantity onOrderMo = logicManufactureOrder.getQtyOnOrder(partId, null, locationGroupIds, begDate, endDate);
        Quantity onOrderTo = logicTransferOrder.getQtyOnOrder(partId, locationGroupIds, begDate, endDate);
        Quantity onOrder = onOrderPo.add(onOrderSo.add(onOrderMo.add(onOrderTo)));

        InvQtys invQtys = new InvQtys();
        invQtys.setQtyOnHand(onHand);
        invQtys.setQtyAllocated(allocated);
        invQtys.setQtyAllocatedSO(allocatedSo);
        invQtys.setQtyAllocatedPO(allocatedPo);
        invQtys.setQtyAllocatedWO(allocatedMo);
        invQtys.setQtyAllocatedTO(allocatedTo);
        invQtys.setQtyNotAvailable(notAvailable);
        invQtys.setQtyAvailable(available);
        invQtys.setQtyCommitted(committed);
        invQtys.setQtyOnOrder(onOrder);
        invQtys.setQtyOnOrderPO(onOrderPo);
        invQtys.setQtyOnOrderSO(onOrderSo);
        invQtys.setQtyOnOrderWO(onOrderMo);
        invQtys.setQtyOnOrderTO(onOrderTo);

        return invQtys;
    }

    /**
     * The vendor part's last cost. It is converted to the home currency only when multi-currency
     * is on and the row has a vendor with a default currency.
     */
    private Money getLastCost(AutoPoSelectHelperTransformer autoPoTransformer) {
        Money lastCost = new Money(autoPoTransformer.getVendorPartsLastCost());
        // Single-currency setups and rows without a vendor return the cost unchanged.
        if (UtilCurrency.isMultiCurrency() && autoPoTransformer.getVendorId() != null) {
            VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(autoPoTransformer.getVendorId());
            // Check to see if vendor has a currencyId
            if (vendorSearch.getCurrencyDefault() <= 0) {
                // A vendor without a default currency keeps the cost as it is.
                return lastCost;
            }
            // Check for rate if none is specified grab the system default rate
            Quantity rate;
            // A vendor rate of zero means the rate is taken from the vendor's currency record.
            if (vendorSearch.getCurrencyRate().isZero()) {
                CurrencyFpo vendorCurrency = CacheListType.CURRENCY.getFbData(vendorSearch.getCurrencyDefault());
                rate = new Quantity(vendorCurrency.getRate());
            } else {
                rate = vendorSearch.getCurrencyRate();
            }
            // Converts with the chosen rate.
            return UtilCurrency.convertToHomeCurrency(lastCost, rate);
        } else {
            return lastCost;
        }

    }

    /**
     * Returns the part number, on-hand quantity, average, standard and total cost, and one row per
     * cost layer. Each layer row holds the date text, quantity, unit cost text, total text and
     * total as Money.
     */
    @FbReadOnlyTransactional
    public Map<String, Object> getCostingDetails(int partId) {
        Map<String, Object> map = new HashMap<>();
        PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
        PartCost partCost = costManager.createPartCost(partSearch);
        map.put("Part Num", partSearch.getNumber());
        Quantity onHand = partCost.getQty();
        map.put("QuantityOnHand", onHand);
        map.put("avgCost", partCost.getAvgCost());
        map.put("stdCost", partCost.getStdCost());
        map.put("totalCost", partCost.getPartCostFpo().getTotalCost());
        List<CostLayerFpo> costLayerFpoList = partCost.getCostLayerFpoList();
        ArrayList<Object[]> tableRowData = new ArrayList<>();
        for (CostLayerFpo costLayerFpo : costLayerFpoList) {
            // Unit cost per layer is total ÷ qty. For example, 30.00 over 12 is 2.50.
            tableRowData.add(new Object[]{costLayerFpo.getDateCreated().toString(), costLayerFpo.getQty(), costLayerFpo.getTotalCost().divide(costLayerFpo.getQty()).toFullString(), costLayerFpo.getTotalCost().toFullString(), costLayerFpo.getTotalCost()});
        }
        map.put("costLayers", tableRowData);

        return map;
    }

    /**
     * Posts a standard cost change for an inventory part under standard costing. The old and new
     * values are the old and new standard cost times the on-hand quantity. They go to the
     * accounting hook, and then a code 70 log is written per location group.
     */
    @FbTransactional
    public void inventoryTotalCostChangedViaStdCost(PartFpo partFpo, Money prevStdCost, Money newStdCost) throws FBException {
        if (CostManager.getCostingMethod() != CostingMethodConst.CM_STANDARD) {
            return;
        }
        if (partFpo.getTypeId() != PartTypeConst.INVENTORY.getId()) {
            return;
        }

        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("Part ID", partFpo.getId());
        trigger.add("Part Num", partFpo.getNum());
        Quantity qtyOnHand = getQtyOnHand(partFpo.getId(), null);
        trigger.add("QuantityOnHand", qtyOnHand);

        // Values are standard cost × on hand for the whole part. For example, 3 → 4 over 10 units
        // gives 30 → 40.
        Money prevTotalCost = prevStdCost.multiply(qtyOnHand);
        Money newTotalCost = newStdCost.multiply(qtyOnHand);

        trigger.add("previousCogsValue", prevTotalCost);
        trigger.add("currentCogsValue", newTotalCost);

        int locationGroupId = logicLocationGroup.getDefaultLocationGroupId(getUserID());
        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(locationGroupId);
        // Class 1 is used when the user's default group is not found.
        int qbClassId = 1;
        if (locationGroupFpo != null) {
            qbClassId = locationGroupFpo.getQbClassId();
        }
        trigger.add("qbClassID", qbClassId);
        int triggerResult = logicAccounting.onPartCogsChange(trigger);
        // Only a negative result blocks the change.
        if (triggerResult < 0) {
            throw new FBException("Unable to change the standard cost at this time.  Receive all Reconciled, but not Received, purchase order items for this part first.");
        }
        String note = "Inventory total value manually adjusted from " + prevTotalCost.toFullString() + " to " + newTotalCost.toFullString();
        Integer[] locGrpIds = new Integer[1];
        // One log per group that has a location, placed on its first location and carrying that
        // group's on-hand quantity.
        for (LocationGroupFpo locationGroup : getLocationGroupRepository().findAll()) {
            InventoryLog inventoryLog = new InventoryLog(getEveModule(), 70, note);
            inventoryLog.getInventoryLogFpo().setPartId(partFpo.getId());
            locGrpIds[0] = locationGroup.getId();
            inventoryLog.getInventoryLogFpo().setQtyOnHand(getQtyOnHand(partFpo.getId(), locGrpIds));
            List<LocationFpo> locationList = getLocationRepository().findAllByGroupId(locationGroup.getId());
            if (!locationList.isEmpty()) {
                LocationFpo locationFpo = locationList.get(0);
                int locationId = locationFpo.getId();
                inventoryLog.getInventoryLogFpo().setBegLocationId(locationId);
                inventoryLog.getInventoryLogFpo().setEndLocationId(locationId);
                inventoryLog.getInventoryLogFpo().setLocationGroupId(locationGroup.getId());
                inventoryLog.save();
            }
        }
    }

    /**
     * Writes a code 80 log, with part 0 and quantity 0 and a note naming the new costing method,
     * for each location group that has a location.
     */
    @FbTransactional
    public void changeCostingMethod(String newCostMethod) {
        String note = "Changed costing method to: " + newCostMethod;
        List<LocationGroupFpo> locationGroups = getLocationGroupRepository().findAll();
        for (LocationGroupFpo locationGroup : locationGroups) {
            InventoryLog inventoryLog = new InventoryLog(getEveModule(), 80, note);
            inventoryLog.getInventoryLogFpo().setPartId(0);
            inventoryLog.getInventoryLogFpo().setQtyOnHand(Quantity.ZERO);
            List<LocationFpo> locationList = getLocationRepository().findAllByGroupId(locationGroup.getId());
            if (!locationList.isEmpty()) {
                LocationFpo locationFpo = locationList.get(0);
                int locationID = locationFpo.getId();
                inventoryLog.getInventoryLogFpo().setBegLocationId(locationID);
                inventoryLog.getInventoryLogFpo().setEndLocationId(locationID);
                inventoryLog.getInventoryLogFpo().setLocationGroupId(locationGroup.getId());
                inventoryLog.save();
            }
        }
    }

    /**
     * Passes the filters to the repository, whose argument order differs: location id and groups
     * come before UPC and ABC.
     */
    @FbReadOnlyTransactional
    public SearchResultsTransformer<InventorySearch> getInventoryBySearchParameters(
            String partNum,
            String partDesc,
            String partUpc,
            String partAbc,
            int locationId,
            Integer[] locationGroupIds,
            boolean showZeroQuantities,
            Boolean activeFlag,
            List<TrackingItem> trackingItemList,
            List<CustomField> customFields,
            int startRecord,
            int recordCount) {
        return getPartRepository().findInventoryBySearchParameters(
                partNum,
                partDesc,
                locationId,
                locationGroupIds,
                partUpc,
                partAbc,
                customFields,
                trackingItemList,
                startRecord,
                recordCount,
                showZeroQuantities,
                activeFlag
        );
    }

    /**
     * REST inventory search. It checks view access and any location group or location access, maps
     * the custom field and tracking filters, runs the search and wraps the page.
     */
    @FbReadOnlyTransactional
    public SearchResultsRest<InventorySearchRest> getInventorySearchListRest(InventorySearchParamsRest params) throws FBRestException {
        validateAccess(AccessRights.INVENTORY_VIEW);
        int locationGroupId = params.getLocationGroupId();
        if (locationGroupId > 0) {
            validateLocationGroupAccess(locationGroupId);
        }
        int locationId = params.getLocationId();
        if (locationId > 0) {
            validateLocationAccess(locationId);
        }
        List<CustomField> customFieldList = LogicCustomField.mapCustomFieldsRest(params.getCustomFieldList(), RecordTypeConst.PART);
        List<TrackingItem> trackingItemList = mapTrackingItemSearchRest(params.getTrackingItemList());

        // UPC is not filtered here. A group id of zero or below means no group filter.
        SearchResultsTransformer<InventorySearch> searchResults = getInventoryBySearchParameters(
                params.getNumber(),
                params.getDescription(),
                null,
                params.getAbc(),
                locationId,
                locationGroupId > 0 ? new Integer[]{locationGroupId} : null,
                params.isShowZeroQuantities(),
                params.getActive(),
                trackingItemList,
                customFieldList,
                params.getStartCount(),
                params.getPageSize());
        List<InventorySearchRest> inventorySearchRestList = searchResults.getResultList().stream().map(InventorySearchRest::new).collect(Collectors.toList());
        // Page numbers below 1 are reported as page 1.
        int currentPage = params.getPageNumber() > 0 ? params.getPageNumber() : 1;
        return new SearchResultsRest<>(searchResults.getCount(), currentPage, params.getPageSize(), inventorySearchRestList);
    }

    /**
     * Turns REST tracking filters into tracking items. Empty values are skipped, and each tracking
     * is found by id or else by name. Date types take a "start - end" range, serial filters go
     * into one shared box and other types keep the raw text.
     */
    private List<TrackingItem> mapTrackingItemSearchRest(List<TrackingItemSearchParamsRest> trackingItemRestList) throws FBRestException {
        List<TrackingItem> trackingItemList = new ArrayList<>();
        SerialBox serialBox = null;
        for (TrackingItemSearchParamsRest trackingItemRest : trackingItemRestList) {
            if (Util.isEmpty(trackingItemRest.getTrackingValue())) {
                continue;
            }
            // Looked up by id first, then by name.
            PartTrackingFpo partTrackingFpo = getPartTrackingRepository().findById(trackingItemRest.getId());
            if (partTrackingFpo == null) {
                partTrackingFpo = getPartTrackingRepository().findByName(trackingItemRest.getName());
            }
            if (partTrackingFpo == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Tracking item not found.", "ID: " + trackingItemRest.getId() + "\nName: " + trackingItemRest.getName());
            }

            TrackingItem trackingItem = new TrackingItemImpl();
            trackingItem.setPartTracking(LogicPartTracking.getPartTrackingObject(partTrackingFpo));
            if (partTrackingFpo.getTypeId() == PartTrackingTypeConst.DATE.getId() || partTrackingFpo.getTypeId() == PartTrackingTypeConst.DATE_EXPIRE.getId()) {
                // Date filters must read "start - end". Values in any other form, or that fail to
                // parse, are skipped silently.
                String[] dateRange = trackingItemRest.getTrackingValue().split(" - ");
                if (dateRange.length != 2) {
                    continue;
                }
                try {
                    Date dateStart = Util.parse(dateRange[0], 9);
                    Date dateFinish = Util.parse(dateRange[1], 9);
                    trackingItem.setTracking(new DateRange(dateStart, dateFinish));
                } catch (ParseException ignore) {
                    continue;
                }
            } else if (partTrackingFpo.getTypeId() == PartTrackingTypeConst.SERIAL_NUM.getId()) {
                // All serial filters share one box, which is added to the list on first use.
                if (serialBox == null) {
                    serialBox = new SerialBoxImpl();
                    trackingItem.setSerialList(Quantity.ONE, Collections.singletonList(serialBox));
                    trackingItemList.add(trackingItem);
                }
                SerialNum serialNum = new SerialNumImpl();
                serialNum.setPartTracking(trackingItem.getPartTracking());
                serialNum.setSerialNum(trackingItemRest.getTrackingValue());
                serialBox.addSerialNum(serialNum);
                continue;
            } else {
                // Other tracking types filter on the raw text.
                trackingItem.setTracking(trackingItemRest.getTrackingValue());
            }
            trackingItemList.add(trackingItem);
        }
        return trackingItemList;
    }

    /**
     * Copies the fields into a new object and does not read storage. The tracking encoding and
     * work order item are not copied.
     */
    public static TagFpo getTagFPO(Tag tag) {
        TagFpo tagFpo = new TagFpo();
        tagFpo.setLongId(tag.getTagID());
        tagFpo.setDateCreated(tag.getDateCreated());
        tagFpo.setDateLastModified(tag.getDateLastModified());
        tagFpo.setDateLastCycleCount(tag.getDateLastCycleCount());
        tagFpo.setLocationId(tag.getLocationID());
        tagFpo.setNum(tag.getNum());
        tagFpo.setPartId(tag.getPartID());
        tagFpo.setQty(tag.getQuantity());
        tagFpo.setQtyCommitted(tag.getQuantityCommitted());
        tagFpo.setSerializedFlag(tag.isSerialized());
        tagFpo.setTypeId(tag.getTypeID());
        tagFpo.setUsedFlag(tag.getUsedFlag());

        return tagFpo;
    }
}
