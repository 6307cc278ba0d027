/*
 * Turns a list of Doba CSV rows into sales orders, where each row is one line item and consecutive
 * rows that share an order number form one order. importData walks the rows and builds the current
 * SalesOrder, Customer and addresses. When the order number changes, it finishes the previous
 * order by adding a shipping line and hands it to runImports. runImports either imports a customer
 * or uses a fixed customer name, then feeds the order to the shared sales order importer in
 * IESCUtil. The module is committed once, after the last order has been flushed.
 */
package com.dortevia.importexport.impl.shoppingcarts.doba;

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
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Import implementation class for Doba shopping cart.
 * <p>
 * Each row is one line item. Consecutive rows with the same order number are
 * added to the same sales order; a new order number starts a new sales order,
 * so all rows of an order must follow each other in the document.
 */
public class IEDobaSCImpl implements IImport, IExport
{

    /**
     * These values are returned unchanged by the getters below; the export and import instruction
     * getters point at the same HTML resource.
     */
    private static final String defaultExportFilename   = "Doba.csv";
    private static final String exportDescription       = "Export Doba Shopping Cart information.";
    private static final String importDescription       = "Import order information from Doba.";
    private static final String exportInstructionFile   = "/com/dortevia/importexport/impl/shoppingcarts/doba/importDobaSC.html";
    private static final String importInstructionFile   = "/com/dortevia/importexport/impl/shoppingcarts/doba/importDobaSC.html";
 
    /**
     * This string defines a list of header tags, in the order they appear in
     * the input file.
     */
    public static String []
           dobaHeaderString =
           {
            "order_number",
            "ship_name",
            "ship_address1",
            "ship_address2",
            "ship_city",
            "ship_state",
            "ship_zip",
            "ship_method",
            "sku",
            "cost",
            "quantity",
            "description",
            "carrier_requested",
            "shipping_cost"
           };

    /**
     * These are system property names and their fallbacks: the customer name used when customers
     * are not imported, and the order number prefix used when SCPrefixOrders is true.
     */
    public static final String PROPERTY_DOBA_CUSTOMER_NAME = "DobaSCCustomer";
    public static final String DEFAULT_DOBA_CUSTOMER = "Doba Customer";
    public static final String PROPERTY_DOBA_PREFIX = "DobaPrefix";
    public static final String DEFAULT_DOBA_PREFIX = "Doba-";

    /**
     * Expects data to be a List of StringRowData. Any failure inside, including the FBExceptions
     * thrown here, is caught and rethrown as a new FBException carrying the same message; on
     * success it returns true after one commit.
     */
    public boolean importData(EVEModule eveModule,
                              Object data,
                              HashMap args,
                              Object [] locGrpIDs,
                              boolean commitEachLine) throws FBException
    {
        // Runs first so the IEUtil and IESCUtil state used by the helpers and importers below is
        // prepared for this module.
        init(eveModule);

        try
        {
            // Placeholders so that the first row has an order to compare against and the final
            // flush always has objects; a non-null order number later marks that a real order is
            // in progress.
            SalesOrder so = FBObjectFactory.createSalesOrder();
            Customer customer = FBObjectFactory.createCustomer();
            Address billTo = FactoryAccounts.createAddress();
            Address shipTo = FactoryAccounts.createAddress();

            // Holds the shipping_cost of the first row of the current order until that order is
            // flushed.
            Money shipping = Money.moneyZero;

            // Gives column names to the row's values by position, in the order of
            // dobaHeaderString.
            StringRowData header = new StringRowData(dobaHeaderString);

            // Any input other than a List is rejected before any order is built.
            if (!(data instanceof List))
                throw new FBException(1505);

            List<StringRowData> rows = (List) data;

            // For example, with SCPrefixOrders=true and no DobaPrefix property, order_number 1001
            // becomes "Doba-1001"; otherwise the prefix is empty and the number is used as is.
            boolean prefixOrders = Boolean.parseBoolean(System.getProperty("SCPrefixOrders", "false"));
            String prefix;
            if (prefixOrders)
                prefix = System.getProperty(PROPERTY_DOBA_PREFIX, DEFAULT_DOBA_PREFIX);
            else
                prefix = "";


            Iterator<StringRowData> iter = rows.iterator();
            while (iter.hasNext())
            {
                StringRowData row = iter.next();
                // Column names must be attached before any get by name on this row.
                row.setColumnNames(header);
                // A row whose order_number cell holds the header text is skipped by reading the
                // next row in its place; this check is made on every pass, not only for the first
                // row.
                if (row.get("order_number").equals("order_number"))
                {   // Ignore the header row
                    row = iter.next();
                    row.setColumnNames(header);
                }
                // The prefixed number is what gets compared with the current order, so prefix and
                // comparison stay consistent.
                String num = prefix + row.get("order_number");


                // A matching number means another line item for the current order; the rest of
                // this row, including its shipping_cost, is not read.
                if (num.equals(so.getNumber()))
                {   // This is an additional line item
                    so.addSalesOrderItem(getSOItemFromRow(row));
                    continue;
                }

                // This is a new sales order. 
                if (so.getNumber() != null)
                { // This is not the first sales order on the sheet,
                  // so we should import the old sales order.

                    if (!shipping.equals(Money.moneyZero))
                    {
                        SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1);
                        so.addSalesOrderItem(shipItem);
                    }

                    // runImports returns true or throws, so this check only guards against a false
                    // result.
                    boolean success = runImports(eveModule, so, customer, billTo, shipTo, args, locGrpIDs);
                    if (!success)
                        throw new FBException("Secondary imports failed.");

                }


                // Fresh objects start the new order, so nothing from the previous order carries
                // over.
                so = FBObjectFactory.createSalesOrder();
                customer = FBObjectFactory.createCustomer();
                String orderNum = prefix + row.get("order_number");
                so.setNumber(orderNum);
                so.setIssueFlag(true);
                // Doba rows carry no order date, so the created, first-ship and issued dates are
                // all set to the time of import.
                Date date = new Date();
                so.setDateCreated(date);
                so.setDateFistShip(date);
                so.setDateIssued(date);
                // Shipping for the whole order comes from its first row only.
                shipping = row.getMoney("shipping_cost");

                // Tax rate is set to none with 0 percent; no tax line is built for Doba orders.
                so.setTaxRateName("None");
                so.setTaxRatePercent(0.0);

                so.setCarrier("Will Call");


                // Both calls pass "ShipTo", so the bill-to fields below repeat the ship_ columns.
                // getAddressFromRow throws if the state code is not found.
                shipTo = getAddressFromRow(row, "ShipTo", eveModule);
                billTo = getAddressFromRow(row, "ShipTo", eveModule);

                so.setShipToName(shipTo.getName());
                so.setShipToAddress(shipTo.getStreet());
                so.setShipToCity(shipTo.getCity());
                // State and country are copied by name here, not by code.
                so.setShipToState(shipTo.getState().getName());
                so.setShipToZip(shipTo.getZip());
                so.setShipToCountry(shipTo.getCountry().getName());

                so.setBillToName(billTo.getName());
                so.setBillToAddress(billTo.getStreet());
                so.setBillToCity(billTo.getCity());
                so.setBillToState(billTo.getState().getName());
                so.setBillToZip(billTo.getZip());
                so.setBillToCountry(billTo.getCountry().getName());


                // The first row of an order also supplies its first line item.
                so.addSalesOrderItem(getSOItemFromRow(row));


            }

            // After the loop, the order still held in so is finished the same way. With an empty
            // list the loop never runs, and the placeholder order goes to runImports.
            if (!shipping.equals(Money.moneyZero))
            {
                SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1);
                so.addSalesOrderItem(shipItem);
            }

            // Import the last sales order
            boolean success =  runImports(eveModule, so, customer, billTo, shipTo, args, locGrpIDs);
            if (!success)
                throw new FBException("Secondary imports failed.");

            // Committed once, after every order has passed through runImports.
            eveModule.commit();
            return true;
        } catch (Exception e)
        {
            // The stack trace is printed before wrapping, so the cause is visible even if the
            // caller only reads the message.
            e.printStackTrace();
            throw new FBException(e.getMessage(),e);
        }
    }

    /**
     * Sends one finished order and its addresses to the secondary importers. It returns true or
     * throws an FBException.
     */
    private boolean runImports(EVEModule eveModule, SalesOrder so, Customer customer, Address billTo, Address shipTo,
                               HashMap args, Object [] locGrpIDs) throws FBException
    {
        // Both properties are read again for every order, with customer import off and "Doba
        // Customer" as the defaults.
        boolean importCustomers = Boolean.parseBoolean(System.getProperty("SCImportCustomers", "false"));
        String customerName = System.getProperty(PROPERTY_DOBA_CUSTOMER_NAME, DEFAULT_DOBA_CUSTOMER);

        try
        {
            if (importCustomers)
            {
                // A copy of billTo built from its XML becomes the default main office address, so
                // the customer ends up with three addresses: main office, bill-to and ship-to.
                Address mainOffice = FactoryAccounts.createAddress(billTo.toXML());
                mainOffice.setType(AddressTypeConst.MAIN_OFFICE);
                mainOffice.setName("Main Office");
                mainOffice.setDefaultFlag(true);

                customer.setName(billTo.getName());
                customer.addAddress(mainOffice);
                customer.addAddress(billTo);
                customer.addAddress(shipTo);

                so.setCustomerName(customer.getName());
                // The customer ID is read from the customer object created for this order in
                // importData.
                so.setCustomerID(customer.getCustomerID());
                so.setCustomerContact(customer.getName());

                // The customer import runs before the sales order import; a false result stops the
                // import with an exception.
                List customerRows = IESCUtil.createCustomerImport(customer);
                boolean success = IESCUtil.importCustomer.importData(eveModule, customerRows, args, locGrpIDs, false, false);
                if (!success)
                    throw new FBException("Import of Customer failed.");
            }
            else
            {
                so.setCustomerName(customerName);
                so.setCustomerContact(customerName);
            }

            // The order is converted to import rows and passed to the shared sales order importer.
            List soRows = IESCUtil.createSOImport(so);
            boolean success = IESCUtil.importSalesOrder.importData(eveModule, soRows, args, locGrpIDs, false, false);
            if (!success)
                throw new FBException("Import of Sales Order failed.");

            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            throw new FBException(e.getMessage(),e);
        }
    }

    /**
     * Takes the row variable and creates an address object.
     */
    private Address getAddressFromRow(StringRowData row, String type, EVEModule eveModule) throws Exception
    {
        // A type other than "BillTo" or "ShipTo" returns this empty address with no type or fields
        // set.
        Address address = FactoryAccounts.createAddress();

        String prefix;
        if (type.equals("BillTo"))
        {
            prefix = "bill_";
            address.setType(AddressTypeConst.BILLING);
            address.setName(row.get(prefix + "name"));
        }
        else
        if (type.equals("ShipTo"))
        {
            prefix = "ship_";
            address.setType(AddressTypeConst.SHIPPING);
            // The ship-to name gets a suffix, so "Jane Doe" becomes "Jane Doe Ship To".
            address.setName(row.get(prefix + "name") + " Ship To");
        }
        else
            return address;


        String street = row.get(prefix + "address1");
        String street2 = row.get(prefix + "address2");
        // A non-empty second address line is joined with a newline, for example "12 Main St" and
        // "Apt 4" give "12 Main St\nApt 4".
        if (street2 != null && street2.length() != 0)
            street += "\n" + street2;
        address.setStreet(street);

        address.setCity(row.get(prefix + "city"));

        RepositoryAccounts repo = (RepositoryAccounts)eveModule.getApplicationContext().getBean(RepositoryAccounts.class);
        // The country is always looked up as UNITED STATES, and the state code is matched within
        // it. An unknown code throws, which ends the whole import.
        Country country = repo.getCountryByName("UNITED STATES");
        State state = repo.getStateByCodeAndCountryID(row.get(prefix + "state"), country.getId());
        if (state == null)
            throw new Exception("Could not find state " + row.get(prefix + "state"));

        address.setState(state);
        address.setZip(row.get(prefix + "zip"));
        address.setCountry(country);

        return address;
    }

    /**
     * Builds a sale line item from sku, cost and quantity, with Money and Quantity parsed from the
     * cell text; every item is marked taxable.
     */
    private SalesOrderItem getSOItemFromRow(StringRowData row)
    {
        SalesOrderItem soItem = FBObjectFactory.createSalesOrderItem();
        soItem.setItemType(SOItemTypeConst.SALE.getId());
        soItem.setProductNumber(row.get("sku"));
        Money price = new Money(row.get("cost"));
        soItem.setProductPrice(price);
        Quantity qty = new Quantity(row.get("quantity"));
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
     * Initializes IEUtil with this module, then IESCUtil; importData calls this before reading any
     * row.
     */
    private void init(EVEModule eveModule)
    {
        IEUtil.init(eveModule);
        IESCUtil.init();
    }
}
