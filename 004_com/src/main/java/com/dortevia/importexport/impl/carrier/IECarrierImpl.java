/*
 * Moves carrier records between the database and rows of CSV text. Export takes every carrier from
 * the carrier manager, reads its fields from the cached lookup's entry for that ID, and writes
 * Name, SCAC, Description and Active into StringRowData rows after a header row. Import walks a
 * list of such rows, finds each carrier by its name or makes a new one, and saves it through the
 * given module. Both directions first pass the module to IEUtil.init, then use the managers and
 * cached lookup that IEUtil holds in static fields.
 */
package com.dortevia.importexport.impl.carrier;

import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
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

public class IECarrierImpl
    implements IExport, IImport
{
	private static final String defaultExportFilename = "Carriers.csv";
	private static final String exportDescription = "Export Carriers.";
	private static final String importDescription = "Import Carriers.";
	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/carrier/exportCarriers.html";
	private static final String importInstructionFile = "/com/dortevia/importexport/impl/carrier/exportCarriers.html";


    private final transient Log log    = LogFactory.getLog( getClass() );


    private static final String COL_NAME        = "Name";
    private static final String COL_SCAC        = "SCAC";
    private static final String COL_DESCRIPTION = "Description";
    private static final String COL_ACTIVE_FLAG = "Active";

    /**
     * Column order of exported rows, and the fallback column names for imported rows when the
     * first row is not a header.
     */
    public static final String[] defaultHeader = new String[]
    {
		COL_NAME,
		COL_SCAC,
		COL_DESCRIPTION,
        COL_ACTIVE_FLAG
    };
    @SuppressWarnings( "rawtypes" )
	public List exportData( EVEModule eveModule, HashMap args, Object[] locGrpIDs )
    {
        init( eveModule );
        List<StringRowData> exportedData = new ArrayList<StringRowData>();
        try
        {
            StringRowData header = new StringRowData( defaultHeader );
            exportedData.add( header );

            Collection<CarrierRecord> list = IEUtil.carrierManager.findAll();

            for ( CarrierRecord carrierRecord : list )
            {
                // take the record from the cached lookup
            	carrierRecord = IEUtil.cachedLookup.getCarrier( carrierRecord.getID() );

                // Each row is sized to the header and given its column names so that set can place
                // values by name rather than by position.
                StringRowData row = new StringRowData( header.size() );
                row.setColumnNames( header );
                row.set( COL_NAME        , carrierRecord.getName() );
                row.set( COL_SCAC        , carrierRecord.getScac() );
                row.set( COL_DESCRIPTION , carrierRecord.getDescription() );
                // The flag is written as the text true or false, which import reads back through
                // getBoolean.
                row.set( COL_ACTIVE_FLAG , Boolean.toString(carrierRecord.getActiveFlag()) );
                
                exportedData.add( row );
            }
        }
        catch ( Exception e )
        {
            // An error is logged and passed on to the caller, so no partial list is returned.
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

	public String getExportInstructionFile() {
		return exportInstructionFile;
	}

	/**
	 * Called at the start of both export and import, before any IEUtil field is read.
	 */
	private void init(EVEModule eveModule) {
		IEUtil.init(eveModule);
	} //init
	
	@SuppressWarnings( "rawtypes" )
	public boolean importData( EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine )
        throws FBException
    {
        init( eveModule );
        // Counts every row including the header, so the number reported on failure is the row's
        // position in the input list; a failure before the loop reports 0.
        int lineNumber = 0;
        try
        {
            StringRowData header = null;
            if ( data instanceof List )
            {
                List<StringRowData> rows = (List) data;
                for ( StringRowData row : rows )
                {
                    lineNumber++;
                    // Only the first row can be a header, and only when its first cell reads Name
                    // in any case; otherwise the default header is used and the first row is
                    // imported as data.
                    if ( lineNumber == 1 && row.get( 0 ).equalsIgnoreCase( COL_NAME ) )
                    {
                        header = row;
                        continue;
                    }
                    if ( header == null ) header = new StringRowData( defaultHeader );
                    // Binds the column names so the lookups below work by name, since a file with
                    // its own header may order its columns differently.
                    row.setColumnNames( header );
                    
                    String carrierName			= row.get( COL_NAME );
                    String carrierScac			= row.get( COL_SCAC );
                    String carrierDescription	= row.get( COL_DESCRIPTION );
                                        
                    // A row with empty name, SCAC and description is taken as a blank line and
                    // skipped without error.
                    if ( carrierName.isEmpty() && carrierScac.isEmpty() && carrierDescription.isEmpty()) {
                    	// This row represents no data! blank lines in csv files allowed.
                    	continue;
                    }
                    
                    // if import file doesnt give us an active value, default to true
                    boolean carrierActiveFlag = row.getString( COL_ACTIVE_FLAG ) == null || row.getBoolean( COL_ACTIVE_FLAG );
                                        
                    // A row with a SCAC or description but no name reaches the else branch and
                    // fails the whole import.
                    if ( carrierName != null && !carrierName.isEmpty() )
                    {
                    	// Carrier name is limited to 60 characters
                    	if( carrierName.length() > 60 )
                    	{
                    		// Truncation happens before the lookup, so a 75-character name is
                    		// matched and stored as its first 60 characters, and a later row whose
                    		// first 60 characters agree updates that same carrier.
                    		carrierName = carrierName.substring(0, 60);
                    	}
                    	
                        CarrierRecord carrierRecord = IEUtil.carrierManager.findByName( carrierName );
                        // With no carrier of that name, a new record with default values is filled
                        // in below; an existing one is overwritten in place unless it is
                        // read-only.
                        if ( carrierRecord == null )
                        {
                        	carrierRecord = IEUtil.carrierManager.getNewRecord();
                        	carrierRecord.setDefaultValues();
                        }
                        else
                        {
                            // let's not overwrite our core data carrier records
                            if ( carrierRecord.isReadOnly() )
                            {
                            	// this case may be hit during an import. don't throw an exception, just skip this line
                                continue;
                            }
                        }

                        carrierRecord.setName(carrierName);
                        carrierRecord.setScac(carrierScac);
                        carrierRecord.setDescription(carrierDescription);
                        carrierRecord.setActiveFlag(carrierActiveFlag);
                        eveModule.save( carrierRecord );
                        // With commitEachLine each saved carrier is committed at once; otherwise
                        // all rows go out together in the commit after the loop.
                        if ( commitEachLine ) eveModule.commit();
                    }
                    else
                    {
                        throw new FBException("Carrier name is required");
                    }
                }
                eveModule.commit();
            }
            else
            {
                // Data that is not a List fails with code 1505 and, like every other error here,
                // passes through the catch below.
                throw new FBException( 1505 );
            }
        }
        catch ( Exception e )
        {
            // Rolls back, then wraps the cause in an FBException whose message carries the cause's
            // text and the line count reached.
            eveModule.rollback();
            FBException fbe = new FBException( e, log );
            fbe.setMessage( "The following lines of the CSV import do not have the correct format or contain incompatible data. " +
                    "Due to these errors, no information was imported. " +
                    "Please make the appropriate changes to these lines and re-import the file.\n\n" +
                    e.getMessage() + "\n" +
                    "Line Number: " + lineNumber );
            throw fbe;
        }
        return true;
    }

	public String getImportDescription()
    {
        return importDescription;
    }

	public String getImportInstructionFile() {
		return importInstructionFile;
	}
	

}
