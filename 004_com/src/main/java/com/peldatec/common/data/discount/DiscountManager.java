/*
 * Keeps the in-memory list of discounts shown in the discount table. The list is loaded from the
 * server in one request at construction and again whenever showAll changes. Add, delete and lookup
 * work on that list by discount ID, and delete also removes the discount on the server first.
 * Table row data is built from the list in its current order.
 */
package com.peldatec.common.data.discount;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.data.IManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.eve.event.EVEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DiscountManager implements IManager
{
	private Collection<Discount> discounts = null;

	private EVEManager eveManager = null;

	private String errorMessage = "";

	/**
	 * Sent as keyShowAll when loading the discount list.
	 */
	private boolean showAll = true;

	public DiscountManager(EVEManager eveManager)
	{
		this.eveManager = eveManager;

		init(showAll);
	}

	private void init(boolean showAll)
	{
		// Get list of Discounts
		EVEvent event = eveManager.createRequest("Discount", "getAllDiscounts");
		event.add("keyShowAll", showAll);
		event = eveManager.sendAndWait(event);

		// Any reply other than success (102) leaves an empty list rather than keeping the previous
		// one.
		if (event.getMessageType() != 102)
		{
			discounts = new ArrayList<Discount>();
		}
		else
		{
			List itemAdjustRecords = event.getList("keyAllDiscounts", ItemAdjustRecord.class);
			discounts = Discount.getDiscounts(itemAdjustRecords, eveManager);
		}
	}
	public boolean add(Discount discount)
	{
		// Only saved discounts (ID above 0) are accepted; the short-circuit means an unsaved one
		// is never added to the list.
		return ((discount.getID() > 0) && discounts.add(discount));
	}
	@Override
	public boolean delete(int discountID)
	{
		for (Discount discount : discounts)
		{
			if (discount.getID() == discountID)
			{
				if (discount.delete())
				{
					discounts.remove(discount);
					// Returning right after remove ends the for-each loop, which would otherwise
					// throw on the modified collection.
					return true;
				}else{
                    errorMessage = discount.getErrorMessage();
                    return false;
                }
			}
		}
		// When no discount has that ID, this returns false and leaves errorMessage untouched.
		return false;
	}

	public Discount get(int discountID)
	{
		for (Discount discount : discounts)
		{
			if (discount.getID() == discountID)
			{
				return discount;
			}
		}
		return null;
	}
	public ArrayList<DiscountRowData> getRowData()
	{
		ArrayList<DiscountRowData> rowDataList = new ArrayList<DiscountRowData>();

		for (Discount discount : discounts)
		{
			rowDataList.add(discount.getRowData());
		}

		return rowDataList;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isShowAll() {
		return showAll;
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;

		// Reloading replaces the whole list, dropping any locally added discounts that the server
		// does not return.
		this.init(this.showAll);
	}
}
