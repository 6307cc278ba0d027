/*
 * Declares the shape of one receipt row in a search result: order type, order number, receipt
 * status and vendor name, all as text. getId comes from FBData, and this interface adds setId.
 */
package com.dortevia.fbdata.warehouse;

import com.dortevia.fbdata.FBData;

import java.io.Serializable;

/**
 * A receipt as listed in receiving searches.
 */
public interface ReceivingSearch extends FBData<ReceivingSearch>, Serializable {

    void setId(int id);

    /**
     * The order type is held as display text rather than a constant id.
     */
    String getOrderType();

    void setOrderType(String orderType);

    String getOrderNum();

    void setOrderNum(String orderNum);

    String getReceiptStatus();

    void setReceiptStatus(String receiptStatus);

    String getVendorName();

    void setVendorName(String vendorName);
}
