/*
 * Validates inventory add, cycle-count, adjust and move requests from the REST layer and turns
 * them into InventoryAdjustment objects. The two public entry points check the access right and
 * the note rule for their action, then hand off to a shared internal validator. That validator
 * checks, in order, the location, part, quantity, UOM, customer, date, unit cost, class and
 * tracking, and throws FBRestException at the first failure. validateTracking builds tracking
 * items from the part's tracking definitions and the supplied values. validatePart and validateWo
 * are standalone lookups that callers can also use directly.
 */
package com.peldatec.eve.modules.validators;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.inventory.LogicPartTracking;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.DateUtil;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.impl.tracking.SerialBoxImpl;
import com.dortevia.fbo.impl.tracking.SerialNumImpl;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.impl.tracking.TrackingItemImpl;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.inventory.InventoryAdjustmentRest;
import com.dortevia.rest.data.tracking.NumberRest;
import com.dortevia.rest.data.tracking.SerialNumberRest;
import com.dortevia.rest.data.tracking.TrackingItemRest;
import com.dortevia.rest.data.tracking.TrackingRest;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.FbiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Spring service; both dependencies are injected once through the constructor and are never
 * reassigned.
 */
@Service
public class ValidatorInventory extends ImplController {
    /**
     * Called only when an add or cycle request gives no unit cost, to fill in the part's current
     * cost.
     */
    private final CostManager costManager;
    /**
     * Supplies the part's tracking definitions, which drive which tracking values validateTracking
     * demands.
     */
    private final LogicPartTracking logicPartTracking;

    @Autowired
    public ValidatorInventory(CostManager costManager, LogicPartTracking logicPartTracking) {
        this.costManager = costManager;
        this.logicPartTracking = logicPartTracking;
    }

    /**
     * A move is checked against its own note property, then the source location, then the shared
     * checks, which cover the destination location. The source id falls back to 0 when no source
     * location is sent.
     */
    public InventoryAdjustment validateInventoryMove(InventoryAdjustmentRest inventoryAdjustmentRest, AccessRights accessRights) throws FBRestException, FbiException {
        validateAccess(accessRights);
        if (SystemPropertyConst.INVENTORY_REQUIRE_NOTE_MOVE.getBoolean() && Util.isEmpty(inventoryAdjustmentRest.getNote())) {
            throw new FBRestException("You must fill out the note field to continue.");
        }
        int sourceLocationId = 0;
        if (inventoryAdjustmentRest.getSourceLocation() != null) {
            sourceLocationId = inventoryAdjustmentRest.getSourceLocation().getId();
        }
        validateLocationAccess(sourceLocationId);
        final InventoryAdjustment inventoryAdjustment = validateInventoryAdjustmentInternal(inventoryAdjustmentRest, accessRights);
        // Set after the shared validation because the internal builder fills only the destination
        // location, not the source.
        inventoryAdjustment.setSourceLocationId(sourceLocationId);
        return inventoryAdjustment;
    }

    /**
     * Same as a move except the note rule comes from the adjust property and there is no source
     * location.
     */
    public InventoryAdjustment validateInventoryAdjustment(InventoryAdjustmentRest inventoryAdjustmentRest, AccessRights accessRights) throws FBRestException, FbiException {
        validateAccess(accessRights);
        if (SystemPropertyConst.INVENTORY_REQUIRE_NOTE_ADJUST.getBoolean() && Util.isEmpty(inventoryAdjustmentRest.getNote())) {
            throw new FBRestException("You must fill out the note field to continue.");
        }
        return validateInventoryAdjustmentInternal(inventoryAdjustmentRest, accessRights);
    }

    /**
     * The access right decides the mode: add and cycle rights capture a unit cost and require
     * every non-serial tracking value. Other rights leave the cost null and may require only
     * primary tracking.
     */
    private InventoryAdjustment validateInventoryAdjustmentInternal(InventoryAdjustmentRest inventoryAdjustmentRest, AccessRights accessRights) throws FBRestException, FbiException {
        final boolean isAdd = accessRights == AccessRights.INVENTORY_ADD || accessRights == AccessRights.INVENTORY_CYCLE;
        int locationId = 0;
        if (inventoryAdjustmentRest.getLocation() != null) {
            locationId = inventoryAdjustmentRest.getLocation().getId();
        }
        validateLocationAccess(locationId);
        final PartSearchImpl partSearch = validatePart(inventoryAdjustmentRest.getPartId());
        Quantity quantity = inventoryAdjustmentRest.getQuantity();
        if (quantity == null) {
            throw new FBRestException("Must include a quantity.");
        }
        // A cycle count may set stock to exactly zero, which also skips serial numbers later.
        // Every other action needs a strictly positive quantity. For example, quantity 0 fails on
        // an add but marks cycleToZero on a cycle.
        boolean cycleToZero = false;
        if (accessRights == AccessRights.INVENTORY_CYCLE) {
            if (!quantity.greaterThanOrEqualTo(Quantity.ZERO)) {
                throw new FBRestException("Quantity cannot be negative.");
            }
            if (quantity.isZero()) {
                cycleToZero = true;
            }
        } else {
            if (!quantity.greaterThan(Quantity.ZERO)) {
                throw new FBRestException("Quantity must be greater than zero.");
            }
        }
        final ReferenceObjectAbbreviationRest uomRef = inventoryAdjustmentRest.getUom();
        UomFpo uomFpo;
        // An explicit UOM with a positive id must exist in the cache. Otherwise the part's own UOM
        // is used, so the conversion below becomes part UOM to part UOM.
        if (uomRef != null && uomRef.getId() > 0) {
            uomFpo = CacheListType.UOM.getFbData(uomRef.getId());
            if (uomFpo == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "UOM not found.", "UOM ID: " + uomRef.getId());
            }
        } else {
            uomFpo = CacheListType.UOM.getFbData(partSearch.getUOMId());
        }
        // The quantity is tested against the UOM it was entered in, before conversion. After
        // conversion it is expressed in the part's UOM, and a null result means no conversion
        // exists between the two.
        UOMUtil.testQuantityWithUOM(new UOMQuantityImpl(quantity, UOMUtil.getUom(uomFpo.getId(), true)));
        quantity = UOMUtil.convertQty(quantity, uomFpo.getId(), partSearch.getUOMId(), true);
        if (quantity == null) {
            throw new FBRestException("No UOM conversion found between " + uomFpo.getCode() + " and part UOM.", "UOM ID: " + uomFpo.getId() + "\nPart UOM ID: " + partSearch.getUOMId());
        }
        // Stays 0 when no customer is sent or its id is not positive. An id that is given but not
        // found in the cache is rejected rather than ignored.
        int customerId = 0;
        final ReferenceObjectRest customerRef = inventoryAdjustmentRest.getCustomer();
        if (customerRef != null && customerRef.getId() > 0) {
            final CustomerSearchImpl customerSearch = CacheListType.CUSTOMER.getFbData(customerRef.getId());
            if (customerSearch == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Customer not found.", "Customer ID: " + customerRef.getId());
            }
            customerId = customerRef.getId();
        }
        // A missing date defaults to the moment of validation.
        Date date = inventoryAdjustmentRest.getDate();
        if (date == null) {
            date = new Date();
        }

        // Stays null for non-add actions. On adds, a negative cost is rejected and a missing cost
        // takes the part's current cost. A given cost is converted from the request UOM to the
        // part UOM, matching the conversion already applied to the quantity.
        Money unitCost = null;
        if (isAdd) {
            unitCost = inventoryAdjustmentRest.getUnitCost();
            if (unitCost != null && unitCost.isNegative()) {
                throw new FBRestException("Unit cost cannot be negative.");
            } else if (unitCost == null) {
                unitCost = costManager.getCurrentUnitCost(partSearch);
            } else {
                unitCost = UOMUtil.convertMoney(unitCost, uomFpo.getId(), partSearch.getUOMId());
            }
        }

        int qbClassId = 0;
        final ReferenceObjectRest qbClassRef = inventoryAdjustmentRest.getQbClass();
        if (qbClassRef != null && qbClassRef.getId() > 0) {
            final QBClassSearch qbClassSearch = CacheListType.QB_CLASS.getFbData(qbClassRef.getId());
            if (qbClassSearch == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Class not found.", "Class ID: " + qbClassRef.getId());
            }
            qbClassId = qbClassRef.getId();
        }

        // Non-add actions on untracked parts still get an empty Tracking, while untracked adds
        // keep null. Tracked parts replace either with the validated result.
        Tracking tracking = isAdd ? null : new TrackingImpl();
        if (partSearch.hasTracking()) {
            tracking = validateTracking(inventoryAdjustmentRest.getTrackingItemList(), isAdd, partSearch, quantity, cycleToZero);
        }

        final InventoryAdjustment inventoryAdjustment = new InventoryAdjustment();
        inventoryAdjustment.setDate(date);
        inventoryAdjustment.setQuantity(quantity);
        inventoryAdjustment.setUnitCost(unitCost);
        inventoryAdjustment.setLocationId(locationId);
        inventoryAdjustment.setPartId(partSearch.getId());
        inventoryAdjustment.setTracking(tracking);
        inventoryAdjustment.setNote(inventoryAdjustmentRest.getNote());
        inventoryAdjustment.setCustomerId(customerId);
        inventoryAdjustment.setQbClassId(qbClassId);

        return inventoryAdjustment;
    }

    /**
     * The quantity here is already in the part's UOM. Non-serial definitions each yield one
     * TrackingItem. All serial-number definitions together yield a single extra item holding one
     * SerialBox per supplied serial entry.
     */
    public Tracking validateTracking(List<TrackingItemRest> trackingItemRestList, boolean isAdd, PartSearchImpl partSearch, Quantity quantity, boolean cycleToZero) throws FBRestException {
        final TrackingRest trackingRest = new TrackingRest(trackingItemRestList);
        final Tracking tracking = new TrackingImpl();
        final List<TrackingItem> trackingItemList = new ArrayList<>();
        final List<PartTracking> serialNumPartTrackingList = new ArrayList<>();
        boolean hasPrimaryTracking = false;
        final List<PartTracking> partTrackingList = logicPartTracking.getPartTracking(partSearch.getId(), false);
        // When not adding, only primary tracking values are required if the part has any
        if (!isAdd) {
            for (PartTracking partTracking : partTrackingList) {
                if (partTracking.isPrimary()) {
                    hasPrimaryTracking = true;
                    break;
                }
            }
        }
        // Serial-number definitions are set aside for the serial block below. Any other definition
        // needs a value on adds, on parts without a primary definition, or when it is itself
        // primary. For example, on a move of a part with primary lot and non-primary expiry, only
        // the lot is required.
        for (PartTracking partTracking : partTrackingList) {
            if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                serialNumPartTrackingList.add(partTracking);
            } else if (isAdd || !hasPrimaryTracking || partTracking.isPrimary()) {
                final TrackingItemRest trackingItemRest = trackingRest.getTrackingItemRest(partTracking.getID());
                if (trackingItemRest == null) {
                    throw new FBRestException(HttpStatus.NOT_FOUND, "Tracking item not found.", "Part Tracking ID: " + partTracking.getID());
                }
                final TrackingItem trackingItem = new TrackingItemImpl();
                trackingItem.setPartTracking(partTracking);
                if (Util.isEmpty(trackingItemRest.getValue())) {
                    throw new FBRestException("Tracking value required.", "Part Tracking ID: " + partTracking.getID());
                }
                // Date-type values must parse with Util.SQL_DATE_ONLY; the error text gives the
                // expected yyyy-MM-dd form.
                if (partTracking.getTrackingType() == PartTrackingTypeConst.DATE || partTracking.getTrackingType() == PartTrackingTypeConst.DATE_EXPIRE) {
                    final Date dateTracking = DateUtil.tryParseDate(Util.SQL_DATE_ONLY, trackingItemRest.getValue()).orElseThrow(() -> new FBRestException("Date format incorrect.", "Format: yyyy-MM-dd"));
                    trackingItem.setTracking(dateTracking);
                } else {
                    trackingItem.setTracking(trackingItemRest.getValue());
                }
                trackingItemList.add(trackingItem);
            }
        }
        // Serials are demanded only for serialized parts not being cycled to zero. They are taken
        // from the first tracking entry that carries a non-empty serial list, and any later lists
        // are not read.
        if (partSearch.isSerialized() && !cycleToZero) {
            final List<SerialNumberRest> serialNumberRestList = trackingRest.getTrackingItemList().stream()
                    .map(TrackingItemRest::getSerialNumberList)
                    .filter(serialNumberList -> !Util.isEmpty(serialNumberList))
                    .findFirst()
                    .orElseThrow(() -> new FBRestException("This part requires serial numbers."));
            // Keys are part tracking ids and values are upper-cased with Locale.ROOT, so "ab1" and
            // "AB1" count as duplicates under the same definition. The same value under two
            // different definitions is allowed.
            final Map<Integer, List<String>> duplicateSnMap = new HashMap<>();
            // One item is shared by all serial boxes and is added to the list once after the loop.
            TrackingItem trackingItem = new TrackingItemImpl();
            final List<SerialBox> serialBoxList = new ArrayList<>();
            for (SerialNumberRest serialNumberRest : serialNumberRestList) {
                final SerialBox serialBox = new SerialBoxImpl();
                for (PartTracking snPartTracking : serialNumPartTrackingList) {
                    NumberRest numberRest = serialNumberRest.getNumberRest(snPartTracking.getID());
                    if (numberRest == null) {
                        throw new FBRestException(HttpStatus.NOT_FOUND, "Serial number item not found.", "Part Tracking ID: " + snPartTracking.getID());
                    }
                    if (Util.isEmpty(numberRest.getValue())) {
                        throw new FBRestException("Serial number value required.", "Part Tracking ID: " + snPartTracking.getID());
                    }
                    // Every serial entry must supply a value for each serial-number definition of
                    // the part. A missing or empty value fails the whole request.
                    final List<String> snList = duplicateSnMap.computeIfAbsent(snPartTracking.getID(), k -> new ArrayList<>());
                    if (snList.contains(numberRest.getValue().toUpperCase(Locale.ROOT))) {
                        throw new FBRestException("Duplicate serial number found. " + numberRest.getValue(), "Part Tracking ID: " + snPartTracking.getID());
                    }
                    snList.add(numberRest.getValue().toUpperCase(Locale.ROOT));
                    // Reassigned on every inner pass, so the shared item ends up linked to the
                    // last serial-number definition in the list.
                    trackingItem.setPartTracking(snPartTracking);
                    final SerialNum serialNum = new SerialNumImpl();
                    serialNum.setPartTracking(snPartTracking);
                    serialNum.setSerialNum(numberRest.getValue());
                    serialBox.addSerialNum(serialNum);
                }
                serialBoxList.add(serialBox);
            }
            if (!cycleToZero) {
                // The converted quantity is stored alongside the boxes collected above.
                trackingItem.setSerialList(quantity, serialBoxList);
            }
            trackingItemList.add(trackingItem);
        }
        tracking.setTrackingItemList(trackingItemList);
        return tracking;
    }

    /**
     * Looks up the part in the cache and accepts only inventory-type parts. Other part types are
     * rejected with a plain error, not a not-found status.
     */
    public PartSearchImpl validatePart(int partId) throws FBRestException {
        final PartSearchImpl partSearch = CacheListType.PART.getFbData(partId);
        if (partSearch == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Part not found.", "Part ID: " + partId);
        }
        if (partSearch.getTypeID() != PartTypeConst.INVENTORY.getId()) {
            throw new FBRestException("Part must be an inventory type part.");
        }
        return partSearch;
    }

    /**
     * Returns 0 when no reference is sent, or when its id is 0 and its name is empty. Otherwise it
     * looks the order up by id first. If that finds nothing, it matches the name as an exact work
     * order number, so id 0 with name "1001" resolves by number. If both lookups fail, it throws
     * not-found.
     */
    public int validateWo(final ReferenceObjectRest wo) throws FBRestException {
        if (wo != null && (wo.getId() != 0 || !Util.isEmpty(wo.getName()))) {
            WorkOrderFpo woFpo = getWorkOrderRepository().findById(wo.getId());
            if (woFpo != null) {
                return woFpo.getId();
            } else {
                woFpo = getWorkOrderRepository().findByNumExact(wo.getName());
                if (woFpo == null) {
                    throw new FBRestException(HttpStatus.NOT_FOUND, "Work Order not found.", "Work Order ID: " + wo.getId() + ". Work Order Num: " + wo.getName());
                }
                return woFpo.getId();
            }
        }
        return 0;
    }
}
