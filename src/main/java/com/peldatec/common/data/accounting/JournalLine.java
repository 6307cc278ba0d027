/*
 * Holds one side of a journal posting: the ledger account, amount, memo, entity reference and
 * class, with an optional date and customer. It also holds the external transaction line,
 * transaction, edit sequence and reference identifiers, which start as null. Values are stored as
 * given, and only getAmount alters what it returns, by rounding.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.util.Money;
import com.dortevia.fbdata.accounting.AsAccountFpo;

import java.util.Date;

/**
 * A journal line.
 */
public class JournalLine {

  private AsAccountFpo account;
  private Money amount;
  private String memo;
  private String entityRef;
  private String qbClass;
  private Date date;

  private String txnLineID;
  private String editSequence;
  private String txnID;
  private String refNumber;
  private IEntity customer;

  /**
   * The amount starts as a zero Money and the text fields as empty strings, while the account,
   * date, customer and external identifiers start as null.
   */
  public JournalLine() {
    account = null;
    amount = new Money(0L);
    memo = "";
    entityRef = "";
    qbClass = "";

    txnLineID = null;
    editSequence = null;
    txnID = null;
    refNumber = null;

  }

  public String toString() {
    StringBuilder str = new StringBuilder();
    str.append("Account = ");
    // String.valueOf prints a null account as the text null instead of throwing, but amount is
    // dereferenced directly and must not be null here or in getAmount.
    str.append(String.valueOf(account));
    str.append("\n");
    str.append("Amount = ");
    str.append(amount.toString());
    str.append("\n");
    str.append("Memo = ");
    str.append(memo);
    str.append("\n");
    str.append("entityRef (may be empty) = ");
    str.append(entityRef);
    str.append("\n");
    str.append("Class (may be empty) = ");
    str.append(qbClass);
    str.append("\n");
    return str.toString();
  }


  public AsAccountFpo getAccount() {
    return account;
  }

  public void setAccount(AsAccountFpo account) {
    this.account = account;
  }

  /**
   * Rounding happens on every read while the stored amount keeps full precision, so setAmount
   * followed by getAmount may return a different value.
   */
  public Money getAmount() {
    return amount.round();
  }

  public void setAmount(Money amount) {
    this.amount = amount;
  }

  public String getMemo() {
    return memo;
  }

  public void setMemo(String memo) {
    this.memo = memo;
  }

  public String getEntityRef() {
    return entityRef;
  }

  public void setEntityRef(String entityRef) {
    this.entityRef = entityRef;
  }

  public String getQbClass() {
    return qbClass;
  }

  public void setQbClass(String qbClass) {
    this.qbClass = qbClass;
  }

  public void setTxnLineID(String value) {
    txnLineID = value;
  }

  public String getTxnLineID() {
    return txnLineID;
  }

  public void setTxnID(String value) {
    txnID = value;
  }

  public String getTxnID() {
    return txnID;
  }

  public void setEditSequence(String value) {
    editSequence = value;
  }

  public String getEditSequence() {
    return editSequence;
  }

  public void setRefNumber(String value) {
    refNumber = value;
  }

  public String getRefNumber() {
    return refNumber;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public IEntity getCustomer() {
    return customer;
  }

  public void setCustomer(IEntity customer) {
    this.customer = customer;
  }

}
