/*
 * Marks sales-order shipments as packed from rows that each name one sales order number,
 * registered as the ImportPackingData import. doImport walks the rows in order, takes an optional
 * first-row header or falls back to defaultHeaderPacking, and looks up each order in the sales
 * order repository. It moves that order's entered shipments to packed through the shipping logic,
 * which saves each one and fires its event. An unknown order, or one with no entered shipments,
 * throws FBException and ends the loop. Export yields no rows.
 */
package com.dortevia.importexport.impl.packing;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.sales.SalesOrderFPO;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.DataIdentifierConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.ShipStatusConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@FishbowlImport(name = "ImportPackingData")
public class IEPackingImpl extends IEBaseImpl {
    public static final String COL_SO_NUM = "SONum";
    

    
    public String[] defaultHeaderPacking = {COL_SO_NUM};
    private static final String importDescription = "Import Packing information.";
    private static final String instructionFilename = "/importexport/packing/importPacking.html";
    
    public IEPackingImpl() {
        super("Packing.csv", "", importDescription, instructionFilename);
    }
    


    @Override
    public boolean doImport(Object objectToImport, Map argMap,
            Integer[] permTable, boolean commitEachLine)
        throws FBException
    {
        List<StringRowData> rows = getRowList(objectToImport);
        // Resets the inherited lineNumber field so the header test below sees the first row as 1.
        lineNumber = 0;
        StringRowData header = null;
        for (StringRowData row: rows) {
            lineNumber++;
            // check if we have headers
            if (lineNumber == 1 && row.get(0).equalsIgnoreCase(COL_SO_NUM)) {
                header = row;
                continue;
            } else if (header == null) {
                header = new StringRowData(defaultHeaderPacking);
            }
            // Binding the header makes get(COL_SO_NUM) below resolve against this header row.
            row.setColumnNames(header);
            String soNum = CSVUtil.unwrap(row.get(COL_SO_NUM));
            // Rows with an empty order number are skipped without error.
            if (soNum != null && soNum.length() > 0) {
                // strip a recognised data identifier prefix
                if (DataIdentifierConst.getType(soNum.substring(0, 1)) != 9999) {
                    soNum = DataIdentifierConst.stripPrefix(soNum);
                }

                SalesOrderFPO soFpo = getSoRepository().findByNum(soNum);
                if (soFpo == null) {
                    throw new FBException("Unknown Sales Order: " + soNum);
                } else {
                    List<ShipFpo> shipFPOs = getShipRepository().findByOrderIdAndTypeAndStatus(
                            soFpo.getId(), OrderTypeConst.SO.getId(), ShipStatusConst.ENTERED);

                    // An order counts as an error unless it has at least one entered shipment, so
                    // repeating an already packed order fails.
                    if (shipFPOs == null || shipFPOs.size() < 1) {
                        throw new FBException("There are no unpacked shipments for this Sales Order: " + soFpo.getNum());
                    }

                    // Marks every entered shipment of the order as packed, not just one.
                    for (ShipFpo shipFPO : shipFPOs) {
                        shipFPO.setStatusId(ShipStatusConst.PACKED.getId());
                        getShipModule().getLogicShipping().saveAndFireEvent(shipFPO);
                    }
                    // With commitEachLine, each order's shipments are committed before the next
                    // row, so earlier rows are already committed if a later row throws.
                    if (commitEachLine) {
                        getTransactionRepository().commit();
                    }
                }
            }
        }

        // Final commit covers the rows left uncommitted when commitEachLine is false.
        getTransactionRepository().commit();
        return true;
    }


    
    @Override
    protected List<StringRowData> doExport(Map argMap, Integer[] permTable) {
        // Always returns an empty list, so an export of packing data has no rows.
        return new ArrayList<StringRowData> ();
    }



    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<StringRowData>();
        // Holds the single SONum column, the same header doImport applies when the file has no
        // header row.
        headerList.add(new StringRowData(defaultHeaderPacking));

        return headerList;
    }
}
