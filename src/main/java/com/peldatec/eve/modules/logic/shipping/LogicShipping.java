/*
 * Manages shipments for sales, purchase and transfer orders, from their creation out of picked
 * items through shipping and voiding. pickToShip finds or creates an Entered shipment and a
 * default carton for each order, then turns every pick item into ship items, splitting them across
 * cartons and copying serial tracking and weights. saveShipment writes edits sent by the client,
 * and when the status moves into Shipped it hands the record to shipShipment. shipShipment moves
 * committed stock through LogicInventory, updates order lines, status and invoices, and then
 * notifies accounting. The voidShipment overloads undo a whole shipment or one pick's share of
 * one. Bill of lading and SSCC numbers draw their serials from
 * LogicSysProperties.getIncPropertyNotNull, and ship numbers are built from the order number with
 * a two-digit dash suffix.
 */
package com.peldatec.eve.modules.logic.shipping;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.Module;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.InventoryManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.customer.LogicCustomerPart;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.integration.LogicUPS;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicTransferOrder;
import com.peldatec.eve.modules.logic.misc.LogicOrderHistory;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicLocation;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.integration.ShipUpsCartonDetailsFpo;
import com.dortevia.fbdata.integration.ShipUpsDetailsFpo;
import com.dortevia.fbdata.inventory.InventoryLogFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbdata.setup.LocationSearchImpl;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.CartonTypeFpo;
import com.dortevia.fbdata.shipping.DeliveryConfirmationFpo;
import com.dortevia.fbdata.shipping.PackageTypeFpo;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.ship.ShipNowOrderTransformer;
import com.dortevia.fbdata.transformers.ship.ShipSearchTransformer;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.warehouse.ShipSearch;
import com.dortevia.fbdata.warehouse.ShipSearchImpl;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.impl.shipping.CartonImpl;
import com.dortevia.fbo.impl.shipping.ShipNowOrder;
import com.dortevia.fbo.impl.shipping.ShipmentImpl;
import com.dortevia.fbo.impl.shipping.ShippingItemImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.shipping.Carton;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.fbo.shipping.ShippingItem;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.sdk.constants.integration.UPSDeliveryConfirmationConst;
import com.dortevia.sdk.constants.integration.UPSPackageTypeConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are injected into fields; objectManager and logicUps can also
 * be replaced through setters. Most public methods carry a transactional annotation, and the
 * private helpers run inside the caller's transaction.
 */
@Service
public class LogicShipping extends ImplController {

    /**
     * Read once, when the instance is created, from the default container system property, so a
     * later change to that property is not seen here. It is used only as the noun in the UPS
     * weight and size error messages raised by validateForUps.
     */
    private String containerName = SystemPropertyConst.SHIP_DEFAULT_CONTAINER.getString();

    /**
     * Checks whether UPS integration is active, and saves the UPS detail rows for shipments and
     * cartons whenever cartons are created or edited.
     */
    @Autowired
    private LogicUPS logicUps;

    /**
     * Supplies the current user's location groups whenever a ship-now list or the ship search is
     * requested without explicit group ids.
     */
    @Autowired
    private LogicLocationGroup logicLocationGroup;

    /**
     * Reads, saves and deletes the image stored against the SHIP table and a shipment id.
     */
    @Autowired
    private LogicImage logicImage;

    /**
     * Updates purchase order status and raises the PO item fulfilled event after a non-outsourced
     * line ships.
     */
    @Autowired
    private LogicPurchaseOrder logicPurchaseOrder;

    /**
     * Removes stock on ship, moves committed stock to transit tags for outsourced and transfer
     * items, and commits stock again when a shipped shipment is voided.
     */
    @Autowired
    private LogicInventory logicInventory;

    /**
     * Writes the "Shipment Created" and "Shipment Shipped" entries into the order history.
     */
    @Autowired
    private LogicOrderHistory logicOrderHistory;

    /**
     * Recalculates the transfer order status after its shipments ship, or when the status is
     * refreshed by order id.
     */
    @Autowired
    private LogicTransferOrder logicTransferOrder;

    /**
     * Records the customer-specific part price whenever a fulfilled sales line carries a customer
     * part number.
     */
    @Autowired
    private LogicCustomerPart logicCustomerPart;

    /**
     * Gives the sort order and the location tag for a Transit location created on demand by
     * getTransitLocation.
     */
    @Autowired
    private LogicLocation logicLocation;

    /**
     * Builds the new receipt lines that tie shipped outsourced PO items and transfer items to
     * their later receipt.
     */
    @Autowired
    private LogicReceiving logicReceiving;

    /**
     * Updates sales order status, adds shipping cost or tracking lines, and raises the SO item
     * fulfilled event.
     */
    @Autowired
    private LogicSalesOrder logicSalesOrder;

    /**
     * Provides the incrementing serials used in SSCC and bill of lading numbers.
     */
    @Autowired
    private LogicSysProperties logicSysProperties;

    /**
     * Recalculates the unposted invoice and is told when an order has shipped; a rejection at that
     * point causes the shipment to be voided.
     */
    @Autowired
    private LogicAccounting logicAccounting;

    /**
     * Provides the default custom field values for shipments created by pickToShip.
     */
    @Autowired
    private LogicCustomField logicCustomField;

    /**
     * Loads tags, tracking, parts, UOMs and locations as business objects instead of raw records.
     */
    @Autowired
    private ObjectManager objectManager;

    /**
     * Returns stock to inventory when a shipped sales shipment is voided.
     */
    @Autowired
    private InventoryManager inventoryManager;

    /**
     * Setters that replace the injected objectManager and logicUps after construction.
     */
    public void setObjectManager(ObjectManager objectManager) {
        this.objectManager = objectManager;
    }

    public void setLogicUps(LogicUPS logicUps) {
        this.logicUps = logicUps;
    }

    /**
     * A sales order counts as paid when the sum of its POS transaction amounts, rounded, reaches
     * the order total. A zero total with no payments counts as paid, since zero is greater than or
     * equal to zero.
     */
    @FbReadOnlyTransactional
    public boolean isSoPaidInFull(SalesOrderFpo soFpo) {
        Money soTotalPrice = soFpo.getTotalPrice();

        // A negative total returns false before any payment is read, so refund-style orders are
        // never reported as paid.
        if (soTotalPrice.lessThan(Money.ZERO)) {
            return false;
        }

        /* lets find out if payments have been made on this order */
        List<PosTransactionFpo> posTransactionFpoList = getPosTransactionRepository().findAllBySOId(soFpo.getId());

        Money totalPaid = Money.ZERO;

        for (PosTransactionFpo posTransactionFpo : posTransactionFpoList) {
            totalPaid = totalPaid.add(posTransactionFpo.getAmount());
        }

        // Only the payment sum is rounded. For example, payments of 60.004 and 40.00 round to
        // 100.00, which meets a total of 100.00 and returns true.
        return totalPaid.round().greaterThanOrEqualTo(soTotalPrice);
    }

    @FbReadOnlyTransactional
    public List<ShipFpo> getShipFpoByOrderId(int orderId, int orderTypeId) {
        return getShipRepository().findByOrderId(orderId, orderTypeId);
    }

    /**
     * Looks up the image stored against the SHIP table and this shipment id, and adds its bytes to
     * the response event in encoded form under the IMAGE key.
     */
    @FbReadOnlyTransactional
    public void returnImageData(EVEvent response, int shipId) {
        byte[] imageData = logicImage.getImageData(TableConst.SHIP.getName(), shipId);
        response.addEncodedBytes(KeyConst.IMAGE, imageData);
    }

    /**
     * Results are concatenated in the fixed order sales, purchase, transfer. A null group array is
     * passed down unchanged, and each helper resolves it to the user's location groups on its own.
     */
    @FbReadOnlyTransactional
    public List<ShipNowOrder> getShipNowList(List<Integer> carrierIdList, Integer[] locationgGroupIds) {
        List<ShipNowOrder> shipNowList = new ArrayList<>();

        // get all Sales Orders
        shipNowList.addAll(getShipNowSoList(carrierIdList, locationgGroupIds));

        // get all Purchase Orders
        shipNowList.addAll(getShipNowPoList(carrierIdList, locationgGroupIds));

        // get all Transfer Orders
        shipNowList.addAll(getShipNowListToList(carrierIdList, locationgGroupIds));

        return shipNowList;
    }

    /**
     * A null group array falls back to every location group the current user may use, so callers
     * need not pass one.
     */
    private List<ShipNowOrder> getShipNowSoList(List<Integer> carrierIdList, Integer[] locationGroupIds) {
        if (locationGroupIds == null) {
            locationGroupIds = logicLocationGroup.getUserLocationGroups();
        }

        List<ShipNowOrder> orderList = new ArrayList<>();

        // The repository already filters by carrier and location group; each returned row is only
        // copied into a ShipNowOrder.
        for (ShipNowOrderTransformer shipNowSo : getShipRepository().getShipNowSoList(carrierIdList, locationGroupIds)) {
            orderList.add(getShipNowOrder(shipNowSo));
        }

        return orderList;
    }

    /**
     * Same as the sales helper, but reads purchase order rows from the repository.
     */
    private List<ShipNowOrder> getShipNowPoList(List<Integer> carrierIdList, Integer[] locationGroupIds) {
        if (locationGroupIds == null) {
            locationGroupIds = logicLocationGroup.getUserLocationGroups();
        }

        List<ShipNowOrder> orderList = new ArrayList<>();

        for (ShipNowOrderTransformer shipNowPo : getShipRepository().getShipNowPoList(carrierIdList, locationGroupIds)) {
            orderList.add(getShipNowOrder(shipNowPo));
        }

        return orderList;
    }

    /**
     * Same as the sales helper, but reads transfer order rows from the repository.
     */
    private List<ShipNowOrder> getShipNowListToList(List<Integer> carrierIdList, Integer[] locationGroupIds) {
        if (locationGroupIds == null) {
            locationGroupIds = logicLocationGroup.getUserLocationGroups();
        }

        List<ShipNowOrder> orderList = new ArrayList<>();

        for (ShipNowOrderTransformer shipNowTo : getShipRepository().getShipNowToList(carrierIdList, locationGroupIds)) {
            orderList.add(getShipNowOrder(shipNowTo));
        }

        return orderList;
    }

    /**
     * Copies one repository row into the client-side ship-now object.
     */
    private ShipNowOrder getShipNowOrder(ShipNowOrderTransformer shipNowObject) {
        ShipNowOrder order = new ShipNowOrder();
        // Rows start unselected, so the client must tick each order it wants shipped.
        order.setShipThis(false);
        order.setOrderType(shipNowObject.getOrderType());
        order.setOrderNum(shipNowObject.getOrderNum());
        order.setShipToName(shipNowObject.getShipToName());
        order.setCartonCount(shipNowObject.getCartonCount());
        order.setCarrierName(shipNowObject.getCarrierName());
        order.setEmail(shipNowObject.getEmail());
        order.setContactName(shipNowObject.getContactName());
        // Any positive count of misc items is shown as "Yes"; zero or a negative count is shown as
        // "No".
        order.setHasService(shipNowObject.getCountMiscItems() > 0 ? "Yes" : "No");
        order.setShipId(shipNowObject.getShipId());
        order.setCustomerId(shipNowObject.getCustomerId());
        order.setShipNum(shipNowObject.getShipNum());
        order.setShipStatusId(shipNowObject.getStatusId());

        return order;
    }

    /**
     * Saves the shipment first so its id is known, then deals with the image. When containsImage
     * is false the stored image is left untouched; when it is true, a null or empty byte array
     * deletes the image.
     */
    @FbTransactional
    public int saveShipment(Shipment shipment, ShipUpsDetailsFpo shipUpsDetails, byte[] imageBytes, boolean containsImage) throws FBException {
        // Runs the full save below, which may also ship the shipment when its status moves into
        // Shipped.
        int shipId = saveShipment(shipment, shipUpsDetails);

        if (containsImage) {
            if (imageBytes == null || imageBytes.length == 0) {
                logicImage.deleteImage(TableConst.SHIP, shipId);
            } else {
                logicImage.saveImage(TableConst.SHIP.getName(), shipId, imageBytes);
            }
        }

        return shipId;
    }

    /**
     * Writes one shipment sent by the client, with its cartons, items, tracking and UPS details,
     * and returns the stored id. Items and cartons missing from the submission are deleted. A
     * status change into Shipped then ships the shipment in the same call.
     */
    @FbTransactional
    public int saveShipment(Shipment shipment, ShipUpsDetailsFpo shipUpsDetails) throws FBException {
        // The record is loaded by the client's id and must exist, because its status is read
        // straight away.
        ShipFpo shipFpo = getShipRepository().findById(shipment.getID());

        boolean canSave = true;
        // A user with the always-edit-carton-tracking right may change an already shipped
        // shipment, but only in a restricted way: canSave is false, so items, tracking and UPS
        // details are not written. Other users may only save Entered or Packed shipments.
        if (getUserAccessRepository().userHasAccess(getUserID(), AccessRights.SHIP_CAN_ALWAYS_EDIT_CARTON_TRACKING.getAccessRight()) && shipFpo.getStatusId() == ShipStatusConst.SHIPPED.getId()) {
            canSave = false;
        } else if (shipFpo.getStatusId() != ShipStatusConst.ENTERED.getId() && shipFpo.getStatusId() != ShipStatusConst.PACKED.getId()) {
            // The message ends with the current status name, so a Voided or Shipped shipment is
            // refused with that status spelled out.
            throw new FBException("This Shipment has already been " + ShipStatusConst.getConstant(shipFpo.getStatusId()));
        }

        // The order id is chosen by order type and is used both for a new ship number and for new
        // cartons and items. The switch has no default, so any other type leaves it 0.
        int orderId = 0;
        OrderTypeConst orderType = OrderTypeConst.getConstant(shipFpo.getOrderTypeId());
        switch (orderType) {
            case SO:
                orderId = shipFpo.getSoId();
                break;
            case PO:
                orderId = shipFpo.getPoId();
                break;
            case TO:
                orderId = shipFpo.getXoId();
                break;
        }

        /* if there is a shipNumber then we can ignore this step */
        if (shipFpo.getNum().isEmpty()) {
            // The shipment's own id is passed so that its current number is not counted as a
            // duplicate when the next number is worked out.
            String shipNum = getNewShipNumber(shipFpo.getId(), orderId, shipFpo.getOrderTypeId());
            shipFpo.setNum(shipNum);
        }

        // Optimistic concurrency check: the client must send the modification date it loaded. A
        // null date skips the check.
        if (shipment.getDateLastModified() != null && !DateUtil.isEqual(shipFpo.getDateLastModified(), shipment.getDateLastModified())) {
            throw new FBException("Shipment out of date. Please refresh the Shipment.");
        }

        // Shipping is triggered only on the transition into Shipped, so saving an already shipped
        // record never reships it.
        boolean needsShip = false;
        if (shipFpo.getStatusId() != ShipStatusConst.SHIPPED.getId() && shipment.getStatus() == ShipStatusConst.SHIPPED.getId()) {
            needsShip = true;
        }

        // The status comes straight from the client. When it is Shipped, needsShip above is
        // already set and the status is changed again further down before shipping.
        shipFpo.setStatusId(shipment.getStatus());
        shipFpo.setNote(shipment.getNote());
        shipFpo.setCartonCount(shipment.getCartonCount());
        shipFpo.setShipmentIdentificationNumber(shipment.getShipmentIdentificationNumber());
        shipFpo.setContact(shipment.getContact());

        // The carrier is matched by the name the client sent; an unknown name aborts before the
        // header or any carton is saved.
        CarrierFpo carrier = getCarrierRepository().findByName(shipment.getCarrier());

        if (carrier == null) {
            throw new FBException("Unable to find carrier for the shipment.");
        }

        shipFpo.setCarrierId(carrier.getId());

        // A null ship-to address from the client leaves the stored address as it is.
        if (shipment.getShipTo() != null) {
            LogicAddress.setShippingAddress(shipment.getShipTo(), shipFpo);
        }

        // The client's service id is stored first. A non-empty service name that resolves under
        // this carrier replaces it, and a name that does not resolve keeps the id.
        shipFpo.setCarrierServiceId(shipment.getCarrierServiceId());
        if (!Util.isEmpty(shipment.getCarrierService())) {
            CarrierServiceFpo carrierServiceFpo = getCarrierServiceRepository().findByName(carrier.getId(), shipment.getCarrierService());

            if (carrierServiceFpo != null) {
                shipFpo.setCarrierServiceId(carrierServiceFpo.getId());
            }
        }

        // Assigns a bill of lading number only if the shipment has none yet.
        addBillOfLading(shipFpo);

        shipFpo.setCustomFieldMap(shipment.getCustomFieldMap());
        // With canSave false, the header is still saved for users holding the edit-address right,
        // so address changes on a shipped shipment persist.
        if (canSave || getUserAccessRepository().userHasAccess(getUserID(), AccessRights.SHIP_CAN_ALWAYS_EDIT_ADDRESS.getAccessRight())) {
            shipFpo = saveAndFireEvent(shipFpo);
        }

        // Save UPS shipment details
        if (shipUpsDetails != null && canSave) {
            // UPS shipment details are linked to the saved shipment's id before they are stored.
            shipUpsDetails.setShipId(shipFpo.getId());
            logicUps.saveShipUpsDetails(shipUpsDetails);
        }

        // The stored cartons and items are read before anything is changed, so that the ones no
        // longer submitted can be found and deleted further down.
        List<ShipCartonFpo> orgShipCartonList = getShipCartonRepository().findAllByShipId(shipFpo.getId());
        List<ShipItemFpo> orgShipItemList = getShipItemRepository().findAllByShipId(shipFpo.getId());

        for (Carton carton : shipment.getCartons()) {
            ShipCartonFpo cartonFpo;
            // New cartons take their number from the client and are linked to the order and
            // shipment; existing cartons are reloaded by id and then overwritten field by field.
            if (carton.isNew()) {
                cartonFpo = new ShipCartonFpo();
                cartonFpo.setCartonNum(carton.getCartonNumber());
                cartonFpo.setOrderId(orderId);
                cartonFpo.setOrderTypeId(shipFpo.getOrderTypeId());
                cartonFpo.setShipId(shipFpo.getId());
            } else {
                cartonFpo = getShipCartonRepository().findById(carton.getID());
            }

            // Every submitted carton is moved to the shipment's current carrier, so a carrier
            // change on the header applies to all cartons.
            cartonFpo.setCarrierId(carrier.getId());
            cartonFpo.setFreightWeight(carton.getFreightWeight());
            cartonFpo.setWeightUOM(carton.getFreightWeightUOM());
            cartonFpo.setFreightAmount(carton.getFreightAmount());
            cartonFpo.setTrackingNum(carton.getTrackingNum());
            cartonFpo.setSizeUOM(carton.getSizeUOM());
            cartonFpo.setWidth(carton.getWidth());
            cartonFpo.setHeight(carton.getHeight());
            cartonFpo.setLen(carton.getLen());
            cartonFpo.setInsuredValue(carton.getInsuredValue());
            cartonFpo.setAdditionalHandling(carton.isAdditionalHandling());

            cartonFpo.setPackageTypeId(carton.getPackageTypeID());
            // Values below 1 mean the carton has no package type or delivery confirmation set;
            // these fall back to the UPS package and "none" defaults.
            if (cartonFpo.getPackageTypeId() < 1) {
                cartonFpo.setPackageTypeId(UPSPackageTypeConst.PACKAGE.getId());
            }

            cartonFpo.setDeliveryConfirmationId(carton.getDeliveryConfirmationID());
            if (cartonFpo.getDeliveryConfirmationId() < 1) {
                cartonFpo.setDeliveryConfirmationId(UPSDeliveryConfirmationConst.NONE.getId());
            }

            cartonFpo.setShipperRelease(carton.isShipperRelease());

            // Generates an SSCC only when the carton has none, so an existing code is kept across
            // saves.
            addSscc(cartonFpo);
            // The carton is saved before its items so new items can reference the carton's
            // generated id.
            cartonFpo = getShipCartonRepository().save(cartonFpo);

            // Chooses between the stored and the client copy of the carton's UPS details, then
            // points it at the carton's saved id.
            ShipUpsCartonDetailsFpo cartonDetails = getShipUpsCartonDetails(carton);
            cartonDetails.setShipCartonId(cartonFpo.getId());
            if (canSave) {
                logicUps.saveShipUpsCartonDetails(cartonDetails);
            }

            for (ShippingItem shippingItem : carton.getShippingItems()) {
                ShipItemFpo shipItem;
                // New items are linked to the shipment, the order and whichever order line id the
                // client supplied for SO, PO or TO.
                if (shippingItem.isNew()) {
                    shipItem = new ShipItemFpo();
                    shipItem.setShipId(shipFpo.getId());
                    shipItem.setOrderId(orderId);
                    shipItem.setOrderTypeId(shipFpo.getOrderTypeId());
                    shipItem.setSoItemId(shippingItem.getSoItemId());
                    shipItem.setPoItemId(shippingItem.getPoItemId());
                    shipItem.setXoItemId(shippingItem.getXoItemId());

                    // The tag number arrives as text and is parsed as a long; an empty value
                    // leaves the new item without a tag.
                    if (!Util.isEmpty(shippingItem.getTagNum())) {
                        // The tag number must exist; an unknown number leaves tagFpo null and the
                        // next line fails.
                        TagFpo tagFpo = getTagRepository().findByNum(Long.parseLong(shippingItem.getTagNum()));
                        shipItem.setTagId(tagFpo.getLongId());
                    }

                    // For sales orders the item id refers to a product, found by product number;
                    // for purchase and transfer orders it refers to a part, found by part number.
                    switch (orderType) {
                        case SO:
                            ProductFpo product = getProductRepository().findByNumber(shippingItem.getProductNumber());
                            shipItem.setItemId(product.getId());
                            break;
                        case PO:
                        case TO:
                            PartFpo partFpo = getPartRepository().findByNum(shippingItem.getProductNumber());
                            shipItem.setItemId(partFpo.getId());
                            break;
                        default:
                            throw new FBException("Invalid order type.");
                    }
                } else {
                    // Existing items are reloaded by id before their quantity, UOM and carton are
                    // updated.
                    shipItem = getShipItemRepository().findById(shippingItem.getID());
                }

                shipItem.setQtyShipped(shippingItem.getQuantityShipped());
                shipItem.setUomId(shippingItem.getUOM().getUomId());
                // Items belong to the carton they are submitted under, so moving an item between
                // cartons on the client reassigns it here.
                shipItem.setShipCartonId(cartonFpo.getId());

                // The save, and the tracking update below it, run only when canSave is true.
                if (canSave) {
                    shipItem = getShipItemRepository().save(shipItem);
                }

                // Tracking is rewritten only when the client sent tracking that holds at least one
                // tracked value.
                Tracking tracking = shippingItem.getTracking();
                if (tracking != null && tracking.hasTrackingItem() && canSave) {
                    Quantity qty = shippingItem.getQuantityShipped();
                    // Serial tracking is recorded in eaches, so a fractional UOM quantity is
                    // converted to EACH before saving tracking.
                    if (tracking.getSerialTracking() != null && !shippingItem.getUOM().isIntegral()) {
                        qty = UOMUtil.convertQty(qty, shippingItem.getUOM().getUomId(), UOMConst.EACH.getId(), true);
                    }

                    // Replaces the ship item's stored tracking with the submitted set and the
                    // quantity worked out above.
                    deleteSaveAssocTracking(tracking, shipItem, qty);
                }
            }
        }

        // A flat list of every submitted item across all cartons, used to detect which stored
        // items were removed.
        List<ShippingItem> allShipItemList = shipment.getShipItemList();
        // Original items missing from the submitted shipment are deleted along with their
        // tracking. New items have no stored id and are skipped in the comparison.
        for (ShipItemFpo shipItemFpo : orgShipItemList) {
            boolean shipItemFound = false;
            for (ShippingItem shipItem : allShipItemList) {
                if (shipItem.isNew()) {
                    continue;
                }
                if (shipItemFpo.getId() == shipItem.getID()) {
                    shipItemFound = true;
                    break;
                }
            }

            if (!shipItemFound && canSave) {
                TrackingUtil.deleteAssocTrackingInfo(RecordTypeConst.SHIP_ITEM, shipItemFpo.getId(), getEveModule());
                getShipItemRepository().delete(shipItemFpo);
            }
        }

        // Cartons are removed after items, so deleted items no longer reference them.
        for (ShipCartonFpo shipCartonFpo : orgShipCartonList) {
            boolean cartonFound = false;

            for (Carton carton : shipment.getCartons()) {
                if (carton.isNew()) {
                    continue;
                }

                if (shipCartonFpo.getId() == carton.getID()) {
                    cartonFound = true;
                    break;
                }
            }

            if (!cartonFound && canSave) {
                removeShipUpsCartonDetails(shipCartonFpo.getId());
                getShipCartonRepository().delete(shipCartonFpo);
            }
        }

        if (needsShip) {
            // When the client sends no ship date, the current time is used.
            Date dateShipped = shipment.getDateShipped();
            if (dateShipped == null) {
                dateShipped = new Date();
            }
            // Status is reset to Packed because the shipping routine only ships Packed shipments;
            // the Shipped status set above would otherwise be reported as "Not Packed".
            shipFpo.setStatusId(ShipStatusConst.PACKED.getId());
            // Service items are fulfilled on ship only when the property value is 3.
            boolean fulfillServiceItems = SystemPropertyConst.SHIP_FULFILL_SERVICE_ITEM.getInt() == 3;

            try {
                // The shipment is shipped as a one-element list with pack false and
                // overrideHoldStatus false, so customer and vendor holds still apply.
                List<ShipFpo> shipList = Collections.singletonList(shipFpo);
                // throwExceptions is true so a hold or wrong status aborts the save rather than
                // being returned silently in the result map.
                shipShipment(shipList, dateShipped, true, fulfillServiceItems, false, true);
            } catch (Exception e) {
                // Any failure from shipping is rethrown as an FBException carrying the original
                // message and cause.
                throw new FBException(e.getMessage(), e);
            }
        }

        // Returns the stored id, which for a new shipment is the one assigned when it was saved.
        return shipFpo.getId();
    }

    /**
     * Returns the UPS detail row to store for a carton, preferring the one already in the
     * database.
     */
    public ShipUpsCartonDetailsFpo getShipUpsCartonDetails(Carton carton) {
        ShipUpsCartonDetailsFpo cartonDetails;

        // A negative id means the client holds no stored UPS detail row. The stored one is looked
        // up by carton, and the client copy is used only when none exists.
        if (carton.getShipUPSCartonDetails().getId() < 0) {
            cartonDetails = getShipUPSCartonDetailsRepository().findByCartonId(carton.getID());
            if (cartonDetails == null) {
                cartonDetails = carton.getShipUPSCartonDetails();
            }
        } else {
            cartonDetails = carton.getShipUPSCartonDetails();
        }

        return cartonDetails;
    }

    /**
     * Tracking is replaced, not merged: old tracking rows are deleted before the new set is saved.
     */
    private void deleteSaveAssocTracking(Tracking pickItemTracking, ShipItemFpo shipItem, Quantity qtyTracking) {
        // The old rows are deleted first so that repeated saves do not pile up duplicate tracking
        // for the same ship item.
        TrackingUtil.deleteAssocTrackingInfo(RecordTypeConst.SHIP_ITEM, shipItem.getId(), getEveModule());
        TrackingUtil.saveAssocTracking(pickItemTracking, qtyTracking, RecordTypeConst.SHIP_ITEM, shipItem.getId(), getEveModule());
    }

    /**
     * Ships every Entered and then every Packed shipment of one order and returns the combined
     * results by shipment id. With pack false the Entered ones come back as "Not Packed". The
     * order status is refreshed once at the end.
     */
    @FbTransactional
    public HashMap<Integer, String> shipShipment(int orderId, int orderTypeId, Date date, boolean pack, boolean fulfillServiceItems) throws Exception {
        List<ShipFpo> enteredShipList = getShipRepository().findByOrderIdAndTypeAndStatus(orderId, orderTypeId, ShipStatusConst.ENTERED);
        HashMap<Integer, String> shippedMap = shipShipment(enteredShipList, date, pack, fulfillServiceItems, false, false);

        // This query runs after the first batch, so shipments that just moved from Entered to
        // Shipped are not picked up again as Packed.
        List<ShipFpo> packedShipList = getShipRepository().findByOrderIdAndTypeAndStatus(orderId, orderTypeId, ShipStatusConst.PACKED);
        shippedMap.putAll(shipShipment(packedShipList, date, pack, fulfillServiceItems, false, false));

        // Refreshes the order status by id once after both batches.
        updateOrderStatus(orderId, orderTypeId);

        return shippedMap;
    }

    /**
     * Convenience overload with throwExceptions false: holds and wrong statuses are reported in
     * the result map instead of thrown.
     */
    @FbTransactional
    public HashMap<Integer, String> shipShipment(List<ShipFpo> shipFpoList, Date date, boolean pack, boolean fulfillServiceItems, boolean overrideHoldStatus) throws Exception {
        return shipShipment(shipFpoList, date, pack, fulfillServiceItems, overrideHoldStatus, false);
    }

    /**
     * Wraps a single shipment in a list and ships it with throwExceptions false.
     */
    @FbTransactional
    public HashMap<Integer, String> shipShipment(ShipFpo shipFpo, Date date, boolean pack, boolean fulfillServiceItems, boolean overrideHoldStatus) throws Exception {
        List<ShipFpo> shipFpos = new ArrayList<>();
        shipFpos.add(shipFpo);

        return shipShipment(shipFpos, date, pack, fulfillServiceItems, overrideHoldStatus, false);
    }

    /**
     * Ships each Packed shipment in the list and returns a map from shipment id to "Success" or
     * the reason it was skipped. Stock moves, order lines change, invoices are recalculated and
     * accounting is notified for each shipment in turn.
     */
    @FbTransactional
    public HashMap<Integer, String> shipShipment(List<ShipFpo> shipFpoList, Date date, boolean pack,
                                                 boolean fulfillServiceItems, boolean overrideHoldStatus, boolean throwExceptions) throws Exception {
        // if the date shipped is today, we want to make it the current time
        if (DateUtil.isEqual(date, Util.getTodayNoTime())) {
            // Only a date equal to today at midnight is replaced with the current time; a
            // backdated or future date is kept as given.
            date = new Date();
        }

        HashMap<Integer, String> shippedMap = new HashMap<>();

        for (ShipFpo shipFpo : shipFpoList) {

            // UPS validation failures are only logged here, so an invalid carton does not block
            // shipping. validateForUps may also raise weights of 0 or less to 1.
            try {
                // Validates a shipment freshly built from stored records, not the list entry
                // itself.
                validateForUps(getShipment(shipFpo));
            } catch (FbiException e) {
                FBLogger.error(e.getMessage(), e);
            }

            // With pack set, an Entered shipment is raised to Packed so that it can ship in the
            // same call.
            if (pack && shipFpo.getStatusId() == ShipStatusConst.ENTERED.getId()) {
                shipFpo.setStatusId(ShipStatusConst.PACKED.getId());
            }

            // Only Packed shipments ship. Anything else is reported as "Not Packed" and skipped,
            // or thrown when throwExceptions is set.
            if (shipFpo.getStatusId() != ShipStatusConst.PACKED.getId()) {
                shippedMap.put(shipFpo.getId(), "Not Packed");

                if (throwExceptions) {
                    // The same message is used for every status other than Packed, including
                    // Entered when pack is false.
                    throw new FbiException(FbiMessage.SHIPMENT_ALREADY_SHIPPED, UtilFbiMessage.formatMessage(FbiMessage.SHIPMENT_ALREADY_SHIPPED, shipFpo.getNum()));
                }

                continue;
            }

            /* Load the order and check for ship holds */
            SalesOrderFpo soFpo = null;
            PurchaseOrderFpo poFpo = null;
            XoFpo xoFpo = null;

            OrderTypeConst orderType = OrderTypeConst.getConstant(shipFpo.getOrderTypeId());
            switch (orderType) {
                case SO:
                    // The sales order is kept for the item loop and for the order-level updates
                    // after it.
                    soFpo = getSoRepository().findById(shipFpo.getSoId());
                    if (!overrideHoldStatus) {
                        // The customer is loaded through the sales order only when holds are not
                        // overridden.
                        CustomerFpo customerFpo = getCustomerRepository().findById(soFpo.getCustomerId());
                        // Customer status ids 40 and 50 are treated as a ship hold unless
                        // overrideHoldStatus is set.
                        if (customerFpo.getStatusId() == 40 || customerFpo.getStatusId() == 50) {
                            shippedMap.put(shipFpo.getId(), "Customer Ship Hold");
                            if (throwExceptions) {
                                throw new FbiException(FbiMessage.SHIPMENT_CUSTOMER_HOLD, UtilFbiMessage.formatMessage(FbiMessage.SHIPMENT_CUSTOMER_HOLD, shipFpo.getNum()));
                            }
                            continue;
                        }
                    }
                    break;
                case PO:
                    poFpo = getPoRepository().findById(shipFpo.getPoId());
                    // The vendor is loaded through the purchase order; the check below applies
                    // even when overrideHoldStatus is set.
                    VendorFpo vendorFpo = getVendorRepository().findById(poFpo.getVendorId());
                    // Vendor status ids of 40 or above block shipping, and this check has no
                    // override flag.
                    if (vendorFpo.getStatusId() >= 40) {
                        shippedMap.put(shipFpo.getId(), "Vendor Ship Hold");
                        if (throwExceptions) {
                            throw new FbiException(FbiMessage.SHIPMENT_VENDOR_HOLD, UtilFbiMessage.formatMessage(FbiMessage.SHIPMENT_VENDOR_HOLD, shipFpo.getNum()));
                        }
                        continue;
                    }
                    break;
                case TO:
                    xoFpo = getXoRepository().findById(shipFpo.getXoId());
                    // A missing transfer order is skipped without an entry in the result map.
                    if (xoFpo == null) {
                        if (throwExceptions) {
                            throw new FbiException(FbiMessage.TO_NOT_FOUND);
                        }
                        continue;
                    }
                    break;
                default:
                    // An unknown order type always throws, even when throwExceptions is false.
                    shippedMap.put(shipFpo.getId(), "Unknown Order Type");
                    throw new FbiException(FbiMessage.SHIPMENT_INVALID, "Unknown Order Type.");
            }

            // The header is marked Shipped by the current user and saved before its items are
            // processed, so later queries and events in this loop see it as shipped.
            shipFpo.setShippedBy(getUserID());
            shipFpo.setStatusId(ShipStatusConst.SHIPPED.getId());
            shipFpo.setDateShipped(date);

            // Assigns a bill of lading number only when the shipment does not have one yet.
            addBillOfLading(shipFpo);
            shipFpo = saveAndFireEvent(shipFpo);

            int orderId = 0;
            switch (orderType) {
                case SO:
                    orderId = shipFpo.getSoId();
                    break;
                case PO:
                    orderId = shipFpo.getPoId();
                    break;
                case TO:
                    orderId = shipFpo.getXoId();
                    break;
            }

            // Records a "Shipment Shipped" history entry against the order, referencing this
            // shipment.
            logicOrderHistory.createOrderHistory(shipFpo.getOrderTypeId(), orderId, "Shipment Shipped", RecordTypeConst.SHIP.getId(), shipFpo.getId());

            // Each item of the shipment is handled in turn: stock moves first, then the order line
            // is updated.
            List<ShipItemFpo> shipItemList = getShipItemRepository().findAllByShipId(shipFpo.getId());
            for (ShipItemFpo shipItem : shipItemList) {
                // Loaded in the untagged sales branch and reused by the order-line update below,
                // so the line is read once per item.
                SalesOrderItemFpo salesOrderItemFpo = null;
                // The cost added to the sales line further down; it stays zero unless stock is
                // removed for the item.
                Money totalCost = Money.ZERO;
                // A positive tag id means inventory is committed for this item. Non-inventory
                // items take the else branch and move no stock.
                if (shipItem.getTagId() > 0) {
                    Quantity qtyInPartUom = shipItem.getQtyShipped();
                    Tag tag = objectManager.getTag(shipItem.getTagId(), false);
                    if (tag == null) {
                        throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, shipItem.getTagId()));
                    }
                    // Reads the part from the cache by the tag's part id, to get the part's
                    // stocking UOM.
                    PartSearchImpl partSearch = CacheListType.PART.getFbData(tag.getPartID());

                    // Inventory moves in part UOM. A ship item in another UOM is converted, and a
                    // missing conversion aborts the shipment.
                    if (shipItem.getUomId() != partSearch.getUOMId()) {
                        qtyInPartUom = UOMUtil.convertQty(qtyInPartUom, shipItem.getUomId(), partSearch.getUOMId(), true);
                        if (qtyInPartUom == null) {
                            throw new FbiException(FbiMessage.UOM_CANNOT_CONVERT, "No UOM conversion between part and ship item.");
                        }
                    }

                    // The ship item's serials are passed with the stock, so those exact serials
                    // leave inventory.
                    Tracking tracking = objectManager.getTracking(RecordTypeConst.SHIP_ITEM, shipItem.getId());

                    String num;

                    switch (orderType) {
                        case SO:
                            // The reference text is the order type name, " #", and the order
                            // number; it is written to the inventory records.
                            num = OrderTypeConst.SO.getName() + " #" + soFpo.getNum();
                            // LogicInventory.ship removes the stock and returns its cost, which is
                            // stored on the ship item and later added to the sales line.
                            totalCost = logicInventory.ship(tag, qtyInPartUom, tracking.getSerialList(), num, RecordTypeConst.SHIP_ITEM, shipItem.getId(), date);
                            shipItem.setTotalCost(totalCost);
                            // Once inventory leaves the tag, the item's tag id is cleared so later
                            // voids and views know the stock has been consumed.
                            shipItem.setTagId(0L);
                            break;
                        case PO:
                            num = OrderTypeConst.PO.getName() + " #" + poFpo.getNum();
                            PurchaseOrderItemFpo poItem = getPoItemRepository().findById(shipItem.getPoItemId());
                            // Outsourced PO items are not consumed. They move to the location
                            // group's Transit location and are relinked to a receipt for their
                            // return.
                            if (poItem.getTypeId() == POItemTypeConst.OUT_SOURCED.getId()) {
                                LocationFpo transitLocation = getTransitLocation(poFpo.getLocationGroupId());
                                TagFpo newTag = getTagRepository().findLocationTag(transitLocation.getId());
                                // Moves the committed quantity from the item's tag onto the
                                // transit location's tag and returns the tag id that now holds it.
                                // The ship item is pointed at that tag so the stock can be found
                                // again on return.
                                long tagId = logicInventory.yieldCommittedToNewTag(shipItem.getTagId(), newTag.getLongId(), qtyInPartUom, num,
                                        RecordTypeConst.SHIP_ITEM, shipItem.getId(), tracking, true, true, shipFpo.getDateShipped());
                                shipItem.setTagId(tagId);
                                // Moves the open receipt quantity onto a new receipt line tied to
                                // this ship item.
                                updateReceipt(shipFpo.getOrderTypeId(), shipItem.getPoItemId(), shipItem, shipFpo.getCarrierId(), shipFpo.getCarrierServiceId());
                                break;
                            }
                            totalCost = logicInventory.ship(tag, qtyInPartUom, tracking.getSerialList(), num, RecordTypeConst.SHIP_ITEM, shipItem.getId(), date);
                            shipItem.setTagId(0L);
                            shipItem.setTotalCost(totalCost);
                            break;
                        case TO:
                            // Transfer orders do not consume stock; it moves into a transit
                            // location until the receiving side takes it in.
                            num = OrderTypeConst.TO.getName() + " #" + xoFpo.getNum();
                            XoItemFpo xoItemFpo = getXoItemRepository().findById(shipItem.getXoItemId());

                            // The transit rule is read from the system property for every item, so
                            // a change takes effect on the next item processed.
                            int transitLocationGroupId = SystemPropertyConst.TO_TRANSIT_LG.getInteger();
                            int motherLocationGroupId;
                            // Transfer order property value 2 puts sends in the ship-to group's
                            // transit location; otherwise sends go through the source group only
                            // when the source owns the order. Other item types use the opposite
                            // group.
                            switch (transitLocationGroupId) {
                                case 2:
                                    if (xoItemFpo.getTypeId() == TOItemTypeConst.DATA_SEND.getId()) {
                                        motherLocationGroupId = xoFpo.getShipToLGId();
                                    } else {
                                        motherLocationGroupId = xoFpo.getFromLGId();
                                    }
                                    break;
                                default:
                                    if (xoItemFpo.getTypeId() == TOItemTypeConst.DATA_SEND.getId() && xoFpo.isOwnerIsFrom()) {
                                        motherLocationGroupId = xoFpo.getFromLGId();
                                    } else {
                                        motherLocationGroupId = xoFpo.getShipToLGId();
                                    }
                                    break;
                            }

                            // Finds the group's Transit location, creating it when missing.
                            LocationFpo transitLocation = getTransitLocation(motherLocationGroupId);
                            TagFpo newTag = getTagRepository().findLocationTag(transitLocation.getId());
                            long tagId = logicInventory.yieldCommittedToNewTag(shipItem.getTagId(), newTag.getLongId(), qtyInPartUom, num,
                                    RecordTypeConst.SHIP_ITEM, shipItem.getId(), tracking, false, true, shipFpo.getDateShipped());
                            // The item now points at the transit tag, which later receipts and
                            // voids use.
                            shipItem.setTagId(tagId);
                            // Ties the shipped transfer quantity to a receipt line at the
                            // destination.
                            updateReceipt(shipFpo.getOrderTypeId(), shipItem.getXoItemId(), shipItem, shipFpo.getCarrierId(), shipFpo.getCarrierServiceId());
                            break;
                        default:
                            shippedMap.put(shipFpo.getId(), "Unknown Order Type");
                            throw new FbiException(FbiMessage.SHIPMENT_INVALID, "Unknown Order Type.");
                    }

                } else {
                    if (shipFpo.getOrderTypeId() == OrderTypeConst.SO.getId()) {
                        salesOrderItemFpo = getSoItemRepository().findById(shipItem.getSoItemId());
                        // For SO items without a tag, the cost is pro-rated from the line. For
                        // example, a total of 50.00 over 10 ordered gives 5.00 each, so shipping 3
                        // records 15.00. totalCost is then zeroed so the line's cost is not
                        // increased twice.
                        Money unitCost = salesOrderItemFpo.getTotalCost().divide(salesOrderItemFpo.getQtyOrdered());
                        totalCost = unitCost.multiply(shipItem.getQtyShipped());
                        shipItem.setTotalCost(totalCost);
                        totalCost = Money.ZERO;
                    } else {
                        // Untagged purchase and transfer items move no stock, but outsourced PO
                        // items and transfer items still have their receipt lines moved.
                        int orderItemId = 0;
                        switch (orderType) {
                            case SO:
                                orderItemId = shipItem.getSoItemId();
                                break;
                            case PO:
                                orderItemId = shipItem.getPoItemId();
                                break;
                            default:
                                orderItemId = shipItem.getXoItemId();
                                break;
                        }
                        updateReceipt(shipFpo.getOrderTypeId(), orderItemId, shipItem, shipFpo.getCarrierId(), shipFpo.getCarrierServiceId());
                    }
                }

                // The item is saved after its tag, cost or receipt changes and before the line
                // update, so a sum of shipped quantities includes it.
                shipItem = getShipItemRepository().save(shipItem);

                // Updates the order line this item belongs to, one order type at a time.
                switch (orderType) {
                    case SO:
                        // Loaded here only when the untagged branch did not load it already.
                        if (salesOrderItemFpo == null) {
                            salesOrderItemFpo = getSoItemRepository().findById(shipItem.getSoItemId());
                        }

                        // Refuses to fulfil a line that is already complete, voided, never started
                        // or closed short, because doing so would overcount fulfilled quantity.
                        if (salesOrderItemFpo.getStatusId() == SOItemStatusConst.FULFILLED.getId()
                                || salesOrderItemFpo.getQtyFulfilled() == salesOrderItemFpo.getQtyToFulfill()
                                || salesOrderItemFpo.getStatusId() == SOItemStatusConst.VOID.getId()
                                || salesOrderItemFpo.getStatusId() == SOItemStatusConst.ENTERED.getId()
                                || salesOrderItemFpo.getStatusId() == SOItemStatusConst.CLOSED_SHORT.getId()) {
                            throw new FbiException(FbiMessage.GENERAL, "Product: " + salesOrderItemFpo.getProductNum() + "\n" + "Line Item: " + salesOrderItemFpo.getSoLineItem() + "\n" + "Error: Item status is " + SOItemStatusConst.getConstant(salesOrderItemFpo.getStatusId()) + "\n\nPlease contact Acme Support.");
                        }

                        Quantity qtyShippedSo = shipItem.getQtyShipped();

                        // Adds the cost of stock removed. For an untagged item this is zero, since
                        // its cost was pro-rated from the line itself.
                        salesOrderItemFpo.setTotalCost(salesOrderItemFpo.getTotalCost().add(totalCost));
                        salesOrderItemFpo.setQtyFulfilled(salesOrderItemFpo.getQtyFulfilled().add(qtyShippedSo));
                        // Shipped quantity moves from picked to fulfilled on the line.
                        salesOrderItemFpo.setQtyPicked(salesOrderItemFpo.getQtyPicked().subtract(qtyShippedSo));
                        salesOrderItemFpo.setDateLastFulfillment(date);

                        // The customer part record is updated only when the line carries a
                        // customer part number.
                        if (!Util.isEmpty(salesOrderItemFpo.getCustomerPartNum())) {
                            logicCustomerPart.updateCustomerPart(date, soFpo.getCustomerId(), salesOrderItemFpo, salesOrderItemFpo.getUnitPrice());
                        }

                        // For example, 10 to fulfil with 6 already fulfilled and 4 shipped now
                        // gives 10, so the line becomes Fulfilled.
                        if (salesOrderItemFpo.getQtyToFulfill().lessThanOrEqualTo(salesOrderItemFpo.getQtyFulfilled())) {
                            salesOrderItemFpo.setStatusId(SOItemStatusConst.FULFILLED.getId());
                        }

                        salesOrderItemFpo = getSoItemRepository().save(salesOrderItemFpo);

                        // Raises the fulfilled event with the shipped quantity, the added cost,
                        // the ship item id, the date and the shipment id.
                        logicSalesOrder.fireSoItemFulfilled(shipItem.getSoItemId(), shipItem.getQtyShipped(),
                                totalCost, shipItem.getId(), null, date, null, shipItem.getShipId(), 0);
                        break;
                    case PO:
                        // The purchase line is reloaded for each item and refused under the same
                        // status rules as sales lines.
                        PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(shipItem.getPoItemId());

                        if (poItemFpo.getStatusId() == POItemStatusConst.FULFILLED.getId()
                                || poItemFpo.getQtyFulfilled() == poItemFpo.getQtyToFulfill()
                                || poItemFpo.getStatusId() == POItemStatusConst.VOID.getId()
                                || poItemFpo.getStatusId() == POItemStatusConst.ENTERED.getId()
                                || poItemFpo.getStatusId() == POItemStatusConst.CLOSED_SHORT.getId()) {
                            throw new FbiException(FbiMessage.GENERAL, "Part: " + poItemFpo.getPartNum() + "\n" + "Line Item " + poItemFpo.getPoLineItem() + "\n" + "Error: Item status is " + POItemStatusConst.getConstant(poItemFpo.getStatusId()) + "\n\nPlease contact Acme Support.");
                        }

                        Quantity qtyShippedPo = shipItem.getQtyShipped();
                        // For example, an outsourced line with 5 to fulfil, 0 fulfilled and 5
                        // shipped becomes Shipped.
                        if (poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId()) {

                            // Outsourced PO lines only become Shipped; their fulfilled quantity
                            // changes later when the goods are received back.
                            if (poItemFpo.getQtyToFulfill().lessThanOrEqualTo(poItemFpo.getQtyFulfilled().add(qtyShippedPo))) {
                                poItemFpo.setStatusId(POItemStatusConst.SHIPPED.getId());
                            }
                        } else {

                            // Regular PO lines move the shipped quantity from picked to fulfilled
                            // and record the fulfilment date.
                            poItemFpo.setQtyFulfilled(poItemFpo.getQtyFulfilled().add(qtyShippedPo));
                            poItemFpo.setQtyPicked(poItemFpo.getQtyPicked().subtract(qtyShippedPo));
                            poItemFpo.setDateLastFulfillment(date);

                            if (poItemFpo.getQtyToFulfill().lessThanOrEqualTo(poItemFpo.getQtyFulfilled())) {
                                poItemFpo.setStatusId(POItemStatusConst.FULFILLED.getId());
                            }

                            // The fulfilled event is raised only for non-outsourced lines, whose
                            // fulfilled quantity actually changed.
                            logicPurchaseOrder.firePoItemFulfilled(shipItem.getPoItemId(), qtyShippedPo, shipItem.getId(), null);
                        }

                        poItemFpo = getPoItemRepository().save(poItemFpo);
                        break;
                    case TO:
                        // The transfer line is refused under the same status rules; its fulfilled
                        // quantity is not changed by shipping.
                        XoItemFpo xoItemFpo = getXoItemRepository().findById(shipItem.getXoItemId());

                        if (xoItemFpo.getStatusId() == TOItemStatusConst.FULFILLED.getId()
                                || xoItemFpo.getQtyFulfilled() == xoItemFpo.getQtyToFulfill()
                                || xoItemFpo.getStatusId() == TOItemStatusConst.VOID.getId()
                                || xoItemFpo.getStatusId() == TOItemStatusConst.ENTERED.getId()
                                || xoItemFpo.getStatusId() == TOItemStatusConst.CLOSED_SHORT.getId()) {
                            throw new FbiException(FbiMessage.GENERAL, "Part: " + xoItemFpo.getPartNum() + "\n" + "Line Item " + xoItemFpo.getLineItem() + "\n" + "Error: Item status is " + TOItemStatusConst.getConstant(xoItemFpo.getStatusId()) + "\n\nPlease contact Acme Support.");
                        }

                        // A TO line with earlier fulfilment stays Partial. Otherwise it becomes
                        // Shipped once this shipment covers the remaining quantity, or once the
                        // sum of all shipped items equals the quantity to fulfil.
                        if (xoItemFpo.getQtyFulfilled().greaterThan(Quantity.ZERO)) {
                            xoItemFpo.setStatusId(TOItemStatusConst.PARTIAL.getId());
                        } else if (xoItemFpo.getQtyToFulfill().lessThanOrEqualTo(xoItemFpo.getQtyFulfilled().add(shipItem.getQtyShipped()))) {
                            xoItemFpo.setStatusId(TOItemStatusConst.SHIPPED.getId());
                        } else {
                            // The sum covers every ship item on this line, including the one saved
                            // just above.
                            Quantity shippedQty = getShipItemRepository().getSumQtyShippedByXoItem(xoItemFpo.getId());
                            if (shippedQty.equals(xoItemFpo.getQtyToFulfill())) {
                                xoItemFpo.setStatusId(TOItemStatusConst.SHIPPED.getId());
                            } else {
                                xoItemFpo.setStatusId(TOItemStatusConst.PARTIAL.getId());
                            }
                        }

                        xoItemFpo = getXoItemRepository().save(xoItemFpo);
                        break;
                    default:
                        shippedMap.put(shipFpo.getId(), "Unknown Order Type");
                        throw new FbiException(FbiMessage.SHIPMENT_INVALID, "Unknown Order Type.");
                }
            }

            // Order-level updates run once per shipment, after all of its items.
            switch (orderType) {
                case SO:
                    // Depending on the system properties, either the freight cost or the tracking
                    // is added to the sales order as a line.
                    if (SystemPropertyConst.SO_SHIPPING_COST.getBoolean()) {
                        soFpo = logicSalesOrder.addShippingCost(shipFpo.getId(), soFpo.getId(), date);

                        // In multi-currency mode the order's currency tax is reread from the
                        // rebuilt order details after the shipping line is added.
                        if (UtilCurrency.isMultiCurrency() && soFpo.getCurrencyId() > 0) {
                            SO so = logicSalesOrder.getSoDetails(soFpo.getId());
                            Money mcTotalTax = so.getCurrencyTotalTax();
                            soFpo.setMcTotalTax(mcTotalTax);
                        }
                    } else if (SystemPropertyConst.SO_TRACKING_SHIPPING.getBoolean()) {
                        //add shipping/tracking cost to SO
                        logicSalesOrder.addShippingTracking(shipFpo.getId(), soFpo.getId(), date);
                    }

                    // Order status and invoice are refreshed here, and again further down after
                    // service and shipping items are fulfilled, so the invoice includes those
                    // lines.
                    soFpo = logicSalesOrder.updateStatus(soFpo, shipFpo.getId(), 0);

                    // Recalculates and saves the invoice held in the unposted sales posting for
                    // this shipment.
                    PostSoFpo postSoFpo = getPostSoRepository().findUnPostedByShipId(shipFpo.getId());

                    logicAccounting.calculateInvoice(postSoFpo);
                    getPostSoRepository().save(postSoFpo);

                    break;
                case PO:
                    // Recalculates purchase order status from the loaded order.
                    logicPurchaseOrder.updateStatus(poFpo);
                    break;
                case TO:
                    // Recalculates transfer order status from the loaded order.
                    logicTransferOrder.updateStatus(xoFpo);
                    break;
                default:
                    shippedMap.put(shipFpo.getId(), "Unknown Order Type");
                    throw new FbiException(FbiMessage.SHIPMENT_INVALID, "Unknown Order Type.");
            }

            if (fulfillServiceItems) {
                // Marks the order's service items fulfilled or, for transfers, shipped; only done
                // when the caller asked for it.
                fulfillServiceItems(shipFpo.getOrderTypeId(), shipFpo.getId(), date);
            }

            // Shipping items are fulfilled unless the system property turns this off.
            if (!SystemPropertyConst.SHIP_DONT_FULFILL_SHIPPING_ITEM.getBoolean()) {
                /* Fulfill shipping items on this order */
                fulfillShippingItems(shipFpo.getOrderTypeId(), shipFpo.getId(), date);
            }

            if (OrderTypeConst.SO.getId() == shipFpo.getOrderTypeId()) {
                // Recalculates sales status again, now that service and shipping lines may have
                // been fulfilled.
                logicSalesOrder.updateStatus(soFpo, shipFpo.getId(), 0);

                PostSoFpo postSoFpo = getPostSoRepository().findUnPostedByShipId(shipFpo.getId());

                logicAccounting.calculateInvoice(postSoFpo);
                getPostSoRepository().save(postSoFpo);
            }

            // If accounting rejects the shipment, it is reloaded and voided so that stock and
            // order changes are undone before the error is raised.
            try {
                // Accounting is told last, after all stock and order changes for this shipment are
                // in place.
                logicAccounting.onOrderShippedEvent(shipFpo.getId());
            } catch (FBException e) {
                // Reloads the shipment from the repository before voiding it.
                shipFpo = getShipRepository().findById(shipFpo.getId());
                voidShipment(shipFpo);

                throw new FbiException(FbiMessage.SHIPMENT_INVALID, e.getMessage());
            }
            // "Success" is recorded only after accounting accepted the shipment.
            shippedMap.put(shipFpo.getId(), "Success");
        }

        return shippedMap;
    }

    /**
     * For each id: assigns a ship number if missing, checks UPS limits, and raises the status to
     * Packed. An id that cannot be found stops the loop with an error.
     */
    @FbTransactional
    public void saveShipments(List<Integer> shipIdList) throws FBException {
        for (Integer shipId : shipIdList) {
            ShipFpo shipFpo = getShipRepository().findById(shipId);

            if (shipFpo == null) {
                throw new FBException("Shipment not found.  Try reloading the shipment.");
            }

            // The order id is used only when a ship number must be generated; other order types
            // leave it 0.
            int orderId = 0;
            switch (OrderTypeConst.getConstant(shipFpo.getOrderTypeId())) {
                case SO:
                    orderId = shipFpo.getSoId();
                    break;
                case PO:
                    orderId = shipFpo.getPoId();
                    break;
                case TO:
                    orderId = shipFpo.getXoId();
                    break;
            }

            /* if there is a shipNumber then we can ignore this step */
            if (shipFpo.getNum().isEmpty()) {
                // Excludes the shipment's own id, so an existing number is not seen as a
                // duplicate.
                String shipNum = getNewShipNumber(shipFpo.getId(), orderId, shipFpo.getOrderTypeId());
                shipFpo.setNum(shipNum);
            }

            try {
                // UPS validation here only logs FbiException failures, and it may raise carton
                // weights of 0 or less to 1 in the database.
                validateForUps(getShipDetails(shipFpo.getId()));
            } catch (FbiException e) {
                FBLogger.error(e.getMessage(), e);
            }

            // Shipments below Packed are raised to Packed; Packed or Shipped ones are left alone.
            if (shipFpo.getStatusId() < ShipStatusConst.PACKED.getId()) {
                shipFpo.setStatusId(ShipStatusConst.PACKED.getId());
                // A bill of lading is assigned if missing before the Packed record is saved.
                addBillOfLading(shipFpo);
                saveAndFireEvent(shipFpo);
            }
        }
    }

    /**
     * Removes one pick item's quantity from the Entered shipments that hold it, shrinking or
     * deleting ship items and lowering carton weights. Packed and Shipped shipments are left
     * untouched.
     */
    @FbTransactional
    public void voidShipment(PickItemFpo pickItem) throws FbiException {
        Map<Integer, ShipFpo> shipments = new HashMap<>();
        Map<Integer, ShipCartonFpo> shipCartons = new HashMap<>();
        List<ShipItemFpo> shipItems = new ArrayList<>();

        // Ship items are found through the pick's own order line for its order type.
        OrderTypeConst orderType = OrderTypeConst.getConstant(pickItem.getOrderTypeId());
        switch (orderType) {
            case SO:
                shipItems.addAll(getShipItemRepository().findAllBySoItemId(pickItem.getSoItemId()));
                break;
            case PO:
                shipItems.addAll(getShipItemRepository().findAllByPoItemId(pickItem.getPoItemId()));
                break;
            case TO:
                shipItems.addAll(getShipItemRepository().findAllByXoItemId(pickItem.getXoItemId()));
                break;
        }

        // Nothing to undo when the pick never produced ship items.
        if (shipItems.isEmpty()) {
            return;
        }

        // The part gives the stocking UOM and whether the pick is serialized or otherwise tracked.
        Part part = objectManager.getPart(pickItem.getPartId());
        int weightUomId = 0;
        Quantity weight = Quantity.ZERO;

        // The unit weight comes from the product for sales orders and from the part for purchase
        // and transfer orders.
        switch (orderType) {
            case SO:
                SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(pickItem.getSoItemId());
                ProductFpo productFpo = getProductRepository().findById(salesOrderItemFpo.getProductId());
                weightUomId = productFpo.getWeightUomId();
                weight = productFpo.getWeight();
                break;
            case PO:
            case TO:
                weight = part.getWeight();
                weightUomId = part.getWeightUOMID();
                break;
            default:
                FBLogger.error("Unknown Order Type");
                break;
        }

        // The pick quantity is converted to part UOM; for example, 2 of a 12-each case becomes 24.
        Quantity pickItemQtyPartUom = UOMUtil.convertQty(pickItem.getQty(), pickItem.getUomId(), part.getUomID(), true);
        for (ShipItemFpo shipItem : shipItems) {
            // Ship items are consumed in order until the whole pick quantity has been removed.
            if (pickItemQtyPartUom.lessThanOrEqualTo(Quantity.ZERO)) {
                break;
            }

            ShipFpo shipFpo;
            // Shipments are cached by id so each one is loaded once, even when several items share
            // it.
            if (shipments.containsKey(shipItem.getShipId())) {
                shipFpo = shipments.get(shipItem.getShipId());
            } else {
                shipFpo = getShipRepository().findById(shipItem.getShipId());
                shipments.put(shipFpo.getId(), shipFpo);
            }

            // Only Entered shipments are altered; Packed and Shipped ones stay as they are.
            if (shipFpo.getStatusId() != ShipStatusConst.ENTERED.getId()) {
                continue;
            }

            // Each ship item's quantity is compared in the same part UOM as the pick quantity.
            Quantity qtyShipItemInPartUom = UOMUtil.convertQty(shipItem.getQtyShipped(), shipItem.getUomId(), part.getUomID(), true);
            // Starts as the pick quantity still to remove and is narrowed below by tracking or the
            // item's own quantity.
            Quantity qtyMaxVoidableInPartUom = pickItemQtyPartUom;

            Tracking shipTracking = objectManager.getTracking(RecordTypeConst.SHIP_ITEM, shipItem.getId());
            Tracking pickTracking = objectManager.getTracking(RecordTypeConst.PICK_ITEM, pickItem.getId());

            // For serialized parts the voidable amount is the count of serials common to pick and
            // ship. Other tracked parts need compatible tracking, and untracked parts are capped
            // at the item's quantity.
            if (part.isSerialized()) {
                Tracking trackingToRemove = TrackingUtil.getCommonSerialNumbers(pickTracking, shipTracking);
                if (trackingToRemove.getSerialList().isEmpty()) {
                    continue;
                }

                // For serialized parts this count replaces the pick quantity as the amount to
                // void.
                qtyMaxVoidableInPartUom = new Quantity(trackingToRemove.getSerialList().size());
            } else if (part.getPartTrackingSize() > 0) {
                if (!pickTracking.isCompatible(shipTracking)) {
                    continue;
                }
            } else {
                if (qtyMaxVoidableInPartUom.greaterThan(qtyShipItemInPartUom)) {
                    qtyMaxVoidableInPartUom = qtyShipItemInPartUom;
                }
            }

            ShipCartonFpo shipCartonFpo;
            if (shipCartons.containsKey(shipItem.getShipCartonId())) {
                shipCartonFpo = shipCartons.get(shipItem.getShipCartonId());
            } else {
                // Cartons are cached by id so weight changes from several items add up on the same
                // object.
                shipCartonFpo = getShipCartonRepository().findById(shipItem.getShipCartonId());
                shipCartons.put(shipCartonFpo.getId(), shipCartonFpo);
            }

            // The unit weight is converted from its own UOM to the default ship weight UOM; a
            // missing conversion makes it zero, so the carton weight is then left unchanged.
            int defaultWeightUomId = getWeightUomId();
            if (defaultWeightUomId != weightUomId) {
                weight = UOMUtil.convertQty(weight, weightUomId, defaultWeightUomId, true);
                if (weight == null) {
                    weight = Quantity.ZERO;
                }
            }

            // Copies the ship item's tag onto the pick item.
            pickItem.setTagId(shipItem.getTagId());

            // Partial void: the item is reduced in its own UOM and the carton weight is lowered by
            // the removed amount. A full void deletes the item.
            if (qtyMaxVoidableInPartUom.lessThan(qtyShipItemInPartUom)) {
                // For example, a ship item of 10 with 4 voidable keeps 6, converted back into the
                // ship item's UOM.
                Quantity newShipItemQty = qtyShipItemInPartUom.subtract(qtyMaxVoidableInPartUom);
                newShipItemQty = UOMUtil.convertQty(newShipItemQty, part.getUomID(), shipItem.getUomId(), true);

                shipItem.setQtyShipped(newShipItemQty);
                shipItem = getShipItemRepository().save(shipItem);

                // For example, a unit weight of 2.5 with 4 voided lowers the carton by 10.
                shipCartonFpo.setFreightWeight(shipCartonFpo.getFreightWeight().subtract(weight.multiply(qtyMaxVoidableInPartUom)));

                pickItemQtyPartUom = pickItemQtyPartUom.subtract(qtyMaxVoidableInPartUom);

                // Serialized items keep only the serials that were not common with the pick.
                if (part.isSerialized()) {
                    TrackingUtil.deleteAssocTrackingInfo(RecordTypeConst.SHIP_ITEM, shipItem.getId(), getEveModule());
                    Tracking newTracking = TrackingUtil.subtractSerialNumbers(shipTracking, TrackingUtil.getCommonSerialNumbers(pickTracking, shipTracking));
                    TrackingUtil.saveAssocTracking(newTracking, newShipItemQty, RecordTypeConst.SHIP_ITEM, shipItem.getId(), getEveModule());
                }
            } else {
                // A full void lowers the carton by the unit weight times the quantity still to
                // remove, then subtracts the whole item quantity from it; reaching zero or less
                // ends the loop.
                shipCartonFpo.setFreightWeight(shipCartonFpo.getFreightWeight().subtract(weight.multiply(pickItemQtyPartUom)));
                TrackingUtil.deleteAssocTrackingInfo(RecordTypeConst.SHIP_ITEM, shipItem.getId(), getEveModule());
                pickItemQtyPartUom = pickItemQtyPartUom.subtract(qtyShipItemInPartUom);
                getShipItemRepository().delete(shipItem);
            }

            // Carton weight never goes below zero, even when the UOM conversion or rounding
            // overshoots.
            if (shipCartonFpo.getFreightWeight().lessThan(0)) {
                shipCartonFpo.setFreightWeight(Quantity.ZERO);
            }

            // Each carton is saved after every item that touched it.
            shipCartonFpo = getShipCartonRepository().save(shipCartonFpo);
        }
    }

    @FbTransactional
    public Map<String, Object> voidShipment(String shipNum) throws FbiException {
        // The shipment is looked up by its ship number; an unknown number raises an error naming
        // it.
        ShipFpo shipFpo = getShipRepository().findByNum(shipNum);

        if (shipFpo == null) {
            throw new FbiException(FbiMessage.SHIP_GENERAL_ERROR, "Invalid shipment number: " + shipNum);
        }

        return voidShipment(shipFpo);
    }

    @FbTransactional
    public Map<String, Object> voidShipment(ShipFpo shipFpo) throws FbiException {
        // A Packed shipment only returns to Entered; no inventory or accounting is involved.
        if (shipFpo.getStatusId() == ShipStatusConst.PACKED.getId()) {
            return voidPackedShipment(shipFpo);
        }

        // A shipment already created with UPS cannot be voided here.
        if (!Util.isEmpty(shipFpo.getShipmentIdentificationNumber())) {
            throw new FbiException(FbiMessage.SHIP_GENERAL_ERROR, "Unable to void shipment because a UPS shipment has been created.");
        }

        PostSoFpo unPostedPostSo = getPostSoRepository().findUnPostedByShipId(shipFpo.getId());
        // Only shipments whose sales posting is still unposted can be voided.
        if (unPostedPostSo == null) {
            throw new FbiException(FbiMessage.SHIP_GENERAL_ERROR, "Shipment already posted to " + PropertyUtil.getAccountingDisplayName() + ".");
        }

        // Works from the posted sales items of this shipment, one line at a time.
        List<PostSoItemFpo> postSoItemList = getPostSoItemRepository().findAllByShipId(shipFpo.getId());
        int postSoId = -1;
        for (PostSoItemFpo postSoItem : postSoItemList) {
            SalesOrderItemFpo soItemFpo = getSoItemRepository().findById(postSoItem.getSoItemId());
            // The posted quantity is removed from fulfilled and added back to picked, since the
            // goods return to the picked state.
            soItemFpo.setQtyFulfilled(soItemFpo.getQtyFulfilled().subtract(postSoItem.getQty()));

            ProductSearchImpl productSearch = CacheListType.PRODUCT.getFbData(soItemFpo.getProductId());
            PartSearchImpl partSearch = CacheListType.PART.getFbData(productSearch.getPartID());
            // Cost is rolled back only for inventory parts; non-inventory parts carry no stock
            // cost. Negative results are clamped to zero.
            if (partSearch.getTypeID() != PartTypeConst.NON_INVENTORY.getId()) {
                Money totalCost = soItemFpo.getTotalCost().subtract(postSoItem.getPostedTotalCost());
                if (totalCost.isNegative()) {
                    totalCost = Money.ZERO;
                }
                soItemFpo.setTotalCost(totalCost);
            }

            soItemFpo.setQtyPicked(soItemFpo.getQtyPicked().add(postSoItem.getQty()));
            // With nothing left fulfilled the line is Partial while picked is below the quantity
            // to fulfil, else Picked; for example, 10 to fulfil and 10 picked gives Picked.
            if (soItemFpo.getQtyFulfilled().isZero()) {
                if (soItemFpo.getQtyPicked().lessThan(soItemFpo.getQtyToFulfill())) {
                    soItemFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());
                } else {
                    soItemFpo.setStatusId(SOItemStatusConst.PICKED.getId());
                }

                soItemFpo.setDateLastFulfillment(null);
            } else {
                soItemFpo.setStatusId(SOItemStatusConst.PARTIAL.getId());
            }

            soItemFpo = getSoItemRepository().save(soItemFpo);

            // Remembers the posting header id, used afterwards to reverse shipping lines.
            postSoId = postSoItem.getPostSOId();

            if (partSearch.getTypeID() != PartTypeConst.NON_INVENTORY.getId()) {
                // Stock is restored from the inventory log entry of type 20 for this ship item.
                // Without that entry the void is refused.
                InventoryLogFpo log = getInventoryLogRepository().findByTableIdRecordIdAndTypeId(RecordTypeConst.SHIP_ITEM.getId(), postSoItem.getShipItemId(), 20);

                if (log == null) {
                    throw new FbiException(FbiMessage.SHIP_GENERAL_ERROR, "Unable to void shipment. Create an offsetting order to undo the shipment.");

                }

                // The ship item's serials are returned with the stock.
                Tracking tracking = objectManager.getTracking(RecordTypeConst.SHIP_ITEM, postSoItem.getShipItemId());

                // convert to part UOM
                Quantity convertedQty = postSoItem.getQty();
                PartSearchImpl part = CacheListType.PART.getFbData(log.getPartId());
                if (part.getUOMId() != soItemFpo.getUomId()) {
                    convertedQty = UOMUtil.convertQty(postSoItem.getQty(), soItemFpo.getUomId(), part.getUOMId(), true);
                }

                // Stock returns at its posted unit cost, for example 30.00 over 6 units gives 5.00
                // each.
                Money unitCost = postSoItem.getPostedTotalCost().divide(convertedQty);

                Tag tag;
                try {
                    // Puts the quantity back at the inventory log's beginning location at the
                    // computed unit cost and returns the tag that holds it.
                    tag = inventoryManager.voidShipment(convertedQty, log.getBegLocationId(), log.getPartId(), tracking, shipFpo.getNum(), unitCost);
                } catch (FbiException e) {
                    // FbiException is rethrown as it is; any other failure is wrapped with the
                    // shipping error code.
                    throw e;
                } catch (Exception e) {
                    throw new FbiException(FbiMessage.SHIP_GENERAL_ERROR, e.getMessage(), e);
                }

                ShipItemFpo shipItem = getShipItemRepository().findById(postSoItem.getShipItemId());
                // The ship item now points at the tag that holds the returned stock.
                shipItem.setTagId(tag.getTagID());
                getShipItemRepository().save(shipItem);
            }

            // The posted item is removed once its line and stock have been reversed.
            getPostSoItemRepository().delete(postSoItem);
        }

        if (postSoId > 0) {
            Money cartonTotalCost = Money.ZERO;
            // The shipping line's expected price is rebuilt as freight plus markup, rounded. Only
            // a posted shipping line equal to that amount is deleted, and only once.
            if (SystemPropertyConst.SO_SHIPPING_COST.getBoolean()) {
                // Sums the freight of every carton on the shipment. For example, 20.00 of freight
                // with a markup property of 0.1 adds 2.00, giving 22.00.
                cartonTotalCost = getShipCartonRepository().findAllByShipId(shipFpo.getId())
                        .stream()
                        .map(ShipCartonFpo::getFreightAmount)
                        .reduce(Money.ZERO, Money::add);

                double markupPercent = (SystemPropertyConst.SO_SHIPPING_MARKUP.getDouble());
                Money markupAmount = cartonTotalCost.multiply(markupPercent);
                cartonTotalCost = cartonTotalCost.add(markupAmount);
                cartonTotalCost = cartonTotalCost.round();
            }

            boolean didDelete = false;

            // Each shipping-type item of the same posting is removed, and its sales line is then
            // either deleted or rolled back.
            for (PostSoItemFpo postSoItem : getPostSoItemRepository().findAllByPostSOIdAndShipTypeItems(postSoId)) {
                getPostSoItemRepository().delete(postSoItem);

                SalesOrderItemFpo soItem = getSoItemRepository().findById(postSoItem.getSoItemId());

                if (!didDelete && SystemPropertyConst.SO_SHIPPING_COST.getBoolean()
                        && soItem.getTypeId() == SOItemTypeConst.SHIPPING.getId()
                        && cartonTotalCost.equals(postSoItem.getTotalPrice())) {
                    getSoItemRepository().delete(soItem);
                    didDelete = true;
                    continue;
                }

                // Lines that are not deleted lose the posted quantity; with none left fulfilled
                // they return to Entered.
                soItem.setQtyFulfilled(soItem.getQtyFulfilled().subtract(postSoItem.getQty()));
                if (soItem.getQtyFulfilled().isZero()) {
                    soItem.setStatusId(SOItemStatusConst.ENTERED.getId());
                    soItem.setDateLastFulfillment(null);
                } else {
                    soItem.setStatusId(SOItemStatusConst.PARTIAL.getId());
                }

                getSoItemRepository().save(soItem);
            }

            // After a line is deleted, the remaining lines are renumbered 1..n in their stored
            // order.
            if (didDelete) {
                int lineNum = 0;
                // Renumbering runs over every line of the sales order, in the order the repository
                // returns them.
                for (SalesOrderItemFpo soItemFpo : getSoItemRepository().findAllBySOId(shipFpo.getSoId())) {
                    lineNum++;
                    if (lineNum != soItemFpo.getSoLineItem()) {
                        soItemFpo.setSoLineItem(lineNum);
                        getSoItemRepository().save(soItemFpo);
                    }
                }
            }
        }

        // The pick items that fed this shipment are used to commit the stock again.
        List<PickItemFpo> allByShipId = getPickItemRepository().findAllByShipId(shipFpo.getId());

        // A shipped shipment with no pick items cannot be restored to picked stock.
        if (Util.isEmpty(allByShipId)) {
            throw new FbiException(FbiMessage.SHIP_GENERAL_ERROR, "Unable to void shipment.");
        }

        for (PickItemFpo pickItemFpo : allByShipId) {
            // The pick's tracking decides which tag is compatible.
            Tracking tracking = objectManager.getTracking(RecordTypeConst.PICK_ITEM, pickItemFpo.getId());

            // convert to part UOM
            Quantity convertedQty = pickItemFpo.getQty();
            PartSearchImpl part = CacheListType.PART.getFbData(pickItemFpo.getPartId());
            if (part.getUOMId() != pickItemFpo.getUomId()) {
                convertedQty = UOMUtil.convertQty(pickItemFpo.getQty(), pickItemFpo.getUomId(), part.getUOMId(), true);
            }

            // The pick's destination tag is read only to find its location; stock is committed
            // from tags of the same part at that location.
            TagFpo locationTag = getTagRepository().findById(pickItemFpo.getDestTagId());
            List<TagFpo> existingTagList = getTagRepository().findAllByPartAndLoc(pickItemFpo.getPartId(), locationTag.getLocationId());
            // Tags are tried from least to most available quantity, so the smallest tag that can
            // cover the quantity is committed first.
            existingTagList.sort((tag1, tag2) -> {
                Quantity qtyAvail1 = tag1.getQty().subtract(tag1.getQtyCommitted());
                Quantity qtyAvail2 = tag2.getQty().subtract(tag2.getQtyCommitted());
                return qtyAvail1.compareTo(qtyAvail2);
            });

            // Non-inventory parts have no stock to commit and are skipped.
            if (part.getTypeID() != PartTypeConst.NON_INVENTORY.getId()) {
                boolean tagFound = false;
                for (TagFpo tagFpo : existingTagList) {
                    Tag existingTag = objectManager.getTag(tagFpo, true);

                    // The tag must match the pick's tracking and part and have enough available
                    // quantity for the whole pick item.
                    if (existingTag.isCompatible(tracking, pickItemFpo.getPartId()) && existingTag.getQuantityAvailable().greaterThanOrEqualTo(convertedQty)) {
                        try {
                            logicInventory.commitInventory(existingTag, convertedQty, part.getUOMId(), tracking);
                        } catch (FBException e) {
                            throw new FbiException(e.getMessage(), e);
                        }
                        // The pick item now points at the tag whose stock was committed.
                        pickItemFpo.setTagId(existingTag.getTagID());
                        tagFound = true;
                        break;
                    }
                }

                if (!tagFound) {
                    throw new FbiException(FbiMessage.SHIP_GENERAL_ERROR, "Unable to void shipment, problem with part " + part.getNumber());
                }
            }
        }

        SalesOrderFpo soFpo = getSoRepository().findById(unPostedPostSo.getSoId());
        // The sales order returns to In Progress and loses its completion date.
        soFpo.setStatusId(SOStatusConst.IN_PROGRESS.getId());
        soFpo.setDateCompleted(null);
        logicSalesOrder.saveAndFireEvent(soFpo);

        // The posting header is removed only when no items remain under it.
        if (getPostSoItemRepository().findAllByPostSoId(unPostedPostSo.getId()).isEmpty()) {
            getPostSoRepository().delete(unPostedPostSo);
        }

        // General posting rows found by type 20 and this shipment's id are deleted.
        for (PostFpo post : getPostRepository().findAllByTypeIdAndRefId(20, shipFpo.getId())) {
            getPostRepository().delete(post);
        }

        // The shipment returns to Entered with no ship date.
        shipFpo.setStatusId(ShipStatusConst.ENTERED.getId());
        shipFpo.setDateShipped(null);
        addBillOfLading(shipFpo);
        shipFpo = saveAndFireEvent(shipFpo);

        // Returns the same details map the client gets when opening a shipment.
        return getShipDetails(shipFpo);
    }

    /**
     * Returns a Packed shipment to Entered; anything else is refused.
     */
    private Map<String, Object> voidPackedShipment(ShipFpo shipFpo) throws FbiException {
        if (shipFpo.getStatusId() != ShipStatusConst.PACKED.getId()) {
            throw new FbiException("Shipment is not packed.");
        }

        shipFpo.setStatusId(ShipStatusConst.ENTERED.getId());
        // A bill of lading is assigned if missing before the Entered record is saved.
        addBillOfLading(shipFpo);
        shipFpo = saveAndFireEvent(shipFpo);

        return getShipDetails(shipFpo);
    }

    @FbTransactional
    public void cleanUpShipment(List<PickItemFpo> pickItemList) {
        for (PickItemFpo pickItem : pickItemList) {
            Set<Integer> shipIdSet = new HashSet<>();

            // Cartons left without items are removed, and then shipments left without cartons are
            // deleted with their UPS details.
            for (ShipCartonFpo shipCartonRecord : getShipCartonRepository().findAllByOrderTypeAndId(pickItem.getOrderId(), pickItem.getOrderTypeId())) {
                // Every carton's shipment is remembered, including ones whose cartons are deleted
                // here.
                shipIdSet.add(shipCartonRecord.getShipId());

                if (Util.isEmpty(getShipItemRepository().findAllByShipCartonId(shipCartonRecord.getId()))) {
                    removeShipUpsCartonDetails(shipCartonRecord.getId());
                    getShipCartonRepository().delete(shipCartonRecord);
                }
            }

            for (Integer shipRecordId : shipIdSet) {
                // Each remembered shipment is swept again for cartons without items.
                removeEmptyCartons(shipRecordId);

                ShipFpo shipFpo = getShipRepository().findById(shipRecordId);

                // A shipment without cartons is deleted with its UPS details; otherwise it is
                // saved so a change event is fired.
                if (Util.isEmpty(getShipCartonRepository().findAllByShipId(shipRecordId))) {
                    getShipUPSDetailsRepository().deleteByShipId(shipRecordId);
                    deleteAndFireEvent(shipFpo);
                } else {
                    saveAndFireEvent(shipFpo);
                }
            }
        }
    }

    @FbReadOnlyTransactional
    public boolean canVoid(PickItemFpo pickItemFpo) {
        Map<Integer, ShipFpo> shipMap = new HashMap<>();

        Quantity itemQty = pickItemFpo.getQty();
        int orderTypeId = pickItemFpo.getOrderTypeId();
        int uomId = pickItemFpo.getUomId();
        List<ShipItemFpo> shipItemList = new ArrayList<>();

        switch (OrderTypeConst.getConstant(orderTypeId)) {
            case SO:
                shipItemList = getShipItemRepository().findAllBySoItemId(pickItemFpo.getSoItemId());
                break;
            case PO:
                shipItemList = getShipItemRepository().findAllByPoItemId(pickItemFpo.getPoItemId());
                break;
            case TO:
                shipItemList = getShipItemRepository().findAllByXoItemId(pickItemFpo.getXoItemId());
                break;
        }

        Integer shipId = pickItemFpo.getShipId();
        // A pick without a shipment looks up id -1, which finds nothing.
        if (shipId == null) {
            shipId = -1;
        }

        ShipFpo pickShipment = getShipRepository().findById(shipId);

        // A pick whose shipment has shipped cannot be voided.
        if (pickShipment != null && pickShipment.getStatusId() == ShipStatusConst.SHIPPED.getId()) {
            return false;
        }

        // A pick with no ship items on its line has nothing to undo.
        if (shipItemList.isEmpty()) {
            return true;
        }

        Quantity shipItemQty = Quantity.ZERO;

        for (ShipItemFpo shipItem : shipItemList) {
            ShipFpo shipFpo = shipMap.get(shipItem.getShipId());

            if (shipFpo == null) {
                shipFpo = getShipRepository().findById(shipItem.getShipId());
                shipMap.put(shipItem.getShipId(), shipFpo);
            }

            // Packed and Shipped shipments do not count toward the voidable quantity, matching
            // voidShipment(PickItemFpo), which only changes Entered ones.
            if (shipFpo.getStatusId() == ShipStatusConst.PACKED.getId() || shipFpo.getStatusId() == ShipStatusConst.SHIPPED.getId()) {
                continue;
            }

            // Each item's quantity is converted into the pick's UOM before summing.
            Quantity qtyItemProper = UOMUtil.convertQty(shipItem.getQtyShipped(), shipItem.getUomId(), uomId, true);
            shipItemQty = shipItemQty.add(qtyItemProper);
        }

        if (shipItemQty.lessThan(itemQty)) {
            FBLogger.info("Unable to find enough entered ship items to void pick.");
            return false;
        }

        return true;
    }

    @FbReadOnlyTransactional
    public boolean checkCarrierDependencies(int carrierId) {
        // True when any shipment or carton still refers to the carrier.
        return getShipRepository().checkCarriersDeleteDependenciesOnShip(carrierId) || getShipCartonRepository().findShipCartonCarrierDependencies(carrierId);
    }

    @FbReadOnlyTransactional
    public PackageTypeFpo getPackageByCode(String code) {
        // Looks up a package type by its code.
        return getPackageTypeRepository().findByCode(code);
    }

    /**
     * Deletes every carton of the shipment that holds no items, along with its UPS details.
     */
    private void removeEmptyCartons(int shipId) {
        for (ShipCartonFpo shipCartonFpo : getShipCartonRepository().findAllByShipId(shipId)) {
            if (getShipItemRepository().existsByCartonId(shipCartonFpo.getId())) {
                continue;
            }

            removeShipUpsCartonDetails(shipCartonFpo.getId());
            getShipCartonRepository().delete(shipCartonFpo);
        }
    }

    /**
     * Marks in full the sales lines the repository returns for this shipment, with the ship date;
     * other order types are ignored.
     */
    private void fulfillShippingItems(int orderTypeId, int shipId, Date shipDate) throws FBException {
        if (orderTypeId != OrderTypeConst.SO.getId()) {
            return;
        }

        Map<Integer, SalesOrderFpo> soMap = new HashMap<>();
        for (SalesOrderItemFpo soItem : getShipRepository().findManufactureSalesOrderItemsToFulfill(shipId)) {
            soItem.setStatusId(SOItemStatusConst.FULFILLED.getId());
            // Each sales order is loaded once and reused for all of its lines.
            SalesOrderFpo soFpo = soMap.computeIfAbsent(soItem.getSoId(), soId -> getSoRepository().findById(soId));
            // Fulfilment is dated with the ship date, or now when no date is given.
            Date dateLastFulfillment;
            if (shipDate != null) {
                dateLastFulfillment = shipDate;
            } else {
                dateLastFulfillment = new Date();
            }

            soItem.setDateLastFulfillment(dateLastFulfillment);
            // The customer part record is updated only for lines that carry a customer part
            // number.
            if (!Util.isEmpty(soItem.getCustomerPartNum())) {
                logicCustomerPart.updateCustomerPart(dateLastFulfillment, soFpo.getCustomerId(), soItem, soItem.getUnitPrice());
            }

            // The whole quantity to fulfil is recorded as fulfilled.
            soItem.setQtyFulfilled(soItem.getQtyToFulfill());
            soItem = getSoItemRepository().save(soItem);
            // Raises the fulfilled event with the full quantity, the line's total cost and the
            // shipment id.
            logicSalesOrder.fireSoItemFulfilled(soItem.getId(), soItem.getQtyToFulfill(), soItem.getTotalCost(), soItem.getId(), dateLastFulfillment, shipId, 0);
        }
    }

    /**
     * Looks for a location named "Transit" among the in-transit locations of the given group,
     * creating one when none is found.
     */
    private LocationFpo getTransitLocation(int locationGroupId) {
        LocationFpo transitLocation = null;

        for (LocationFpo locationFpo : getLocationRepository().findAllByType(LocationTypeConst.IN_TRANSIT.getId(), locationGroupId)) {
            // The Transit location is found by its exact name "Transit". If none exists, one is
            // created inactive, not pickable, not receivable and not counted as available, and
            // added to the location cache.
            if (locationFpo.getName().equals("Transit")) {
                transitLocation = locationFpo;
                break;
            }
        }

        if (transitLocation == null) {
            transitLocation = new LocationFpo();
            transitLocation.setActiveFlag(false);
            transitLocation.setCountedAsAvailable(false);
            transitLocation.setDescription("This Location is used for storing Inventory that has been shipped by a Transfer Order. It holds the inventory between Shipping from one Location and receiving into the new Location.");
            transitLocation.setLocationGroupId(locationGroupId);
            transitLocation.setName("Transit");
            transitLocation.setPickable(false);
            transitLocation.setReceivable(false);
            // The new location is placed at the group's next sort position.
            transitLocation.setSortOrder(logicLocation.getNextSortOrder(locationGroupId));
            transitLocation.setTypeId(LocationTypeConst.IN_TRANSIT.getId());
            transitLocation = getLocationRepository().save(transitLocation);
            // A location tag is created so stock can be placed there, and a cache entry is added
            // so lookups find the location straight away.
            TagFpo tag = logicLocation.createTag(transitLocation.getId());
            LocationSearch locationSearch = new LocationSearchImpl(transitLocation.getId(),
                    transitLocation.getName(), transitLocation.getDescription(),
                    getLocationGroupRepository().findById(locationGroupId).getName(),
                    transitLocation.getLocationGroupId(), tag.getNum(), tag.getLongId(),
                    transitLocation.getTypeId(), transitLocation.isActiveFlag(), transitLocation.isReceivable());
            ServerCache.addCacheObject(CacheListType.LOCATION, locationSearch);
        }

        return transitLocation;
    }

    /**
     * Completes non-shipped lines when a shipment ships: sales service items become fulfilled in
     * full, transfer misc items become Shipped, and purchase orders need nothing.
     */
    private void fulfillServiceItems(int orderTypeId, int shipId, Date shipDate) throws FbiException, FBException {
        switch (OrderTypeConst.getConstant(orderTypeId)) {
            case SO:
                for (SalesOrderItemFpo soItem : getShipRepository().findServiceItemsToFulfill(shipId)) {
                    soItem.setStatusId(SOItemStatusConst.FULFILLED.getId());
                    Date dateLastFulfillment;
                    if (shipDate != null) {
                        dateLastFulfillment = shipDate;
                    } else {
                        dateLastFulfillment = new Date();
                    }
                    // The ship date is used, or now when none is given.
                    soItem.setDateLastFulfillment(dateLastFulfillment);

                    soItem.setQtyFulfilled(soItem.getQtyToFulfill());
                    soItem = getSoItemRepository().save(soItem);
                    // Raises the fulfilled event for each service line with its full quantity and
                    // cost.
                    logicSalesOrder.fireSoItemFulfilled(soItem.getId(), soItem.getQtyToFulfill(), soItem.getTotalCost(), soItem.getId(), dateLastFulfillment, shipId, 0);
                }
                break;
            case PO:
                break;
            case TO:
                for (XoItemFpo xoItem : getShipRepository().findMiscXoItemsToShip(shipId)) {
                    // Transfer misc items only change status; their quantities are not touched.
                    xoItem.setStatusId(TOItemStatusConst.SHIPPED.getId());
                    getXoItemRepository().save(xoItem);
                }
                break;
            default:
                throw new FbiException(FbiMessage.SHIPMENT_INVALID, "Unknown Order Type.");
        }
    }

    /**
     * Moves shipped quantity from the open receipt line of an outsourced PO item or a transfer
     * item onto a new receipt line linked to the ship item. Other order types return at once.
     */
    private void updateReceipt(int orderTypeId, int orderItemId, ShipItemFpo shipItem, int carrierId, int carrierServiceId) {
        XoItemFpo toItem = null;
        PurchaseOrderItemFpo poItem = null;

        switch (OrderTypeConst.getConstant(orderTypeId)) {
            case PO:
                poItem = getPoItemRepository().findById(orderItemId);
                // Regular PO items have no receipt to move; only outsourced items continue.
                if (poItem != null && poItem.getTypeId() != POItemTypeConst.OUT_SOURCED.getId()) {
                    return;
                }
                break;
            case TO:
                // Transfer items always continue to the receipt update.
                toItem = getXoItemRepository().findById(orderItemId);
                break;
            default:
                return;
        }

        // The receipt is found by the order item and order type.
        ReceiptFpo receiptFpo = getReceiptRepository().findByOrderItemAndType(orderItemId, orderTypeId);
        // The open receipt line is reduced by the shipped quantity and deleted at zero. A new
        // receipt line tied to this ship item is then created, so the goods can be received
        // against it.
        ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findNotShippedItem(orderItemId, receiptFpo.getId(), orderTypeId);
        // For example, an open receipt line of 10 with 4 shipped is left with 6.
        receiptItemFpo.setQty(receiptItemFpo.getQty().subtract(shipItem.getQtyShipped()));
        
        if (receiptItemFpo.getQty().lessThanOrEqualTo(Quantity.ZERO)) {
            getReceiptItemRepository().delete(receiptItemFpo);
        } else {
        	getReceiptItemRepository().save(receiptItemFpo);
        }

        ReceiptItemFpo newReceiptItemFpo;
        if (toItem != null) {
            // The new line records the shipped quantity and the shipment's carrier and service.
            newReceiptItemFpo = logicReceiving.createItemDetailFpo(toItem, shipItem.getQtyShipped(), receiptFpo.getId(), carrierId, carrierServiceId);
        } else {
            newReceiptItemFpo = logicReceiving.createItemDetailFpo(poItem, shipItem.getQtyShipped(), receiptFpo.getId(), carrierId, carrierServiceId);
        }

        // Linking the ship item lets receiving match this line to the goods shipped.
        newReceiptItemFpo.setShipItemId(shipItem.getId());
        getReceiptItemRepository().save(newReceiptItemFpo);
    }

    /**
     * This method will use the Shipping Carton and Shipping Item Info to set the SSCC. If the SSCC already has data the
     * system will not change or attempt to save an SSCC
     *
     * @param carton The carton to add the sscc to
     */
    private void addSscc(ShipCartonFpo carton) {
        if (carton == null) {
            return;
        }

        // An existing SSCC is never replaced, so re-saving a carton keeps its code and does not
        // consume another serial.
        if (!Util.isEmpty(carton.getSscc())) {
            return;
        }


        // The extension digit comes from a system property and must be a single character.
        String extDigit = SystemPropertyConst.SHIP_SSCC_EXT_DIGIT.getString();
        if (extDigit.length() != 1) {
            throw new IllegalStateException("The Stored SSCC Extension Digit is more then 1 digit in length.");
        }

        // The default company supplies the prefix.
        CompanyFpo defaultCompany = getCompanyRepository().getDefaultCompany();
        if (defaultCompany == null) {
            throw new IllegalStateException("The Default Company record is not in the database.");
        }

        // A null prefix is treated as empty.
        String companyPrefix = defaultCompany.getEANUCCPrefix();
        if (companyPrefix == null) {
            companyPrefix = "";
        }

        // The prefix is forced to start with a zero, so an empty or missing prefix becomes "0".
        if (!companyPrefix.startsWith("0")) {
            companyPrefix = "0" + companyPrefix;
        }

        // Takes the next value of the SSCC serial property and advances it, so each generated code
        // uses a new serial.
        String serialRef = logicSysProperties.getIncPropertyNotNull(SystemPropertyConst.SHIP_SSCC_START.getName());

        // Zero padding fills the gap so extension digit + prefix + zeros + serial is exactly 17
        // characters. If prefix plus serial already exceed 16, the count goes negative, no zeros
        // are added and the length check below throws.
        int fillerZeros = 16 - companyPrefix.length() - serialRef.length();

        // For example, extension "0", prefix "0123" and serial "45" give 1 + 4 + 10 filler zeros +
        // 2 = 17 characters.
        StringBuilder mainString = new StringBuilder(extDigit);
        mainString.append(companyPrefix);
        for (int i = 0; i < fillerZeros; i++) {
            mainString.append("0");
        }

        mainString.append(serialRef);
        if (mainString.length() != 17) {
            throw new IllegalStateException("Unable to obtain 17 digits for the SSCC.");
        }

        // Every character is parsed as a single digit for the check-digit sum.
        int[] ints = new int[17];
        char[] chars = mainString.toString().toCharArray();
        for (int i = 0; i < 17; i++) {
            char c = chars[i];
            // Each character must be a decimal digit; a non-digit in the prefix, serial or
            // extension digit makes parseInt throw NumberFormatException.
            ints[i] = Integer.parseInt(c + "");
        }

        // SSCC check digit over the 17-digit body: digits at even indexes 0..16 are weighted 3,
        // odd indexes weighted 1. For example, a body whose weighted sum is 57 gets check digit 3,
        // since 60 - 57 = 3. A total already divisible by 10 gets 0.
        int weightedSum = (ints[0] + ints[2] + ints[4] + ints[6] + ints[8] + ints[10] + ints[12] + ints[14] + ints[16])
                * 3;
        int plainSum = ints[1] + ints[3] + ints[5] + ints[7] + ints[9] + ints[11] + ints[13] + ints[15];
        int iTotal = weightedSum + plainSum;
        int checkDigit = 0;
        if (iTotal % 10 != 0) {
            // Rounds up to the next multiple of ten; for example, 57 / 10 * 10 + 10 is 60.
            int iMother = iTotal / 10 * 10 + 10;
            checkDigit = iMother - iTotal;
        }

        // The stored SSCC is the 17-character body followed by one check digit, 18 characters in
        // all.
        carton.setSscc(mainString.toString() + checkDigit);
    }

    /**
     * Deletes the UPS detail row of a carton when one exists; otherwise does nothing.
     */
    private void removeShipUpsCartonDetails(int cartonId) {
        ShipUpsCartonDetailsFpo cartonDetails = getShipUPSCartonDetailsRepository().findByCartonId(cartonId);
        if (cartonDetails != null) {
            getShipUPSCartonDetailsRepository().delete(cartonDetails);
        }
    }

    /**
     * Gives a shipment without a bill of lading a 17-digit number built from the company prefix, a
     * serial and a check digit.
     */
    private void addBillOfLading(ShipFpo shipment) {
        if (shipment == null) {
            return;
        }

        // A shipment that already has a bill of lading number keeps it; the numbering property is
        // only advanced for shipments without one.
        if (shipment.getBillofLading().length() > 0) {
            return;
        }

        // The default company must exist to supply the prefix.
        CompanyFpo company = getCompanyRepository().getDefaultCompany();
        if (company == null) {
            throw new IllegalStateException("The Default Company record is not in the database.");
        }

        // A null prefix becomes empty and is then given a leading zero.
        String companyPrefix = company.getEANUCCPrefix();

        if (companyPrefix == null) {
            companyPrefix = "";
        }

        if (!companyPrefix.startsWith("0")) {
            companyPrefix = "0" + companyPrefix;
        }

        // Takes the next bill of lading serial and advances the property, so each number uses a
        // new serial.
        String serialRef = logicSysProperties.getIncPropertyNotNull(SystemPropertyConst.SHIP_BOL_START.getName());

        // Same padding rule as the SSCC but to 16 characters with no extension digit; prefix plus
        // serial longer than 16 makes the length check throw.
        int fillerZeros = 16 - companyPrefix.length() - serialRef.length();

        // For example, prefix "0123" and serial "7" give 4 + 11 filler zeros + 1 = 16 characters.
        StringBuilder mainString = new StringBuilder(companyPrefix);
        for (int i = 0; i < fillerZeros; i++) {
            mainString.append("0");
        }

        mainString.append(serialRef);
        if (mainString.length() != 16) {
            throw new IllegalStateException("Unable to obtain 16 digits for the Bill of Lading Number.");
        }

        // Every character is parsed as a single digit for the check-digit sum.
        int[] ints = new int[16];
        char[] chars = mainString.toString().toCharArray();
        for (int i = 0; i < 16; i++) {
            char c = chars[i];
            ints[i] = Integer.parseInt(c + "");
        }

        // Bill of lading check digit over 16 digits: here the odd indexes 1..15 carry weight 3 and
        // the even ones weight 1, the reverse of the SSCC layout, because the body is one digit
        // shorter. A total of 84 gives 90 - 84 = 6.
        int weightedSum = (ints[1] + ints[3] + ints[5] + ints[7] + ints[9] + ints[11] + ints[13] + ints[15]) * 3;
        int plainSum = ints[0] + ints[2] + ints[4] + ints[6] + ints[8] + ints[10] + ints[12] + ints[14];
        int iTotal = weightedSum + plainSum;
        int checkDigit = 0;
        if (iTotal % 10 != 0) {
            // Rounds up to the next multiple of ten before subtracting.
            int iMother = iTotal / 10 * 10 + 10;
            checkDigit = iMother - iTotal;
        }
        // The stored number is the 16-digit body plus one check digit.
        shipment.setBillofLading(mainString.toString() + checkDigit);
    }

    /**
     * Builds the next free ship number for an order. The base is the order type's short name
     * followed by the order number. If the order already has numbered shipments, the highest one
     * is found and incremented. A number held by another shipment is refused.
     */
    protected String getNewShipNumber(int shipId, int orderId, int orderTypeId) {
        String orderNumber;

        switch (OrderTypeConst.getConstant(orderTypeId)) {
            case SO:
                SalesOrderFpo soFpo = getSoRepository().findById(orderId);
                orderNumber = OrderTypeConst.SO.getShortName() + soFpo.getNum();
                break;
            case PO:
                PurchaseOrderFpo poFpo = getPoRepository().findById(orderId);
                orderNumber = OrderTypeConst.PO.getShortName() + poFpo.getNum();
                break;
            case TO:
                XoFpo toFPO = getXoRepository().findById(orderId);
                orderNumber = OrderTypeConst.TO.getShortName() + toFPO.getNum();
                break;

            default:
                // Other order types get "G" plus the shipment id.
                orderNumber = "G" + shipId;
                break;
        }

        String oldNumber = "";

        // go through the list of shipping records for this order
        // and find the largest shipping number
        for (ShipFpo tempShipFpo : getShipRepository().findByOrderIdAndOrderTypeId(orderId, OrderTypeConst.getConstant(orderTypeId))) {
            // don't worry about the generic shipments
            if (tempShipFpo.getNum().startsWith("G") || tempShipFpo.getId() == shipId) {
                continue;
            }

            // if this is the first shipping record we have checked
            else if (oldNumber.length() < 1 && orderNumber.equals(tempShipFpo.getNum())) {
                // A first shipment equal to the base is treated as "-01", so the new number
                // becomes "-02"; for example, base X100 gives X100-02.
                oldNumber = tempShipFpo.getNum() + "-01";
                continue;
            } else if (oldNumber.length() < 1) {
                // A first shipment that differs from the base is taken as it stands and then
                // compared with later ones.
                oldNumber = tempShipFpo.getNum();
                continue;
            }

            // Only numbers at least as long as the current best are compared, so "SO100-02" can
            // replace "SO100-01" but a shorter base number cannot win.
            if (tempShipFpo.getNum().length() >= oldNumber.length()) {
                int lastIndex = tempShipFpo.getNum().lastIndexOf('-');
                // A number ending in a dash and two digits is treated as suffixed; one without
                // that ending is given "-01" so it increments to "-02".
                if (lastIndex == tempShipFpo.getNum().length() - 3) {
                    int lastIndex2 = oldNumber.lastIndexOf('-');
                    // When both numbers carry a two-digit suffix, the higher suffix wins; for
                    // example, "-03" replaces "-02".
                    if (oldNumber.length() > 2 && lastIndex2 == oldNumber.length() - 3) {
                        String endChars = tempShipFpo.getNum().substring(lastIndex + 1);
                        int endNumbers = Integer.parseInt(endChars);
                        String endChars2 = oldNumber.substring(lastIndex2 + 1);
                        int endNumbers2 = Integer.parseInt(endChars2);
                        if (endNumbers2 < endNumbers) {
                            oldNumber = tempShipFpo.getNum();
                        }
                    } else {
                        // A suffixed number replaces a current best that has no suffix.
                        oldNumber = tempShipFpo.getNum();
                    }
                } else {
                    // A number without a suffix is stored with "-01" appended.
                    oldNumber = tempShipFpo.getNum() + "-01";
                }
            }
        }

        if (oldNumber.length() > 0) {
            // With no earlier numbered shipment, the base number itself is used.
            orderNumber = incrementShipNumber(oldNumber);
        }

        ShipFpo shipFpoDupe = getShipRepository().findByNum(orderNumber);

        // Refuses a generated number already held by another shipment; re-using the shipment's own
        // number is allowed.
        if (shipFpoDupe != null && shipFpoDupe.getId() != shipId) {
            throw new ExceptionMainFree(CodeObjectConst.SHIP, CodeErrorConst.DB_DUPLICATE, new Object[] { orderNumber });
        }

        return orderNumber;
    }

    /**
     * Builds the client-side shipment header from the ship record, the location group, the carrier
     * cache and the order.
     */
    private Shipment buildShipment(ShipFpo shipFpo) throws FbiException {
        Shipment shipment = new ShipmentImpl();
        shipment.setID(shipFpo.getId());
        shipment.setStatus(shipFpo.getStatusId());

        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(shipFpo.getLocationGroupId());
        shipment.setLocGroupName(locationGroupFpo.getName());

        CarrierSearch carrier = CacheListType.CARRIER.getFbData(shipFpo.getCarrierId());
        if (carrier == null) {
            // A carrier missing from the cache stops the build.
            throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_UNABLE_TO_FIND, new Object[] {});
        }

        shipment.setCarrier(carrier.getName());
        shipment.setCarrierID(carrier.getId());
        shipment.setCreateDate(shipFpo.getDateCreated());
        shipment.setDateShipped(shipFpo.getDateShipped());
        shipment.setDateLastModified(shipFpo.getDateLastModified());
        // The FOB name is read from the FOB point cache by id.
        shipment.setFOB(CacheListType.FOB_POINT.getFbData(shipFpo.getFOBPointId()).getName());
        shipment.setNote(shipFpo.getNote());
        shipment.setOrderType(OrderTypeConst.getConstant(shipFpo.getOrderTypeId()).getName());

        // The shipped-by name is filled only when the user cache knows the id.
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(shipFpo.getShippedBy());
        if (sysUserFpo != null) {
            shipment.setShippedBy(sysUserFpo.getUserName());
        }

        CarrierServiceFpo carrierServiceFpo = getCarrierServiceRepository().findById(shipFpo.getCarrierServiceId());
        if (carrierServiceFpo != null) {
            shipment.setCarrierService(carrierServiceFpo.getName());
        }

        shipment.setCarrierServiceId(shipFpo.getCarrierServiceId());
        shipment.setShipmentIdentificationNumber(shipFpo.getShipmentIdentificationNumber());
        shipment.setContact(shipFpo.getContact());

        // The ship-to address is rebuilt from the address fields stored on the ship record.
        AddressFpo shipToAddress = LogicAddress.buildShippingAddress(shipFpo);
        shipment.setShipTo(shipToAddress);

        String orderNum;
        int orderId;

        // Order number and id come from the linked order; sales and purchase orders also supply
        // email and phone, transfer orders do not.
        switch (OrderTypeConst.getConstant(shipFpo.getOrderTypeId())) {
            case SO:
                SalesOrderFpo soFpo = getSoRepository().findById(shipFpo.getSoId());
                orderNum = soFpo.getNum();
                orderId = shipFpo.getSoId();
                shipment.setSoId(orderId);
                shipment.setEmail(soFpo.getEmail());
                shipment.setPhone(soFpo.getPhone());
                break;
            case PO:
                PurchaseOrderFpo poFpo = getPoRepository().findById(shipFpo.getPoId());
                orderNum = poFpo.getNum();
                orderId = shipFpo.getPoId();
                shipment.setPoId(orderId);
                shipment.setEmail(poFpo.getEmail());
                shipment.setPhone(poFpo.getPhone());
                break;
            case TO:
                XoFpo toFpo = getXoRepository().findById(shipFpo.getXoId());
                orderNum = toFpo.getNum();
                orderId = shipFpo.getXoId();
                shipment.setXoId(orderId);
                break;
            default:
                throw new FbiException(FbiMessage.SHIPMENT_INVALID, "Unknown Order Type.");
        }

        shipment.setOrderNumber(orderNum);

        shipment.setShipNumber(shipFpo.getNum());

        return shipment;
    }

    @FbReadOnlyTransactional
    public SearchResults<ShipSearch> getShipList(int startRecord, int recordCount, String orderNum, String shipNum, int orderTypeId, String shipToOrderNum, ShipStatusConst shipStatus, String locationGroup, String carrier, int carrierServiceId, String customerName, String trackingNum, Date shipDate, Date shipDateEnd, Date scheduleShipDate, Date scheduleShipDateEnd, String productNum, String productDesc, List<CustomField> customFields, String partNum, String partDescription) {
        Integer[] locationGroupIds = logicLocationGroup.getUserLocationGroups();

        SearchResultsTransformer<ShipSearchTransformer> shipSearchResults = getShipRepository().getShipSearchList(startRecord, recordCount, orderNum, shipNum, orderTypeId, shipToOrderNum, shipStatus, locationGroup, carrier, carrierServiceId, customerName, trackingNum, shipDate, shipDateEnd, scheduleShipDate, scheduleShipDateEnd, productNum, productDesc, partNum, partDescription, null, null, locationGroupIds, customFields);

        List<ShipSearch> list = new ArrayList<>();

        for (ShipSearchTransformer shipSearchResult : shipSearchResults.getResultList()) {
            ShipSearch shipment = new ShipSearchImpl();

            String orderType = shipSearchResult.getOrderTypeName();
            shipment.setOrderType(orderType);

            String shipToNum = null;
            // Order number, ship-to name, reference number and scheduled date come from the
            // columns for the row's order type.
            switch (OrderTypeConst.getConstant(orderType)) {
                case SO:
                    shipment.setOrderNum(shipSearchResult.getSoNum());
                    shipment.setShipTo(shipSearchResult.getSoShipToName());
                    shipToNum = shipSearchResult.getSoCustomerPo();
                    shipment.setDateScheduled(shipSearchResult.getSoDateFirstShip());
                    break;
                case PO:
                    shipment.setOrderNum(shipSearchResult.getPoNum());
                    shipment.setShipTo(shipSearchResult.getPoRemitToName());
                    shipToNum = shipSearchResult.getPoVendorSo();
                    shipment.setDateScheduled(shipSearchResult.getPoDateFirstShip());
                    break;
                case TO:
                    shipment.setOrderNum(shipSearchResult.getXoNum());
                    shipment.setShipTo(shipSearchResult.getXoShipToName());
                    shipment.setDateScheduled(shipSearchResult.getXoDateScheduled());

                    boolean ownerIsFrom = shipSearchResult.isOwnerIsFrom();
                    // The transfer reference is the owning group's name followed by FROM or TO;
                    // for example, a group named Main owning the send side gives "MainFROM".
                    if (ownerIsFrom) {
                        shipToNum = shipSearchResult.getFromLgName() + "FROM";
                    } else {
                        shipToNum = shipSearchResult.getToLgName() + "TO";
                    }

                    break;
            }

            shipment.setShipNum(shipSearchResult.getShipNum());
            shipment.setShipToNum(shipToNum);

            shipment.setId(shipSearchResult.getShipId());
            shipment.setCarrier(shipSearchResult.getCarrierName());
            shipment.setCarrierService(shipSearchResult.getCarrierService());
            shipment.setDateShipped(shipSearchResult.getShipDateShipped());
            shipment.setStatus(shipSearchResult.getShipStatusName());

            list.add(shipment);
        }

        // Starts as the page size, which is the total count when the first page is not full.
        int resultCount = list.size();

        // The full count is fetched only when the page might be incomplete: the page is full or it
        // is not the first page.
        if (resultCount == recordCount || startRecord > 0) {
            resultCount = shipSearchResults.getCount();
        }

        return new SearchResults<>(resultCount, list);
    }

    @FbReadOnlyTransactional
    public Map<String, Object> getShipDetails(ShipFpo shipFpo) throws FbiException {
        Map<String, Object> shipMap = new HashMap<>();
        shipMap.put("ship record", shipFpo);

        String message = null;
        switch (OrderTypeConst.getConstant(shipFpo.getOrderTypeId())) {
            case SO:
                SalesOrderFpo soFpo = getSoRepository().findById(shipFpo.getSoId());
                // The customer's note becomes the warning for sales shipments, and the vendor's
                // note for purchase shipments.
                message = getCustomerRepository().findById(soFpo.getCustomerId()).getNote();
                shipMap.put("CustomerID", soFpo.getCustomerId());
                break;
            case PO:
                PurchaseOrderFpo poFpo = getPoRepository().findById(shipFpo.getPoId());
                message = getVendorRepository().findById(poFpo.getVendorId()).getNote();
                shipMap.put("CustomerID", poFpo.getVendorId());
                break;
            case TO:
                break;
            default:
                throw new FbiException(FbiMessage.SHIPMENT_INVALID, "Unknown Order Type.");
        }

        if (!Util.isEmpty(message)) {
            shipMap.put("ship warning", message);
        }

        // The shipment is rebuilt from stored records to list its items' weight UOMs.
        List<UOM> uomWithoutConversionList = hasInvalidWeightUomConversion(getShipDetails(shipFpo.getId()).getShipItemList());
        if (uomWithoutConversionList.size() > 0) {
            UOM defaultWeightUom = objectManager.getUom(getWeightUomId());
            StringBuilder warningMessage = new StringBuilder("The following unit(s) of measure do not convert to the default weight unit of measure (");
            warningMessage.append(defaultWeightUom.getName());
            warningMessage.append(") :\n");

            for (UOM uom : uomWithoutConversionList) {
                // A UOM name already in the message is not added again.
                if (!warningMessage.toString().contains(uom.getName())) {
                    warningMessage.append(uom.getName());
                    warningMessage.append("\n");
                }
            }

            shipMap.put("invalid uom conversion warning", warningMessage.toString());
        }

        return shipMap;
    }

    @FbReadOnlyTransactional
    public Shipment getShipDetails(int shipId) throws FbiException {
        ShipFpo shipFpo = getShipRepository().findById(shipId);
        return getShipment(shipFpo);
    }

    /**
     * Builds the header, then every carton with its weight in the ship weight UOM and its items,
     * and collects the locations of the items' tags.
     */
    private Shipment getShipment(ShipFpo shipFpo) throws FbiException {
        Shipment shipment = buildShipment(shipFpo);
        UOM displayWeightUom = objectManager.getUom(getWeightUomId());
        // Keyed by location id, so each location appears once, in id order.
        Map<Integer, Location> locationMap = new TreeMap<>();

        List<Carton> cartonList = new ArrayList<>();
        for (ShipCartonFpo shipCartonFpo : getShipCartonRepository().findAllByShipId(shipFpo.getId())) {
            Carton shipCarton = new CartonImpl();
            shipCarton.setID(shipCartonFpo.getId());
            shipCarton.setShipID(shipCartonFpo.getShipId());
            shipCarton.setCartonNumber(shipCartonFpo.getCartonNum());
            shipCarton.setFreightAmount(shipCartonFpo.getFreightAmount());

            // Carton weights are displayed in the configured ship weight UOM. Cartons with an
            // unknown stored UOM code are assumed to already be in it.
            String defaultWeightUomId = SystemPropertyConst.SHIP_DEFAULT_WEIGHT_UOM.getString(String.valueOf(getDefaultWeightUomId()));
            // The property is stored as text and parsed to a UOM id.
            UOM defaultWeightUOM = UOMUtil.getUom(Integer.parseInt(defaultWeightUomId),true);

            // The carton's UOM is found by its stored code.
            UOM currentWeightUOM = UOMUtil.getUom(getUomRepository().findByCode(shipCartonFpo.getWeightUOM()));
            if (currentWeightUOM == null) {
                currentWeightUOM = defaultWeightUOM;
            }

            if (currentWeightUOM.getUomId() != defaultWeightUOM.getUomId()) {
                Quantity weight = UOMUtil.convertQty(shipCartonFpo.getFreightWeight(), currentWeightUOM.getUomId(), defaultWeightUOM.getUomId(), true);
                shipCarton.setFreightWeightUOM(defaultWeightUOM.getCode());
                shipCarton.setFreightWeight(weight);
            } else {
                shipCarton.setFreightWeightUOM(defaultWeightUOM.getCode());
                shipCarton.setFreightWeight(shipCartonFpo.getFreightWeight());
            }

            shipCarton.setTrackingNum(shipCartonFpo.getTrackingNum());
            shipCarton.setSSCC(shipCartonFpo.getSscc());
            shipCarton.setDateCreated(shipCartonFpo.getDateCreated());
            shipCarton.setWidth(shipCartonFpo.getWidth());
            shipCarton.setHeight(shipCartonFpo.getHeight());
            shipCarton.setLen(shipCartonFpo.getLen());
            shipCarton.setSizeUOM(shipCartonFpo.getSizeUOM());
            shipCarton.setInsuredValue(shipCartonFpo.getInsuredValue());
            shipCarton.setPackageTypeID(shipCartonFpo.getPackageTypeId());
            shipCarton.setDeliveryConfirmationID(shipCartonFpo.getDeliveryConfirmationId());
            shipCarton.setShipperRelease(shipCartonFpo.isShipperRelease());
            shipCarton.setAdditionalHandling(shipCartonFpo.isAdditionalHandling());
            shipCarton.setShipUPSCartonDetails(getShipUPSCartonDetailsRepository().findByCartonId(shipCartonFpo.getId()));
            // Items are built carton by carton and share one location map.
            shipCarton.setShippingItems(getShipItemList(displayWeightUom, locationMap, shipFpo.getOrderTypeId(), shipCartonFpo.getId(), shipCarton.getCartonNumber()));
            cartonList.add(shipCarton);
        }

        shipment.setCartons(cartonList);
        // The shipment's item locations are the distinct tag locations collected while building
        // the items.
        shipment.setItemLocations(new ArrayList<>(locationMap.values()));

        shipment.setCustomFieldMap(shipFpo.getCustomFieldMap());


        return shipment;
    }

    @FbReadOnlyTransactional
    public ArrayList<ShippingItem> getShipItemList(UOM displayWeightUom, Map<Integer, Location> locationMap, int orderType, int shipCartonRecordId, int shipCartonNumber) throws FbiException {
        ArrayList<ShippingItem> shipItemList = new ArrayList<>();

        for (ShipItemFpo shipItem : getShipItemRepository().findAllByShipCartonId(shipCartonRecordId)) {
            ShippingItem shippingItem = new ShippingItemImpl();
            shippingItem.setID(shipItem.getId());
            shippingItem.setCartonID(shipItem.getShipCartonId());
            shippingItem.setCartonName(shipCartonNumber);
            shippingItem.setCost(shipItem.getTotalCost());
            shippingItem.setSoItemId(shipItem.getSoItemId());
            shippingItem.setPoItemId(shipItem.getPoItemId());
            shippingItem.setXoItemId(shipItem.getXoItemId());
            shippingItem.setQuantityShipped(shipItem.getQtyShipped());
            shippingItem.setUOM(objectManager.getUom(shipItem.getUomId()));

            // Only items with a positive tag id get a tag number and a location.
            if (shipItem.getTagId() != null && shipItem.getTagId() > 0) {
                TagFpo tagFpo = getTagRepository().findById(shipItem.getTagId());
                if (tagFpo == null) {
                    throw new FbiException(FbiMessage.TAG_NOT_FOUND);
                }

                long tagNum = tagFpo.getNum();
                shippingItem.setTagNum(Long.toString(tagNum));
                if (!locationMap.containsKey(tagFpo.getLocationId())) {
                    Location location = objectManager.getLocationOld(tagFpo.getLocationId());
                    locationMap.put(tagFpo.getLocationId(), location);
                }
            }

            Tracking tracking = objectManager.getTracking(RecordTypeConst.SHIP_ITEM, shipItem.getId());
            shippingItem.setTracking(tracking);

            Quantity weight;
            UOM weightUom;

            // The unit weight comes from the product for sales orders and from the part for
            // others, passed through UOM conversion from the item's UOM to the product or part UOM
            // when they differ.
            switch (OrderTypeConst.getConstant(orderType)) {
                case SO:
                    ProductFpo productFpo = getProductRepository().findById(shipItem.getItemId());
                    shippingItem.setProductNumber(productFpo.getNum());
                    shippingItem.setProductDesc(productFpo.getDescription());
                    shippingItem.setSKU(productFpo.getSku());
                    shippingItem.setUPC(productFpo.getUpc());
                    weight = productFpo.getWeight();
                    if (shipItem.getUomId() != productFpo.getUomId()) {
                        weight = UOMUtil.convertQty(weight, shipItem.getUomId(), productFpo.getUomId(), true);
                    }
                    weightUom = objectManager.getUom(productFpo.getWeightUomId());
                    // The order line number and, when found, the line's description replace the
                    // product description.
                    SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(shipItem.getSoItemId());
                    if (salesOrderItemFpo != null && salesOrderItemFpo.getId() > 0) {
                        shippingItem.setOrderLineItem(salesOrderItemFpo.getSoLineItem());
                        shippingItem.setProductDesc(salesOrderItemFpo.getDescription());
                    }
                    break;
                case PO:
                    PartFpo partFpo = getPartRepository().findById(shipItem.getItemId());
                    shippingItem.setProductNumber(partFpo.getNum());
                    shippingItem.setProductDesc(partFpo.getDescription());
                    shippingItem.setUPC(partFpo.getUpc());
                    weight = partFpo.getWeight();
                    if (shipItem.getUomId() != partFpo.getUomId()) {
                        weight = UOMUtil.convertQty(weight, shipItem.getUomId(), partFpo.getUomId(), true);
                    }
                    weightUom = objectManager.getUom(partFpo.getWeightUomId());
                    PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(shipItem.getPoItemId());
                    if (poItemFpo != null && poItemFpo.getId() > 0) {
                        shippingItem.setOrderLineItem(poItemFpo.getPoLineItem());
                        shippingItem.setProductDesc(poItemFpo.getDescription());
                    }
                    break;
                case TO:
                    partFpo = getPartRepository().findById(shipItem.getItemId());
                    shippingItem.setProductNumber(partFpo.getNum());
                    shippingItem.setProductDesc(partFpo.getDescription());
                    shippingItem.setUPC(partFpo.getUpc());
                    weight = partFpo.getWeight();
                    if (shipItem.getUomId() != partFpo.getUomId()) {
                        weight = UOMUtil.convertQty(weight, shipItem.getUomId(), partFpo.getUomId(), true);
                    }
                    weightUom = objectManager.getUom(partFpo.getWeightUomId());
                    XoItemFpo toItemFpo = getXoItemRepository().findById(shipItem.getXoItemId());
                    if (toItemFpo != null && toItemFpo.getId() > 0) {
                        shippingItem.setOrderLineItem(toItemFpo.getLineItem());
                    }
                    break;
                default:
                    throw new FbiException(FbiMessage.SHIPMENT_INVALID, "Unknown Order Type.");
            }

            shippingItem.setWeight(weight);
            shippingItem.setWeightUOM(weightUom);

            // Items sold by weight use their own quantity as their weight. Other items use the
            // unit weight, converted to the display UOM, with zero when there is no conversion.
            if (shippingItem.getUOM().getType() == UOMTypeConst.WEIGHT) {
                UOMQuantity weightUomQty = new UOMQuantityImpl(shippingItem.getQuantityShipped(), shippingItem.getUOM());
                weight = weightUomQty.getQuantity(displayWeightUom);

                if (weight == null) {
                    weight = Quantity.ZERO;
                }

                shippingItem.setDisplayWeight(weight);
                shippingItem.setDisplayWeightUOM(displayWeightUom);
            } else if (displayWeightUom.getUomId() != weightUom.getUomId()) {
                UOMQuantity weightUomQty = new UOMQuantityImpl(weight, weightUom);
                weight = weightUomQty.getQuantity(displayWeightUom);

                if (weight == null) {
                    weight = Quantity.ZERO;
                }

                shippingItem.setDisplayWeight(weight);
                shippingItem.setDisplayWeightUOM(displayWeightUom);
            } else {
                if (weight == null) {
                    weight = Quantity.ZERO;
                }

                shippingItem.setDisplayWeight(weight);
                shippingItem.setDisplayWeightUOM(weightUom);
            }

            shipItemList.add(shippingItem);
        }

        return shipItemList;
    }

    @FbReadOnlyTransactional
    public ShipFpo getShipFpo(String shipNum) {
        return getShipRepository().findByNum(shipNum);
    }

    @FbReadOnlyTransactional
    public ShipFpo getShipFpo(int shipId) {
        return getShipRepository().findById(shipId);
    }

    @FbReadOnlyTransactional
    public List<PackageTypeFpo> getPackageList() {
        return getPackageTypeRepository().findAll();
    }

    @FbTransactional
    public void fulfillShippingItems(int soId, Date shipDate) throws FBException, FbiException {
        List<SalesOrderItemFpo> soItems = getSoItemRepository().findAllBySOId(soId);

        for (SalesOrderItemFpo soItem : soItems) {
            // Status ids are compared numerically, so only lines whose status id is below
            // Fulfilled are changed.
            if (soItem.getTypeId() == SOItemTypeConst.SHIPPING.getId() 
            		&& soItem.getStatusId() < SOItemStatusConst.FULFILLED.getId()) {
                soItem.setStatusId(SOItemStatusConst.FULFILLED.getId());
                soItem.setDateLastFulfillment(shipDate);
                soItem.setQtyFulfilled(soItem.getQtyToFulfill());

                soItem = getSoItemRepository().save(soItem);
                // Raises the fulfilled event with no shipment id.
                logicSalesOrder.fireSoItemFulfilled(soItem.getId(), soItem.getQtyToFulfill(), soItem.getTotalCost(), soItem.getId(), shipDate, 0, 0);
            }
        }

        // Refreshes the sales order status after its shipping lines are fulfilled.
        updateOrderStatus(soId, OrderTypeConst.SO.getId());

        // Customer parts are updated for every line in the list loaded at the start of this
        // method.
        updateCustomerParts(soId, soItems);

        // The unposted posting is found by sales order id, and its invoice is recalculated and
        // saved.
        PostSoFpo postSoFpo = getPostSoRepository().findUnPostedBySoId(soId);

        logicAccounting.calculateInvoice(postSoFpo);
        getPostSoRepository().save(postSoFpo);
    }

    /**
     * Updates customer part records for each line, but only when the order exists and has a
     * positive customer id.
     */
    private void updateCustomerParts(int soId, List<SalesOrderItemFpo> soItemList) {
        SalesOrderFpo orderFpo = getSoRepository().findById(soId);

        if (orderFpo == null) {
            return;
        }

        int customerId = orderFpo.getCustomerId();
        if (customerId > 0) {
            for (SalesOrderItemFpo soItemFpo : soItemList) {
                logicCustomerPart.updateCustomerPart(soItemFpo.getDateLastFulfillment(), customerId, soItemFpo, soItemFpo.getUnitPrice());
            }
        }
    }

    /**
     * Refreshes order status by order id; unknown order types are ignored.
     */
    private void updateOrderStatus(int orderId, int orderTypeId) throws FbiException {
        switch (OrderTypeConst.getConstant(orderTypeId)) {
            case SO:
                logicSalesOrder.updateStatus(orderId);
                break;
            case PO:
                logicPurchaseOrder.updateStatus(orderId);
                break;
            case TO:
                logicTransferOrder.updateStatus(orderId);
                break;
            default:
                break;
        }
    }

    @FbTransactional
    public void pickToShip(PickFpo pickFpo, ArrayList<Integer> itemIdList) throws FbiException {
        List<PickItemFpo> pickItems = new ArrayList<>();

        for (Integer id : itemIdList) {
            PickItemFpo pickItemFpo = getPickItemRepository().findById(id);
            pickItems.add(pickItemFpo);
        }

        pickToShip(pickFpo, pickItems);

        for (PickItemFpo pickItemFpo : pickItems) {
            getPickItemRepository().save(pickItemFpo);
        }
    }

    @FbTransactional
    public void pickToShip(PickFpo pickFpo, List<PickItemFpo> pickItemList) throws FbiException {
        // Auto-pack is read once and applies only to shipments created in this call.
        boolean autoPack = SystemPropertyConst.SHIP_AUTO_PACK.getBoolean();
        // Maps "orderType:orderId" to the shipment id and its default carton id.
        Map<String, Integer[]> shipmentMap = new HashMap<>();

        // The first pass runs once for each distinct order among the pick items.
        for (Integer[] o : LogicPick.getOrdersFromItems(pickItemList)) {
            int orderTypeId = o[0];
            int orderId = o[1];

            // Validates the order's status and finds its Entered shipments in the pick's location
            // group.
            GetOrdersShipRecords getOrdersShipRecords = new GetOrdersShipRecords(pickFpo.getLocationGroupId(), orderTypeId, orderId).invoke();
            List<ShipFpo> shipFpoList = getOrdersShipRecords.getShipFpoList();
            ShipFpo shipFpo;
            ShipCartonFpo shipCartonFpo;

            // An order with an Entered shipment in this location group reuses that shipment's
            // first item's carton. Otherwise a shipment and a first carton are created.
            if (!Util.isEmpty(shipFpoList)) {
                shipFpo = shipFpoList.get(0);
                List<ShipItemFpo> shipItems = getShipItemRepository().findAllByShipId(shipFpo.getId());
                // Assumes the existing shipment has at least one item; an empty shipment makes
                // get(0) throw.
                ShipItemFpo shipItem = shipItems.get(0);
                shipCartonFpo = getShipCartonRepository().findById(shipItem.getShipCartonId());
            } else {
                Date dateCreated = new Date();
                SalesOrderFpo soFpo = getOrdersShipRecords.getSoFpo();
                PurchaseOrderFpo poFpo = getOrdersShipRecords.getPoFpo();
                XoFpo toFpo = getOrdersShipRecords.getXoFpo();
                // A new shipment is created with carton number 1.
                shipFpo = createShipFpo(pickFpo, autoPack, orderTypeId, orderId, soFpo, poFpo, toFpo, dateCreated);
                shipCartonFpo = createShipCartonFpo(orderTypeId, orderId, shipFpo.getId(), dateCreated, shipFpo.getCarrierId());
            }

            shipmentMap.put(orderTypeId + ":" + orderId, new Integer[]{shipFpo.getId(), shipCartonFpo.getId()});
        }

        for (PickItemFpo pickItemFpo : pickItemList) {
            String shipmentKey = pickItemFpo.getOrderTypeId() + ":" + pickItemFpo.getOrderId();
            Integer[] shipmentData = shipmentMap.get(shipmentKey);
            // The shipment is reloaded for each pick item, since earlier items may have saved it.
            ShipFpo shipFpo = getShipRepository().findById(shipmentData[0]);

            int partOrProductId;
            int orderItemUomId;

            switch (OrderTypeConst.getConstant(pickItemFpo.getOrderTypeId())) {
                case SO:
                    SalesOrderItemFpo salesOrderItemFpo = getSoItemRepository().findById(pickItemFpo.getSoItemId());
                    // The line must have quantity left to fulfil and must not be Void, Closed
                    // Short or Entered.
                    if (salesOrderItemFpo.getQtyToFulfill().equals(salesOrderItemFpo.getQtyFulfilled()) || salesOrderItemFpo.getStatusId() == SOItemStatusConst.VOID.getId() || salesOrderItemFpo.getStatusId() == SOItemStatusConst.CLOSED_SHORT.getId() || salesOrderItemFpo.getStatusId() == SOItemStatusConst.ENTERED.getId()) {
                        throw new IllegalStateException("The Sales Order Item data is not valid");
                    }
                    partOrProductId = salesOrderItemFpo.getProductId();
                    orderItemUomId = salesOrderItemFpo.getUomId();
                    // Ship ownership is false for sales, true for purchases, and for transfers
                    // true only for receive items.
                    shipFpo.setOwnerIsFrom(false);
                    shipFpo = saveAndFireEvent(shipFpo);
                    break;
                case PO:
                    PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(pickItemFpo.getPoItemId());
                    if (poItemFpo.getQtyToFulfill().equals(poItemFpo.getQtyFulfilled()) || poItemFpo.getStatusId() == POItemStatusConst.VOID.getId() || poItemFpo.getStatusId() == POItemStatusConst.CLOSED_SHORT.getId() || poItemFpo.getStatusId() == POItemStatusConst.ENTERED.getId()) {
                        throw new IllegalStateException("The Purchase Order Item data is not valid");
                    }
                    partOrProductId = poItemFpo.getPartId();
                    orderItemUomId = poItemFpo.getUomId();
                    shipFpo.setOwnerIsFrom(true);
                    shipFpo = saveAndFireEvent(shipFpo);
                    break;
                case TO:
                    XoItemFpo toItemFpo = getXoItemRepository().findById(pickItemFpo.getXoItemId());
                    if (toItemFpo.getQtyToFulfill().equals(toItemFpo.getQtyFulfilled()) || toItemFpo.getStatusId() == TOItemStatusConst.VOID.getId() || toItemFpo.getStatusId() == TOItemStatusConst.CLOSED_SHORT.getId() || toItemFpo.getStatusId() == TOItemStatusConst.ENTERED.getId()) {
                        throw new IllegalStateException("The Transfer Order Item data is not valid");
                    }
                    partOrProductId = toItemFpo.getPartId();
                    orderItemUomId = toItemFpo.getUomId();
                    shipFpo.setOwnerIsFrom(toItemFpo.getTypeId() == TOItemTypeConst.DATA_RECEIVE.getId());
                    shipFpo = saveAndFireEvent(shipFpo);
                    break;
                default:
                    FBLogger.error("Unknown Order Type");
                    throw new IllegalStateException("The order type is not valid");
            }

            // The pick's tracking is copied onto the ship items below.
            Tracking pickItemTracking = objectManager.getTracking(RecordTypeConst.PICK_ITEM, pickItemFpo.getId());

            CartonTypeFpo cartonTypeFpo = null;
            boolean autoFillCartons = false;
            Quantity qtyFillCarton = Quantity.ZERO;

            // Only sales products can auto-fill cartons, and only when the product defines a
            // positive carton count.
            if (OrderTypeConst.getConstant(pickItemFpo.getOrderTypeId()) == OrderTypeConst.SO) {
                ProductFpo productFpo = getProductRepository().findById(partOrProductId);

                if (productFpo.getCartonCount().greaterThan(Quantity.ZERO)) {
                    autoFillCartons = true;
                    // The carton count is converted from the product UOM to the line UOM; for
                    // example, 12 per carton with a line in dozens gives 1.
                    qtyFillCarton = UOMUtil.convertQty(productFpo.getCartonCount(), productFpo.getUomId(), orderItemUomId, true);
                    cartonTypeFpo = getCartonTypeRepository().findById(productFpo.getDefaultCartonTypeId());
                }
            }

            /* get or create the default carton */
            Integer defaultCartonId = shipmentData[1];
            ShipCartonFpo defaultCartonFpo;
            // With auto-fill, a default carton that already holds items is not reused; a new
            // carton is started.
            if (autoFillCartons && getShipItemRepository().countShipItems(defaultCartonId) > 0) {
                defaultCartonFpo = createShipCartonFpo(OrderTypeConst.getConstant(pickItemFpo.getOrderTypeId()).getId(), pickItemFpo.getOrderId(), shipFpo.getId(), new Date(), shipFpo.getCarrierId());
            } else {
                defaultCartonFpo = getShipCartonRepository().findById(defaultCartonId);
            }
            // Applies the product's default carton type dimensions to the carton.
            if (cartonTypeFpo != null) {
                setDefaultCartonDimensions(defaultCartonFpo, cartonTypeFpo);
                defaultCartonFpo = getShipCartonRepository().save(defaultCartonFpo);
            }

            // The picked quantity is converted to the order line's UOM.
            Quantity qtyPicked = pickItemFpo.getQty();
            if (orderItemUomId != pickItemFpo.getUomId()) {
                qtyPicked = UOMUtil.convertQty(qtyPicked, pickItemFpo.getUomId(), orderItemUomId, true);
            }

            // Returns an existing ship item to merge into, or a new one.
            ShipItemFpo shipItem = getShipItem(pickItemFpo, shipFpo, partOrProductId, pickItemTracking, autoFillCartons);
            // The picked quantity is added to whatever the item already held.
            shipItem.setQtyShipped(qtyPicked.add(shipItem.getQtyShipped()));
            shipItem.setUomId(orderItemUomId);

            PartFpo partFpo = getPartRepository().findById(pickItemFpo.getPartId());
            if (partFpo.getUomId() != shipItem.getUomId()) {
                // Quantities left just below a whole number by UOM conversion are rounded up. For
                // example, 2.99996 becomes 3, since the difference 0.00004 is below 0.00005.
                double diff = shipItem.getQtyShipped().roundUp().subtract(shipItem.getQtyShipped()).doubleValue();
                if (diff < 0.00005) {
                    shipItem.setQtyShipped(shipItem.getQtyShipped().roundUp());
                }
            }

            shipItem.setShipId(shipFpo.getId());
            pickItemFpo.setShipId(shipFpo.getId());
            shipItem.setOrderId(pickItemFpo.getOrderId());
            shipItem.setSoItemId(pickItemFpo.getSoItemId());
            shipItem.setPoItemId(pickItemFpo.getPoItemId());
            shipItem.setXoItemId(pickItemFpo.getXoItemId());
            shipItem.setOrderTypeId(pickItemFpo.getOrderTypeId());
            shipItem.setItemId(partOrProductId);
            // Only inventory parts carry the pick's tag; other parts get tag 0.
            if (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()) {
                shipItem.setTagId(pickItemFpo.getTagId());
            } else {
                shipItem.setTagId(0L);
            }
            shipItem.setShipCartonId(defaultCartonFpo.getId());

            // Index into the pick's serial list where the next carton's serials start.
            int offset = 0;
            if (autoFillCartons) {

                // The carton size in part UOM, truncated to an integer, is the number of serials
                // each full carton takes.
                Quantity qtySnInPartUom = UOMUtil.convertQty(qtyFillCarton, orderItemUomId, partFpo.getUomId(), true);
                int qtySn = qtySnInPartUom.intValue();
                // Splits the item into full cartons of qtyFillCarton. For example, 25 with a
                // carton size of 10 gives cartons of 10 and 10, and 5 goes on. offset moves by
                // each carton's serial count, so each carton gets the next slice of serials.
                while (shipItem.getQtyShipped().greaterThan(qtyFillCarton)) {
                    Quantity qtyRemaining = shipItem.getQtyShipped().subtract(qtyFillCarton);
                    shipItem.setQtyShipped(qtyFillCarton);
                    shipItem = getShipItemRepository().save(shipItem);
                    saveShipItemTracking(offset, qtySn, pickItemFpo, pickItemTracking, defaultCartonFpo, shipItem, partFpo);
                    // A clone carries the remainder to the next new carton.
                    shipItem = shipItem.clone();
                    shipItem.setQtyShipped(qtyRemaining);
                    defaultCartonFpo = createShipCartonFpo(OrderTypeConst.getConstant(pickItemFpo.getOrderTypeId()).getId(), pickItemFpo.getOrderId(), shipFpo.getId(), new Date(), shipFpo.getCarrierId());
                    shipItem.setShipCartonId(defaultCartonFpo.getId());
                    if (cartonTypeFpo != null) {
                        setDefaultCartonDimensions(defaultCartonFpo, cartonTypeFpo);
                        defaultCartonFpo = getShipCartonRepository().save(defaultCartonFpo);
                    }
                    offset += qtySn;
                }

                // A partial remainder first tries to fill an existing Entered carton that already
                // holds this item and still has room. When it moves, its unused new carton is
                // deleted.
                if (shipItem.getQtyShipped().lessThan(qtyFillCarton)) {
                    ShipCartonFpo existingCarton = null;
                    // Looks at cartons of the order in Entered shipments, using the sales order
                    // type id.
                    List<ShipCartonFpo> cartonList = getShipCartonRepository().findAll(shipItem.getOrderId(), OrderTypeConst.SO.getId(), ShipStatusConst.ENTERED);
                    for (ShipCartonFpo shipCartonFpo : cartonList) {
                        List<ShipItemFpo> shipItemList = getShipItemRepository().findAllByShipCartonId(shipCartonFpo.getId());
                        ShipItemFpo compatibleShipItem = null;
                        Quantity qtyInCarton = Quantity.ZERO;
                        for (ShipItemFpo existingItem : shipItemList) {
                            if (shipItem.getItemId().equals(existingItem.getItemId())) {
                                qtyInCarton = qtyInCarton.add(existingItem.getQtyShipped());

                                boolean compatibleOrderItem = existingItem.getSoItemId() == shipItem.getSoItemId() && existingItem.getPoItemId() == shipItem.getPoItemId() && existingItem.getXoItemId() == shipItem.getXoItemId();
                                // An existing item is merged into only when the order line,
                                // tracking and work order item all match, so merged rows keep
                                // uniform tracking.
                                if (compatibleShipItem == null && shipItem.getTagId() > 0 && compatibleOrderItem) {
                                    Tag tag = objectManager.getTag(existingItem.getTagId());

                                    if (tag == null) {
                                        throw new FbiException(FbiMessage.TAG_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.TAG_NOT_FOUND, existingItem.getTagId()));
                                    }

                                    TagFpo pickItemTag = getTagRepository().findById(pickItemFpo.getTagId());

                                    if (tag.isCompatible(pickItemTracking) && tag.getWOItemID() == pickItemTag.getWoItemId()) {
                                        compatibleShipItem = existingItem;
                                    }
                                }
                            }
                        }

                        // Cartons without this item, or ones already full, are skipped.
                        if (qtyInCarton.isZero() || !qtyInCarton.lessThan(qtyFillCarton)) {
                            continue;
                        }

                        // The room left; for example, a carton size of 10 holding 7 leaves 3.
                        Quantity qtyAvailableInCarton = qtyFillCarton.subtract(qtyInCarton);
                        existingCarton = shipCartonFpo;
                        shipItem.setShipCartonId(shipCartonFpo.getId());

                        // The remainder fits into the compatible item and is merged into it.
                        if (compatibleShipItem != null && shipItem.getQtyShipped().lessThanOrEqualTo(qtyAvailableInCarton)) {
                            compatibleShipItem.setQtyShipped(compatibleShipItem.getQtyShipped().add(shipItem.getQtyShipped()));

                            shipItem = compatibleShipItem;
                        } else if (shipItem.getQtyShipped().greaterThan(qtyAvailableInCarton)) {
                            Quantity qtyRemaining = shipItem.getQtyShipped().subtract(qtyAvailableInCarton);

                            if (compatibleShipItem != null) {
                                compatibleShipItem.setQtyShipped(compatibleShipItem.getQtyShipped().add(qtyAvailableInCarton));
                                shipItem = compatibleShipItem;
                            } else {
                                shipItem.setQtyShipped(qtyAvailableInCarton);
                            }

                            shipItem = getShipItemRepository().save(shipItem);
                            qtySnInPartUom = UOMUtil.convertQty(shipItem.getQtyShipped(), orderItemUomId, partFpo.getUomId(), true);
                            qtySn = qtySnInPartUom.intValue();
                            saveShipItemTracking(offset, qtySn, pickItemFpo, pickItemTracking, existingCarton, shipItem, partFpo);
                            offset += qtySn;

                            shipItem = shipItem.clone();
                            shipItem.setQtyShipped(qtyRemaining);
                            shipItem.setShipCartonId(defaultCartonFpo.getId());
                        }

                        // Only the first carton with room is used.
                        break;
                    }

                    // When the remainder moved to an existing carton, the unused default carton is
                    // deleted and the existing carton takes its place for tracking.
                    if (defaultCartonFpo.getId() != shipItem.getShipCartonId()) {
                        removeShipUpsCartonDetails(defaultCartonFpo.getId());
                        getShipCartonRepository().delete(defaultCartonFpo);
                        defaultCartonFpo = existingCarton;
                    }
                }
            }

            // Final save of the last piece, followed by its serial slice and the carton update.
            shipItem = getShipItemRepository().save(shipItem);
            Quantity qtyShippedInPartUom = UOMUtil.convertQty(shipItem.getQtyShipped(), orderItemUomId, partFpo.getUomId(), true);
            saveShipItemTracking(offset, qtyShippedInPartUom.intValue(), pickItemFpo, pickItemTracking, defaultCartonFpo, shipItem, partFpo);
        }

        // Carton counts are refreshed at the end, since cartons may have been added or removed
        // above.
        for (Integer[] ids : shipmentMap.values()) {
            Integer shipId = ids[0];
            ShipFpo shipFpo = getShipRepository().findById(shipId);
            shipFpo.setCartonCount(getShipCartonRepository().countCartons(shipId));
            getShipRepository().save(shipFpo);
        }
    }

    /**
     * With auto-fill every piece is a new item. Otherwise it merges into an existing item with the
     * same shipment, tag, product and order line, but only when the pick's tag exists and its
     * tracking matches.
     */
    private ShipItemFpo getShipItem(PickItemFpo pickItemFpo, ShipFpo shipFpo, int partOrProductId, Tracking pickItemTracking, boolean autoFillCartons) throws FbiException {
        if (autoFillCartons) {
            return new ShipItemFpo();
        }

        ShipItemFpo shipItem = getShipItemRepository().findExistingShipItem(shipFpo.getId(), pickItemFpo.getTagId(), partOrProductId, pickItemFpo.getSoItemId(), pickItemFpo.getPoItemId(), pickItemFpo.getXoItemId());
        if (shipItem == null) {
            return new ShipItemFpo();
        }

        Tag tag = objectManager.getTag(pickItemFpo.getTagId());

        if (tag == null || !tag.isCompatible(pickItemTracking)) {
            return new ShipItemFpo();
        }

        return shipItem;
    }

    /**
     * Rebuilds the ship item's tracking from its slice of the pick's serials plus the serials it
     * already had, then recomputes the carton's weight, gives it an SSCC, saves it and makes sure
     * it has a UPS detail row.
     */
    private void saveShipItemTracking(int offset, int qtySn, PickItemFpo pickItemFpo, Tracking pickItemTracking, ShipCartonFpo defaultCartonFpo, ShipItemFpo shipItem, PartFpo partFpo) {
        Quantity qtyTracking = UOMUtil.convertQty(shipItem.getQtyShipped(), shipItem.getUomId(), partFpo.getUomId(), true);

        Tracking shipItemTracking = objectManager.getTracking(RecordTypeConst.SHIP_ITEM, shipItem.getId());

        // Works on a clone so that the pick's own tracking is not changed.
        Tracking clonedPickItemTracking = pickItemTracking.clone();
        List<SerialBox> serialList = clonedPickItemTracking.getSerialList();
        // Takes this carton's slice of the pick's serials when enough exist; otherwise the full
        // list is used. The serials already on the ship item are appended.
        if (!Util.isEmpty(serialList) && serialList.size() >= offset + qtySn) {
            // For example, offset 10 and qtySn 10 with 25 serials take indexes 10 to 19.
            serialList = new ArrayList<>(serialList.subList(offset, offset + qtySn));
        }

        serialList.addAll(shipItemTracking.getSerialList());
        // The tracked quantity is set to the number of serials in the merged list.
        clonedPickItemTracking.setSerialList(new Quantity(serialList.size()), serialList);
        deleteSaveAssocTracking(clonedPickItemTracking, shipItem, qtyTracking);

        // The carton weight is rebuilt from all of its items, not adjusted by difference.
        defaultCartonFpo.setFreightWeight(calcCartonWeight(defaultCartonFpo));
        addSscc(defaultCartonFpo);

        defaultCartonFpo = getShipCartonRepository().save(defaultCartonFpo);

        // Saves the carton's stored UPS details, or a new row when none exists.
        logicUps.saveShipUpsCartonDetails(setupShipUpsCartonDetails(defaultCartonFpo.getId()));
    }

    /**
     * Returns the stored UPS detail row for a carton, or a new one linked to it.
     */
    private ShipUpsCartonDetailsFpo setupShipUpsCartonDetails(int cartonId) {
        ShipUpsCartonDetailsFpo cartonDetails = getShipUPSCartonDetailsRepository().findByCartonId(cartonId);

        if (cartonDetails == null) {
            cartonDetails = new ShipUpsCartonDetailsFpo();
            cartonDetails.setShipCartonId(cartonId);
        }

        return cartonDetails;
    }

    /**
     * Adds up the weights of the carton's items in the ship weight UOM.
     */
    private Quantity calcCartonWeight(ShipCartonFpo carton) {
        Quantity totalWeight = Quantity.ZERO;

        for (ShipItemFpo shipItem : getShipItemRepository().findAllByShipCartonId(carton.getId())) {
            Quantity itemWeight = getItemWeight(shipItem);
            totalWeight = totalWeight.add(itemWeight);
        }

        return totalWeight;
    }

    /**
     * Finds the part, and the product or part id, behind a ship item for the weight calculation;
     * unknown order types weigh zero.
     */
    private Quantity getItemWeight(ShipItemFpo shipItem) {
        int partOrProductId;

        PartFpo partFpo;
        switch (OrderTypeConst.getConstant(shipItem.getOrderTypeId())) {
            case SO:
                SalesOrderItemFpo soItemFpo = getSoItemRepository().findById(shipItem.getSoItemId());
                partOrProductId = soItemFpo.getProductId();
                ProductSearchImpl product = CacheListType.PRODUCT.getFbData(soItemFpo.getProductId());
                partFpo = getPartRepository().findById(product.getPartID());
                break;
            case PO:
                PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(shipItem.getPoItemId());
                partOrProductId = poItemFpo.getPartId();
                partFpo = getPartRepository().findById(poItemFpo.getPartId());
                break;
            case TO:
                XoItemFpo xoItemFpo = getXoItemRepository().findById(shipItem.getXoItemId());
                partOrProductId = xoItemFpo.getPartId();
                partFpo = getPartRepository().findById(xoItemFpo.getPartId());
                break;
            default:
                FBLogger.error("Unknown Order Type");
                return Quantity.ZERO;
        }

        return getItemWeight(shipItem, partFpo, partOrProductId);
    }

    /**
     * Computes an item's weight as unit weight times quantity, in the ship weight UOM.
     */
    private Quantity getItemWeight(ShipItemFpo shipItem, PartFpo partFpo, int productId) {
        // Default weight UOM id 1 applies only when the order type is unrecognised, in which case
        // the weight stays zero.
        int weightUomId = 1;
        Quantity weight = Quantity.ZERO;
        Quantity baseQtyShipped = shipItem.getQtyShipped();

        ProductFpo productFpo;
        switch (OrderTypeConst.getConstant(shipItem.getOrderTypeId())) {
            case SO:
                productFpo = getProductRepository().findById(productId);
                weightUomId = productFpo.getWeightUomId();
                weight = productFpo.getWeight();

                UOM productUom = UOMUtil.getUom(productFpo.getUomId(), true);

                // A product sold in a weight UOM weighs its shipped quantity, so the multiplier
                // becomes one before any UOM conversion.
                if (productUom.getType() == UOMTypeConst.WEIGHT) {
                    weight = baseQtyShipped;
                    weightUomId = productFpo.getUomId();
                    baseQtyShipped = Quantity.ONE;
                }

                // For example, a unit weight of 2 with 3 each shipped gives 6.
                if (shipItem.getUomId() != productFpo.getUomId()) {
                    baseQtyShipped = UOMUtil.convertQty(baseQtyShipped, shipItem.getUomId(), productFpo.getUomId(), true);
                }
                break;
            case PO:
            case TO:
                weightUomId = partFpo.getWeightUomId();
                weight = partFpo.getWeight();

                if (shipItem.getUomId() != partFpo.getUomId()) {
                    baseQtyShipped = UOMUtil.convertQty(baseQtyShipped, shipItem.getUomId(), partFpo.getUomId(), true);
                }
                break;
            default:
                FBLogger.error("Unknown Order Type");
                break;
        }

        // When the quantity conversion returns null, the multiplication is skipped and the unit
        // weight is kept as it is.
        if (baseQtyShipped != null) {
            weight = weight.multiply(baseQtyShipped);
        }

        int defaultWeightUomId = getWeightUomId();
        if (defaultWeightUomId != weightUomId) {
            // A missing weight conversion gives zero.
            weight = UOMUtil.convertQty(weight, weightUomId, defaultWeightUomId, true);
            if (weight == null) {
                weight = Quantity.ZERO;
            }
        }

        return weight;
    }

    /**
     * Creates the next numbered carton of a shipment with the default carton type's dimensions, an
     * SSCC and a UPS detail row.
     */
    private ShipCartonFpo createShipCartonFpo(int orderTypeId, int orderId, int shipRecordId, Date dateCreated, int carrierId) {
        ShipCartonFpo shipCartonFpo = new ShipCartonFpo();

        CartonTypeFpo defaultType = getCartonTypeRepository().findDefaultType();
        setDefaultCartonDimensions(shipCartonFpo, defaultType);
        shipCartonFpo.setDateCreated(dateCreated);
        shipCartonFpo.setOrderTypeId(orderTypeId);
        shipCartonFpo.setOrderId(orderId);
        shipCartonFpo.setShipId(shipRecordId);
        shipCartonFpo.setCarrierId(carrierId);
        // Carton numbers are sequential within the shipment: the current count plus one.
        shipCartonFpo.setCartonNum(getShipCartonRepository().countCartons(shipRecordId) + 1);
        // The SSCC is assigned before the carton is first saved.
        addSscc(shipCartonFpo);
        shipCartonFpo = getShipCartonRepository().save(shipCartonFpo);

        logicUps.saveShipUpsCartonDetails(setupShipUpsCartonDetails(shipCartonFpo.getId()));

        return shipCartonFpo;
    }

    /**
     * A null carton type leaves the dimensions unchanged.
     */
    private void setDefaultCartonDimensions(ShipCartonFpo shipCartonFpo, CartonTypeFpo defaultType) {
        if (defaultType != null) {
            shipCartonFpo.setLen(defaultType.getLen());
            shipCartonFpo.setWidth(defaultType.getWidth());
            shipCartonFpo.setHeight(defaultType.getHeight());
            shipCartonFpo.setSizeUOM(defaultType.getSizeUOM());
        }
    }

    /**
     * Creates and saves a shipment for an order, copying its carrier, FOB, contact, ship-to and
     * note, and records a history entry.
     */
    private ShipFpo createShipFpo(PickFpo pickFpo, boolean autoPack, int orderTypeId, int orderId, SalesOrderFpo soFpo, PurchaseOrderFpo poFpo, XoFpo toFpo, Date dateCreated) {
        ShipFpo shipFpo = new ShipFpo();
        // Starts from the default custom field values, and copies the pick's custom fields when
        // the property allows.
        shipFpo.setCustomFieldMap(LogicCustomField.createCustomFieldMap(logicCustomField.getCustomFieldValues(RecordTypeConst.SHIP, true)));
        if (SystemPropertyConst.PICK_CUSTOM_FIELDS_TO_SHIP.getBoolean()) {
            LogicCustomField.mapCustomFields(pickFpo.getCustomFieldMap(), shipFpo, RecordTypeConst.PICK, RecordTypeConst.SHIP);
        }

        // Auto-pack creates the shipment as Packed; otherwise it starts as Entered.
        if (autoPack) {
            shipFpo.setStatusId(ShipStatusConst.PACKED.getId());
        } else {
            shipFpo.setStatusId(ShipStatusConst.ENTERED.getId());
        }

        shipFpo.setDateCreated(dateCreated);
        shipFpo.setOrderTypeId(orderTypeId);
        shipFpo.setLocationGroupId(pickFpo.getLocationGroupId());
        // The new record has no id yet, so no existing shipment is excluded when looking for the
        // highest ship number.
        String shipNum = getNewShipNumber(shipFpo.getId(), orderId, orderTypeId);
        shipFpo.setNum(shipNum);
        shipFpo.setCarrierServiceId(0);

        switch (OrderTypeConst.getConstant(orderTypeId)) {
            case SO:
                if (shipFpo.getId() <= 0) {
                    shipFpo.setNote(soFpo.getNote());
                }

                shipFpo.setSoId(orderId);
                shipFpo.setCarrierId(soFpo.getCarrierId());
                shipFpo.setCarrierServiceId(soFpo.getCarrierServiceId());
                shipFpo.setFOBPointId(soFpo.getFobPointId());
                shipFpo.setShipToId(soFpo.getCustomerId());
                shipFpo.setContact(soFpo.getCustomerContact());
                // Sales shipments copy the order's ship-to address; purchase shipments use the
                // vendor's remit-to fields.
                LogicAddress.setShippingAddress(soFpo, shipFpo);
                break;
            case PO:
                if (shipFpo.getId() <= 0) {
                    shipFpo.setNote(poFpo.getNote());
                }

                shipFpo.setPoId(orderId);
                shipFpo.setCarrierId(poFpo.getCarrierId());
                shipFpo.setCarrierServiceId(poFpo.getCarrierServiceId());
                shipFpo.setFOBPointId(poFpo.getFobPointId());
                shipFpo.setShipToId(poFpo.getVendorId());
                shipFpo.setContact(poFpo.getVendorContact());
                shipFpo.setShipToName(poFpo.getRemitToName());
                shipFpo.setShipToAddress(poFpo.getRemitAddress());
                shipFpo.setShipToCity(poFpo.getRemitCity());
                shipFpo.setShipToStateId(poFpo.getRemitStateId());
                shipFpo.setShipToCountryId(poFpo.getRemitCountryId());
                shipFpo.setShipToZip(poFpo.getRemitZip());
                break;
            case TO:
                if (shipFpo.getId() <= 0) {
                    shipFpo.setNote(toFpo.getNote());
                }

                shipFpo.setXoId(orderId);
                shipFpo.setCarrierId(toFpo.getCarrierId());
                shipFpo.setCarrierServiceId(toFpo.getCarrierServiceId());
                // Transfer orders always use FOB point id 1.
                shipFpo.setFOBPointId(1);
                // The ship-to id is the owning side's location group.
                shipFpo.setShipToId(toFpo.isOwnerIsFrom() ? toFpo.getFromLGId() : toFpo.getShipToLGId());
                LogicAddress.setShippingAddress(toFpo, shipFpo);
                break;
            default:
                FBLogger.error("Unknown Order Type");
                break;
        }

        // Set to 1 because the caller creates the first carton right after.
        shipFpo.setCartonCount(1);
        addBillOfLading(shipFpo);
        shipFpo = saveAndFireEvent(shipFpo);

        // Records a "Shipment Created" history entry.
        logicOrderHistory.createOrderHistory(orderTypeId, orderId, "Shipment Created", RecordTypeConst.SHIP.getId(), shipFpo.getId());
        return shipFpo;
    }

    @FbReadOnlyTransactional
    public List<DeliveryConfirmationFpo> getDcisList() {
        return getDeliveryConfirmationRepository().findAll();
    }

    /**
     * Checks UPS carton limits, only when UPS integration is active and the carrier name matches
     * UPS.
     */
    private void validateForUps(Shipment shipment) {
        if (shipment == null) {
            return;
        }

        if (!logicUps.isIntegrated(true)) {
            return;
        }

        if (!isCarrierUps(shipment.getCarrier())) {
            return;
        }

        for (Carton carton : shipment.getCartons()) {
            // For UPS, cartons weighing 0 or less are raised to 1 and saved. Cartons over 150 are
            // rejected, as are cartons whose girth plus length, converted from centimetres when
            // needed, exceeds 165.
            if ((carton.getFreightWeight()).lessThanOrEqualTo(0)) {
                Quantity weight = Quantity.ONE;
                carton.setFreightWeight(weight);
                updateCartonWeight(carton.getID(), weight);
            } else if ((carton.getFreightWeight()).greaterThan(150)) {
                throw new ExceptionMainFree(CodeObjectConst.SHIP, CodeErrorConst.INVALID_INFORMATION_LISTED, new Object[] { shipment.getShipNumber(), String.format("%s weight cannot exceed %s lbs.", containerName, 150) });
            }

            // Size is the carton's girth plus the length from LogicUPS; centimetres are converted
            // to inches, and other UOMs are compared as they stand.
            Quantity size = carton.getGirth().add(LogicUPS.getLength(carton.getLen(), carton.getHeight(), carton.getWidth()));
            if (carton.getSizeUOM().equals(UOMConst.CENTIMETER.getCode())) {
                size = UOMUtil.convertQty(size, UOMConst.CENTIMETER.getId(), UOMConst.INCH.getId(), true);
            }

            if (size.greaterThan(165)) {
                throw new ExceptionMainFree(CodeObjectConst.SHIP, CodeErrorConst.INVALID_INFORMATION_LISTED, new Object[] { shipment.getShipNumber(), String.format("%s size cannot exceed %s in.", containerName, 165) });
            }
        }
    }

    /**
     * Stores a new freight weight on the carton.
     */
    private void updateCartonWeight(int cartonId, Quantity weight) {
        ShipCartonFpo cartonFpo = getShipCartonRepository().findById(cartonId);
        cartonFpo.setFreightWeight(weight);
        getShipCartonRepository().save(cartonFpo);
    }

    /**
     * Increments a dashed two-digit suffix, or appends "-01"; for example, "X100" becomes
     * "X100-01" and "X100-01" becomes "X100-02".
     */
    private String incrementShipNumber(String shipNum) {
        int lastIndex = shipNum.lastIndexOf('-');
        // With no dash, lastIndex is -1 and the check guards against a two-character number
        // matching length - 3; the -1 test rejects that case.
        if (lastIndex == shipNum.length() - 3 && lastIndex != -1) {
            String endChars = shipNum.substring(lastIndex + 1);
            int endNumbers = Integer.parseInt(endChars);

            // Keeps the two-digit suffix: "-08" becomes "-09", and "-09" becomes "-10". At "-99"
            // the result is "-100", which no longer matches the dash-plus-two-digits pattern, so a
            // later call appends "-01".
            if (endNumbers < 9) {
                shipNum = shipNum.substring(0, lastIndex) + "-0" + (endNumbers + 1);
            } else {
                shipNum = shipNum.substring(0, lastIndex) + "-" + (endNumbers + 1);
            }
        } else {
            shipNum += "-01";
        }

        return shipNum;
    }

    @FbTransactional
    public ShipFpo saveAndFireEvent(ShipFpo shipFpo) {
        shipFpo = getShipRepository().save(shipFpo);
        fireModuleChangedEvent(shipFpo, Module.SHIP);

        return shipFpo;
    }

    /**
     * Deletes the shipment and then fires the change event with the deleted record.
     */
    private void deleteAndFireEvent(ShipFpo shipFpo) {
        getShipRepository().delete(shipFpo);
        fireModuleChangedEvent(shipFpo, Module.SHIP);
    }

    @FbReadOnlyTransactional
    public List<CartonTypeFpo> getCartonTypeList() {
        return getCartonTypeRepository().findAll();
    }

    /**
     * Saves a carton type after checking its name and the default flag; a null input returns null.
     */
    @FbTransactional
    public CartonTypeFpo saveCartonType(CartonTypeFpo cartonTypeFpo) {
        if (cartonTypeFpo == null) {
            return null;
        }

        List<CartonTypeFpo> cartonTypeList = getCartonTypeList();

        for (CartonTypeFpo cartonType : cartonTypeList) {
            // Carton type names must be unique regardless of letter case.
            if (cartonTypeFpo.getName().equalsIgnoreCase(cartonType.getName()) && cartonTypeFpo.getId() != cartonType.getId()) {
                throw new ExceptionMainFree(CodeObjectConst.CARTON_TYPE, CodeErrorConst.DB_DUPLICATE, new Object[] {});
            }
        }

        // Only one carton type may be default, so the flag is cleared on all others before saving.
        if (cartonTypeFpo.isDefaultFlag()) {
            for (CartonTypeFpo cartonType : cartonTypeList) {
                if (cartonType.isDefaultFlag()) {
                    cartonType.setDefaultFlag(false);
                    getCartonTypeRepository().save(cartonType);
                }
            }
        }

        // The saved record is returned.
        return getCartonTypeRepository().save(cartonTypeFpo);
    }

    @FbTransactional
    public void deleteCartonType(int cartonTypeId) {
        // Deletes a carton type by id.
        getCartonTypeRepository().delete(cartonTypeId);
    }

    public static boolean isCarrierUps(String carrierName) {
        // Matches any carrier name containing "UPS" in upper case, so a name like "USPS" also
        // matches.
        return carrierName != null && carrierName.toUpperCase(Locale.US).contains("UPS");
    }

    /**
     * Matches names containing USPS or starting with STAMPS, in upper case.
     */
    public static boolean isCarrierUsps(String carrierName) {
        return carrierName != null && (carrierName.toUpperCase(Locale.US).contains("USPS") || carrierName.toUpperCase(Locale.US).startsWith("STAMPS"));
    }

    public static boolean isCarrierFedex(String carrierName) {
        // Matches names containing FEDEX, in upper case.
        return carrierName != null && carrierName.toUpperCase(Locale.US).contains("FEDEX");
    }

    public static int getWeightUomId() {
        // The configured ship weight UOM, or the regional default when the property is unset.
        return SystemPropertyConst.SHIP_DEFAULT_WEIGHT_UOM.getInteger(getDefaultWeightUomId());
    }

    /**
     * Lists each item's weight UOM that differs from the ship weight UOM and has no conversion to
     * it; the same UOM can appear more than once.
     */
    public static List<UOM> hasInvalidWeightUomConversion(List<ShippingItem> shipItems) {
        List<UOM> invalidUomList = new ArrayList<>();
        int defaultWeightUomId = getWeightUomId();

        for (ShippingItem shipItem : shipItems) {
            if (shipItem.getWeightUOM().getUomId() != defaultWeightUomId) {
                if (shipItem.getWeightUOM().getConversionTo(defaultWeightUomId) == null) {
                    invalidUomList.add(shipItem.getWeightUOM());
                }
            }
        }

        return invalidUomList;
    }

    public static int getDefaultWeightUomId() {
        // PropertyUtil.isUs chooses pounds; otherwise kilograms.
        if (PropertyUtil.isUs()) {
            return UOMConst.POUND.getId();
        } else {
            return UOMConst.KILOGRAM.getId();
        }
    }

    public static int getDefaultSizeUomId() {
        // PropertyUtil.isUs chooses feet; otherwise centimetres.
        if (PropertyUtil.isUs()) {
            return UOMConst.FOOT.getId();
        } else {
            return UOMConst.CENTIMETER.getId();
        }
    }

    public static int getSizeUomId() {
        // The configured size UOM, or the regional default when unset.
        return SystemPropertyConst.SHIP_DEFAULT_SIZE_UOM.getInteger(getDefaultSizeUomId());
    }

    /**
     * Create a url to the UPS site that will return tracking results for each of
     * the specified tracking numbers
     *
     * @param trackingNumbers list of tracking numbers
     * @return the url string
     */
    public static String getTrackingUrlUps(List<String> trackingNumbers) {
        if (Util.isEmpty(trackingNumbers)) {
            return "";
        }

        StringBuilder urlStr = new StringBuilder();
        // The count of numbers shown is the list size.
        urlStr.append(URLConst.EXT_TRACKING_UPS.getUrl()).append("?HTMLVersion=5.0&tracknums_displayed=");
        urlStr.append(trackingNumbers.size());
        urlStr.append("&TypeOfInquiryNumber=T&loc=en_US");

        for (int i = 0; i < trackingNumbers.size(); i++) {
            // UPS takes the tracking numbers in as "InquiryNumber1" etc...
            urlStr.append("&InquiryNumber");
            urlStr.append(i + 1);
            urlStr.append("=");
            urlStr.append(trackingNumbers.get(i));
        }

        urlStr.append("&AgreeToTermsAndConditions=yes&track.x=19&track.y=6");

        return urlStr.toString();
    }

    /**
     * Create a url to the USPS site that will return tracking results for each of
     * the specified tracking numbers
     *
     * @param trackingNumbers list of tracking numbers
     * @return the url string
     */
    public static String getTrackingUrlUsps(List<String> trackingNumbers) {
        if (Util.isEmpty(trackingNumbers)) {
            return "";
        }

        StringBuilder urlStr = new StringBuilder();
        // Every number is followed by a comma, including the last; for example, A and B give
        // "A,B,".
        urlStr.append(URLConst.EXT_TRACKING_USPS.getUrl()).append("?tLabels=");

        for (String trackingNumber : trackingNumbers) {
            // add each trackingNumber, separated by comma
            urlStr.append(trackingNumber).append(",");
        }

        return urlStr.toString();
    }

    /**
     * Create a url to the FEDEX site that will return tracking results for each of
     * the specified tracking numbers
     *
     * @param trackingNumbers list of tracking numbers
     * @return the url string
     */
    public static String getTrackingUrlFedex(List<String> trackingNumbers) {
        if (Util.isEmpty(trackingNumbers)) {
            return "";
        }

        StringBuilder urlStr = new StringBuilder();
        // Every number is followed by a comma, including the last.
        urlStr.append(URLConst.EXT_TRACKING_FEDEX.getUrl()).append("?ascend_header=1&clienttype=dotcom&cntry_code=us&language=english&tracknumbers=");

        for (String trackingNumber : trackingNumbers) {
            // add each trackingNumber, separated by comma
            urlStr.append(trackingNumber).append(",");
        }

        return urlStr.toString();
    }

    /**
     * Loads an order, rejects closed ones, and finds its Entered shipments in a location group;
     * invoke must run before the getters, which return null until then.
     */
    private class GetOrdersShipRecords {
        private int orderTypeId;
        private int orderId;
        private int locationGroupId;
        private SalesOrderFpo soFpo = null;
        private PurchaseOrderFpo poFpo = null;
        private XoFpo toFpo = null;
        private List<ShipFpo> shipFpoList;

        public GetOrdersShipRecords(int locationGroupId, int orderTypeId, int orderId) {
            this.locationGroupId = locationGroupId;
            this.orderTypeId = orderTypeId;
            this.orderId = orderId;
        }

        public SalesOrderFpo getSoFpo() {
            return soFpo;
        }

        public PurchaseOrderFpo getPoFpo() {
            return poFpo;
        }

        public XoFpo getXoFpo() {
            return toFpo;
        }

        public List<ShipFpo> getShipFpoList() {
            return shipFpoList;
        }

        /**
         * Fills in the order of the given type and the shipment list, then returns this for
         * chaining.
         */
        public GetOrdersShipRecords invoke() {
            OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
            switch (orderType) {
                case SO:
                    soFpo = getSoRepository().findById(orderId);
                    // Sales orders that are Closed Short, Fulfilled or Void cannot be shipped.
                    if (soFpo.getStatusId() == SOStatusConst.CLOSED_SHORT.getId() || soFpo.getStatusId() == SOStatusConst.FULFILLED.getId() || soFpo.getStatusId() == SOStatusConst.VOID.getId()) {
                        throw new IllegalStateException("The Sales Order is already " + SOStatusConst.getConstant(soFpo.getStatusId()).getName());
                    }
                    // The last argument is false for sales orders, true for purchase orders and,
                    // for transfers, follows whether the first item is a receive item; these are
                    // the same values pickToShip stores as ownerIsFrom.
                    shipFpoList = getShipRepository().findByOrderIdAndTypeAndStatusAndLocGrpId(orderId, orderTypeId, ShipStatusConst.ENTERED, locationGroupId, false);
                    break;
                case PO:
                    poFpo = getPoRepository().findById(orderId);
                    if (poFpo.getStatusId() == POStatusConst.CLOSED_SHORT.getId() || poFpo.getStatusId() == POStatusConst.FULFILLED.getId() || poFpo.getStatusId() == POStatusConst.VOID.getId()) {
                        throw new IllegalStateException("The Purchase Order  is already " + POStatusConst.getConstant(poFpo.getStatusId()));
                    }
                    shipFpoList = getShipRepository().findByOrderIdAndTypeAndStatusAndLocGrpId(orderId, orderTypeId, ShipStatusConst.ENTERED, locationGroupId, true);
                    break;
                case TO:
                    toFpo = getXoRepository().findById(orderId);
                    if (toFpo.getStatusId() == TOStatusConst.CLOSED_SHORT.getId() || toFpo.getStatusId() == TOStatusConst.FULFILLED.getId() || toFpo.getStatusId() == TOStatusConst.VOID.getId()) {
                        throw new IllegalStateException("The Transfer Order is already " + TOStatusConst.getConstant(toFpo.getStatusId()));
                    }
                    List<XoItemFpo> toItems = getXoItemRepository().findAllByXOId(toFpo.getId());
                    // The owner side is taken from the transfer order's first item, so a transfer
                    // order without items throws here.
                    XoItemFpo toItem = toItems.get(0);
                    shipFpoList = getShipRepository().findByOrderIdAndTypeAndStatusAndLocGrpId(orderId, orderTypeId, ShipStatusConst.ENTERED, locationGroupId, toItem.getTypeId() == TOItemTypeConst.DATA_RECEIVE.getId());
                    break;
                default:
                    FBLogger.error("Unknown Order Type");
                    throw new IllegalStateException("Unable to find Order by Type and ID");
            }
            return this;
        }
    }
}
