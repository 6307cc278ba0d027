/*
 * Holds a receipt's id, order type, status and the order numbers and party names that go with it,
 * and turns the two numeric codes into display text on demand. Order type names come from
 * OrderTypeConst, while status names come from a fixed switch in this class.
 */
package com.dortevia.fbdata.transformers.receiving;

import com.dortevia.sdk.constants.OrderTypeConst;

import java.io.Serializable;

/**
 * A receipt found by the receiving search, with the number and other party of its order: the
 * purchase order and vendor, the sales order (a return) and customer, or the transfer order.
 */
public class ReceiptSearchTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int receiptId;

    private final int orderTypeId;

    private final int statusId;

    private final String poNum;

    private final String vendorName;

    private final String soNum;

    private final String customerName;

    /**
     * Each order number and party name is passed through unchecked, so any of them can be set or
     * null; nothing ties them to orderTypeId.
     */
    private final String xoNum;

    public ReceiptSearchTransformer(int receiptId, int orderTypeId, int statusId, String poNum,
            String vendorName, String soNum, String customerName, String xoNum) {
        this.receiptId = receiptId;
        this.orderTypeId = orderTypeId;
        this.statusId = statusId;
        this.poNum = poNum;
        this.vendorName = vendorName;
        this.soNum = soNum;
        this.customerName = customerName;
        this.xoNum = xoNum;
    }

    public int getReceiptId() {
        return receiptId;
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public int getStatusId() {
        return statusId;
    }

    public String getPoNum() {
        return poNum;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getSoNum() {
        return soNum;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getXoNum() {
        return xoNum;
    }

    /**
     * @return the short name of the order type ("PO", "SO" or "TO")
     */
    public String getOrderType() {
        // A null lookup result becomes an empty string, so this getter never throws on a null
        // lookup.
        OrderTypeConst orderType = OrderTypeConst.getConstant(orderTypeId);
        return orderType == null ? "" : orderType.getName();
    }

    /**
     * @return the name of the receipt's status: 10 Entered, 20 Reconciled, 30 Received,
     *         40 Fulfilled
     */
    public String getReceiptStatusName() {
        // Any code outside the four cases, such as 0 or 15, falls to default and gives an empty
        // string; a new status code needs its own case here.
        switch (statusId) {
            case 10:
                return "Entered";
            case 20:
                return "Reconciled";
            case 30:
                return "Received";
            case 40:
                return "Fulfilled";
            default:
                return "";
        }
    }
}
