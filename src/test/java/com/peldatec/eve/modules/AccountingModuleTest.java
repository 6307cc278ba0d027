/*
 * Tests the accounting module by sending server requests through the AccountingData helpers and
 * checking the replies, the stored rows read back with SQL, and the requests recorded by the
 * QuickBooks desktop connection manager, QboConnection and XeroPartnerConnection. `call` gives
 * back a reply whose error message a test reads, while `ok` is used wherever a request must
 * succeed. Each test picks its system by storing ACCOUNTING_TYPE, and the desktop and online tests
 * first link one through linkDesktop or linkOnline. Most linked tests end with
 * ACCOUNTING_CLEAR_ACCOUNTS. The AfterEach method then stores "None" again and reloads
 * LogicAccounting, so every test starts unlinked.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.data.accounting.OrderItem;
import com.peldatec.common.data.po.PO;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBUtil;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounting.AccountFBData;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.impl.TaxRateImpl;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.bill.BillAdd;
import com.dortevia.qbfc.jibx.bill.BillAddRq;
import com.dortevia.qbfc.jibx.customer.CustomerAdd;
import com.dortevia.qbfc.jibx.customer.CustomerAddRq;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.receiving.ReceiveItem;
import com.dortevia.integration.qbo.QboConnection;
import com.dortevia.integration.xero.XeroPartnerConnection;
import com.dortevia.integration.xero.objects.AccountType;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.sdk.constants.AccountingImportTypes;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.sdk.constants.PostOrderStatusConst;
import com.dortevia.sdk.constants.ScheduleActionTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.util.PropertyConst;
import com.intuit.ipp.data.AccountSubTypeEnum;
import com.intuit.ipp.data.AccountTypeEnum;
import com.intuit.ipp.data.CompanyInfo;
import com.intuit.ipp.data.Invoice;
import com.intuit.ipp.data.Payment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.peldatec.eve.modules.AccountingData.addInventory;
import static com.peldatec.eve.modules.AccountingData.call;
import static com.peldatec.eve.modules.AccountingData.customer;
import static com.peldatec.eve.modules.AccountingData.number;
import static com.peldatec.eve.modules.AccountingData.ok;
import static com.peldatec.eve.modules.AccountingData.part;
import static com.peldatec.eve.modules.AccountingData.setProperty;
import static com.peldatec.eve.modules.AccountingData.unique;
import static com.peldatec.eve.modules.AccountingData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The accounting integration (jobs 7.1, 7.2, 7.23, 8.7, 10.1 - 10.5 and 10.7): its settings, the
 * posting status, and sign-in, export and import against QuickBooks desktop, QuickBooks Online and
 * Xero. The desktop company file is the connector stand-in's; the online systems refuse the sign-in
 * and keep what is exported in their stand-ins' stores.
 */
class AccountingModuleTest {

    /**
     * A company file path that no test creates, so the desktop driver cannot open it. Two tests
     * compare error messages that must contain this exact text, so changing it changes what those
     * assertions look for.
     */
    private static final String COMPANY_FILE = "C:\\Shop\\company.qbw";
    /**
     * The start of the error an export returns when QuickBooks Online has no default accounts
     * mapped. The postings test and the scheduled export test only check the prefix with
     * startsWith, because the rest of the message varies.
     */
    private static final String NO_DEFAULT_ACCOUNT = "Unable to find default account for:";

    /** Unlinks the accounting system again: the setting, and the state loaded from it. */
    @AfterEach
    void unlink() throws Exception {
        // Tests switch ACCOUNTING_TYPE freely, and withoutAnAccountingSystemNothingConnects
        // expects the stored type to be "None". Resetting it here keeps the order in which tests
        // run from mattering.
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "None");
        // Storing the property alone does not change what the running logic holds, so the module
        // pool's LogicAccounting instance reloads from the stored settings. Without this, static
        // state such as LogicAccounting.accountingSysType would keep the previous test's system.
        EngineFixture.get().getEngine().getModulePool().get(Module.ACCOUNTING.getName()).getInstance(LogicAccounting.class).loadData();
    }

    @Test
    void anInvoiceOutsideTheUsAddsEachLinesTaxOnce() throws Exception {
        // A 5% percentage tax rate saved through the server, so the order line can point at a real
        // rate id.
        TaxRate gst = new TaxRateImpl();
        gst.setName("GST " + unique("T"));
        gst.setTaxCode("GST");
        gst.setDescription(gst.getName());
        gst.setTypeID(TaxRateTypeConst.PERCENTAGE.getId());
        gst.setRate(0.05);
        gst.setActiveFlag(true);
        int gstId = ok(MethodConst.TAX_RATE_UPDATE_ITEM, r -> r.addObject(TaxRateModule.KEY_TAX_RATE, gst)).getObject(TaxRateModule.KEY_TAX_RATE, TaxRate.class).getID();
        // The old country is kept for the finally block, because system properties are shared by
        // the whole JVM and a leftover "CA" would change the tax rules for later tests.
        String country = System.getProperty(PropertyConst.DB_COUNTRY.getName());
        System.setProperty(PropertyConst.DB_COUNTRY.getName(), "CA");
        try {
            Order order = new Order();
            // Two bolts at 50 make a line total of 2 × 50 = 100. The line is marked taxable with
            // taxId set, and the order also has a 0.05 sales tax rate.
            OrderItem bolts = new OrderItem("Bolts", new Quantity(2), new Money(50), true, PartTypeConst.SERVICE.getId(), Money.ZERO, null, null);
            bolts.setTaxId(gstId);
            order.add(bolts);
            order.setSalesTaxRate(0.05);
            // Both the line's tax rate and the order's rate are 5%, so 100 × 0.05 = 5 must be
            // added only once, giving 105 rather than 110.
            assertEquals(new Money(105), order.getTotal(), "100 and 5 GST");
        } finally {
            // System.setProperty throws NullPointerException on a null value, so a country that
            // was unset before is cleared instead of being restored.
            if (country == null) {
                System.clearProperty(PropertyConst.DB_COUNTRY.getName());
            } else {
                System.setProperty(PropertyConst.DB_COUNTRY.getName(), country);
            }
        }
    }

    @Test
    void withoutAnAccountingSystemNothingConnects() throws Exception {
        // The empty lambda sends the request with no extra keys. The reply reports the stored type
        // and the use-current setting, which is false while nothing is linked.
        EVEvent info = ok(MethodConst.GET_ACCOUNTING_INFO, r -> { });
        assertEquals("None", info.getString(SystemPropertyConst.ACCOUNTING_TYPE.getName()));
        assertEquals(Boolean.FALSE, info.get(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName()));

        // ACCOUNTING_CONFIG_BEFORE refuses outright when the type is "None". Compare
        // quickBooksDesktopIsConfiguredAfterAnExport, where the refusal changes to "not
        // configured".
        assertEquals("No accounting system is defined.", call(MethodConst.ACCOUNTING_CONFIG_BEFORE, r -> { }).getErrorMessage());
        EVEvent test = call(MethodConst.ACCOUNTING_TEST_CONNECTION, r -> { });
        // Only the start of the message is fixed, so startsWith is used. The test passes the full
        // message as the assertion text so a failure shows it.
        assertTrue(test.getErrorMessage().startsWith("You are not currently integrated with QuickBooks."), test.getErrorMessage());
        assertEquals(Boolean.FALSE, test.get(AccountingModule.KEY_CONNECTION_STATUS));

        EVEvent export = call(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { });
        assertEquals("You need to integrate with an accounting package before you export.", export.getErrorMessage());
        // the connection is given back after the refusal: the next request is refused the same way
        assertEquals(export.getErrorMessage(), call(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { }).getErrorMessage());
    }

    @Test
    void quickBooksDesktopConnectsExportsAndImportsTheCompanyFile(@TempDir Path folder) throws Exception {
        // Every desktop test links first, because an export with no company file fails before it
        // posts anything.
        linkDesktop(folder);
        // LinkedHashMap keeps the two products in the order added, 3 at 10 and 2 at 4.25.
        Map<ProductFpo, Integer> lines = new LinkedHashMap<>();
        lines.put(AccountingData.product(unique("QB"), 10), 3);
        lines.put(AccountingData.product(unique("QN"), 4.25), 2);
        CustomerFpo customer = customer(unique("Desktop Customer"));
        // AccountingData.shipSo returns a ship id, and this query turns it into the sales order id
        // that the postso and post tables are keyed by.
        int soId = (int) number("SELECT soId FROM ship WHERE id = ?", AccountingData.shipSo(customer, lines, 7.5));
        EVEvent export = ok(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { });
        // A null KEY_FAIL means the export reported no failed records. It does not say which
        // records were sent.
        assertEquals(null, export.get(AccountingModule.KEY_FAIL));
        assertEquals(PostOrderStatusConst.INVOICE.getId(), number("SELECT statusId FROM postso WHERE soId = ?", soId));
        // Status 20 is the one ACCOUNTING_MARK_ALL_AS_POSTED sets, as
        // postingsAreCountedMarkedAsPostedAndResetForAnotherExport shows, so no posting for the
        // order may still be waiting.
        assertEquals(0, number("SELECT COUNT(*) FROM post WHERE orderId = ? AND statusId <> 20", soId));
        // Every QBXML message the connection manager recorded is flattened into the simple class
        // names of its requests. containsAll then checks the four kinds were sent, in any order
        // and alongside any others.
        List<String> sent = LogicAccounting.qbDriver.getConnectionManager().getSentMessages().stream()
                .flatMap(m -> m.getQBXMLMsgsRq().getRequestList().stream()).map(rq -> rq.getClass().getSimpleName()).toList();
        assertTrue(sent.containsAll(List.of("AccountAddRq", "CustomerAddRq", "InvoiceAddRq", "JournalEntryAddRq")), sent.toString());

        // a customer entered in the company file comes in with the import, the exported one stays one
        String enteredName = unique("Entered Customer");
        CustomerAdd entered = new CustomerAdd();
        entered.setName(enteredName);
        CustomerAddRq add = new CustomerAddRq();
        add.setCustomerAdd(entered);
        // The customer is sent straight through the connection manager, bypassing the module, so
        // only the import can bring it into the customer table.
        LogicAccounting.qbDriver.getConnectionManager().send(new QBXML(add, QBXMLMsgsRq.OnError.STOP_ON_ERROR));
        ok(MethodConst.IMPORT_ACCOUNTING_ITEMS, r -> r.addMap(KeyConst.IMPORT_TYPE, imports(AccountingImportTypes.Customers, 1)));
        // The entered customer now exists once in the local table, so the import created it.
        assertEquals(1, number("SELECT COUNT(*) FROM customer WHERE name = ?", enteredName));
        // The exported customer still counts once, so the import matched it to the existing row
        // instead of adding a duplicate.
        assertEquals(1, number("SELECT COUNT(*) FROM customer WHERE name = ?", customer.getName()));
        // The import progress reply reports done once the import request has returned.
        assertEquals(Boolean.TRUE, ok(MethodConst.GET_ACCOUNTING_CUR_IMPORT_NUMBERS, r -> { }).get(AccountingModule.KEY_DONE_FLAG));
        // Clearing removes the accounts, account ids and company file that this link stored;
        // accountListHoldsTheActiveAccountsAndClearingDropsTheLink checks each of these.
        ok(MethodConst.ACCOUNTING_CLEAR_ACCOUNTS, r -> { });
    }

    @Test
    void quickBooksDesktopExportsAReceivedOrderAsAnItemReceiptWithItsLines(@TempDir Path folder) throws Exception {
        linkDesktop(folder);
        Map<PartFpo, double[]> lines = new LinkedHashMap<>();
        lines.put(part(unique("QR")), new double[] {5, 2});
        lines.put(part(unique("QS")), new double[] {3, 4});
        PO po = AccountingData.issuedPo(AccountingData.vendor(unique("Desktop Vendor")), lines);
        // The receipt details the server builds for the issued order are fetched, changed and sent
        // back, as a receiving screen would.
        List<ReceiveItem> items = ok(MethodConst.GET_RECEIPT_DETAILS, r -> r.add(ReceivingModule.KEY_PO, po.getID()))
                .getList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, ReceiveItem.class);
        items.forEach(item -> {
            item.setItemType(10);
            item.setSuggestedLocationId(AccountingData.STOCK);
        });
        // A new ArrayList is passed because the toList result from getList may not be the list
        // type the request expects to carry.
        ok(MethodConst.RECEIVE_ITEMS, r -> r.addList(ReceivingModule.KEY_RECEIPT_ITEM_DETAILS, new ArrayList<>(items)));

        assertEquals(null, ok(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { }).get(AccountingModule.KEY_FAIL));
        // Receiving without a bill gives the purchase order's posting the ITEM_RECEIPT status
        // rather than a bill status.
        assertEquals(PostOrderStatusConst.ITEM_RECEIPT.getId(), number("SELECT statusId FROM postpo WHERE poId = ?", po.getID()));
        // each line of the receipt keeps the id QuickBooks gave it
        assertEquals(2, number("SELECT COUNT(DISTINCT i.extTxnLineId) FROM postpoitem i JOIN postpo p ON p.id = i.postPoId WHERE p.poId = ?", po.getID()));
        // A second export with nothing new waiting must also report no failure, so rerunning an
        // export after the receipt was posted is harmless.
        assertEquals(null, ok(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { }).get(AccountingModule.KEY_FAIL));
        ok(MethodConst.ACCOUNTING_CLEAR_ACCOUNTS, r -> { });
    }

    @Test
    void quickBooksDesktopLeavesAForeignBillToTheVendorCurrencyPayable(@TempDir Path folder) throws Exception {
        linkDesktop(folder);
        // Multi-currency must be on for the bill to carry an exchange rate; the finally block
        // turns it off again for later tests.
        setProperty(SystemPropertyConst.MULTI_CURRENCY.getName(), "true");
        try {
            // a bill as the export builds it for an order in another currency
            Order order = new Order();
            order.setVendorFPO(AccountingData.vendor(unique("Euro Vendor")));
            order.setDate(new Date());
            // A rate of 0.8 converts the home cost of 10 into the vendor-currency cost set below:
            // 10 × 0.8 = 8.
            order.setCurrencyRate(0.8);
            AsAccountFpo homePayable = new AsAccountFpo();
            homePayable.setAccountingId("AP-USD");
            order.setAccountsPayable(homePayable);
            OrderItem line = new OrderItem("Widgets", new Quantity(2), new Money(5), false, PartTypeConst.SERVICE.getId(), Money.ZERO, null, null);
            line.setPostPoItemFpo(new PostPoItemFpo());
            line.getPostPoItemFpo().setPostedTotalCost(new Money(10));
            line.getPostPoItemFpo().setMcPostedTotalCost(new Money(8));
            order.add(line);
            // createBill is called on the driver directly rather than through an export. An empty
            // string is what it returns when the bill was sent.
            assertEquals("", LogicAccounting.qbDriver.createBill(order));

            List<QBXML> sent = LogicAccounting.qbDriver.getConnectionManager().getSentMessages();
            // The bill is read from the first request of the last recorded message, so createBill
            // must be the latest thing sent on this connection manager.
            BillAdd bill = ((BillAddRq) sent.get(sent.size() - 1).getQBXMLMsgsRq().getRequestList().get(0)).getBillAdd();
            // QuickBooks takes the payable account of the vendor's currency
            assertEquals(0.8, bill.getExchangeRate());
            assertNull(bill.getAPAccountRef());
            ok(MethodConst.ACCOUNTING_CLEAR_ACCOUNTS, r -> { });
        } finally {
            setProperty(SystemPropertyConst.MULTI_CURRENCY.getName(), "false");
        }
    }

    @Test
    void quickBooksDesktopIsConfiguredAfterAnExport(@TempDir Path folder) throws Exception {
        linkDesktop(folder);
        assertEquals("The accounting system is not configured.", call(MethodConst.ACCOUNTING_CONFIG_BEFORE, r -> { }).getErrorMessage());
        ok(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { });
        ok(MethodConst.ACCOUNTING_CONFIG_BEFORE, r -> { });
        ok(MethodConst.ACCOUNTING_CLEAR_ACCOUNTS, r -> { });
    }

    @Test
    void quickBooksDesktopExportsAnOrderWithoutATaxRateUnderTheDefaultRate(@TempDir Path folder) throws Exception {
        linkDesktop(folder);
        int soId = shipSo("Untaxed");
        // Setting taxRateId to 0 in the table leaves the order with no tax rate, which the order
        // screens would not normally save.
        StoredRows.execute("UPDATE so SET taxRateId = 0 WHERE id = ?", soId);
        assertEquals(null, ok(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { }).get(AccountingModule.KEY_FAIL));
        // The order still reaches INVOICE, so an order without a rate is exported under the
        // default rate rather than being skipped.
        assertEquals(PostOrderStatusConst.INVOICE.getId(), number("SELECT statusId FROM postso WHERE soId = ?", soId));
        ok(MethodConst.ACCOUNTING_CLEAR_ACCOUNTS, r -> { });
    }

    @Test
    void quickBooksDateTimesKeepTheirHours() {
        // GregorianCalendar months count from zero, so 2 is March. The conversion must keep
        // 14:30:15 rather than dropping the time.
        assertEquals(new GregorianCalendar(2024, 2, 5, 14, 30, 15).getTime(), QBUtil.qbDateTimeToDate("2024-03-05T14:30:15"));
    }

    @Test
    void quickBooksOnlineExportsAShippedSalesOrderToTheMappedAccounts() throws Exception {
        // linkOnline returns the company name it created, which linking must store as
        // ACCOUNTING_COMPANY.
        String company = linkOnline();
        assertEquals(company, value("SELECT sysValue FROM sysproperties WHERE sysKey = ?", SystemPropertyConst.ACCOUNTING_COMPANY.getName()));

        int soId = shipSo("Online");
        EVEvent export = ok(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { });
        assertEquals(null, export.get(AccountingModule.KEY_FAIL));
        assertEquals(PostOrderStatusConst.INVOICE.getId(), number("SELECT statusId FROM postso WHERE soId = ?", soId));
        assertEquals(0, number("SELECT COUNT(*) FROM post WHERE orderId = ? AND statusId <> 20", soId));
        // the company holds the customer once and its invoice with the two lines
        String customer = (String) value("SELECT c.name FROM customer c JOIN so ON so.customerId = c.id WHERE so.id = ?", soId);
        // A fresh QboConnection queries by display name. A count of 1 shows the export added the
        // customer once and did not add it again with the invoice.
        assertEquals(1, new QboConnection().getDataService().executeQuery("SELECT * FROM Customer WHERE DisplayName = '" + customer + "'").getTotalCount());
        // Invoices are matched on the customer name because the customer's name is the only value
        // shared with the local order.
        List<Invoice> invoices = new QboConnection().getDataService().findAll(new Invoice()).stream()
                .filter(invoice -> customer.equals(invoice.getCustomerRef().getName())).toList();
        assertEquals(1, invoices.size());
        // Two invoice lines, one for each shipped product.
        assertEquals(2, invoices.get(0).getLine().size());
        ok(MethodConst.ACCOUNTING_CLEAR_ACCOUNTS, r -> { });
    }

    @Test
    void quickBooksOnlineTakesAPaymentIntoTheReceivableAccount() throws Exception {
        linkOnline();
        PaymentMethodFpo check = new PaymentMethodFpo();
        check.setName(unique("Check"));
        check.setTypeId(PaymentTypeConst.CHECK.getId());
        // The check payment method is saved first, because the payment below refers to it by id.
        ok(MethodConst.SAVE_PAYMENT_VIEWER_METHOD, r -> r.addObject(KeyConst.PAYMENT_METHOD, check));
        int soId = shipSo("Paid");
        // The first export puts the order's invoice into QuickBooks Online, so the payment
        // exported later has an invoice to apply to.
        ok(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { });
        // the order's invoice is in QuickBooks Online; the customer pays it
        PosTransactionFpo payment = new PosTransactionFpo();
        payment.setSoId(soId);
        // The saved method's id is looked up by name, since the save reply is not read.
        payment.setPaymentMethodId(ok(MethodConst.GET_PAYMENT_VIEWER_METHOD, r -> r.add(KeyConst.PAYMENT_METHOD_NAME, check.getName()))
                .getObject(KeyConst.PAYMENT_METHOD, PaymentMethodFpo.class).getId());
        // 38.5 equals the two product lines: 3 × 10 + 2 × 4.25 = 30 + 8.5.
        payment.setAmount(new Money(38.5));
        payment.setDateTime(new Date());
        // A unique reference number lets the test find this payment among all the payments the
        // company holds.
        payment.setInfo(unique("CHK"));
        ok(MethodConst.SAVE_PAYMENTS, r -> r.addList(SOModule.KEY_POSTRANSACTION, new ArrayList<>(List.of(payment))));
        assertEquals(null, ok(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { }).get(AccountingModule.KEY_FAIL));

        Payment sent = new QboConnection().getDataService().findAll(new Payment()).stream()
                .filter(p -> payment.getInfo().equals(p.getPaymentRefNum())).findFirst().orElseThrow();
        // The payment's receivable account must be the accountingId of the local account whose id
        // is stored under ACCOUNT_RECEIVABLE_ID, which linkOnline mapped.
        assertEquals(value("SELECT accountingId FROM asaccount WHERE id = (SELECT sysValue FROM sysproperties WHERE sysKey = ?)",
                SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName()), sent.getARAccountRef().getValue());
        ok(MethodConst.ACCOUNTING_CLEAR_ACCOUNTS, r -> { });
    }

    @Test
    void postingsAreCountedMarkedAsPostedAndResetForAnotherExport() throws Exception {
        PartFpo part = part(unique("ACP"));
        // Adding inventory creates a posting of type 50 that refers to the part, so the test can
        // follow that one row.
        addInventory(part.getId(), 4, 12, 0);
        int postId = ((Number) value("SELECT id FROM post WHERE typeId = 50 AND refId = ?", part.getId())).intValue();
        // At least one line is waiting; other rows left by earlier tests may add to the count, so
        // an exact number is not asserted.
        assertTrue(count() >= 1);

        ok(MethodConst.ACCOUNTING_MARK_ALL_AS_POSTED, r -> { });
        // Marking all as posted leaves nothing waiting, whatever rows other tests left.
        assertEquals(0, count());
        assertEquals(20, number("SELECT statusId FROM post WHERE id = ?", postId));
        // The stored posting date anchors the date window sent with the second export.
        Date posted = (Date) value("SELECT datePosted FROM post WHERE id = ?", postId);

        // an export without the days leaves what was posted; one over the days it was posted on
        // sends it again. QuickBooks Online has no accounts set up: both exports stop at that.
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks Online");
        // The plain export stops at the missing default accounts and leaves already posted rows
        // alone.
        assertTrue(call(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { }).getErrorMessage().startsWith(NO_DEFAULT_ACCOUNT));
        assertEquals(20, number("SELECT statusId FROM post WHERE id = ?", postId));
        EVEvent export = call(MethodConst.ACCOUNTING_EXPORT_ALL, r -> {
            // The window runs from one minute before to one minute after the posting date (60_000
            // ms on each side), so it covers the row just posted.
            r.add(AccountingModule.KEY_DATE_FROM, new Date(posted.getTime() - 60_000));
            r.add(AccountingModule.KEY_DATE_TO, new Date(posted.getTime() + 60_000));
            r.add(AccountingModule.KEY_POST_STATUSID, 10);
        });
        assertTrue(export.getErrorMessage().startsWith(NO_DEFAULT_ACCOUNT), export.getErrorMessage());
        // The status goes back to 10 even though the export then stops at the accounts, so the
        // reset happens before the account check.
        assertEquals(10, number("SELECT statusId FROM post WHERE id = ?", postId));
        assertTrue(count() >= 1);
        // The recorded "findAll Preferences" request shows the export reached QuickBooks Online
        // before it stopped.
        assertTrue(QboConnection.getRequests().contains("findAll Preferences"));
    }

    @Test
    void exportsStopAtWhatEachSystemLacks() throws Exception {
        PartFpo part = part(unique("ACE"));
        addInventory(part.getId(), 2, 5, 0);
        String waiting = "SELECT statusId FROM post WHERE typeId = 50 AND refId = ?";

        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "Xero");
        // The number of requests recorded so far marks where this export's requests begin in the
        // shared list.
        int before = XeroPartnerConnection.getRequests().size();
        // without default accounts the export stops before it sends anything
        assertTrue(call(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { }).getErrorMessage() != null);
        // The export's first Xero request reads the tracking categories.
        assertEquals("GET TrackingCategories", XeroPartnerConnection.getRequests().get(before));
        // No request starting with "P", such as a PUT or POST, was sent, so the failed export
        // wrote nothing to Xero.
        assertTrue(XeroPartnerConnection.getRequests().subList(before, XeroPartnerConnection.getRequests().size()).stream().noneMatch(request -> request.startsWith("P")));
        // The posting is still waiting after the failed export.
        assertEquals(10, number(waiting, part.getId()));

        // the desktop driver comes from the setup attempt; the company file cannot be opened
        call(MethodConst.SET_ACCOUNTING_TEMP, r -> {
            r.add(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks");
            r.add(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), false);
            r.add(PropertyConst.ACCOUNTING_FILENAME.getName(), COMPANY_FILE);
        });
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks");
        setProperty(PropertyConst.ACCOUNTING_FILENAME.getName(), COMPANY_FILE);
        EVEvent desktop = call(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { });
        // The message names the company file path, so the assertion compares the full prefix
        // including COMPANY_FILE.
        assertTrue(desktop.getErrorMessage().startsWith("Unable to find the specified QuickBooks file: " + COMPANY_FILE), desktop.getErrorMessage());
        assertEquals(10, number(waiting, part.getId()));
        // unlinking drops the stored company file again
        ok(MethodConst.ACCOUNTING_CLEAR_ACCOUNTS, r -> { });
    }

    @Test
    void importsCheckTheirChoiceAndReachEachSystem() throws Exception {
        // Importing inventory quantities with option 0 is refused before any system is asked,
        // because no location id was given for the parts.
        EVEvent noLocation = call(MethodConst.IMPORT_ACCOUNTING_ITEMS, r -> r.addMap(KeyConst.IMPORT_TYPE, imports(AccountingImportTypes.InventoryQuantities, 0)));
        assertEquals("No location ID was provided for the importing of parts.", noLocation.getErrorMessage());

        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "Xero");
        // Xero refuses a currency import for every option and points to the CSV import instead.
        assertEquals("Xero does not support importing currencies. Please use the currencies CSV import.",
                call(MethodConst.IMPORT_ACCOUNTING_ITEMS, r -> r.addMap(KeyConst.IMPORT_TYPE, imports(AccountingImportTypes.Currencies, -1))).getErrorMessage());
        // an account entered in Xero comes in with the import
        String account = unique("Xero Sales");
        // The account is put into Xero directly, so only the import below can bring it into
        // asaccount.
        new XeroPartnerConnection().putToXero("Accounts", "<Account><Code>262</Code><Name>" + account + "</Name><Type>REVENUE</Type><Status>ACTIVE</Status></Account>");
        ok(MethodConst.IMPORT_ACCOUNTING_ITEMS, r -> r.addMap(KeyConst.IMPORT_TYPE, imports(AccountingImportTypes.Accounts, 1)));
        assertEquals(1, number("SELECT COUNT(*) FROM asaccount WHERE name = ?", account));

        // a customer entered in QuickBooks Online comes in with the import
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks Online");
        com.intuit.ipp.data.Customer entered = new com.intuit.ipp.data.Customer();
        entered.setDisplayName(unique("Online Customer"));
        entered.setCompanyName(entered.getDisplayName());
        entered.setJob(false);
        entered.setActive(true);
        // The customer is added to QuickBooks Online directly; the import must then create it
        // locally once.
        new QboConnection().getDataService().add(entered);
        ok(MethodConst.IMPORT_ACCOUNTING_ITEMS, r -> r.addMap(KeyConst.IMPORT_TYPE, imports(AccountingImportTypes.Customers, 1)));
        assertEquals(1, number("SELECT COUNT(*) FROM customer WHERE name = ?", entered.getDisplayName()));

        call(MethodConst.SET_ACCOUNTING_TEMP, r -> {
            r.add(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks");
            r.add(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), false);
            r.add(PropertyConst.ACCOUNTING_FILENAME.getName(), COMPANY_FILE);
        });
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks");
        EVEvent desktop = call(MethodConst.IMPORT_ACCOUNTING_ITEMS, r -> r.addMap(KeyConst.IMPORT_TYPE, imports(AccountingImportTypes.Customers, 1)));
        // The desktop import cannot open COMPANY_FILE, and the error carries both a fixed prefix
        // and the path.
        assertTrue(desktop.getErrorMessage().startsWith("Unable to connect to the accounting system."), desktop.getErrorMessage());
        assertTrue(desktop.getErrorMessage().contains(COMPANY_FILE), desktop.getErrorMessage());
        // Even after the failed import, the progress reply reports done, so a client waiting on it
        // does not hang.
        assertEquals(Boolean.TRUE, ok(MethodConst.GET_ACCOUNTING_CUR_IMPORT_NUMBERS, r -> { }).get(AccountingModule.KEY_DONE_FLAG));
    }

    @Test
    void customerBalanceIsAskedOfTheAccountingSystem() throws Exception {
        CustomerFpo customer = customer(unique("Balance Customer"));
        // With no system linked, the balance request gets the same not-integrated refusal the
        // connection test gives.
        assertTrue(call(MethodConst.GET_ACCOUNTING_CUSTOMER_BALANCE, r -> r.add("customer ID", customer.getId()))
                .getErrorMessage().startsWith("You are not currently integrated with QuickBooks."));

        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "Xero");
        // Integer.MAX_VALUE is used as a customer id with no row, so the refusal comes before Xero
        // is asked.
        assertEquals("Unable to find Customer", call(MethodConst.GET_ACCOUNTING_CUSTOMER_BALANCE, r -> r.add("customer ID", Integer.MAX_VALUE)).getErrorMessage());
        // the balance is the one Xero holds for the contact of the same name
        new XeroPartnerConnection().putToXero("Contacts", "<Contact><Name>" + customer.getName()
                + "</Name><Balances><AccountsReceivable><Outstanding>12.50</Outstanding></AccountsReceivable></Balances></Contact>");
        Customer balance = ok(MethodConst.GET_ACCOUNTING_CUSTOMER_BALANCE, r -> r.add("customer ID", customer.getId())).getObject("customer", Customer.class);
        // The 12.50 outstanding receivable of the Xero contact comes back as the balance, compared
        // with a 0.001 tolerance.
        assertEquals(12.5, balance.getBalance().doubleValue(), 0.001);
        // The Contacts request must name the customer, because the contact is looked up by name.
        assertTrue(XeroPartnerConnection.getRequests().stream().anyMatch(request -> request.startsWith("GET Contacts") && request.contains(customer.getName())));
    }

    @Test
    void accountListHoldsTheActiveAccountsAndClearingDropsTheLink() throws Exception {
        String name = unique("Bank");
        // Three accounts share a prefix: B and C are active, A is inactive but sorts first by
        // name. The payable setting points at B.
        int active = AccountingData.insert("INSERT INTO asaccount (activeFlag, typeId, name, accountingId) VALUES (1, 10, ?, 'X-1')", name + " B");
        AccountingData.insert("INSERT INTO asaccount (activeFlag, typeId, name, accountingId) VALUES (0, 10, ?, 'X-2')", name + " A");
        AccountingData.insert("INSERT INTO asaccount (activeFlag, typeId, name, accountingId) VALUES (1, 10, ?, 'X-3')", name + " C");
        setProperty(SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName(), Integer.toString(active));

        @SuppressWarnings("unchecked")
        List<AccountFBData> accounts = (List<AccountFBData>) ok(MethodConst.GET_ACCOUNTING_ASACCOUNT_LIST, r -> { }).getZip("FBD_WholeList");
        List<String> mine = accounts.stream().map(AccountFBData::getName).filter(n -> n.startsWith(name)).toList();
        // A is left out as inactive, and the remaining two come back sorted by name.
        assertEquals(List.of(name + " B", name + " C"), mine, "the active ones, by name");

        ok(MethodConst.ACCOUNTING_CLEAR_ACCOUNTS, r -> { });
        // Clearing deletes all three accounts, including the inactive one that the list left out.
        assertEquals(0, number("SELECT COUNT(*) FROM asaccount WHERE name LIKE ?", name + "%"));
        // The payable setting is reset to "-1", not removed.
        assertEquals("-1", value("SELECT sysValue FROM sysproperties WHERE sysKey = ?", SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName()));
        assertEquals("None", value("SELECT sysValue FROM sysproperties WHERE sysKey = 'QboAccessToken'"));
        assertNull(value("SELECT sysValue FROM sysproperties WHERE sysKey = ?", PropertyConst.ACCOUNTING_FILENAME.getName()));
    }

    @Test
    void xeroSettingsNeedTheOrganisationThenMapTheAccountsForTheExport() throws Exception {
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "Xero");
        // The settings change is refused because Xero has no organisation yet.
        EVEvent change = call(MethodConst.CHANGE_ACCOUNTING_INFO, r -> {
            r.add(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "Xero");
            r.add(SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName(), "7");
        });
        // nothing has made the organisation in the Xero stand-in
        assertEquals("Unable to get Xero organisation.", change.getErrorMessage());
        // The refused change must not store the receivable id 7.
        assertNull(value("SELECT sysValue FROM sysproperties WHERE sysKey = ? AND sysValue = '7'", SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName()));
        assertTrue(XeroPartnerConnection.getRequests().contains("GET Organisation"));
        // the settings are loaded again from what is stored
        assertEquals("Xero", LogicAccounting.accountingSysType);

        // with the organisation in Xero the default accounts are mapped and a shipped order exported
        String organisation = unique("Xero Company");
        new XeroPartnerConnection().putToXero("Organisation", "<Organisation><Name>" + organisation + "</Name><PaysTax>true</PaysTax></Organisation>");
        // The order follows mapDefaultAccounts' kind numbers 0 to 6. CURRLIAB is used for both
        // payable and liability.
        AccountType[] kinds = {AccountType.CURRENT, AccountType.CURRLIAB, AccountType.BANK, AccountType.SALES, AccountType.INVENTORY,
                AccountType.DIRECTCOSTS, AccountType.CURRLIAB};
        mapDefaultAccounts("Xero", MethodConst.ACCOUNTING_XERO_CREATE_ACCOUNT, (kind, r) -> {
            r.addObject(KeyConst.ACCOUNT_TYPE, kinds[kind]);
            // Codes are 700 plus the kind, so the income kind 3 gets code 703, the code the
            // invoice assertion counts.
            r.add(KeyConst.CODE, Integer.toString(700 + kind));
            r.add(KeyConst.NAME, unique("Xero " + kinds[kind]));
            r.add(KeyConst.DESCRIPTION, "");
            r.add(KeyConst.BANK_ACCOUNT_NUMBER, kinds[kind] == AccountType.BANK ? "0123456789" : "");
            r.add(KeyConst.ALLOW_PAYMENT, false);
        });
        // Mapping the settings once an organisation exists stores the organisation's name as the
        // company.
        assertEquals(organisation, value("SELECT sysValue FROM sysproperties WHERE sysKey = ?", SystemPropertyConst.ACCOUNTING_COMPANY.getName()));

        int soId = shipSo("Xero");
        EVEvent export = ok(MethodConst.ACCOUNTING_EXPORT_ALL, r -> { });
        assertEquals(null, export.get(AccountingModule.KEY_FAIL));
        assertEquals(PostOrderStatusConst.INVOICE.getId(), number("SELECT statusId FROM postso WHERE soId = ?", soId));
        assertEquals(0, number("SELECT COUNT(*) FROM post WHERE orderId = ? AND statusId <> 20", soId));
        // Xero holds the order's invoice for the customer, its two lines on the sales account
        String invoice = new XeroPartnerConnection().getFromXero("Invoices", null,
                "InvoiceNumber==\"" + value("SELECT num FROM so WHERE id = ?", soId) + "\"").getXml();
        assertTrue(invoice.contains("<Name>" + value("SELECT c.name FROM customer c JOIN so ON so.customerId = c.id WHERE so.id = ?", soId) + "</Name>"), invoice);
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
        // the number of occurrences: two lines on account 703.
        assertEquals(2, invoice.split("<AccountCode>703</AccountCode>", -1).length - 1, invoice);
        ok(MethodConst.ACCOUNTING_CLEAR_ACCOUNTS, r -> { });
    }

    @Test
    void newAccountsAreSentToTheOnlineSystems() throws Exception {
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "Xero");
        String name = unique("Freight Income");
        ok(MethodConst.ACCOUNTING_XERO_CREATE_ACCOUNT, r -> {
            r.addObject(KeyConst.ACCOUNT_TYPE, AccountType.REVENUE);
            r.add(KeyConst.CODE, "260");
            r.add(KeyConst.NAME, name);
            r.add(KeyConst.DESCRIPTION, "Freight charged to customers");
            r.add(KeyConst.BANK_ACCOUNT_NUMBER, "");
            r.add(KeyConst.ALLOW_PAYMENT, false);
        });
        // The request recorded for the new account is found by its unique name, which any one
        // request of the shared list may hold.
        String sent = XeroPartnerConnection.getRequests().stream().filter(request -> request.contains(name)).findFirst().orElseThrow();
        assertTrue(sent.startsWith("PUT Accounts\n"), sent);
        assertTrue(sent.contains("<Code>260</Code>") && sent.contains("<Type>REVENUE</Type>")
                && sent.contains("<Description>Freight charged to customers</Description>"), sent);
        // The created account is stored locally with the id Xero gave it.
        assertTrue(value("SELECT accountingId FROM asaccount WHERE name = ?", name) != null);

        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks Online");
        // Only the requests sent after this point are compared, so requests from other tests do
        // not matter.
        int before = QboConnection.getRequests().size();
        ok(MethodConst.ACCOUNTING_QBO_CREATE_ACCOUNT, r -> {
            r.addObject(KeyConst.ACCOUNT_TYPE, AccountTypeEnum.INCOME);
            r.addObject(KeyConst.ACCOUNT_SUB_TYPE, AccountSubTypeEnum.SERVICE_FEE_INCOME);
            r.add(KeyConst.NAME, name + " Online");
            r.add(KeyConst.DESCRIPTION, "Freight charged to customers");
        });
        // Creating a QuickBooks Online account sends exactly one add request and no lookups.
        assertEquals(List.of("add Account"), QboConnection.getRequests().subList(before, QboConnection.getRequests().size()));
        assertTrue(value("SELECT accountingId FROM asaccount WHERE name = ?", name + " Online") != null);
    }

    @Test
    void xeroKeepsANewAccountActive() throws Exception {
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "Xero");
        int id = ok(MethodConst.ACCOUNTING_XERO_CREATE_ACCOUNT, r -> {
            r.addObject(KeyConst.ACCOUNT_TYPE, AccountType.BANK);
            r.add(KeyConst.CODE, "090");
            r.add(KeyConst.NAME, unique("Xero Bank"));
            r.add(KeyConst.DESCRIPTION, "");
            r.add(KeyConst.BANK_ACCOUNT_NUMBER, "0123456789");
            r.add(KeyConst.ALLOW_PAYMENT, false);
        }).getObject(KeyConst.ACCOUNT, com.dortevia.fbdata.accounting.AsAccountFpo.class).getId();
        // The account import runs over the account just made in Xero, and must not mark it
        // inactive.
        ok(MethodConst.IMPORT_ACCOUNTING_ITEMS, r -> r.addMap(KeyConst.IMPORT_TYPE, imports(AccountingImportTypes.Accounts, 1)));
        // activeFlag reads back as Boolean.TRUE, so the column maps to a boolean here.
        assertEquals(Boolean.TRUE, value("SELECT activeFlag FROM asaccount WHERE id = ?", id));
    }

    @Test
    void onlineSystemsRefuseTheSignIn() throws Exception {
        EVEvent xeroAddress = call(MethodConst.INTEGRATION_XERO_CREATE_REQUEST_TOKEN, r -> { });
        assertEquals(XeroPartnerConnection.NOT_AVAILABLE, xeroAddress.getErrorMessage());
        String code = unique("code");
        // Xero refuses the access token too, even though the authorization code is sent on to the
        // connection.
        EVEvent xeroToken = call(MethodConst.INTEGRATION_XERO_CREATE_ACCESS_TOKEN, r -> r.addObject(KeyConst.XERO_AUTH_CODE, code));
        assertEquals(XeroPartnerConnection.NOT_AVAILABLE, xeroToken.getErrorMessage());
        // The token request carries the code, showing it was passed on before the refusal.
        assertTrue(XeroPartnerConnection.getRequests().contains("token " + code));
        // No Xero token is stored when the sign-in is refused.
        assertNull(value("SELECT sysValue FROM sysproperties WHERE sysKey = 'XeroAccessToken'"));

        assertEquals(QboConnection.NOT_AVAILABLE, call(MethodConst.INTEGRATION_QBO_CREATE_REQUEST_TOKEN, r -> { }).getErrorMessage());
        EVEvent qboToken = call(MethodConst.INTEGRATION_QBO_CREATE_ACCESS_TOKEN, r -> {
            r.addObject(KeyConst.QBO_AUTH_CODE, code);
            // The company id is sent along with the code; QuickBooks Online refuses the exchange
            // all the same.
            r.addObject(KeyConst.QBO_COMPANY_ID, "4620816365");
        });
        assertEquals(QboConnection.NOT_AVAILABLE, qboToken.getErrorMessage());
        assertTrue(QboConnection.getRequests().contains("token " + code));
        // Every Qbo property still reads "None", so the refused sign-in stored no QuickBooks
        // Online token.
        assertEquals(0, number("SELECT COUNT(*) FROM sysproperties WHERE sysKey LIKE 'Qbo%' AND sysValue <> 'None'"));
    }

    @Test
    void scheduledExportAndCurrencyUpdateRecordTheirResult() throws Exception {
        // The scheduler must be started before a schedule can run.
        ScheduleModuleTest.start();
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks Online");
        // A scheduled export records the same missing-accounts error an export request returns.
        assertTrue(runSchedule(ScheduleActionTypeConst.ACCOUNTING_EXPORT).startsWith(NO_DEFAULT_ACCOUNT));

        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "Xero");
        // The scheduled currency update records Xero's refusal word for word.
        assertEquals("Xero does not support importing currencies. Please use the currencies CSV import.", runSchedule(ScheduleActionTypeConst.CURRENCY));
    }

    /** Saves a schedule of the kind, runs it now and gives what its run recorded. */
    private static String runSchedule(ScheduleActionTypeConst type) throws Exception {
        FbScheduleFpo schedule = new FbScheduleFpo(unique("i9 " + type.getName()), "accounting", true, type.getId(), "");
        // Read seconds first, the cron fires daily at 02:30:00, so the test runs the schedule at
        // once with RUN_FBSCHEDULE rather than waiting for it.
        schedule.setCronString("0 30 2 * * *");
        int id = ScheduleModuleTest.save(schedule);
        ok(MethodConst.RUN_FBSCHEDULE, r -> r.add(KeyConst.SCHEDULE_ID, id));
        // The result is the first history entry recorded for the schedule.
        return ScheduleModuleTest.waitForHistory(id).get(0);
    }

    /**
     * Links QuickBooks desktop to a new company file in the folder as the setup does; the settings
     * screen has the default accounts made in the company file.
     */
    private static void linkDesktop(Path folder) throws Exception {
        // An empty file is created in the temporary folder, so the path exists and the connection
        // test can pass, unlike COMPANY_FILE.
        String companyFile = Files.createFile(folder.resolve("company.qbw")).toString();
        ok(MethodConst.SET_ACCOUNTING_TEMP, r -> {
            r.add(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks");
            r.add(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), false);
            r.add(PropertyConst.ACCOUNTING_FILENAME.getName(), companyFile);
        });
        // The connection status must be TRUE here; otherwise the test fails at linking, before any
        // export runs.
        assertEquals(Boolean.TRUE, ok(MethodConst.ACCOUNTING_TEST_CONNECTION, r -> { }).get(AccountingModule.KEY_CONNECTION_STATUS));
        // After the connection test, the type is stored and the settings request saves the file,
        // the use-current flag and the default-accounts choice.
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks");
        ok(MethodConst.CHANGE_ACCOUNTING_INFO, r -> {
            r.add(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks");
            r.add(PropertyConst.ACCOUNTING_FILENAME.getName(), companyFile);
            r.add(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), false);
            r.add(SystemPropertyConst.ACCOUNTING_USE_DEFAULT_ACCOUNTS.getName(), true);
        });
    }

    /**
     * Links QuickBooks Online to a new company with each default account mapped to an account of
     * its kind; gives the company's name.
     */
    private static String linkOnline() throws Exception {
        setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), "QuickBooks Online");
        CompanyInfo company = new CompanyInfo();
        company.setCompanyName(unique("Online Company"));
        company.setCountry("US");
        new QboConnection().getDataService().add(company);
        // Each row pairs an account type with its subtype, indexed by the kind numbers
        // mapDefaultAccounts passes: receivable, payable, bank, income, asset, cost and liability.
        Enum<?>[][] kinds = {{AccountTypeEnum.ACCOUNTS_RECEIVABLE, AccountSubTypeEnum.ACCOUNTS_RECEIVABLE},
                {AccountTypeEnum.ACCOUNTS_PAYABLE, AccountSubTypeEnum.ACCOUNTS_PAYABLE}, {AccountTypeEnum.BANK, AccountSubTypeEnum.CHECKING},
                {AccountTypeEnum.INCOME, AccountSubTypeEnum.SALES_OF_PRODUCT_INCOME}, {AccountTypeEnum.OTHER_CURRENT_ASSET, AccountSubTypeEnum.INVENTORY},
                {AccountTypeEnum.COST_OF_GOODS_SOLD, AccountSubTypeEnum.SUPPLIES_MATERIALS_COGS},
                {AccountTypeEnum.OTHER_CURRENT_LIABILITY, AccountSubTypeEnum.OTHER_CURRENT_LIABILITIES}};
        mapDefaultAccounts("QuickBooks Online", MethodConst.ACCOUNTING_QBO_CREATE_ACCOUNT, (kind, r) -> {
            r.addObject(KeyConst.ACCOUNT_TYPE, kinds[kind][0]);
            r.addObject(KeyConst.ACCOUNT_SUB_TYPE, kinds[kind][1]);
            // The type name is in the account name only to tell the seven new accounts apart.
            r.add(KeyConst.NAME, unique("Online " + kinds[kind][0]));
            r.add(KeyConst.DESCRIPTION, "");
        });
        return company.getCompanyName();
    }

    /**
     * Sends the accounting settings as the settings screen does, each default account mapped to an
     * account made by the create request for its kind (numbered 0 to 6: receivable, payable, bank,
     * income, asset, cost and liability).
     */
    private static void mapDefaultAccounts(String system, MethodConst create, BiConsumer<Integer, EVEvent> fill) throws Exception {
        // Each row lists the settings that share one account. For example, kind 3, income, sets
        // retail sales, discount income and shipping income all to the same new account.
        String[][] keys = {{SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName()}, {SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName()},
                {SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getName()},
                {SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName(),
                        SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName()},
                {SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(), SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName()},
                {SystemPropertyConst.ACCOUNT_COGS_ID.getName(), SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName(),
                        SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName(), SystemPropertyConst.ACCOUNT_SERVICE_ID.getName(),
                        SystemPropertyConst.ACCOUNT_LABOR_ID.getName(), SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName(),
                        SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(), SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(),
                        SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName(), SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName(),
                        SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName()},
                {SystemPropertyConst.ACCOUNT_SALES_TAX_ID.getName(), SystemPropertyConst.ACCOUNT_HOLDING_ID.getName(),
                        SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), SystemPropertyConst.ACCOUNT_CUSTOMER_PREPAYMENT_ID.getName()}};
        // LinkedHashMap keeps the keys in kind order, so the settings request adds them in a fixed
        // order.
        Map<String, String> accounts = new LinkedHashMap<>();
        for (int kind = 0; kind < keys.length; kind++) {
            // A copy of the loop index is needed because the lambda may only capture effectively
            // final variables.
            int number = kind;
            // The create request for each kind returns the new account, and its local id is the
            // value stored under every setting of that kind.
            int id = ok(create, r -> fill.accept(number, r)).getObject(KeyConst.ACCOUNT, com.dortevia.fbdata.accounting.AsAccountFpo.class).getId();
            for (String key : keys[kind]) {
                accounts.put(key, Integer.toString(id));
            }
        }
        // All mapped ids go in one settings request, together with the system type.
        ok(MethodConst.CHANGE_ACCOUNTING_INFO, r -> {
            r.add(SystemPropertyConst.ACCOUNTING_TYPE.getName(), system);
            accounts.forEach(r::add);
        });
    }

    /** Ships an order of two products to a new customer; gives the order's id. */
    private static int shipSo(String prefix) throws Exception {
        Map<ProductFpo, Integer> lines = new LinkedHashMap<>();
        // Product A ships 3 at 10 and product B ships 2 at 4.25, the same lines the desktop export
        // test builds inline.
        lines.put(AccountingData.product(unique(prefix + "A"), 10), 3);
        lines.put(AccountingData.product(unique(prefix + "B"), 4.25), 2);
        return (int) number("SELECT soId FROM ship WHERE id = ?", AccountingData.shipSo(customer(unique(prefix + " Customer")), lines, 7.5));
    }

    private static int count() throws Exception {
        // The number of posting lines still waiting for export.
        return ok(MethodConst.ACCOUNTING_COUNT_EXPORT_LINES, r -> { }).getInt(AccountingModule.KEY_COUNT_EXPORT_LINES);
    }

    private static Map<AccountingImportTypes, Integer> imports(AccountingImportTypes type, int option) {
        // The import request takes a map from import kind to option, so this builds a map holding
        // the single kind and its option.
        Map<AccountingImportTypes, Integer> imports = new EnumMap<>(AccountingImportTypes.class);
        imports.put(type, option);
        return imports;
    }
}
