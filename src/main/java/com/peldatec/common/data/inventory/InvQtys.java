/*
 * Holds fourteen separate Quantity values behind plain getters and setters, with no arithmetic
 * between them. Setting one value never updates another, so each total or split that should be
 * reported has to be set on its own.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * The inventory totals of one part over a set of location groups: on hand, allocated, not
 * available, available, committed and on order, with allocated and on order split by order type
 * (sales, purchase, work/manufacture and transfer orders). Every total starts at zero, which is
 * what a part that is not tracked in inventory reports.
 */
public class InvQtys implements Serializable {

	/**
	 * The serialized form is read back only by a class with a matching UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each field gets its own Quantity created here, not a shared zero, so no two fields start out
	 * holding the same object.
	 */
	private Quantity qtyOnHand = new Quantity(0);
	private Quantity qtyAllocated = new Quantity(0);
	/**
	 * The four allocated splits are stored apart from qtyAllocated, and nothing here keeps their
	 * sum equal to that total.
	 */
	private Quantity qtyAllocatedSO = new Quantity(0);
	private Quantity qtyAllocatedPO = new Quantity(0);
	private Quantity qtyAllocatedWO = new Quantity(0);
	private Quantity qtyAllocatedTO = new Quantity(0);
	private Quantity qtyNotAvailable = new Quantity(0);
	private Quantity qtyAvailable = new Quantity(0);
	private Quantity qtyCommitted = new Quantity(0);
	private Quantity qtyOnOrder = new Quantity(0);
	/**
	 * As with the allocated splits, these four are not added into qtyOnOrder.
	 */
	private Quantity qtyOnOrderPO = new Quantity(0);
	private Quantity qtyOnOrderSO = new Quantity(0);
	private Quantity qtyOnOrderWO = new Quantity(0);
	private Quantity qtyOnOrderTO = new Quantity(0);

	public Quantity getQtyOnHand() {
		return qtyOnHand;
	}

	/**
	 * Stores the given reference as is, with no null or range check, so a null passed here is what
	 * the getter then returns. Every setter in this class works the same way.
	 */
	public void setQtyOnHand(Quantity qtyOnHand) {
		this.qtyOnHand = qtyOnHand;
	}

	public Quantity getQtyAllocated() {
		return qtyAllocated;
	}

	public void setQtyAllocated(Quantity qtyAllocated) {
		this.qtyAllocated = qtyAllocated;
	}

	public Quantity getQtyAllocatedSO() {
		return qtyAllocatedSO;
	}

	public void setQtyAllocatedSO(Quantity qtyAllocatedSO) {
		this.qtyAllocatedSO = qtyAllocatedSO;
	}

	public Quantity getQtyAllocatedPO() {
		return qtyAllocatedPO;
	}

	public void setQtyAllocatedPO(Quantity qtyAllocatedPO) {
		this.qtyAllocatedPO = qtyAllocatedPO;
	}

	public Quantity getQtyAllocatedWO() {
		return qtyAllocatedWO;
	}

	public void setQtyAllocatedWO(Quantity qtyAllocatedWO) {
		this.qtyAllocatedWO = qtyAllocatedWO;
	}

	public Quantity getQtyAllocatedTO() {
		return qtyAllocatedTO;
	}

	public void setQtyAllocatedTO(Quantity qtyAllocatedTO) {
		this.qtyAllocatedTO = qtyAllocatedTO;
	}

	public Quantity getQtyNotAvailable() {
		return qtyNotAvailable;
	}

	public void setQtyNotAvailable(Quantity qtyNotAvailable) {
		this.qtyNotAvailable = qtyNotAvailable;
	}

	public Quantity getQtyAvailable() {
		return qtyAvailable;
	}

	/**
	 * This value is not computed from on hand, allocated or not available; it changes only through
	 * this setter.
	 */
	public void setQtyAvailable(Quantity qtyAvailable) {
		this.qtyAvailable = qtyAvailable;
	}

	public Quantity getQtyCommitted() {
		return qtyCommitted;
	}

	public void setQtyCommitted(Quantity qtyCommitted) {
		this.qtyCommitted = qtyCommitted;
	}

	public Quantity getQtyOnOrder() {
		return qtyOnOrder;
	}

	public void setQtyOnOrder(Quantity qtyOnOrder) {
		this.qtyOnOrder = qtyOnOrder;
	}

	public Quantity getQtyOnOrderPO() {
		return qtyOnOrderPO;
	}

	public void setQtyOnOrderPO(Quantity qtyOnOrderPO) {
		this.qtyOnOrderPO = qtyOnOrderPO;
	}

	public Quantity getQtyOnOrderSO() {
		return qtyOnOrderSO;
	}

	public void setQtyOnOrderSO(Quantity qtyOnOrderSO) {
		this.qtyOnOrderSO = qtyOnOrderSO;
	}

	public Quantity getQtyOnOrderWO() {
		return qtyOnOrderWO;
	}

	public void setQtyOnOrderWO(Quantity qtyOnOrderWO) {
		this.qtyOnOrderWO = qtyOnOrderWO;
	}

	public Quantity getQtyOnOrderTO() {
		return qtyOnOrderTO;
	}

	public void setQtyOnOrderTO(Quantity qtyOnOrderTO) {
		this.qtyOnOrderTO = qtyOnOrderTO;
	}
}
