/*
 * Keeps one accounting account's name, external ID, type, balance, number, audit dates and active
 * flag, and exposes it as a table row and a list item. getData packs six fields into an array in a
 * set order that setData unpacks by the same positions, so any change to one must be mirrored in
 * the other. Sorting, display and the list value all use the name.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.util.Money;
import com.dortevia.qbfc.jibx.account.AccountTypeConst;
import com.jdc.components.ListItem;
import com.jdc.components.SerialTableRowData;

import java.util.Date;

/**
 * QuickBooks Accounts.
 *
 */
public class QBAccount extends SerialTableRowData implements ListItem, Comparable {

	private String name;
	private String accountingID;
	private AccountTypeConst accountType;
	private Money balance;
	private int id;
	private String accountingHash;
	private Date dateCreated;
	private Date dateLastModified;
	private String accountNumber;
	/**
	 * New accounts are active; the no-argument constructor leaves every other field null or 0.
	 */
	private boolean active = true;
	/** Default constructor. */
	public QBAccount() {
	}

	/**
	 * Static, so all instances draw from one counter; the no-argument constructor skips it,
	 * leaving id 0 unless setID or setData changes it.
	 */
	private static int idCntr = 0;

	/**
	 * Constructor.
	 * @param name name
	 * @param accountingID the Accounting instanceID
	 */
	public QBAccount(String name, String accountingID, AccountTypeConst accountType, Money balance, String accountNumber) {
		this.name = name;
		this.accountingID = accountingID;
		this.accountType = accountType;
		this.balance = balance;
		this.accountNumber = accountNumber;
		// Takes the current counter value, then bumps it: 0 for the first account, 1 for the next.
		this.id = idCntr++;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccountingID() {
		return this.accountingID;
	}

	public void setAccountingID(String accountingID) {
		this.accountingID = accountingID;
	}

	public AccountTypeConst getAccountType() {
		return this.accountType;
	}

	public void setAccountNumber(String number) {
		this.accountNumber = number;
	}

	public String getAccountNumber() {
		return this.accountNumber;
	}
	/**
	 * Positions are name, accountingID, type ID, balance, number and id, with the ints boxed; a
	 * null accountType makes getID() throw NullPointerException.
	 */
	public Object[] getData() {
		return new Object[] {
				this.name, this.accountingID, this.accountType.getID(), this.balance, this.accountNumber, this.id
		};
	}

	/**
	 * Needs six or more entries laid out as getData returns them, with positions 2 and 5 holding
	 * Integer; the hash, dates and active flag are not restored.
	 */
	public void setData(Object[] data) {
		this.name = (String)data[0];
		this.accountingID = (String)data[1];
		this.accountType = AccountTypeConst.getConst(((Integer)data[2]).intValue());
		this.balance = (Money)data[3];
		this.accountNumber = (String)data[4];
		this.id = ((Integer)data[5]).intValue();
	}

	/**
	 * The view argument has no effect here.
	 */
	public Object[] getData(int view) {
		return this.getData();
	}

	public int getID() {
		return this.id;
	}

	public Object getValue() {
		return this.name;
	}

	public void setID(int id) {
		this.id = id;
	}

	public void setValue(Object value) {
	}

	public Money getBalance() {
		return this.balance;
	}

	public String toString() {
		return this.name;
	}

	/**
	 * Edits made through a table cell are dropped.
	 */
	public void setValueAt(int column, Object data) {
	}

	public void setValueAt(int view, int column, Object data) {
	}

	@Override
	public int compareTo(Object o) {
		// A non-account argument throws ClassCastException; names compare case-insensitively, so
		// "Bank" equals "bank", and a null name on either side throws.
		QBAccount otherAccount = (QBAccount)o;
		return this.name.compareToIgnoreCase(otherAccount.getName());
	}

	/**
	 * @return the accountingHash
	 */
	public String getAccountingHash() {
		return this.accountingHash;
	}

	/**
	 * @param accountingHash the accountingHash to set
	 */
	public void setAccountingHash(String accountingHash) {
		this.accountingHash = accountingHash;
	}

	/**
	 * @return the dateCreated
	 */
	public Date getDateCreated() {
		return this.dateCreated;
	}

	/**
	 * @param dateCreated the dateCreated to set
	 */
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	/**
	 * @return the dateLastModified
	 */
	public Date getDateLastModified() {
		return this.dateLastModified;
	}

	/**
	 * @param dateLastModified the dateLastModified to set
	 */
	public void setDateLastModified(Date dateLastModified) {
		this.dateLastModified = dateLastModified;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

}
