/*
 * Static helpers for QuickBooks Online (QBO) requests. One group turns the faults of a batch item
 * into readable text. Another builds a QBO PhysicalAddress from a local address, looking up the
 * state and country in cached lists. The rest pass each free-text field of QBO transactions and
 * payments, and of local order items, parts, products and customers, through
 * StringUtil.normalizeText. Every built address goes through the same normalization as transaction
 * addresses, so both shapes of address leave this class in one form.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.util.StringUtil;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.intuit.ipp.data.CustomField;
import com.intuit.ipp.data.Payment;
import com.intuit.ipp.data.PhysicalAddress;
import com.intuit.ipp.data.SalesTransaction;
import com.intuit.ipp.services.BatchOperation;

import java.util.List;

public class QboUtil {

  /**
   * Builds one line per error reported for the given batch item: the detail text, then the element
   * it refers to in parentheses when one is given. For example, two errors give "detail1
   * (Name)\ndetail2\n". The fault is read without a null check, so call this only for an item
   * whose getFault returned non-null, as processEntityBatch does.
   */
  public static String buildBatchErrorMessage(BatchOperation batch, String batchItemId) {
    StringBuilder errorMessage = new StringBuilder();
    List<com.intuit.ipp.data.Error> errorList = batch.getFault(batchItemId).getError();
    for (com.intuit.ipp.data.Error error : errorList) {
      errorMessage.append(error.getDetail());
      if (!Util.isEmpty(error.getElement())) {
        errorMessage.append(" (").append(error.getElement()).append(")");
      }
      errorMessage.append("\n");
    }
    return errorMessage.toString();
  }

  /**
   * Maps the stored attention name and street into the first two address lines and resolves the
   * state and country by their ids.
   */
  public static PhysicalAddress buildPhysicalAddress(LogicAddress logicAddress, AddressFpo address) {
    return buildPhysicalAddress(logicAddress, address.getAttn(), address.getStreet(), address.getCity(),
        address.getStateId(), address.getZip(), address.getCountryId());
  }

  public static PhysicalAddress buildPhysicalAddress(LogicAddress logicAddress, String name, String street,
      String city, int stateId, String zipCode, int countryId) {
    PhysicalAddress address = new PhysicalAddress();
    address.setLine1(name);
    address.setLine2(street);
    address.setCity(city);

    // An id with no cached state leaves the subdivision code unset rather than failing; the
    // country below is handled the same way, and uses its code, not its name.
    StateFpo shipToState = CacheListType.STATE.getFbData(stateId);
    if (shipToState != null) {
      address.setCountrySubDivisionCode(shipToState.getName());
    }
    address.setPostalCode(zipCode);

    CountryFpo shipToCountry = CacheListType.COUNTRY.getFbData(countryId);
    if (shipToCountry != null) {
      address.setCountry(shipToCountry.getCode());
    }

    // Runs last, so the looked-up state name and country code are normalized along with the
    // caller's text.
    sanitizeAddress(address);

    return address;
  }

  /**
   * Normalizes the customer-facing text of a sales transaction in place. Both addresses and the
   * customer reference are read without null checks, so callers must set them first. The email,
   * ship method and custom fields are optional and skipped when absent.
   */
  public static void sanitizeTransaction(SalesTransaction transaction) {
    sanitizeAddress(transaction.getBillAddr());
    sanitizeAddress(transaction.getShipAddr());

    if (transaction.getBillEmail() != null) {
      transaction.getBillEmail().setAddress(StringUtil.normalizeText(transaction.getBillEmail().getAddress()));
    }

    transaction.setTrackingNum(StringUtil.normalizeText(transaction.getTrackingNum()));
    transaction.setPONumber(StringUtil.normalizeText(transaction.getPONumber()));

    transaction.getCustomerRef().setName(StringUtil.normalizeText(transaction.getCustomerRef().getName()));
    if (transaction.getShipMethodRef() != null) {
      transaction.getShipMethodRef().setValue(StringUtil.normalizeText(transaction.getShipMethodRef().getValue()));
    }

    if (!Util.isEmpty(transaction.getCustomField())) {
      for (CustomField customField : transaction.getCustomField()) {
        customField.setStringValue(StringUtil.normalizeText(customField.getStringValue()));
      }
    }
  }

  /**
   * Normalizes every line, the city, the subdivision, the country and the postal code, including
   * lines the builder above never fills.
   */
  private static void sanitizeAddress(PhysicalAddress address) {
    address.setLine1(StringUtil.normalizeText(address.getLine1()));
    address.setLine2(StringUtil.normalizeText(address.getLine2()));
    address.setLine3(StringUtil.normalizeText(address.getLine3()));
    address.setLine4(StringUtil.normalizeText(address.getLine4()));
    address.setLine5(StringUtil.normalizeText(address.getLine5()));
    address.setCity(StringUtil.normalizeText(address.getCity()));
    address.setCountrySubDivisionCode(StringUtil.normalizeText(address.getCountrySubDivisionCode()));
    address.setCountry(StringUtil.normalizeText(address.getCountry()));
    address.setPostalCode(StringUtil.normalizeText(address.getPostalCode()));
  }

  public static void sanitizeSoItem(SalesOrderItemFpo soItem) {
    soItem.setProductNum(StringUtil.normalizeText(soItem.getProductNum()));
    soItem.setDescription(StringUtil.normalizeText(soItem.getDescription()));
    soItem.setNote(StringUtil.normalizeText(soItem.getNote()));
  }

  public static void sanitizePoItem(PurchaseOrderItemFpo poItem) {
    poItem.setPartNum(StringUtil.normalizeText(poItem.getPartNum()));
    poItem.setDescription(StringUtil.normalizeText(poItem.getDescription()));
    poItem.setNote(StringUtil.normalizeText(poItem.getNote()));
    poItem.setVendorPartNum(StringUtil.normalizeText(poItem.getVendorPartNum()));
  }

  public static void sanitizeMoItem(ManufactureOrderItemFpo moItem) {
    moItem.setDescription(StringUtil.normalizeText(moItem.getDescription()));
  }

  public static void sanitizePart(PartFpo part) {
    part.setNum(StringUtil.normalizeText(part.getNum()));
    part.setDescription(StringUtil.normalizeText(part.getDescription()));
  }

  public static void sanitizeProduct(ProductFpo product) {
    product.setNum(StringUtil.normalizeText(product.getNum()));
    product.setDescription(StringUtil.normalizeText(product.getDescription()));
  }

  public static void sanitizeCustomer(CustomerSearchImpl customer) {
    customer.setName(StringUtil.normalizeText(customer.getName()));
  }

  public static void sanitizePayment(Payment payment) {
    payment.setPaymentRefNum(StringUtil.normalizeText(payment.getPaymentRefNum()));
    payment.setPrivateNote(StringUtil.normalizeText(payment.getPrivateNote()));
  }
}
