/*
 * Stand-in for com.dortevia.qbfc.jibx.payment.ReceivePaymentMod, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.payment;

import com.dortevia.qbfc.jibx.AppliedToTxnMod;
import com.dortevia.qbfc.jibx.txn.TxnCoreMod;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes to a customer payment.
 */
public class ReceivePaymentMod {

    private TxnCoreMod txnCoreMod;
    private final List<AppliedToTxnMod> appliedToTxnModList = new ArrayList<>();

    public void setTxnCoreMod(TxnCoreMod txnCoreMod) {
        this.txnCoreMod = txnCoreMod;
    }

    public void addAppliedToTxnMod(AppliedToTxnMod appliedToTxnMod) {
        appliedToTxnModList.add(appliedToTxnMod);
    }
}
