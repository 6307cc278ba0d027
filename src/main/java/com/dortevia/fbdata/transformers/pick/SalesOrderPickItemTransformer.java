/*
 * Holds the sales order identity, notes and customer data attached to one pick item, in eight
 * final fields set by the constructor and returned as they are.
 */
package com.dortevia.fbdata.transformers.pick;

import java.io.Serializable;

/**
 * The sales order, line and customer of a pick item of a sales order.
 */
public class SalesOrderPickItemTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * soId and soItemId are primitive ints, so they always have a value, whereas every String
     * field can be null because the constructor passes arguments through unchecked.
     */
    private final int soId;
    private final int soItemId;
    private final String soNum;
    private final String soNote;
    private final String soItemNote;
    private final int customerId;
    private final String customerName;
    private final String customerPartNumber;

    /**
     * Parameters follow the field order; soNote and soItemNote are adjacent Strings, so swapping
     * them compiles and goes unnoticed.
     */
    public SalesOrderPickItemTransformer(int soId, int soItemId, String soNum, String soNote,
            String soItemNote, int customerId, String customerName, String customerPartNumber) {
        this.soId = soId;
        this.soItemId = soItemId;
        this.soNum = soNum;
        this.soNote = soNote;
        this.soItemNote = soItemNote;
        this.customerId = customerId;
        this.customerName = customerName;
        this.customerPartNumber = customerPartNumber;
    }

    public int getSoId() {
        return soId;
    }

    public int getSoItemId() {
        return soItemId;
    }

    public String getSoNum() {
        return soNum;
    }

    public String getSoNote() {
        return soNote;
    }

    public String getSoItemNote() {
        return soItemNote;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPartNumber() {
        return customerPartNumber;
    }
}
