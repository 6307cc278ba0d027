package com.peldatec.common.data.monitor;

import com.peldatec.client.common.BaseEVEventHandler;
import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.inventory.WatchFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.LGSumTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.TableRowData;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Watch is the TableData holder of the Watch data type and the main interface
 * between EV and the Monitor panels.
 * 
 */
public class Watch extends BaseEVEventHandler implements TableRowData, MesgConst, Serializable 
{
    private WatchFpo     watchFpo;       // holds persistable watch data

    private Quantity        qtyOnHand       = Quantity.ZERO;
    private Quantity        qtyAllocated    = Quantity.ZERO;
            
    private Quantity        qtyAvailable    = Quantity.ZERO;
    private Quantity        qtyNotAvailable = Quantity.ZERO;
    private Quantity        qtyCommitted    = Quantity.ZERO;
    private Quantity        qtyOnOrder      = Quantity.ZERO;
      

    /**
     * eveManager and changes are transient, so after deserialization both are null and the watch
     * is neither connected to the server nor able to take listeners.
     */
    private transient       EVEManager          eveManager = null;
    private transient       PropertyChangeSupport   changes = new PropertyChangeSupport( this );


    /**
     * Default Constructor used to register to the Event Manager so that new
     * watch objects are registered.
     */
    public Watch() 
    {
        // The manager is fetched before the user id is read from its credentials, so a null
        // manager would fail on the very next line.
        this.eveManager = EVEManagerUtil.getEveManager();
        this.watchFpo = new WatchFpo();
        watchFpo.setSysUserId( eveManager.getUserCredentials().getUserId() ); 
        // The type id is set to 1 and the table id to the TAG record type only for new watches.
        // The WatchFpo constructor keeps the stored values.
        setTypeID( 1 );
        init();
        watchFpo.setTableId( RecordTypeConst.TAG.getId() );
    }


    /**
     * Contructs a new instance of the Watch object from existing watch data.
     */
    public Watch( WatchFpo watchFpo )
    {
        // This constructor leaves eveManager null, so init does not register the watch, and save,
        // delete and setID do nothing until setEveManager is called.
        this.watchFpo = watchFpo;
        init();
    }


    // called in each CTOR
    private void init()
    {
        if(eveManager != null)
            eveManager.registerEventHandler( this );
    }

    
    /**
     * Get the unique ID that identifies the Watch to EV.
     * 
     * @return ID of the Watch.
     */
    public int getID() 
    {
    	return watchFpo.getId();
    }


    /**
     * Set the unique ID for this Watch.
     * @param id of the watch to set
     */
    public void setID( int id ) 
    {
        //   if its already set don't get it again
        if( watchFpo.getId() != id )
        {
            if( eveManager != null )
            {
                EVEvent event = eveManager.createRequest( MethodConst.GET_WATCH );
                event.add( "watchRecordID", id );
                EVEvent response = eveManager.sendAndWait( event );
                getWatchFromEvent(response);
            }
        }
    }

    private boolean getWatchFromEvent(EVEvent response)
    {       
        boolean success = false;
        // On success, the whole record and all six quantities are replaced together from the
        // response. A response without a record leaves this watch unchanged.
        if( response.contains("watchRecord"))
        {
            this.watchFpo = response.getObject( "watchRecord", WatchFpo.class );
            this.setQtyOnHand((Quantity)response.get( "QuantityOnHand"          ) );
            this.setQtyAllocated((Quantity)response.get("QuantityAllocated"        ) );

            this.setQtyAvailable((Quantity)response.get( "QuantityAvailable"        ));
            this.setQtyNotAvailable((Quantity)response.get( "QuantityNotAvailable"     ));
            this.setQtyCommitted((Quantity)response.get("QuantityCommitted"        ) );
            this.setQtyOnOrder((Quantity)response.get("QuantityOnOrder"          ) );
            success = true;
        }
        else if( response.getMessageType() == MSG_EXCEPTION ) 
        {
            // display an exception
            UtilGui.showMessageDialog( response.getString( "errorMessage" ), "Monitor Error", 0 );
        }         
        return success;
    }

    /**
     * Get the SysUserId associated to this object.
     * @return SysUserId id of the Watch specified.
     */

    public int getSysUserID()
    {
        return watchFpo.getSysUserId();
    }

    /**
     * Get the TableId that specifies a specific table.
     * @return Table ID of the Watch specified.
     */

    public int getTableID()
    {
        return watchFpo.getTableId();
    }

    /**
     * Set the TableId that specifies a specific table.
     */

    public void setTableID( int tableID )
    {
        watchFpo.setTableId( tableID );
    }

    /**
     * Get the ID given to the Inventory Item
     * @return Item ID of the Watch specified.
     */

    public int getItemID()
    {
        return watchFpo.getItemId();
    }

    /**
     * Set the Item associated with this watch.
     */

    public void setItemID( int itemID )
    {
        watchFpo.setItemId( itemID );
    }

    /**
     * Set the user defined name for this watch.
     */

    public void setStrID( String strID )
    {
        watchFpo.setStrId( strID );
    }

    /**
     * Set the user defined description for this watch.
     */

    public void setItemDesc( String itemDesc )
    {
        watchFpo.setItemDesc( itemDesc );
    }

    /**
     * Set the ID of the LocationGroup assigned to this watch.
     */
    public void setLocationGroupID( int locationGroupID )
    {
        watchFpo.setLocationGroupId( locationGroupID );
    }

    /**
     * Get the ID of the LocationGroup assigned to this watch.
     */
    public int getLocationGroupID()
    {
        return watchFpo.getLocationGroupId();
    }

    /**
     * Get the ID of the LocationGroup suffix assigned to this watch.
     */
    public int getLGSumTypeID()
    {
         return watchFpo.getLgSumTypeId();
    }
    
    /**
     * Set the ID of the LocationGroup suffix assigned to this watch.
     */
    public void setLGSumTypeID( int lgSumTypeID )
    {      
        watchFpo.setLgSumTypeId(lgSumTypeID);
    }

    /**
     * Set the Column Name for this watch. The Column Name is the name used as
     * the column value.
     */

    public void setColumnName( String column )
    {
        watchFpo.setColumnName( column );
    }

    /**
     * Get the Column Name for this watch. The Column Name is the name used as
     * the column value.
     */

    public String getColumnName()
    {
        return watchFpo.getColumnName();
    }
    
    public Quantity getAlertLevel() 
    {
        return watchFpo.getAlertLevel();   	
    }

    public Quantity getCriticalLevel() 
    {
        return watchFpo.getCriticalLevel(); 
    }
    
    public boolean setLevels( Quantity alertLevel, Quantity criticalLevel ) 
    {
        // For the below-threshold comparisons (1 and 2) the alert level must be at least the
        // critical level; for the above-threshold comparisons (3 and 4) it must be at most the
        // critical level. Equal values are accepted. When this check fails, neither level is
        // changed. Either way, alert is crossed before critical.
        final boolean rising = getComparison() == 3 || getComparison() == 4;
        if( rising ? criticalLevel.lessThan( alertLevel ) : alertLevel.lessThan( criticalLevel ) ) 
        {
            return false;
        }
        watchFpo.setAlertLevel( alertLevel );
        watchFpo.setCriticalLevel( criticalLevel );
        return true;
    }
    
    /**
     * Get the comparison operator for this watch.
     * @return comparison operator.
     */
    public int getComparison() 
    {
        return watchFpo.getComparison();
    }

    /**
     * Set the comparison operator for this watch.
     * @param comparison operator
     */
    public void setComparison(int comparison) 
    {
        watchFpo.setComparison( comparison );
    }


    /**
     * Get the Watch type for this watch.
     */
    public int getTypeID() 
    {
        return watchFpo.getTypeId();
    }


    public void setTypeID( int typeID )
    {
        watchFpo.setTypeId( typeID );
    }
    

    /**
     * Get the current state of this watch: 0 normal, 1 warning, 2 critical.
     * @return the state of the watch.
     */
    public int getState() 
    {
        // The state is judged only against qtyOnHand, so the other quantities never affect the
        // warning level.
        final Quantity value = qtyOnHand;
        final Quantity alert = this.getAlertLevel();
        final Quantity critical = this.getCriticalLevel();
        int state;
        // Comparisons 1 and 2 raise the state as stock falls (strictly below, or at or below), and
        // 3 and 4 raise it as stock rises. Critical is tested first, so it wins whenever both
        // levels are crossed. With comparison 1, alert 10, critical 5 and an on-hand quantity of
        // 3, the result is 2; with 7 it is 1; with 10 it is 0.
        if ( this.getComparison() == 1 )
        {
            state = value.lessThan(critical) ? 2
                    : value.lessThan(alert) ? 1
                    : 0;
        }
        else if ( this.getComparison() == 2 )
        {
            state = value.lessThanOrEqualTo(critical) ? 2
                    : value.lessThanOrEqualTo(alert) ? 1
                    : 0;
        }
        else if ( this.getComparison() == 3 )
        {
            state = value.greaterThan(critical) ? 2
                    : value.greaterThan(alert) ? 1
                    : 0;
        }
        else if ( this.getComparison() == 4 )
        {
            state = value.greaterThanOrEqualTo(critical) ? 2
                    : value.greaterThanOrEqualTo(alert) ? 1
                    : 0;
        }
        else
        {
            // Any comparison value outside 1 to 4 throws here, and that includes a value of 0 left
            // on a watch that never had one set. Because getData calls this, such a watch cannot
            // be shown as a table row.
            throw new AssertionError( this.getComparison() );
        }
        return state;
    }


    /**
     * Table Data from the table header.
     */
    @Override
    public Object[] getJTable2Data()
    {
        return getData();
    }


    /**
     * Transit the watch over to the server.
     * @return true if the request was successful, false else.
     */
    @SuppressWarnings("nls")
    public boolean save() 
    {
        boolean success = false;
        if( eveManager == null)
        {
            FBLogger.error( "Unable to save the requested Watch: eveManager was null" );
        }
        else 
        {
            EVEvent event = eveManager.createRequest( MethodConst.SAVE_WATCH );
            try 
            {
                // add watch with request id
                event.addObject("watchRecord", watchFpo);
            }
            catch ( ExceptionMainFree e ) {
                FBLogger.error("Unable to save the requested Watch: IOException", e);
                return false;
            }
            event = eveManager.sendAndWait( event );
            // The reply to a save goes through the same parsing as a fetch, so the saved record
            // (for example a newly assigned id) replaces the local copy.
            success = event != null && getWatchFromEvent(event);
        }
        return success;
    }


    /**
     * Delete the Watch on the server.
     * @return true of the watch was successfully deleted, false else.
     */
    @SuppressWarnings("nls")
    public boolean delete() 
    {
        boolean success = false;
        if( eveManager == null)
        {
            FBLogger.error( "Unable to delete the requested Watch: eveManager was null" );
        }
        else 
        {
            EVEvent event = eveManager.createRequest( MethodConst.DELETE_WATCHES);
            try 
            {
                // add the watch id to the list of watches to delete
                final ArrayList<Integer> watches = new ArrayList<>();
                watches.add( Integer.valueOf( watchFpo.getId() ) );
                event.addObject("watchIdList", watches);
            }
            catch ( ExceptionMainFree e )
            {
                FBLogger.error("Unable to delete the requested Watch: IOException", e);
                return false;
            }
            event = eveManager.sendAndWait( event );           
            // Only message type 102 counts as a successful delete. The local record is left as it
            // was either way.
            success = (event != null && event.getMessageType() == MSG_RESPONSE );
        }
        return success;
    }

    /**
     * Handle an event. For internal use only.
     */
    public boolean handleEvent(EVEvent event) 
    {
        // This always returns false. A 201 message is only logged and is not shown to the user.
        boolean success = false;
        int msgType = event.getMessageType();
        switch(msgType) {
            case MSG_EXCEPTION:
                FBLogger.info( "Something meant for Watch threw an exception." );
                break;
            default:
                break;
        }
        return success;
    }     

    /**
     * An API for the blocks added to the watch
     *
     * @param listener
     */
    @SuppressWarnings("nls")
    public void addPropertyChangeListener( PropertyChangeListener listener )
    {
        changes.addPropertyChangeListener( listener );
    }

    /**
     * An API for the blocks that want to remove listeners to the watch. This is
     * so they get added in their constructer/add to layout, add to watch and
     * then remove from the watch in their dispose.
     *
     * @param listener
     */
    @SuppressWarnings("nls")
    public void removePropertyChangeListener( PropertyChangeListener listener )
    {
        changes.removePropertyChangeListener( listener );
    }

    public Quantity getQtyOnHand() 
    {
        return qtyOnHand;
    }

    public void setQtyOnHand( Quantity qtyOnHand ) 
    {
        this.qtyOnHand = qtyOnHand;
    }

    public Quantity getQtyAllocated() 
    {
        return qtyAllocated;
    }

    public void setQtyAllocated(Quantity qtyAllocated) 
    {
        this.qtyAllocated = qtyAllocated;
    }

    public Quantity getQtyAvailable() 
    {
        return qtyAvailable;
    }

    public void setQtyAvailable(Quantity qtyAvailable) 
    {
        this.qtyAvailable = qtyAvailable;
    }

    public Quantity getQtyNotAvailable() 
    {
        return qtyNotAvailable;
    }

    public void setQtyNotAvailable(Quantity qtyNotAvailable) 
    {
        this.qtyNotAvailable = qtyNotAvailable;
    }

    public Quantity getQtyCommitted() 
    {
        return qtyCommitted;
    }

    public void setQtyCommitted(Quantity qtyCommitted) 
    {
        this.qtyCommitted = qtyCommitted;
    }

    public Quantity getQtyOnOrder() 
    {
        return qtyOnOrder;
    }

    public void setQtyOnOrder(Quantity qtyOnOrder) 
    {
        this.qtyOnOrder = qtyOnOrder;
    }

    @Override
    public Object[] getData( int scope )
    {
        return getData();
    }

    /**
     * Data used to display the row in the columns of a table.
     * Each <code>Object</code> will use a well-defined toString.
     *
     * @return An array of the row values.
     */
    @Override
    public Object[] getData()
    {
        String LGName = "";         //$NON-NLS-1$
        // The group name comes from the cache. If no group is found, a nonzero summary type gives
        // a label instead. An unknown summary type leaves the name empty, while a summary type of
        // 0 shows N/A.
        final LocationGroup locationGroup = CacheListType.LOCATION_GROUP_ALL.getFbData( watchFpo.getLocationGroupId() );
        if( locationGroup != null )
        {
            LGName = locationGroup.getLocationGroupName();
        }
        else if( getLGSumTypeID() != 0 )
        {
            switch( LGSumTypeConst.getConstant(watchFpo.getLgSumTypeId() ) )
            {
                case MINE:
                    LGName = "My Location Groups";
                break;
                case ALL:
                    LGName = "Company Wide";
                break;
                default:
                break;
            }
        }
        else
        {
            LGName = "N/A";
        }
        // The column order here fixes the table layout: state, name, description, location group,
        // the six quantities, and then the id.
        return new Object[] { getState(), watchFpo.getStrId(), watchFpo.getItemDesc(), LGName, qtyOnHand, qtyAvailable, qtyCommitted, qtyAllocated, qtyNotAvailable, qtyOnOrder, watchFpo.getId() };
    }

    /**
     * Not implemented
     *
     * @param column
     * @param o
     */
    @Override
    public void setValueAt( int column, Object o )
    {
        // Do Nothing
    }

    /**
     * Both setValueAt overloads ignore their input, so rows built from a watch are read-only.
     */
    @Override
    public void setValueAt( int view, int column, Object o )
    {
        // Do Nothing
    }

    public EVEManager getEveManager()
    {
        return eveManager;
    }

    public void setEveManager(EVEManager eveManager)
    {
        this.eveManager = eveManager;
    }
}
