/*
 * Mutable bean for one line of an invoice, credit note or bank transaction: quantity and unit
 * price, account and tax codes, amount fields and tracking, plus an int linking back to a sales
 * order item. No field is checked, and nothing here computes lineAmount or taxAmount from the
 * others.
 */
package com.dortevia.integration.xero.objects;

import java.math.BigDecimal;

/**
 * A line of an invoice, credit note or bank transaction.
 */
public class LineItem {

    private String description;
    /**
     * quantity, unitAmount, taxAmount and lineAmount are BigDecimal so that money and quantities
     * stay exact; each is null until set.
     */
    private BigDecimal quantity;
    private BigDecimal unitAmount;
    private String accountCode;
    /**
     * A plain string code rather than an enum, so any value is stored unchecked.
     */
    private String taxType;
    private BigDecimal taxAmount;
    private BigDecimal lineAmount;
    private ArrayOfTrackingCategory tracking;
    /**
     * The sales order item the line was made from; kept here only, not sent to Xero.
     */
    private int soItemId;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getUnitAmount() {
        return unitAmount;
    }

    public void setUnitAmount(BigDecimal unitAmount) {
        this.unitAmount = unitAmount;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getLineAmount() {
        return lineAmount;
    }

    public void setLineAmount(BigDecimal lineAmount) {
        this.lineAmount = lineAmount;
    }

    public ArrayOfTrackingCategory getTracking() {
        return tracking;
    }

    public void setTracking(ArrayOfTrackingCategory tracking) {
        this.tracking = tracking;
    }

    /**
     * An int, so 0 is returned when the item was never set; there is no null to mark it as
     * missing.
     */
    public int getSoItemId() {
        return soItemId;
    }

    public void setSoItemId(int soItemId) {
        this.soItemId = soItemId;
    }
}
