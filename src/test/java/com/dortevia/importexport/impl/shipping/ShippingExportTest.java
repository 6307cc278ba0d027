/*
 * Checks the shipment exports and the carton tracking import against the test client's server.
 * Each test first calls shipOrder, which chains imports for the state, part, product, stock,
 * customer and sales order, and then picks, packs and ships that order; each step depends on rows
 * the step before it created. The suffix from unique() keeps the names of parts, products,
 * customers and orders apart, so the tests can share one database without cleaning it. Export rows
 * are matched by prefix or by shipment number, because other shipments can appear in the same
 * export.
 */
package com.dortevia.importexport.impl.shipping;

import com.peldatec.util.StringRowData;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dortevia.importexport.IETestClient.csv;
import static com.dortevia.importexport.IETestClient.export;
import static com.dortevia.importexport.IETestClient.importOk;
import static com.dortevia.importexport.IETestClient.importRefused;
import static com.dortevia.importexport.IETestClient.linesWith;
import static com.dortevia.importexport.IETestClient.query;
import static com.dortevia.importexport.IETestClient.unique;
import static com.dortevia.importexport.IETestClient.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * EDI shipping and ship carton exports (job 9.6): an issued sales order is picked, packed and
 * shipped through the picking, packing and shipping imports, and its shipment is exported.
 */
class ShippingExportTest {

    @BeforeAll
    static void start() {
        // This runs once before any test, and every static helper used below works through the
        // client it starts.
        com.dortevia.importexport.IETestClient.start();
    }

    @Test
    void shippedOrderIsExportedForEdiAndByCarton() throws Exception {
        String u = unique();
        int shipId = shipOrder(u);
        // Export rows carry the shipment number rather than its id, so the number is read back
        // here to match them.
        String shipNum = (String) value("SELECT num FROM ship WHERE id = ?", shipId);

        // One shipment gives its SHIP, ORDER, PACK and ITEM rows, tab-delimited as the 856 file
        // wants them.
        List<String> edi = export("ExportEDIShipping", request -> request.add("shipID", new int[] {shipId}))
                .stream().map(StringRowData::toString).toList();
        // Four rows means exactly one of each kind, because the shipment has a single carton and a
        // single item line for two units of one product.
        assertEquals(4, edi.size(), edi.toString());
        assertTrue(edi.get(0).startsWith("S\t856SOPI\tShip Cust " + u + "\t" + shipNum + "\t"), edi.get(0));
        assertTrue(edi.get(1).startsWith("O\tCPO-" + u + "\t"), edi.get(1));
        assertTrue(edi.get(2).startsWith("P\t"), edi.get(2));
        // Consecutive tabs are empty fields between the product number and the description. The
        // quantity 2 comes from the order line, whose ea unit appears as Each in this row.
        assertTrue(edi.get(3).startsWith("I\tP-" + u + "\t\t\tShipped product\t2\tEach\t"), edi.get(3));

        List<StringRowData> cartons = export("ExportShipCarton", request -> request.add("shipID", new int[] {shipId}));
        // The export is already filtered by shipment id, and linesWith also keeps only lines
        // naming this shipment number.
        List<String> cartonLines = linesWith(cartons, shipNum);
        assertEquals(1, cartonLines.size(), cartons.toString());
        assertTrue(cartonLines.get(0).contains("\"P-" + u + "\""), cartonLines.get(0));
    }

    @Test
    void trackingNumbersAreImportedByCartonAndExportedAgain() throws Exception {
        String u = unique();
        int shipId = shipOrder(u);
        String shipNum = (String) value("SELECT num FROM ship WHERE id = ?", shipId);
        // The carton number is created by the packing import, so it is read here rather than
        // assumed; the tracking row must name a carton that exists.
        Object cartonNum = value("SELECT cartonNum FROM shipcarton WHERE shipId = ?", shipId);

        // For that carton, the row sets the tracking number, a cost of 7.25, a declared value of
        // 40, a weight of 3 and dimensions of 10 by 8 by 6.
        importOk("ImportShipCartonTracking", csv(
                "Ship Number,Carton Number,Tracking Number,Carton Cost,Declared Value,Carton Weight,Carton Length,Carton Width,Carton Height",
                shipNum + "," + cartonNum + ",1Z" + u + ",7.25,40,3,10,8,6"));
        assertEquals("1Z" + u, value("SELECT trackingNum FROM shipcarton WHERE shipId = ?", shipId));
        // This export has no shipment filter, so it returns the cartons of every shipment, and
        // only this shipment's line is kept.
        List<String> lines = linesWith(export("ExportShipCartonTracking"), shipNum);
        assertEquals(1, lines.size());
        // The quoted tracking number is directly followed by the quoted cost, so the cost must be
        // the next column after it.
        assertTrue(lines.get(0).contains("\"1Z" + u + "\",\"7.25\""), lines.get(0));

        // This freshly packed shipment is not expected to have a carton 99, so the import is
        // refused, and its message names both the carton and the shipment.
        String error = importRefused("ImportShipCartonTracking", csv(
                "Ship Number,Carton Number,Tracking Number",
                shipNum + ",99,1Zwrong"));
        assertTrue(error.contains("Carton 99 not found for shipment " + shipNum), error);
    }

    /**
     * An issued order of two units of a new product, picked, packed and shipped through the
     * imports; returns the shipment's id.
     */
    static int shipOrder(String u) throws Exception {
        // The UT state must exist before any address can name it, and importing the same state
        // again in every test is expected to succeed.
        importOk("ImportCountryAndState", csv("CountryName,CountryCode,StateName,StateCode", "United States,US,Utah,UT"));
        importOk("ImportPart", csv("PartNumber,PartDescription,UOM,PartType,POItemType",
                "P-" + u + ",Shipped part,ea,Inventory,Purchase"));
        importOk("ImportProduct", csv("PartNumber,ProductNumber,ProductDescription,UOM,Price,Active",
                "P-" + u + ",P-" + u + ",Shipped product,ea,9.50,true"));
        // Five units in stock cover the two ordered, so the single pick can be filled completely.
        importOk("ImportAddInventory", csv("PartNumber,PartDescription,Location,Qty,UOM,Cost",
                "P-" + u + ",Shipped part,Main-Stock,5,ea,2"));
        importOk("ImportCustomers", csv("Name,AddressName,AddressType,IsDefault,Address,City,State,Zip,Country",
                "Ship Cust " + u + ",Main,50,true,3 Dock St,Provo,UT,84600,US"));
        // The file has two header rows, one for SO records and one for Item records, and the Flag
        // column selects which header applies to a row. The customer PO CPO-u set here is what the
        // EDI ORDER row carries later.
        importOk("ImportSalesOrder", csv(
                "Flag,SONum,Status,CustomerName,CustomerContact,BillToName,BillToAddress,BillToCity,BillToState,BillToZip,BillToCountry,"
                        + "ShipToName,ShipToAddress,ShipToCity,ShipToState,ShipToZip,ShipToCountry,ShipToResidential,CarrierName,TaxRateName,"
                        + "PriorityId,PONum,VendorPONum,Date,Salesman,ShippingTerms,PaymentTerms,FOB,Note,QuickBooksClassName,LocationGroupName",
                "Flag,SOItemTypeID,ProductNumber,ProductDescription,ProductQuantity,UOM,ProductPrice,Taxable",
                "SO,O-" + u + ",20,Ship Cust " + u + ",Sam,Ship Cust " + u + ",3 Dock St,Provo,UT,84600,US,Ship Cust " + u
                        + ",3 Dock St,Provo,UT,84600,US,false,Will Call,None,30,CPO-" + u + ",,,admin,,COD,,,,Main",
                "Item,10,P-" + u + ",Shipped product,2,ea,9.50,false"));
        Object soId = value("SELECT id FROM so WHERE num = ?", "O-" + u);
        // Picks are reached through pickitem rows that point at this order's items, and issuing
        // the order is expected to have created exactly one pick.
        List<Object[]> picks = query("SELECT DISTINCT p.num FROM pick p JOIN pickitem i ON i.pickId = p.id WHERE i.soItemId IN (SELECT id FROM soitem WHERE soId = ?)", soId);
        assertEquals(1, picks.size(), "the issued order has one pick");
        importOk("ImportPickingData", csv("PickNum", picks.get(0)[0].toString()));
        // Packing by order number creates the shipment and its carton, and the shipment's number
        // is then read for the shipping import.
        importOk("ImportPackingData", csv("SONum", "O-" + u));
        Object shipNum = value("SELECT num FROM ship WHERE soId = ?", soId);
        importOk("ImportShippingData", csv("ShipNum,Date", shipNum + ",12/01/2026"));
        // Only a shipment with statusId 30 is selected, so the test fails here if the shipping
        // import did not move the shipment to that status.
        return ((Number) value("SELECT id FROM ship WHERE soId = ? AND statusId = 30", soId)).intValue();
    }
}
