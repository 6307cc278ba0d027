/*
 * Holds an editable order made of a SalesOrderFPO header and an ordered list of SOItem lines, and
 * keeps the header's subtotal, tax and total in step as lines are added, moved, removed or
 * repriced. Many operations pick one of two back ends: when an EVEManager is set they send EVEvent
 * requests and wait for replies, otherwise they call a BaseModule's repositories and modules
 * directly. Line numbers are 1-based list positions, renumbered by refreshLineItems after moves
 * and removals. Totals start from recalculate, which walks the lines in order to fill in subtotal,
 * tax, discount and associated-price lines, and then calcTax or calcTaxInternational. Lines added
 * through addItem get this order as a listener, so a unit price change retotals it.
 */
package com.peldatec.common.data.so;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.data.MemoBase;
import com.peldatec.common.data.ql.QLInsertItemsRow;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.so.SOItemException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.CurrencyModule;
import com.peldatec.eve.modules.CustomFieldModule;
import com.peldatec.eve.modules.EveMemoModule;
import com.peldatec.eve.modules.PricingModule;
import com.peldatec.eve.modules.SOModule;
import com.peldatec.eve.modules.TaxRateModule;
import com.peldatec.eve.modules.TermsModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.fb.util.ClientUtil;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.entity.setup.SysPropertyRepository;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.PaymentSearch;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.accounts.Company;
import com.dortevia.fbdata.customer.CustomerFPO;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFPO;
import com.dortevia.fbdata.misc.ObjectToObjectFPO;
import com.dortevia.fbdata.part.PartFPO;
import com.dortevia.fbdata.product.ProductFPO;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.QuickListItemFPO;
import com.dortevia.fbdata.sales.SalesOrderFPO;
import com.dortevia.fbdata.sales.SalesOrderItemFPO;
import com.dortevia.fbdata.setup.Currency;
import com.dortevia.fbdata.setup.SysPropertyFPO;
import com.dortevia.fbdata.setup.SysUserFPO;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.CustomFieldsImpl;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.MOItem;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CacheListTypeConst;
import com.dortevia.sdk.constants.KitDisplayTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.UtilXML;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Serializable so a whole order can travel inside EVEvent requests and replies; the transient back
 * ends are lost on the way and must be reattached. As a PropertyChangeListener it hears unit price
 * changes on its lines.
 */
public class SO
    implements PropertyChangeListener, Serializable {

  public static final String HANDLER_EDIT = "Edit";
  public static final String HANDLER_DELETE = "Delete";
  public static final String HANDLER_LIST = "List";
  public static final String HANDLER_SOITEM_DETAILS = "SOItemDetails";

  /**
   * Result codes of voidSO and deleteSO; those methods return the literals 5, 10 and 20, which
   * equal these constants.
   */
  public static final int ERROR_NONE = 0;
  public static final int ERROR_SO_ENTERED = 5;
  public static final int ERROR_SO_INPROGRESS = 10;
  public static final int ERROR_SO_FULFILLED = 20;

  private final static transient Logger LOGGER = FBLogger.getLogger(SO.class);

  /**
   * Lines in display order; after refreshLineItems the line at index i carries line number i + 1.
   */
  private List<SOItem> soItems;
  /**
   * Removed lines that already had a database id (id > 0); unsaved lines are simply dropped.
   * Emptied by clearDeletedItems, for example in loadSO.
   */
  private List<SOItem> deletedSOItems;
  /**
   * Product by product id, filled when addItem adds a line with a product; read by getProduct.
   */
  private Map<Integer, ProductFPO> soProducts;
  /**
   * Part type id keyed by part id; together with productToPartHash it lets getItemPartType go from
   * a line's product id to a part type.
   */
  private Map<Integer, Integer> partTypes;
  private Map<Integer, Integer> productToPartHash;
  private CustomerFPO customerFPO = null;

  /**
   * True if this SO is tax exempt.
   */
  private boolean taxExempt = false;
  /**
   * Set by the four-argument setCustomerID; when true, new lines are taxable regardless of
   * taxExempt, and tax exemption does not force tax rate id 1.
   */
  private boolean isAvalaraIntegrated;

  private Address addressBillTo;
  private Address addressShipTo;
  private String customerName;

  /**
   * Remote back end; transient, so copies that arrive by serialization must get it back through
   * setEveManager, as save and unissue do.
   */
  private transient EVEManager eveManager;
  /**
   * Direct back end, used when eveManager is null; also transient.
   */
  private transient BaseModule eveModule;
  private SalesOrderFPO soFpo;
  /**
   * Number reserved by init; save compares it with the final header number to decide whether to
   * advance the auto-number property.
   */
  private String orgSONumber = null;
  /**
   * When false, init reserves no number; loadSO uses this because the number comes from the stored
   * record.
   */
  private boolean getNewSoNumber = true;
  /**
   * Counter for the negative temporary ids given by addItem(SOItem): the first such line gets -1,
   * the next -2, and so on.
   */
  private int newItemsAdded = 1;
  /**
   * Mirror of the header type id, kept in step by setTypeId.
   */
  private SOTypeConst type;
  private boolean refreshStatus;

  /**
   * Each constructor creates a header and runs init; with no back end set, init skips the
   * salesman, number, carrier and payment terms defaults.
   */
  public SO() {
    soFpo = new SalesOrderFPO();
    init();
  }

  public SO(EVEManager eveManager) {
    soFpo = new SalesOrderFPO();
    this.eveManager = eveManager;
    init();
  }

  /**
   * getNewSoNumber is assigned before init because init reads it to decide whether to reserve a
   * number.
   */
  public SO(EVEManager eveManager, boolean getNewSoNumber) {
    soFpo = new SalesOrderFPO();
    this.eveManager = eveManager;
    this.getNewSoNumber = getNewSoNumber;
    init();
  }

  public SO(BaseModule eveModule) {
    soFpo = new SalesOrderFPO();
    this.eveModule = eveModule;
    init();
  }

  public SO(BaseModule eveModule, boolean getNewSoNumber) {
    soFpo = new SalesOrderFPO();
    this.eveModule = eveModule;
    this.getNewSoNumber = getNewSoNumber;
    init();
  }

  public void setEveModule(BaseModule eveModule) {
    this.eveModule = eveModule;
  }

  public void setCustomerFPO(CustomerFPO customerFPO) {
    this.customerFPO = customerFPO;
  }

  public boolean isRefreshStatus() {
    return refreshStatus;
  }

  public void setRefreshStatus(boolean refreshStatus) {
    this.refreshStatus = refreshStatus;
  }

  /**
   * Resets the order to a fresh standard estimate: new header, empty lines and addresses, defaults
   * from system properties, then defaults that depend on the back end. It replaces soFpo, so a
   * header passed earlier to setSoFpo is discarded.
   */
  public void init() {

    soFpo = new SalesOrderFPO();
    clearData();

    setTypeId(SOTypeConst.STANDARD.getId());

    soFpo.setDateCreated(new Date());
    soFpo.setDateFirstShip(new Date());
    setStatus(SOStatusConst.ESTIMATE.getId());
    soFpo.setLocationGroupId(1);
    setTaxRateId(0);
    soFpo.setTotalIncludesTax(
        SystemPropertyConst.POS_TOTAL_INCLUDES_TAX.getBoolean());
    soFpo.setToBePrinted(true);
    soFpo.setToBeEmailed(true);
    int soExpireDays = SystemPropertyConst.SO_EXPIRED_DAYS.getInt();
    // A zero or negative setting leaves the expiration date unset. Example: with 30 days, the
    // order expires 30 days after today, with the time set by DateUtil.setMidnight.
    if (soExpireDays > 0) {
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.DAY_OF_MONTH, soExpireDays);
      DateUtil.setMidnight(calendar);
      soFpo.setDateExpired(calendar.getTime());
    }

    // When both back ends are set, the EVEManager branch wins and the BaseModule defaults are not
    // applied.
    if (eveManager != null) {
      setSalesmanID(eveManager.getUserCredentials().getUserID());

      // If getNextNumber returns null, the header keeps the empty number set by clearData and
      // orgSONumber becomes null, which later keeps save from advancing the stored number.
      if (getNewSoNumber) {
        String soNumber = ClientUtil.getNextNumber(
            SystemPropertyConst.SO_AUTO_NUMBER.getName(), "Sales Order",
            "getNextNumber");
        if (soNumber != null) {
          soFpo.setNum(soNumber);
        }
        orgSONumber = soNumber;
      }

      initCarrier();
      // Runs after the carrier; getDefaultPaymentTermsID uses customerFPO terms when set,
      // otherwise the client-wide default.
      soFpo.setPaymentTermsId(getDefaultPaymentTermsID());
    }
    else if (eveModule != null) {
      soFpo.setSalesmanId(eveModule.getUserID());
      if (getNewSoNumber) {
        String soNumber = getNextOrderNumber();
        if (soNumber != null) {
          soFpo.setNum(soNumber);
        }
        orgSONumber = soNumber;
      }

      // default carrier and payment terms come from the default company
      try {
        Company company = eveModule.getCompanyRepository().getDefaultCompany();
        int carrierId = company.getDefaultCarrier();
        soFpo.setCarrierId(carrierId);
        soFpo.setPaymentTermsId(getDefaultPaymentTermsID());
      }
      catch (Exception e) {
        // A failure here leaves carrier and payment terms unset but does not stop construction; it
        // is only logged.
        LOGGER.log(Level.ERROR, e.getMessage(), e);
      }
    }
  }

  /**
   * Reads the current auto-number property, passes the same value back to setSysProperties with
   * both flags true, and returns it as this order's number. Returns null when the module has no
   * property repository.
   */
  private String getNextOrderNumber() {
    String nextOrderNumber = null;
    SysPropertyRepository sysPropertyRepository = eveModule
        .getSysPropertyRepository();
    if (sysPropertyRepository != null) {
      nextOrderNumber = sysPropertyRepository
          .getSysProperties(SystemPropertyConst.SO_AUTO_NUMBER.getName());
      sysPropertyRepository.setSysProperties(
          SystemPropertyConst.SO_AUTO_NUMBER.getName(), nextOrderNumber, true,
          true);
    }

    return nextOrderNumber;
  }

  /**
   * Rebuilds the bill-to Address from the header's flattened bill-to fields, the reverse of
   * setBillTo; loadSO calls it after replacing the header.
   */
  private void loadBillToAddress() {
    addressBillTo = new Address();
    addressBillTo.setType(AddressTypeConst.BILLING);
    addressBillTo.setAttn(soFpo.getBillToName());
    addressBillTo.setStreet(soFpo.getBillToAddress());
    addressBillTo.setCity(soFpo.getBillToCity());
    addressBillTo.setZip(soFpo.getBillToZip());
    addressBillTo.setState(LogicAddress.state(soFpo.getBillToStateId()));
    addressBillTo.setCountry(LogicAddress.country(soFpo.getBillToCountryId()));
  }

  /**
   * Ship-to is rebuilt from the header by LogicAddress rather than field by field.
   */
  private void loadShipToAddress() {
    addressShipTo = LogicAddress.buildShippingAddress(soFpo);
  }

  /**
   * Sets the header carrier from the default company in the init-data reply. With no back end or a
   * null reply the carrier is left unchanged; a reply is expected to hold a Company under
   * KeyConst.COMPANY.
   */
  public void initCarrier() {

    EVEvent response = null;
    if (eveManager != null) {
      EVEvent request = eveManager.createRequest("Sales Order", "getInitData");
      response = eveManager.sendAndWait(request);
    }
    else if (eveModule != null) {
      SOModule soModule = eveModule.getInstance(SOModule.class);
      response = soModule.getInitData(EVEventUtil.createEvent());
    }

    if (response != null) {
      Company company = (Company) response.getObject(KeyConst.COMPANY,
          Company.class);

      int carrierId = company.getDefaultCarrier();
      soFpo.setCarrierId(carrierId);
    }
  }

  /**
   * Replaces every line collection and lookup map instead of clearing them, so lists handed out
   * earlier by getSoItems or getDeletedSOItems keep their old contents.
   */
  public void clearData() {

    soItems = new ArrayList<>();
    deletedSOItems = new ArrayList<>();
    soProducts = new HashMap<>();
    partTypes = new HashMap<>();
    productToPartHash = new HashMap<>();

    // With an EVEManager this goes to setCustomerId(-1, true), which only stores 0 in the header;
    // without one, -1 is stored as given.
    setCustomerId(-1);
    customerName = null;
    addressBillTo = new Address();
    addressBillTo.setType(AddressTypeConst.BILLING);
    // setBillTo copies the empty address into the header, blanking its bill-to fields and storing
    // state and country ids of 0.
    setBillTo(addressBillTo);
    addressShipTo = new Address();
    addressShipTo.setType(AddressTypeConst.SHIPPING);
    setShipTo(addressShipTo);

    soFpo.setNum("");
  }

  public int getStatus() {
    return soFpo.getStatusId();
  }

  public String getStatusString() {
    return (SOStatusConst.getConstant(soFpo.getStatusId()).getName());
  }

  public void setStatus(int status) {
    soFpo.setStatusId(status);
  }

  public SOTypeConst getType() {
    return type;
  }

  public void setType(SOTypeConst type) {
    setTypeId(type.getId());
    this.type = type;
  }

  /**
   * Keeps the header type id and the type field in step; setType also passes through here.
   */
  public void setTypeId(int id) {
    soFpo.setTypeId(id);
    this.type = SOTypeConst.getConstant(id);
  }

  /**
   * With an EVEManager the product, part and pricing come from a request; with a BaseModule they
   * are read from repositories and no pricing manager is attached. Returns 0 when neither back end
   * is set. A failed lookup is only logged, and the null product and part still go to addItem,
   * which then adds a line without product data.
   */
  public int addItem(int productID, Quantity qty) {
    if (eveManager != null) {
      return addItem(eveManager, productID, qty);
    }
    else if (eveModule != null) {
      ProductFPO product = null;
      PartFPO part = null;
      try {
        product = eveModule.getProductRepository().findById(productID);
        part = eveModule.getPartRepository().findById(product.getPartId());
      }
      catch (Exception e) {
        LOGGER.log(Level.ERROR, e.getMessage(), e);
      }
      return addItem(product, part, qty);
    }
    else {
      return 0;
    }
  }

  /**
   * Returns -1 when no reply arrives. Otherwise the line is added with the reply's pricing
   * manager, its unit price is set to the manager's price for qty at the order's creation date,
   * and totals are recomputed. Example: if the manager prices a quantity of 10 at 4.00 on that
   * date, the new line's unit price becomes 4.00.
   */
  public int addItem(EVEManager eveManager, int productID, Quantity qty) {
    EVEvent request = eveManager.createRequest("Product", "getProductDetails");
    request.add("customer ID", soFpo.getCustomerId());
    request.add("ID", productID);
    EVEvent response = eveManager.sendAndWait(request);
    if (response == null) {
      return -1;
    }
    ProductFPO product = (ProductFPO) response
        .getObject("Product", ProductFPO.class);
    PartFPO part = (PartFPO) response.getObject("Part", PartFPO.class);

    PricingManager pricingManager = (PricingManager) response.getObject(
        "pricing manager", PricingManager.class);

    int lineItem = addItem(product, part, pricingManager,
        SOItemTypeConst.SALE.getId(), qty);
    // The price is applied after the line exists so setItemPrice can address it by the returned
    // line number.
    Money price = pricingManager.getPrice(qty, soFpo.getDateCreated());
    setItemPrice(lineItem, price);
    getTotalPrice();

    soFpo.setTotalTax(calcTotalTax());
    setMcTotalTax();

    SOItem soItem = getItem(lineItem);
    soItem.addPropertyChangeListener(this);

    return lineItem;
  }

  /**
   * Updates the multi-currency total tax when multi-currency is enabled.
   */
  public void setMcTotalTax() {
    if (CurrencyModule.isMultiCurrency()) {
      soFpo.setMcTotalTax(calcMcTotalTax());
    }
  }

  /**
   * Adds a blank misc-sale line of quantity 1 with no product or pricing manager.
   */
  public int addItem() {
    return addItem(null, null, null, SOItemTypeConst.MISC_SALE.getId(),
        new Quantity(1L));
  }

  public int addItem(ProductFPO product, PartFPO part, Quantity qty) {
    return addItem(product, part, null, SOItemTypeConst.SALE.getId(), qty);
  }

  public int addItem(ProductFPO product, PartFPO part) {
    return addItem(product, part, null, SOItemTypeConst.SALE.getId(),
        new Quantity(1L));
  }

  /**
   * Creates the line through createSOItem, so it starts with the order's id, taxable flag,
   * scheduled date and class id. The line is always appended, and the returned 1-based line number
   * is the list size after appending; totals are refreshed before returning.
   */
  public int addItem(ProductFPO product, PartFPO part,
      PricingManager pricingManager,
      int type, Quantity qty) {

    int lineNumber;

    SOItem soItem = createSOItem();
    if (pricingManager != null) {
      soItem.setPricingManager(pricingManager);
      // Picks the best price as of the order's creation date from the supplied pricing manager.
      soItem.updateToBestPrice(soFpo.getDateCreated());
    }

    // new items start with a status of Entered
    soItem.setStatus(SOItemStatusConst.ENTERED);

    soItem.setQtyToFulfill(qty);
    soItem.setTypeID(type);

    // In international mode the line's tax rate is set from the product before the product data is
    // copied into the line.
    if (AccountingModule.isInternational()) {
      soItem.setItemTaxRateBySoOrRecord(product);
    }

    if (product != null) {
      soItem.setData(product, part);
      // part must be non-null whenever product is; its id and type feed the lookups used by
      // getItemPartType and getProduct.
      partTypes.put(part.getId(), part.getTypeId());
      productToPartHash.put(product.getId(), part.getId());
      soProducts.put(product.getId(), product);
    }
    // When isCa() holds and the line's tax id is above 1, the line is forced taxable.
    if (AccountingModule.isCa() && soItem.getSalesOrderItemFPO().getTaxId() >
        1) {
      soItem.setTaxableFlag(true);
    }
    soItems.add(soItem);
    lineNumber = soItems.size();
    soItem.getSalesOrderItemFPO().setSoLineItem(lineNumber);
    // Totals are refreshed before the listener is added, so this recomputation does not pass
    // through propertyChange.
    getTotalPrice();
    soFpo.setTotalTax(calcTotalTax());
    setMcTotalTax();

    soItem.addPropertyChangeListener(this);

    return lineNumber;
  }

  public void addItem(SOItem soItem)
      throws FbiException {
    addItem(soItem, true);
  }

  /**
   * Appends a prepared line, first checking that its quantity converts into the part's UOM when
   * validateUom is true. Unlike the product-based overload it refreshes the line's adjustments,
   * gives it a negative temporary id and returns nothing.
   */
  public void addItem(SOItem soItem, boolean validateUom)
      throws FbiException {
    if (validateUom) {
      UOMQuantity proposedQuantity = new UOMQuantityImpl(soItem.getQuantity(),
          soItem.getUom());
      UOMUtil.testQuantityWithUOM(proposedQuantity); // Making sure we can
      // convert qty.
      if (
          soItem.getPartFPO() != null
              && soItem.getPartFPO().getId() > 0
              && proposedQuantity
              .getQuantity(soItem.getPartFPO().getUomId()) == null
          ) {
        // Thrown when the quantity in the line's UOM cannot be expressed in the part's UOM, that
        // is when getQuantity returns null; lines without a part or with part id 0 skip this
        // check.
        throw new FbiException(
            FbiMessage.UOM_CANNOT_CONVERT,
            "Unable to find UOM Conversion between SO Item and Part ("
                  + soItem.getPartFPO().getNum() + ")."
        );
      }
    }

    // Adjustments are refreshed before the line counts toward totals.
    soItem.updateAdjustments();
    // The line is reset to Entered whatever status it carried in.
    soItem.setStatus(SOItemStatusConst.ENTERED);
    ProductFPO productFPO = soItem.getProductFPO();
    if (productFPO != null) {
      PartFPO partFPO = soItem.getPartFPO();
      partTypes.put(partFPO.getId(), partFPO.getTypeId());
      productToPartHash.put(productFPO.getId(), partFPO.getId());
      soProducts.put(productFPO.getId(), productFPO);
    }
    if (AccountingModule.isCa() && soItem.getSalesOrderItemFPO().getTaxId() >
        1) {
      soItem.setTaxableFlag(true);
    }
    soItems.add(soItem);
    int lineNumber = soItems.size();
    soItem.getSalesOrderItemFPO().setSoLineItem(lineNumber);
    // Example: on a fresh order the first line added here gets temp id -1 and the second -2;
    // getItemByTempID finds lines by these values.
    soItem.setTempID(newItemsAdded * -1);
    newItemsAdded++;
    getTotalPrice();
    soFpo.setTotalTax(calcTotalTax());
    setMcTotalTax();

    soItem.addPropertyChangeListener(this);
  }

  public int moveLineItem(int prevLineItemNum, int newLineItemNum) {
    return moveLineItem(prevLineItemNum, newLineItemNum, false);
  }

  /**
   * Moves one line, or a whole kit (a kit header plus the contiguous lines below it whose kit
   * parent link equals the header's id), to a new 1-based position, and returns the moved position
   * as a count of visible lines. A target inside another kit is pushed out of that kit unless
   * substituting is true. Both line numbers must lie in 1..size, otherwise
   * IllegalArgumentException is thrown. Line numbers and totals are refreshed afterwards.
   */
  public int moveLineItem(int prevLineItemNum, int newLineItemNum,
      boolean substituting) {

    if (prevLineItemNum <= 0 || prevLineItemNum > soItems.size()) {
      throw new IllegalArgumentException(
          "prevLineItemNum is an invalid line number");
    }
    if (newLineItemNum <= 0 || newLineItemNum > soItems.size()) {
      throw new IllegalArgumentException(
          "newLineItemNum is an invalid line number");
    }

    List<SOItem> soItemList = new ArrayList<>();
    List<Integer> lineNumList = new ArrayList<>();

    // Direction decides which way a target inside a kit is pushed and how the insert index is
    // corrected after removal.
    boolean moveDown = false;
    boolean isKit = false;
    if (newLineItemNum - prevLineItemNum > 0) {
      moveDown = true;
    }

    SOItem removeItem = soItems.get(prevLineItemNum - 1);

    // item to be moved is a kit header
    if (
        removeItem.getSalesOrderItemFPO().getTypeId()
            == SOItemTypeConst.KIT.getId()
        ) {
      // Children are found by matching their kit parent link to the header's id and must sit
      // directly below it; the scan stops at the first line that does not match.
      int kitID = removeItem.getBestID();
      lineNumList.add(prevLineItemNum);
      int i = prevLineItemNum + 1;
      while (i < soItems.size() + 1) {
        removeItem = soItems.get(i - 1);
        if (removeItem.getKitParentLink() != kitID) {
          break;
        }
        lineNumList.add(i);
        i++;
      }

      // moving down past the kit's own child items
      if (moveDown && i > newLineItemNum && i <= soItems.size()) {
        newLineItemNum = i;
      }
      isKit = true;
    }
    // item to be moved is a kit item
    else if (removeItem.hasKitParentLink()) {
      // A kit child moved alone is flagged as a kit but adds nothing to lineNumList, so nothing is
      // removed or reinserted and only the refresh steps below take effect.
      isKit = true;
    }
    // other item type
    else {
      lineNumList.add(prevLineItemNum);
    }

    SOItem targetSOItem = soItems.get(newLineItemNum - 1);
    // targetKitID is the target's own id when it is a kit header, otherwise its kit parent link.
    int targetKitID;
    if (
        targetSOItem.getSalesOrderItemFPO().getTypeId()
            == SOItemTypeConst.KIT.getId()
        ) {
      targetKitID = targetSOItem.getBestID();
    }
    else {
      targetKitID = targetSOItem.getKitParentLink();
    }

    boolean changedTarget = false;

    // moving within a link
    while (
        (targetSOItem.getKitParentLink() == targetKitID
            || targetSOItem.getBestID() == targetKitID)
            && targetKitID != 0
            && newLineItemNum > 1
            && newLineItemNum < soItems.size()
            && !substituting
        ) {
      if (moveDown) {
        newLineItemNum++;
      }
      else {
        newLineItemNum--;
      }

      targetSOItem = soItems.get(newLineItemNum - 1);
      changedTarget = true;
    }

    if (changedTarget) {
      if (
          newLineItemNum < soItems.size()
              && moveDown
              && targetSOItem.getSalesOrderItemFPO().getTypeId()
              == SOItemTypeConst.KIT.getId()
          ) {
        newLineItemNum--;
      }
      else if (
          !isKit && newLineItemNum < soItems.size() && moveDown
          ) {
        newLineItemNum--;
      }
      else if (newLineItemNum >= 1 && !moveDown) {
        if (newLineItemNum == 1) {
          SOItem firstSOItem = soItems.get(0);
          if (
              !firstSOItem.hasKitParentLink()
                  && firstSOItem.getSalesOrderItemFPO()
                      .getTypeId() != SOItemTypeConst.KIT.getId()
              ) {
            newLineItemNum++;
          }
        }
        else {
          newLineItemNum++;
        }
      }
    }

    // number of items after the target
    int diff = soItems.size() - newLineItemNum;
    // diff is reduced by one when the target was not moved and is outside a kit, set to -1 when
    // the walk ended on a kit child at the last line, or reduced when the walk ended on a kit
    // line; it is read only when a kit moves down.
    if (!changedTarget && !targetSOItem.hasKitParentLink()) {
      diff--;
    }
    else if (
        changedTarget && soItems.size() == newLineItemNum
            && targetSOItem.hasKitParentLink()
        ) {
      diff = -1;
    }
    else if (
        changedTarget
            && (
            targetSOItem.hasKitParentLink() || targetSOItem
                .getSalesOrderItemFPO().getTypeId()
                    == SOItemTypeConst.KIT.getId()
        ) ) {
      diff--;
    }

    // Lines are removed from the highest number down so earlier indexes stay valid; soItemList
    // therefore holds them in reverse order.
    for (int i = lineNumList.size() - 1; i >= 0; i--) {
      Integer lineNum = lineNumList.get(i);
      SOItem soItem = soItems.remove(lineNum - 1);
      soItemList.add(soItem);
    }

    // For a kit moved down, the insert position is recomputed because removing the kit shifted the
    // lines below it up; the first two cases count back diff lines from the end of the list, the
    // other two subtract the kit's size and add one.
    if (moveDown && isKit && newLineItemNum > soItems.size()) {
      newLineItemNum = soItems.size() - diff;
    }
    else if (
        moveDown && isKit && newLineItemNum >= soItems.size()
            && newLineItemNum < soItems.size() + soItemList.size()
        ) {
      newLineItemNum = soItems.size() - diff;
    }
    else if (
        moveDown && isKit && newLineItemNum == soItems.size()
            && newLineItemNum == soItems.size() + soItemList.size()
        ) {
      newLineItemNum = newLineItemNum - soItemList.size() + 1;
    }
    else if (moveDown && isKit) {
      newLineItemNum = newLineItemNum - soItemList.size() + 1;
    }

    // Inserting each line at the same index reverses them again. Example: a kit collected as [C2,
    // C1, H] and inserted at index k ends up as H, C1, C2.
    for (SOItem removedItem : soItemList) {
      soItems.add(newLineItemNum - 1, removedItem);
    }
    refreshLineItems();
    getTotalPrice();
    soFpo.setTotalTax(calcTotalTax());
    setMcTotalTax();

    // return row to selected
    int row = 0;
    for (int i = 0; i < newLineItemNum; i++) {
      SOItem soItem = soItems.get(i);
      // Only lines with the show flag count, so hidden kit children do not shift the returned row.
      if (soItem.getSalesOrderItemFPO().isShowItemFlag()) {
        row++;
      }
    }

    return row;
  }

  public int getNumItems() {
    return soItems.size();
  }

  /**
   * Outside international mode each line's tax settings are refreshed; when updatePricing is true
   * each line is also repriced by a pricing-rule request built on the EVEManager. Children of a
   * kit whose header product has the use-price flag keep their price.
   */
  public void updateItems(boolean updatePricing) {

    for (Object o : soItems) {
      SOItem soItem = (SOItem) o;

      if (!isInternational()) {
        updateSoItemTaxInfo(soItem);
      }

      if (!updatePricing) {
        continue;
      }

      if (soItem.hasKitParentLink()) {
        SOItem parentItem = getItemByID(soItem.getKitParentLink());
        if (
            parentItem.getProductFPO() != null
                && parentItem.getProductFPO().isUsePriceFlag()
            ) {
          continue;
        }
      }

      EVEvent event = eveManager
          .createRequest("Pricing Rule", "getPricingList");
      event.add("product", soItem.getSalesOrderItemFPO().getProductId());
      event.add("customer data", soFpo.getCustomerId());
      event = eveManager.sendAndWait(event);

      PricingManager pricingManager = null;

      // A null reply or a reply of message type 201 leaves the line's pricing manager and price
      // untouched.
      if (event != null && event.getMessageType() != 201) {
        pricingManager = (PricingManager) event
            .getObject("pricing manager", PricingManager.class);
        soItem.setPricingManager(pricingManager);
      }

      if (pricingManager != null) {
        Quantity qtyToFulfill = soItem.getSalesOrderItemFPO().getQtyToFulfill();
        Money newItemPrice = pricingManager.getPrice(
            qtyToFulfill,
            soFpo.getDateCreated()
        );

        // Credit-return lines carry negative prices, so a positive rule price is flipped; 12.50
        // becomes -12.50.
        if (
            soItem.getSalesOrderItemFPO().getTypeId()
                == SOItemTypeConst.CREDIT_RETURN.getId()
                && newItemPrice.isPositive()
            ) {
          newItemPrice = newItemPrice.negate();
        }

        // scale the product price by one unit of the line's UOM converted
        // into the product's UOM

        if (soItem.getUom().getUomId() != soItem.getProductFPO().getUomId()) {
          // Example: if one unit of the line's UOM converts to 12 of the product's UOM, a product
          // price of 2.00 becomes a line price of 24.00.
          UOMQuantity quantity = new UOMQuantityImpl(new Quantity(1L),
              soItem.getUom());
          Quantity qty = quantity.getQuantity(soItem.getProductFPO().getUomId());
          newItemPrice = newItemPrice.multiply(qty);
        }

        soItem.setUnitPrice(newItemPrice);
      }
    }
  }

  /**
   * Note, subtotal and tax lines keep their tax settings. For a tax-exempt order, unless
   * isAvalaraIntegrated is set, the line becomes non-taxable with the rate for id 1. Otherwise the
   * taxable flag comes from the product, or for lines without a product from whether the order's
   * rate id differs from 1, and the line gets rate id 1 or the order's rate to match.
   */
  private void updateSoItemTaxInfo(final SOItem soItem) {

    boolean taxableFlag;
    SOItemTypeConst soItemType = soItem.getType();
    if (
        soItemType == SOItemTypeConst.NOTE
            || soItemType == SOItemTypeConst.SUBTOTAL
            || soItemType == SOItemTypeConst.TAX
        ) {
      return;
    }

    if (taxExempt && !isAvalaraIntegrated) {
      soItem.setTaxableFlag(false);
      soItem.setItemTaxRate(TaxRateModule.getTaxRate(eveManager, 1));
    }
    else {
      if (soItem.getProductFPO() != null) {
        taxableFlag = soItem.getProductFPO().isTaxableFlag();
      }
      else {
        taxableFlag = soFpo.getTaxRateId() != 1;
      }
      soItem.setTaxableFlag(taxableFlag);
      if (!taxableFlag) {
        soItem.setItemTaxRate(TaxRateModule.getTaxRate(eveManager, 1));
      }
      else {
        soItem.setItemTaxRate(
            TaxRateModule.getTaxRate(eveManager, soFpo.getTaxRateId())
        );
      }
    }
  }

  /**
   * Wraps a single line number in a list so the same checks and exchange handling apply.
   */
  public boolean removeItem(int lineItem)
      throws SOItemException {

    List<Integer> list = new ArrayList<>();
    list.add(lineItem);

    return removeItems(list);
  }

  /**
   * Collects every line number, so any line that cannot be removed stops the removal with an
   * exception.
   */
  public boolean removeAllItems()
      throws SOItemException {

    final List<Integer> list = new ArrayList<>();
    for (Object o : soItems) {
      SOItem soItem = (SOItem) o;
      list.add(soItem.getSalesOrderItemFPO().getSoLineItem());
    }

    return removeItems(list);
  }

  /**
   * Removes the given lines, highest number first so lower indexes stay valid, and with each one
   * the exchange line it points to; the caller's list is sorted in place, so it must be mutable. A
   * line whose status id is above Built, or whose exchange line is not Entered, raises
   * SOItemException, and lines processed before it stay removed. Lines with a database id are kept
   * in deletedSOItems.
   */
  public boolean removeItems(List<Integer> lineItems)
      throws SOItemException {
    boolean success = false;

    lineItems.sort(null);
    SOItem soItem, excSOItem;
    int excLineItem;
    for (int i = lineItems.size() - 1; i >= 0; i--) {
      int lineItem = lineItems.get(i);
      soItem = soItems.get(lineItem - 1);
      excLineItem = soItem.getSalesOrderItemFPO().getExchangeSoLineItem();
      excSOItem = null;
      if (excLineItem > 0) {
        excSOItem = soItems.get(excLineItem - 1);
      }

      if (
          soItem.getSalesOrderItemFPO()
              .getStatusId() > SOItemStatusConst.BUILT.getId()
          ) {
        throw new SOItemException(
            "Cannot remove item " + soItem.getSalesOrderItemFPO()
                .getSoLineItem() + " because it is " + soItem.getStatus()
        );
      }
      else if (
          excSOItem != null && excSOItem.getStatus()
              != SOItemStatusConst.ENTERED
          ) {
        throw new SOItemException(
            "Cannot remove item " + excSOItem.getSalesOrderItemFPO()
                .getSoLineItem() + " because it is " + excSOItem.getStatus()
        );
      }

      if (soItem.getSalesOrderItemFPO().getId() > 0) {
        deletedSOItems.add(soItem);
      }
      if (excSOItem != null && excSOItem.getSalesOrderItemFPO().getId() > 0) {
        deletedSOItems.add(excSOItem);
      }
      soItems.remove(lineItem - 1);
      if (excSOItem != null) {
        if (excLineItem > lineItem) {
          excLineItem--;
        }
        soItems.remove(excLineItem - 1);
      }

    }
    // Renumbers once after all removals; exchange references of the remaining lines shift by the
    // same delta as their own line.
    refreshLineItems();

    return success;
  }

  /**
   * Finds the line by its stored line number, not its position. Returns SHOW_HEADER for a kit
   * header whose first child is hidden, or for a hidden child whose header is shown; every other
   * case, including an unknown line number, gives SHOW_ALL.
   */
  public int getDisplayTypeID(int lineNum) {

    SOItem soItem = null;
    SOItem childSOItem;
    SOItem parentSOItem;
    for (SOItem selectedItem : soItems) {
      if (selectedItem.getSalesOrderItemFPO().getSoLineItem() == lineNum) {
        soItem = selectedItem;
        break;
      }
    }

    if (
        soItem != null && (
            soItem.hasKitParentLink() || soItem.getSalesOrderItemFPO()
                .getTypeId() == SOItemTypeConst.KIT.getId()
        )
        ) {

      childSOItem = getFirstLinkedSOItem(soItem.getBestID());

      // kit header whose child items are hidden
      if (
          soItem.getSalesOrderItemFPO().getTypeId()
              == SOItemTypeConst.KIT.getId()
              && childSOItem != null && !childSOItem.getSalesOrderItemFPO()
                  .isShowItemFlag()
          ) {
        return KitDisplayTypeConst.SHOW_HEADER.getId();
      }

      parentSOItem = getItemByID(soItem.getKitParentLink());

      // hidden item in a kit whose header is shown
      if (
          soItem.getSalesOrderItemFPO()
              .getTypeId() != SOItemTypeConst.KIT.getId()
              && !soItem.getSalesOrderItemFPO().isShowItemFlag()
              && parentSOItem != null && parentSOItem.getSalesOrderItemFPO()
                  .isShowItemFlag()
          ) {
        return KitDisplayTypeConst.SHOW_HEADER.getId();
      }

      return KitDisplayTypeConst.SHOW_ALL.getId();
    }
    return KitDisplayTypeConst.SHOW_ALL.getId();
  }

  /**
   * First line, in list order, whose kit parent link equals parentID; null when none.
   */
  private SOItem getFirstLinkedSOItem(int parentID) {

    for (SOItem soItem : soItems) {
      if (soItem.getKitParentLink() == parentID) {
        return soItem;
      }
    }

    return null;
  }

  public List<SOItem> getLinkedSOItems(int parentID) {

    List<SOItem> linkedSOItems = new ArrayList<>();
    for (SOItem soItem : soItems) {
      if (soItem.getKitParentLink() == parentID) {
        linkedSOItems.add(soItem);
      }
    }

    return linkedSOItems;
  }

  /**
   * Goes from the line's product id to a part id and then to a part type; returns 0 when the
   * product was not registered through addItem, as with lines loaded by convertFPOsToSoItems.
   */
  public int getItemPartType(int lineNum) {
    Integer i = partTypes
        .get(productToPartHash.get(getItem(lineNum).getSalesOrderItemFPO().getProductId()));
    if (i != null) {
      return (int) i;
    }
    else {
      return 0;
    }
  }

  /**
   * Returns null for products that addItem never registered.
   */
  public ProductFPO getProduct(SOItem soItem) {
    return soProducts.get(soItem.getSalesOrderItemFPO().getProductId());
  }

  /**
   * Renumbers the line items sequentially and shifts each exchange line
   * reference by the same offset as its item.
   */
  private void refreshLineItems() {
    int delta;
    for (int i = 0; i < soItems.size(); i++) {
      SOItem soItem = soItems.get(i);
      if (soItem != null) {
        delta = i + 1 - soItem.getSalesOrderItemFPO().getSoLineItem();
        soItem.getSalesOrderItemFPO().setSoLineItem(i + 1);
        if (soItem.getSalesOrderItemFPO().getExchangeSoLineItem() > 0) {
          soItem.getSalesOrderItemFPO().setExchangeSoLineItem(
              soItem.getSalesOrderItemFPO().getExchangeSoLineItem() + delta);
        }
      }
    }
  }

  /**
   * Line numbers are 1-based, so an out-of-range number throws IndexOutOfBoundsException. Each
   * call also hands this order's BaseModule to the line.
   */
  public SOItem getItem(int lineItem) {
    SOItem soItem;

    soItem = soItems.get(lineItem - 1);
    soItem.setEveModule(eveModule);
    return soItem;
  }

  /**
   * Matches on getBestID and returns the first match, or null.
   */
  public SOItem getItemByID(int soItemID) {

    SOItem soItem = null;
    SOItem currentSOItem;
    for (Object o : soItems) {
      currentSOItem = (SOItem) o;
      if (currentSOItem.getBestID() == soItemID) {
        soItem = currentSOItem;
        break;
      }
    }
    return soItem;
  }

  /**
   * Finds lines by the negative temporary id assigned in addItem(SOItem); null when none matches.
   */
  public SOItem getItemByTempID(int tempID) {

    SOItem soItem = null;
    SOItem currentSOItem;

    for (Object o : soItems) {
      currentSOItem = (SOItem) o;
      if (currentSOItem.getTempID() == tempID) {
        soItem = currentSOItem;
        break;
      }
    }
    return soItem;
  }

  public void setItemPrice(int lineItem, Money unitPrice) {
    getItem(lineItem).setUnitPrice(unitPrice);
  }

  public Money getSubTotal() {
    return getSubTotal(false);
  }

  public Money getCurrencySubTotal() {
    return getSubTotal(true);
  }

  private Money getSubTotal(boolean isMultiCurrency) {
    Money total = new Money(0L);
    List<Money> moneyList = new ArrayList<>();
    Money subTotal;

    recalculate();

    soFpo.setTotalTax(calcTotalTax());
    setMcTotalTax();

    for (SOItem item : soItems) {
      if (item.getType() == SOItemTypeConst.SUBTOTAL) {
        continue;
      }

      if (isMultiCurrency) {
        moneyList.add(item.getCurrencyTotalPrice(false, soFpo.getCurrencyRate()));
        continue;
      }
      moneyList.add(item.getTotalPrice());
    }

    subTotal = total.add(moneyList).round();

    if (!isMultiCurrency) {
      soFpo.setSubTotal(subTotal);
    }

    return subTotal;
  }

  /**
   * International mode sums tax line by line; otherwise calcTax applies the header rate to the
   * taxable amounts of all lines.
   */
  public Money calcTotalTax() {
    if (isInternational()) {
      return calcTaxInternational(false);
    }

    return calcTax(soItems, new Quantity(soFpo.getTaxRate()));
  }

  public Money calcMcTotalTax() {
    if (isInternational()) {
      return calcTaxInternational(true);
    }

    return calcTax(soItems, new Quantity(soFpo.getTaxRate()), true);
  }

  /**
   * Sums each line's tax. In the currency variant the unrounded line total times the line's rate
   * is divided by the currency rate, and rounded per line only when isAu() holds; the sum is
   * rounded once at the end. Example: 100.00 at rate 0.1 with currency rate 2 adds 5.00.
   */
  protected Money calcTaxInternational(boolean isMultiCurrency) {
    Money totalTax = Money.moneyZero;

    for (SOItem soItem : soItems) {
      if (isMultiCurrency) {
        if (AccountingModule.isAu()) {
          totalTax = totalTax.add(
              soItem.getTotalPriceNotRounded()
                  .multiply(soItem.getSalesOrderItemFPO().getTaxRate())
                  .divide(soFpo.getCurrencyRate())
                  .round()
          );
        }
        else {
          totalTax = totalTax.add(
              soItem.getTotalPriceNotRounded()
                  .multiply(soItem.getSalesOrderItemFPO().getTaxRate())
                  .divide(soFpo.getCurrencyRate())
          );
        }
      }
      else {
        totalTax = totalTax.add(soItem.getTaxAmount(AccountingModule.isAu()));
      }
    }

    return totalTax.round();
  }

  public Money calcTax(List<SOItem> soItemList, Quantity taxRate) {
    return calcTax(soItemList, taxRate, false);
  }

  /**
   * Computes the same value as calcMcTotalTax without storing it in the header.
   */
  public Money getCurrencyTotalTax() {
    if (isInternational()) {
      return calcTaxInternational(true);
    }
    else {
      return calcTax(soItems, new Quantity(soFpo.getTaxRate()), true);
    }
  }

  public Money getTotalTax() {
    if (isInternational()) {
      return calcTaxInternational(false);
    }
    else {
      return calcTax(soItems, new Quantity(soFpo.getTaxRate()), false);
    }
  }

  protected Money calcTax(List<SOItem> soItemList, Quantity taxRate,
      boolean isMultiCurrency) {
    Money total = Money.moneyZero;

    Money nonTaxableTotal = Money.moneyZero;
    List<Money> allTaxableItemAmountsList = new ArrayList<>();

    Money currentTaxes = Money.moneyZero;
    Money previousTaxes = Money.moneyZero;

    boolean allTaxAndDiscounts = true;

    SOItem prevSOItem = null; // last non-subtotal item seen

    for (
        int i = 0;
        i < soItemList.size(); i++
        ) {
      SOItem soItem = soItemList.get(i);
      if (soItem.getType() == SOItemTypeConst.SUBTOTAL) { // Is this a Subtotal line?
        int j = i + 1;
        SOItem nextItem = null;
        if (j < soItemList.size()) { // the subtotal is not the last line
          nextItem = soItemList.get(j);
        }

        // a taxable negative discount directly after the subtotal is handled
        // as a special case
        if (
            nextItem != null && nextItem.getSalesOrderItemFPO().isTaxableFlag()
                && isDiscount(nextItem) && nextItem.getTotalPrice().lessThan(0)
            ) {
          if (allTaxAndDiscounts) {
            nonTaxableTotal = nonTaxableTotal.add(previousTaxes);
            previousTaxes = Money.moneyZero;
          }
          nonTaxableTotal = nonTaxableTotal.add(currentTaxes);
        }
        else {
          previousTaxes = previousTaxes.add(currentTaxes);
        }

        currentTaxes = Money.moneyZero;
        // Each subtotal starts a new block, so the discount rules below look only at lines since
        // the last subtotal.
        allTaxAndDiscounts = true;
      }
      else {
        if (!soItem.getSalesOrderItemFPO().isTaxableFlag()) {
          // A non-taxable tax line is counted as a tax amount rather than a non-taxable sale, so
          // it does not clear allTaxAndDiscounts.
          if (soItem.getType() == SOItemTypeConst.TAX) {
            currentTaxes = currentTaxes.add(soItem.getTotalPrice());
          }
          else {
            nonTaxableTotal = nonTaxableTotal.add(soItem.getTotalPrice());
            allTaxAndDiscounts = false;
          }
        }
        else if (
            (
                soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT || soItem
                    .getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE
            ) && soItem.getTotalPrice().lessThan(0)
            ) {

          // When a percent discount is the first line item in a block (after a Subtotal)
          // the tax must NOT be applied to the discount.  When a percent discount is not
          // the first line item in a block (i.e. there are taxable items (supposedly, at
          // least a Subtotal) before it, the percent discount MUST have tax applied to it.
          if (
              soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE
                  && !allTaxAndDiscounts && (
                  prevSOItem.getSalesOrderItemFPO().isTaxableFlag()
                      || prevSOItem.getType() == SOItemTypeConst.TAX
              )
              ) {
            allTaxableItemAmountsList
                .add(getItemTotalPrice(soItem, isMultiCurrency));
          }
          else if (
              soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE
                  && !allTaxAndDiscounts
                  && prevSOItem.getType() != SOItemTypeConst.TAX
              ) {
            // A percent discount that follows a non-taxable line that is not a tax line is kept
            // out of the taxable amounts.
            nonTaxableTotal = nonTaxableTotal.add(soItem.getTotalPrice());
          }
          else {
            // Otherwise the discount is split by the taxable share of the block above. Example:
            // taxable 60.00 and non-taxable 40.00 give a ratio of 0.6, so a -10.00 discount lowers
            // the taxable base by 6.00; with nothing above, the ratio stays 0 and nothing is
            // added.
            Money tti = getTotalOfTaxableItemsInPrevBlock(soItemList, i, true);
            Money tnti = getTotalOfTaxableItemsInPrevBlock(soItemList, i, false);
            Money tai = tti.add(tnti);
            double ratio = 0;
            if (!tai.isZero()) {
              ratio = tti.divide(tai);
            }
            Money ta = getItemTotalPrice(soItem, isMultiCurrency).multiply(ratio);
            allTaxableItemAmountsList.add(ta); // DISCOUNTS are negative
          }

        }
        else {
          // Regular taxable lines count in full and mark the block as holding a line that is
          // neither tax nor discount.
          allTaxableItemAmountsList.add(getItemTotalPrice(soItem, isMultiCurrency));
          allTaxAndDiscounts = false;
        }
        prevSOItem = soItem;
      }
    }

    total = total.add(allTaxableItemAmountsList).multiply(taxRate);
    return total.round();
  }

  /**
   * Currency amounts divide the unrounded line total by the order's currency rate and then round;
   * 50.00 at rate 2 gives 25.00.
   */
  protected Money getItemTotalPrice(SOItem soItem, boolean isMultiCurrency) {

    if (isMultiCurrency) {
      return soItem.getTotalPriceNotRounded().divide(soFpo.getCurrencyRate())
          .round();
    }
    else {
      return soItem.getTotalPrice();
    }
  }

  /*
   * Sums the totals of the items with the given taxable flag in the block
   * above position i, skipping discount lines.
   */
  private Money getTotalOfTaxableItemsInPrevBlock(List soItemList, int i,
      boolean taxableFlag) {
    Money total = Money.moneyZero;

    // skip back over the discount and subtotal lines directly above
    while (--i >= 0) {
      SOItem soItem = (SOItem) soItemList.get(i);

      if (
          soItem.getType() != SOItemTypeConst.DISCOUNT_AMOUNT
              && soItem.getType() != SOItemTypeConst.DISCOUNT_PERCENTAGE
              && soItem.getType() != SOItemTypeConst.SUBTOTAL
          ) {
        break;
      }
    }

    // sum the matching items back to the previous subtotal
    i++;
    // i is raised by one so this loop starts at the line that stopped the first scan, then sums
    // matching lines up to, not including, the previous subtotal. Example: [A 60.00 taxable, B
    // 40.00 non-taxable, discount] with i at the discount: the first scan stops at B and the
    // taxable pass returns 60.00.
    while (--i >= 0) {
      SOItem soItem = (SOItem) soItemList.get(i);

      if (soItem.getType() == SOItemTypeConst.SUBTOTAL) {
        break;
      }
      if (
          soItem.getSalesOrderItemFPO().isTaxableFlag() == taxableFlag
              && soItem.getType() != SOItemTypeConst.DISCOUNT_AMOUNT
              && soItem.getType() != SOItemTypeConst.DISCOUNT_PERCENTAGE
          ) {
        total = total.add(soItem.getTotalPrice());
      }
    }

    return total;
  }


  /**
   * Subtotal plus the tax that getSubTotal just stored, saved as the header total; most changes
   * call this to keep the header totals current.
   */
  public Money getTotalPrice() {
    Money total = getSubTotal();
    total = total.add(soFpo.getTotalTax());
    soFpo.setTotalPrice(total);

    return total;
  }

  /**
   * Subtracts the total cost from the subtotal. A line's cost is its unit cost when
   * SOItem.ableToEditCost allows editing or the line is fulfilled, otherwise its markup cost,
   * times its quantity to fulfill. Example: a subtotal of 500.00 with costs 3 × 40.00 and 2 ×
   * 50.00 gives 280.00.
   */
  public Money getTotalMarkup() {
    Money totalCost = Money.moneyZero;

    for (SOItem soItem : soItems) {
      int partTypeId = 0;
      if (soItem.getPartFPO() != null) {
        partTypeId = soItem.getPartFPO().getTypeId();
      }

      Money itemCost;

      if (
          SOItem.ableToEditCost(soItem.getType().getId(), partTypeId)
              || soItem.getStatus() == SOItemStatusConst.FULFILLED) {
        itemCost = soItem.getSalesOrderItemFPO().getUnitCost();
      }
      else {
        itemCost = soItem.getSalesOrderItemFPO().getMarkupCost();
      }

      totalCost = totalCost.add(
          itemCost.multiply(soItem.getSalesOrderItemFPO().getQtyToFulfill())
      );
    }

    return getSubTotal().subtract(totalCost).round();
  }

  /**
   * Profit over price, counting only lines with a non-zero cost; lines with zero cost are left out
   * of both sums. Example: unit price 10.00, cost 6.00 and quantity 5 give a profit of 20.00 over
   * a line total of 50.00, or 0.4. With no costed lines it returns percentZero.
   */
  public Percent getTotalMargin() {
    Money totalProfit = Money.moneyZero;
    Money totalPrice = Money.moneyZero;

    for (SOItem soItem : soItems) {
      int partTypeId = 0;
      if (soItem.getPartFPO() != null) {
        partTypeId = soItem.getPartFPO().getTypeId();
      }

      Money markupCost;
      if (
          SOItem.ableToEditCost(soItem.getType().getId(), partTypeId)
              || soItem.getStatus() == SOItemStatusConst.FULFILLED) {
        markupCost = soItem.getSalesOrderItemFPO().getUnitCost();
      }
      else {
        markupCost = soItem.getSalesOrderItemFPO().getMarkupCost();
      }
      if (markupCost.equals(Money.moneyZero)) {
        continue;
      }

      totalPrice = totalPrice.add(soItem.getSalesOrderItemFPO().getTotalPrice());
      Money unitPrice = soItem.getSalesOrderItemFPO().getUnitPrice();
      totalProfit = totalProfit
          .add(unitPrice.subtract(markupCost).multiply(soItem.getQuantity()));
    }

    if (totalPrice.isZero()) {
      return Percent.percentZero;
    }
    return new Percent(totalProfit.divide(totalPrice), false);
  }

  /**
   * Currency subtotal plus currency tax; unlike getTotalPrice, the total is not stored in the
   * header.
   */
  public Money getTotalCurrencyPrice() {
    Money total = getCurrencySubTotal();
    total = total.add(getCurrencyTotalTax());

    return total;
  }

  /**
   * With getAllItems false, returns a new list of the lines whose show flag is set; with true, the
   * live list itself.
   */
  public List<SOItem> getSoItems(boolean getAllItems) {
    if (getAllItems) {
      return getSoItems();
    }

    List<SOItem> itemList = new ArrayList<>();
    for (SOItem soItem : getSoItems()) {
      if (!soItem.getSalesOrderItemFPO().isShowItemFlag()) {
        continue;
      }
      itemList.add(soItem);
    }

    return itemList;
  }

  /**
   * Remotely, sends this order with memos, custom fields and the pickByOrderOnly flag to the
   * update or update-and-issue destination and returns the copy in the reply. Locally, saves
   * through LogicSalesOrder, then memos and custom fields, and commits. A reply of any type other
   * than 102 raises FBException; a null reply returns this order unchanged.
   */
  public SO save(boolean issue, MemoBase memoPanel,
      List<CustomField> customFields, boolean pickByOrderOnly)
      throws FBException {

    SO so = this;
    if (eveManager != null) {
      String destination;
      if (issue) {
        destination = "updateIssueSO";
      }
      else {
        destination = "updateSO";
      }

      EVEvent event = eveManager
          .createRequest("Sales Order", destination);
      try {
        event.addObject(KeyConst.SO_NEW, this);
        soFpo.setUsername(eveManager.getUserCredentials().getUsername());

        if (memoPanel != null) {
          memoPanel.store(event);
        }

        if (customFields != null) {
          event.addList(KeyConst.CUSTOM_FIELDS, customFields);
        }

        if (pickByOrderOnly) {
          event.add("pickByOrderOnly", pickByOrderOnly);
        }

        EVEvent response = eveManager.sendAndWait(event);
        if (response != null) {
          if (response.getMessageType() == 102) {
            so = (SO) response.getObject(KeyConst.SO_NEW, SO.class);
            // The returned copy arrives by serialization without its transient EVEManager, so it
            // is restored here, also on its lines.
            so.setEveManager(eveManager);
          }
          else {
            String message = getErrorMessage(response);
            throw new FBException(message);
          }
        }
      }
      catch (FBException e) {
        // Rewraps the exception with the same message and the original as its cause.
        throw new FBException(e.getMessage(), e);
      }
    }
    else {
      LogicSalesOrder soLogic = eveModule.getInstance(LogicSalesOrder.class);
      so = soLogic.updateSO(so, issue, true, pickByOrderOnly);

      if (memoPanel != null) {
        EveMemoModule eveMemoModule = eveModule.getInstance(
            EveMemoModule.class);
        eveMemoModule.updateMemos(
            memoPanel.getMemos(),
            memoPanel.getDeleteMemos(),
            RecordTypeConst.SO,
            so.soFpo.getId()
        );
      }
      if (customFields != null) {
        CustomFieldModule customFieldModule = eveModule.getInstance(
            CustomFieldModule.class);
        customFieldModule.saveCustomFields(
            new CustomFieldsImpl(
                customFields,
                so.soFpo.getId(),
                RecordTypeConst.SO.getId()
            )
        );
      }

      // Order, memos and custom fields are committed together before the auto-number update.
      eveModule.getTransactionRepository().commit();

      // When the saved number differs from the one reserved in init, the auto-number property is
      // set to what Util.incrementStr returns for the saved number, so later orders continue from
      // it; the property is created when missing.
      if (getOrgSONumber() != null && !soFpo.getNum().equals(getOrgSONumber())) {
        SysPropertyFPO property = eveModule.getSysPropertyRepository()
            .findByKey(SystemPropertyConst.SO_AUTO_NUMBER.getName());
        if (property == null) {
          property = new SysPropertyFPO();
          property.setDefaultValues();
          property.setSysKey(SystemPropertyConst.SO_AUTO_NUMBER.getName());
        }
        String soNumber = Util.incrementStr(soFpo.getNum());
        // An empty increment result deletes the property instead of storing it.
        if (Util.isEmpty(soNumber)) {
          eveModule.getSysPropertyRepository().delete(property);
        }
        else {
          property.setSysValue(soNumber);
          eveModule.getSysPropertyRepository().save(property);
        }

        eveModule.getTransactionRepository().commit();
        // The same value is also placed in the JVM system properties under the property's name.
        System.setProperty(SystemPropertyConst.SO_AUTO_NUMBER.getName(),
            soNumber);
      }

    }

    return so;
  }

  /**
   * Remotely, sends the order id and returns the reply's copy with its EVEManager restored; a
   * reply of a type other than 102 raises FBException and a null reply returns this order.
   * Locally, SOModule.unissueSO runs and this object is returned without being reloaded, so its
   * status is not updated here.
   */
  public SO unissue()
      throws FBException {

    SO so = this;
    if (eveManager != null) {
      EVEvent event = eveManager.createRequest("Sales Order", "unissueSO");
      event.add("soID", soFpo.getId());
      try {
        EVEvent response = eveManager.sendAndWait(event);
        if (response != null) {
          if (response.getMessageType() != 102) {
            String message = getErrorMessage(response);
            throw new FBException(message);
          }
          so = (SO) response.getObject(KeyConst.SO_NEW, SO.class);
          so.setEveManager(eveManager);
        }
      }
      catch (FBException e) {
        throw new FBException(e.getMessage(), e);
      }
    }
    else {
      SOModule soModule = eveModule.getInstance(SOModule.class);
      soModule.unissueSO(soFpo.getId());
    }

    return so;
  }

  /**
   * Error code 11 gets a fixed duplicate-number message; any other code is turned into a message
   * by ErrorHandler.
   */
  private static String getErrorMessage(EVEvent event) {
    String message;
    int errorCode = event.getInt("errorCode");
    switch (errorCode) {
      case 11:
        message = "The specified order number already exists.";
        break;
      default:
        message = ErrorHandler.getErrorMessage(event);
        break;
    }
    return message;
  }

  /**
   * Builds an order on the module without reserving a number, replaces its header with the stored
   * record (or a blank one when soID is 0 or less), loads its lines, then the customer's name,
   * tax-exempt flag and record, and rebuilds both addresses from the header. Returns null without
   * a module; an exception is logged and the partly loaded order is still returned.
   */
  public static SO loadSO(int soID, BaseModule eveModule) {
    if (eveModule == null) {
      return null;
    }
    SO so = new SO(eveModule, false);
    try {
      SalesOrderFPO soFpo;
      if (soID > 0) {
        soFpo = eveModule.getSoRepository().findById(soID);
      }
      else {
        soFpo = new SalesOrderFPO();
      }
      so.setSoFpo(soFpo);
      List<SalesOrderItemFPO> soItems;
      if (soID > 0) {
        soItems = eveModule.getSoItemRepository().findAllBySOId(soFpo.getId());
      }
      else {
        soItems = new ArrayList<>();
      }
      so.convertFPOsToSoItems(soItems);
      if (soID > 0) {
        CustomerFPO customer = eveModule.getCustomerRepository().findById(
            soFpo.getCustomerId());
        so.setCustomerName(customer.getName());
        so.setTaxExempt(customer.isTaxExempt());
        so.setCustomerFPO(customer);
      }
      // Empties the removed-line list so a freshly loaded order carries no removed lines.
      so.clearDeletedItems();
      so.loadBillToAddress();
      so.loadShipToAddress();
    }
    catch (Exception e) {
      LOGGER.log(Level.ERROR, e.getMessage(), e);
    }

    return so;
  }

  public void clearDeletedItems() {
    deletedSOItems.clear();
  }

  /**
   * An order that is not Issued, In progress, Closed short or Fulfilled goes to the delete
   * request; Issued and In progress orders go through voidSO; Closed short and Fulfilled return
   * 20. Code 10 shows an error dialog with the server message or a built message worded for delete
   * or close short. The delete request uses the passed EVEManager, while voidSO uses the field.
   */
  public int deleteSO(List<Integer> selectedIdsToCloseShort,
      boolean calledByBtnCloseShort, EVEManager eveManager) {
    int errorCode = 0;
    String msg = "";

    switch (SOStatusConst.getConstant(getStatus())) {
      default:
        EVEvent event = eveManager.createRequest("Sales Order", "deleteSO");
        try {
          event.addObject(KeyConst.SO_NEW, this);
        }
        catch (Exception e) {
          // Returns 10 straight away, so no dialog is shown for this failure.
          return 10;
        }
        event = eveManager.sendAndWait(event);
        // Only a reply of type 201 counts as a failure; its errorMessage is shown in the dialog
        // below.
        if (event.getMessageType() == 201) {
          errorCode = 10;
          msg = event.getString("errorMessage");
        }
        break;

      case ISSUED:
      case IN_PROGRESS:
        // void SO
        errorCode = voidSO(selectedIdsToCloseShort);
        break;

      case CLOSED_SHORT:
      case FULFILLED:
        errorCode = 20;
        break;
    }

    // Display error
    if (errorCode == ERROR_SO_INPROGRESS) {
      if (!Util.isEmpty(msg)) {
        UtilGui.showMessageDialog(msg, "Delete SO", JOptionPane.ERROR_MESSAGE);
      }
      else {
        // The three %s slots take the order number, the action word and the status name.
        String message = "SO %s can not be %s because the SO is %s.  \n"
            + "The associated shipments, pick tickets, work orders, "
            + "and/or any other tasks related to this SO must be voided first.";
        String title;
        if (calledByBtnCloseShort) {
          message = String.format(message, soFpo.getNum(), "Closed Short",
              SOStatusConst.getConstant(getStatus()).getName());
          title = "Close Short SO";
        }
        else {
          message = String.format(message, soFpo.getNum(), "Deleted",
              SOStatusConst.getConstant(getStatus()).getName());
          title = "Delete SO";
        }
        UtilGui.showMessageDialog(message, title, JOptionPane.ERROR_MESSAGE);
      }
    }

    return errorCode;
  }

  /**
   * Returns whether this SO is in progress and all of its items allow it to
   * be closed short.
   */
  public boolean canCloseShortSO() {
    if (getStatus() != SOStatusConst.IN_PROGRESS.getId()) {
      return false;
    }

    for (SOItem soItem : soItems) {
      switch (soItem.getStatus()) {
        case FULFILLED:
        case ENTERED:
        case AWAITING_BUILD:
        case CLOSED_SHORT:
        case BUILT:
          break;
        // Partial lines block closing short once any quantity has been picked.
        case PARTIAL:
          if (
              soItem.getSalesOrderItemFPO().getQtyPicked()
                  .greaterThan(Quantity.quantityZero)
              ) {
            return false;
          }
          break;
        // Picking lines are allowed only when they have linked MO items.
        case PICKING:
          if (
              soItem.getMoItems() == null || soItem.getMoItems().isEmpty()
              ) {
            return false;
          }
          break;
        // Any status not listed above blocks closing short.
        default:
          return false;
      }
    }
    return true;
  }

  /**
   * Estimate and Expired return 5; Issued is voided remotely; In progress is closed short when
   * canCloseShortSO allows, otherwise 10; Closed short, Fulfilled and Void return 20; any other
   * status returns 0. A failed request returns 10. On success only the status id of the returned
   * copy is copied into this header. Uses the eveManager field.
   */
  public int voidSO(List<Integer> selectedIdsToCloseShort) {
    int errorCode = 0;

    switch (SOStatusConst.getConstant(getStatus())) {
      case ESTIMATE:
      case EXPIRED:
        errorCode = 5;
        break;

      case ISSUED:
        EVEvent event = eveManager.createRequest("Sales Order", "voidSO");
        try {
          event.addObject(KeyConst.SO_NEW, this);
        }
        catch (Exception e) {
          return 10;
        }
        event = eveManager.sendAndWait(event);
        if (event.getMessageType() == 201) {
          errorCode = 10;
        }
        else {
          SO so = (SO) event.getObject(KeyConst.SO_NEW, SO.class);
          soFpo.setStatusId(so.soFpo.getStatusId());
        }
        break;

      case IN_PROGRESS:
        if (canCloseShortSO()) {
          event = eveManager.createRequest("Sales Order", "closeShort");

          try {
            event.addObject(KeyConst.SO_NEW, this);
            // The selected ids are sent as the item list when given; null sends no list.
            if (selectedIdsToCloseShort != null) {
              event.addList(KeyConst.SO_ITEM_LIST, selectedIdsToCloseShort);
            }
          }
          catch (Exception e) {
            return 10;
          }

          event = eveManager.sendAndWait(event);
          if (event.getMessageType() == 201) {
            errorCode = 10;
          }
          else {
            SO so = (SO) event.getObject(KeyConst.SO_NEW, SO.class);
            soFpo.setStatusId(so.soFpo.getStatusId());
          }
        }
        else {
          errorCode = 10;
        }
        break;

      case CLOSED_SHORT:
      case FULFILLED:
      case VOID:
        errorCode = 20;
        break;
    }

    return errorCode;
  }

  public int getSoItemCount() {
    return soItems.size();
  }

  public Address getBillTo() {
    return addressBillTo;
  }

  /**
   * Stores the address and flattens it into the header's bill-to fields; a missing state or
   * country is stored as id 0.
   */
  public void setBillTo(Address addressBillTo) {
    this.addressBillTo = addressBillTo;

    soFpo.setBillToName(addressBillTo.getAttn());
    soFpo.setBillToAddress(addressBillTo.getStreet());
    soFpo.setBillToCity(addressBillTo.getCity());
    if (addressBillTo.getState() != null) {
      soFpo.setBillToStateId(addressBillTo.getState().getId());
    }
    else {
      soFpo.setBillToStateId(0);
    }
    soFpo.setBillToZip(addressBillTo.getZip());
    if (addressBillTo.getCountry() != null) {
      soFpo.setBillToCountryId(addressBillTo.getCountry().getId());
    }
    else {
      soFpo.setBillToCountryId(0);
    }
  }

  public Address getShipTo() {
    return addressShipTo;
  }

  /**
   * Same flattening as setBillTo for the ship-to fields, plus the residential flag.
   */
  public void setShipTo(Address addressShipTo) {
    this.addressShipTo = addressShipTo;

    soFpo.setShipToName(addressShipTo.getAttn());
    soFpo.setShipToAddress(addressShipTo.getStreet());
    soFpo.setShipToCity(addressShipTo.getCity());
    if (addressShipTo.getState() != null) {
      soFpo.setShipToStateId(addressShipTo.getState().getId());
    }
    else {
      soFpo.setShipToStateId(0);
    }
    soFpo.setShipToZip(addressShipTo.getZip());
    if (addressShipTo.getCountry() != null) {
      soFpo.setShipToCountryId(addressShipTo.getCountry().getId());
    }
    else {
      soFpo.setShipToCountryId(0);
    }
    soFpo.setShipToResidential(addressShipTo.isResidential());
  }

  /**
   * The last-modified date formatted by Util.format, then " Rev: " and the revision number.
   */
  public String getRevisionString() {
    return Util.format(soFpo.getDateLastModified()) + " Rev: " + soFpo
        .getRevisionNum();
  }

  /**
   * Returns the live list, which clearDeletedItems empties.
   */
  public List<SOItem> getDeletedSOItems() {
    return deletedSOItems;
  }

  /**
   * row.getID() is used as a line number. Only sale lines yield an item, carrying the row's
   * quantity and the line's product id; other line types give null.
   */
  public QuickListItemFPO getQuickListItem(QLInsertItemsRow row) {
    SOItem soItem = getItem(row.getID());
    if (
        SOItemTypeConst.SALE == SOItemTypeConst
            .getConstant(soItem.getSalesOrderItemFPO().getTypeId())
        ) {
      QuickListItemFPO qli = new QuickListItemFPO();
      qli.setQuantity(row.getItemQuantity());
      qli.setProductId(soItem.getSalesOrderItemFPO().getProductId());
      return qli;
    }
    return null;
  }

  /**
   * Builds one row per sale line, preselecting only the line whose number equals selectedLineItem;
   * the row id is the line number, which getQuickListItem reads back.
   */
  public List<QLInsertItemsRow> possibleQuickListItems(int selectedLineItem) {
    Boolean bFalse = Boolean.FALSE;
    Boolean bTrue = Boolean.TRUE;

    List<QLInsertItemsRow> rv = new ArrayList<>();
    for (SOItem soItem : soItems) {
      if (SOItemTypeConst.SALE != soItem.getType()) {
        continue;
      }
      int lineNum = soItem.getSalesOrderItemFPO().getSoLineItem();
      QLInsertItemsRow row = new QLInsertItemsRow();
      row.setItemQuantity(soItem.getSalesOrderItemFPO().getQtyToFulfill());
      row.setProductId(soItem.getSalesOrderItemFPO().getProductId());
      row.setCustPartNumber(soItem.getSalesOrderItemFPO().getCustomerPartNum());
      row.setItemDescription(soItem.getSalesOrderItemFPO().getDescription());
      if (selectedLineItem == lineNum) {
        row.setIncludeItem(bTrue);
      }
      else {
        row.setIncludeItem(bFalse);
      }
      row.setPartNumber(soItem.getSalesOrderItemFPO().getProductNum());
      row.setRowId(lineNum);
      rv.add(row);
    }
    return rv;
  }

  /**
   * Walks the lines once and fills in computed lines in place: percent discounts, associated
   * prices, tax lines, currency totals of amount discounts and subtotal lines. Running subtotals
   * and the flags describing the current block are updated after each other line and reset at each
   * subtotal, so a computed line sees only the lines above it, and the line order decides every
   * computed amount.
   */
  public void recalculate() {
    Money subtotalWithoutTax = Money.moneyZero;
    Money subtotal = Money.moneyZero;
    Money subtotalMC = Money.moneyZero;

    boolean allDiscounts = true;
    boolean allTaxRates = true;
    boolean allTaxAndDiscounts = true;
    boolean hasBeenASubtotalBefore = false;

    SOItem soItem = null;
    SOItem prevSOItem;
    List<Money> subtotalsWithoutTax = new ArrayList<>();
    List<Money> subtotals = new ArrayList<>();
    List<Money> subtotalsMC = new ArrayList<>();
    Money continuousDiscountAmount = Money.moneyZero;
    Money continuousDiscountAmountMC = Money.moneyZero;

    for (
        int i = 0;
        i < soItems.size(); i++
        ) {
      // prevSOItem holds the line just above, or null for the first line.
      prevSOItem = soItem;
      soItem = soItems.get(i);

      if (soItem == null) {
        LOGGER.log(Level.ERROR,
            "soItem was NULL.  We never expected this.  Fix it.");
        continue;
      }

      if (
          soItem.getSalesOrderItemFPO().getTypeId()
              == SOItemTypeConst.SUBTOTAL.getId()
          ) {
        // this is a subtotal line
        subtotalsWithoutTax = recalculateSubtotal(subtotalWithoutTax,
            allDiscounts, allTaxRates, allTaxAndDiscounts,
            hasBeenASubtotalBefore, soItem, prevSOItem,
            subtotalsWithoutTax, continuousDiscountAmount, false);
        // The same subtotal logic runs on three accumulators. This second call overwrites the base
        // total set by the first, so the line shows the subtotal that follows the header's
        // total-includes-tax flag; subtotalsWithoutTax feeds only percent discounts, and the isMC
        // call writes the currency total.
        subtotals = recalculateSubtotal(subtotal, allDiscounts, allTaxRates,
            allTaxAndDiscounts, hasBeenASubtotalBefore, soItem, prevSOItem,
            subtotals, continuousDiscountAmount, false);
        subtotalsMC = recalculateSubtotal(subtotalMC, allDiscounts, allTaxRates,
            allTaxAndDiscounts, hasBeenASubtotalBefore, soItem, prevSOItem,
            subtotalsMC, continuousDiscountAmountMC, true);

        subtotal = Money.moneyZero;
        subtotalWithoutTax = Money.moneyZero;
        subtotalMC = Money.moneyZero;

        allDiscounts = true;
        allTaxRates = true;
        allTaxAndDiscounts = true;

        continuousDiscountAmount = Money.moneyZero;
        continuousDiscountAmountMC = Money.moneyZero;

        hasBeenASubtotalBefore = true;
      }
      else {
        // this is not a subtotal line
        if (
            soItem.getSalesOrderItemFPO()
                .getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
            ) {

          // Percent discounts are based on the without-tax subtotals, so tax lines do not enlarge
          // them.
          recalculateDiscountPercentage(allDiscounts, soItem, prevSOItem,
              subtotalsWithoutTax, i);

        }
        else if (
            soItem.getSalesOrderItemFPO()
                .getTypeId() == SOItemTypeConst.ASSOC_PRICE.getId()
            ) {

          recalculateAssociatedPrice(soItem, i);

        }
        else if (
            soItem.getSalesOrderItemFPO()
                .getTypeId() == SOItemTypeConst.TAX.getId()
            ) {

          recalculateTax(allDiscounts, allTaxAndDiscounts, soItem, prevSOItem, i);

        }
        else if (
            soItem.getSalesOrderItemFPO()
                .getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                && CurrencyModule.isMultiCurrency()
                && soFpo.getCurrencyRate() > 0
                && soItem.getSalesOrderItemFPO().getUnitPrice() != null
                && soItem.getSalesOrderItemFPO()
                .getUnitPrice() != Money.moneyZero
            ) {

          // Amount discounts get a currency total only when multi-currency is on and a currency
          // rate is set.
          soItem.getSalesOrderItemFPO().setMcTotalPrice(
              soItem.getCurrencyTotalPrice(soFpo.isTotalIncludesTax(),
                  soFpo.getCurrencyRate()));
        }

        // Added after any recalculation above, so a computed line contributes its new amount.
        subtotalWithoutTax = subtotalWithoutTax
            .add(soItem.getTotalPrice(false, isInternational()));
        subtotal = subtotal
            .add(soItem.getTotalPrice(soFpo.isTotalIncludesTax(), isInternational()));
        subtotalMC = subtotalMC.add(
            soItem.getCurrencyTotalPrice(soFpo.isTotalIncludesTax(),
                soFpo.getCurrencyRate()));

        // all discounts are exclusively below each other, and the
        // first subtotal has at least something above it
        if (!isDiscount(soItem)) {
          allDiscounts = false;
        }
        else if (allDiscounts) {
          // accumulate the run of discounts
          continuousDiscountAmount = recalculateContinuousDiscount(soItem,
              continuousDiscountAmount, false);
          continuousDiscountAmountMC = recalculateContinuousDiscount(soItem,
              continuousDiscountAmountMC, true);
        }

        // all tax rates are exclusively below each other, and the
        // first subtotal has at least something above it
        if (
            soItem == null || (
                soItem.getSalesOrderItemFPO().getTypeId() != SOItemTypeConst.TAX
                    .getId() || soItem.getSalesOrderItemFPO()
                        .getAdjustPercentage().isZero()
            )
            ) {
          // Only tax lines with a non-zero percentage keep allTaxRates true.
          allTaxRates = false;
        }

        // all tax & discounts are exclusively below each other; a tax
        // line must have a non-zero percentage
        if (
            soItem == null || (
                soItem.getSalesOrderItemFPO().getTypeId()
                    != SOItemTypeConst.TAX.getId()
                    && !isDiscount(soItem)
                ) || (
                soItem.getSalesOrderItemFPO().getTypeId()
                    == SOItemTypeConst.TAX.getId()
                    && soItem.getSalesOrderItemFPO().getAdjustPercentage()
                        .isZero()
            )
            ) {
          allTaxAndDiscounts = false;
        }
      }
    }
  }

  /**
   * Adds a discount's amount to the running total. The currency variant uses the stored currency
   * total when it is non-zero, otherwise divides the base total by the currency rate. Example: a
   * -20.00 discount with no stored currency total at rate 2 adds -10.00.
   */
  protected Money recalculateContinuousDiscount(SOItem soItem,
      Money continuousDiscountAmount, boolean isMC) {
    if (isMC) {
      if (!soItem.getSalesOrderItemFPO().getMcTotalPrice()
          .equals(Money.moneyZero)) {
        return continuousDiscountAmount
            .add(soItem.getSalesOrderItemFPO().getMcTotalPrice());
      }

      return continuousDiscountAmount
          .add(soItem.getTotalPrice().divide(soFpo.getCurrencyRate()));
    }

    return continuousDiscountAmount.add(soItem.getTotalPrice());
  }

  /**
   * Sets a tax line's unit and total price from the lines above it; a zero-percentage tax line is
   * left as is. After a subtotal it taxes everything above or just the block before it; after only
   * discounts, the block back to the previous subtotal; after another tax line, a percentage of
   * the nearest qualifying line; otherwise a percentage of the previous line's total.
   */
  private void recalculateTax(boolean allDiscounts,
      boolean allTaxAndDiscounts, SOItem soItem, SOItem prevSOItem, int i) {
    if (!soItem.getSalesOrderItemFPO().getAdjustPercentage().isZero()) {
      // the tax line only gets an amount when the previous item is taxable,
      // a tax line or a subtotal, and is not a discount unless all items in
      // the block so far are discounts
      if (
          prevSOItem != null && (
              prevSOItem.getSalesOrderItemFPO().isTaxableFlag() || prevSOItem
                  .getSalesOrderItemFPO().getTypeId() == SOItemTypeConst.TAX
                  .getId() || isSubtotal(prevSOItem)
          ) && (
              prevSOItem.getSalesOrderItemFPO().getTypeId()
                  != SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                  && prevSOItem.getSalesOrderItemFPO().getTypeId()
                      != SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() || allDiscounts
          )
          ) {
        // 1) previous item is a subtotal: compute tax over the items above it
        if (isSubtotal(prevSOItem)) {

          SOItem prevPrevSOItem = null;
          if (i > 1) {
            prevPrevSOItem = soItems.get(i - 2);
          }

          if (
              i > 1 && (
                  isSubtotal(prevPrevSOItem) || allTaxAndDiscounts && (
                      !isTax(prevPrevSOItem) || isDiscount(prevPrevSOItem)
                  )
              )
              ) {
            // tax over all items above this line
            List<SOItem> soItemList = new ArrayList<>();
            SOItem targetItem;
            for (int k = 0; k < i; k++) {
              targetItem = soItems.get(k);
              soItemList.add(targetItem);
            }

            Money taxLineAmount = calcTax(soItemList,
                soItem.getSalesOrderItemFPO().getAdjustPercentage());
            soItem.setUnitPrice(taxLineAmount);
            soItem.getSalesOrderItemFPO().setTotalPrice(taxLineAmount);
          }
          else if (i > 1) {
            // tax over the items between this subtotal and the one before it
            List<SOItem> soItemList = new ArrayList<>();
            SOItem targetItem;
            // Collects lines from two above back to, not including, the previous subtotal, keeping
            // their original order.
            for (int j = i - 2; j >= 0; j--) {
              targetItem = soItems.get(j);
              if (isSubtotal(targetItem)) {
                break;
              }
              soItemList.add(0, targetItem);
            }

            Money taxLineAmount = calcTax(soItemList,
                soItem.getSalesOrderItemFPO().getAdjustPercentage());
            soItem.setUnitPrice(taxLineAmount);
            soItem.getSalesOrderItemFPO().setTotalPrice(taxLineAmount);
          }
        }
        else {
          // prev IS taxable, but is not a subtotal
          if (allDiscounts) {
            // only discounts above in this block: compute tax over the
            // block back to the previous subtotal
            boolean foundFirstSubtotal = false;
            SOItem targetItem;
            List<SOItem> soItemList = new ArrayList<>();
            // Walking up, the first subtotal met is included; if another subtotal sits right above
            // it, every line of the order is taxed instead; a later subtotal further up ends the
            // block.
            for (int j = i - 1; j >= 0; j--) {
              targetItem = soItems.get(j);

              if (
                  isSubtotal(targetItem) && !foundFirstSubtotal
                  ) {
                if (
                    j > 0 && isSubtotal(soItems.get(j - 1))
                    ) {
                  // the previous subtotal is also a subtotal,
                  // use all line items
                  soItemList = soItems;
                  break;
                }
                else {
                  soItemList.add(0, targetItem);
                }
                foundFirstSubtotal = true;
              }
              else if (isSubtotal(targetItem)) {
                break;
              }
              else {
                soItemList.add(0, targetItem);
              }
            }

            Money taxLineAmount = calcTax(soItemList,
                soItem.getSalesOrderItemFPO().getAdjustPercentage());
            soItem.setUnitPrice(taxLineAmount);
            soItem.getSalesOrderItemFPO().setTotalPrice(taxLineAmount);
          }
          else if (
              prevSOItem.getSalesOrderItemFPO()
                  .getTypeId() == SOItemTypeConst.TAX.getId()
                  || prevSOItem.getSalesOrderItemFPO()
                      .getTypeId() == SOItemTypeConst.SUBTOTAL.getId()
              ) {
            // 2) previous item is a tax line
            if (
                prevSOItem.getSalesOrderItemFPO()
                    .getAdjustPercentage().isZero()
                ) {
              // After a zero-percent tax line the amount starts at zero, then the scan skips tax
              // and discount lines; if the first other line is taxable, the amount becomes the
              // previous tax line's total times this percentage, otherwise it stays zero.
              soItem.setUnitPrice(Money.moneyZero);
              soItem.getSalesOrderItemFPO().setTotalPrice(Money.moneyZero);

              int j = i - 2;

              SOItem targetItem;
              boolean resetPrice = true;
              boolean foundItem = false;

              while (
                  j >= 0
                  ) {
                targetItem = soItems.get(j);

                // skip tax and discount lines
                if (
                    targetItem.getSalesOrderItemFPO().getTypeId()
                        == SOItemTypeConst.TAX.getId()
                        || targetItem.getSalesOrderItemFPO()
                            .getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT
                            .getId()
                            || targetItem.getSalesOrderItemFPO()
                                .getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE
                                .getId()
                    ) {
                  j--;
                  continue;
                }
                else if (
                    targetItem.getSalesOrderItemFPO()
                        .isTaxableFlag() && !foundItem
                    ) {
                  Money taxAmount = prevSOItem.getTotalPrice()
                      .multiply(soItem.getSalesOrderItemFPO().getAdjustPercentage());
                  soItem.setUnitPrice(taxAmount);
                  soItem.getSalesOrderItemFPO().setTotalPrice(taxAmount);
                  resetPrice = false;
                }
                else if (
                    !targetItem.getSalesOrderItemFPO()
                        .isTaxableFlag() && !foundItem || (
                        foundItem && isSubtotal(
                            targetItem
                        )
                    )
                    ) {
                  resetPrice = true;
                }
                else {
                  resetPrice = false;
                }
                break;
              }
              if (resetPrice) {
                soItem.setUnitPrice(Money.moneyZero);
                soItem.getSalesOrderItemFPO().setTotalPrice(Money.moneyZero);
              }

            }
            else {
              SOItem targetItem = null;
              // move back past the non-zero tax lines to the first item
              // above the tax block
              for (int j = i - 2; j >= 0; j--) {
                targetItem = soItems.get(j);

                if (
                    targetItem.getSalesOrderItemFPO().getTypeId()
                        != SOItemTypeConst.TAX.getId()
                        || targetItem.getSalesOrderItemFPO()
                            .getAdjustPercentage().isZero()
                    ) {
                  break;
                }
              }

              // Zero when that line is missing, non-taxable, a subtotal or a discount; otherwise
              // that line's total times this percentage, so stacked tax lines share one base.
              // Example: 200.00 taxable, then tax 5% and tax 2%, gives 10.00 and 4.00.
              if (
                  targetItem == null || (
                      !targetItem.getSalesOrderItemFPO().isTaxableFlag()
                          && targetItem
                          .getSalesOrderItemFPO().getTypeId() != SOItemTypeConst.TAX
                          .getId()
                  ) || targetItem.getSalesOrderItemFPO()
                      .getTypeId() == SOItemTypeConst.SUBTOTAL.getId()
                      || targetItem.getSalesOrderItemFPO()
                          .getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                          || targetItem.getSalesOrderItemFPO()
                              .getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
                  ) {
                soItem.setUnitPrice(Money.moneyZero);
                soItem.getSalesOrderItemFPO().setTotalPrice(Money.moneyZero);
              }
              else {
                Money taxAmount = targetItem.getTotalPrice()
                    .multiply(soItem.getSalesOrderItemFPO().getAdjustPercentage());
                soItem.setUnitPrice(taxAmount);
                soItem.getSalesOrderItemFPO().setTotalPrice(taxAmount);
              }
            }
          }
          else {
            // 3) compute tax on the current line amount, using the
            // previous line item total as the base
            Money taxAmount = prevSOItem.getTotalPrice()
                .multiply(soItem.getSalesOrderItemFPO().getAdjustPercentage());
            soItem.setUnitPrice(taxAmount);
            soItem.getSalesOrderItemFPO().setTotalPrice(taxAmount);
          }
        }
      }
      else {
        // When the line above is missing, is non-taxable and not a tax or subtotal line, or is a
        // discount while other lines exist in the block, the tax line is zeroed.
        soItem.setUnitPrice(Money.moneyZero);
        soItem.getSalesOrderItemFPO().setTotalPrice(Money.moneyZero);
      }
    }

  }

  private void recalculateAssociatedPrice(SOItem soItem, int i) {
    // Priced from the product lines above, back to the previous associated-price line with the
    // same description.
    Money assocPrice = calcAssocPriceTotal(i);
    // With multi-currency and a non-zero unit price, only the currency total is updated, converted
    // by dividing by the rate. Otherwise the unit and total prices take the associated price.
    if (
        CurrencyModule.isMultiCurrency()
            && soFpo.getCurrencyRate() > 0
            && soItem.getSalesOrderItemFPO().getUnitPrice() != null
            && soItem.getSalesOrderItemFPO()
            .getUnitPrice() != Money.moneyZero
        ) {
      soItem.getSalesOrderItemFPO()
          .setMcTotalPrice(assocPrice.divide(soFpo.getCurrencyRate()));
    }
    else {
      soItem.setUnitPrice(assocPrice);
      soItem.getSalesOrderItemFPO().setTotalPrice(assocPrice);
    }
  }

  /**
   * On the first line a percent discount becomes zero. When only discounts follow a subtotal it
   * takes the percentage of the last without-tax subtotal; otherwise of the nearest line above
   * that is neither a percent discount nor a non-zero tax line, using (unit price plus unit
   * adjustment) times quantity to fulfill. The result is negated and stored as unit, total and
   * currency total. Example: a last subtotal of 200.00 at 10% gives -20.00.
   */
  protected void recalculateDiscountPercentage(boolean allDiscounts,
      SOItem soItem,
      SOItem prevSOItem, List<Money> subtotals, int i) {
    Money discount;
    if (prevSOItem != null) {
      if (allDiscounts && subtotals.size() > 0) {
        // if and only if we have all non-negative discounts,
        // which fall just below a calculated subtotal, then the
        // entire discount is based on that just previous
        // calculated subtotal
        Money prevSubtotalAmount = subtotals.get(subtotals.size() - 1);
        discount = prevSubtotalAmount
            .multiply(soItem.getSalesOrderItemFPO().getAdjustPercentage());
      }
      else {
        SOItem currentSOItem = null;
        int j = i - 1;
        int currentSOItemType;
        // find the nearest item above that is not a percent discount or a
        // non-zero tax line
        while (
            j >= 0
                && currentSOItem == null
            ) {
          currentSOItem = soItems.get(j);
          currentSOItemType = currentSOItem.getSalesOrderItemFPO()
              .getTypeId();
          if (
              currentSOItemType
                  == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
              ) {
            currentSOItem = null;
            j--;
          }
          else if (
              currentSOItemType == SOItemTypeConst.TAX.getId() && !currentSOItem
                  .getSalesOrderItemFPO().getAdjustPercentage().isZero()
              ) {
            currentSOItem = null;
            j--;
          }

        }

        if (currentSOItem != null) {
          discount = currentSOItem.getSalesOrderItemFPO().getUnitPrice()
              .add(currentSOItem.getUnitAdjustAmount())
              .multiply(currentSOItem.getSalesOrderItemFPO().getQtyToFulfill())
              .multiply(soItem.getSalesOrderItemFPO().getAdjustPercentage());
        }
        else {
          discount = Money.moneyZero;
        }

      }
      discount = discount.negate();
      soItem.getSalesOrderItemFPO()
          .setMcTotalPrice(discount.divide(soFpo.getCurrencyRate()));
      soItem.setUnitPrice(discount);
      soItem.getSalesOrderItemFPO().setTotalPrice(discount);
    }
    else {
      soItem.getSalesOrderItemFPO().setMcTotalPrice(Money.moneyZero);
      soItem.setUnitPrice(Money.moneyZero);
      soItem.getSalesOrderItemFPO().setTotalPrice(Money.moneyZero);
    }
  }

  /**
   * Sets a subtotal line's amount and returns the updated list of earlier subtotals. Right after
   * another subtotal it is the sum of the list, which then restarts; after a block of only
   * discounts or only taxes, the block is added to the previous subtotal, which it replaces in the
   * list; otherwise it is the block's own sum. Example: subtotal 100.00, discount -10.00, subtotal
   * gives 90.00 and the list [90.00].
   */
  private List<Money> recalculateSubtotal(Money subtotal,
      boolean allDiscounts, boolean allTaxRates, boolean allTaxAndDiscounts,
      boolean hasBeenASubtotalBefore,
      SOItem soItem, SOItem prevSOItem, List<Money> subtotals,
      Money continuousDiscountAmount, boolean isMC) {
    if (isSubtotal(prevSOItem)) {
      // two subtotals in a row: the second is the sum of the collected
      // subtotals
      for (Money subtotal1 : subtotals) {
        subtotal = subtotal.add(subtotal1);
      }

      if (isMC) {
        soItem.getSalesOrderItemFPO().setMcTotalPrice(subtotal);
      }
      else {
        soItem.getSalesOrderItemFPO().setTotalPrice(subtotal);
      }

      subtotals = new ArrayList<>();
    }
    else if ((allDiscounts || allTaxRates || allTaxAndDiscounts)
        && subtotals.size() > 0) {
      // only discounts/taxes since the previous subtotal: add them to it
      Money prevSubtotalAmount = (subtotals.remove(subtotals.size() - 1));
      subtotal = subtotal.add(prevSubtotalAmount);

      if (isMC) {
        soItem.getSalesOrderItemFPO().setMcTotalPrice(subtotal);
      }
      else {
        soItem.getSalesOrderItemFPO().setTotalPrice(subtotal);
      }
    }
    else {
      // After an earlier subtotal, the leading run of discounts is taken out of this block's sum
      // and pushed onto the list on its own. Example: a block of [-5.00 discount, 50.00] gives
      // 50.00 here, and the list gains -5.00 and then 50.00.
      if (hasBeenASubtotalBefore) {
        subtotal = subtotal.subtract(continuousDiscountAmount);

        subtotals.add(continuousDiscountAmount);
      }

      if (isMC) {
        soItem.getSalesOrderItemFPO().setMcTotalPrice(subtotal);
      }
      else {
        soItem.getSalesOrderItemFPO().setTotalPrice(subtotal);
      }
    }

    if (isMC) {
      subtotals.add(soItem.getSalesOrderItemFPO().getMcTotalPrice());
    }
    else {
      subtotals.add(soItem.getTotalPrice());
    }

    return subtotals;
  }

  private boolean isInternational() {
    return AccountingModule.isInternational();
  }

  /**
   * Collects, for each product line above, the product id, this line's description, the product's
   * UOM id, the line's UOM id and the quantity to fulfill, stopping at an earlier associated-price
   * line with the same description; ones with other descriptions are passed over. Returns zero at
   * index 0, without a back end, when the remote request throws, when the reply is not type 102,
   * or when it lacks assocPrice.
   */
  protected Money calcAssocPriceTotal(int soItemIndex) {
    String assocPriceTypeName;
    Money subtotal;

    subtotal = new Money(0L);

    if (soItemIndex <= 0) {
      return subtotal;
    }

    SOItem soItemAssocPrice = soItems.get(soItemIndex);
    assocPriceTypeName = soItemAssocPrice.getSalesOrderItemFPO().getDescription();
    ArrayList<Object[]> soItemsWithAssocPrice = new ArrayList<>();

    SOItem soItem;
    for (int i = soItemIndex - 1; i >= 0; i--) {
      soItem = soItems.get(i);

      if (soItem.getSalesOrderItemFPO().getTypeId()
          == SOItemTypeConst.ASSOC_PRICE.getId()) {
        if (
            soItem.getSalesOrderItemFPO().getDescription()
                .equals(assocPriceTypeName)
            ) {
          break;
        }
      }
      else {
        ProductFPO productFPO = soItem.getProductFPO();
        if (productFPO != null) {
          Object[] productInfo = new Object[5];
          productInfo[0] = productFPO.getId();
          productInfo[1] = soItemAssocPrice.getSalesOrderItemFPO().getDescription();
          productInfo[2] = productFPO.getUomId();
          productInfo[3] = soItem.getSalesOrderItemFPO().getUomId();
          productInfo[4] = soItem.getSalesOrderItemFPO().getQtyToFulfill();
          soItemsWithAssocPrice.add(productInfo);
        }
      }
    }

    if (eveManager != null) {
      try {
        EVEvent request = eveManager.createRequest("Pricing Rule",
            "getAssocPriceByList");
        request.addObject("assocPriceList", soItemsWithAssocPrice);
        EVEvent response = eveManager.sendAndWait(request);

        if (response != null && response.getMessageType() == 102) {
          if (response.contains("assocPrice")) {
            subtotal = response.getMoney("assocPrice");
          }
        }
        else {
          // no usable response, fall back to zero
          return Money.moneyZero;
        }
      }
      catch (ExceptionMainFree e) {
        return Money.moneyZero;
      }
    }
    else if (eveModule != null) {
      PricingModule priceModule = (PricingModule) eveModule
          .getInstance(PricingModule.class);
      subtotal = priceModule.getAssocPriceByList(soItemsWithAssocPrice);
    }
    else {
      return Money.moneyZero;
    }

    return subtotal;
  }

  /**
   * All three helpers treat null as false, so callers can pass prevSOItem for the first line.
   */
  private boolean isDiscount(SOItem soItem) {
    return soItem != null && (
        soItem.getSalesOrderItemFPO().getTypeId()
            == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() || soItem
                .getSalesOrderItemFPO().getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT
                .getId()
    );
  }

  private boolean isTax(SOItem soItem) {
    return soItem != null && soItem.getSalesOrderItemFPO()
        .getTypeId() == SOItemTypeConst.TAX.getId();
  }

  private boolean isSubtotal(SOItem soItem) {
    return soItem != null && soItem.getSalesOrderItemFPO()
        .getTypeId() == SOItemTypeConst.SUBTOTAL.getId();
  }

  // guards against re-entrant handling of unit price changes
  public static boolean handlingUnitPricePropertyChange = false;

  /**
   * On a unitPrice change, retotals the order and its tax. recalculate sets unit prices on
   * computed lines, which can fire unitPrice events back here; the flag makes those nested calls
   * return at once. Being static, the flag is shared by every order.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if ("unitPrice".equals(evt.getPropertyName())) {
      if (handlingUnitPricePropertyChange) {
        return;
      }

      handlingUnitPricePropertyChange = true;

      getTotalPrice();
      soFpo.setTotalTax(calcTotalTax());
      setMcTotalTax();

      handlingUnitPricePropertyChange = false;
    }
  }

  /**
   * With an EVEManager this loads the customer and reprices the lines; without one only the header
   * id is stored.
   */
  public void setCustomerId(int customerID) {
    if (eveManager != null) {
      setCustomerId(customerID, true);
    }
    else {
      soFpo.setCustomerId(customerID);
    }
  }

  /**
   * Fetches the customer once over the EVEManager and caches it; with no customer id or an
   * exception reply an empty CustomerFPO is cached, so later calls do not ask again. Without an
   * EVEManager it returns the field as is, which may be null.
   */
  public CustomerFPO getCustomerFPO() {
    if (customerFPO == null && eveManager != null) {
      if (soFpo.getCustomerId() > 0) {
        EVEvent event = eveManager.createRequest("Customer", "getCustomerDetails");
        event.add("customer ID", soFpo.getCustomerId());
        EVEvent response = eveManager.sendAndWait(event);
        if (!response.isMessageException()) {
          customerFPO = (CustomerFPO) response.getObject("customer", CustomerFPO.class);
        }
      }

      if (customerFPO == null) {
        customerFPO = new CustomerFPO();
      }
    }
    return customerFPO;
  }

  public void setCustomerName(String customerName) {
    this.customerName = customerName;
  }

  public String getCustomerName() {
    return customerName;
  }

  /**
   * Ids of 0 or less set the header customer to 0 and change nothing else. Otherwise the customer
   * and its addresses are fetched through the EVEManager and applied.
   */
  public void setCustomerId(int customerID, boolean updateLineItems) {
    if (customerID <= 0) {
      soFpo.setCustomerId(0);
      return;
    }

    EVEvent event = eveManager.createRequest("Customer", "getCustomerDetails");
    event.add("customer ID", customerID);
    EVEvent response = eveManager.sendAndWait(event);
    customerFPO = (CustomerFPO) response.getObject("customer", CustomerFPO.class);
    List<Address> customerAddressList = (List<Address>) response
        .getDecodedInfo(KeyConst.ADDRESS, new ArrayList<>());

    setCustomerID(customerFPO, updateLineItems, customerAddressList);
  }

  public void setCustomerID(CustomerFPO customerFPO, boolean updateLineItems,
      List<Address> customerAddressList) {
    setCustomerID(customerFPO, updateLineItems, false, customerAddressList);
  }

  /**
   * Applies a customer: carrier and service, email and phone (ship-to first, then bill-to, else
   * empty), print and email flags, copies of the default addresses, name, contact, tax-exempt flag
   * and tax rate; then updates customer part numbers and line tax, repricing lines when
   * updateLineItems is true. An exception is logged and leaves the order partly updated.
   */
  public void setCustomerID(CustomerFPO customerFPO,
      boolean updateLineItems,
      boolean isAvalaraIntegrated, List<Address> customerAddressList) {
    this.isAvalaraIntegrated = isAvalaraIntegrated;
    try {
      soFpo.setCustomerId(customerFPO.getId());
      this.customerFPO = customerFPO;
      if (customerFPO.getDefaultCarrierId() > 0) {
        soFpo.setCarrierId(customerFPO.getDefaultCarrierId());
      }
      else {
        initCarrier();
      }
      soFpo.setCarrierServiceId(customerFPO.getCarrierServiceId() > 0 ?
          customerFPO.getCarrierServiceId() :
          0);

      // UtilAddress picks from the customer's addresses by BILLING or SHIPPING together with
      // MAIN_OFFICE; the email and phone lookups below read both results.
      Address billAddress1 = UtilAddress.getDefaultAddressesByType(
          customerAddressList,
          AddressTypeConst.BILLING,
          AddressTypeConst.MAIN_OFFICE
      );
      Address shipAddress1 = UtilAddress.getDefaultAddressesByType(
          customerAddressList,
          AddressTypeConst.SHIPPING,
          AddressTypeConst.MAIN_OFFICE
      );

      AddressInformation emailInfo = UtilAddress.getDefaultAddressInformationByType(
          shipAddress1.getAddressInformationList(),
          AddressInformationTypeConst.EMAIL
      );
      if (emailInfo == null) {
        emailInfo = UtilAddress.getDefaultAddressInformationByType(
            billAddress1.getAddressInformationList(),
            AddressInformationTypeConst.EMAIL
        );
      }
      if (emailInfo != null) {
        soFpo.setEmail(emailInfo.getData());
      }
      else {
        soFpo.setEmail("");
      }

      AddressInformation phoneInfo = UtilAddress.getDefaultAddressInformationByType(
          shipAddress1.getAddressInformationList(),
          AddressInformationTypeConst.MAIN
      );
      if (phoneInfo == null) {
        phoneInfo = UtilAddress.getDefaultAddressInformationByType(
            billAddress1.getAddressInformationList(),
            AddressInformationTypeConst.MAIN
        );
      }
      if (phoneInfo != null) {
        soFpo.setPhone(phoneInfo.getData());
      }
      else {
        soFpo.setPhone("");
      }

      soFpo.setToBeEmailed(customerFPO.isToBeEmailed());

      soFpo.setToBePrinted(customerFPO.isToBePrinted());

      // The addresses are copied through an XML round trip, so editing the order's addresses does
      // not touch the customer's list; the header's flattened address fields are not updated here.
      Address billAddress = UtilXML.getObject(billAddress1.toXML(),
          Address.class);
      billAddress.setType(AddressTypeConst.BILLING);
      addressBillTo = billAddress;

      Address shipAddress = UtilXML.getObject(shipAddress1.toXML(),
          Address.class);
      shipAddress.setType(AddressTypeConst.SHIPPING);
      addressShipTo = shipAddress;

      customerName = customerFPO.getName();

      soFpo.setCustomerContact(addressBillTo.getAttn());

      setTaxExempt(customerFPO.isTaxExempt());

      boolean trackingSalesTax = SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX
          .getBoolean();
      // Rate id 1 is forced when the order is exempt or sales tax is not tracked, unless
      // isAvalaraIntegrated is true or SO_CHANGE_TAX_EXEMPT_TAX is set. Otherwise the customer's
      // rate is used, falling back to getDefaultTaxRateID when that rate is below 1 outside
      // international mode, or exactly 1 in it.
      if (
          !isAvalaraIntegrated
              && (
              isTaxExempt() || !trackingSalesTax
          )

              && !SystemPropertyConst.SO_CHANGE_TAX_EXEMPT_TAX.getBoolean()
          ) {
        setTaxRateId(1);
      }
      else {
        boolean usVersionNeedsDefaultTaxRate = !AccountingModule
            .isInternational() && customerFPO.getTaxRateId() < 1;
        boolean internationalVersionNeedsDefaultTaxRate = AccountingModule
            .isInternational() && customerFPO.getTaxRateId() == 1;

        if (usVersionNeedsDefaultTaxRate || internationalVersionNeedsDefaultTaxRate) {
          setTaxRateId(getDefaultTaxRateID());
        }
        else {
          setTaxRateId(customerFPO.getTaxRateId());
        }
      }

      // Runs after the tax rate is set, since updateItems copies the order's rate into taxable
      // lines.
      updateCustomerPartNumbers();
      updateItems(updateLineItems);
    }
    catch (Exception e) {
      LOGGER.log(Level.ERROR, e.getMessage(), e);
    }
  }

  /**
   * Uses customerFPO, so a customer must be set before this runs.
   */
  protected void updateCustomerPartNumbers() {
    for (SOItem soItem : soItems) {
      soItem
          .setCustomerPartNum(customerFPO.getId(), soItem.getSalesOrderItemFPO()
              .getProductId());
    }
  }

  /**
   * Returns the id of the first tax rate flagged as default, from the client cache or from
   * TaxRateModule; with no default, or no back end, it returns 1.
   */
  public int getDefaultTaxRateID() {
    List<TaxRateSearch> taxRateList = new ArrayList<>();
    if (eveManager != null) {
      taxRateList = eveManager.getCacheFBData().getList(CacheListTypeConst.TAX);
    }
    else if (eveModule != null) {
      taxRateList = TaxRateModule.getTaxRateList();
    }

    for (TaxRateSearch taxRate : taxRateList) {
      if (taxRate.isDefaultFlag()) {
        return taxRate.getId();
      }
    }

    return 1;
  }

  public void setTaxExempt(boolean taxExempt) {
    this.taxExempt = taxExempt;
  }

  public boolean isTaxExempt() {
    return taxExempt;
  }

  /**
   * New lines take the order id, the order's first ship date as scheduled fulfillment and the
   * class id. Outside international mode they are taxable when isAvalaraIntegrated is set,
   * otherwise unless the order is tax exempt. Returns null when no back end is set.
   */
  public SOItem createSOItem() {
    SOItem soItem;
    if (eveManager != null) {
      soItem = new SOItem(eveManager, this);
    }
    else if (eveModule != null) {
      soItem = new SOItem(eveModule, this);
    }
    else {
      return null;
    }

    soItem.getSalesOrderItemFPO().setSoId(soFpo.getId());
    soItem.setItemTaxRateBySoOrRecord(null);
    if (!AccountingModule.isInternational()) {
      if (isAvalaraIntegrated) {
        soItem.setTaxableFlag(true);
      }
      else {
        soItem.setTaxableFlag(!taxExempt);
      }
    }
    soItem.setDateScheduledFulfillment(soFpo.getDateFirstShip());
    soItem.getSalesOrderItemFPO().setQbClassId(soFpo.getQbClassId());

    return (soItem);
  }

  /**
   * The customer's ship terms when positive, otherwise PREPAID_BILLED.
   */
  public int getDefaultShipTermsID() {
    int retval = ShippingTermsConst.PREPAID_BILLED.getId();

    if (customerFPO != null) {
      if (customerFPO.getDefaultShipTermsId() > 0) {
        retval = customerFPO.getDefaultShipTermsId();
      }
    }

    return (retval);
  }

  /**
   * The customer's payment terms when positive; otherwise the client default with an EVEManager,
   * or the default TermsModule finds in its terms list, which reads eveModule.
   */
  public int getDefaultPaymentTermsID() {
    int retval;

    if (customerFPO != null && customerFPO.getDefaultPaymentTermsId() > 0) {
      retval = customerFPO.getDefaultPaymentTermsId();
    }
    else if (eveManager != null) {
      retval = ClientUtil.getDefaultPaymentTermsID();
    }
    else {
      TermsModule termsModule = (TermsModule) eveModule
          .getInstance(TermsModule.class);
      retval = TermsModule
          .getDefaultPaymentTermsID(termsModule.getTermsLogic().getTermsItemList());
    }

    return (retval);
  }

  /**
   * Replaces the line list with SOItems built from stored rows, setting on each the tax code, MO
   * items and BTO flag, product and part, custom fields, kit parent link and, when
   * SO_SHOW_DIFF_PRICE_AFTER_SAVE is set, a pricing manager. Does nothing without a BaseModule. An
   * FbiException on one row is logged and that row keeps whatever was set before it.
   */
  public void convertFPOsToSoItems(List<SalesOrderItemFPO> items) {
    if (eveModule == null) {
      return;
    }

    ObjectManager objectManager = (ObjectManager) eveModule
        .getInstance(ObjectManager.class);
    CustomFieldModule customFieldModule = eveModule
        .getInstance(CustomFieldModule.class);

    List<SOItem> newList = new ArrayList<>();
    for (SalesOrderItemFPO item : items) {
      SOItem soItem = new SOItem(item);
      soItem.setSO(this);
      newList.add(soItem);
      try {
        soItem.setTaxCode(TaxRateModule.getTaxRate(soItem.getSalesOrderItemFPO().getTaxId())
            .getTaxCode());
        Map<Integer, BOM> bomMap = new HashMap<>();
        List<ManufactureOrderItemFPO> moItemFPOs = eveModule
            .getManufactureOrderItemRepository().findAllBySOItemId(item.getId());
        ArrayList<MOItem> moItems = new ArrayList<>();
        for (ManufactureOrderItemFPO moItemFPO : moItemFPOs) {
          MOItem moItem = objectManager.getMOItem(moItemFPO, true, bomMap);
          moItems.add(moItem);
        }
        soItem.setMoItems(moItems);
        if (
            !moItems.isEmpty() && moItems.get(0).getBom() != null
                ) {
          // The BOM of the first MO item decides the BTO flag.
          soItem.setBTO(moItems.get(0).getBom().getAutoCreateType()
              == BOMAutoCreateTypeConst.BUILD_TO_ORDER);
        }
        if (soItem.getSalesOrderItemFPO().getProductId() > 0) {
          ProductFPO productFPO = eveModule.getProductRepository()
              .findById(soItem.getSalesOrderItemFPO().getProductId());
          soItem.setProductFPO(productFPO);
          if (productFPO.getPartId() > 0) {
            soItem.setPartFPO(eveModule.getPartRepository()
                .findById(productFPO.getPartId()));
          }
        }
        List<CustomField> customFieldList = customFieldModule
            .getCustomFieldsFBO(RecordTypeConst.SO_ITEM, soItem.getBestID(), true);
        soItem.setCustomFieldList(customFieldList);
        List<ObjectToObjectFPO> kitLinks = eveModule.getObjectToObjectRepository()
            .findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(),
                soItem.getSalesOrderItemFPO().getId(),
                30);
        if (!Util.isEmpty(kitLinks)) {
          soItem.setKitParentLinkRecord(kitLinks.get(0));
        }
        boolean showDiffInListPrice = SystemPropertyConst.SO_SHOW_DIFF_PRICE_AFTER_SAVE
            .getBoolean();
        if (showDiffInListPrice) {
          PricingModule pricingModule = eveModule.getInstance(PricingModule.class);
          PricingManager pm = pricingModule.getPricingManager(
              soItem.getSalesOrderItemFPO().getProductId(),
              soFpo.getCustomerId());
          soItem.setPricingManager(pm);
        }
      }
      catch (FbiException e) {
        LOGGER.log(Level.ERROR, e.getMessage(), e);
      }
    }

    // The list is replaced only after every row is built; unlike addItem, no listener is added and
    // the product and part lookup maps are not filled.
    this.soItems = newList;
  }

  /**
   * Creates an empty list lazily when none is set.
   */
  public List<SOItem> getSoItems() {
    if (soItems == null) {
      soItems = new ArrayList<>();
    }
    return soItems;
  }

  public void setSoItems(List<SOItem> soItems) {
    this.soItems = soItems;
  }

  public EVEManager getEveManager() {
    return eveManager;
  }

  /**
   * Also hands the manager to every line; needed after deserialization because the field is
   * transient.
   */
  public void setEveManager(EVEManager eveManager) {
    this.eveManager = eveManager;

    for (Object soItem : soItems) {
      ((SOItem) soItem).setEveManager(eveManager);
    }
  }

  public String getOrgSONumber() {
    return orgSONumber;
  }

  public void setSalesman(SysUserFPO sysUserFPO) {
    soFpo.setSalesman(sysUserFPO.getUserName());
    soFpo.setSalesmanInitials(sysUserFPO.getInitials());
    soFpo.setSalesmanId(sysUserFPO.getId());
  }

  /**
   * Reads the user from the client cache, so it needs an EVEManager.
   */
  public void setSalesmanID(int salesmanId) {
    SysUserFPO user = (SysUserFPO) eveManager.getCacheFBData()
        .getData(CacheListTypeConst.USER, salesmanId);

    soFpo.setSalesman(user.getUserName());
    soFpo.setSalesmanInitials(user.getInitials());
    soFpo.setSalesmanId(user.getId());
  }

  /**
   * Ids of 0 or less, and any id when class tracking is off, are stored as 1; for example 0
   * becomes 1.
   */
  public void setQbClassId(int id) {
    if (id <= 0 || !SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES
        .getBoolean()) {
      id = 1;
    }
    soFpo.setQbClassId(id);
  }

  /**
   * Changing the rate refreshes the header tax immediately.
   */
  public void setTaxRate(float taxRate) {
    soFpo.setTaxRate(taxRate);
    soFpo.setTotalTax(calcTotalTax());
    setMcTotalTax();
  }

  /**
   * Skips the lookup when the id is unchanged; otherwise copies the rate's name and rate into the
   * header. The header's total tax is not refreshed here.
   */
  public void setTaxRateId(int taxRateId) {
    if (taxRateId == soFpo.getTaxRateId()) {
      return;
    }

    soFpo.setTaxRateId(taxRateId);
    TaxRateSearch taxRateSearch;
    if (eveManager != null) {
      taxRateSearch = TaxRateModule.getTaxRate(eveManager, taxRateId);
    }
    else {
      taxRateSearch = TaxRateModule.getTaxRate(taxRateId);
    }
    soFpo.setTaxRateName(taxRateSearch.getName());
    soFpo.setTaxRate(taxRateSearch.getRate());
  }

  /**
   * Searches payments by an exact match on this order's number with no record limit; any reply
   * type other than 102 gives an empty list.
   */
  public List getSharedPaymentInfo() {
    EVEvent event = eveManager.createRequest("Payment Viewer", "transactionSearch");
    event.add(KeyConst.SO_NUM, soFpo.getNum());
    event.add(KeyConst.SO_EXACT, true);
    event.add(KeyConst.RECORD_COUNT, Integer.MAX_VALUE);
    EVEvent response = eveManager.sendAndWait(event);
    if (response.getMessageType() != 102) {
      return (new ArrayList<>());
    }
    return (response.getList(KeyConst.SEARCH_RESULTS, PaymentSearch.class));
  }

  /**
   * Sum of the amounts of the payments found by getSharedPaymentInfo.
   */
  public Money getPaymentTotal() {
    List list = getSharedPaymentInfo();
    Money total = new Money(0L);
    PaymentSearch row;
    for (Object entry : list) {
      row = (PaymentSearch) entry;
      total = total.add(row.getAmount());
    }
    return total;
  }

  /**
   * Sums weight times quantity for lines with a product, skipping credit returns, in the weight
   * UOM of the first such line. Weights in other UOMs are converted, with FBException when no rule
   * exists; quantities in a UOM other than the product's are converted, falling back to the raw
   * quantity. Example: 2.0 × 3 plus 0.5 × 4 in the same UOM gives 8.0; with no weighed lines the
   * result is 0 in pounds.
   */
  public Quantity getTotalWeight()
      throws FBException {
    Quantity total = new Quantity(0L);

    int firstUOMID = -1;
    int fromUOMID;

    SOItem soItem;
    Quantity weight;
    Quantity wtQty;

    for (Object o : soItems) {
      soItem = (SOItem) o;
      if (
          soItem.getSalesOrderItemFPO().getTypeId()
              == SOItemTypeConst.CREDIT_RETURN.getId()
              || soItem.getProductFPO() == null
          ) {
        continue;
      }

      if (firstUOMID == -1) {
        firstUOMID = soItem.getProductFPO().getWeightUomId();
      }

      weight = soItem.getProductFPO().getWeight();
      wtQty = soItem.getSalesOrderItemFPO().getQtyToFulfill();

      if (soItem.getProductFPO().getWeightUomId() != firstUOMID) {
        // convert the weight into the first item's weight UOM
        fromUOMID = soItem.getProductFPO().getWeightUomId();
        if (eveManager != null) {
          weight = UOMUtil.convertQty(
              eveManager,
              weight,
              soItem.getProductFPO().getWeightUomId(),
              firstUOMID,
              true
          );

        }
        else {
          weight = UOMModule.convertQty(weight, fromUOMID, firstUOMID);
        }

        if (weight == null) {
          String fromUOMName;
          String toUOMName;
          if (eveManager != null) {
            fromUOMName = UOMUtil.getUOMNames(eveManager, fromUOMID);
            toUOMName = UOMUtil.getUOMNames(eveManager, firstUOMID);
          }
          else {
            UOM fromUom = UOMModule.getUOM(fromUOMID);
            fromUOMName = fromUom.getName();
            UOM toUom = UOMModule.getUOM(firstUOMID);
            toUOMName = toUom.getName();
          }
          throw new FBException(
              "No conversion rule from '" + fromUOMName + "' into '" + toUOMName
                  + "'"
          );
        }
      }

      // convert the quantity into the product's UOM
      if (soItem.getSalesOrderItemFPO()
          .getUomId() != soItem.getProductFPO().getUomId()) {
        if (eveManager != null) {
          wtQty = UOMUtil.convertQty(eveManager, wtQty,
              soItem.getSalesOrderItemFPO().getUomId(),
              soItem.getProductFPO().getUomId()
          );
        }
        else {
          wtQty = UOMModule.convertQty(wtQty, soItem.getSalesOrderItemFPO().getUomId(),
              soItem.getProductFPO().getUomId());
        }
        if (wtQty == null) {
          // conversion failed, fall back to the unconverted quantity
          wtQty = soItem.getSalesOrderItemFPO().getQtyToFulfill();
        }
      }

      weight = weight.multiply(wtQty);
      total = total.add(weight);
    }

    if (firstUOMID == -1) { // no weighed items, default to pounds
      firstUOMID = UOMConst.POUND.getId();
    }

    total.setUOMID(firstUOMID);

    return total;
  }

  /**
   * True as soon as one line is not a subtotal, discount, tax or note line; false for an order
   * with no lines.
   */
  public boolean isItemsIssueable() {
    Iterator iter = soItems.iterator();
    SOItem soItem;
    while (iter.hasNext()) {
      soItem = (SOItem) iter.next();
      switch (soItem.getType()) {
        case SUBTOTAL:
        case DISCOUNT_AMOUNT:
        case DISCOUNT_PERCENTAGE:
        case TAX:
        case NOTE:
          continue;
        default:
          return true;
      }
    }
    return false;
  }

  /**
   * Splits the vendor PO field on runs of spaces and commas, drops the listed numbers and rejoins
   * the rest with ", ". Example: "A1, B2 C3" with B2 deleted becomes "A1, C3".
   */
  public void removePONums(List<String> deletedPOs) {
    String pos = soFpo.getVendorPO();
    String[] separatePOs = pos.split("[ ,]+");

    for (int i = 0; i < separatePOs.length; i++) {
      String separatePO = separatePOs[i];
      if (deletedPOs.contains(separatePO)) {
        separatePOs[i] = "";
      }
    }

    StringBuilder newPOs = new StringBuilder();
    for (String separatePO : separatePOs) {
      if (!separatePO.isEmpty()) {
        if (newPOs.length() == 0) {
          newPOs.append(separatePO);
        }
        else {
          newPOs.append(", ").append(separatePO);
        }
      }
    }

    soFpo.setVendorPO(newPOs.toString());
  }

  public void setPriority(PriorityConst priority) {
    soFpo.setPriorityId(priority.getId());
  }

  /**
   * Returns null when no customer name is set; otherwise looks up the customer and then its
   * currency in the client cache, so it needs an EVEManager.
   */
  public Currency getCustomerCurrency() {
    if (getCustomerName() == null) {
      return null;
    }

    CustomerSearchImpl customer = (CustomerSearchImpl) eveManager
        .getCacheFBData()
        .getData(CacheListTypeConst.CUSTOMER, soFpo.getCustomerId());
    return (Currency) eveManager.getCacheFBData()
        .getData(CacheListTypeConst.CURRENCY, customer.getCurrencyId());
  }

  /**
   * Returns null when no customer name is set; otherwise the cached customer entry, read through
   * the EVEManager.
   */
  public CustomerSearchImpl getCustomer() {
    if (getCustomerName() == null) {
      return null;
    }

    return (CustomerSearchImpl) eveManager.getCacheFBData()
        .getData(CacheListTypeConst.CUSTOMER, soFpo.getCustomerId());
  }

  public SalesOrderFPO getSoFpo() {
    return soFpo;
  }

  /**
   * Replaces the header without touching lines or addresses; loadSO follows it with
   * loadBillToAddress and loadShipToAddress.
   */
  public void setSoFpo(SalesOrderFPO soFpo) {
    this.soFpo = soFpo;
  }

}
