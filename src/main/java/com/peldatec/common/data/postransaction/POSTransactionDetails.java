/*
 * Serializable holder that pairs a list of POS transaction records with a list of payment method
 * names; the constructor keeps both list references as passed, without copying, and the getters
 * hand back those same lists.
 */
package com.peldatec.common.data.postransaction;

import com.dortevia.fbdata.sales.PosTransactionFpo;

import java.io.Serializable;
import java.util.List;

public class POSTransactionDetails implements Serializable {
    private List<PosTransactionFpo> posTransactionFpoList;
    private List<String> paymentMethodNames;


    public POSTransactionDetails(List<PosTransactionFpo> posTransactionFpoList, List<String> paymentMethodNames) {
        this.posTransactionFpoList = posTransactionFpoList;
        this.paymentMethodNames = paymentMethodNames;
    }

    public List<PosTransactionFpo> getPosTransactionFpoList() {
        return posTransactionFpoList;
    }

    public List<String> getPaymentMethodNames() {
        return paymentMethodNames;
    }
}
