/*
 * Holds one returnable sales order line as values fixed by the constructor, keyed by soItemId and,
 * once it has shipped, by shipItemId as well. A single uomId and uomCode travel with the row, so
 * qtyFulfilled and qtyShipped carry no unit of their own.
 */
package com.dortevia.fbdata.transformers.sales;

import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * A sold line of a product to a customer that can be returned: the sales order item, and the
 * shipment line it went out on when there is one (ship values are null or zero otherwise).
 */
public class SoItemListTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int soId;
    private final String soNum;
    private final int soItemId;
    /**
     * Integer so that a line that never shipped can hold null; unboxing it into an int throws
     * NullPointerException on such a row.
     */
    private final Integer shipItemId;
    private final String customerName;
    private final Date dateLastFulfillment;
    private final Date dateShipped;
    /**
     * Both Quantity values are kept as passed; nothing here adds, compares or converts them, so a
     * reader needs uomId to interpret either one.
     */
    private final Quantity qtyFulfilled;
    private final Quantity qtyShipped;
    private final int uomId;
    private final String uomCode;

    /**
     * Positional arguments with two adjacent Dates and two adjacent Quantities, so swapping
     * dateLastFulfillment with dateShipped, or qtyFulfilled with qtyShipped, compiles without
     * warning.
     */
    public SoItemListTransformer(int soId, String soNum, int soItemId, Integer shipItemId,
            String customerName, Date dateLastFulfillment, Date dateShipped, Quantity qtyFulfilled,
            Quantity qtyShipped, int uomId, String uomCode) {
        this.soId = soId;
        this.soNum = soNum;
        this.soItemId = soItemId;
        this.shipItemId = shipItemId;
        this.customerName = customerName;
        this.dateLastFulfillment = dateLastFulfillment;
        this.dateShipped = dateShipped;
        this.qtyFulfilled = qtyFulfilled;
        this.qtyShipped = qtyShipped;
        this.uomId = uomId;
        this.uomCode = uomCode;
    }

    public int getSoId() {
        return soId;
    }

    public String getSoNum() {
        return soNum;
    }

    public int getSoItemId() {
        return soItemId;
    }

    public Integer getShipItemId() {
        return shipItemId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public Date getDateLastFulfillment() {
        return dateLastFulfillment;
    }

    public Date getDateShipped() {
        return dateShipped;
    }

    public Quantity getQtyFulfilled() {
        return qtyFulfilled;
    }

    public Quantity getQtyShipped() {
        return qtyShipped;
    }

    public int getUomId() {
        return uomId;
    }

    public String getUomCode() {
        return uomCode;
    }
}
