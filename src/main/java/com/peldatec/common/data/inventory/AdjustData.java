/*
 * Holds the inputs of one inventory adjustment as a mutable, serializable bean, and keeps the
 * chosen tag consistent with the chosen part.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.SerialBox;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AdjustData implements Serializable
{
	private boolean				cycle;
	private Quantity			qty;
	private String				note;
	private Money			unitCost;
	private Date				date;
	private int					customerID;
	private int					qbClassID;
	private Tag					tag;
	private PartFpo			partFpo;
	private List<SerialBox>	serialList;

	public AdjustData()
	{
		// Uses the same defaults that reset restores, so a new instance matches a reset one.
		reset();
	}

	public void reset()
	{
		// Defaults are cycle on, zero quantity, the current time, both IDs at -1, and every other
		// field null.
		this.cycle = true;
		this.partFpo = null;
		this.tag = null;
		this.qty = new Quantity( 0L );
		this.note = null;
		this.serialList = null;
		this.unitCost = null;
		this.date = new Date();
		this.customerID = -1;
		this.qbClassID = -1;
	}

	public Tag getTag()
	{
		return tag;
	}

	public void setTag( Tag tag )
	{
		this.tag = tag;
	}

	public Quantity getQty()
	{
		return qty;
	}

	public void setQty( Quantity qty )
	{
		this.qty = qty;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote( String note )
	{
		this.note = note;
	}

	public List<SerialBox> getSerialList()
	{
		return serialList;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show through getSerialList.
	 */
	public void setSerialNums( List<SerialBox> serialList )
	{
		this.serialList = serialList;
	}

	public boolean isCycle()
	{
		return cycle;
	}

	public void setCycle( boolean cycle )
	{
		this.cycle = cycle;
	}

	public PartFpo getPart()
	{
		return partFpo;
	}

	public void setPart( PartFpo partFpo )
	{
		this.partFpo = partFpo;
		// A null part always clears the tag; otherwise the tag stays only if its part ID matches,
		// e.g. a tag of part 7 with new part 9 is cleared. setTag does no such check, so a tag set
		// after the part is kept even if it belongs to another part.
		if ( partFpo == null || tag != null && tag.getPartID() != this.partFpo.getId() )
		{
			tag = null;
		}
	}

	public Money getUnitCost()
	{
		return unitCost;
	}

	public void setUnitCost( Money unitCost )
	{
		this.unitCost = unitCost;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}

	public Date getDate()
	{
		return date;
	}

	public int getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID( int customerID )
	{
		this.customerID = customerID;
	}

	public int getQbClassID()
	{
		return qbClassID;
	}

	public void setQbClassID( int qbClassID )
	{
		this.qbClassID = qbClassID;
	}
}
