/*
 * Builds CSV-style rows of purchase order line items for export, pairing each line's vendor part
 * number with its quantity to fulfill. doExport picks which orders to export, either every order
 * in the repository or the ids passed under "po ID", then emits a header row followed by one row
 * per item for each order. getDefaultHeader returns the same two-column header, and doImport
 * always returns false.
 */
package com.dortevia.importexport.impl.po;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.purchasing.PurchaseOrderFPO;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFPO;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.impl.IEBaseImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@FishbowlExport(name = "ExportPurchaseOrderLineItems")
public class IEPOItemsImpl
        extends IEBaseImpl
{
    private static final String defaultFilename = "PurchaseOrderLineItem.csv";
    private static final String exportInstructionFilename = "/importexport/po/exportPurchaseOrder_1.html";
    private static final String exportDescription = "Export the line items of a Purchase Order suitable for importing elsewhere.";

    public IEPOItemsImpl()
    {
        super(defaultFilename, exportDescription, "", exportInstructionFilename);
    }

    public static final String COL_PART_NUMBER = "PartNumber";
    public static final String COL_QUANTITY = "Quantity";

    /**
     * The order of names here sets the order of cells in every header and data row.
     */
    public static final String[] defaultHeader = {
            COL_PART_NUMBER,
            COL_QUANTITY
    };

    @Override
    public List<StringRowData> doExport(Map args, Integer[] locGrpIDs)
    {
        List<StringRowData> exportedData = new ArrayList<StringRowData>();

        try
        {
            int[] poNums;
            // Without a "po ID" entry every order is exported; with one, its value must be an int
            // array, or the cast throws and the catch returns an empty list.
            if (!args.containsKey("po ID"))
            {
                List<PurchaseOrderFpo> poList = getPoRepository().findAll();
                if (Util.isEmpty(poList))
                {
                    // With no orders the loop below runs zero times and the result is an empty
                    // list.
                    poNums = new int[]{};
                }
                else
                {
                    poNums = new int[poList.size()];
                    int i = 0;
                    for (PurchaseOrderFPO po : poList)
                    {
                        poNums[i++] = po.getId();
                    }
                }
            }
            else
            {
                poNums = (int[]) args.get("po ID");
            }

            for (int poNum : poNums)
            {
                PurchaseOrderFPO poFpo = getPoRepository().findById(poNum);
                if (poFpo == null)
                {
                    break;
                }

                // Each order gets its own header row before its items, so exporting two orders
                // yields header, items of the first, header, items of the second.
                StringRowData header = new StringRowData(defaultHeader);
                exportedData.add(header);

                List<PurchaseOrderItemFpo> poItems = getPoItemRepository().findAllByPOId(poFpo.getId());
                for (PurchaseOrderItemFPO poItemFpo : poItems)
                {
                    StringRowData row = new StringRowData(header.size());
                    // Naming the columns lets the set calls below address cells by header name
                    // instead of index.
                    row.setColumnNames(header);

                    row.set(COL_PART_NUMBER, poItemFpo.getVendorPartNum());
                    row.set(COL_QUANTITY, poItemFpo.getQtyToFulfill().toStringNoGrouping());

                    exportedData.add(row);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception discards the rows already collected, so callers get either the full
            // output or nothing.
            return new ArrayList<StringRowData>();
        }

        return exportedData;
    }

    @Override
    protected boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine)
            throws FBException
    {
        // This class has no import support; every call returns false.
        return false;
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport)
    {
        // A single header row wrapped in a list; isImport does not change the result.
        List<StringRowData> headerList = new ArrayList<StringRowData>();
        headerList.add(new StringRowData(defaultHeader));
        return headerList;
    }
}
