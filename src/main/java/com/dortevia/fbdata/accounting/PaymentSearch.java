/*
 * Contract for one result row of the payment search, with a setter for every field so a query can
 * fill a row piece by piece.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FBData;
import com.dortevia.sdk.constants.PostStatusConst;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the payment viewer's search: a payment transaction with its order, customer, method
 * and whether it has been posted to the accounting system.
 */
public interface PaymentSearch extends FBData, Serializable {

    /**
     * Only the setter is declared here; getId comes from FBData.
     */
    void setId(int id);

    Money getAmount();

    void setAmount(Money amount);

    String getCustomerName();

    void setCustomerName(String customerName);

    Date getDate();

    void setDate(Date date);

    String getSoNum();

    void setSoNum(String soNum);

    /**
     * Holds the PostStatusConst constant itself rather than its numeric id.
     */
    PostStatusConst getStatus();

    void setStatus(PostStatusConst status);

    String getMethodName();

    void setMethodName(String methodName);
}
