/*
 * Carries one journal line: a signed amount posted to an account code, an optional description and
 * the tracking categories the line is tracked by. The sign of lineAmount alone tells a debit from
 * a credit, so a credit is set as a negative amount rather than through a separate flag.
 */
package com.dortevia.integration.xero.objects;

import java.math.BigDecimal;

/**
 * A line of a manual journal: an amount (debit positive, credit negative) to an account.
 */
public class ManualJournalLine {

    private BigDecimal lineAmount;
    private String accountCode;
    private String description;
    /**
     * Each entry names a category and, through its option field, the option this line is tracked
     * by.
     */
    private ArrayOfTrackingCategory trackingCategories;

    public BigDecimal getLineAmount() {
        return lineAmount;
    }

    public void setLineAmount(BigDecimal lineAmount) {
        this.lineAmount = lineAmount;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayOfTrackingCategory getTrackingCategories() {
        return trackingCategories;
    }

    public void setTrackingCategories(ArrayOfTrackingCategory trackingCategories) {
        this.trackingCategories = trackingCategories;
    }
}
