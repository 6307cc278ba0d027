/*
 * Turns REST sales-order payloads into an SO domain object, and guards existing orders and their
 * memos behind access checks. createSo checks SO_EDIT and builds a blank SO. It fills the SO in a
 * fixed order: number, status, type, customer and salesperson; then plain header fields; then
 * carrier, terms, tax, location group, class, currency, addresses and custom fields, many of which
 * fall back to the customer's defaults; and last the line items. setSoItemsRest sorts the items by
 * line number and hands each one, by its resolved type, to one add*ItemRest helper. Each helper
 * builds an SOItem, checks any price-override rights, adds the item to the SO and applies the
 * shared optional fields. Validation failures here are raised as FBRestException and propagate out
 * of createSo, so one bad field stops the whole build.
 */
package com.peldatec.eve.modules.validators;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.AssocPriceTypeFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.rest.data.address.OrderAddressRest;
import com.dortevia.rest.data.carrier.CarrierRest;
import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.currency.ReferenceObjectCurrencyRest;
import com.dortevia.rest.data.salesOrder.SalesOrderItemRest;
import com.dortevia.rest.data.salesOrder.SalesOrderRest;
import com.dortevia.rest.data.tax.ReferenceObjectTaxRest;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Spring service built through constructor injection of three logic beans. The access checks
 * (validateAccess, hasAccess), the current user id and the repositories it calls are inherited
 * from the ImplController hierarchy, not defined here.
 */
@Service
public class ValidatorSalesOrder extends ImplController {

    /**
     * Loads existing orders, supplies the next auto number and prices product-based items; the
     * item helpers reach it through getLogicSalesOrder rather than the field.
     */
    private final LogicSalesOrder logicSalesOrder;
    /**
     * Used only by validateMemo, to fetch a memo by its id before its ownership is checked.
     */
    private final LogicMemo logicMemo;
    /**
     * Merges incoming custom-field lists into the order header map and into each item's map.
     */
    private final LogicCustomField logicCustomField;

    @Autowired
    public ValidatorSalesOrder(LogicSalesOrder logicSalesOrder,
                               LogicMemo logicMemo,
                               LogicCustomField logicCustomField) {
        this.logicSalesOrder = logicSalesOrder;
        this.logicMemo = logicMemo;
        this.logicCustomField = logicCustomField;
    }

    /**
     * Public accessor for the injected sales-order logic; code in this class also goes through it,
     * so both paths share the same instance.
     */
    public LogicSalesOrder getLogicSalesOrder() {
        return logicSalesOrder;
    }

    /**
     * Validates the necessary access rights to a SO.
     * Also checks if the SO exists.
     *
     * @param id          the ID of the SO
     * @param accessRight the accessRight to check for.
     * @return the SO FPO for the given id
     * @throws FBRestException
     */
    public SalesOrderFpo validateSoAccess(int id, AccessRights accessRight) throws FBRestException {
        // The caller's requested right is checked before the lookup, so a user lacking it gets an
        // access failure whether or not the id exists.
        validateAccess(accessRight);
        SalesOrderFpo soFpo = getLogicSalesOrder().getSoFpo(id);

        //doesn't exist
        if (soFpo == null) {
            // A missing order yields NOT_FOUND, with the requested id in the detail text.
            throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the sales order.", "SO ID: " + id);
        }

        // this should return a 403 if there's no access rights to this so.
        if (soFpo.getSalesmanId() != getUserID()) {
            // Orders whose salesperson id differs from the caller's user id also need SO_OTHERS_SO
            // on top of the requested right; the caller's own orders skip this second check.
            validateAccess(AccessRights.SO_OTHERS_SO);
        }

        return soFpo;
    }

    /**
     * Get a Memo and validate the user has access to it. Can also check the access rights to edit SO memos.
     */
    public MemoFpo validateMemo(int soId,
                                int memoId,
                                boolean checkOrderStatus,
                                AccessRights accessRight,
                                boolean allowReadOnly
    ) throws FBRestException {
        // Reuses validateSoAccess, so memo access also enforces the not-found rule and the
        // other-salesperson rule for the parent order.
        SalesOrderFpo soFpo = validateSoAccess(soId, accessRight);

        //now check order status if needed
        if (checkOrderStatus && soFpo.getStatusId() >= SOStatusConst.FULFILLED.getId()) {
            // Only when checkOrderStatus is true and the order's status id is not below
            // FULFILLED's id does memo access also need SO_CAN_ALWAYS_MEMOS; any status with a
            // higher id is caught by the same comparison.
            validateAccess(AccessRights.SO_CAN_ALWAYS_MEMOS);
        }
        // Location-group access is checked against the order's own group; allowReadOnly is passed
        // through unchanged.
        validateLocationGroupAccess(soFpo.getLocationGroupId(), allowReadOnly);
        // The memo is fetched by id alone; ownership is checked only after it is known to exist.
        MemoFpo memoFpo = logicMemo.getMemo(memoId);
        //validate the memo if possible
        if (memoFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Memo not found.", "Memo ID: " + memoId);
        }
        //make sure it belongs to the SO
        if (memoFpo.getRecordId() != soId || memoFpo.getTableId() != RecordTypeConst.SO.getId()) {
            // A memo that exists but is attached to another record id, or to a record of a type
            // other than SO, is rejected. Both must match, so a memo id cannot be reached through
            // an unrelated order.
            throw new FBRestException("The memo does not belong to the sales order.");
        }

        return memoFpo;
    }

    /**
     * Create a new Sales Order from the REST representation. This performs access-right,
     * location-group, and reference validation before constructing the {@link SO} domain object.
     *
     * @param soRest the REST representation of the new Sales Order
     * @return the new {@link SO}
     * @throws FBException if validation fails or a required reference cannot be resolved
     */
    public SO createSo(SalesOrderRest soRest) throws FBException {
        // SO_EDIT is checked before anything is built, so a caller without it gets no partial
        // order.
        validateAccess(AccessRights.SO_EDIT);
        // Starts from a blank SalesOrderFpo wrapped in an SO; every map step below writes into
        // this one object.
        SO so = LogicSalesOrder.loadSO(new SalesOrderFpo(), getEveModule());
        // The current user comes from the cache list. When the lookup yields null, the creator id
        // is still set but the username is left unset.
        SysUserFpo currentUser = com.peldatec.common.CacheListType.USER.getFbData(getUserID());
        so.getSoFpo().setCreatedByUserId(getUserID());
        if (currentUser != null) {
            so.getSoFpo().setUsername(currentUser.getUserName());
        }

        // A supplied number needs SO_EDIT_SO_NUM and must pass the uniqueness check. The right is
        // checked first, so an unused number given without the right still fails with FORBIDDEN.
        // With no number, auto numbering must be enabled, or the request fails.
        String soNumber = soRest.getNumber();
        if (!Util.isEmpty(soNumber)) {
            if (!hasAccess(AccessRights.SO_EDIT_SO_NUM)) {
                throw new FBRestException(HttpStatus.FORBIDDEN, "Setting the sales order number requires the 'Edit Sales Order Number' access right.", "Required access right: SO_EDIT_SO_NUM");
            }
            if (!getSoRepository().isSONumUnique(0, soNumber)) {
                throw new FBRestException(HttpStatus.CONFLICT, "Sales order number already exists.", "SO number: " + soNumber);
            }
            so.getSoFpo().setNum(soNumber);
        } else {
            if (!SystemPropertyConst.SO_AUTO_NUMBER_ENABLED.getBoolean()) {
                throw new FBRestException("Number is required or enable SO auto numbering.");
            }
            // The next number is drawn from the sequence named by the SO_AUTO_NUMBER property.
            so.getSoFpo().setNum(logicSalesOrder.getNextNumber(SystemPropertyConst.SO_AUTO_NUMBER.getName()));
        }
        // mapCustomer must run before the customer lookup further down, which reads the customer
        // id it sets. mapStatus and mapType can throw before any reference is resolved.
        mapStatus(soRest, so);
        mapType(soRest, so);
        mapCustomer(soRest, so);
        mapSalesperson(soRest, so);

        // Each date overwrites the new order's value only when the request carries one; the
        // scheduled date goes to the first-ship date.
        if (soRest.getDateCreated() != null) {
            so.getSoFpo().setDateCreated(soRest.getDateCreated());
        }
        if (soRest.getDateScheduled() != null) {
            so.getSoFpo().setDateFirstShip(soRest.getDateScheduled());
        }
        if (soRest.getDateExpired() != null) {
            so.getSoFpo().setDateExpired(soRest.getDateExpired());
        }

        // These header texts are copied without checks, so a null in the request is written as
        // null.
        so.getSoFpo().setVendorPO(soRest.getVendorPoNumber());
        so.getSoFpo().setCustomerPO(soRest.getCustomerPoNumber());
        so.getSoFpo().setCustomerContact(soRest.getCustomerContact());
        so.getSoFpo().setNote(soRest.getNote());
        so.getSoFpo().setUrl(soRest.getUrl());
        so.getSoFpo().setEmail(soRest.getEmail());
        so.getSoFpo().setPhone(soRest.getPhone());

        // The customer is fetched again by the id mapCustomer stored, and this record is then
        // passed to every default-driven mapper below.
        CustomerFpo customerFpo = getCustomerRepository().findById(so.getSoFpo().getCustomerId());
        // Uses the customer's default priority when it is positive, else NORMAL. For example, a
        // default priority id of 0 gives NORMAL, and 3 gives 3.
        int priorityId = customerFpo.getDefaultPriorityId() > 0 ? customerFpo.getDefaultPriorityId() : PriorityConst.NORMAL.getId();
        so.getSoFpo().setPriorityId(priorityId);

        // The order of these mappers matters for the items added last. Item pricing reads the
        // customer id, discount items read the currency id, and applyTaxRateFromRest reads the
        // order tax rate, so all of these must be final before setSoItemsRest runs.
        mapCarrier(soRest, so, customerFpo);
        mapFobPoint(soRest, so);
        mapPaymentTerms(soRest, so, customerFpo);
        mapShipTerms(soRest, so, customerFpo);
        mapTaxRate(soRest, so, customerFpo);
        mapLocationGroup(soRest, so);
        mapQbClass(soRest, so);
        mapCurrency(soRest, so, customerFpo);
        mapShipToAddress(soRest, so, customerFpo);
        mapBillToAddress(soRest, so, customerFpo);
        mapCustomFields(soRest, so);

        // Items are added only after every header field is set; a null item list leaves the order
        // with no items.
        setSoItemsRest(so, soRest.getSoItemList());

        return so;
    }

    /**
     * With no status name the order becomes ESTIMATE. A name that resolves to no constant fails
     * with an "Invalid" message. A known status other than estimate, expired or issued fails with
     * a separate message.
     */
    private void mapStatus(SalesOrderRest soRest, SO so) throws FBRestException {
        if (Util.isEmpty(soRest.getStatusName())) {
            so.setStatus(SOStatusConst.ESTIMATE.getId());
            return;
        }

        SOStatusConst statusConst = SOStatusConst.getConstant(soRest.getStatusName());
        if (statusConst == null) {
            throw new FBRestException("Invalid sales order status: " + soRest.getStatusName());
        }
        if (statusConst != SOStatusConst.ESTIMATE && statusConst != SOStatusConst.EXPIRED && statusConst != SOStatusConst.ISSUED) {
            throw new FBRestException("New sales orders must have a status of estimate, expired, or issued.");
        }
        so.setStatus(statusConst.getId());
    }

    /**
     * With no type name the order is STANDARD. Unlike status, any type name that resolves to a
     * constant is accepted; an unknown one fails.
     */
    private void mapType(SalesOrderRest soRest, SO so) throws FBRestException {
        if (Util.isEmpty(soRest.getTypeName())) {
            so.getSoFpo().setTypeId(SOTypeConst.STANDARD.getId());
            return;
        }

        SOTypeConst typeConst = SOTypeConst.getConstant(soRest.getTypeName());
        if (typeConst == null) {
            throw new FBRestException("Invalid sales order type: " + soRest.getTypeName());
        }
        so.getSoFpo().setTypeId(typeConst.getId());
    }

    /**
     * The customer is the one header reference that must be present. A null reference or an id of
     * zero or less fails before any lookup; otherwise both the id and the fetched record are
     * stored on the SO.
     */
    private void mapCustomer(SalesOrderRest soRest, SO so) throws FBRestException {
        ReferenceObjectRest customerRef = soRest.getCustomer();
        if (customerRef == null || customerRef.getId() <= 0) {
            throw new FBRestException("Customer is required.");
        }
        CustomerFpo customerFpo = getCustomerRepository().findById(customerRef.getId());
        if (customerFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Customer not found.", "Customer ID: " + customerRef.getId());
        }
        so.getSoFpo().setCustomerId(customerFpo.getId());
        so.setCustomerFpo(customerFpo);
    }

    /**
     * With no salesperson, or an id of zero or less, the order goes to the caller and only the id
     * is set. Naming a different user needs SO_EDIT_SALESPERSON. Naming yourself does not; for
     * example, caller 7 naming 7 skips the right but is still looked up.
     */
    private void mapSalesperson(SalesOrderRest soRest, SO so) throws FBRestException {
        ReferenceObjectRest salespersonRef = soRest.getSalesperson();
        if (salespersonRef == null || salespersonRef.getId() <= 0) {
            so.getSoFpo().setSalesmanId(getUserID());
            return;
        }
        if (salespersonRef.getId() != getUserID()) {
            if (!hasAccess(AccessRights.SO_EDIT_SALESPERSON)) {
                throw new FBRestException(HttpStatus.FORBIDDEN, "Changing the salesperson requires the 'Edit Salesperson' access right.", "Required access right: SO_EDIT_SALESPERSON");
            }
        }
        // Only this path looks the user up and stores the username along with the id; an unknown
        // id fails with NOT_FOUND.
        SysUserFpo sysUserFpo = getSysUserRepository().findById(salespersonRef.getId());
        if (sysUserFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Salesperson not found.", "User ID: " + salespersonRef.getId());
        }
        so.getSoFpo().setSalesmanId(sysUserFpo.getId());
        so.getSoFpo().setSalesman(sysUserFpo.getUserName());
    }

    /**
     * Without a carrier in the request, the chain is: the customer's default carrier (plus its
     * service, when one is set), then the company's default carrier (no service), then an error.
     * Only an explicit carrier is looked up for existence.
     */
    private void mapCarrier(SalesOrderRest soRest, SO so, CustomerFpo customerFpo) throws FBRestException {
        CarrierRest carrierRef = soRest.getCarrier();
        if (carrierRef == null) {
            if (customerFpo != null && customerFpo.getDefaultCarrierId() > 0) {
                so.getSoFpo().setCarrierId(customerFpo.getDefaultCarrierId());
                if (customerFpo.getCarrierServiceId() > 0) {
                    so.getSoFpo().setCarrierServiceId(customerFpo.getCarrierServiceId());
                }
                return;
            }

            CompanyFpo defaultCompany = getCompanyRepository().getDefaultCompany();
            if (defaultCompany != null && defaultCompany.getDefaultCarrier() > 0) {
                so.getSoFpo().setCarrierId(defaultCompany.getDefaultCarrier());
                return;
            }

            throw new FBRestException("Carrier is required. Provide a 'carrier' on the request, or set a default carrier on the customer or company.");
        }

        // An explicit carrier is resolved through the cache by id. A service id of zero or less is
        // ignored and no service is set; a positive one must exist in the carrier-service cache.
        CarrierSearch carrierSearch = com.peldatec.common.CacheListType.CARRIER.getFbData(carrierRef.getId());
        if (carrierSearch == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Carrier not found.", "Carrier ID: " + carrierRef.getId());
        }
        so.getSoFpo().setCarrierId(carrierSearch.getId());

        if (carrierRef.getServiceId() > 0) {
            CarrierServiceFpo carrierService = com.peldatec.common.CacheListType.CARRIER_SERVICE.getFbData(carrierRef.getServiceId());
            if (carrierService == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Carrier service not found.", "Service ID: " + carrierRef.getServiceId());
            }
            so.getSoFpo().setCarrierServiceId(carrierService.getId());
        }
    }

    /**
     * The FOB point is optional and has no default. A non-empty name is matched against the cached
     * FOB points' names, and an unmatched name fails with NOT_FOUND.
     */
    private void mapFobPoint(SalesOrderRest soRest, SO so) throws FBRestException {
        if (Util.isEmpty(soRest.getFobPointName())) {
            return;
        }
        FobPointFpo fobPointFpo = com.peldatec.common.CacheListType.FOB_POINT.getByProperty(soRest.getFobPointName(), FobPointFpo::getName);
        if (fobPointFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "FOB point not found.", "FOB point name: " + soRest.getFobPointName());
        }
        so.getSoFpo().setFobPointId(fobPointFpo.getId());
    }

    /**
     * With no terms, or an id of zero or less, the customer's default id is copied without a
     * lookup. A different id than the customer's default needs SO_PAYMENT_TERMS. For example, with
     * default 3, requesting 3 needs no right and requesting 5 does; either way the id must exist.
     */
    private void mapPaymentTerms(SalesOrderRest soRest, SO so, CustomerFpo customerFpo) throws FBRestException {
        ReferenceObjectRest paymentTermsRef = soRest.getPaymentTerms();
        if (paymentTermsRef == null || paymentTermsRef.getId() <= 0) {
            if (customerFpo != null) {
                so.getSoFpo().setPaymentTermsId(customerFpo.getDefaultPaymentTermsId());
            }
            return;
        }
        int customerDefaultId = customerFpo != null ? customerFpo.getDefaultPaymentTermsId() : 0;
        if (paymentTermsRef.getId() != customerDefaultId) {
            if (!hasAccess(AccessRights.SO_PAYMENT_TERMS)) {
                throw new FBRestException(HttpStatus.FORBIDDEN, "Changing the payment terms requires the 'Edit Payment Terms' access right.", "Required access right: SO_PAYMENT_TERMS");
            }
        }
        PaymentTermsFpo paymentTermsFpo = com.peldatec.common.CacheListType.PAYMENT_TERM.getFbData(paymentTermsRef.getId());
        if (paymentTermsFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Payment terms not found.", "Payment terms ID: " + paymentTermsRef.getId());
        }
        so.getSoFpo().setPaymentTermsId(paymentTermsFpo.getId());
    }

    /**
     * A non-empty ship-terms name must match a cached entry by name. Otherwise the customer's
     * default ship-terms id is copied without a lookup.
     */
    private void mapShipTerms(SalesOrderRest soRest, SO so, CustomerFpo customerFpo) throws FBRestException {
        if (!Util.isEmpty(soRest.getShipTermsName())) {
            ShipTermFpo shipTermFpo = com.peldatec.common.CacheListType.SHIPPING_TERMS.getByProperty(soRest.getShipTermsName(), ShipTermFpo::getName);
            if (shipTermFpo == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Shipping terms not found.", "Shipping terms name: " + soRest.getShipTermsName());
            }
            so.getSoFpo().setShipTermsId(shipTermFpo.getId());
        } else if (customerFpo != null) {
            so.getSoFpo().setShipTermsId(customerFpo.getDefaultShipTermsId());
        }
    }

    /**
     * The tax-exempt flag is copied from the customer first, because the defaulting branch below
     * reads it back through so.isTaxExempt().
     */
    private void mapTaxRate(SalesOrderRest soRest, SO so, CustomerFpo customerFpo) throws FBRestException {
        if (customerFpo != null) {
            so.setTaxExempt(customerFpo.isTaxExempt());
        }

        var taxRateRef = soRest.getTaxRate();
        // An explicit rate with a positive id wins outright; it only has to exist in the tax
        // cache, and no further defaulting applies.
        if (taxRateRef != null && taxRateRef.getId() > 0) {
            com.dortevia.fbdata.TaxRateSearch taxRateSearch = com.peldatec.common.CacheListType.TAX.getFbData(taxRateRef.getId());
            if (taxRateSearch == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Tax rate not found.", "Tax rate ID: " + taxRateRef.getId());
            }
            so.setTaxRateId(taxRateSearch.getId());
            return;
        }

        if (customerFpo == null) {
            return;
        }

        // Default based on the company's TAX_RATE_TRACKING_SALES_TAX and SO_CHANGE_TAX_EXEMPT_TAX settings.
        boolean trackingSalesTax = SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getBoolean();
        // Evaluated as (not exempt AND sales-tax tracking on) OR SO_CHANGE_TAX_EXEMPT_TAX on. When
        // true, the customer's rate is used unless it needs a default: on US databases a rate id
        // below 1 does, elsewhere a rate id of exactly 1 does. When false, the order gets rate id
        // 1.
        if (!so.isTaxExempt() && trackingSalesTax || SystemPropertyConst.SO_CHANGE_TAX_EXEMPT_TAX.getBoolean()) {
            boolean usNeedsDefault = PropertyUtil.isUs() && customerFpo.getTaxRateId() < 1;
            boolean intlNeedsDefault = !PropertyUtil.isUs() && customerFpo.getTaxRateId() == 1;
            if (usNeedsDefault || intlNeedsDefault) {
                // The default is the cached rate with its default flag set; if none is flagged,
                // rate id 1 is used. For example, on a US database with a non-exempt customer,
                // tracking on and customer rate 0, the result is the flagged rate.
                TaxRateSearch defaultTax = com.peldatec.common.CacheListType.TAX.getByProperty(TaxRateSearch::isDefaultFlag);
                so.setTaxRateId(defaultTax != null ? defaultTax.getId() : 1);
            } else {
                so.setTaxRateId(customerFpo.getTaxRateId());
            }
        } else {
            so.setTaxRateId(1);
        }
    }

    /**
     * With no location group, the caller's default group is used, or the field stays unset if the
     * caller has none. A given id must be one the caller has access to; any other yields
     * FORBIDDEN.
     */
    private void mapLocationGroup(SalesOrderRest soRest, SO so) throws FBRestException {
        ReferenceObjectRest locationGroupRef = soRest.getLocationGroup();
        if (locationGroupRef == null) {
            UserToLgFpo userToLgFpo = getUserToLgRepository().findDefaultByUser(getUserID());
            if (userToLgFpo != null) {
                so.getSoFpo().setLocationGroupId(userToLgFpo.getLocationGroupId());
            }
            return;
        }
        if (!getUserToLgRepository().userHasAccessToLocGrpId(getUserID(), locationGroupRef.getId())) {
            throw new FBRestException(HttpStatus.FORBIDDEN, "Access denied. User does not have access to the location group.", "Location group ID: " + locationGroupRef.getId());
        }
        so.getSoFpo().setLocationGroupId(locationGroupRef.getId());
    }

    /**
     * The class is applied only while class tracking is enabled. With tracking off, a supplied
     * class is ignored without being looked up, even if the id does not exist.
     */
    private void mapQbClass(SalesOrderRest soRest, SO so) throws FBRestException {
        ReferenceObjectRest qbClassRef = soRest.getQbClass();
        if (qbClassRef == null) {
            return;
        }
        if (SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean()) {
            QBClassSearch qbClassSearch = CacheListType.QB_CLASS.getFbData(qbClassRef.getId());
            if (qbClassSearch == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Class not found.", "Class ID: " + qbClassRef.getId());
            }
            so.getSoFpo().setQbClassId(qbClassSearch.getId());
        }
    }

    /**
     * Currency is optional. A given currency must exist and must equal the customer's currency
     * when the customer has one (id above 0), or the home currency when it does not. For example,
     * customer currency 2 with request 3 fails, and a customer without one must use the home
     * currency.
     */
    private void mapCurrency(SalesOrderRest soRest, SO so, CustomerFpo customerFpo) throws FBRestException {
        ReferenceObjectCurrencyRest currencyRef = soRest.getCurrency();
        if (currencyRef == null) {
            return;
        }
        com.dortevia.fbdata.setup.CurrencyFpo currencyFpo = com.peldatec.common.CacheListType.CURRENCY.getFbData(currencyRef.getId());
        if (currencyFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Currency not found.", "Currency ID: " + currencyRef.getId());
        }
        // The home currency id is read once and serves both the support check and the rate check
        // below.
        int homeCurrencyId = com.peldatec.common.util.UtilCurrency.getHomeCurrency().getId();
        int customerCurrencyId = customerFpo != null ? customerFpo.getCurrencyId() : 0;

        if (customerCurrencyId > 0 && currencyFpo.getId() != customerCurrencyId) {
            throw new FBRestException("This customer does not support the currency you provided.");
        } else if (customerCurrencyId == 0 && currencyFpo.getId() != homeCurrencyId) {
            throw new FBRestException("This customer does not support the currency you provided.");
        }
        so.getSoFpo().setCurrencyId(currencyFpo.getId());
        if (currencyRef.getRate() != null) {
            // compareTo ignores scale, so a home-currency rate of 1.00 passes while 1.05 fails. A
            // non-home currency takes any given rate, and a null rate leaves the rate unset.
            if (currencyFpo.getId() == homeCurrencyId && currencyRef.getRate().bigDecimalValue().compareTo(BigDecimal.ONE) != 0) {
                throw new FBRestException("Currency rate must be 1 or null for the home currency.");
            }
            so.getSoFpo().setCurrencyRate(currencyRef.getRate());
        }
    }

    /**
     * Map the order's Ship To address. If no Ship To was provided, fall back to the
     * customer's default Shipping address, or its Main Office address as a last resort.
     */
    private void mapShipToAddress(SalesOrderRest soRest, SO so, CustomerFpo customerFpo) throws FBRestException {
        // Without an explicit ship-to, the customer's default address is copied, with its Attn
        // field as the ship-to name. If the customer has no matching address, the ship-to fields
        // stay unset.
        OrderAddressRest shipToAddress = soRest.getShipToAddress();
        if (shipToAddress == null) {
            if (customerFpo != null) {
                List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(customerFpo.getAccountId());
                AddressFpo address = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.SHIPPING, AddressTypeConst.MAIN_OFFICE);
                if (address != null) {
                    so.getSoFpo().setShipToName(address.getAttn());
                    so.getSoFpo().setShipToAddress(address.getStreet());
                    so.getSoFpo().setShipToCity(address.getCity());
                    so.getSoFpo().setShipToZip(address.getZip());
                    so.getSoFpo().setShipToCountryId(address.getCountryId());
                    so.getSoFpo().setShipToStateId(address.getStateId());
                }
            }
            return;
        }

        // Name, street, city and postal code are copied even when null. Country and state are set
        // only when non-empty.
        so.getSoFpo().setShipToName(shipToAddress.getName());
        so.getSoFpo().setShipToAddress(shipToAddress.getStreet());
        so.getSoFpo().setShipToCity(shipToAddress.getCity());
        so.getSoFpo().setShipToZip(shipToAddress.getPostalCode());

        CountryFpo countryFpo = null;
        if (!Util.isEmpty(shipToAddress.getCountry())) {
            // Country text is matched by code or by name; unmatched text fails with NOT_FOUND.
            countryFpo = LogicAddress.getCountryByCodeOrName(shipToAddress.getCountry());
            if (countryFpo == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Country not found.", "Country name: " + shipToAddress.getCountry());
            }
            so.getSoFpo().setShipToCountryId(countryFpo.getId());
        }
        if (!Util.isEmpty(shipToAddress.getState())) {
            if (countryFpo == null) {
                // A state needs a resolved country. For example, state "CA" sent with no country
                // fails here, before any state lookup.
                throw new FBRestException("State cannot be set without a country.");
            }
            // The state is looked up only within the resolved country's id, so a state from
            // another country does not match.
            com.dortevia.fbdata.accounts.StateFpo stateFpo = LogicAddress.getStateByCodeOrName(shipToAddress.getState(), countryFpo.getId());
            if (stateFpo == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "State not found.", "State name: " + shipToAddress.getState());
            }
            so.getSoFpo().setShipToStateId(stateFpo.getId());
        }
    }

    /**
     * Map the order's Bill To address. If no Bill To was provided, fall back to the
     * customer's default Billing address, or its Main Office address as a last resort.
     */
    private void mapBillToAddress(SalesOrderRest soRest, SO so, CustomerFpo customerFpo) throws FBRestException {
        // Mirrors mapShipToAddress with the branches reversed: an explicit bill-to is copied and
        // resolved with the same country and state rules, else the customer's default address is
        // copied.
        OrderAddressRest billToAddress = soRest.getBillToAddress();
        if (billToAddress != null) {
            so.getSoFpo().setBillToName(billToAddress.getName());
            so.getSoFpo().setBillToAddress(billToAddress.getStreet());
            so.getSoFpo().setBillToCity(billToAddress.getCity());
            so.getSoFpo().setBillToZip(billToAddress.getPostalCode());

            CountryFpo countryFpo = null;
            if (!Util.isEmpty(billToAddress.getCountry())) {
                countryFpo = LogicAddress.getCountryByCodeOrName(billToAddress.getCountry());
                if (countryFpo == null) {
                    throw new FBRestException(HttpStatus.NOT_FOUND, "Country not found.", "Country name: " + billToAddress.getCountry());
                }
                so.getSoFpo().setBillToCountryId(countryFpo.getId());
            }
            if (!Util.isEmpty(billToAddress.getState())) {
                if (countryFpo == null) {
                    throw new FBRestException("State cannot be set without a country.");
                }
                com.dortevia.fbdata.accounts.StateFpo stateFpo = LogicAddress.getStateByCodeOrName(billToAddress.getState(), countryFpo.getId());
                if (stateFpo == null) {
                    throw new FBRestException(HttpStatus.NOT_FOUND, "State not found.", "State name: " + billToAddress.getState());
                }
                so.getSoFpo().setBillToStateId(stateFpo.getId());
            }
        } else if (customerFpo != null) {
            // The fallback copies the chosen address's Attn as the bill-to name. If the customer
            // has no matching address, the bill-to fields stay unset.
            List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(customerFpo.getAccountId());
            AddressFpo address = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.BILLING, AddressTypeConst.MAIN_OFFICE);
            if (address != null) {
                so.getSoFpo().setBillToName(address.getAttn());
                so.getSoFpo().setBillToAddress(address.getStreet());
                so.getSoFpo().setBillToCity(address.getCity());
                so.getSoFpo().setBillToZip(address.getZip());
                so.getSoFpo().setBillToCountryId(address.getCountryId());
                so.getSoFpo().setBillToStateId(address.getStateId());
            }
        }
    }

    /**
     * Request custom fields are merged into the order only when the caller has
     * SO_VIEW_CUSTOM_FIELD_TAB; without it, the supplied fields are dropped with no error.
     */
    private void mapCustomFields(SalesOrderRest soRest, SO so) throws com.peldatec.common.exceptions.FBException {
        if (hasAccess(AccessRights.SO_VIEW_CUSTOM_FIELD_TAB)) {
            so.getSoFpo().setCustomFieldMap(logicCustomField.mergeCustomFields(so.getSoFpo().getCustomFieldMap(), soRest.getCustomFieldList(), RecordTypeConst.SO));
        }
    }


    // ─────────────────────────────────────────────────────────────────────────
    // SO Item creation
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Create SO items from a list of item REST data objects. Each item's type is resolved from
     * {@code soItemRest.type} (defaulting to {@link SOItemTypeConst#SALE}) and dispatched to the
     * matching item helper.
     *
     * <p>Supported item types: {@code SALE}, {@code CREDIT_RETURN}, {@code MISC_SALE},
     * {@code MISC_CREDIT}, {@code DISCOUNT_*}, {@code SUBTOTAL}, {@code ASSOC_PRICE},
     * {@code SHIPPING}, {@code TAX}, {@code NOTE}. {@code DROP_SHIP} and {@code KIT} (and any
     * other types) are not supported and throw {@link FBRestException}.</p>
     *
     * @param so           the {@link SO} to add items to
     * @param soItemRestList the item payloads
     * @throws FBException if validation fails or an item cannot be created
     */
    public void setSoItemsRest(SO so, List<SalesOrderItemRest> soItemRestList) throws FBException {
        // A null list adds nothing and an empty list loops zero times; either way the order is
        // left with no items. The sort that follows reorders the caller's list in place.
        if (soItemRestList == null) {
            return;
        }
        // Process items in line-number order.
        soItemRestList.sort(Comparator.comparingInt(SalesOrderItemRest::getLineNumber));

        for (SalesOrderItemRest soItemRest : soItemRestList) {
            // Each item's type comes from its own type reference and defaults to SALE, so a
            // payload with no types at all is treated as all sale lines.
            SOItemTypeConst itemType = resolveSoItemType(soItemRest.getType());

            switch (itemType) {
                case SALE:
                case CREDIT_RETURN:
                    addSaleItemRest(so, soItemRest, itemType);
                    break;
                case MISC_SALE:
                case MISC_CREDIT:
                    addMiscItemRest(so, soItemRest, itemType);
                    break;
                case DISCOUNT_AMOUNT:
                case DISCOUNT_PERCENTAGE:
                    addDiscountItemRest(so, soItemRest);
                    break;
                case SUBTOTAL:
                    addSubtotalItemRest(so, soItemRest);
                    break;
                case ASSOC_PRICE:
                    addAssocPriceItemRest(so, soItemRest);
                    break;
                case SHIPPING:
                    addShippingItemRest(so, soItemRest);
                    break;
                case TAX:
                    addTaxItemRest(so, soItemRest);
                    break;
                case NOTE:
                    addNoteItemRest(so, soItemRest);
                    break;
                // Drop-ship and kit items fail with UNPROCESSABLE_ENTITY. Items earlier in the
                // sorted list have already been added to the SO by then.
                case DROP_SHIP:
                case KIT:
                    throw new FBRestException(HttpStatus.UNPROCESSABLE_ENTITY, "Drop Ship and Kit items are not supported by the Sales Order REST API in v1.");
                default:
                    // Any other resolved type fails with the default status and names the type in
                    // the message.
                    throw new FBRestException("Sales order item type '" + itemType.getName() + "' is not yet supported by the REST API.");
            }
        }
    }

    /**
     * A null reference or an empty name means SALE. Otherwise the name is converted to an id and
     * then to a constant, and a name that yields no constant fails as invalid.
     */
    private SOItemTypeConst resolveSoItemType(ReferenceObjectRest typeRef) throws FBRestException {
        if (typeRef == null || Util.isEmpty(typeRef.getName())) {
            return SOItemTypeConst.SALE;
        }
        SOItemTypeConst type = SOItemTypeConst.getConstant(SOItemTypeConst.getId(typeRef.getName()));
        if (type == null) {
            throw new FBRestException("Invalid sales order item type: " + typeRef.getName());
        }
        return type;
    }

    /**
     * A sale or credit-return line needs a product id above 0 that exists and has a Part. A
     * product without a part fails with its number in the message.
     */
    private void addSaleItemRest(SO so, SalesOrderItemRest soItemRest, SOItemTypeConst itemType) throws FBException {
        ReferenceObjectRest productRef = soItemRest.getProduct();

        if (productRef == null || productRef.getId() <= 0) {
            throw new FBRestException("Product is required on each sales order item.");
        }
        ProductFpo productFpo = getProductRepository().findById(productRef.getId());
        if (productFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Product not found.", "Product ID: " + productRef.getId());
        }
        PartFpo partFpo = getPartRepository().findById(productFpo.getPartId());
        if (partFpo == null) {
            throw new FBRestException("Sale items must reference a Product that has an associated Part. Product '" + productFpo.getNum() + "' has no Part.");
        }

        // Quantity defaults to 1 when none was given.
        Quantity qty = soItemRest.getQtyToFulfill() != null ? soItemRest.getQtyToFulfill() : Quantity.ONE;
        // The line number returned by addItem is treated as 1-based, so the new item is read back
        // at index lineNumber - 1 for the pricing and type changes below.
        int lineNumber = so.addItem(productFpo, partFpo, qty);
        SOItem soItem = so.getSoItems().get(lineNumber - 1);
        // Customer-specific pricing is applied before the explicit price and the type are set, so
        // both of those overwrite what pricing produced.
        getLogicSalesOrder().setProductPricing(soItem, productFpo.getId(), so.getSoFpo().getCustomerId());
        // Use the resolved type so CREDIT_RETURN items are honored.
        soItem.setTypeID(itemType.getId());

        // An explicit unit price needs SO_PRICE_OVERRIDE and replaces the priced value.
        Money unitPrice = soItemRest.getUnitPrice();
        if (unitPrice != null) {
            requirePriceOverride();
            soItem.setUnitPrice(unitPrice);
        }
        // The default price is only allowed when no explicit price was given.
        soItem.setQuantity(qty, unitPrice == null);
        // A sale item carries a positive price, a return item a negative one.
        Money resolvedPrice = soItem.getSalesOrderItemFpo().getUnitPrice();
        // Normalizes the sign by type. A SALE priced at -5.00 becomes 5.00, and a CREDIT_RETURN
        // priced at 5.00 becomes -5.00. A zero or null price is left untouched.
        if (resolvedPrice != null) {
            if (itemType == SOItemTypeConst.SALE && resolvedPrice.isNegative()) {
                soItem.setUnitPrice(resolvedPrice.abs());
                // The quantity is reapplied with false so the default price does not replace the
                // corrected one.
                soItem.setQuantity(qty, false);
            } else if (itemType == SOItemTypeConst.CREDIT_RETURN && resolvedPrice.isPositive()) {
                soItem.setUnitPrice(resolvedPrice.negate());
                soItem.setQuantity(qty, false);
            } 
        }

        // The tax rate is applied after the item is in the order, so the product's taxable flag
        // and the order rate both take effect. The common fields are applied last.
        applyTaxRateFromRest(soItem, soItemRest, so, productFpo);
        applyCommonRestFields(soItem, soItemRest);
    }

    /**
     * Misc items carry blank product and part records. Their text comes from product.description,
     * else product.name, and one of them must be non-empty.
     */
    private void addMiscItemRest(SO so, SalesOrderItemRest soItemRest, SOItemTypeConst itemType) throws FBException {
        SOItem miscItem = so.createSoItem();
        if (miscItem == null) {
            throw new FBRestException("Unable to create sales order item.");
        }
        miscItem.setStatus(SOItemStatusConst.ENTERED);
        miscItem.setProductFpo(new ProductFpo());
        miscItem.setPartFpo(new PartFpo());
        miscItem.setTypeID(itemType.getId());

        String description = null;
        ReferenceObjectRest productRef = soItemRest.getProduct();
        if (productRef != null && !Util.isEmpty(productRef.getDescription())) {
            description = productRef.getDescription();
        } else if (productRef != null && !Util.isEmpty(productRef.getName())) {
            description = productRef.getName();
        }
        if (Util.isEmpty(description)) {
            throw new FBRestException("A description is required for misc items. Set 'product.description' on the sales order item.");
        }
        miscItem.getSalesOrderItemFpo().setDescription(description);

        ReferenceObjectAbbreviationRest uomRef = soItemRest.getUom();
        // A missing UOM, or one with an id of zero or less, defaults to EACH; a positive id is
        // used without a lookup.
        int uomId = uomRef != null && uomRef.getId() > 0 ? uomRef.getId() : UOMConst.EACH.getId();
        miscItem.setUomId(uomId);

        Quantity qty = soItemRest.getQtyToFulfill() != null ? soItemRest.getQtyToFulfill() : Quantity.ONE;
        miscItem.setQuantity(qty);

        // A missing price means zero, and any non-zero price needs SO_PRICE_OVERRIDE. For
        // MISC_CREDIT a positive price is negated, so 10 becomes -10. A negative MISC_SALE price
        // is kept as given.
        Money unitPrice = soItemRest.getUnitPrice() != null ? soItemRest.getUnitPrice() : Money.ZERO;
        if (!unitPrice.isZero()) {
            requirePriceOverride();
        }
        if (itemType == SOItemTypeConst.MISC_CREDIT && unitPrice.isPositive()) {
            unitPrice = unitPrice.negate();
        }
        miscItem.setUnitPrice(unitPrice);

        // Initial tax rate for the item; applyTaxRateFromRest below sets the resolved rate
        // once the item has been added.
        miscItem.setItemTaxRateBySoOrRecord(null);

        // Failures inside addItem are rethrown as FBRestException carrying the same message; the
        // other item helpers wrap them the same way.
        try {
            so.addItem(miscItem);
        } catch (FbiException e) {
            throw new FBRestException(e.getMessage());
        }

        // No product is passed, so the item's tax comes from its own rate or from the order rate,
        // and never from a product's taxable flag.
        applyTaxRateFromRest(miscItem, soItemRest, so, null);
        applyCommonRestFields(miscItem, soItemRest);
    }

    private void addDiscountItemRest(SO so, SalesOrderItemRest soItemRest) throws FBException {
        // Issuing a discount item is itself restricted by SO_PRICE_OVERRIDE.
        requirePriceOverride();

        ReferenceObjectRest productRef = soItemRest.getProduct();

        // A discount is named by a positive product.id or by a non-empty product.name. When both
        // are given, the id wins and the name is ignored.
        if (productRef == null || (productRef.getId() <= 0 && Util.isEmpty(productRef.getName()))) {
            throw new FBRestException("Discount items require 'product.id' or 'product.name' to identify the discount.");
        }
        DiscountFpo discountFpo;
        if (productRef.getId() > 0) {
            discountFpo = com.peldatec.common.CacheListType.DISCOUNT.getFbData(productRef.getId());
            if (discountFpo == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Discount not found.", "Discount ID: " + productRef.getId());
            }
        } else {
            // A lookup by name ignores case, so "Summer" matches "summer"; an unmatched name fails
            // with NOT_FOUND.
            discountFpo = com.peldatec.common.CacheListType.DISCOUNT.getByPropertyIgnoreCase(productRef.getName(), DiscountFpo::getName);
            if (discountFpo == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Discount not found.", "Discount name: " + productRef.getName());
            }
        }

        SOItem discountItem = so.createSoItem();
        if (discountItem == null) {
            throw new FBRestException("Unable to create sales order item.");
        }
        discountItem.setStatus(SOItemStatusConst.ENTERED);
        discountItem.setProductFpo(new ProductFpo());
        discountItem.setPartFpo(new PartFpo());

        Money overrideAmount = soItemRest.getUnitPrice();
        // An explicit amount on an amount-type discount also needs SO_OVERRIDE_DISCOUNT_AMOUNT.
        // For any other discount type, the amount is passed on with only the price-override check
        // already done.
        if (overrideAmount != null && discountFpo.getTypeId() == ItemAdjustTypeConst.AMOUNT.getId()) {
            requireDiscountAmountOverride();
        }
        // Compares the order's currency id, as left by mapCurrency, with the home currency; the
        // result goes to setDiscount together with the optional amount.
        boolean isHomeCurrency = so.getSoFpo().getCurrencyId() == com.peldatec.common.util.UtilCurrency.getHomeCurrency().getId();
        discountItem.setDiscount(discountFpo.getId(), overrideAmount, isHomeCurrency);
        try {
            so.addItem(discountItem);
        } catch (FbiException e) {
            throw new FBRestException(e.getMessage());
        }
        // Discount items get no tax-rate step; only the shared optional fields are applied.
        applyCommonRestFields(discountItem, soItemRest);
    }

    /**
     * The subtotal's name comes from product.description, else product.name, and may be null. The
     * item is added with no price or quantity from the request.
     */
    private void addSubtotalItemRest(SO so, SalesOrderItemRest soItemRest) throws FBException {
        SOItem subtotalItem = so.createSoItem();
        if (subtotalItem == null) {
            throw new FBRestException("Unable to create sales order item.");
        }
        subtotalItem.setStatus(SOItemStatusConst.ENTERED);
        subtotalItem.setProductFpo(new ProductFpo());
        subtotalItem.setPartFpo(new PartFpo());
        String name = null;
        ReferenceObjectRest productRef = soItemRest.getProduct();
        if (productRef != null) {
            if (!Util.isEmpty(productRef.getDescription())) {
                name = productRef.getDescription();
            } else if (!Util.isEmpty(productRef.getName())) {
                name = productRef.getName();
            }
        }

        subtotalItem.setSubtotalName(name); // optional subtotal name
        try {
            so.addItem(subtotalItem);
        } catch (FbiException e) {
            throw new FBRestException(e.getMessage());
        }
        applyCommonRestFields(subtotalItem, soItemRest);
    }

    private void addAssocPriceItemRest(SO so, SalesOrderItemRest soItemRest) throws FBException {
        ReferenceObjectRest productRef = soItemRest.getProduct();

        // An associated price type is named by a positive product.id or by a non-empty
        // product.description. When both are given, the id wins; the description is passed to the
        // repository's findByName.
        if (productRef == null || (productRef.getId() <= 0 && Util.isEmpty(productRef.getDescription()))) {
            throw new FBRestException("Associated Price items require 'product.id' or 'product.description' to identify the Associated Price Type.");
        }
        AssocPriceTypeFpo assocPriceTypeFpo;
        if (productRef.getId() > 0) {
            assocPriceTypeFpo = getAssocPriceTypeRepository().findById(productRef.getId());
            if (assocPriceTypeFpo == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Associated Price Type not found.", "ID: " + productRef.getId());
            }
        } else {
            assocPriceTypeFpo = getAssocPriceTypeRepository().findByName(productRef.getDescription());
            if (assocPriceTypeFpo == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Associated Price Type not found.", "Description: " + productRef.getDescription());
            }
        }

        SOItem assocItem = so.createSoItem();
        if (assocItem == null) {
            throw new FBRestException("Unable to create sales order item.");
        }
        assocItem.setStatus(SOItemStatusConst.ENTERED);

        assocItem.setProductFpo(new ProductFpo());
        assocItem.setPartFpo(new PartFpo());

        // The unit price is optional; an explicit unit price is permitted as an override.
        assocItem.setAssocPriceType(assocPriceTypeFpo);
        // The explicit price is set after the price type, so it replaces whatever the price type
        // supplied; it needs SO_PRICE_OVERRIDE.
        if (soItemRest.getUnitPrice() != null) {
            requirePriceOverride();
            assocItem.setUnitPrice(soItemRest.getUnitPrice());
        }
        try {
            so.addItem(assocItem);
        } catch (FbiException e) {
            throw new FBRestException(e.getMessage());
        }
        applyCommonRestFields(assocItem, soItemRest);
    }

    private void addShippingItemRest(SO so, SalesOrderItemRest soItemRest) throws FBException {
        ReferenceObjectRest productRef = soItemRest.getProduct();
        // Uses the request's product id when it is positive, else the SO_DEFAULT_SHIPPING
        // property. A result of zero or less means neither was available, and the request fails.
        int shippingProductId = productRef != null && productRef.getId() > 0 ? productRef.getId() : SystemPropertyConst.SO_DEFAULT_SHIPPING.getInt();
        if (shippingProductId <= 0) {
            throw new FBRestException("A shipping product is required. Provide 'product.id' on the shipping item or configure a default shipping product in Sales Order options.");
        }
        ProductFpo shippingProduct = getProductRepository().findById(shippingProductId);
        if (shippingProduct == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Shipping product not found.", "Product ID: " + shippingProductId);
        }

        SOItem shippingItem = so.createSoItem();
        if (shippingItem == null) {
            throw new FBRestException("Unable to create sales order item.");
        }
        shippingItem.setStatus(SOItemStatusConst.ENTERED);
        // Unlike sale items, no part lookup is done here; pricing runs for the shipping product,
        // and then the SHIPPING type is set.
        getLogicSalesOrder().setProductPricing(shippingItem, shippingProductId, so.getSoFpo().getCustomerId());
        shippingItem.setTypeID(SOItemTypeConst.SHIPPING.getId());

        Quantity qty = soItemRest.getQtyToFulfill() != null ? soItemRest.getQtyToFulfill() : Quantity.ONE;
        // The quantity defaults to 1; an explicit price, which needs SO_PRICE_OVERRIDE, is set
        // after the quantity.
        shippingItem.setQuantity(qty);
        if (soItemRest.getUnitPrice() != null) {
            requirePriceOverride();
            shippingItem.setUnitPrice(soItemRest.getUnitPrice());
        }
        try {
            so.addItem(shippingItem);
        } catch (FbiException e) {
            throw new FBRestException(e.getMessage());
        }
        // Passing the shipping product lets a non-taxable shipping product get rate id 1 when the
        // item names no rate.
        applyTaxRateFromRest(shippingItem, soItemRest, so, shippingProduct);
        applyCommonRestFields(shippingItem, soItemRest);
    }

    private void addTaxItemRest(SO so, SalesOrderItemRest soItemRest) throws FBException {
        ReferenceObjectTaxRest taxRef = soItemRest.getTaxRate();
        // A tax line must name its rate by a positive taxRate.id; the rate must exist in the tax
        // cache.
        if (taxRef == null || taxRef.getId() <= 0) {
            throw new FBRestException("Tax items require 'taxRate.id' to identify the tax rate.");
        }
        com.dortevia.fbdata.TaxRateSearch taxRateSearch = com.peldatec.common.CacheListType.TAX.getFbData(taxRef.getId());
        if (taxRateSearch == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Tax rate not found.", "Tax rate ID: " + taxRef.getId());
        }

        SOItem taxItem = so.createSoItem();
        if (taxItem == null) {
            throw new FBRestException("Unable to create sales order item.");
        }
        taxItem.setStatus(SOItemStatusConst.ENTERED);
        taxItem.setProductFpo(new ProductFpo());
        taxItem.setPartFpo(new PartFpo());

        // The unit price, when provided, is the tax amount — and overriding a flat-rate tax
        // amount is gated by SO_OVERRIDE_TAX_AMOUNT.
        if (soItemRest.getUnitPrice() != null) {
            // Only a flat-rate tax gates the supplied amount behind SO_OVERRIDE_TAX_AMOUNT; for
            // other rate types the amount is passed to setTaxRate with no extra check.
            if (taxRateSearch.getType() == com.dortevia.sdk.constants.TaxRateTypeConst.FLAT_RATE) {
                requireFlatTaxOverride();
            }
            taxItem.setTaxRate(taxRateSearch.getId(), soItemRest.getUnitPrice());
        } else {
            // With no unit price, only the rate id is given, and the amount is left to setTaxRate.
            taxItem.setTaxRate(taxRateSearch.getId());
        }
        try {
            so.addItem(taxItem);
        } catch (FbiException e) {
            throw new FBRestException(e.getMessage());
        }
        applyCommonRestFields(taxItem, soItemRest);
    }

    /**
     * Note text is taken from product.description, else product.name, else the item's note; it
     * fails only when all three are empty.
     */
    private void addNoteItemRest(SO so, SalesOrderItemRest soItemRest) throws FBException {
        String text = null;
        ReferenceObjectRest productRef = soItemRest.getProduct();
        if (productRef != null) {
            if (!Util.isEmpty(productRef.getDescription())) {
                text = productRef.getDescription();
            } else if (!Util.isEmpty(productRef.getName())) {
                text = productRef.getName();
            }
        }
        if (Util.isEmpty(text)) {
            text = soItemRest.getNote();
        }
        if (Util.isEmpty(text)) {
            throw new FBRestException("Note items require text. Set 'product.description' or 'note' on the sales order item.");
        }
        SOItem noteItem = so.createSoItem();
        if (noteItem == null) {
            throw new FBRestException("Unable to create sales order item.");
        }
        noteItem.setStatus(SOItemStatusConst.ENTERED);
        noteItem.setProductFpo(new ProductFpo());
        noteItem.setPartFpo(new PartFpo());
        noteItem.setNote(text);
        try {
            so.addItem(noteItem);
        } catch (FbiException e) {
            throw new FBRestException(e.getMessage());
        }
        applyCommonRestFields(noteItem, soItemRest);
    }

    /**
     * Apply the optional fields shared across item types: scheduled fulfillment date, note,
     * revision level, customer part number, and custom fields.
     */
    private void applyCommonRestFields(SOItem soItem, SalesOrderItemRest soItemRest) throws FBException {
        // Shared by every item helper and run after the item has been added to the order.
        SalesOrderItemFpo soItemFpo = soItem.getSalesOrderItemFpo();

        // An explicit scheduled date wins. Otherwise any date already on the item is kept, and
        // only an item with none gets the current date.
        if (soItemRest.getDateScheduled() != null) {
            soItemFpo.setDateScheduledFulfillment(soItemRest.getDateScheduled());
        } else if (soItemFpo.getDateScheduledFulfillment() == null) {
            // Default to the current date when no date was given.
            soItemFpo.setDateScheduledFulfillment(new Date());
        }
        // Note, revision and customer part number overwrite only when non-empty, so an empty
        // string in the request never clears an existing value.
        if (!Util.isEmpty(soItemRest.getNote())) {
            soItemFpo.setNote(soItemRest.getNote());
        }
        if (!Util.isEmpty(soItemRest.getRevision())) {
            soItemFpo.setRevLevel(soItemRest.getRevision());
        }
        if (!Util.isEmpty(soItemRest.getCustomerPartNumber())) {
            soItemFpo.setCustomerPartNum(soItemRest.getCustomerPartNumber());
        }
        // Item custom fields are merged for every item type into the item's own map, keyed to the
        // SO_ITEM record type.
        soItemFpo.setCustomFieldMap(logicCustomField.mergeCustomFields(soItemFpo.getCustomFieldMap(), soItemRest.getCustomFieldList(), RecordTypeConst.SO_ITEM));
    }

    /**
     * Require the {@code SO_PRICE_OVERRIDE} access right to supply an explicit line price.
     */
    private void requirePriceOverride() throws FBRestException {
        // Gate for any explicit line price. Most callers use it only when a price is supplied; the
        // discount helper calls it for every discount item.
        if (!hasAccess(AccessRights.SO_PRICE_OVERRIDE)) {
            throw new FBRestException(HttpStatus.FORBIDDEN, "Setting the line price requires the 'PriceOverride' access right.", "Required access right: SO_PRICE_OVERRIDE");
        }
    }

    /**
     * Require the {@code SO_OVERRIDE_DISCOUNT_AMOUNT} access right to supply an explicit amount on a
     * discount item (which overrides its computed amount; a percentage discount needs no override).
     */
    private void requireDiscountAmountOverride() throws FBRestException {
        // The price-override right is checked first, so a caller lacking both rights sees the
        // price-override message.
        requirePriceOverride();
        if (!hasAccess(AccessRights.SO_OVERRIDE_DISCOUNT_AMOUNT)) {
            throw new FBRestException(HttpStatus.FORBIDDEN, "Overriding a Discount Amount requires the 'Override Discount Amount' access right.", "Required access right: SO_OVERRIDE_DISCOUNT_AMOUNT");
        }
    }

    /**
     * Require the {@code SO_OVERRIDE_TAX_AMOUNT} access right to supply an explicit flat tax amount.
     */
    private void requireFlatTaxOverride() throws FBRestException {
        // As with discounts, both rights are needed, and a caller lacking both sees the
        // price-override failure first.
        requirePriceOverride();
        if (!hasAccess(AccessRights.SO_OVERRIDE_TAX_AMOUNT)) {
            throw new FBRestException(HttpStatus.FORBIDDEN, "Overriding a Flat Rate tax amount requires the 'Override Flat Tax Amount' access right.", "Required access right: SO_OVERRIDE_TAX_AMOUNT");
        }
    }

    /**
     * Resolve and apply a per-item tax rate from {@code soItemRest.taxRate}. US databases further
     * require the tax rate to match the SO rate or be None. If no rate is given, a non-taxable
     * product gets None; otherwise the SO tax rate is used, or None when the SO has no tax rate.
     */
    private void applyTaxRateFromRest(SOItem soItem, SalesOrderItemRest soItemRest, SO so, com.dortevia.fbdata.product.ProductFpo productFpo) throws FBRestException {
        // Reads the order rate that mapTaxRate set, so it must run after the header is mapped.
        ReferenceObjectTaxRest itemTaxRest = soItemRest.getTaxRate();
        int orderTaxRateId = so.getSoFpo().getTaxRateId();
        int resolvedTaxId;
        if (itemTaxRest != null && itemTaxRest.getId() > 0) {
            // An explicit item rate with a positive id must exist in the tax cache.
            com.dortevia.fbdata.TaxRateSearch taxRate = com.peldatec.common.CacheListType.TAX.getFbData(itemTaxRest.getId());
            if (taxRate == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Tax rate not found.", "Tax rate ID: " + itemTaxRest.getId());
            }
            // On US databases, an item rate other than 1 must equal the order rate whenever the
            // order has one. For example, order 4 with item 6 fails, item 1 passes, and with order
            // rate 0 any item rate passes.
            if (PropertyUtil.isUs() && taxRate.getId() != 1 && orderTaxRateId > 0 && taxRate.getId() != orderTaxRateId) {
                throw new FBRestException("On US databases, each sales order item's tax rate must match the order tax rate or be None.");
            }
            resolvedTaxId = taxRate.getId();
        } else if (productFpo != null && productFpo.getId() > 0 && !productFpo.isTaxableFlag()) {
            // A non-taxable product carries a None tax rate.
            resolvedTaxId = 1;
        } else if (orderTaxRateId > 0) {
            // With no item rate, a product whose id is positive and whose taxable flag is off has
            // already taken rate 1. Otherwise a positive order rate applies, and failing that,
            // rate 1.
            resolvedTaxId = orderTaxRateId;
        } else {
            resolvedTaxId = 1;
        }

        // Apply the resolved tax rate object to the item.
        com.dortevia.fbdata.TaxRateSearch resolved = com.peldatec.common.CacheListType.TAX.getFbData(resolvedTaxId);
        // The resolved rate object is fetched from the cache and set on the item; the taxable flag
        // is true for every id except 1.
        soItem.setItemTaxRate(resolved);
        soItem.setTaxableFlag(resolvedTaxId != 1);

    }
}
