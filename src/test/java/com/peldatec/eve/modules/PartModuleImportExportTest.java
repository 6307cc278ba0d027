package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.security.Password;
import com.peldatec.util.KeyConst;
import com.peldatec.util.StringRowData;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dortevia.importexport.IETestClient.call;
import static com.dortevia.importexport.IETestClient.chosen;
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
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * CSV import and export from the desktop client through PartModule (job 9.2): the header of a
 * type, rows in, rows out, for types of several areas, and a row the importer rejects.
 */
class PartModuleImportExportTest {

    private static final String PART_HEADER = "PartNumber,PartDescription,PartDetails,UOM,UPC,PartType,Active,POItemType";

    @BeforeAll
    static void start() {
        com.dortevia.importexport.IETestClient.start();
    }

    @Test
    void partsGoInUnderTheTypesHeaderAndComeOutAsRows() throws Exception {
        String u = unique();
        int importType = IEUtil.getImportExportList("Import", false, false).indexOf("ImportPart");
        EVEvent header = call(MethodConst.EXPORT_HEADER_INFO, request -> {
            request.add(KeyConst.EXPORT_TYPE, importType);
            request.add(KeyConst.IS_IMPORT, Boolean.TRUE);
        });
        List<StringRowData> headerRows = header.getList(KeyConst.EXPORT_DATA, StringRowData.class);
        assertEquals(List.of("PartNumber", "PartDescription", "PartDetails", "UOM", "UPC", "PartType", "Active"),
                headerRows.get(0).getStrings().subList(0, 7));

        importOk("ImportPart", csv(PART_HEADER,
                "A-" + u + ",First part,one,ea,111" + u + ",Inventory,true,Purchase",
                "B-" + u + ",Second part,two,ea,,Service,true,Purchase"));

        assertEquals(List.of("First part", "Second part"), column("SELECT description FROM part WHERE num LIKE ? ORDER BY num", "%-" + u));
        List<String> exported = linesWith(export("ExportPart"), "-" + u);
        assertEquals(2, exported.size());
        assertTrue(exported.get(0).startsWith("\"A-" + u + "\",\"First part\",\"one\",\"ea\",\"111" + u + "\",\"Inventory\",\"true\""), exported.get(0));
        assertTrue(exported.get(1).startsWith("\"B-" + u + "\",\"Second part\",\"two\",\"ea\",\"\",\"Service\""), exported.get(1));
    }

    @Test
    void customersAndVendorsAreImportedWithTheirAddresses() throws Exception {
        String u = unique();
        importOk("ImportCountryAndState", csv("CountryName,CountryCode,StateName,StateCode", "United States,US,Utah,UT"));
        importOk("ImportCustomers", csv("Name,AddressName,AddressContact,AddressType,IsDefault,Address,City,State,Zip,Country,Main,Email,Active",
                "Cust A " + u + ",Main A,Ann,50,true,1 First St,Provo,UT,84600,US,555-1000,a@example.com,true",
                "Cust B " + u + ",Main B,Bob,50,true,2 Second St,Orem,UT,84050,US,555-2000,b@example.com,true"));
        importOk("ImportVendors", csv("Name,AddressName,AddressContact,AddressType,IsDefault,Address,City,State,Zip,Country,DefaultTerms,Active",
                "Vend A " + u + ",Main VA,Val,50,true,10 Vendor Rd,Provo,UT,84600,US,COD,true",
                "Vend B " + u + ",Main VB,Vic,50,true,20 Vendor Rd,Orem,UT,84050,US,COD,true"));

        assertEquals(List.of("1 First St", "2 Second St"), column(
                "SELECT a.street FROM customer c JOIN address a ON a.accountId = c.accountId WHERE c.name LIKE ? ORDER BY c.name", "Cust _ " + u));
        assertEquals(List.of("Provo", "Orem"), column(
                "SELECT a.city FROM vendor v JOIN address a ON a.accountId = v.accountId WHERE v.name LIKE ? ORDER BY v.name", "Vend _ " + u));
        List<String> customers = linesWith(export("ExportCustomers", chosen(ids("customer", "Cust _ " + u))), " " + u);
        assertEquals(2, customers.size());
        assertTrue(customers.get(0).startsWith("\"Cust A " + u + "\",\"Main A\",\"Ann\",\"50\",\"true\",\"1 First St\",\"Provo\",\"UT\",\"84600\""),
                customers.get(0));
        assertEquals(2, linesWith(export("ExportVendors", chosen(ids("vendor", "Vend _ " + u))), " " + u).size());
    }

    @Test
    void aTrackingNewToAPartDoesNotTakeTheNextValueOfAnEarlierRowsPart() throws Exception {
        String u = unique();
        PartTracking tracking = StockTestSupport.newTracking(PartTrackingTypeConst.TEXT);
        String header = PART_HEADER + ",Tracks-" + tracking.getName();
        importOk("ImportPart", csv(header, "TO-" + u + ",Old part,,ea,,Inventory,true,Purchase,true"));
        StoredRows.execute("UPDATE parttotracking t JOIN part p ON p.id = t.partId SET t.nextValue = ? WHERE p.num = ?", "LOT-7", "TO-" + u);
        importOk("ImportPart", csv(header, "TO-" + u + ",Old part,,ea,,Inventory,true,Purchase,true",
                "TN-" + u + ",New part,,ea,,Inventory,true,Purchase,true"));

        assertEquals(List.of("TN-" + u + " null", "TO-" + u + " LOT-7"), column("SELECT CONCAT(p.num, ' ', IFNULL(t.nextValue, 'null')) "
                + "FROM parttotracking t JOIN part p ON p.id = t.partId WHERE p.num LIKE ? ORDER BY p.num", "T_-" + u));
    }

    @Test
    void locationsAndInventoryQuantitiesAreImportedAndExported() throws Exception {
        String u = unique();
        importOk("ImportPart", csv(PART_HEADER, "Q-" + u + ",Stocked part,,ea,,Inventory,true,Purchase"));
        importOk("ImportLocations", csv("Location,Description,Type,LocationGroup,Active,Available,Pickable,Receivable",
                "Bin1" + u + ",Bin one,Stock,Main,true,true,true,true",
                "Bin2" + u + ",Bin two,Stock,Main,true,true,true,true"));
        importOk("ImportAddInventory", csv("PartNumber,PartDescription,Location,Qty,UOM,Cost",
                "Q-" + u + ",Stocked part,Main-Bin1" + u + ",10,ea,2.50",
                "Q-" + u + ",Stocked part,Main-Bin2" + u + ",4,ea,3"));

        List<Object[]> stock = query("SELECT l.name, t.qty FROM tag t JOIN location l ON l.id = t.locationId JOIN part p ON p.id = t.partId "
                + "WHERE p.num = ? ORDER BY l.name", "Q-" + u);
        assertEquals(2, stock.size());
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) stock.get(0)[1]));
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) stock.get(1)[1]));
        List<String> quantities = linesWith(export("ExportInventoryQuantities"), "Q-" + u);
        assertEquals(2, quantities.size());
        assertTrue(quantities.get(0).contains("\"Main-Bin1" + u + "\",\"10\""), quantities.get(0));
    }

    @Test
    void salesAndPurchaseOrdersAreImportedWithTheirItems() throws Exception {
        String u = unique();
        importOk("ImportCountryAndState", csv("CountryName,CountryCode,StateName,StateCode", "United States,US,Utah,UT"));
        importOk("ImportPart", csv(PART_HEADER,
                "C-" + u + ",Sold part,,ea,,Inventory,true,Purchase",
                "D-" + u + ",Bought part,,ea,,Inventory,true,Purchase"));
        importOk("ImportProduct", csv("PartNumber,ProductNumber,ProductDescription,UOM,Price",
                "C-" + u + ",C-" + u + ",Sold product,ea,12.50",
                "D-" + u + ",D-" + u + ",Other product,ea,20"));
        importOk("ImportCustomers", csv("Name,AddressName,AddressType,IsDefault,Address,City,State,Zip,Country",
                "Buyer " + u + ",Main,50,true,1 First St,Provo,UT,84600,US"));
        importOk("ImportVendors", csv("Name,AddressName,AddressType,IsDefault,Address,City,State,Zip,Country,DefaultTerms",
                "Seller " + u + ",Main,50,true,10 Vendor Rd,Provo,UT,84600,US,COD"));

        importOk("ImportSalesOrder", csv(
                "Flag,SONum,Status,CustomerName,CustomerContact,BillToName,BillToAddress,BillToCity,BillToState,BillToZip,BillToCountry,"
                        + "ShipToName,ShipToAddress,ShipToCity,ShipToState,ShipToZip,ShipToCountry,ShipToResidential,CarrierName,TaxRateName,"
                        + "PriorityId,PONum,VendorPONum,Date,Salesman,ShippingTerms,PaymentTerms,FOB,Note,QuickBooksClassName,LocationGroupName",
                "Flag,SOItemTypeID,ProductNumber,ProductDescription,ProductQuantity,UOM,ProductPrice,Taxable",
                "SO,O-" + u + ",10,Buyer " + u + ",Ann,Buyer " + u + ",1 First St,Provo,UT,84600,US,Buyer " + u
                        + ",1 First St,Provo,UT,84600,US,false,Will Call,None,30,,,,admin,,COD,,so note,,Main",
                "Item,10,C-" + u + ",Sold product,2,ea,12.50,false",
                "Item,10,D-" + u + ",Other product,1,ea,20,false"));
        importOk("ImportPurchaseOrder", csv(
                "Flag,PONum,Status,VendorName,VendorContact,RemitToName,RemitToAddress,RemitToCity,RemitToState,RemitToZip,RemitToCountry,"
                        + "ShipToName,DeliverToName,ShipToAddress,ShipToCity,ShipToState,ShipToZip,ShipToCountry,CarrierName,CarrierService,"
                        + "VendorSONum,CustomerSONum,CreatedDate,CompletedDate,ConfirmedDate,FulfillmentDate,IssuedDate,Buyer,ShippingTerms,PaymentTerms,FOB,Note,QuickBooksClassName,LocationGroupName",
                "Flag,POItemTypeID,PartNumber,VendorPartNumber,PartQuantity,FulfilledQuantity,PickedQuantity,UOM,PartPrice",
                "PO,B-" + u + ",20,Seller " + u + ",Val,Seller " + u + ",10 Vendor Rd,Provo,UT,84600,US,My Company,Receiving,1 Main,Provo,UT,84600,US,"
                        + "Will Call,,,,,,,,,admin,,COD,,po note,,Main",
                "Item,10,C-" + u + ",VC-" + u + ",5,0,0,ea,2.00",
                "Item,10,D-" + u + ",VD-" + u + ",3,0,0,ea,3.00"));

        assertEquals(2L, value("SELECT COUNT(*) FROM soitem i JOIN so s ON s.id = i.soId WHERE s.num = ?", "O-" + u));
        assertEquals(2L, value("SELECT COUNT(*) FROM poitem i JOIN po p ON p.id = i.poId WHERE p.num = ?", "B-" + u));
        assertEquals(20, value("SELECT statusId FROM po WHERE num = ?", "B-" + u));
        int[] soId = ids("so", "O-" + u);
        List<String> sales = linesWith(export("ExportSalesOrder", request -> request.add("soID", soId)), "-" + u);
        assertEquals(3, sales.size(), sales.toString());
        assertTrue(sales.get(0).startsWith("\"SO\",\"O-" + u + "\",\"10\",\"Buyer " + u + "\""), sales.get(0));
        int[] poId = {((Number) value("SELECT id FROM po WHERE num = ?", "B-" + u)).intValue()};
        List<String> purchases = linesWith(export("ExportPurchaseOrder", request -> request.add("po ID", poId)), "-" + u);
        assertEquals(3, purchases.size(), purchases.toString());
        assertTrue(purchases.get(2).startsWith("\"Item\",\"10\",\"D-" + u + "\",\"VD-" + u + "\",\"3\""), purchases.get(2));
    }

    @Test
    void ordersAndItemsWhoseClassPathIsStoredAlreadyTakeItsLastClass() throws Exception {
        String u = unique();
        importOk("ImportCountryAndState", csv("CountryName,CountryCode,StateName,StateCode", "United States,US,Utah,UT"));
        importOk("ImportPart", csv(PART_HEADER, "CP-" + u + ",Classed part,,ea,,Inventory,true,Purchase"));
        importOk("ImportProduct", csv("PartNumber,ProductNumber,ProductDescription,UOM,Price", "CP-" + u + ",CP-" + u + ",Classed product,ea,5"));
        importOk("ImportCustomers", csv("Name,AddressName,AddressType,IsDefault,Address,City,State,Zip,Country",
                "Classy " + u + ",Main,50,true,1 First St,Provo,UT,84600,US"));
        setProperty(SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getName(), "true");
        try {
            // The first order makes the classes of the path, the second finds them stored.
            for (String num : List.of("CA-" + u, "CB-" + u)) {
                importOk("ImportSalesOrder", csv("Flag,SONum,Status,CustomerName,BillToName,BillToAddress,BillToCity,BillToState,BillToZip,"
                                + "BillToCountry,ShipToName,ShipToAddress,ShipToCity,ShipToState,ShipToZip,ShipToCountry,CarrierName,TaxRateName,"
                                + "Salesman,PaymentTerms,QuickBooksClassName,LocationGroupName",
                        "Flag,SOItemTypeID,ProductNumber,ProductDescription,ProductQuantity,UOM,ProductPrice,Taxable,ItemQuickBooksClassName",
                        "SO," + num + ",10,Classy " + u + ",Classy " + u + ",1 First St,Provo,UT,84600,US,Classy " + u
                                + ",1 First St,Provo,UT,84600,US,Will Call,None,admin,COD,Region" + u + ":West,Main",
                        "Item,10,CP-" + u + ",Classed product,1,ea,5,false,Region" + u + ":West"));
            }
        } finally {
            setProperty(SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getName(), "false");
        }

        String path = "Region" + u + ":West";
        assertEquals(List.of(path + " " + path, path + " " + path), column("SELECT CONCAT(p.name, ':', c.name, ' ', ip.name, ':', ic.name) FROM so s "
                + "JOIN qbclass c ON c.id = s.qbClassId JOIN qbclass p ON p.id = c.parentId JOIN soitem i ON i.soId = s.id "
                + "JOIN qbclass ic ON ic.id = i.qbClassId JOIN qbclass ip ON ip.id = ic.parentId WHERE s.num LIKE ? ORDER BY s.num", "C_-" + u));
    }

    @Test
    void billsOfMaterialsPricesAndUsersAreImported() throws Exception {
        String u = unique();
        importOk("ImportPart", csv(PART_HEADER,
                "K-" + u + ",Kit part,,ea,,Inventory,true,Purchase",
                "R-" + u + ",Raw part,,ea,,Inventory,true,Purchase"));
        importOk("ImportProduct", csv("PartNumber,ProductNumber,ProductDescription,UOM,Price,Active",
                "K-" + u + ",K-" + u + ",Kit product,ea,30,true",
                "R-" + u + ",R-" + u + ",Raw product,ea,5,true"));
        importOk("ImportBillOfMaterials", csv(
                "Flag,Number,Description,Revision,AutoCreateType,QuickBooksClassName,Note,URL",
                "Flag,Description,Type,Part,Quantity,UOM,IsVariableQuantity",
                "BOM,M-" + u + ",Kit bom,1,Never,,bom note,",
                "Item,Finished,Finished Good,K-" + u + ",1,ea,false",
                "Item,Raw,Raw Good,R-" + u + ",2,ea,false"));
        importOk("ImportProductPricing", csv("Product,Price", "K-" + u + ",31.25", "R-" + u + ",6"));
        importOk("ImportUsers", csv("UserName,FirstName,LastName,Initials,Active,UserGroups,DefaultLocGroup,LocGroups,Email,Phone",
                "ua" + u + ",Una,One,UO,true,,Main,Main,ua@example.com,555",
                "ub" + u + ",Duo,Two,DT,false,,Main,Main,ub@example.com,556"));

        assertEquals(2L, value("SELECT COUNT(*) FROM bomitem i JOIN bom b ON b.id = i.bomId WHERE b.num = ?", "M-" + u));
        assertEquals(List.of("31.25", "6.00"), column("SELECT CAST(price AS DECIMAL(10,2)) FROM product WHERE num LIKE ? ORDER BY num", "_-" + u));
        assertEquals(List.of("true", "false"), column("SELECT IF(activeFlag, 'true', 'false') FROM sysuser WHERE userName LIKE ? ORDER BY userName", "u_" + u));
        assertEquals(1L, value("SELECT COUNT(*) FROM usertolg t JOIN sysuser s ON s.id = t.userId WHERE s.userName = ? AND t.defaultFlag", "ua" + u));
        assertEquals(3, linesWith(export("ExportBillOfMaterials"), "-" + u).size());
        assertEquals(List.of("\"K-" + u + "\",\"31.25\"", "\"R-" + u + "\",\"6.00\""), linesWith(export("ExportProductPricing"), "-" + u));
        assertEquals(2, linesWith(export("ExportUsers"), u + "\"").size());
    }

    @Test
    void anImportedNewUserDoesNotGetAFixedPassword() throws Exception {
        String u = unique();
        importOk("ImportUsers", csv("UserName,FirstName,LastName,Initials,Active,UserGroups,DefaultLocGroup,LocGroups,Email,Phone",
                "up" + u + ",Pia,Pass,PP,true,,Main,Main,up@example.com,557"));

        assertNotEquals(Password.hash("password"), value("SELECT userPwd FROM sysuser WHERE userName = ?", "up" + u));
    }

    @Test
    void aKitsPictureFromALocalFileIsRefused() throws Exception {
        String u = unique();
        importOk("ImportPart", csv(PART_HEADER, "KP-" + u + ",Kit item part,,ea,,Inventory,true,Purchase"));
        importOk("ImportProduct", csv("PartNumber,ProductNumber,ProductDescription,UOM,Price", "KP-" + u + ",KP-" + u + ",Item,ea,5"));
        File picture = File.createTempFile("kit", ".png");
        try {
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
            String error = importRefused("ImportKitItems", csv("Flag,ProductNumber,Description,PictureURL", "Flag,ProductNumber,Quantity,UOM,SOItemTypeID",
                    "Product,KT-" + u + ",Kit," + picture.toURI(), "KitItem,KP-" + u + ",1,ea,10"));
            assertTrue(error.contains("File was unable to be converted to a URL"), error);
        } finally {
            picture.delete();
        }
    }

    @Test
    void aPartsPictureFromALocalFileIsRefused() throws Exception {
        String u = unique();
        File picture = File.createTempFile("part", ".png");
        try {
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
            String error = importRefused("ImportPart", csv(PART_HEADER + ",PictureUrl", "PP-" + u + ",Pictured part,,ea,,Inventory,true,Purchase," + picture.toURI()));
            assertTrue(error.contains("File was unable to be converted to a URL"), error);
        } finally {
            picture.delete();
        }
    }

    @Test
    void aNewKitIsImportedWithItsPictureUnderItsOwnId() throws Exception {
        String u = unique();
        importOk("ImportPart", csv(PART_HEADER, "NP-" + u + ",Kit item part,,ea,,Inventory,true,Purchase"));
        importOk("ImportProduct", csv("PartNumber,ProductNumber,ProductDescription,UOM,Price", "NP-" + u + ",NP-" + u + ",Item,ea,5"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kit.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        server.start();
        try {
            importOk("ImportKitItems", csv("Flag,ProductNumber,Description,PictureURL", "Flag,ProductNumber,Quantity,UOM,SOItemTypeID",
                    "Product,NK-" + u + ",Kit,http://127.0.0.1:" + server.getAddress().getPort() + "/kit.png", "KitItem,NP-" + u + ",1,ea,10"));
        } finally {
            server.stop(0);
        }
        assertEquals(1L, value("SELECT COUNT(*) FROM image i JOIN product p ON p.id = i.recordId WHERE i.tableName = ? AND p.num = ? AND p.kitFlag",
                "product", "NK-" + u));
    }

    @Test
    void aBomsInstructionsMetAgainLaterInTheFileAreAddedToItsFirstOnes() throws Exception {
        String u = unique();
        importOk("ImportPart", csv(PART_HEADER, "IK-" + u + ",Kit part,,ea,,Inventory,true,Purchase",
                "IR-" + u + ",Raw part,,ea,,Inventory,true,Purchase"));
        importOk("ImportBillOfMaterials", csv("Flag,Number,Description,Revision,AutoCreateType", "Flag,Description,Type,Part,Quantity,UOM",
                "BOM,IA-" + u + ",First bom,1,Never", "Item,Kit,Finished Good,IK-" + u + ",1,ea", "Item,Raw,Raw Good,IR-" + u + ",1,ea",
                "BOM,IB-" + u + ",Second bom,1,Never", "Item,Kit,Finished Good,IK-" + u + ",1,ea", "Item,Raw,Raw Good,IR-" + u + ",1,ea"));
        importOk("ImportBillOfMaterialsInstructions", csv("BOM Number,Step Name,Step Description,Step Details,Url",
                "IA-" + u + ",Cut,,,", "IB-" + u + ",Fold,,,", "IA-" + u + ",Glue,,,"));

        assertEquals(List.of("IA-" + u + " Cut 1", "IA-" + u + " Glue 2", "IB-" + u + " Fold 1"), column("SELECT CONCAT(b.num, ' ', i.name, ' ', i.sortOrder) "
                + "FROM bominstructionitem i JOIN bom b ON b.id = i.bomId WHERE b.num LIKE ? ORDER BY b.num, i.sortOrder", "I_-" + u));
    }

    @Test
    void exportedRowsImportAgainAsTheyAre() throws Exception {
        String u = unique();
        importOk("ImportCountryAndState", csv("CountryName,CountryCode,StateName,StateCode", "United States,US,Utah,UT"));
        importOk("ImportPart", csv(PART_HEADER, "X-" + u + ",Top part,,ea,,Inventory,true,Purchase", "Y-" + u + ",Sub part,,ea,,Inventory,true,Purchase"));
        importOk("ImportProduct", csv("PartNumber,ProductNumber,ProductDescription,UOM,Price,Active", "X-" + u + ",X-" + u + ",Top,ea,9,true"));
        importOk("ImportCustomers", csv("Name,AddressName,AddressType,IsDefault,Address,City,State,Zip,Country",
                "Round " + u + ",Main,50,true,1 Loop St,Provo,UT,84600,US"));
        importOk("ImportVendors", csv("Name,AddressName,AddressType,IsDefault,Address,City,State,Zip,Country,DefaultTerms",
                "Round V " + u + ",Main,50,true,2 Loop St,Provo,UT,84600,US,COD"));
        importOk("ImportBillOfMaterials", csv("Flag,Number,Description,Revision,AutoCreateType", "Flag,Description,Type,Part,Quantity,UOM",
                "BOM,RB-" + u + ",Round bom,1,Never", "Item,Top,Finished Good,X-" + u + ",1,ea", "Item,Sub,Raw Good,Y-" + u + ",2,ea"));
        // The pricing rule import takes rows without the client saying whether rules are updated.
        importOk("ImportPricingRules", csv("name,description,isActive,productInclType,product,paApplies,paType,paPercent,paBaseAmountType,"
                + "paAmount,rndApplies,roundType,rndToAmount,rndIsMinus,rndPMAmount,customerInclType,customer,isAutoApply",
                "Rule " + u + ",ten off,true,All,,true,Percentage,10,Product Price,0,false,Up,0,false,0,All,,true"));

        // Each file the client writes (the header rows and these records' rows) is taken back as
        // it is, e.g. a bill without a default location.
        for (String type : List.of("Customers", "Vendors", "BillOfMaterials")) {
            List<StringRowData> rows = export("Export" + type, type.equals("Customers") ? chosen(ids("customer", "Round " + u))
                    : type.equals("Vendors") ? chosen(ids("vendor", "Round V " + u)) : request -> { });
            List<String> file = new ArrayList<>();
            rows.subList(0, type.equals("BillOfMaterials") ? 2 : 1).forEach(row -> file.add(row.toString()));
            file.addAll(linesWith(rows, u));
            importOk("Import" + type, csv(file.toArray(new String[0])));
        }
        // Blank cells, as the export writes values that are not set, leave the stored values alone.
        importOk("ImportPartProductAndVendorPricing", csv("PartNumber,PartDescription,UOM,PartTypeID,Active,AssetAccount,COGSAccount,"
                + "AdjustmentAccount,ScrapAccount,VarianceAccount,ABCCode,WeightUOM,SizeUOM,ProductNumber,ProductDescription,Price",
                "X-" + u + ",Top part,ea,10,true,,,,,,,,,X-" + u + ",Top,9.50"));
        assertEquals(List.of("N lbs 9.50"), column("SELECT CONCAT(p.abcCode, ' ', w.code, ' ', CAST(r.price AS DECIMAL(10,2))) FROM part p "
                + "JOIN uom w ON w.id = p.weightUomId JOIN product r ON r.partId = p.id WHERE p.num = ?", "X-" + u));
        assertEquals(List.of("true"), column("SELECT IF(a.defaultFlag, 'true', 'false') FROM customer c JOIN address a ON a.accountId = c.accountId "
                + "WHERE c.name = ?", "Round " + u));
        assertEquals(2L, value("SELECT COUNT(*) FROM bomitem i JOIN bom b ON b.id = i.bomId WHERE b.num = ?", "RB-" + u));
        List<String> renaming = linesWith(export("ExportPartAndProductRenaming"), "-" + u);
        // Parts in number order, each with its products, the new numbers left for the user to fill.
        assertEquals(List.of("\"X-" + u + "\",\"\",\"true\",\"X-" + u + "\",\"\",\"true\"", "\"Y-" + u + "\",\"\",\"true\",\"\",\"\",\"\""), renaming);
    }

    @Test
    void aVendorPartImportedAgainStaysThePartsDefault() throws Exception {
        String u = unique();
        importOk("ImportCountryAndState", csv("CountryName,CountryCode,StateName,StateCode", "United States,US,Utah,UT"));
        importOk("ImportPart", csv(PART_HEADER, "VP-" + u + ",Bought part,,ea,,Inventory,true,Purchase"));
        importOk("ImportVendors", csv("Name,AddressName,AddressType,IsDefault,Address,City,State,Zip,Country,DefaultTerms",
                "Supplier " + u + ",Main,50,true,3 Supply St,Provo,UT,84600,US,COD"));
        String header = "Vendor,FishbowlPartNumber,VendorPartNumber,Cost,UOM,LeadTime,DefaultVendor,MinQty";
        importOk("ImportVendorParts", csv(header, "Supplier " + u + ",VP-" + u + ",S-" + u + ",4.25,ea,,,"));
        // The same row again, e.g. with a new cost; its DefaultVendor cell is left empty.
        importOk("ImportVendorParts", csv(header, "Supplier " + u + ",VP-" + u + ",S-" + u + ",4.50,ea,,,"));
        assertEquals(List.of("true 4.50"), column("SELECT CONCAT(IF(v.defaultFlag, 'true', 'false'), ' ', CAST(v.lastCost AS DECIMAL(10,2))) "
                + "FROM vendorparts v JOIN part p ON p.id = v.partId WHERE p.num = ?", "VP-" + u));
    }

    @Test
    void partsComeWithTheirQuantityInTheDefaultStockLocation() throws Exception {
        String u = unique();
        importOk("ImportPartAndQuantity", csv("Number,Description,UOM,Price,Vendor,Quantity,Cost",
                "PQ1-" + u + ",First,ea,5,,3,2", "PQ2-" + u + ",Second,ea,6,,4,2.5"));
        assertEquals(List.of("PQ1-" + u + " Stock 3", "PQ2-" + u + " Stock 4"), column("SELECT CONCAT(p.num, ' ', l.name, ' ', CAST(t.qty AS DECIMAL(10,0))) "
                + "FROM tag t JOIN part p ON p.id = t.partId JOIN location l ON l.id = t.locationId WHERE p.num LIKE ? ORDER BY p.num", "PQ_-" + u));
        assertEquals(List.of("10", "10"), column("SELECT typeId FROM part WHERE num LIKE ?", "PQ_-" + u));
    }

    @Test
    void aRejectedRowIsReportedWithItsLineAndTheFileIsNotKept() throws Exception {
        String u = unique();
        String error = importRefused("ImportPart", csv(PART_HEADER,
                "E-" + u + ",Good part,,ea,,Inventory,true,Purchase",
                "F-" + u + ",Bad part,,nosuchuom,,Inventory,true,Purchase"));
        assertTrue(error.contains("A valid unit of measure is required.\nLine Number: 3"), error);
        assertEquals(0L, value("SELECT COUNT(*) FROM part WHERE num LIKE ?", "_-" + u));

        error = importRefused("ImportPart", csv(PART_HEADER, "G-" + u + ",,,ea,,Inventory,true,Purchase"));
        assertTrue(error.contains("Description cannot be blank.\nLine Number: 2"), error);
        error = importRefused("ImportCustomers", csv("Name,AddressName,Address", ",Main,1 Nowhere"));
        assertTrue(error.contains("Customer name cannot be left blank."), error);
    }

    @Test
    void withCommitEachLineTheRowsBeforeARejectedOneAreKept() throws Exception {
        String u = unique();
        setProperty(SystemPropertyConst.COMPANY_IMPORTS_COMMIT_LINE.getName(), "true");
        try {
            String error = importRefused("ImportPart", csv(PART_HEADER,
                    "H-" + u + ",Good part,,ea,,Inventory,true,Purchase",
                    "I-" + u + ",Bad part,,nosuchuom,,Inventory,true,Purchase",
                    "J-" + u + ",Not reached,,ea,,Inventory,true,Purchase"));
            assertTrue(error.contains("Line Number: 3"), error);
        } finally {
            setProperty(SystemPropertyConst.COMPANY_IMPORTS_COMMIT_LINE.getName(), "false");
        }
        assertEquals(List.of("H-" + u), column("SELECT num FROM part WHERE num LIKE ?", "_-" + u));
    }

    @Test
    void anUnknownTypeIsRefused() throws Exception {
        String error = importRefused("ImportNoSuchThing", csv("A,B", "1,2"));
        assertTrue(error.contains("Tried to execute an update with a bad update type."), error);
    }

    private static void setProperty(String key, String value) throws Exception {
        EVEvent reply = call(MethodConst.SET_PROPERTY, request -> {
            request.add(SysPropertiesModule.KEY_KEY, key);
            request.add(SysPropertiesModule.KEY_VALUE, value);
        });
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
    }

    /** The ids of the table's records whose name or number is like the pattern. */
    private static int[] ids(String table, String like) throws Exception {
        String column = table.equals("so") ? "num" : "name";
        return query("SELECT id FROM " + table + " WHERE " + column + " LIKE ? ORDER BY id", like).stream()
                .mapToInt(row -> ((Number) row[0]).intValue()).toArray();
    }

    private static List<String> column(String sql, Object... parameters) throws Exception {
        return query(sql, parameters).stream().map(row -> String.valueOf(row[0])).toList();
    }
}
