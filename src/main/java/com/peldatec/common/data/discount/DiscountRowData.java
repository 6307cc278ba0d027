/*
 * Holds one discount's settings and converts them to and from a six-cell table row. getData builds
 * the row for display, and setData reads an edited row back in the same column order: name,
 * description, type name, value, taxable flag, ID. The value cell depends on the type: it holds
 * the Money amount for an amount discount and otherwise a formatted percentage string. The tax
 * rate, account IDs and active flag are not in the row.
 */
package com.peldatec.common.data.discount;

import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.text.DecimalFormat;

/** 
 * This class holds the data for a row in the discount table.
 */
public class DiscountRowData implements TableRowData, Serializable {
	/**
	 * A value of -1 marks a discount that has no ID yet.
	 */
	private int ID = -1;
	private String name = "";
	private String description = "";
	private int type = 10;
	/**
	 * Stays null until it is set, so getData puts null in the value cell for an amount-type
	 * discount that has no amount.
	 */
	private Money amount = null;
	private Percent percentage = new Percent(0L);
	private boolean taxableFlag = true;
	private int taxRateID = 0;
	private int incomeAccountID = 0;
	private int expenseAccountID = 0;
	private boolean activeFlag = true;
	
	public DiscountRowData() {};
	
	public DiscountRowData(
			int ID, 
			String name, 
			String description, 
			int type, 
			Money amount, 
			Percent percentage, 
			boolean taxableFlag, 
			int taxRateID, 
			int incomeAccount,
			int expenseAccount,
			boolean activeFlag) {
		this.ID = ID;
		this.name = name;
		this.description = description;
		this.type = type;
		this.amount = amount;
		this.percentage = percentage;
		this.taxableFlag = taxableFlag;
		this.taxRateID = taxRateID;
		this.incomeAccountID = incomeAccount;
		this.expenseAccountID = expenseAccount;
		this.activeFlag = activeFlag;
	}
	
	public Object[] getData() {
		Object[] dataArray;
		Object value;
		// Any type other than AMOUNT is shown as a percentage.
		if(type == ItemAdjustTypeConst.AMOUNT.getId())
			value = amount;
		else {
			// The % suffix makes DecimalFormat multiply by 100 and keep up to four decimals, so a
			// numeric value of 0.125 is shown as "12.5%".
			DecimalFormat df = new DecimalFormat( "0.####%" );
			value = df.format(percentage);
		}
		
		dataArray = new Object[6];
		dataArray[0] = name;
		dataArray[1] = description;
		dataArray[2] = ItemAdjustTypeConst.getConstant(type).getName();
		dataArray[3] = value; 
		dataArray[4] = taxableFlag;
		dataArray[5] = ID;
		
		return dataArray;
	}

	/**
	 * The cells must follow getData's order and types, or the casts throw ClassCastException.
	 */
	public void setData(Object[] data) {
		name = (String) data[0];
		description = (String) data[1];
		// Any type name other than AMOUNT's is treated as a percentage. Only the matching field is
		// updated, and the other one keeps its old value.
		if (data[2].equals(ItemAdjustTypeConst.AMOUNT.getName())) {
			type = ItemAdjustTypeConst.AMOUNT.getId();
			amount = (Money) data[3];
		} else {
			type = ItemAdjustTypeConst.PERCENTAGE.getId();
			// The cell is the string produced by getData, so it is parsed back into a Percent
			// here.
			percentage = new Percent((String) data[3]);
		}
		taxableFlag = ((Boolean) data[4]).booleanValue();
		ID = ((Integer) data[5]).intValue();
	}
	/**
	 * The view argument is ignored, so every view gets the same row.
	 */
	public Object[] getData(int view) {
		return getData();
	}
	public void setValueAt(int column, Object data) {
	}
	public void setValueAt(int view, int column, Object data) {
	}
	
	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Money getAmount() {
		return amount;
	}

	public void setAmount(Money amount) {
		this.amount = amount;
	}

	public Percent getPercentage() {
		return percentage;
	}

	public void setPercentage(Percent percentage) {
		this.percentage = percentage;
	}

	public boolean getTaxableFlag() {
		return taxableFlag;
	}

	public void setTaxableFlag(boolean flag) {
		taxableFlag = flag;
	}
	
	public void setTaxRateID(int id){
	  taxRateID = id;
	}
	
	public int getTaxRateID(){
		return taxRateID;
	}


	public int getIncomeAccountID() {
		return incomeAccountID;
	}
	
	public int getExpenseAccountID() {
		return expenseAccountID;
	}

	/**
	 * @param activeFlag The activeFlag to set.
	 */
	public void setActiveFlag(boolean activeFlag) {
		this.activeFlag = activeFlag;
	}

	/**
	 * @return Returns the activeFlag.
	 */
	public boolean getActiveFlag() {
		return activeFlag;
	}
	
}
