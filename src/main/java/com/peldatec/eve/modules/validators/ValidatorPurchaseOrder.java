/*
 * Checks and maps REST purchase-order requests onto PurchaseOrderFpo headers and their line items,
 * resolving each referenced record through cached lists or repositories and failing with
 * FBRestException on bad input. createPo builds a new PO from scratch, while updatePo edits an
 * already loaded order and gates each group of fields by order status and access rights. Both call
 * private map helpers that each own one group of header fields, several of which fall back to
 * vendor or company defaults when the request leaves a field out. mapVendor must run before the
 * other helpers, because the VendorFpo it returns feeds the carrier, payment terms, currency,
 * remit-to and ship-terms steps. Items flow through setPoItemsRest on create or mapPoItemsRest on
 * update, and both pass every item to updatePoItemValues.
 */
package com.peldatec.eve.modules.validators;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.rest.data.address.OrderAddressRest;
import com.dortevia.rest.data.carrier.CarrierRest;
import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.currency.ReferenceObjectCurrencyRest;
import com.dortevia.rest.data.purchaseOrder.PurchaseOrderItemRest;
import com.dortevia.rest.data.purchaseOrder.PurchaseOrderRest;
import com.dortevia.rest.data.tax.ReferenceObjectTaxRest;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service. The access checks and repository getters it calls (validateAccess,
 * hasAccess, getUserID, the get...Repository methods) are inherited from ImplController.
 */
@Service
public class ValidatorPurchaseOrder extends ImplController {
   /**
    * The collaborators are set once in the constructor. logicPurchaseOrder loads orders and
    * supplies the next auto number, objectManager resolves UOM objects for quantity checks,
    * logicMemo loads memos, and logicCustomField merges header custom fields.
    */
   private final LogicPurchaseOrder logicPurchaseOrder;
   private final ObjectManager objectManager;
   private final LogicMemo logicMemo;
   private final LogicCustomField logicCustomField;

   @Autowired
   public ValidatorPurchaseOrder(LogicPurchaseOrder logicPurchaseOrder, ObjectManager objectManager,
         LogicMemo logicMemo, LogicCustomField logicCustomField) {
      this.logicPurchaseOrder = logicPurchaseOrder;
      this.objectManager = objectManager;
      this.logicMemo = logicMemo;
      this.logicCustomField = logicCustomField;
   }

   /**
    * Runs the caller's general access check for accessRight first, then loads the order, answering
    * 404 when no row exists for the ID. When the caller is not the order's buyer, a second check
    * for PO_OTHERS_PO also runs. For example, user 7 opening an order whose buyer ID is 3 must
    * hold both rights. The loaded PurchaseOrderFpo is returned so callers can go on to updatePo or
    * validateMemo without fetching it again.
    */
   public PurchaseOrderFpo validatePoAccess(int id, AccessRights accessRight) throws FBRestException {
      validateAccess(accessRight);

      PurchaseOrderFpo poFpo = logicPurchaseOrder.getPurchaseOrderFpo(id, null);
      if (poFpo == null) {
         throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the purchase order.", "PO ID: " + id);
      }

      // Require access to other buyers' purchase orders.
      if (poFpo.getBuyerId() != getUserID()) {
         validateAccess(AccessRights.PO_OTHERS_PO);
      }

      return poFpo;
   }

   /**
    * Builds a new, unsaved PO from the request and returns it. This method does not persist
    * anything. The caller must hold PO_EDIT.
    */
   public PO createPo(PurchaseOrderRest poRest) throws FBException {
      validateAccess(AccessRights.PO_EDIT);

      PO po = new PO();
      String poNumber = poRest.getNumber();
      PurchaseOrderFpo poFpo = po.getPoFpo();
      // Number precedence: an explicit number wins, then the next auto number when PO auto
      // numbering is enabled. With neither, the request is refused.
      if (!Util.isEmpty(poNumber)) {
         poFpo.setNum(poNumber);
      } else if (SystemPropertyConst.PO_AUTO_NUMBER_ENABLED.getBoolean()) {
         poFpo.setNum(logicPurchaseOrder.getNextPoNum());
      } else {
         throw new FBRestException("Number is required or enable PO auto numbering.");
      }

      // The constant is looked up before the emptiness test because it is needed again further
      // down for the issued-date rule. An empty status name starts the order as a bid request.
      POStatusConst poStatusConst = POStatusConst.getConstant(poRest.getStatusName());
      if (Util.isEmpty(poRest.getStatusName())) {
         poFpo.setStatusId(POStatusConst.BID_REQUEST.getId());
      } else if (poStatusConst != null) {
         // Only the three starting statuses are allowed on a new order. A later status such as
         // fulfilled is rejected.
         if (poStatusConst == POStatusConst.BID_REQUEST || poStatusConst == POStatusConst.PENDING_APPROVAL || poStatusConst ==POStatusConst.ISSUED) {
            poFpo.setStatusId(poStatusConst.getId());
         } else {
            throw new FBRestException("New purchase orders must have a status of bid request, pending approval, or issued.");
         }
      }

      // The vendor comes first, because the returned VendorFpo supplies defaults for the carrier,
      // payment terms, currency, remit-to address and ship terms mapped after it.
      VendorFpo vendorFpo = mapVendor(poRest, poFpo);
      mapCarrier(poRest, poFpo, vendorFpo);
      mapFobPoint(poRest, poFpo);
      mapPaymentTerms(poRest, poFpo, vendorFpo);
      poFpo.setVendorSO(poRest.getVendorSoNumber());
      poFpo.setCustomerSO(poRest.getCustomerSoNumber());
      poFpo.setVendorContact(poRest.getVendorContact());
      mapBuyer(poRest, poFpo);
      poFpo.setDeliverTo(poRest.getDeliverTo());

      if (poRest.getDateCreated() != null) {
         poFpo.setDateCreated(poRest.getDateCreated());
      }
      if (poRest.getDateScheduled() != null) {
         poFpo.setDateFirstShip(poRest.getDateScheduled());
      }
      if (poRest.getDateConfirmed() != null) {
         poFpo.setDateConfirmed(poRest.getDateConfirmed());
      }
      // The issued date is taken from the request's issuing user's last-modified date, and only
      // when the new status is issued. The issuing user ID stored is the caller's own ID, not the
      // user named in the request.
      if(poRest.getIssuedByUser()!=null){
         Date issuedDateLastModified = poRest.getIssuedByUser().getDateLastModified();
         if(issuedDateLastModified != null && poStatusConst == POStatusConst.ISSUED) {
            poFpo.setDateIssued(issuedDateLastModified);
            poFpo.setIssuedByUserId(getUserID());
         }
      }

      // mapLocationGroup may copy a location group's class onto the order, and mapQbClass runs
      // after it, so an explicit class in the request replaces that default.
      mapTaxRate(poRest, poFpo);
      mapLocationGroup(poRest, poFpo);
      mapQbClass(poRest, poFpo);
      poFpo.setNote(poRest.getNote());
      poFpo.setUrl(poRest.getUrl());
      // Currency and tax rate are set before the items, because updatePoItemValues reads the
      // order's currency, rate, header tax rate and tax-inclusive flag while it computes costs.
      mapCurrency(poRest, poFpo, vendorFpo);
      poFpo.setEmail(poRest.getEmail());
      poFpo.setPhone(poRest.getPhone());
      mapShipToAddress(poRest, poFpo);
      mapRemitToAddress(poRest, poFpo, vendorFpo);
      mapShipTerms(poRest, poFpo, vendorFpo);
      mapCustomFields(poRest, poFpo);
      // Items are added last, after every header field they depend on has been set. A null item
      // list leaves the order with no items from the request.
      setPoItemsRest(po, poRest.getPoItemList());

      return po;
   }

   /**
    * Applies a request to an order that has already been loaded and wraps it in a fresh PO. No
    * access right is checked at the start of this method. Status decides what may change.
    * Addresses, custom fields and notes stay editable on closed orders given the matching rights.
    * Shipping details stay editable on in-progress orders given PO_CAN_ALWAYS_DETAILS. Everything
    * else, including the items, changes only while the order is still open.
    */
   public PO updatePo(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo) throws FBException {
      PO po = new PO();
      po.setPoFpo(poFpo);

      // Status IDs are compared as numbers, and anything above ISSUED is treated as in progress or
      // later. This check runs before mapVendor, so a forbidden vendor change fails before the
      // stored vendor ID is overwritten.
      if (poFpo.getStatusId() > POStatusConst.ISSUED.getId() && poRest.getVendor().getId() != poFpo.getVendorId()) {
         throw new FBException("Cannot change the vendor on an in-progress or fulfilled order. ID: " + poRest.getVendor().getId());
      }
      VendorFpo vendorFpo = mapVendor(poRest, poFpo);

      // Orders whose status ID is at FULFILLED or above count as closed.
      boolean isClosed = poFpo.getStatusId() >= POStatusConst.FULFILLED.getId();

      // PO addresses and custom fields can be edited on closed POs with the right access.
      if (!isClosed || hasAccess(AccessRights.PO_CAN_ALWAYS_ADDRESSES)) {
         mapShipToAddress(poRest, poFpo);
         mapRemitToAddress(poRest, poFpo, vendorFpo);
      }
      // This gate only decides whether mapCustomFields runs. mapCustomFields still needs
      // PO_EDIT_CUSTOM_FIELDS before it writes anything.
      if (!isClosed || hasAccess(AccessRights.PO_CAN_ALWAYS_CUSTOM_FIELDS)) {
         mapCustomFields(poRest, poFpo);
      }

      // PO notes can be edited on closed POs with the right access.
      if (!isClosed || hasAccess(AccessRights.PO_CAN_ALWAYS_NOTES)) {
         poFpo.setNote(poRest.getNote());
      }

      // PO details can always be edited on none in-progress POs.
      boolean isInProgress = poFpo.getStatusId() > POStatusConst.ISSUED.getId();
      // Because the ship terms, payment terms and carrier helpers fall back to vendor defaults, a
      // request that omits them resets those fields to the vendor defaults rather than keeping the
      // stored values.
      if (!isInProgress || hasAccess(AccessRights.PO_CAN_ALWAYS_DETAILS)) {
         mapShipTerms(poRest, poFpo, vendorFpo);
         mapBuyer(poRest, poFpo);
         mapPaymentTerms(poRest, poFpo, vendorFpo);
         mapFobPoint(poRest, poFpo);
         mapCarrier(poRest, poFpo, vendorFpo);
         poFpo.setUrl(poRest.getUrl());
      }

      // Closed orders return here. Their number, dates, tax, location group, class, currency and
      // items are left untouched, and no deleted-item list is built.
      if (isClosed) {
         return po;
      }

      // The rest of the fields can only be edited on open POs.
      String poNumber = poRest.getNumber();
      // An empty number keeps the stored one. It is neither cleared nor replaced with a new auto
      // number.
      if (!Util.isEmpty(poNumber)) {
         poFpo.setNum(poNumber);
      }
      poFpo.setVendorSO(poRest.getVendorSoNumber());
      poFpo.setCustomerSO(poRest.getCustomerSoNumber());
      poFpo.setVendorContact(poRest.getVendorContact());
      poFpo.setDeliverTo(poRest.getDeliverTo());

      if (poRest.getDateScheduled() != null) {
         poFpo.setDateFirstShip(poRest.getDateScheduled());
      }
      if (poRest.getDateConfirmed() != null) {
         poFpo.setDateConfirmed(poRest.getDateConfirmed());
      }
      mapTaxRate(poRest, poFpo);
      mapLocationGroup(poRest, poFpo);
      mapQbClass(poRest, poFpo);

      // An open order can already be past issued. In that case the currency is left unchanged even
      // though the other open-order fields were updated above.
      if (poFpo.getStatusId() <= POStatusConst.ISSUED.getId()) {
         mapCurrency(poRest, poFpo, vendorFpo);
      }
      poFpo.setEmail(poRest.getEmail());
      poFpo.setPhone(poRest.getPhone());
      // mapPoItemsRest replaces the PO's item list with exactly the items in the request. The loop
      // below compares that list against the stored items.
      mapPoItemsRest(po, poRest.getPoItemList());

      // Find the deleted PO items.
      List<POItem> deletedPoItemList = new ArrayList<>();
      // Any stored item of this order whose ID is not in the mapped list is collected for
      // deletion. For example, stored items 11, 12 and 13 with a request that keeps 11 and 13
      // yield a deleted list holding only 12.
      for (PurchaseOrderItemFpo poItemFpo : getPoItemRepository().findAllByPOId(po.getID())) {
         boolean found = po.getPoItems().stream().anyMatch(poItem -> poItem.getPoItemFPO().getId() == poItemFpo.getId());
         if (!found) {
            deletedPoItemList.add(new POItem(poItemFpo));
         }
      }
      po.setDeletedPOItems(deletedPoItemList);

      return po;
   }

   /**
    * Merges the request's custom field values into the order's existing map rather than replacing
    * the map. Without PO_EDIT_CUSTOM_FIELDS the map is left as it is, and no error is raised.
    */
   private void mapCustomFields(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo) throws FBException {
      // Custom field edits may take place on open and closed POs depending on access rights.
      if (hasAccess(AccessRights.PO_EDIT_CUSTOM_FIELDS)) {
         poFpo.setCustomFieldMap(logicCustomField.mergeCustomFields(poFpo.getCustomFieldMap(), poRest.getCustomFieldList(),
               RecordTypeConst.PO));
      }
   }

   /**
    * Named terms are looked up by name in the cached shipping-terms list, and an unknown name
    * gives 404. An empty name does not keep the stored terms; it sets the vendor's default ship
    * terms instead.
    */
   private void mapShipTerms(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo, VendorFpo vendorFpo) throws FBRestException {
      if (!Util.isEmpty(poRest.getShipTermsName())) {
         ShipTermFpo shipTermFpo = CacheListType.SHIPPING_TERMS.getByProperty(poRest.getShipTermsName(), ShipTermFpo::getName);
         if (shipTermFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Shipping terms not found.", "Shipping terms name: " + poRest.getShipTermsName());
         }
         poFpo.setShipTermsId(shipTermFpo.getId());
      } else {
         poFpo.setShipTermsId(vendorFpo.getDefaultShipTermsId());
      }
   }

   /**
    * When the request carries a remit-to address, its name, street, city and postal code are
    * copied as given, and the country and state are resolved to IDs. Without one, UtilAddress
    * picks an address from the vendor account's addresses using the remit and main-office types,
    * and all six fields are copied from it.
    */
   private void mapRemitToAddress(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo, VendorFpo vendorFpo) throws FBRestException {
      OrderAddressRest remitToAddress = poRest.getRemitToAddress();
      if (remitToAddress != null) {
         poFpo.setRemitToName(remitToAddress.getName());
         poFpo.setRemitAddress(remitToAddress.getStreet());
         poFpo.setRemitCity(remitToAddress.getCity());
         poFpo.setRemitZip(remitToAddress.getPostalCode());

         // The country is resolved before the state because the state lookup is scoped to the
         // country ID. A state without a country is refused rather than guessed. An empty country
         // leaves the stored country ID as it was.
         CountryFpo countryFpo = null;
         if (!Util.isEmpty(remitToAddress.getCountry())) {
            countryFpo = LogicAddress.getCountryByCodeOrName(remitToAddress.getCountry());
            if (countryFpo == null) {
               throw new FBRestException(HttpStatus.NOT_FOUND, "Country not found.", "Country name: " + remitToAddress.getCountry());
            }
            poFpo.setRemitCountryId(countryFpo.getId());
         }
         if (!Util.isEmpty(remitToAddress.getState())) {
            if (countryFpo == null) {
               throw new FBRestException("State cannot be set without a country.");
            }
            StateFpo stateFpo = LogicAddress.getStateByCodeOrName(remitToAddress.getState(), countryFpo.getId());
            if (stateFpo == null) {
               throw new FBRestException(HttpStatus.NOT_FOUND, "State not found.", "State name: " + remitToAddress.getState());
            }
            poFpo.setRemitStateId(stateFpo.getId());
         }
      } else {
         List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(vendorFpo.getAccountId());
         AddressFpo address = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.REMIT,
               AddressTypeConst.MAIN_OFFICE);
         poFpo.setRemitToName(address.getAttn());
         poFpo.setRemitAddress(address.getStreet());
         poFpo.setRemitCity(address.getCity());
         poFpo.setRemitZip(address.getZip());
         poFpo.setRemitCountryId(address.getCountryId());
         poFpo.setRemitStateId(address.getStateId());
      }
   }

   /**
    * Works like mapRemitToAddress, but the default comes from the default company's account
    * instead of the vendor's. When the request names a location group with a positive ID, that
    * group's shipping address is used. Otherwise the selection uses the shipping and main-office
    * types.
    */
   private void mapShipToAddress(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo) throws FBRestException {
      OrderAddressRest shipToAddress = poRest.getShipToAddress();
      if (shipToAddress != null) {
         poFpo.setShipToName(shipToAddress.getName());
         poFpo.setShipToAddress(shipToAddress.getStreet());
         poFpo.setShipToCity(shipToAddress.getCity());
         poFpo.setShipToZip(shipToAddress.getPostalCode());

         CountryFpo countryFpo = null;
         if (!Util.isEmpty(shipToAddress.getCountry())) {
            countryFpo = LogicAddress.getCountryByCodeOrName(shipToAddress.getCountry());
            if (countryFpo == null) {
               throw new FBRestException(HttpStatus.NOT_FOUND, "Country not found.", "Country name: " + shipToAddress.getCountry());
            }
            poFpo.setShipToCountryId(countryFpo.getId());
         }
         if (!Util.isEmpty(shipToAddress.getState())) {
            if (countryFpo == null) {
               throw new FBRestException("State cannot be set without a country.");
            }
            StateFpo stateFpo = LogicAddress.getStateByCodeOrName(shipToAddress.getState(), countryFpo.getId());
            if (stateFpo == null) {
               throw new FBRestException(HttpStatus.NOT_FOUND, "State not found.", "State name: " + shipToAddress.getState());
            }
            poFpo.setShipToStateId(stateFpo.getId());
         }
      } else {
         CompanyFpo defaultCompany = getCompanyRepository().getDefaultCompany();
         List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(defaultCompany.getAccountId());
         AddressFpo address;
         // The location group is read from the request, not from poFpo. A request without a group
         // therefore falls back to the company's general shipping address even when the stored
         // order already has a group.
         if (poRest.getLocationGroup() != null && poRest.getLocationGroup().getId() > 0) {
            address = UtilAddress.getDefaultAddressByTypeAndLGID(addressList, AddressTypeConst.SHIPPING,
                  poRest.getLocationGroup().getId());
         } else {
            address = UtilAddress.getDefaultAddressesByType(addressList, AddressTypeConst.SHIPPING,
                  AddressTypeConst.MAIN_OFFICE);
         }
         poFpo.setShipToName(address.getAttn());
         poFpo.setShipToAddress(address.getStreet());
         poFpo.setShipToCity(address.getCity());
         poFpo.setShipToZip(address.getZip());
         poFpo.setShipToCountryId(address.getCountryId());
         poFpo.setShipToStateId(address.getStateId());
      }
   }

   /**
    * Runs only when the request names a currency. The currency must exist in the cache and must
    * equal the vendor's currency, or the home currency when the vendor has currency ID 0. For
    * example, vendor currency 3 accepts 3 and rejects 5, while a vendor with 0 and home currency 1
    * accepts only 1. The rate must be above zero, so 0 or -1.2 is refused.
    */
   private void mapCurrency(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo, VendorFpo vendorFpo) throws FBRestException {
      ReferenceObjectCurrencyRest currencyRef = poRest.getCurrency();
      if (currencyRef != null) {
         CurrencyFpo currencyFpo = CacheListType.CURRENCY.getFbData(currencyRef.getId());
         if (currencyFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Currency not found.", "Currency ID: " + currencyRef.getId());
         }

         int homeCurrencyId = UtilCurrency.getHomeCurrency().getId();
         int vendorCurrencyId = vendorFpo.getCurrencyId();
         if ((vendorCurrencyId > 0 && currencyFpo.getId() != vendorCurrencyId)
               || (vendorCurrencyId == 0 && currencyFpo.getId() != homeCurrencyId)) {
            throw new FBRestException("This vendor does not support the currency you provided. ");
         }

         poFpo.setCurrencyId(currencyFpo.getId());
         if (currencyRef.getRate().lessThanOrEqualTo(Quantity.ZERO)) {
            throw new FBRestException("Currency rate must be greater than zero.");
         }
         poFpo.setCurrencyRate(currencyRef.getRate());
      }
   }

   /**
    * A request without a class keeps the stored class. Once the order is past issued, sending a
    * different class ID fails, while resending the same ID is allowed.
    */
   private void mapQbClass(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo) throws FBRestException {
      ReferenceObjectRest qbClassRef = poRest.getQbClass();
      if (qbClassRef == null) {
         return;
      }

      if (qbClassRef.getId() != poFpo.getQbClassId() && poFpo.getStatusId() > POStatusConst.ISSUED.getId()) {
         throw new FBRestException("Cannot change the class on an order with in-progress or fulfilled status.",
               "Class ID: " + qbClassRef.getId());
      }

      // The class is resolved and written only when class tracking is enabled. With tracking off,
      // a class in the request passes the status check but is not stored.
      if (SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean() && qbClassRef != null) {
         QBClassSearch qbClassSearch = CacheListType.QB_CLASS.getFbData(qbClassRef.getId());
         if (qbClassSearch == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Class not found.", "Class ID: " + qbClassRef.getId());
         }
         poFpo.setQbClassId(qbClassSearch.getId());
      }
   }

   /**
    * Without a group in the request, the caller's default location group is applied, and the
    * order's class is overwritten with that group's class. This applies on update as well as
    * create. If the caller has no default group, both fields are left as they were.
    */
   private void mapLocationGroup(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo) throws FBRestException {
      ReferenceObjectRest locationGroupRef = poRest.getLocationGroup();
      if (locationGroupRef == null) {
         // Default to the user's default location group.
         UserToLgFpo userToLgFpo = getUserToLgRepository().findDefaultByUser(getUserID());
         if (userToLgFpo != null) {
            poFpo.setLocationGroupId(userToLgFpo.getLocationGroupId());

            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(userToLgFpo.getLocationGroupId());
            poFpo.setQbClassId(locationGroupFpo.getQbClassId());
         }
      } else {
         // The status rule is checked before the caller's group access. An in-progress order with
         // a changed group therefore gets the status error rather than the 403.
         if (poFpo.getStatusId() > POStatusConst.ISSUED.getId() && poRest.getLocationGroup().getId() != poFpo.getLocationGroupId()) {
            throw new FBRestException("Cannot change the location group of an in-progress or fulfilled order.",
                  "Location group ID: " + locationGroupRef.getId());
         }

         if (!getUserToLgRepository().userHasAccessToLocGrpId(getUserID(), locationGroupRef.getId())) {
            throw new FBRestException(HttpStatus.FORBIDDEN,
                  "Access denied. User does not have access to the location group.",
                  "Location group ID: " + locationGroupRef.getId());
         }
         poFpo.setLocationGroupId(locationGroupRef.getId());
      }
   }

   /**
    * Header tax applies only when PropertyUtil.isUs() is false. In that mode, or when the request
    * gives no rate or a non-positive ID, the tax rate, its name and the tax-inclusive flag are all
    * left unchanged. A rate whose order type is the sales-order type is refused, while a rate with
    * no order type is accepted.
    */
   private void mapTaxRate(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo) throws FBRestException {
      ReferenceObjectTaxRest taxRateRef = poRest.getTaxRate();
      if (!PropertyUtil.isUs() && taxRateRef != null && taxRateRef.getId() > 0) {
         TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData(taxRateRef.getId());
         if (taxRateSearch == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Tax rate not found.", "Tax rate ID: " + taxRateRef.getId());
         }

         Integer orderTypeId = taxRateSearch.getOrderTypeID();
         if (orderTypeId != null && orderTypeId.intValue() == OrderTypeConst.SO.getId()) {
            throw new FBRestException("Tax rate order type cannot be sales order.", "Tax rate ID: " + taxRateRef.getId());
         }
         poFpo.setTaxRateId(taxRateSearch.getId());
         poFpo.setTaxRateName(taxRateSearch.getName());
         poFpo.setTotalIncludesTax(poRest.isTotalIncludesTax());
      }
   }

   /**
    * Without a buyer in the request, the calling user becomes the buyer. An explicit buyer must
    * exist in the cached user list and be active. The user name and ID are always stored together.
    */
   private void mapBuyer(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo) throws FBRestException {
      ReferenceObjectRest buyerRef = poRest.getBuyer();
      if (buyerRef == null) {
         // Default to the user making the request.
         SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
         poFpo.setBuyer(sysUserFpo.getUserName(), sysUserFpo.getId());
      } else {
         SysUserFpo sysUserFpo = CacheListType.USER.getFbData(buyerRef.getId());
         if (sysUserFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Buyer not found.", "User ID: " + buyerRef.getId());
         }

         if (!sysUserFpo.isActiveFlag()) {
            throw new FBRestException("Buyer cannot be set to an inactive user.", "User ID: " + buyerRef.getId());
         }
         poFpo.setBuyer(sysUserFpo.getUserName(), sysUserFpo.getId());
      }
   }

   /**
    * Explicit terms must exist in the cache. Otherwise the vendor's default payment terms are
    * written, including on update, so omitting them replaces the stored terms.
    */
   private void mapPaymentTerms(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo, VendorFpo vendorFpo) throws FBRestException {
      ReferenceObjectRest paymentTermsRef = poRest.getPaymentTerms();
      if (paymentTermsRef != null) {
         PaymentTermsFpo paymentTermsFpo = CacheListType.PAYMENT_TERM.getFbData(paymentTermsRef.getId());
         if (paymentTermsFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Payment terms not found.", "Payment terms ID: " + paymentTermsRef.getId());
         }
         poFpo.setPaymentTermsId(paymentTermsRef.getId());
      } else {
         poFpo.setPaymentTermsId(vendorFpo.getDefaultPaymentTermsId());
      }
   }

   public void mapPoItemsRest(PO po, List<PurchaseOrderItemRest> poItemRestList) throws FBException {
      if (poItemRestList == null) {
         return;
      }
      poItemRestList.sort(Comparator.comparingInt(PurchaseOrderItemRest::getLineNumber));
      // The PO item custom field definitions are fetched once for the whole list and passed to
      // every item.
      List<CustomFieldFpo> poItemCustomFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.PO_ITEM.getId(), true);

      List<POItem> poItemList = new ArrayList<>();
      int poItemRestListSize = poItemRestList.size();
      for (int i = 0; i < poItemRestListSize; i++) {
         PurchaseOrderItemRest poItemRest = poItemRestList.get(i);

         // If ID is present, this could be an update for an existing line item.
         PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(poItemRest.getId());
         POItem poItem;
         if (poItemFpo == null) {
            poItem = po.createPOItem();
            poItemFpo = poItem.getPoItemFPO();
         } else {
            if (poItemFpo.getPoId() != po.getID()) {
               throw new FBRestException(
                     "This purchase order item does not belong to the specified purchase order.",
                     "Purchase order item ID: " + poItemRest.getId());
            }
            poItem = new POItem(poItemFpo);
         }
         // The stored line number comes from the item's sorted position, not from the lineNumber
         // value sent in the request.
         poItemFpo.setPoLineItem(i + 1);
         updatePoItemValues(po, poItemRest, poItem, poItemFpo, poItemCustomFieldList);
         poItemList.add(poItem);
      }
      po.setPoItems(poItemList);
   }

   /**
    * Create path for items. Every request entry becomes a brand-new item added to the PO in
    * line-number order. Stored items are never looked up, so any IDs in the request are not used.
    * Unlike mapPoItemsRest, this method does not set poLineItem.
    */
   public void setPoItemsRest(PO po, List<PurchaseOrderItemRest> poItemRestList) throws FBException {
      if (poItemRestList == null) { return; }

      poItemRestList.sort(Comparator.comparingInt(PurchaseOrderItemRest::getLineNumber));

      List<CustomFieldFpo> poItemCustomFieldList = getCustomFieldRepository().findByTableId(RecordTypeConst.PO_ITEM.getId(), true);
      for (PurchaseOrderItemRest poItemRest : poItemRestList) {
         POItem poItem = po.createPOItem();
         po.addItem(poItem);

         PurchaseOrderItemFpo poItemFpo = poItem.getPoItemFPO();
         updatePoItemValues(po, poItemRest, poItem, poItemFpo, poItemCustomFieldList);
      }

   }

   /**
    * Validates one REST item and writes it onto poItemFpo. The steps run in order: type, part,
    * UOM, tax, quantity, costs, type adjustments, then the rest. Later steps depend on the type,
    * the tax rate and the stored quantity set earlier.
    */
   private void updatePoItemValues(PO po, PurchaseOrderItemRest poItemRest, POItem poItem, PurchaseOrderItemFpo poItemFpo,
                                   List<CustomFieldFpo> poItemCustomFieldList) throws FBException {
      if (poItemFpo.getId() > 0) {
         // In-progress and fulfilled purchase order items cannot be edited.
         if (poItemFpo.getStatusId() > POItemStatusConst.ENTERED.getId()) {
            // Except for notes with the correct access rights.
            if (hasAccess(AccessRights.PO_CAN_ALWAYS_NOTES)) {
               poItemFpo.setNote(poItemRest.getNote());
            }
            // Returning here also skips the custom field merge, so a locked item keeps every field
            // other than its note.
            return;
         }
      }

      // Set the order item type.
      ReferenceObjectRest poItemTypeRef = poItemRest.getType();
      // A missing type defaults to a purchase item.
      if (poItemTypeRef == null) {
         poItemTypeRef = new ReferenceObjectRest(POItemTypeConst.PURCHASE.getId(), POItemTypeConst.PURCHASE.getName());
      }

      POItemTypeConst poItemTypeConst = POItemTypeConst.getConstant(poItemTypeRef.getId());
      if (poItemTypeConst == null) {
         throw new FBRestException("Purchase order item type not found.",
               "Purchase order item ID: " + poItemRest.getType().getId());
      }

      // Set the part, misc description, vendor part number, and outsourced part.
      ReferenceObjectRest partRef = poItemRest.getPart();
      // A part reference is required for every type. Misc purchase and misc credit items use only
      // its name as free text and store part ID 0. Every other type must reference a cached part,
      // and its ID and number are copied from the cache.
      if (partRef == null) {
         throw new FBRestException("Part is required on the purchase order item.");
      } else if (poItemTypeConst == POItemTypeConst.MISC_PURCHASE
            || poItemTypeConst == POItemTypeConst.MISC_CREDIT) {
         if (Util.isEmpty(partRef.getName())) {
            throw new FBRestException("Part name is required for miscellaneous items.");
         }
         poItemFpo.setPartNum(partRef.getName());
         poItemFpo.setPartId(0);
      } else {
         PartSearchImpl partSearch = CacheListType.PART.getFbData(partRef.getId());
         if (partSearch == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Part not found.", "Part ID: " + partRef.getId());
         }
         poItemFpo.setPartId(partSearch.getId());
         poItemFpo.setPartNum(partSearch.getNumber());

         // A part whose part type is shipping forces the item type to shipping, whatever type was
         // requested. That later fixes the quantity at one and decides how the UOM is chosen.
         if (partSearch.getTypeID() == PartTypeConst.SHIPPING.getId()) {
            poItemTypeConst = POItemTypeConst.SHIPPING;
         }
      }
      poItemFpo.setTypeId(poItemTypeConst.getId());
      // The description always comes from the part reference in the request, not from the cached
      // part.
      poItemFpo.setDescription(partRef.getDescription());

      // An empty vendor part number is stored as an empty string.
      String vendorPartNumber = poItemRest.getVendorPartNumber();
      if (Util.isEmpty(vendorPartNumber)) {
         // If the vendor part number is not present, default to empty.
         vendorPartNumber = "";
      }
      poItemFpo.setVendorPartNum(vendorPartNumber);

      ReferenceObjectRest outsourcedPart = poItemRest.getOutsourcedPart();
      // Only outsourced items receive outsourced-part fields. A tracked outsourced part is
      // accepted only when it is the item's own part.
      if (poItemTypeConst == POItemTypeConst.OUT_SOURCED) {
         if (outsourcedPart == null) {
            // If the outsourced part is not present, use the typed part.
            poItemFpo.setOutsourcedPartId(poItemFpo.getPartId());
            poItemFpo.setOutsourcedPartNumber(poItemFpo.getPartNum());
            poItemFpo.setOutsourcedPartDescription(poItemFpo.getDescription());
         } else {
            PartSearchImpl outsourcedPartSearch = CacheListType.PART.getFbData(outsourcedPart.getId());
            if (outsourcedPartSearch == null) {
               throw new FBRestException(HttpStatus.NOT_FOUND, "Outsourced part not found.",
                     "Part ID: " + outsourcedPart.getId());
            }
            if (outsourcedPartSearch.hasTracking() && outsourcedPartSearch.getId() != poItemFpo.getPartId()) {
               throw new FBRestException("Outsourced part cannot have tracking.", "Part ID: " + outsourcedPart.getId());
            }
            poItemFpo.setOutsourcedPartId(outsourcedPartSearch.getId());
            poItemFpo.setOutsourcedPartNumber(outsourcedPartSearch.getNumber());
            // As with the main description, the outsourced description is taken from the request
            // reference rather than from the cached part.
            poItemFpo.setOutsourcedPartDescription(outsourcedPart.getDescription());
         }
      }

      // Set the UOM.
      ReferenceObjectAbbreviationRest uomRef = poItemRest.getUom();
      // Without a UOM in the request, purchase, credit-return and shipping items take the part's
      // UOM, and every other type gets each.
      if (uomRef == null) {
         // Use the part's UOM for purchases, credits and shipping.
         if (poItemTypeConst == POItemTypeConst.PURCHASE
               || poItemTypeConst == POItemTypeConst.CREDIT_RETURN
               || poItemTypeConst == POItemTypeConst.SHIPPING) {
            PartSearchImpl partSearch = CacheListType.PART.getFbData(partRef.getId());
            poItemFpo.setUomId(partSearch.getUOMId());
         } else {
            poItemFpo.setUomId(UOMConst.EACH.getId());
         }
      } else {
         UomFpo uomFpo = CacheListType.UOM.getFbData(uomRef.getId());
         if (uomFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "UOM not found.", "UOM ID: " + uomRef.getId());
         }

         // Misc items accept any existing UOM without a conversion check. Other non-shipping types
         // must be convertible to the part's UOM.
         if (poItemTypeConst == POItemTypeConst.MISC_CREDIT || poItemTypeConst == POItemTypeConst.MISC_PURCHASE) {
            poItemFpo.setUomId(uomFpo.getId());
         } else if (poItemTypeConst != POItemTypeConst.SHIPPING) {
            // Validate that the purchase UOM can be converted to the part's UOM.
            PartSearchImpl partSearch = CacheListType.PART.getFbData(partRef.getId());
            // The requested quantity is converted into the part's UOM only to test that the
            // conversion is valid, and a null result means no conversion exists. The converted
            // amount is then passed to testQuantityWithUOM, and its FbiException is rethrown as a
            // REST error.
            Quantity qty = UOMUtil.convertQty(poItemRest.getQtyToFulfill(), uomFpo.getId(), partSearch.getUOMId(), true);
            if (qty == null) {
               throw new FBRestException("The UOM conversion is not valid for the part.", "UOM ID: " + uomRef.getId());
            }

            UOM uom = objectManager.getUom(uomFpo.getId());
            UOMQuantity uomQuantity = new UOMQuantityImpl(qty, uom);
            try {
               UOMUtil.testQuantityWithUOM(uomQuantity);
            } catch (FbiException e) {
               throw new FBRestException(e.getMessage(), e);
            }
            poItemFpo.setUomId(uomFpo.getId());
         }
      }

      // Set the tax rate.
      ReferenceObjectTaxRest taxRateRef = poItemRest.getTaxRate();
      TaxRateSearch taxRateSearch;
      // Item tax applies only when PropertyUtil.isUs() is false. The item's own rate wins, then
      // the header rate when it is positive, and with neither, tax rate ID 1 is used. For example:
      // no item rate with header 4 gives 4, no item rate with header 0 gives 1, and item rate 6
      // gives 6.
      if (!PropertyUtil.isUs()) {
         int taxRateId;
         if (taxRateRef == null && po.getPoFpo().getTaxRateId() <= 0) {
            taxRateId = 1;
         } else {
            taxRateId = taxRateRef == null ? po.getPoFpo().getTaxRateId() : taxRateRef.getId();
         }

         taxRateSearch = CacheListType.TAX.getFbData(taxRateId);
         if (taxRateSearch == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Tax rate not found.", "Tax rate ID: " + taxRateId);
         }

         if (taxRateSearch.getOrderTypeID() != null && taxRateSearch.getOrderTypeID().intValue() == OrderTypeConst.SO.getId()) {
            throw new FBRestException("Tax rate order type cannot be sales order.",
                  "Tax rate ID: " + taxRateId);
         }
         // The resolved rate is stored on poItem, and the tax-inclusive cost split below reads it
         // back through poItemFpo.getTaxRate().
         poItem.setTaxRate(taxRateSearch);
      }

      // Set the quantity and costs.
      Quantity qtyToFulfill = poItemRest.getQtyToFulfill();
      // The quantity must be positive for every type. Shipping items then store one regardless of
      // the value sent.
      if (qtyToFulfill == null || qtyToFulfill.lessThanOrEqualTo(Quantity.ZERO)) {
         throw new FBRestException("Quantity must be greater than zero.");
      }
      if (poItemTypeConst == POItemTypeConst.SHIPPING) {
         // Set the quantity to one for shipping items.
         poItemFpo.setQtyToFulfill(Quantity.ONE);
      } else {
         poItemFpo.setQtyToFulfill(qtyToFulfill);
      }

      // When the order's currency is multi-currency, the foreign total is required, and the home
      // total is derived by converting it with the order's rate. Any totalCost in the request is
      // not used on this path.
      if (UtilCurrency.isMultiCurrency(CacheListType.CURRENCY.getFbData(po.getCurrencyId()))) {
         Money mcTotalCost = poItemRest.getMcTotalCost();
         if (mcTotalCost == null) {
            throw new FBRestException("Multi-currency total cost is required.");
         }
         mcTotalCost = mcTotalCost.round();
         if (po.getPoFpo().isTotalIncludesTax()) {
            // Tax is removed as total minus total/(1 + rate), rounded. For example, a total of
            // 110.00 with a rate of 0.10 gives tax of 10.00 and a stored cost of 100.00.
            Money mcTotalTax = mcTotalCost.subtract(mcTotalCost.divide(poItemFpo.getTaxRate() + 1.0)).round();
            mcTotalCost = mcTotalCost.subtract(mcTotalTax);
         }
         poItemFpo.setMcTotalCost(mcTotalCost);
         poItemFpo.setMcUnitCost(mcTotalCost.divide(qtyToFulfill));

         Money totalCost = UtilCurrency.convertToHomeCurrency(mcTotalCost, po.getCurrencyRate()).round();
         poItemFpo.setTotalCost(totalCost);
      } else {
         // In home currency, totalCost is required, and a foreign total is optional. When a
         // foreign total is given, tax is removed from it the same way.
         Money totalCost = poItemRest.getTotalCost();
         if (totalCost == null) {
            throw new FBRestException("Total cost is required.");
         }
         totalCost = totalCost.round();
         if (po.getPoFpo().isTotalIncludesTax()) {
            Money totalTax = totalCost.subtract(totalCost.divide(poItemFpo.getTaxRate() + 1.0)).round();
            totalCost = totalCost.subtract(totalTax);
         }
         poItemFpo.setTotalCost(totalCost);

         Money mcTotalCost = poItemRest.getMcTotalCost();
         if (mcTotalCost != null) {
            mcTotalCost = mcTotalCost.round();
            if (po.getPoFpo().isTotalIncludesTax()) {
               Money mcTotalTax = mcTotalCost.subtract(mcTotalCost.divide(poItemFpo.getTaxRate() + 1.0)).round();
               mcTotalCost = mcTotalCost.subtract(mcTotalTax);
            }
            poItemFpo.setMcTotalCost(mcTotalCost);
            poItemFpo.setMcUnitCost(mcTotalCost.divide(qtyToFulfill));
         }
      }

      // Set the unit cost. Try to use the input value first, else calculate it.
      Money unitCost = poItemRest.getUnitCost();
      // A supplied unit cost is kept only if unit times the stored quantity rounds back to the
      // stored total; otherwise it is derived. For example, a total of 100.00 with quantity 3 and
      // unit 33.33 gives 99.99, which does not match, so the unit becomes 100/3. For shipping
      // items, where the stored quantity is one, the unit cost equals the total.
      if (unitCost == null || !unitCost.multiply(poItemFpo.getQtyToFulfill()).round().equals(poItemFpo.getTotalCost())) {
         unitCost = poItemFpo.getTotalCost().divide(poItemFpo.getQtyToFulfill());
      }
      poItemFpo.setUnitCost(unitCost);

      // Adjust based on item type.
      switch (poItemTypeConst) {
         case OUT_SOURCED:
            // Outsourced items carry no cost.
            poItemFpo.setMcTotalCost(Money.ZERO);
            poItemFpo.setMcUnitCost(Money.ZERO);
            poItemFpo.setTotalCost(Money.ZERO);
            poItemFpo.setUnitCost(Money.ZERO);
            break;

         case MISC_CREDIT:
         case CREDIT_RETURN:
            // Credit types must have a negative cost.
            if (!poItemFpo.getTotalCost().isNegative()) {
               throw new FBRestException("Credit item types must have a negative total cost.");
            }
            break;

         default:
            // Purchase types must not have a negative cost.
            if (poItemFpo.getTotalCost().isNegative()) {
               throw new FBRestException("Purchase item types must have a positive total cost.");
            }
            break;
      }

      // Set the date and revision.
      if (poItemRest.getDateScheduled() != null) {
         poItemFpo.setDateScheduledFulfillment(poItemRest.getDateScheduled());
      }
      poItemFpo.setRevLevel(poItemRest.getRevision());

      // Set the QuickBooks class.
      ReferenceObjectRest qbClassRef = poItemRest.getQbClass();
      // Item classes follow the same tracking switch as the header class. With tracking off, the
      // item's class is not stored.
      if (SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean() && qbClassRef != null) {
         QBClassSearch qbClassSearch = CacheListType.QB_CLASS.getFbData(qbClassRef.getId());
         if (qbClassSearch == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Class not found.", "Class ID: " + qbClassRef.getId());
         }
         poItemFpo.setQbClassId(qbClassRef.getId());
      }

      poItemFpo.setNote(poItemRest.getNote());

      // Set the customer.
      ReferenceObjectRest customerRef = poItemRest.getCustomer();
      // A customer is optional. When none is sent, the stored customer ID is not cleared.
      if (customerRef != null) {
         CustomerSearchImpl customerSearch = CacheListType.CUSTOMER.getFbData(customerRef.getId());
         if (customerSearch == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Customer not found.", "Customer ID: " + customerRef.getId());
         }
         poItemFpo.setCustomerId(customerSearch.getId());
      }

      // Set the custom field values.
      poItemFpo.setCustomFieldMap(LogicCustomField.mergeCustomFields(poItemFpo.getCustomFieldMap(),
            poItemRest.getCustomFieldList(), poItemCustomFieldList, RecordTypeConst.PO_ITEM));
   }

   /**
    * A vendor is required on both create and update. It is loaded from the vendor repository, and
    * its ID is written onto the order before the VendorFpo is returned for the default-based
    * helpers.
    */
   public VendorFpo mapVendor(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo) throws FBRestException {
      ReferenceObjectRest vendorRef = poRest.getVendor();
      if (vendorRef == null) {
         throw new FBRestException("Vendor is required.");
      }
      VendorFpo vendorFpo = getVendorRepository().findById(vendorRef.getId());
      if (vendorFpo == null) {
         throw new FBRestException(HttpStatus.NOT_FOUND, "Vendor not found.", "Vendor ID: " + vendorRef.getId());
      }
      poFpo.setVendorId(vendorRef.getId());
      return vendorFpo;
   }

   /**
    * Without a carrier in the request, the vendor's default carrier is used, along with its
    * default service or service 0. If the vendor has no default carrier, the default company's
    * carrier is used; it must be positive, and the stored service ID is left as it was. An
    * explicit carrier must have a positive ID and exist in the cache. A service ID above 0 must
    * belong to that carrier; otherwise the service is set to 0.
    */
   public void mapCarrier(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo, VendorFpo vendorFpo) throws FBRestException {
      CarrierRest carrierRest = poRest.getCarrier();
      if (carrierRest == null) {
         if (vendorFpo.getDefaultCarrierId() > 0) {
            poFpo.setCarrierId(vendorFpo.getDefaultCarrierId());
            if (vendorFpo.getDefaultCarrierServiceId() > 0) {
               poFpo.setCarrierServiceId(vendorFpo.getDefaultCarrierServiceId());
            } else {
               poFpo.setCarrierServiceId(0);
            }
         } else {
            CompanyFpo defaultCompany = getCompanyRepository().getDefaultCompany();
            if (defaultCompany.getDefaultCarrier() <= 0) {
               throw new FBRestException(HttpStatus.NOT_FOUND, "No default carrier found.");
            }
            poFpo.setCarrierId(defaultCompany.getDefaultCarrier());
         }
      } else {
         int carrierId = carrierRest.getId();
         if (carrierId <= 0) {
            throw new FBRestException("Invalid carrier ID.", "Carrier ID: " + carrierId);
         }
         CarrierSearch carrierSearch = CacheListType.CARRIER.getFbData(carrierId);
         if (carrierSearch == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Carrier not found.", "Carrier ID: " + carrierId);
         }
         poFpo.setCarrierId(carrierId);
         if (carrierRest.getServiceId() > 0) {
            CarrierServiceFpo carrierServiceFpo = CacheListType.CARRIER_SERVICE
                  .getFbData(carrierRest.getServiceId());
            if (carrierServiceFpo == null) {
               throw new FBRestException(HttpStatus.NOT_FOUND, "Carrier service not found.",
                     "Carrier ID: " + carrierRest.getServiceId());
            }
            if (carrierId != carrierServiceFpo.getCarrierId()) {
               throw new FBRestException("The carrier service does not belong to the specified carrier.",
                     "Carrier ID: " + carrierRest.getServiceId());
            }
            poFpo.setCarrierServiceId(carrierServiceFpo.getId());
         } else {
            poFpo.setCarrierServiceId(0);
         }
      }
   }

   /**
    * An empty FOB point name sets the fixed FOB point ID 10. Any other name must match a cached
    * FOB point by name.
    */
   public void mapFobPoint(PurchaseOrderRest poRest, PurchaseOrderFpo poFpo) throws FBRestException {
      if (Util.isEmpty(poRest.getFobPointName())) {
         poFpo.setFobPointId(10);
      } else {
         FobPointFpo fobPointFpo = CacheListType.FOB_POINT.getByProperty(poRest.getFobPointName(), FobPointFpo::getName);
         if (fobPointFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "FOB Point not found.",
                  "FOB point name: " + poRest.getFobPointName());
         }
         poFpo.setFobPointId(fobPointFpo.getId());
      }
   }

   /**
    * Order access is checked first, including the other-buyer rule in validatePoAccess. Next, when
    * checkOrderStatus is set and the order is closed, PO_CAN_ALWAYS_MEMOS is required. Then
    * location group access is checked, with includeReadOnly passed through. Finally the memo is
    * loaded, and it must match this order by both record ID and table ID, so a memo with the same
    * record ID on a different record type is refused.
    */
   public MemoFpo validateMemo(int poId, int memoId, boolean checkOrderStatus, AccessRights accessRight, boolean includeReadOnly)
         throws FBRestException {
      PurchaseOrderFpo poFpo = validatePoAccess(poId, accessRight);

      // Require access to edit closed purchase order memos.
      if (checkOrderStatus && poFpo.getStatusId() >= POStatusConst.FULFILLED.getId()) {
         validateAccess(AccessRights.PO_CAN_ALWAYS_MEMOS);
      }

      validateLocationGroupAccess(poFpo.getLocationGroupId(), includeReadOnly);

      MemoFpo memoFpo = logicMemo.getMemo(memoId);
      if (memoFpo == null) {
         throw new FBRestException(HttpStatus.NOT_FOUND, "Memo not found.", "Memo ID: " + memoId);
      }

      if (memoFpo.getRecordId() != poId || memoFpo.getTableId() != RecordTypeConst.PO.getId()) {
         throw new FBRestException("The memo does not belong to the purchase order.");
      }
      return memoFpo;
   }

}
