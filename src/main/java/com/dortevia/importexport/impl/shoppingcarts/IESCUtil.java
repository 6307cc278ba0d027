package com.dortevia.importexport.impl.shoppingcarts;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.entity.PaymentMethodRepository;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.impl.orders.SalesOrderItemImpl;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.dortevia.fbo.product.Product;
import com.dortevia.importexport.impl.customer.IECustomerImpl;
import com.dortevia.importexport.impl.payments.IEPaymentsImpl;
import com.dortevia.importexport.impl.so.IESalesOrderImpl;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Builds import rows, and the line items those rows are built from, for orders brought in from
 * shopping carts.
 */
public class IESCUtil {

    public static final String PROPERTY_SC_IMPORT_CUSTOMERS = "SCImportCustomers";

    public static final String PROPERTY_SC_IMPORT_PAYMENTS = "SCImportPayments";

    public static final String PROPERTY_SC_PREFIX_ORDERS = "SCPrefixOrders";

    /**
     * Create a Customer import.  This will create one row per address of the Customer.
     *
     * @param customer with which to create the CSV
     * @return customerInfo the rows of the Customer CSV
     * @throws FBException if an address of the Customer has no type
     */
    public static List<StringRowData> createCustomerImport(Customer customer) throws FBException {

        List<StringRowData> customerInfo = new ArrayList<>();

        List<AddressFpo> addresses = customer.getAddresses();

        for (AddressFpo address : addresses) {

            // The header is rebuilt for each address so that every row gets its own column names.
            StringRowData customerHeader = new StringRowData(IECustomerImpl.defaultHeader);
            StringRowData customerRow = new StringRowData(customerHeader.size());
            customerRow.setColumnNames(customerHeader);

            customerRow.set("Name", customer.getName());
            customerRow.set("AddressName", address.getName());
            customerRow.set("AddressContact", customer.getName());

            if (address.getType() != null) {

                customerRow.set("AddressType", Integer.toString(address.getType().getId()));
                customerRow.set("IsDefault", Boolean.toString(address.isDefaultFlag()));
                customerRow.set("Address", address.getStreet());
                customerRow.set("City", address.getCity());
                customerRow.set("State", address.getState().getName());
                customerRow.set("Zip", address.getZip());

                List<AddressInformationFpo> contacts = address.getAddressInformationList();
                if (contacts != null) {
                    for (AddressInformationFpo contact : contacts) {
                        // Contact entries are written into a column named after their type. A type
                        // name that is not in the customer header relies on how StringRowData
                        // handles unknown columns.
                        customerRow.set(contact.getType().getName(), contact.getData());
                    }
                }
            } else {
                throw new FBException("Missing AddressType ID.");
            }

            customerInfo.add(customerRow);
        }

        return customerInfo;
    }

    /**
     * Create a Sales Order Import.  This will create two or more rows: a header, the SO, and SO Item(s).
     *
     * @param so with which to create the CSV
     * @return soInfo the Header, SO, and SOItem(s) that make up the SO CSV
     */
    public static List<StringRowData> createSOImport(SalesOrder so) {

        List<StringRowData> soInfo = new ArrayList<>();
        StringRowData soHeader = new StringRowData(IESalesOrderImpl.HEADER_SO_DEFAULT);
        StringRowData soRow = new StringRowData(soHeader.size());
        soRow.setColumnNames(soHeader);
        soInfo.add(soHeader);

        // A missing creation date is set on the order itself, not just in the row. That date is
        // used for both Date and OrderDateScheduled.
        if (so.getDateCreated() == null) {
            so.setDateCreated(new Date());
        }

        soRow.set("Flag", "SO");
        soRow.set("SONum", so.getNumber());
        // The status is always exported as Issued, whatever status the order has.
        soRow.set("Status", Integer.toString(SOStatusConst.ISSUED.getId()));
        soRow.set("CustomerName", so.getCustomerName());
        soRow.set("CustomerContact", so.getCustomerContact());
        soRow.set("BillToName", so.getBillToName());
        soRow.set("BillToAddress", so.getBillToAddress());
        soRow.set("BillToCity", so.getBillToCity());
        soRow.set("BillToState", so.getBillToState());
        soRow.set("BillToZip", so.getBillToZip());
        soRow.set("BillToCountry", so.getBillToCountry());
        soRow.set("ShipToName", so.getShipToName());
        soRow.set("ShipToAddress", so.getShipToAddress());
        soRow.set("ShipToCity", so.getShipToCity());
        soRow.set("ShipToState", so.getShipToState());
        soRow.set("ShipToZip", so.getShipToZip());
        soRow.set("ShipToCountry", so.getShipToCountry());
        soRow.set("CarrierName", so.getCarrier());
        soRow.set("TaxRateName", so.getTaxRateName());
        soRow.set("PONum", so.getCustomerPO());
        soRow.set("Date", Util.format(so.getDateCreated()));
        soRow.set("Salesman", so.getSalesman());
        soRow.set("ShippingTerms", so.getShippingTerms());
        soRow.set("PaymentTerms", so.getPaymentTerms());
        soRow.set("FOB", so.getFOB());
        soRow.set("Note", so.getNote());
        soRow.set("QuickBooksClassName", so.getQBClass());
        soRow.set("LocationGroupName", so.getLocationGroup());
        soRow.set("OrderDateScheduled", Util.format(so.getDateCreated()));
        soRow.set("Email", so.getEmail());
        soRow.set("Phone", so.getPhone());

        soInfo.add(soRow);

        List<SalesOrderItem> items = so.getSalesOrderItems();

        for (SalesOrderItem item : items) {

            StringRowData soItemHeader = new StringRowData(IESalesOrderImpl.HEADER_SO_ITEM_DEFAULT);
            StringRowData soItemRow = new StringRowData(soItemHeader.size());
            soItemRow.setColumnNames(soItemHeader);
            soItemRow.set("Flag", "Item");
            soItemRow.set("SOItemTypeID", Integer.toString(item.getItemType()));
            soItemRow.set("ProductNumber", item.getProductNumber());
            soItemRow.set("KitItem", Boolean.toString(item.getKitItemFlag()));
            soItemRow.set("ShowItem", Boolean.toString(item.getShowItemFlag()));

            // Discount and subtotal items only get the basic columns
            if (item.getItemType() != SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() &&
                    item.getItemType() != SOItemTypeConst.DISCOUNT_AMOUNT.getId() &&
                    item.getItemType() != SOItemTypeConst.SUBTOTAL.getId()) {
                // Discount and subtotal lines get only type, product number and the kit and show
                // flags. Quantity, price and taxable are read only for the other types, and
                // Taxable is unboxed, so it must be non-null for them.
                soItemRow.set("ProductNumber", item.getProductNumber());
                soItemRow.set("ProductQuantity", item.getQuantity().toStringNoGrouping());
                soItemRow.set("UOM", item.getUOMCode());
                soItemRow.set("ProductPrice", item.getProductPrice().toStringNoSymbol());
                soItemRow.set("Taxable", Boolean.toString(item.getTaxable().booleanValue()));
                soItemRow.set("Note", item.getNote());
                soItemRow.set("ItemQuickBooksClassName", item.getQBClass());
            }

            soInfo.add(soItemRow);
        }
        return soInfo;
    }

    /**
     * Create a SalesOrderPayment Import.  This will create two rows: a header and a body
     *
     * @param paymentMethodRepository ability to make direct finder calls
     * @param date                    of the payment (defaults to current date if unspecified)
     * @param soNum                   the number of the SalesOrder
     * @param paymentMethodName       the name of the PaymentMethod
     * @param amount                  the total amount of the payment
     * @param reference               a non-sensitive reference
     * @param transactionID           the transaction ID of the payment
     * @param expDate                 the expiration date (defaults to 01/01 if empty)
     * @return paymentInfo the Header and Body of the SalesOrderPayment import
     * @throws FBException if encountered
     */
    public static List<StringRowData> createPaymentImport(PaymentMethodRepository paymentMethodRepository,
                                                          Date date,
                                                          String soNum,
                                                          String paymentMethodName,
                                                          String amount,
                                                          String reference,
                                                          String transactionID,
                                                          String miscCC,
                                                          String expDate) throws FBException {

        PaymentMethodFpo paymentMethodFpo;

        List<StringRowData> paymentInfo = new ArrayList<>();
        StringRowData paymentHeader = new StringRowData(IEPaymentsImpl.defaultHeader);
        paymentInfo.add(paymentHeader);

        StringRowData paymentRow = new StringRowData(paymentHeader.size());
        paymentRow.setColumnNames(paymentHeader);

        if (date == null) {
            date = new Date();
        }

        paymentRow.set("Date", Util.format(date));
        paymentRow.set("SONum", soNum);

        // paymentMethodName and expDate must not be null, only possibly empty, because isEmpty()
        // is called on them directly.
        if (!paymentMethodName.isEmpty()) {
            paymentMethodFpo = paymentMethodRepository.findByName(paymentMethodName);
        } else {
            paymentMethodFpo = null;
        }

        // An empty name, or one with no matching payment method, is exported as "Generic Card" so
        // the row always names a method.
        if (paymentMethodFpo != null) {
            paymentRow.set("PaymentMethod", paymentMethodName);
        } else {
            paymentRow.set("PaymentMethod", "Generic Card");
        }

        paymentRow.set("Amount", amount);
        paymentRow.set("Reference", reference);
        paymentRow.set("Confirmation", "");
        paymentRow.set("TransactionID", transactionID);
        paymentRow.set("AuthCode", "");
        paymentRow.set("MerchantActNum", "");

        // An empty expiration date becomes "01/01" so the column is never blank.
        if (!expDate.isEmpty()) {
            paymentRow.set("ExpirationDate", expDate);
        } else {
            paymentRow.set("ExpirationDate", "01/01");
        }

        paymentRow.set("DepositAccount", "");

        paymentInfo.add(paymentRow);

        return paymentInfo;
    }


    /**
     * Create a Tax line item.  Uses the default tax rate if one is set, otherwise a Misc. Sale item.
     *
     * @param amt         a Money representing the value of this item
     * @param description used for product number and description when no default tax rate is set
     * @param lineNum     at which this tax SalesOrderItem sits in the SalesOrder
     * @return soItem the tax SalesOrderItem
     */
    public static SalesOrderItem createTaxLineItem(Money amt, String description, int lineNum) {

        int taxId = SystemPropertyConst.TAX_RATE_DEFAULT_TAX.getInt();

        Quantity qty;
        SalesOrderItem soItem = new SalesOrderItemImpl();

        if (taxId > 0) {
            // This assumes the tax cache holds the configured id. A missing rate would fail on
            // getName().
            TaxRateSearch taxRate = CacheListType.TAX.getFbData(taxId);
            soItem.setItemType(SOItemTypeConst.TAX.getId());
            soItem.setStatus(SOItemStatusConst.ENTERED.getId());
            soItem.setLineItem(lineNum);
            soItem.setProductNumber(taxRate.getName());
            soItem.setDescription(taxRate.getDescription());
            soItem.setUOMCode("ea");
            soItem.setProductPrice(amt);
            qty = Quantity.ONE;
            soItem.setQuantity(qty);
            soItem.setTaxable(Boolean.FALSE);
        } else {
            soItem.setItemType(SOItemTypeConst.MISC_SALE.getId());
            soItem.setStatus(SOItemStatusConst.ENTERED.getId());
            soItem.setLineItem(lineNum);
            soItem.setProductNumber(description);
            soItem.setDescription(description);
            soItem.setUOMCode("ea");
            soItem.setProductPrice(amt);
            qty = Quantity.ONE;
            soItem.setQuantity(qty);
            soItem.setTaxable(Boolean.FALSE);
        }

        return soItem;
    }

    /**
     * Create a Shipping line item.  Uses the default shipping product if one is set, otherwise a Misc. Sale item.
     *
     * @param amt           a Money representing the value of this item
     * @param lineNum       at which this shipping SalesOrderItem sits in the SalesOrder
     * @param objectManager used to look up the default shipping product
     * @return soItem the shipping SalesOrderItem
     * @throws FBException if the default shipping product cannot be loaded
     */
    public static SalesOrderItem createShippingLineItem(Money amt, int lineNum, ObjectManager objectManager) throws FBException {

        int shipping = SystemPropertyConst.SO_DEFAULT_SHIPPING.getInt();

        SalesOrderItem soItem = new SalesOrderItemImpl();

        if (shipping > 0) {

            Product product;
            try {
                product = objectManager.getProduct(shipping, false);
            } catch (FbiException e) {
                // The lookup exception is wrapped so callers only need to handle FBException.
                throw new FBException(e);
            }

            if (product == null) {
                throw new FBException("Cannot get default shipping part.");
            }

            soItem.setItemType(SOItemTypeConst.SHIPPING.getId());
            soItem.setStatus(SOItemStatusConst.ENTERED.getId());
            soItem.setProductNumber(product.getNumber());
            soItem.setLineItem(lineNum);
            soItem.setUOMCode("ea");
            soItem.setProductPrice(amt);
            Quantity qty = Quantity.ONE;
            soItem.setQuantity(qty);
            soItem.setTaxable(Boolean.FALSE);

        } else {

            soItem.setItemType(SOItemTypeConst.MISC_SALE.getId());
            soItem.setStatus(SOItemStatusConst.ENTERED.getId());
            soItem.setProductNumber("Shipping");
            soItem.setLineItem(lineNum);
            soItem.setUOMCode("ea");
            soItem.setProductPrice(amt);
            Quantity qty = Quantity.ONE;
            soItem.setQuantity(qty);
            soItem.setTaxable(Boolean.FALSE);
        }

        return soItem;
    }

    /**
     * Create a Miscellaneous Sale or Misc. Credit line item
     *
     * @param type        Either MISC_SALE or MISC_CREDIT, preferably accessed via a SOItemTypeConst
     * @param amt         a Money representing the value of this item
     * @param description the product number (used for both product number and description)
     * @param lineNum     at which this SalesOrderItem sits in the SalesOrder
     * @param taxable     whether the item is taxable
     * @return soItem the misc. SalesOrderItem
     * @throws FBException if the type is not Misc. Sale or Misc. Credit
     */
    public static SalesOrderItem createMiscLineItem(int type, Money amt, String description, int lineNum, boolean taxable) throws FBException {

        SalesOrderItem soItem = new SalesOrderItemImpl();

        if (type != SOItemTypeConst.MISC_SALE.getId() && type != SOItemTypeConst.MISC_CREDIT.getId()) {
            throw new FBException("Type must be Misc. Sale or Misc. Credit.");
        }

        soItem.setItemType(type);
        soItem.setStatus(SOItemStatusConst.ENTERED.getId());
        soItem.setLineItem(lineNum);
        soItem.setProductNumber(description);
        soItem.setDescription(description);
        soItem.setUOMCode("ea");
        soItem.setProductPrice(amt);
        Quantity qty = Quantity.ONE;
        soItem.setQuantity(qty);
        soItem.setTaxable(taxable);

        return soItem;
    }

    /**
     * Pattern example: "Tue Mar 5 14:07:09 2024 -0700". FastDateFormat is thread-safe, so this
     * shared static instance can be used from several threads at once. The field itself is public
     * and can be reassigned.
     */
    public static FastDateFormat longFormat = FastDateFormat.getInstance("EEE MMM d HH:mm:ss yyyy Z");

}
