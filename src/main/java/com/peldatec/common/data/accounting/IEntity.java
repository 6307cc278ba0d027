/*
 * Declares the contract for a party record used in accounting. It covers name and postal address,
 * phone and web contacts, accounting identifiers, a parent link, credit and payment terms, tax
 * exemption and tax rate, and currency. Only accessor pairs are declared, so any validation or
 * defaults belong to implementing classes.
 */
package com.peldatec.common.data.accounting;

import com.dortevia.fbdata.setup.CurrencyFpo;

public interface IEntity {

  String getName();

  String getAddress();

  void setName(String name);

  void setAddress(String address);

  String getCity();

  void setCity(String city);

  Integer getStateID();

  void setStateID(Integer id);

  String getZip();

  void setZip(String zip);

  Integer getCountryID();

  void setCountryID(Integer id);

  Integer getAddressType();

  void setAddressType(Integer type);

  String getAccountingID();

  void setAccountingID(String id);

  String getAccountingNumber();

  void setAccountingNumber(String number);

  String getEmail();

  void setEmail(String email);

  String getAltPhone();

  void setAltPhone(String altPhone);

  String getFax();

  void setFax(String fax);

  String getMobile();

  void setMobile(String mobile);

  String getPhone();
  
  void setPhone(String phone);
  
  String getPager();

  void setPager(String pager);

  String getHome();

  void setHome(String home);

  String getWeb();

  void setWeb(String web);

  Integer getParentID();

  void setParentID(Integer parentID);

  String getCreditLimit();

  void setCreditLimit(String creditLimit);

  String getPaymentTerms();

  void setPaymentTerms(String paymentTerms);

  String getSalesRepName();

  void setSalesRepName(String salesRepName);

  void setTaxExemptNumber(String taxExemptNumber);

  String getTaxExemptNumber();

  void setTaxExempt(boolean taxExempt);

  /**
   * The setter takes a primitive boolean, but this returns the Boolean wrapper, so the type
   * permits null and callers that unbox it should allow for that.
   */
  Boolean isTaxExempt();

  int getTaxRateId();

  void setTaxRateId(int taxRateId);

  CurrencyFpo getCurrency();

  void setCurrency(CurrencyFpo currencyFpo);

}
