/*
 * Builds the rows that the import layer reads for shopping-cart data: one customer row per
 * address, a sales order header with item rows, and a single payment row, each keyed by column
 * names from the customer, sales order and payment importers' default headers. It also builds
 * SalesOrderItem objects for tax, shipping and miscellaneous lines, using a tax rate or product ID
 * from system properties when one is set. Carrier and state names are looked up through managers
 * held in IEUtil. Headers and date formats are set when the class loads, but the three importer
 * fields stay null until init is called.
 */
package com.dortevia.importexport.impl.shoppingcarts;

import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.dortevia.fbo.product.Product;
import com.dortevia.importexport.IImportWoCommit;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.customer.IECustomerImpl;
import com.dortevia.importexport.impl.payments.IEPaymentsImpl;
import com.dortevia.importexport.impl.so.IESalesOrderImpl;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.PaymentMethodConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class IESCUtil {
    public static final String PROPERTY_SC_PREFIX_ORDERS = "SCPrefixOrders";
    public static final String PROPERTY_SC_IMPORT_CUSTOMERS = "SCImportCustomers";
    public static final String PROPERTY_SC_IMPORT_PAYMENTS = "SCImportPayments";
    public static String[] soHeaderString;
    public static String[] soItemHeaderString;
    public static SimpleDateFormat longFormat;
    public static SimpleDateFormat shortFormat;
    public static String[] customerHeaderString;
    public static String[] paymentHeaderString;
    /**
     * Null until init runs; each call to init replaces all three with beans from a freshly loaded
     * context.
     */
    public static IImportWoCommit importSalesOrder, importCustomer, importPayment;

    static {
        soHeaderString = IESalesOrderImpl.HEADER_SO_DEFAULT;
        soItemHeaderString = IESalesOrderImpl.HEADER_SO_ITEM_DEFAULT;
        longFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy Z");
        // Month and day have no zero padding. The same format both parses and writes payment dates
        // and writes the sales order creation date.
        shortFormat = new SimpleDateFormat("M/d/yyyy");
        customerHeaderString = IECustomerImpl.defaultCustomerVendorHeader;
        paymentHeaderString = IEPaymentsImpl.defaultHeader;
    }

    /**
     * Loads importExportConf.xml from the classpath into a new Spring context on every call and
     * casts three named beans to IImportWoCommit. A bean of another type fails here with
     * ClassCastException.
     */
    public static void init() {
        String confName = "importExportConf.xml";
        ListableBeanFactory beanFactory = new ClassPathXmlApplicationContext(confName);
        importCustomer = (IImportWoCommit) beanFactory.getBean("ImportCustomers");
        importSalesOrder = (IImportWoCommit) beanFactory.getBean("ImportSalesOrder");
        importPayment = (IImportWoCommit) beanFactory.getBean("ImportPaymentData");
    }

    /**
     * Returns one row per customer address and, unlike the sales order and payment builders, no
     * header row. An empty address list gives an empty list. The first address without a type
     * aborts the whole call with FBException, so rows built before it are discarded.
     */
    public static List<StringRowData> createCustomerImport(Customer customer) throws FBException {
        ArrayList<StringRowData> customerInfo = new ArrayList<StringRowData>();
        ArrayList<Address> addresses = customer.getAddresses();
        for (Address address : addresses) {
            // The header is rebuilt for each address only to size the row and bind its column
            // names, so the set calls below can address cells by name.
            StringRowData customerHeader = new StringRowData(customerHeaderString);
            StringRowData customerRow = new StringRowData(customerHeader.size());
            customerRow.setColumnNames(customerHeader);
            customerRow.set("Name", customer.getName());
            customerRow.set("AddressName", address.getName());
            // The customer name is reused as the address contact; no per-address contact name is
            // read.
            customerRow.set("AddressContact", customer.getName());
            if (address.getType() != null) {
                customerRow.set("AddressType", Integer.toString(address.getType().getId()));
                customerRow.set("IsDefault", Boolean.toString(address.isDefaultFlag()));
                customerRow.set("Address", address.getStreet());
                customerRow.set("City", address.getCity());
                customerRow.set("State", address.getState().getName());
                customerRow.set("Zip", address.getZip());
                List<AddressInformation> contacts = address.getAddressInformationList();
                if (contacts != null) {
                    for (AddressInformation contact : contacts) {
                        // Each contact entry writes to the column named after its type. Two
                        // entries of the same type leave only the later value.
                        customerRow.set(contact.getType().getName(), contact.getData());
                    }
                }
                customerInfo.add(customerRow);
            } else {
                throw new FBException("Missing AddressType ID.");
            }
        }
        return customerInfo;
    }

    /**
     * Returns the header row, the order row, then one row per item, in that order. Item rows take
     * their column names from soItemHeaderString, but that header is never added to the list.
     */
    public static List<StringRowData> createSOImport(SalesOrder so) throws FBException {
        ArrayList<StringRowData> soInfo = new ArrayList<StringRowData>();
        StringRowData soHeader = new StringRowData(soHeaderString);
        StringRowData soRow = new StringRowData(soHeader.size());
        soRow.setColumnNames(soHeader);
        // The header goes into the list first, so the consumer gets the column names ahead of the
        // data.
        soInfo.add(soHeader);
        soRow.set("Flag", "SO");
        soRow.set("SONum", so.getNumber());
        // Status is always written as 20, whatever status the order itself holds.
        soRow.set("Status", Integer.toString(20));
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
        soRow.set("PONum", so.getPONumber());
        soRow.set("Date", shortFormat.format(so.getDateCreated()));
        soRow.set("CustomerContact", so.getCustomerContact());
        soRow.set("Salesman", so.getSalesman());
        soRow.set("ShippingTerms", so.getShippingTerms());
        soRow.set("PaymentTerms", so.getPaymentTerms());
        soRow.set("FOB", so.getFOB());
        soRow.set("Note", so.getNote());
        soRow.set("QuickBooksClassName", so.getQBClass());
        soRow.set("LocationGroupName", so.getLocationGroup());
        soInfo.add(soRow);
        // Any failure while reading or converting items, such as a null quantity or price, is
        // printed and rethrown as FBException with the cause attached.
        try {
            ArrayList<SalesOrderItem> items = so.getSalesOrderItems();
            for (SalesOrderItem item : items) {
                StringRowData soItemHeader = new StringRowData(soItemHeaderString);
                StringRowData soItemRow = new StringRowData(soItemHeader.size());
                soItemRow.setColumnNames(soItemHeader);
                soItemRow.set("Flag", "Item");
                soItemRow.set("SOItemTypeID", Integer.toString(item.getItemType()));
                soItemRow.set("ProductNumber", item.getProductNumber());
                soItemRow.set("KitItem", Boolean.toString(item.getKitItemFlag()));
                soItemRow.set("ShowItem", Boolean.toString(item.getShowItemFlag()));
                // Discount percentage, discount amount and subtotal lines keep only the flag,
                // type, product number and kit/show flags. Every other type also gets quantity
                // without grouping separators, UOM, price without a currency symbol, taxable flag,
                // note and class.
                if (item.getItemType() != SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() && item.getItemType() != SOItemTypeConst.DISCOUNT_AMOUNT.getId() && item.getItemType() != SOItemTypeConst.SUBTOTAL.getId()) {
                    soItemRow.set("ProductNumber", item.getProductNumber());
                    soItemRow.set("ProductQuantity", item.getQuantity().toStringNoGrouping());
                    soItemRow.set("UOM", item.getUOMCode());
                    soItemRow.set("ProductPrice", item.getProductPrice().toStringNoSymbol());
                    soItemRow.set("Taxable", Boolean.toString(item.getTaxable()));
                    soItemRow.set("Note", item.getNote());
                    soItemRow.set("QuickBooksClassName", item.getQBClass());
                }
                soInfo.add(soItemRow);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new FBException("Unable to retrieve the items from the SO Object: " + e.getMessage(), e);
        }
        return soInfo;
    }

    /**
     * Returns a header row followed by exactly one payment row. Every failure, including a bad
     * date or a null argument, surfaces as FBException.
     */
    public static List<StringRowData> createPaymentImport(String date, String soNum, String paymentMethod, String amount, String reference, String transactionID, String miscCC, String expDate) throws FBException {
        ArrayList<StringRowData> paymentInfo = new ArrayList<StringRowData>();
        try {
            StringRowData paymentHeader = new StringRowData(paymentHeaderString);
            paymentInfo.add(paymentHeader);
            StringRowData paymentRow = new StringRowData(paymentHeader.size());
            paymentRow.setColumnNames(paymentHeader);
            // Parsing and reformatting normalises the date, so input with leading zeros comes back
            // without them. Text the format can't parse raises ParseException, which the catch
            // wraps.
            Date pDate = shortFormat.parse(date);
            paymentRow.set("Date", shortFormat.format(pDate));
            paymentRow.set("SONum", soNum);
            // The given method name is kept only if PaymentMethodConst.getConstant finds a
            // constant with a non-zero ID. An empty, unknown or zero-ID name becomes GENERIC's
            // name.
            if (!paymentMethod.equals("")) {
                if (PaymentMethodConst.getConstant(paymentMethod) != null && PaymentMethodConst.getConstant(paymentMethod).getId() != 0) {
                    paymentRow.set("PaymentMethod", paymentMethod);
                } else {
                    paymentRow.set("PaymentMethod", PaymentMethodConst.GENERIC.getName());
                }
            } else {
                paymentRow.set("PaymentMethod", PaymentMethodConst.GENERIC.getName());
            }
            paymentRow.set("Amount", amount);
            paymentRow.set("Reference", reference);
            // Confirmation, auth code, merchant account and deposit account are always written
            // blank.
            paymentRow.set("Confirmation", "");
            paymentRow.set("TransactionID", transactionID);
            paymentRow.set("AuthCode", "");
            paymentRow.set("MerchantActNum", "");
            paymentRow.set("MiscCreditCard", miscCC);
            // An empty expiry is replaced by "01/01" rather than left blank.
            if (!expDate.equals(""))
                paymentRow.set("ExpirationDate", expDate);
            else
                paymentRow.set("ExpirationDate", "01/01");
            paymentRow.set("DepositAccount", "");
            paymentInfo.add(paymentRow);
        } catch (Exception e) {
            e.printStackTrace();
            throw new FBException("Unable to create payment import: " + e.getMessage(), e);
        }
        return paymentInfo;
    }

    /**
     * Reads DefaultFlatTax, defaulting to "0". A positive value is treated as a tax rate ID: the
     * line becomes a TAX item named after that rate. Zero or below gives a misc-sale line named by
     * description. For example, unset gives "0", so the misc-sale branch is taken. A non-numeric
     * value or a failed rate lookup ends in FBException.
     */
    public static SalesOrderItem createTaxLineItem(Money amt, String description, int lineNum) throws FBException {
        String tax = System.getProperty("DefaultFlatTax", "0");
        SalesOrderItem soItem = FBObjectFactory.createSalesOrderItem();
        try {
            // Both branches build a single unit at price amt, unit "ea" and not taxable, so amt is
            // the line total.
            if (Integer.parseInt(tax) > 0) {
                TaxRateRecord taxRate = IEUtil.taxRateManager.findByID(Integer.parseInt(tax));
                soItem.setItemType(SOItemTypeConst.TAX.getId());
                soItem.setStatus(SOItemStatusConst.ENTERED.getId());
                soItem.setLineItem(lineNum);
                soItem.setProductNumber(taxRate.getName());
                soItem.setDescription(taxRate.getDescription());
                soItem.setUOMCode("ea");
                soItem.setProductPrice(amt);
                Quantity qty = Quantity.quantityOne;
                soItem.setQuantity(qty);
                soItem.setTaxable(false);
            } else {
                soItem.setItemType(SOItemTypeConst.MISC_SALE.getId());
                soItem.setStatus(SOItemStatusConst.ENTERED.getId());
                soItem.setLineItem(lineNum);
                soItem.setProductNumber(description);
                soItem.setDescription(description);
                soItem.setUOMCode("ea");
                soItem.setProductPrice(amt);
                Quantity qty = Quantity.quantityOne;
                soItem.setQuantity(qty);
                soItem.setTaxable(false);
            }
        } catch (Exception e) {
            throw new FBException("Error creating tax line item: " + e.getMessage(), e);
        }
        return soItem;
    }

    /**
     * Reads DefaultShipping, defaulting to "0", as a product ID. A positive ID fetches that
     * product through a new ObjectManager and uses its number on a SHIPPING line. Otherwise the
     * line is a misc sale numbered "Shipping". Neither branch sets a description.
     */
    public static SalesOrderItem createShippingLineItem(Money amt, int lineNum) throws FBException {
        String shipping = System.getProperty("DefaultShipping", "0");
        SalesOrderItem soItem = FBObjectFactory.createSalesOrderItem();
        ObjectManager objMan;
        try {
            if (Integer.parseInt(shipping) > 0) {
                objMan = SapiFactory.createSapiCreator(IEUtil.eveModule).createObjectManager();

                Product product = objMan.getProduct(Integer.parseInt(shipping), false);
                // This FBException is caught below and wrapped again, so callers see the message
                // "Error creating shipping line item: Cannot get default shipping part.".
                if (product == null) {
                    throw new FBException("Cannot get default shipping part.");
                }
                soItem.setItemType(SOItemTypeConst.SHIPPING.getId());
                soItem.setStatus(SOItemStatusConst.ENTERED.getId());
                soItem.setProductNumber(product.getNumber());
                soItem.setLineItem(lineNum);
                soItem.setUOMCode("ea");
                soItem.setProductPrice(amt);
                Quantity qty = Quantity.quantityOne;
                soItem.setQuantity(qty);
                soItem.setTaxable(false);
            } else {
                soItem.setItemType(SOItemTypeConst.MISC_SALE.getId());
                soItem.setStatus(SOItemStatusConst.ENTERED.getId());
                soItem.setProductNumber("Shipping");
                soItem.setLineItem(lineNum);
                soItem.setUOMCode("ea");
                soItem.setProductPrice(amt);
                Quantity qty = Quantity.quantityOne;
                soItem.setQuantity(qty);
                soItem.setTaxable(false);
            }
        } catch (Exception e) {
            throw new FBException("Error creating shipping line item: " + e.getMessage(), e);
        }
        return soItem;
    }

    /**
     * Accepts only misc-sale or misc-credit type IDs and throws before setting anything else. The
     * description doubles as the product number, the quantity is one, and taxability comes from
     * the caller, unlike the tax and shipping builders.
     */
    public static SalesOrderItem createMiscLineItem(int type, Money amt, String description, int lineNum, boolean taxable) throws Exception {
        SalesOrderItem soItem = FBObjectFactory.createSalesOrderItem();
        if (type == SOItemTypeConst.MISC_SALE.getId() || type == SOItemTypeConst.MISC_CREDIT.getId()) {
            soItem.setItemType(type);
        } else {
            throw new FBException("Type must be Misc. Sale or Misc. Credit.");
        }
        soItem.setStatus(SOItemStatusConst.ENTERED.getId());
        soItem.setLineItem(lineNum);
        soItem.setProductNumber(description);
        soItem.setDescription(description);
        soItem.setUOMCode("ea");
        soItem.setProductPrice(amt);
        Quantity qty = Quantity.quantityOne;
        soItem.setQuantity(qty);
        soItem.setTaxable(taxable);
        return soItem;
    }

    /**
     * Returns the name of the manager's default carrier. Any exception, including one from a
     * missing default carrier, is printed and rethrown as FBException carrying the original
     * message.
     */
    public static String getDefaultCarrierName(CarrierManager carrierManager) throws FBException {
        try {
            CarrierRecord carrier = carrierManager.getDefaultCarrier();
            return carrier.getName();
        } catch (Exception e) {
            e.printStackTrace();
            throw new FBException(e.getMessage(), e);
        }
    }

    /**
     * Converts a full state name to its code through IEUtil's account repository. A failed lookup
     * or a state without a record is printed and rethrown as FBException.
     */
    public static String getStateCode(String stateName) throws FBException {
        try {
            State state = IEUtil.accountRepository.getStateByName(stateName);
            String abbr = state.getCode();
            return abbr;
        } catch (Exception e) {
            e.printStackTrace();
            throw new FBException(e.getMessage(), e);
        }
    }
}
