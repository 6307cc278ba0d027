/*
 * Turns REST transfer-order payloads into unsaved TransferOrderImpl objects for create and update,
 * and checks a user's access to a stored transfer order. createTo and updateTo both set the header
 * fields first, then call applyShipFields or applyMoveFields, then mapToItems. mapToItems reads
 * the order's type ID, so the type must already be set when it runs. updateTo fills fields the
 * payload omits from the stored XoFpo, and once status is past Entered it keeps the stored
 * location groups, type and owner. Every failed check throws FBRestException, with NOT_FOUND for
 * missing references and FORBIDDEN when the user lacks access to the owner location group.
 */
package com.peldatec.eve.modules.validators;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbo.impl.UOMImpl;
import com.dortevia.fbo.impl.orders.TransferOrderImpl;
import com.dortevia.fbo.impl.orders.TransferOrderItemImpl;
import com.dortevia.fbo.impl.part.PartImpl;
import com.dortevia.rest.data.address.OrderAddressRest;
import com.dortevia.rest.data.carrier.CarrierRest;
import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.transferOrder.TransferOrderItemRest;
import com.dortevia.rest.data.transferOrder.TransferOrderRest;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.sdk.constants.to.TOTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class ValidatorTransferOrder extends ImplController {

    private final LogicSysProperties logicSysProperties;
    /**
     * Loads location groups by ID, both for payload references and for IDs stored on an existing
     * order.
     */
    private final LogicLocationGroup logicLocationGroup;
    /**
     * Merges payload custom fields into the order's custom field map, on create and on update.
     */
    private final LogicCustomField logicCustomField;

    @Autowired
    public ValidatorTransferOrder(LogicSysProperties logicSysProperties, LogicLocationGroup logicLocationGroup,
                                  LogicCustomField logicCustomField) {
        this.logicSysProperties = logicSysProperties;
        this.logicLocationGroup = logicLocationGroup;
        this.logicCustomField = logicCustomField;
    }

    // --- Create --------------------------------------------------------------

    public TransferOrderImpl createTo(TransferOrderRest toRest) throws FBException {
        // The rights check runs before any payload parsing or lookup, so a user without TO_EDIT
        // gets no validation feedback.
        validateAccess(AccessRights.TO_EDIT);

        // Validate type
        if (Util.isEmpty(toRest.getType()))
            throw new FBRestException("Transfer order type is required.");
        // A type name with no matching constant comes back as null and is rejected below; PUTAWAY
        // passes this check and is rejected in the switch further down.
        TOTypeConst type = TOTypeConst.getConstant(toRest.getType());
        if (type == null)
            throw new FBRestException("Transfer order type must be Ship or Move.");

        // Validate status (optional on create, but if provided must be Entered)
        if (!Util.isEmpty(toRest.getStatus())) {
            // A status name that resolves to null also fails this comparison, so only Entered, or
            // no status at all, is accepted.
            TOStatusConst status = TOStatusConst.getConstant(toRest.getStatus());
            if (status != TOStatusConst.ENTERED)
                throw new FBRestException("New transfer orders must have a status of Entered.");
        }

        // Resolve and validate from/to location groups
        LocationGroup fromLG = resolveLocationGroup(toRest.getFromLocationGroup(), "fromLocationGroup");
        LocationGroup toLG = resolveLocationGroup(toRest.getToLocationGroup(), "toLocationGroup");

        // Validate user has access to the owner location group
        boolean hasFromAccess = getUserToLgRepository().userHasAccessToLocGrpId(getUserID(), fromLG.getLocationGroupID());
        boolean hasToAccess = getUserToLgRepository().userHasAccessToLocGrpId(getUserID(), toLG.getLocationGroupID());
        // A null ownerIsFrom counts as false, so the to location group becomes the owner. Only
        // access to the owner group is required, for example a user with access to the from group
        // only is refused when ownerIsFrom is false.
        boolean ownerIsFrom = Boolean.TRUE.equals(toRest.getOwnerIsFrom());
        boolean hasOwnerAccess = ownerIsFrom ? hasFromAccess : hasToAccess;
        if (!hasOwnerAccess)
            throw new FBRestException(HttpStatus.FORBIDDEN, "Access denied. User does not have access to the owner location group.");

        TransferOrderImpl to = new TransferOrderImpl();

        // Number
        String toNumber = toRest.getNumber();
        // A supplied number must not match any existing order. Without a number, auto numbering
        // must be enabled, and the number is drawn from the incrementing system property.
        if (!Util.isEmpty(toNumber)) {
            XoFpo existingXo = getXoRepository().findByNum(toNumber);
            if (existingXo != null)
                throw new FBRestException("Transfer order number already exists.");
            to.setTransferOrderNum(toNumber);
        } else {
            if (!SystemPropertyConst.TO_AUTO_NUMBER_ENABLED.getBoolean())
                throw new FBRestException("Number is required or enable TO auto numbering.");
            to.setTransferOrderNum(logicSysProperties.getIncProperty(SystemPropertyConst.TO_AUTO_NUMBER.getName()));
        }

        // Status is always Entered on create, whatever the payload held.
        to.setStatusID(TOStatusConst.ENTERED.getId());
        to.setTypeID(type.getId());

        // Apply type-specific fields
        switch (type) {
            // PUTAWAY passes the earlier type check, so it is rejected here; any other unlisted
            // type falls to default.
            case SHIP -> applyShipFields(to, fromLG, toLG, toRest);
            case MOVE -> applyMoveFields(to, fromLG, toLG);
            case PUTAWAY -> throw new FBRestException("Transfer order type must be Ship or Move.");
            default -> throw new FBRestException("Transfer order type is not supported.");
        }

        to.setNote(toRest.getNote());
        // Uses the same null-as-false rule as the access check above, so the owner stored matches
        // the group whose access was verified.
        to.setOwner(Boolean.TRUE.equals(toRest.getOwnerIsFrom()));

        // The scheduled date defaults to the current time when omitted; the confirmed date stays
        // unset.
        if (toRest.getDateScheduled() != null)
            to.setDateScheduled(toRest.getDateScheduled());
        else
            to.setDateScheduled(new Date());

        if (toRest.getDateConfirmed() != null)
            to.setDateConfirmed(toRest.getDateConfirmed());

        // Carrier
        if (toRest.getCarrier() != null && toRest.getCarrier().getId() > 0) {
            CarrierRest carrierRest = toRest.getCarrier();
            int carrierId = carrierRest.getId();
            if (CacheListType.CARRIER.getFbData(carrierId) == null)
                throw new FBRestException(HttpStatus.NOT_FOUND, "Carrier not found.", "Carrier ID: " + carrierId);
            to.setCarrierID(carrierId);

            if (carrierRest.getServiceId() > 0) {
                CarrierServiceFpo carrierServiceFpo = CacheListType.CARRIER_SERVICE.getFbData(carrierRest.getServiceId());
                if (carrierServiceFpo == null)
                    throw new FBRestException(HttpStatus.NOT_FOUND, "Carrier service not found.", "Carrier service ID: " + carrierRest.getServiceId());
                if (carrierId != carrierServiceFpo.getCarrierId())
                    throw new FBRestException("Carrier service does not belong to the specified carrier.");
                to.setCarrierServiceId(carrierRest.getServiceId());
            }
        }

        // Map line items
        if (toRest.getToItemList() == null || toRest.getToItemList().isEmpty())
            throw new FBRestException("Transfer order must have at least one line item.");

        // Passing 0 as the order ID means payload item IDs are not looked up, so every line is
        // mapped as a new item with revision 1. This call must come after setTypeID, because unit
        // cost handling depends on the order type.
        mapToItems(to, toRest.getToItemList(), 0);

        // Custom fields
        if (hasAccess(AccessRights.TO_EDIT_CUSTOM_FIELDS)) {
            // Without the custom-field right, payload custom fields are dropped silently and no
            // error is raised.
            to.setCustomFieldMap(logicCustomField.mergeCustomFields(to.getCustomFieldMap(), toRest.getCustomFieldList(), RecordTypeConst.XO));
        }

        return to;
    }

    /**
     * Both addresses are mandatory for Ship orders; mapAddress throws if either is missing.
     */
    private void applyShipFields(TransferOrderImpl to, LocationGroup fromLG, LocationGroup toLG, TransferOrderRest toRest) throws FBRestException {
        to.setShipFromLG(fromLG);
        to.setShipToLG(toLG);
        to.setShipFrom(mapAddress(toRest.getShipFromAddress(), "shipFromAddress"));
        to.setShipTo(mapAddress(toRest.getShipToAddress(), "shipToAddress"));
    }

    /**
     * Move orders carry only the two location groups; any addresses in the payload are ignored.
     */
    private void applyMoveFields(TransferOrderImpl to, LocationGroup fromLG, LocationGroup toLG) {
        to.setShipFromLG(fromLG);
        to.setShipToLG(toLG);
    }

    /**
     * An ID of 0 or below counts as missing. Both a lookup exception and a null result become
     * NOT_FOUND. An inactive group is rejected with the default status.
     */
    private LocationGroup resolveLocationGroup(ReferenceObjectRest lgRef, String fieldName) throws FBRestException {
        if (lgRef == null || lgRef.getId() <= 0)
            throw new FBRestException(fieldName + " is required.");

        LocationGroup lg;
        try {
            lg = logicLocationGroup.getLocationGroupObject(lgRef.getId(), null);
        } catch (FbiException e) {
            throw new FBRestException(HttpStatus.NOT_FOUND, fieldName + " not found.", fieldName + " ID: " + lgRef.getId());
        }
        if (lg == null)
            throw new FBRestException(HttpStatus.NOT_FOUND, fieldName + " not found.", fieldName + " ID: " + lgRef.getId());
        if (!lg.isActive())
            throw new FBRestException(fieldName + " cannot be an inactive location group.", fieldName + " ID: " + lgRef.getId());
        return lg;
    }

    /**
     * Name and street are required; city and postal code are copied unchecked. The country is
     * matched by code or name, and the state is matched only within that country, so a state of
     * "CA" with no country fails with "State cannot be set without a country."
     */
    private AddressFpo mapAddress(OrderAddressRest addressRest, String fieldName) throws FBRestException {
        if (addressRest == null)
            throw new FBRestException(fieldName + " is required for Ship type transfer orders.");

        if (Util.isEmpty(addressRest.getName()))
            throw new FBRestException(fieldName + " name is required.");
        if (Util.isEmpty(addressRest.getStreet()))
            throw new FBRestException(fieldName + " street is required.");

        AddressFpo address = new AddressFpo();
        address.setName(addressRest.getName());
        address.setStreet(addressRest.getStreet());
        address.setCity(addressRest.getCity());
        address.setZip(addressRest.getPostalCode());

        CountryFpo countryFpo = null;
        if (!Util.isEmpty(addressRest.getCountry())) {
            countryFpo = LogicAddress.getCountryByCodeOrName(addressRest.getCountry());
            if (countryFpo == null)
                throw new FBRestException(HttpStatus.NOT_FOUND, "Country not found.", "Country: " + addressRest.getCountry());
            address.setCountry(countryFpo);
        }
        if (!Util.isEmpty(addressRest.getState())) {
            if (countryFpo == null)
                throw new FBRestException("State cannot be set without a country.");
            StateFpo stateFpo = LogicAddress.getStateByCodeOrName(addressRest.getState(), countryFpo.getId());
            if (stateFpo == null)
                throw new FBRestException(HttpStatus.NOT_FOUND, "State not found.", "State: " + addressRest.getState());
            address.setState(stateFpo);
        }

        return address;
    }

    // --- Update --------------------------------------------------------------

    public TransferOrderImpl updateTo(TransferOrderRest toRest, XoFpo toFpo) throws FBException {
        // Update starts from a fresh object seeded with the stored ID, number, status and type, so
        // the payload can never change the number or status.
        TransferOrderImpl to = new TransferOrderImpl();
        to.setID(toFpo.getId());
        to.setTransferOrderNum(toFpo.getNum());
        to.setStatusID(toFpo.getStatusId());
        to.setTypeID(toFpo.getTypeId());

        // The last-modified date is copied only when both the wrapper and its date are present.
        if (toRest.getLastModified() != null && toRest.getLastModified().getDateLastModified() != null)
            to.setDateLastModified(toRest.getLastModified().getDateLastModified());

        // Relies on every status after Entered having a larger ID than Entered.
        boolean isPastEntered = toFpo.getStatusId() > TOStatusConst.ENTERED.getId();

        // Resolve location groups
        LocationGroup fromLG;
        LocationGroup toLG;

        // Past Entered, the payload's type and location groups are ignored, and the stored type ID
        // set above stays in place.
        if (isPastEntered) {
            // Keep existing values for location groups
            fromLG = resolveLocationGroupById(toFpo.getFromLGId());
            toLG = resolveLocationGroupById(toFpo.getShipToLGId());
        } else {
            // Not past Entered - validate type and location groups
            TOTypeConst type = !Util.isEmpty(toRest.getType()) ? TOTypeConst.getConstant(toRest.getType()) : TOTypeConst.getConstant(toFpo.getTypeId());
            if (type == null || type == TOTypeConst.PUTAWAY)
                throw new FBRestException("Transfer order type must be Ship or Move.");

            // Groups named in the payload go through the full checks, including the active check;
            // an omitted group is reloaded by stored ID, which skips that check.
            fromLG = toRest.getFromLocationGroup() != null
                    ? resolveLocationGroup(toRest.getFromLocationGroup(), "fromLocationGroup")
                    : resolveLocationGroupById(toFpo.getFromLGId());
            toLG = toRest.getToLocationGroup() != null
                    ? resolveLocationGroup(toRest.getToLocationGroup(), "toLocationGroup")
                    : resolveLocationGroupById(toFpo.getShipToLGId());

            to.setTypeID(type.getId());
        }

        // Apply type-specific fields
        TOTypeConst resolvedType = TOTypeConst.getConstant(to.getTypeID());
        switch (resolvedType) {
            case SHIP -> applyShipFields(to, fromLG, toLG, toRest);
            default -> applyMoveFields(to, fromLG, toLG);
        }

        // A null note keeps the stored note, while an empty string replaces it.
        to.setNote(toRest.getNote() != null ? toRest.getNote() : toFpo.getNote());

        // Owner: once past Entered, always keep existing owner
        boolean requestedOwnerIsFrom = toRest.getOwnerIsFrom() != null ? toRest.getOwnerIsFrom() : toFpo.isOwnerIsFrom();
        // Past Entered, the stored owner wins even when the payload asks for a change.
        to.setOwner(isPastEntered ? toFpo.isOwnerIsFrom() : requestedOwnerIsFrom);

        // Both dates fall back to the stored values, so omitting them never clears them.
        if (toRest.getDateScheduled() != null)
            to.setDateScheduled(toRest.getDateScheduled());
        else
            to.setDateScheduled(toFpo.getDateScheduled());

        if (toRest.getDateConfirmed() != null)
            to.setDateConfirmed(toRest.getDateConfirmed());
        else
            to.setDateConfirmed(toFpo.getDateConfirmed());

        // Carrier
        if (toRest.getCarrier() != null && toRest.getCarrier().getId() > 0) {
            CarrierRest carrierRest = toRest.getCarrier();
            int carrierId = carrierRest.getId();
            if (CacheListType.CARRIER.getFbData(carrierId) == null)
                throw new FBRestException(HttpStatus.NOT_FOUND, "Carrier not found.", "Carrier ID: " + carrierId);
            to.setCarrierID(carrierId);

            if (carrierRest.getServiceId() > 0) {
                CarrierServiceFpo carrierServiceFpo = CacheListType.CARRIER_SERVICE.getFbData(carrierRest.getServiceId());
                if (carrierServiceFpo == null)
                    throw new FBRestException(HttpStatus.NOT_FOUND, "Carrier service not found.", "Carrier service ID: " + carrierRest.getServiceId());
                if (carrierId != carrierServiceFpo.getCarrierId())
                    throw new FBRestException("Carrier service does not belong to the specified carrier.");
                to.setCarrierServiceId(carrierRest.getServiceId());
            }
        } else {
            to.setCarrierID(toFpo.getCarrierId());
            to.setCarrierServiceId(toFpo.getCarrierServiceId());
        }

        // Line items
        if (Util.isEmpty(toRest.getToItemList()))
            throw new FBRestException("Transfer order must have at least one line item.");

        // Passing the stored order ID lets mapToItems check that payload item IDs belong to this
        // order.
        mapToItems(to, toRest.getToItemList(), toFpo.getId());

        // Custom fields
        if (hasAccess(AccessRights.TO_EDIT_CUSTOM_FIELDS)) {
            // Unlike create, the merge starts from the stored map, so fields absent from the
            // payload are kept.
            to.setCustomFieldMap(logicCustomField.mergeCustomFields(toFpo.getCustomFieldMap(), toRest.getCustomFieldList(), RecordTypeConst.XO));
        }

        return to;
    }

    /**
     * Unlike resolveLocationGroup, there is no active check here, so a stored group that has since
     * been deactivated is still accepted. Both null and a lookup exception are reported as
     * NOT_FOUND.
     */
    private LocationGroup resolveLocationGroupById(int id) throws FBRestException {
        try {
            LocationGroup lg = logicLocationGroup.getLocationGroupObject(id, null);
            if (lg == null)
                throw new FBRestException(HttpStatus.NOT_FOUND, "Location group not found.", "Location group ID: " + id);
            return lg;
        } catch (FbiException e) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Location group not found.", "Location group ID: " + id);
        }
    }

    /**
     * Maps and validates transfer order line items from the REST model.
     *
     * @param to
     *            the TransferOrderImpl to add items to
     * @param itemRestList
     *            the list of item REST objects
     * @param toId
     *            the TO database ID (0 for create, existing ID for update)
     */
    private void mapToItems(TransferOrderImpl to, List<TransferOrderItemRest> itemRestList, int toId) throws FBRestException {
        itemRestList.sort(Comparator.comparingInt(TransferOrderItemRest::getLineNumber));

        for (int i = 0; i < itemRestList.size(); i++) {
            TransferOrderItemRest itemRest = itemRestList.get(i);
            TransferOrderItemImpl item = new TransferOrderItemImpl();

            XoItemFpo existingItem = null;
            // Only on update, and only for item IDs above 0, is the stored item loaded. A missing
            // item, or one from another order, is rejected with BAD_REQUEST. Items with ID 0
            // become new lines.
            if (toId > 0 && itemRest.getId() > 0) {
                existingItem = getXoItemRepository().findById(itemRest.getId());
                if (existingItem == null || existingItem.getXoId() != toId)
                    throw new FBRestException(HttpStatus.BAD_REQUEST, "Transfer order item does not belong to this transfer order.", "Item ID: " + itemRest.getId());
                item.setTransferOrderItemID(itemRest.getId());
            }

            // Resolve part - from line item REST
            ReferenceObjectRest partRef = itemRest.getPart();
            // A part reference whose ID is not in the part cache falls through to the NOT_FOUND
            // below.
            if (partRef == null)
                throw new FBRestException("Part is required on the transfer order item.");

            PartSearchImpl partSearch = CacheListType.PART.getFbData(partRef.getId());
            if (partSearch == null)
                throw new FBRestException(HttpStatus.NOT_FOUND, "Part not found.", "Part ID: " + partRef.getId());

            // Only Inventory, Shipping and Non-Inventory parts are allowed; any other part type,
            // or an unknown one, is rejected.
            PartTypeConst partType = PartTypeConst.getConstant(partSearch.getTypeID());
            if (partType != PartTypeConst.INVENTORY && partType != PartTypeConst.SHIPPING && partType != PartTypeConst.NON_INVENTORY)
                throw new FBRestException("Part type must be Inventory, Shipping, or Non-Inventory. Part: " + partSearch.getNumber());

            // The line gets a minimal part built from the cached search data: ID, number and
            // description.
            PartImpl part = new PartImpl();
            part.setID(partSearch.getId());
            part.setNum(partSearch.getNumber());
            part.setDescription(partSearch.getDescription());
            item.setPart(part);

            item.setLineItem(i + 1);
            item.setLineDescription(partSearch.getDescription());
            // The line number field receives the part number, not the payload's numeric line
            // number.
            item.setLineNumber(partSearch.getNumber());
            // Existing items get the stored revision plus one, and new items start at 1.
            item.setRevision(existingItem != null ? existingItem.getRevisionNum() + 1 : 1);

            // UOM - from line item REST payload
            ReferenceObjectAbbreviationRest uomRef = itemRest.getUom();
            // A UOM in the payload must exist and convert to or from the part's default UOM. When
            // it is omitted, an existing line reuses its stored UOM if that UOM is still cached,
            // and a new line gets none.
            if (uomRef != null) {
                UOMImpl uom = buildUom(uomRef.getId());
                if (uom == null)
                    throw new FBRestException(HttpStatus.NOT_FOUND, "UOM not found.", "UOM ID: " + uomRef.getId());
                validateUomForPart(uom, partSearch);
                item.setUOM(uom);
            } else if (existingItem != null) {
                UOMImpl uom = buildUom(existingItem.getUomId());
                if (uom != null)
                    item.setUOM(uom);
            }

            // Type - from line item REST payload
            if (itemRest.getType() != null && itemRest.getType().getId() > 0) {
                int typeId = itemRest.getType().getId();
                if (TOItemTypeConst.getConstant(typeId) == null)
                    throw new FBRestException("Invalid transfer order item type: " + typeId);
                item.setTypeID(typeId);
            } else if (existingItem != null) {
                item.setTypeID(existingItem.getTypeId());
            }

            // Quantity
            Quantity qty = itemRest.getQuantity();
            // A null quantity, or one of zero or less, is rejected.
            if (qty == null || qty.lessThanOrEqualTo(Quantity.ZERO))
                throw new FBRestException("Quantity must be greater than zero.");
            item.setQuantityToFulfill(qty);

            // Unit cost for Non-Inventory and Shipping parts in Ship type TOs
            TOTypeConst orderType = TOTypeConst.getConstant(to.getTypeID());
            if (orderType == TOTypeConst.SHIP && (partType == PartTypeConst.NON_INVENTORY || partType == PartTypeConst.SHIPPING)) {
                if (itemRest.getUnitCost() != null) {
                    item.setUnitCost(itemRest.getUnitCost());
                } else if (existingItem != null && existingItem.getQtyToFulfill().greaterThan(0)) {
                    // Derive unit cost from the existing item's total cost
                    item.setUnitCost(existingItem.getTotalCost().divide(existingItem.getQtyToFulfill()));
                }
            }

            // Fulfillment quantities (readonly - carry from existing)
            if (existingItem != null) {
                // Fulfilled and picked quantities come only from the stored line; the payload
                // cannot set them, and new lines leave them unset.
                item.setQuantityFulfilled(existingItem.getQtyFulfilled());
                item.setQuantityPicked(existingItem.getQtyPicked());
            }

            // The line note is always taken from the payload, with no fallback to the stored note,
            // unlike the header note.
            item.setNote(itemRest.getNote());

            // An existing line falls back to its stored scheduled fulfillment date; a new line
            // without a date stays unset.
            if (itemRest.getDateScheduled() != null)
                item.setDateScheduled(itemRest.getDateScheduled());
            else if (existingItem != null)
                item.setDateScheduled(existingItem.getDateScheduledFulfillment());

            to.addTransferOrderItem(item);
        }
    }

    /**
     * Validates that the requested UOM can be converted from/to the part's default UOM. Throws FBRestException if conversion is not possible.
     */
    void validateUomForPart(UOMImpl uom, PartSearchImpl partSearch) throws FBRestException {
        // Matching IDs skip the lookup. Otherwise a conversion in either direction is enough. For
        // example, a part stocked in each and ordered in box passes if either each-to-box or
        // box-to-each is defined.
        int partUomId = partSearch.getUOMId();
        int itemUomId = uom.getUomId();
        if (partUomId != itemUomId) {
            boolean convertible = UOMUtil.getUOMConversion(partUomId, itemUomId) != null || UOMUtil.getUOMConversion(itemUomId, partUomId) != null;
            if (!convertible)
                throw new FBRestException("UOM " + uom.getName() + " cannot be converted from the default UOM of part " + partSearch.getNumber() + ".");
        }
    }

    /**
     * Returns null when the UOM is not cached. A payload UOM treats that as NOT_FOUND, while a
     * stored UOM just leaves the line without one.
     */
    private UOMImpl buildUom(int uomId) {
        UomFpo uomFpo = CacheListType.UOM.getFbData(uomId);
        if (uomFpo == null) return null;
        UOMImpl uom = new UOMImpl();
        uom.setUomId(uomFpo.getId());
        uom.setName(uomFpo.getName());
        uom.setCode(uomFpo.getCode());
        return uom;
    }

    // --- Validation result record ---------------------------------------------

    public record ValidationResult(XoFpo xoFpo, boolean hasOwnerAccess, boolean hasNonOwnerAccess) {
    }

    // --- Access validation ----------------------------------------------------

    /**
     * Validates the user has the required access rights and location group access to the transfer order. Returns a ValidationResult with the FPO and two booleans indicating
     * the user's access level: owner location group and non-owner location group.
     */
    @FbReadOnlyTransactional
    public ValidationResult validateToAccess(int id, AccessRights accessRight) throws FBRestException {
        // The rights check runs before the lookup, so a user without the right cannot learn
        // whether an ID exists.
        validateAccess(accessRight);

        XoFpo xoFpo = getXoRepository().findById(id);
        if (xoFpo == null)
            throw new FBRestException(HttpStatus.NOT_FOUND, "Transfer order not found.", "ID: " + id);

        // Check which location group(s) the user has access to
        boolean includeReadOnly = accessRight == AccessRights.TO_VIEW;
        boolean hasFromAccess = getUserToLgRepository().userHasAccessToLocGrpId(getUserID(), xoFpo.getFromLGId(), includeReadOnly);
        boolean hasToAccess = getUserToLgRepository().userHasAccessToLocGrpId(getUserID(), xoFpo.getShipToLGId(), includeReadOnly);

        // Determine which is the owner location group based on ownerIsFrom flag
        boolean ownerIsFrom = xoFpo.isOwnerIsFrom();
        // The two group results are mapped through the stored owner flag. No exception is raised
        // for missing group access; the caller decides from the returned flags.
        boolean hasOwnerAccess = ownerIsFrom ? hasFromAccess : hasToAccess;
        boolean hasNonOwnerAccess = ownerIsFrom ? hasToAccess : hasFromAccess;

        return new ValidationResult(xoFpo, hasOwnerAccess, hasNonOwnerAccess);
    }
}
