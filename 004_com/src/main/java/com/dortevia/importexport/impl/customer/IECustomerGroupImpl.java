/*
 * Links customers to customer groups in bulk and lists those links as CSV rows. Import reads rows
 * of CustomerName and CustomerGroupName, requires the customer to exist, creates the group when
 * none matches the name case-insensitively, and saves a relation record joining the customer's
 * account ID to the group ID. Export goes the other way: for each stored relation it looks up the
 * group, the account and the customer behind that account, and writes the customer's full name
 * with the group name. Both directions first pass the module to IEUtil.init, then use the managers
 * and cached lookup that IEUtil holds in static fields.
 */
package com.dortevia.importexport.impl.customer;

import com.peldatec.common.tables.accountgroup.AccountGroupRecord;
import com.peldatec.common.tables.accountgrouprelation.AccountGroupRelationRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.core.common.tables.account.AccountRecord;
import com.peldatec.eve.modules.CustomerModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IECustomerGroupImpl
    implements IImport, IExport
{


	private static final String defaultExportFilename = "CustomerGroupRelations.csv";
	private static final String exportDescription = "Export All Customer to Customer Group Relationships.";
	private static final String importDescription = "Import a List of Customers to Link to Customer Groups.";
	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/customer/importCustomerGroupRelations.html";
	private static final String importInstructionFile = "/com/dortevia/importexport/impl/customer/importCustomerGroupRelations.html";

    private final transient Log log         = LogFactory.getLog( getClass() );
    
    /**
     * Column names used for exported rows and for imported rows that lack a header row.
     */
    public static final String[] defaultHeader = new String[]
    {
        "CustomerName",
        "CustomerGroupName"
    };

    @SuppressWarnings( "rawtypes" )
	public boolean importData( EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine )
        throws FBException
    {
        init( eveModule );
        int lineNumber = 0;
        try
        {
            StringRowData header = null;
            if ( data instanceof List )
            {
                List<StringRowData> rows = (List) data;
                for ( StringRowData row : rows )
                {
                    // Counts the header row too, so the reported number is the row's position in
                    // the input list; a failure before the loop reports 0.
                    lineNumber++;
                    // Only the first row is checked for a header, by comparing its first cell with
                    // CustomerName in any case; otherwise the default header applies and that row
                    // is imported as data.
                    if ( lineNumber == 1 && row.get( 0 ).equalsIgnoreCase( "CustomerName" ) )
                    {
                        header = row;
                        continue;
                    }
                    if ( header == null ) header = new StringRowData( defaultHeader );
                    row.setColumnNames( header );
                    
                    //search for customer
                    String name = CSVUtil.unwrap( row.get( "CustomerName" ) );
                    // Emptiness is tested on the unwrapped value; the name variable is then reused
                    // to test the group column.
                    if (name != null && name.length() > 0)
                    {
                    	//search for the customer group
                    	name = CSVUtil.unwrap(  row.get( "CustomerGroupName" ) );
                    	if (name != null && name.length() > 0)
                    	{
                    		CustomerRecord custRecord = IEUtil.customerManager.findByName( row.get( "CustomerName" ) );
                    		// An unknown customer fails the whole import rather than skipping the
                    		// row.
                    		if( custRecord == null )
                    		{
                    			// we have an unknown customer
                    			throw new FBException( "Unknown Customer Name." );
                    		}
                    		//find the customer group, creating it if missing
                    		AccountGroupRecord acctGroupRecord = IEUtil.accountGroupManager.findByNameInsensitive( row.get( "CustomerGroupName" ) );
                    		// A group created here is saved before the relation is built, so the
                    		// relation below can take its ID.
                    		if( acctGroupRecord == null )
                    		{
                    			acctGroupRecord = IEUtil.accountGroupManager.getNewRecord();
                    			acctGroupRecord.setDefaultValues();
                    			acctGroupRecord.setName( row.get( "CustomerGroupName" ) );
                    			eveModule.save( acctGroupRecord );
                    		}
                    		//when we get here we definitely will have a group record.
                    		AccountGroupRelationRecord acctGrpRelRecord;
                    		// Any exception from the relation lookup is treated as no existing
                    		// link, and a fresh relation record is used instead.
                    		try
                    		{
                    			acctGrpRelRecord = IEUtil.accountGroupRelationManager.findByAccountAndGroupID( custRecord.getAccountID(), acctGroupRecord.getID() );
                    		}
                    		catch (Exception e)
                    		{
                    			acctGrpRelRecord = IEUtil.accountGroupRelationManager.getNewRecord();
                    		}
                    		
                    		// Both IDs are set whether the relation was found or new, before
                    		// connectRecord and save.
                    		acctGrpRelRecord.setAccountID( custRecord.getAccountID() );
                    		acctGrpRelRecord.setGroupID( acctGroupRecord.getID() );
                    		IEUtil.accountGroupRelationManager.connectRecord( acctGrpRelRecord );
                    		eveModule.save( acctGrpRelRecord );
                    		// With commitEachLine each link, together with any group created for
                    		// it, is committed at once; otherwise the commit after the loop covers
                    		// all rows.
                    		if (commitEachLine)
                    		{
                    			eveModule.commit();
                    		}
                    	}//customer group name
                    	else
                    	{
                    		// Unlike the carrier import, blank rows are not skipped: an empty
                    		// group or customer name fails the whole import and reports the row's
                    		// line number.
                    		throw new FBException( "Unusable Customer Group Name!" );
                    	}
                    }//customer name
                    else
                    {
                    	throw new FBException( "Unusable Customer Name!" );
                    }
                }//for
                eveModule.commit();
            }//if
            else
            {
                // Data that is not a List fails with code 1505 and is wrapped by the catch below
                // like every other error.
                throw new FBException( 1505 );
            }
        }//try
        catch ( Exception e )
        {
            // Rolls back, then rethrows an FBException whose message carries the cause's text and
            // the line count reached.
            eveModule.rollback();
            FBException fbe = new FBException( e, log );
            fbe.setMessage( "The following lines of the CSV import do not have the correct format or contain incompatible data. " +
                    "Due to these errors, no information was imported. " +
                    "Please make the appropriate changes to these lines and re-import the file.\n\n" +
                    e.getMessage() + "\n" +
                    "line Number: " + lineNumber );
            throw fbe;
        }
        return true;
    }

	@SuppressWarnings( "rawtypes" )
	public List exportData( EVEModule eveModule, HashMap args, Object[] locGrpIDs )
    {
        init(eveModule);
        List<StringRowData> exportedData = new ArrayList<StringRowData>();
        try
        {
            StringRowData header = new StringRowData( defaultHeader );
            exportedData.add( header );
            
            // Rows follow relation records, so a customer appears once per group it belongs to,
            // and customers without any group do not appear.
            Collection<AccountGroupRelationRecord> list = IEUtil.accountGroupRelationManager.findAll();
            
            // The group comes from the cached lookup while the account and customer are fetched
            // through their managers; the customer is found by the account ID the relation stores,
            // and CustomerModule builds the full name from the customer's name and parent ID.
            for( AccountGroupRelationRecord acctGrpRelRecord : list )
            { 
            	//get the group record
            	AccountGroupRecord acctGrpRecord = IEUtil.cachedLookup.getAccountGroup( acctGrpRelRecord.getGroupID() );

            	//get the account record
            	AccountRecord acctRecord = IEUtil.accountManager.findByID( acctGrpRelRecord.getAccountID() );
            	
            	//get the customer record
            	CustomerRecord custRecord = IEUtil.customerManager.findByAccountID( acctRecord.getID() );
            	
            	//Populate the data
            	String fullName = ((CustomerModule)eveModule.getInstance(CustomerModule.class)).getCustomerFullName(custRecord.getName(), custRecord.getParentID() );
            	
                // Each row is sized to the header and named by it so values are placed by column
                // name rather than by position.
                StringRowData row = new StringRowData( header.size() );
                row.setColumnNames( header );
                row.set( "CustomerName", fullName );
                row.set( "CustomerGroupName", acctGrpRecord.getName() );
                
                exportedData.add( row );
            }
        }
        catch ( Exception e )
        {
            // An error is logged and rethrown, so no partial list is returned as complete.
            log.error( e.getMessage() );
            throw new RuntimeException( e );
        }
        return exportedData;
    }

    public String getDefaultExportFilename()
    {
        return defaultExportFilename;
    }


    public String getExportDescription()
    {
        return exportDescription;
    }


	public String getImportDescription() 
	{
		return importDescription;
	}


	public String getExportInstructionFile() 
	{
		return exportInstructionFile;
	}


	public String getImportInstructionFile() 
	{
		return importInstructionFile;
	}


	/**
	 * Called at the start of both import and export, before any IEUtil manager or the cached
	 * lookup is used.
	 */
	private void init(EVEModule eveModule) {
		IEUtil.init(eveModule);
	} //init

}
