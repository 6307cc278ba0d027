package com.dortevia.importexport.impl.packing;

import com.peldatec.common.tables.ship.ShipRecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.IImportWoCommit;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.DataIdentifierConst;
import com.dortevia.sdk.constants.ShipStatusConst;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Packing Import does not provide an import format nor can an existing Packing be Exported. 
 * For import, it handles the first line as the header. If the string SONum is in there, then
 * its column number is used for the import of subsequent lines, otherwise the lines do not have
 * a header and we just assume SONum is in the first column.  After the import of a line, the Shipment
 * is marked as Packed.  
 */
public class IEPackingImpl implements IImport, IImportWoCommit {
    private final transient Log log = LogFactory.getLog(getClass());
    private final static String importDescription = "Import Packing information.";
    private final static String importInstructionFile = "/com/dortevia/importexport/impl/packing/importPacking.html";
    private String[] defaultHeaderPacking = { "SONum"};
	
	public IEPackingImpl() {
	}

	/**
	 * Imports a csv file of packing information, marking shipments packed based on SO Numbers.
	 * @param eveModule
	 * @param data
	 * @param args
	 * @param locGrpIDs
	 * @param commitEachLine
	 * @throws FBException
	 */	
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException {
    	return importData(eveModule, data, args, locGrpIDs, commitEachLine, true);
    }
    
	/**
	 * Imports a csv file of packing information, marking shipments packed based on SO Numbers.
	 * @param eveModule
	 * @param data
	 * @param args
	 * @param locGrpIDs
	 * @param commitEachLine
	 * @param commitFlag
	 * @throws FBException
	 */	
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine, boolean commitFlag) throws FBException {
    	init(eveModule);
        int lineNumber = 0;
        try{
            StringRowData header = null;
            if (!(data instanceof List)){
            	throw new FBException(1505);
            }
            List<StringRowData> rows = (List<StringRowData>)data;
            for(StringRowData row : rows) {
            	lineNumber++;
            	// The first row is a header only when its first cell is "SONum"; otherwise SONum
            	// is taken from the first column of every row.
            	if (lineNumber == 1 && row.get(0).equalsIgnoreCase("SONum")) {
            		header = row;
            		continue;
            	}else if (header == null) {
            		header = new StringRowData(defaultHeaderPacking);
            	}
            	row.setColumnNames((StringRowData) header);
            	String soNum = CSVUtil.unwrap(row.get("SONum"));
                // Blank order numbers are skipped without error.
                if (soNum == null || soNum.length()<=0) continue;
                
                // 9999 is the type of an unrecognised prefix
                if (DataIdentifierConst.getType(soNum.substring(0,1))!=9999){
                	
                	soNum = DataIdentifierConst.stripPrefix(soNum);
                }
                SORecord soRecord = IEUtil.soManager.findByNum(soNum);
                if( soRecord == null ) throw new Exception("Unknown Sales Order: "+soNum);
                
                // Only shipments of order type 20 that are still in the ENTERED status are found,
                // so an order whose shipments are all packed fails instead of being skipped.
                Collection<ShipRecord> shipRecords = IEUtil.shipManager.findByOrderIDAndTypeAndStatus(soRecord.getID(), 20, ShipStatusConst.ENTERED);
                if (shipRecords == null || shipRecords.size() < 1) throw new Exception("There are no unpacked shipments for this Sales Order: "+soRecord.getNum());
                
                for (ShipRecord shipRecord : shipRecords) {
                    // Every matching shipment of the order is marked packed, not just one.
                    shipRecord.setStatusID(ShipStatusConst.PACKED.getId());
                    eveModule.save(shipRecord);
                }
    
                if (commitEachLine) eveModule.commit();
            }
            // commitFlag false leaves the final commit to the caller, so this import can run
            // inside a larger transaction; commitEachLine still commits per line.
            if (commitFlag) eveModule.commit();
            
            return true;
        } catch (Exception e) {
            // Any failure rolls back the uncommitted work and reports the line number reached;
            // lines already committed through commitEachLine stay.
            eveModule.rollback();
            FBException fbe = new FBException(e, log);
            fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n" + e.getMessage() + "\nline Number: " + lineNumber);
            throw fbe;
        }
    } //end import
    
    public String getImportDescription(){
    	return importDescription;
    }
    public String getImportInstructionFile(){
    	return importInstructionFile;
    }
    private void init(EVEModule eveModule){
    	IEUtil.init(eveModule);
    }
}
