/*
 * Stand-in for com.dortevia.qbfc.jibx.payment.ReceivePaymentAdd, one of the qbXML message objects
 * of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.payment;

import com.dortevia.qbfc.jibx.AppliedToTxnAdd;
import com.dortevia.qbfc.jibx.GenericListRef;

import java.util.ArrayList;
import java.util.List;

/**
 * A new customer payment.
 */
public class ReceivePaymentAdd {

    private GenericListRef customerRef;
    private GenericListRef ARAccountRef;
    private String txnDate;
    private String refNumber;
    private GenericListRef paymentMethodRef;
    private String memo;
    private GenericListRef depositToAccountRef;
    private double exchangeRate;
    private String totalAmount;
    private boolean autoApply;
    private final List<AppliedToTxnAdd> appliedToTxnAddList = new ArrayList<>();

    public void setCustomerRefFullName(String fullName) {
        if (customerRef == null) {
            customerRef = new GenericListRef();
        }
        customerRef.setFullName(fullName);
    }

    public void setCustomerRefListID(String listID) {
        if (customerRef == null) {
            customerRef = new GenericListRef();
        }
        customerRef.setListID(listID);
    }

    public void setARAccountRefListID(String listID) {
        if (ARAccountRef == null) {
            ARAccountRef = new GenericListRef();
        }
        ARAccountRef.setListID(listID);
    }

    public void setTxnDate(String txnDate) {
        this.txnDate = txnDate;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public void setPaymentMethodRefFullName(String fullName) {
        if (paymentMethodRef == null) {
            paymentMethodRef = new GenericListRef();
        }
        paymentMethodRef.setFullName(fullName);
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setDepositToAccountRefListID(String listID) {
        if (depositToAccountRef == null) {
            depositToAccountRef = new GenericListRef();
        }
        depositToAccountRef.setListID(listID);
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
    }

    public void addAppliedToTxnAdd(AppliedToTxnAdd appliedToTxnAdd) {
        appliedToTxnAddList.add(appliedToTxnAdd);
    }
}
