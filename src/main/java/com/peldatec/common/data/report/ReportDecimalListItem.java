/*
 * Holds one report decimal option as both a list item and a table row. The list value is option,
 * the displayed text is num, and the table shows option as its single column. Edits through the
 * table are rejected.
 */
package com.peldatec.common.data.report;

import com.jdc.components.ListItem;
import com.jdc.components.TableRowData;

import java.io.Serializable;

public class ReportDecimalListItem implements ListItem, Serializable, TableRowData {

	private int id;
	private String option;
	private String num;
	private String precision;

	public ReportDecimalListItem() {}

	public ReportDecimalListItem(int id, String num, String option, String precision) {
		this.id = id;
		this.num = num;
		this.option = option;
		this.precision = precision;
	}

	public ReportDecimalListItem(int id, String num, String option) {
		// Precision defaults to "0" when it is not given.
		this(id, num, option, "0");
	}

	public String getPrecision() {
		return precision;
	}

	public void setPrecision(String precision) {
		this.precision = precision;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public Object getValue() {
		return getOption();
	}

	public void setValue(Object value) {
		setOption((String) value);
	}

	public String toString() {
		return getNum();
	}

	public Object[] getData() {
		return new Object[] { option };
	}

	public Object[] getData(int index) {
		return getData();
	}

	/**
	 * Every edit attempt through either setValueAt overload ends here and throws
	 * IllegalArgumentException.
	 */
	public void setValueAt(int column, Object value) {
		throw new IllegalArgumentException("Not editable");
	}

	public void setValueAt(int row, int column, Object value) {
		setValueAt(column, value);
	}

}
