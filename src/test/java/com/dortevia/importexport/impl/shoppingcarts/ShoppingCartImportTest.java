/*
 * Tests four shopping cart order imports, each reading its own file format and producing sales
 * orders. products() runs once: it starts the client, picks one suffix shared by every test, and
 * imports two products priced 12.50 and 20. It also imports a customer under each cart's default
 * name and saves a cash payment method named after the suffix. Each test uses its own order
 * numbers (G1, Y1, M1, O1 and so on), so the tests can share that state in any order. Results are
 * read back with SQL; items() reduces an order's lines to "product quantity" strings in line
 * order.
 */
package com.dortevia.importexport.impl.shoppingcarts;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.sdk.constants.PaymentTypeConst;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.dortevia.importexport.IETestClient.call;
import static com.dortevia.importexport.IETestClient.csv;
import static com.dortevia.importexport.IETestClient.importOk;
import static com.dortevia.importexport.IETestClient.importRefused;
import static com.dortevia.importexport.IETestClient.query;
import static com.dortevia.importexport.IETestClient.rows;
import static com.dortevia.importexport.IETestClient.unique;
import static com.dortevia.importexport.IETestClient.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Orders of shopping carts (job 9.5): the generic, Yahoo, Miva and osCommerce files become issued
 * sales orders of the cart's customer, with a line per item, the order's tax and shipping as lines,
 * and the payment when the file has one.
 */
class ShoppingCartImportTest {

    /**
     * genericRow must produce its values in exactly this column order, because the generic import
     * reads columns by header name from this row.
     */
    private static final String GENERIC_HEADER = "OrderNumber,OrderDate,OrderTax,OrderShipping,OrderHandling,OrderDiscount,OrderNote,"
            + "OrderShipMethod,OrderCustomerPO,OrderQBClass,OrderLG,ShipFirstName,ShipLastName,ShipAddress1,ShipAddress2,ShipCity,"
            + "ShipState,ShipZip,ShipCountry,ShipEmail,ShipPhone,ShipFax,BillFirstName,BillLastName,BillAddress1,BillAddress2,BillCity,"
            + "BillState,BillZip,BillCountry,BillEmail,BillPhone,BillFax,ItemType,ItemNumber,ItemPrice,ItemQuantity,ItemUOM,ItemTaxable,"
            + "ItemQBClass,ItemNote,KitItem,ShowItem,PaymentProcess,PaymentTotal,PaymentMethod,PaymentTransactionID,PaymentMisc,"
            + "PaymentExpirationDate";

    /**
     * Set once in products() and used by every test, so all orders, products and the payment
     * method share the same suffix.
     */
    private static String u;

    @BeforeAll
    static void products() throws Exception {
        com.dortevia.importexport.IETestClient.start();
        u = unique();
        importOk("ImportCountryAndState", csv("CountryName,CountryCode,StateName,StateCode", "United States,US,Utah,UT"));
        importOk("ImportPart", csv("PartNumber,PartDescription,UOM,PartType,POItemType",
                "W1-" + u + ",Web part one,ea,Inventory,Purchase", "W2-" + u + ",Web part two,ea,Inventory,Purchase"));
        importOk("ImportProduct", csv("PartNumber,ProductNumber,ProductDescription,UOM,Price,Active",
                "W1-" + u + ",W1-" + u + ",Web one,ea,12.50,true", "W2-" + u + ",W2-" + u + ",Web two,ea,20,true"));
        // Each cart's orders go to one customer named after the cart, unless customers are imported.
        importOk("ImportCustomers", csv("Name,AddressName,AddressType,IsDefault,Address,City,State,Zip,Country",
                "Online Customer,Main,50,true,1 Web Way,Provo,UT,84600,US",
                "Yahoo Shopping Cart,Main,50,true,1 Web Way,Provo,UT,84600,US",
                "MIVA Shopping Cart,Main,50,true,1 Web Way,Provo,UT,84600,US",
                "OSCommerce Shopping Cart,Main,50,true,1 Web Way,Provo,UT,84600,US"));
        // The payment method is saved through a server call, not an import. The payment columns of
        // the files refer to it by its name "Web " + u.
        PaymentMethodFpo method = new PaymentMethodFpo();
        method.setName("Web " + u);
        method.setTypeId(PaymentTypeConst.CASH.getId());
        EVEvent saved = call(MethodConst.SAVE_PAYMENT_VIEWER_METHOD, request -> request.addObject(KeyConst.PAYMENT_METHOD, method));
        // The save returns its reply as an event, and a message exception there means the server
        // refused the method.
        assertFalse(saved.isMessageException(), saved.getErrorMessage());
    }

    @Test
    void genericCartOrdersAreGroupedByOrderNumber() throws Exception {
        // Rows with the same order number become one order. So G1 gets both products, and G2 gets
        // one product together with a payment of 12.50 through the saved method.
        importOk("ImportGenericShoppingCart", csv(GENERIC_HEADER,
                genericRow("G1" + u, "1.50", "Sam", "W1-" + u, "12.50", "2", "false,,,"),
                genericRow("G1" + u, "1.50", "Sam", "W2-" + u, "20", "1", "false,,,"),
                genericRow("G2" + u, "0", "Ann", "W1-" + u, "12.50", "1", "true,12.50,Web " + u + ",T-" + u)));

        // G1's tax of 1.50 becomes one line described as Sales Tax with quantity 1. A zero
        // shipping or handling amount adds no line.
        assertEquals(List.of("W1-" + u + " 2", "W2-" + u + " 1", "Sales Tax 1"), items("G1" + u));
        assertEquals("Online Customer", value("SELECT c.name FROM so s JOIN customer c ON c.id = s.customerId WHERE s.num = ?", "G1" + u));
        // The bill-to name joins the first name column with the last name column, which genericRow
        // always fills with "Buyer".
        assertEquals("Sam Buyer", value("SELECT billToName FROM so WHERE num = ?", "G1" + u));
        assertEquals(List.of("W1-" + u + " 1"), items("G2" + u));
        // compareTo ignores scale, so 12.50 matches a stored 12.5000. The order's payment total
        // becomes the amount of its transaction.
        assertEquals(0, new BigDecimal("12.50").compareTo((BigDecimal) value(
                "SELECT t.amount FROM postransaction t JOIN so s ON s.id = t.soId WHERE s.num = ?", "G2" + u)));
    }

    @Test
    void yahooOrdersAreReadFromTheXmlFile() throws Exception {
        // formatted puts the suffix in place of every %1$s, so the order id and both item codes
        // carry it.
        importOk("ImportYahooShoppingCart", """
                <?xml version="1.0" encoding="UTF-8"?>
                <OrderList>
                  <Order id="store-Y1%1$s">
                    <Time>Tue Dec 1 14:07:09 2026 -0700</Time>
                    <Shipping>Will Call</Shipping>
                    <AddressInfo type="ship"><Name><Full>Yan Ship</Full></Name><Address1>7 Pine St</Address1><Address2></Address2>
                      <City>Provo</City><State>UT</State><Country>US United States</Country><Zip>84600</Zip><Phone>555-0201</Phone>
                      <Email>yan@example.com</Email></AddressInfo>
                    <AddressInfo type="bill"><Name><Full></Full></Name><Address1></Address1><Address2></Address2><City></City>
                      <State></State><Country></Country><Zip></Zip><Phone></Phone><Email></Email></AddressInfo>
                    <Item num="0"><Code>W1-%1$s</Code><Description>First</Description><Unit-Price>12.50</Unit-Price>
                      <Quantity>3</Quantity><Taxable>YES</Taxable><Option name="Color">Red</Option></Item>
                    <Item num="1"><Code>W2-%1$s</Code><Description>Second</Description><Unit-Price>20</Unit-Price>
                      <Quantity>1</Quantity><Taxable>NO</Taxable></Item>
                    <Total><Line type="Tax">1.25</Line></Total>
                  </Order>
                </OrderList>
                """.formatted(u));

        // Only the part of the order id after its last dash is the order number.
        assertEquals(List.of("W1-" + u + " 3", "W2-" + u + " 1", "Sales Tax 1"), items("Y1" + u));
        // The file's bill-to block is empty, so the bill-to name is taken from the ship-to full
        // name with " Bill To" appended.
        assertEquals("Yan Ship Bill To", value("SELECT billToName FROM so WHERE num = ?", "Y1" + u));
        // The item's Option element becomes its note in the form "name: value". trim() allows for
        // whitespace around that text.
        assertEquals("Color: Red", ((String) value("SELECT i.note FROM soitem i JOIN so s ON s.id = i.soId "
                + "WHERE s.num = ? AND i.productNum = ?", "Y1" + u, "W1-" + u)).trim());
    }

    @Test
    void mivaOrdersAreReadFromTheTabDelimitedFile() throws Exception {
        String header = "ORDER_ID\tPROCESSED\tORDER_DATE\tORDER_TIME\tSHIP_FNAME\tSHIP_LNAME\tSHIP_EMAIL\tSHIP_COMP\tSHIP_PHONE\tSHIP_FAX\t"
                + "SHIP_ADDR\tSHIP_ADDR2\tSHIP_CITY\tSHIP_STATE\tSHIP_ZIP\tSHIP_CNTRY\tBILL_FNAME\tBILL_LNAME\tBILL_EMAIL\tBILL_COMP\t"
                + "BILL_PHONE\tBILL_FAX\tBILL_ADDR\tBILL_ADDR2\tBILL_CITY\tBILL_STATE\tBILL_ZIP\tBILL_CNTRY\tPROD_CODE\tPROD_NAME\t"
                + "PROD_UPSLD\tPROD_PRICE\tPROD_QUANT\tPROD_ATTR\tPROD_OPT\tOPT_PRICE\tORDER_TAX\tORDER_SHIP\tSHIP_METHOD\tORDER_TOTL";
        // These are the twelve fields from first name to country, plus a trailing tab. The same
        // string fills both the ship and the bill columns.
        String address = "Mia\tVa\tmia@example.com\t\t555-0301\t\t8 Ash St\t\tProvo\tUT\t84600\tUS\t";
        // Both rows repeat the order-level fields, including the tax of 0.75, yet the order gets
        // only one tax line.
        importOk("ImportMivaShoppingCart", rows('\t', header,
                "M1" + u + "\t0\t12/03/2026\t10:00\t" + address + address + "W1-" + u + "\tFirst\t\t12.50\t2\t\t\t\t0.75\t0\tWill Call\t28.75",
                "M1" + u + "\t0\t12/03/2026\t10:00\t" + address + address + "W2-" + u + "\tSecond\t\t20\t1\t\t\t\t0.75\t0\tWill Call\t28.75"));

        assertEquals(List.of("W1-" + u + " 2", "W2-" + u + " 1", "Sales Tax 1"), items("M1" + u));
        // The order belongs to the customer named after this cart, one of the customers imported
        // in products().
        assertEquals("MIVA Shopping Cart", value("SELECT c.name FROM so s JOIN customer c ON c.id = s.customerId WHERE s.num = ?", "M1" + u));
    }

    @Test
    void osCommerceOrdersComeWithTheirPayment() throws Exception {
        String header = "OrderID,CustomerName,Address,City,State,Zip,Country,Email,Phone,ShipName,ShipAddress,ShipCity,ShipState,ShipZip,"
                + "ShipCountry,PaymentMethod,AuthNumber,Total,Date,StateTax,CountryTax,Shipping,Handling,Discounts,AddInfo,ShippingMethod,"
                + "ProductID,ProductName,ProductPrice,Quantity,Options";
        // This holds every column up to ProductID. Each data row appends the product number, name,
        // price, quantity and an empty Options field.
        String order = "O1" + u + ",Oscar Buyer,9 Birch St,Provo,Utah,84600,United States,os@example.com,555-0401,Oscar Buyer,9 Birch St,"
                + "Provo,Utah,84600,United States,Web " + u + ",A1,45.50,12/04/2026,0.50,0,0,0,0,gift,Will Call,";
        importOk("ImportOSCommerceShoppingCart", csv(header, order + "W1-" + u + ",First,12.50,2,", order + "W2-" + u + ",Second,20,1,"));

        // StateTax 0.50 becomes a line described as State Tax. CountryTax, shipping and handling
        // are zero and add no lines.
        assertEquals(List.of("W1-" + u + " 2", "W2-" + u + " 1", "State Tax 1"), items("O1" + u));
        // The AddInfo column becomes the order's note.
        assertEquals("gift", value("SELECT note FROM so WHERE num = ?", "O1" + u));
        // PaymentMethod names the saved method, so the Total of 45.50 becomes the order's
        // transaction amount.
        assertEquals(0, new BigDecimal("45.50").compareTo((BigDecimal) value(
                "SELECT t.amount FROM postransaction t JOIN so s ON s.id = t.soId WHERE s.num = ?", "O1" + u)));
    }

    @Test
    void aGenericProductLineWithoutAPriceTakesTheProductPrice() throws Exception {
        // The ItemPrice field is empty here, which is the case this test covers.
        importOk("ImportGenericShoppingCart", csv(GENERIC_HEADER,
                genericRow("G4" + u, "0", "Pat", "W2-" + u, "", "2", "false,,,")));

        // 20 is the price given to W2 by the product import in products().
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) value("SELECT i.unitPrice FROM soitem i JOIN so s ON s.id = i.soId "
                + "WHERE s.num = ? AND i.productNum = ?", "G4" + u, "W2-" + u)));
    }

    @Test
    void anOsCommerceOrderWithoutPaymentGetsNoneOfThePreviousOrder() throws Exception {
        String header = "OrderID,CustomerName,Address,City,State,Zip,Country,Email,Phone,ShipName,ShipAddress,ShipCity,ShipState,ShipZip,"
                + "ShipCountry,PaymentMethod,AuthNumber,Total,Date,StateTax,CountryTax,Shipping,Handling,Discounts,AddInfo,ShippingMethod,"
                + "ProductID,ProductName,ProductPrice,Quantity,Options";
        String address = ",Oscar Buyer,9 Birch St,Provo,Utah,84600,United States,os@example.com,555-0401,Oscar Buyer,9 Birch St,"
                + "Provo,Utah,84600,United States,";
        // O2 pays through the saved method, while O3 leaves the method and authorisation empty.
        // The payment of the row before it in the same file must not carry over to O3.
        importOk("ImportOSCommerceShoppingCart", csv(header,
                "O2" + u + address + "Web " + u + ",A2,12.50,12/05/2026,0,0,0,0,0,,Will Call,W1-" + u + ",First,12.50,1,",
                "O3" + u + address + ",,20,12/05/2026,0,0,0,0,0,,Will Call,W2-" + u + ",Second,20,1,"));

        assertEquals(List.of("W2-" + u + " 1"), items("O3" + u));
        // Across both orders there must be exactly one transaction, O2's 12.50. The cast to two
        // decimals makes the printed amount stable.
        assertEquals(List.of("O2" + u + " 12.50"), query("SELECT s.num, CAST(t.amount AS DECIMAL(10,2)) FROM postransaction t JOIN so s ON s.id = t.soId "
                + "WHERE s.num IN (?, ?)", "O2" + u, "O3" + u).stream().map(row -> row[0] + " " + row[1]).toList());
    }

    @Test
    void anOrderWithAnUnknownStateIsRefused() throws Exception {
        // replace changes every ",UT," in the row, so both the ship and the bill state become ZZ.
        String error = importRefused("ImportGenericShoppingCart", csv(GENERIC_HEADER,
                genericRow("G3" + u, "0", "Zed", "W1-" + u, "12.50", "1", "false,,,").replace(",UT,", ",ZZ,")));
        assertTrue(error.contains("Could not find state ZZ"), error);
        // A refused import saves none of the order. COUNT comes back as a long, hence the 0L.
        assertEquals(0L, value("SELECT COUNT(*) FROM so WHERE num = ?", "G3" + u));
    }

    /** A line of the generic cart file: one item of an order shipped and billed to the buyer. */
    private static String genericRow(String order, String tax, String buyer, String product, String price, String quantity, String payment) {
        // These are the eleven fields from first name to fax: the last name is always Buyer, the
        // second address line and the fax are empty, and the email is the lower-cased buyer name.
        String address = buyer + ",Buyer,5 Elm St,,Provo,UT,84600,US," + buyer.toLowerCase() + "@example.com,555-0101,,";
        // payment fills the four fields from PaymentProcess to PaymentTransactionID, and the final
        // comma leaves PaymentMisc and PaymentExpirationDate empty.
        return order + ",12/01/2026," + tax + ",0,0,0,web order,,PO-" + order + ",,Main," + address + address
                + "10," + product + "," + price + "," + quantity + ",ea,true,,,false,true," + payment + ",";
    }

    /** The order's lines as "product quantity" (a line without product by its description), in line order. */
    private static List<String> items(String soNum) throws Exception {
        // Lines with a null or empty product number are named by their description, which is how a
        // tax line shows up as "Sales Tax". The quantity is cast to a whole number so it prints as
        // 2, not 2.000.
        return query("SELECT COALESCE(NULLIF(i.productNum, ''), i.description), CAST(i.qtyToFulfill AS DECIMAL(10,0)) FROM soitem i JOIN so s ON s.id = i.soId "
                + "WHERE s.num = ? ORDER BY i.soLineItem", soNum).stream().map(row -> row[0] + " " + row[1]).toList();
    }
}
