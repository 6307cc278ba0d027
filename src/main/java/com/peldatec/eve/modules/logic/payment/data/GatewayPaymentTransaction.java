/*
 * Gson target for one listed transaction. It holds the invoice id, the success flag, the total as
 * an exact BigDecimal, free-form meta data and the nested payment method.
 */
package com.peldatec.eve.modules.logic.payment.data;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * A payment made at the gateway, as the gateway lists it. A payment of an invoice made through a
 * payment link carries the invoice id, and its meta data carries the id of the sales order
 * ("SOId") that the invoice was made for.
 */
public class GatewayPaymentTransaction {

    private String id;

    @SerializedName("invoice_id")
    private String invoiceId;

    private boolean success;
    private BigDecimal total;
    private JsonObject meta;

    @SerializedName("payment_method")
    private StaxPaymentMethod paymentMethod;

    public String getId() {
        return id;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public boolean isSuccess() {
        return success;
    }

    public BigDecimal getTotal() {
        return total;
    }

    /**
     * @return the meta data; an empty object when the payment has none
     */
    public JsonObject getMeta() {
        // A missing meta gives a fresh empty object on every call, so anything added to it is not
        // kept, but callers can look up SOId without a null check.
        return meta == null ? new JsonObject() : meta;
    }

    public StaxPaymentMethod getPaymentMethod() {
        return paymentMethod;
    }
}
