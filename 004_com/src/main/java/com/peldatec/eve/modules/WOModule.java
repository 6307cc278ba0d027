package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.exceptions.inventory.DuplicateSerialNumberException;
import com.peldatec.common.tables.bomitemtolocation.BOMItemToLocationManager;
import com.peldatec.common.tables.bomitemtolocation.BOMItemToLocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.mo.MOManager;
import com.peldatec.common.tables.mo.MORecord;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.common.tables.woassignedusers.WOAssignedUsersManager;
import com.peldatec.common.tables.woassignedusers.WOAssignedUsersRecord;
import com.peldatec.common.tables.woitem.WOItemManager;
import com.peldatec.common.tables.woitem.WOItemRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.fb.util.Util;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.manufacture.WOSearch;
import com.dortevia.fbdata.warehouse.PickSearch;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Order;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.User;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.ConsumeItem;
import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.MOItem;
import com.dortevia.fbo.wo.WO;
import com.dortevia.fbo.wo.WOItem;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;

public class WOModule extends EVEModule implements ErrorCodes{

    /* Module Information */
    public static final String MODULE_NAME = "Work Order";
    public static String[] ACCESS_KEY_LIST = new String[]{ };

    public static final String METHOD_GET_WO                   = "getWO";
    public static final String METHOD_GET_WO_SEARCH_LIST       = "getWOSearchList";
    public static final String METHOD_SAVE_WO                  = "saveWO";
    public static final String METHOD_VOID_WO                  = "voidWO";
    public static final String METHOD_GET_WOITEM_COSTS         = "getWOItemCosts";
    
    /* KEY Constants */
    public static final String KEY_WO_LIST              = "WOList";
    public static final String KEY_WO                   = "WO";
    public static final String KEY_WO_ITEM_ID           = "woItemID";
    public static final String KEY_WO_PICK              = "woPick";
    public static final String KEY_WO_START_PICK        = "woPickStart";
    public static final String KEY_BOM_NUM              = "BOMNum";
    public static final String KEY_BOM_ID               = "BOMID";
    public static final String KEY_WO_ITEMS             = "WOItems";
    public static final String KEY_WO_ID                = "WOID";
    public static final String KEY_WO_TYPE              = "WOType";
    public static final String KEY_WO_STATUS            = "WOStatus";
    public static final String KEY_WO_NUM               = "WONum";
    public static final String KEY_MO_NUM               = "MONum";
    public static final String KEY_MO_ID                = "MOID";
    public static final String KEY_DATE_EXPECTED        = "dateExpected";
    public static final String KEY_DATE_STARTED1        = "dateStarted1";
    public static final String KEY_DATE_STARTED2        = "dateStarted2";
    public static final String KEY_DATE_SCHEDULED1      = "dateScheduled1";
    public static final String KEY_DATE_SCHEDULED2      = "dateScheduled2";
    public static final String KEY_DATE_FULFILLED1      = "dateFulfilled1";
    public static final String KEY_DATE_FULFILLED2      = "dateFulfilled2";
    public static final String KEY_LOCATION_GROUP       = "WOLocationGroup";
    public static final String KEY_SPLIT_WO             = "SplitWO";
    public static final String KEY_UPDATE_PICK_LG       = "UpdatePickLG";

    /* System Property Constants */
    public static final String PROPERTY_ALLOW_DELETE_BOMITEMS   = "AllowOrgBOMItemDeletes";
    public static final String PROPERTY_SHOW_AVAILABLE          = "Show Available in WO";
    public static final String PROPERTY_PUT_LO_IN_ADD           = "Put LO In Add Section";

    private BOMItemToLocationManager bomItemToLocationManager = null;
    private InventoryModule inventoryModule = null;
    private LocationGroupManager locationGroupManager = null;
    private MOItemManager moItemManager = null;
    private MOManager moManager = null;
    private PartManager partManager = null;
    private PickItemManager pickItemManager = null;
    private PickModule pickModule = null;
    private TagManager tagManager = null;
    private WOAssignedUsersManager woAssignedUserManager = null;
    private WOItemManager woItemManager = null;
    private WOManager woManager = null;
    private AccountingModule accountingModule = null;
    private MOModule moModule = null;

    private LogicWorkOrder logicWorkOrder;
    
    static{
        // The property names map to themselves, so each is looked up under its own name.
        sysPropertyNames.put( PROPERTY_ALLOW_DELETE_BOMITEMS, PROPERTY_ALLOW_DELETE_BOMITEMS );
        sysPropertyNames.put( PROPERTY_SHOW_AVAILABLE, PROPERTY_SHOW_AVAILABLE );
        sysPropertyNames.put( PROPERTY_PUT_LO_IN_ADD, PROPERTY_PUT_LO_IN_ADD );
    }

    public WOModule( LogicWorkOrder logicWorkOrder){
    	this.logicWorkOrder = logicWorkOrder;
    }
    
    /**
     * Used to get all the handlers that will be handled by this module
     *
     * @return String array of all the handler names
     */
    protected String[] getHandlerNames(){
        return new String[]{
            METHOD_GET_WO,
            METHOD_GET_WO_SEARCH_LIST,
            METHOD_SAVE_WO,
            METHOD_VOID_WO,
            METHOD_GET_WOITEM_COSTS
        };
    }

    /**
     * allows derived classes to return their module name
     */
    @Override
    public String getModuleName(){
        return MODULE_NAME;
    }

    /**
     * allows derived classes to send information to the admin module on
     * what access they recognize
     */
    @Override
    public String[] getAccessList() {
        return ACCESS_KEY_LIST;
    }

    /**
     * allows the derived classes to initialize variables and other actions
     * upon module initialization
     */
    @Override
    public void onInit(){
        super.onInit();

        DBManager dbManager = getDBManager();

        bomItemToLocationManager = BOMItemToLocationManager.getInstance( dbManager );
        locationGroupManager = LocationGroupManager.getInstance( dbManager );
        moItemManager = MOItemManager.getInstance( dbManager );
        moManager = MOManager.getInstance( dbManager );
        partManager = PartManager.getInstance( dbManager );
        pickItemManager = PickItemManager.getInstance( dbManager );
        tagManager = TagManager.getInstance( dbManager );
        woAssignedUserManager = WOAssignedUsersManager.getInstance( dbManager );
        woItemManager = WOItemManager.getInstance( dbManager );
        woManager = WOManager.getInstance( dbManager );

        accountingModule = (AccountingModule)getInstance( AccountingModule.class );
        inventoryModule = (InventoryModule)getInstance( InventoryModule.class );
        moModule = (MOModule)getInstance( MOModule.class );
        pickModule = (PickModule)getInstance( PickModule.class );

        registerHooks( getBroadcaster() );
    }

    public void registerHooks( MessageBroadcaster mbc){
        mbc.registerHook( UOMModule.TRIGGER_UOM_DELETE,
                          this,
                          "checkUOMDeleteDepenencies" );
    }

    /**
     * Returns how many WO items use the UOM. On any error it returns 1, so a failed check still
     * counts as a dependency.
     */
    public int checkUOMDeleteDepenencies( EVEvent event){
        // The count query is run through a SelectHelper-free string with the UOM ID appended
        // directly.
        int uomID = event.getInt( "uomID" );
        int count = 0;
        StringBuffer select = null;
        try{
            select = new StringBuffer();
            select.append( "SELECT count(*) FROM " ).append( "WOItem" );
            select.append( " WHERE " ).append( "WOItem.uomID" ).append( " = " ).append( uomID );
            ResultSet results = getDBManager().select( select.toString() );
            if( results.next() ){
                count += results.getInt( 1 );
            }
            results.close();
        } catch( Exception e ){
            e.printStackTrace();
            count = 1;
        }
        return count;
    }

    /**
     * Used to save a WO or a list of WOs
     *
     * @param event - EVEEvent object
     *
     * @return EVEvent - the response event, or an error event
     *         with the associated message.
     */
    public EVEvent saveWO( EVEvent event){
        EVEvent response = EVEventUtil.createResponse( event, 102 );
        try{
            ObjectManager om = SapiFactory.createSapiCreator( this ).createObjectManager();
            boolean splitWO = event.getBoolean( KEY_SPLIT_WO );
            boolean startPick = event.getBoolean( KEY_WO_START_PICK );
            boolean updatePick = event.getBoolean( KEY_UPDATE_PICK_LG );
            // A single order can come with a pick and is reloaded after the save. A list is saved
            // item by item, and only orders now STARTED get their picks started.
            if( event.contains( KEY_WO ) ){
                Pick pick = (Pick)event.getObject( KEY_WO_PICK );
                WO wo = (WO)event.getObject( KEY_WO );
                saveWO( om, wo, pick, splitWO, updatePick );
                if( startPick ){
                    pickModule.startPicks( wo.getID(), 30 );
                }
            } else if( event.contains( KEY_WO_LIST ) ){
                ArrayList<WO> orders = (ArrayList<WO>)event.getObject( KEY_WO_LIST );
                for( WO wo : orders ){
                    saveWO( wo, splitWO );
                }
                if( updatePick ){
                    updatePick( orders );
                }
                if( startPick ){
                    for( WO wo : orders ){
                        if( wo.getStatus() == WOStatusConst.STARTED ){
                            pickModule.startPicks( wo.getID(), 30 );
                        }
                    }
                }
            }
            // One commit covers all orders in the event. Any failure rolls back all of them.
            commit();
        } catch( FBOException e ){
            rollback();
            EVEvent error = EVEventUtil.createResponse( event, 201 );
            // Only FBOException carries a status code. Other errors send just the message.
            error.add( "errorCode", e.getStatusCode() );
            error.add( KeyConst.MESSAGE, e.getMessage() );
            e.printStackTrace();
            return error;
        } catch( Exception e ){
            rollback();
            EVEvent error = EVEventUtil.createResponse( event, 201 );
            error.add( KeyConst.MESSAGE, e.getMessage() );
            e.printStackTrace();
            return error;
        }
        return response;
    }

    /**
     * Save the given Work Order.  Update the pick if required.
     * @param om - ObjectManager used for obtaining information
     * @param wo -  WO Object to save
     * @param pick - Pick Object to save
     * @param splitWO - boolean flag to indicate whether to 'fulfill' the WO as quantity used or 
     * 					'fulfill' the WO as the quantity ordered
     * @param updatePick - boolean flag to indicate whether to update the pick with the 
     * location group of the order and update the picks destination tag.
     * @returns WO - WO object after saving.
     * @throws Exception - thrown when an error occurs.
     */
    private WO saveWO( ObjectManager om,
                       WO wo,
                       Pick pick,
                       boolean splitWO,
                       boolean updatePick) throws Exception{
        if( pick != null ){
            pickModule.savePickv1( pick );
        }

        if( wo != null ){
            int woID = saveWO( wo, splitWO );
            // A save that returns an ID of 0 or less is reported as a save error.
            if( woID > 0 ){
                wo = om.getWO( woID );
                if( updatePick ){
                    ArrayList<WO> orders = new ArrayList<WO>();
                    orders.add( wo );
                    updatePick( orders );
                }
                return wo;
            } else{
                throw new FBOException( FbiMessage.WO_SAVE_ERROR, UtilFbiMessage.formatMessage( FbiMessage.WO_SAVE_ERROR ) );
            }
        } else{
            throw new FBOException( 11, "No Work Order passed to Server" );
        }
    }

    /**
     * Updates the picks to use the work orders' location group and the 
     * work orders' destination tag.
     * @param orders - array list of work orders.
     * 
     * @throws Exception - thrown if an error occurs
     */
    public void updatePick( ArrayList<WO> orders) throws Exception{
        for( WO wo : orders ){
            // get all the picks associated with this work order.
            SearchResults<PickSearch> picks = pickModule.getPickSearchList( 0, 999, null, wo.getNum(), "30", null, null, null, null, null, null, null, null, false, false, null, null, null, null );
            for( PickSearch pickTemp : picks.getList() ){
                Pick pick = pickModule.getPick( pickTemp.getId() ); // need to get the whole pick
                pick.setLocationGroupID( wo.getLocation().getLocationGroupID() );
                // Find all the items that don't have a destination tag and 
                // update with the work order's destination tag
                for( PickItem pickItem : pick.getItemsList() ){
                    Tag tag = pickItem.getDestinationTag();
                    // Only pick items without a destination tag get the order location's tag.
                    // Existing destinations are kept.
                    if( tag == null ){
                        ObjectManager om = SapiFactory.createSapiCreator( this ).createObjectManager();
                        pickItem.setDestinationTag( om.getTag(wo.getLocation().getTagID()));
                    }
                }
                pickModule.savePickv1( pick );
            }
        }
    }

    /**
     * Void the given list of work orders.
     *
     * @param event - EVEEvent object
     *
     * @return EVEvent - the response event, or an error event
     *         with the associated message.
     */
    public EVEvent voidWO( EVEvent event){
        EVEvent response = EVEventUtil.createResponse( event, 102 );
        try{
            ArrayList<WO> woList = (ArrayList<WO>)event.getObject( KEY_WO_LIST );
            for( WO wo : woList ){
                voidWO( wo );
            }
            // Commits before reloading, so the client gets the voided state.
            commit();
            //get the WO List in order to return updates to client
            ObjectManager objectManager = SapiFactory.createSapiCreator( this ).createObjectManager();
            ArrayList<WO> updatedWOList = new ArrayList<WO>();
            for( WO wo : woList ){
                updatedWOList.add( objectManager.getWO( wo.getID() ) );
            }
            response.addObject( KEY_WO_LIST, updatedWOList );
            //end get updated wo list
        } catch( Exception e ){
            rollback();
            EVEvent error = EVEventUtil.createResponse( event, 201 );
            error.add( KeyConst.MESSAGE, e.getMessage() );
            e.printStackTrace();
            return error;
        }
        return response;
    }

    /**
     * Get the WO item costs.
     *
     * @param event - EVEEvent object
     *
     * @return EVEvent - the response event, or an error event
     *         with the associated message.
     */
    public EVEvent getWOItemCosts( EVEvent event){
        EVEvent response = EVEventUtil.createResponse( event, 102 );
        try{
            ArrayList<WOItem> woItemList = (ArrayList<WOItem>)event.getObject( KEY_WO_ITEMS );
            response.addObject( KEY_WO_ITEMS, getWOItemCosts( woItemList ) );
        } catch( Exception e ){
            rollback();
            EVEvent error = EVEventUtil.createResponse( event, 201 );
            error.add( KeyConst.MESSAGE, e.getMessage() );
            e.printStackTrace();
            return error;
        }
        return response;
    }

    /**
     * Void the given Work Order.  Nothing is done when the WO does not exist.
     *
     * @param wo - WO object to void
     *
     * @throws SQLException - thrown when a database error occurs
     * @throws FBException - thrown when the WO is fulfilled or the Pick 
     * associated with this Order has any items that have not been voided.
     */
    private void voidWO( WO wo) throws SQLException, FBException{
        WORecord woRecord = woManager.findByID( wo.getID() );
        // An ID that is not found, or one below 1, is ignored and nothing happens.
        if( (woRecord == null) || (woRecord.getID() < 1) ){
            return;
        }
        // A fulfilled order cannot be voided. Otherwise voiding sends the order back to ENTERED
        // and clears its start date.
        if( woRecord.getStatusID() == WOStatusConst.FULFILLED.getId() ){
            throw new FBException( "The Work Order is fulfilled and cannot be voided." );
        }
        // Find all the Pick Items Associated with this Pick and check to make sure 
        // that every item is still entered
        if( !pickModule.checkPickItemEnteredStatus( 30, wo.getID() ) ){
            throw new FBException( "The pick must be voided before the Work Order can be voided." );
        }
        woRecord.setStatusID( WOStatusConst.ENTERED.getId() );
        woRecord.setDateStarted( null );
        save( woRecord );
    }

    /**
     * Update the Work orders associated with the given MO.
     *
     * @param mo - MO object to update with.
     *
     * @throws SapiException - thrown when an error occurs.
     * @throws SQLException - thrown when an error occurs
     * 		with the database.
     * @throws FBException - thrown when an error occurs.
     */
    public void updateWO( MO mo ) throws SapiException, SQLException, FBException{
        ObjectManager objectManager = SapiFactory.createSapiCreator( this ).createObjectManager();
        // Work orders still left in this list after the rebuild no longer belong to the MO. Their
        // picks are updated and then they are deleted.
        ArrayList<WO> oldWOList = objectManager.getWOByMOID( mo.getID() );
        // Get all the parent MO Items
        ArrayList<MOItem> partentItemList = mo.getChildren( 0 );

        for( MOItem parentItem : partentItemList ){
            updateWO( mo, parentItem, oldWOList, objectManager );
        }
        //find possible new wo's that were added during the update
        for( WO wo : mo.getWorkOrders() ){
            try{
              saveWO( wo, false );
              //remove the old one with the same ID as this one because this is the new value
              for( int i = 0, count = oldWOList.size(); i < count && i < oldWOList.size(); ){
                WO woOld = oldWOList.get( i );
                if( woOld.getID() == wo.getID() ){
                  oldWOList.remove( i );
                } else{
                  i++;
                }
              }
            } catch( FBOException e ){
              e.printStackTrace();
              throw new FBException( e.getMessage(), e );
            }
        }
        //delete all the wo that no longer exist
        ArrayList<WORecord> woRecordList = new ArrayList<WORecord>();
        for( WO wo : oldWOList ){
            // Items are cleared first, so the pick update finds no items on an order that is about
            // to be deleted.
            wo.setItems( null ); // clean up the items so updatePicks doesn't go searching.
            // Update the destination tags on the pick items.
            HashMap<Integer, Integer> locationTagId = getDestLocationHash( wo );
            pickModule.updatePicks( (Order)wo, 30, locationTagId );
            woRecordList.add( woManager.findByID( wo.getID() ) );
        }
        deleteWOs( woRecordList );
        // Removes any work orders left without items after the rebuild.
        cleanupWOs();
    }

    /**
     * Get a HashMap of destination tags for the raw good items of the given work order.
     * @param wo - WO object to build the HashMap with.
     * 
     * @return HashMap - where the WO item id is the key and the 
     * destination tag id is the value.
     * @throws SapiException - thrown when an error occurs.
     */
    private HashMap<Integer, Integer> getDestLocationHash( WO wo) throws SapiException{
        // Update the destination tags on the pick items.
        HashMap<Integer, Integer> locationTagId = new HashMap<Integer, Integer>();
        ObjectManager om = SapiFactory.createSapiCreator( this ).createObjectManager();
        int locTagID = wo.getLocation().getTagID();
        // When the location has no tag ID, the location tag is looked up. If that lookup fails,
        // the value stays below 1.
        if( locTagID < 1 ){
            try{
                TagRecord tag = tagManager.findLocationTag( wo.getLocationID() );
                locTagID = tag.getID();
            } catch( SQLException e ){
                e.printStackTrace();
            }
        }
        // Set the destination tags for each item.
        for( WOItem woItem : wo.getItemsRawGoods() ){
            MOItem item = om.getMOItem( woItem.getMoItemID() );
            // An item goes to the BOM item's default pick location only when the BOM item asks for
            // item locations and one is defined for the order's location group. Otherwise it goes
            // to the order's location tag.
            if( item.getBomItem() == null ){
                locationTagId.put( woItem.getID(), locTagID );
            } else{
                Location defaultItemLocation = item.getBomItem().getDefaultPickLocationByLocationGroup( wo.getLocationGroup().getLocationGroupID() );
                if( item.getBomItem().isUseItemLocation() ){
                    if( defaultItemLocation != null ){
                        locationTagId.put( woItem.getID(), defaultItemLocation.getTagID() );
                    } else{
                        locationTagId.put( woItem.getID(), locTagID );
                    }
                } else{
                    locationTagId.put( woItem.getID(), locTagID );
                }
            }
        }
        return locationTagId;
    }

    /**
     * Update the MO items associated with the given parent MO item ID.
     *
     * @param mo - MO object to get items from
     * @param parentItem - MO item to update
     * @param oldWOList - ArrayList of WO objects to work off of.
     * @param objectManager - ObjectManager used to get information.
     *
     * @throws SQLException - thrown when a database error occurs.
     * @throws SapiException - thrown when an error occurs.
     * @throws FBException - thrown when an error occurs.
     */
    private void updateWO( MO mo,
                           MOItem parentItem,
                           ArrayList<WO> oldWOList,
                           ObjectManager objectManager) throws SQLException, SapiException, FBException{
        // Get all the children MO Items
        ArrayList<MOItem> childrenList = mo.getChildren( parentItem.getID() );
        if( childrenList.isEmpty() ){
            return;
        }

        // Find all the Work orders associated with this MO Item
        ArrayList<WORecord> woRecordList = woManager.findAllByMOItemID( parentItem.getID() );
        // Don't have a WO for this MO
        if( woRecordList.isEmpty() ){
            /* Create a wo record. */
            ArrayList<WOItemRecord> oldWOItemList = woItemManager.findAllByWOMOItem( parentItem.getID() );
            WORecord woRecordTemp = createWO( mo, parentItem );
            save( woRecordTemp );
            woRecordList.add( woRecordTemp );
            for( WORecord woRecord : woRecordList ){
                // get the order object
                WO wo = mo.getWorkOrder( woRecord.getID() );
                int locationID = woRecord.getLocationID();
                if( wo != null ){
                    woRecord.setLocationGroupID( wo.getLocationGroup().getLocationGroupID() );
                    woRecord.setLocationID( wo.getLocationID() );
                    woRecord.setDateScheduled( parentItem.getDateScheduled() );
                    if( locationID != wo.getLocationID() ){
                        updatePickItems( wo );
                    }
                    saveAssignedUsers( wo.getAssignedUsers(), wo.getID() );
                }
                save( woRecord );
            }

            // Find all the WO Items
            // Check the mo items to make sure they either do not exist or their MO Item
            // status is below issued
            HashMap<Integer, ArrayList<WOItem>> woItemMap = new HashMap<Integer, ArrayList<WOItem>>();

            for( MOItem moItem : childrenList ){
                updateWOItemFromMOItem( objectManager,
                                        oldWOItemList,
                                        woRecordList,
                                        woItemMap,
                                        moItem );
                ArrayList<MOItem> subKids = mo.getChildren( moItem.getID() );
                if( !subKids.isEmpty() ){
                    // A repair BOM goes onto the work order as its first child only. Other
                    // sub-assemblies get their own work orders through recursion.
                    if( moItem.getType() == (BOMItemTypeConst.REPAIR) ){
                        //for repair bom, there should only be one item for the MO
                        //the work order should only contain the actual repair bom
                        //not all its individual children.
                        updateWOItemFromMOItem( objectManager,
                                                oldWOItemList,
                                                woRecordList,
                                                woItemMap,
                                                subKids.get( 0 ) );
                    } else{
                        updateWO( mo, subKids.get( 0 ), oldWOList, objectManager );
                    }
                }
            }

            for( WORecord woRecord : woRecordList ){
                // An order handled here is taken out of the old list, so it is not deleted later.
                WO wo = removeWO( oldWOList, woRecord.getID() );
                if( wo == null ){
                    wo = objectManager.getWO( woRecord.getID() );
                }
                wo.setItems( woItemMap.get( woRecord.getID() ) );
                // Update the destination tags on the pick items.
                HashMap<Integer, Integer> locationTagId = getDestLocationHash( wo );
                pickModule.updatePicks( (Order)wo, 30, locationTagId );
            }
            // WO items of this MO item that were not matched to any child are deleted, together
            // with their pick items.
            deleteWOItems( oldWOItemList );
        }
    }

    /**
     * The MO Item and all its children have the same configuration and can share 
     * work orders if they arise.  This method is to update work order items 
     * associated with a MO Item for a list of work orders. 
     */
    private void updateWOItemFromMOItem( ObjectManager objectManager,
                                          ArrayList<WOItemRecord> oldWOItemList,
                                          ArrayList<WORecord> woRecordList,
                                          HashMap<Integer, ArrayList<WOItem>> woItemMap,
                                          MOItem moItem) throws SQLException, SapiException{
        for( WORecord woRecord : woRecordList ){
            /* This needs to look up the WO item that is associated with this mo item. */
            WOItemRecord woItemRecord = woItemManager.findByWOAndMOItem( woRecord.getID(), moItem.getID() );
            if( woItemRecord == null || woItemRecord.getID() == 0 ){
                woItemRecord = woItemManager.getNewRecord();
                woItemRecord.setDefaultValues();
                woItemRecord.setWoID( woRecord.getID() );
            }

            // Details from the MO item are copied only into new WO items whose MO item is below
            // ISSUED, or into notes. Existing items keep what was stored.
            if( (woItemRecord.isNew() && moItem.getStatusID() < MOStatusConst.ISSUED.getId()) ||
                (moItem.getType() == BOMItemTypeConst.NOTE) ){
                updateWOItemRecord( woItemRecord, moItem );
            }
            save( woItemRecord );

            ArrayList<WOItem> woItemList = null;
            if( woItemMap.containsKey( woRecord.getID() ) ){
                woItemList = woItemMap.get( woRecord.getID() );
            } else{
                woItemList = new ArrayList<WOItem>();
                woItemMap.put( woRecord.getID(), woItemList );
            }
            woItemList.add( objectManager.getWOItem( woItemRecord, moItem ) );

            int index = -1;
            for( int i = 0; i < oldWOItemList.size(); i++ ){
                WOItemRecord oldWOItemRec = oldWOItemList.get( i );
                if( oldWOItemRec.getID() == woItemRecord.getID() ){
                    index = i;
                    break;
                }
            }
            // A WO item that was found again is taken off the old list, so it is not deleted at
            // the end.
            if( index > -1 ){
                oldWOItemList.remove( index );
            }
        }
    }

    /**
     * Deletes the WOs that have no children.
     * @throws SQLException
     */
    private void cleanupWOs() throws SQLException{
        ArrayList<WORecord> wos = woManager.findEmptyWOs();

        deleteWOs( wos );
    }

    /**
     * Update the given MO Items information in the WO Item.
     * @param woItemRecord - WOItem to update
     * @param moItem - MO Item to update information from
     */
    private void updateWOItemRecord( WOItemRecord woItemRecord,
                                     MOItem moItem){
        woItemRecord.setMoItemID( moItem.getID() );
        woItemRecord.setDescription( moItem.getDescription() );
        woItemRecord.setQtyTarget( moItem.getQtyToFulfill() );
        if( moItem.getPart() != null ){
            woItemRecord.setPartID( moItem.getPart().getID() );
        }
        woItemRecord.setTypeID( moItem.getTypeID() );
        if( moItem.getUOM() != null && moItem.getUOM().getUOMID() > 0 ){
            woItemRecord.setUomID( moItem.getUOM().getUOMID() );
        } else{
            woItemRecord.setUomID( 0 );
        }
        woItemRecord.setSortID( moItem.getSortID() );
    }

    /**
     * Remove the work order with the given ID.
     * @param woList - ArrayList of WO objects to remove a work order from.
     * @param woID - ID of work order to be removed.
     * 
     * @return WO - Work order that was removed, or null if not found.
     */
    private WO removeWO( ArrayList<WO> woList, int woID){
        WO removedWO = null;
        int index = -1;
        for( int i = 0; i < woList.size(); i++ ){
            WO wo = woList.get( i );
            if( wo.getID() == woID ){
                index = i;
                break;
            }
        }
        if( index > -1 ){
            removedWO = woList.remove( index );
        }
        return removedWO;
    }

    /**
     * Create a new Work Order Using the given MO and MO Item.
     * @param mo - MO Object to get information.
     * @param moItem - MO Item to create a Work Order for.
     * 
     * @return WORecord - Work Order object created.
     * @throws SQLException - thrown when an error occurs 
     * during database activity.
     */
    private WORecord createWO( MO mo,
                               MOItem moItem) throws SQLException{
        WORecord woRecord = woManager.getNewRecord();
        woRecord.setDefaultValues();
        woRecord.setDateCreated( Calendar.getInstance().getTime() );
        woRecord.setStatusID( WOStatusConst.ENTERED.getId() );
        woRecord.setDateLastModified( Calendar.getInstance().getTime() );
        woRecord.setDateScheduled( moItem.getDateScheduled() );
        woRecord.setLocationGroupID( mo.getLocGroup().getLocationGroupID() );
        woRecord.setNote( moItem.getInstructionNote() );
        woRecord.setQbClassID( moItem.getQbClassID() );
        BOM bom = moItem.getBom();
        woRecord.setLocationID( moModule.getDefaultPickLocation( bom, woRecord.getLocationGroupID() ) );
        woRecord.setMoItemID( moItem.getID() );
        // The order number is the MO number, then ":", then a three-digit sequence within the MO.
        woRecord.setNum( mo.getNum() + ":" + getNextWONumber( mo.getID() ) );

        SelectHelper sql = new SelectHelper( getDBManager(), "SOItemToMOItem" );
        sql.addInnerJoin( "SOItem", "ID", "SOItemToMOItem.SOItemID" );
        sql.addInnerJoin( "SO", "ID", "SOItem.SOID" );
        sql.addAlias( "SO.customerID", "customerID" );
        sql.andFilter( "SOItemToMOItem.MOItemID", Integer.valueOf( moItem.getID() ) );
        ResultSet rs = sql.runSelect();
        // The customer is taken from the first sales order linked to the MO item, if there is one.
        if( rs.next() ){
            int customerID = rs.getInt( "customerID" );
            woRecord.setCustomerID( customerID );
        }
        rs.close();
        // The target is truncated to a whole number. For example, a quantity to fulfil of 2.7
        // gives 2.
        int qtyTarget = Double.valueOf( moItem.getQtyToFulfill().doubleValue() ).intValue();
        woRecord.setQtyOrdered( qtyTarget );
        woRecord.setQtyScrapped( 0 );
        woRecord.setQtyTarget( qtyTarget );
        woRecord.setTypeID( mo.getTypeID() );
        woRecord.setUserID( getUserID() );
        return woRecord;
    }

    /**
     * Determines the next WO sequence number, formats it 
     * and returns it for the given mo.
     * @param moid - ID of MO object to get next WO number from.
     * 
     * @return String - next WO number.
     */
    public String getNextWONumber( Integer moid){
        NumberFormat format = new DecimalFormat( "000" );
        try{
            // The maximum is taken over the whole number string, so the highest sequence is found
            // only while every suffix has the same width, three digits with the "000" pattern.
            String sql = "SELECT Max(WO.num) AS tuna FROM wo INNER JOIN moitem ON (wo.moitemid = moitem.id) WHERE moitem.moid = "
                         + moid;
            ResultSet results = getDBManager().execute( sql );
            results.next();
            String num = results.getString( "tuna" );
            // No work order yet for this MO, so numbering starts at "001".
            if( num == null ){
                return "001";
            }
            results.close();
            Scanner getNum = new Scanner( num );
            getNum.useDelimiter( ":" );
            String parse = null;
            while( getNum.hasNext() ){
                parse = getNum.next();
            }
            // The sequence is the last ":"-separated token of the highest existing number. For
            // example, "M1:004" gives 4 + 1, formatted as "005".
            Number current = (Number)format.parse( parse );
            Long newVal = current.longValue();
            newVal++;
            return format.format( newVal );
        } catch( SQLException ex ){
            ex.printStackTrace();
        } catch( ParseException ex ){
            ex.printStackTrace();
        }
        // Reached only after a database or parse failure, so the number falls back to "001".
        return format.format( 1L );
    }

    /**
     * Saves the given user ArrayList to the work 
     * order with the given ID.
     * @param userList - ArrayList of User objects to save.
     * @param woID - ID of work order to save users for.
     * 
     * @throws SQLException - thrown when a database error occurs.
     */
    public void saveAssignedUsers( ArrayList<User> userList, int woID) throws SQLException{
        ArrayList<WOAssignedUsersRecord> oldAssignedUsersRecs = woAssignedUserManager.findAllByWOID( woID );
        WOAssignedUsersRecord assignedUserRec;
        for( User user : userList ){
            assignedUserRec = woAssignedUserManager.findByUserAndWO( woID, user.getID() );
            // Users already assigned are kept and taken off the old list. Whoever is left on that
            // list is unassigned below.
            if( assignedUserRec != null && assignedUserRec.getID() > 0 ){
                oldAssignedUsersRecs.remove( assignedUserRec );
                continue;
            }
            assignedUserRec = woAssignedUserManager.getNewRecord();
            assignedUserRec.setDefaultValues();
            assignedUserRec.setWoID( woID );
            assignedUserRec.setUserID( user.getID() );
            save( assignedUserRec );
        }

        for( WOAssignedUsersRecord assignedUserRec1 : oldAssignedUsersRecs ){
            delete( assignedUserRec1 );
        }
    }

    /**
     * Update the Costs of the Finished goods for the 
     * given work order.
     * @param actualCost - Money class to use to update with.
     * @param wo - WO object to update the items on.
     */
    public static void updateWOCosts( Money actualCost,
                                      WO wo){
        ArrayList<WOItem> fgList = wo.getItemsFinishedGoods();
        Money remaingCost = actualCost;
        Money totalFGCost = wo.getTotalCostFG();
        for( int i = 0; i < fgList.size(); i++ ){
            WOItem fgItem = fgList.get( i );

            // The last finished good gets whatever cost is left, so rounding never loses or adds
            // money. For example, with an actual cost of 100 and finished-good costs of 30, 10 and
            // 60, the first two get 30 and 10 and the last gets 100 - 40 = 60.
            if( i == fgList.size() - 1 ){
                fgItem.setCost( remaingCost );
            } else if( !fgItem.getCost().isZero() ){
                // The ratio is this item's share of the current total finished-good cost. It is
                // applied to the new actual cost, so the shares keep their proportions.
                double ratio = fgItem.getCost().divide( totalFGCost );
                Money cost = actualCost.multiply( ratio );
                fgItem.setCost( cost );
                remaingCost = remaingCost.subtract( cost );
            }
        }
    }

    /**
     * Gets a new MO Item for the given WO item.
     * @param woItem - WOItem to get values from.
     * @param moItemID - ID of the MO Item to get as parent.
     * @return MOItemRecord - MOItem information retrieved.
     * 
     * @throws SQLException - thrown when a databases error occurs
     */
    private MOItemRecord getNewMOItem( WOItem woItem,
                                              int moItemID) throws SQLException{
        MOItemRecord moItemRec = moItemManager.getNewRecord();
        moItemRec.setDefaultValues();
        MORecord moRec = moManager.findByMOItemID( moItemID );
        moItemRec.setMoID( moRec.getID() );
        moItemRec.setBomID( 0 );
        moItemRec.setBomItemID( 0 );
        moItemRec.setDescription( woItem.getDescription() );
        moItemRec.setInstructionNote( woItem.getInstructionNote() );
        moItemRec.setInstructionUrl( woItem.getInstructionURL() );
        moItemRec.setParentID( moItemID );
        moItemRec.setTypeID( woItem.getType().getId() );
        // Notes carry no part, quantity or UOM.
        if( woItem.getType() != BOMItemTypeConst.NOTE ){
            moItemRec.setPartID( woItem.getPart().getID() );
            moItemRec.setQtyToFulfill( woItem.getQtyToFulfill() );
            moItemRec.setUomID( woItem.getUOM().getUOMID() );
        }
        moItemRec.setStatusID( MOItemStatusConst.ENTERED.getID() );
        return moItemRec;
    }

    /**
     * Obtain the remaining difference between 
     * the useage and the quantity ordered.
     * @param woItemList - ArrayList of WO items to 
     * get remaing differences from.
     * 
     * @return ArrayList - of WOItems that have a 
     * difference.
     */
    public static ArrayList<WOItem> getRemainingDifference( ArrayList<WOItem> woItemList){
        ArrayList<WOItem> differenceList = new ArrayList<WOItem>();
        ArrayList<WOItem> oneTimeItemList = new ArrayList<WOItem>();
        for( WOItem woItem : woItemList ){
            if( !woItem.isRawGood() ){
                continue;
            }
            if( woItem.isOneTimeItem() ){
                oneTimeItemList.add( getCleanedWOItem( woItem ) );
            } else{
                Quantity totalConsumed = Quantity.quantityZero;
                UOM partUOM = woItem.getPart().getUOM();
                for( ConsumeItem consumeItem : woItem.getConsumeItems() ){
                    totalConsumed = totalConsumed.add( consumeItem.getUOMQuantity().getQuantity( partUOM ) );
                }
                // Shortfall example: a target of 10 with 7 consumed gives a new item for 3.
                if( totalConsumed.lessThan( woItem.getQtyToFulfill() ) ){
                    WOItem diffItem = getCleanedWOItem( woItem );
                    diffItem.setQtyToFulfill( woItem.getQtyToFulfill().subtract( totalConsumed ) );
                    differenceList.add( diffItem );
                }
            }
        }
        // One-time items are carried over only when some regular raw good is short.
        if( !differenceList.isEmpty() ){
            differenceList.addAll( oneTimeItemList );
        }
        return differenceList;
    }

    /**
     * Get a copy of the given WO item with its cost, consumptions, tracking
     * and used/scrapped quantities reset and a negated ID.
     */
    private static WOItem getCleanedWOItem( WOItem woItem){
        WOItem cleanedItem = FBObjectFactory.createWOItem( woItem.getXml() );
        cleanedItem.setCost( Money.moneyZero );
        cleanedItem.setConsumeItems( new ArrayList<ConsumeItem>() );
        cleanedItem.setTracking( FBObjectFactory.createTracking() );
        cleanedItem.setQtyScrapped( Quantity.quantityZero );
        cleanedItem.setQtyUsed( Quantity.quantityZero );
        // The ID is negated so that saveWO sees the copy as new. It only looks up IDs above zero.
        cleanedItem.setID( woItem.getID() * -1 );
        return cleanedItem;
    }

    /**
     * Determines the difference between the 
     * consumed pick items and the pick item list.
     * @param consumeItemList - ArrayList of 
     * consumed items to compare with.
     * @param pickItemList - ArrayList of pick items 
     * to compare with.
     * @return ArrayList - of pick items that have a difference
     */
    public static ArrayList<PickItem> getConsumedDifference( ArrayList<ConsumeItem> consumeItemList,
                                                             ArrayList<PickItem> pickItemList){
        ArrayList<PickItem> returnList = new ArrayList<PickItem>();
        for( PickItem pickItem : pickItemList ){
            ConsumeItem consumeItem = findConsumeItem( consumeItemList, pickItem );
            // A pick item with nothing consumed counts in full only once it is at least STARTED.
            if( consumeItem == null ){
                if( pickItem.getStatusID() >= PickItemStatusConst.STARTED.getId() ){
                    returnList.add( pickItem );
                }
            } else if( consumeItem
                      .getUOMQuantity()
                      .getQuantity( pickItem.getUOM().getUOMID() ).equals( pickItem.getQty() ) == false ){
                PickItem returnPickItem = FBObjectFactory.createPickItem( pickItem.getXml() );
                returnPickItem.setQty( pickItem.getQty().subtract(
                    consumeItem.
                    getUOMQuantity().
                    getQuantity( pickItem.getUOM().getUOMID() ) ) );
                Tracking newTracking = TrackingUtil.subtractSerialNumbers( pickItem.getTracking(), consumeItem.getTracking() );
                returnPickItem.setTracking( newTracking );
                returnList.add( returnPickItem );
            }
        }
        return returnList;
    }

    
    private ArrayList<Object[]> getWOItemCosts( ArrayList<WOItem> woItemList) throws SQLException{
    	CostManager costManager = new CostManager( this );
        ArrayList<Object[]> woItemCostList = new ArrayList<Object[]>();
        for( WOItem woItem : woItemList ){
            UOMQuantity qtyUOM = FBObjectFactory.createUOMQuantity( 
                                                       woItem.getQtyToFulfill(),
                                                       woItem.getUOM() );
            // Items with no positive quantity get no cost row. The quantity is converted to the
            // part's UOM before the current cost is looked up.
            if( qtyUOM.greaterThanZero() ){
                PartRecord partRecord = partManager.findByID( woItem.getPart().getID() );
                UOM baseUOM = qtyUOM.getBaseUOM();
                Quantity qty = Util.convertQty4UOM( qtyUOM.getQuantity( baseUOM ),
                                                    baseUOM.getUOMID(),
                                                    partRecord.getUomID() );
                Money cost = costManager.getCurCostForQty( partRecord, qty );
                woItemCostList.add( new Object[]{woItem, cost} );
            }
        }
        return woItemCostList;
    }

    /**
     * Find the consume item given a PickItem
     * @param consumeItemList - ArrayList of ConsumeItems
     * @param pickItem - PickItem object
     * @return ConsumeItem - matched consume item (null if none found)
     */
    private static ConsumeItem findConsumeItem( ArrayList<ConsumeItem> consumeItemList,
                                                PickItem pickItem){
        ConsumeItem foundConsumeItem = null;
        for( ConsumeItem consumeItem : consumeItemList ){
            PickItem consumePickItem = consumeItem.getPickItem();
            // Matching is by pick item ID. Consume items without a pick item never match.
            if( consumePickItem != null && pickItem.getPickItemID() == consumePickItem.getPickItemID() ){
                foundConsumeItem = consumeItem;
                break;
            }
        }
        return foundConsumeItem;
    }

    /**
     * Save the given WO, and all the appropriate sub components.
     * @param wo - WO Object to save.
     * @param splitWO - boolean flag to indicate whether to 'fulfill' the WO as quantity used or 
     * 					'fulfill' the WO as the quantity ordered
     * @returns int - associated WO ID
     * @throws FBOException - thrown when the work order cannot be saved.
     */
    public int saveWO( WO wo, boolean splitWO) throws FBOException{
        
        WORecord woRecord;
        MOItemRecord moItemRec = null;
        WOItemRecord itemRec = null;
        boolean todoFulfill = false;
        ArrayList<PickItemRecord> unfulfilledPickItems = null;
        MOItem moItem = null;
        
        try{
            // Saves a work order and its notes, raw goods and finished goods. On the save that
            // moves it to FULFILLED, it also consumes and receives inventory, spreads cost,
            // updates the MO items and can split off a new order for the unmade remainder. It
            // returns the ID of the saved order.
            ObjectManager om = SapiFactory.createSapiCreator( this ).createObjectManager();
            // Check the configuration on the BOM Item to make sure it is valid.
            if( !wo.isConfigurationValid() ){
                throw new FBOException( FbiMessage.CONFIGURATION_INVALID, 
                							"Work Order " + wo.getNum() + " " + UtilFbiMessage.formatMessage( FbiMessage.CONFIGURATION_INVALID ) );
            }
            
            // If the WO has an ID that is greater than 0 then get the WO Record using that ID.
            // Otherwise we are creating a new WO.
            if( wo.getID() > 0 ){
                woRecord = woManager.findByID( wo.getID() );
                if( woRecord == null ){
                    throw new FBOException( FbiMessage.WO_NOT_FOUND );
                }
                // The dates are compared only when both are set. If the stored modification time
                // differs from the one the client loaded, someone else saved in between and this
                // save is refused.
                if( woRecord.getDateLastModified() != null &&
                    wo.getDateLastModified() != null ){
                    if( woRecord.getDateLastModified().getTime() != wo.getDateLastModified().getTime() ){
                        throw new FBOException( FbiMessage.WO_NOT_UP_TO_DATE );
                    }
                }
                // If the Status of the WO has been set to fulfilled, and it is already 
                // fulfilled then don't do anything else.
                if( wo.getStatus().isFulfilled() && woRecord.getStatusID() == WOStatusConst.FULFILLED.getId() ){
                    return wo.getID();
                }
                woRecord.setNum( wo.getNum() );
                // If the WORecord has a different destination tag than that of the 
                // WO then we must update the Pick Tags associated with this WO.
                if( woRecord.getLocationID() != wo.getLocationID() ){
                    updatePickItems( wo );
                }
            } else{
                woRecord = woManager.getNewRecord();
                woRecord.setDefaultValues();
                woRecord.setDateCreated( Calendar.getInstance().getTime() );
                woRecord.setStatusID( WOStatusConst.ENTERED.getId() );
                moItem = om.getMOItem( wo.getMoItemID() );
                MO mo = om.getMO( moItem.getMOId() );
                woRecord.setNum( mo.getNum() + ":" + getNextWONumber( mo.getID() ) );
            }
            // test if the order is being started for the first time.
            if( (woRecord.getStatusID() < WOStatusConst.STARTED.getId()) &&
                (wo.getStatus().getId() >= WOStatusConst.STARTED.getId()) ){
                // If the Date started is not set on the order then set it to the curent date.
                if( wo.getDateStarted() == null ){
                    wo.setDateStarted( Calendar.getInstance().getTime() );
                }

                // Set the date started and status to started on the work order.
                woRecord.setDateStarted( wo.getDateStarted() );
                woRecord.setStatusID( WOStatusConst.STARTED.getId() );
            }

            // If we are not currently fulfilled but are being set to fulfilled then 
            // the order has to be fulfilled during this save.
            if( woRecord.getStatusID() < WOStatusConst.FULFILLED.getId() &&
                wo.getStatus().getId() >= WOStatusConst.FULFILLED.getId() ){
                todoFulfill = true;
            }

            // Set the attributes on the WORecord.
            woRecord.setDateLastModified( Calendar.getInstance().getTime() );
            woRecord.setDateScheduled( wo.getDateScheduled() );
            woRecord.setLocationGroupID( wo.getLocationGroup().getLocationGroupID() );

            if( wo.getLocation() != null ){
                woRecord.setLocationID( wo.getLocationID() );
            }
            woRecord.setMoItemID( wo.getMoItemID() );
            woRecord.setNote( wo.getNote() );
            woRecord.setQtyOrdered( wo.getQtyOrdered() );
            woRecord.setQtyScrapped( wo.getQtyScrapped() );
            woRecord.setQtyTarget( wo.getQtyTarget() );
            woRecord.setTypeID( wo.getTypeID() );
            woRecord.setUserID( getUserID() );
            woRecord.setQbClassID( wo.getQbClassID() );

            // If Class tracking is on then set the QB class ID for the WO, otherwise set it to the default 1. 
            int qbClassID = 1;
            // Boolean.getBoolean reads a JVM system property with this name, not a database
            // setting. When that property is not "true", the class ID is always 1.
            if( Boolean.getBoolean( "Acct TrackingClasses" ) ){
            	 // If the qb class is already set on the WO then continue. 
                if( wo.getQbClassID() > 0 ){
                    qbClassID = wo.getQbClassID();
                } 
                // If it's not set, then set from location group.
                else{
	                LocationGroupRecord locGroupRecord = locationGroupManager.findByID( wo.getLocationGroup().getLocationGroupID() );
	                qbClassID = locGroupRecord.getQbClassID();
                }
            }
            // This overrides the setQbClassID call made a few lines above.
            woRecord.setQbClassID( qbClassID );

            // If the customer ID is greater than 0 then set it.
            if( wo.getCustomerID() > 0 ){
                woRecord.setCustomerID( wo.getCustomerID() );
            }
            save( woRecord );
            // Set the work order's id
            wo.setID( woRecord.getID() );
            // Save all the assigned users, and remove the appropriate users.
            saveAssignedUsers( wo.getAssignedUsers(), wo.getID() );
            // *******Save the items associated to the order**********
            // Get the old WOItemRecords that are associated with this order and remove 
            // them from the old item list if they still exist.
            ArrayList<WOItemRecord> oldItems = woItemManager.findAllByWOID( wo.getID() );

            // Save the Notes  on the work order.
            // ************** Save Notes Start.************************
            for( WOItem woItem : wo.getItems() ){
                if( woItem.getType() == BOMItemTypeConst.NOTE ){
                    itemRec = null;
                    if( woItem.getID() > 0 ){
                        itemRec = woItemManager.findByID( woItem.getID() );
                    }
                    if( itemRec == null ){
                        itemRec = woItemManager.getNewRecord();
                        itemRec.setDefaultValues();
                        itemRec.setWoID( wo.getID() );
                        itemRec.setTypeID( BOMItemTypeConst.NOTE.getId() );
                        itemRec.setQtyTarget( Quantity.quantityZero );
                    } else{
                        oldItems.remove( itemRec );
                    }
                    // If this item has an MOItemID greater that 0 then set it on 
                    // the WOItem, Otherwise we have to create an MO Item record 
                    // and set it on the MO Item.
                    if( woItem.getMoItemID() > 0 ){
                        itemRec.setMoItemID( woItem.getMoItemID() );
                    } else{
                        // An item with no MO item gets a new MO item under the order's own MO
                        // item, so it is kept when the MO is rebuilt.
                        moItemRec = getNewMOItem( woItem, woRecord.getMoItemID() );
                        save( moItemRec );
                        itemRec.setMoItemID( moItemRec.getID() );
                    }
                    itemRec.setDescription( woItem.getDescription() );
                    save( itemRec );
                }
            }
            // ****************Save Notes End************************
            
            // Save all the raw good items, sorted with getWOItemSaveSort().
            // ****************** Save Raw Goods Start ************************
            ArrayList<WOItem> rgItemList = wo.getItemsRawGoods();
            // Sorted so existing items are handled before new ones, by descending ID.
            Collections.sort( rgItemList, getWOItemSaveSort() );
            Tracking woItemTracking;
            // Total Cost of the all the Raw Goods
            Money totalCost = Money.moneyZero;
            // If we are to fulfill the order and the order has not been fulfilled 
            // before, then set the date finished on the work order.
            if( todoFulfill && wo.getDateFinished() == null ){
                wo.setDateFinished( Calendar.getInstance().getTime() );
            }
            for( WOItem woItem : rgItemList ){
                itemRec = null;
                moItemRec = null;
                // If the WOItem exists then obtain an item WOItemRecord 
                // corresponding to the given ID.
                if( woItem.getID() > 0 ){
                    itemRec = woItemManager.findByID( woItem.getID() );
                }
                // If an item does not exist create a new one.
                // Otherwise remove the item from the list of old items..
                if( itemRec == null ){
                    itemRec = woItemManager.getNewRecord();
                    itemRec.setDefaultValues();
                } else{
                    oldItems.remove( itemRec );
                }
                // If the MO Item ID is set then set it on the WOITemRecord.
                // Otherwise we have to create an MOItem and save the information.
                if( woItem.getMoItemID() > 0 ){
                    itemRec.setMoItemID( woItem.getMoItemID() );
                } else{
                    moItemRec = getNewMOItem( woItem, woRecord.getMoItemID() );
                    save( moItemRec );
                    itemRec.setMoItemID( moItemRec.getID() );
                }

                // Save Common attributes for both finished goods and raw goods.
                itemRec.setDescription( woItem.getDescription() );

                // If the item's part is not null then set the Part ID.
                if( woItem.getPart() != null ){
                    itemRec.setPartID( woItem.getPart().getID() );
                } else{
                    itemRec.setPartID( 0 );
                }

                itemRec.setQtyScrapped( woItem.getQtyScrapped() );
                itemRec.setQtyTarget( woItem.getQtyToFulfill() );
                itemRec.setQtyUsed( woItem.getQtyUsed() );
                itemRec.setTypeID( woItem.getType().getId() );
                if( woItem.getUOM() != null ){
                    itemRec.setUomID( woItem.getUOM().getUOMID() );

                } else{
                    itemRec.setUomID( 0 );
                }
                itemRec.setWoID( wo.getID() );
                itemRec.setSortID( woItem.getSortID() );
                // The item is now ready to save, then the work order item 
                // can be set.
                save( itemRec );
                woItem.setID( itemRec.getID() );

                // If the order requires fulfillment then do the following.  
                // Otherwise no further action is needed.
                if( todoFulfill ){
                    // Determine what to do based on the type of raw goods item.
                    switch( woItem.getType() ){
                        case RAW_GOOD:
                        case REPAIR:
                            /*
                             * If the part is an inventory part then consume the picked quantities 
                             * from their tags.
                             *
                             * If the part is not an inventory part then simply update the cost of this raw good.
                             */
                            if( woItem.getPart().getTypeID() == (PartTypeConst.INVENTORY.getId()) ){
                                woItemTracking = woItem.getTracking();
                                if( (woItemTracking == null) ||
                                    (woItemTracking.getTrackingItemList() == null) ||
                                    (woItemTracking.getTrackingItemList().isEmpty() == true) ){
                                    woItemTracking = FBObjectFactory.createTracking();
                                }
                                UOMQuantity totalQtyConsumed = new UOMQuantityImpl( Quantity.quantityZero, woItem.getUOM() );
                                Money itemTotalCost = Money.moneyZero;
                                for( ConsumeItem consumeItem : woItem.getConsumeItems() ){
                                	UOMQuantity uomQty = consumeItem.getUOMQuantity();
                                	Quantity qtyConsumed = uomQty.getQuantity( uomQty.getBaseUOM() );
                                    totalQtyConsumed = totalQtyConsumed.add( uomQty );
                                    PickItemRecord pickItemRecord = pickItemManager.findByID( consumeItem.getPickItem().getPickItemID() );
                                    Tag tag = om.getTag( pickItemRecord.getTagID(), false );
                                    // Consuming straight from a location tag or a parent tag is
                                    // refused. Only item tags reached through a pick item are
                                    // consumed.
                                    if( tag.getType()== TagTypeConst.LOCATION || tag.getType()== TagTypeConst.PARENT ){
                                        throw new FBOException( FbiMessage.WO_SAVE_ERROR, "Destination Location is bad." );
                                    }
                                    
                                    Tracking tracking = consumeItem.getTracking();
                                    if( tracking != null && tracking.isTrackingSomething() ){
                                        // If the item has no serials yet, all tracking from the
                                        // first consume item is copied over. After that, only the
                                        // serials and the common tracking items are added, so
                                        // shared values are not duplicated.
                                        if ( woItemTracking.getSerialList().isEmpty() ){
                                            woItemTracking.getTrackingItemList().addAll( tracking.getTrackingItemList() );
                                        }else {
                                            woItemTracking.getSerialList().addAll( tracking.getSerialList() );
                                            woItemTracking.getTrackingItemList().addAll( tracking.getCommonTrackingItems() );
                                        }
                                    }
                                    
                                    Quantity qtyPartUOM = UOMModule.convertQty( qtyConsumed, uomQty.getBaseUOM().getUOMID(), woItem.getPart().getUomID() );
                                    // The picked quantity is released from committed before it is
                                    // consumed. Both calls use the part's own UOM.
                                    inventoryModule.uncommitInventory( tag, qtyPartUOM, woItem.getPart().getUomID(), tracking );
                                    ArrayList<SerialBox> serials = new ArrayList<SerialBox>();
                                    if( tracking != null && tracking.isTrackingSN() ){
                                        serials = tracking.getSerialList();
                                    }
                                    Money cost = inventoryModule.consume( tag, qtyPartUOM, serials , getUserID(), "Raw Good WO#" + wo.getNum(), wo.getDateFinished(), WOItemRecord.RECORD_TYPE, itemRec.getID() );
                                    itemTotalCost = itemTotalCost.add( cost );
                                }
                                woItem.setTracking( woItemTracking );
                                woItem.setQtyUsed( totalQtyConsumed.getQuantity( woItem.getUOM() ) );
                                itemRec.setCost( itemTotalCost );
                                itemRec.setQtyUsed( woItem.getQtyUsed() );
                                // With a split, the target shrinks to what was actually used. The
                                // unused rest goes to the new order built further down.
                                if( splitWO ){
                                    itemRec.setQtyTarget( itemRec.getQtyUsed() );
                                }
                                totalCost = totalCost.add( itemRec.getCost() );
                            } else{
                                // Part is not an inventory part
                                itemRec.setQtyUsed( Quantity.quantityZero );
                                itemRec.setCost( Money.moneyZero );
                                PartRecord part = null;
                                for( ConsumeItem consumeItem : woItem.getConsumeItems() ){
                                	UOMQuantity consumeQty = consumeItem.getUOMQuantity();
                                    itemRec.setQtyUsed( itemRec.getQtyUsed().add( consumeQty.getQuantity( consumeQty.getBaseUOM() ) ) );
                                    if( part == null ){
                                        int partID = itemRec.getPartID();
                                        part = partManager.findByID( partID );
                                    }
                                    
                                    // A null result means no conversion exists from the consumed
                                    // UOM to the part UOM. The save then fails with the part
                                    // number.
                                    Quantity quantity = consumeQty.getQuantity( part.getUomID() ); 
                                    if( quantity == null ){
                                        throw new ExceptionMainFree( CodeObjectConst.WORK_ORDER_ITEM, CodeErrorConst.UOM_CONV_MISSING, new Object[]{ woItem.getPart().getNum() } );
                                    }
                                    
                                    // Non-inventory raw goods are costed at the part's standard
                                    // cost times the consumed quantity.
                                    Money lineCost = part.getStdCost().multiply( quantity );
                                    itemRec.setCost( itemRec.getCost().add( lineCost ) );
                                }
                                totalCost = totalCost.add( itemRec.getCost() );
                            }
                            break;
                        default:
                            break;
                    }
                    // Save the Item with information obtained above.
                    save( itemRec );
                    
                    // Save the associated tracking information to the item.
                    Quantity qtyPartUOM = UOMModule.convertQty( woItem.getQtyToFulfill(), woItem.getUOM().getUOMID(), woItem.getPart().getUomID() );
                    TrackingUtil.saveAssocTracking( woItem.getTracking(), qtyPartUOM, WOItemRecord.RECORD_TYPE, itemRec.getID(), this );
                    save( woRecord );
                    if( moItemRec == null ){
                    	// Get the updated MO Item Record if we created on before.  If not 
                    	// then we must locate the record.
                        moItemRec = moItemManager.findByID( itemRec.getMoItemID() );
                    }
                    moItemRec.setQtyFulfilled( moItemRec.getQtyFulfilled().add( itemRec.getQtyUsed() ) );
                    save( woRecord );
                    moModule.updateMOItemStatus( moItemRec );
                    save( moItemRec );
                }
            }
            // ******************** Save Raw Goods END ************************************
            
            
            // If the order is set to fulfilled then run the following to see if 
            // the consumed list and the pick list match.  If the two do not match 
            // then the difference is uncommitted.
            if( wo.getStatus().isFulfilled() ){
                ArrayList<ConsumeItem> consumeItems = wo.getConsumeItems();

                ArrayList<PickItem> pickItems = om.getPickItemsByOrder( wo.getID(), 30 );
                // Get the difference between the two and fix them.
                ArrayList<PickItem> pickItemDiffs = getConsumedDifference( consumeItems, pickItems );

                HashMap<Integer, Tag> tagHash = new HashMap<Integer, Tag>();
                for( PickItem pickItemDiff : pickItemDiffs ){
                    Tag diffTag = pickItemDiff.getTag(); 
                    int diffTagId = diffTag.getTagID();
                    // Pick differences on the same tag share one Tag object, so successive
                    // uncommits act on the same instance.
                    if( tagHash.containsKey( diffTagId ) ){
                        diffTag = tagHash.get( diffTagId );
                    } else{
                        tagHash.put( diffTagId, diffTag );
                    }
                    inventoryModule.uncommitInventory( diffTag, pickItemDiff.getQty(), pickItemDiff.getUOM().getUOMID(), pickItemDiff.getTracking() );
                }
            }
            // Update the costs on the finished good items, the last one gets the cost 
            // that remains after the others have been distributed.
            updateWOCosts( totalCost, wo );
            //Update the finished goods on the given work order. 
            boolean isConfigurable = false;
            if( todoFulfill ){
                moItem = om.getMOItem( wo.getMoItemID() );
                BOM bom = moItem.getBom();
                isConfigurable = (bom != null && bom.isConfigurable());
            }
            // Get a Finished goods list, and sort it in descending ID order.
            ArrayList<WOItem> fgItemList = wo.getItemsFinishedGoods();
            Collections.sort( fgItemList, getWOItemSaveSort() );
            for( WOItem woItem : fgItemList ){
                itemRec = null;
                moItemRec = null;

                if( woItem.getID() > 0 ){
                    itemRec = woItemManager.findByID( woItem.getID() );
                }
                if( itemRec == null ){
                    itemRec = woItemManager.getNewRecord();
                    itemRec.setDefaultValues();
                } else{
                    oldItems.remove( itemRec );
                }

                if( woItem.getMoItemID() > 0 ){
                    itemRec.setMoItemID( woItem.getMoItemID() );
                } else{
                    moItemRec = getNewMOItem( woItem, woRecord.getMoItemID() );
                    save( moItemRec );
                    itemRec.setMoItemID( moItemRec.getID() );
                }
                itemRec.setDescription( woItem.getDescription() );
                if( woItem.getPart() != null ){
                    itemRec.setPartID( woItem.getPart().getID() );
                } else{
                    itemRec.setPartID( 0 );
                }
                itemRec.setQtyScrapped( woItem.getQtyScrapped() );
                itemRec.setQtyTarget( woItem.getQtyToFulfill() );
                itemRec.setQtyUsed( woItem.getQtyUsed() );
                itemRec.setTypeID( woItem.getType().getId() );
                if( woItem.getUOM() != null ){
                    itemRec.setUomID( woItem.getUOM().getUOMID() );
                } else{
                    itemRec.setUomID( 0 );
                }
                itemRec.setWoID( wo.getID() );
                itemRec.setSortID( woItem.getSortID() );
                save( itemRec );
                woItem.setID( itemRec.getID() );

                // If the order requires fulfillment then do the following.  
                // Otherwise no further action is needed.
                if( todoFulfill ){
                    // Determine what to do based on the type of finiished goods item.
                    switch( woItem.getType() ){
                        case FINISHED_GOOD:
                        case REPAIR_FG:
                            if( woItem.getPart().getType().isInventory() ){
                                Location location = woItem.getDestLocation();
                                if( location == null ){
                                    if( woItem.getQtyUsed().greaterThan( Quantity.quantityZero ) ){
                                        throw new FBException( "The destination location is required for the finished good." );
                                    }
                                }
                                PartRecord partRec = partManager.findByID( woItem.getPart().getID() );
                                Tag tag = null;
                                // Configurable finished goods never reuse an existing tag. Each
                                // work order gets its own new tag, marked with the WO item ID.
                                if( isConfigurable == false ){
                                    // We don't check the tag's locations for configurable finished goods since
                                    // each configurable finished good for a given bom will have it's own tag.
                                    if( woItem.getQtyUsed().greaterThan( Quantity.quantityZero ) ){
                                        tag = om.getTagByTracking( location.getLocationID(), partRec.getID(), woItem.getTracking(), -1 );

                                    }
                                }
                                if( tag == null ){
                                    tag = FBObjectFactory.createTag();
                                    tag.setNum( tagManager.getNextTagNum() );
                                    tag.setPartID( partRec.getID() );
                                    tag.setLocation( location );
                                    tag.setDateCreated( new Date() );
                                    tag.setSerializedFlag( partRec.getSerializedFlag() );
                                    tag.setUsedFlag( false );
                                    tag.setTracking( woItem.getTracking() );
                                    if( isConfigurable ){
                                        tag.setWOItemID( woItem.getID() );
                                    }
                                } else if( tag.isCompatible( woItem.getTracking(), woItem.getPart().getID() ) == false ){
                                    throw new FBException( "The destination tag is not compatible with the part or the tracking information." );
                                } else if( isConfigurable && (tag.getWOID() == wo.getID() == false) ){
                                    throw new FBException(
                                        "The destination tag is not compatible with the configured part.  " 
                                        + "Configured parts require their own tag for each work order." );
                                }

                                Quantity qtyPartUOM = UOMModule.convertQty( woItem.getQtyUsed(),
                                                                            woItem.getUOM().getUOMID(),
                                                                            woItem.getPart().getUomID() );
                                // Nothing was produced, go on with the next finished good.
                                if( qtyPartUOM.lessThanOrEqualTo( 0 ) ){
                                    continue;
                                }
                                Money cost = woItem.getCost();
                                inventoryModule.receive( tag,
                                                         qtyPartUOM,
                                                         cost,
                                                         woItem.getTracking().getSerialList(),
                                                         getUserID(),
                                                         "Finished Good WO#" + wo.getNum(),
                                                         WOItemRecord.RECORD_TYPE,
                                                         itemRec.getID(),
                                                         wo.getDateFinished() );
                                itemRec.setCost( cost );
                                if( splitWO ){
                                    itemRec.setQtyTarget( itemRec.getQtyUsed() );
                                }
                                updateBTO( itemRec, woItem, tag );
                            } else{
                                if( woItem.getPart().getType() == PartTypeConst.NON_INVENTORY ){
                                    updateBTO( itemRec, woItem, null );
                                }
                                // Set the cost on the item from the work order item.
                                itemRec.setCost( woItem.getCost() );
                            }
                            break;
                        default:
                            break;
                    }
                    // Save the Item with information obtained above.
                    save( itemRec );
                    Quantity qtyPartUOM = UOMModule.convertQty( woItem.getQtyToFulfill(),
                                                                woItem.getUOM().getUOMID(),
                                                                woItem.getPart().getUomID() );
                    TrackingUtil.saveAssocTracking( woItem.getTracking(),
                                                    qtyPartUOM,
                                                    WOItemRecord.RECORD_TYPE,
                                                    itemRec.getID(),
                                                    this );
                    save( woRecord );
                    if( moItemRec == null ){
                        moItemRec = moItemManager.findByID( itemRec.getMoItemID() );
                    }
                    moItemRec.setQtyFulfilled( moItemRec.getQtyFulfilled().add( itemRec.getQtyUsed() ) );
                    save( woRecord );
                    moModule.updateMOItemStatus( moItemRec );
                    save( moItemRec );
                }
            }
            // *************** Save FG Items end **********************
            
            
            // If the order is fulfilled and we are splitting the work order then do the following.  Only create another 
            // work order if items exist in the given list.
            if( todoFulfill && splitWO ){
            	// Find all the items that have a positive difference between the quantity ordered and the quantity used.
                ArrayList<WOItem> remainingItems = getRemainingDifference( wo.getItems() );
                if( !remainingItems.isEmpty() ){
                	
                    WO remainingWO = FBObjectFactory.createWO();

                    // Set the WO attributes to the newly created Work Order.
                    remainingWO.setStatus( WOStatusConst.ENTERED );
                    remainingWO.setAssignedUsers( wo.getAssignedUsers() );
                    remainingWO.setDateScheduled( wo.getDateScheduled() );
                    remainingWO.setLocation( wo.getLocation() );
                    remainingWO.setLocationGroup( wo.getLocationGroup() );
                    remainingWO.setMoItemID( wo.getMoItemID() );
                    remainingWO.setNote( wo.getNote() );
                    remainingWO.setQbClass( wo.getQbClass() );
                    remainingWO.setQbClassID( wo.getQbClassID() );
                    remainingWO.setType( wo.getType() );
                    remainingWO.setTypeID( wo.getTypeID() );

                    // These defaults hold only when no finished good has a positive remainder.
                    remainingWO.setQtyOrdered( 1 );
                    remainingWO.setQtyTarget( 1 );

                    remainingWO.setUser( om.getUser( getUserID() ) );
                    
                    // Loop through all the finished goods and determine which ones have a valid 
                    // numbers for quantities.  Only add the non-zero quantities to WO items of the remaining work order.
                    boolean resetWOQty = false;
                    for( WOItem fgItem : wo.getItemsFinishedGoods() ){
                        Quantity qtyRemaining = fgItem.getQtyToFulfill().subtract( fgItem.getQtyUsed() );
                        if( qtyRemaining.greaterThan( 0 ) ){
                        	// We reset the quantity of the new work order using the first finished good we find with 
                        	// a non-zero quantity Remaining.
                            WOItem cleanFGItem = getCleanedWOItem( fgItem );
                            cleanFGItem.setQtyToFulfill( qtyRemaining );
                            remainingItems.add( cleanFGItem );
                            if( !resetWOQty ){
                                // Worked example for the remaining order's size: with 10 ordered,
                                // a finished good targeting 20 and 12 used, 8 remain. The ratio is
                                // 20 / 10 = 2, so the new order gets 8 / 2 = 4, rounded up. Only
                                // the first finished good with a remainder sets this size.
                                double fgRatio = fgItem.getQtyToFulfill().doubleValue() / wo.getQtyOrdered();
                                Quantity newWOQty = new Quantity( qtyRemaining.doubleValue() / fgRatio );
                                newWOQty = newWOQty.roundUp();
                                remainingWO.setQtyOrdered( newWOQty.getCount() );
                                remainingWO.setQtyTarget( newWOQty.getCount() );
                                resetWOQty = true;
                            }
                        }
                    }
                    remainingWO.setItems( remainingItems );
                    // Save the WO that we created.
                    saveWO( remainingWO, false );
                    // Update the quantity of the WO we were trying to fulfill.
                    int oldWOQty = woRecord.getQtyOrdered() - remainingWO.getQtyOrdered();
                    woRecord.setQtyOrdered( oldWOQty );
                    woRecord.setQtyTarget( oldWOQty );
                }
            }
            // Set the total cost associated with the work order.
            woRecord.setCost( totalCost );
            
            
            // ********* Delete unreferenced WOItems Start ********
            // after all the items have saved delete the old items from the list of old items
            // that were not used during this save.
            deleteWOItems( oldItems );
            // ********* Delete unreferenced WOItems END ********
            
            
            // Call the updatePicks to update the destination tag or delete the 
            // appropriate pick item.
            if( wo.getStatus() != WOStatusConst.FULFILLED ){
                HashMap<Integer, Integer> locationTagId = getDestLocationHash( wo );
                pickModule.updatePicks( (Order)wo, 30, locationTagId );
            }
            ArrayList<Integer> picksEdited = new ArrayList<Integer>();
            if( todoFulfill ){
                woRecord.setDateFinished( wo.getDateFinished() );
                woRecord.setStatusID( WOStatusConst.FULFILLED.getId() );

                // On fulfilment, every pick item not yet fulfilled is deleted. The affected pick
                // IDs are gathered once each, so their status can be refreshed after the save.
                unfulfilledPickItems = pickItemManager.findAllNoneFulfilledByOrderID( woRecord.getID(), 30 );
                for( PickItemRecord pickItemRecord : unfulfilledPickItems ){
                    if( !picksEdited.contains( pickItemRecord.getPickID() ) ){
                        picksEdited.add( pickItemRecord.getPickID() );
                    }
                    delete( pickItemRecord );
                }
                // update the mo item status
                MOItemRecord moItemRec1 = moItemManager.findByID( woRecord.getMoItemID() );
                if( moItemRec1 != null ){
                    save( woRecord );
                    moModule.updateMOItemStatusBOMType( moItemRec1 );
                    // A fulfilled MO item is set to exactly its target quantity, replacing the sum
                    // built up from the items.
                    if( moItemRec1.getStatusID() == MOItemStatusConst.FULFILLED.getID() ){
                        moItemRec1.setQtyFulfilled( moItemRec1.getQtyToFulfill() );
                    }
                    save( moItemRec1 );
                }
            }
            save( woRecord );
            // Get the MOItem to update the status of the MO and the status of the MO Item.
            MOItemRecord moItemRec2 = moItemManager.findByID( woRecord.getMoItemID() );
            moModule.updateStatus( moItemRec2.getMoID() );
            moModule.updateMOItemChildrenStatus( moItemRec2.getMoID() );
            pickModule.cleanUpPicks();
            pickModule.updatePicksStatus( picksEdited );

            // Accounting is notified only after the order record and the MO statuses have been
            // saved.
            if( todoFulfill ){
                // notify accounting of the manufacture
                accountingModule.onManufactureEvent( woRecord.getID() );
            }

        } catch( SQLException e ){
            e.printStackTrace();
            throw new FBOException( 11, e.getMessage(), e );
        } catch( DuplicateSerialNumberException e ){
            e.printStackTrace();
            throw new FBOException( 11, "Duplicate serial number found. " + e.getMessage(), e );
        }
        catch( Exception e ){
            e.printStackTrace();
            throw new FBOException( 11, e.getMessage(), e );
        }
        return wo.getID();
    }

    private void updateBTO( WOItemRecord itemRec,
                            WOItem woItem,
                            Tag tag ) throws FBOException, SapiException{
        // Short BTO pick items are filled from the finished good just made. When the made quantity
        // is less than a pick item's quantity, the pick item is split.
        ArrayList<PickItemRecord> btoPickItems = getBTOPickItemIDs( itemRec.getMoItemID() );
        if( !btoPickItems.isEmpty() ){
            //this block of code assumes that the wo item is an inventory item otherwise calling function has to 
            //set the tag, tracking and source location(in case of non inventory items the pick items will be compared
            //only based on quantity uom later)
            ObjectManager om = SapiFactory.createSapiCreator( this ).createObjectManager();
            //Create a hash table of picks and its items that need to be saved.
            HashMap<Integer, Pick> picksToSave = new HashMap<Integer, Pick>();
            UOMQuantity quantityWOItem = FBObjectFactory.createUOMQuantity( woItem.getQtyUsed(), woItem.getUOM() );
            //loop through each of the BTO pick Items
            for( PickItemRecord pickItem : btoPickItems ){
                //don't mess with it if it is not short
                if( pickItem.getStatusID() != PickItemStatusConst.SHORT.getId() ){
                    continue;
                }
                Pick pick = picksToSave.get( pickItem.getPickID() );
                if( pick == null ){
                    pick = om.getPick( pickItem.getPickID() );
                    picksToSave.put( pick.getPickID(), pick );
                }
                //get pick items of the pick for updating
                ArrayList<PickItem> pickItems = pick.getItemsList();
                //don't use the pick unless it is related to the correct pick item
                PickItem itemToUpdate = null;
                for( PickItem candidate : pickItems ){
                    // A pick item is matched only while some made quantity is left.
                    if( candidate.getPickItemID() == pickItem.getID() && quantityWOItem.greaterThanZero() ){
                        itemToUpdate = candidate;
                        break;
                    }
                }
                if( itemToUpdate == null ){
                    continue;
                }
                UOMQuantity quantityPickItem = FBObjectFactory.createUOMQuantity( itemToUpdate.getQty(), itemToUpdate.getUOM() );
                //split the pick item if the wo item quantity is less than it
                if( quantityWOItem.lessThan( quantityPickItem ) ){
                    //need to split pick item
                    PickItem newItem = FBObjectFactory.createPickItem( itemToUpdate.getXml() );
                    newItem.setPickItemID( -1 );
                    Quantity qtyNewItemQty = quantityWOItem.getQuantity( itemToUpdate.getUOM() );
                    newItem.setQty( newItem.getQty().subtract( qtyNewItemQty ) );
                    //make the quantity to pick equal to the quantity left in wo item
                    itemToUpdate.setQty( quantityWOItem.getQuantity( itemToUpdate.getUOM() ) );
                    if( newItem.getQty().greaterThan( 0 ) ){
                        pick.getItemsList().add( newItem );
                    }
                }
                if( woItem.getPart().getType().isInventory() ){
                    itemToUpdate.setTag( tag );                        
                    itemToUpdate.setSourceLocation( tag.getLocation() );                        
                    itemToUpdate.setTracking( woItem.getTracking() );                        
                }
                itemToUpdate.setStatus( PickItemStatusConst.COMMITTED );
                //deduct quantity from wo item
                quantityWOItem = quantityWOItem.subtract( quantityPickItem );
                if( quantityWOItem.lessThanOrEqualToZero() ){
                    //if there is no quantity left for the wo item
                    break;
                }
            }
            //loop through the updated picks and save them 
            for( Pick pick : picksToSave.values() ){
                pickModule.savePickv1( pick );
            }
        }
    }

    /**
     * Get the list of BTO pick items for a given MOItem
     *
     * @param moItemID - int value of the MOItem
     * @return list of BTO pick items
     */
    private ArrayList<PickItemRecord> getBTOPickItemIDs( int moItemID){
        // retrieve the pick item list for the bto product
        ArrayList<PickItemRecord> items = new ArrayList<PickItemRecord>();
        // BTO pick items come from two places: sales-order picks linked to this MO item through
        // the product, and work-order picks on the grandparent MO item's WO item for the same
        // part.
        SelectHelper sqlSO = new SelectHelper( this.getDBManager(), "MOItem" );
        sqlSO.addInnerJoin( "Product", "partID", "MOItem.partID" );
        sqlSO.addInnerJoin( "SOItemToMOItem", "MOItemID", "MOItem.ID" );
        sqlSO.addInnerJoin( "SOItem", new String[]{ "ID", "productID" },
                            new String[]{ "SOItemToMOItem.SOItemID", "Product.ID" } );
        sqlSO.addInnerJoin( "PickItem", new String[]{ "orderItemID", "orderTypeID" },
                            new String[]{ "SOItem.ID", "20" } );
        sqlSO.addColumn( "PickItem.*" );
        sqlSO.andFilter( "MOItem.ID", Integer.valueOf( moItemID ) );
        sqlSO.andFilter( "PickItem.typeID", Integer.valueOf( PickItemTypeConst.BTO.getId() ) );
        ArrayList<PickItemRecord> pickItemsBySO = pickItemManager.findRecords( sqlSO.toString() );

        SelectHelper sqlMO = new SelectHelper( this.getDBManager() );
        sqlMO.addTableAlias( "MOItem", "mi1" );
        sqlMO.addInnerJoinAlias( "MOItem", "mi2", "ID", "mi1.parentID" );
        sqlMO.addInnerJoinAlias( "MOItem", "mi3", new String[]{ "ID", "partID" }, new String[]{ "mi2.parentID", "mi1.partID" } );
        sqlMO.addInnerJoin( "WOItem", "moItemID", "mi3.ID" );
        sqlMO.addInnerJoin( "PickItem", new String[]{ "orderItemID", "orderTypeID" },
                            new String[]{ "WOItem.ID", "30" } );
        sqlMO.addColumn( "PickItem.*" );
        sqlMO.andFilter( "mi1.ID", Integer.valueOf( moItemID ) );
        sqlMO.andFilter( "PickItem.typeID", Integer.valueOf( PickItemTypeConst.BTO.getId() ) );
        ArrayList<PickItemRecord> pickItemsByMO = pickItemManager.findRecords( sqlMO.toString() );

        items.addAll( pickItemsBySO );
        items.addAll( pickItemsByMO );
        return items;
    }

    /**
     * Update pick items associated with the given 
     * wo to the wo's location tag.
     * @param wo - WO object to get location information from.
     * 
     * @throws SQLException - thrown when an error occurs with 
     * the database.
     */
    private void updatePickItems( WO wo) throws SQLException{
        ArrayList<PickItemRecord> finishedPickItems = pickItemManager.findAllByOrderIDAndOrderTypeIDAndStatus( wo.getID(),
                                                                                                               30,
                                                                                                               PickItemStatusConst.FINISHED.getId() );
        // Destination tags are moved only while no pick item for the order is FINISHED.
        if( finishedPickItems == null || finishedPickItems.size() == 0 ){
            ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByOrderIDAndOrderTypeID( wo.getID(), 30 );
            for( PickItemRecord pickItemRec : pickItems ){
                TagRecord tag = tagManager.findLocationTag( wo.getLocation().getLocationID() );
                if( tag.getID() == pickItemRec.getDestTagID() ){
                    break;
                }
                pickItemRec.setDestTagID( tag.getID() );
                save( pickItemRec );
            }
        }
    }

    /**
     * Delete the given Work order record
     *
     * @param woRecord - Work Order record to delete
     *
     * @throws SQLException - thrown when an error occurs with 
     * the database
     */
    public void deleteWO( WORecord woRecord) throws SQLException{
        ArrayList<WORecord> woRecordList = new ArrayList<WORecord>();
        woRecordList.add( woRecord );
        deleteWOs( woRecordList );
    }

    /**
     * Delete all the given Work Orders
     * 
     * @param wos - ArrayList of work orders to delete
     *
     * @throws SQLException - thrown when an error occurs with 
     * the database
     */
    public void deleteWOs( ArrayList<WORecord> wos) throws SQLException{
        for( WORecord woRecord : wos ){
            // Find all the WO Items Associated with this WO.
            ArrayList<WOItemRecord> woItems = woItemManager.findAllByWOID( woRecord.getID() );
            deleteWOItems( woItems );
            ArrayList<WOAssignedUsersRecord> assignedUsers = woAssignedUserManager.findAllByWOID( woRecord.getID() );

            // Find all the assigned users records and delete them.
            for( WOAssignedUsersRecord assignedUser : assignedUsers ){
                delete( assignedUser );
            }
            // Finally delete the work order record
            delete( woRecord );
        }
    }

    /**
     * Deletes all the work order items 
     * in the given ArrayList.
     * @param woItems - Items to delete
     * 
     * @throws SQLException - thrown when 
     * there are errors with deleting the items 
     * or there is a pick that is fulfilled.
     */
    public void deleteWOItems( ArrayList<WOItemRecord> woItems) throws SQLException{
        for( WOItemRecord woItemRecord : woItems ){
            EVEvent deleteEvent = EVEventUtil.createEvent( null, null, 0, 0 );
            deleteEvent.add( KEY_WO_ITEM_ID, woItemRecord.getID() );
            // Remove all the Pick Items associated with this Work order Item.
            // If the pickFulfilled flag is false then we can delete them.
            ArrayList<PickItemRecord> pickItems = new ArrayList<PickItemRecord>( pickItemManager.findAllByOrderItemIDAndOrderTypeID( woItemRecord.getID(),
                                                                                                                     30 ) );
            boolean pickFulfilled = false;
            // Any pick item at COMMITTED or beyond blocks the delete. The throw then stops the
            // whole delete, including items already handled in this call.
            for( PickItemRecord pickItem : pickItems ){
                if( pickItem.getStatusID() >= PickItemStatusConst.COMMITTED.getId() ){
                    pickFulfilled = true;
                }
            }

            ArrayList<Integer> modifiedPicks = new ArrayList<Integer>();
            if( !pickFulfilled ){
                for( PickItemRecord pickItem : pickItems ){
                    if( !modifiedPicks.contains( pickItem.getPickID() ) ){
                        modifiedPicks.add( pickItem.getPickID() );
                    }
                    delete( pickItem );
                }
                // Picks that lost items have their status refreshed, and picks left empty are
                // cleaned up.
                pickModule.updatePicks( modifiedPicks );
                pickModule.cleanUpPicks();
                delete( woItemRecord );
            } else{
                throw new SQLException( "Unable to delete pick. Pick must be voided before we can alter pick records." ); 
            }
        }
    }

    /**
     * Get a Work Order Item
     *
     * @param moItem - The MO Item that will be used to create a WO Item
     * @param newID - ID to give the new WO Item
     *
     * @return WOItem - the object that is returned
     */
    public static WOItem getWOItem( MOItem moItem,
                                    int newID){
        WOItem item = FBObjectFactory.createWOItem();
        item.setID( newID );
        item.setMoItemID( moItem.getID() );
        item.setDescription( moItem.getDescription() );
        // The MO item must have a BOM item, or this line fails.
        item.setInstructionImage( moItem.getBomItem().getInstructionImage() );
        item.setInstructionNote( moItem.getInstructionNote() );
        item.setInstructionURL( moItem.getInstructionURL() );
        item.setPart( moItem.getPart() );
        item.setQtyToFulfill( moItem.getQtyToFulfill() );
        item.setType( moItem.getType() );
        item.setUOM( moItem.getUOM() );
        return item;
    }

    /**
     * Get the details associated with the specified Work
     * Order
     *
     * @param event - Event to obtain necessary variables
     *
     * @return EVEvent - event that holds the WO object
     */
    public EVEvent getWO( EVEvent event){
        EVEvent response = EVEventUtil.createResponse( event, 102 );
        try{
            ObjectManager om = SapiFactory.createSapiCreator( this ).createObjectManager();
            WO wo = null;
            if( event.contains( KEY_WO_NUM ) ){
                String woNum = event.getString( KEY_WO_NUM );
                wo = om.getWO( woNum );
            } else if( event.contains( KEY_WO_ID ) ){
                int woID = event.getInt( KEY_WO_ID );
                wo = om.getWO( woID );
            } else{
                throw new Exception( "Not enough information to obtain Work Order." );
            }
            response.addObject( KEY_WO, wo );
        } catch( FBOException fboe ){
            EVEvent error = EVEventUtil.createResponse( event, 201 );
            error.add( "errorCode", fboe.getStatusCode() );
            error.add( KeyConst.MESSAGE, fboe.getMessage() );
            fboe.printStackTrace();
            return error;
        } catch( Exception e ){
            EVEvent error = EVEventUtil.createResponse( event, 201 );
            error.add( KeyConst.MESSAGE, e.getMessage() );
            e.printStackTrace();
            return error;
        }
        return response;
    }

    /**
     * Get a list of work orders according to
     * the following criteria on the search.
     *
     * @param event - EVEEvent object
     *
     * @return EVEvent - the response event with the search list of WOs, 
     *         or an error event with the associated message
     */
    @ClientCalled
    public EVEvent getWOSearchList( EVEvent event){
        EVEvent response = EVEventUtil.createResponse( event, 102 );
        try{
            int start = event.getInt( KeyConst.START_INDEX );
            int count = event.getInt( KeyConst.RECORD_COUNT );
            String woNum = event.getStringForce( KEY_WO_NUM );
            String moNum = event.getStringForce( KEY_MO_NUM );
            String bomNum = event.getStringForce( KEY_BOM_NUM );
            String woStatus = event.getStringForce( KEY_WO_STATUS );
            String bomType = event.getStringForce( "BOMType" );
            // get the possible location group filters and list
            String locGroup = event.getStringForce( KEY_LOCATION_GROUP );
            // get the requested date filter and sort fields
            Date startStarted = event.getDate( KEY_DATE_STARTED1 );
            Date endStarted = event.getDate( KEY_DATE_STARTED2 );
            Date startScheduled = event.getDate( KEY_DATE_SCHEDULED1 );
            Date endScheduled = event.getDate( KEY_DATE_SCHEDULED2 );
            Date startFinished = event.getDate( KEY_DATE_FULFILLED1 );
            Date endFinished = event.getDate( KEY_DATE_FULFILLED2 );
            ArrayList customFields = (ArrayList)event.getObject( KeyConst.CUSTOM_FIELDS );
            String sortBy = event.getString( KeyConst.ORDER_BY );
            
            SearchResults<WOSearch> temp = logicWorkOrder.getWOSearchList( start,
                                                                         count,
                                                                         woNum,
                                                                         moNum,
                                                                         bomNum,
                                                                         woStatus,
                                                                         bomType,
                                                                         locGroup,
                                                                         startStarted,
                                                                         endStarted,
                                                                         startScheduled,
                                                                         endScheduled,
                                                                         startFinished,
                                                                         endFinished,
                                                                         customFields,
                                                                         sortBy );
            response.add( KeyConst.RESULT_COUNT, temp.getFullCount() );
            response.addObject( KeyConst.SEARCH_RESULTS, temp.getList() );
        } catch( Exception e ){
            EVEvent error = EVEventUtil.createResponse( event, 201 );
            error.add( KeyConst.MESSAGE, e.getMessage() );
            e.printStackTrace();
            return error;
        }
        return response;
    }
    
    /**
     * Get the preferred tags for an order item.
     * 1.    The tags of the part in the BOM item's locations for the MO's location group
     * 2.    The tags of the part in the work order's location that have quantity available
     *
     * @param orderItemID - ID of the work order item
     *
     * @return an arraylist of preferred tags for the specified item
     *
     * @throws SQLException       - thrown when a database error occurs
     * @throws SapiException - Sapi error has occurred
     */
    public ArrayList<Tag> getPreferredTagList( int orderItemID) throws SQLException, SapiException{
        ArrayList<Tag> prefTagList = new ArrayList<Tag>();
        // get the related work order item
        WOItemRecord woItemRecord = woItemManager.findByID( orderItemID );
        WORecord woRecord;
        try{
            // A WO item ID that is not found shows up here as a NullPointerException and is
            // reported as a general error.
            woRecord = woManager.findByID( woItemRecord.getWoID() );
        } catch( NullPointerException e ){
            throw new SapiException( FbiMessage.WO_GENERAL_ERROR, "Unknown error has occured.  Please try again.", e );
        }
        
        // get the related MO item
        MOItemRecord moItemRecord = moItemManager.findByID( woItemRecord.getMoItemID() );
        if( moItemRecord != null && moItemRecord.getBomItemID() > 0 ){
            // get all the temporary bomitem to location items of the MO item
            ArrayList<BOMItemToLocationRecord> bomItemToLocations = bomItemToLocationManager.findAllByBOMItemID( moItemRecord.getBomItemID() );
            MORecord moRecord = moManager.findByID( moItemRecord.getMoID() );
            for( BOMItemToLocationRecord bomItemLocationRecord : bomItemToLocations ){
                // BOM item locations are used only when they are in the MO's location group. Tags
                // there are listed first, whatever quantity they have.
                if( bomItemLocationRecord.getLocationGroupID() == moRecord.getLocationGroupID() ){
                    int locationID = bomItemLocationRecord.getLocationID();
                    // get all of the tags that are within the given location that contain the given part id.
                     ArrayList<Tag> tagList = inventoryModule.getTagDataForPartLocation( woItemRecord.getPartID(), locationID );
                     prefTagList.addAll( tagList );
                }
            }
        }

        // get all the tags that are within the given location that contain the given part id.
        ArrayList<Tag> woList = inventoryModule.getTagDataForPartLocation( woItemRecord.getPartID(), woRecord.getLocationID() );
        ArrayList<Tag> addList = new ArrayList<Tag>();
        // get all the tags that have any available quantities left.
        for( Tag tag : woList ){
        	// Tags at the order's own location are added only when they have quantity available.
        	if( tag.getQuantityAvailable().greaterThan( 0 ) ){
        		addList.add( tag );
        	}
        }
        prefTagList.addAll( addList );
        return prefTagList;
    }

    /**
     * Obtain a comparator to use when sorting WO items to save.
     * We sort by following criteria:
     * 1) BOMItem Type, 2) WOItem ID
     * 
     * @return Comparator - to sort WO items.
     */
    public static Comparator<WOItem> getWOItemSaveSort(){
        return new Comparator<WOItem>(){
            @Override
            public int compare( WOItem o1, WOItem o2){
                if( ((o1.getType() == BOMItemTypeConst.FINISHED_GOOD) || (o1.getType() == BOMItemTypeConst.REPAIR_FG)) &&
                    ((o2.getType() == BOMItemTypeConst.FINISHED_GOOD) || (o2.getType() == BOMItemTypeConst.REPAIR_FG)) ){
                    // Both items are finished goods, so they sort by descending ID. New items,
                    // whose IDs are not above zero, come after the saved ones.
                    return -1 * Integer.valueOf( o1.getID() ).compareTo( o2.getID() );
                } else if( (o1.getType() == BOMItemTypeConst.FINISHED_GOOD) || (o1.getType() == BOMItemTypeConst.REPAIR_FG) ){
                    // Finished goods always sort after raw goods, so inventory is consumed and
                    // costed before anything is received.
                    return 1;
                } else if( (o2.getType() == BOMItemTypeConst.FINISHED_GOOD) || (o2.getType() == BOMItemTypeConst.REPAIR_FG) ){
                    return -1;
                } else{
                    return -1 * Integer.valueOf( o1.getID() ).compareTo( o2.getID() );
                }
            }
        };
    }

    /**
     * Determine whether the work order can be voided
     * @param orderID - The ID of the order
     * @return true - if it can be voided, false otherwise
     * @throws SQLException - thrown when a database error occurs
     */
    public boolean canVoid( int orderID) throws SQLException{
        boolean voidable = false;
        WORecord wo = woManager.findByID( orderID );

        if( wo != null ){
            // An order can be voided only below FULFILLED. An ID that is not found gives false.
            voidable = (wo.getStatusID() < WOStatusConst.FULFILLED.getId());
        }

        return voidable;
    }
}
