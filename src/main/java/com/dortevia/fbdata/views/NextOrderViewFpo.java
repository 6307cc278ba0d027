/*
 * Maps the nextorderview database view as a read-only Hibernate entity with one row per order
 * line. It has getters only, so field values come solely from the persistence provider. Because of
 * @Immutable, Hibernate never writes changes to these rows back. The two quantity getters replace
 * a null column with zero; the other getters return what was read.
 */
package com.dortevia.fbdata.views;

import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.annotations.Immutable;

/**
 * A row of the nextorderview view: an open purchase order line that brings a part in, with its
 * order, the quantities in the line's UOM and the part's UOM to convert them to.
 */
@Entity
@Immutable
@Table(name = "nextorderview")
public class NextOrderViewFpo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The order line id is the key, so an order with three open lines yields three rows that share
     * orderId.
     */
    @Id
    private int orderItemId;

    /** The id of the order. */
    private int orderId;

    /** The OrderTypeConst id of the order. */
    private int typeId;

    @Column(length = 25)
    private String num;

    private int partId;

    private int locationGroupId;

    private int orderItemUomId;

    private int partUomId;

    private Quantity qtyToFulfill;

    private Quantity qtyFulfilled;

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateScheduledFulfillment;

    @Column(length = 1024)
    private String note;

    public int getOrderItemId() {
        return orderItemId;
    }

    /**
     * @return the id of the order the line belongs to
     */
    public int getId() {
        // Rows of the same order all return the same value here, so it cannot identify a row;
        // getOrderItemId does.
        return orderId;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getNum() {
        return num;
    }

    public int getPartId() {
        return partId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public int getOrderItemUomId() {
        return orderItemUomId;
    }

    public int getPartUomId() {
        return partUomId;
    }

    public Quantity getQtyToFulfill() {
        // A null column comes back as Quantity.ZERO, so arithmetic needs no null check. For
        // example, with 10 to fulfill and a null fulfilled column, 10 minus getQtyFulfilled()
        // gives 10. getQtyFulfilled works the same way.
        return qtyToFulfill == null ? Quantity.ZERO : qtyToFulfill;
    }

    public Quantity getQtyFulfilled() {
        return qtyFulfilled == null ? Quantity.ZERO : qtyFulfilled;
    }

    public Date getDateScheduledFulfillment() {
        return dateScheduledFulfillment;
    }

    public String getNote() {
        return note;
    }
}
