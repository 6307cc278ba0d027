/*
 * Stand-in for com.dortevia.qbfc.jibx.journal.DebitCreditGroup, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.journal;

/**
 * A debit line and the credit line that balances it.
 */
public class DebitCreditGroup {

    private JournalDebitLine debit;
    private JournalCreditLine credit;

    public DebitCreditGroup(JournalDebitLine debit, JournalCreditLine credit) {
        this.debit = debit;
        this.credit = credit;
    }

    public JournalDebitLine getDebit() {
        return debit;
    }

    public JournalCreditLine getCredit() {
        return credit;
    }
}
