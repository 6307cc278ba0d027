package com.peldatec.common.data.accounting;

import com.dortevia.fbdata.setup.CurrencyFpo;

/**
 * Plain holder of the customer or vendor details sent to the accounting system. Every value starts
 * unset (null, or 0 for the tax rate id); the tax exempt flag stays null until it is set, so a
 * reader can tell "not given" from "not exempt".
 */
public class IEntityImpl implements IEntity {
    private String name;
    private String address;
    private String city;
    private Integer stateID;
    private String zip;
    private Integer countryID;
    private Integer addressType;
    private String accountingID;
    private String accountingNumber;
    private String email;
    private String altPhone;
    private String fax;
    private String mobile;
    private String phone;
    private String pager;
    private String home;
    private String web;
    private Integer parentID;
    private String creditLimit;
    private String paymentTerms;
    private String salesRepName;
    private String taxExemptNumber;
    private Boolean taxExempt;
    private int taxRateId;
    private CurrencyFpo currency;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public Integer getStateID() {
        return stateID;
    }

    @Override
    public void setStateID(Integer stateID) {
        this.stateID = stateID;
    }

    @Override
    public String getZip() {
        return zip;
    }

    @Override
    public void setZip(String zip) {
        this.zip = zip;
    }

    @Override
    public Integer getCountryID() {
        return countryID;
    }

    @Override
    public void setCountryID(Integer countryID) {
        this.countryID = countryID;
    }

    @Override
    public Integer getAddressType() {
        return addressType;
    }

    @Override
    public void setAddressType(Integer addressType) {
        this.addressType = addressType;
    }

    @Override
    public String getAccountingID() {
        return accountingID;
    }

    @Override
    public void setAccountingID(String accountingID) {
        this.accountingID = accountingID;
    }

    @Override
    public String getAccountingNumber() {
        return accountingNumber;
    }

    @Override
    public void setAccountingNumber(String accountingNumber) {
        this.accountingNumber = accountingNumber;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getAltPhone() {
        return altPhone;
    }

    @Override
    public void setAltPhone(String altPhone) {
        this.altPhone = altPhone;
    }

    @Override
    public String getFax() {
        return fax;
    }

    @Override
    public void setFax(String fax) {
        this.fax = fax;
    }

    @Override
    public String getMobile() {
        return mobile;
    }

    @Override
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String getPager() {
        return pager;
    }

    @Override
    public void setPager(String pager) {
        this.pager = pager;
    }

    @Override
    public String getHome() {
        return home;
    }

    @Override
    public void setHome(String home) {
        this.home = home;
    }

    @Override
    public String getWeb() {
        return web;
    }

    @Override
    public void setWeb(String web) {
        this.web = web;
    }

    @Override
    public Integer getParentID() {
        return parentID;
    }

    @Override
    public void setParentID(Integer parentID) {
        this.parentID = parentID;
    }

    @Override
    public String getCreditLimit() {
        return creditLimit;
    }

    @Override
    public void setCreditLimit(String creditLimit) {
        this.creditLimit = creditLimit;
    }

    @Override
    public String getPaymentTerms() {
        return paymentTerms;
    }

    @Override
    public void setPaymentTerms(String paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    @Override
    public String getSalesRepName() {
        return salesRepName;
    }

    @Override
    public void setSalesRepName(String salesRepName) {
        this.salesRepName = salesRepName;
    }

    @Override
    public String getTaxExemptNumber() {
        return taxExemptNumber;
    }

    @Override
    public void setTaxExemptNumber(String taxExemptNumber) {
        this.taxExemptNumber = taxExemptNumber;
    }

    @Override
    public Boolean isTaxExempt() {
        return taxExempt;
    }

    @Override
    public void setTaxExempt(boolean taxExempt) {
        this.taxExempt = taxExempt;
    }

    @Override
    public int getTaxRateId() {
        return taxRateId;
    }

    @Override
    public void setTaxRateId(int taxRateId) {
        this.taxRateId = taxRateId;
    }

    @Override
    public CurrencyFpo getCurrency() {
        return currency;
    }

    @Override
    public void setCurrency(CurrencyFpo currency) {
        this.currency = currency;
    }
}
