/*
 * Declares the getter and setter pairs of one RMA search row. It extends FBData parameterised on
 * itself as well as Serializable, so a row can go wherever FBData<RMASearch> is expected.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FBData;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the RMA search list.
 */
public interface RMASearch extends FBData<RMASearch>, Serializable {

    int getId();

    void setId(int id);

    String getNum();

    void setNum(String num);

    String getCustomer();

    void setCustomer(String customer);

    /**
     * Stored beside the customer text, and the two are set separately.
     */
    int getCustomerID();

    void setCustomerID(int customerID);

    String getStatus();

    void setStatus(String status);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);
}
