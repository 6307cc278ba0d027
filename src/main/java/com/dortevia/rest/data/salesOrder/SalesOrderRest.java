/*
 * Carries a whole sales order between the REST layer and a stored SalesOrderFpo. The six-argument
 * constructor builds the reply from the stored order and from values the caller works out itself:
 * the location group, the home-currency total and the two totals in the order's currency. The
 * no-argument constructor and the setters let a request fill the fields one by one. Records the
 * order points to by id, such as the customer, carrier, terms, class, currency, states and
 * countries, are named through SalesOrderRestUtil.getName, which gives null for an id of 0 or less
 * or an id missing from the cached list. Items are converted last, each wrapped in a
 * SalesOrderItemRest together with its kit parent id.
 */
package com.dortevia.rest.data.salesOrder;

import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.rest.data.address.OrderAddressRest;
import com.dortevia.rest.data.carrier.CarrierRest;
import com.dortevia.rest.data.common.CustomFieldRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.currency.ReferenceObjectCurrencyRest;
import com.dortevia.rest.data.tax.ReferenceObjectTaxRest;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.peldatec.common.CacheListType;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A sales order in a REST body. In a request a field left out (null) takes the customer's,
 * company's or user's default; status and type are names (a new order is an estimate of the
 * standard type when none is given). A reply gives the stored order with the names of the records it
 * refers to, its totals and its items.
 */
public class SalesOrderRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String number;
    /**
     * Status and type are sent as names only; an id without a constant becomes null, and the id
     * itself is not kept.
     */
    private String statusName;
    private String typeName;
    /**
     * Id from the order, name from the CUSTOMER cached list.
     */
    private ReferenceObjectRest customer;
    private String customerContact;
    private String customerPoNumber;
    private String vendorPoNumber;
    /**
     * Both the id and the name are read from the order itself, not from a cached list.
     */
    private ReferenceObjectRest salesperson;
    /**
     * Holds the carrier id, a name from the CARRIER cached list, and the carrier service id read
     * from the order.
     */
    private CarrierRest carrier;
    /**
     * Only the looked-up name is kept, so a FOB point id that is missing from the cached list
     * leaves null.
     */
    private String fobPointName;
    private ReferenceObjectRest paymentTerms;
    /**
     * Same as the FOB point: only the name is kept, and an unknown or non-positive id gives null.
     */
    private String shipTermsName;
    /**
     * Id, name and rate are all read from the order, with no cached-list lookup, unlike the tax
     * rate on an item.
     */
    private ReferenceObjectTaxRest taxRate;
    /**
     * Set from the constructor argument as given; this class never looks the group up.
     */
    private ReferenceObjectRest locationGroup;
    /**
     * Stays null in a reply when the order's class id is 0 or less.
     */
    private ReferenceObjectRest qbClass;
    /**
     * Holds the currency id, a name from the CURRENCY cached list, and the order's exchange rate.
     */
    private ReferenceObjectCurrencyRest currency;
    private OrderAddressRest billToAddress;
    private OrderAddressRest shipToAddress;
    private Date dateCreated;
    private Date dateIssued;
    /**
     * Filled from the order's first ship date.
     */
    private Date dateScheduled;
    private Date dateExpired;
    private Date dateCompleted;
    private String note;
    private String url;
    private String email;
    private String phone;
    /**
     * Supplied by the caller, not read from the order.
     */
    private Money totalPrice;
    /**
     * The only one of the four totals that is read from the order; the other three are passed in.
     */
    private Money totalTax;
    private Money mcTotalPrice;
    private Money mcTotalTax;
    private List<CustomFieldRest> customFieldList;
    /**
     * Never null in a reply; it is an empty list when no items are passed in.
     */
    private List<SalesOrderItemRest> soItemList;

    /**
     * Leaves every field at null or 0, so a request body can be filled through the setters.
     */
    public SalesOrderRest() {
    }

    /**
     * The reply form of a stored order.
     *
     * @param soItemFpoList the items, each with the id of the kit item it belongs to (0 for none)
     * @param locationGroup the order's location group, as the caller checked the user's access to
     *        it
     * @param totalPrice the order total in the home currency
     * @param mcTotalPrice the order total, tax included, in the order's currency
     * @param mcTotalTax the order's tax in the order's currency
     */
    public SalesOrderRest(SalesOrderFpo soFpo, List<Pair<SalesOrderItemFpo, Integer>> soItemFpoList,
            ReferenceObjectRest locationGroup, Money totalPrice, Money mcTotalPrice, Money mcTotalTax) {
        this.id = soFpo.getId();
        this.number = soFpo.getNum();
        SOStatusConst status = SOStatusConst.getConstant(soFpo.getStatusId());
        this.statusName = status == null ? null : status.getName();
        SOTypeConst type = SOTypeConst.getConstant(soFpo.getTypeId());
        this.typeName = type == null ? null : type.getName();
        this.customer = new ReferenceObjectRest(soFpo.getCustomerId(),
                SalesOrderRestUtil.getName(CacheListType.CUSTOMER, soFpo.getCustomerId(), CustomerSearchImpl::getName));
        this.customerContact = soFpo.getCustomerContact();
        this.customerPoNumber = soFpo.getCustomerPO();
        this.vendorPoNumber = soFpo.getVendorPO();
        // The salesperson name is taken as stored on the order, so no lookup happens for it.
        this.salesperson = new ReferenceObjectRest(soFpo.getSalesmanId(), soFpo.getSalesman());
        this.carrier = new CarrierRest(soFpo.getCarrierId(),
                SalesOrderRestUtil.getName(CacheListType.CARRIER, soFpo.getCarrierId(), CarrierSearch::getName),
                soFpo.getCarrierServiceId());
        this.fobPointName = SalesOrderRestUtil.getName(CacheListType.FOB_POINT, soFpo.getFobPointId(), FobPointFpo::getName);
        this.paymentTerms = new ReferenceObjectRest(soFpo.getPaymentTermsId(),
                SalesOrderRestUtil.getName(CacheListType.PAYMENT_TERM, soFpo.getPaymentTermsId(), PaymentTermsFpo::getName));
        this.shipTermsName = SalesOrderRestUtil.getName(CacheListType.SHIPPING_TERMS, soFpo.getShipTermsId(), ShipTermFpo::getName);
        // The tax rate is not looked up, so the name sent is the one stored on the order.
        this.taxRate = new ReferenceObjectTaxRest(soFpo.getTaxRateId(), soFpo.getTaxRateName(), soFpo.getTaxRate());
        // Stored as given; this constructor does no lookup or access check of its own.
        this.locationGroup = locationGroup;
        // No class is sent as no reference at all, as a request leaves it out.
        if (soFpo.getQbClassId() > 0) {
            // Reached only for a positive id, so a null name here means the id was not found in
            // the QB_CLASS list.
            this.qbClass = new ReferenceObjectRest(soFpo.getQbClassId(),
                    SalesOrderRestUtil.getName(CacheListType.QB_CLASS, soFpo.getQbClassId(), QBClassSearch::getName));
        }
        // Only the currency name is looked up; the rate comes from the order and is wrapped in a
        // new Quantity.
        this.currency = new ReferenceObjectCurrencyRest(soFpo.getCurrencyId(),
                SalesOrderRestUtil.getName(CacheListType.CURRENCY, soFpo.getCurrencyId(), CurrencyFpo::getName),
                new Quantity(soFpo.getCurrencyRate()));
        // State and country are sent by name only. Their ids are used just for the lookups, so an
        // unknown id gives a null state or country while the name, street, city and zip are still
        // copied.
        this.billToAddress = new OrderAddressRest(soFpo.getBillToName(), soFpo.getBillToAddress(), soFpo.getBillToCity(),
                SalesOrderRestUtil.getName(CacheListType.STATE, soFpo.getBillToStateId(), StateFpo::getName),
                soFpo.getBillToZip(),
                SalesOrderRestUtil.getName(CacheListType.COUNTRY, soFpo.getBillToCountryId(), CountryFpo::getName));
        // Built the same way as the bill-to address, using the ship-to ids.
        this.shipToAddress = new OrderAddressRest(soFpo.getShipToName(), soFpo.getShipToAddress(), soFpo.getShipToCity(),
                SalesOrderRestUtil.getName(CacheListType.STATE, soFpo.getShipToStateId(), StateFpo::getName),
                soFpo.getShipToZip(),
                SalesOrderRestUtil.getName(CacheListType.COUNTRY, soFpo.getShipToCountryId(), CountryFpo::getName));
        this.dateCreated = soFpo.getDateCreated();
        this.dateIssued = soFpo.getDateIssued();
        // The reply's scheduled date is the order's first ship date.
        this.dateScheduled = soFpo.getDateFirstShip();
        this.dateExpired = soFpo.getDateExpired();
        this.dateCompleted = soFpo.getDateCompleted();
        this.note = soFpo.getNote();
        this.url = soFpo.getUrl();
        this.email = soFpo.getEmail();
        this.phone = soFpo.getPhone();
        // No money arithmetic happens here; each total is copied from an argument or from the
        // order.
        this.totalPrice = totalPrice;
        this.totalTax = soFpo.getTotalTax();
        this.mcTotalPrice = mcTotalPrice;
        this.mcTotalTax = mcTotalTax;
        // An order with no custom field map gives an empty list, not null.
        this.customFieldList = SalesOrderRestUtil.getCustomFieldList(soFpo.getCustomFieldMap());
        // Created before the null check, so a null soItemFpoList still gives an empty list in the
        // reply.
        this.soItemList = new ArrayList<>();
        if (soItemFpoList != null) {
            for (Pair<SalesOrderItemFpo, Integer> soItem : soItemFpoList) {
                // A null right side means no kit parent and is sent as 0. Passing the null Integer
                // straight to the int parameter would unbox it and throw NullPointerException.
                Integer kitItemParentId = soItem.getRight();
                // Items keep the order of the list passed in; nothing here sorts them by line
                // number.
                this.soItemList.add(new SalesOrderItemRest(soItem.getLeft(), kitItemParentId == null ? 0 : kitItemParentId));
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public ReferenceObjectRest getCustomer() {
        return customer;
    }

    public void setCustomer(ReferenceObjectRest customer) {
        this.customer = customer;
    }

    public String getCustomerContact() {
        return customerContact;
    }

    public void setCustomerContact(String customerContact) {
        this.customerContact = customerContact;
    }

    public String getCustomerPoNumber() {
        return customerPoNumber;
    }

    public void setCustomerPoNumber(String customerPoNumber) {
        this.customerPoNumber = customerPoNumber;
    }

    public String getVendorPoNumber() {
        return vendorPoNumber;
    }

    public void setVendorPoNumber(String vendorPoNumber) {
        this.vendorPoNumber = vendorPoNumber;
    }

    public ReferenceObjectRest getSalesperson() {
        return salesperson;
    }

    public void setSalesperson(ReferenceObjectRest salesperson) {
        this.salesperson = salesperson;
    }

    public CarrierRest getCarrier() {
        return carrier;
    }

    public void setCarrier(CarrierRest carrier) {
        this.carrier = carrier;
    }

    public String getFobPointName() {
        return fobPointName;
    }

    public void setFobPointName(String fobPointName) {
        this.fobPointName = fobPointName;
    }

    public ReferenceObjectRest getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(ReferenceObjectRest paymentTerms) {
        this.paymentTerms = paymentTerms;
    }

    public String getShipTermsName() {
        return shipTermsName;
    }

    public void setShipTermsName(String shipTermsName) {
        this.shipTermsName = shipTermsName;
    }

    public ReferenceObjectTaxRest getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(ReferenceObjectTaxRest taxRate) {
        this.taxRate = taxRate;
    }

    public ReferenceObjectRest getLocationGroup() {
        return locationGroup;
    }

    public void setLocationGroup(ReferenceObjectRest locationGroup) {
        this.locationGroup = locationGroup;
    }

    public ReferenceObjectRest getQbClass() {
        return qbClass;
    }

    public void setQbClass(ReferenceObjectRest qbClass) {
        this.qbClass = qbClass;
    }

    public ReferenceObjectCurrencyRest getCurrency() {
        return currency;
    }

    public void setCurrency(ReferenceObjectCurrencyRest currency) {
        this.currency = currency;
    }

    public OrderAddressRest getBillToAddress() {
        return billToAddress;
    }

    public void setBillToAddress(OrderAddressRest billToAddress) {
        this.billToAddress = billToAddress;
    }

    public OrderAddressRest getShipToAddress() {
        return shipToAddress;
    }

    public void setShipToAddress(OrderAddressRest shipToAddress) {
        this.shipToAddress = shipToAddress;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateIssued() {
        return dateIssued;
    }

    public void setDateIssued(Date dateIssued) {
        this.dateIssued = dateIssued;
    }

    public Date getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    public Date getDateExpired() {
        return dateExpired;
    }

    public void setDateExpired(Date dateExpired) {
        this.dateExpired = dateExpired;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Money getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Money totalPrice) {
        this.totalPrice = totalPrice;
    }

    public Money getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(Money totalTax) {
        this.totalTax = totalTax;
    }

    public Money getMcTotalPrice() {
        return mcTotalPrice;
    }

    public void setMcTotalPrice(Money mcTotalPrice) {
        this.mcTotalPrice = mcTotalPrice;
    }

    public Money getMcTotalTax() {
        return mcTotalTax;
    }

    public void setMcTotalTax(Money mcTotalTax) {
        this.mcTotalTax = mcTotalTax;
    }

    public List<CustomFieldRest> getCustomFieldList() {
        return customFieldList;
    }

    public void setCustomFieldList(List<CustomFieldRest> customFieldList) {
        this.customFieldList = customFieldList;
    }

    /**
     * Returns the list object itself, so any change the caller makes to it also changes this
     * order.
     */
    public List<SalesOrderItemRest> getSoItemList() {
        return soItemList;
    }

    public void setSoItemList(List<SalesOrderItemRest> soItemList) {
        this.soItemList = soItemList;
    }
}
