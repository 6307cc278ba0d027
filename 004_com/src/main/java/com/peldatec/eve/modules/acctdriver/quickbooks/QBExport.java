package com.peldatec.eve.modules.acctdriver.quickbooks;

import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IEntityImpl;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.IPayment;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.JournalLine;
import com.peldatec.common.data.accounting.Payment;
import com.peldatec.common.data.util.DTOProxyFactory;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.CustomerModule;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.qb.IQBConnectionManager;
import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.jibx.AppliedToTxnAdd;
import com.dortevia.qbfc.jibx.AppliedToTxnMod;
import com.dortevia.qbfc.jibx.BillableStatusConst;
import com.dortevia.qbfc.jibx.ItemLineMod;
import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.ListQueryWithOwnerID;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq.OnError;
import com.dortevia.qbfc.jibx.ShipAddress;
import com.dortevia.qbfc.jibx.account.AccountRet;
import com.dortevia.qbfc.jibx.base.ResponseBase;
import com.dortevia.qbfc.jibx.bill.BillAddress;
import com.dortevia.qbfc.jibx.bill.BillMod;
import com.dortevia.qbfc.jibx.bill.BillModRq;
import com.dortevia.qbfc.jibx.bill.BillModRs;
import com.dortevia.qbfc.jibx.bill.BillRet;
import com.dortevia.qbfc.jibx.creditmemo.CreditMemoAdd;
import com.dortevia.qbfc.jibx.creditmemo.CreditMemoAddRq;
import com.dortevia.qbfc.jibx.creditmemo.CreditMemoAddRs;
import com.dortevia.qbfc.jibx.creditmemo.CreditMemoLineAdd;
import com.dortevia.qbfc.jibx.creditmemo.CreditMemoRet;
import com.dortevia.qbfc.jibx.customer.CustomerAdd;
import com.dortevia.qbfc.jibx.customer.CustomerAddRq;
import com.dortevia.qbfc.jibx.customer.CustomerAddRs;
import com.dortevia.qbfc.jibx.customer.CustomerBase;
import com.dortevia.qbfc.jibx.customer.CustomerListQuery;
import com.dortevia.qbfc.jibx.customer.CustomerMod;
import com.dortevia.qbfc.jibx.customer.CustomerModRq;
import com.dortevia.qbfc.jibx.customer.CustomerModRs;
import com.dortevia.qbfc.jibx.customer.CustomerQueryRq;
import com.dortevia.qbfc.jibx.customer.CustomerQueryRs;
import com.dortevia.qbfc.jibx.customer.CustomerRet;
import com.dortevia.qbfc.jibx.employee.EmployeeAdd;
import com.dortevia.qbfc.jibx.employee.EmployeeAddRq;
import com.dortevia.qbfc.jibx.employee.EmployeeAddRs;
import com.dortevia.qbfc.jibx.employee.EmployeeQueryRq;
import com.dortevia.qbfc.jibx.employee.EmployeeQueryRs;
import com.dortevia.qbfc.jibx.expenseline.ExpenseLineMod;
import com.dortevia.qbfc.jibx.invoice.InvoiceAdd;
import com.dortevia.qbfc.jibx.invoice.InvoiceAddRq;
import com.dortevia.qbfc.jibx.invoice.InvoiceAddRs;
import com.dortevia.qbfc.jibx.invoice.InvoiceLineAdd;
import com.dortevia.qbfc.jibx.invoice.InvoiceRet;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptMod;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptModRq;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptModRs;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptRet;
import com.dortevia.qbfc.jibx.journal.DebitCreditGroup;
import com.dortevia.qbfc.jibx.journal.JournalCreditLine;
import com.dortevia.qbfc.jibx.journal.JournalDebitLine;
import com.dortevia.qbfc.jibx.journal.JournalEntryAdd;
import com.dortevia.qbfc.jibx.journal.JournalEntryAddRq;
import com.dortevia.qbfc.jibx.journal.JournalEntryAddRs;
import com.dortevia.qbfc.jibx.journal.JournalEntryMod;
import com.dortevia.qbfc.jibx.journal.JournalEntryModRq;
import com.dortevia.qbfc.jibx.journal.JournalEntryModRs;
import com.dortevia.qbfc.jibx.journal.JournalEntryQueryRq;
import com.dortevia.qbfc.jibx.journal.JournalEntryQueryRs;
import com.dortevia.qbfc.jibx.journal.JournalEntryRet;
import com.dortevia.qbfc.jibx.journal.JournalLineBase;
import com.dortevia.qbfc.jibx.journal.JournalLineMod;
import com.dortevia.qbfc.jibx.journal.JournalLineTypeConst;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentAdd;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentAddRq;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentAddRs;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentMod;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentModRq;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentModRs;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentRet;
import com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodAdd;
import com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodAddRq;
import com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodAddRs;
import com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodRet;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsAdd;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsAddRq;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsAddRs;
import com.dortevia.qbfc.jibx.paymentterms.DateDrivenTermsRet;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsAdd;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsAddRq;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsAddRs;
import com.dortevia.qbfc.jibx.paymentterms.StandardTermsRet;
import com.dortevia.qbfc.jibx.qbclass.ClassAdd;
import com.dortevia.qbfc.jibx.qbclass.ClassAddRq;
import com.dortevia.qbfc.jibx.qbclass.ClassAddRs;
import com.dortevia.qbfc.jibx.qbclass.ClassRet;
import com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptAdd;
import com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptAddRq;
import com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptAddRs;
import com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptLineAdd;
import com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptRet;
import com.dortevia.qbfc.jibx.salesrep.SalesRepAdd;
import com.dortevia.qbfc.jibx.salesrep.SalesRepAddRq;
import com.dortevia.qbfc.jibx.salesrep.SalesRepAddRs;
import com.dortevia.qbfc.jibx.salesrep.SalesRepQueryRq;
import com.dortevia.qbfc.jibx.salesrep.SalesRepQueryRs;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxAdd;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxAddRq;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxAddRs;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxQueryRq;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxQueryRs;
import com.dortevia.qbfc.jibx.salestax.ItemSalesTaxRet;
import com.dortevia.qbfc.jibx.shipmethod.ShipMethodAdd;
import com.dortevia.qbfc.jibx.shipmethod.ShipMethodAddRq;
import com.dortevia.qbfc.jibx.txn.TxnCoreMod;
import com.dortevia.qbfc.jibx.txn.TxnDelRq;
import com.dortevia.qbfc.jibx.txn.TxnDelRs;
import com.dortevia.qbfc.jibx.txn.TxnLineCorePriceLevel;
import com.dortevia.qbfc.jibx.txn.TxnQuery;
import com.dortevia.qbfc.jibx.txn.TxnTypeConst;
import com.dortevia.qbfc.jibx.vendor.VendorAdd;
import com.dortevia.qbfc.jibx.vendor.VendorAddRq;
import com.dortevia.qbfc.jibx.vendor.VendorAddRs;
import com.dortevia.qbfc.jibx.vendor.VendorBase;
import com.dortevia.qbfc.jibx.vendor.VendorListQuery;
import com.dortevia.qbfc.jibx.vendor.VendorMod;
import com.dortevia.qbfc.jibx.vendor.VendorModRq;
import com.dortevia.qbfc.jibx.vendor.VendorModRs;
import com.dortevia.qbfc.jibx.vendor.VendorQueryRq;
import com.dortevia.qbfc.jibx.vendor.VendorQueryRs;
import com.dortevia.qbfc.jibx.vendor.VendorRet;
import com.dortevia.sdk.constants.ASAccountTypeConst;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PaymentMethodConst;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Export driver that turns orders, payments and journal entries into qbXML requests and reads back
 * the IDs and edit sequences QuickBooks assigns. Every send goes through qbConnectionManager, so
 * setQbConnectionManager must be called before any other method.
 */
public class QBExport implements IAccountingExportDriver, AccountingConst {

    public static String ERROR_CONNECTING_TO_QB = "Unable to communicate with QuickBooks.";
    private Logger logger = FBLogger.getLogger(this.getClass());

    private QuickBooksDriver quickBooksDriver;

    private IQBConnectionManager qbConnectionManager = null;

    public QBExport(QuickBooksDriver quickBooksDriver) {
        this.quickBooksDriver = quickBooksDriver;
    }

    /**
     * Reads the AlwaysExportOrderSummary system property. A missing property and any value other
     * than "true" (in any case) both give false.
     */
    protected boolean getAlwaysExportFlag() {
        SysPropertiesManager sysPropertiesManager = getSysPropertiesManager();
        boolean alwaysExport = false;
        String boolStr = sysPropertiesManager.getSysProperties("AlwaysExportOrderSummary");
        if (boolStr != null) {
            alwaysExport = boolStr.equalsIgnoreCase("true");
        }
        return alwaysExport;
    }

    protected SysPropertiesManager getSysPropertiesManager() {
        return SysPropertiesManager.getInstance(quickBooksDriver.getDbManager());
    }

    /**
     * This method will take a sales order on the arrayList as a parameter. It
     * will create an invoice within QuickBooks based on the sales order that is
     * passed to be processed.
     *
     * @param order The sales order to be used to create the invoice.
     * @return True if the invoice was successfully created in QuickBooks, false
     * otherwise.
     */
    @Override
    public boolean createInvoice(IOrder order, ArrayList<POSTransactionRecord> payments, ArrayList<PostRecord> postings) {
        logger.finer("Entering createInvoice()");
        StringBuilder errMsgs = new StringBuilder();

        boolean alwaysExport = getAlwaysExportFlag();
        boolean putOrderNumberInCustomField = Boolean.valueOf(System.getProperty("ExportSONumToOther", "true"));
        boolean syncFBOrderNumWithAccountingOrderNum = Boolean.valueOf(System.getProperty("ExportFBOrderNumToAcctOrderNum", "false"));

        TaxRateManager taxRateManager = TaxRateManager.getInstance(quickBooksDriver.getDbManager());
        VendorManager vendorManager = VendorManager.getInstance(quickBooksDriver.getDbManager());

        QBXML response = null;
        try {
            // When QuickBooks is not tracking sales tax, an order can only be exported if its
            // sales tax ref is "None". This check runs before anything is built, so such an order
            // creates nothing in QuickBooks.
            if (quickBooksDriver.curTrackingSalesTax || order.getSalesTaxRef().equalsIgnoreCase("None")) {
                // QuickBooks tracks sales tax, or the order has no sales tax rate
            } else {
                StringBuilder msg = new StringBuilder();
                msg.append("Fishbowl is tracking sales tax and QuickBooks is not.");
                throw new Exception(msg.toString());
            }

            InvoiceAddRq invoiceAddRq = new InvoiceAddRq();
            // STOP_ON_ERROR matters because journal entry requests are appended to this same
            // message. If the invoice fails, the later requests are not run.
            QBXML qbxml = new QBXML(invoiceAddRq, OnError.STOP_ON_ERROR);
            InvoiceAdd invoice = new InvoiceAdd();
            invoiceAddRq.setInvoiceAdd(invoice);

            if (order.getMemo() != null && !order.getMemo().trim().isEmpty()) {
                invoice.setMemo(order.getMemo());
            }

            if (putOrderNumberInCustomField) {
                invoice.setOther(order.getRefNumber());
            }

            if (syncFBOrderNumWithAccountingOrderNum) {
                // The reference number gets a "-N" suffix when the order has been posted before,
                // and it is cut to 11 characters (see getSORefNumber).
                invoice.setRefNumber(getSORefNumber(order));
            }

            invoice.setTxnDate(QBUtil.DateToQBDate(order.getDate()));
            invoice.setToBePrinted(true);
            boolean alwaysSetToBeEmailed = Boolean.parseBoolean(System.getProperty("AlwaysSetToBeEmailed", "false"));
            invoice.setToBeEmailed(alwaysSetToBeEmailed);
            CustomerRecord customerRecord = order.getCustomerRecord();
            String customerName = Util.trimAroundColon(customerRecord.getName());
            if (customerName == null || customerName.equals("")) {
                throw new Exception("Sales order must have a customer. (" + order.getMemo() + ")");
            }
            // With mapCustomers on, every invoice goes to the shared FB_Customer and no customer
            // lookup or creation is done.
            if (quickBooksDriver.mapCustomers) {
                // If I have been told that everything should go to
                // FB_Customer. Then just use that customer and move on
                invoice.setCustomerRefFullName("FB_Customer");
            } else { // If not, then I the customer needs to be inserted into
                // QB

                if (!insureCustomerExists(customerRecord, order.getCustomerAddressRecord(), false)) // Check
                // to
                // see
                // if
                // the
                // customer
                // exists
                {
                    throw new Exception(quickBooksDriver.getErrorMessage());
                }
                invoice.setCustomerRefListID(customerRecord.getAccountingID());
            }

            invoice.setBillAddress(new AddressData());
            invoice.setShipAddress(new AddressData());

            quickBooksDriver.getQBUtil().loadAddress(invoice.getBillAddress(), order.getBillToAddressRecord());
            quickBooksDriver.getQBUtil().loadAddress(invoice.getShipAddress(), order.getShipToAddressRecord());

            String paymentTermsStr = order.getPaymentTerm();
            if (paymentTermsStr != null && !paymentTermsStr.equals("")) {
                // If the term cannot be ensured, the method returns false without sending the
                // invoice. The error message set by insurePaymentTermExists is left on the driver.
                if (!insurePaymentTermExists(paymentTermsStr, order.getPaymentTermsRecord())) // Check
                // to
                // see
                // if
                // the
                // payment
                // term
                // exists
                {
                    return false;
                }
                invoice.setTermsRefFullName(paymentTermsStr);
            }

            if (!order.getCustomerPONumber().trim().isEmpty()) {
                invoice.setPONumber(order.getCustomerPONumber());
            }

            if (!order.getAccountsReceivable().getName().trim().isEmpty()) {
                // checkAccount may replace the record's accounting ID with the current QuickBooks
                // list ID, so it must run before getAccountingID is read.
                checkAccount(order.getAccountsReceivable());
                invoice.setARAccountRefListID(order.getAccountsReceivable().getAccountingID());
            }

            if (!order.getCarrier().trim().isEmpty()) {
                String carrier = order.getCarrier();
                // As with payment terms, a ship method failure returns false and no invoice is
                // sent.
                if (!insureShipMethodExists(carrier)) {
                    return false;
                }
                invoice.setShipMethodRefFullName(carrier);
            }

            if (!order.getFOBPoint().trim().isEmpty()) {
                invoice.setFOB(order.getFOBPoint());
            }

            if (quickBooksDriver.curTrackingSalesTax) {
                invoice.setCustomerSalesTaxCodeRefFullName(order.getCustomerSalesTaxRef());
                String salesTaxRef = order.getSalesTaxRef();
                if (!insureSalesTaxRefExists(salesTaxRef, order.getSalesTaxRate(), order.getSalesTaxAgency())) {
                    throw new Exception(quickBooksDriver.getErrorMessage());
                }
                invoice.setItemSalesTaxRefFullName(salesTaxRef);
            }

            if (order.getSalesRepInitials() != null && !order.getSalesRepInitials().equals("")) {
                // A sales rep is looked up or created by initials. If that fails, the export stops
                // with a message naming the Fishbowl user.
                if (!insureSalesmanExists(order.getSalesRepSysUser(), order.getSalesRepInitials())) // See if the
                // sales
                // rep
                // exists
                // in QB
                {
                    throw new Exception("The Fishbowl user \"" + order.getSalesRep() + "\" does not have a QuickBooks sales rep with matching initials (" + order.getSalesRepInitials() + ").");
                }
                invoice.setSalesRepRefFullName(order.getSalesRepInitials());
            }

            if (quickBooksDriver.trackingClasses) { // Only pass over class
                // information if we are
                // tracking classes
                if (order.getQbClass() != null) { // Make sure that the Class
                    // name is not null and
                    // exists in QB
                    String fullClassName = order.getQbClass();
                    if (!insureClassExists(fullClassName)) {
                        throw new Exception(quickBooksDriver.getErrorMessage());
                    }
                    invoice.setClassRefFullName(fullClassName);
                }
            }

            ArrayList<InvoiceAdd.Choice> itemList = new ArrayList<InvoiceAdd.Choice>();
            invoice.setChoiceList(itemList);
            List<IOrderItem> orderItemList = order.getItemList();

            // An invoice with no lines is rejected before anything is sent.
            if (orderItemList.isEmpty()) {
                throw new Exception("Invoice doesn't contain any items.");
            }

            // Both maps are keyed by createJournalEntryHashCode. journalEntryMap holds the merged
            // debit and credit pair for each key, and orderItemsMap holds the items whose cost
            // went into that pair, so the returned line IDs can be written back to them.
            HashMap<Integer, DebitCreditGroup> journalEntryMap = new HashMap<Integer, DebitCreditGroup>();
            HashMap<Integer, List<IOrderItem>> orderItemsMap = new HashMap<Integer, List<IOrderItem>>();

            for (IOrderItem orderItem : orderItemList) {
                // For types 2 and 3, when the order total is positive, the expense account becomes
                // the income account for the line. The expense account is cleared in every case,
                // so the line is posted to a single account.
                if (orderItem.getOrderItemType() == 2 || orderItem.getOrderItemType() == 3) {
                    if (order.getTotal().isPositive()) {
                        orderItem.setIncomeASAccountRecord(orderItem.getExpenseAccount());
                    }

                    // Removing the expense account from the discount item
                    orderItem.setExpenseAccount(null);
                }

                InvoiceAdd.Choice invoiceAddChoice = new InvoiceAdd.Choice();
                itemList.add(invoiceAddChoice);
                InvoiceLineAdd item = new InvoiceLineAdd();
                invoiceAddChoice.setInvoiceLineAdd(item);
                // The price-level core must exist before the setters below, which all reach it
                // through getTxnLineCorePriceLevel().
                item.setTxnLineCorePriceLevel(new TxnLineCorePriceLevel());

                item.getTxnLineCorePriceLevel().setItemRefFullName(orderItemToQBItem(orderItem));

                if (orderItem.getOther1() != null && !orderItem.getOther1().trim().isEmpty()) {
                    item.setOther1(orderItem.getOther1());
                }

                if (orderItem.getOther2() != null && !orderItem.getOther2().trim().isEmpty()) {
                    item.setOther2(orderItem.getOther2());
                }

                if (orderItem.getIncomeASAccountRecord() != null) { // Checks
                    // for
                    // a
                    // null
                    // pointer
                    // exception
                    ASAccountRecord asAccountRecord = orderItem.getIncomeASAccountRecord(); // Get
                    // the
                    // account
                    // off
                    // the
                    // order
                    // item
                    checkAccount(asAccountRecord); // See if this account
                    // needs to be created
                    item.setOverrideItemAccountRefListID(asAccountRecord.getAccountingID()); // Setup
                    // the
                    // invoice
                    // line
                    // using
                    // the
                    // ListID
                    // associated
                    // with
                    // the
                    // account
                    // in
                    // Fishbowl

                }

                // Type 1 lines never get a sales tax code. In the AU build the item's own tax code
                // is used; otherwise the code is the driver's taxable or non-taxable code.
                if (order.isTrackingSalesTax() && orderItem.getOrderItemType() != 1) {
                    if (AccountingModule.isAu()) {
                        item.setSalesTaxCodeRefFullName(orderItem.getTaxCode());
                    } else {
                        if (orderItem.isTaxable()) {
                            item.setSalesTaxCodeRefFullName(quickBooksDriver.taxableSalesTaxCodeRef);
                        } else {
                            item.setSalesTaxCodeRefFullName(quickBooksDriver.nonTaxableSalesTaxCodeRef);
                        }
                    }
                }

                // For discount items, we hard code the sales tax to be
                // non taxable.
                if (orderItem.getOrderItemType() == 2 && !order.isTrackingSalesTax()) {
                    item.setSalesTaxCodeRefFullName(quickBooksDriver.nonTaxableSalesTaxCodeRef);
                }

                // Type 1 lines never get a class.
                if (quickBooksDriver.trackingClasses && orderItem.getQbClass() != null && orderItem.getOrderItemType() != 1) {
                    String fullClassName = orderItem.getQbClass();
                    if (!insureClassExists(fullClassName)) {
                        throw new Exception(quickBooksDriver.getErrorMessage());
                    }
                    item.getTxnLineCorePriceLevel().setClassRefFullName(fullClassName);
                }

                item.getTxnLineCorePriceLevel().setDesc(orderItem.getDescription());

                // Only types 0, 4 and 7 send a quantity. Type 2 sends only a rate. Type 3 sends a
                // percentage; for example a quantity of 0.15 becomes a RatePercent of 15.
                if (orderItem.getOrderItemType() == 0 || orderItem.getOrderItemType() == 7 || orderItem.getOrderItemType() == 4) {
                    item.getTxnLineCorePriceLevel().setQuantity(QBUtil.QuantityToQBQuantype(orderItem.getQuantity()));
                    item.getTxnLineCorePriceLevel().setRate(QBUtil.MoneyToQBPriceType(orderItem.getUnitAmount()));
                } else if (orderItem.getOrderItemType() == 2) {
                    item.getTxnLineCorePriceLevel().setRate(QBUtil.MoneyToQBPriceType(orderItem.getUnitAmount()));
                } else if (orderItem.getOrderItemType() == 3) {
                    Quantity percent = orderItem.getQuantity().multiply(100.0);
                    item.getTxnLineCorePriceLevel().setRatePercent(percent.toStringNoGrouping());
                } else if (orderItem.getOrderItemType() == 5) {
                    // For type 5 the line's name is the tax rate name. The rate and its vendor
                    // must exist in Fishbowl, otherwise findByName or findByID returns a record
                    // whose use here fails. For a flat-rate tax the amount is the unit cost, and
                    // the tax code is cleared on this line.
                    String salesTaxRef = orderItem.getName();
                    TaxRateRecord taxRateRecord = taxRateManager.findByName(salesTaxRef);
                    int vendorID = taxRateRecord.getVendorID();
                    VendorRecord vendorRecord = vendorManager.findByID(vendorID);

                    if (!insureSalesTaxRefExists(salesTaxRef, taxRateRecord.getRate(), vendorRecord.getName())) {
                        throw new Exception(quickBooksDriver.getErrorMessage());
                    }
                    if (taxRateRecord.getTypeID() == TaxRateTypeConst.FLAT_RATE.getId()) {
                        item.getTxnLineCorePriceLevel().setAmount(QBUtil.MoneyToQBPriceType(taxRateRecord.getUnitCost()));
                    }
                    item.setSalesTaxCodeRef(null);
                }

                // Journal pairs are built while the loop runs but sent only after every line, so
                // pairs with the same accounts and classes across lines merge into one.
                createJournalEntriesForOrders(order, orderItem, journalEntryMap, orderItemsMap);
            }

            if (journalEntryMap.values().size() > 0) {
                // The journal entry becomes request index 1 in the same message.
                // handleJournalEntries and rollBackJournalEntries rely on that position.
                addJournalEntryRequests(journalEntryMap, qbxml, order, alwaysExport);
            }

            response = qbConnectionManager.send(qbxml);
            InvoiceAddRs invoiceAddRs = (InvoiceAddRs) response.getResponse(0, InvoiceAddRs.class);
            int statusCode = invoiceAddRs.getStatusCode();
            // Only response 0, the invoice, decides success. A failed journal entry at index 1 is
            // raised by handleJournalEntries and leads to a rollback.
            if (statusCode == 0) { // If the status code was good,
                // continue on
                InvoiceRet invoiceRet = invoiceAddRs.getInvoiceRet();
                handleGoodStatusCode(invoiceAddRs.getStatusCode(), invoiceAddRs.getStatusMessage(), order, invoiceRet.getRefNumber(), invoiceRet.getTxnCore().getTxnID(),
                        invoiceRet.getTxnCore().getEditSequence(), invoiceRet.getTxnCore().getTxnNumber(), invoiceRet.getTxnCore().getTimeCreated());
                handleJournalEntries(response, orderItemsMap);

            } else { // The error is here take care of it
                order.setPosted(false);

                StringBuilder errMsg = new StringBuilder();
                errMsg.append(invoiceAddRs.getStatusMessage());
                errMsg.append("\nAn error occurred creating the invoice (");
                errMsg.append(order.getMemo());
                errMsg.append(").");
                errMsg.append("\nThe invoice has a customer of \n").append(order.getCustomerRecord().getName());
                errMsgs.append(errMsg.toString());
                quickBooksDriver.setErrorMessage(errMsgs.toString());
            }
            // payments and postings are parallel lists and must have the same length. Payments for
            // other orders are skipped in exportModifiedPayment.
            for (int index = 0; index < payments.size(); index++) {
                POSTransactionRecord payment = payments.get(index);
                PostRecord posting = postings.get(index);
                exportModifiedPayment(payment, order, posting);
            }
        } catch (Exception e) {
            // order is dereferenced earlier in the try, so here it is not null in practice. The
            // rollback deletes the invoice (type 2) and any journal entries already created.
            logger.log(Level.SEVERE, appendException(errMsgs, e, order == null ? null : order.getMemo() + "\n\n"), e);
            rollbackTransaction(order, response, 2);
        }

        // errMsgs is filled only by the status-code branch or by the catch. Early returns on term
        // or ship-method failure skip this and return false.
        if (errMsgs.length() > 0) { // You should have returned before getting
            // here if everything was successful so
            // this has to be an error.
            quickBooksDriver.setErrorMessage(errMsgs.toString());
            logger.finer("Leaving createInvoice");
            return false;
        }

        logger.finer("Leaving createInvoice");
        return true;
    }

    /**
     * Makes the record's accounting ID match the QuickBooks account of the same name, copying the
     * list ID and edit sequence into the record when they differ. It throws only when no account
     * with that name is found.
     */
    public void checkAccount(ASAccountRecord asAccountRecord) throws Exception {
        // See if the accounting ID matches up to what is already in QB
        AccountRet ret = quickBooksDriver.getAccount(asAccountRecord.getName());

        if (ret == null || !ret.getListCore().getListID().equals(asAccountRecord.getAccountingID())) {
            // The account doesn't exist, or the ID in Fishbowl doesn't match
            // what is in QB
            if (ret == null) {
                throw new Exception("Account '" + asAccountRecord.getName()
                        + "' either doesn't exist, or the accounting id in Fishbowl no longer matches"
                        + " with the list id in QuickBooks");
            }
            asAccountRecord.setAccountingID(ret.getListCore().getListID());
            asAccountRecord.setAccountingHash(ret.getListCore().getEditSequence());
        }
    }

    /**
     * Export The payments transaction to QuickBooks
     *
     * @param payment
     * @param order
     * @param posting
     */
    private void exportModifiedPayment(POSTransactionRecord payment, IOrder order, PostRecord posting) {
        logger.finer("Entering exportModifiedPayment()");

        // Only payments tied to this order are changed; the rest are left untouched.
        if (payment.getSoID() != order.getId()) {
            logger.finer("Leaving exportModifiedPayment");
            return;
        }

        ReceivePaymentModRq receivePaymentModRq = new ReceivePaymentModRq();
        QBXML qbxml = new QBXML(receivePaymentModRq, OnError.CONTINUE_ON_ERROR);
        ReceivePaymentMod paymentMod = new ReceivePaymentMod();
        receivePaymentModRq.setReceivePaymentMod(paymentMod);

        TxnCoreMod transactionCore = new TxnCoreMod();
        String editSequence = posting.getEditSequence();
        String txnID = posting.getTxnID();
        transactionCore.setEditSequence(editSequence);
        transactionCore.setTxnID(txnID);
        paymentMod.setTxnCoreMod(transactionCore);

        AppliedToTxnMod applyTo = new AppliedToTxnMod();
        applyTo.setTxnID(order.getTxnID());
        Money paymentAmount;
        // The applied amount is capped at the order total. For example, a 120.00 payment on a
        // 100.00 order applies 100.00.
        if (payment.getAmount().lessThanOrEqualTo(order.getTotal())) {
            paymentAmount = payment.getAmount();
        } else {
            paymentAmount = order.getTotal();
        }
        applyTo.setPaymentAmount(paymentAmount.toStringNoSymbol());
        paymentMod.addAppliedToTxnMod(applyTo);

        QBXML response = null;
        try {
            // On a send failure response stays null, so the getResponse call below throws a
            // NullPointerException. The caller catches it and rolls back.
            response = qbConnectionManager.send(qbxml);
        } catch (Exception e) {
            quickBooksDriver.setErrorMessage(e.getMessage());
            e.printStackTrace();
        }

        ReceivePaymentModRs receivePaymentModRs = (ReceivePaymentModRs) response.getResponse(0, ReceivePaymentModRs.class);
        if (receivePaymentModRs != null) {
            if (receivePaymentModRs.getStatusCode() == 0) {
                logger.finer("Payment successfully applied");
            } else {
                logger.finer("Payment binding fails");
            }
        }

        logger.finer("Leaving exportModifiedPayment");

    }

    /**
     * Key used to merge journal pairs and to match returned lines to order items. Class names are
     * compared in upper case, and a null class counts the same as "". The list IDs must not be
     * null.
     */
    protected int createJournalEntryHashCode(String creditLineListID, String creditClassName, String debitLineListID,
                                             String debitClassName) {
        // This is the usual 17/31 hash combination. Different pairs can collide and would then be
        // merged.
        int hash = 17;

        // just in case if any of the parameters are null (which shouldn't be),
        // you don't want to throw NPEs
        if (creditClassName == null) {
            creditClassName = "";
        }
        if (debitClassName == null) {
            debitClassName = "";
        }

        // Class names are compared without regard to case
        creditClassName = creditClassName.toUpperCase(Locale.US);
        debitClassName = debitClassName.toUpperCase(Locale.US);

        hash = 31 * hash + creditLineListID.hashCode();
        hash = 31 * hash + creditClassName.hashCode();
        hash = 31 * hash + debitLineListID.hashCode();
        hash = 31 * hash + debitClassName.hashCode();
        return hash;
    }

    /**
     * Builds a key from the accounts and classes of the credit and debit lines
     * of the group, so groups with the same accounts and classes can be merged.
     *
     * @param journalGroup
     * @return
     */
    protected int createJournalEntryHashCode(DebitCreditGroup journalGroup) {
        JournalCreditLine journalCreditLine = journalGroup.getCredit();
        JournalDebitLine journalDebitLine = journalGroup.getDebit();
        String creditJournalName = getClassRefName(journalCreditLine);
        String debitJournalName = getClassRefName(journalDebitLine);

        return createJournalEntryHashCode(journalCreditLine.getAccountRef().getListID(), creditJournalName, journalDebitLine.getAccountRef().getListID(),
                debitJournalName);
    }

    protected String getClassRefName(JournalLineBase journalLine) {
        String name = "";
        if (journalLine.getClassRef() != null && journalLine.getClassRef().getFullName() != null) {
            name = journalLine.getClassRef().getFullName();
        }
        return name;
    }

    /**
     * When the key is already present, the new pair's amount is added to the existing pair, and
     * both sides are rounded and set to the sum. Because every pair is balanced, reading debit on
     * one side and credit on the other gives the same total. For example, 10.00 plus 5.25 makes
     * both lines 15.25.
     */
    protected void addJournalEntryToMap(DebitCreditGroup journalGroup, HashMap<Integer, DebitCreditGroup> journalEntryMap, IOrderItem orderItem,
                                        HashMap<Integer, List<IOrderItem>> orderItemsMap) {
        logger.finer("Entering addJournalEntryToMap()");
        Integer key = createJournalEntryHashCode(journalGroup);
        List<IOrderItem> orderItems;
        if (journalEntryMap.containsKey(key)) {
            DebitCreditGroup exitingGroup = journalEntryMap.get(key);
            JournalCreditLine prevJournalCreditLine = exitingGroup.getCredit();
            JournalDebitLine prevJournalDebitLine = exitingGroup.getDebit();
            Money amount = new Money(prevJournalDebitLine.getAmount());
            Money newAmount = new Money(journalGroup.getCredit().getAmount());
            amount = amount.add(newAmount);
            prevJournalCreditLine.setAmount(QBUtil.MoneyToQBAmtType(amount.round()));
            prevJournalDebitLine.setAmount(QBUtil.MoneyToQBAmtType(amount.round()));
            orderItems = orderItemsMap.get(key);
        } else {
            journalEntryMap.put(key, journalGroup);
            orderItems = new ArrayList<IOrderItem>();
            orderItemsMap.put(key, orderItems);
        }
        orderItems.add(orderItem);
        logger.finer("Leaving addJournalEntryToMap");
    }

    /**
     * All qualifying pairs go into one JournalEntryAdd request, created lazily, and numOfRequests
     * is raised once. A pair is skipped when both lines hit the same account, unless alwaysExport
     * is set.
     */
    protected void addJournalEntryRequests(HashMap<Integer, DebitCreditGroup> journalEntryMap, QBXML qbxmlRq, IOrder order, boolean alwaysExport) {
        logger.finer("Entering addJournalEntryRequests()");
        JournalEntryAdd journalEntry = null;
        for (DebitCreditGroup journalGroup : journalEntryMap.values()) {
            if (alwaysExport
                    || quickBooksDriver.isJournalEntryAffectingDifferentAccounts(journalGroup.getDebit(), journalGroup.getCredit())) {
                if (journalEntry == null) {
                    JournalEntryAddRq journalEntryAddRq = new JournalEntryAddRq();
                    qbxmlRq.addRequest(journalEntryAddRq);
                    journalEntry = new JournalEntryAdd();
                    journalEntryAddRq.setJournalEntryAdd(journalEntry);
                    order.incNumOfRequests();
                }

                JournalEntryAdd.Choice debitChoice = new JournalEntryAdd.Choice();
                debitChoice.setJournalDebitLine(journalGroup.getDebit());
                journalEntry.addChoice(debitChoice);

                JournalEntryAdd.Choice creditChoice = new JournalEntryAdd.Choice();
                creditChoice.setJournalCreditLine(journalGroup.getCredit());
                journalEntry.addChoice(creditChoice);

                // Every pair uses the order date, so setting it again for each pair changes
                // nothing.
                journalEntry.setTxnDate(QBUtil.DateToQBDate(order.getDate()));
            }
        }
        logger.finer("Leaving addJournalEntryRequests");
    }

    /**
     * Records QuickBooks' IDs on the order after a successful add. Status 3231 marks the order
     * unposted without an error. Any other non-zero status throws the status message. The callers
     * only reach this with status 0.
     */
    protected void handleGoodStatusCode(int statusCode, String statusMessage, IOrder order, String refNumber, String txnID, String editSequence, int txnNumber,
                                        String datePosted) throws Exception {

        logger.finer("Entering handleGoodStatusCode()");

        if (statusCode == 0) { // The transaction
            // was
            // successfully
            // created.
            order.setPosted(true);
            order.setRefNumber(refNumber);
            order.setTxnID(txnID);
            order.setEditSequence(editSequence);
            order.setTxnNumber(txnNumber);
            // datePosted is the QuickBooks TimeCreated value, converted from qbXML date-time
            // format.
            order.setDatePosted(QBUtil.qbDateTimeToDate(datePosted));
        } else if (statusCode == 3231) {
            // Not posted, but not treated as an error
            order.setPosted(false);
        } else {
            order.setPosted(false);
            throw new Exception(statusMessage);
        }
        logger.finer("Leaving handleGoodStatusCode");
    }

    /**
     * Adds the exception text plus context to errMsgs, with blank-line separators between entries,
     * and returns only the new part for logging.
     */
    private String appendException(StringBuilder errMsgs, Exception e, String contextualOutput) {
        StringBuilder msg = new StringBuilder();
        if (e.getMessage() != null) {
            msg.append(e.getMessage());
        }
        if (contextualOutput != null) {
            msg.append("\n\n").append(contextualOutput);
        }

        if (errMsgs.length() != 0) {
            errMsgs.append("\n\n");
        }
        errMsgs.append(msg);

        return msg.toString();
    }

    /**
     * This method will take a sales order on the arrayList as a parameter. It
     * will create a sales receipt within QuickBooks based on the sales order
     * that is passed to be processed.
     *
     * @param order The sales order to be used to create the sales receipt.
     * @return True if the sales receipt was successfully created in
     * QuickBooks, false otherwise.
     */
    @Override
    public boolean createSalesReceipt(IOrder order) {
        return createSalesReceipt(order, false);
    }

    @Override
    public boolean createSalesReceipt(IOrder order, boolean isBatch) {
        boolean alwaysExport = getAlwaysExportFlag();
        boolean putOrderNumberInCustomField = Boolean.valueOf(System.getProperty("ExportSONumToOther", "true"));
        boolean syncFBOrderNumWithAccountingOrderNum = Boolean.valueOf(System.getProperty("ExportFBOrderNumToAcctOrderNum", "false"));

        TaxRateManager taxRateManager = TaxRateManager.getInstance(quickBooksDriver.getDbManager());
        VendorManager vendorManager = VendorManager.getInstance(quickBooksDriver.getDbManager());

        StringBuilder errMsgs = new StringBuilder();
        QBXML response = null;
        try {
            if (quickBooksDriver.curTrackingSalesTax || order.getSalesTaxRef().equalsIgnoreCase("None")) {
                // QuickBooks tracks sales tax, or the order has no sales tax rate
            } else {
                StringBuilder msg = new StringBuilder();
                msg.append("Fishbowl is tracking sales tax and QuickBooks is not.");
                throw new Exception(msg.toString());

            }

            SalesReceiptAddRq salesReceiptAddRq = new SalesReceiptAddRq();
            QBXML qbxml = new QBXML(salesReceiptAddRq, OnError.STOP_ON_ERROR);
            SalesReceiptAdd salesReceipt = new SalesReceiptAdd();
            salesReceiptAddRq.setSalesReceiptAdd(salesReceipt);

            if (!order.getMemo().trim().isEmpty()) {
                salesReceipt.setMemo(order.getMemo());
            }

            if (putOrderNumberInCustomField) {
                salesReceipt.setOther(order.getRefNumber());
            }

            // In batch mode the reference number is never synced, and the payment method and check
            // number below are not set either.
            if (syncFBOrderNumWithAccountingOrderNum && isBatch == false) {
                salesReceipt.setRefNumber(getSORefNumber(order));
            }

            salesReceipt.setTxnDate(QBUtil.DateToQBDate(order.getDate()));
            salesReceipt.setToBePrinted(true);
            boolean alwaysSetToBeEmailed = Boolean.parseBoolean(System.getProperty("AlwaysSetToBeEmailed", "false"));
            salesReceipt.setToBeEmailed(alwaysSetToBeEmailed);

            CustomerRecord customerRecord = order.getCustomerRecord();
            String customerName = Util.trimAroundColon(customerRecord.getName());
            if (customerName == null || customerName.trim().isEmpty()) {
                throw new Exception("Sales order must have a customer.");
            }
            if (quickBooksDriver.mapCustomers) {
                // If I have been told that everything should go to
                // FB_Customer. Then just use that customer and move on
                salesReceipt.setCustomerRefFullName("FB_Customer");
            } else { // If not, then I the customer needs to be inserted into
                // QB

                if (!insureCustomerExists(customerRecord, order.getCustomerAddressRecord(), false)) // Check
                // to
                // see
                // if
                // the
                // customer
                // exists
                {
                    throw new Exception(quickBooksDriver.getErrorMessage());
                }
                salesReceipt.setCustomerRefListID(customerRecord.getAccountingID());
            }

            salesReceipt.setBillAddress(new AddressData());
            salesReceipt.setShipAddress(new AddressData());

            quickBooksDriver.getQBUtil().loadAddress(salesReceipt.getBillAddress(), order.getBillToAddressRecord());
            quickBooksDriver.getQBUtil().loadAddress(salesReceipt.getShipAddress(), order.getShipToAddressRecord());

            IPayment payment = order.getPayment();

            String paymentMethod = payment.getPaymentMethod();

            // create the payment method, if it doesn't already exists
            if (!insurePaymentMethodExists(paymentMethod)) {
                throw new Exception(quickBooksDriver.getErrorMessage());
            }
            if (!isBatch) {
                salesReceipt.setPaymentMethodRefFullName(paymentMethod);
                salesReceipt.setCheckNumber(payment.getCheckNumber());
            }

            if (!payment.getDepositToAccount().getName().trim().isEmpty()) {
                checkAccount(payment.getDepositToAccount());
                salesReceipt.setDepositToAccountRefListID(payment.getDepositToAccount().getAccountingID());
            }

            if (!order.getCarrier().trim().isEmpty()) {
                String carrier = order.getCarrier();
                if (!insureShipMethodExists(carrier)) {
                    // As in createInvoice, a ship method failure here returns false.
                    return false;
                }
                salesReceipt.setShipMethodRefFullName(carrier);
            }

            if (!order.getFOBPoint().equals("")) {
                salesReceipt.setFOB(order.getFOBPoint());
            }

            if (quickBooksDriver.curTrackingSalesTax) {
                salesReceipt.setCustomerSalesTaxCodeRefFullName(order.getCustomerSalesTaxRef());
                String salesTaxRef = order.getSalesTaxRef();
                if (!insureSalesTaxRefExists(salesTaxRef, order.getSalesTaxRate(), order.getSalesTaxAgency())) {
                    throw new Exception(quickBooksDriver.getErrorMessage());
                }
                salesReceipt.setItemSalesTaxRefFullName(salesTaxRef);
            }

            if (order.getSalesRepInitials() != null && !order.getSalesRepInitials().trim().isEmpty()) {
                if (!insureSalesmanExists(order.getSalesRepSysUser(), order.getSalesRepInitials())) // See if the
                // sales
                // rep
                // exists
                // in QB
                {
                    throw new Exception("The Fishbowl user \"" + order.getSalesRep() + "\" does not have a QuickBooks sales rep with matching initials ("
                            + order.getSalesRepInitials() + ").");
                }
                salesReceipt.setSalesRepRefFullName(order.getSalesRepInitials());
            }

            if (quickBooksDriver.trackingClasses) { // Only pass over class
                // information if we are
                // tracking classes
                if (order.getQbClass() != null) { // Make sure that the Class
                    // name is not null and
                    // exists in QB
                    String fullClassName = order.getQbClass();
                    if (!insureClassExists(fullClassName)) {
                        throw new Exception(quickBooksDriver.getErrorMessage());
                    }
                    salesReceipt.setClassRefFullName(fullClassName);
                }
            }

            List<IOrderItem> itemList = order.getItemList();

            if (itemList.isEmpty()) {
                throw new Exception("Sales receipt doesn't contain any items.");
            }

            ArrayList<SalesReceiptAdd.Choice> choiceList = new ArrayList<SalesReceiptAdd.Choice>();
            salesReceipt.setChoiceList(choiceList);

            HashMap<Integer, DebitCreditGroup> journalEntryMap = new HashMap<Integer, DebitCreditGroup>();
            HashMap<Integer, List<IOrderItem>> orderItemsMap = new HashMap<Integer, List<IOrderItem>>();

            for (IOrderItem orderItem : itemList) {
                // This mirrors createInvoice: types 2 and 3 use the expense account as income when
                // the total is positive, and the expense account is always cleared.
                if (orderItem.getOrderItemType() == 2 || orderItem.getOrderItemType() == 3) {
                    if (order.getTotal().isPositive()) {
                        orderItem.setIncomeASAccountRecord(orderItem.getExpenseAccount());
                        orderItem.setExpenseAccount(null);
                    } else {
                        // Removing the expense account from the discount item
                        orderItem.setExpenseAccount(null);
                    }

                }

                SalesReceiptAdd.Choice choice = new SalesReceiptAdd.Choice();
                SalesReceiptLineAdd item = new SalesReceiptLineAdd();
                choice.setSalesReceiptLineAdd(item);
                choiceList.add(choice);

                // A line matching this marker description, with no part type and a quantity of -1,
                // stays on the receipt as an empty line. It skips the journal-entry step as well
                // because of the continue.
                if (orderItem.getDescription().equals("Skip me I'm blank") && orderItem.getPartType() == null && orderItem.getQuantity().equals(-1)) {
                    // Blank line: it is exported empty and gets no journal entries
                    continue;
                } else {
                    item.setTxnLineCorePriceLevelItemRefFullName(orderItemToQBItem(orderItem));
                    if (orderItem.getOther1() != null) {
                        item.setOther1(orderItem.getOther1());
                    }

                    if (orderItem.getOther2() != null) {
                        item.setOther2(orderItem.getOther2());
                    }

                    if (orderItem.getIncomeASAccountRecord() != null) { // Checks
                        // for
                        // a
                        // null
                        // pointer
                        // exception
                        ASAccountRecord asAccountRecord = orderItem.getIncomeASAccountRecord(); // get
                        // the
                        // account
                        // off
                        // the
                        // order
                        // item
                        checkAccount(asAccountRecord); // See if this account
                        // needs to be created
                        item.setOverrideItemAccountRefListID(asAccountRecord.getAccountingID()); // Setup
                        // the
                        // sales
                        // receipt
                        // line
                        // using
                        // the
                        // ListID
                        // associated
                        // with
                        // the
                        // account
                        // in
                        // Fishbowl

                    }

                    if (order.isTrackingSalesTax() && orderItem.getOrderItemType() != 1) {
                        if (AccountingModule.isAu()) {
                            item.setSalesTaxCodeRefFullName(orderItem.getTaxCode());
                        } else {
                            if (orderItem.isTaxable()) {
                                item.setSalesTaxCodeRefFullName(quickBooksDriver.taxableSalesTaxCodeRef);
                            } else {
                                item.setSalesTaxCodeRefFullName(quickBooksDriver.nonTaxableSalesTaxCodeRef);
                            }
                        }
                    }

                    if (quickBooksDriver.trackingClasses && orderItem.getQbClass() != null && orderItem.getOrderItemType() != 1) {
                        String fullClassName = orderItem.getQbClass();
                        if (!insureClassExists(fullClassName)) {
                            throw new Exception(quickBooksDriver.getErrorMessage());
                        }
                        item.setTxnLineCorePriceLevelClassRefFullName(fullClassName);
                    }

                    item.getTxnLineCorePriceLevel().setDesc(orderItem.getDescription());

                    if (orderItem.getOrderItemType() == 0 || orderItem.getOrderItemType() == 7
                            || orderItem.getOrderItemType() == 4) {
                        item.getTxnLineCorePriceLevel().setQuantity(QBUtil.QuantityToQBQuantype(orderItem.getQuantity()));
                        item.getTxnLineCorePriceLevel().setRate(QBUtil.MoneyToQBPriceType(orderItem.getUnitAmount()));
                    } else if (orderItem.getOrderItemType() == 2) {
                        item.getTxnLineCorePriceLevel().setRate(QBUtil.MoneyToQBPriceType(orderItem.getUnitAmount()));
                    } else if (orderItem.getOrderItemType() == 3) {
                        // Unlike the invoice path, this uses double arithmetic and
                        // Double.toString, so 0.15 may come out as 15.000000000000002.
                        double percent = orderItem.getQuantity().doubleValue() * 100;
                        item.getTxnLineCorePriceLevel().setRatePercent(Double.toString(percent));
                    } else if (orderItem.getOrderItemType() == 5) {
                        String salesTaxRef = orderItem.getName();
                        TaxRateRecord taxRateRecord = taxRateManager.findByName(salesTaxRef);
                        int vendorID = taxRateRecord.getVendorID();
                        VendorRecord vendorRecord = vendorManager.findByID(vendorID);

                        if (!insureSalesTaxRefExists(salesTaxRef, taxRateRecord.getRate(), vendorRecord.getName())) {
                            throw new Exception(quickBooksDriver.getErrorMessage());
                        }
                        if (taxRateRecord.getTypeID() == TaxRateTypeConst.FLAT_RATE.getId()) {
                            item.getTxnLineCorePriceLevel().setAmount(QBUtil.MoneyToQBPriceType(taxRateRecord.getUnitCost()));
                        }
                        item.setSalesTaxCodeRef(null);
                    }
                }

                createJournalEntriesForOrders(order, orderItem, journalEntryMap, orderItemsMap);
            }

            if (journalEntryMap.values().size() > 0) {
                addJournalEntryRequests(journalEntryMap, qbxml, order, alwaysExport);
            }

            response = qbConnectionManager.send(qbxml);

            SalesReceiptAddRs salesReceiptAddRs = (SalesReceiptAddRs) response.getResponse(0, SalesReceiptAddRs.class);

            int statusCode = salesReceiptAddRs.getStatusCode();
            if (statusCode == 0) { // If the status code was
                // good, continue on
                SalesReceiptRet salesReceiptRet = salesReceiptAddRs.getSalesReceiptRet();
                handleGoodStatusCode(salesReceiptAddRs.getStatusCode(), salesReceiptAddRs.getStatusMessage(), order, salesReceiptRet.getRefNumber(), salesReceiptRet
                        .getTxnCore().getTxnID(), salesReceiptRet.getTxnCore().getEditSequence(), salesReceiptRet.getTxnCore().getTxnNumber(), salesReceiptRet.getTxnCore().getTimeCreated());
                handleJournalEntries(response, orderItemsMap);

            } else { // The error is here take care of it
                order.setPosted(false);

                StringBuilder errMsg = new StringBuilder();
                errMsg.append(salesReceiptAddRs.getStatusMessage());
                errMsg.append("\nAn error occurred creating the sales receipt (");
                errMsg.append(order.getMemo());
                errMsg.append(").");
                errMsg.append("\nThe sales receipt has a customer of \n").append(order.getCustomerRecord().getName());
                errMsgs.append(errMsg.toString());
                quickBooksDriver.setErrorMessage(errMsgs.toString());

            }
        } catch (Exception e) {
            // Here the rollback runs before logging, the reverse of the order in the other create
            // methods. Type 5 deletes a sales receipt.
            rollbackTransaction(order, response, 5);
            logger.log(Level.SEVERE, appendException(errMsgs, e, order == null ? null : order.getMemo() + "\n\n"), e);
        }

        if (errMsgs.length() > 0) { // You should have returned before getting
            // here if everything was successful so
            // this has to be an error.
            quickBooksDriver.setErrorMessage(errMsgs.toString());
            return false;
        }
        return true;
    }

    /**
     * Adds up to one journal pair per order item. Shipping items with a non-zero rounded variance
     * post COGS against shipping accrual. Other items that have a non-zero rounded COGS, or that
     * are inventory parts, post COGS against inventory asset. Type 7 lines are excluded from the
     * second branch.
     */
    private void createJournalEntriesForOrders(IOrder order, IOrderItem orderItem, HashMap<Integer, DebitCreditGroup> journalEntryMap,
                                               HashMap<Integer, List<IOrderItem>> orderItemsMap) throws Exception {
        logger.finer("Entering createJournalEntriesForOrders()");
        // Shipping items export their total variance between COGS and the shipping accrual account
        if (orderItem.getPartType() == PartTypeConst.SHIPPING && !orderItem.getTotalVariance().round().isZero()) {
            checkAccount(orderItem.getCogsAccount());
            checkAccount(orderItem.getShippingAccrualAccount());
            String debitAccountingID = orderItem.getCogsAccount().getAccountingID();
            String creditAccountingID = orderItem.getShippingAccrualAccount().getAccountingID();
            Money amount = orderItem.getTotalVariance();
            DebitCreditGroup group = createJournalEntryGroup(debitAccountingID, creditAccountingID, amount, order, orderItem);
            addJournalEntryToMap(group, journalEntryMap, orderItem, orderItemsMap);
        }

        // Other items export their cost of goods sold between COGS and the inventory asset account
        if ((!orderItem.getCostOfGoodsSold().round().isZero() || orderItem.getPartType() == PartTypeConst.INVENTORY) && orderItem.getOrderItemType() != 7
                && orderItem.getPartType() != PartTypeConst.SHIPPING) {
            checkAccount(orderItem.getCogsAccount());
            checkAccount(orderItem.getInventoryAssetAccount());
            String debitAccountingID = orderItem.getCogsAccount().getAccountingID();
            String creditAccountingID = orderItem.getInventoryAssetAccount().getAccountingID();
            Money amount = orderItem.getCostOfGoodsSold();
            DebitCreditGroup group = createJournalEntryGroup(debitAccountingID, creditAccountingID, amount, order, orderItem);
            addJournalEntryToMap(group, journalEntryMap, orderItem, orderItemsMap);
        }
        logger.finer("Leaving createJournalEntriesForOrders");
    }

    private DebitCreditGroup createJournalEntryGroup(String debitAccountingID, String creditAccountingID, Money amount, IOrder order,
                                                     IOrderItem orderItem) throws Exception {
        String customerListID = order.getCustomerRecord().getAccountingID();
        JournalDebitLine journalDebitLine = new JournalDebitLine();
        JournalCreditLine journalCreditLine = new JournalCreditLine();
        DebitCreditGroup group = new DebitCreditGroup(journalDebitLine, journalCreditLine);

        // QuickBooks line amounts are sent as positive values. A negative amount is made positive
        // and the two accounts are swapped, so -8.00 from COGS to inventory becomes 8.00 from
        // inventory to COGS.
        if (amount.isNegative()) {
            amount = amount.negate();
            // swap the credit and debits
            String tmpAccountingID = debitAccountingID;
            debitAccountingID = creditAccountingID;
            creditAccountingID = tmpAccountingID;
        }

        String memo = order.getMemo();

        journalDebitLine.setAccountRefListID(debitAccountingID);
        journalDebitLine.setAmount(QBUtil.MoneyToQBAmtType(amount.round()));
        journalDebitLine.setMemo(memo);

        journalCreditLine.setAccountRefListID(creditAccountingID);
        journalCreditLine.setAmount(QBUtil.MoneyToQBAmtType(amount.round()));
        journalCreditLine.setMemo(memo);

        // Attach the customer (or FB_Customer when mapping customers) to both lines
        if (isAddCustomerRefToInventoryJE()) {
            if (quickBooksDriver.mapCustomers) {
                journalDebitLine.setEntityRefFullName("FB_Customer");
                journalCreditLine.setEntityRefFullName("FB_Customer");
            } else {
                journalDebitLine.setEntityRefListID(customerListID);
                journalCreditLine.setEntityRefListID(customerListID);
            }
        }

        if (quickBooksDriver.trackingClasses && orderItem.getQbClass() != null) {
            String fullClassName = orderItem.getQbClass().trim();
            // If the class cannot be ensured, the lines go without a class rather than failing.
            if (quickBooksDriver.getQBExport().insureClassExists(fullClassName)) {
                // When we are tracking classes and there is class information
                // exported with each journal
                journalDebitLine.setClassRefFullName(fullClassName);
                journalCreditLine.setClassRefFullName(fullClassName);
            }
        }
        return group;
    }

    /**
     * Writes the journal entry's IDs back onto the order items. It expects the JournalEntryAdd at
     * response index 1 and lines in debit/credit pairs as added by addJournalEntryRequests. Either
     * order within a pair is accepted.
     */
    private void handleJournalEntries(QBXML qbxmlRs, HashMap<Integer, List<IOrderItem>> orderItemsMap) throws Exception {
        logger.finer("Entering handleJournalEntries()");

        // A response of size 1 or less means no journal request was sent.
        if (qbxmlRs.getResponseSize() <= 1) {
            return;
        }

        JournalEntryAddRs journalEntryAddRs = (JournalEntryAddRs) qbxmlRs.getResponse(1, JournalEntryAddRs.class);
        if (journalEntryAddRs.getStatusCode() != 0) {
            throw new Exception(journalEntryAddRs.getStatusMessage());
        }

        JournalEntryRet journalEntryRet = journalEntryAddRs.getJournalEntryRet();

        for (int i = 0; i < journalEntryRet.sizeChoiceList(); i = i + 2) {
            JournalEntryRet.Choice choice = journalEntryRet.getChoice(i);
            JournalDebitLine debitJournalLine = choice.getJournalDebitLine();
            JournalCreditLine creditJournalLine = null;
            if (debitJournalLine == null) {
                creditJournalLine = choice.getJournalCreditLine();
            }

            choice = journalEntryRet.getChoice(i + 1);
            if (creditJournalLine == null) {
                creditJournalLine = choice.getJournalCreditLine();
            } else {
                debitJournalLine = choice.getJournalDebitLine();
            }

            String creditJournalName = getClassRefName(creditJournalLine);
            String debitJournalName = getClassRefName(debitJournalLine);

            // The key is rebuilt from the returned lines, so the list IDs and class names
            // QuickBooks returns must match what was sent. Otherwise the items are not found and
            // an exception follows.
            int key = createJournalEntryHashCode(creditJournalLine.getAccountRef().getListID(), creditJournalName, debitJournalLine.getAccountRef().getListID(),
                    debitJournalName);

            List<IOrderItem> orderItems = orderItemsMap.get(key);
            if (orderItems == null) {
                throw new Exception("Unable to find order items.");
            }
            // Store the TxnID, EditSequence, RefNumber, and TxnLineID of the
            // Journal entries so they can be deleted/edited.
            for (IOrderItem orderItem : orderItems) {
                orderItem.setTxnID(journalEntryRet.getTxnCore().getTxnID());
                orderItem.setEditSequence(journalEntryRet.getTxnCore().getEditSequence());
                orderItem.setRefNumber(journalEntryRet.getRefNumber());
                // Every item in the group gets the debit line's ID.
                orderItem.setTxnLineID(debitJournalLine.getTxnLineID());
            }
        }
        logger.finer("Leaving handleJournalEntries");
    }

    protected boolean isAddCustomerRefToInventoryJE() {
        SysPropertiesManager sysPropertiesManager = getSysPropertiesManager();
        return sysPropertiesManager.getBooleanSysProperty("addCustomerRefToInventoryJE", true);
    }

    /**
     * This method will take a return order on the arrayList as a parameter. It
     * will create a credit memo within QuickBooks based on the return order
     * that is passed to be processed.
     *
     * @param order The order to be used to create the credit memo.
     * @return True if the credit memo was successfully created in QuickBooks,
     * false otherwise.
     */
    @Override
    public boolean createCreditMemo(IOrder order) {
        logger.finer("Entering createCreditMemo()");

        TaxRateManager taxRateManager = TaxRateManager.getInstance(quickBooksDriver.getDbManager());
        VendorManager vendorManager = VendorManager.getInstance(quickBooksDriver.getDbManager());
        boolean alwaysExport = getAlwaysExportFlag();
        boolean putOrderNumberInCustomField = Boolean.valueOf(System.getProperty("ExportSONumToOther", "true"));
        boolean syncFBOrderNumWithAccountingOrderNum = Boolean.valueOf(System.getProperty("ExportFBOrderNumToAcctOrderNum", "false"));

        StringBuilder errMsgs = new StringBuilder();
        QBXML response = null;
        try {
            if (quickBooksDriver.curTrackingSalesTax || order.getSalesTaxRef().equalsIgnoreCase("None")) {
                // QuickBooks tracks sales tax, or the order has no sales tax rate
            } else {
                StringBuilder msg = new StringBuilder();
                msg.append("Fishbowl is tracking sales tax and QuickBooks is not.");
                throw new Exception(msg.toString());
            }

            CreditMemoAddRq creditMemoAddRq = new CreditMemoAddRq();
            CreditMemoAdd creditMemoAdd = new CreditMemoAdd();
            creditMemoAddRq.setCreditMemoAdd(creditMemoAdd);
            QBXML qbxml = new QBXML(creditMemoAddRq, OnError.STOP_ON_ERROR);
            CustomerRecord customerRecord = order.getCustomerRecord();
            String customerName = Util.trimAroundColon(customerRecord.getName());
            if (customerName == null || customerName.trim().isEmpty()) {
                throw new Exception("Sales order must have a customer.");
            }
            if (quickBooksDriver.mapCustomers) {
                // If I have been told that everything should go to FB_Customer.
                // Then just use that customer and move on
                creditMemoAdd.setCustomerRefFullName("FB_Customer");
            } else { // If not, then I the customer needs to be inserted into QB

                if (!insureCustomerExists(customerRecord, order.getCustomerAddressRecord(), false)) // Check
                // to
                // see
                // if
                // the
                // customer
                // exists
                {
                    throw new Exception(quickBooksDriver.getErrorMessage());
                }
                creditMemoAdd.setCustomerRefListID(customerRecord.getAccountingID());
            }

            creditMemoAdd.setBillAddress(new AddressData());
            creditMemoAdd.setShipAddress(new AddressData());
            quickBooksDriver.getQBUtil().loadAddress(creditMemoAdd.getBillAddress(), order.getBillToAddressRecord());
            quickBooksDriver.getQBUtil().loadAddress(creditMemoAdd.getShipAddress(), order.getShipToAddressRecord());
            creditMemoAdd.setTxnDate(QBUtil.DateToQBDate(order.getDate()));
            creditMemoAdd.setMemo(order.getMemo());
            creditMemoAdd.setToBePrinted(true);

            if (putOrderNumberInCustomField) {
                creditMemoAdd.setOther(order.getRefNumber());
            }

            if (syncFBOrderNumWithAccountingOrderNum) {
                creditMemoAdd.setRefNumber(getSORefNumber(order));
            }
            boolean alwaysSetToBeEmailed = Boolean.parseBoolean(System.getProperty("AlwaysSetToBeEmailed", "false"));
            creditMemoAdd.setToBeEmailed(alwaysSetToBeEmailed);

            if (!order.getCustomerPONumber().trim().isEmpty()) {
                creditMemoAdd.setPONumber(order.getCustomerPONumber());
            }

            String paymentTermsStr = order.getPaymentTerm();
            if (paymentTermsStr != null && !paymentTermsStr.trim().isEmpty()) {
                if (!insurePaymentTermExists(paymentTermsStr, order.getPaymentTermsRecord())) // Check
                // to
                // see
                // if
                // the
                // payment
                // term
                // exists
                {
                    return false;
                }
                creditMemoAdd.setTermsRefFullName(paymentTermsStr);
            }

            if (order.getSalesRepInitials() != null && !order.getSalesRepInitials().trim().isEmpty()) {
                if (!insureSalesmanExists(order.getSalesRepSysUser(), order.getSalesRepInitials())) // See if the
                // sales rep
                // exists
                // in QB
                {
                    throw new Exception("The Fishbowl user \"" + order.getSalesRep() + "\" does not have a QuickBooks sales rep with matching initials ("
                            + order.getSalesRepInitials() + ").");
                }
                creditMemoAdd.setSalesRepRefFullName(order.getSalesRepInitials());
            }

            if (quickBooksDriver.trackingClasses) { // Only pass over class
                // information if we are
                // tracking classes
                if (order.getQbClass() != null) { // Make sure that the Class
                    // name is not null and
                    // exists in QB
                    String fullClassName = order.getQbClass();
                    if (!insureClassExists(fullClassName)) {
                        throw new Exception(quickBooksDriver.getErrorMessage());
                    }
                    creditMemoAdd.setClassRefFullName(fullClassName);
                }
            }

            List<IOrderItem> itemList = order.getItemList();
            if (itemList.isEmpty()) {
                // With no lines, this returns false without setting an error message.
                return false;
            }

            ArrayList<CreditMemoAdd.Choice> choiceList = new ArrayList<CreditMemoAdd.Choice>();
            creditMemoAdd.setChoiceList(choiceList);

            HashMap<Integer, DebitCreditGroup> journalEntryMap = new HashMap<Integer, DebitCreditGroup>();
            HashMap<Integer, List<IOrderItem>> orderItemsMap = new HashMap<Integer, List<IOrderItem>>();

            for (IOrderItem orderItem : itemList) {
                CreditMemoAdd.Choice choice = new CreditMemoAdd.Choice();
                CreditMemoLineAdd item = new CreditMemoLineAdd();
                choice.setCreditMemoLineAdd(item);
                choiceList.add(choice);

                item.setTxnLineCorePriceLevelItemRefFullName(orderItemToQBItem(orderItem));

                if (orderItem.getOther1() != null) {
                    item.setOther1(orderItem.getOther1());
                }

                if (orderItem.getOther2() != null) {
                    item.setOther2(orderItem.getOther2());
                }

                if (orderItem.getIncomeASAccountRecord() != null) { // Checks
                    // for a
                    // null
                    // pointer
                    // exception
                    ASAccountRecord asAccountRecord = orderItem.getIncomeASAccountRecord(); // get
                    // the
                    // account
                    // off
                    // the
                    // order
                    // item
                    checkAccount(asAccountRecord); // See if this account
                    // needs to be created
                    item.setOverrideItemAccountRefListID(asAccountRecord.getAccountingID()); // Setup
                    // the
                    // credit
                    // memo
                    // line
                    // using
                    // the
                    // ListID
                    // associated
                    // with
                    // the
                    // account
                    // in
                    // Fishbowl

                }

                if (quickBooksDriver.curTrackingSalesTax && orderItem.getOrderItemType() != 1) {
                    if (AccountingModule.isAu()) {
                        item.setSalesTaxCodeRefFullName(orderItem.getTaxCode());
                    } else {
                        if (orderItem.isTaxable()) {
                            item.setSalesTaxCodeRefFullName(quickBooksDriver.taxableSalesTaxCodeRef);
                        } else {
                            item.setSalesTaxCodeRefFullName(quickBooksDriver.nonTaxableSalesTaxCodeRef);
                        }
                    }

                }
                if (quickBooksDriver.trackingClasses && orderItem.getQbClass() != null && orderItem.getOrderItemType() != 1) {
                    String fullClassName = orderItem.getQbClass();
                    if (!insureClassExists(fullClassName)) {
                        throw new Exception(quickBooksDriver.getErrorMessage());
                    }
                    item.setTxnLineCorePriceLevelClassRefFullName(fullClassName);
                }

                item.getTxnLineCorePriceLevel().setDesc(orderItem.getDescription());

                if (orderItem.getOrderItemType() == 0 || orderItem.getOrderItemType() == 7
                        || orderItem.getOrderItemType() == 4) {
                    item.getTxnLineCorePriceLevel().setQuantity(QBUtil.QuantityToQBQuantype(orderItem.getQuantity()));
                    // Returns send the unit amount negated. Type 2 lines use the absolute rate and
                    // are forced to the FB_Item item.
                    Money rate = orderItem.getUnitAmount().negate();
                    item.getTxnLineCorePriceLevel().setRate(QBUtil.MoneyToQBPriceType(rate));
                } else if (orderItem.getOrderItemType() == 2) {
                    Money rate = orderItem.getUnitAmount().abs();
                    item.getTxnLineCorePriceLevel().setRate(QBUtil.MoneyToQBPriceType(rate));
                    item.getTxnLineCorePriceLevel().getItemRef().setFullName("FB_Item");
                } else if (orderItem.getOrderItemType() == 3) {
                    double percent = orderItem.getQuantity().multiply(100.0).doubleDisplayValue();
                    item.getTxnLineCorePriceLevel().setRatePercent(Double.toString(percent));
                } else if (orderItem.getOrderItemType() == 5) {
                    String salesTaxRef = orderItem.getName();
                    TaxRateRecord taxRateRecord = taxRateManager.findByName(salesTaxRef);
                    int vendorID = taxRateRecord.getVendorID();
                    VendorRecord vendorRecord = vendorManager.findByID(vendorID);

                    if (!insureSalesTaxRefExists(salesTaxRef, taxRateRecord.getRate(), vendorRecord.getName())) {
                        throw new Exception(quickBooksDriver.getErrorMessage());
                    }
                    if (taxRateRecord.getTypeID() == TaxRateTypeConst.FLAT_RATE.getId()) {
                        item.getTxnLineCorePriceLevel().setAmount(QBUtil.MoneyToQBPriceType(taxRateRecord.getUnitCost()));
                    }
                    item.setSalesTaxCodeRef(null);
                }

                createJournalEntriesForOrders(order, orderItem, journalEntryMap, orderItemsMap);
            }

            if (journalEntryMap.values().size() > 0) {
                addJournalEntryRequests(journalEntryMap, qbxml, order, alwaysExport);
            }
            // Unlike invoices and receipts, the header tax fields here are set after the lines are
            // built. The lines, however, are checked against curTrackingSalesTax rather than
            // order.isTrackingSalesTax().
            if (quickBooksDriver.curTrackingSalesTax) {
                creditMemoAdd.setCustomerSalesTaxCodeRefFullName(order.getCustomerSalesTaxRef());
                String salesTaxRef = order.getSalesTaxRef();
                if (!insureSalesTaxRefExists(salesTaxRef, order.getSalesTaxRate(), order.getSalesTaxAgency())) {
                    throw new Exception(quickBooksDriver.getErrorMessage());
                }
                creditMemoAdd.setItemSalesTaxRefFullName(order.getSalesTaxRef());
            }

            response = qbConnectionManager.send(qbxml);
            CreditMemoAddRs creditMemoAddRs = (CreditMemoAddRs) response.getResponse(0, CreditMemoAddRs.class);

            int statusCode = creditMemoAddRs.getStatusCode();
            if (statusCode == 0) { // If the status code was
                // good, continue on
                CreditMemoRet creditMemoRet = creditMemoAddRs.getCreditMemoRet();
                handleGoodStatusCode(creditMemoAddRs.getStatusCode(), creditMemoAddRs.getStatusMessage(), order, creditMemoRet.getRefNumber(), creditMemoRet
                        .getTxnCore().getTxnID(), creditMemoRet.getTxnCore().getEditSequence(), creditMemoRet.getTxnCore().getTxnNumber(), creditMemoRet.getTxnCore()
                        .getTimeCreated());
                handleJournalEntries(response, orderItemsMap);

            } else { // The error is here take care of it
                order.setPosted(false);

                StringBuilder errMsg = new StringBuilder();
                errMsg.append(creditMemoAddRs.getStatusMessage());
                errMsg.append("\nAn error occurred creating the credit memo (");
                errMsg.append(order.getMemo());
                errMsg.append(").");
                errMsg.append("\nThe credit memo has a customer of \n").append(order.getCustomerRecord().getName());
                errMsgs.append(errMsg.toString());
                quickBooksDriver.setErrorMessage(errMsgs.toString());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, appendException(errMsgs, e, order == null ? null : order.getMemo() + "\n\n"), e);
            rollbackTransaction(order, response, 3);
        }

        logger.finer("Leaving createCreditMemo()");

        if (errMsgs.length() > 0) { // You should have returned before getting
            // here if everything was successful so
            // this has to be an error.
            quickBooksDriver.setErrorMessage(errMsgs.toString());
            return false;
        }
        return true;
    }

    /**
     * Builds the order number, adding "-count" when earlier posts exist, and cuts it to 11
     * characters. For example, order 1234 posted twice before becomes "1234-2".
     */
    private String getSORefNumber(IOrder order) {
        PostSOManager postSOManager = PostSOManager.getInstance(quickBooksDriver.getDbManager());
        List<PostSORecord> postSORecords = postSOManager.findAllPostedBySOID(order.getId());
        StringBuilder refNumber = new StringBuilder(order.getRefNumber());
        if (postSORecords.size() > 0) {
            refNumber.append("-").append(postSORecords.size());
        }
        return QBUtil.limitStr(refNumber.toString(), 11);
    }

    /**
     * When set to show customer for inventory JE, inserts the customer into the
     * line item and, if notBillable, marks the line as not billable.
     *
     * @param line
     * @param customerID
     */
    public void addCustomerToJournalEntry(JournalLineBase line, String customerID, boolean notBillable) {
        if (!isAddCustomerRefToInventoryJE()) {
            return;
        }
        line.setEntityRefListID(customerID);
        if (notBillable) {
            line.setBillableStatus(BillableStatusConst.NOT_BILLABLE);

        }
    }

    /**
     * A negative payment is sent as a journal entry: debit A/R and credit the deposit account,
     * both for the absolute amount, dated on the payment date.
     */
    private QBXML getJournalEntryFromPaymentRequest(IPayment payment) throws Exception {
        logger.finer("Entering appendJournalEntryFromPayment()");

        JournalEntryAddRq request = new JournalEntryAddRq();
        QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
        JournalEntryAdd journalEntry = new JournalEntryAdd();
        request.setJournalEntryAdd(journalEntry);
        journalEntry.setTxnDate(QBUtil.DateToQBDate(payment.getDate()));

        JournalEntryAdd.Choice choiceDebit = new JournalEntryAdd.Choice();
        journalEntry.addChoice(choiceDebit);
        JournalDebitLine journalDebitLine = new JournalDebitLine();
        choiceDebit.setJournalDebitLine(journalDebitLine);
        journalDebitLine.setAccountRefListID(payment.getAccountsReceivable().getAccountingID());
        journalDebitLine.setAmount(QBUtil.MoneyToQBAmtType(payment.getAmount().abs()));
        journalDebitLine.setMemo(payment.getMemo());

        JournalEntryAdd.Choice choiceCredit = new JournalEntryAdd.Choice();
        journalEntry.addChoice(choiceCredit);
        JournalCreditLine journalCreditLine = new JournalCreditLine();
        choiceCredit.setJournalCreditLine(journalCreditLine);
        journalCreditLine.setAccountRefListID(payment.getDepositToAccount().getAccountingID());
        journalCreditLine.setAmount(QBUtil.MoneyToQBAmtType(payment.getAmount().abs()));
        journalCreditLine.setMemo(payment.getMemo());

        if (quickBooksDriver.mapCustomers) {
            journalDebitLine.setEntityRefFullName("FB_Customer");
            journalCreditLine.setEntityRefFullName("FB_Customer");
        } else {
            if (!insureCustomerExists(payment.getCustomerRecord(), payment.getCustomerAddress(), false)) {
                throw new Exception(quickBooksDriver.getErrorMessage());
            }
            String customerListID = payment.getCustomerRecord().getAccountingID();
            journalDebitLine.setEntityRefListID(customerListID);
            journalCreditLine.setEntityRefListID(customerListID);
        }

        if (quickBooksDriver.trackingClasses && payment.getQbClass() != null) {
            String fullClassName = payment.getQbClass();
            if (quickBooksDriver.getQBExport().insureClassExists(fullClassName)) {
                // When we are tracking classes and there is class information
                // exported with each journal
                journalDebitLine.setClassRefFullName(fullClassName);
                journalCreditLine.setClassRefFullName(fullClassName);
            }
        }

        logger.finer("Leaving appendJournalEntryFromPayment");
        return qbxml;
    }

    /**
     * This method will take a payments on the arrayList as a parameter. It will
     * create payments within QuickBooks based on the payments that is passed to
     * be processed.
     *
     * @param payments The payments list
     * @return True if the payments were successfully created in QuickBooks,
     * false otherwise.
     */
    @Override
    public boolean createPayments(List<IPayment> payments) {
        logger.finer("Entering createPayments()");
        if (payments.size() == 0) {
            return true;
        }

        // applyToTxn is reset to true after each payment, so an auto-apply fallback affects only
        // the payment that triggered it.
        boolean applyToTxn = true;
        StringBuilder errMsgs = new StringBuilder();
        QBXML qbxml;
        for (int i = 0; i < payments.size(); i++) {
            IPayment payment = payments.get(i);
            try {
                if (payment.getAmount().isNegative()) {
                    qbxml = getJournalEntryFromPaymentRequest(payment);
                } else {
                    qbxml = getPaymentRequest(applyToTxn, payment);
                }

                QBXML response = qbConnectionManager.send(qbxml);
                ResponseBase responseBase = response.getResponse(0, ResponseBase.class);
                int statusCode = responseBase.getStatusCode();
                String statusMessage = responseBase.getStatusMessage();

                if (statusCode == 0) { // Payment was
                    // successfully created.
                    payment.setPosted(true);
                    // This assumes every IPayment here is a Payment. Any other implementation
                    // throws a ClassCastException, which is caught as a per-payment error.
                    PostRecord paymentPostRecord = ((Payment) payment).getPostRecord();
                    if (payment.getAmount().isNegative()) {
                        // For journal entries, the line ID of the first returned line is stored,
                        // whether it is the debit or the credit line.
                        JournalEntryAddRs journalEntryAddRs = (JournalEntryAddRs) response.getResponse(0, JournalEntryAddRs.class);
                        JournalEntryRet journalEntryRet = journalEntryAddRs.getJournalEntryRet();
                        JournalEntryRet.Choice choice = journalEntryRet.getChoice(0);

                        paymentPostRecord.setTxnID(journalEntryRet.getTxnCore().getTxnID());
                        paymentPostRecord.setEditSequence(journalEntryRet.getTxnCore().getEditSequence());
                        paymentPostRecord.setRefNumber(journalEntryRet.getRefNumber());
                        if (choice.ifJournalDebitLine()) {
                            paymentPostRecord.setTxnLineID(choice.getJournalDebitLine().getTxnLineID());
                        } else {
                            paymentPostRecord.setTxnLineID(choice.getJournalCreditLine().getTxnLineID());
                        }
                    } else {
                        ReceivePaymentAddRs receivePaymentAddRs = (ReceivePaymentAddRs) response.getResponse(0, ReceivePaymentAddRs.class);
                        ReceivePaymentRet paymentResponse = receivePaymentAddRs.getReceivePaymentRet();
                        paymentPostRecord.setTxnID(paymentResponse.getTxnID());
                        paymentPostRecord.setEditSequence(paymentResponse.getEditSequence());
                    }
                } else { // Payment creation failed
                    // Statuses 3120 and 3210 on a positive payment being applied to a transaction
                    // cause a retry of the same index with auto-apply. The i-- followed by
                    // continue re-runs it, and the retry cannot repeat because applyToTxn is now
                    // false.
                    if (applyToTxn && (statusCode == 3120 || statusCode == 3210)
                            && payment.getAmount().isPositive()) {
                        // No longer want to apply to orders, retry without
                        // applying to the transaction.
                        applyToTxn = false;
                        i--;
                        continue;
                    } else { // Something else went wrong
                        payment.setPosted(false);
                        if (errMsgs.length() != 0) {
                            errMsgs.append("\n\n");
                        }
                        errMsgs.append(statusMessage);
                        logger.severe(statusMessage);
                    }
                }
            } catch (Exception e) {
                // The catch records the error but leaves posted unchanged, and the loop moves on
                // to the next payment.
                logger.log(Level.SEVERE, appendException(errMsgs, e, payment == null ? null : payment.toString()), e);
            }
            applyToTxn = true;
        }

        logger.finer("Leaving createPayments");

        if (errMsgs.length() != 0) { // There was an error somewhere along the
            // way
            quickBooksDriver.setErrorMessage(errMsgs.toString());
            return false;
        } else { // Nope, everything went just fine!
            return true;
        }
    }

    private QBXML getPaymentRequest(boolean applyToTxn, IPayment payment) throws Exception {
        ReceivePaymentAddRq request = new ReceivePaymentAddRq();
        QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
        ReceivePaymentAdd receivePaymentAdd = new ReceivePaymentAdd();
        request.setReceivePaymentAdd(receivePaymentAdd);
        CustomerRecord customerRecord = payment.getCustomerRecord();

        String customerName = Util.trimAroundColon(customerRecord.getName());
        if (customerName != null && !customerName.equals("")) {
            if (quickBooksDriver.mapCustomers) {
                // If I have been told that everything should go to
                // FB_Customer. Then just use that customer and move on
                receivePaymentAdd.setCustomerRefFullName("FB_Customer");
            } else { // If not, then I the customer needs to be inserted into
                // QB

                if (!insureCustomerExists(customerRecord, payment.getCustomerAddress(), false)) {
                    // Check to see if the customer exists
                    throw new Exception(quickBooksDriver.getErrorMessage());
                }
                receivePaymentAdd.setCustomerRefListID(customerRecord.getAccountingID());
            }
            receivePaymentAdd.setTxnDate(QBUtil.DateToQBDate(payment.getDate()));
            receivePaymentAdd.setTotalAmount(QBUtil.MoneyToQBAmtType(payment.getAmount().round()));
            receivePaymentAdd.setARAccountRefListID(payment.getAccountsReceivable().getAccountingID());
            receivePaymentAdd.setDepositToAccountRefListID(payment.getDepositToAccount().getAccountingID());
            String paymentMethod = payment.getPaymentMethod();

            // Create the payment method, if it doesn't already exists
            if (!insurePaymentMethodExists(paymentMethod)) {
                throw new Exception(quickBooksDriver.getErrorMessage());
            }
            receivePaymentAdd.setPaymentMethodRefFullName(paymentMethod);
            if (payment.getMemo() != null && !payment.getMemo().trim().isEmpty()) {
                receivePaymentAdd.setMemo(payment.getMemo());
            }

            // A null or empty ext ID falls through to auto-apply.
            if (applyToTxn && (payment.getExtTxnID() != null && payment.getExtTxnID().length() > 0)) {
                AppliedToTxnAdd appliedToTxnAdd = new AppliedToTxnAdd();
                appliedToTxnAdd.setTxnIDString(payment.getExtTxnID());

                // the payment amount field cannot exceed the total of the
                // order, so if the payment amount
                // is greater than the order total, set the payment amount
                // equal to the order total.
                Money amountToApply = payment.getAmount();
                // The applied amount is capped at the order total, for the reason the comment
                // above gives.
                if (amountToApply.greaterThan(payment.getOrderTotal())) {
                    amountToApply = payment.getOrderTotal();
                }

                appliedToTxnAdd.setPaymentAmount(QBUtil.MoneyToQBAmtType(amountToApply));
                receivePaymentAdd.addAppliedToTxnAdd(appliedToTxnAdd);
            } else { // Let QuickBooks apply the payment automatically.

                receivePaymentAdd.setAutoApply(true);

            }

            // Only checks put anything into RefNumber: the check number, when it is not blank.
            switch (PaymentMethodConst.getConstant(payment.getPaymentMethodID())) {
                case CHECK:
                    // Whenever the payment method is a CHECK, then use the check
                    // number as the reference number.
                    if (payment.getCheckNumber() != null && !payment.getCheckNumber().trim().isEmpty()) {
                        receivePaymentAdd.setRefNumber(payment.getCheckNumber());
                    }
                    break;
                default:
                    break;
            }
            return qbxml;
        } else {
            throw new Exception("Payment must have a customer.");
        }
    }

    @Override
    public boolean insureCustomerExists(IEntity entity, boolean tryTwice) {
        return insureCustomerExists(entity, tryTwice, true);

    }

    /**
     * This method will take an entity as a parameter. It will check to see if
     * the customer exists before creating the customer object if the customer
     * doesn't exist, or modify it if it does.
     *
     * @param entity         The customer to either be checked for existence or
     *                       created.
     * @param tryTwice       True if you want to be assured the customer exists by the
     *                       time this method finishes, false otherwise. If it is set
     *                       to true and the customer update fails the first time,
     *                       the accounting ID is cleared and the update is tried
     *                       one more time.
     * @param modifyCustomer False to leave an existing customer unchanged.
     * @return True if the customer either existed or was created in QuickBooks,
     * false otherwise.
     */
    public boolean insureCustomerExists(IEntity entity, boolean tryTwice, boolean modifyCustomer) {
        logger.finer("Entering insureCustomerExists()");
        CustomerManager custManager = CustomerManager.getInstance(quickBooksDriver.getDbManager());

        // Accepts names in "Parent:Child" form. Parents are created first, and only the last
        // segment is used as this record's name.
        String fullName = entity.getName();
        if (fullName == null || fullName.equals("")) {
            quickBooksDriver.setErrorMessage("Cannot create customer (" + fullName + ")."); // Cannot
            // have
            // a
            // blank
            // customer
            return false;
        } else {
            fullName = Util.trimAroundColon(fullName);
        }

        String name = fullName;
        String parent = null;

        // A customer with a parent ID must have a plain name. The parent is found by ID and
        // referred to by its list ID.
        if (entity.getParentID() != null && entity.getParentID() > 0 && entity.getName().contains(":")) {
            quickBooksDriver
                    .setErrorMessage("Customer name cannot have a ':' in the name. Please create other parent jobs first. (" + entity.getName() + ")");
            return false;
        } else if (entity.getParentID() != null && entity.getParentID() > 0) {
            try {
                CustomerRecord parentRec = custManager.findByID(entity.getParentID());
                AddressManager addressManager = AddressManager.getInstance(quickBooksDriver.getDbManager());
                AddressRecord parentAddress = addressManager.getDefaultForAccountID(parentRec.getAccountID());

                if (!insureCustomerExists(parentRec, parentAddress)) {// Check to see if the
                    // parent customer exists
                    return false;
                } else {
                    parent = parentRec.getAccountingID();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            // Without a parent ID, the text before the last colon is created as the parent
            // customer, copying this entity's address as a billing address. The parent is always
            // modified (tryTwice=true), and it is referred to by name.
            int index = name.lastIndexOf(':');
            if (index != -1) {
                parent = name.substring(0, index);
                IEntity entityParent = (IEntity) DTOProxyFactory.createValueObject(IEntity.class);
                entityParent.setName(parent);
                entityParent.setAddress(entity.getAddress());
                entityParent.setCity(entity.getCity());
                entityParent.setStateID(entity.getStateID());
                entityParent.setZip(entity.getZip());
                entityParent.setCountryID(entity.getCountryID());
                entityParent.setAddressType(AddressTypeConst.BILLING.getId());
                if (!insureCustomerExists(entityParent, true, modifyCustomer)) {
                    return false;
                } else {
                    name = name.substring(index + 1);
                }
            }
        }

        try {
            int stateID = -1, countryID = -1;
            String state, country;

            if (entity.getStateID() != null) {
                stateID = entity.getStateID();
            }

            if (entity.getCountryID() != null) {
                countryID = entity.getCountryID();
            }

            state = quickBooksDriver.lookup.getStateCode(stateID);
            country = QBUtil.limitStr(quickBooksDriver.lookup.getCountry(countryID), 31);

            CustomerModule customerModule = (CustomerModule) quickBooksDriver.getEVEModule().getInstance(CustomerModule.class);

            Integer parentID = entity.getParentID();
            if (parentID == null) {
                parentID = -1;
            }

            // The lookup uses the full name built by CustomerModule, not the trimmed fullName
            // alone.
            CustomerRet customerRet = getCustomer(customerModule.getCustomerFullName(fullName, parentID));

            QBXML qbxml;
            CustomerBase customerRequest;
            if (customerRet == null) { // The customer does not exist, so add
                // them.
                CustomerAddRq request = new CustomerAddRq();
                qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
                customerRequest = new CustomerAdd();
                request.setCustomerAdd((CustomerAdd) customerRequest);
            } else { // The customer does exist, so modify their values.
                // When modifyCustomer is false, an existing customer is left unchanged. Only its
                // IDs are copied back, and the method returns before the cache update.
                if (!modifyCustomer) {
                    // They already exist, and we aren't going to modify, then we are done.
                    entity.setAccountingNumber(new StringBuilder(customerRet.getListCore().getEditSequence()));
                    entity.setAccountingID(new StringBuilder(customerRet.getListCore().getListID()));
                    return true;
                }
                CustomerModRq request = new CustomerModRq();
                qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
                CustomerMod customerMod = new CustomerMod();
                customerRequest = customerMod;
                request.setCustomerMod(customerMod);

                // The entity's stored list ID and edit sequence are preferred. If they are stale,
                // the mod fails and the tryTwice retry clears them so QuickBooks' current values
                // are used.
                if (entity.getAccountingID() != null && entity.getAccountingID().length() > 0) {
                    customerMod.setListID(entity.getAccountingID().toString());
                    customerMod.setEditSequence(entity.getAccountingNumber().toString());
                } else {
                    customerMod.setListID(customerRet.getListCore().getListID());
                    customerMod.setEditSequence(customerRet.getListCore().getEditSequence());
                }
            }
            loadCustomerValues(entity, name, parent, state, country, customerRequest);

            QBXML response = qbConnectionManager.send(qbxml);
            CustomerRet ret;
            int statusCode;
            String msg;

            if (customerRet == null) {
                CustomerAddRs customerAddRs = (CustomerAddRs) response.getResponse(0, CustomerAddRs.class);
                ret = customerAddRs.getCustomerRet();
                statusCode = customerAddRs.getStatusCode();
                msg = customerAddRs.getStatusMessage();
            } else {
                CustomerModRs customerModRs = (CustomerModRs) response.getResponse(0, CustomerModRs.class);
                ret = customerModRs.getCustomerRet();
                statusCode = customerModRs.getStatusCode();
                msg = customerModRs.getStatusMessage();
            }

            if (ret != null) {
                // The IDs are saved to the database before the status check. A record is found by
                // name and parent ID, and when the name carries a parent prefix it may not be
                // found.
                CustomerRecord customer = custManager.findByNameAndParentID(entity.getName(), entity.getParentID());
                entity.setAccountingNumber(new StringBuilder(ret.getListCore().getEditSequence()));
                entity.setAccountingID(new StringBuilder(ret.getListCore().getListID()));
                if (customer != null) {
                    customer.setAccountingID(entity.getAccountingID().toString());
                    customer.setAccountingHash(entity.getAccountingNumber().toString());
                    quickBooksDriver.getEVEModule().save(customer);
                    quickBooksDriver.getEVEModule().commit();
                }
            }

            // 3100 means the name is taken in a shared QuickBooks name list. 3170 is a merge
            // refusal. Neither one is retried.
            if (statusCode == 3100) {
                quickBooksDriver.setErrorMessage(entity.getName() + " already exists in one of these QuickBooks' lists.\n"
                        + "Sales Rep, Customer, Job, Vendor, Employee.");
                return false;
            } else if (statusCode == 3170) {
                // Merging customers is not supported
                quickBooksDriver.setErrorMessage("QuickBooks cannot merge customer. (" + entity.getName() + ")");
                return false;
            } else if (statusCode != 0) {
                boolean failing = false;
                if (tryTwice) {
                    entity.setAccountingID(null);
                    entity.setAccountingNumber(null);
                    // Retry once with the accounting ID cleared
                    failing = insureCustomerExists(entity, false, modifyCustomer);
                    return failing;
                } else {
                    quickBooksDriver.setErrorMessage(msg);
                    return failing;
                }
            }
            // Everything seemed to go just fine. Cache the customer.
            quickBooksDriver.getQBCache().getCachedListOfCustomer().add(name);
            logger.finer("Leaving insureCustomerExists");
            return true;
        } catch (Exception e) {
            quickBooksDriver.setErrorMessage(e.getMessage() + "\nCustomer name = " + name);
            e.printStackTrace();
            logger.finer("Leaving insureCustomerExists");
            return false;
        }
    }

    private void loadCustomerValues(IEntity entity, String name, String parent, String state, String country, CustomerBase customerBase) {
        customerBase.setName(name);

        // A parent given as a list ID (entity with a parent ID) or by name (colon form) selects
        // the matching parent field.
        if (parent != null) {
            if (entity.getParentID() != null && entity.getParentID() > 0) {
                customerBase.setParentRefID(parent);
            } else {
                customerBase.setParentRefName(parent);
            }

        }

        // If I am setting a billing address for this customer.
        if (entity.getAddressType() != null && entity.getAddressType() == AddressTypeConst.BILLING.getId()) {
            BillAddress billAddress = new BillAddress();
            billAddress.setAddressData(new AddressData());
            customerBase.setBillAddress(billAddress);
            if (entity.getAddress() != null && !entity.getAddress().equals("")) {
                QBUtil.setQBAddress(customerBase.getBillAddress().getAddressData(), entity.getAddress(), name); // Only
                // set
                // the
                // Bill
                // To
                // Address
                // if we
                // have
                // one
                // Address
                // to
                // set.
            }

            if (entity.getCity() != null && !entity.getCity().equals("")) // Only
            // set
            // the
            // bill
            // to
            // City
            // if
            // we
            // have
            // one
            // to
            // set.
            {
                customerBase.getBillAddress().getAddressData().setCity(entity.getCity());
            } else {
                customerBase.getBillAddress().getAddressData().setCity("");
            }

            if (!state.equals("")) // Only set the bill to State if we have one
            // to set.
            {
                customerBase.getBillAddress().getAddressData().setState(state);
            } else {
                customerBase.getBillAddress().getAddressData().setState("");
            }

            if (entity.getZip() != null && !entity.getZip().equals("")) // Only
            // set
            // the
            // Bill
            // To
            // Zip
            // if
            // we
            // have
            // one.
            {
                customerBase.getBillAddress().getAddressData().setPostalCode(entity.getZip());
            } else {
                customerBase.getBillAddress().getAddressData().setPostalCode("");
            }

            if (!country.equals("")) // Only set the bill to Country if we have
            // one to set.
            {
                customerBase.getBillAddress().getAddressData().setCountry(country);
            } else {
                customerBase.getBillAddress().getAddressData().setCountry("");
            }
        } else { // If I am not setting a billing address, then go ahead and
            // set the shipping address
            ShipAddress shipAddress = new ShipAddress();
            shipAddress.setAddressData(new AddressData());
            customerBase.setShipAddress(shipAddress);
            if (entity.getAddress() != null && !entity.getAddress().equals("")) {
                QBUtil.setQBAddress(customerBase.getShipAddress().getAddressData(), entity.getAddress(), name); // Set
                // the
                // ship
                // to
                // address,
                // if
                // we
                // have
                // one
                // to
                // set
            }

            if (entity.getCity() != null && !entity.getCity().equals("")) { // Only
                // set
                // the
                // ship
                // to
                // city
                // if
                // we
                // have
                // one
                // to
                // set.
                customerBase.getShipAddress().getAddressData().setCity(entity.getCity());
            } else {
                customerBase.getShipAddress().getAddressData().setCity("");
            }

            if (!state.equals("")) { // Only set the ship to state if we have one
                // to set.
                customerBase.getShipAddress().getAddressData().setState(state);
            } else {
                customerBase.getShipAddress().getAddressData().setState("");
            }

            if (entity.getZip() != null && !entity.getZip().equals("")) { // Only
                // set
                // the
                // ship
                // to
                // zip
                // if
                // we
                // have
                // one
                // to
                // set
                customerBase.getShipAddress().getAddressData().setPostalCode(entity.getZip());
            } else {
                customerBase.getShipAddress().getAddressData().setPostalCode("");
            }

            if (!country.equals("")) { // Only set the ship to country if we have
                // one to set
                customerBase.getShipAddress().getAddressData().setCountry(country);
            } else {
                customerBase.getShipAddress().getAddressData().setCountry("");
            }
        }

        if (entity.getEmail() != null && !entity.getEmail().equals("")) {
            customerBase.setEmail(entity.getEmail());
        }
        if (entity.getAltPhone() != null && !entity.getAltPhone().equals("")) {
            customerBase.setAltPhone(entity.getAltPhone());
        }
        if (entity.getFax() != null && !entity.getFax().equals("")) {
            customerBase.setFax(entity.getFax());
        }
        // Mobile is written into AltPhone and overwrites any alt phone set just above.
        if (entity.getMobile() != null && !entity.getMobile().equals("")) {
            customerBase.setAltPhone(entity.getMobile());
        }
        if (entity.getPhone() != null && !entity.getPhone().equals("")) {
            customerBase.setPhone(entity.getPhone());
        }
        customerBase.setCreditLimit(entity.getCreditLimit());
        if (entity.getSalesRepName() != null && !entity.getSalesRepName().isEmpty()) {
            customerBase.setSalesRepName(entity.getSalesRepName());
        }
        customerBase.setResaleNumber(entity.getTaxExemptNumber());

        // A null tax-exempt flag counts as taxable.
        if (entity.isTaxExempt() != null && entity.isTaxExempt()) {
            customerBase.setSalesTaxCodeRefName(quickBooksDriver.nonTaxableSalesTaxCodeRef);
        } else {
            customerBase.setSalesTaxCodeRefName(quickBooksDriver.taxableSalesTaxCodeRef);
        }
    }

    /**
     * This method will take the name of a customer and look up that customer in
     * QuickBooks and then return either a null if they are not found or the
     * customer.
     *
     * @param name The name of the customer that is being looked up.
     * @return The customer if they are found on the QuickBooks side,
     * null otherwise.
     */
    public CustomerRet getCustomer(String name) {
        logger.finer("Entering getCustomerByName()");

        CustomerQueryRq customerQueryRq = new CustomerQueryRq();
        QBXML request = new QBXML(customerQueryRq, OnError.STOP_ON_ERROR);
        CustomerListQuery customerListQuery = new CustomerListQuery();
        customerQueryRq.setCustomerListQuery(customerListQuery);
        customerListQuery.addFullName(name);

        QBXML response = qbConnectionManager.send(request);
        CustomerQueryRs customerQueryRs = (CustomerQueryRs) response.getResponse(0, CustomerQueryRs.class);
        // A non-zero status, including "not found", returns null. Only the first match is
        // returned.
        if (customerQueryRs.getStatusCode() == 0) {
            logger.finer("Leaving getCustomerByName");
            return customerQueryRs.getCustomerRet(0);
        } else {
            logger.finer("Leaving getCustomerByName");
            return null;
        }
    }

    /**
     * This method will take the name of a vendor and look up that vendor in
     * QuickBooks and then return either a null if they are not found or the
     * vendor with its list ID and edit sequence.
     *
     * @param name The name of the vendor that is being looked up.
     * @return The vendor if they are found on the QuickBooks side,
     * null otherwise.
     */
    protected VendorRet getVendor(String name) {
        logger.finer("Entering getVendor()");

        VendorQueryRq request = new VendorQueryRq();
        QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
        VendorListQuery vendorListQuery = new VendorListQuery();
        request.setVendorListQuery(vendorListQuery);
        vendorListQuery.addFullName(name);

        // Only ListID and EditSequence are asked for, which is all that callers need.
        vendorListQuery.addIncludeRetElement("ListID");
        vendorListQuery.addIncludeRetElement("EditSequence");

        QBXML response = qbConnectionManager.send(qbxml);
        VendorQueryRs vendorQueryRs = (VendorQueryRs) response.getResponse(0, VendorQueryRs.class);
        int statusCode = vendorQueryRs.getStatusCode();
        if (statusCode == 0) {
            logger.finer("Leaving getVendor");
            return vendorQueryRs.getVendorRet(0);
        } else {
            logger.finer("Leaving getVendor");
            return null;
        }
    }

    /**
     * This method will take a customer record and a customer address record
     * as parameters. It will check to see if the customer exists
     * before creating the customer object if the customer doesn't exist.
     *
     * @param customerRecord The customer record to either be checked for
     *                       existence or created.
     * @param addressRecord  The customer address record that needs to be checked for
     *                       existence in QuickBooks.
     * @return True if the customer either existed or was created in QuickBooks,
     * false otherwise.
     */
    public boolean insureCustomerExists(CustomerRecord customerRecord, AddressRecord addressRecord) {
        return insureCustomerExists(customerRecord, addressRecord, true);
    }

    /**
     * @param customerRecord
     * @param addressRecord
     * @param modifyCustomer - you can choose to not modify the customer data if it already exists. This is needed in some scenarios where the customer name
     *                       changes and you still want to export orders that has the customer information of the original customer name.
     * @return true if customer created or already existing
     */
    public boolean insureCustomerExists(CustomerRecord customerRecord, AddressRecord addressRecord, boolean modifyCustomer) {
        logger.finer("Entering insureCustomerExists()");
        // The IDs are copied back even when the call returns false, because insureCustomerExists
        // may have filled them before failing.
        IEntity entity = quickBooksDriver.getEntity(customerRecord, addressRecord);
        boolean retValue = insureCustomerExists(entity, true, modifyCustomer);
        if (entity.getAccountingID() != null) {
            customerRecord.setAccountingID(entity.getAccountingID().toString());
            customerRecord.setAccountingHash(entity.getAccountingNumber().toString());
        }
        logger.finer("Leaving insureCustomerExists");
        return retValue;

    }

    /**
     * @param vendorName String representing the name of the vendor.
     * @return boolean True if the vendor already exists or was created in Quickbooks
     * <p/>
     * This method is used to create a vendor from a string.
     */
    public boolean insureVendorExists(String vendorName) {
        logger.finer("Entering insureVendorExists()");
        IEntity entity = new IEntityImpl();
        entity.setName(vendorName);
        entity.setAddress("");
        entity.setCity("");
        entity.setStateID(0);
        entity.setZip("");
        entity.setCountryID(0);
        StringBuilder accountingNumber = new StringBuilder();
        StringBuilder accountingID = new StringBuilder();
        entity.setAccountingID(accountingID);
        entity.setAccountingNumber(accountingNumber);
        boolean retValue = insureVendorExists(entity);
        logger.finer("Leaving insureVendorExists");
        return retValue;
    }

    /**
     * This method is used to make sure that a Vendor exists in QuickBooks. It
     * will use a passed in entity (used for customers and vendors) and creates
     * a Vendor Object. If the vendor already exists, it is modified. It
     * will try to update the AccountingID, and the AccountingHash of the entity.
     * It returns false only when the entity has no name.
     *
     * @param entity Entity
     * @return boolean
     */
    @Override
    public boolean insureVendorExists(IEntity entity) {
        logger.finer("Entering insureVendorExists()");
        String name = entity.getName();
        if (name == null || name.equals("")) {
            quickBooksDriver.setErrorMessage("Fishbowl was asked to create a Vendor in QuickBooks using an empty name.");

            return false; // Cannot have a blank customer/vendor name.
        }

        // A cached name skips the lookup and any update, so address changes are not sent for
        // vendors already seen.
        if (quickBooksDriver.getQBCache().getCachedListOfVendor().contains(name)) {
            logger.finer("Leaving insureVendorExists");
            return true; // This vendor (Name) exists, it's cached.
        }

        String state = quickBooksDriver.lookup.getStateCode(entity.getStateID());
        String country = quickBooksDriver.lookup.getCountry(entity.getCountryID());

        VendorRet vendorRet = getVendor(name); // Query QuickBooks for the Vendor

        QBXML qbxml;
        if (vendorRet == null) { // If we don't receive anything back, we know
            // that this vendor doesn't exist
            VendorAddRq request = new VendorAddRq();
            qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
            VendorBase vendor = new VendorAdd();
            AddressData addressData = new AddressData();
            vendor.setVendorAddress(addressData);
            request.setVendorAdd((VendorAdd) vendor);
            vendor.setName(name);
            setVendorAddress(entity, name, vendor, state, country);
        } else { // Modify the existing vendor
            VendorModRq request = new VendorModRq();
            qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
            VendorMod vendorMod = new VendorMod();
            AddressData addressData = new AddressData();
            vendorMod.setVendorAddress(addressData);
            vendorMod.setName(name);
            request.setVendorMod(vendorMod);
            setVendorAddress(entity, name, vendorMod, state, country);
            // getAccountingID() must be non-null here.
            if (entity.getAccountingID().length() > 0) {
                vendorMod.setListID(entity.getAccountingID().toString());
                vendorMod.setEditSequence(entity.getAccountingNumber().toString());

            } else {
                vendorMod.setListID(vendorRet.getListCore().getListID());
                vendorMod.setEditSequence(vendorRet.getListCore().getEditSequence());
            }
        }
        QBXML response = qbConnectionManager.send(qbxml);
        VendorRet ret;
        int statusCode;
        String msg;

        if (vendorRet == null) {
            VendorAddRs vendorAddRs = (VendorAddRs) response.getResponse(0, VendorAddRs.class);
            ret = vendorAddRs.getVendorRet();
            statusCode = vendorAddRs.getStatusCode();
            msg = vendorAddRs.getStatusMessage();
        } else {
            VendorModRs vendorModRs = (VendorModRs) response.getResponse(0, VendorModRs.class);
            ret = vendorModRs.getVendorRet();
            statusCode = vendorModRs.getStatusCode();
            msg = vendorModRs.getStatusMessage();
        }
        // Every branch after the send returns true and caches the name, even on a failed status.
        // The status message is left as the driver's error.
        if (ret != null && statusCode == 0) {
            entity.getAccountingNumber().delete(0, entity.getAccountingNumber().length());
            entity.getAccountingNumber().append(ret.getListCore().getEditSequence());
            entity.getAccountingID().delete(0, entity.getAccountingID().length());
            entity.getAccountingID().append(ret.getListCore().getListID());
            quickBooksDriver.getQBCache().getCachedListOfVendor().add(name);
            logger.finer("Leaving insureVendorExists");
            return true;
        } else {
            quickBooksDriver.setErrorMessage(msg);

            if (ret != null) {
                entity.getAccountingNumber().delete(0, entity.getAccountingNumber().length());
                entity.getAccountingNumber().append(ret.getListCore().getEditSequence());
                entity.getAccountingID().delete(0, entity.getAccountingID().length());
                entity.getAccountingID().append(ret.getListCore().getListID());
            } else {
                quickBooksDriver.setErrorMessage(msg);
            }
            quickBooksDriver.getQBCache().getCachedListOfVendor().add(name);
            logger.finer("Leaving insureVendorExists");
            return true;
        }
    }

    protected void setVendorAddress(IEntity entity, String name, VendorBase vendor, String state, String country) {
        // getAddress() must be non-null. City, state, zip and country are always sent, even when
        // empty.
        if (!entity.getAddress().equals("")) {
            QBUtil.setQBAddress(vendor.getVendorAddress(), entity.getAddress(), name); // If
            // we
            // have
            // an
            // Address
            // to
            // set.
        }
        vendor.getVendorAddress().setCity(entity.getCity());
        vendor.getVendorAddress().setState(state);
        vendor.getVendorAddress().setPostalCode(entity.getZip());
        vendor.getVendorAddress().setCountry(country);
        if (entity.getEmail() != null && !entity.getEmail().equals("")) {
            vendor.setEmail(entity.getEmail());
        }
        if (entity.getAltPhone() != null && !entity.getAltPhone().equals("")) {
            vendor.setAltPhone(entity.getAltPhone());
        }
        if (entity.getFax() != null && !entity.getFax().equals("")) {
            vendor.setFax(entity.getFax());
        }
        if (entity.getMobile() != null && !entity.getMobile().equals("")) {
            vendor.setAltPhone(entity.getMobile());
        }
        if (entity.getPhone() != null && !entity.getPhone().equals("")) {
            vendor.setPhone(entity.getPhone());
        }
    }

    /**
     * This method will check to see if the ship method being passed is already
     * in QuickBooks before creating the ship method object if the ship method
     * doesn't exist.
     *
     * @param shipMethodStr The ship method that needs to be checked for existence
     *                      in QuickBooks.
     * @return True if the ship method either existed or was created in
     * QuickBooks, false otherwise.
     */
    public boolean insureShipMethodExists(String shipMethodStr) {
        logger.finer("Entering insureShipMethodExists()");
        // A null name throws here. An empty name is rejected.
        if (shipMethodStr.equals("")) {
            quickBooksDriver.setErrorMessage("Fishbowl was asked to create a Ship Method in QuickBooks using an empty name.");
            return false; // We aren't allowed a blank ship method name.
        }
        if (quickBooksDriver.getQBCache().getCachedListOfShipMethod().contains(shipMethodStr)) {
            logger.finer("Leaving insureShipMethodExists");
            return true;
        }

        try {
            ShipMethodAddRq request = new ShipMethodAddRq();
            QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
            ShipMethodAdd shipMethodAdd = new ShipMethodAdd();

            request.setShipMethodAdd(shipMethodAdd);
            shipMethodAdd.setName(shipMethodStr);
            shipMethodAdd.setIsActive(true);

            qbConnectionManager.send(qbxml);

            // The response is not checked, so an error such as the ship method
            // already existing is ignored.

            quickBooksDriver.getQBCache().getCachedListOfShipMethod().add(shipMethodStr);
            // Everything seemed to go just fine.
            logger.finer("Leaving insureShipMethodExists");
            return true;
        } catch (Exception e) {
            quickBooksDriver.setErrorMessage(e.getMessage() + "\nShip Method name = " + shipMethodStr);
            e.printStackTrace();
            logger.finer("Leaving insureShipMethodExists");
            return false;
        }
    }

    /**
     * This method will check to see if the sales tax reference being passed is
     * already in QuickBooks before creating the sales reference object if the
     * sales tax reference doesn't exist.
     *
     * @param salesTaxRef The sales tax reference that needs to be checked for existence in
     *                    QuickBooks.
     * @param salesTaxRate Is a double value with the records Rate
     * @param taxAgencyName String with the name of the agency
     * @return True if the sales tax reference either existed or was created in
     * QuickBooks, false otherwise.
     */
    protected boolean insureSalesTaxRefExists(String salesTaxRef, double salesTaxRate, String taxAgencyName) {
        logger.finer("Entering insureSalesTaxRefExists()");
        if (salesTaxRef.equals("")) {
            quickBooksDriver.setErrorMessage("Fishbowl was asked to create a sales tax in QuickBooks using an empty name.");
            return false; // We aren't allowed a blank sales tax name.
        }
        // The cache stops repeat queries within a session. Names are matched exactly.
        if (quickBooksDriver.getQBCache().getCachedListOfSalesTaxRef().contains(salesTaxRef)) {
            return true;
        }

        try {
            ItemSalesTaxQueryRq request = new ItemSalesTaxQueryRq();
            QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
            ListQueryWithOwnerID listQueryWithOwnerID = new ListQueryWithOwnerID();
            request.setListQueryWithOwnerID(listQueryWithOwnerID);
            listQueryWithOwnerID.addFullName(salesTaxRef);

            QBXML response = qbConnectionManager.send(qbxml);
            ItemSalesTaxQueryRs itemSalesTaxQueryRs = (ItemSalesTaxQueryRs) response.getResponse(0, ItemSalesTaxQueryRs.class);

            // Status 0 means the tax item already exists. Any other status leads to an attempt to
            // create it.
            if (itemSalesTaxQueryRs.getStatusCode() == 0) {
                return true;
            } else {
                return createItemSalesTaxAdd(salesTaxRef, salesTaxRate, taxAgencyName);
            }
        } catch (Exception e) {
            quickBooksDriver.setErrorMessage(e.getMessage() + "\nSales Tax name = " + salesTaxRef);
            e.printStackTrace();
            return false;
        } finally {
            logger.finer("Leaving insureSalesTaxRefExists");
        }
    }

    private boolean createItemSalesTaxAdd(String salesTaxRef, double salesTaxRate, String taxAgencyName) throws Exception {

        ItemSalesTaxAddRq request = new ItemSalesTaxAddRq();
        QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
        ItemSalesTaxAdd item = new ItemSalesTaxAdd();
        request.setItemSalesTaxAdd(item);

        item.setName(salesTaxRef);
        item.setActive(true);
        item.setTaxRate(QBUtil.convertDoubleToQBPercentString(salesTaxRate));
        // With an agency name, the vendor is ensured and linked only if that succeeds. With no
        // agency and a non-zero rate, the method returns true without creating anything and leaves
        // an error message.
        if (taxAgencyName != null && taxAgencyName.length() > 0) {
            if (insureVendorExists(taxAgencyName)) {
                item.setVendorName(taxAgencyName);

            }
        } else if (salesTaxRate != 0) {
            // If no sales tax agency is provided but salesTaxRate is different
            // than 0, then Fishbowl cannot create the item sales tax ref
            quickBooksDriver
                    .setErrorMessage("The sales tax item that Fishbowl is creating does not have a tax agency name defined." + salesTaxRef);
            return true;
        }
        item.setItemDesc("Sales Tax");

        QBXML response = qbConnectionManager.send(qbxml);
        ItemSalesTaxAddRs itemSalesTaxAddRs = (ItemSalesTaxAddRs) response.getResponse(0, ItemSalesTaxAddRs.class);
        ItemSalesTaxRet ret = itemSalesTaxAddRs.getItemSalesTaxRet();

        // Only status 1030 is treated as a failure
        if (ret == null || itemSalesTaxAddRs.getStatusCode() != 0) {
            if (itemSalesTaxAddRs.getStatusCode() == 1030) {
                throw new Exception("Adding the tax rate failed. (" + salesTaxRef + ").");
            }
        }

        quickBooksDriver.getQBCache().getCachedListOfSalesTaxRef().add(salesTaxRef);
        return true;
    }

    /**
     * This method will check to see if the payment term being passed is
     * already in QuickBooks before creating the payment term object if the
     * payment term doesn't exist.
     *
     * @param paymentTermStr The payment terms that needs to be checked for existence in
     *                       QuickBooks.
     * @return True if the payment term either existed or was created in
     * QuickBooks, false otherwise.
     */
    protected boolean insurePaymentTermExists(String paymentTermStr, PaymentTermsRecord paymentTermRecord) {
        logger.finer("Entering insurePaymentTermExists()");
        if (paymentTermStr.equals("")) {
            quickBooksDriver.setErrorMessage("Fishbowl is trying to create a Payment Term in QuickBooks using an empty string");
            return false; // We aren't allowed a blank payment term name, but
            // this really shouldn't ever happen, since
            // an empty string means that there was no
            // payment term.
        }

        if (quickBooksDriver.getQBCache().getCachedListOfPaymentTerm().contains(paymentTermStr)) {
            return true;
        }

        try {
            // MONTH terms become date-driven terms (a due day of the month); all other types
            // become standard terms (net days).
            if (paymentTermRecord.getTypeID() == PaymentTermsTypeConst.MONTH.getId()) {
                DateDrivenTermsAddRq request = new DateDrivenTermsAddRq();
                QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
                DateDrivenTermsAdd item = new DateDrivenTermsAdd();
                request.setDateDrivenTermsAdd(item);

                item.setName(paymentTermStr);
                item.setDayOfMonthDue(paymentTermRecord.getNetDays());
                item.setDueNextMonthDays(paymentTermRecord.getNextMonth());
                item.setDiscountPct(QBUtil.convertDoubleToQBPercentString(paymentTermRecord.getDiscount()));
                item.setDiscountDayOfMonth(paymentTermRecord.getDiscountDays());
                item.setIsActive(true);

                QBXML response = qbConnectionManager.send(qbxml);

                DateDrivenTermsAddRs termsResponse = (DateDrivenTermsAddRs) response.getResponse(0, DateDrivenTermsAddRs.class);
                DateDrivenTermsRet terms = termsResponse.getDateDrivenTermsRet();

                // Only status 3210 is raised as an error. Other failures still cache the term and
                // return true.
                if (terms == null || termsResponse.getStatusCode() != 0) {
                    if (termsResponse.getStatusCode() == 3210) {
                        throw new Exception("Adding the payment term failed: \"" + paymentTermStr + "\n\n" + termsResponse.getStatusMessage());
                    }
                }
            } else { // its day, due
                StandardTermsAddRq request = new StandardTermsAddRq();
                QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
                StandardTermsAdd item = new StandardTermsAdd();
                request.setStandardTermsAdd(item);

                item.setName(paymentTermStr);
                item.setDiscountPct(QBUtil.convertDoubleToQBPercentString(paymentTermRecord.getDiscount()));
                item.setIsActive(true);
                item.setStdDiscountDays(paymentTermRecord.getDiscountDays());
                item.setStdDueDays(paymentTermRecord.getNetDays());

                QBXML response = qbConnectionManager.send(qbxml);

                StandardTermsAddRs termsResponse = (StandardTermsAddRs) response.getResponse(0, StandardTermsAddRs.class);
                StandardTermsRet terms = termsResponse.getStandardTermsRet();

                if (terms == null || termsResponse.getStatusCode() != 0) {
                    if (termsResponse.getStatusCode() == 3210) {
                        throw new Exception("Adding the payment term failed: \"" + paymentTermStr + "\n\n" + termsResponse.getStatusMessage());
                    }
                }
            }

            quickBooksDriver.getQBCache().getCachedListOfPaymentTerm().add(paymentTermStr);
            // Everything seemed to go just fine.
            return true;
        } catch (Exception e) {
            quickBooksDriver.setErrorMessage(e.getMessage() + "\nPayment Term = " + paymentTermStr);
            e.printStackTrace();
            return false;
        } finally {
            logger.finer("Leaving insurePaymentTermExists");
        }
    }

    protected boolean insurePaymentMethodExists(String method) {
        logger.finer("Entering insurePaymentMethodExists()");
        if (method.equals("")) {
            quickBooksDriver.setErrorMessage("Fishbowl is trying to create a Payment Method in QuickBooks using an empty string");
            // We aren't allowed a blank payment method name, but this really
            // shouldn't ever happen, since an empty
            // string means that there was no payment method.
            return false;
        }

        if (quickBooksDriver.getQBCache().getCachedListOfPaymentMethod().contains(method)) {
            return true;
        }

        try {
            PaymentMethodAddRq request = new PaymentMethodAddRq();
            QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
            PaymentMethodAdd paymentMethod = new PaymentMethodAdd();
            request.setPaymentMethodAdd(paymentMethod);

            paymentMethod.setName(method);
            paymentMethod.setActive(true);

            QBXML response = qbConnectionManager.send(qbxml);

            PaymentMethodAddRs paymentMethodAddRs = (PaymentMethodAddRs) response.getResponse(0, PaymentMethodAddRs.class);
            PaymentMethodRet ret = paymentMethodAddRs.getPaymentMethodRet();

            // As with terms, only 3210 counts as a failure.
            if (ret == null || paymentMethodAddRs.getStatusCode() != 0) {
                if (paymentMethodAddRs.getStatusCode() == 3210) {
                    throw new Exception("Adding the payment method failed: \"" + method + "\n\n" + paymentMethodAddRs.getStatusMessage());
                }
            }

            quickBooksDriver.getQBCache().getCachedListOfPaymentMethod().add(method);
            // Everything seemed to go just fine.
            return true;
        } catch (Exception e) {
            quickBooksDriver.setErrorMessage(e.getMessage() + "\nPayment Method = " + method);
            e.printStackTrace();
            return false;
        } finally {
            logger.finer("Leaving insurePaymentMethodExists");
        }
    }

    protected boolean insureClassExists(String fullClassName) {
        logger.finer("Entering insureClassExists()");
        if (fullClassName.equals("")) {
            quickBooksDriver.setErrorMessage("Fishbowl is trying to create a Class in QuickBooks using an empty string");
            // We aren't allowed a blank class name.
            return false;
        }

        if (quickBooksDriver.getQBCache().getCachedListOfClass().contains(fullClassName)) {
            return true;
        }

        try {
            ClassAddRq request = new ClassAddRq();
            QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
            ClassAdd item = new ClassAdd();
            request.setClassAdd(item);
            String className = fullClassName;

            // Parents are created first, recursively. A colon at index 0 is not treated as a
            // separator. More than 4 colons (over 5 levels) is rejected before any request is
            // sent.
            int indexOfLastColon = fullClassName.lastIndexOf(':');
            if (indexOfLastColon > 0) {
                // At most 5 levels, i.e. 4 colons
                if (Util.numOfChars(fullClassName, ':') > 4) {
                    quickBooksDriver.setErrorMessage("QuickBooks can only handle 5 levels of Classes.  Trying to reference Class = " + fullClassName);
                    return false;
                }

                String parentClass = fullClassName.substring(0, indexOfLastColon);
                if (!insureClassExists(parentClass)) {
                    quickBooksDriver.setErrorMessage("Unable to create the parent class in QuickBooks.  Failing parent = " + parentClass);
                    return false;
                }

                className = fullClassName.substring(indexOfLastColon + 1, fullClassName.length());
                item.setParentRefName(parentClass);
            }

            // The limit applies to the last segment only, not to the full path.
            if (className.length() > 159) {
                quickBooksDriver.setErrorMessage("QuickBooks can only handle a class reference of 159 characters.  Trying to reference Class = " + fullClassName);
                return false;
            }
            item.setName(className);
            item.setIsActive(true);

            QBXML response = qbConnectionManager.send(qbxml);

            ClassAddRs classAddRs = (ClassAddRs) response.getResponse(0, ClassAddRs.class);
            ClassRet qbClass = classAddRs.getClassRet();

            // Only status 3210 fails. Other errors, such as the class already existing, still
            // cache the name.
            if (qbClass == null || classAddRs.getStatusCode() != 0) {
                if (classAddRs.getStatusCode() == 3210) {
                    throw new Exception("Adding the class failed: \"" + fullClassName + "\n\n" + classAddRs.getStatusMessage());
                }
            }

            quickBooksDriver.getQBCache().getCachedListOfClass().add(fullClassName);
            // Everything seemed to go just fine.
            return true;
        } catch (Exception e) {
            quickBooksDriver.setErrorMessage(e.getMessage() + "\nClass name = " + fullClassName);
            e.printStackTrace();
            return false;
        } finally {
            logger.finer("Leaving insureClassExists");
        }
    }

    protected String getEmployeeListID(String userFullName) {
        logger.finer("Entering getEmployeeListID()");

        if (userFullName == null || userFullName.trim().isEmpty()) {
            return null;
        }

        EmployeeQueryRq request = new EmployeeQueryRq();
        QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
        ListQueryWithOwnerID listQueryWithOwnerID = new ListQueryWithOwnerID();
        request.setListQueryWithOwnerID(listQueryWithOwnerID);
        listQueryWithOwnerID.addFullName(userFullName);

        QBXML response;
        try {
            response = qbConnectionManager.send(qbxml);
        } catch (Exception e) {
            quickBooksDriver.setErrorMessage(e.getMessage());
            e.printStackTrace();
            return null;
        }

        EmployeeQueryRs employeeQueryRs = (EmployeeQueryRs) response.getResponse(0, EmployeeQueryRs.class);

        if (employeeQueryRs == null || employeeQueryRs.getStatusCode() != 0 || employeeQueryRs.sizeEmployeeRetList() <= 0) {
            return null;
        } else {
            // With several matches, the first one is used and the duplicate is logged.
            if (employeeQueryRs.sizeEmployeeRetList() > 1) {
                logger.severe("Looking for name = " + userFullName + " returned " + employeeQueryRs.sizeEmployeeRetList() + " matches.  Only expecting one.");
            }
            String listID = employeeQueryRs.getEmployeeRet(0).getListCore().getListID();
            logger.finer("Leaving getEmployeeListID");
            return listID;
        }
    }

    @Override
    public String getSalesRepListID(String salesRepInitials) {
        logger.finer("Entering getSalesRepListID()");
        SalesRepQueryRq request = new SalesRepQueryRq();
        QBXML qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
        ListQuery listQuery = new ListQuery();
        request.setListQuery(listQuery);
        listQuery.addFullName(salesRepInitials);

        QBXML response;
        try {
            response = qbConnectionManager.send(qbxml);
        } catch (Exception e) {
            quickBooksDriver.setErrorMessage(e.getMessage());
            e.printStackTrace();
            return null;
        }

        SalesRepQueryRs salesRepQueryRs = (SalesRepQueryRs) response.getResponse(0, SalesRepQueryRs.class);

        if (salesRepQueryRs == null || salesRepQueryRs.getStatusCode() != 0 || salesRepQueryRs.sizeSalesRepRetList() <= 0) {
            return null;
        } else {
            if (salesRepQueryRs.sizeSalesRepRetList() > 1) {
                logger.severe("Looking for sales rep initials = " + salesRepInitials + " returned " + salesRepQueryRs.sizeSalesRepRetList()
                        + " matches.  Only expecting one.");
            }
            String listID = salesRepQueryRs.getSalesRepRet(0).getListCore().getListID();
            logger.finer("Leaving getSalesRepListID");
            return listID;
        }
    }

    /**
     * This method will check to see if the sales rep being passed is
     * already in QuickBooks before creating the sales rep (and, if needed,
     * the employee) if the sales rep doesn't exist.
     *
     * @param salesmanInitials The initials of the sales rep that needs to be checked for
     *                         existence in QuickBooks.
     * @return True if the sales rep either existed or was created in QuickBooks,
     * false otherwise.
     */
    @Override
    public boolean insureSalesmanExists(SysUserRecord sysUserRecord, String salesmanInitials) {
        logger.finer("Entering insureSalesmanExists()");
        if (sysUserRecord == null) {
            quickBooksDriver.setErrorMessage("Fishbowl is trying to create a Salesman in QuickBooks using a null SysUserRecord.");
            // Cannot create a sales rep without a user.
            return false;
        }

        if (quickBooksDriver.getQBCache().getCachedListOfSalesman().contains(salesmanInitials)) {
            return true;
        }

        // A sales rep found in QuickBooks is not added to the cache, so it is queried again the
        // next time.
        String salesRepListID = this.getSalesRepListID(salesmanInitials);
        if (salesRepListID != null) {
            return true;
        }

        // The employee is looked up by first and last name.
        String userFullName = sysUserRecord.getFirstName() + " " + sysUserRecord.getLastName();

        if (userFullName == null || userFullName.trim().isEmpty()) {
            return false;
        }

        String employeeListID = this.getEmployeeListID(userFullName);

        try {
            QBXML qbxml = null;

            // When no employee exists, the EmployeeAdd goes first in the same message. The
            // SalesRepAdd then refers to it by the same full name, so the order of the two
            // requests matters.
            if (employeeListID == null) {

                EmployeeAddRq request = new EmployeeAddRq();
                qbxml = new QBXML(request, OnError.STOP_ON_ERROR);

                EmployeeAdd employeeAdd = new EmployeeAdd();
                request.setEmployeeAdd(employeeAdd);

                if (sysUserRecord.getFirstName().length() > 0) {
                    employeeAdd.setFirstName(sysUserRecord.getFirstName());
                }
                if (sysUserRecord.getLastName().length() > 0) {
                    employeeAdd.setLastName(sysUserRecord.getLastName());
                }
            }

            SalesRepAddRq request = new SalesRepAddRq();
            if (qbxml == null) {
                qbxml = new QBXML(request, OnError.STOP_ON_ERROR);
            } else {
                qbxml.addRequest(request);
            }

            SalesRepAdd salesRepAdd = new SalesRepAdd();
            request.setSalesRepAdd(salesRepAdd);

            salesRepAdd.setInitial(salesmanInitials);
            salesRepAdd.setVendorFullName(userFullName);

            QBXML response = qbConnectionManager.send(qbxml);

            // The sales rep response is at index 1 when an employee was added, and at index 0
            // otherwise.
            int index = 0;

            if (employeeListID == null) {
                EmployeeAddRs employeeAddRs = (EmployeeAddRs) response.getResponse(index++, EmployeeAddRs.class);

                if (employeeAddRs == null || employeeAddRs.getStatusCode() != 0) {
                    if (employeeAddRs != null) {
                        quickBooksDriver.setErrorMessage(employeeAddRs.getStatusMessage());
                    }
                    return false;
                }
            }

            SalesRepAddRs salesRepAddRs = (SalesRepAddRs) response.getResponse(index, SalesRepAddRs.class);

            if (salesRepAddRs == null || salesRepAddRs.getStatusCode() != 0) {
                if (salesRepAddRs != null) {
                    quickBooksDriver.setErrorMessage(salesRepAddRs.getStatusMessage());
                }
                return false;
            }

            quickBooksDriver.getQBCache().getCachedListOfSalesman().add(salesmanInitials);
            // Everything seemed to go just fine.
            return true;
        } catch (Exception e) {
            quickBooksDriver.setErrorMessage(e.getMessage() + "\nSales rep = " + sysUserRecord.getUserName());
            e.printStackTrace();
            return false;
        } finally {
            logger.finer("Leaving insureSalesmanExists");
        }
    }

    protected String orderItemToQBItem(IOrderItem orderItem) {
        logger.finer("Entering orderItemToQBItem()");
        String itemName;
        // Maps line types to QuickBooks items. Types 0, 4 and 7 use the part name, or FB_Item when
        // parts are mapped. Types 2 and 3 use FB_Discount_Expense, type 1 uses FB_Subtotal, and
        // type 5 uses the tax item name. Any other type throws.
        switch (orderItem.getOrderItemType()) {
            case 0:
            case 4:
            case 7:
                if (quickBooksDriver.mapParts) {
                    itemName = "FB_Item";
                } else {
                    itemName = orderItem.getName();
                }
                break;
            case 3:
            case 2:
                itemName = "FB_Discount_Expense";
                break;
            case 1:
                itemName = "FB_Subtotal";
                break;
            case 5:
                itemName = orderItem.getName();
                break;
            default:
                throw new ExceptionMainFree(CodeObjectConst.ORDER_ITEM_TYPE, CodeErrorConst.NOT_FOUND);
        }
        logger.finer("Leaving orderItemToQBItem");
        return itemName;
    }

    /**
     * This method will take an array of journal entry records that were loaded
     * from the database and create them as journal entry objects in QuickBooks.
     *
     * @param journalEntries An array of journal entries that contain all the data from the
     *                       engine that is needed to make the journal entries.
     * @return True if the journal entries were successfully created in
     * QuickBooks, false otherwise.
     */
    @Override
    public boolean createJournalEntries(Collection<JournalEntry> journalEntries) {
        logger.finer("Entering createJournalEntries()");
        if (journalEntries.size() <= 0) {
            return true; // If there are no journal entries, then this will just
            // "pass".
        }

        QBXML qbxml = null;
        boolean firstTime = true;
        ArrayList<JournalEntry> triedEntries = new ArrayList<JournalEntry>();
        for (JournalEntry myJournalEntry : journalEntries) {
            JournalLine debitJournalLine = myJournalEntry.getDebitLine();
            JournalLine creditJournalLine = myJournalEntry.getCreditLine();

            // Entries with a zero debit are skipped. Entries whose vendor cannot be ensured are
            // skipped silently.
            if (debitJournalLine.getAmount().isZero()) {
                continue; // skip this
            }
            if ((debitJournalLine.getEntityRef().length() > 0 && !insureVendorExists(debitJournalLine.getEntityRef()))
                    || (creditJournalLine.getEntityRef().length() > 0
                    && !insureVendorExists(creditJournalLine.getEntityRef()))) {
                continue;
            }

            JournalEntryAdd.Choice debitChoice = new JournalEntryAdd.Choice();
            JournalDebitLine journalDebitLine = new JournalDebitLine();
            debitChoice.setJournalDebitLine(journalDebitLine);
            populateJouralLineBase(debitJournalLine, journalDebitLine);

            JournalEntryAdd.Choice creditChoice = new JournalEntryAdd.Choice();
            JournalCreditLine journalCreditLine = new JournalCreditLine();
            creditChoice.setJournalCreditLine(journalCreditLine);
            populateJouralLineBase(creditJournalLine, journalCreditLine);

            // One entry whose two lines hit the same account makes the whole batch return false,
            // and nothing is sent.
            if (quickBooksDriver.isJournalEntryAffectingDifferentAccounts(journalDebitLine, journalCreditLine)) {
                JournalEntryAddRq journalEntryAddRq = new JournalEntryAddRq();
                if (firstTime) {
                    // CONTINUE_ON_ERROR keeps the other entries going when one fails.
                    // processJournalRequests matches responses to triedEntries by position.
                    qbxml = new QBXML(journalEntryAddRq, OnError.CONTINUE_ON_ERROR);
                    firstTime = false;
                } else {
                    qbxml.addRequest(journalEntryAddRq);
                }

                JournalEntryAdd journalEntry = new JournalEntryAdd();
                journalEntryAddRq.setJournalEntryAdd(journalEntry);
                journalEntry.setTxnDate(QBUtil.DateToQBDate(myJournalEntry.getDate()));
                journalEntry.addChoice(debitChoice);
                journalEntry.addChoice(creditChoice);
                triedEntries.add(myJournalEntry);
            } else {
                quickBooksDriver.setErrorMessage(quickBooksDriver.getErrorMessage() + '\n'
                        + "Unable to create Journal Entry, accounts are the same.");
                return false;
            }
        }

        if (triedEntries.size() <= 0) {
            return true;
        }

        QBXML response = qbConnectionManager.send(qbxml);
        boolean retValue = processJournalRequests(triedEntries, response);
        logger.finer("Leaving createJournalEntries");
        return retValue;
    }

    private void populateJouralLineBase(JournalLine journalLine, JournalLineBase journalLineBase) {
        journalLineBase.setAccountRefListID(journalLine.getAccount().getAccountingID());
        journalLineBase.setAmount(QBUtil.MoneyToQBAmtType(journalLine.getAmount()));
        journalLineBase.setMemo(journalLine.getMemo());

        if (journalLine.getEntityRef().length() > 0) {
            journalLineBase.setEntityRefFullName(journalLine.getEntityRef());
        }

        if (quickBooksDriver.trackingClasses && journalLine.getQbClass() != null) {
            String fullClassName = journalLine.getQbClass();
            if (quickBooksDriver.getQBExport().insureClassExists(fullClassName)) {
                // When we are tracking classes and there is class information
                // exported with each journal
                journalLineBase.setClassRefFullName(fullClassName);
            }
        }
    }

    /**
     * This method will take journal lines that have an additional vendor
     * reference that goes along with them.
     *
     * @param journalLines An array of journal entries that contain all the data from the
     *                     engine that is needed to make the journal entries.
     * @return True if the journal entries were successfully created in
     * QuickBooks, false otherwise.
     */
    @Override
    public boolean createJournalEntry(List<JournalLine> journalLines) {
        logger.finer("Entering createJournalEntry()");
        if (journalLines.size() <= 0) {
            return true; // If there are no journal entries, then this will just
            // "pass".
        }

        try {
            JournalEntryAddRq journalEntryAddRq = new JournalEntryAddRq();
            QBXML qbxml = new QBXML(journalEntryAddRq, OnError.CONTINUE_ON_ERROR);
            JournalEntryAdd journalEntryAdd = new JournalEntryAdd();
            journalEntryAddRq.setJournalEntryAdd(journalEntryAdd);

            List<JournalLine> exportedLines = new ArrayList<JournalLine>();
            // Each non-zero line becomes one side of a single entry: positive amounts are debits
            // and negatives are credits. The date of the last line wins.
            for (JournalLine journalLine : journalLines) {
                if (journalLine.getAmount().isZero()) {
                    continue; // skip this
                }

                // A line is added to exportedLines before the vendor check, so a skipped vendor
                // line still shifts the index mapping used below.
                exportedLines.add(journalLine);

                journalEntryAdd.setTxnDate(QBUtil.DateToQBDate(journalLine.getDate()));

                String fullClassName = journalLine.getQbClass();
                if (!quickBooksDriver.trackingClasses || fullClassName == null || fullClassName.length() <= 0
                        || !quickBooksDriver.getQBExport().insureClassExists(fullClassName)) {
                    fullClassName = null;
                }

                if ((journalLine.getEntityRef().length() > 0) && !insureVendorExists(journalLine.getEntityRef())) {
                    continue;
                }

                JournalEntryAdd.Choice journalEntryAddChoice = new JournalEntryAdd.Choice();
                journalEntryAdd.addChoice(journalEntryAddChoice);

                String customerListID = "";

                if (journalLine.getCustomer() != null) {
                    // With tryTwice=true, the customer is created if missing, and its data is
                    // updated if it exists.
                    if (insureCustomerExists(journalLine.getCustomer(), true)) {
                        customerListID = journalLine.getCustomer().getAccountingID().toString();
                    }
                }
                if (journalLine.getAmount().isPositive()) {
                    JournalDebitLine journalDebitLine = new JournalDebitLine();
                    journalEntryAddChoice.setJournalDebitLine(journalDebitLine);

                    setJournalBaseData(journalLine, fullClassName, customerListID, journalDebitLine);
                } else {
                    JournalCreditLine journalCreditLine = new JournalCreditLine();
                    journalEntryAddChoice.setJournalCreditLine(journalCreditLine);

                    setJournalBaseData(journalLine, fullClassName, customerListID, journalCreditLine);
                }

            }

            if (exportedLines.isEmpty()) {
                return true; // everything was skipped
            }

            QBXML response = qbConnectionManager.send(qbxml);
            JournalEntryAddRs journalEntryAddRs = (JournalEntryAddRs) response.getResponse(0, JournalEntryAddRs.class);

            if (journalEntryAddRs == null || journalEntryAddRs.getStatusCode() != 0) {
                if (journalEntryAddRs != null) {
                    quickBooksDriver.setErrorMessage(journalEntryAddRs.getStatusMessage());
                } else {
                    quickBooksDriver.setErrorMessage("Unable to add a journal entry.");
                }
                return false;
            }

            JournalEntryRet journalEntryRet = journalEntryAddRs.getJournalEntryRet();

            int i = 0;
            for (JournalLine exportedJournalLine : exportedLines) {
                JournalEntryRet.Choice journalEntryRetChoice = journalEntryRet.getChoice(i++);
                exportedJournalLine.setTxnID(journalEntryRet.getTxnCore().getTxnID());
                exportedJournalLine.setEditSequence(journalEntryRet.getTxnCore().getEditSequence());
                exportedJournalLine.setRefNumber(journalEntryRet.getRefNumber());
                if (journalEntryRetChoice.getJournalDebitLine() != null) {
                    exportedJournalLine.setTxnLineID(journalEntryRetChoice.getJournalDebitLine().getTxnLineID());
                } else {
                    exportedJournalLine.setTxnLineID(journalEntryRetChoice.getJournalCreditLine().getTxnLineID());
                }
            }

            return true;
        } catch (Exception e) {
            quickBooksDriver.setErrorMessage(e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            logger.finer("Leaving createJournalEntry");
        }
    }

    private void setJournalBaseData(JournalLine journalLine, String fullClassName, String customerListID, JournalLineBase journalLineBase) {
        if (!customerListID.isEmpty()) {
            // Lines on accounts other than COGS are marked not billable.
            boolean notBillable = journalLine.getAccount().getTypeID() != ASAccountTypeConst.COSTOFGOODSSOLD.getId();
            addCustomerToJournalEntry(journalLineBase, customerListID, notBillable);
        }
        journalLineBase.setAccountRefListID(journalLine.getAccount().getAccountingID());
        // The sign is carried by choosing debit or credit, so the amount is sent as an absolute
        // value.
        journalLineBase.setAmount(QBUtil.MoneyToQBAmtType(journalLine.getAmount().abs()));

        if ((journalLine.getMemo() != null) && (journalLine.getMemo().length() > 0)) {
            journalLineBase.setMemo(journalLine.getMemo());
        } else {
            journalLineBase.setMemo(null);
        }

        if (fullClassName != null && !fullClassName.isEmpty()) {
            // When we are tracking classes and there is class information
            // exported with each journal
            journalLineBase.setClassRefFullName(fullClassName);
        }

        if (journalLine.getEntityRef().length() > 0) {
            journalLineBase.setEntityRefFullName(journalLine.getEntityRef());
        }
    }

    /**
     * By passing in an ArrayList of journal entries to this method, it will
     * delete the journal entries from QuickBooks.
     *
     * @param myEntries List of JournalEntries that were sent to QuickBooks that need to
     *                  be removed.
     * @return True if the JournalEntries were removed from QuickBooks,
     * false otherwise.
     */
    public boolean rollbackJournalEntry(ArrayList<JournalEntry> myEntries) {
        boolean retValue = true;
        for (int index = 0; index < myEntries.size(); index++) {
            myEntries.get(index).setPosted(false);
            List<PostRecord> postRecords = myEntries.get(index).getPostRecords();
            for (int postIndex = 0; postIndex < postRecords.size(); postIndex++) {
                PostRecord temp = postRecords.get(postIndex);
                if (!deleteJournalEntry(temp.getTxnID())) {
                    retValue = false;
                }
            }
        }
        return retValue;
    }

    /**
     * transactionType: 1 for a bill, 2 for an invoice, 3 for a credit memo, 4 for an item receipt,
     * 5 for a sales receipt. The document ID is whatever is on the order. Journal entries in the
     * response are deleted in every case. A null response means nothing was sent.
     */
    public boolean rollbackTransaction(IOrder type, QBXML response, int transactionType) {
        if (response == null) { // Nothing to rollback
            return true;
        }

        logger.finer("Entering rollbackTransaction()");
        IOrder order;
        boolean retValue;
        switch (transactionType) {
            case 1:
                order = handleOrder(type, response);
                retValue = deleteBill(order.getTxnID());
                break;
            case 2:
                order = handleOrder(type, response);
                retValue = deleteInvoice(order.getTxnID(), null);
                break;
            case 3:
                order = handleOrder(type, response);
                retValue = deleteCreditMemo(order.getTxnID(), null);
                break;
            case 5:
                order = handleOrder(type, response);
                retValue = deleteSalesReceipt(order.getTxnID(), null);
                break;
            case 4:
                order = handleOrder(type, response);
                retValue = deleteItemReceipt(order.getTxnID());
                break;
            default:
                retValue = false;
                break;
        }
        logger.finer("Leaving rollbackTransaction");
        return retValue;
    }

    private IOrder handleOrder(IOrder order, QBXML response) {
        order.setPosted(false);
        rollBackJournalEntries(response);
        return order;
    }

    /**
     * Removes all the journal entries added to the response.
     */
    private void rollBackJournalEntries(QBXML response) {
        logger.finer("Entering rollBackJournalEntries()");
        if (response == null) {
            return;
        }

        if (response.getResponseSize() <= 1) {
            logger.finer("Leaving rollBackJournalEntries");
            return;
        }

        JournalEntryAddRs journalEntryResponse;
        JournalEntryRet journalEntryRet;
        // Index 0 is the main document, so the scan starts at 1.
        for (int index = 1; index < response.getResponseSize(); index++) {
            ResponseBase responseBase = (ResponseBase) response.getResponse(index, ResponseBase.class);
            if (responseBase instanceof JournalEntryAddRs) {
                journalEntryResponse = (JournalEntryAddRs) responseBase;
                journalEntryRet = journalEntryResponse.getJournalEntryRet();
                if (journalEntryRet != null) {
                    deleteJournalEntry(journalEntryRet.getTxnCore().getTxnID());
                }
            }
        }
        logger.finer("Leaving rollBackJournalEntries");
    }

    /**
     * By passing in the transaction ID for a journal entry, this method will
     * delete a journal entry from QuickBooks.
     *
     * @param txnID The transaction ID of the journal entry to be deleted
     * @return True if the journal entry was removed from QuickBooks, false
     * otherwise.
     */
    @Override
    public boolean deleteJournalEntry(String txnID) {
        return deleteTransaction(txnID, TxnTypeConst.JOURNAL_ENTRY, null);
    }

    /**
     * By passing in the transaction ID for an item receipt, this method will
     * delete the item receipt from QuickBooks.
     *
     * @param txnID The transaction ID of the item receipt to be deleted
     * @return True if the item receipt was removed from QuickBooks, false
     * otherwise.
     */
    @Override
    public boolean deleteItemReceipt(String txnID) {
        return deleteTransaction(txnID, TxnTypeConst.ITEM_RECEIPT, null);
    }

    /**
     * By passing in the transaction ID for a bill, this method will delete a
     * bill from QuickBooks.
     *
     * @param txnID The transaction ID of the bill to be deleted
     * @return True if the bill was removed from QuickBooks, false otherwise.
     */
    @Override
    public boolean deleteBill(String txnID) {
        return deleteTransaction(txnID, TxnTypeConst.BILL, null);
    }

    /**
     * By passing in the transaction ID for an invoice, this method will delete
     * a invoice from QuickBooks.
     *
     * @param txnID The transaction ID of the invoice to be deleted
     * @return True if the invoice was removed from QuickBooks, false otherwise.
     */
    @Override
    public boolean deleteInvoice(String txnID, List<String> journalEntryTxnIDs) {
        return deleteTransaction(txnID, TxnTypeConst.INVOICE, journalEntryTxnIDs);
    }

    /**
     * @param txnID The transaction ID of the creditmemo to be deleted
     * @return True if the creditmemo was removed from QuickBooks, false
     * otherwise.
     */
    @Override
    public boolean deleteCreditMemo(String txnID, List<String> journalEntryTxnIDs) {
        return deleteTransaction(txnID, TxnTypeConst.CREDIT_MEMO, journalEntryTxnIDs);
    }

    /**
     * By passing in the transaction ID for sales receipt, this method will
     * delete a sales receipt from QuickBooks.
     *
     * @param txnID The transaction ID of the sales receipt to be deleted
     * @return True if the sales receipt was removed from QuickBooks, false
     * otherwise.
     */
    @Override
    public boolean deleteSalesReceipt(String txnID, List<String> journalEntryTxnIDs) {
        return deleteTransaction(txnID, TxnTypeConst.SALES_RECEIPT, journalEntryTxnIDs);

    }

    /**
     * By passing in the transaction ID of an object, this method will delete
     * it (and the given journal entries) from QuickBooks, set an error message
     * on failure and return a boolean declaring if the object was deleted or not.
     *
     * @param txnID              The transaction ID of the object to be deleted.
     * @param txnType            The transaction type of the object.
     * @param journalEntryTxnIDs Transaction IDs of journal entries to delete as well.
     * @return True if the object was removed from QuickBooks, false otherwise.
     */
    protected boolean deleteTransaction(String txnID, TxnTypeConst txnType, List<String> journalEntryTxnIDs) {
        logger.finer("Entering deleteTransaction()");
        boolean retValue = true;
        StringBuilder errMsgs = new StringBuilder();
        TxnDelRq txnDelRq = new TxnDelRq();
        QBXML qbxml = new QBXML(txnDelRq, OnError.STOP_ON_ERROR);
        try {
            txnDelRq.getTxnDel().setTxnID(txnID);
            txnDelRq.getTxnDel().setTxnType(txnType);

            // Each journal ID gets its own request, added after the request holding the main
            // txnID.
            if (journalEntryTxnIDs != null && journalEntryTxnIDs.size() > 0) {
                boolean firstTime = false;
                for (String journalEntryTxnID : journalEntryTxnIDs) {
                    if (!firstTime) {
                        txnDelRq = new TxnDelRq();
                        qbxml.addRequest(txnDelRq);
                    }
                    txnDelRq.getTxnDel().setTxnID(journalEntryTxnID);
                    txnDelRq.getTxnDel().setTxnType(TxnTypeConst.JOURNAL_ENTRY);
                    firstTime = false;
                }
            }

            QBXML response = qbConnectionManager.send(qbxml);
            // Only the first response is checked.
            TxnDelRs txnDelRs = (TxnDelRs) response.getResponse(0, TxnDelRs.class);

            if (txnDelRs != null && txnDelRs.getStatusCode() == 0) {
                retValue = true;
            } else {
                if (txnDelRs != null) {
                    if (txnDelRs.getStatusCode() == 3120) {
                        errMsgs.append(txnDelRs.getStatusMessage());
                    } else if (txnDelRs.getStatusCode() == 3160) {
                        errMsgs.append(txnDelRs.getStatusMessage());
                    } else if (txnDelRs.getStatusCode() == 3161) {
                        RuntimeException ex = new RuntimeException("Cannot modify a transaction on or before the QuickBooks' closing date.");
                        throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.UNKNOWN, ex);
                    } else {
                        errMsgs.append(txnDelRs.getStatusMessage());
                    }
                } else {
                    errMsgs.append("Unable to delete accounting object: txnID = ").append(txnID);
                }
                quickBooksDriver.setErrorMessage(errMsgs.toString());
                retValue = false;
            }
        } catch (Exception e) {
            errMsgs.append("Unable to delete accounting object: txnID = ").append(txnID).append("\n");
            errMsgs.append(e.getMessage());
            quickBooksDriver.setErrorMessage(errMsgs.toString());
            e.printStackTrace();
            return false;
        } finally {
            logger.finer("Leaving deleteTransaction");
        }
        return retValue;
    }

    @Override
    public boolean deleteItemReceiptLines(String txnID, StringBuilder editSequence, List<String> listOfExpenseIDs, List<String> listOfItemLineIDs) {
        logger.finer("Entering deleteItemReceiptLines()");
        boolean retValue = true;
        StringBuilder errorMessages = new StringBuilder();
        ItemReceiptModRq request = new ItemReceiptModRq();
        QBXML qbxml = new QBXML(request, OnError.CONTINUE_ON_ERROR);

        try {
            ItemReceiptMod itemReceiptMod = request.getItemReceiptMod();
            if (itemReceiptMod == null) {
                itemReceiptMod = new ItemReceiptMod();
                request.setItemReceiptMod(itemReceiptMod);
            }

            TxnCoreMod coreMod = itemReceiptMod.getTxnCoreMod();
            if (coreMod == null) {
                coreMod = new TxnCoreMod();
                itemReceiptMod.setTxnCoreMod(coreMod);
            }
            coreMod.setTxnID(txnID);
            // The builder is updated in place with the new edit sequence on success, so later
            // changes use the current value.
            itemReceiptMod.getTxnCoreMod().setEditSequence(editSequence.toString());

            for (String txnLineID : listOfExpenseIDs) {
                ExpenseLineMod expenseLineMod = new ExpenseLineMod();
                expenseLineMod.setTxnLineID(txnLineID);
                itemReceiptMod.addExpenseLineMod(expenseLineMod);
            }

            for (String txnLineID : listOfItemLineIDs) {
                ItemLineMod itemLineMod = new ItemLineMod();
                itemLineMod.setTxnLineID(txnLineID);
                ItemReceiptMod.Choice itemReceiptModChoice = new ItemReceiptMod.Choice();
                itemReceiptModChoice.setItemLineMod(itemLineMod);
                itemReceiptMod.addChoice(itemReceiptModChoice);
            }

            QBXML response = qbConnectionManager.send(qbxml);
            ItemReceiptModRs itemReceiptModRs = (ItemReceiptModRs) response.getResponse(0, ItemReceiptModRs.class);
            if (itemReceiptModRs != null && itemReceiptModRs.getStatusCode() == 0) {
                ItemReceiptRet itemReceiptRet = itemReceiptModRs.getItemReceiptRet();
                editSequence.delete(0, editSequence.length());
                editSequence.append(itemReceiptRet.getTxnCore().getEditSequence());
                retValue = true;
            } else {
                if (itemReceiptModRs != null) {
                    if (itemReceiptModRs.getStatusCode() == 3120) {
                        // Error code 20 marks status 3120.
                        quickBooksDriver.setErrorCode(20);
                    }
                    errorMessages.append(itemReceiptModRs.getStatusMessage());
                } else {
                    errorMessages.append("Unable to delete Item Receipt line items: txnID = ").append(txnID);
                }
                quickBooksDriver.setErrorMessage(errorMessages.toString());
                retValue = false;
            }
        } catch (Exception e) {
            errorMessages.append("Unable to delete Item Receipt line items: txnID = ").append(txnID).append("\n");
            errorMessages.append(e.getMessage());
            quickBooksDriver.setErrorMessage(errorMessages.toString());
            e.printStackTrace();
            return false;
        } finally {
            logger.finer("Leaving deleteItemReceiptLines");
        }
        return retValue;
    }

    /**
     * By passing in the transaction ID and a list of line items to delete, this
     * method will delete the individual line items from QuickBooks and update
     * the edit sequence.
     *
     * @param txnID             The transaction ID of the bill
     * @param editSequence      The current editsequence for the object. This will get updated
     *                          by the method.
     * @param listOfExpenseIDs  A list of the expense line IDs for the bill.
     * @param listOfItemLineIDs A list of the item line IDs for the bill.
     * @return True if the line items were removed from QuickBooks, false
     * otherwise.
     */
    @Override
    public boolean deleteBillLines(String txnID, StringBuilder editSequence, List<String> listOfExpenseIDs, List<String> listOfItemLineIDs) {
        logger.finer("Entering deleteBillLines()");
        boolean retValue = true;
        StringBuilder errMsgs = new StringBuilder();
        BillModRq request = new BillModRq();
        QBXML qbxml = new QBXML(request, OnError.CONTINUE_ON_ERROR);

        try {
            BillMod billMod = new BillMod();
            request.setBillMod(billMod);
            billMod.setTxnCoreMod(new TxnCoreMod());
            billMod.getTxnCoreMod().setTxnID(txnID);
            billMod.getTxnCoreMod().setEditSequence(editSequence.toString());

            for (String txnLineID : listOfExpenseIDs) {
                ExpenseLineMod expenseLineMod = new ExpenseLineMod();
                expenseLineMod.setTxnLineID(txnLineID);
                billMod.addExpenseLineMod(expenseLineMod);
            }

            for (String txnLineID : listOfItemLineIDs) {
                ItemLineMod itemLineMod = new ItemLineMod();
                itemLineMod.setTxnLineID(txnLineID);
                BillMod.Choice billModChoice = new BillMod.Choice();
                billModChoice.setItemLineMod(itemLineMod);
                billModChoice.setItemGroupLineMod(null);
                billMod.addChoice(billModChoice);
            }

            QBXML response = qbConnectionManager.send(qbxml);
            BillModRs billModRs = (BillModRs) response.getResponse(0, BillModRs.class);
            if (billModRs != null && billModRs.getStatusCode() == 0) {
                BillRet billRet = billModRs.getBillRet();
                editSequence.delete(0, editSequence.length());
                editSequence.append(billRet.getTxnCore().getEditSequence());
                retValue = true;
            } else {
                if (billModRs != null) {
                    errMsgs.append(billModRs.getStatusMessage());
                } else {
                    errMsgs.append("Unable to delete line items: txnID = ").append(txnID);
                }
                retValue = false;
            }
        } catch (Exception e) {
            errMsgs.append("Unable to delete line items: txnID = ").append(txnID).append("\n");
            errMsgs.append(e.getMessage());
            quickBooksDriver.setErrorMessage(errMsgs.toString());
            e.printStackTrace();
            return false;
        } finally {
            logger.finer("Leaving deleteBillLines");
        }

        return retValue;
    }

    /**
     * This method will update a journal entry by modifying the line pair of
     * the journal entry that contains the given transaction line ID. It first
     * queries QuickBooks for the journal entry object. The new amount is the
     * passed in amount, or, if isAmountDiff, the current amount plus the passed
     * in amount.
     *
     * @param txnID        The accounting ID of the journal entry object.
     * @param txnHash      The accounting hash of the journal entry object.
     * @param txnLineID    The transaction line id of the journal entry
     * @param amount       A money object that contains the amount or the difference.
     * @param isAmountDiff True if amount is a difference to the current amount.
     * @return True if the updating of the journal entry was successful in
     * QuickBooks, false otherwise.
     */
    @Override
    public boolean editJournalEntry(String txnID, String txnHash, String txnLineID, Money amount, boolean isAmountDiff) {
        logger.finer("Entering editJournalEntry()");
        boolean retValue = true;
        StringBuilder errMsgs = new StringBuilder();
        JournalEntryModRq journalEntryModRq = new JournalEntryModRq();
        QBXML qbxml = new QBXML(journalEntryModRq, OnError.CONTINUE_ON_ERROR);
        JournalEntryMod journalEntryMod = new JournalEntryMod();
        journalEntryModRq.setJournalEntryMod(journalEntryMod);
        journalEntryMod.setTxnCoreModTxnID(txnID);
        journalEntryMod.setAdjustment(true);
        try {
            List<JournalEntryRet> entryList = getJournalEntryRet(txnID);
            if (entryList == null || entryList.isEmpty()) {
                throw new Exception("The original journal entry was not found.  txnID = " + txnID);
            }

            JournalEntryRet journalEntryRet = entryList.get(0);
            String curHash = journalEntryRet.getTxnCore().getEditSequence();
            // The current edit sequence from QuickBooks always replaces the one passed in, so a
            // stale hash never blocks the change.
            if (!txnHash.equals(curHash)) {
                txnHash = curHash;
            }
            journalEntryMod.setTxnCoreModEditSequence(txnHash);

            List<JournalEntryRet.Choice> entryChoiceList = journalEntryRet.getChoiceList();
            // Lines are read in pairs. When the first line of a pair is a credit and the second a
            // debit, the two are swapped, and the mod lines are added in their original order.
            for (int i = 0; i < entryChoiceList.size(); i = i + 2) {
                JournalDebitLine journalDebitLine = entryChoiceList.get(i).getJournalDebitLine();
                JournalCreditLine journalCreditLine = entryChoiceList.get(i + 1).getJournalCreditLine();
                JournalLineMod journalDebitLineMod = new JournalLineMod();
                JournalLineMod journalCreditLineMod = new JournalLineMod();

                if (journalDebitLine == null && journalCreditLine == null) {
                    // Swap the credit and debit
                    journalDebitLine = entryChoiceList.get(i + 1).getJournalDebitLine();
                    journalCreditLine = entryChoiceList.get(i).getJournalCreditLine();
                    journalEntryMod.addJournalLineMod(journalCreditLineMod);
                    journalEntryMod.addJournalLineMod(journalDebitLineMod);
                } else {
                    journalEntryMod.addJournalLineMod(journalDebitLineMod);
                    journalEntryMod.addJournalLineMod(journalCreditLineMod);
                }

                journalDebitLineMod.setTxnLineID(journalDebitLine.getTxnLineID());
                if (journalCreditLine != null) {
                    journalCreditLineMod.setTxnLineID(journalCreditLine.getTxnLineID());
                } else {
                    // When both lines of the pair are debits, the second debit's line ID is used
                    // for the credit mod.
                    JournalDebitLine journalFakeCreditLine = entryChoiceList.get(i + 1).getJournalDebitLine();
                    journalCreditLineMod.setTxnLineID(journalFakeCreditLine.getTxnLineID());
                }

                if (journalDebitLine.getTxnLineID().equals(txnLineID)
                        || journalCreditLine.getTxnLineID().equals(txnLineID)) {
                    Money newAmount;
                    // With isAmountDiff, the new amount is the absolute value of old debit plus
                    // delta. For example, 50.00 + (-70.00) gives 20.00.
                    if (isAmountDiff) {
                        String oldAmount = journalDebitLine.getAmount();
                        newAmount = new Money(oldAmount);
                        newAmount = newAmount.add(amount);
                        newAmount = newAmount.abs();
                    } else {
                        newAmount = amount;
                    }

                    journalDebitLineMod.setAmount(QBUtil.MoneyToQBAmtType(newAmount));
                    journalDebitLineMod.setJournalLineType(JournalLineTypeConst.DEBIT);
                    journalCreditLineMod.setAmount(QBUtil.MoneyToQBAmtType(newAmount));
                    journalCreditLineMod.setJournalLineType(JournalLineTypeConst.CREDIT);
                }
            }

            QBXML response = qbConnectionManager.send(qbxml);
            JournalEntryModRs journalEntryModRs = (JournalEntryModRs) response.getResponse(0, JournalEntryModRs.class);

            if (journalEntryModRs != null && journalEntryModRs.getStatusCode() == 0) {
                retValue = true;
            } else {
                if (journalEntryModRs != null) {
                    errMsgs.append(journalEntryModRs.getStatusMessage()).append("\n");
                    // A failed mod may carry no JournalEntryRet, in which case this line throws
                    // and the catch message is used instead.
                    errMsgs.append("Trying to update Journal Entry No: ").append(journalEntryModRs.getJournalEntryRet().getRefNumber());
                } else {
                    errMsgs.append("Unable to edit journal entry: txnID = ").append(txnID);
                }
                quickBooksDriver.setErrorMessage(errMsgs.toString());
                retValue = false;
            }
        } catch (Exception e) {
            errMsgs.append("Unable to edit journal entry: txnID = ").append(txnID).append("\n");
            errMsgs.append(e.getMessage());
            quickBooksDriver.setErrorMessage(errMsgs.toString());
            e.printStackTrace();
            return false;
        } finally {
            logger.finer("Leaving editJournalEntry");
        }

        return retValue;
    }

    protected List<JournalEntryRet> getJournalEntryRet(String txnID) {
        logger.finer("Entering getJournalEntryRet()");

        StringBuilder errMsgs = new StringBuilder();

        JournalEntryQueryRq journalEntryQueryRq = new JournalEntryQueryRq();
        QBXML qbxml = new QBXML(journalEntryQueryRq, OnError.CONTINUE_ON_ERROR);
        TxnQuery txnQuery = new TxnQuery();
        journalEntryQueryRq.setTxnQuery(txnQuery);
        txnQuery.addTxnID(txnID);
        txnQuery.setIncludeLineItems(true);

        try {
            QBXML response = qbConnectionManager.send(qbxml);

            JournalEntryQueryRs journalEntryQueryRs = (JournalEntryQueryRs) response.getResponse(0, JournalEntryQueryRs.class);
            if (journalEntryQueryRs != null && journalEntryQueryRs.getStatusCode() == 0) {
                return journalEntryQueryRs.getJournalEntryRetList();
            } else {
                if (journalEntryQueryRs != null) {
                    errMsgs.append(journalEntryQueryRs.getStatusMessage());
                } else {
                    errMsgs.append("Unable to find journal entry: txnID = ").append(txnID);
                }

                quickBooksDriver.setErrorMessage(errMsgs.toString());
            }
        } catch (Exception e) {
            errMsgs.append("Unable to find journal entry: txnID = ").append(txnID).append("\n");
            errMsgs.append(e.getMessage());
            quickBooksDriver.setErrorMessage(errMsgs.toString());
            e.printStackTrace();
        } finally {
            logger.finer("Leaving getJournalEntryRet");
        }
        // An empty list is returned for a failure or an exception, and the error message is set.
        return new ArrayList<JournalEntryRet>();
    }

    /**
     * By passing in an array of journal entries and a response, this method
     * will take all the journal entries that were successfully created and
     * update those in the ArrayList. If an unexpected error occurs, it will
     * also remove the successful journal entries from QuickBooks, and it logs
     * which journal entry causes the errors on the QuickBooks side.
     *
     * @param postables The journal entries that were sent to QuickBooks.
     * @param response  QBXML The qbxml that was returned from QuickBooks that contains
     *                  all the responses for all the journal entries in question.
     * @return True if all the journal entries returned successfully from
     * QuickBooks, false otherwise.
     */
    protected boolean processJournalRequests(ArrayList<JournalEntry> postables, QBXML response) {
        logger.finer("Entering processJournalRequests()");
        StringBuilder errMsgs = new StringBuilder();
        JournalEntry journalEntry = null;
        ArrayList<JournalEntry> successfulEntries = new ArrayList<JournalEntry>();
        try {
            int numOfResponses = response.getResponseSize();
            // A count mismatch returns false without marking any entry posted or unposted.
            if (numOfResponses != postables.size()) {
                logger.severe("Number of Responses does not match the number given to me.");
                return false;
            }
            int i = 0;
            for (JournalEntry postable : postables) {
                journalEntry = postable;
                JournalEntryAddRs journalEntryAddRs = (JournalEntryAddRs) response.getResponse(i++, JournalEntryAddRs.class);
                if (journalEntryAddRs.getStatusCode() == 0) {
                    journalEntry.setPosted(true);
                    // Remember the external ID, EditSequence and RefNumber.
                    journalEntry.setExtTxnID(journalEntryAddRs.getJournalEntryRet().getTxnCore().getTxnID());
                    journalEntry.setExtTxnHash(journalEntryAddRs.getJournalEntryRet().getTxnCore().getEditSequence());
                    journalEntry.setExtRefNumber(journalEntryAddRs.getJournalEntryRet().getRefNumber());
                    successfulEntries.add(journalEntry);
                } else { // Oops, there was an error posting this journal
                    // entry.
                    journalEntry.setPosted(false);
                    if (errMsgs.length() != 0) {
                        errMsgs.append("\n\n");
                    }
                    StringBuilder errMsg = new StringBuilder();
                    errMsg.append(journalEntryAddRs.getStatusMessage());
                    errMsg.append("\nAn error occurred creating the journal entry (");
                    errMsg.append(journalEntry.toString());
                    errMsg.append(").");
                    errMsgs.append(errMsg.toString());
                }
            }
            if (errMsgs.length() == 0) {
                return true;
            } else {
                quickBooksDriver.setErrorMessage(errMsgs.toString());
                return false;
            }
        } catch (Exception e) { // Unexpected failure
            errMsgs.append(e.getMessage());
            if (journalEntry != null) {
                errMsgs.append("\nAn error occurred creating the journal entry (");
                errMsgs.append(journalEntry.toString());
                errMsgs.append(").");
            }

            // Only an unexpected exception deletes the entries that had already posted. Normal
            // per-entry failures keep the others.
            rollbackJournalEntry(successfulEntries);
            quickBooksDriver.setErrorMessage(errMsgs.toString());
            e.printStackTrace();
            return false;
        } finally {
            logger.finer("Leaving processJournalRequests");
        }
    }

    public void setQbConnectionManager(IQBConnectionManager qbConnectionManager) {
        this.qbConnectionManager = qbConnectionManager;
    }

}
