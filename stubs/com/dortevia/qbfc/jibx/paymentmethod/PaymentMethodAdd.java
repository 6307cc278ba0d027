/*
 * Stand-in for com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodAdd, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.paymentmethod;

/**
 * A new payment method.
 */
public class PaymentMethodAdd {

    private String name;
    private boolean active;

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
