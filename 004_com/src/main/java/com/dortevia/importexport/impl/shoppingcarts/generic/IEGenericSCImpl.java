/*
 * Turns a list of generic shopping-cart rows into sales orders, with optional customers and
 * payments, and hands each finished order to the shared importers in IESCUtil. importData walks
 * the rows in order and groups consecutive rows that share an order number into one SalesOrder.
 * The first row of each group supplies the header, both addresses, the order-level charges and the
 * payment, while every row adds one line item through getSOItemFromRow. When the number changes,
 * and again after the last row, the held order gets its tax, shipping, handling and discount lines
 * and is passed to runImports. The export side returns an empty list.
 */
package com.dortevia.importexport.impl.shoppingcarts.generic;

import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.uomconversion.UOMConversionRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.shoppingcarts.IESCUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as both importer and exporter for the generic cart and keeps no instance state, so every
 * value for the order in progress lives in local variables of importData.
 */
public class IEGenericSCImpl implements IImport, IExport {

    final private static String defaultExportFilename = "GenericSC.csv";
    final private static String exportDescription = "Export Generic Shopping Cart information.";
    final private static String importDescription = "Import order information from a Generic shopping cart.";
    final private static String exportInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/generic/importGenericSC.html";
    final private static String importInstructionFile = "/com/dortevia/importexport/impl/shoppingcarts/generic/importGenericSC.html";
    /**
     * Name of the system property holding the customer name that runImports puts on every order
     * when customer import is off; DEFAULT_GENERICSC_CUSTOMER applies when the property is unset.
     */
    public static final String PROPERTY_GENERIC_CUSTOMER_NAME = "GenericSCCustomer";
    public static final String DEFAULT_GENERICSC_CUSTOMER = "Online Customer";
    /**
     * Name of the system property holding the order-number prefix; it is read only when the
     * SCPrefixOrders property is true, with DEFAULT_GENERIC_PREFIX as the fallback.
     */
    public static final String PROPERTY_GENERIC_PREFIX = "GenericPrefix";
    public static final String DEFAULT_GENERIC_PREFIX = "SC-";
    /**
     * Column names in the order the cart rows carry them; each row is given this list through
     * setColumnNames so that lookups by name, such as OrderNumber or ItemPrice, resolve. Order and
     * payment columns are read only from the first row of each order, and item columns are read
     * from every row.
     */
    public static String[] genericHeaderString = new String[]{"OrderNumber", "OrderDate", "OrderTax", "OrderShipping", "OrderHandling", "OrderDiscount",
            "OrderNote", "OrderShipMethod", "OrderCustomerPO", "OrderQBClass", "OrderLG", "ShipFirstName", "ShipLastName", "ShipAddress1", "ShipAddress2",
            "ShipCity", "ShipState", "ShipZip", "ShipCountry", "ShipEmail", "ShipPhone", "ShipFax", "BillFirstName", "BillLastName", "BillAddress1",
            "BillAddress2", "BillCity", "BillState", "BillZip", "BillCountry", "BillEmail", "BillPhone", "BillFax", "ItemType", "ItemNumber", "ItemPrice",
            "ItemQuantity", "ItemUOM", "ItemTaxable", "ItemQBClass", "ItemNote", "KitItem", "ShowItem", "PaymentProcess", "PaymentTotal", "PaymentMethod",
            "PaymentTransactionID", "PaymentMisc", "PaymentExpirationDate"};


    public IEGenericSCImpl() {
    }

    @Override
    public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs) {
        List ret;

        ret = new ArrayList();

        return ret;
    }

    /**
     * Requires data to be a List of StringRowData; it builds and imports orders one at a time and
     * commits once at the end.
     */
    @Override
    public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException {

        init(eveModule);
        try {
            // These objects are placeholders; the loop body replaces them with fresh ones when it
            // starts the first order, and the charge totals start at zero.
            SalesOrder so = FBObjectFactory.createSalesOrder();
            Customer customer = FBObjectFactory.createCustomer();
            Address billTo = FactoryAccounts.createAddress();
            Address shipTo = FactoryAccounts.createAddress();
            Money tax = Money.moneyZero;
            Money shipping = Money.moneyZero;
            Money handling = Money.moneyZero;
            Money discount = Money.moneyZero;

            StringRowData row;
            StringRowData header = new StringRowData(genericHeaderString);
            List rows;
            List payment = null;

            // Any other payload is rejected with error 1505 before a row is read.
            if (data instanceof List) {
                rows = (List) data;
            } else {
                throw new FBException(1505);
            }


            Iterator iter;

            String prefix;
            // With SCPrefixOrders true, every order number gets the configured prefix, so
            // OrderNumber 1001 becomes SC-1001 under the default; otherwise the number is used as
            // given.
            if (Boolean.parseBoolean(System.getProperty("SCPrefixOrders", "false"))) {
                prefix = System.getProperty(PROPERTY_GENERIC_PREFIX, DEFAULT_GENERIC_PREFIX);

            } else {
                prefix = "";
            }

            iter = rows.iterator();
            while (iter.hasNext()) {
                row = (StringRowData) iter.next();
                // Column names must be attached before any lookup by name on the row.
                row.setColumnNames(header);
                // A row whose OrderNumber cell reads OrderNumber, in any case, is a header line;
                // it is skipped by taking the next row, which then gets the same column names.
                if (row.get("OrderNumber").equalsIgnoreCase("OrderNumber")) {
                    row = (StringRowData) iter.next();
                    row.setColumnNames(header);
                }

                String num = prefix + row.get("OrderNumber");
                // Grouping relies on the rows of one order being contiguous. A matching number
                // only adds a line item and keeps the header from the group's first row. A number
                // that appears again after another order starts a separate sales order with the
                // same number.
                if (num.equals(so.getNumber())) {
                    so.addSalesOrderItem(getSOItemFromRow(row));
                    continue;
                } else if (so.getNumber() != null) {
                    // create tax and shipping line items for the current SO - they will always be added last

                    if (!tax.equals(Money.moneyZero)) {
                        SalesOrderItem taxItem = IESCUtil.createTaxLineItem(tax, "Sales Tax", so.getSalesOrderItems().size() + 1);
                        so.addSalesOrderItem(taxItem);

                    }
                    if (!shipping.equals(Money.moneyZero)) {
                        SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1);
                        so.addSalesOrderItem(shipItem);
                    }
                    if (!handling.equals(Money.moneyZero)) {
                        // Handling goes in as a misc sale line and the discount as a misc credit
                        // line, each only when nonzero and numbered after all earlier lines.
                        SalesOrderItem handlingItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_SALE.getId(), handling, "Handling", so.getSalesOrderItems().size() + 1, false);
                        so.addSalesOrderItem(handlingItem);
                    }
                    if (!discount.equals(Money.moneyZero)) {
                        SalesOrderItem discountItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_CREDIT.getId(), discount, "Discount", so.getSalesOrderItems().size() + 1, false);
                        so.addSalesOrderItem(discountItem);
                    }

                    // The previous order is imported in full before the new one is started;
                    // runImports either returns true or throws, and the catch below turns any
                    // failure into an end of the whole import.
                    boolean success = runImports(so, customer, billTo, shipTo, payment, args, locGrpIDs);
                    if (!success) {
                        throw new FBException("Secondary imports failed.");
                    }

                }

                // create a new Sales Order object, this will happen for the first row, AND everytime the order number changes


                so = FBObjectFactory.createSalesOrder();
                // A fresh customer for each order stops runImports from adding one order's
                // addresses to the next order's customer.
                customer = FBObjectFactory.createCustomer();

                // order header info

                String orderNum = prefix + row.get("OrderNumber");

                so.setNumber(orderNum);
                so.setIssueFlag(true);


                // The one parsed OrderDate serves as the creation, first-ship and issue date.
                Date date = IESCUtil.shortFormat.parse(row.get("OrderDate"));
                so.setDateCreated(date);
                so.setDateFistShip(date);
                so.setDateIssued(date);


                // The order is given the rate named None at 0 percent; the OrderTax amount reaches
                // the order instead as a separate Sales Tax line when the order is flushed.
                so.setTaxRateName("None");
                so.setTaxRatePercent(0);

                // we need the tax and shipping items, so save these

                tax = row.getMoney("OrderTax");
                // A null amount becomes zero, so the nonzero checks at flush time skip that
                // charge.
                if (tax == null) {
                    tax = Money.moneyZero;
                }
                shipping = row.getMoney("OrderShipping");
                if (shipping == null) {
                    shipping = Money.moneyZero;
                }
                handling = row.getMoney("OrderHandling");
                if (handling == null) {
                    handling = Money.moneyZero;
                }
                discount = row.getMoney("OrderDiscount");
                if (discount == null) {
                    discount = Money.moneyZero;
                }


                so.setNote(row.get("OrderNote"));

                so.setPONumber(row.get("OrderCustomerPO"));

                CarrierRecord carrierRecord;
                // A named carrier must exist or the import fails; a blank cell falls back to the
                // default carrier name from IESCUtil.
                if (row.get("OrderShipMethod") != null && row.get("OrderShipMethod").trim().length() > 0) {
                    carrierRecord = IEUtil.carrierManager.findByName(row.get("OrderShipMethod"));
                    if (carrierRecord == null) {
                        throw new FBException("Unknown Carrier: " + row.get("OrderShipMethod"));
                    }
                    so.setCarrier(carrierRecord.getName());
                } else {
                    String carrier = IESCUtil.getDefaultCarrierName(IEUtil.carrierManager);
                    so.setCarrier(carrier);

                }
                QBClassRecord qbClassRecord;
                // QB class and location group follow the same rule as the carrier, except that a
                // blank cell leaves an empty name rather than a default.
                if (row.get("OrderQBClass") != null && row.get("OrderQBClass").trim().length() > 0) {
                    qbClassRecord = IEUtil.qbClassManager.findByName(row.get("OrderQBClass"));
                    if (qbClassRecord == null) {
                        throw new FBException("Unknown QB Class: " + row.get("OrderQBClass"));
                    }
                    so.setQBClass(qbClassRecord.getName());
                } else {
                    so.setQBClass("");
                }

                LocationGroupRecord locationGroupRecord;
                if (row.get("OrderLG") != null && row.get("OrderLG").trim().length() > 0) {
                    locationGroupRecord = IEUtil.locationGroupManager.findByName(row.get("OrderLG"));
                    if (locationGroupRecord == null) {
                        throw new FBException("Unknown Location Group: " + row.get("OrderLG"));
                    }
                    so.setLocationGroup(locationGroupRecord.getName());
                } else
                    so.setLocationGroup("");


                // Set SO addresses from the rows

                shipTo = getAddressFromRow(row, "ShipTo");
                // getAddressFromRow throws when the state is not found, so getState below is never
                // null; the country is stored unchecked and can be null, hence the guards.
                billTo = getAddressFromRow(row, "BillTo");

                // set SalesOrder addresses from Address objects

                so.setShipToName(shipTo.getName());
                so.setShipToAddress(shipTo.getStreet());
                so.setShipToCity(shipTo.getCity());
                so.setShipToState(shipTo.getState().getName());
                so.setShipToZip(shipTo.getZip());
                if (shipTo.getCountry() != null) {
                    so.setShipToCountry(shipTo.getCountry().getName());
                }

                so.setBillToName(billTo.getName());
                so.setBillToAddress(billTo.getStreet());
                so.setBillToCity(billTo.getCity());
                so.setBillToState(billTo.getState().getName());
                so.setBillToZip(billTo.getZip());
                if (billTo.getCountry() != null) {
                    so.setBillToCountry(billTo.getCountry().getName());
                }


                // create the first line item in this order

                so.addSalesOrderItem(getSOItemFromRow(row));

                // payment info

                if (row.getBoolean("PaymentProcess")) {

                    // Payment rows come only from the order's first row and replace any held for
                    // the previous order; when PaymentProcess is false the order has no payment.
                    // The description is fixed to Online Payment.
                    payment = IESCUtil.createPaymentImport(row.get("OrderDate"), orderNum,
                            row.get("PaymentMethod"),
                            row.get("PaymentTotal"),
                            "Online Payment",
                            row.get("PaymentTransactionID"),
                            row.get("PaymentMisc"),
                            row.get("PaymentExpirationDate"));

                } else {
                    payment = null;
                }

            }

            // commit the tax and the shipping, and then call the other imports

            if (tax != null && !tax.equals(Money.moneyZero)) {
                // The last order never sees a change of number inside the loop, so its charge
                // lines and imports happen here, in the same order as in the loop.
                SalesOrderItem taxItem = IESCUtil.createTaxLineItem(tax, "Sales Tax", so.getSalesOrderItems().size() + 1);
                so.addSalesOrderItem(taxItem);

            }
            if (shipping != null && !shipping.equals(Money.moneyZero)) {
                SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1);
                so.addSalesOrderItem(shipItem);
            }
            if (handling != null && !handling.equals(Money.moneyZero)) {
                SalesOrderItem handlingItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_SALE.getId(), handling, "Handling", so.getSalesOrderItems().size() + 1, false);
                so.addSalesOrderItem(handlingItem);
            }
            if (discount != null && !discount.equals(Money.moneyZero)) {
                SalesOrderItem discountItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_CREDIT.getId(), discount, "Discount", so.getSalesOrderItems().size() + 1, false);
                so.addSalesOrderItem(discountItem);
            }

            boolean success = runImports(so, customer, billTo, shipTo, payment, args, locGrpIDs);
            if (!success) {
                throw new FBException("Secondary imports failed.");
            }

            // The module is committed once, after every order has passed through runImports; any
            // exception before this point skips the commit.
            eveModule.commit();
            return true;

        } catch (Exception e) {
            // Every exception, including the FBExceptions thrown above, is printed and then
            // rethrown as an FBException carrying its message and cause.
            e.printStackTrace();
            throw new FBException(e.getMessage(), e);
        }
    }

    /**
     * Imports one finished order through the importers in IESCUtil: the customer first when
     * enabled, then the sales order, then its payment. The settings are read from system
     * properties on every call. It uses IEUtil.eveModule rather than the module given to
     * importData, and it returns true or throws.
     */
    private boolean runImports(SalesOrder so, Customer customer, Address billTo, Address shipTo, List payment, HashMap args, Object[] locGrpIDs) throws FBException {


        List customerRows;
        List soRows;
        EVEModule eve = IEUtil.eveModule;
        boolean success;

        boolean importCustomers = Boolean.parseBoolean(System.getProperty("SCImportCustomers", "false"));
        String customerName = System.getProperty(PROPERTY_GENERIC_CUSTOMER_NAME, DEFAULT_GENERICSC_CUSTOMER);
        boolean importPayments = Boolean.parseBoolean(System.getProperty("SCImportPayments", "true"));


        try {
            // import the customer if necessary

            if (importCustomers) {

                // The main-office address is built from billTo's XML form and is then retyped as
                // the default main office.
                Address mainOffice = FactoryAccounts.createAddress(billTo.toXML());
                mainOffice.setType(AddressTypeConst.MAIN_OFFICE);
                mainOffice.setName("Main Office");
                mainOffice.setDefaultFlag(true);

                // The customer takes the bill-to name, first and last name joined by a space, and
                // the order's customer name and contact both use it.
                customer.setName(billTo.getName());
                customer.addAddress(mainOffice);
                customer.addAddress(billTo);
                customer.addAddress(shipTo);

                so.setCustomerName(customer.getName());
                so.setCustomerContact(customer.getName());

                // The customer import runs before the sales order import, which carries the
                // customer's name.
                customerRows = IESCUtil.createCustomerImport(customer);
                success = IESCUtil.importCustomer.importData(eve, customerRows, args, locGrpIDs, false, false);

                if (!success) {
                    throw new FBException("Import of Customer failed.");
                }

            } else {


                // With customer import off, every order goes to one shared customer named by the
                // GenericSCCustomer property, which is Online Customer by default.
                so.setCustomerName(customerName);
                so.setCustomerContact(customerName);

            }

            // import SOs and line items

            soRows = IESCUtil.createSOImport(so);
            success = IESCUtil.importSalesOrder.importData(eve, soRows, args, locGrpIDs, false, false);


            if (!success) {
                throw new FBException("Import of Sales Order failed.");
            }

            // Import payments if necessary

            if (payment != null) {
                // A payment is imported only when the order had PaymentProcess set and
                // SCImportPayments is not false; that property defaults to true.
                if (importPayments) {
                    success = IESCUtil.importPayment.importData(eve, payment, args, locGrpIDs, false, false);

                    if (!success) {
                        throw new FBException("Import of Payments failed.");
                    }

                }
            }


            return true;
        } catch (Exception e) {
            // Failures from any of the three importers are printed and rethrown as an FBException
            // carrying the message and cause.
            e.printStackTrace();
            throw new FBException(e.getMessage(), e);
        }
    }

    /**
     * Parses address information from the row passed and creates an address object
     *
     * @param row  The row containing the address information
     * @param type specifies whether to parse ship to or bill to information from the row
     */

    private Address getAddressFromRow(StringRowData row, String type) throws Exception {
        Address address = FactoryAccounts.createAddress();
        String street;
        String street2;
        String prefix;


        // The type selects both the column prefix and the address type; any type other than BillTo
        // or ShipTo returns a blank address and reads nothing from the row.
        if (type.equals("BillTo")) {
            prefix = "Bill";
            address.setType(AddressTypeConst.BILLING);
            // The name is the first and last name with one space between them, so cells holding
            // First and Last give First Last.
            address.setName(row.get(prefix + "FirstName") + " " + row.get(prefix + "LastName"));
        } else if (type.equals("ShipTo")) {
            prefix = "Ship";
            address.setType(AddressTypeConst.SHIPPING);
            address.setName(row.get(prefix + "FirstName") + " " + row.get(prefix + "LastName"));
        } else {
            return address;
        }


        street = row.get(prefix + "Address1");
        street2 = row.get(prefix + "Address2");

        // A second street line is appended after a newline, so 1 Main St and Suite 2 become a
        // two-line street; an empty second line adds nothing.
        if (street2 != null && street2.length() != 0) {
            street = street + "\n" + street2;
        }

        address.setStreet(street);
        address.setCity(row.get(prefix + "City"));

        // The country result is stored without a check, while a state lookup that returns null
        // stops the row with an exception.
        Country country = IEUtil.accountRepository.getCountry(row.get(prefix + "Country"));

        State state = IEUtil.accountRepository.getState(row.get(prefix + "State"));
        if (state == null) {
            throw new Exception("Could not find state " + row.get(prefix + "State"));
        }
        address.setState(state);


        address.setZip(row.get(prefix + "Zip"));
        address.setCountry(country);

        String sPhone = row.get(prefix + "Phone");
        // Phone, email and fax are attached as address information entries of type MAIN, EMAIL and
        // FAX respectively.
        IEUtil.addAddressInfo(address, sPhone, AddressInformationTypeConst.MAIN);

        String sEmail = row.get(prefix + "Email");
        IEUtil.addAddressInfo(address, sEmail, AddressInformationTypeConst.EMAIL);

        String sFax = row.get(prefix + "Fax");
        IEUtil.addAddressInfo(address, sFax, AddressInformationTypeConst.FAX);

        return address;
    }

    /**
     * Parses line item and product information from the row passed and creates a sales order item
     *
     * @param row The row containing the line item info
     */

    private SalesOrderItem getSOItemFromRow(StringRowData row) throws FBException {
        SalesOrderItem soItem = FBObjectFactory.createSalesOrderItem();

        try {
            // if there isn't a line item type, default to getting the line item type from the
            // product number, if given

            Integer soItemTypeID = row.getInteger("ItemType");
            // With no ItemType, the product's default sales-order item type is used, so ItemNumber
            // must then name an existing product.
            if (soItemTypeID == null) {
                ProductRecord pr = IEUtil.productManager.findByNumber(row.get("ItemNumber"));
                if (pr == null) {
                    throw new FBException("SOItemTypeID is required. Can not get default from unknown product: "+row.get("ItemNumber"));
                }
                soItemTypeID = pr.getDefaultSOItemType();
            }

            // An id with no matching constant is rejected before the switch.
            SOItemTypeConst type = SOItemTypeConst.getConstant(soItemTypeID);
            if (type == null) {
                throw new FBException("A valid SOItemTypeID is required.");
            }


            // Each case sets its own item type and reads only the columns it needs; types not
            // listed here, including DROP_SHIP, take the product-based default branch.
            switch (type) {
                case SUBTOTAL:

                    // A subtotal line ignores every item column and gets the fixed number and
                    // description Subtotal.
                    soItem.setItemType(SOItemTypeConst.SUBTOTAL.getId());
                    soItem.setProductNumber("Subtotal");
                    soItem.setDescription("Subtotal");

                    break;

                case TAX:

                    soItem.setItemType(SOItemTypeConst.TAX.getId());

                    TaxRateRecord taxRecord = IEUtil.taxRateManager.findByName(row.get("ItemNumber"));
                    if (taxRecord == null) {
                        throw new FBException("Unkown Tax Rate: " + row.get("ItemNumber"));
                    }

                    // A flat-rate tax takes ItemPrice only when it is above zero, so a blank, zero
                    // or negative price gives 0; a percentage rate always gets price 0.
                    if (taxRecord.getTypeID() == TaxRateTypeConst.FLAT_RATE.getId()) {

                        if (row.getMoney("ItemPrice") != null && row.getMoney("ItemPrice").greaterThan(Money.moneyZero)) {
                            soItem.setProductNumber(taxRecord.getName());
                            soItem.setProductPrice(row.getMoney("ItemPrice"));
                        } else {
                            soItem.setProductNumber(taxRecord.getName());
                            soItem.setProductPrice(Money.moneyZero);
                        }

                    } else {
                        // no default for percentage rates
                        soItem.setProductNumber(taxRecord.getName());
                        soItem.setProductPrice(Money.moneyZero);
                    }

                    break;

                case DISCOUNT_AMOUNT:
                    soItem.setItemType(SOItemTypeConst.DISCOUNT_AMOUNT.getId());

                    ItemAdjustRecord itemAdjustRecordAmt = IEUtil.itemAdjustManager.findByName(row.get("ItemNumber"));
                    if (itemAdjustRecordAmt == null) {
                        throw new FBException("Unknown Discount: " + row.get("ItemNumber"));
                    }

                    soItem.setProductNumber(itemAdjustRecordAmt.getName());
                    // An amount discount takes its price from the stored adjustment rather than
                    // from ItemPrice, and a blank ItemTaxable cell means taxable.
                    soItem.setProductPrice(itemAdjustRecordAmt.getAmount());
                    if (row.get("ItemTaxable").trim().length() > 0)
                        soItem.setTaxable(row.getBoolean("ItemTaxable"));
                    else
                        soItem.setTaxable(true);

                    break;

                case DISCOUNT_PERCENTAGE:
                    soItem.setItemType(SOItemTypeConst.DISCOUNT_PERCENTAGE.getId());

                    ItemAdjustRecord itemAdjustRecordPct = IEUtil.itemAdjustManager.findByName(row.get("ItemNumber"));
                    if (itemAdjustRecordPct == null) {
                        throw new FBException("Unknown Discount: " + row.get("ItemNumber"));
                    }

                    // A percentage discount sets no price, only the adjustment name and whether it
                    // is taxable.
                    soItem.setProductNumber(itemAdjustRecordPct.getName());
                    if (row.get("ItemTaxable").trim().length() > 0)
                        soItem.setTaxable(row.getBoolean("ItemTaxable"));
                    else
                        soItem.setTaxable(true);

                    break;

                case MISC_SALE:
                case MISC_CREDIT:

                    // Misc lines read the item type straight from the column and treat ItemNumber
                    // as free text, used as both number and description with no product lookup.
                    soItem.setItemType(row.getInteger("ItemType"));
                    String description = row.get("ItemNumber");
                    soItem.setProductNumber(description);
                    soItem.setDescription(description);
                    soItem.setQuantity(row.getQuantity("ItemQuantity"));
                    soItem.setNote(row.get("ItemNote"));


                    // A UOM code that finds no record falls back to ea; an integral UOM rejects a
                    // fractional quantity, so 2.5 fails while 2 passes.
                    UOMRecord uomRecord = IEUtil.uomManager.findByCode(row.get("ItemUOM"));
                    if (uomRecord == null){
                        uomRecord = IEUtil.uomManager.findByCode("ea");
                    }
                    if(uomRecord.isIntegral() && !soItem.getQuantity().isIntegral()) {
                        throw new FBException("Integer UOM cannot have non-Integer Quantity: "+row.getQuantity("ItemQuantity"));
                    }
                    soItem.setUOMCode(uomRecord.getCode());


                    soItem.setProductPrice(row.getMoney("ItemPrice"));

                    // Taxable is set only when the cell is present; otherwise the item keeps the
                    // value it was created with.
                    if (row.get("ItemTaxable") != null) soItem.setTaxable(row.getBoolean("ItemTaxable"));


                    // An ItemQBClass that names no class fails the row, and a blank one gives an
                    // empty class.
                    if (row.get("ItemQBClass") != null && row.get("ItemQBClass").trim().length() > 0) {
                        QBClassRecord qbClassRecord;
                        qbClassRecord = IEUtil.qbClassManager.findByName(row.get("ItemQBClass"));
                        if (qbClassRecord != null)
                            soItem.setQBClass(qbClassRecord.getName());
                        else throw new FBException("Unknown QB Class: " + row.get("ItemQBClass"));
                    } else {
                        soItem.setQBClass("");
                    }
                    break;

                default:

                    // first create the SOItem from the Product info, then override if necessary

                    ProductRecord productRecord = IEUtil.productManager.findByNumber(row.get("ItemNumber"));
                    if (productRecord == null) {
                        throw new FBException("Unknown Product Number: " + row.get("ItemNumber"));
                    }
                    PartRecord partRecord = IEUtil.cachedLookup.getPart(productRecord.getPartID());



                    soItem.setQuantity(row.getQuantity("ItemQuantity"));

                    soItem.setProductNumber(productRecord.getNum());
                    // Drop-ship is allowed only for products whose part is an inventory part.
                    if (soItemTypeID == SOItemTypeConst.DROP_SHIP.getId()) {
                        if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId())
                            throw new FBException("Only products associated with Inventory type parts can be set to Drop-Ship.");
                    }
                    soItem.setItemType(soItemTypeID);
                    soItem.setNote(row.get("ItemNote"));

                    UOMRecord uomRecord2;
                    String uomCode = row.get("ItemUOM");
                    // A blank ItemUOM means the product's own UOM.
                    if (uomCode != null && uomCode.trim().length() > 0) {
                        uomRecord2 = IEUtil.uomManager.findByCode(row.get("ItemUOM"));
                    } else {
                        uomRecord2 = IEUtil.uomManager.findByID(productRecord.getUOMID());
                    }
                    if (uomRecord2 == null)
                        throw new FBException("Unknown UOM: " + row.get("ItemUOM"));


                    UOMRecord partDefaultUOM = IEUtil.uomManager.findByID(partRecord.getUomID());
                    // The line UOM must equal the part's default UOM or have a conversion to it;
                    // with neither, the row fails as incompatible. The integral-quantity check
                    // then runs as it does for misc lines.
                    UOMConversionRecord convertRecord = IEUtil.uomConversionManager.findConversion(uomRecord2.getID(), partDefaultUOM.getID());
                    if(uomRecord2.getID() != partDefaultUOM.getID() && convertRecord == null) {
                        throw new FBException("Incompatible UOM: " + row.get("ItemUOM"));
                    }
                    if(uomRecord2.isIntegral() && !soItem.getQuantity().isIntegral()) {
                        throw new FBException("Integer UOM cannot have non-Integer Quantity: "+row.getQuantity("ItemQuantity"));
                    }

                    soItem.setUOMCode(uomRecord2.getCode());

                    // With no ItemPrice, the product's price is scaled by the
                    // conversion of one unit from the line UOM into the part's default UOM.
                    if (row.get("ItemPrice") == null || row.get("ItemPrice").equals("")) {

                        // For example, a product price of 2.00 with one line unit converting to 12
                        // default units gives 24.00. The UOM is looked up again by the code just
                        // stored, which is uomRecord2's code.
                        int soItemUOM = IEUtil.uomManager.findByCode(soItem.getUOMCode()).getID();
                        Money totalPrice = productRecord.getPrice().multiply(UOMModule.convertQty(Quantity.quantityOne, soItemUOM, partDefaultUOM.getID()));
                        soItem.setProductPrice(totalPrice);

                    } else {

                        // A given ItemPrice is used as is, with no UOM scaling.
                        soItem.setProductPrice(row.getMoney("ItemPrice"));

                    }

                    if (row.get("ItemTaxable") != null) soItem.setTaxable(row.getBoolean("ItemTaxable"));


                    if (row.get("ItemQBClass") != null && row.get("ItemQBClass").trim().length() > 0) {
                        QBClassRecord qbClassRecord;
                        qbClassRecord = IEUtil.qbClassManager.findByName(row.get("ItemQBClass"));
                        if (qbClassRecord != null)
                            soItem.setQBClass(qbClassRecord.getName());
                        else throw new FBException("Unknown QB Class: " + row.get("ItemQBClass"));
                    } else {
                        soItem.setQBClass("");
                    }

                    // Kit and show flags are read only for product-based lines.
                    soItem.setKitItemFlag(row.getBoolean("KitItem"));
                    soItem.setShowItemFlag(row.getBoolean("ShowItem"));
                    break;
            }

            return soItem;

        } catch (Exception e) {
            // Every failure in this method, lookups included, is rethrown with a prefix naming
            // item info, so the message shows it came from a line item.
            throw new FBException("Error reading item info from row: " + e.getMessage(), e);
        }

    }

    @Override
    public String getDefaultExportFilename() {
        return defaultExportFilename;
    }

    @Override
    public String getExportDescription() {
        return exportDescription;
    }

    @Override
    public String getImportDescription() {
        return importDescription;
    }

    /**
     * Export and import point to the same instruction page.
     */
    @Override
    public String getExportInstructionFile() {
        return exportInstructionFile;
    }

    @Override
    public String getImportInstructionFile() {
        return importInstructionFile;
    }


    /**
     * importData calls this first, before any lookup through the static managers of IEUtil or the
     * importers of IESCUtil.
     */
    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
        IESCUtil.init();
    }

}
