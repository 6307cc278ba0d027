/*
 * Holds the body of a card charge request, serialized through Gson so that two fields use
 * snake_case keys. The constructor fills it from a PaymentTransaction, and the setters allow
 * values to be overridden afterwards.
 */
package com.peldatec.eve.modules.logic.payment.data;

import com.peldatec.common.util.UtilCurrency;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

public class StaxPaymentRequest {
    @SerializedName("payment_method_id")
    private String paymentMethodId;
    private Map<String, String> meta;
    private BigDecimal total;
    @SerializedName("pre_auth")
    private boolean preAuth;
    private String currency;

    public StaxPaymentRequest(PaymentTransaction transaction) {
        // The card's number slot carries the token that the credit card panel passes to
        // CreditCard, not a printed card number.
        this.paymentMethodId = transaction.getCreditCard().getNumber();
        this.currency = UtilCurrency.getHomeCurrency().getCode();
        // The credit card panel passes the absolute amount, so refunds also arrive here as
        // positive totals.
        this.total = transaction.getAmount().bigDecimalValue();
        // A plain charge by default; setPreAuth is the only way to switch it.
        this.preAuth = false;
        // singletonMap cannot be modified, so replace the whole map through setMeta instead of
        // adding entries.
        this.meta = Collections.singletonMap("memo", "");
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public Map<String, String> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public boolean isPreAuth() {
        return preAuth;
    }

    public void setPreAuth(boolean preAuth) {
        this.preAuth = preAuth;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
