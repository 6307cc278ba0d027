/*
 * Turns REST manufacture order requests into MO objects and checks access to existing orders and
 * their memos. createMo checks the edit right and then resolves the number, status, scheduled
 * date, location group, class and custom fields in that order; it finishes by calling
 * createMoItems. For each configuration, createMoItems builds a parent item, either from a custom
 * description and item list or from a stored BOM, and setupParentMoItem applies quantity,
 * priority, dates and class to it. updateMo copies only notes and custom fields, and each depends
 * on whether the order is still open or the caller holds an always-allowed right. validateMoAccess
 * and validateMemo check rights, existence and ownership before returning stored records.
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

/**
 * Spring service built by constructor injection; it relies on inherited helpers such as
 * validateAccess, hasAccess, getUserID and the repository getters.
 */
@Service
public class ValidatorManufactureOrder extends ImplController
{
    private final LogicSysProperties logicSysProperties;
    private final ObjectManager objectManager;
    private final OrderManager orderManager;
    private final LogicMemo logicMemo;
    private final LogicCustomField logicCustomField;

    @Autowired
    public ValidatorManufactureOrder(OrderManager orderManager, ObjectManager objectManager, LogicMemo logicMemo,
            LogicSysProperties logicSysProperties, LogicCustomField logicCustomField)
    {
        this.orderManager = orderManager;
        this.objectManager = objectManager;
        this.logicMemo = logicMemo;
        this.logicSysProperties = logicSysProperties;
        this.logicCustomField = logicCustomField;
    }

    /**
     * Returns the assembled MO; any validation failure ends the call with an FBRestException and
     * no MO is returned.
     */
    public MO createMo(ManufactureOrderRest moRest)
            throws FBException, FbiException
    {
        // The edit right is checked before anything else, so an unauthorised caller fails before
        // an auto number is drawn at the increment call below.
        validateAccess(AccessRights.MO_EDIT);

        MO mo = new MOImpl();

        String moNumber = moRest.getNumber();
        if (!Util.isEmpty(moNumber))
        {
            mo.setNum(moNumber);
        } else
        {
            // A blank number is allowed only when auto numbering is enabled; otherwise the request
            // is refused rather than given an empty number.
            if (!SystemPropertyConst.MO_AUTO_NUMBER_ENABLED.getBoolean())
            {
                throw new FBRestException("Number is required or enable MO auto numbering.");
            }
            // The number comes from the incrementing system property named by MO_AUTO_NUMBER.
            String moNum = logicSysProperties.getIncProperty(SystemPropertyConst.MO_AUTO_NUMBER.getName());
            mo.setNum(moNum);
        }

        // The status name is looked up before the emptiness check; an unrecognised non-empty name
        // is refused.
        MOStatusConst moStatusConst = MOStatusConst.getConstant(moRest.getStatusName());
        // Example: an empty name gives ENTERED, a name resolving to ISSUED is kept, a known status
        // such as FULFILLED is refused as not allowed for new orders, and an unknown name reports
        // that the status was not found.
        if (Util.isEmpty(moRest.getStatusName()))
        {
            mo.setStatus(MOStatusConst.ENTERED);
        } else if (moStatusConst != null)
        {
            if (moStatusConst == MOStatusConst.ENTERED || moStatusConst == MOStatusConst.ISSUED)
            {
                mo.setStatus(moStatusConst);
            } else
            {
                throw new FBRestException("New manufacture orders must have a status of entered or issued.");
            }
        } else
        {
            throw new FBRestException("Status not found.", "Status name: " + moRest.getStatusName());
        }

        mo.setNote(moRest.getNote());
        mo.setUrl(moRest.getUrl());

        // A missing date becomes the current time, and this value is also the fallback date for
        // each configuration that has none of its own.
        Date dateScheduled = moRest.getDateScheduled();
        if (dateScheduled == null)
        {
            dateScheduled = new Date();
        }
        mo.setDateScheduled(dateScheduled);

        ReferenceObjectRest locationGroupRef = moRest.getLocationGroup();
        // Without a location group the user's default group is used, and the MO's class ID is
        // taken from that group; if the user has no default, neither is set here.
        if (locationGroupRef == null)
        {
            UserToLgFpo userToLgFpo = getUserToLgRepository().findDefaultByUser(getUserID());
            if (userToLgFpo != null)
            {
                mo.setLocGroup(objectManager.getLocationGroup(userToLgFpo.getLocationGroupId()));

                LocationGroupFpo locationGroupFpo =
                        getLocationGroupRepository().findById(userToLgFpo.getLocationGroupId());
                mo.setQbClassID(locationGroupFpo.getQbClassId());
            }
        } else
        {
            // An explicitly given group must be one the user may access, otherwise the request
            // fails with 403; in this branch no class ID is copied from the group.
            if (!getUserToLgRepository().userHasAccessToLocGrpId(getUserID(), locationGroupRef.getId()))
            {
                throw new FBRestException(HttpStatus.FORBIDDEN,
                        "Access denied. User does not have access to the location group.",
                        "Location group ID: " + locationGroupRef.getId());
            }

            mo.setLocGroup(objectManager.getLocationGroup(locationGroupRef.getId()));
        }

        ReferenceObjectRest qbClassRef = moRest.getQbClass();
        // The requested class is ignored when class tracking is off; when it is on, it replaces
        // any class ID taken from the default location group, and an unknown ID gives 404.
        if (qbClassRef != null && SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean())
        {
            QBClassSearch qbClassSearch = CacheListType.QB_CLASS.getFbData(qbClassRef.getId());
            if (qbClassSearch == null)
            {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Class not found.",
                                          "Class ID: " + qbClassRef.getId());
            }
            mo.setQbClassID(qbClassSearch.getId());
            mo.setQbClass(qbClassSearch.getFullName());
        }

        // Merges the request's custom fields into the new MO's map under the MO record type.
        mo.setCustomFieldMap(logicCustomField.mergeCustomFields(mo.getCustomFieldMap(),
                moRest.getCustomFieldList(),
                RecordTypeConst.MO));

        // Items are built last so configurations without their own date inherit the MO's resolved
        // scheduled date.
        mo.setItems(createMoItems(moRest.getConfigurationList(), mo.getDateScheduled()));
        return mo;
    }

    /**
     * Builds a flat list in which each configuration's child items come before its parent item. An
     * empty or missing list is refused, and a failure in any configuration aborts the whole call.
     */
    private List<MOItem> createMoItems(List<ManufactureOrderConfigurationRest> configurationList,
            Date moDateScheduled)
            throws FBException, FbiException
    {
        if (Util.isEmpty(configurationList))
        {
            throw new FBRestException("Configurations are required to save a manufacture order.");
        }

        List<MOItem> moItemList = new ArrayList<>();

        for (ManufactureOrderConfigurationRest moConfigRest : configurationList)
        {
            ReferenceObjectRest bomRef = moConfigRest.getBom();
            // A configuration without a BOM is custom and needs both a description and at least
            // one item.
            if (bomRef == null)    // Custom configuration
            {
                if (Util.isEmpty(moConfigRest.getDescription()))
                {
                    throw new FBRestException("Description is required for custom configurations.",
                            "Configuration ID: " + moConfigRest.getId());
                }

                // Create parent MO Item
                MOItem parentMoItem = new MOItem();
                // The generated ID identifies this parent; each child is created with a reference
                // to the same parent item object.
                parentMoItem.setID(Util.generateNewID());
                parentMoItem.setAddToService(false);
                parentMoItem.setDescription(moConfigRest.getDescription());
                parentMoItem.setParentItemID(0);
                parentMoItem.setQtyFulfilled(Quantity.ZERO);
                parentMoItem.setStage(false);
                parentMoItem.setSortID(1);
                parentMoItem.setStageLevel(1);
                parentMoItem.setType(BOMItemTypeConst.BOM);

                // Runs before the children are created, so the parent handed to createMoItem
                // already has its quantity, priority, dates and class set.
                setupParentMoItem(moDateScheduled, moConfigRest, parentMoItem);

                List<ManufactureOrderConfigurationItemRest> itemList = moConfigRest.getItemList();
                // The description is checked before the parent is built and the item list after,
                // so either missing value rejects the request with the configuration ID in the
                // detail.
                if (Util.isEmpty(itemList))
                {
                    throw new FBRestException("Custom configurations must have configuration items.",
                            "Configuration ID: " + moConfigRest.getId());
                }

                for (ManufactureOrderConfigurationItemRest configItem : itemList)
                {
                    MOItem moItem = LogicManufactureOrder.createMoItem(configItem,
                                                                     Util.generateNewID(),
                                                                     parentMoItem);
                    moItemList.add(moItem);
                }

                // The parent is appended after its children, matching the order used for BOM
                // configurations.
                moItemList.add(parentMoItem);
            } else    // BOM configuration
            {
                // A BOM reference must resolve to a stored bill of materials; otherwise the
                // request fails with 404.
                BomFpo bomFpo = getBomRepository().findById(bomRef.getId());
                if (bomFpo == null)
                {
                    throw new FBRestException(HttpStatus.NOT_FOUND, "Bill of materials not found.",
                                              "BOM ID: " + bomRef.getId());
                }
                BOM bom = objectManager.getBom(bomFpo);

                // Create parent MO Item
                MOItem parentMoItem = LogicManufactureOrder.createMoItem(bom, Util.generateNewID());

                setupParentMoItem(moDateScheduled, moConfigRest, parentMoItem);

                // Create child MO items
                orderManager.populateMOItems(moItemList, parentMoItem, bom.getItems());
                // As in the custom branch, populateMOItems fills the list with children before the
                // parent is appended.
                moItemList.add(parentMoItem);
            }
        }

        return moItemList;
    }

    /**
     * Applies per-configuration values to a parent item, falling back to MO-level values where the
     * configuration leaves them empty.
     */
    private void setupParentMoItem(Date moDateScheduled, ManufactureOrderConfigurationRest moConfigRest,
            MOItem parentMoItem)
            throws FBRestException
    {
        // Quantity to fulfill
        Quantity qtyToFulfill = moConfigRest.getQtyToFulfill();
        // Fractional quantities are floored rather than rejected; for example 2.7 becomes 2 and
        // 5.0 is kept as is.
        if (!qtyToFulfill.isIntegral())
        {
            qtyToFulfill = new Quantity(Math.floor(qtyToFulfill.doubleValue()));
        }
        parentMoItem.setQtyToFulfill(qtyToFulfill);

        parentMoItem.setInstructionNote(moConfigRest.getNote());

        // Priority
        PriorityConst priority = PriorityConst.getConstant(moConfigRest.getPriorityName());
        // An absent or unknown priority name, or ALL, falls back to NORMAL, so the item always
        // gets a concrete priority ID.
        if (priority == null || priority == PriorityConst.ALL)
        {
            priority = PriorityConst.NORMAL;
        }
        parentMoItem.setPriorityID(priority.getId());

        // Date scheduled
        Date dateScheduled = moConfigRest.getDateScheduled();
        // A configuration without its own date uses the MO's scheduled date passed in by
        // createMoItems.
        if (dateScheduled == null)
        {
            dateScheduled = moDateScheduled;
        }
        parentMoItem.setDateScheduled(dateScheduled);

        Date dateScheduledToStart = moConfigRest.getDateScheduledToStart();
        if (dateScheduledToStart != null)
        {
            parentMoItem.setDateScheduledToStart(dateScheduledToStart);
        } else
        {
            // The start date is derived from the scheduled date, so the scheduled date must be set
            // first, as it is just above.
            parentMoItem.setDateScheduledToStartFromDateScheduled();
        }

        ReferenceObjectRest qbClassRef = moConfigRest.getQbClass();
        // Same class rule as at MO level, applied per parent item: ignored when class tracking is
        // off, and 404 when the ID is unknown.
        if (qbClassRef != null && SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean())
        {
            QBClassSearch qbClassSearch = CacheListType.QB_CLASS.getFbData(qbClassRef.getId());
            if (qbClassSearch == null)
            {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Class not found.",
                                          "Class ID: " + qbClassRef.getId());
            }
            parentMoItem.setQbClassID(qbClassSearch.getId());
            parentMoItem.setQbClass(qbClassSearch.getFullName());
        }
    }

    /**
     * The returned MO is new and carries at most the note; custom fields are written into moFpo
     * itself rather than into the returned MO.
     */
    public MO updateMo(ManufactureOrderRest moRest, ManufactureOrderFpo moFpo) throws FBException
    {
        MO mo = new MOImpl();
        // Any status whose ID is at least that of FULFILLED counts as closed, so this relies on
        // closed statuses having the higher IDs.
        boolean isClosed = moFpo.getStatusId() >= MOStatusConst.FULFILLED.getId();

        if (!isClosed || hasAccess(AccessRights.MO_CAN_ALWAYS_CUSTOM_FIELDS))
        {
            mapCustomFields(moRest, moFpo);
        }

        // On a closed order without the always-notes right, the returned MO's note stays unset.
        if (!isClosed || hasAccess(AccessRights.MO_CAN_ALWAYS_NOTES))
        {
            mo.setNote(moRest.getNote());
        }
        return mo;
    }

    private void mapCustomFields(ManufactureOrderRest moRest, ManufactureOrderFpo moFpo) throws FBException
    {
        // Custom fields are merged only under MO_EDIT_CUSTOM_FIELDS, checked on top of the
        // open-or-always check in updateMo; without it the call silently changes nothing.
        if (hasAccess(AccessRights.MO_EDIT_CUSTOM_FIELDS))
        {
            moFpo.setCustomFieldMap(logicCustomField.mergeCustomFields(moFpo.getCustomFieldMap(),
                    moRest.getCustomFieldList(),
                    RecordTypeConst.MO));
        }
    }

    /**
     * The right is checked before the lookup, so a caller without it gets an access error even for
     * an ID that does not exist; a missing order gives 404.
     */
    public ManufactureOrderFpo validateMoAccess(int id, AccessRights accessRight)
            throws FBRestException
    {
        validateAccess(accessRight);

        ManufactureOrderFpo moFpo = getManufactureOrderRepository().findById(id);

        if (moFpo == null)
        {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the manufacture order.",
                                      "MO ID: " + id);
        }
        return moFpo;
    }

    /**
     * Checks run in a fixed order: order access and existence, the memo right on closed orders,
     * location group access, memo existence and finally memo ownership.
     */
    public MemoFpo validateMemo(int moId, int memoId, boolean checkOrderStatus, AccessRights accessRight)
            throws FBRestException
    {
        ManufactureOrderFpo moFpo = validateMoAccess(moId, accessRight);

        // With checkOrderStatus false, memos on closed orders need no extra right; with it true,
        // an order at FULFILLED or beyond also requires MO_CAN_ALWAYS_MEMOS.
        if (checkOrderStatus && moFpo.getStatusId() >= MOStatusConst.FULFILLED.getId())
        {
            validateAccess(AccessRights.MO_CAN_ALWAYS_MEMOS);
        }
        validateLocationGroupAccess(moFpo.getLocationGroupId());

        MemoFpo memoFpo = logicMemo.getMemo(memoId);

        if (memoFpo == null)
        {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Memo not found.", "Memo ID: " + memoId);
        }

        // Both the record ID and the table ID must match, so a memo with the same record ID but
        // attached to another record type is refused.
        if (memoFpo.getRecordId() != moId || memoFpo.getTableId() != RecordTypeConst.MO.getId())
        {
            throw new FBRestException("The memo does not belong to the manufacture order.");
        }

        return memoFpo;
    }
}
