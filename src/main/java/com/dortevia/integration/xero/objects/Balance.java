/*
 * Pair of BigDecimal amounts, outstanding and overdue, that Balances uses for receivables and
 * payables; both stay null until set, so callers must check them before any arithmetic.
 */
package com.dortevia.integration.xero.objects;

import java.math.BigDecimal;

/**
 * An amount a contact owes or is owed.
 */
public class Balance {

    private BigDecimal outstanding;
    private BigDecimal overdue;

    public BigDecimal getOutstanding() {
        return outstanding;
    }

    public void setOutstanding(BigDecimal outstanding) {
        this.outstanding = outstanding;
    }

    public BigDecimal getOverdue() {
        return overdue;
    }

    public void setOverdue(BigDecimal overdue) {
        this.overdue = overdue;
    }
}
