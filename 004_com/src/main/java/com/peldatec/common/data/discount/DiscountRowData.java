/*
 * Holds one discount's values as a table row and converts them to and from the six-column array
 * the table uses: name, description, type label, value, taxable flag and ID. The value column
 * depends on the type, showing the amount for type 10 and a formatted percentage otherwise.
 * Account IDs and the active flag are carried but are not part of the array.
 */
package com.peldatec.common.data.discount;

import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.text.DecimalFormat;

public class DiscountRowData implements TableRowData, Serializable
{

	/**
	 * -1 until a real ID is supplied by the constructor, setID or setData.
	 */
	private int ID = -1;

	private String name = "";

	private String description = "";

	private int type = 10;

	private Money amount = null;

	private Percent percentage = new Percent(0L);

	private boolean taxableFlag = true;

	private int incomeAccountID = 0;

	private int expenseAccountID = 0;

	private boolean activeFlag = true;

	public DiscountRowData()
	{
	}

	public DiscountRowData(int ID, String name, String description, int type, Money amount, Percent percentage, boolean taxableFlag, int incomeAccount, int expenseAccount, boolean activeFlag)
	{
		this.ID = ID;
		this.name = name;
		this.description = description;
		this.type = type;
		this.amount = amount;
		this.percentage = percentage;
		this.taxableFlag = taxableFlag;
		this.incomeAccountID = incomeAccount;
		this.expenseAccountID = expenseAccount;
		this.activeFlag = activeFlag;
	}

	public Object[] getData()
	{
		Object value = null;

		// Type 10 shows the amount, any other type the formatted percentage
		if(type == 10)
			value = amount;
		else
		{
			// The % suffix in the pattern makes DecimalFormat multiply by 100, keeping up to four
			// decimals and dropping trailing zeros.
			DecimalFormat df = new DecimalFormat("0.####%");
			value = df.format(percentage);
		}

		return new Object[]
		{
			name, description, ItemAdjustTypeConst.getString(type), value, taxableFlag, ID
		};
	}

	public void setData(Object[] data)
	{
		name = (String) data[0];
		description = (String) data[1];
		// Only the exact label of type 10 selects an amount. Every other label becomes type 20,
		// and column 3 must then be a String that the Percent constructor parses.
		if(data[2].equals(ItemAdjustTypeConst.getString(10)))
		{
				type = 10;
				amount = (Money) data[3];
		}
		else
		{
			type = 20;
			percentage = new Percent((String) data[3]);
		}
		taxableFlag = (Boolean) data[4];
		// Column 5 is unboxed, so it must be a non-null Integer. The account IDs and the active
		// flag are not changed by setData.
		ID = (Integer) data[5];
	}

	public Object[] getData(int view)
	{
		return getData();
	}

	/**
	 * Single-cell edits are ignored, so changes reach this object only through setData or the
	 * setters.
	 */
	public void setValueAt(int column, Object data)
	{
	}

	public void setValueAt(int view, int column, Object data)
	{
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int ID)
	{
		this.ID = ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public Money getAmount()
	{
		return amount;
	}

	public void setAmount(Money amount)
	{
		this.amount = amount;
	}

	public Percent getPercentage()
	{
		return percentage;
	}

	public void setPercentage(Percent percentage)
	{
		this.percentage = percentage;
	}

	public boolean getTaxableFlag()
	{
		return taxableFlag;
	}

	public void setTaxableFlat(boolean flag)
	{
		taxableFlag = flag;
	}

	public int getIncomeAccountID()
	{
		return incomeAccountID;
	}

	public int getExpenseAccountID()
	{
		return expenseAccountID;
	}

	public void setActiveFlag(boolean activeFlag) {
		this.activeFlag = activeFlag;
	}

	public boolean getActiveFlag(){
		return this.activeFlag;
	}
}
