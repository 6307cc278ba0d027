/*
 * Registered as the ImportShippingData import, it reads rows of ship number and optional date and
 * ships each listed shipment that is not already shipped. doImport walks the rows, takes a header
 * from the first row or falls back to the default header, and rolls back the transaction whenever
 * a line fails. Errors from all lines are collected and thrown together as one exception at the
 * end.
 */
package com.dortevia.importexport.impl.shipping;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.ShipStatusConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@FishbowlImport(name = "ImportShippingData")
public class IEShipImpl extends IEBaseImpl {

    public static final String COL_SHIP_NUM = "ShipNum";
    public static final String COL_DATE = "Date";
    public String[] defaultHeaderShipping = new String[]{COL_SHIP_NUM, COL_DATE};
    private static final String importDescription = "Import Shipping Data.";
    private static final String instructionFilename = "/importexport/shipping/importShipping.html";


    public IEShipImpl() {
        super("Ship.csv", "", importDescription, instructionFilename);
    }

    @Override
    public boolean doImport(Object data, final Map args, final Integer[] locGrpIDs, final boolean commitEachLine) throws FBException {
        List<StringRowData> rows = getRowList(data);

        displayLineNumber = false; // we will manage the lines explicitly so they can be correlated to the input file
        StringRowData header = null;
        StringBuilder errorMessage = new StringBuilder();
        lineNumber = 0;

        for (StringRowData row : rows) {
            lineNumber++;
            // Only the first row can be a header, and only if its first cell is ShipNum in any
            // letter case; otherwise it is processed as data.
            if (lineNumber == 1 && row.get(0).equalsIgnoreCase(COL_SHIP_NUM)) {
                header = row;
                continue;
            }

            // Set once, on the first data row, and then reused for every later row.
            if (header == null) {
                // If they didn't send the header, then set the header
                header = new StringRowData(defaultHeaderShipping);
            }

            row.setColumnNames(header);
            try {
                String shipNum = row.get(COL_SHIP_NUM);
                Date date = row.getDate(COL_DATE);
                if (date == null) {
                    date = new Date(); // Set shipping time to now if another date is not provided
                }

                ShipFpo shipFpo = getShipRepository().findByNum(shipNum);
                if (shipFpo == null) {
                    throw new FBException("Unknown shipping number: " + shipNum);
                }

                // A shipment that is already shipped is skipped without recording an error.
                if (shipFpo.getStatusId() == ShipStatusConst.SHIPPED.getId()) {
                    continue;
                }

                // Any failure while shipping is rethrown as FBException so the outer catch records
                // it and the loop carries on with the next row.
                try {
					getShipModule().getLogicShipping().shipShipment(List.of(shipFpo), date, true, true, true, true);
				} catch (Exception e) {
					throw new FBException(e.getMessage(), e);
				}
            } catch (FBException e) {
				getTransactionRepository().rollback();
                errorMessage.append(e.getMessage()).append("\nLine Number: ").append(lineNumber).append("\n\n");
            }
        }

        // true is returned only when no line failed.
        if (!Util.isEmpty(errorMessage)) {
            throw new FBException(errorMessage.toString());
        }

        return true;
    }

    @Override
    protected List<StringRowData> doExport(Map args, Integer[] locGrpIDs) {
        // There is no format for exporting shipping
        return new ArrayList<>();
    }

    /**
     * The same single header row is returned whatever isImport is.
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(defaultHeaderShipping));
        return headerList;
    }
}
