/*
 * Holds the inputs of one inventory move as a serializable bean: source and destination tag IDs,
 * destination location ID and tag number, a quantity, a note, a serial list and a transfer flag.
 * The constructor and reset() set each field to zero, false, Quantity.ZERO or null, so an instance
 * can be reused.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Quantity;
import com.dortevia.fbo.tracking.SerialBox;

import java.io.Serializable;
import java.util.List;

public class MoveData implements Serializable {

	private boolean transfer;
	private long srcTagID;
	private long dstTagID;
	private int dstLocID;
	private long dstTagNum;
	private Quantity qty;
	private String note;
	private List<SerialBox> serialList;

	public MoveData() {
		reset();
	}

	/**
	 * Final because the constructor calls it, and an override would run before a subclass's own
	 * fields were set.
	 */
	public final void reset() {
		transfer = false;
		srcTagID = 0;
		dstTagID = 0;
		dstLocID = 0;
		dstTagNum = 0;
		// Starts at Quantity.ZERO rather than null, so getQty returns null only after
		// setQty(null).
		qty = Quantity.ZERO;
		note = null;
		serialList = null;
	}

	public long getSrcTagID() {
		return srcTagID;
	}

	public void setSrcTagID(long srcTagID) {
		this.srcTagID = srcTagID;
	}

	public long getDstTagID() {
		return dstTagID;
	}

	public void setDstTagID(long dstTagID) {
		this.dstTagID = dstTagID;
	}

	public int getDstLocID() {
		return dstLocID;
	}

	public void setDstLocID(int dstLocID) {
		this.dstLocID = dstLocID;
	}

	public Quantity getQty() {
		return qty;
	}

	public void setQty(Quantity qty) {
		this.qty = qty;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public List<SerialBox> getSerialList() {
		return serialList;
	}

	public void setSerialList(List<SerialBox> serialList) {
		this.serialList = serialList;
	}

	public long getDstTagNum() {
		return dstTagNum;
	}

	public void setDstTagNum(long dstTagNum) {
		this.dstTagNum = dstTagNum;
	}

	public boolean isTransfer() {
		return transfer;
	}

	public void setTransfer(boolean transfer) {
		this.transfer = transfer;
	}
}
