/*
 * Stores countries, states and account addresses through repositories and updates ServerCache
 * after each write or delete. Writes check for duplicates before saving and raise
 * ExceptionMainFree with a DB_NULL or DB_DUPLICATE code. addAddress finds the owning account from
 * a module name and contact id, then hands off to saveAddress. saveAddress keeps one default per
 * address type, saves the address and brings its address information rows in line with the
 * incoming list. Static helpers copy between ship-to fields and address records, and look up
 * cached countries and states by code or name.
 */
package com.peldatec.eve.modules.logic.accounts;

import com.peldatec.common.CacheListType;
import com.peldatec.common.Module;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.FbShipToAddress;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LogicAddress extends ImplController
{

  //************************************************************************************************************************************************
  //***** Country
	
  @FbTransactional
  public Integer addCountry(CountryFpo country)
  {
	// A null country is rejected before any repository lookup.
	if (country == null)
      throw new ExceptionMainFree(CodeObjectConst.ADDRESS_COUNTRY, CodeErrorConst.DB_NULL);
    CountryFpo myCountry;
    myCountry = this.getCountryRepository().findByName(country.getName());
    // A record with the same name counts as a duplicate only when its id differs from the one
    // being saved, so re-saving a stored country under its own name passes.
    if (myCountry != null && myCountry.getId() != country.getId())
      throw new ExceptionMainFree(CodeObjectConst.ADDRESS_COUNTRY, CodeErrorConst.DB_DUPLICATE, country.getName());

    // Code uniqueness is checked separately from name, so each clash reports its own object code
    // (country versus country code).
    myCountry = this.getCountryRepository().findByCode(country.getCode());
    if (myCountry != null && myCountry.getId() != country.getId())
      throw new ExceptionMainFree(CodeObjectConst.ADDRESS_COUNTRY_CODE, CodeErrorConst.DB_DUPLICATE, country.getCode());

    country = this.getCountryRepository().save(country);
    // The saved instance is the one cached, so the cache holds the id the store assigned.
    ServerCache.addCacheObject(CacheListType.COUNTRY, country);
    return country.getId();
  }

  //************************************************************************************************************************************************
  //***** State
	
  @FbTransactional
  public Integer addState(StateFpo state)
  {
    if (state == null)
      throw new ExceptionMainFree(CodeObjectConst.ADDRESS_STATE, CodeErrorConst.DB_NULL);
    StateFpo myState;
    // Unlike countries, state names and codes only need to be unique within one country, so the
    // same code may exist under two countries.
    myState = this.getStateRepository().findByNameAndCountryId(state.getName(), state.getCountryID());
    if (myState != null && myState.getId() != state.getId())
      throw new ExceptionMainFree(CodeObjectConst.ADDRESS_STATE, CodeErrorConst.DB_DUPLICATE, state.getName());

    myState = this.getStateRepository().findByCodeAndCountryId(state.getCode(), state.getCountryID());
    if (myState != null && myState.getId() != state.getId())
      throw new ExceptionMainFree(CodeObjectConst.ADDRESS_STATE_CODE, CodeErrorConst.DB_DUPLICATE, state.getCode());

    state = this.getStateRepository().save(state);
    ServerCache.addCacheObject(CacheListType.STATE, state);
    return state.getId();
  }

  //************************************************************************************************************************************************
  //***** Address
	
  @FbTransactional
  public void addAddress(String moduleName, int contactId, AddressFpo address)
  {
	int accountId=-1;
	// The account id comes from the module: a customer or vendor is looked up by contactId, while
	// COMPANY ignores contactId and uses the default company.
	switch (Module.getModule(moduleName))
	{
	  case CUSTOMER:{ 
		CustomerFpo customerFpo = this.getCustomerRepository().findById(contactId);
		accountId=customerFpo.getAccountId();
                }
	  break;
	  case VENDOR:{
		VendorFpo vendorFpo = this.getVendorRepository().findById(contactId);
		accountId=vendorFpo.getAccountId();
	  }
	  break;
      case COMPANY:{
    	  CompanyFpo company=this.getCompanyRepository().getDefaultCompany();
    	  accountId=company.getAccountId();
      }
      break;

	  // Any other module leaves accountId at -1, and that value is passed to saveAddress
	  // unchanged.
	  default:
	}
    this.saveAddress(address, accountId);
	
  }
	
  @FbReadOnlyTransactional
  public List<StateFpo> getAllStates()
  {
	return getStateRepository().findAll();
  }

  @FbReadOnlyTransactional
  public List<CountryFpo> getAllCountries()
  {
	return getCountryRepository().findAll();
  }

  @FbReadOnlyTransactional
  public List<AddressFpo> getAllAddresses()
  {
	return getAddressRepository().findAll();
  }

  @FbReadOnlyTransactional
  public AddressFpo getDefaultAddressByType(int accountId, AddressTypeConst type, int locationGroupId)
  {
	// Every address of the account is loaded, and choosing the default of the given type and
	// location group is left to UtilAddress.
	List<AddressFpo> addressList = this.getAddressRepository().findAllByAccountId(accountId);
	return UtilAddress.getDefaultAddressByTypeAndLGID(addressList, type, locationGroupId);
  }
	
  @FbTransactional
  public AddressFpo saveAddress(AddressFpo addressFpo, int accountId)
  {
    if (addressFpo == null) throw new ExceptionMainFree(CodeObjectConst.ADDRESS, CodeErrorConst.DB_NULL);
    // Only new addresses (id below 1) get the name check; a stored address keeps its name even if
    // another address of the account shares it.
    if (addressFpo.getId() < 1)
    {
      List<AddressFpo> addressesForThisAccount = this.getAddressRepository().findAllByAccountId(accountId);
      for (AddressFpo existingAddress : addressesForThisAccount)
      {
        // The comparison ignores case, so "Main" and "MAIN" clash within one account.
        if (existingAddress.getName().equalsIgnoreCase(addressFpo.getName()))
          throw new ExceptionMainFree(CodeObjectConst.ADDRESS, CodeErrorConst.DB_DUPLICATE);
      }
    }
    // The account is re-fetched only when none is attached or the attached one has a different id
    // from accountId.
    if (addressFpo.getAccountFPO() == null || addressFpo.getAccountFPO().getId() != accountId)
      addressFpo.setAccountFPO(this.getAccountRepository().findById(accountId));
    // Clear the default flag on other addresses of the same type before saving, so each account
    // keeps at most one default per address type; a stored address being saved is among them and
    // keeps its own flag.
    if (addressFpo.isDefaultFlag())
    {
      Collection<AddressFpo> addresses = this.getAddressRepository().findAllByAccountId(accountId);
      for (AddressFpo holder : addresses)
        if (holder.isDefaultFlag() && holder.getType() == addressFpo.getType() && holder.getId() != addressFpo.getId())
        {
          holder.setDefaultFlag(false);
          this.getAddressRepository().save(holder);
        }
    }

    //Keep the info list and the ids of the already stored info before saving
    List<AddressInformationFpo> addressInformationList = new ArrayList<>(addressFpo.getAddressInformationList());
    List<Integer> existingAddressInfoIdList = new ArrayList<>();
    // The snapshot of stored info ids is taken before the save; a new address (id below 1) is
    // expected to have none, so nothing is marked for deletion.
    for (AddressInformationFpo addressInformation : getContactRepository().findAllByAddressId(addressFpo.getId()))
      existingAddressInfoIdList.add(addressInformation.getId());

    //Save address first
    addressFpo = this.getAddressRepository().save(addressFpo);

    //update address information
    addressFpo.setAddressInformationList(addressInformationList);
    for (AddressInformationFpo addressInformation : addressInformationList)
    {
      if (addressInformation.getAccountFPO() == null || addressInformation.getAccountFPO().getId() != accountId)
      addressInformation.setAccountFPO(this.getAccountRepository().findById(accountId));
      addressInformation.setAddress(addressFpo);
      this.getContactRepository().save(addressInformation);

      //Remove from list of ids so that it doesn't get deleted
      existingAddressInfoIdList.remove(Integer.valueOf(addressInformation.getId()));
    }

    //delete old address information not in the list
    for (Integer addressInfoId : existingAddressInfoIdList)
      this.getContactRepository().delete(addressInfoId.intValue());

    // The address is read back after its info rows change, so the cached copy reflects the saved
    // state and not the object passed in.
    addressFpo = this.getAddressRepository().findById(addressFpo.getId());
    ServerCache.addCacheObject(CacheListType.ADDRESS, addressFpo);
    return addressFpo;
  }


  @FbTransactional
  public void deleteAddress(List<AddressFpo> addressList)
  {
    for (AddressFpo addressFpo : addressList)
    {
      // Each address's information rows are deleted before the address itself, and its cache entry
      // is removed only after both deletes.
      getContactRepository().deleteByAddressId(addressFpo.getId());
      getAddressRepository().delete(addressFpo.getId());
      ServerCache.removeCacheObject(CacheListType.ADDRESS, addressFpo.getId());
    }
  }

  public static void setShippingAddress(FbShipToAddress fromAddress, FbShipToAddress toAddress)
  {
    // All seven ship-to fields are copied one to one between the two ship-to objects.
    toAddress.setShipToName(fromAddress.getShipToName());
    toAddress.setShipToAddress(fromAddress.getShipToAddress());
    toAddress.setShipToCity(fromAddress.getShipToCity());
    toAddress.setShipToStateId(fromAddress.getShipToStateId());
    toAddress.setShipToZip(fromAddress.getShipToZip());
    toAddress.setShipToCountryId(fromAddress.getShipToCountryId());
    toAddress.setShipToResidential(fromAddress.isShipToResidential());
  }

  public static void setShippingAddress(AddressFpo fromAddress, FbShipToAddress toAddress)
  {
    // The address's attention line becomes the ship-to name and its street becomes the ship-to
    // address.
    toAddress.setShipToName(fromAddress.getAttn());
    toAddress.setShipToAddress(fromAddress.getStreet());
    toAddress.setShipToCity(fromAddress.getCity());
    toAddress.setShipToZip(fromAddress.getZip());
    toAddress.setShipToStateId(fromAddress.getStateId());
    toAddress.setShipToCountryId(fromAddress.getCountryId());
    toAddress.setShipToResidential(fromAddress.isResidential());
  }

  public static AddressFpo buildShippingAddress(FbShipToAddress sourceAddress)
  {
    // A fresh AddressFpo is used, so the result has only the shipping fields that the two-argument
    // form sets.
    return buildShippingAddress(sourceAddress, new AddressFpo());
  }

  public static AddressFpo buildShippingAddress(FbShipToAddress sourceAddress, AddressFpo shipToAddress)
  {
    shipToAddress.setType(AddressTypeConst.SHIPPING);
    // The ship-to name fills both the address name and its attention line.
    shipToAddress.setName(sourceAddress.getShipToName());
    shipToAddress.setAttn(sourceAddress.getShipToName());
    shipToAddress.setStreet(sourceAddress.getShipToAddress());
    shipToAddress.setCity(sourceAddress.getShipToCity());
    shipToAddress.setZip(sourceAddress.getShipToZip());
    shipToAddress.setStateId(sourceAddress.getShipToStateId());
    // Each state and country object is resolved from the cache by id, so the id and the object
    // point to the same cached record.
    shipToAddress.setState(CacheListType.STATE.getFbData(sourceAddress.getShipToStateId()));
    shipToAddress.setCountryId(sourceAddress.getShipToCountryId());
    shipToAddress.setCountry(CacheListType.COUNTRY.getFbData(sourceAddress.getShipToCountryId()));
    shipToAddress.setResidential(sourceAddress.isShipToResidential());
    return shipToAddress;
  }

  public static CountryFpo getCountryByCodeOrName(String value)
  {
    // A match on code takes precedence over a match on name; the result is null when neither
    // matches, ignoring case.
    CountryFpo country = CacheListType.COUNTRY.getByPropertyIgnoreCase(value, CountryFpo::getCode);
    if (country == null)
      country = CacheListType.COUNTRY.getByPropertyIgnoreCase(value, CountryFpo::getName);
    return country;
  }

  public static StateFpo getStateByCodeOrName(String value, int countryId)
  {
    return CacheListType.STATE.getByProperty(stateFpo ->
    {
      // A countryId above the UNKNOWN country's id limits the search to that country; otherwise a
      // state from any country whose code or name matches, ignoring case, can be returned.
      if (countryId > CountryConst.UNKNOWN.getId())
        return stateFpo.getCountryID() == countryId && (stateFpo.getCode().equalsIgnoreCase(value) || stateFpo.getName().equalsIgnoreCase(value));
      else
        return stateFpo.getCode().equalsIgnoreCase(value) || stateFpo.getName().equalsIgnoreCase(value);
    });
  }
}
