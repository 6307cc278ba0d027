/*
 * Serves the client's shipment requests. Each @ClientCalled handler reads keyed values from the
 * incoming EVEvent, delegates to LogicShipping (with LogicSalesOrder, LogicUPS or
 * LogicLocationGroup where needed), and fills a response built by EVEventUtil.createResponse.
 * getShipDetails, getShipDetailsForOrder and voidShipment build their replies the same way: the
 * ship record, the customer id only when positive, warnings, paid and negative-total flags when
 * the sales order resolves, image data and the Shipment object. saveShipment chains into
 * getShipDetails by writing the saved id back onto the request. Some handlers turn exceptions into
 * exception events, others let them propagate, and fulfillShippingItems rethrows them as
 * ExceptionMainFree.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.integration.LogicUPS;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.integration.ShipUpsDetailsFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.shipping.CartonTypeFpo;
import com.dortevia.fbdata.shipping.DeliveryConfirmationFpo;
import com.dortevia.fbdata.shipping.PackageTypeFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.warehouse.ShipSearch;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.impl.shipping.ShipNowOrder;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.integration.ups.Shipper;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * 
 * Module for shipments.
 * 
 */
@Controller
@Service
public class ShipModule extends BaseModule {

    /**
     * getShipDetails throws this same message in both failure cases: the request carries neither
     * lookup key, or the lookup finds nothing.
     */
    public static final String SHIPMENT_NOT_FOUND_MESSAGE = "Shipment not found.";

    public static final String PRINT_ALWAYS = "Always";
    public static final String PRINT_NEVER = "Never";
    public static final String PRINT_PROMPT = "Prompt";
    public static final int PFSI_DO_NOTHING = 1;
    public static final int PFSI_CONFIRM_FIRST = 2;
    public static final int PFSI_AUTO_FULFILL = 3;

    //
    // event key names
    //
    public static final String KEY_CARRIER_ID = "carrierID";
    /**
     * Also used to read the customer id out of the maps returned by logicShipping.getShipDetails
     * and voidShipment, so event keys and map keys must keep the same spelling.
     */
    public static final String KEY_CUSTOMER_ID = "CustomerID";
    public static final String KEY_CUSTOMER_NAME = "CustomerName";
    public static final String KEY_FULFILL_SERVICE_ITEM = "Fulfill Service Items";
    public static final String KEY_OVERRIDE_HOLD_STATUS = "Override Hold Status";
    public static final String KEY_ORDER_ID = "OrderID";
    public static final String KEY_ORDER_TYPE_ID = "OrderTypeID";
    public static final String KEY_ORDER_TYPE = "OrderType";
    public static final String KEY_SCHD_SHIP_DATE = "ScheduledShipDate";
    public static final String KEY_SCHD_SHIP_DATE_END = "ScheduledShipDateEnd";
    /**
     * getShipDetails checks this key before KEY_SHIP_TO_ORDER_NUM, and saveShipment writes it onto
     * the request so that the reload finds the saved record; saveShipments reads the same key as a
     * list of ids instead.
     */
    public static final String KEY_SHIP_ID = "shipID";
    /**
     * Like KEY_WARNING and KEY_HAS_INVALID_UOM_WARNING, this key is read from the detail map and
     * written to the response under the same name.
     */
    public static final String KEY_SHIP_RECORD = "ship record";
    public static final String KEY_SHIP_DATE = "ShipDate";
    public static final String KEY_SHIP_DATE_END = "ShipDateEnd";
    public static final String KEY_SHIP_ITEMS = "ship items";
    /**
     * Fallback lookup key in getShipDetails: it is tried first as the number text and, if that
     * finds nothing, parsed as a ship id.
     */
    public static final String KEY_SHIP_TO_ORDER_NUM = "Ship to number";
    public static final String KEY_SHIP_UPS_DETAILS = "ShipUPSDetails";
    public static final String KEY_SHIP_LOC_GROUP = "ShipLocationGroup";
    public static final String KEY_SHIPMENT = "shipment";

    public static final String KEY_TRACKING_NUM = "trackingNumber";
    public static final String KEY_WARNING = "ship warning";
    public static final String KEY_HAS_INVALID_UOM_WARNING = "invalid uom conversion warning";

    /**
     * Spring autowires these collaborators; setLogicLocationGroup and setUpsLogic can replace two
     * of them after construction.
     */
    @Autowired
    private LogicShipping logicShipping;
    @Autowired
    private LogicUPS logicUps;
    @Autowired
    private LogicSalesOrder logicSalesOrder;
    @Autowired
    private LogicLocationGroup logicLocationGroup;

    /**
     * Registers the module identity and the ship record type's table id with BaseModule; the
     * injected fields are not yet set at this point.
     */
    public ShipModule() {

        setModuleDetails(Module.SHIP);
        setTableId(RecordTypeConst.SHIP.getId());
    }

    public LogicShipping getLogicShipping() {
        return logicShipping;
    }

    public void setLogicLocationGroup(LogicLocationGroup logicLocationGroup) {
        this.logicLocationGroup = logicLocationGroup;
    }

    /**
     * Replaces the UPS logic that getShipDetails, getCountryCode and getShipFromAddress call.
     */
    protected void setUpsLogic(LogicUPS upsLogic) {

        logicUps = upsLogic;
    }

    /**
     * getShipList(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.GET_SHIP_LIST)
    public EVEvent getShipList(EVEvent event) {

        // Paging and filter values are read without checks and passed straight to the search;
        // carrierId and warehouse are read with getStringForce rather than getString.
        int resultIndex = event.getInt(KeyConst.START_INDEX);
        int resultCount = event.getInt(KeyConst.RECORD_COUNT);
        String orderNumber = event.getString(KeyConst.SHIP_NUM);
        String soNumber = event.getString(KeyConst.ORDER_NUM);
        int orderTypeId = event.getInt(KEY_ORDER_TYPE_ID);
        String shipToNumber = event.getString(KEY_SHIP_TO_ORDER_NUM);
        int statusId = event.getInt(KeyConst.SHIP_STATUS);
        String carrierId = event.getStringForce(KEY_CARRIER_ID);
        int carrierServiceId = event.getInt(KeyConst.CARRIER_SERVICE);
        String warehouse = event.getStringForce(KEY_SHIP_LOC_GROUP);
        String customerName = event.getString(KEY_CUSTOMER_NAME);
        String trackingNum = event.getString(KEY_TRACKING_NUM);
        Date schdShipDate = event.getDate(KEY_SCHD_SHIP_DATE);
        Date schdShipDataEnd = event.getDate(KEY_SCHD_SHIP_DATE_END);
        Date shipDate = event.getDate(KEY_SHIP_DATE);
        Date shipDateEnd = event.getDate(KEY_SHIP_DATE_END);
        String productNum = event.getString(KeyConst.PRODUCT_NUM);
        String productDescription = event.getString(KeyConst.PRODUCT_DESCRIPTION);
        String partNum = event.getString(KeyConst.PART_NUM);
        String partDescription = event.getString(KeyConst.PART_DESCRIPTION);
        List<CustomField> customFields = event.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);
        // The status id is mapped to a ShipStatusConst before the search.
        SearchResults<ShipSearch> temp = logicShipping.getShipList(resultIndex, resultCount, soNumber, orderNumber,
                orderTypeId, shipToNumber, ShipStatusConst.getConstant(statusId), warehouse, carrierId,
                carrierServiceId, customerName, trackingNum, shipDate, shipDateEnd, schdShipDate, schdShipDataEnd,
                productNum, productDescription, customFields, partNum, partDescription);
        // The full match count travels with the current page, so the client can page beyond
        // resultCount.
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.add(KeyConst.RESULT_COUNT, temp.getFullCount());
        response.addList(KeyConst.SEARCH_RESULTS, temp.getList());
        return response;
    }

    /**
     * getShipDetails(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.GET_SHIP_DETAILS)
    @SuppressWarnings("unchecked")
    public EVEvent getShipDetails(EVEvent request) {
        EVEvent result = EVEventUtil.createResponse(request, MSG_RESPONSE);
        try {
            ShipFpo shipFpo;
            // Lookup order: shipID wins; otherwise the ship-to number is looked up as text, and if
            // that misses and the text parses as an integer, it is looked up as a ship id. For
            // example, "1042" with no text match becomes getShipFpo(1042), while non-numeric text
            // that misses leaves null.
            if (request.contains(KEY_SHIP_ID)) {
                int shipId = request.getInt(KEY_SHIP_ID);
                shipFpo = logicShipping.getShipFpo(shipId);
            } else if (request.contains(KEY_SHIP_TO_ORDER_NUM)) {
                String shipToNumber = request.getString(KEY_SHIP_TO_ORDER_NUM);
                shipFpo = logicShipping.getShipFpo(shipToNumber);
                if (shipFpo == null) {
                    try {
                        shipFpo = logicShipping.getShipFpo(Integer.parseInt(shipToNumber));
                    } catch (NumberFormatException nfe) {
                        shipFpo = null;
                    }
                }
            } else {
                throw new FBException(SHIPMENT_NOT_FOUND_MESSAGE);
            }
            if (shipFpo == null) {
                throw new FBException(SHIPMENT_NOT_FOUND_MESSAGE);
            }
            // Kept for the UPS details lookup at the end.
            int shipId = shipFpo.getId();

            // The returned map is keyed with this module's constants, so the casts below depend on
            // what LogicShipping puts under each key.
            Map<String, Object> shipMap = logicShipping.getShipDetails(shipFpo);

            result.addObject(KEY_SHIP_RECORD, (ShipFpo) shipMap.get(KEY_SHIP_RECORD));
            Integer customerId = (Integer) shipMap.get(KEY_CUSTOMER_ID);
            if (customerId != null && customerId > 0) {
                result.add(KEY_CUSTOMER_ID, (int) customerId);
            }
            String warning = (String) shipMap.get(KEY_WARNING);
            // Empty warnings are not sent, so the client sees the key only when there is text.
            if (!Util.isEmpty(warning)) {
                result.add(KEY_WARNING, warning);
            }
            if (!Util.isEmpty((String) shipMap.get(KEY_HAS_INVALID_UOM_WARNING))) {
                result.add(KEY_HAS_INVALID_UOM_WARNING, (String) shipMap.get(KEY_HAS_INVALID_UOM_WARNING));
            }

            // Writes image data straight into the response event for this ship id.
            logicShipping.returnImageData(result, shipFpo.getId());

            // The paid and negative-total flags are added only when the shipment's sales order id
            // resolves to an order; getTotalPrice() is dereferenced without a null check.
            SalesOrderFpo soFpo = logicSalesOrder.getSoFpo(shipFpo.getSoId());
            if (soFpo != null) {
                result.add(KeyConst.PAID, logicShipping.isSoPaidInFull(soFpo));
                result.add(KeyConst.SO_TOTAL_IS_NEGATIVE, soFpo.getTotalPrice().isNegative());
            }

            // This overload takes the id and returns the Shipment object, which is sent alongside
            // the ShipFpo record.
            result.addObject(KEY_SHIPMENT, logicShipping.getShipDetails(shipFpo.getId()));

            // UPS details are added only on this path, not in getShipDetailsForOrder or
            // voidShipment.
            result.addObject(KEY_SHIP_UPS_DETAILS, logicUps.getShipUpsDetails(shipId));
        } catch (FBException | FbiException e) {
            FBLogger.error(e.getMessage(), e);
            result = EVEventUtil.exceptionEvent(request, e);
        }
        return result;
    }

    /**
     * getShipDetailsForOrder(EVEvent event)
     * 
     * Returns the details of the last shipment found for the order.
     */
    @ClientCalled(methodName = MethodConst.GET_SHIP_DETAILS_FOR_ORDER)
    @SuppressWarnings("unchecked")
    public EVEvent getShipDetailsForOrder(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        try {
            int orderId = request.getInt(KEY_ORDER_ID);
            int orderTypeId = request.getInt(KEY_ORDER_TYPE_ID);
            // The last element of the returned list is the one reported; with three shipments,
            // index 2 is used.
            List<ShipFpo> shipments = logicShipping.getShipFpoByOrderId(orderId, orderTypeId);
            if (Util.isEmpty(shipments)) {
                throw new FBException(
                        "Shipment not found.  There are no open shipments for this order.");
            }
            ShipFpo shipFpo = shipments.get(shipments.size() - 1);

            Map<String, Object> shipMap = logicShipping.getShipDetails(shipFpo);

            response.addObject(KEY_SHIP_RECORD, (ShipFpo) shipMap.get(KEY_SHIP_RECORD));
            Integer customerId = (Integer) shipMap.get(KEY_CUSTOMER_ID);
            if (customerId != null && customerId > 0) {
                response.add(KEY_CUSTOMER_ID, (int) customerId);
            }
            String warning = (String) shipMap.get(KEY_WARNING);
            if (!Util.isEmpty(warning)) {
                response.add(KEY_WARNING, warning);
            }
            String invalidUomConversionWarning = (String) shipMap.get(KEY_HAS_INVALID_UOM_WARNING);
            if (!Util.isEmpty(invalidUomConversionWarning)) {
                response.add(KEY_HAS_INVALID_UOM_WARNING, invalidUomConversionWarning);
            }

            // Same flags as in getShipDetails, added before the image data here rather than after
            // it.
            SalesOrderFpo soFpo = logicSalesOrder.getSoFpo(shipFpo.getSoId());
            if (soFpo != null) {
                response.add(KeyConst.PAID, logicShipping.isSoPaidInFull(soFpo));
                response.add(KeyConst.SO_TOTAL_IS_NEGATIVE, soFpo.getTotalPrice().isNegative());
            }

            logicShipping.returnImageData(response, shipFpo.getId());

            response.addObject(KEY_SHIPMENT, logicShipping.getShipDetails(shipFpo.getId()));
        } catch (FBException | FbiException e) {
            FBLogger.error(e.getMessage(), e);
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }
    
    /**
     * saveShipment(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.SAVE_SHIP)
    public EVEvent saveShipment(EVEvent request) {
        try {
            // Both the image bytes and whether the image key exists at all are handed to
            // saveShipment.
            Shipment shipment = (Shipment) request.getObject(KEY_SHIPMENT);
            ShipUpsDetailsFpo shipUpsDetails = (ShipUpsDetailsFpo) request.getObject(KEY_SHIP_UPS_DETAILS);
            byte[] imageBytes = request.getEncodedBytes(KeyConst.IMAGE);
            boolean containsImage = request.contains(KeyConst.IMAGE);
            int shipId = logicShipping.saveShipment(shipment, shipUpsDetails, imageBytes, containsImage);
            // Put the saved ship id on the request and return the shipment details.
            request.add(KEY_SHIP_ID, shipId);
            // The reply comes from getShipDetails, so a save that succeeded is still answered with
            // an exception event if the reload fails.
            return getShipDetails(request);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(request, e);
        }
    }


    /**
     * getShipNowList(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.SHIP_NOW_LIST)
    public EVEvent getShipNowList(EVEvent request) {

        // The integers sent under KEY_SHIP_ITEMS go to getShipNowList with a null second argument,
        // and the result is returned under the same key.
        List<Integer> carrierIdList = request.getList(KEY_SHIP_ITEMS, Integer.class);
        List<ShipNowOrder> shipNowList = logicShipping.getShipNowList(carrierIdList, null);

        EVEvent result = EVEventUtil.createResponse(request, MSG_RESPONSE);
        result.addList(KEY_SHIP_ITEMS, shipNowList);

        return result;
    }

    /**
     * setStatusShipped(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.SET_STATUS_SHIPPED)
    public EVEvent setStatusShipped(EVEvent request) {

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

        try {
            // The ship ids arrive under the SHIP_STATUS key, not KEY_SHIP_ID.
            @SuppressWarnings("unchecked")
            List<Integer> shipIdList = request.getList(KeyConst.SHIP_STATUS, Integer.class);
            Date date = request.getDate(KEY_SHIP_DATE);
            boolean fulfillService = request.getBoolean(KEY_FULFILL_SERVICE_ITEM);
            boolean overrideHoldStatus = request.getBoolean(KEY_OVERRIDE_HOLD_STATUS);

            List<ShipFpo> shipFpoList = new ArrayList<ShipFpo>();
            // Each id is fetched separately, and whatever getShipFpo returns is added to the
            // batch.
            for (Integer shipId : shipIdList) {
                ShipFpo shipFpo = logicShipping.getShipFpo(shipId.intValue());
                shipFpoList.add(shipFpo);
            }
            // The returned map from Integer to String is sent back whole under KEY_SHIP_ITEMS.
            Map<Integer, String> ret = logicShipping.shipShipment(shipFpoList, date, true, fulfillService,
                    overrideHoldStatus);
            response.addMap(KEY_SHIP_ITEMS, ret);
        } catch (Exception e) {
            FBLogger.error(e.getMessage(), e);
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    /**
     * voidShipment(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.VOID_SHIPMENT)
    @SuppressWarnings("unchecked")
    public EVEvent voidShipment(EVEvent request) {
        EVEvent result = EVEventUtil.createResponse(request, MSG_RESPONSE);
        int shipId = request.getInt(KEY_SHIP_ID);
        try {
            ShipFpo shipFpo = logicShipping.getShipFpo(shipId);

            // voidShipment returns a map with the same keys as getShipDetails, so the reply is
            // assembled the same way.
            Map<String, Object> shipMap = logicShipping.voidShipment(shipFpo);

            result.addObject(KEY_SHIP_RECORD, (ShipFpo) shipMap.get(KEY_SHIP_RECORD));
            Integer customerId = (Integer) shipMap.get(KEY_CUSTOMER_ID);
            if (customerId != null && customerId > 0) {
                result.add(KEY_CUSTOMER_ID, (int) customerId);
            }
            // Unlike the detail handlers, the warning is added without an emptiness check.
            result.addKeyObject(KEY_WARNING, shipMap.get(KEY_WARNING));

            // The Shipment is reloaded by id after the void, so the reply reflects the voided
            // state.
            result.addObject(KEY_SHIPMENT, logicShipping.getShipDetails(shipId));

            SalesOrderFpo soFpo = logicSalesOrder.getSoFpo(shipFpo.getSoId());
            if (soFpo != null) {
                result.add(KeyConst.PAID, logicShipping.isSoPaidInFull(soFpo));
                result.add(KeyConst.SO_TOTAL_IS_NEGATIVE, soFpo.getTotalPrice().isNegative());
            }
            logicShipping.returnImageData(result, shipId);
        } catch (Exception e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(request, e);
        }
        return (result);
    }

    /**
     * getPackageTypes(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.GET_PACKAGE_TYPES)
    public EVEvent getPackageTypes(EVEvent event) {
        List<PackageTypeFpo> list = logicShipping.getPackageList();
        // These two list handlers build the response with MSG_COMMAND; every other handler uses
        // MSG_RESPONSE.
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        response.addList(KeyConst.PACKAGE_TYPES, list);
        return response;
    }

    /**
     * getDCISTypes(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.GET_DCIS_TYPES)
    public EVEvent getDCISTypes(EVEvent event) {
        List<DeliveryConfirmationFpo> list = logicShipping.getDcisList();
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        response.addList(KeyConst.DCIS_TYPES, list);
        return response;
    }

    /**
     * fulfillShippingItems(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.FULFILL_SHIPPING)
    public EVEvent fulfillShippingItems(EVEvent event) {
        // The order id is used as a sales order id only after the type check below passes.
        int soId = event.getInt(KEY_ORDER_ID);
        int orderTypeId = event.getInt(KEY_ORDER_TYPE_ID);
        Date shipDate = event.getDate(KEY_SHIP_DATE);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // Any other order type gets an empty success response, and LogicShipping is not called.
        if (orderTypeId != OrderTypeConst.SO.getId()) {
            // Only sales orders are fulfilled here.
            return (response);
        }
        try {
            logicShipping.fulfillShippingItems(soId, shipDate);
            return response;
        } catch (FBException | FbiException e) {
            FBLogger.error(e.getMessage(), e);
            // Failures are rethrown rather than returned as an exception event, tagged with
            // ship-item and database-save codes.
            throw new ExceptionMainFree(CodeObjectConst.SHIP_ITEM, CodeErrorConst.DB_SAVE, e);
        }
    }

    /**
     * Ship the shipments associated with a given order.
     * 
     * @param event  Event containing order id and order type id.
     * 
     * @return Event containing the shipped ship ids.
     */
    @ClientCalled(methodName = MethodConst.SHIP_BY_ORDER)
    public EVEvent shipShipmentByOrder(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        try {
            int orderId = event.getInt(KEY_ORDER_ID);
            int orderTypeId = event.getInt(KEY_ORDER_TYPE_ID);
            Date quickShipDate = event.getDate(KEY_SHIP_DATE);
            boolean fulfillService = event.getBoolean(KEY_FULFILL_SERVICE_ITEM);
            // A missing ship date defaults to the current time.
            if (quickShipDate == null) {
                quickShipDate = Calendar.getInstance().getTime();
            }
            // The resulting map is sent with addObject, whereas setStatusShipped sends its map
            // with addMap.
            HashMap<Integer, String> shipIds = logicShipping.shipShipment(orderId, orderTypeId, quickShipDate, true, fulfillService);
            response.addObject(KEY_SHIP_ITEMS, shipIds);
            return (response);
        } catch (Exception e) {
            // Exceptions are returned as an exception event without being logged, unlike in
            // setStatusShipped.
            return (EVEventUtil.exceptionEvent(event, e));
        }
    }

    /**
     * Save provided shipments.
     * 
     * @return The standard EVEventUtil.createResponse(request,code).
     */
    @ClientCalled(methodName = MethodConst.SAVE_SHIPMENTS)
    public EVEvent saveShipments(EVEvent request) {
        // The list is read before the try, so a failure while reading it is not converted into an
        // exception event.
        List<Integer> shipIds = request.getList(KEY_SHIP_ID, Integer.class);
        try {
            logicShipping.saveShipments(shipIds);
            return EVEventUtil.createResponse(request, MSG_RESPONSE);
        } catch (FBException e) {
            return EVEventUtil.exceptionEvent(request, e);
        }
    }

    /**
     * getSelectedPackageType(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.GET_SELECTED_PACKAGE_TYPE_BY_ID)
    public EVEvent getSelectedPackageType(EVEvent event) {
        // The package type is looked up by its code string and returned under PACKAGE_TYPE_FULL.
        String code = event.getString(KeyConst.PACKAGE_TYPE_CODE);
        PackageTypeFpo packageType = logicShipping.getPackageByCode(code);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KeyConst.PACKAGE_TYPE_FULL, packageType);
        return response;
    }

    /**
     * Get Carton Type list
     */
    @ClientCalled(methodName = MethodConst.GET_CARTON_TYPE_LIST)
    public EVEvent getCartonTypeList(EVEvent event) {
        List<CartonTypeFpo> cartonTypeList = logicShipping.getCartonTypeList();
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KeyConst.CARTON_TYPE_LIST, cartonTypeList);
        return response;
    }

    /**
     * Save cartonType
     */
    @ClientCalled(methodName = MethodConst.SAVE_CARTON_TYPE)
    public EVEvent saveCartonType(EVEvent event) {
        CartonTypeFpo cartonType = event.getObject(KeyConst.CARTON_TYPE, CartonTypeFpo.class);
        // The reply carries the object returned by saveCartonType, not the one the client sent.
        cartonType = logicShipping.saveCartonType(cartonType);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KeyConst.CARTON_TYPE, cartonType);
        return response;
    }

    /**
     * Delete cartonType
     */
    @ClientCalled(methodName = MethodConst.DELETE_CARTON_TYPE)
    public EVEvent deleteCartonType(EVEvent event) {
        int cartonTypeId = event.getInt(KeyConst.ID);
        // Exceptions are not caught, so a failed delete propagates to the caller.
        logicShipping.deleteCartonType(cartonTypeId);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * getCountryCode(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.GET_COUNTRY_CODE)
    public EVEvent getCountryCode(EVEvent event) {
        String locationGroupName = event.getString(KeyConst.LOCATION);
        // The location group name is resolved to a group and then to a UPS Shipper; only the
        // country code of the shipper's address is returned.
        Shipper shipper = logicUps.getShipper(logicLocationGroup.getLocationGroup(locationGroupName));
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.add(KeyConst.COUNTRY_ID, shipper.getAddress().getCountryCode());
        return response;
    }

    /**
     * getShipFromAddress(EVEvent event)
     */
    @ClientCalled(methodName = MethodConst.GET_SHIP_FROM_ADDRESS)
    public EVEvent getShipFromAddress(EVEvent event) {
        String locationGroupName = event.getString(KeyConst.LOCATION);
        // Resolves the group the same way as getCountryCode but returns the whole ship-from
        // address.
        AddressFpo address = logicUps.getShipFromAddress(logicLocationGroup.getLocationGroup(locationGroupName));
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KeyConst.ADDRESS, address);
        return response;
    }
}
