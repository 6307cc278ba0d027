/*
 * Maps the qtyinventory database view as a read-only Hibernate entity keyed by part and location
 * group through the nested Key class. Hibernate builds rows with the no-arg constructor and fills
 * the fields directly. The full constructor lets callers build rows by hand, such as totals over
 * several groups. Those hand-built rows leave locationGroupId at 0. Every getter returns its field
 * as stored, so a null quantity passed to the constructor stays null.
 */
package com.dortevia.fbdata.views;

import com.peldatec.util.Quantity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.Immutable;

/**
 * A row of the qtyinventory view: the inventory quantities of a part in a location group, in the
 * part's UOM. On hand and not available come from the tags (not available: in locations that do
 * not count as available); allocated is what open orders take out of the group (sales, purchase
 * credit returns, transfers from the group, raw goods of manufacture orders), on order what open
 * orders bring in (purchases, sales credit returns, transfers to the group, finished goods of
 * manufacture orders); drop ship is what open drop-ship sales lines still ship. Callers may also
 * build a row of sums over several groups.
 */
@Entity
@Immutable
@Table(name = "qtyinventory")
@IdClass(QtyInventoryViewFpo.Key.class)
public class QtyInventoryViewFpo implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private int partId;

    @Id
    private int locationGroupId;

    private Quantity qtyOnHand;

    private Quantity qtyNotAvailable;

    private Quantity qtyDropShip;

    private Quantity qtyAllocatedPo;

    private Quantity qtyAllocatedSo;

    private Quantity qtyAllocatedTo;

    private Quantity qtyAllocatedMo;

    private Quantity qtyOnOrderPo;

    private Quantity qtyOnOrderSo;

    private Quantity qtyOnOrderTo;

    private Quantity qtyOnOrderMo;

    /**
     * JPA requires a no-arg constructor to instantiate rows read from the view.
     */
    public QtyInventoryViewFpo() {
    }

    /**
     * A row of quantities of the part that are not tied to one location group (e.g. sums over
     * several groups).
     */
    public QtyInventoryViewFpo(int partId, Quantity qtyOnHand, Quantity qtyNotAvailable, Quantity qtyDropShip,
            Quantity qtyAllocatedPo, Quantity qtyAllocatedSo, Quantity qtyAllocatedTo, Quantity qtyAllocatedMo,
            Quantity qtyOnOrderPo, Quantity qtyOnOrderSo, Quantity qtyOnOrderTo, Quantity qtyOnOrderMo) {
        // locationGroupId is never set here and stays 0. For example, a total for part 7 built
        // this way has the key (7, 0), the same as every other total built this way for part 7.
        this.partId = partId;
        // Each quantity is stored exactly as given, with no copy and no null replacement.
        this.qtyOnHand = qtyOnHand;
        this.qtyNotAvailable = qtyNotAvailable;
        this.qtyDropShip = qtyDropShip;
        this.qtyAllocatedPo = qtyAllocatedPo;
        this.qtyAllocatedSo = qtyAllocatedSo;
        this.qtyAllocatedTo = qtyAllocatedTo;
        this.qtyAllocatedMo = qtyAllocatedMo;
        this.qtyOnOrderPo = qtyOnOrderPo;
        this.qtyOnOrderSo = qtyOnOrderSo;
        this.qtyOnOrderTo = qtyOnOrderTo;
        this.qtyOnOrderMo = qtyOnOrderMo;
    }

    public int getPartId() {
        return partId;
    }

    public int getLocationGroupId() {
        return locationGroupId;
    }

    public Quantity getQtyOnHand() {
        return qtyOnHand;
    }

    public Quantity getQtyNotAvailable() {
        return qtyNotAvailable;
    }

    public Quantity getQtyDropShip() {
        return qtyDropShip;
    }

    public Quantity getQtyAllocatedPo() {
        return qtyAllocatedPo;
    }

    public Quantity getQtyAllocatedSo() {
        return qtyAllocatedSo;
    }

    public Quantity getQtyAllocatedTo() {
        return qtyAllocatedTo;
    }

    public Quantity getQtyAllocatedMo() {
        return qtyAllocatedMo;
    }

    public Quantity getQtyOnOrderPo() {
        return qtyOnOrderPo;
    }

    public Quantity getQtyOnOrderSo() {
        return qtyOnOrderSo;
    }

    public Quantity getQtyOnOrderTo() {
        return qtyOnOrderTo;
    }

    public Quantity getQtyOnOrderMo() {
        return qtyOnOrderMo;
    }

    /**
     * The key of a row: one row per part and location group.
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private int partId;

        private int locationGroupId;

        /**
         * Needed by JPA, which creates keys reflectively before filling their fields.
         */
        public Key() {
        }

        public Key(int partId, int locationGroupId) {
            this.partId = partId;
            this.locationGroupId = locationGroupId;
        }

        @Override
        public boolean equals(Object obj) {
            // The pattern-matching instanceof rejects null and other types before both fields are
            // compared. Key(5, 2) equals Key(5, 2) but not Key(2, 5).
            return obj instanceof Key other && partId == other.partId && locationGroupId == other.locationGroupId;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal keys always land in the
            // same bucket.
            return Objects.hash(partId, locationGroupId);
        }
    }
}
