/*
 * Serves transfer orders, which move stock from one location group to another, both to clients
 * through event handlers and to other modules through public worker methods. Each handler unpacks
 * an EVEvent, calls the matching worker, commits or rolls back, and answers with the reloaded
 * order or an error response. The workers read and write XO and XOItem records through table
 * managers, and keep pick tickets, pick items, receipts and order history in step with order and
 * item statuses. onInit must run first, because it builds the managers and resolves the
 * cooperating modules that every worker uses. saveTO is the central write path; at its end
 * updateStatus and checkStatus derive the order status from the item statuses.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.common.tables.xoitem.XOItemManager;
import com.peldatec.common.tables.xoitem.XOItemRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.warehouse.TOSearch;
import com.dortevia.fbdata.warehouse.TOSearchImpl;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.fbo.part.Part;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.sdk.constants.to.TOTypeConst;
import com.dortevia.util.annotation.ClientCalled;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * All record writes go through the inherited save and delete helpers, and each handler ends with
 * the inherited commit or rollback. Several workers therefore leave their changes uncommitted and
 * rely on the handler that called them to finish or undo the whole request.
 */
public class TOModule extends EVEModule {
    public final static String MODULE_NAME = "Transfer Order";
    public final static String ACCESS_VIEW = "Transfer Order-View";
    public final static String ACCESS_EDIT = "Transfer Order-Edit";
    public final static String ACCESS_DELETE = "Transfer Order-Delete";
    public final static String ACCESS_ISSUE = "Transfer Order-Issue";
    public final static String ACCESS_OPTIONS = "Transfer Order-Options";
    /**
     * getAccessList returns this exact array. A new right needs its constant added here as well as
     * declared above.
     */
    public static String[] ACCESS_KEY_LIST = {
        ACCESS_VIEW,
        ACCESS_EDIT,
        ACCESS_DELETE,
        ACCESS_ISSUE,
        ACCESS_OPTIONS
    };


    // Key Constants
    public final static String KEY_TO = "TO";
    /**
     * Most key constants serve twice: as keys inside client events, and as SQL column aliases that
     * getTOSearchList and the quantity queries assign with addAlias and then read back from the
     * ResultSet by the same string. Changing a value therefore changes both the client protocol
     * and the query text.
     */
    public final static String KEY_TO_ID = "TOID";
    public final static String KEY_TO_NUM = "TONumber";
    public final static String KEY_TO_STATUS = "TOStatus";
    public final static String KEY_TO_TYPE = "TOType";
    public final static String KEY_TO_USER = "TOUser";
    public final static String KEY_TO_FROM_LG = "TOFromLocationGroup";
    public final static String KEY_TO_TO_LG = "TOToLocationGroup";
    public final static String KEY_TO_DATE_ISSUED = "TOIssued";
    public final static String KEY_TO_DATE_ISSUED_S = "TOStartIssued";
    public final static String KEY_TO_DATE_ISSUED_E = "TOEndIssued";
    public final static String KEY_TO_DATE_FULFILLMENT = "TOFulfillment";
    public final static String KEY_TO_DATE_FULFILLMENT_S = "TOStartFulfillment";
    public final static String KEY_TO_DATE_FULFILLMENT_E = "TOEndFulfillment";
    public final static String KEY_TO_DATE_RECEIVED = "TOReceived";
    public final static String KEY_TO_DATE_RECEIVED_S = "TOStartReceived";
    public final static String KEY_TO_DATE_RECEIVED_E = "TOEndReceived";
    public final static String KEY_TO_LOCATION = "TOLocation";
    /**
     * The replenish keys are read only by populateTO on its replenish path, and are passed
     * straight to populateTOforReplenish as its filter switches and date window.
     */
    public final static String KEY_REPLENISH_SHOW_ZEROS = "showZeroROPs";
    public final static String KEY_REPLENISH_SHOW_MANUFACTURE = "showAlwaysManucature";
    public final static String KEY_REPLENISH_SHOW_CONFIGURABLE = "showConfigurable";
    public final static String KEY_REPLENISH_DATE_START = "dateStart";
    public final static String KEY_REPLENISH_DATE_END = "dateEnd";
    public final static String KEY_TO_ITEMS = "TOItems";
    public final static String KEY_TO_ITEM_ID = "TOItemID";
    public final static String KEY_TO_ITEM_PART_NUM = "TOItemPartNum";
    public final static String KEY_TO_ITEM_PART_DES = "TOItemPartDescription";
    public final static String KEY_TO_ITEM_UOM = "TOItemUOM";
    public final static String KEY_TO_ITEM_PART_UOM = "TOItemPartUOM";
    /**
     * These two aliases, together with the UOM and part-number aliases above, name the columns
     * that getQtyAllocated and getQtyOnOrder select and then read row by row.
     */
    public final static String KEY_QTY_TO_FULFILL = "QtyToFulfill";
    public final static String KEY_QTY_FULFILLED = "QtyFulfilled";

    // Message Constants
    public final static String METHOD_GET_TO = "getTO";
    /**
     * Each value is spelled exactly like the public handler method it names, and getHandlerNames
     * lists all of them, so a handler's method and its constant must be renamed together.
     */
    public final static String METHOD_SAVE_TO = "saveTO";
    public final static String METHOD_GET_SEARCH_LIST = "getTOSearchList";
    public final static String METHOD_DELETE_TO = "deleteTO";
    public final static String METHOD_UNISSUE_TO = "unissueTO";
    public final static String METHOD_VOID_TO = "voidTO";
    public final static String METHOD_CLOSE_SHORT_TO = "closeShortTO";
    public final static String METHOD_POPULATE_TO = "populateTO";

    //system properties
    public final static String PROPERTY_AUTO_NUMBER = "AutoTONumber";
    public final static String PROPERTY_TRANSIT_LG = "TransitLG";

    public final static int PROPERTY_TRANSIT_LG_FROM = 1;
    public final static int PROPERTY_TRANSIT_LG_TO = 2;
    public final static String PROPERTY_TRANSIT_LG_FROM_STR = "From";
    public final static String PROPERTY_TRANSIT_LG_TO_STR = "To";

    static
    {
        // Runs once at class load, before any instance exists, and registers both property names
        // in the inherited sysPropertyNames map with each name as its own value.
        sysPropertyNames.put(PROPERTY_AUTO_NUMBER, PROPERTY_AUTO_NUMBER);
        sysPropertyNames.put(PROPERTY_TRANSIT_LG, PROPERTY_TRANSIT_LG);
    }

    /**
     * Trigger ids come from String.hashCode, which Java defines exactly, so every run and every
     * module computes the same ints. deleteTO fires the pre trigger before removing anything and
     * the post trigger after the rows are gone.
     */
    public final static int TRIGGER_DELETE_PRE = "toTriggerDeletePre".hashCode();
    public final static int TRIGGER_DELETE_POST = "toTriggerDeletePost".hashCode();

    public final static String TRANSIT_LOCATION_NAME = "Transit";
    public final static String TRANSIT_LOCATION_DESCRIPTION = "This Location is used for storing Inventory that has " +
                                                              "been shipped by a Transfer Order. It holds the inventory between " +
                                                              "Shipping from one Location and receiving into the new Location.";

    /**
     * All table managers stay null until onInit builds them on the inherited DB manager, so no
     * worker method can run before initialisation.
     */
    private PartManager partManager = null;
    private PickManager pickManager;
    private PickItemManager pickItemManager;
    private ShipManager shipManager;
    private TagManager tagManager = null;
    private XOItemManager xoItemManager;
    private XOManager xoManager = null;

    /**
     * These references are filled in by onInit through getInstance. saveTO, the status methods and
     * the void, unissue and close paths all delegate pick, receipt, memo and history work to them.
     */
    private CustomFieldModule customFieldModule = null;
    private EveMemoModule eveMemoModule = null;
    private InventoryModule inventoryModule = null;
    private LocationModule locationModule = null;
    private MemoModule memoModule = null;
    private OrderHistoryModule orderHistoryModule = null;
    private PickModule pickModule = null;
    private ReceivingModule receivingModule = null;

    /**
     * Built in onInit on the inherited transaction manager. saveTO uses it only to store the next
     * auto number.
     */
    private LogicSysProperties sysPropertiesLogic = null;

    /**
     * Get handled methods.
     *
     * @return A list of method names.
     */
    protected String[] getHandlerNames() {
        // Every name here must also appear among the METHOD constants and as a public method
        // taking an EVEvent.
        return new String[]{METHOD_GET_TO, METHOD_GET_SEARCH_LIST,
                METHOD_SAVE_TO, METHOD_DELETE_TO, METHOD_UNISSUE_TO,
                METHOD_VOID_TO, METHOD_CLOSE_SHORT_TO,
                METHOD_POPULATE_TO};
    }

    /**
     * Close the Transfer Order forcing all open items to Void (not Issued) or
     * Closed Short (Less then the Qty Required).
     *
     * @param event  The event containing:
     *               <br>TOID</br>
     * @return An EVEvent containing the following:
     *         <br>TO</br> The updated Transfer Order
     *         Exception ID
     */
    public EVEvent closeShortTO(EVEvent event) {
        // closeShortTOTrans commits or rolls back by itself, so this handler adds no rollback of
        // its own. The catch only turns the failure into an exception event.
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            int toID = event.getInt(KEY_TO_ID);

            closeShortTOTrans(toID);

            if (toID <= 0) {
                throw new FBOException(FbiMessage.TO_SAVE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.TO_SAVE_ERROR));
            }
            // The order is reloaded through a fresh ObjectManager after the commit, so the client
            // receives the full TransferOrder object as it is now stored, with items and statuses
            // recomputed.
            ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
            response.addObject(KEY_TO, om.getTransferOrder(toID));
        } catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Delete Transfer Order.
     *
     * @param event  The event from the client containing a Transfer Order ID
     * @return An EVEvent containing the following:
     *         State may be in an Error ID
     */
    public EVEvent deleteTO(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            int toID = event.getInt(KEY_TO_ID);
            // deleteTO(int) does not commit, so the commit here makes the whole removal permanent.
            // Any exception, including the refusal raised when the pre-delete trigger reports a
            // user, rolls back every delete made so far, memos included.
            deleteTO(toID);
            commit();
        } catch (Exception e) {
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * This method searches for any Transfer Orders given information about them.
     *
     * @param event The event received with the following paramaters
     *              <br>startRecord</br> record number to start at (0 being the first)
     *              <br>recordCount</br> number of records to return
     *              <br>toNum</br> Consists of a Transfer Order number to search for
     *              <br>toStatus</br> Consists of a Transfer Order status id to search for
     *              <br>toType</br> Consists of a Transfer Order type id to search for
     *              <br>user</br> Consists of a user id to search for
     *              <br>fromLG</br> Consists of a From Location Group id to search for
     *              <br>toLG</br> Consists of a To Location Group id to search for
     *              <br>dateIssuedStart</br> Search orders issued from (inclusive) this date
     *              <br>dateIssuedEnd</br> Search orders issued to (inclusive) this date
     *              <br>dateScheduledStart</br> Search orders scheduled from (inclusive) this date
     *              <br>dateScheduledEnd</br> Search orders scheduled to (inclusive) this date
     *              <br>dateReceivedStart</br> Search orders received from (inclusive) this date
     *              <br>dateReceivedEnd</br> Search orders received to (inclusive) this date
     *              <br>containPartNum</br> Search orders containing this part number
     *              <br>containPartDesc</br> Search orders for specified Line Item Description
     * @return an event containing a result count and a list of transfer order search results
     *         State Message will have the message on exception
     */
    public EVEvent getTOSearchList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);

        try {
            // Start index and record count page the query. They go unchanged to runSelect inside
            // the worker, and they also decide whether a separate count query runs there.
            int start = event.getInt(KeyConst.START_INDEX);
            int count = event.getInt(KeyConst.RECORD_COUNT);

            String toNum = event.getStringForce(KEY_TO_NUM);
            String toStatus = event.getStringForce(KEY_TO_STATUS);
            String toType = event.getStringForce(KEY_TO_TYPE);
            String toUser = event.getStringForce(KEY_TO_USER);
            String toFromLG = event.getStringForce(KEY_TO_FROM_LG);
            String toToLG = event.getStringForce(KEY_TO_TO_LG);

            Date dateIssuedStart = event.getDate(KEY_TO_DATE_ISSUED_S);
            Date dateIssuedEnd = event.getDate(KEY_TO_DATE_ISSUED_E);
            Date dateScheduledStart = event.getDate(KEY_TO_DATE_FULFILLMENT_S);
            Date dateScheduledEnd = event.getDate(KEY_TO_DATE_FULFILLMENT_E);
            Date dateReceivedStart = event.getDate(KEY_TO_DATE_RECEIVED_S);
            Date dateReceivedEnd = event.getDate(KEY_TO_DATE_RECEIVED_E);

            String containPartNum = event.getStringForce(KEY_TO_ITEM_PART_NUM);
            String containPartDesc = event.getStringForce(KEY_TO_ITEM_PART_DES);
            ArrayList customFields = (ArrayList)event.getObject(KeyConst.CUSTOM_FIELDS);
            String sortBy = event.getString(KeyConst.ORDER_BY);

            // The worker takes the type before the status, the reverse of the order in which they
            // were read above. The positional arguments follow the worker's parameter list.
            SearchResults<TOSearch> temp = getTOSearchList(start, count, toNum, toType, toStatus, toUser,
                                                           toFromLG, toToLG, dateIssuedStart, dateIssuedEnd, dateScheduledStart,
                                                           dateScheduledEnd, dateReceivedStart, dateReceivedEnd, containPartNum,
                                                           containPartDesc, customFields, sortBy);

            // RESULT_COUNT carries the full match count, which can exceed the size of the page
            // returned under SEARCH_RESULTS.
            response.add(KeyConst.RESULT_COUNT, temp.getFullCount());
            response.addObject(KeyConst.SEARCH_RESULTS, temp.getList());
        } catch (Exception e) {
            // Search only reads, so an error just produces a 201 response with the exception
            // message and no rollback.
            EVEvent error = EVEventUtil.createResponse(event, 201);
            error.add(KeyConst.MESSAGE, e.getMessage());
            e.printStackTrace();
            return error;
        }

        return response;
    }

    /**
     * Populate a new Transfer Order based on order method. Method could be
     * Replenish Inventory from an ROP or Stow Misc in Transit Location
     *
     * @param event  The event from the client containing a location ID or a Location Group ID and a toType ID
     * @return An EVEvent containing the following:
     *         State may be in an Error ID
     */
    public EVEvent populateTO(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);

        int toType = event.getInt(KEY_TO_TYPE);
        try {
            // Type 30 builds putaway lines from the available stock of one location. Every other
            // type builds replenish lines for the location group under KEY_TO_TO_LG. Nothing is
            // saved here: the lines return with temporary ids of zero or less for the client to
            // place on a new order, and a later save treats them as new.
            if (toType == 30){
                int locationID = event.getInt(KEY_TO_LOCATION);

                ArrayList<TransferOrderItem> items = populateTOforPutaway(locationID);
                response.addObject(KEY_TO_ITEMS, items);
            } else {
                int lgID = event.getInt(KEY_TO_TO_LG);
                boolean showZeroROPs = event.getBoolean(KEY_REPLENISH_SHOW_ZEROS);
                boolean showAlwaysManucature = event.getBoolean(KEY_REPLENISH_SHOW_MANUFACTURE);
                boolean showConfigurable = event.getBoolean(KEY_REPLENISH_SHOW_CONFIGURABLE);
                Date dateStart = event.getDate(KEY_REPLENISH_DATE_START);
                Date dateEnd = event.getDate(KEY_REPLENISH_DATE_END);

                ArrayList<TransferOrderItem> items = populateTOforReplenish(lgID, showZeroROPs, showAlwaysManucature, showConfigurable, dateStart, dateEnd);
                response.addObject(KEY_TO_ITEMS, items);
            }
        } catch (SQLException e){
            EVEvent error = EVEventUtil.createResponse(event, 201);
            error.add(KeyConst.MESSAGE, e.getMessage());
            e.printStackTrace();
            return error;
        } catch (SapiException e) {
            EVEvent error = EVEventUtil.createResponse(event, 201);
            error.add("errorCode", e.getStatusCode());
            error.add(KeyConst.MESSAGE, e.getMessage());
            e.printStackTrace();
            return error;
        } catch (FBOException e) {
            EVEvent error = EVEventUtil.createResponse(event, 201);
            error.add("errorCode", e.getStatusCode());
            error.add(KeyConst.MESSAGE, e.getMessage());
            e.printStackTrace();
            return error;
        }

        return response;
    }

    /**
     * Creates or Updates a Transfer Order. Contains all the details for a single Transfer Order.
     *
     * @param event   The event from the client containing a Transfer Order object
     * @return An EVEvent containing the following:
     *         <br>TO</br> The updated Transfer Order
     *         State may be in an Error ID
     */
    public EVEvent saveTO(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);

        try {
	        TransferOrder to = (TransferOrder) event.getObject(KEY_TO);

	        if (to == null) {
	            throw new Exception("No Transfer Order passed to Server");
	        }
	        // saveTO(int) commits on success, so the reload below sees the saved state. When it
	        // throws, the rollbacks in the catches undo whatever it had written before failing.
	        int toID = saveTO(to);

	        if (toID <= 0) {
	            throw new FBOException(FbiMessage.TO_SAVE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.TO_SAVE_ERROR));
	        }

	        ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
	        response.addObject(KEY_TO, om.getTransferOrder(toID));
        } catch (FBOException e) {
            rollback();
            EVEvent error = EVEventUtil.createResponse(event, 201);
            error.add("errorCode", e.getStatusCode());
            error.add(KeyConst.MESSAGE, e.getMessage());
            e.printStackTrace();
            return error;
        } catch (Exception e) {
            rollback();
            EVEvent error = EVEventUtil.createResponse(event, 201);
            error.add(KeyConst.MESSAGE, e.getMessage());
            e.printStackTrace();
            return error;
        }

	    return response;
    }

    /**
     * Unissue a single Transfer Order. The issued status is changed back to Entered.
     *
     * @param event  The event from the client containing a Transfer Order ID
     * @return An EVEvent containing the following:
     *         <br>TO</br> The updated Transfer Order
     *         State may be in an Error ID
     */
    public EVEvent unissueTO(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            int toID = event.getInt(KEY_TO_ID);
            unissueTO(toID);
            // unissueTO(int) writes without committing; committing before the reload makes the
            // client see the order back at its unissued status.
            commit();

            if (toID <= 0) {
                throw new FBOException(FbiMessage.TO_SAVE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.TO_SAVE_ERROR));
            }
            ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
            response.addObject(KEY_TO, om.getTransferOrder(toID));
        } catch (Exception e) {
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Void a single Transfer Order. The status of the Order and its items are changed
     * to Void.
     *
     * @param event  The event from the client containing a Transfer Order ID
     * @return An EVEvent containing the following:
     *         <br>TO</br> The updated Transfer Order
     *         State may be in an Error ID
     */
    public EVEvent voidTO(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            int toID = event.getInt(KEY_TO_ID);
            voidTO(toID);
            // The commit comes before the reload so the returned order already shows the void
            // status on the order and on each item.
            commit();

            if (toID <= 0) {
                throw new FBOException(FbiMessage.TO_SAVE_ERROR, UtilFbiMessage.formatMessage(FbiMessage.TO_SAVE_ERROR));
            }
            ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
            response.addObject(KEY_TO, om.getTransferOrder(toID));
        } catch (Exception e) {
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Gives callers an all-or-nothing close: either every item, pick and receipt change is
     * committed, or everything is rolled back. The original exception is rethrown after the
     * rollback so the caller can report it.
     */
    public void closeShortTOTrans(int toID) throws Exception {
        try {
            closeShortTO(toID);
            commit();
        } catch (Exception e) {
            rollback();
            throw e;
        }
    }

    /**
     * Get the module name of your module.
     *
     * @return a String containing the module name.
     */
    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * The String to access a certain access is 'ModuleName-KEY'. This returns
     * a list of KEYS for this module.
     *
     * @return a list of Security keys for this module
     */
    @Override
    public String[] getAccessList() {
        return ACCESS_KEY_LIST;
    }

    /**
     * Called when module is initialized. Creates the table managers, resolves
     * the other modules this module depends on and registers the hooks.
     */
    @Override
    public void onInit() {
        // The parent initialisation runs first. Every manager and module reference set below stays
        // null until this method has completed.
        super.onInit();

        partManager = new PartManager(getDBManager());
        pickManager = new PickManager(getDBManager());
        pickItemManager = new PickItemManager(getDBManager());
        shipManager = new ShipManager(getDBManager());
        tagManager = new TagManager(getDBManager());
        xoItemManager = new XOItemManager(getDBManager());
        xoManager = new XOManager(getDBManager());

        customFieldModule = (CustomFieldModule) getInstance(CustomFieldModule.class);
        eveMemoModule = (EveMemoModule) getInstance(EveMemoModule.class);
        inventoryModule = (InventoryModule) getInstance(InventoryModule.class);
        locationModule = (LocationModule) getInstance(LocationModule.class);
        memoModule = (MemoModule) getInstance(MemoModule.class);
        orderHistoryModule = (OrderHistoryModule) getInstance(OrderHistoryModule.class);
        pickModule = (PickModule) getInstance(PickModule.class);
        receivingModule = (ReceivingModule) getInstance(ReceivingModule.class);

        sysPropertiesLogic = new LogicSysPropertiesImpl(eveTransactionManager); 
        // Hooks are registered after the managers exist, because each hook method queries the
        // XOItem or XO table as soon as it fires.
        registerHooks(getBroadcaster());
    }

    /**
     * Hooks are bound by method-name strings, so the names here, spelling included, must match the
     * methods below exactly. Each hook answers with the number of transfer order rows that still
     * refer to the part, unit of measure, conversion or carrier being changed.
     */
    public void registerHooks(MessageBroadcaster mbc) {
        mbc.registerHook(PartModule.TRIGGER_DELETE_PRE, this, "checkPartDepenencies");
        mbc.registerHook(UOMModule.TRIGGER_CONVERSION_DELETE, this, "checkUOMConversionDepenencies");
        mbc.registerHook(UOMModule.TRIGGER_UOM_DELETE, this, "checkUOMDeleteDepenencies");
        mbc.registerHook(CarrierModule.TRIGGER_DELETE_PRE, this, "checkCarrierDependencies");
    }

    /**
     * Counts XOItem rows that use the part. If the query fails, the method returns 1, so a failed
     * check still reports a dependency instead of reporting none.
     */
    public int checkPartDepenencies(EVEvent event) {
        int partID = event.getInt(KeyConst.PART_ID);

        int count = 0;
        SelectHelper sql = new SelectHelper(getDBManager(), "XOItem");
        sql.addCountColumn("XOItem.ID", "countIDs");
        sql.andFilter("XOItem.partID", Integer.valueOf(partID));
        try {
            ResultSet results = sql.runSelect();
            if (results.next()) {
                count = results.getInt("countIDs");
            }
            // Closing the statement also closes its result set under JDBC rules, so this one call
            // releases both.
            results.getStatement().close();
        } catch (SQLException e) {
            e.printStackTrace();
            count = 1;
        }

        return count;
    }

    @ClientCalled
    public int checkCarrierDependencies(EVEvent event) {
        // The client-callable form reads the carrier id under "ID" and delegates to the private
        // overload, which counts XO rows that use that carrier.
        int carrierID = event.getInt("ID");

        return checkCarrierDependencies(carrierID);
    }

    /**
     * Counts items entered in the conversion's from-unit whose part is stocked in its to-unit,
     * which are the items whose quantities go through that conversion. As above, a query failure
     * reports 1.
     */
    public int checkUOMConversionDepenencies(EVEvent event) {
        int fromUOMID = event.getInt("fromUOMID");
        int toUOMID = event.getInt("toUOMID");

        int count = 0;
        SelectHelper sql = new SelectHelper(getDBManager(), "XOItem");
        sql.addInnerJoin("Part", "ID", "XOItem.partID");
        sql.addCountColumn("XOItem.ID", "countIDs");
        sql.andFilter("XOItem.UOMID", Integer.valueOf(fromUOMID));
        sql.andFilter("Part.uomID", Integer.valueOf(toUOMID));
        try {
            ResultSet results = sql.runSelect();
            if (results.next()) {
                count += results.getInt("countIDs");
            }
            results.getStatement().close();
        } catch (SQLException e) {
            e.printStackTrace();
            count = 1;
        }

        return count;
    }

    /**
     * Counts every item that uses the unit on its own line. A query failure reports 1.
     */
    public int checkUOMDeleteDepenencies(EVEvent event) {
        int uomID = event.getInt("uomID");

        int count = 0;
        SelectHelper sql = new SelectHelper(getDBManager(), "XOItem");
        sql.addCountColumn("XOItem.ID", "countIDs");
        sql.andFilter("XOItem.UOMID", Integer.valueOf(uomID));
        try {
            ResultSet results = sql.runSelect();
            if (results.next()) {
                count += results.getInt("countIDs");
            }
            results.getStatement().close();
        } catch (SQLException e) {
            e.printStackTrace();
            count = 1;
        }

        return count;
    }

    /**
     * Update the status of a Transfer Order and save it to the database. This is based on the status
     * of each Transfer Order Item.
     *
     * @param toID   The TO to be updated
     * @throws SQLException
     */
    public void updateStatus(int toID) throws SQLException {
        // Loads the order and delegates, so callers that hold only an id get the same status
        // derivation and save.
        XORecord toRec = xoManager.findByID(toID);

        updateStatus(toRec);
    }

    /**
     * Update the status of a Transfer Order Record and save it to the database. This is based on
     * the status of each Transfer Order Item.
     *
     * @param toRec  The TO Record to be updated
     * @throws SQLException
     */
    public void updateStatus(XORecord toRec)
        throws SQLException {
        // Maps the summary from checkStatus onto order status ids: PICKING 30, PARTIAL 40, PICKED
        // 50, SHIPPED 60, FULFILLED 70, CLOSED_SHORT 80, VOID 90. ENTERED leaves a stored 10 or 15
        // untouched and sets anything above 15 back to 20. For example, an order stored at 50
        // whose items were all reset to entered becomes 20, while one stored at 15 stays 15.
        switch (checkStatus(toRec.getID())) {
            case ENTERED:
                if (toRec.getStatusID() > 15) {
                    toRec.setStatusID(20);
                }
                break;

            case PICKING:
                toRec.setStatusID(30);
                break;

            case PICKED:
                toRec.setStatusID(50);
                break;

            case PARTIAL:
                toRec.setStatusID(40);
                break;

            case SHIPPED:
                toRec.setStatusID(60);
                break;

            case FULFILLED:
                toRec.setStatusID(70);
                // Every pass through this branch writes a "Fulfilled" history entry. The
                // completion date starts at the epoch, so any real item date wins, and the loop
                // keeps the latest item fulfillment date. With two items the later of their two
                // dates becomes the order's completion date.
                orderHistoryModule.createOrderHistory(40, toRec.getID(), "Fulfilled");
                Date date = new Date(0L);
                Collection<XOItemRecord> toItems = xoItemManager.findAllByTOID(toRec.getID());
                for (XOItemRecord toItem : toItems) {
                    XOItemRecord toItemRecord = toItem;
                    if (toItemRecord.getDateLastFulfillment().after(date)) {
                        date = toItemRecord.getDateLastFulfillment();
                    }
                }
                toRec.setDateCompleted(date);
                break;

            case CLOSED_SHORT:
                toRec.setStatusID(80);
                break;

            case VOID:
                toRec.setStatusID(90);
                break;

            default:
                break;
        }

        // The record is saved on every call, even when the branch changed nothing, as in the
        // default case.
        save(toRec);
    }

    /**
     * Perform a check of the Transfer Order Items for a particular TO. This
     * method requires a list of the items to not be null
     *
     * @param toID   the TO to be evaluated
     * @return the item status summarizing the whole TO
     * @throws SQLException
     */
    private TOItemStatusConst checkStatus(int toID)
                               throws SQLException {
        
        // Summarises the statuses of the order's items in their stored order, so the first
        // deciding item wins. Any PICKING, PARTIAL, CLOSED_SHORT or VOID item returns at once.
        // PICKED, SHIPPED or FULFILLED items agree only with the same status. Example: items
        // ENTERED then FULFILLED give ENTERED, then the fulfilled item finds a status that is
        // neither FULFILLED nor unset and returns PARTIAL. Two FULFILLED items give FULFILLED.
        Iterator<XOItemRecord> it = xoItemManager.findAllByTOID(toID).iterator();

        int curStatus;
        // Minus one marks that no item has been seen yet. With no items the loop never runs, and
        // the result is whatever getConstant returns for minus one.
        int status = -1;

        while (it.hasNext()) {
            curStatus = it.next().getStatusID();
            switch (TOItemStatusConst.getConstant(curStatus)) {
                case ENTERED:
                    // An entered item that follows a status with a higher numeric id turns the
                    // order PARTIAL. This depends on the numeric ordering of the constant ids, not
                    // on position in the switch.
                    if (status > TOItemStatusConst.ENTERED.getId()) {
                        return TOItemStatusConst.PARTIAL;
                    } else {
                        status = TOItemStatusConst.ENTERED.getId();
                    }
                    break;

                case PICKING:
                    // A single item in PICKING makes the whole order PICKING, whatever the
                    // remaining items hold.
                    return TOItemStatusConst.getConstant(curStatus);

                case PICKED:
                    if (status == TOItemStatusConst.PICKED.getId()) {
                        break;
                    } else if (status == -1) {
                        status = TOItemStatusConst.PICKED.getId();
                        break;
                    } else {
                        return TOItemStatusConst.PARTIAL;
                    }

                case SHIPPED:
                    if (status == TOItemStatusConst.SHIPPED.getId()) {
                        break;
                    } else if (status == -1) {
                        status = TOItemStatusConst.SHIPPED.getId();
                        break;
                    } else {
                        return TOItemStatusConst.PARTIAL;
                    }

                case FULFILLED:
                    if (status == TOItemStatusConst.FULFILLED.getId()) {
                        break;
                    } else if (status == -1) {
                        status = TOItemStatusConst.FULFILLED.getId();
                        break;
                    } else {
                        return TOItemStatusConst.PARTIAL;
                    }

                case PARTIAL:     // There is only one type of Partial state
                case CLOSED_SHORT:
                    // PARTIAL and CLOSED_SHORT share one return. Because the first such item
                    // decides, a closed-short item listed before a void one yields CLOSED_SHORT,
                    // and the reverse order yields VOID.
                    return TOItemStatusConst.getConstant(curStatus);

                case VOID:
                    return TOItemStatusConst.getConstant(curStatus);

                default:
                    break;
            }
        }

        return TOItemStatusConst.getConstant(status);
    }

    /**
     * Get a list of Location Groups the currently logged in user has access to.
     * @return An array of Location Group IDs
     */
    private Object[] getLocGrpIDs() {
        // Returns whatever the session stored under "userLocationGroups". getTOSearchList adds no
        // location-group security filter when this is null or empty.
        EVESession session = getSession();
        return (Object[]) (Object[]) session.getVariable("userLocationGroups");
    }

    /**
     * Get a list of IDs in a Clause.
     *
     * @param inClause A list of IDs to search for
     * @return a String containing all IDs separated by commas, in parentheses
     */
    private String getInClause(Object[] inClause) {
        // Builds an SQL list from the ids' string forms, for example the ids 3 and 7 become "
        // (3,7) ". An empty array gives " () ", which every caller avoids by checking the length
        // first.
        StringBuilder sb = new StringBuilder(" (");
        for (int i = 0; i < inClause.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(inClause[i]);
        }
        sb.append(") ");
        return sb.toString();
    }

    /**
     * This method searches for any TO's given information about them.
     *
     * @param startRecord  the record number to start at (0 being the first)
     * @param recordCount  the number of records to return
     * @param toNum   Consists of a Transfer Order number to search for
     * @param toStatus     Consists of a Transfer Order status id to search for
     * @param toType     Consists of a Transfer Order type id to search for
     * @param user The user who created the Transfer Order to search for
     * @param fromLG    Consists of a From Location Group name to search for
     * @param toLG Consists of a Ship To Location Group name to search for
     * @param dateIssueStart     Search orders issued on or after this date
     * @param dateIssueEnd       Search orders issued on or before this date
     * @param dateScheduledStart Search orders scheduled on or after this date
     * @param dateScheduledEnd   Search orders scheduled on or before this date
     * @param dateReceivedStart Search orders received on or after this date
     * @param dateReceivedEnd   Search orders received on or before this date
     * @return search results for the matching Transfer Orders
     * @throws Exception
     */
    public SearchResults<TOSearch> getTOSearchList(int startRecord,
                                                   int recordCount,
                                                   String toNum,
                                                   String toType, String toStatus,
                                                   String user,
                                                   String fromLG, String toLG,
                                                   Date dateIssueStart, Date dateIssueEnd,
                                                   Date dateScheduledStart, Date dateScheduledEnd,
                                                   Date dateReceivedStart, Date dateReceivedEnd,
                                                   String containingPartNum, String containingPartDesc,
                                                   ArrayList customFields, String sortBy)
                                            throws Exception {
        // Builds a single SELECT over XO joined to its type and status tables, and to
        // LocationGroup twice under separate aliases, so the from and ship-to group names can be
        // selected and filtered independently.
        String aliasFrom = "LGFrom";
        String aliasTo = "LGTo";
        // The doubled quotes in the pattern emit literal single quotes, so each formatted date
        // arrives already quoted for the BETWEEN text below.
        SimpleDateFormat df = new SimpleDateFormat("''yyyy-MM-dd HH:mm:ss''");

        SelectHelper helper = new SelectHelper(getDBManager(), "XO");
        helper.addInnerJoin("XOType", new String[]{"ID"}, new String[]{"XO.typeID"});
        helper.addInnerJoin("XOStatus", new String[]{"ID"}, new String[]{"XO.statusID"});
        helper.addInnerJoinAlias("LocationGroup", aliasFrom, new String[]{"ID"}, new String[]{"XO.fromLGID"});
        helper.addInnerJoinAlias("LocationGroup", aliasTo, new String[]{"ID"}, new String[]{"XO.shipToLGID"});

        helper.addAlias("XO.ID", KEY_TO_ID);
        helper.addAlias("XO.num", KEY_TO_NUM);
        helper.addAlias("XOStatus.name", KEY_TO_STATUS);
        helper.addAlias(aliasFrom + "." + "name", KEY_TO_FROM_LG);
        helper.addAlias(aliasTo + "." + "name", KEY_TO_TO_LG);
        helper.addAlias("XOType.name", KEY_TO_TYPE);
        helper.addAlias("XO.dateIssued", KEY_TO_DATE_ISSUED);
        helper.addAlias("XO.dateScheduled", KEY_TO_DATE_FULFILLMENT);

        if (toNum != null && toNum.length() > 0) {
            helper.likeClause("XO.num", toNum);
        }
        // A numeric type of 0, or the text "All", admits every type id. Any other number filters
        // on the exact id, and any other text matches the type name. For example "20" filters
        // typeID = 20, while a type name filters XOType.name.
        if (toType != null && toType.length() > 0) {
            try {
                int toTypeID = Integer.parseInt(toType);
                if (toTypeID == 0) {
                    helper.inClause("XO.typeID", TOTypeConst.getAll());
                } else {
                    helper.andFilter("XO.typeID", Integer.valueOf(toTypeID));
                }
            } catch (NumberFormatException e) {
                if (toType.equals("All")) {
                    helper.inClause("XO.typeID", TOTypeConst.getAll());
                } else {
                    helper.andFilter("XOType.name", toType);
                }
            }
        }
        // Status follows the same scheme: 0 or "All" admits every status, 5 or "All Open" admits
        // the open set from TOStatusConst, other numbers filter on the exact id, and other text
        // matches the status name.
        if (toStatus != null && toStatus.length() > 0) {
            try {
                int toStatusID = Integer.parseInt(toStatus);
                switch (toStatusID) {
                    case 0:
                        helper.inClause("XO.statusID", TOStatusConst.getAll());
                        break;

                    case 5:
                        helper.inClause("XO.statusID", TOStatusConst.getAllOpen());
                        break;

                    default:
                        helper.andFilter("XO.statusID", Integer.valueOf(toStatusID));
                        break;
                }
            } catch (NumberFormatException e) {
                if (toStatus.equals("All")) {
                    helper.inClause("XO.statusID", TOStatusConst.getAll());
                } else if (toStatus.equals("All Open")) {
                    helper.inClause("XO.statusID", TOStatusConst.getAllOpen());
                } else {
                    helper.andFilter("XOStatus.name", toStatus);
                }
            }
        }
        // A numeric user is matched on the id. Any other text adds a SysUser join, and only in
        // this branch, so the name can be matched with likeClause.
        if (user != null && user.length() > 0) {
            try {
                int userID = Integer.parseInt(user);
                helper.andFilter("XO.userID", Integer.valueOf(userID));
            } catch (NumberFormatException e) {
                helper.addInnerJoin("SysUser", new String[]{"ID"}, new String[]{"XO.userID"});
                helper.likeClause("SysUser.userName", user);
            }
        }
        // For either location group, a positive number filters on the id, zero or a negative
        // number adds no filter and so means any group, and text matches the aliased group name.
        if (fromLG != null && fromLG.length() > 0) {
            try {
                int locGroupNameID = Integer.parseInt(fromLG);
                if (locGroupNameID > 0) {
                    helper.andFilter("XO.fromLGID", Integer.valueOf(locGroupNameID));
                }
            } catch (NumberFormatException e) {
                helper.likeClause(aliasFrom + "." + "name", fromLG);
            }
        }
        if (toLG != null && toLG.length() > 0) {
            try {
                int locGroupNameID = Integer.parseInt(toLG);
                if (locGroupNameID > 0) {
                    helper.andFilter("XO.shipToLGID", Integer.valueOf(locGroupNameID));
                }
            } catch (NumberFormatException e) {
                helper.likeClause(aliasTo + "." + "name", toLG);
            }
        }

        // Filter for Date Issued
        if (dateIssueStart != null || dateIssueEnd != null) {
            // A missing start becomes a sentinel in the year 1900 and a missing end one in 2900.
            // Calendar months are zero-based, so month 1 is February, and the time of day stays
            // from getInstance. The BETWEEN clause is added only if the start year is after 1901
            // or the end year is before 2700, so two sentinel-range bounds add nothing, while one
            // real bound still filters against the sentinel on the other side.
            Calendar calStart = Calendar.getInstance();
            if (dateIssueStart == null) {
                calStart.set(Calendar.YEAR, 1900);
                calStart.set(Calendar.MONTH, 1);
                calStart.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                calStart.setTime(dateIssueStart);
            }

            Calendar calEnd = Calendar.getInstance();
            if (dateIssueEnd == null) {
                calEnd.set(Calendar.YEAR, 2900);
                calEnd.set(Calendar.MONTH, 1);
                calEnd.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                calEnd.setTime(dateIssueEnd);
            }

            if (calStart.get(Calendar.YEAR) > 1901 || calEnd.get(Calendar.YEAR) < 2700) {
                String sDate = df.format(calStart.getTime());
                String eDate = df.format(calEnd.getTime());
                helper.andFilter("(XO.dateIssued BETWEEN " + sDate + " AND " + eDate + ")", false);
            }
        }

        // Filter for Date Scheduled
        if (dateScheduledStart != null || dateScheduledEnd != null) {
            Calendar calStart = Calendar.getInstance();
            if (dateScheduledStart == null) {
                calStart.set(Calendar.YEAR, 1900);
                calStart.set(Calendar.MONTH, 1);
                calStart.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                calStart.setTime(dateScheduledStart);
            }

            Calendar calEnd = Calendar.getInstance();
            if (dateScheduledEnd == null) {
                calEnd.set(Calendar.YEAR, 2900);
                calEnd.set(Calendar.MONTH, 1);
                calEnd.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                calEnd.setTime(dateScheduledEnd);
            }

            if (calStart.get(Calendar.YEAR) > 1901 || calEnd.get(Calendar.YEAR) < 2700) {
                String sDate = df.format(calStart.getTime());
                String eDate = df.format(calEnd.getTime());
                helper.andFilter("(XO.dateScheduled BETWEEN " + sDate + " AND " + eDate + ")", false);
            }
        }

        // Filter for Date Received
        if (dateReceivedStart != null || dateReceivedEnd != null) {
            Calendar calStart = Calendar.getInstance();
            if (dateReceivedStart == null) {
                calStart.set(Calendar.YEAR, 1900);
                calStart.set(Calendar.MONTH, 1);
                calStart.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                calStart.setTime(dateReceivedStart);
            }

            Calendar calEnd = Calendar.getInstance();
            if (dateReceivedEnd == null) {
                calEnd.set(Calendar.YEAR, 2900);
                calEnd.set(Calendar.MONTH, 1);
                calEnd.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                calEnd.setTime(dateReceivedEnd);
            }

            if (calStart.get(Calendar.YEAR) > 1901 || calEnd.get(Calendar.YEAR) < 2700) {
                String sDate = df.format(calStart.getTime());
                String eDate = df.format(calEnd.getTime());
                // Received dates are matched against XO.dateCompleted, the column that
                // updateStatus and closeShortTO set when an order completes.
                helper.andFilter("(XO.dateCompleted BETWEEN " + sDate + " AND " + eDate + ")", false);
            }
        }

        // Add Join on Item table if needed
        if ((containingPartNum != null && containingPartNum.length() > 0)
            || (containingPartDesc != null && containingPartDesc.length() > 0)) {
            // The item join is added once, before either part filter, so both filters can use the
            // XOItem columns.
            helper.addInnerJoin("XOItem", new String[]{"XOID"}, new String[]{"XO.ID"});
        }

        if (containingPartNum != null && containingPartNum.length() > 0) {
            helper.likeClause("XOItem.partNum", containingPartNum);
        }
        if (containingPartDesc != null && containingPartDesc.length() > 0) {
            helper.likeClause("XOItem.description", containingPartDesc);
        }

        // add security-related filter
        Object[] locGrpIDs = getLocGrpIDs();
        // A user sees an order if their groups hold the owning side at any status, or the other
        // side once the status is above 10. The owning side is from when ownerIsFrom is 1 and
        // ship-to when it is 0. So the non-owning group sees an order only after it has been
        // issued.
        if (locGrpIDs != null && locGrpIDs.length > 0)
        {
        	helper.andFilter("(("
                          + "(XO.ownerIsFrom = 1) AND ("+aliasFrom+".ID IN " + getInClause(locGrpIDs) + ")) "
                          + " OR ((" + "XO.ownerIsFrom" +  " = 0) AND (" + aliasFrom + ".ID IN " + getInClause(locGrpIDs) + " AND ("+ "XO.statusID" + " > " + 10 + "))) "
                          + " OR ((" + "XO.ownerIsFrom"  + " = 0) AND (" + aliasTo + ".ID IN " + getInClause(locGrpIDs) + ")) "
                          + " OR ((" + "XO.ownerIsFrom"  + " = 1) AND (" + aliasTo + ".ID IN " + getInClause(locGrpIDs) + " AND ("+ "XO.statusID" + " > " + 10 + ")))) ", false);

        }

        // The client's ORDER_BY text is used as the sort. Without one, results are sorted by XO.ID
        // so that paging stays stable.
        if (sortBy != null && sortBy.trim().length() > 0) {
            helper.orderBy(sortBy);
        } else {
            helper.orderBy("XO.ID");
        }
        CustomFieldModule.addCustomFieldFilters(helper, customFields, "XO");

        ArrayList<TOSearch> list = new ArrayList<TOSearch>();
        TOSearch to;
        // runSelect applies the paging, so only up to recordCount rows starting at startRecord
        // come back.
        ResultSet rs = helper.runSelect(startRecord, recordCount);
        while (rs.next()) {
            to = new TOSearchImpl();
            to.setId(rs.getInt(KEY_TO_ID));
            to.setNum(rs.getString(KEY_TO_NUM));
            to.setFromLG(rs.getString(KEY_TO_FROM_LG));
            to.setToLG(rs.getString(KEY_TO_TO_LG));
            to.setStatus(rs.getString(KEY_TO_STATUS));
            to.setType(rs.getString(KEY_TO_TYPE));
            to.setDateIssued(rs.getDate(KEY_TO_DATE_ISSUED));
            to.setDateScheduled(rs.getDate(KEY_TO_DATE_FULFILLMENT));

            list.add(to);
        }
        rs.close();
        int resultCount = list.size();
        // A separate count query runs only when the page came back full or does not start at zero.
        // Otherwise the page holds every match. Example: with recordCount 50 and start 0, a page
        // of 12 rows is reported as 12 without the extra query.
        if(resultCount==recordCount || startRecord > 0)
            resultCount = helper.getSelectCount();
        return new SearchResults<TOSearch>(resultCount, list);
    }

    /**
     * A method to get a transfer order from the database and add it to an event
     * if a transfer order is not found in the database an exception event is
     * returned.
     *
     * @param event  The event from the client containing either a TOID or a Transfer Order number
     * @return An EVEvent containing the following:
     *         <br>TO</br> The TO object
     *         <br>Exception ID</br>
     */
    public EVEvent getTO(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();

            TransferOrder to;

            // When both keys are present the number wins, and the id is used only when no number
            // was sent.
            if (event.contains(KEY_TO_NUM)) {
                String toNum = event.getString(KEY_TO_NUM);
                to = om.getTransferOrder(toNum);
            } else if (event.contains(KEY_TO_ID)) {
                int toID = event.getInt(KEY_TO_ID);
                to = om.getTransferOrder(toID);
            } else {
                throw new Exception("Not enough information to obtain Transfer Order.");
            }

            response.addObject(KEY_TO, to);
        } catch (FBOException fboe) {
	        // FBOException and SapiException both carry a status code, which goes out as
	        // errorCode. Any other exception returns only its message.
	        EVEvent error = EVEventUtil.createResponse(event, 201);
	        error.add("errorCode", fboe.getStatusCode());
	        error.add(KeyConst.MESSAGE, fboe.getMessage());
	        fboe.printStackTrace();
	        return error;
        } catch (SapiException sapiE) {
	        EVEvent error = EVEventUtil.createResponse(event, 201);
	        error.add("errorCode", sapiE.getStatusCode());
	        error.add(KeyConst.MESSAGE, sapiE.getMessage());
	        sapiE.printStackTrace();
	        return error;
        } catch (Exception e) {
	        EVEvent error = EVEventUtil.createResponse(event, 201);
	        error.add(KeyConst.MESSAGE, e.getMessage());
	        e.printStackTrace();
	        return error;
        }

        return response;
    }

    /**
     * This method will delete the selected TO. This will actually remove the TO from the
     * database. The TO must have an entered status before it can be deleted.
     *
     * @param toID  the transfer order to delete
     *
     * @throws Exception
     */
    public void deleteTO(int toID)
                          throws Exception {
        // A missing order is treated as already deleted: the method returns without error and
        // without firing either trigger.
        XORecord to = xoManager.findByID(toID);

        if (to == null) {
            return;
        }

        // Status 10 or below may be deleted. The message names this state Entered.
        if (to.getStatusID() > 10) {
            throw new Exception("The Transfer Order status must be Entered in order to be Deleted.");
        }

        // Delete the TO
        EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
        deleteEvent.add(KEY_TO_ID, toID);
        // The pre trigger lets other modules' hooks report that they still use the order. Any
        // non-zero total aborts with an exception before anything is removed.
        if (getBroadcaster().fireTrigger(TRIGGER_DELETE_PRE, deleteEvent) == 0) {
            // Memos go first. If an item check below throws, these deletes stay uncommitted and
            // the caller's rollback restores them along with everything else.
            eveMemoModule.deleteMemos(XORecord.RECORD_TYPE, toID);

	        // Delete all TO Items on TO
	        Collection<XOItemRecord> toItems = xoItemManager.findAllByTOID(toID);
	        for (XOItemRecord toItem : toItems) {
	            // Each item must also be at status 10 or below. A later item can still abort after
	            // earlier items were deleted, which again relies on the caller rolling back.
	            if (toItem.getStatusID() > 10) {
	                throw new Exception("The Transfer Order Item status must be Entered in order to be Deleted.");
	            }
	            delete(toItem);
	        }
			delete(to);
        } else {
            throw new Exception("Error Deleting TO (this TO is being used by another module)");
        }

        // Fired only after the order and all its items are gone, and before the caller commits.
        getBroadcaster().fireTrigger(TRIGGER_DELETE_POST, deleteEvent);
    }

    /**
     * This method will unissue the selected TO. The Transfer Order must be in an Issued state
     *
     * @param toID   The selected TO's ID
     *
     * @throws Exception The TO is not in an Issued state or a database error occurred.
     */
    public void unissueTO(int toID)
                           throws Exception {
        XORecord to = xoManager.findByID(toID);

        // Only status 20 can be unissued. An order that has moved on to picking or beyond is
        // refused.
        if(to.getStatusID() != 20){
            throw new Exception("The Transfer Order status must be Issued in order to be Unissued.");
        }

        // Pick ids are collected without duplicates, so each pick is checked for emptiness once,
        // and only after all of this order's pick items have been deleted.
        ArrayList<Integer> pickIDs = new ArrayList<Integer>();

        ArrayList<XOItemRecord> toItems = xoItemManager.findAllByTOID(toID);

        for (XOItemRecord toItem : toItems) {
        	// Every pick item for the line, with order type 40, is deleted whatever its status,
        	// and the line returns to ENTERED.
        	ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByOrderItemIDAndOrderTypeID(toItem.getID(), 40);

        	for (PickItemRecord pickItemRecord : pickItems) {
	            if(!(pickIDs.contains(Integer.valueOf(pickItemRecord.getPickID())))){
	                pickIDs.add(Integer.valueOf(pickItemRecord.getPickID()));
	            }
	            delete(pickItemRecord);
	        }
        	toItem.setStatusID(TOItemStatusConst.ENTERED.getId());
            save(toItem);
        }

        for (Integer pickID : pickIDs) {
	        PickRecord pickRecord = pickManager.findByID(pickID);
        	// Only runs after the item loop, by which time all of this order's items are gone from
        	// the pick, so deleteEmptyPick can judge whether anything else remains on it.
        	pickModule.deleteEmptyPick(pickRecord, 40, to.getID());
        }

        // The issue date is cleared, so the next issue in saveTO stamps a fresh one.
        to.setStatusID(10);
        to.setDateIssued(null);
        save(to);
        
        orderHistoryModule.createOrderHistory(40, to.getID(), "Unissued");
        
        // After the per-pick checks, the pick module sweeps the order's empty picks and the
        // receiving module drops the order's receipts.
        pickModule.deleteEmptyPicks(to.getID(), 40);

        receivingModule.deleteReceipts(to.getID(), 40);

    }

    /**
     * This method will void the selected TO. The transfer order must be in an Issued state
     *
     * @param toID   the transfer order to void
     *
     * @throws Exception The TO is not in an Issued state or a database error occurred.
     */
    public void voidTO(int toID)
    		throws Exception {

        XORecord to = xoManager.findByID(toID);

        // Voiding likewise requires status 20.
        if(to.getStatusID() != 20) {
            throw new Exception("The Transfer Order status must be Issued in order to be Voided.");
        }

        ArrayList<XOItemRecord> toItems = xoItemManager.findAllByTOID(toID);
        ArrayList<PickItemRecord> pickItems;

        for (XOItemRecord toItem : toItems) {
        	pickItems = pickItemManager.findAllByOrderItemIDAndOrderTypeID(toItem.getID(), 40);
        	// Pick items are voided through the pick module before their records are deleted, so
        	// that module sees them while they still exist.
        	pickModule.voidPickItems(pickItems, null);

	        for (PickItemRecord pickItem : pickItems) {
	            delete(pickItem);
	        }

	        toItem.setStatusID(TOItemStatusConst.VOID.getId());
            save(toItem);
        }
        
        // Cleans up, after the loop, the picks that the deletions left without items.
        pickModule.cleanUpPicks();

        to.setStatusID(90);
        save(to);

        orderHistoryModule.createOrderHistory(40, to.getID(), "Voided");
        
        receivingModule.deleteReceipts(to.getID(), 40);
    }

    /**
     * This method will force a TO closed. Pick Items associated with the TO are
     * deleted, and Pick Tickets may also be finished if they are empty.
     *
     * @param toID  the transfer order to force close
     *
     * @throws Exception
     */
    public void closeShortTO(int toID)
                              throws Exception {
        XORecord to = xoManager.findByID(toID);

        if (to == null) {
            throw new Exception("Invalid Transfer Order ID.");
        }

        // Refuses to close while entered or packed shipments or committed pick items exist for the
        // order. A database error also counts as a dependency.
        if(isDependentRecordsExists(toID)) {
        	throw new Exception("The associated shipments, pick tickets, and/or any other tasks " +
                    			"related to this Transfer Order must be voided first.");
        }

        ArrayList<PickItemRecord> pickItems1, pickItems2; 
        Collection<PickItemRecord> otherItems;

        // Each item is handled by status: fulfilled lines are kept, picked or picking lines abort
        // the close, partial lines become CLOSED_SHORT, entered lines become VOID, and anything
        // else is saved unchanged.
        for (XOItemRecord toItem : xoItemManager.findAllByTOID(toID)) {
        	switch (TOItemStatusConst.getConstant(toItem.getStatusID())) {
	            // The continue also skips the save at the bottom of the loop, so fulfilled lines
	            // are not written at all.
	            case FULFILLED:
	                // No changes for these Items
	                continue;

	            case PICKED:
	            case PICKING:
	                throw new Exception("The associated shipments, pick tickets, and/or any other tasks " +
	                                    "related to this Transfer Order must be voided first.");

	            case PARTIAL:
	                toItem.setStatusID(TOItemStatusConst.CLOSED_SHORT.getId());
	                // The current time is recorded as the line's last fulfillment, so its
	                // completion date is the moment it was closed short.
	                toItem.setDateLastFulfillment(Calendar.getInstance().getTime());
	                
	                pickItems2 = new ArrayList<PickItemRecord>(pickItemManager.findAllByOrderItemIDAndOrderTypeID(toItem.getID(), 40));
	
	                for (PickItemRecord pickItemRecord : pickItems2) {
	                    // For each unfinished pick item, the pick's remaining non-fulfilled items
	                    // are counted. At most one means this item is the last, so the pick is
	                    // stamped finished now with status 40 before the item is deleted.
	                    if (pickItemRecord.getStatusID() != PickItemStatusConst.FINISHED.getId()) {
	                        otherItems = pickItemManager.findAllNoneFulfilledByPickID(pickItemRecord.getPickID()); 
	                        if (otherItems.size() <= 1) {
		                        PickRecord pickRecord = pickManager.findByID(pickItemRecord.getPickID());
	                            pickRecord.setDateFinished(Calendar.getInstance().getTime());
	                            pickRecord.setStatusID(40);
	                            save(pickRecord);
	                        } 
	                        delete(pickItemRecord);
	                    }
	                }
	                
	                break;
	
	            case ENTERED:
	                // Entered lines become VOID, and their unfinished pick items go through the
	                // same last-item check as the partial lines above.
	                toItem.setStatusID(TOItemStatusConst.VOID.getId());
	
	                pickItems1 = new ArrayList<PickItemRecord>(pickItemManager.findAllByOrderItemIDAndOrderTypeID(toItem.getID(), 40));
	                for (PickItemRecord pickItemRecord : pickItems1) {
	                    if (pickItemRecord.getStatusID() != PickItemStatusConst.FINISHED.getId()) {
                            otherItems = pickItemManager.findAllNoneFulfilledByPickID(pickItemRecord.getPickID());
                            if (otherItems.size() <= 1) {
		                        PickRecord pickRecord = pickManager.findByID(pickItemRecord.getPickID());
	                            pickRecord.setDateFinished(Calendar.getInstance().getTime());
	                            pickRecord.setStatusID(40);
	                            save(pickRecord);
		                    } 
	                        
	                        delete(pickItemRecord);
	                    }
	                }

	            	break;

	            default:
	                break;
            }
        	save(toItem);
        }
        
        // The order becomes 80 with the current completion time whatever mix of fulfilled,
        // closed-short and void lines it now has.
        to.setStatusID(80);
        to.setDateCompleted(Calendar.getInstance().getTime());
        save(to);
        
        pickModule.cleanUpPicks();

        // Entered receipt items for the order are removed last, after the order and its picks are
        // settled.
        receivingModule.removeEnteredItems(toID, 40);
    }

    /**
     * A method that will check for records using whatever this record is linked
     * to such as shipments and pick items. In general if the master
     * is deleted we don't want to leave the linked records in the database so
     * this method is here to prevent this.
     *
     * @param toID the id of the To
     * @return a boolean that is true if another record is found that is using
     *         this one or if there is a communication error
     */
    private boolean isDependentRecordsExists(int toID) {
        try {
            Collection records;
        	
            // Returns true on the first hit: an entered shipment, then a packed shipment, then a
            // committed pick item.
            records = shipManager.findByOrderIDAndTypeAndStatus(toID, 40, ShipStatusConst.ENTERED);
            if (records.size() > 0) {
            	return true;
            }

            records = shipManager.findByOrderIDAndTypeAndStatus(toID, 40, ShipStatusConst.PACKED);
            if (records.size() > 0) {
            	return true;
            }
            
            records = pickItemManager.findAllByOrderIDAndOrderTypeIDAndStatus(toID, 40, 
                    PickItemStatusConst.COMMITTED.getId());
            return records.size() > 0;

        } catch (SQLException e) {
            // Returning true on a database error makes closeShortTO refuse the close rather than
            // proceed without the check.
            return true;
        }
    }

    /**
     * Create a list of Items used to populate a new Put-Away Transfer Order.
     * The Items will be based on Inventory in the Location.
     *
     * @param locationID  the ID of the Location to base the TO from.
     * @return the new Transfer Order Items
     * @throws SapiException
     * @throws SQLException
     * @throws FBOException
     */
	private ArrayList<TransferOrderItem> populateTOforPutaway(int locationID) 
																throws SapiException, SQLException, FBOException{

		ArrayList<TransferOrderItem> items = new ArrayList<TransferOrderItem>();
		ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();

		// The tags of the location supply the stock. Nothing is reserved here, and the lines only
		// describe what could be moved.
		ArrayList<TagRecord> tags = tagManager.findAllByLocationID(locationID);
		HashMap<Integer, Quantity> inv = new HashMap<Integer, Quantity>();
		Quantity qty;
        int lineItem = 0;
		TransferOrderItem toItem;
		Part part;

		// Sum the available quantity of each part in the Location
		for (TagRecord tag : tags) {
			// Available stock is the tag quantity minus its committed quantity, summed per part.
			// Tags with nothing available or with no part are skipped. Example: two tags of one
			// part, holding 10 with 2 committed and 4 with none committed, give 12.
			qty = tag.getQty().subtract(tag.getQtyCommitted());
			if (qty.greaterThan(0) && tag.getPartID() > 0) {
				if (inv.containsKey(Integer.valueOf(tag.getPartID()))) {
					qty = qty.add(inv.get(Integer.valueOf(tag.getPartID())));
				}
				inv.put(Integer.valueOf(tag.getPartID()), qty);
			}
		}

		// HashMap iteration order is not defined, so the order of parts, and therefore the line
		// numbers, is not fixed between calls.
		for (Integer i : inv.keySet()) {
			qty = inv.get(i);

			toItem = FBObjectFactory.createTransferOrderItem();
			// The temporary ids run 0, -1, -2 and so on. None is above zero, so saveTO creates
			// each line as a new item.
			toItem.setTransferOrderItemID(-1 * items.size());
			part = om.getPart(i.intValue());

			lineItem++;
			toItem.setLineItem(lineItem);
			toItem.setRevision(1);

			toItem.setLineNumber(part.getNum());
			toItem.setLineDescription(part.getDescription());
			toItem.setPart(part);
			toItem.setQuantityToFulfill(qty);
			toItem.setUOM(part.getUOM());
			toItem.setStatusID(TOItemStatusConst.ENTERED.getId());
			// Every putaway line gets item type 10. saveTO also forces type 10 on the items of a
			// type 30 order.
			toItem.setTypeID(10);

			items.add(toItem);
		}

		return items;
	}

	/**
	 * Create a list of Items used to populate a new Replenish Transfer Order.
	 * The Items will be based on Inventory falling below the ROP.
	 *
	 * @param lgID  the ID of the Location Group to base the TO from.
	 * @param showZeroROPs
	 * @param showAlwaysManucature
	 * @param showConfigurable
	 * @param dateStart
	 * @param dateEnd
	 * @return the new Transfer Order Items
	 * @throws SQLException
	 * @throws SapiException
	 * @throws FBOException
	 */
	private ArrayList<TransferOrderItem> populateTOforReplenish(int lgID, 
																boolean showZeroROPs,
																boolean showAlwaysManucature, 
																boolean showConfigurable,
																Date dateStart, Date dateEnd)
																throws SQLException, SapiException, FBOException {

		ArrayList<TransferOrderItem> items = new ArrayList<TransferOrderItem>();
		ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();

        int lineItem = 0;
		TransferOrderItem toItem;
		Part part;
		SelectHelper helper = new SelectHelper(getDBManager(), "Part");
        // With zero reorder points shown, a left join keeps parts that have no reorder row, whose
        // summed levels then count as zero. Otherwise only parts with a reorder row are
        // considered.
        if (showZeroROPs){
            helper.addLeftJoin("PartReorder", "partID", "Part.ID");
        } else {
            helper.addInnerJoin("PartReorder", "partID", "Part.ID");
        }
		helper.addInnerJoin("UOM", "Part.uomID");

		// The single location group is wrapped in an array because both the reorder filter and
		// every inventory query take a list of groups.
		Object[] idList = new Object[]{Integer.valueOf(lgID)};

        // Only active inventory-type parts are considered. Always-manufacture and configurable
        // parts are excluded unless the matching switch asks for them.
        helper.andFilter("Part.activeFlag", Boolean.TRUE);
		helper.andFilter("Part.typeID", Integer.valueOf(PartTypeConst.INVENTORY.getId()));
		if(!showAlwaysManucature){
			helper.andFilter("Part.alwaysManufacture", Boolean.FALSE);
		}
		if(!showConfigurable){
			helper.andFilter("Part.configureable", Boolean.FALSE);
		}

		// Boolean.getBoolean reads a JVM system property, not a database setting. When it is set,
		// reorder rows for this group are used; otherwise only rows with a null group, which apply
		// across groups, are used.
		if (Boolean.getBoolean("locationGroupReordering")){
            if (showZeroROPs){
                helper.joinedKeyFilter("PartReorder.locationGroupID", idList);
            } else {
    			helper.inClause("PartReorder.locationGroupID", idList);
            }
		} else {
			helper.andFilter("PartReorder.locationGroupID", (Object)null, " IS NULL");
		}

		int colPartID = helper.addColumn("Part.ID", true);
		// The reorder point and order-up-to level are summed, so a part with several matching
		// reorder rows is judged on their totals.
		int colPartUpLvl = helper.addSumColumn("PartReorder.orderUptoLevel", "orderUptoLevel");
		int colPartReLvl = helper.addSumColumn("PartReorder.reorderPoint", "reorderPoint");

        Quantity targetLevel, reorderLevel, qtyOnHand, qtyOnOrder, qtyAllocated, needed;
		ResultSet result = helper.runSelect();
		while (result.next()) {
			int partID = result.getInt(colPartID);
			targetLevel = new Quantity(result.getDouble(colPartUpLvl));
			reorderLevel = new Quantity(result.getDouble(colPartReLvl));
			
			// The shortfall is allocated minus the sum of usable stock and stock on order.
			// Example: 20 on hand, none unavailable, 5 on order and 10 allocated give -15. With a
			// reorder point of 10, -15 + 10 is below zero and the part is skipped. With a reorder
			// point of 20 the sum is 5, and an up-to level of 30 gives a line for 15.
			qtyOnHand = inventoryModule.getQtyOnHand(partID, false, idList).subtract(inventoryModule.getQtyNotAvailable(partID, false, idList));
            qtyOnOrder = inventoryModule.getQtyOnOrder(partID, false, idList, dateStart, dateEnd);
            qtyAllocated = inventoryModule.getQtyAllocated(partID, false, idList, dateStart, dateEnd);

            needed = qtyAllocated.subtract(qtyOnHand.add(qtyOnOrder));

			if(needed.add(reorderLevel).lessThan(0)){
				continue;
			}
			
			needed = needed.add(targetLevel);
			
			// A line that would transfer nothing is skipped. Only the exactly-zero case is
			// filtered at this point.
			if(needed.isZero()){
			    continue;
			}

			toItem = FBObjectFactory.createTransferOrderItem();
			toItem.setTransferOrderItemID(-1 * items.size());
			part = om.getPart(partID);

			lineItem++;
			toItem.setLineItem(lineItem);
			toItem.setRevision(1);

			toItem.setLineNumber(part.getNum());
			toItem.setLineDescription(part.getDescription());
			toItem.setPart(part);
			toItem.setQuantityToFulfill(needed);
			toItem.setUOM(part.getUOM());
			toItem.setStatusID(TOItemStatusConst.ENTERED.getId());
			toItem.setTypeID(10);

			items.add(toItem);
		}

		result.close();

        return items;
    }

    /**
     * Saves a Transfer Order and related information to the Database.
     *
     * @param to  Transfer Order to save
     * @return the ID of the saved Transfer Order
     * @throws FBOException
     */
    public int saveTO(TransferOrder to)
                       throws FBOException {
        try {
	        XORecord xoRecord;
            boolean newRecord = false;
            // An id above zero means an update. A missing record raises TO_NOT_FOUND, and a
            // last-modified time different from the client's copy raises TO_NOT_UP_TO_DATE, so a
            // stale copy cannot overwrite newer changes.
            if (to.getID() > 0) {
                xoRecord = xoManager.findByID(to.getID());
                if (xoRecord == null) {
                    throw new FBOException(FbiMessage.TO_NOT_FOUND);
                }
	            if (xoRecord.getDateLastModified().getTime() != to.getDateLastModified().getTime()) {
                    throw new FBOException(FbiMessage.TO_NOT_UP_TO_DATE);
                }
	            // Renumbering an existing order stores the next auto number after the new one, and
	            // so does every new order, so later orders continue from the last number used.
	            if (!to.getTransferOrderNum().equals(xoRecord.getNum())) {
	                sysPropertiesLogic.setProperty(PROPERTY_AUTO_NUMBER, Util.incrementStr(to.getTransferOrderNum()));
	            }
            } else {
	            xoRecord = xoManager.getNewRecord();
	            xoRecord.setDefaultValues();
                xoRecord.setDateCreated(Calendar.getInstance().getTime());
                newRecord = true;
	            sysPropertiesLogic.setProperty(PROPERTY_AUTO_NUMBER, Util.incrementStr(to.getTransferOrderNum()));
            }
            // Computed before any status change below. It is true only when the client asks for 20
            // or more while the stored order is still below 20, and it decides whether picks are
            // created from scratch.
            boolean issuing = ((to.getStatusID() >= 20) && (xoRecord.getStatusID() < 20));

            xoRecord.setCarrierID(to.getCarrierID());
            xoRecord.setDateConfirmed(to.getDateConfirmed());
            xoRecord.setDateScheduled(to.getDateScheduled());
            xoRecord.setOwnerIsFrom(to.isOwnerFrom());

            //used for Pick TicketRecord creation
            int pickType;

	        // Type 10 copies both full addresses from the client. Types 20 and 30 blank the
	        // address fields and keep only the two location groups. Type 30 also records the main
	        // location tag. Any other type aborts the save.
	        switch (to.getTypeID()) {
		        case 10:
	                xoRecord.setFromAddress(to.getShipFrom().getStreet());
	                xoRecord.setFromAttn(to.getShipFrom().getAttn());
	                xoRecord.setFromCity(to.getShipFrom().getCity());
                    if(to.getShipFrom().getCountry() != null){
		                xoRecord.setFromCountryID(to.getShipFrom().getCountry().getId());
                    } else {
                        xoRecord.setFromCountryID(0);
                    }
	                xoRecord.setFromLGID(to.getShipFromLG().getLocationGroupID());
	                xoRecord.setFromName(to.getShipFrom().getName());
                    if(to.getShipFrom().getState() != null){
		                xoRecord.setFromStateID(to.getShipFrom().getState().getId());
                    } else {
                        xoRecord.setFromStateID(0);
                    }
	                xoRecord.setFromZip(to.getShipFrom().getZip());

	                xoRecord.setShipToAddress(to.getShipTo().getStreet());
	                xoRecord.setShipToAttn(to.getShipTo().getAttn());
	                xoRecord.setShipToCity(to.getShipTo().getCity());
                    if(to.getShipTo().getCountry() != null){
		                xoRecord.setShipToCountryID(to.getShipTo().getCountry().getId());
                    } else {
                        xoRecord.setShipToCountryID(0);
                    }
	                xoRecord.setShipToLGID(to.getShipToLG().getLocationGroupID());
	                xoRecord.setShipToName(to.getShipTo().getName());
                    if(to.getShipTo().getState() != null){
		                xoRecord.setShipToStateID(to.getShipTo().getState().getId());
                    } else {
                        xoRecord.setShipToStateID(0);
                    }
	                xoRecord.setShipToZip(to.getShipTo().getZip());

                    xoRecord.setMainLocationTagID(0);
                    // The pick type used for new picks follows the order type: 10 gives 10, 20
                    // gives 30, and 30 gives 20.
                    pickType = 10;
                    break;

                case 20:
	                xoRecord.setFromAddress("");
	                xoRecord.setFromAttn("");
	                xoRecord.setFromCity("");
                    xoRecord.setFromCountryID(0);

	                xoRecord.setFromLGID(to.getShipFromLG().getLocationGroupID());
	                xoRecord.setFromName("");
                    xoRecord.setFromStateID(0);
	                xoRecord.setFromZip("");

	                xoRecord.setShipToAddress("");
	                xoRecord.setShipToAttn("");
	                xoRecord.setShipToCity("");
                    xoRecord.setShipToCountryID(0);
	                xoRecord.setShipToLGID(to.getShipToLG().getLocationGroupID());
	                xoRecord.setShipToName("");
                    xoRecord.setShipToStateID(0);
	                xoRecord.setShipToZip("");

	                xoRecord.setMainLocationTagID(0);
                    pickType = 30;
                    break;

                case 30:
	                xoRecord.setFromAddress("");
	                xoRecord.setFromAttn("");
	                xoRecord.setFromCity("");
                    xoRecord.setFromCountryID(0);

	                xoRecord.setFromLGID(to.getShipFromLG().getLocationGroupID());
	                xoRecord.setFromName("");
                    xoRecord.setFromStateID(0);
	                xoRecord.setFromZip("");

	                xoRecord.setShipToAddress("");
	                xoRecord.setShipToAttn("");
	                xoRecord.setShipToCity("");
                    xoRecord.setShipToCountryID(0);
	                xoRecord.setShipToLGID(to.getShipToLG().getLocationGroupID());
	                xoRecord.setShipToName("");
                    xoRecord.setShipToStateID(0);
	                xoRecord.setShipToZip("");

	                xoRecord.setMainLocationTagID(to.getMainLocationTag().getTagID());
                    pickType = 20;
                    break;

                default:
                    throw new FBOException(FbiMessage.TO_INVALID_TYPE);
            }

            xoRecord.setNote(to.getNote());
            xoRecord.setNum(to.getTransferOrderNum());
	        xoRecord.setOwnerIsFrom(to.isOwnerFrom());
            // The revision rises on every save, whether or not anything changed.
            xoRecord.setRevisionNum(xoRecord.getRevisionNum() + 1);
	        xoRecord.setTypeID(to.getTypeID());
            xoRecord.setUserID(getUserID());

	        // This first save gives a new order its id, which the history entry, the client object
	        // and every item below depend on.
	        save(xoRecord);
            if (newRecord){
                orderHistoryModule.createOrderHistory(40, xoRecord.getID(), "Created");
            }
	        to.setID(xoRecord.getID());

            // pickOption - How Pick Creation is Handled
            // 1 = Single pick, 2 = Date based, 3 = many picks
            int pickCreation = 1;
            try {
                // A missing or non-numeric system property leaves the default of 1, since the
                // exception is ignored. Only 2 and 3 select the other modes.
                pickCreation = Integer.parseInt(System.getProperty("How Pick Creation is Handled"));
            } catch (Exception e) {}
	        // In date-based mode pickHash maps a formatted scheduled date to the pick made for it.
	        // pickLGHash records each new pick's location group so a group change forces a fresh
	        // pick.
	        HashMap<String, Integer> pickHash = new HashMap<String, Integer>();
	        HashMap<Integer, Integer> pickLGHash = new HashMap<Integer, Integer>();

		    // These three values persist across the item loop. Consecutive lines keep reusing the
		    // same pick and destination tag until the picking group changes.
		    int destTagID = 0;
	        int pickID = 0;
		    int pickLGID = 0;

		    // Update Picks if they exist and are shared with other orders
		    ArrayList<Integer> removeItemsFromThesePicks = new ArrayList<Integer>();
		    // Picks that also carry other orders' items are listed here so their schedule dates
		    // are left unchanged later in this save.
		    ArrayList<PickRecord> picks;
		    ArrayList<PickItemRecord> pickItems;

			// Status 15 can be set only from below 15, and can go back to 10 only from 15, each
			// with a "Request" or "Unrequest" history entry.
			if (to.getStatusID() == 15 &&
			xoRecord.getStatusID() < 15){
				xoRecord.setStatusID(15);
				orderHistoryModule.createOrderHistory(40, xoRecord.getID(), "Request");
			}
			if (to.getStatusID() == 10 &&
			xoRecord.getStatusID() == 15){
				xoRecord.setStatusID(10);
				orderHistoryModule.createOrderHistory(40, xoRecord.getID(), "Unrequest");
			}
			// Issuing stamps the issue date. Picks are not created here; they are created per line
			// below, where issuing is true.
			if (to.getStatusID() == 20 && xoRecord.getStatusID() < 20) {
				xoRecord.setStatusID(20);
				xoRecord.setDateIssued(Calendar.getInstance().getTime());
				orderHistoryModule.createOrderHistory(40, xoRecord.getID(), "Issued");
	    	} else if (to.getStatusID() >= 20 && to.getStatusID() <= POStatusConst.PICKED.getId()) {
	            picks = pickManager.findByOrderIDAndOrderTypeID(to.getID(), 40);
                for (PickRecord pickRecord : picks) {
                    pickItems = pickItemManager.findAllByPickID(pickRecord.getID());
					boolean multiOrder = false;
					for (PickItemRecord tempItem : pickItems) {
						// A pick is treated as shared as soon as any of its items belongs to
						// another order type or order id.
						if(tempItem.getOrderTypeID() != 40 || tempItem.getOrderID() != to.getID()){
	                        multiOrder = true;
	                        break;
	                    }
	                }

					// picks shared with other orders are left alone
					if(multiOrder){
						removeItemsFromThesePicks.add(Integer.valueOf(pickRecord.getID()));
					} else { 
    	                // In single-pick mode, an unshared pick follows the order's scheduled
    	                // date.
    	                if (pickCreation == 1){
	                        pickRecord.setDateScheduled(to.getDateScheduled());
			            }
	                    // A pick whose number lacks the prefix "T", the order number and a dash is
	                    // renumbered, as happens after the order itself is renumbered.
	                    if (!(pickRecord.getNum().startsWith("T" + to.getTransferOrderNum() + "-"))){
				            pickModule.getNewPickNumber(pickRecord, to.getID(), 40);
	                    }

	                    // The pick belongs to whichever side owns the order.
	                    pickRecord.setLocationGroupID(to.isOwnerFrom() ? to.getShipFromLG().getLocationGroupID()
                                                                   : to.getShipToLG().getLocationGroupID());
	                    save(pickRecord);
			        }
		        }
            }
		    
            // The second save stores the status and issue-date changes made above.
            save(xoRecord);

            // Every stored line matched by the client is removed from this list. Whatever remains
            // after the loop was dropped by the client and is deleted by deleteTOItems.
            ArrayList<XOItemRecord> oldItems = xoItemManager.findAllByTOID(to.getID());
		    ArrayList<Integer> picksEdited = new ArrayList<Integer>();

            for (TransferOrderItem toItem : to.getItemsList()) {
            	boolean newDestTagNeeded = false;

				// Lines of type 10 are picked in the from group and all others in the ship-to
				// group. A change from the previous line's group marks that a new destination tag
				// is needed.
				if(toItem.getTypeID() == 10){
					if(to.getShipFromLG().getLocationGroupID() != pickLGID) {
						pickLGID = to.getShipFromLG().getLocationGroupID();
						newDestTagNeeded = true;
			        }
				} else {
					if(to.getShipToLG().getLocationGroupID() != pickLGID) {
						pickLGID = to.getShipToLG().getLocationGroupID();
						newDestTagNeeded = true;
					}
                }

				// Set the tag we are planning to put the stuff in, for this pick item
                switch (to.getTypeID()) {
	                // For types 20 and 30 the destination is the part's default tag in the
	                // receiving group: ship-to for type 10 lines and from for the others, looked
	                // up for every line.
	                case 20:
	                case 30:
	                	destTagID = locationModule.getDefaultLocationTagID(toItem.getPart().getID(), 
																	   (toItem.getTypeID() == 10 ? to.getShipToLG().getLocationGroupID()
                                                                                                  : to.getShipFromLG().getLocationGroupID()));

		                break;

                    default:
						// If no default tag or new tag needed , try to pick one.
                    	if ((destTagID == 0) || newDestTagNeeded){
							// For type 10 orders, one default destination tag per picking group is
							// reused until the group changes.
							destTagID = pickModule.getDefaultDestTag(pickLGID);
	                    }
						break;
                }

                XOItemRecord itemRec = null;

	            // Only ids above zero are looked up, so the temporary ids of zero or below from
	            // the populate methods always produce new lines.
	            if (toItem.getTransferOrderItemID() > 0) {
                    itemRec = xoItemManager.findByID(toItem.getTransferOrderItemID());
                }

                boolean isNew;
	            if (itemRec == null) {
	                itemRec = xoItemManager.getNewRecord();
	                itemRec.setDefaultValues();
                    isNew = true;
                } else {
	                oldItems.remove(itemRec);
                    isNew = false;
	            }

                // Copy information from Transfer Order item
	            itemRec.setDateLastFulfillment(toItem.getDateFinished());
	            itemRec.setDateScheduledFulfillment(toItem.getDateScheduled());
	            itemRec.setDescription(toItem.getLineDescription());
	            itemRec.setLineItem(toItem.getLineItem());
	            itemRec.setNote(toItem.getNote());
	            // Total cost is unit cost times quantity to fulfil, for example 2.50 times 4 is
	            // 10.00.
	            itemRec.setTotalCost(toItem.getUnitCost().multiply(toItem.getQuantityToFulfill()));
	            // A part id below 1 is stored as 0, so lines without a part keep no part
	            // reference.
	            if (toItem.getPart().getID() < 1) {
	                itemRec.setPartID(0);
                } else {
	                itemRec.setPartID(toItem.getPart().getID());
	            }
	            itemRec.setPartNum(toItem.getLineNumber());
	            itemRec.setRevisionNum(toItem.getRevision());
	            itemRec.setXOID(xoRecord.getID());

	            // Saving here gives new lines their id, which the pick items created below must
	            // reference.
	            save(itemRec);

                // Attach newly set TO Item ID to TO Item
                // Even though TO Item ID is already attached for old items
                // it does not hurt to set this value again
	            toItem.setTransferOrderItemID(itemRec.getID());

		        // Only Inventory and Non-Inventory parts are handled through picks;
		        // other items are fulfilled directly.
				if (toItem.getPart().getID() > 0
					  && ((toItem.getPart().getTypeID() == PartTypeConst.INVENTORY.getId())
						  || (toItem.getPart().getTypeID() == PartTypeConst.NON_INVENTORY.getId()))) {

                    // Picks are touched only while both the client's status and the stored status
                    // are below 70 and the client's status is at least 20, that is, on issued but
                    // incomplete orders.
                    if (to.getStatusID() >= 20 && to.getStatusID() < 70
                        && xoRecord.getStatusID() < 70) {
                        if (issuing) {
                            switch (pickCreation) {
                                // Date-based mode keeps one pick per scheduled date, and makes a
                                // new pick when the date's existing pick belongs to another group.
                                case 2:
                                    if (pickHash.containsKey(Util.format(toItem.getDateScheduled()))) {
                                        pickID = ((Integer) pickHash.get(Util.format(toItem.getDateScheduled()))).intValue();
                                        if(pickLGHash.containsKey(Integer.valueOf(pickID))){
                                            if(((Integer) pickLGHash.get(Integer.valueOf(pickID))).intValue() != pickLGID){
                                                pickID = pickModule.createNewPick(40, to.getID(), toItem.getDateScheduled(), pickType, pickLGID);
                                                pickLGHash.put(Integer.valueOf(pickID), Integer.valueOf(pickLGID));
                                                pickHash.put(Util.format(toItem.getDateScheduled()), Integer.valueOf(pickID));
                                            }
                                        }
                                    } else {
                                        pickID = pickModule.createNewPick(40, to.getID(), toItem.getDateScheduled(), pickType, pickLGID);
                                        pickLGHash.put(Integer.valueOf(pickID), Integer.valueOf(pickLGID));
                                        pickHash.put(Util.format(toItem.getDateScheduled()), Integer.valueOf(pickID));
                                    }
                                    break;
                                case 3:
                                    // Many-picks mode creates a new pick for every line.
                                    pickID = pickModule.createNewPick(40, to.getID(), toItem.getDateScheduled(), pickType, pickLGID);
                                    pickLGHash.put(Integer.valueOf(pickID), Integer.valueOf(pickLGID));
                                    break;
                                default:
                                    // Single-pick mode reuses the current pick until the group
                                    // changes, and creates a first pick when none exists yet.
                                    if(pickLGHash.containsKey(Integer.valueOf(pickID))
                                       && ((Integer) pickLGHash.get(Integer.valueOf(pickID))).intValue() != pickLGID){
                                        pickID = pickModule.createNewPick(40, to.getID(), toItem.getDateScheduled(), pickType, pickLGID);
                                        pickLGHash.put(Integer.valueOf(pickID), Integer.valueOf(pickLGID));
                                    } else if(pickID < 1){
                                        pickID = pickModule.createNewPick(40, to.getID(), toItem.getDateScheduled(), pickType, pickLGID);
                                        pickLGHash.put(Integer.valueOf(pickID), Integer.valueOf(pickLGID));
                                    }
                                    break;
                            }

                            // On issue, the pick item asks for the full quantity to fulfil, in the
                            // line's unit of measure.
                            int pickItemID = pickModule.createNewPickItem(pickID, 40, to.getID(), toItem
                                                                          .getTransferOrderItemID(), toItem.getPart().getID(), destTagID, toItem
                                                                          .getQuantityToFulfill(), toItem.getUOM().getUOMID(), 
                                                                          PickItemTypeConst.NORMAL);
                            // Type 30 pick items start as STARTED at the source location of the
                            // main tag, and their pick is queued for updatePicks.
                            if(to.getTypeID() == 30){
                                PickItemRecord tempItem = pickItemManager.findByID(pickItemID);
                                tempItem.setSrcLocationID(to.getMainLocationTag().getLocationID());
                                tempItem.setStatusID(PickItemStatusConst.STARTED.getId());
                                save(tempItem);
                                if (!(picksEdited.contains(tempItem.getPickID()))){
                                    picksEdited.add(tempItem.getPickID());
                                }
                            }

                            toItem.setStatusID(TOItemStatusConst.PICKING.getId());
                        } else if (isNew || (toItem.getStatusID() < POItemStatusConst.FULFILLED.getId()
                                           && (!toItem.getQuantityToFulfill().equals(itemRec.getQtyToFulfill())
                                               || toItem.getTypeID() != itemRec.getTypeID()
                                               || !(toItem.getUOM().getUOMID() == itemRec.getUOMID())
                                               || !toItem.getDateScheduled().equals(itemRec.getDateScheduledFulfillment())))) {
                            // Runs for new lines, or for unfulfilled lines whose quantity, type,
                            // unit or scheduled date differ from the stored item. Lines with no
                            // such change leave their picks untouched.
                            pickItems = pickItemManager.findAllByOrderItemIDAndOrderTypeID(toItem
                                                         .getTransferOrderItemID(), 40);
                            // Exactly one unfinished pick item with an unchanged type is adjusted
                            // in place. Any other case is rebuilt in the else branch.
                            if (pickItems.size() == 1
                                && (pickItems.get(0))
                                .getStatusID() < PickItemStatusConst.FINISHED.getId() && toItem.getTypeID() == itemRec.getTypeID()) {
                                PickItemRecord pickItemRec = pickItems.get(0);
                                // The pick item is set to the quantity still outstanding, for
                                // example 10 to fulfil with 3 done leaves 7. It is converted into
                                // the part's unit when the part picks in its own unit.
                                Quantity qtyLeft = toItem.getQuantityToFulfill().subtract(toItem.getQuantityFulfilled());
                                PartRecord partRecord = partManager.findByID(toItem.getPart().getID());

                                if(partRecord.isPickInUOMofPart() && toItem.getUOM().getUOMID() != partRecord.getUomID()){
                                    qtyLeft = UOMModule.convertQty(qtyLeft, toItem.getUOM().getUOMID(), partRecord.getUomID());
                                }
                                //If Part.pickInUOM is false, we just apply the UOM from the toItem onto the pickItem.
                                if(!(partRecord.isPickInUOMofPart()) && !(toItem.getUOM().getUOMID() == itemRec.getUOMID())){
                                    pickItemRec.setUOMID(toItem.getUOM().getUOMID());
                                    save(pickItemRec);
                                    if (!picksEdited.contains(Integer.valueOf(pickItemRec
                                                               .getPickID()))) {
                                        picksEdited.add(Integer.valueOf(pickItemRec.getPickID()));
                                    }
                                }

                                // In date-based mode a changed line date moves the whole pick's
                                // date, unless that pick is shared with other orders.
                                if (pickCreation == 2 && (!(toItem.getDateScheduled().equals(itemRec.getDateScheduledFulfillment())))
                                    && (!(removeItemsFromThesePicks.contains(Integer.valueOf(pickItemRec.getPickID()))))) {
                                    PickRecord pickRecTemp = pickManager.findByID(pickItemRec.getPickID());
                                    pickRecTemp.setDateScheduled(toItem.getDateScheduled());
                                    save(pickRecTemp);
                                }

                                if (!pickItemRec.getQty().equals(qtyLeft)) {
                                    pickItemRec.setQty(qtyLeft);

                                    save(pickItemRec);
                                    if (!picksEdited.contains(Integer.valueOf(pickItemRec
                                                               .getPickID()))) {
                                        picksEdited.add(Integer.valueOf(pickItemRec.getPickID()));
                                    }
                                }
                            } else {
                                // Unfinished pick items are deleted. Finished ones stay. The
                                // now-empty picks are cleaned up before a new home is sought.
                                for (PickItemRecord pickItemRec : pickItems) {
                                    if (pickItemRec.getStatusID() < PickItemStatusConst.FINISHED.getId()) {
                                        delete(pickItemRec);
                                        if (!picksEdited.contains(Integer.valueOf(pickItemRec
                                                                   .getPickID()))) {
                                            picksEdited.add(Integer.valueOf(pickItemRec.getPickID()));
                                        }
                                    }
                                }
                                pickModule.cleanUpPicks();//this deletes the Picks that have no Pick Items.

                                // If no pick exists find the best pick to enter the pick item on
                                if(pickID == 0){
                                    // With no current pick, date-based mode looks for this order's
                                    // pick in the same group on the same date, single-pick mode
                                    // for one in the same group with a status below 30, and
                                    // many-picks mode does not look.
                                    switch (pickCreation) {
                                    case 2:
                                        picks = new ArrayList<PickRecord>(pickManager.findByOrderIDAndOrderTypeID(to
                                                         .getID(), 40));
                                        for (PickRecord pickRecord : picks) {
                                            if (pickRecord.getLocationGroupID() == pickLGID
                                                && Util.format(pickRecord
                                                              .getDateScheduled()).equals(Util
                                                                                          .format(toItem.getDateScheduled()))) {
                                                pickID = pickRecord.getID();
                                                break;
                                            }
                                        }
                                        break;
                                    case 3:
                                        break;
                                    default:
                                        picks = new ArrayList<PickRecord>(pickManager.findByOrderIDAndOrderTypeID(to
                                                         .getID(), 40));
                                        for (PickRecord pickRecord : picks) {
                                            if (pickRecord.getLocationGroupID() == pickLGID
                                                && pickRecord
                                                .getStatusID() < 30) {
                                                pickID = pickRecord.getID();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                if(pickID == 0){
                                    // No matching pick, so create a new pick and add the pick item to it
                                    int tempPickID= 0;
                                    // With no match, a pick is created by the same per-mode rules
                                    // as on issue, held in tempPickID.
                                    switch (pickCreation) {
                                        case 2:
                                            if (pickHash.containsKey(Util.format(toItem.getDateScheduled()))) {
                                                tempPickID = ((Integer) pickHash.get(Util.format(toItem
                                                                         .getDateScheduled()))).intValue();
                                                if(pickLGHash.containsKey(Integer.valueOf(tempPickID))){	
                                                    if(((Integer) pickLGHash.get(Integer.valueOf(tempPickID))).intValue() != pickLGID){
                                                        tempPickID = pickModule.createNewPick(40, to
                                                                                      .getID(), toItem.getDateScheduled(), pickType,pickLGID);
                                                        pickLGHash.put(Integer.valueOf(tempPickID), Integer.valueOf(pickLGID));
                                                        pickHash.put(Util.format(toItem.getDateScheduled()), Integer.valueOf(tempPickID));
                                                    }
                                                }
                                            } else {
                                                tempPickID = pickModule.createNewPick(40, to.getID(),
                                                                              toItem.getDateScheduled(), pickType, pickLGID);
                                                pickLGHash.put(Integer.valueOf(tempPickID), Integer.valueOf(pickLGID));
                                                pickHash.put(Util.format(toItem.getDateScheduled()), Integer.valueOf(tempPickID));
                                            }
                                            break;
                                        case 3:
                                            tempPickID = pickModule.createNewPick(40, to.getID(), toItem
                                                                                  .getDateScheduled(), pickType, pickLGID);
                                            pickLGHash.put(Integer.valueOf(tempPickID), Integer.valueOf(pickLGID));
                                            break;
                                        default:
                                            if(pickLGHash.containsKey(Integer.valueOf(pickID))
                                               && ((Integer) pickLGHash.get(Integer.valueOf(pickID))).intValue() != pickLGID){
                                                tempPickID = pickModule.createNewPick(40, to.getID(), toItem.getDateScheduled(), pickType, pickLGID);
                                                pickLGHash.put(Integer.valueOf(pickID), Integer.valueOf(tempPickID));
                                            } else if(pickID < 1){
                                                tempPickID = pickModule.createNewPick(40, to.getID(), toItem.getDateScheduled(), pickType, pickLGID);
                                                pickLGHash.put(Integer.valueOf(pickID), Integer.valueOf(tempPickID));
                                            }
                                            break;
                                    }

                                    // The new pick item asks only for the quantity still
                                    // outstanding, quantity to fulfil minus quantity fulfilled.
                                    int pickItemID = pickModule.createNewPickItem(tempPickID, 40, to
                                                                  .getID(), toItem.getTransferOrderItemID(), toItem.getPart()
                                                                  .getID(), destTagID, toItem.getQuantityToFulfill().subtract(
                                                                                                                              toItem
                                                                                                                              .getQuantityFulfilled()), toItem
                                                                  .getUOM().getUOMID(), PickItemTypeConst.NORMAL);
                                    if(to.getTypeID() == 30){
                                        PickItemRecord tempItem = pickItemManager.findByID(pickItemID);
                                        tempItem.setSrcLocationID(to.getMainLocationTag().getLocationID());
                                        tempItem.setStatusID(PickItemStatusConst.STARTED.getId());
                                        save(tempItem);
                                        if (!picksEdited.contains(Integer.valueOf(tempItem
                                                                   .getPickID()))) {
                                            picksEdited.add(Integer.valueOf(tempItem
                                                    .getPickID()));
                                        }
                                    }
                                } else {
                                    // Add PickItem to this pick ticket if the pick exists
                                    int pickItemID = pickModule.createNewPickItem(pickID, 40, to
                                            .getID(), toItem.getTransferOrderItemID(), toItem.getPart()
                                            .getID(), destTagID, toItem.getQuantityToFulfill().subtract(
                                            toItem
                                            .getQuantityFulfilled()), toItem
                                            .getUOM().getUOMID(), PickItemTypeConst.NORMAL);
                                    if(to.getTypeID() == 30){
                                        PickItemRecord tempItem = pickItemManager.findByID(pickItemID);
                                        tempItem.setSrcLocationID(to.getMainLocationTag().getLocationID());
                                        tempItem.setStatusID(PickItemStatusConst.STARTED.getId());
                                        save(tempItem);
                                        if (!picksEdited.contains(Integer.valueOf(tempItem.getPickID()))) {
                                            picksEdited.add(Integer.valueOf(tempItem.getPickID()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (toItem.getStatusID() == TOItemStatusConst.FULFILLED.getId()
                           && itemRec.getStatusID() < TOItemStatusConst.FULFILLED.getId()) {
                    // Lines outside the pick path are fulfilled directly when the client marks
                    // them FULFILLED, stamped with the current time.
                    itemRec.setQtyToFulfill(toItem.getQuantityToFulfill());
                    itemRec.setStatusID(toItem.getStatusID());
                    itemRec.setDateLastFulfillment(Calendar.getInstance().getTime());

                    // Only type 10 orders receive such a line through the receiving module.
                    if (xoRecord.getTypeID() == 10) {
                        receivingModule.receiveMiscItem(itemRec.getID(), 40);
                    }
                }
			    // Quantity and unit are copied on every save, after the pick logic above has
			    // compared them with the old stored values.
			    itemRec.setQtyToFulfill(toItem.getQuantityToFulfill());
			    itemRec.setUOMID(toItem.getUOM().getUOMID());

                // Lines on type 30 orders are always stored as type 10, whatever type the client
                // sent.
                switch (to.getTypeID()) {
					case 30:
					    itemRec.setTypeID(10);
						break;
                    default:
					    itemRec.setTypeID(toItem.getTypeID());
					    break;
				}

                save(itemRec);
            }
 
            // Delete all Items that were not in Transfer Order collection
            deleteTOItems(oldItems);
 
            // Receipt details are refreshed only once the stored order has reached issued status.
            if(xoRecord.getStatusID() >= 20) {
                receivingModule.updateRecieptDetails(xoRecord.getID(), 40, false);
            }

            customFieldModule.saveCustomFields(to);
            memoModule.saveMemos(to);
 
            // Clean up any empty picks
            pickModule.cleanUpPicks();
		    // Empty picks are removed before updatePicks runs on the picks whose items changed
		    // during this save.
		    pickModule.updatePicks(picksEdited);
 
            // Determine if Transfer Order is complete
            updateStatus(xoRecord);
 
            // Status is derived from the saved items, and then this method commits by itself, so
            // callers must not expect to undo a successful save.
            commit();
	        return xoRecord.getID();
        } catch (FBOException e) {
		    e.printStackTrace();
	        throw e;
        } catch (SQLException e) {
	        e.printStackTrace();
	        // A primary-key violation on XO is reported as a duplicate order number that names the
	        // number. Any other SQL error becomes a general save error carrying the driver
	        // message.
	        if (e.getMessage().contains("PRIMARY") && e.getMessage().contains("XO")) {
                throw new FBOException(FbiMessage.TO_DUPLICATE_ORDER_NUMBER.getId(),
	                               UtilFbiMessage.formatMessage(FbiMessage.TO_DUPLICATE_ORDER_NUMBER, to.getTransferOrderNum()), e);
	        } else {
                throw new FBOException(FbiMessage.TO_SAVE_ERROR.getId(),
	                               UtilFbiMessage.formatMessage(FbiMessage.TO_SAVE_ERROR) + "\n" + e.getMessage(), e);
            }
        } catch (Exception e) {
	        e.printStackTrace();
	        throw new FBOException(FbiMessage.TO_SAVE_ERROR.getId(),
	                               UtilFbiMessage.formatMessage(FbiMessage.TO_SAVE_ERROR) + "\n" + e.getMessage(), e);
        }
    }

    private int checkCarrierDependencies(int carrierID) {
        int count = 0;
        // The carrier id is an int, so the concatenated query contains only digits. Any failure is
        // ignored and leaves the count at 0.
        String query = "SELECT count(*) FROM XO WHERE carrierID = " + carrierID;

        try {
            ResultSet results = getDBManager().select(query);
            if (results.next()) {
                count = results.getInt(1);
            }
            results.getStatement().close();
        } catch (Exception e) {}

        return count;
    }

    /**
     * Delete extra Transfer Order Items from Database. This method will also delete related
     * Pick Item records unless one of them has already been committed.
     *
     * @param toItems The list of unused Transfer Order Items
     * @throws SQLException
     */
    private void deleteTOItems(ArrayList<XOItemRecord> toItems)
                               throws SQLException {
        // Each removed line is checked separately. If none of its pick items has reached
        // COMMITTED, its pick items and then the line are deleted.
        for (XOItemRecord toItemRecord : toItems) {
            EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
            deleteEvent.add(KEY_TO_ITEM_ID, toItemRecord.getID());
            ArrayList<PickItemRecord> pickItems = new ArrayList<PickItemRecord>(pickItemManager
                                                                         .findAllByOrderItemIDAndOrderTypeID(toItemRecord
                                                                                                             .getID(), 40));
            boolean pickFulfilled = false;
           
            for (PickItemRecord pickItem : pickItems) {
                if (pickItem.getStatusID() >= PickItemStatusConst.COMMITTED.getId()) {
                    pickFulfilled = true;
                }
            }
            if (!pickFulfilled) {
                for (PickItemRecord pickItem : pickItems) {
                    delete(pickItem);
                }
                delete(toItemRecord);
            } else {
                // Lines earlier in the list are already deleted when a later one throws. saveTO
                // converts this error and its caller rolls everything back.
                throw new SQLException("Unable to delete pick. Pick must be voided before we can alter pick records.");
            }
        }
    }

    /**
     * Create a new Transfer Order with default values.
     * The number is obtained by the auto-number logic function and the
     * dates are initialized to now.
     *
     * @param eveManager  The EVEManager for the logic function
     * @return A Transfer Order object with intial values
     */
    public static TransferOrder createNewTransferOrder(EVEManager eveManager) {
		TransferOrder to = FBObjectFactory.createTransferOrder();

		// The number comes from the same auto-number property that saveTO advances, so a new order
		// offers the next unused number.
		to.setTransferOrderNum(com.peldatec.fb.util.Util.getNextOrderNumberNotNull(eveManager, "AutoTONumber"));
        to.setDateCreated(Calendar.getInstance().getTime());
        to.setDateScheduled(Calendar.getInstance().getTime());
        to.setOwner(true);
		to.setRevision(0);
		to.setStatusID(10);
		to.setTypeID(10);
		to.setShippingCost(Money.moneyZero);

        // The default carrier comes from company 1 through a synchronous request to the Company
        // module, so this blocks until the reply arrives.
        EVEvent request = eveManager.createRequest("Company", "getCompanyDetails");
        request.add(KeyConst.COMPANY_ID, 1);
        EVEvent response = eveManager.sendAndWait(request);
        CompanyRecord companyRecord = new CompanyRecord((RecordCore) response.getObject(KeyConst.COMPANY));
        to.setCarrierID(companyRecord.getDefaultCarrierID());

        return to;
    }

    /**
     * Get total quantity on open Transfer Orders that is allocated (to be sent out) and not yet
     * fulfilled for a part in selected Location Groups.
     *
     * @param partID  Part to search Transfer Orders for
     * @param idList An array of Location Group IDs to limit search
     * @param begDate
     * @param endDate
     * @return Quantity allocated
     * @throws SQLException
     */
    public Quantity getQtyAllocated(int partID, Object[] idList, Date begDate, Date endDate)
                            throws SQLException {

        // Sums the quantity still to be sent out for one part, across open orders and unfinished
        // lines within the optional date window on scheduled fulfillment.
        SelectHelper helper = new SelectHelper(getDBManager(), "XOItem");
        helper.addInnerJoin("XO", "XOItem.XOID");
 
        helper.addInnerJoin("Part", "XOItem.partID");
 
        helper.addAlias("XOItem.qtyToFulfill", KEY_QTY_TO_FULFILL);
        helper.addAlias("XOItem.qtyFulfilled", KEY_QTY_FULFILLED);
        helper.addAlias("XOItem.UOMID", KEY_TO_ITEM_UOM);
        helper.addAlias("Part.uomID", KEY_TO_ITEM_PART_UOM);
        helper.addAlias("Part.num", KEY_TO_ITEM_PART_NUM);
 
        helper.dateRangeFilter("XOItem.dateScheduledFulfillment", begDate, endDate, false);
        helper.inClause("XOItem.statusID", new Integer[]{
                Integer.valueOf(TOItemStatusConst.ENTERED.getId()), Integer.valueOf(TOItemStatusConst.PICKING.getId()),
                Integer.valueOf(TOItemStatusConst.PARTIAL.getId()), Integer.valueOf(TOItemStatusConst.PICKED.getId()),
                Integer.valueOf(TOItemStatusConst.SHIPPED.getId())});
        // Only orders with statuses 20 to 60 count, so entered, fulfilled, closed and void orders
        // are excluded.
        helper.inClause("XO.statusID", new Object[] {
        	Integer.valueOf(20), Integer.valueOf(30), Integer.valueOf(40), Integer.valueOf(50), Integer.valueOf(60)
        });
        helper.andFilter("Part.ID", Integer.valueOf(partID));

		if (idList != null && idList.length > 0) {
            // Allocation is counted where the group sends: type 10 lines leaving a from group, or
            // type 20 lines leaving a ship-to group. getQtyOnOrder uses the mirror-image
            // condition.
            helper.andFilter("("+
                          "("+ "XO.fromLGID" + " IN " + getInClause(idList) + 
                          " AND "+ "XOItem.typeID" + " = " + 10 +")"+
                          " OR (" + "XO.shipToLGID" + " IN " + getInClause(idList) + 
                          " AND "+ "XOItem.typeID" + " = " + 20 +"))", false);
		}

        ResultSet result = helper.runSelect();
        Quantity qty = new Quantity(0L);

        while (result.next()) {
            // Each line contributes quantity to fulfil minus quantity fulfilled, for example 10
            // minus 4 gives 6, converted into the part's unit when the units differ.
            Quantity itemQty = new Quantity(result.getDouble(KEY_QTY_TO_FULFILL));
            itemQty = itemQty.subtract(new Quantity(result.getDouble(KEY_QTY_FULFILLED)));

            int systemUOM = result.getInt(KEY_TO_ITEM_PART_UOM);
            int itemUOM = result.getInt(KEY_TO_ITEM_UOM);

            if (systemUOM != itemUOM) {
                itemQty = UOMModule.convertQty(itemQty, itemUOM, systemUOM);
            }

            // A failed conversion aborts the whole total with the part number in the message,
            // rather than skipping the line.
            if (itemQty == null) {
                throw new SQLException("Unable to find UOM Conversion for part (" +
                                       result.getString(KEY_TO_ITEM_PART_NUM) + ") on open Transfer Orders.");
			}

            qty = qty.add(itemQty);
		}
        result.close();
		return qty;

	}

    /**
     * Get total quantity on open Transfer Orders that is on order (to be received) and not yet
     * fulfilled for a part in selected Location Groups.
     *
     * @param partID  Part to search Transfer Orders for
     * @param idList An array of Location Group IDs to limit search
     * @param begDate
     * @param endDate
     * @return Quantity on Order
     * @throws SQLException
     */
    public Quantity getQtyOnOrder(int partID, Object[] idList, Date begDate, Date endDate)
                            throws SQLException {

        // Sums the quantity still to arrive for one part, using the same statuses, date window and
        // unit conversion as getQtyAllocated.
        SelectHelper helper = new SelectHelper(getDBManager(), "XOItem");
        helper.addInnerJoin("XO", "XOItem.XOID");
 
        helper.addInnerJoin("Part", "XOItem.partID");
 
        helper.addAlias("XOItem.qtyToFulfill", KEY_QTY_TO_FULFILL);
        helper.addAlias("XOItem.qtyFulfilled", KEY_QTY_FULFILLED);
        helper.addAlias("XOItem.UOMID", KEY_TO_ITEM_UOM);
        helper.addAlias("Part.uomID", KEY_TO_ITEM_PART_UOM);
        helper.addAlias("Part.num", KEY_TO_ITEM_PART_NUM);
 
        helper.dateRangeFilter("XOItem.dateScheduledFulfillment", begDate, endDate, false);
        helper.inClause("XOItem.statusID", new Integer[]{
                Integer.valueOf(TOItemStatusConst.ENTERED.getId()), Integer.valueOf(TOItemStatusConst.PICKING.getId()),
                Integer.valueOf(TOItemStatusConst.PARTIAL.getId()), Integer.valueOf(TOItemStatusConst.PICKED.getId()),
                Integer.valueOf(TOItemStatusConst.SHIPPED.getId())});
        helper.inClause("XO.statusID", new Object[] {
        	Integer.valueOf(20), Integer.valueOf(30), Integer.valueOf(40), Integer.valueOf(50), Integer.valueOf(60)
        });
        helper.andFilter("Part.ID", Integer.valueOf(partID));

		if (idList != null && idList.length > 0) {
            // Inbound lines are those where the group receives: type 20 lines toward a from group,
            // or type 10 lines toward a ship-to group.
            helper.andFilter("("+
                          "("+ "XO.fromLGID" + " IN " + getInClause(idList) + 
                          " AND "+ "XOItem.typeID" + " = " + 20 +")"+
                          " OR (" + "XO.shipToLGID" + " IN " + getInClause(idList) + 
                          " AND "+ "XOItem.typeID" + " = " + 10 +"))", false);
		}

        ResultSet result = helper.runSelect();
        Quantity qty = new Quantity(0L);

        while (result.next()) {
            Quantity itemQty = new Quantity(result.getDouble(KEY_QTY_TO_FULFILL));
            itemQty = itemQty.subtract(new Quantity(result.getDouble(KEY_QTY_FULFILLED)));

            int systemUOM = result.getInt(KEY_TO_ITEM_PART_UOM);
            int itemUOM = result.getInt(KEY_TO_ITEM_UOM);

            if (systemUOM != itemUOM) {
                itemQty = UOMModule.convertQty(itemQty, itemUOM, systemUOM);
            }

            // As in getQtyAllocated, a missing conversion aborts the total instead of skipping the
            // line.
            if (itemQty == null) {
                throw new SQLException("Unable to find UOM Conversion for part (" +
                                       result.getString(KEY_TO_ITEM_PART_NUM) + ") on open Transfer Orders.");
            }

            qty = qty.add(itemQty);
        }
        result.close();
        return qty;
    }
}
