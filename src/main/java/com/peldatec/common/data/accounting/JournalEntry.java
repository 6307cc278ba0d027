/*
 * Models one journal posting as a pair of lines, one debit and one credit, plus a date, memo,
 * posted flag, the list of PostFpo records it produced and external transaction identifiers.
 * setAmount writes one amount to both lines so they stay equal. The account and other per-line
 * details are set through the lines returned by getDebitLine and getCreditLine.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.util.Money;
import com.dortevia.fbdata.accounting.PostFpo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a Journal Entry posting.
 */
public class JournalEntry implements IPosted {

  private JournalLine debitLine;
  private JournalLine creditLine;
  private Date date;
  private String memo;
  private boolean posted;
  private List<PostFpo> postFpoList;
	private String extTxnID;
	private String extTxnHash;
  private String extRefNumber;

	/**
	 * Defaults: the date is the moment of construction, and the external id and hash are empty
	 * strings, but the external reference number starts as null.
	 */
	public JournalEntry() {
    debitLine = new JournalLine();
    creditLine = new JournalLine();
    date = new Date();
    memo = "";
    posted = false;
    postFpoList = new ArrayList<PostFpo>();
		extTxnID = "";
		extTxnHash = "";
    extRefNumber = null;
  }

  /**
   * The text shows both lines and the memo only; the date, posted flag and external ids are left
   * out.
   */
  public String toString() {
    StringBuilder str = new StringBuilder();
    str.append("Debit Line:\n");
    str.append(debitLine.toString());
    str.append("\n");
    str.append("Credit Line:\n");
    str.append(creditLine.toString());
    str.append("\n");

    str.append("Memo = ");
    str.append(memo);
    str.append("\n");

    return str.toString();
  }

  /**
   * The same Money object is handed to both lines, so each line's getAmount rounds the same stored
   * value.
   */
  public void setAmount(Money amount) {
    debitLine.setAmount(amount);
    creditLine.setAmount(amount);
  }

  public JournalLine getDebitLine() {
    return debitLine;
  }

  public JournalLine getCreditLine() {
    return creditLine;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public String getMemo() {
    return memo;
  }

  public void setMemo(String memo) {
    this.memo = memo;
  }

  public boolean isPosted() {
    return posted;
  }

  public void setPosted(boolean posted) {
    this.posted = posted;
  }

  public boolean addPostFPO(PostFpo postFpo) {
    return postFpoList.add(postFpo);
  }
  /**
   * Returns the internal list itself, so additions made by the caller land in this entry just as
   * addPostFPO's do.
   */
  public List<PostFpo> getPostFpoList() {
    return postFpoList;
  }

	/**
	 * @return the external transaction Id used to uniquely identify the transaction.
	 */
	public String getExtTxnID() {
		return extTxnID;
	}

	/**
	 * @param extTxnID The external transaction Id used to uniquely identify the transaction.
	 */
	public void setExtTxnID(String extTxnID) {
		this.extTxnID = extTxnID;
	}

	/**
	 * @return the external transaction hash.
	 */
	public String getExtTxnHash() {
		return extTxnHash;
	}

	/**
	 * @param extTxnHash Sets the external transaction hash.
	 */
	public void setExtTxnHash(String extTxnHash) {
		this.extTxnHash = extTxnHash;
	}

  public void setExtRefNumber(String value) {
    extRefNumber = value;
  }

  public String getExtRefNumber() {
    return extRefNumber;
  }

}
