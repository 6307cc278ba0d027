/*
 * Holds one UPS service's rate for a shipment: service code and name, total charge with currency,
 * billing weight and guaranteed transit days. It is a serializable bean, so a list of these can
 * stand for alternative services side by side.
 */
package com.dortevia.integration.ups;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * The rate UPS gives for a shipment with one service.
 */
public class RatedShipment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serviceCode;
    private String serviceDescription;
    /**
     * Money holds the amount, while the currency travels separately as a code string beside it.
     */
    private Money totalCharges;
    private String currencyCode;
    /**
     * The weight UPS bills on, which may differ from the actual package weight.
     */
    private Quantity billingWeight;
    /**
     * Days to delivery that UPS guarantees; empty when none.
     */
    private String guaranteedDaysToDelivery;

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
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

    public String getGuaranteedDaysToDelivery() {
        return guaranteedDaysToDelivery;
    }

    public void setGuaranteedDaysToDelivery(String guaranteedDaysToDelivery) {
        this.guaranteedDaysToDelivery = guaranteedDaysToDelivery;
    }
}
