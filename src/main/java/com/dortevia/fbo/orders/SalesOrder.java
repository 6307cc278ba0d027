/*
 * Declares a sales order header as accessor pairs, together with its lines, custom fields and
 * memos. It extends Memos, so an order can be used wherever that type is asked for. Customer,
 * carrier and carrier service each appear twice, as an int id and as a name, and nothing here
 * keeps each pair in step. Bill-to and ship-to each have a name, address, city, state, zip and
 * country. The lines are held as an ArrayList, and addSalesOrderItem appends one.
 */
package com.dortevia.fbo.orders;

import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A sales order as imported, exported and handed to clients, with its lines and memos. Customer,
 * carrier, terms, class, location group and tax rate are held by name; addresses as plain text.
 */
public interface SalesOrder extends Memos, Serializable {

    int getID();

    void setID(int id);

    String getNumber();

    void setNumber(String number);

    /**
     * Order type as an int id, whereas GetSOListRequest filters on type as text.
     */
    int getTypeID();

    void setTypeID(int typeID);

    /** The order status id ({@code SOStatusConst}). */
    int getStatus();

    void setStatus(int status);

    /**
     * This id and the customer name below are set on their own; neither setter updates the other.
     */
    int getCustomerID();

    void setCustomerID(int customerID);

    String getCustomerName();

    void setCustomerName(String customerName);

    String getCustomerContact();

    void setCustomerContact(String customerContact);

    String getCustomerPO();

    void setCustomerPO(String customerPO);

    String getVendorPONumber();

    void setVendorPONumber(String vendorPONumber);

    String getSalesman();

    void setSalesman(String salesman);

    String getSalesmanInitials();

    void setSalesmanInitials(String salesmanInitials);

    String getUserName();

    void setUserName(String userName);

    String getEmail();

    void setEmail(String email);

    String getPhone();

    void setPhone(String phone);

    String getURL();

    void setURL(String uRL);

    String getNote();

    void setNote(String note);

    int getRevisionNum();

    void setRevisionNum(int revisionNum);

    int getRegisterID();

    void setRegisterID(int registerID);

    int getPriorityId();

    void setPriorityId(int priorityId);

    /** True when the order is to be issued once saved. */
    boolean getIssueFlag();

    void setIssueFlag(boolean issueFlag);

    String getBillToName();

    void setBillToName(String billToName);

    String getBillToAddress();

    void setBillToAddress(String billToAddress);

    String getBillToCity();

    void setBillToCity(String billToCity);

    String getBillToState();

    void setBillToState(String billToState);

    String getBillToZip();

    void setBillToZip(String billToZip);

    String getBillToCountry();

    void setBillToCountry(String billToCountry);

    String getShipToName();

    void setShipToName(String shipToName);

    String getShipToAddress();

    void setShipToAddress(String shipToAddress);

    String getShipToCity();

    void setShipToCity(String shipToCity);

    String getShipToState();

    void setShipToState(String shipToState);

    String getShipToZip();

    void setShipToZip(String shipToZip);

    String getShipToCountry();

    void setShipToCountry(String shipToCountry);

    boolean isResidentialFlag();

    void setResidentialFlag(boolean residentialFlag);

    /**
     * The carrier and the carrier service follow the same id-and-name rule as the customer: each
     * value has its own setter.
     */
    int getCarrierId();

    void setCarrierId(int carrierId);

    String getCarrier();

    void setCarrier(String carrier);

    int getCarrierServiceId();

    void setCarrierServiceId(int carrierServiceId);

    String getCarrierService();

    void setCarrierService(String carrierService);

    String getFOB();

    void setFOB(String fOB);

    String getShippingTerms();

    void setShippingTerms(String shippingTerms);

    String getPaymentTerms();

    void setPaymentTerms(String paymentTerms);

    String getQBClass();

    void setQBClass(String qBClass);

    String getLocationGroup();

    void setLocationGroup(String locationGroup);

    String getTaxRateName();

    void setTaxRateName(String taxRateName);

    /** The order's tax rate as a fraction, when the rate is a percentage. */
    double getTaxRatePercent();

    /**
     * Stored as given. Under the fraction rule, 0.08 means eight percent, so passing 8 would mean
     * eight hundred percent.
     */
    void setTaxRatePercent(double taxRatePercent);

    /**
     * Read together with getTotalPrice and getTotalTax to know whether the total already contains
     * the tax; nothing declared here recomputes either value.
     */
    boolean isTotalIncludesTax();

    void setTotalIncludesTax(boolean totalIncludesTax);

    /**
     * The total tax, the multi-currency total tax and the estimated tax are three separate values;
     * none is worked out from another here.
     */
    Money getTotalTax();

    void setTotalTax(Money totalTax);

    Money getMcTotalTax();

    void setMcTotalTax(Money mcTotalTax);

    Money getEstimatedTax();

    void setEstimatedTax(Money estimatedTax);

    /**
     * The total price, item total and cost each have their own setter, so nothing declared here
     * ties them to the lines.
     */
    Money getTotalPrice();

    void setTotalPrice(Money totalPrice);

    Money getItemTotal();

    void setItemTotal(Money itemTotal);

    Money getCost();

    void setCost(Money cost);

    String getCurrencyName();

    void setCurrencyName(String currencyName);

    String getCurrencyCode();

    void setCurrencyCode(String currencyCode);

    /** The exchange rate of the order's currency; null when none was given. */
    Double getCurrencyRate();

    /**
     * Boxed so the rate can be null; unboxing a null rate into double throws NullPointerException.
     */
    void setCurrencyRate(Double currencyRate);

    /** True when the line prices are in home currency rather than in the order's currency. */
    boolean isPriceIsHomeCurrency();

    void setPriceIsHomeCurrency(boolean priceIsHomeCurrency);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    Date getDateIssued();

    void setDateIssued(Date dateIssued);

    /** The scheduled first ship date (the setter keeps its historical spelling). */
    Date getDateFirstShip();

    /**
     * No setDateFirstShip is declared, so code that sets this date must call setDateFistShip.
     */
    void setDateFistShip(Date dateFirstShip);

    Date getDateCompleted();

    void setDateCompleted(Date dateCompleted);

    Date getDateExpired();

    void setDateExpired(Date dateExpired);

    Date getDateRevision();

    void setDateRevision(Date dateRevision);

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    /**
     * Typed as ArrayList rather than List, so a caller needs an ArrayList of SalesOrderItem even
     * to set the lines.
     */
    ArrayList<SalesOrderItem> getSalesOrderItems();

    void setSalesOrderItems(ArrayList<SalesOrderItem> salesOrderItems);

    List<CustomField> getCustomFieldList();

    void setCustomFieldList(List<CustomField> customFieldList);

    /**
     * The memo list has its own setter, apart from the lines and the custom fields; replacing it
     * leaves them untouched.
     */
    List<Memo> getMemoList();

    void setMemoList(List<Memo> memoList);

    /** Appends a line to the order. */
    void addSalesOrderItem(SalesOrderItem salesOrderItem);

    /** True when the order carries memos to save. */
    boolean hasMemos();
}
