/*
 * Serves report-support data to clients and to report code that calls the public helpers directly.
 * Most @ClientCalled handlers read their arguments from the request event, call the plain public
 * method of the same name and put its single result into a response event under one key. The plain
 * methods forward to the injected logic beans or resolve icon resources from status constants.
 * Tracking requests branch on table name, auto-PO failures collapse to a placeholder row, and
 * pick-status failures come back as exception events. No state is kept beyond the injected
 * collaborators.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounts.LogicCompany;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.eve.modules.logic.inventory.LogicPart;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbo.impl.inventory.AutoPoData;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.dortevia.util.FbiException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class ReportHelperModule extends BaseModule {

   /**
    * Collaborators injected by Spring; each public helper below is a direct pass-through to one of
    * them.
    */
   @Autowired
   private LogicCompany   logicCompany;
   @Autowired
   private LogicImage     logicImage;
   @Autowired
   private LogicPart      logicPart;
   @Autowired
   private LogicInventory logicInventory;
   @Autowired
   private LogicPick      logicPick;
   @Autowired
   private ObjectManager  objectManager;

   public ReportHelperModule ( )
   {
      setModuleDetails( Module.REPORT_HELPER );
   }

   /**
    * Returns the company address text for a location group; the client's showCountry choice is
    * forwarded to the address builder.
    */
   @ClientCalled( methodName = MethodConst.GET_COMPANY_REPORT_ADDRESS )
   public EVEvent getCompanyReportAddress ( EVEvent event )
   {
      int locationGroupId = event.getInt( KeyConst.LOCATION_GROUP_ID );
      boolean showCountry = event.getBoolean( KeyConst.SHOW_COUNTRY );

      EVEvent response = EVEventUtil.createResponse( event, MSG_RESPONSE );
      response.add( KeyConst.ADDRESS , getCompanyReportAddress( locationGroupId , showCountry ) );
      return response;
   }

   /**
    * Looks up the report for the record identified by table name and id through the image logic
    * and returns it under the REPORT key.
    */
   @ClientCalled( methodName = MethodConst.GET_HIGH_VALUE_REPORT )
   public EVEvent getHighValueReport ( EVEvent event )
   {
      String tableName = event.getString( KeyConst.TableName );
      int id = event.getInt( KeyConst.ID );

      EVEvent response = EVEventUtil.createResponse( event, MSG_RESPONSE );
      response.add( KeyConst.REPORT , getHighValueReport( tableName , id ) );
      return response;
   }

   @ClientCalled( methodName = MethodConst.GET_CUSTOMER_PARENT_NAME )
   public EVEvent getCustomerParentName ( EVEvent event )
   {
      int parentId = event.getInt( KeyConst.ID );

      EVEvent response = EVEventUtil.createResponse( event, MSG_RESPONSE );
      response.add( KeyConst.NAME , getCustomerParentName( parentId ) );
      return response;
   }

   @ClientCalled( methodName = MethodConst.GET_ALL_TRACKING_INFO )
   public EVEvent getAllTrackingInfo ( EVEvent event )
   {
      String tableName = event.getString( KeyConst.TableName );
      // The ids arrive as one string, so the String overload of getAllTrackingInfo is chosen
      // below, not the Integer one that formats a single record.
      String trackingIds = event.getString( KeyConst.ID );
      String tracking;

      // Ship-item records take their own tracking path. The match ignores case, so any casing of
      // that table name is routed there, and the canonical table name is passed on instead of the
      // caller's string.
      if ( RecordTypeConst.SHIP_ITEM.getTableName().equalsIgnoreCase( tableName ) )
         tracking = getAllShipItemTrackingInfo( RecordTypeConst.SHIP_ITEM.getTableName() , trackingIds );
      else
         tracking = getAllTrackingInfo( tableName , trackingIds );

      EVEvent response = EVEventUtil.createResponse( event, MSG_RESPONSE );
      response.add( KeyConst.TRACKING_DATA , tracking );
      return response;
   }

   @ClientCalled( methodName = MethodConst.GET_AUTO_PO )
   public EVEvent getAutoPo ( EVEvent event )
   {
      // Boxed Integers are forwarded unchanged to runAutoPo; unlike getInt, nothing here converts
      // them to primitives.
      Integer vendorId = event.getIntValue( KeyConst.VENDOR_ID );
      Integer locationGroupId = event.getIntValue( KeyConst.LOCATION_GROUP_ID );
      Integer qbClassId = event.getIntValue( KeyConst.QB_CLASS_ID );
      boolean showVendorPartNumber = event.getBoolean( KeyConst.SHOW_VENDOR_PART_NUM );
      boolean includeNoRopOul = event.getBoolean( KeyConst.INCLUDE_NO_ROP_OUL );
      boolean alwaysManufacture = event.getBoolean( KeyConst.ALWAYS_MANUFACTURE );
      Date startDate = event.getDate( KeyConst.DATE_START );
      Date endDate = event.getDate( KeyConst.DATE_END );

      List<AutoPoData> autoPoList = getAutoPo( vendorId, locationGroupId, qbClassId, showVendorPartNumber,
            includeNoRopOul, alwaysManufacture, startDate, endDate );

      EVEvent response = EVEventUtil.createResponse( event, MSG_RESPONSE );
      response.addList( KeyConst.AUTO_PO_DATA, autoPoList );
      return response;
   }

   @ClientCalled( methodName = MethodConst.RUN_PICK_STATUS_HELPER )
   public EVEvent runPickStatusHelper ( EVEvent request )
   {
      int pickId = request.getInt( KeyConst.ID );

      // A failure while updating the pick's item statuses is returned to the client as an
      // exception event instead of propagating out of the handler.
      try {
         logicPick.updatePickItemStatus( pickId );
         return EVEventUtil.createResponse( request, MSG_RESPONSE );
      }
      catch ( FbiException e ) {
         return EVEventUtil.exceptionEvent( request, e );
      }
   }

   public String getCompanyReportAddress ( Integer locationGroupId, Boolean showCountry )
   {
      return logicCompany.getCompanyReportAddress( locationGroupId, showCountry );
   }

   /**
    * Short form for callers that never show the country: it always passes Boolean.FALSE.
    */
   public String getCompanyReportAddress ( Integer locGroupID )
   {
      return logicCompany.getCompanyReportAddress( locGroupID, Boolean.FALSE );
   }

   public byte[] getImageData ( String tableName, int id, boolean thumbnail )
   {
      return logicImage.getImageData( tableName, id, thumbnail );
   }

   public byte[] getImageData ( String tableName, int id, boolean thumbnail, String extension )
   {
      return logicImage.getImageData( tableName, id, thumbnail );
   }

   public String getHighValueReport ( String tableName, int id )
   {
      return logicImage.getHighValueReport( tableName, id );
   }

   /**
    * The status constant supplies an icon path that getResource resolves relative to this class; a
    * path with no resource yields a null URL. The two methods below do the same for work-order
    * statuses and BOM item types.
    */
   public URL getStatusIconURL ( int statusId )
   {
      return getClass().getResource( PickItemStatusConst.getConst( statusId ).getIconURL() );
   }

   public URL getWoStatusIconUrl ( int statusId )
   {
      return getClass().getResource( WOStatusConst.getConst( statusId ).getIconUrl() );
   }

   public URL getBOMItemTypeIconUrl ( int typeId )
   {
      return getClass().getResource( BOMItemTypeConst.getConst( typeId ).getIconUrl() );
   }

   public String getCustomerParentName ( int parentId )
   {
      return LogicCustomer.getCustomerFullName( "", parentId );
   }

   /**
    * Returns "" unless a non-empty table name and a record id are both given. An unrecognised
    * table name produces an error text instead of an exception, and a null includeBlankValues is
    * treated as false.
    */
   public String getAllCustomFieldInfo ( String tableName, Integer recordId, Boolean includeBlankValues )
   {
      if ( !Util.isEmpty( tableName ) && recordId != null ) {
         RecordTypeConst recordType = RecordTypeConst.getConst( tableName );
         if ( recordType == null )
            return "ERROR - Cannot Find Specified Table for Tracking Information";

         if ( includeBlankValues == null )
            includeBlankValues = false;

         return objectManager.getCustomFieldInfo( recordType, recordId, includeBlankValues );
      }
      return "";
   }

   public String getAllTrackingInfo ( String tableName, Integer recordId )
   {
      if ( !Util.isEmpty( tableName ) && recordId != null ) {
         RecordTypeConst recordType = RecordTypeConst.getConst( tableName );
         if ( recordType == null ) {
            return "ERROR - Cannot Find Specified Table for Tracking Information";
         }
         else {
            // Renders the record's tracking entries as one string joined with a two-space
            // separator.
            return objectManager.getTracking( recordType, recordId.intValue() ).
                  trackingToStringWithSeparator( "  ", 5000000, false );
         }
      }
      return "";
   }

   public String getAllTrackingInfo ( String tableName, String recordIDs )
   {
      return logicPart.getAllTrackingInfo( tableName, recordIDs );
   }

   public String getAllShipItemTrackingInfo ( String tableName, String recordIds )
   {
      return logicPart.getAllShipItemTrackingInfo( tableName, recordIds );
   }

   /**
    * The number of decimals is the count of characters after the last '.' in the configured report
    * format; total and price formats are configured separately. Example: a format of "#,##0.00"
    * gives "00", scale 2, so 12.345 becomes 12.35 under HALF_UP. With no '.', lastIndexOf is -1
    * and the whole format's length becomes the scale. value is unboxed, so it must not be null.
    */
   public static double getRoundedMoneyValue ( Double value, boolean isTotal )
   {
      String displayPrecision;
      if ( isTotal )
         displayPrecision = SystemPropertyConst.REPORTS_DECIMAL_TOTAL.getString();
      else
         displayPrecision = SystemPropertyConst.REPORTS_DECIMAL_PRICE.getString();
      String precision = displayPrecision.substring( displayPrecision.lastIndexOf( '.' ) + 1 );

      return BigDecimal.valueOf( value ).setScale( precision.length(), RoundingMode.HALF_UP ).doubleValue();
   }

   public List<AutoPoData> getAutoPo ( Integer vendorId, Integer locationGroupId, Integer qbClassId,
         boolean showVendorPartNumber, boolean includeNoRopOul, boolean alwaysManufacture,
         Date startDate, Date endDate )
   {
      // The literal true, null and false arguments are positional and fixed for every report call;
      // only the remaining values come from the caller.
      try {
         return logicInventory
               .runAutoPo( showVendorPartNumber, vendorId, true, includeNoRopOul, null, alwaysManufacture, qbClassId,
                     locationGroupId, startDate, endDate, false );
      }
      catch ( FbiException ignore ) {
         // On failure the caller gets an immutable one-element list holding a default AutoPoData
         // rather than an exception.
         return Collections.singletonList( new AutoPoData() );
      }
   }
}
