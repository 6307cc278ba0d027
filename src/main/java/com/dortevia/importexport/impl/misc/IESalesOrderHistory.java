/*
 * Imports sales order history from rows whose first cell is "SO" or "Item", optionally preceded by
 * "Flag" header rows that replace the default column layouts. doImport scans every row first,
 * collecting each order's fulfilled date, the location group of the first matched SO row, and per
 * inventory part a summed quantity and a cost. It then imports the orders through the injected
 * sales order import, feeds a generated add-inventory table into the inventory import, and finally
 * quick ships each order on its fulfilled date. getOrderHeader and getItemHeader build the
 * region-dependent default layouts shared by doImport and getDefaultHeader.
 */
package com.dortevia.importexport.impl.misc;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.OrderManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbo.Location;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.inventory.IEInvQtyImpl;
import com.dortevia.importexport.impl.so.IESalesOrderImpl;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Imports sales order history data: imports the orders, adds the inventory they need and quick ships them.
 */
@FishbowlImport(name = "ImportSalesOrderHistory", hidden = true)
public class IESalesOrderHistory extends IEBaseImpl
{
    public static final String COL_FLAG = "Flag";
    public static final String COL_SO_NUM = "SONum";
    public static final String COL_LOCATION_GROUP_NAME = "LocationGroupName";
    public static final String COL_SOITEM_TYPE_ID = "SOItemTypeID";
    public static final String COL_PRODUCT_NUMBER = "ProductNumber";
    public static final String COL_PRODUCT_QUANTITY = "ProductQuantity";
    public static final String COL_PART_COST = "PartCost";
    public static final String COL_DATE_FULFILLED = "DateFulfilled";

    private static final String IMPORT_DESCRIPTION = "This wizard will walk you through the process of importing sales order history " +
            "from an outside source, such as a spreadsheet, into Fishbowl Inventory.";

    private static final String INSTRUCTIONS_FILE_IMPORT = "/importexport/misc/importSOHistory.html";
    private static final String INSTRUCTIONS_FILE_IMPORT_INTERNATIONAL = "/importexport/misc/importSOHistoryInternational.html";

    @Autowired @Qualifier("ImportSalesOrder")
    private IESalesOrderImpl soImport;

    @Autowired @Qualifier("ImportAddInventory")
    private IEInvQtyImpl invQtyImport;

    @Autowired
    private OrderManager orderManager;

    @Autowired
    private ObjectManager objectManager;

    public IESalesOrderHistory()
    {
        // The csv filename has to be something, but we'll never use it.
        super("SalesOrderHistory.csv", "", IMPORT_DESCRIPTION, INSTRUCTIONS_FILE_IMPORT);
    }

    /**
     * This happens after the instance has been created and its fields injected.
     */
    @PostConstruct
    public void init()
    {
        // Set each nested import's self reference.
        soImport.setSelf(soImport);
        invQtyImport.setSelf(invQtyImport);
    }

    public String getImportInstructionFile()
    {
        // US installations get the standard instructions page; every other region gets the
        // international page.
        if(PropertyUtil.isUs())
            return INSTRUCTIONS_FILE_IMPORT;
        else
            return INSTRUCTIONS_FILE_IMPORT_INTERNATIONAL;
    }

    /**
     * Runs in a fixed order: validate and aggregate all rows, import orders, add inventory, then
     * quick ship, so stock exists before shipping. Any bad row throws before anything is imported.
     * Always returns false.
     */
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException
    {
        List<StringRowData> rows = getRowList(data);
        List<String> soHeaderArray = getOrderHeader();

        // Active SO custom fields are appended as "CF-" columns after the defaults, matching the
        // layout getDefaultHeader publishes.
        List<CustomFieldFpo> customFields = getCustomFieldRepository().findByTableId(RecordTypeConst.SO.getId());
        for (CustomFieldFpo customFieldFpo : customFields)
        {
            if(customFieldFpo.isActiveFlag())
                soHeaderArray.add("CF-" + customFieldFpo.getName());
        }

        // Set from the first SO row whose group name resolves; later rows cannot change it.
        LocationGroupFpo locationGroup = null;
        // Keyed by SO number, so repeated SO rows for one order keep only the last fulfilled date.
        // partQuantityMap holds summed quantities and partCostMap holds costs, both keyed by part
        // number.
        Map<String, Date> orderMap = new HashMap<String, Date>();
        Map<String, Quantity> partQuantityMap = new HashMap<String, Quantity>();
        Map<String, Money> partCostMap = new HashMap<String, Money>();

        // lineNumber is reset so the header detection below only ever applies to the first two
        // rows of this run.
        lineNumber = 0;
        StringRowData soHeader = new StringRowData(soHeaderArray.toArray());
        StringRowData soItemHeader = new StringRowData(getItemHeader().toArray());

        // Scan for flags.
        for (StringRowData row : rows)
        {
            lineNumber++;
            if ((lineNumber == 1) && COL_FLAG.equalsIgnoreCase(row.get(0)))
            {
                soHeader = row;
                continue;
            }
            if ((lineNumber == 2) && COL_FLAG.equalsIgnoreCase(row.get(0)))
            {
                soItemHeader = row;
                continue;
            }

            if ("SO".equalsIgnoreCase(row.get(0)))
            {
                row.setColumnNames(soHeader);
                final String orderNumber = row.getString(COL_SO_NUM);
                if (Util.isEmpty(orderNumber))
                    throw new FBException("The SO number is missing. Please make sure all orders have their number entered.");

                // If the name does not resolve, the field stays null and the next SO row is tried;
                // if none resolves, the check after the loop throws.
                if(locationGroup == null)
                    locationGroup = getLocationGroupRepository().findByName(row.getString(COL_LOCATION_GROUP_NAME));

                orderMap.put(orderNumber, row.getDate(COL_DATE_FULFILLED));
            }
            else if ("Item".equalsIgnoreCase(row.get(0)))
            {
                row.setColumnNames(soItemHeader);
                // When the type column is missing or empty, -1 is passed to the constant lookup;
                // if that lookup gives no constant, the row is rejected.
                int soItemTypeID = row.getInteger(COL_SOITEM_TYPE_ID, -1);
                SOItemTypeConst type = SOItemTypeConst.getConstant(soItemTypeID);
                if (type == null)
                {
                    throw new FBException("SOItemTypeID is required. Please make sure all items have a type associated with them.");
                }
                switch (type)
                {
                    // These item types add or remove no inventory, so they are skipped.
                    case SUBTOTAL:
                    case NOTE:
                    case TAX:
                    case DISCOUNT_AMOUNT:
                    case DISCOUNT_PERCENTAGE:
                    case MISC_CREDIT:
                    case MISC_SALE:
                    case ASSOC_PRICE:
                        break;
                    default:
                        // Only product-based item types reach here; an unknown product number
                        // aborts the whole import before any data is written.
                        ProductFpo product = getProductRepository().findByNumber(row.getString(COL_PRODUCT_NUMBER));
                        if(product == null)
                            throw new FBException("Unknown Product Number: " + row.getString(COL_PRODUCT_NUMBER));
                        // Parts that are not cached or are not of the inventory type are silently
                        // left out of the inventory to be added.
                        PartSearchImpl partSearch = CacheListType.PART.getFbData(product.getPartId());
                        // Keep track of the sum of inventory qty for each part.
                        if (partSearch != null && PartTypeConst.getConstant(partSearch.getTypeID()) == PartTypeConst.INVENTORY)
                        {
                            final String partNum = partSearch.getNumber();
                            // Example: two rows for part A with quantities 3 and 5 give 8. The
                            // cost stored is the one from the last row, and a blank cost there
                            // resets it to zero.
                            Quantity qty = Quantity.ZERO;
                            if (partQuantityMap.containsKey(partNum))
                                qty = partQuantityMap.get(partNum);
                            Money cost = Money.ZERO;
                            if(row.getMoney(COL_PART_COST) != null)
                            {
                                cost = row.getMoney(COL_PART_COST);
                            }
                            partQuantityMap.put(partNum, qty.add(row.getQuantity(COL_PRODUCT_QUANTITY)));
                            partCostMap.put(partNum, cost);
                        }
                        break;
                }
            }
            else
                throw new FBException("Unknown Line Flag: " + row.get(0));
        }

        // Process data and put into arrays for addInventory and quickShip
        String[] cycleCountHeader = new String[] {"PartNumber", "Location", "Qty", "Cost"};

        // Reached with null when no SO row resolved a location group, before any import has been
        // started.
        if (locationGroup == null)
        {
            throw new ExceptionMainFree(CodeObjectConst.LOCATION_GROUP, CodeErrorConst.NOT_FOUND);
        }

        // All added inventory goes to the group's default stock location.
        LocationFpo locationFpo = getLocationRepository().findDefaultLocationByType(LocationTypeConst.STOCK.getId(), locationGroup.getId());
        Location location = objectManager.getLocation(locationFpo);

        // import the SOs first.
        soImport.importData(data, args, locationGroupIds, false);

        // The header row comes first, so the inventory import reads the part rows by these column
        // names.
        List<StringRowData> exportedData = new ArrayList<StringRowData>();
        exportedData.add(new StringRowData(cycleCountHeader));

        // One row per distinct inventory part; partCostMap always has an entry here because both
        // maps are written together.
        for (Map.Entry<String, Quantity> partInfo : partQuantityMap.entrySet())
        {
            StringRowData rowData = new StringRowData(cycleCountHeader.length);
            rowData.setColumnNames(new StringRowData(cycleCountHeader));
            rowData.set("PartNumber", partInfo.getKey());
            rowData.set("Location", location.getDisplayName());
            // Quantities and costs are written without grouping separators so, for example, 1200
            // is not written as 1,200.
            rowData.set("Qty", partInfo.getValue().toStringNoGrouping());
            rowData.set("Cost", partCostMap.get(partInfo.getKey()).toStringNoGrouping());
            exportedData.add(rowData);
        }
        // Runs after the orders exist and before shipping, so quick ship finds the quantities it
        // needs at the stock location.
        invQtyImport.importData(exportedData, args, locationGroupIds, false);

        // Orders are shipped in HashMap order, not file order; the first failure stops the loop,
        // leaving earlier orders shipped.
        for (Map.Entry<String, Date> orderInfo : orderMap.entrySet())
        {
            try
            {
                // The fulfilled date from the SO row becomes the ship date; FbiException is
                // rethrown wrapped as FBException.
                orderManager.quickShip(orderInfo.getKey(), true, locationGroup.getName(), orderInfo.getValue(), true);
            }
            catch (FbiException e)
            {
                throw new FBException(e);
            }
        }
        return false;
    }

    /**
     * Export produces no rows for this import.
     */
    protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds)
    {
        // currently not exporting anything here.
        return new ArrayList<StringRowData>();
    }

    /**
     * Gets the list of headers for the order.
     *
     * @return A list of the header
     */
    private List<String> getOrderHeader()
    {
        List<String> header;
        // Canada or international is checked before Australia, and US layouts are the fallback.
        // The list is a mutable copy so the shared constant arrays are never changed by the
        // appends below.
        if(PropertyUtil.isCaOrInternational())
            header = new ArrayList<>(Arrays.asList(IESalesOrderImpl.HEADER_SO_DEFAULT_CA));
        else if(PropertyUtil.isAu())
            header = new ArrayList<>(Arrays.asList(IESalesOrderImpl.HEADER_SO_DEFAULT_AU));
        else
            header = new ArrayList<>(Arrays.asList(IESalesOrderImpl.HEADER_SO_DEFAULT));
        // Multi-currency columns follow the regional columns, and DateFulfilled is always the last
        // default column before any custom fields.
        if (UtilCurrency.isMultiCurrency())
            header.addAll(Arrays.asList(IESalesOrderImpl.DEFAULT_ORDER_HEADER_MULTICURRENCY));
        header.add(COL_DATE_FULFILLED);
        return header;
    }
    /**
     * Gets the list of the header of the items.
     *
     * @return A list containing the headers for the items.
     */
    private List<String> getItemHeader()
    {
        List<String> header;
        // Item rows use the US layout only on US installations. PartCost is appended so each item
        // row can carry the cost used for added inventory.
        if(PropertyUtil.isUs())
            header = new ArrayList<>(Arrays.asList(IESalesOrderImpl.HEADER_SO_ITEM_DEFAULT));
        else
            header = new ArrayList<>(Arrays.asList(IESalesOrderImpl.HEADER_SO_ITEM_DEFAULT_INTERNATIONAL));
        header.add(COL_PART_COST);
        return header;
    }

    /**
     * Returns a list of all the headers for the different types of the variation of the import.
     *
     * @param isImport true= import, false= export
     * @return A list of StringRowDatas that contains the headers
     */
    public List<StringRowData> getDefaultHeader(boolean isImport)
    {
        // Builds the same two default header rows that doImport falls back to when no "Flag" rows
        // are given: SO columns with active custom fields, then item columns.
        List<String> soHeaderArray = getOrderHeader();

        List<CustomFieldFpo> customFields = getCustomFieldRepository().findByTableId(RecordTypeConst.SO.getId());
        for (CustomFieldFpo customFieldFpo : customFields)
        {
            if(customFieldFpo.isActiveFlag())
                soHeaderArray.add("CF-" + customFieldFpo.getName());
        }

        List<StringRowData> headerList = new ArrayList<StringRowData>();
        headerList.add(new StringRowData(soHeaderArray.toArray()));
        headerList.add(new StringRowData(getItemHeader().toArray()));
        return headerList;
    }
}
