/*
 * Converts sales orders in both directions between the SDK's SalesOrder object and the server's SO
 * record. toRecord fills a new or existing record from an incoming order. It resolves names such
 * as carrier, location group, class, salesman, tax rate and customer to ids through repositories
 * and caches, applies defaults for missing values, and throws FbiException for names it cannot
 * match. When the customer is not found by id or name but a name is given, toRecord creates the
 * customer first, with its account, contact details and three default addresses. toObject does the
 * reverse, turning stored ids back into names and codes and converting each line item. The
 * currency helpers depend on the multi-currency setting and on the customer's currency.
 */
package com.peldatec.eve.modules.logic.converters.sales;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.accounts.UtilAddress;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.fbo.impl.orders.SalesOrderImpl;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service bean; apart from what ImplController holds, its only fields are the
 * injected collaborators below, so it keeps no per-order fields between calls.
 */
@Service
public class SalesOrderConverter extends ImplController
  {
  /**
   * Used by toObject to turn each stored line item's FPO into an SDK SalesOrderItem.
   */
  @Autowired
  private SalesOrderItemConverter salesOrderItemConverter;
  /**
   * Reached through getLogicAddress by the three address builders, which persist the new
   * customer's addresses with it.
   */
  @Autowired
  private LogicAddress            logicAddress;
  /**
   * Used by toObject to load custom fields for the order and for each item; toRecord uses the
   * static getCustomFieldMap instead.
   */
  @Autowired
  private LogicCustomField        logicCustomField;
  /**
   * Records a customer change once createNewCustomer has saved a new customer.
   */
  @Autowired
  private LogicAccounting         logicAccounting;
  /**
   * Adjusts or checks the new customer's number before the customer is first saved.
   */
  @Autowired
  private LogicCustomer           logicCustomer;

  /**
   * The address builders call this getter rather than the field directly.
   */
  public LogicAddress getLogicAddress()
    {
    return logicAddress;
    }

  /**
   * Writes onto existingSO in place when one is given, otherwise onto a fresh SO, and returns that
   * same record. Steps depend on earlier ones: the customer must be resolved before default
   * addresses are pulled from its account, and before the currency is set from it.
   */
  public SO toRecord( SalesOrder object, SO existingSO ) throws FbiException
    {
    SO record = existingSO;
    // A fresh record gets the FPO's default values, so fields the incoming order leaves out or
    // cannot match, such as an unknown FOB point, keep those defaults.
    if( record == null )
      {
      record = new SO();
      record.getSoFpo().setDefaultValues();
      }
    // An ID of zero or less leaves the record's current or default id untouched, so an order
    // without an id is not forced onto id 0.
    if( object.getID() > 0 )
      {
      record.getSoFpo().setId( object.getID() );
      }
    record.getSoFpo().setCustomerContact( object.getCustomerContact() );
    record.getSoFpo().setNote( object.getNote() );
    // A blank number leaves the record's current number in place.
    if( !Util.isEmpty( object.getNumber() ) )
      {
      record.getSoFpo().setNum( object.getNumber() );
      }
    // The raw tax rate name is stored first; the lookup further down replaces it with the matched
    // rate's own name, and when that lookup is skipped the raw value stays.
    record.getSoFpo().setTaxRateName( object.getTaxRateName() );
    record.getSoFpo().setTotalTax( object.getTotalTax() );
    // A null estimated tax keeps whatever the record already holds.
    if( object.getEstimatedTax() != null )
      {
      record.getSoFpo().setEstimatedTax( object.getEstimatedTax() );
      }

    record.getSoFpo().setCustomerPO( object.getCustomerPO() );
    record.getSoFpo().setVendorPO( object.getVendorPONumber() );

    // The tax-inclusive total flag is copied only when the AU property is on; in other regions the
    // record keeps its current value.
    if( PropertyUtil.isAu() )
      {
      record.getSoFpo().setTotalIncludesTax( object.isTotalIncludesTax() );
      }

    // The type is applied only when it is positive and maps to a known SOTypeConst; any other
    // value leaves the record's type unchanged.
    if( SOTypeConst.getConstant( object.getTypeID() ) != null && object.getTypeID() > 0 )
      {
      record.setTypeId( object.getTypeID() );
      }

    record.getSoFpo().setUrl( object.getURL() );
    record.getSoFpo().setCost( object.getCost() );
    record.getSoFpo().setDateCompleted( object.getDateCompleted() );
    // A null last-modified date keeps the record's current value, whereas the completed and
    // revision dates are copied even when null.
    if( object.getDateLastModified() != null )
      {
      record.getSoFpo().setDateLastModified( object.getDateLastModified() );
      }
    record.getSoFpo().setDateRevision( object.getDateRevision() );
    record.getSoFpo().setRegisterId( object.getRegisterID() );

    record.getSoFpo().setShipToResidential( object.isResidentialFlag() );
    record.getSoFpo().setRevisionNum( object.getRevisionNum() );
    record.getSoFpo().setSalesmanInitials( object.getSalesmanInitials() );

    // A blank user name falls back to the user of the current session, read from the user cache.
    if( Util.isEmpty( object.getUserName() ) )
      {
      SysUserFpo sysUser = CacheListType.USER.getFbData( getEveModule().getUserID() );
      record.getSoFpo().setUsername( sysUser.getUserName() );
      }
    else
      {
      record.getSoFpo().setUsername( object.getUserName() );
      }
    // Issued, created and first-ship dates default to the current time when missing; the expiry
    // date has no default and is set only when given.
    if( object.getDateIssued() != null )
      {
      record.getSoFpo().setDateIssued( object.getDateIssued() );
      }
    else
      {
      record.getSoFpo().setDateIssued( new Date() );
      }
    if( object.getDateCreated() != null )
      {
      record.getSoFpo().setDateCreated( object.getDateCreated() );
      }
    else
      {
      record.getSoFpo().setDateCreated( new Date() );
      }
    if( object.getDateFirstShip() != null )
      {
      record.getSoFpo().setDateFirstShip( object.getDateFirstShip() );
      }
    else
      {
      record.getSoFpo().setDateFirstShip( new Date() );
      }
    if( object.getDateExpired() != null )
      {
      record.getSoFpo().setDateExpired( object.getDateExpired() );
      }
    // A null tax rate name skips this block, so the record keeps its current tax rate id and rate.
    // An empty name is handled by region: in the US it becomes "none", and in Canada or
    // international setups it is skipped.
    if( object.getTaxRateName() != null )
      {
      String taxRateName = object.getTaxRateName();

      // In the US an empty name is looked up as "none", so a tax rate by that name must exist or
      // the order is rejected.
      if( Util.isEmpty( taxRateName ) && PropertyUtil.isUs() )
        {
        taxRateName = "none";
        }

      if( Util.isEmpty( taxRateName ) && PropertyUtil.isCaOrInternational() )
        {
        //skip this
        }
      else
        {
        // The error message uses the name as supplied, not the substituted "none".
        TaxRateFpo taxRateFpo = getTaxRateRepository().findByName( taxRateName );
        if( taxRateFpo == null )
          {
          throw new FbiException( FbiMessage.UNKNOWN_TAX_RATE,
                                  UtilFbiMessage.formatMessage( FbiMessage.UNKNOWN_TAX_RATE,
                                                                object.getTaxRateName() ) );
          }
        record.setTaxRateId( taxRateFpo.getId() );
        record.getSoFpo().setTaxRate( taxRateFpo.getRate() );
        record.getSoFpo().setTaxRateName( taxRateFpo.getName() );
        }

      }
    // Payment terms that are missing or unknown both fall back to id 1 without an error, unlike
    // carrier or location group.
    PaymentTermsFpo paymentTermsFpo = null;
    if( object.getPaymentTerms() != null )
      {
      paymentTermsFpo = getPaymentTermsRepository().findByName( object.getPaymentTerms() );
      }
    if( paymentTermsFpo == null )
      {
      record.getSoFpo().setPaymentTermsId( 1 );
      }
    else
      {
      record.getSoFpo().setPaymentTermsId( paymentTermsFpo.getId() );
      }
    // Shipping terms that are missing or unknown default to PREPAID_BILLED, again without an
    // error.
    ShipTermFpo shipTermFpo = null;
    if( object.getShippingTerms() != null )
      {
      shipTermFpo = getShipTermRepository().findByName( object.getShippingTerms() );
      }
    if( shipTermFpo == null )
      {
      record.getSoFpo().setShipTermsId( ShippingTermsConst.PREPAID_BILLED.getId() );
      }
    else
      {
      record.getSoFpo().setShipTermsId( shipTermFpo.getId() );
      }

    CarrierServiceFpo carrierServiceFpo = null;
    // A named carrier must exist. With no name, the default company's default carrier is read from
    // the carrier cache, and the same error is thrown if that is missing, with a null name in the
    // message.
    if( object.getCarrier() != null )
      {
      CarrierFpo carrier = getCarrierRepository().findByName( object.getCarrier() );
      if( carrier == null )
        {
        throw new FbiException( FbiMessage.UNKNOWN_CARRIER,
                                UtilFbiMessage.formatMessage( FbiMessage.UNKNOWN_CARRIER,
                                                              object.getCarrier() ) );
        }
      record.getSoFpo().setCarrierId( carrier.getId() );
      }
    else  // Set Default Carrier
      {
      CompanyFpo company = getCompanyRepository().getDefaultCompany();

      CarrierSearch carrier = CacheListType.CARRIER.getFbData( company.getDefaultCarrier() );

      if( carrier == null )
        {
        throw new FbiException( FbiMessage.UNKNOWN_CARRIER,
                                UtilFbiMessage.formatMessage( FbiMessage.UNKNOWN_CARRIER,
                                                              object.getCarrier() ) );
        }

      record.getSoFpo().setCarrierId( carrier.getId() );
      }

    // The incoming service id is copied first. A service name can override it only when the named
    // service belongs to the carrier just resolved. For example, a name matching a service of
    // another carrier is ignored and the raw id stays.
    record.getSoFpo().setCarrierServiceId( object.getCarrierServiceId() );
    if( !Util.isEmpty( object.getCarrierService() ) )
      {
      carrierServiceFpo = CacheListType.CARRIER_SERVICE.getByProperty( object.getCarrierService(),
                                                                                           CarrierServiceFpo::getName );
      if( carrierServiceFpo != null && carrierServiceFpo.getCarrierId() == record.getSoFpo().getCarrierId() )
        {
        record.getSoFpo().setCarrierServiceId( carrierServiceFpo.getId() );
        }
      }

    // A priority id of 0 means not supplied and becomes NORMAL; any other id is mapped through
    // PriorityConst.getConstant as given.
    if( object.getPriorityId() == 0 )
      {
      record.setPriority( PriorityConst.NORMAL );
      }
    else
      {
      record.setPriority( PriorityConst.getConstant( object.getPriorityId() ) );
      }

    FobPointFpo fobPointFpo = null;
    // An unknown FOB name is not an error; the record keeps its current or default FOB point.
    if( object.getFOB() != null )
      {
      fobPointFpo = getFobPointRepository().findByName( object.getFOB() );
      }
    if( fobPointFpo != null )
      {
      record.getSoFpo().setFobPointId( fobPointFpo.getId() );
      }
    // A blank or whitespace-only location group uses the current user's location group; a named
    // one must exist.
    if( object.getLocationGroup() != null && object.getLocationGroup().trim().length() > 0 )
      {
      LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName( object.getLocationGroup() );
      if( locationGroupFpo == null )
        {
        throw new FbiException( FbiMessage.LOCATIONGROUP_NOT_FOUND,
                                UtilFbiMessage.formatMessage( FbiMessage.LOCATIONGROUP_NOT_FOUND,
                                                              object.getLocationGroup() ) );
        }
      record.getSoFpo().setLocationGroupId( locationGroupFpo.getId() );
      }
    else
      {
      record.getSoFpo().setLocationGroupId( getUserToLgRepository().findLocationGroupIdByUserId( getEveModule().getUserID() ) );
      }

    // A blank class falls back to class id 1; a named class must match or the order is rejected.
    if( object.getQBClass() != null && object.getQBClass().trim().length() > 0 )
      {
      QbClassFpo qbClassFpo = getQbClassRepository().findByName( object.getQBClass() );
      if( qbClassFpo == null )
        {
        throw new FbiException( FbiMessage.UNKNOWN_CLASS,
                                UtilFbiMessage.formatMessage( FbiMessage.UNKNOWN_CLASS,
                                                              object.getQBClass() ) );
        }
      record.setQbClassId( qbClassFpo.getId() );
      }
    else
      {
      record.setQbClassId( 1 );
      }

    SysUserFpo sysUserFpo;
    // A blank salesman resolves to the current session user; a named salesman must match a user
    // name exactly as the repository looks it up.
    if( Util.isEmpty( object.getSalesman() ) )
      {
      sysUserFpo = CacheListType.USER.getFbData( getEveModule().getUserID() );
      }
    else
      {
      sysUserFpo = getSysUserRepository().findByUsername( object.getSalesman() );
      }

    if( sysUserFpo == null )
      {
      throw new FbiException( FbiMessage.UNKNOWN_SALESMAN,
                              UtilFbiMessage.formatMessage( FbiMessage.UNKNOWN_SALESMAN,
                                                            object.getSalesman() ) );
      }
    // The salesman text is stored as supplied, even when blank, while the salesman id always comes
    // from the user resolved above.
    record.getSoFpo().setSalesman( object.getSalesman() );
    record.getSoFpo().setSalesmanId( sysUserFpo.getId() );
    record.getSoFpo().setBillToAddress( object.getBillToAddress() );
    record.getSoFpo().setBillToCity( object.getBillToCity() );
    record.getSoFpo().setBillToName( object.getBillToName() );
    record.getSoFpo().setBillToZip( object.getBillToZip() );

    // Country and state are matched by code or name; no match stores 0 rather than failing the
    // order.
    CountryFpo billToCountry = getCountryRepository().findByCodeOrName( object.getBillToCountry() );
    if( billToCountry == null )
      {
      record.getSoFpo().setBillToCountryId( 0 );
      }
    else
      {
      record.getSoFpo().setBillToCountryId( billToCountry.getId() );
      }

    StateFpo billToState = getStateRepository().findByCodeOrName( object.getBillToState() );
    if( billToState == null )
      {
      record.getSoFpo().setBillToStateId( 0 );
      }
    else
      {
      record.getSoFpo().setBillToStateId( billToState.getId() );
      }

    record.getSoFpo().setShipToAddress( object.getShipToAddress() );
    record.getSoFpo().setShipToCity( object.getShipToCity() );
    record.getSoFpo().setShipToName( object.getShipToName() );
    record.getSoFpo().setShipToZip( object.getShipToZip() );
    CountryFpo shipToCounty = getCountryRepository().findByCodeOrName( object.getShipToCountry() );
    if( shipToCounty == null )
      {
      record.getSoFpo().setShipToCountryId( 0 );
      }
    else
      {
      record.getSoFpo().setShipToCountryId( shipToCounty.getId() );
      }

    StateFpo shipToState = getStateRepository().findByCodeOrName( object.getShipToState() );
    if( shipToState == null )
      {
      record.getSoFpo().setShipToStateId( 0 );
      }
    else
      {
      record.getSoFpo().setShipToStateId( shipToState.getId() );
      }

    // Statuses below 10 are treated as unset and become 10; for example 0 or 5 both become 10. A
    // value of 10 or more must be a known SOStatusConst or the order is rejected.
    if( object.getStatus() < 10 )
      {
      record.getSoFpo().setStatusId( 10 );
      }
    else if( SOStatusConst.getConstant( object.getStatus() ) == null )
      {
      throw new FbiException( FbiMessage.INVALID_STATUS,
                              UtilFbiMessage.formatMessage( FbiMessage.INVALID_STATUS, object.getStatus() ) );
      }
    else
      {
      record.getSoFpo().setStatusId( object.getStatus() );
      }

    CustomerFpo customerFpo;
    // A positive customer id is looked up by id, otherwise the lookup uses the name. If nothing is
    // found and a name is given, a new customer is created, even when an id was supplied that
    // matched nothing. With no match and no name, the order is rejected.
    if( object.getCustomerID() > 0 )
      {
      customerFpo = getCustomerRepository().findById( object.getCustomerID() );
      }
    else
      {
      customerFpo = getCustomerRepository().findByName( object.getCustomerName() );
      }
    if( customerFpo == null && !Util.isEmpty( object.getCustomerName() ) )
      {
      customerFpo = createNewCustomer( object );
      }
    else if( customerFpo == null )
      {
      throw new FbiException( FbiMessage.CUSTOMER_NOT_FOUND,
                              UtilFbiMessage.formatMessage( FbiMessage.CUSTOMER_NOT_FOUND, object.getCustomerName() ) );
      }

    record.setCustomerId( customerFpo.getId() );
    record.getSoFpo().setEmail( object.getEmail() );
    record.getSoFpo().setPhone( object.getPhone() );

    // The customer's addresses are loaded only to fill bill-to or ship-to blocks whose street is
    // still empty after copying from the incoming order.
    List<AddressFpo> addressList = getAddressRepository().findAllByAccountId( customerFpo.getAccountId() );
    // When the ship-to street is empty, the whole block is replaced by the account default, which
    // includes the country and state ids resolved earlier from the order; a default without a
    // country or state stores 0.
    if( Util.isEmpty( record.getSoFpo().getShipToAddress() ) )
      {
      AddressFpo shipTo = UtilAddress.getDefaultAddressesByType( addressList, AddressTypeConst.SHIPPING, AddressTypeConst.MAIN_OFFICE );
      if( shipTo != null )
        {
        record.getSoFpo().setShipToAddress( shipTo.getStreet() );
        record.getSoFpo().setShipToCity( shipTo.getCity() );
        if( shipTo.getCountry() != null )
          {
          record.getSoFpo().setShipToCountryId( shipTo.getCountry().getId() );
          }
        else
          {
          record.getSoFpo().setShipToCountryId( 0 );
          }
        if( shipTo.getState() != null )
          {
          record.getSoFpo().setShipToStateId( shipTo.getState().getId() );
          }
        else
          {
          record.getSoFpo().setShipToStateId( 0 );
          }
        record.getSoFpo().setShipToName( shipTo.getAttn() );
        record.getSoFpo().setShipToZip( shipTo.getZip() );
        }
      }
    // Same fill for the billing block, taken from the account's billing and main-office addresses.
    if( Util.isEmpty( record.getSoFpo().getBillToAddress() ) )
      {
      AddressFpo bill = UtilAddress.getDefaultAddressesByType( addressList, AddressTypeConst.BILLING, AddressTypeConst.MAIN_OFFICE );
      if( bill != null )
        {
        record.getSoFpo().setBillToAddress( bill.getStreet() );
        record.getSoFpo().setBillToCity( bill.getCity() );
        if( bill.getCountry() != null )
          {
          record.getSoFpo().setBillToCountryId( bill.getCountry().getId() );
          }
        else
          {
          record.getSoFpo().setBillToCountryId( 0 );
          }
        record.getSoFpo().setBillToName( bill.getAttn() );
        if( bill.getState() != null )
          {
          record.getSoFpo().setBillToStateId( bill.getState().getId() );
          }
        else
          {
          record.getSoFpo().setBillToStateId( 0 );
          }
        record.getSoFpo().setBillToZip( bill.getZip() );
        }
      }
    // setSoCurrency runs before setProductPrice because the price conversion reads the currency id
    // and rate that setSoCurrency may have just written.
    if( UtilCurrency.isMultiCurrency() )
      {
      setSoCurrency( object, record.getSoFpo() );
      setProductPrice( object, record.getSoFpo().getCurrencyId(), record.getSoFpo().getCurrencyRate() );
      record.getSoFpo().setMcTotalTax( object.getMcTotalTax() );
      }
    else
      {
      // Without multi-currency the foreign-currency tax is always zeroed.
      record.getSoFpo().setMcTotalTax( Money.ZERO );
      }

    // Incoming custom fields are keyed to the SO record type.
    record.getSoFpo().setCustomFieldMap( LogicCustomField.getCustomFieldMap( object.getCustomFieldList(), RecordTypeConst.SO.getId() ) );

    return record;

    }

  /**
   * Builds and saves a customer from the order's name, contact details and addresses. It saves the
   * account first so its id can link the customer, and saves the customer before its addresses.
   * Once saved, the customer is added to the server cache.
   */
  private CustomerFpo createNewCustomer( SalesOrder salesOrder ) throws FbiException
    {

    CustomerFpo customerFpo = getCustomerRepository().createNewFPO( salesOrder.getCustomerName() );
    // New customers get PREPAID as default shipping terms, which differs from the PREPAID_BILLED
    // default that toRecord applies to orders.
    customerFpo.setDefaultShipTermsId( ShippingTermsConst.PREPAID.getId() );
    customerFpo.setStatusId( 10 );
    // Default payment terms are set only if the repository has a default; otherwise the field
    // stays as createNewFPO left it.
    PaymentTermsFpo defaultPaymentTerms = getPaymentTermsRepository().findDefault();
    if( defaultPaymentTerms != null )
      {
      customerFpo.setDefaultPaymentTermsId( defaultPaymentTerms.getId() );
      }

    // In the US the order's tax rate name must match a cached tax rate, ignoring case, or customer
    // creation fails.
    if( PropertyUtil.isUs() )
      {
      TaxRateSearch taxRate = CacheListType.TAX.getByPropertyIgnoreCase( salesOrder.getTaxRateName(),
                                                                                         TaxRateSearch::getName );
      if( taxRate == null )
        {
        throw new FbiException( FbiMessage.UNKNOWN_TAX_RATE,
                                UtilFbiMessage.formatMessage( FbiMessage.UNKNOWN_TAX_RATE, salesOrder.getTaxRateName() ) );

        }
      customerFpo.setTaxRateId( taxRate.getId() );
      }

    // The account is saved first and the returned instance is kept, so its id is available to link
    // the customer and all three addresses.
    AccountFpo accountFpo = new AccountFpo();
    accountFpo.setTypeId( 10 );

    accountFpo = getAccountRepository().save( accountFpo );
    customerFpo.setAccountId( accountFpo.getId() );

    // Given the account id, the number is handled before the customer's first save.
    logicCustomer.ensureNumberIsUnique( customerFpo, accountFpo.getId() );

    customerFpo = getCustomerRepository().save( customerFpo );

    // Adding the saved customer to the cache lets cache-based lookups, such as the customer name
    // in toObject, see it right away.
    ServerCache.addCacheObject( CacheListType.CUSTOMER, LogicCustomer.getCustomerSearchFromCustomer( customerFpo ) );

    // Phone and email entries are created only for non-blank values; each address builder below
    // adds its own clones, so no two addresses share an instance.
    AddressInformationFpo phone = null;
    if( !Util.isEmpty( salesOrder.getPhone() ) )
      {
      phone = new AddressInformationFpo();
      phone.setAccountFPO( accountFpo );
      phone.setName( customerFpo.getName() );
      phone.setData( salesOrder.getPhone() );
      phone.setType( AddressInformationTypeConst.MAIN );
      phone.setDefaultFlag( true );
      }
    AddressInformationFpo email = null;
    if( !Util.isEmpty( salesOrder.getEmail() ) )
      {
      email = new AddressInformationFpo();
      email.setAccountFPO( accountFpo );
      email.setName( customerFpo.getName() );
      email.setData( salesOrder.getEmail() );
      email.setType( AddressInformationTypeConst.EMAIL );
      email.setDefaultFlag( true );
      }
    //by default Main Office address is the same with Billing Address
    createMainOfficeAddress( salesOrder, customerFpo, phone, email );
    // Billing and shipping addresses follow the main office, each built from the order's matching
    // bill-to or ship-to fields.
    createBillToAddress( salesOrder, customerFpo, phone, email );
    createShipToAddress( salesOrder, customerFpo, phone, email );

    logicAccounting.createCustomerChangeRecord( customerFpo.getId() );

    return customerFpo;
    }

  /**
   * Reuses the account's first main-office address if one exists, otherwise starts a new one. It
   * fills it from the order's bill-to fields, marks it default and saves it through LogicAddress.
   */
  private void createMainOfficeAddress( SalesOrder salesOrder, CustomerFpo customerFpo, AddressInformationFpo phone,
                                        AddressInformationFpo email )
    {
    List<AddressFpo> addressList = getAddressRepository().findAllByAccountIdAndType( customerFpo.getAccountId(),
                                                                                     AddressTypeConst.MAIN_OFFICE );
    AddressFpo address;
    if( !Util.isEmpty( addressList ) )
      {
      address = addressList.get( 0 );
      }
    else
      {
      address = new AddressFpo();
      }
    address.setAccountId( customerFpo.getAccountId() );
    address.setType( AddressTypeConst.MAIN_OFFICE );
    address.setName( "Main Address" );
    address.setAttn( customerFpo.getName() );
    address.setStreet( salesOrder.getBillToAddress() );
    address.setCity( salesOrder.getBillToCity() );

    // Unlike toRecord, state and country are matched only by name, ignoring case; a value that
    // matches no name stores a null state or country.
    StateFpo state = CacheListType.STATE.getByPropertyIgnoreCase( salesOrder.getBillToState(), StateFpo::getName );
    address.setState( state );
    address.setZip( salesOrder.getBillToZip() );
    CountryFpo country = CacheListType.COUNTRY.getByPropertyIgnoreCase( salesOrder.getBillToCountry(),
                                                                                     CountryFpo::getName );
    address.setCountry( country );
    address.setDefaultFlag( true );

    // The address information list is replaced only when there is a phone or email; otherwise a
    // reused address keeps its current list.
    if( phone != null || email != null )
      {
      List<AddressInformationFpo> addressInformationList = new ArrayList<AddressInformationFpo>();
      if( phone != null )
        {
        addressInformationList.add( phone.clone() );
        }
      if( email != null )
        {
        addressInformationList.add( email.clone() );
        }

      address.setAddressInformationList( addressInformationList );
      }
    getLogicAddress().saveAddress( address, address.getAccountId() );
    }

  /**
   * Same pattern as the main-office builder, but for the shipping type and the order's ship-to
   * fields, again matching state and country by name only.
   */
  private void createShipToAddress( SalesOrder salesOrder, CustomerFpo customerFpo, AddressInformationFpo phone, AddressInformationFpo email )
    {
    List<AddressFpo> shipToAddressList = getAddressRepository().findAllByAccountIdAndType( customerFpo.getAccountId(),
                                                                                           AddressTypeConst.SHIPPING );
    AddressFpo shipToAddress;
    if( !Util.isEmpty( shipToAddressList ) )
      {
      shipToAddress = shipToAddressList.get( 0 );
      }
    else
      {
      shipToAddress = new AddressFpo();
      }
    shipToAddress.setAccountId( customerFpo.getAccountId() );
    shipToAddress.setType( AddressTypeConst.SHIPPING );
    shipToAddress.setStreet( salesOrder.getShipToAddress() );
    shipToAddress.setCity( salesOrder.getShipToCity() );

    StateFpo state = CacheListType.STATE.getByPropertyIgnoreCase( salesOrder.getShipToState(), StateFpo::getName );
    shipToAddress.setState( state );
    shipToAddress.setZip( salesOrder.getShipToZip() );
    CountryFpo country = CacheListType.COUNTRY.getByPropertyIgnoreCase( salesOrder.getShipToCountry(),
                                                                                     CountryFpo::getName );
    shipToAddress.setCountry( country );
    shipToAddress.setAttn( customerFpo.getName() );
    shipToAddress.setName( "Shipping Address" );
    shipToAddress.setDefaultFlag( true );
    if( phone != null || email != null )
      {
      List<AddressInformationFpo> addressInformationList = new ArrayList<AddressInformationFpo>();
      if( phone != null )
        {
        addressInformationList.add( phone.clone() );
        }
      if( email != null )
        {
        addressInformationList.add( email.clone() );
        }

      shipToAddress.setAddressInformationList( addressInformationList );
      }
    getLogicAddress().saveAddress( shipToAddress, shipToAddress.getAccountId() );
    }

  /**
   * Same pattern for the billing type, using the order's bill-to fields, so the billing and
   * main-office addresses carry the same street data.
   */
  private void createBillToAddress( SalesOrder salesOrder, CustomerFpo customerFpo, AddressInformationFpo phone, AddressInformationFpo email )
    {
    List<AddressFpo> billToAddressList = getAddressRepository().findAllByAccountIdAndType( customerFpo.getAccountId(),
                                                                                           AddressTypeConst.BILLING );
    AddressFpo billToAddress;
    if( !Util.isEmpty( billToAddressList ) )
      {
      billToAddress = billToAddressList.get( 0 );
      }
    else
      {
      billToAddress = new AddressFpo();
      }
    billToAddress.setAccountId( customerFpo.getAccountId() );
    billToAddress.setType( AddressTypeConst.BILLING );
    billToAddress.setName( "Billing Address" );
    billToAddress.setAttn( customerFpo.getName() );
    billToAddress.setStreet( salesOrder.getBillToAddress() );
    billToAddress.setCity( salesOrder.getBillToCity() );
    StateFpo billState = CacheListType.STATE.getByPropertyIgnoreCase( salesOrder.getBillToState(), StateFpo::getName );
    billToAddress.setState( billState );
    billToAddress.setZip( salesOrder.getBillToZip() );
    CountryFpo billCountry = CacheListType.COUNTRY.getByPropertyIgnoreCase( salesOrder.getBillToCountry(),
                                                                                         CountryFpo::getName );
    billToAddress.setCountry( billCountry );
    billToAddress.setDefaultFlag( true );
    if( phone != null || email != null )
      {
      List<AddressInformationFpo> addressInformationList = new ArrayList<AddressInformationFpo>();
      if( phone != null )
        {
        addressInformationList.add( phone.clone() );
        }
      if( email != null )
        {
        addressInformationList.add( email.clone() );
        }

      billToAddress.setAddressInformationList( addressInformationList );
      }
    getLogicAddress().saveAddress( billToAddress, billToAddress.getAccountId() );
    }

  /**
   * Changes the incoming order's item prices in place to home currency, using the given rate. It
   * does nothing when the prices are already in home currency or when no currency id is positive.
   */
  protected void setProductPrice( SalesOrder object, int currencyId, double currencyRate )
    {
    if( !object.isPriceIsHomeCurrency() && currencyId > 0 )
      {
      for( SalesOrderItem soItem : object.getSalesOrderItems() )
        {
        soItem.setProductPrice( UtilCurrency.convertToHomeCurrency( soItem.getProductPrice(), currencyRate ) );
        }
      }

    }

  /**
   * Builds a new SDK order from a stored record, turning ids back into names or codes through
   * caches and repositories. It also converts each line item and sums the item totals.
   */
  public SalesOrder toObject( SO record )
    {
    SalesOrder object = new SalesOrderImpl();
    object.setBillToAddress( record.getSoFpo().getBillToAddress() );
    object.setBillToCity( record.getSoFpo().getBillToCity() );
    // Country and state are given back as codes; an id with no cached entry leaves that field
    // unset.
    CountryFpo billToCountry = CacheListType.COUNTRY.getFbData( record.getSoFpo().getBillToCountryId() );
    if( billToCountry != null )
      {
      object.setBillToCountry( billToCountry.getCode() );
      }
    object.setBillToName( record.getSoFpo().getBillToName() );
    StateFpo billToState = CacheListType.STATE.getFbData( record.getSoFpo().getBillToStateId() );
    if( billToState != null )
      {
      object.setBillToState( billToState.getCode() );
      }
    object.setBillToZip( record.getSoFpo().getBillToZip() );
    object.setCarrierId( record.getSoFpo().getCarrierId() );
    CarrierSearch carrier = CacheListType.CARRIER.getFbData( record.getSoFpo().getCarrierId() );
    if( carrier != null )
      {
      object.setCarrier( carrier.getName() );
      }
    object.setCustomerContact( record.getSoFpo().getCustomerContact() );
    object.setCustomerID( record.getSoFpo().getCustomerId() );
    // The customer name comes from the customer cache by id, not from the record.
    CustomerSearchImpl customer = CacheListType.CUSTOMER.getFbData( object.getCustomerID() );
    object.setCustomerName( customer.getFullName() );
    object.setPhone( record.getSoFpo().getPhone() );
    object.setEmail( record.getSoFpo().getEmail() );
    object.setDateCreated( record.getSoFpo().getDateCreated() );
    object.setDateFistShip( record.getSoFpo().getDateFirstShip() );
    object.setDateIssued( record.getSoFpo().getDateIssued() );
    // FOB point and location group are read from repositories, while payment terms, class and
    // shipping terms come from caches; each result is dereferenced directly for its name.
    FobPointFpo fobPointFpo = getFobPointRepository().findById( record.getSoFpo().getFobPointId() );
    object.setFOB( fobPointFpo.getName() );
    object.setID( record.getSoFpo().getId() );
    LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById( record.getSoFpo()
                                                                                                        .getLocationGroupId() );
    object.setLocationGroup( locationGroupFpo.getName() );
    object.setNote( record.getSoFpo().getNote() );
    object.setNumber( record.getSoFpo().getNum() );
    object.setCustomerPO( record.getSoFpo().getCustomerPO() );
    PaymentTermsFpo paymentTermsFpo = CacheListType.PAYMENT_TERM.getFbData( record.getSoFpo()
                                                                                                    .getPaymentTermsId() );
    object.setPaymentTerms( paymentTermsFpo.getName() );
    QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData( record.getSoFpo().getQbClassId() );
    object.setQBClass( qbClass.getFullName() );
    object.setSalesman( record.getSoFpo().getSalesman() );
    ShipTermFpo shipTermFpo = CacheListType.SHIPPING_TERMS.getFbData( record.getSoFpo().getShipTermsId() );
    object.setShippingTerms( shipTermFpo.getName() );
    object.setShipToAddress( record.getSoFpo().getShipToAddress() );
    object.setShipToCity( record.getSoFpo().getShipToCity() );
    CountryFpo shipToCountry = CacheListType.COUNTRY.getFbData( record.getSoFpo().getShipToCountryId() );
    if( shipToCountry != null )
      {
      object.setShipToCountry( shipToCountry.getCode() );
      }
    object.setShipToName( record.getSoFpo().getShipToName() );
    StateFpo shipToState = CacheListType.STATE.getFbData( record.getSoFpo().getShipToStateId() );
    if( shipToState != null )
      {
      object.setShipToState( shipToState.getCode() );
      }
    object.setShipToZip( record.getSoFpo().getShipToZip() );
    object.setStatus( record.getStatus() );
    TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData( record.getSoFpo().getTaxRateId() );

    // The tax percent is filled only for percentage-type rates; other rate types leave it unset
    // while the name is still copied.
    if( taxRateSearch != null && taxRateSearch.getType() == TaxRateTypeConst.PERCENTAGE )
      {
      object.setTaxRatePercent( taxRateSearch.getRate() );
      }
    object.setTaxRateName( record.getSoFpo().getTaxRateName() );

    object.setTotalPrice( record.getTotalPrice() );
    object.setTotalTax( record.getSoFpo().getTotalTax() );
    object.setMcTotalTax( record.getSoFpo().getMcTotalTax() );
    object.setEstimatedTax( record.getSoFpo().getEstimatedTax() );
    object.setVendorPONumber( record.getSoFpo().getVendorPO() );
    object.setCustomFieldList( logicCustomField.getCustomFieldsFbo( RecordTypeConst.SO, record.getSoFpo().getId(), true ) );
    // Each stored item is converted with its own custom fields and foreign-currency values, and
    // its total is added to a running sum.
    ArrayList<SalesOrderItem> itemList = new ArrayList<SalesOrderItem>();
    Money itemTotal = Money.ZERO;
    for( SOItem itemRecord : record.getSoItems() )
      {
      SalesOrderItem itemObject = salesOrderItemConverter.toObject( itemRecord.getSalesOrderItemFpo() );

      itemObject.setCustomFieldList(
                                     logicCustomField.getCustomFieldsFbo( RecordTypeConst.SO_ITEM, itemRecord.getSalesOrderItemFpo()
                                                                                                             .getId(), true ) );
      setMcValues( itemObject, record );

      // The tracking flag is set only when the item has a part.
      if( itemRecord.getPartFpo() != null )
        {
        itemObject.setTracking( itemRecord.getPartFpo().isTrackingFlag() );
        }

      // For example, items totalling 10.00, 5.50 and 0.00 give an item total of 15.50.
      itemTotal = itemTotal.add( itemObject.getTotalPrice() );
      itemList.add( itemObject );
      }
    object.setSalesOrderItems( itemList );
    object.setItemTotal( itemTotal );
    object.setTypeID( record.getSoFpo().getTypeId() );
    object.setSalesmanInitials( record.getSoFpo().getSalesmanInitials() );
    object.setRevisionNum( record.getSoFpo().getRevisionNum() );
    object.setDateLastModified( record.getSoFpo().getDateLastModified() );
    object.setDateRevision( record.getSoFpo().getDateRevision() );
    object.setDateCompleted( record.getSoFpo().getDateCompleted() );
    object.setDateExpired( record.getSoFpo().getDateExpired() );
    object.setURL( record.getSoFpo().getUrl() );
    object.setUserName( record.getSoFpo().getUsername() );
    object.setCustomerPO( record.getSoFpo().getCustomerPO() );
    object.setCarrierServiceId( record.getSoFpo().getCarrierServiceId() );
    CarrierServiceFpo carrierServiceFpo = CacheListType.CARRIER_SERVICE.getFbData( record.getSoFpo()
                                                                                                              .getCarrierServiceId() );
    if( carrierServiceFpo != null )
      {
      object.setCarrierService( carrierServiceFpo.getName() );
      }
    object.setPriorityId( record.getSoFpo().getPriorityId() );
    // Currency fields are set last, after all other fields have been copied.
    setupCurrencyOnSOObject( record, object );
    return object;
    }

  /**
   * Fills an item's foreign-currency total and unit price from home-currency values. It skips
   * orders with no positive currency id and subtotal lines.
   */
  private void setMcValues( SalesOrderItem soItem, SO so )
    {
    if( so.getSoFpo().getCurrencyId() <= 0 )
      {
      return;
      }
    SOItemTypeConst itemType = SOItemTypeConst.getConstant( soItem.getItemType() );
    if( itemType == SOItemTypeConst.SUBTOTAL )
      {
      return;
      }
    // Only the total is rounded; the unit price keeps the full precision of the conversion.
    soItem.setMcTotalPrice( UtilCurrency.convertFromHomeCurrency( soItem.getTotalPrice(), so.getSoFpo().getCurrencyRate() )
                                        .round() );
    soItem.setMcUnitPrice( UtilCurrency.convertFromHomeCurrency( soItem.getUnitPrice(), so.getSoFpo().getCurrencyRate() ) );
    }

  /**
   * Copies the rate, currency name, code and home-currency flag only when multi-currency is on,
   * the order has a positive currency id and that currency exists. With a missing currency nothing
   * is set, and the flag is forced true only in the non-multi-currency branch.
   */
  protected void setupCurrencyOnSOObject( SO record, SalesOrder object )
    {
    if( UtilCurrency.isMultiCurrency() && record.getSoFpo().getCurrencyId() > 0 )
      {
      CurrencyFpo currency = findCurrencyById( record.getSoFpo().getCurrencyId() );
      if( currency != null )
        {
        object.setCurrencyRate( record.getSoFpo().getCurrencyRate() );
        object.setCurrencyName( currency.getName() );
        object.setCurrencyCode( currency.getCode() );
        object.setPriceIsHomeCurrency( currency.isHomeCurrency() );
        }
      }
    else
      {
      object.setPriceIsHomeCurrency( true );
      }
    }

  /**
   * Protected so that subclasses can replace how setSoCurrency looks up a customer.
   */
  protected CustomerFpo findCustomerById( int id )
    {
    return getCustomerRepository().findById( id );
    }

  /**
   * Protected so that subclasses can replace the currency lookup used by setSoCurrency and
   * setupCurrencyOnSOObject.
   */
  protected CurrencyFpo findCurrencyById( int id )
    {
    return getCurrencyRepository().findById( id );
    }

  /**
   * Establishes the currency attributes for <code>soFpo</code>.
   *
   * @param importedSalesOrder the imported sales order object
   * @param soFpo        the SalesOrderFpo object to be updated with the
   *                           currency information
   * @throws FbiException
   */
  protected void setSoCurrency( SalesOrder importedSalesOrder, SalesOrderFpo soFpo ) throws FbiException
    {
    // The customer is read using the FPO's customer id, so this must run after the order's
    // customer has been assigned; an unknown customer leaves the currency untouched.
    CustomerFpo customerFpo = findCustomerById( soFpo.getCustomerId() );
    if( customerFpo == null )
      {
      return;
      }
    CurrencyFpo currency = findCurrencyById( customerFpo.getCurrencyId() );
    if( currency == null )
      {
      // Any supplied rate, even 0, is rejected when the customer has no valid currency; with no
      // rate supplied, the order keeps its current currency silently.
      if( importedSalesOrder.getCurrencyRate() != null )
        {
        throw new FbiException( FbiMessage.GENERAL,
                                "To enter a currency rate the customer must have a valid currency." );
        }
      return;
      }

    // Set the sales order currency ID to the customer's currency.
    if( currency.getId() != soFpo.getCurrencyId() )
      {
      soFpo.setCurrencyId( currency.getId() );
      }

    // Set the currency rate to the import value, otherwise check the customer
    // or fall back on the currency's default.
    if( importedSalesOrder.getCurrencyRate() != null && importedSalesOrder.getCurrencyRate() > 0 )
      {
      soFpo.setCurrencyRate( importedSalesOrder.getCurrencyRate() );
      }
    else if( customerFpo.getCurrencyRate().greaterThan( Quantity.ZERO ) )
      {
      soFpo.setCurrencyRate( customerFpo.getCurrencyRate().doubleValue() );
      }
    else
      {
      soFpo.setCurrencyRate( currency.getRate() );
      }
    }
  }
