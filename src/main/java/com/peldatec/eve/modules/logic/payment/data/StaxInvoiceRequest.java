/*
 * Builds a payment invoice request from a sales order. The constructor reads the order's number
 * and id and several system properties into a metadata map, computes the total and sets the
 * pay-now link; accessors then expose the customer id, total and metadata.
 */
package com.peldatec.eve.modules.logic.payment.data;

import com.peldatec.common.data.so.SO;
import com.peldatec.util.Money;
import com.peldatec.util.URLConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.payment.FishbowlPaymentsInvoicePaymentTypeConst;

import java.util.HashMap;
import java.util.Map;

public class StaxInvoiceRequest {
  private String customerId;
  private Money total;
  /**
   * Holds mixed values: String entries for reference and SOId, Boolean flags for ACH, card and
   * tips.
   */
  private Map<String, Object> meta = new HashMap<>();
  private String url;
  private boolean isPartialPaymentEnabled;

  public StaxInvoiceRequest(SO so, String customerId) {
    meta.put("reference", "Fishbowl SO#: " + so.getSoFpo().getNum());
    meta.put("SOId", String.valueOf(so.getSoFpo().getId()));

    // The property stores an integer id, which is mapped to a payment-type constant that supplies
    // both payment-method flags.
    int invoicePaymentTypeId = SystemPropertyConst.FISHBOWL_PAYMENTS_ALLOWED_PAYMENT_METHOD.getInt();
    FishbowlPaymentsInvoicePaymentTypeConst invoicePaymentType = FishbowlPaymentsInvoicePaymentTypeConst
        .getConst(invoicePaymentTypeId);
    meta.put("isACHPaymentEnabled", invoicePaymentType.isAch());
    meta.put("isCCPaymentEnabled", invoicePaymentType.isCreditCard());

    boolean allowTips = SystemPropertyConst.FISHBOWL_PAYMENTS_ALLOW_TIPS.getBoolean();
    meta.put("isTipEnabled", allowTips);

    isPartialPaymentEnabled = SystemPropertyConst.FISHBOWL_PAYMENTS_ALLOW_PARTIAL_PAYMENTS.getBoolean();

    this.customerId = customerId;
    this.total = getTotalPrice(so);
    this.url = URLConst.EXT_STAX_PAY_NOW_LINK.getUrl("");

  }

  /**
   * Adds estimated tax only when the status id is at or below the issued id and the tax rate name
   * is "AVATAX"; for example, a price of 100 with estimated tax of 8 gives 108, otherwise the
   * total is 100.
   */
  private Money getTotalPrice(SO so) {
    if (so.getStatus() <= SOStatusConst.ISSUED.getId() &&
        so.getSoFpo().getTaxRateName().equals("AVATAX")
        )
      return so.getTotalPrice().add(so.getSoFpo().getEstimatedTax());
    else return so.getTotalPrice();
  }

  public String getCustomerId() {
    return customerId;
  }

  public void setCustomerId(String customerId) {
    this.customerId = customerId;
  }

  public Money getTotal() {
    return total;
  }

  public void setTotal(Money total) {
    this.total = total;
  }

  public Map<String, Object> getMeta() {
    return meta;
  }

  public void setMeta(Map<String, Object> meta) {
    this.meta = meta;
  }


}
