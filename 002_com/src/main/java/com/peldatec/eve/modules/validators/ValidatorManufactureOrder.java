/*
 * Turns REST manufacture order requests into MO objects after checking access rights, and checks
 * access to existing orders and their memos. createMo fills a new MO's header. updateMo applies a
 * request to a stored record, and what it may change depends on the order's status and the user's
 * rights. Both build the item list the same way: createMoItems calls the recursive createMoItem
 * for each configuration, and setupParentMoItem fills each configuration's parent item.
 * validateMoAccess checks the right and that the order exists; validateMemo builds on it to return
 * a memo only if it belongs to that order.
 */
package com.peldatec.eve.modules.validators;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.OrderManager;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.manufacturing.LogicManufactureOrder;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderFpo;
import com.dortevia.fbdata.misc.CalCategoryFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.fbo.impl.wo.MOImpl;
import com.dortevia.fbo.impl.wo.MOItem;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.MO;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.manufactureOrder.ManufactureOrderConfigurationItemRest;
import com.dortevia.rest.data.manufactureOrder.ManufactureOrderConfigurationRest;
import com.dortevia.rest.data.manufactureOrder.ManufactureOrderRest;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.util.FbiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ValidatorManufactureOrder extends ImplController {

    /**
     * Collaborators are injected once through the constructor and then only read, so one instance
     * can serve as a Spring singleton.
     */
    private final LogicSysProperties logicSysProperties;
    private final ObjectManager objectManager;
    private final OrderManager orderManager;
    private final LogicMemo logicMemo;
    private final LogicCustomField logicCustomField;

    @Autowired
    public ValidatorManufactureOrder(
            OrderManager orderManager,
            ObjectManager objectManager,
            LogicMemo logicMemo,
            LogicSysProperties logicSysProperties,
            LogicCustomField logicCustomField) {
        this.orderManager = orderManager;
        this.objectManager = objectManager;
        this.logicMemo = logicMemo;
        this.logicSysProperties = logicSysProperties;
        this.logicCustomField = logicCustomField;
    }

    //----------------------------------------------------------------------------------------------------------------------
    // MO Creation
    //----------------------------------------------------------------------------------------------------------------------

    public MO createMo(ManufactureOrderRest moRest) throws FBException, FbiException {
        // The right is checked before anything else, so a rejected caller never reaches the
        // auto-number property lookup.
        validateAccess(AccessRights.MO_EDIT);
        MO mo = new MOImpl();
        String moNumber = moRest.getNumber();
        // An explicit number wins; without one, auto-numbering must be enabled, otherwise the
        // request fails.
        if (!Util.isEmpty(moNumber)) {
            mo.setNum(moNumber);
        } else {
            if (!SystemPropertyConst.MO_AUTO_NUMBER_ENABLED.getBoolean()) {
                throw new FBRestException("Number is required or enable MO auto numbering.");
            }
            // The number comes from the system property named by MO_AUTO_NUMBER through
            // getIncProperty.
            String moNum = logicSysProperties.getIncProperty(SystemPropertyConst.MO_AUTO_NUMBER.getName());
            mo.setNum(moNum);
        }
        // The constant is looked up before the emptiness check. An empty name yields ENTERED, and
        // a known name must be ENTERED or ISSUED. A non-empty name that matches no constant sets
        // no status here and raises no error.
        MOStatusConst moStatusConst = MOStatusConst.getConstant(moRest.getStatusName());
        if (Util.isEmpty(moRest.getStatusName())) {
            mo.setStatus(MOStatusConst.ENTERED);
        } else if (moStatusConst != null) {
            if (moStatusConst == MOStatusConst.ENTERED || moStatusConst == MOStatusConst.ISSUED) {
                mo.setStatus(moStatusConst);
            } else {
                throw new FBRestException("New manufacture orders must have a status of entered or issued.");
            }
        }
        mo.setNote(moRest.getNote());
        mo.setUrl(moRest.getUrl());
        Date dateScheduled = moRest.getDateScheduled();
        // A missing date becomes the current time. This MO date is also the fallback schedule for
        // every configuration's parent item in setupParentMoItem.
        if (dateScheduled == null) {
            dateScheduled = new Date();
        }
        mo.setDateScheduled(dateScheduled);
        ReferenceObjectRest locationGroupRef = moRest.getLocationGroup();
        // With no group in the request, the user's default group is used, and its QuickBooks class
        // id is copied too. If the user has no default, the group stays unset and the id passed to
        // the items becomes 0.
        if (locationGroupRef == null) {
            UserToLgFpo userToLgFpo = getUserToLgRepository().findDefaultByUser(getUserID());
            if (userToLgFpo != null) {
                mo.setLocGroup(objectManager.getLocationGroup(userToLgFpo.getLocationGroupId()));
                LocationGroupFpo locationGroupFpo = (LocationGroupFpo) getLocationGroupRepository().findById(userToLgFpo.getLocationGroupId());
                mo.setQbClassID(locationGroupFpo.getQbClassId());
            }
        } else {
            // An explicitly requested group needs the user to have access to it; otherwise the
            // request fails with 403 before the group is set.
            if (!getUserToLgRepository().userHasAccessToLocGrpId(getUserID(), locationGroupRef.getId())) {
                throw new FBRestException(HttpStatus.FORBIDDEN,
                        "Access denied. User does not have access to the location group.",
                        "Location group ID: " + locationGroupRef.getId());
            }
            mo.setLocGroup(objectManager.getLocationGroup(locationGroupRef.getId()));
        }
        // Runs after the location group so that a class named in the request replaces the class id
        // taken from the default group.
        setClass(moRest, mo);
        // Merges the request's custom fields into the MO's current map for the MO record type.
        mo.setCustomFieldMap(logicCustomField.mergeCustomFields(mo.getCustomFieldMap(), moRest.getCustomFieldList(), RecordTypeConst.MO));
        int locationGroupId = mo.getLocGroup() == null ? 0 : mo.getLocGroup().getLocationGroupID();
        // Items are built last because they need the final scheduled date and location group id.
        mo.setItems(createMoItems(moRest.getConfigurationList(), mo.getDateScheduled(), locationGroupId));
        return mo;
    }

    /**
     * Changes the class only when the request names one and class tracking is enabled; otherwise
     * the MO keeps whatever class it had. An id missing from the cached class list gives 404.
     */
    private void setClass(ManufactureOrderRest moRest, MO mo) throws FBRestException {
        ReferenceObjectRest qbClassRef = moRest.getQbClass();
        if (qbClassRef != null && SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean()) {
            QBClassSearch qbClassSearch = (QBClassSearch) CacheListType.QB_CLASS.getFbData(qbClassRef.getId());
            if (qbClassSearch == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Class not found.", "Class ID: " + qbClassRef.getId());
            }
            mo.setQbClassID(qbClassSearch.getId());
            mo.setQbClass(qbClassSearch.getFullName());
        }
    }

    // Method to create items using configurations.
    private List<MOItem> createMoItems(List<ManufactureOrderConfigurationRest> configurationList, Date moDateScheduled,
                                       int locationGroupId) throws FBException, FbiException {
        // An order needs at least one configuration, so an empty list is rejected before any item
        // is built.
        if (Util.isEmpty(configurationList)) {
            throw new FBRestException("Configurations are required to save a manufacture order.");
        }
        List<MOItem> moItemList = new ArrayList<>();
        for (ManufactureOrderConfigurationRest moConfigRest : configurationList) {
            // Each top-level configuration starts at stage level 1 with parent id 0, meaning no
            // parent item. All configurations append to the same list.
            createMoItem(moConfigRest, moItemList, moDateScheduled, 1, 0, locationGroupId);
        }
        return moItemList;
    }

    // Recursive method to create an item using a configuration.
    private void createMoItem(ManufactureOrderConfigurationRest moConfigRest, List<MOItem> moItemList,
                              Date moDateScheduled, int stageLevel, int parentItemId, int locationGroupId) throws FBException, FbiException {
        // Without a BOM reference the configuration is custom and is built from its description
        // and explicit items. With one, the parent item comes from the BOM. In both branches the
        // children are appended before their parent.
        ReferenceObjectRest bomRef = moConfigRest.getBom();
        if (bomRef == null) {
            if (Util.isEmpty(moConfigRest.getDescription())) {
                throw new FBRestException("Description is required for custom configurations.", "Configuration ID: " + moConfigRest.getId());
            }
            MOItem parentMoItem = new MOItem();
            // Custom parents get a fresh id from Util.generateNewID; this id becomes the parent
            // reference of their items.
            parentMoItem.setID(Util.generateNewID());
            parentMoItem.setAddToService(false);
            parentMoItem.setDescription(moConfigRest.getDescription());
            parentMoItem.setParentItemID(parentItemId);
            parentMoItem.setQtyFulfilled(Quantity.ZERO);
            // The stage flag follows the level: any level other than 0 marks a stage, and callers
            // here start at 1.
            parentMoItem.setStage(stageLevel != 0);
            parentMoItem.setSortID(1);
            parentMoItem.setStageLevel(stageLevel);
            parentMoItem.setType(BOMItemTypeConst.BOM);
            // Quantity, note, priority, dates, class and category are applied before the item
            // check, so an unknown class or category fails first.
            setupParentMoItem(moDateScheduled, moConfigRest, parentMoItem);
            List<ManufactureOrderConfigurationItemRest> itemList = moConfigRest.getItemList();
            // With no BOM to fall back on, a custom configuration must list its items explicitly.
            if (Util.isEmpty(itemList)) {
                throw new FBRestException("Custom configurations must have configuration items.", "Configuration ID: " + moConfigRest.getId());
            }
            for (ManufactureOrderConfigurationItemRest configItem : itemList) {
                MOItem moItem = LogicManufactureOrder.createMoItem(configItem, Util.generateNewID(), parentMoItem);
                moItemList.add(moItem);
            }
            // The parent goes after its items, so each configuration's block in the list ends with
            // its parent.
            moItemList.add(parentMoItem);
        } else {
            // An unknown BOM id gives 404 before any item for this configuration is created.
            BomFpo bomFpo = (BomFpo) getBomRepository().findById(bomRef.getId());
            if (bomFpo == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Bill of materials not found.", "BOM ID: " + bomRef.getId());
            }
            BOM bom = objectManager.getBom(bomFpo);
            /* Create the initial MO item. */
            MOItem parentMoItem = LogicManufactureOrder.createMoItem(bom, Util.generateNewID());
            parentMoItem.setParentItemID(parentItemId);
            parentMoItem.setStageLevel(stageLevel);
            parentMoItem.setStage(stageLevel != 0);
            setupParentMoItem(moDateScheduled, moConfigRest, parentMoItem);
            List<ManufactureOrderConfigurationItemRest> itemList = moConfigRest.getItemList();
            // With no listed items, orderManager fills the list from all of the BOM's items for
            // the given location group.
            if (Util.isEmpty(itemList)) { // all items
                orderManager.populateMOItems(moItemList, parentMoItem, bom.getItems(), locationGroupId);
            } else {
                for (ManufactureOrderConfigurationItemRest configItem : itemList) {
                    /* Add those items in the MO. */
                    MOItem moItem = LogicManufactureOrder.createMoItem(configItem, Util.generateNewID(), parentMoItem);
                    moItemList.add(moItem);
                    // A listed item may carry its own configuration, which recurses one level
                    // deeper with this item's id as its parent. Example: top-level BOM config T
                    // with item A carrying sub-config S gives the list A, S's items, S's parent,
                    // then T's parent.
                    if (configItem.getConfiguration() != null) {
                        createMoItem(configItem.getConfiguration(), moItemList, moDateScheduled, stageLevel + 1, moItem.getID(), locationGroupId);
                    }
                }
            }
            moItemList.add(parentMoItem);
        }
    }

    /**
     * Copies the per-configuration settings from the request onto a parent item, filling defaults
     * where the request omits them.
     */
    private void setupParentMoItem(Date moDateScheduled, ManufactureOrderConfigurationRest moConfigRest, MOItem parentMoItem) throws FBRestException {
        Quantity qtyToFulfill = moConfigRest.getQtyToFulfill();
        // A fractional quantity is floored, so 2.7 becomes 2 and 3.0 stays 3.
        if (!qtyToFulfill.isIntegral()) {
            // Must round down.
            qtyToFulfill = new Quantity(Math.floor(qtyToFulfill.doubleValue()));
        }
        parentMoItem.setQtyToFulfill(qtyToFulfill);
        parentMoItem.setInstructionNote(moConfigRest.getNote());
        PriorityConst priority = PriorityConst.getConstant(moConfigRest.getPriorityName());
        // A missing, unknown or ALL priority is replaced by NORMAL, so the item never stores ALL.
        if (priority == null || priority == PriorityConst.ALL) {
            priority = PriorityConst.NORMAL;
        }
        parentMoItem.setPriorityID(priority.getId());
        Date dateScheduled = moConfigRest.getDateScheduled();
        // A configuration without its own date inherits the order's scheduled date.
        if (dateScheduled == null) {
            dateScheduled = moDateScheduled;
        }
        parentMoItem.setDateScheduled(dateScheduled);
        Date dateScheduledToStart = moConfigRest.getDateScheduledToStart();
        if (dateScheduledToStart != null) {
            parentMoItem.setDateScheduledToStart(dateScheduledToStart);
        } else {
            // The start date is derived from the scheduled date set just above, so the two setter
            // calls must stay in this order.
            parentMoItem.setDateScheduledToStartFromDateScheduled();
        }
        // Same rule as setClass, applied to the item: only with a class reference and class
        // tracking enabled, and 404 if the class is not cached.
        ReferenceObjectRest qbClassRef = moConfigRest.getQbClass();
        if (qbClassRef != null && SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean()) {
            QBClassSearch qbClassSearch = (QBClassSearch) CacheListType.QB_CLASS.getFbData(qbClassRef.getId());
            if (qbClassSearch == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Class not found.", "Class ID: " + qbClassRef.getId());
            }
            parentMoItem.setQbClassID(qbClassSearch.getId());
            parentMoItem.setQbClass(qbClassSearch.getFullName());
        }
        ReferenceObjectRest categoryRef = moConfigRest.getCategory();
        // A category id of 0 or less counts as no category, so it is skipped rather than reported
        // as missing.
        if (categoryRef != null && categoryRef.getId() > 0) {
            CalCategoryFpo calCategoryFpo = (CalCategoryFpo) CacheListType.CALENDAR_CATEGORY.getFbData(categoryRef.getId());
            if (calCategoryFpo == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Calendar category not found.", "Category ID: " + categoryRef.getId());
            }
            parentMoItem.setCalCategoryId(calCategoryFpo.getId());
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    // MO Update
    //----------------------------------------------------------------------------------------------------------------------

    public MO updateMo(ManufactureOrderRest moRest, ManufactureOrderFpo moFpo) throws FBException, FbiException {
        // Order can be modified if still open or if the custom field or note can be updated for closed orders.
        boolean isClosed = moFpo.getStatusId() >= MOStatusConst.FULFILLED.getId();
        // An order counts as closed when its status id is at or above FULFILLED. A closed order
        // can only be updated by users with the always-edit right for custom fields or for notes,
        // and anyone else is rejected.
        if (isClosed && !hasAccess(AccessRights.MO_CAN_ALWAYS_CUSTOM_FIELDS) && !hasAccess(AccessRights.MO_CAN_ALWAYS_NOTES)) {
            throw new FBRestException("The manufacture order cannot be updated. Check the order status and access rights.",
                    "MO ID: " + moFpo.getId());
        }
        // Open orders always reach mapCustomFields, and closed ones only with the always right.
        // mapCustomFields still needs MO_EDIT_CUSTOM_FIELDS.
        if (!isClosed || hasAccess(AccessRights.MO_CAN_ALWAYS_CUSTOM_FIELDS)) {
            mapCustomFields(moRest, moFpo);
        }
        // Custom fields and the note are written onto the stored record before the MO object is
        // built from that record.
        if (!isClosed || hasAccess(AccessRights.MO_CAN_ALWAYS_NOTES)) {
            // Set the note but do not do any special formatting.
            moFpo.setNote(moRest.getNote());
        }
        MO mo = objectManager.getMo(moFpo, false, false);
        // Header fields change only on open orders. Number and URL are copied as given, without
        // create's auto-numbering fallback.
        if (!isClosed) {
            mo.setNum(moRest.getNumber());
            mo.setUrl(moRest.getUrl());
            // A null date or location group in the request keeps the order's current value.
            if (moRest.getDateScheduled() != null) {
                mo.setDateScheduled(moRest.getDateScheduled());
            }
            if (moRest.getLocationGroup() != null) {
                if (!getUserToLgRepository().userHasAccessToLocGrpId(getUserID(), moRest.getLocationGroup().getId())) {
                    throw new FBRestException(HttpStatus.FORBIDDEN,
                            "Access denied. User does not have access to the location group.",
                            "Location group ID: " + moRest.getLocationGroup().getId());
                }
                mo.setLocGroup(objectManager.getLocationGroup(moRest.getLocationGroup().getId()));
            }
            setClass(moRest, mo);
        }

        // Updating items is allowed if the order is entered and not created from a sales order.
        if (moFpo.getSoId() == 0 && moFpo.getStatusId() == MOStatusConst.ENTERED.getId()) {
            int locationGroupId = mo.getLocGroup() == null ? 0 : mo.getLocGroup().getLocationGroupID();
            mo.setItems(createMoItems(moRest.getConfigurationList(), mo.getDateScheduled(), locationGroupId));
        }
        return mo;
    }

    /**
     * Without MO_EDIT_CUSTOM_FIELDS the custom fields are silently left unchanged rather than
     * rejected.
     */
    private void mapCustomFields(ManufactureOrderRest moRest, ManufactureOrderFpo moFpo) throws FBException {
        if (hasAccess(AccessRights.MO_EDIT_CUSTOM_FIELDS)) {
            moFpo.setCustomFieldMap(logicCustomField.mergeCustomFields(moFpo.getCustomFieldMap(), moRest.getCustomFieldList(), RecordTypeConst.MO));
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Common
    //----------------------------------------------------------------------------------------------------------------------

    public ManufactureOrderFpo validateMoAccess(int id, AccessRights accessRight) throws FBRestException {
        // The right is checked before the lookup, so an unauthorized caller cannot tell from a 404
        // whether the id exists.
        validateAccess(accessRight);
        ManufactureOrderFpo moFpo = (ManufactureOrderFpo) getManufactureOrderRepository().findById(id);
        if (moFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the manufacture order.", "MO ID: " + id);
        }
        return moFpo;
    }

    public MemoFpo validateMemo(int moId, int memoId, boolean checkOrderStatus, AccessRights accessRight, boolean includeReadOnly) throws FBRestException {
        ManufactureOrderFpo moFpo = validateMoAccess(moId, accessRight);
        // When asked to check status, memos on closed orders (status at or above FULFILLED) also
        // need MO_CAN_ALWAYS_MEMOS.
        if (checkOrderStatus && moFpo.getStatusId() >= MOStatusConst.FULFILLED.getId()) {
            validateAccess(AccessRights.MO_CAN_ALWAYS_MEMOS);
        }
        // Access to the order's location group is checked before the memo is read; includeReadOnly
        // is passed through unchanged.
        validateLocationGroupAccess(moFpo.getLocationGroupId(), includeReadOnly);
        MemoFpo memoFpo = logicMemo.getMemo(memoId);
        if (memoFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Memo not found.", "Memo ID: " + memoId);
        }
        // The memo must point at this order's id and at the MO record type. Otherwise a memo of
        // another record could be reached through an order the caller may access, so the request
        // fails.
        if (memoFpo.getRecordId() == moId && memoFpo.getTableId() == RecordTypeConst.MO.getId()) {
            return memoFpo;
        } else {
            throw new FBRestException("The memo does not belong to the manufacture order.");
        }
    }

}
