/*
 * Turns a list of Miva shopping cart CSV rows into sales orders, and optionally into customers and
 * payments. Each row is one line item, and consecutive rows that share an ORDER_ID form one order.
 * importData builds the current order from the first row of each ID, including its tax, shipping
 * and payment data. When the ID changes, it appends tax and shipping lines and passes the order to
 * runImports. runImports imports a customer or uses a fixed name, then the sales order, then the
 * payment if present. It reads the module from IEUtil.eveModule, so init must have run first.
 * Everything is committed once at the end.
 */
package com.dortevia.importexport.impl.shoppingcarts.miva;

import com.peldatec.eve.modules.EVEModule;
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
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Import implementation class for Miva shopping cart.
 * <p>
 * Each row is one line item. Consecutive rows with the same order id are
 * added to the same sales order; a new order id starts a new sales order,
 * so all rows of an order must follow each other in the document.
 */
public class IEMivaSCImpl implements IImport, IExport
{

    /**
     * Values returned unchanged by the getters below; both instruction getters point at the same
     * HTML resource.
     */
    private static final String defaultExportFilename   = "MIVA.csv";
    private static final String exportDescription       = "Export MIVA Shopping Cart information.";
    private static final String importDescription       = "Import order information from a MIVA shopping cart.";
    private static final String exportInstructionFile   = "/com/dortevia/importexport/impl/shoppingcarts/miva/importMivaSC.html";
    private static final String importInstructionFile   = "/com/dortevia/importexport/impl/shoppingcarts/miva/importMivaSC.html";

    /**
     * This string defines a list of header tags, in the order they appear in
     * the input file.
     */
    public static String []
           mivaHeaderString =
           {
            "ORDER_ID",
            "PROCESSED",
            "ORDER_DATE",
            "ORDER_TIME",
            "SHIP_FNAME",
            "SHIP_LNAME",
            "SHIP_EMAIL",
            "SHIP_COMP",
            "SHIP_PHONE",
            "SHIP_FAX",
            "SHIP_ADDR",
            "SHIP_CITY",
            "SHIP_STATE",
            "SHIP_ZIP",
            "SHIP_CNTRY",
            "BILL_FNAME",
            "BILL_LNAME",
            "BILL_EMAIL",
            "BILL_COMP",
            "BILL_PHONE",
            "BILL_FAX",
            "BILL_ADDR",
            "BILL_CITY",
            "BILL_STATE",
            "BILL_ZIP",
            "BILL_CNTRY",
            "PROD_CODE",
            "PROD_NAME",
            "PROD_UPSLD",
            "PROD_PRICE",
            "PROD_QUANT",
            "PROD_ATTR",
            "PROD_OPT",
            "OPT_PRICE",
            "ORDER_TAX",
            "ORDER_SHIP",
            "ORDER_TOTL"
           };

    /**
     * These are system property names and their fallbacks: the customer name used when customers
     * are not imported, and the order number prefix used when SCPrefixOrders is true.
     */
    public static final String PROPERTY_MIVA_CUSTOMER_NAME = "MIVASCCustomer";
    public static final String DEFAULT_MIVASC_CUSTOMER = "MIVA Shopping Cart";
    public static final String PROPERTY_MIVA_PREFIX = "MIVAPrefix";
    public static final String DEFAULT_MIVA_PREFIX = "MSC-";


    /**
     * Expects a List of StringRowData. Every exception, including the FBExceptions thrown inside,
     * is caught and rethrown as a new FBException with the same message; on success it returns
     * true after a single commit.
     */
    public boolean importData(EVEModule eveModule,
                              Object data,
                              HashMap args,
                              Object [] locGrpIDs,
                              boolean commitEachLine) throws FBException
    {
        init(eveModule);

        try
        {
            SalesOrder so = FBObjectFactory.createSalesOrder();
            Customer customer = FBObjectFactory.createCustomer();
            Address billTo = FactoryAccounts.createAddress();
            Address shipTo = FactoryAccounts.createAddress();

            // Tax and shipping are taken from the first row of the current order and held until
            // that order is flushed.
            Money tax = Money.moneyZero;
            Money shipping = Money.moneyZero;

            StringRowData header = new StringRowData(mivaHeaderString);

            // The payment rows for the current order, or null when its first row was not marked
            // processed.
            List payment = null;

            if (!(data instanceof List))
                throw new FBException(1505);

            List<StringRowData> rows = (List) data;

            boolean prefixOrders = Boolean.parseBoolean(System.getProperty("SCPrefixOrders", "false"));
            String prefix;
            if (prefixOrders)
                prefix = System.getProperty(PROPERTY_MIVA_PREFIX, DEFAULT_MIVA_PREFIX);
            else
                prefix = "";


            Iterator<StringRowData> iter = rows.iterator();
            while (iter.hasNext())
            {
                StringRowData row = iter.next();
                row.setColumnNames(header);

                // A row whose ORDER_ID cell holds the header text is replaced by the next row; the
                // check runs on every pass of the loop.
                if (row.get("ORDER_ID").equals("ORDER_ID"))
                {   // Ignore the header row
                    row = iter.next();
                    row.setColumnNames(header);
                }

                String num = prefix + row.get("ORDER_ID");

                // Rows with the same prefixed ID only add a line item; their tax, shipping, date
                // and payment columns are not read.
                if (num.equals(so.getNumber()))
                {   // This is an additional line item
                    so.addSalesOrderItem(getSOItemFromRow(row));
                    continue;
                }

                // This is a new sales order. 
                if (so.getNumber() != null)
                { // This is not the first sales order on the sheet,
                  // so we should import the old sales order.

                    if (!tax.equals(Money.moneyZero))
                    {
                        SalesOrderItem taxItem = IESCUtil.createTaxLineItem(tax, "Sales Tax", so.getSalesOrderItems().size() + 1);
                        so.addSalesOrderItem(taxItem);
                    }

                    if (!shipping.equals(Money.moneyZero))
                    {
                        SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1);
                        so.addSalesOrderItem(shipItem);
                    }

                    // The payment passed here belongs to the order being flushed, because it is
                    // replaced only after this call.
                    boolean success = runImports(so, customer, billTo, shipTo, payment, args, locGrpIDs);
                    if (!success)
                        throw new FBException("Secondary imports failed.");

                }


                // Fresh objects start the new order, so nothing from the previous order carries
                // over.
                so = FBObjectFactory.createSalesOrder();
                customer = FBObjectFactory.createCustomer();
                String orderNum = prefix + row.get("ORDER_ID");
                so.setNumber(orderNum);
                so.setIssueFlag(true);
                // ORDER_DATE is parsed with IESCUtil.shortFormat; a value it cannot parse ends the
                // import through the catch below. The same date is used for created, first ship
                // and issued.
                Date date = IESCUtil.shortFormat.parse(row.get("ORDER_DATE"));
                so.setDateCreated(date);
                so.setDateFistShip(date);
                so.setDateIssued(date);

                // The tax rate is set to none with 0 percent, because the tax is carried as an
                // explicit tax line item instead.
                so.setTaxRateName("None");
                so.setTaxRatePercent(0.0);

                tax = row.getMoney("ORDER_TAX");
                shipping = row.getMoney("ORDER_SHIP");

                // The carrier is the default one from the carrier manager, not a value from the
                // row.
                String carrier = IESCUtil.getDefaultCarrierName(IEUtil.carrierManager);
                so.setCarrier(carrier);


                // Here the bill-to address comes from the BILL_ columns and the ship-to address
                // from the SHIP_ columns.
                shipTo = getAddressFromRow(row, "ShipTo", eveModule);
                billTo = getAddressFromRow(row, "BillTo", eveModule);

                so.setShipToName(shipTo.getName());
                so.setShipToAddress(shipTo.getStreet());
                so.setShipToCity(shipTo.getCity());
                // The state and country lookups in getAddressFromRow may return null, so these
                // fields are set only when a match was found. The state is copied by code and the
                // country by name.
                if (shipTo.getState() != null)
                    so.setShipToState(shipTo.getState().getCode());
                so.setShipToZip(shipTo.getZip());
                if (shipTo.getCountry() != null)
                    so.setShipToCountry(shipTo.getCountry().getName());

                so.setBillToName(billTo.getName());
                so.setBillToAddress(billTo.getStreet());
                so.setBillToCity(billTo.getCity());
                if (billTo.getState() != null)
                    so.setBillToState(billTo.getState().getCode());
                so.setBillToZip(billTo.getZip());
                if (billTo.getCountry() != null)
                    so.setBillToCountry(billTo.getCountry().getName());


                so.addSalesOrderItem(getSOItemFromRow(row));

                // Only when PROCESSED is exactly "1" is a payment built, from the order date, the
                // prefixed order number and ORDER_TOTL. Any other value clears the payment for
                // this order.
                if (row.get("PROCESSED").equals("1"))
                {
                    payment = IESCUtil.createPaymentImport(row.get("ORDER_DATE"), orderNum, "", row.get("ORDER_TOTL"), "Miva Payment", "", "", "");
                }
                else
                    payment = null;

            }

            // After the loop, the last order still held in so gets its tax and shipping lines and
            // is flushed the same way.
            if (!tax.equals(Money.moneyZero))
            {
                SalesOrderItem taxItem = IESCUtil.createTaxLineItem(tax, "Sales Tax", so.getSalesOrderItems().size() + 1);
                so.addSalesOrderItem(taxItem);
            }

            if (!shipping.equals(Money.moneyZero))
            {
                SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1);
                so.addSalesOrderItem(shipItem);
            }

            // Import the last sales order
            boolean success =  runImports(so, customer, billTo, shipTo, payment, args, locGrpIDs);
            if (!success)
                throw new FBException("Secondary imports failed.");

            // Committed once, after every order and its secondary imports have gone through.
            eveModule.commit();
            return true;
        } catch (Exception e)
        {
            // The trace is printed before wrapping, so the original cause is visible even if only
            // the message reaches the caller.
            e.printStackTrace();
            throw new FBException(e.getMessage(),e);
        }
    }

    /**
     * Imports one finished order and returns true or throws. It uses IEUtil.eveModule, which init
     * sets before any row is read.
     */
    private boolean runImports(SalesOrder so, Customer customer, Address billTo, Address shipTo, List payment,
                               HashMap args, Object [] locGrpIDs) throws FBException
    {
        EVEModule eve = IEUtil.eveModule;
        boolean importCustomers = Boolean.parseBoolean(System.getProperty("SCImportCustomers", "false"));
        String customerName = System.getProperty(PROPERTY_MIVA_CUSTOMER_NAME, DEFAULT_MIVASC_CUSTOMER);
        // Payment import defaults to on and customer import defaults to off; all three properties
        // are read again for each order.
        boolean importPayments = Boolean.parseBoolean(System.getProperty("SCImportPayments", "true"));

        try
        {
            if (importCustomers)
            {
                // A copy of billTo built from its XML becomes the default main office address, so
                // the customer gets three addresses.
                Address mainOffice = FactoryAccounts.createAddress(billTo.toXML());
                mainOffice.setType(AddressTypeConst.MAIN_OFFICE);
                mainOffice.setName("Main Office");
                mainOffice.setDefaultFlag(true);

                customer.setName(billTo.getName());
                customer.addAddress(mainOffice);
                customer.addAddress(billTo);
                customer.addAddress(shipTo);

                so.setCustomerName(customer.getName());
                so.setCustomerContact(customer.getName());

                List customerRows = IESCUtil.createCustomerImport(customer);
                // The customer import runs before the sales order import; a false result stops the
                // import with an exception.
                boolean success = IESCUtil.importCustomer.importData(eve, customerRows, args, locGrpIDs, false, false);
                if (!success)
                    throw new FBException("Import of Customer failed.");
            }
            else
            {
                so.setCustomerName(customerName);
                so.setCustomerContact(customerName);
            }

            // The sales order is converted to import rows and imported after any customer import.
            List soRows = IESCUtil.createSOImport(so);
            boolean success = IESCUtil.importSalesOrder.importData(eve, soRows, args, locGrpIDs, false, false);
            if (!success)
                throw new FBException("Import of Sales Order failed.");

            // The payment is imported only after the sales order import succeeds, and only when
            // one was built and SCImportPayments is not false.
            if (payment != null && importPayments)
            {
                success = IESCUtil.importPayment.importData(eve, payment, args, locGrpIDs, false, false);
                if (!success)
                    throw new FBException("Import of Payments failed.");
            }

            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            throw new FBException(e.getMessage(),e);
        }
    }

    private Address getAddressFromRow(StringRowData row, String type, EVEModule eveModule)
    {
        // A type other than "BillTo" or "ShipTo" returns this empty address with no type or fields
        // set.
        Address address = FactoryAccounts.createAddress();

        String prefix;
        if (type.equals("BillTo"))
        {
            prefix = "BILL_";
            address.setType(AddressTypeConst.BILLING);
            address.setName(row.get(prefix + "FNAME") + " " + row.get(prefix + "LNAME"));
        }
        else
        if (type.equals("ShipTo"))
        {
            prefix = "SHIP_";
            address.setType(AddressTypeConst.SHIPPING);
            address.setName(row.get(prefix + "FNAME") + " " + row.get(prefix + "LNAME") + "Ship To");
        }
        else
            return address;

        // This sets the name for both types to first name, a space and last name, so "Jane" and
        // "Doe" give "Jane Doe". It replaces the names set in the branches above.
        address.setName(row.get(prefix + "FNAME") + " " + row.get(prefix + "LNAME"));
        address.setStreet(row.get(prefix + "ADDR"));
        address.setCity(row.get(prefix + "CITY"));

        // The country is looked up by the CNTRY code and the state by code alone. Neither result
        // is checked here, which is why importData tests both for null.
        RepositoryAccounts repo = (RepositoryAccounts)eveModule.getApplicationContext().getBean(RepositoryAccounts.class);
        Country country = repo.getCountryByCode(row.get(prefix + "CNTRY"));
        State state = repo.getStateByCode(row.get(prefix + "STATE"));

        address.setState(state);
        address.setZip(row.get(prefix + "ZIP"));
        address.setCountry(country);

        // Phone, email and fax are each attached through IEUtil.addAddressInfo as main, email and
        // fax entries.
        String sPhone = row.get(prefix + "PHONE");
        IEUtil.addAddressInfo(  address,
                                sPhone,
                                AddressInformationTypeConst.MAIN);

        String sEmail = row.get(prefix + "EMAIL");
        IEUtil.addAddressInfo(  address,
                                sEmail,
                                AddressInformationTypeConst.EMAIL);


        String sFax = row.get(prefix + "FAX");
        IEUtil.addAddressInfo(  address,
                                sFax,
                                AddressInformationTypeConst.FAX);

        return address;
    }

    /**
     * Builds a taxable sale line from the product code, name, price and quantity, with Money and
     * Quantity parsed from the cell text.
     */
    private SalesOrderItem getSOItemFromRow(StringRowData row)
    {
        SalesOrderItem soItem = FBObjectFactory.createSalesOrderItem();
        soItem.setItemType(SOItemTypeConst.SALE.getId());
        soItem.setProductNumber(row.get("PROD_CODE"));
        soItem.setDescription(row.get("PROD_NAME"));
        Money price = new Money(row.get("PROD_PRICE"));
        soItem.setProductPrice(price);
        Quantity qty = new Quantity(row.get("PROD_QUANT"));
        soItem.setQuantity(qty);
        soItem.setTaxable(true);
        return soItem;
    }

    /**
     * Export produces no rows; an empty list is returned.
     */
    public List exportData(EVEModule eveModule,
                           HashMap args,
                           Object[] locGrpIDs)
    {
        return new ArrayList();
    }

    public String getDefaultExportFilename()
    {
        return defaultExportFilename;
    }

    public String getExportDescription()
    {
        return exportDescription;
    }

    public String getImportDescription()
    {
        return importDescription;
    }

    public String getExportInstructionFile()
    {
        return exportInstructionFile;
    }

    public String getImportInstructionFile()
    {
        return importInstructionFile;
    }

    /**
     * Sets IEUtil up with this module, which runImports later reads back through IEUtil.eveModule,
     * then initializes IESCUtil.
     */
    private void init(EVEModule eveModule)
    {
        IEUtil.init(eveModule);
        IESCUtil.init();
    }
}
