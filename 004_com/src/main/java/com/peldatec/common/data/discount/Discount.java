/*
 * Wraps one item-adjustment record as an editable discount and moves it to and from the server
 * with request/response events through the EVE manager. Loading (setID), saving and deleting each
 * send one request and then replace or reset the wrapped record from the reply. Failures are
 * reported through the returned boolean and the text left in errorMessage, or through a dialog for
 * loads. The setters normalize input before storing it: type IDs other than 10 or 20 become 20, a
 * null amount becomes zero, and negative amounts and percentages are stored as their absolute
 * value.
 */
package com.peldatec.common.data.discount;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Discount
{
	// Class logger
	private Logger logger = Logger.getLogger(getClass().getName());

	//Reference to an in-context EVEManager
	private EVEManager eveManager = null;

	// Discount record
	private ItemAdjustRecord itemAdjustRecord = new ItemAdjustRecord();

	/**
	 * Set by save and delete when they fail and never cleared, so it can still hold the text of an
	 * earlier failure.
	 */
	private String errorMessage = "";

	public Discount(EVEManager eveManager)
	{
		this.eveManager = eveManager;
		// A new discount starts as type 20 at 10 percent. DiscountRowData shows type 10 as an
		// amount and any other type as a percentage.
		setName("New Discount");
		setTypeID(20);
		setPercentage(new Percent("10%"));
	}

	/**
	 * Keeps the given record itself, so changes made through this object alter that same record.
	 */
	public Discount(EVEManager eveManager, ItemAdjustRecord itemAdjustRecord)
	{
		this.eveManager = eveManager;
		this.itemAdjustRecord = itemAdjustRecord;
	}

	public Discount(EVEManager eveManager, String name, int typeID, Money amount, Percent percentage)
	{
		this.eveManager = eveManager;
		setName(name);
		setTypeID(typeID);
		setAmount(amount);
		setPercentage(percentage);
	}

	/**
	 * Builds one Discount per record, all sharing the same EVE manager. Every element must be an
	 * ItemAdjustRecord or the cast fails.
	 */
	public static Collection<Discount> getDiscounts(Collection itemAdjustRecords, EVEManager eveManager)
	{
		ArrayList<Discount> discounts = new ArrayList<Discount>(itemAdjustRecords.size());
		Iterator iter = itemAdjustRecords.iterator();
		ItemAdjustRecord itemAdjustRecord = null;
		Discount discount = null;

		while (iter.hasNext())
		{
			itemAdjustRecord = (ItemAdjustRecord) iter.next();
			discount = new Discount(eveManager, itemAdjustRecord);
			discounts.add(discount);
		}

		return discounts;
	}

	public boolean setID(int ID)
	{
		// A non-positive ID means a new, unsaved discount: a blank record is used and no request
		// is sent.
		if (ID <= 0)
		{
			itemAdjustRecord = new ItemAdjustRecord();
			return true;
		}

		EVEvent event = eveManager.createRequest("Discount", "getDiscount");

		event.add("keyDiscountID", ID);
		event = eveManager.sendAndWait(event);

		if (event.contains("keyDiscountRecord"))
		{
			itemAdjustRecord = (ItemAdjustRecord) event.getObject("keyDiscountRecord");
		}
		else
		{
			// A reply without the record key leaves the wrapped record null, and the method
			// returns false.
			itemAdjustRecord = null;
		}

		// A dialog appears only when the reply is also an error message (type 201); other replies
		// without a record return false with no dialog.
		if ((itemAdjustRecord == null) && (event.getMessageType() == 201))
		{
			JOptionPane.showMessageDialog(
					null,
					event.getString(
					"errorMessage"), "Discount Error",
					JOptionPane.ERROR_MESSAGE);
		}

		return (itemAdjustRecord != null);
	}

	public int getID()
	{
		return itemAdjustRecord.getID();
	}

	public boolean save()
	{
		try
		{
			// Build save request
			EVEvent event = eveManager.createRequest("Discount", "saveDiscount");
			event.addObject("keyDiscountRecord", itemAdjustRecord);
			event = eveManager.sendAndWait(event);

			// 102 is the success message type. Error code 11 gets a fixed duplicate-name message;
			// other errors pass the server's text through.
			if (event.getMessageType() != 102)
			{
				if (event.getInt("errorCode") == 11)
				{ // ITS A DUPLICATE NAME
					errorMessage = "The specified Discount Name already exists.  Please select another name.";
					return false;
				}
				else
				{
					errorMessage = event.getString("errorMessage");
					return false;
				}
			}
			// The server's copy replaces the local record, so any fields the server set during the
			// save are reflected here.
			itemAdjustRecord = (ItemAdjustRecord) event.getObject("keyDiscountRecord");
		}
		catch (ExceptionMainFree e)
		{
			logger.severe(e.getMessage());
			return(false);
		}

		return(true);
	}

	public boolean delete()
	{
		boolean retValue = false;
		// build delete request
		EVEvent event = eveManager.createRequest("Discount", "deleteDiscount");
		event.add("keyDiscountID", itemAdjustRecord.getID());
		EVEvent response = eveManager.sendAndWait(event);

		int msgType = response.getMessageType();
		// Message types other than 102 and 201 fall through, returning false and leaving
		// errorMessage unchanged.
		switch (msgType)
		{
			case 102: // Successful transmit
				// A blank record replaces the deleted one, so getID afterwards returns the blank
				// record's ID.
				itemAdjustRecord = new ItemAdjustRecord();
				retValue = true;
				break;
			case 201: // Exception in delete
				switch (response.getInt("errorCode"))
				{
					case 1:
					case 12:
						errorMessage = ErrorHandler.getExceptionMsg(response);
						break;
					default:
					errorMessage = "Unable to delete Discount";
				}
				retValue = false;
				break;
		}

		return retValue;
	}

	/**
	 * Get a DiscountRowData object that can be used to build a row in the discount table.
	 * @return
	 */
	public DiscountRowData getRowData()
	{
		DiscountRowData rowData = new DiscountRowData(
				itemAdjustRecord.getID(),
				itemAdjustRecord.getName(),
				itemAdjustRecord.getDescription(),
				itemAdjustRecord.getTypeID(),
				itemAdjustRecord.getAmount(),
				itemAdjustRecord.getPercentage(),
				itemAdjustRecord.getTaxableFlag(),
				getIncomeAccountID(),
				getExpenseAccountID(),
				itemAdjustRecord.getActiveFlag());
		return rowData;
	}

	public String getName()
	{
		return itemAdjustRecord.getName();
	}

	public void setName(String name)
	{
		itemAdjustRecord.setName(name);
	}

	public String getDescription()
	{
		return itemAdjustRecord.getDescription();
	}

	public void setDescription(String description)
	{
		itemAdjustRecord.setDescription(description);
	}

	public boolean getTaxableFlag()
	{
		return itemAdjustRecord.getTaxableFlag();
	}

	public void setTaxableFlag(boolean flag)
	{
		itemAdjustRecord.setTaxableFlag(flag);
	}

	public boolean getActiveFlag()
	{
		return itemAdjustRecord.getActiveFlag();
	}

	public void setActiveFlag(boolean flag)
	{
		itemAdjustRecord.setActiveFlag(flag);
	}

	public int getTypeID()
	{
		return itemAdjustRecord.getTypeID();
	}

	public void setTypeID(int typeID)
	{
		// Only types 10 and 20 are valid; anything else falls back to 20
		if(typeID != 10 && typeID!= 20){
			typeID = 20;
			  }
		itemAdjustRecord.setTypeID(typeID);
	}

	public Money getAmount()
	{
		return itemAdjustRecord.getAmount();
	}

	public void setAmount(Money amount)
	{
		// A null amount is stored as zero and a negative one as its absolute value; for example,
		// -5.00 is stored as 5.00.
		if(amount==null){
			amount = new Money(0L);
		}
			if (amount.isNegative()) {
				amount = amount.negate();
			}

		itemAdjustRecord.setAmount(amount);
	}

	public Percent getPercentage()
	{
		return itemAdjustRecord.getPercentage();
	}

	public void setPercentage(Percent percentage)
	{
		  // Negative percentages are stored as positive, so -10% becomes 10%.
		  if (percentage.isNegative()) {
		    percentage = percentage.negate();
		  }
		itemAdjustRecord.setPercentage(percentage);
	}

	public EVEManager getEveManager()
	{
		return eveManager;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public int getIncomeAccountID() {
		return itemAdjustRecord.getIncomeAsAccountID();
	}

	public void setIncomeAccountID(int newAccountID) {
		itemAdjustRecord.setIncomeAsAccountID(newAccountID);
	}

	public int getExpenseAccountID() {
		return itemAdjustRecord.getExpenseAsAccountID();
	}

	public void setExpenseAccountID(int newAccountID) {
		itemAdjustRecord.setExpenseAsAccountID(newAccountID);
	}
}
