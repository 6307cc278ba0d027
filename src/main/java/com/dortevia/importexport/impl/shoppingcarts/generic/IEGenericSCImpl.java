/*
 * Turns the rows of a generic shopping-cart CSV into sales orders. Each run of adjacent rows with
 * the same order number becomes one order, and each order is passed to the customer, sales-order
 * and payment import beans. doImport walks the rows. The first row of each order fills the order
 * header, addresses, carrier, class, location group and payment, and every row adds one item built
 * by getSOItemFromRow. When the order number changes, and once more after the last row, the saved
 * tax, shipping, handling and discount become extra lines and runImports imports the finished
 * order. Rows of one order must be adjacent, because a number that comes back later starts a
 * second order with that same number.
 */
package com.dortevia.importexport.impl.shoppingcarts.generic;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbo.Customer;
import com.dortevia.fbo.impl.CustomerImpl;
import com.dortevia.fbo.impl.orders.SalesOrderImpl;
import com.dortevia.fbo.impl.orders.SalesOrderItemImpl;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.importexport.impl.customer.IECustomerImpl;
import com.dortevia.importexport.impl.payments.IEPaymentsImpl;
import com.dortevia.importexport.impl.shoppingcarts.IESCUtil;
import com.dortevia.importexport.impl.so.IESalesOrderBase;
import com.dortevia.importexport.impl.so.IESalesOrderImpl;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Registered under the import name ImportGenericShoppingCart. The constructor passes the file
 * name, the descriptions and the instruction page to IEBaseImpl.
 */
@FishbowlImport(name = "ImportGenericShoppingCart")
public class IEGenericSCImpl extends IEBaseImpl {

  // Properties
  public static final String PROPERTY_GENERIC_CUSTOMER_NAME = "GenericSCCustomer";
  /**
   * Customer name put on every order when the SCImportCustomers system property is not true. It
   * can be overridden through the GenericSCCustomer system property.
   */
  public static final String DEFAULT_GENERICSC_CUSTOMER = "Online Customer";
  /**
   * System property read only when SCPrefixOrders is true. Its value, or SC- if it is unset, is
   * put in front of every order number, so order 1001 becomes SC-1001.
   */
  public static final String PROPERTY_GENERIC_PREFIX = "GenericPrefix";
  public static final String DEFAULT_GENERIC_PREFIX = "SC-";

  // Column Headings
  public static final String COL_ORDER_NUMBER = "OrderNumber";
  public static final String COL_ORDER_DATE = "OrderDate";
  public static final String COL_ORDER_TAX = "OrderTax";
  public static final String COL_ORDER_SHIPPING = "OrderShipping";
  public static final String COL_ORDER_HANDLING = "OrderHandling";
  public static final String COL_ORDER_DISCOUNT = "OrderDiscount";
  public static final String COL_ORDER_NOTE = "OrderNote";
  public static final String COL_ORDER_SHIP_METHOD = "OrderShipMethod";
  public static final String COL_ORDER_CUSTOMER_PO = "OrderCustomerPO";
  public static final String COL_ORDER_QBCLASS = "OrderQBClass";
  public static final String COL_ORDER_LG = "OrderLG";
  public static final String COL_SHIP_FIRST_NAME = "ShipFirstName";
  public static final String COL_SHIP_LAST_NAME = "ShipLastName";
  public static final String COL_SHIP_ADDRESS1 = "ShipAddress1";
  public static final String COL_SHIP_ADDRESS2 = "ShipAddress2";
  public static final String COL_SHIP_CITY = "ShipCity";
  public static final String COL_SHIP_STATE = "ShipState";
  public static final String COL_SHIP_ZIP = "ShipZip";
  public static final String COL_SHIP_COUNTRY = "ShipCountry";
  public static final String COL_SHIP_EMAIL = "ShipEmail";
  public static final String COL_SHIP_PHONE = "ShipPhone";
  public static final String COL_SHIP_FAX = "ShipFax";
  public static final String COL_BILL_FIRST_NAME = "BillFirstName";
  public static final String COL_BILL_LAST_NAME = "BillLastName";
  public static final String COL_BILL_ADDRESS1 = "BillAddress1";
  public static final String COL_BILL_ADDRESS2 = "BillAddress2";
  public static final String COL_BILL_CITY = "BillCity";
  public static final String COL_BILL_STATE = "BillState";
  public static final String COL_BILL_ZIP = "BillZip";
  public static final String COL_BILL_COUNTRY = "BillCountry";
  public static final String COL_BILL_EMAIL = "BillEmail";
  public static final String COL_BILL_PHONE = "BillPhone";
  public static final String COL_BILL_FAX = "BillFax";
  /**
   * Numeric SO item type id. When the cell is blank, getSOItemFromRow uses the product's default
   * SO item type instead.
   */
  public static final String COL_ITEM_TYPE = "ItemType";
  public static final String COL_ITEM_NUMBER = "ItemNumber";
  public static final String COL_ITEM_PRICE = "ItemPrice";
  public static final String COL_ITEM_QUANTITY = "ItemQuantity";
  public static final String COL_ITEM_UOM = "ItemUOM";
  public static final String COL_ITEM_TAXABLE = "ItemTaxable";
  public static final String COL_ITEM_QBCLASS = "ItemQBClass";
  public static final String COL_ITEM_NOTE = "ItemNote";
  /**
   * KitItem and ShowItem are read as booleans, and only for product lines in the default branch of
   * getSOItemFromRow.
   */
  public static final String COL_KIT_ITEM = "KitItem";
  public static final String COL_SHOW_ITEM = "ShowItem";
  /**
   * Boolean cell. The payment columns below become a payment import only when this is true on the
   * first row of an order.
   */
  public static final String COL_PAYMENT_PROCESS = "PaymentProcess";
  public static final String COL_PAYMENT_TOTAL = "PaymentTotal";
  public static final String COL_PAYMENT_METHOD = "PaymentMethod";
  public static final String COL_PAYMENT_TRANSACTION_ID = "PaymentTransactionID";
  public static final String COL_PAYMENT_MISC = "PaymentMisc";
  public static final String COL_PAYMENT_EXPIRATION_DATE = "PaymentExpirationDate";

  // Fields
  public static String[] genericHeaderString = new String[]{
      COL_ORDER_NUMBER,
      COL_ORDER_DATE,
      COL_ORDER_TAX,
      COL_ORDER_SHIPPING,
      COL_ORDER_HANDLING,
      COL_ORDER_DISCOUNT,
      COL_ORDER_NOTE,
      COL_ORDER_SHIP_METHOD,
      COL_ORDER_CUSTOMER_PO,
      COL_ORDER_QBCLASS,
      COL_ORDER_LG,
      COL_SHIP_FIRST_NAME,
      COL_SHIP_LAST_NAME,
      COL_SHIP_ADDRESS1,
      COL_SHIP_ADDRESS2,
      COL_SHIP_CITY,
      COL_SHIP_STATE,
      COL_SHIP_ZIP,
      COL_SHIP_COUNTRY,
      COL_SHIP_EMAIL,
      COL_SHIP_PHONE,
      COL_SHIP_FAX,
      COL_BILL_FIRST_NAME,
      COL_BILL_LAST_NAME,
      COL_BILL_ADDRESS1,
      COL_BILL_ADDRESS2,
      COL_BILL_CITY,
      COL_BILL_STATE,
      COL_BILL_ZIP,
      COL_BILL_COUNTRY,
      COL_BILL_EMAIL,
      COL_BILL_PHONE,
      COL_BILL_FAX,
      COL_ITEM_TYPE,
      COL_ITEM_NUMBER,
      COL_ITEM_PRICE,
      COL_ITEM_QUANTITY,
      COL_ITEM_UOM,
      COL_ITEM_TAXABLE,
      COL_ITEM_QBCLASS,
      COL_ITEM_NOTE,
      COL_KIT_ITEM,
      COL_SHOW_ITEM,
      COL_PAYMENT_PROCESS,
      COL_PAYMENT_TOTAL,
      COL_PAYMENT_METHOD,
      COL_PAYMENT_TRANSACTION_ID,
      COL_PAYMENT_MISC,
      COL_PAYMENT_EXPIRATION_DATE
  };

  /**
   * The file name, the two descriptions and the instruction page path are used only in the
   * constructor, where they are passed to the base class.
   */
  private static final String defaultFilename = "GenericSC.csv";
  private static final String exportDescription = "Export Generic Shopping Cart information.";
  private static final String importDescription =
      "Import order information from a Generic shopping cart.";
  private static final String instructionFilename =
      "/importexport/shoppingcarts/generic/importGenericSC.html";

  // Autowire
  @Autowired
  @Qualifier("ImportCustomers")
  private IECustomerImpl importCustomer;
  /**
   * The three delegate import beans are picked by qualifier. runImports calls them in a fixed
   * order: customer, then sales order, then payment.
   */
  @Autowired
  @Qualifier("ImportSalesOrder")
  private IESalesOrderImpl importSalesOrder;
  @Autowired
  @Qualifier("ImportPaymentData")
  private IEPaymentsImpl importPayment;
  /**
   * Passed to IESCUtil when the shipping charge line is built.
   */
  @Autowired
  private ObjectManager objectManager;

  // Constructor
  public IEGenericSCImpl() {
    // Gives the base class the default file name, the export and import descriptions, and the path
    // of the instruction page.
    super(defaultFilename, exportDescription, importDescription, instructionFilename);
  }

  /**
   * Runs once after injection. It hands each delegate bean a reference to itself through setSelf
   * before doImport uses them.
   */
  @PostConstruct
  public void init() {
    importCustomer.setSelf(importCustomer);
    importSalesOrder.setSelf(importSalesOrder);
    importPayment.setSelf(importPayment);
  }

  // Methods
  public boolean doImport(Object data
      ,
                          Map args
      ,
                          Integer[] locationGroupIDs
      ,
                          boolean commitEachLine
  ) throws FBException {
    // Converts the raw import data into rows. Every step below reads its cells by column name
    // through StringRowData.
    List<StringRowData> rows = getRowList(data);

    // These locals hold the order being built across rows. The loop treats a null number on so as
    // meaning no order has been started yet, so the first data row does not flush anything.
    SalesOrder so = new SalesOrderImpl();
    Customer customer = new CustomerImpl();
    AddressFpo billTo = new AddressFpo();
    AddressFpo shipTo = new AddressFpo();
    Money tax = Money.ZERO;
    Money shipping = Money.ZERO;
    Money handling = Money.ZERO;
    Money discount = Money.ZERO;
    // Default column order, used when the file has no heading row. It matches genericHeaderString,
    // which is also what getDefaultHeader offers as a template.
    StringRowData header = new StringRowData(genericHeaderString);
    List<StringRowData> payment = null;
    // Check for user's desire to prefix all sales orders
    boolean prefixOrders = Boolean.parseBoolean(System.getProperty("SCPrefixOrders", "false"));
    // Stays empty unless prefixing is on, so order numbers then match the file exactly.
    String prefix = "";
    if (prefixOrders) {
      prefix = System.getProperty(PROPERTY_GENERIC_PREFIX, DEFAULT_GENERIC_PREFIX);
    }

    // Now loop through to get data
    lineNumber = 0;
    for (StringRowData row : rows) {
      // lineNumber is a field from the base class. It is reset to zero before the loop and counts
      // every row, including the heading row.
      lineNumber += 1; // Keep track of line number.

      // check for header row
      if (lineNumber == 1 && COL_ORDER_NUMBER.equalsIgnoreCase(row.get(0))) {
        // Only the first row can be a heading, and only when its first cell equals OrderNumber,
        // ignoring case. Otherwise the first row is read as data using the default column order.
        header = row;
        continue;
      }

      // Set the column names we use to the data row
      row.setColumnNames(header);
      // The current order's number already carries the prefix, so the prefix is added here too
      // before comparing. For example, with prefix SC-, rows 1001, 1001, 1002 give SC-1001 with
      // two items, then SC-1002.
      String num = prefix + row.get(COL_ORDER_NUMBER);
      // A continuation row adds only its item. Order-level columns such as tax, addresses or
      // payment on that row are ignored.
      if (num.equals(so.getNumber())){
        // this is a new line on the same order.
        so.addSalesOrderItem(getSOItemFromRow(row));
      } else {    // new order

        // import our existing so
        if (null != so.getNumber()) {   // if we have so data, else first run
          // add our tax, shipping, handling, discount
          if (!tax.equals(Money.ZERO)) {
            SalesOrderItem taxItem = IESCUtil.createTaxLineItem(tax, "Sales Tax", so.getSalesOrderItems().size() + 1);
            so.addSalesOrderItem(taxItem);
          }
          if (!shipping.equals(Money.ZERO)){
            // Shipping becomes its own line through IESCUtil, which is given the object manager.
            SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1, objectManager);
            so.addSalesOrderItem(shipItem);
          }
          if (!handling.equals(Money.ZERO)){
            // Handling is added as a non-taxable miscellaneous sale line labelled Handling.
            SalesOrderItem handlingItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_SALE.getId(), handling, "Handling", so.getSalesOrderItems().size() + 1, false);
            so.addSalesOrderItem(handlingItem);
          }
          if (!discount.equals(Money.ZERO)){
            // The order discount is added as a non-taxable miscellaneous credit line, using the
            // amount from the file.
            SalesOrderItem discountItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_CREDIT.getId(), discount, "Discount", so.getSalesOrderItems().size() + 1, false);
            so.addSalesOrderItem(discountItem);
          }
          // import our data now
          boolean success = runImports(so, customer, billTo, shipTo, payment, args, locationGroupIDs);
          if (!success){
            throw new FBException("Secondary imports failed.");
          }
        }

        // A fresh order and customer are started. The addresses and payment are reassigned further
        // down from this row.
        so = new SalesOrderImpl();  // Start a new order for this order number.
        customer = new CustomerImpl();
        // new order, do original order stuff that's all at top
        String orderNum = prefix + row.get(COL_ORDER_NUMBER);
        so.setNumber(orderNum);
        // Imported orders are flagged as issued.
        so.setIssueFlag(true);
        // One order date fills the created, first-ship and issued dates.
        Date date = row.getDate(COL_ORDER_DATE);
        so.setDateCreated(date);
        so.setDateFistShip(date);
        so.setDateIssued(date);
        // No tax rate on the order itself
        so.setTaxRateName("None");
        // The order carries no tax rate. Any order tax arrives later as a separate line item.
        so.setTaxRatePercent(0.0);
        // Order tax is added as a line item once the order is complete
        tax = row.getMoney(COL_ORDER_TAX);
        // Blank money cells become zero. Zero charges are then skipped when the extra lines are
        // added.
        if (tax == null) {
          tax = Money.ZERO;
        }
        //Add Shipping
        shipping = row.getMoney(COL_ORDER_SHIPPING);
        if (shipping == null) {
          shipping = Money.ZERO;
        }
        // Add handling
        handling = row.getMoney(COL_ORDER_HANDLING);
        if (handling == null) {
          handling = Money.ZERO;
        }
        // Add discount
        discount = row.getMoney(COL_ORDER_DISCOUNT);
        if (discount == null) {
          discount = Money.ZERO;
        }
        // Add order note
        so.setNote(row.get(COL_ORDER_NOTE));
        // Add the customer PO
        so.setCustomerPO(row.get(COL_ORDER_CUSTOMER_PO));

        // Shipping method
        if (row.get(COL_ORDER_SHIP_METHOD) != null && row.get(COL_ORDER_SHIP_METHOD).trim().length() > 0 ){
          // A named carrier must exist or the whole import stops. A blank cell falls back to the
          // company's default carrier, whose name is looked up in the carrier cache.
          CarrierFpo carrier = getCarrierRepository().findByName(row.get(COL_ORDER_SHIP_METHOD));
          if (carrier == null) {
            throw new FBException("Unknown Carrier: " + row.get(COL_ORDER_SHIP_METHOD));
          } else {
            so.setCarrier(carrier.getName());
          }
        }else {
          int defaultCarrierID = getCompanyRepository().getDefaultCompany().getDefaultCarrier();
          String carrier = CacheListType.CARRIER.getFbData(defaultCarrierID).getName();
          so.setCarrier(carrier);
        }

        // QB Class
        if (row.get(COL_ORDER_QBCLASS) != null && row.get(COL_ORDER_QBCLASS).trim().length() > 0 ){
          // A QuickBooks class must exist when one is given. A blank cell leaves the order with an
          // empty class.
          QbClassFpo qbClassFpo = getQbClassRepository().findByName(row.get(COL_ORDER_QBCLASS));
          if (qbClassFpo == null) {
            throw new FBException("Unknown QuickBooks Class: " + row.get(COL_ORDER_QBCLASS));
          } else {
            so.setQBClass(qbClassFpo.getName());
          }
        }else {
          so.setQBClass("");
        }
        // LG
        if (row.get(COL_ORDER_LG) != null && row.get(COL_ORDER_LG).trim().length() > 0 ){
          // A location group must exist when one is given. A blank cell sets an empty location
          // group name.
          LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(row.get(COL_ORDER_LG));
          if (locationGroupFpo == null) {
            throw new FBException("Unknown Location Group: " + row.get(COL_ORDER_LG));
          } else {
            so.setLocationGroup(locationGroupFpo.getName());
          }
        }else {
          so.setLocationGroup("");
        }
        // Both addresses are built from the row. getAddressFromRow throws when a state can't be
        // found, so neither state below is null.
        shipTo = getAddressFromRow(row, "ShipTo");
        billTo = getAddressFromRow(row, "BillTo");
        // Set shipping address
        so.setShipToName(shipTo.getName());
        so.setShipToAddress(shipTo.getStreet());
        so.setShipToCity(shipTo.getCity());
        // The state is always set by then. The country lookup may return null, so only the country
        // is guarded.
        so.setShipToState(shipTo.getState().getName());
        so.setShipToZip(shipTo.getZip());
        if (shipTo.getCountry() != null) {
          so.setShipToCountry(shipTo.getCountry().getName());
        }

        // Set billing address
        so.setBillToName(billTo.getName());
        so.setBillToAddress(billTo.getStreet());
        so.setBillToCity(billTo.getCity());
        so.setBillToState(billTo.getState().getName());
        so.setBillToZip(billTo.getZip());
        if (billTo.getCountry() != null) {
          so.setBillToCountry(billTo.getCountry().getName());
        }

        // Phone and email
        so.setPhone(row.get(COL_SHIP_PHONE));
        // The order's phone and email come only from the ship-to columns. The bill-to phone and
        // email only reach the address records.
        so.setEmail(row.get(COL_SHIP_EMAIL));

        // Get the SO item information
        so.addSalesOrderItem(getSOItemFromRow(row));

        // Payment information
        if (row.getBoolean(COL_PAYMENT_PROCESS)){
          // Built only from an order's first row, using the prefixed order number and the order
          // date. It is kept until the order is imported.
          payment = IESCUtil.createPaymentImport(
              getPaymentMethodRepository(), date, orderNum,
              row.get(COL_PAYMENT_METHOD)
              , row.get(COL_PAYMENT_TOTAL)
              , "Online Payment"
              , row.get(COL_PAYMENT_TRANSACTION_ID)
              , row.get(COL_PAYMENT_MISC)
              , row.get(COL_PAYMENT_EXPIRATION_DATE)
              );
        } else {
          // Cleared so that an order without payment processing never reuses the previous order's
          // payment rows.
          payment = null;
        }

      }
    }
    // add our tax, shipping, handling, discount
    if (tax != null && !tax.equals(Money.ZERO)) {
      // The last order is never imported inside the loop, because no change of number follows it.
      // Its charges and import happen here instead.
      SalesOrderItem taxItem = IESCUtil.createTaxLineItem(tax, "Sales Tax", so.getSalesOrderItems().size() + 1);
      so.addSalesOrderItem(taxItem);
    }
    if (shipping != null && !shipping.equals(Money.ZERO)){
      SalesOrderItem shipItem = IESCUtil.createShippingLineItem(shipping, so.getSalesOrderItems().size() + 1, objectManager);
      so.addSalesOrderItem(shipItem);
    }
    if (handling != null && !handling.equals(Money.ZERO)){
      SalesOrderItem handlingItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_SALE.getId(), handling, "Handling", so.getSalesOrderItems().size() + 1, false);
      so.addSalesOrderItem(handlingItem);
    }
    if (discount != null && !discount.equals(Money.ZERO)){
      SalesOrderItem discountItem = IESCUtil.createMiscLineItem(SOItemTypeConst.MISC_CREDIT.getId(), discount, "Discount", so.getSalesOrderItems().size() + 1, false);
      so.addSalesOrderItem(discountItem);
    }
    // import our data now
    boolean success = runImports(so, customer, billTo, shipTo, payment, args, locationGroupIDs);
    if (!success){
      throw new FBException("Secondary imports failed.");
    }
    // Returns only true. Every failure along the way leaves by FBException, and orders imported
    // before the failure stay imported.
    return true;
  }

  /**
   * Helper Method to run other imports needed for generic shopping cart:
   * customer (optional), sales order and payment (optional).
   */
  private boolean runImports(SalesOrder so, Customer customer, AddressFpo billTo
      , AddressFpo shipTo, List<StringRowData> payment
      , Map args, Integer[] locGrpIDs
  ) throws FBException {
    // Check if we need to import customer data.
    boolean importCustomers = Boolean.parseBoolean(System.getProperty("SCImportCustomers", "false"));
    // SCImportCustomers defaults to off and SCImportPayments defaults to on. Without customer
    // import, every order is attached to this one customer name.
    String customerName = System.getProperty(PROPERTY_GENERIC_CUSTOMER_NAME, DEFAULT_GENERICSC_CUSTOMER);

    // Check if we need to import the payment data.
    boolean importPayments = Boolean.parseBoolean(System.getProperty("SCImportPayments", "true"));

    // Create our Customer
    if (importCustomers){
      // The bill-to address is copied into a default main-office address. The new customer
      // therefore gets three addresses: main office, billing and shipping. The customer takes the
      // bill-to name, which is the first and last name joined by a space.
      AddressFpo mainOffice = Util.cloneObject(billTo);
      mainOffice.setType(AddressTypeConst.MAIN_OFFICE);
      mainOffice.setName("Main Office");
      mainOffice.setDefaultFlag(true);
      customer.setName(billTo.getName());
      customer.addAddress(mainOffice);
      customer.addAddress(billTo);
      customer.addAddress(shipTo);

      // set the so customer so it links correctly
      so.setCustomerName(customer.getName());
      // The order's customer name and contact both point at the customer built from the bill-to
      // address.
      so.setCustomerContact(customer.getName());

      // The customer is converted into import rows and passed to the customer import. Any failure
      // throws, so the sales order is not imported.
      List customerRows = IESCUtil.createCustomerImport(customer);
      boolean success = importCustomer.importData(customerRows, args, locGrpIDs, false, false);
      if (!success){
        throw new FBException("Import of Customer failed.");
      }
    } else {
      so.setCustomerName(customerName);
      so.setCustomerContact(customerName);
    }

    // Create our SO
    List<StringRowData> soRows = IESCUtil.createSOImport(so);
    // The order is imported after the customer step, once its customer name is set. A failure
    // throws, so its payment is never imported.
    boolean success = importSalesOrder.importData(soRows, args, locGrpIDs, false, false);
    if (!success){
      throw new FBException("Import of Sales Order failed.");
    }

    // Create and import our Payment
    if (payment != null && importPayments){
      // Payment rows exist only when PaymentProcess was true for this order. They are imported
      // only when SCImportPayments is not turned off.
      success = importPayment.importData(payment, args, locGrpIDs, false, false);
      if (!success){
        throw new FBException("Import of Payments failed.");
      }
    }

    // Reached only when every delegate import that ran succeeded.
    return true;
  }

  /**
   * Helper method to build Address from data in row
   */
  private AddressFpo getAddressFromRow(StringRowData row, String type) throws FBException {
    // Only BillTo and ShipTo are recognised. Any other type returns an empty address with no type,
    // name or fields set.
    AddressFpo address = new AddressFpo();
    String prefix;
    switch (type){
      case "BillTo":
        prefix = "Bill";
        address.setType(AddressTypeConst.BILLING);
        // Cells are read by prefix plus suffix, for example BillFirstName and BillLastName. The
        // name joins first and last name with a single space.
        address.setName(row.get(prefix + "FirstName") + " " + row.get(prefix + "LastName"));
        break;
      case "ShipTo":
        prefix = "Ship";
        address.setType(AddressTypeConst.SHIPPING);
        address.setName(row.get(prefix + "FirstName") + " " + row.get(prefix + "LastName"));
        break;
      default:
        return address;
    }

    String street = row.get(prefix + "Address1");
    String street2 = row.get(prefix + "Address2");
    // A second street line is joined after a newline. For example, 12 Main St and Apt 4 become "12
    // Main St\nApt 4".
    if (!(street2 == null || street2.isEmpty())){
      street = street + "\n" + street2;
    }
    address.setStreet(street);
    address.setCity(row.get(prefix + "City"));
    // The country is matched by code or name and may end up null. The state is required, and an
    // unknown state stops the import.
    CountryFpo country = getCountryRepository().findByCodeOrName(row.get(prefix + "Country"));
    StateFpo state = getStateRepository().findByCodeOrName(row.get(prefix + "State"));
    if (state == null) {
      throw new FBException("Could not find state " + row.get(prefix + "State"));
    }
    address.setState(state);
    address.setZip(row.get(prefix + "Zip"));
    address.setCountry(country);

    String sPhone = row.get(prefix + "Phone");
    // Phone, email and fax are each passed to IEUtil.addAddressInfo with the matching address
    // information type.
    IEUtil.addAddressInfo(address, sPhone, AddressInformationTypeConst.MAIN);
    String sEmail = row.get(prefix + "Email");
    IEUtil.addAddressInfo(address, sEmail, AddressInformationTypeConst.EMAIL);
    String sFax = row.get(prefix + "Fax");
    IEUtil.addAddressInfo(address, sFax, AddressInformationTypeConst.FAX);

    return address;
  }

  /**
   * Helper Method to get the data for a SO Item from a row
   */
  private SalesOrderItem getSOItemFromRow(StringRowData row) throws FBException {
    // Builds one line from the row. Which fields are filled depends on the SO item type, taken
    // either from the ItemType cell or from the product.
    SalesOrderItem soItem = new SalesOrderItemImpl();

    // Get the item type. Default to the product's default SO item type if absent.
    Integer soItemTypeID = row.getInteger(COL_ITEM_TYPE);
    // With no type given, the item number must name a known product, whose default SO item type is
    // used.
    if (soItemTypeID == null) {
      ProductFpo product =
          getProductRepository().findByNumber(row.get(COL_ITEM_NUMBER));
      if (product == null) {
        throw new FBException("SOItemTypeID is required. Can not get default from unknown product: "
            + row.get(COL_ITEM_NUMBER));
      }
      soItemTypeID = product.getDefaultSoItemType();
    }
    // Check if it is a valid, acceptable SO item.
    SOItemTypeConst type = SOItemTypeConst.getConstant(soItemTypeID);
    // An id that matches no SOItemTypeConst stops the import.
    if (type == null) {
      throw new FBException("A valid SOItemTypeID is required.");
    }

    switch (type){
      // A subtotal line needs nothing from the row except its type.
      case SUBTOTAL:
        soItem.setItemType(SOItemTypeConst.SUBTOTAL.getId());
        soItem.setProductNumber("Subtotal");
        soItem.setDescription("Subtotal");
        break;
      case TAX:
        soItem.setItemType(SOItemTypeConst.TAX.getId());
        // For tax lines, the ItemNumber cell holds the tax rate name, and that rate must exist.
        TaxRateFpo taxRateFpo = getTaxRateRepository().findByName(row.get(COL_ITEM_NUMBER));
        if (taxRateFpo == null) {
          throw new FBException("Unknown Tax Rate: " + row.get(COL_ITEM_NUMBER));
        }
        // A flat-rate tax uses the row price only when it is positive, and zero otherwise. Other
        // rate types always get a zero price.
        if (taxRateFpo.getTypeId() == TaxRateTypeConst.FLAT_RATE.getId()) {
          if (row.getMoney(COL_ITEM_PRICE).greaterThan(Money.ZERO)) {
            soItem.setProductNumber(taxRateFpo.getName());
            soItem.setProductPrice(row.getMoney(COL_ITEM_PRICE));
          } else {
            soItem.setProductNumber(taxRateFpo.getName());
            soItem.setProductPrice(Money.ZERO);
          }
        } else {
          soItem.setProductNumber(taxRateFpo.getName());
          soItem.setProductPrice(Money.ZERO);
        }
        break;
      case DISCOUNT_AMOUNT:
        soItem.setItemType(SOItemTypeConst.DISCOUNT_AMOUNT.getId());
        // For discount lines, the ItemNumber cell names a discount. An amount discount takes its
        // price from the discount record, not from the row.
        DiscountFpo discountFpoAmt = getDiscountRepository().findByName(row.get(COL_ITEM_NUMBER));
        if (discountFpoAmt == null) {
          throw new FBException("Unknown Discount: " + row.get(COL_ITEM_NUMBER));
        }
        soItem.setProductNumber(discountFpoAmt.getName());
        soItem.setProductPrice(discountFpoAmt.getAmount());
        // For discounts, a blank ItemTaxable cell makes the line taxable. A non-blank cell is read
        // as a boolean.
        if (row.get(COL_ITEM_TAXABLE).trim().length() > 0 ) {
          soItem.setTaxable(row.getBoolean(COL_ITEM_TAXABLE));
        } else {
          soItem.setTaxable(Boolean.TRUE);
        }
        break;
      case DISCOUNT_PERCENTAGE:
        soItem.setItemType(SOItemTypeConst.DISCOUNT_PERCENTAGE.getId());
        // Percentage discounts set no price here. Only the name and the taxable flag are copied.
        DiscountFpo discountFpoPct = getDiscountRepository().findByName(row.get(COL_ITEM_NUMBER));
        if (discountFpoPct == null) {
          throw new FBException("Unknown Discount: " + row.get(COL_ITEM_NUMBER));
        }
        soItem.setProductNumber(discountFpoPct.getName());
        if (row.get(COL_ITEM_TAXABLE).trim().length() > 0 ) {
          soItem.setTaxable(row.getBoolean(COL_ITEM_TAXABLE));
        } else {
          soItem.setTaxable(Boolean.TRUE);
        }
        break;
      case MISC_SALE:
      case MISC_CREDIT:
        // For miscellaneous lines, the type comes from the ItemType cell, and the ItemNumber text
        // serves as both product number and description.
        soItem.setItemType(row.getInteger(COL_ITEM_TYPE));
        String description =row.get(COL_ITEM_NUMBER);
        soItem.setProductNumber(description);
        soItem.setDescription(description);
        soItem.setQuantity(row.getQuantity(COL_ITEM_QUANTITY));
        soItem.setNote(row.get(COL_ITEM_NOTE));
        // fall back to each if the UOM is not found
        UomFpo uomFPO = getUomRepository().findByCode(row.get(COL_ITEM_UOM));
        // An unknown or blank UOM code falls back to the ea code.
        if (uomFPO == null) {
          uomFPO = getUomRepository().findByCode("ea");
        }
        // A UOM limited to whole numbers rejects fractional quantities. For example, a quantity of
        // 2.5 in such a UOM throws.
        if (uomFPO.isIntegral() && !soItem.getQuantity().isIntegral()) {
          throw new FBException(
              "Integer UOM cannot have non-Integer Quantity: "
                  + String.valueOf(row.getQuantity(COL_ITEM_QUANTITY)));
        }
        soItem.setUOMCode(uomFPO.getCode());
        soItem.setProductPrice(row.getMoney(COL_ITEM_PRICE));
        // Unlike discount lines, taxable is set only when the cell is present. Otherwise the item
        // keeps its default.
        if (row.get(COL_ITEM_TAXABLE) != null) {
          soItem.setTaxable(row.getBoolean(COL_ITEM_TAXABLE));
        }
        if (row.get(COL_ITEM_QBCLASS) != null && row.get(COL_ITEM_QBCLASS).trim().length() > 0 ){
          QbClassFpo qbClassFpo = getQbClassRepository().findByName(row.get(COL_ITEM_QBCLASS));
          if (qbClassFpo == null) {
            throw new FBException("Unknown QuickBooks Class: " + row.get(COL_ITEM_QBCLASS));
          } else {
            soItem.setQBClass(qbClassFpo.getName());
          }
        }else {
          soItem.setQBClass("");
        }
        break;
      default:
        // Product lines and every other type not handled above need a known product number. Its
        // part supplies the default UOM.
        ProductFpo productFpo = getProductRepository().findByNumber(row.get(COL_ITEM_NUMBER));
        if (productFpo == null) {
          throw new FBException("Unknown Product Number: " + row.get(COL_ITEM_NUMBER));
        }
        PartFpo partFpo = getPartRepository().findById(productFpo.getPartId());
        soItem.setQuantity(row.getQuantity(COL_ITEM_QUANTITY));
        soItem.setProductNumber(productFpo.getNum());
        soItem.setItemType(soItemTypeID);
        soItem.setNote(row.get(COL_ITEM_NOTE));
        String uomCode = row.get(COL_ITEM_UOM);
        UomFpo uomFPO2;
        // The row's UOM code is used when given. Otherwise the product's own UOM is used, and
        // either one must exist.
        if (!Util.isEmpty(uomCode)){
          uomFPO2 = getUomRepository().findByCode(row.get(COL_ITEM_UOM));
        } else {
          uomFPO2 = getUomRepository().findById(productFpo.getUomId());
        }
        if (uomFPO2 == null) {
          throw new FBException("Unknown UOM: " + row.get(COL_ITEM_UOM));
        }
        // check if UOM incompatible
        int partDefaultUomId;
        // For kits, the line's UOM stands in as the default UOM. The same-UOM case below then
        // skips the conversion requirement.
        if (soItemTypeID == SOItemTypeConst.KIT.getId()) {
          partDefaultUomId = uomFPO2.getId();
        } else {
          // Get the part's default UOM id.
          partDefaultUomId = UOMUtil.getUom(partFpo.getUomId(), true).getUomId();
        }
        // Try to find the conversion between part uom and selected Uom
        UomConversionFpo uomConversionFpo = getUomConversionRepository()
            .findConversion(uomFPO2.getId(), partDefaultUomId);
        // If conversion not found throw error to alert user
        if (uomFPO2.getId() != partDefaultUomId && uomConversionFpo == null) {
          // A line in the part's default UOM needs no conversion. Any other UOM must have a stored
          // conversion to it, or the line is rejected.
          throw new FBException(
              "Incompatible UOM: " + row.get(COL_ITEM_UOM));
        }
        // Same whole-number check as for miscellaneous lines, applied after the UOM is resolved.
        if (uomFPO2.isIntegral() && !soItem.getQuantity().isIntegral()) {
          throw new FBException(
              "Integer UOM cannot have non-Integer Quantity: "
                  + String.valueOf(row.getQuantity(COL_ITEM_QUANTITY)));
        }
        soItem.setUOMCode(uomFPO2.getCode());
        // A given price is used as is. With no price, the product's price is scaled by how many
        // part-default units one line UOM holds; for example, a case of 12 gives a factor of 12.
        if (!Util.isEmpty(row.get(COL_ITEM_PRICE))){
          soItem.setProductPrice(row.getMoney(COL_ITEM_PRICE));
        } else {
          // The UOM id is fetched again from the code just set on the item. It is the source unit
          // for converting one line unit into part-default units.
          int soItemUOM = getUomRepository().findByCode(soItem.getUOMCode()).getId();
          Quantity qtyInPartUom = IESalesOrderBase.convertQty(
              soItemUOM,
              partDefaultUomId,
              Quantity.ONE);

          // The product price is multiplied by that converted quantity. For example, a price of
          // 2.00 per each with a case of 12 gives 24.00 per case.
          Money totalPrice = productFpo.getPrice().multiply(qtyInPartUom);
          soItem.setProductPrice(totalPrice);
        }
        // Taxable and the QuickBooks class follow the same rules as for miscellaneous lines:
        // taxable only when the cell is present, and a class that must exist when it is given.
        if (row.get(COL_ITEM_TAXABLE) != null) {
          soItem.setTaxable(row.getBoolean(COL_ITEM_TAXABLE));
        }
        if (row.get(COL_ITEM_QBCLASS) != null && row.get(COL_ITEM_QBCLASS).trim().length() > 0){
          QbClassFpo qbClassFpo = getQbClassRepository().findByName(row.get(COL_ITEM_QBCLASS));
          if (qbClassFpo == null) {
            throw new FBException("Unknown QuickBooks Class: " + row.get(COL_ITEM_QBCLASS));
          } else {
            soItem.setQBClass(qbClassFpo.getName());
          }

        }else {
          soItem.setQBClass("");
        }
        // Kit and show flags are read as booleans only for product lines.
        soItem.setKitItemFlag(row.getBoolean(COL_KIT_ITEM));
        soItem.setShowItemFlag(row.getBoolean(COL_SHOW_ITEM));
        break;
    }
    return soItem;
  }

  /**
   * Export is not supported for this cart. It always returns an empty list.
   */
  public List<StringRowData> doExport(Map args, Integer[] locationGroupIDs) {
    return new java.util.ArrayList<>();
  }

  /**
   * Offers a single row of the expected column headings as the import template.
   */
  public List<StringRowData> getDefaultHeader(boolean isImport) {
    List<StringRowData> headerList = new ArrayList<>();
    headerList.add(new StringRowData(genericHeaderString));
    return headerList;
  }
}
