/*
 * Holds UPS's answer to confirming a shipment: its id, charges, currency and billing weight, plus
 * the digest. Confirmation comes first; the digest is what accepting the shipment then requires,
 * and acceptance yields a ShipmentAcceptResponse.
 */
package com.dortevia.integration.ups;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * The answer of UPS to a shipment confirmation: the shipment's id, its charges and the digest\nthat accepts it.
 */
public class ShipmentConfirmResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String shipmentIdentificationNumber;
    /**
     * The token that accepts the shipment as confirmed.
     */
    private String shipmentDigest;
    /**
     * The amount only; the currency is read separately from currencyCode.
     */
    private Money totalCharges;
    private String currencyCode;
    /**
     * May exceed the real weight, since this is the weight UPS bills on.
     */
    private Quantity billingWeight;

    public String getShipmentIdentificationNumber() {
        return shipmentIdentificationNumber;
    }

    public void setShipmentIdentificationNumber(String shipmentIdentificationNumber) {
        this.shipmentIdentificationNumber = shipmentIdentificationNumber;
    }

    public String getShipmentDigest() {
        return shipmentDigest;
    }

    public void setShipmentDigest(String shipmentDigest) {
        this.shipmentDigest = shipmentDigest;
    }

    public Money getTotalCharges() {
        return totalCharges;
    }

    public void setTotalCharges(Money totalCharges) {
        this.totalCharges = totalCharges;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public Quantity getBillingWeight() {
        return billingWeight;
    }

    public void setBillingWeight(Quantity billingWeight) {
        this.billingWeight = billingWeight;
    }
}
