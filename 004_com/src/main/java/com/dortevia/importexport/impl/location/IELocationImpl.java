/*
 * Imports and exports locations as rows of cells in the column order Location, Description, Type,
 * LocationGroup, TagNum, CustomerName. On import, each row can create a missing location group and
 * give every user returned by findAll access to it. A row whose location already exists in that
 * group is skipped; otherwise the row adds a location and a location-type tag. Any exception rolls
 * back and is rethrown with the line reached. Export rebuilds rows in the same order from every
 * location, adding its group name, tag number and customer full name. Both directions pass the
 * module to IEUtil.init before any IEUtil manager is used.
 */
package com.dortevia.importexport.impl.location;

import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.usertolg.UserToLGRecord;
import com.peldatec.eve.modules.CustomerModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.LocationModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IELocationImpl implements IImport, IExport {
    private final transient Log log = LogFactory.getLog(getClass());
    private final static String defaultExportFilename = "Locations.csv";
    private final static String exportDescription = "Export locations.";
    private final static String importDescription = "Import Locations and Location Groups.";
    private final static String exportInstructionFile = "/com/dortevia/importexport/impl/location/importLocations.html";
    private final static String importInstructionFile = "/com/dortevia/importexport/impl/location/importLocations.html";
    /**
     * Import reads Location through CustomerName by position 0 to 5 whatever the header says, but
     * reads TagNum by name. A header row in a file must therefore still call that column TagNum.
     */
    public final static String[] defaultHeader = {"Location", "Description", "Type", "LocationGroup", "TagNum", "CustomerName"};
	
	public IELocationImpl() {
	}
	
    /**
     * Save the data that is provided. The data will be in the format defined by the Importer.
     * @throws FBException 
     */
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException {
    	init(eveModule);
        int lineNumber = 0;
    	try{
    		StringRowData header = null;
    		// This check is inside the try, so error 1505 is caught below, rolled back and
    		// rewrapped like any other row failure.
    		if (data == null || !(data instanceof List)){
    			throw new FBException(1505);
    		}
            List<StringRowData> rows = (List)data;
            for(StringRowData row : rows) {
                lineNumber++;
            	if(lineNumber==1 && ((String)row.get(0)).equalsIgnoreCase("Location")) {
            		header = row;
            		continue;
            	}else if (header == null) {
            		header = new StringRowData(defaultHeader);
            	}
            	row.setColumnNames(header);
                String location = row.get(0);
                String description = row.get(1);
                String type = row.get(2);
                String locationGroup = row.get(3);
                String customerName = row.get(5);
                // The lookup runs before the blank-name check. An empty or missing group name
                // still ends in the exception on the next line, which undoes the import.
                LocationGroupRecord locationGroupRecord = IEUtil.locationGroupManager.findByName(locationGroup);
                if(locationGroup == null || locationGroup.equals("")) throw new FBException("No Location Group specified");
                // A new group is saved before its ID is read for the access links and for the
                // location. Each user then gets one UserToLG row linking them to the group.
                if (locationGroupRecord == null) {
                	//create it since it doesnt already exist.
                	locationGroupRecord = IEUtil.locationGroupManager.getNewRecord();
                	locationGroupRecord.setDefaultValues();
                	locationGroupRecord.setName(locationGroup);
                	eveModule.save(locationGroupRecord);
                    //give every user access to this location group
                    Collection<SysUserRecord> users = IEUtil.sysUserManager.findAll();
                    for (SysUserRecord sysUserRecord : users) {
                        UserToLGRecord userToLGRecord = IEUtil.userToLGManager.getNewRecord();
                        userToLGRecord.setDefaultValues();
                        userToLGRecord.setUserID(sysUserRecord.getID());
                        userToLGRecord.setLocationGroupID(locationGroupRecord.getID());
                        eveModule.save(userToLGRecord);
                    }
                }
                int locGrpID = locationGroupRecord.getID();
                
                // A name such as "A-1" is rejected because "-" separates group and location names,
                // and the whole import rolls back.
                if (location.contains("-")) throw new FBException("Location names may not contain the Location Group delimiter. \"-\"");
                
                // Retrieve a unique reference to the location based on the imported location name w/ the locGrpID
                LocationRecord locationRecord = IEUtil.locationManager.findByNameLocGrpID(location, locGrpID);
                // The existence check comes before the Type, customer and TagNum checks. On a row
                // that is skipped here, a bad Type, customer or tag number is never reported.
                if (locationRecord != null) continue; //location exists already. Silently ignore the update attempt
                
                // Any type name that LocationTypeConst maps to zero or below is treated as
                // unknown.
                int typeID = LocationTypeConst.getID(type);
                if (typeID<=0) throw new FBException("Can't find the Type: "+ type + " on lineNumber: "+lineNumber);
                
                CustomerRecord customerRecord = null;
                // A blank customer cell leaves the default customer unset. A non-blank one must
                // match an existing customer by name, or the import fails.
                if (customerName != null && !customerName.equals("")) {
                	customerRecord = IEUtil.customerManager.findByName(customerName);
                	if (customerRecord == null) {
                		throw new FBException("Customer '" + customerName + "' does not exist.");
                	}
                }
                
                // Create a record
                locationRecord = IEUtil.locationManager.getNewRecord();
                locationRecord.setDefaultValues();
                
                locationRecord.setName(location);
                locationRecord.setDescription(description);
                locationRecord.setLocationGroupID(locGrpID);
                locationRecord.setTypeID(typeID);
                // The sort order is taken from the group's next value, so new locations sort after
                // those already in the group.
                locationRecord.setSortOrder(LocationModule.getNextSortOrder(locGrpID, IEUtil.dbManager));
                if (customerRecord != null) { 
                	locationRecord.setDefaultCustomerID(customerRecord.getID());
                }
    
                eveModule.save(locationRecord);
                
                // Create and save the tag linked to this location
                TagRecord tagRecord = IEUtil.tagManager.getNewRecord();
                // The tag number is read by column name through the header set above. When it
                // yields null, the tag manager's next tag number is used instead.
                Integer tagNum = row.getInteger("TagNum");
                if (tagNum != null){
                	TagRecord existingTagRec = IEUtil.tagManager.findByNum(tagNum);
                	// A supplied number that matches a tag with a positive ID fails the whole
                	// import, because tag numbers must be unique.
                	if( existingTagRec != null && existingTagRec.getID()>0){
                		throw new FBException("The tag number " + tagNum + " already exists in the system.  Tag numbers must be unique.");
                	}
                	tagRecord.setNum(tagNum );
                } else {
                	tagRecord.setNum(IEUtil.tagManager.getNextTagNum());
                }
                tagRecord.setDateCreated(new Date());
                tagRecord.setTypeID(TagTypeConst.LOCATION.getId());
                tagRecord.setLocationID(locationRecord.getID());
                tagRecord.setPartID(0);
                // Insert tagRecord, overriding the ID
                Object[] values = tagRecord.getValues();
                boolean leaveIntegersAlone = true;
                String insertSQL = IEUtil.dbManager.constructInsertString("Tag", TagManager.getInstance(IEUtil.dbManager).getColumnNames(), values, leaveIntegersAlone);
                IEUtil.dbManager.update(insertSQL);
    
                // With commitEachLine, each row is committed here. A later failure's rollback then
                // only undoes rows written since the last commit.
                if (commitEachLine) eveModule.commit();
            }
    
            // The location list refresh and the final commit run only once every row has passed.
            LocationModule locationModule = (LocationModule)IEUtil.eveModule.getInstance(LocationModule.class);
            locationModule.listLocationsBigRefresh();
            eveModule.commit();
            return true;
        } catch (Exception e) {
            eveModule.rollback();
            FBException fbe = new FBException(e, log);
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" + e.getMessage() + "\nline Number: " + lineNumber);
            throw fbe;
        }
    }
    
    /**
     * Errors are logged and rethrown, so a failure part way through never returns a partial export.
     */
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
    	init(eveModule);
    
    	ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
    	
  	  	try {
              StringRowData header = new StringRowData(defaultHeader);
              exportedData.add(header);
              // The export starts from findAll and then looks up each location's group, tag and
              // customer one by one.
              Collection<LocationRecord> list = IEUtil.locationManager.findAll();
              for (LocationRecord locationRecord : list) {
            	  LocationGroupRecord locationGroupRecord = IEUtil.cachedLookup.getLocationGroup(locationRecord.getLocationGroupID());
            	  TagRecord tagRecord = IEUtil.tagManager.getLocationTag(locationRecord.getID());
            	  String customerName = "";
            	  Integer customerID = locationRecord.getDefaultCustomerID();
            	  // A null default customer leaves the cell empty. Otherwise CustomerModule builds
            	  // the full name from the customer's name and parent ID.
            	  if (customerID != null) {
            		  CustomerRecord customer = IEUtil.customerManager.findByID(customerID);
                	  customerName = ((CustomerModule)eveModule.getInstance(CustomerModule.class)).getCustomerFullName(customer.getName(), customer.getParentID());
            	  }
            	  // The row is sized and named from the header, so the set-by-name calls below
            	  // place each value in its column.
            	  StringRowData row = new StringRowData(header.size());
            	  row.setColumnNames(header);
            	  row.set("Location", locationRecord.getName());
            	  row.set("Description", locationRecord.getDescription());
            	  row.set("Type", LocationTypeConst.getConstant(locationRecord.getTypeID()));
            	  row.set("LocationGroup", locationGroupRecord.getName());
            	  // The tag number comes from the tag linked to this location, the same kind of
            	  // tag the import creates for each new location.
            	  row.set("TagNum", Integer.toString(tagRecord.getNum()));
            	  row.set("CustomerName", customerName);
                  exportedData.add(row);
              }
          }catch (Exception e) {
        	  log.error(e.getMessage());
        	  throw new RuntimeException(e.getMessage(), e);
          }
    
        return exportedData;
    }
    
    public String getDefaultExportFilename(){
    	return defaultExportFilename;
    }
    public String getExportDescription(){
    	return exportDescription;
    }
    public String getImportDescription(){
    	return importDescription;
    }
    public String getExportInstructionFile(){
    	return exportInstructionFile;
    }
    public String getImportInstructionFile(){
    	return importInstructionFile;
    }
    /**
     * IEUtil.init is given the current module, which the IEUtil managers and lookups used by both
     * directions depend on.
     */
    private void init(EVEModule eveModule){
    	IEUtil.init(eveModule);
    }

}
