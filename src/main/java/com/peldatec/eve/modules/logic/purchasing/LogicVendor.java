/*
 * Maintains vendor records together with their vendor-part rows, quantity cost rules, addresses
 * and memos, and uses purchase orders to update vendor part pricing. A save in updateVendor runs
 * checks in a fixed order: name, uniqueness, shipping term, then staleness. Only after those does
 * it write the account, addresses, vendor, memos, parts and rules. Part ids whose vendor part
 * number or UOM changed are gathered in a set and passed to partModule.listPartsUpdate in a single
 * call after the loop. Every save or delete of a vendor also updates the shared ServerCache vendor
 * list, and the static helpers read part, UOM and vendor names from that cache.
 */
package com.peldatec.eve.modules.logic.purchasing;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.PartModule;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.AccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.AddressInformationFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchases.VendorSearchImpl;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.vendor.VendorSearchTransformer;
import com.dortevia.fbdata.vendor.VendorCostRuleFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.fbo.impl.part.VendorPartHelper;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.UtilRepository;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicVendor extends ImplController {

	@Autowired
	private PartModule partModule;

	@Autowired
	private LogicAccounting logicAccounting;

	@Autowired
	private LogicMemo logicMemo;

	@Autowired
	private LogicAddress logicAddress;

	@Autowired
	private LogicTaxRate logicTaxRate;

	/**
	 * Gets one page of rows from the repository and turns each into a VendorSearchImpl. The
	 * returned count is the repository's count, not the size of the deduplicated list. For
	 * example, rows with vendor ids 5, 5, 7 give a list of two while the count stays as reported.
	 */
	@FbReadOnlyTransactional
	public SearchResults<VendorSearch> getVendorList(String vendorName, String vendorAccountNumber, String city, Integer stateId,
			Integer countryId, Boolean showActive, Boolean showInactive, List<CustomField> customFields, int recordCount, int startRecord)
	{
		Set<Integer> vendors = new HashSet<Integer>();
		List<VendorSearch> vendorList = new ArrayList<>();

		SearchResultsTransformer<VendorSearchTransformer> vendorSearchResult = getVendorRepository().getVendorList(vendorName, vendorAccountNumber, city, stateId,
				countryId, showActive, showInactive, customFields, recordCount, startRecord);
				
		for (VendorSearchTransformer vendorTransformer : vendorSearchResult.getResultList()) {
			VendorSearch vendor = new VendorSearchImpl();
			vendor.setId(vendorTransformer.getVendorId());
			vendor.setName(vendorTransformer.getVendorName());
			vendor.setMinOrderAmount(vendorTransformer.getMinOrderAmount());
			vendor.setNumber(vendorTransformer.getAccountNumber());
			vendor.setActive(vendorTransformer.isActiveFlag());

			// Set.add returns false for an id already seen, so only the first row for each vendor
			// is kept and the row order is preserved.
			if (vendors.add(vendor.getId())) {
				vendorList.add(vendor);
			}
		}
		
		return new SearchResults<VendorSearch>(vendorSearchResult.getCount(), vendorList);
	}

	/**
	 * Syncs every vendor row for one part from helpers. An id of 0 means a new record; any other
	 * id loads the stored one. partId is forced onto every row. Unlike updateVendorParts, this
	 * path neither clears default flags for inactive vendors nor triggers a part refresh.
	 */
	@FbTransactional
	public void updatePartVendors(List<VendorPartHelper> vendorParts, int partId) {

		VendorPartFpo vendorPartFpo;
		for (VendorPartHelper vph : vendorParts) {
			if (vph.getID() != 0) {
				vendorPartFpo = getVendorPartRepository().findById(vph.getID()) ;

			} else {
				vendorPartFpo = new VendorPartFpo();
			}

			if (vph.isShouldDelete()) {
				getVendorPartRepository().delete(vendorPartFpo);
				continue;
			}

			vendorPartFpo.setVendorId(vph.getVendorId());
			vendorPartFpo.setPartId(partId);
			vendorPartFpo.setLastCost(vph.getLastCost());
			vendorPartFpo.setVendorPartNumber(vph.getVendorPartNum());
			vendorPartFpo.setDefaultFlag(vph.isDefaultFlag());
			vendorPartFpo.setUomId(vph.getUomId());
			vendorPartFpo.setLeadTime(vph.getLeadTime());
			vendorPartFpo.setQtyMin(vph.getQtyMin());

			getVendorPartRepository().save(vendorPartFpo);
		}

	}

	/**
	 * Resolves the vendor by id when the id is positive, otherwise by name, and throws FBException
	 * if it is not found or if neither was given. It then gathers the vendor, its part helpers,
	 * addresses, memos and an order flag into one map.
	 */
	@FbReadOnlyTransactional
	public Map<Object, Object> getVendorDetails(int vendorId, String vendorName) throws FBException {
		VendorFpo vendor;
		if (vendorId > 0) {
			vendor = getVendorRepository().findById(vendorId);
			if (vendor != null) {

			} else {
				throw new FBException("Vendor Reference not found.  vendorId = " + vendorId);
			}
		} else if (vendorName != null) {
			vendor = getVendorRepository().findByName(vendorName);
			if (vendor != null) {
				// The memo and hasOrders lookups below use vendorId, so a lookup by name must
				// replace it with the real id.
				vendorId = vendor.getId();
			} else {
				throw new FBException("Vendor Reference not found.  name = " + vendorName);
			}
		} else {
			throw new FBException("Vendor Reference not found");
		}

		Map<Object, Object> result = new HashMap<Object, Object> ();
		result.put("vendor", vendor);
		
		result.put("vendor part list", createVendorPartHelpers(getVendorPartRepository().findByVendorId(vendor.getId())));
		
		List<AddressFpo> addressRecords = getAddressRepository().findAllByAccountId(vendor.getAccountId());
		result.put(KeyConst.ADDRESS, addressRecords);
		
		result.put(KeyConst.MEMO_LIST,logicMemo.getMemoList(RecordTypeConst.VENDOR, vendorId));
		
		result.put(KeyConst.HAS_ORDERS, getVendorRepository().hasOrders(vendorId));
		return result;
	}

	/**
	 * Passes null memos and null cost rules, so the cost-rule sync is skipped and existing rules
	 * stay unchanged.
	 */
	@FbTransactional
	public void updateVendor(VendorFpo vendor, List< AddressFpo> addresses, List<VendorPartHelper> vendorParts) throws FBException{
		updateVendor(vendor, addresses, null, null, vendorParts, null);
	}
	
	
	/**
	 * Validation comes first and throws before anything is written. A new vendor (id < 1) gets a
	 * new account. Addresses are then synced under the account, the vendor is saved, and memos,
	 * parts and rules follow, all using the saved vendor's id. Last come the accounting change
	 * record and the cache refresh. The returned map is read back from the repositories.
	 */
	@FbTransactional
	
	public Map<Object, Object> updateVendor(VendorFpo vendorFpo, List< AddressFpo> addresses, MemoFpo[] memos, MemoFpo[] memoDeletes,
			List<VendorPartHelper> vendorParts, List<VendorCostRule> vendorCostRules) throws FBException
	{

		if (vendorFpo.getName().length() == 0)
			throw new FBException("Name cannot be blank");

		// vendorExists returns true only when the name is free, so this branch runs on a clash.
		// The message depends on whether vendor and customer names must also differ from each
		// other.
		if (!vendorExists(vendorFpo.getName(), vendorFpo.getId())) {
			if (!SystemPropertyConst.VENDOR_VENDOR_AND_CUSTOMER_NOT_UNIQUE.getBoolean())
				throw new FBException("Vendor Names must be unique and not match any Customer Names");
			else
				throw new FBException("Vendor names must be unique");
		}
		
		if(vendorFpo.getDefaultShipTermsId() <= 0) {
			throw new FBException("You must select a default Shipping Term");
		}
		
		VendorFpo oldVendorFpo = getVendorRepository().findById(vendorFpo.getId());
			
		// Optimistic check: if the stored last-modified date differs from the one the caller
		// loaded, another save happened in between. A stored null date skips the check.
		if(oldVendorFpo != null) {
			Date curModifiedDate = oldVendorFpo.getDateLastModified();
		
			if (curModifiedDate != null && curModifiedDate.compareTo(vendorFpo.getDateLastModified()) != 0) {
				throw new FBException("Record is out of Date, Please reload");
			} 
		}
			
		// Addresses are keyed by account id, so a new vendor needs its account saved first to
		// obtain that id.
		if (vendorFpo.getId() < 1) {

			AccountFpo accountFpo = new AccountFpo();
			accountFpo = getAccountRepository().save(accountFpo);
			vendorFpo.setAccountId(accountFpo.getId());

		}

		List<AddressFpo> oldAddressList = getAddressRepository().findAllByAccountId(vendorFpo.getAccountId());
		// Stored addresses that UtilRepository.getFBDataToDelete finds missing from the incoming
		// list are removed. Every incoming address is then saved under the vendor's account.
		List<AddressFpo> addressesToDelete = UtilRepository.getFBDataToDelete(oldAddressList, addresses);

		logicAddress.deleteAddress(addressesToDelete);
		
		for (AddressFpo address : addresses) {
			
			logicAddress.saveAddress(address, vendorFpo.getAccountId());
		}
		
		// The saved instance is kept because a new vendor only gets its id here, and memos, parts,
		// rules, the change record and the cache entry all need it.
		vendorFpo = getVendorRepository().save(vendorFpo);
		logicMemo.updateMemos(memos, memoDeletes, RecordTypeConst.VENDOR, vendorFpo.getId());
		

		// A null list leaves the vendor parts as they are.
		if (vendorParts != null) {

			updateVendorParts(vendorParts, vendorFpo);

		}

		// A null list skips the sync. An empty list is still passed on, and updateVendorCostRules
		// then deletes every stored rule for this vendor.
		if (vendorCostRules != null) {
			int vendorId = vendorFpo.getId();

			updateVendorCostRules(vendorCostRules, vendorId);

		}

		logicAccounting.createVendorChangeRecord(vendorFpo.getId());
		ServerCache.addCacheObject(CacheListType.VENDOR, new VendorSearchImpl(vendorFpo));


		Map<Object, Object> result = new HashMap<Object, Object> ();
		result.put("vendor", vendorFpo);
		result.put(KeyConst.ADDRESS, getAddressRepository().findAllByAccountId(vendorFpo.getAccountId()));
		result.put("vendor part list", createVendorPartHelpers(getVendorPartRepository().findByVendorId(vendorFpo.getId())));
		
		return result;

	}

	/**
	 * Returns true when no other vendor (excluding vendorId) has the name. Unless the property
	 * allowing shared names is set, no customer may have it either. Callers negate the result to
	 * detect a clash.
	 */
	@FbReadOnlyTransactional
	public boolean vendorExists(String vendorName, int vendorId) {
		boolean unique = getVendorRepository().isNameUnique(vendorId, vendorName);
		boolean notCustomer = true;
		if (!SystemPropertyConst.VENDOR_VENDOR_AND_CUSTOMER_NOT_UNIQUE.getBoolean())
			notCustomer = getCustomerRepository().isNameUnique(0, vendorName, 0);

		return (unique && notCustomer);
	}


	/**
	 * For each helper, loads or creates the record, then deletes it or copies the helper fields
	 * with this vendor's id. A deleted row always marks its part for refresh. A saved row marks it
	 * only when the part number or UOM changed. The collected ids are refreshed in one call.
	 */
	private void updateVendorParts(List<VendorPartHelper> vendorParts, VendorFpo vendor) {

		Set<Integer> partsToUpdate = new HashSet<>();
		VendorPartFpo vendorPartFpo;
		int vendorID = vendor.getId();
		for (VendorPartHelper vph : vendorParts) {

			// An inactive vendor cannot be any part's default supplier. The flag is cleared on the
			// caller's helper object itself, before it is copied.
			if(!vendor.isActiveFlag()) {
				vph.setDefaultFlag(false);
			}

			
			if (vph.getID() != 0) {
				vendorPartFpo = getVendorPartRepository().findById(vph.getID());

			} else {
				vendorPartFpo = new VendorPartFpo();
			}

			if (vph.isShouldDelete()) {

				getVendorPartRepository().delete(vendorPartFpo);
				partsToUpdate.add(vph.getPartId());
				continue;
			}
			vendorPartFpo.setPartId(vph.getPartId());
			vendorPartFpo.setVendorId(vendorID);
			// Only a change of vendor part number or UOM marks the part for refresh, and a cost
			// change alone does not. A new record has an empty part number and no UOM, so its
			// first save counts as a change. A null vendor part number on the helper throws.
			if(!vph.getVendorPartNum().equals(vendorPartFpo.getVendorPartNumber()) || vph.getUomId() != vendorPartFpo.getUomId()) {
				partsToUpdate.add(vendorPartFpo.getPartId());
			}
			vendorPartFpo.setVendorPartNumber(vph.getVendorPartNum());
			vendorPartFpo.setLastCost(vph.getLastCost());
			vendorPartFpo.setDefaultFlag(vph.isDefaultFlag());
			vendorPartFpo.setUomId(vph.getUomId());
			vendorPartFpo.setLeadTime(vph.getLeadTime());
			vendorPartFpo.setQtyMin(vph.getQtyMin());
			getVendorPartRepository().save(vendorPartFpo);

		}

		if(!partsToUpdate.isEmpty()) {
			partModule.listPartsUpdate(partsToUpdate);
		}

	}

	/**
	 * Loads all stored rules for the vendor and then upserts each incoming rule. Every matched
	 * rule is removed from the loaded list, and whatever remains is deleted. Example: stored rules
	 * 1, 2, 3 and incoming rules 1 and a new one. Rule 1 is updated and the new rule is inserted,
	 * and rules 2 and 3 are deleted.
	 */
	private void updateVendorCostRules(List<VendorCostRule> vendorCostRules, int vendorId) {

		List<VendorCostRuleFpo> vendorCostRuleFpoList = getVendorCostRuleRepository().findAllByVendorId(vendorId);

		for (VendorCostRule vcr : vendorCostRules) {
			// The rule name must be unique per vendor and part. The first clash throws
			// ExceptionMainFree, so later rules and the deletion pass are not reached.
			if(!getVendorCostRuleRepository().isRuleUnique(vcr.getId(), vcr.getName(), vendorId, vcr.getPartId())) {
				throw new ExceptionMainFree("Vendor cost rule name must be unique for each part.");
			}
			VendorCostRuleFpo vendorCostRuleFpo = getVendorCostRuleRepository()
					.findById(vcr.getId());
			

			if (vendorCostRuleFpo == null) {

				vendorCostRuleFpo = new VendorCostRuleFpo();
				vendorCostRuleFpo.setVendorId(vendorId);
				// Only new rules get a vendor id and creation date. Existing rules keep theirs.
				vendorCostRuleFpo.setDateCreated(Calendar.getInstance().getTime());

			} else {
				// List.remove matches by equals. The rule loaded by id must therefore compare
				// equal to its entry in the list, or it would be deleted below.
				vendorCostRuleFpoList.remove(vendorCostRuleFpo);
			}

			
			vendorCostRuleFpo.setDescription(vcr.getDesc());
			vendorCostRuleFpo.setName(vcr.getName());
			vendorCostRuleFpo.setPartId(vcr.getPartId());
			vendorCostRuleFpo.setQty(vcr.getQty());
			vendorCostRuleFpo.setUnitCost(vcr.getUnitCost());
			// Each saved rule is stamped with the current user's id from the inherited getUserID.
			vendorCostRuleFpo.setUserId(getUserID());

			getVendorCostRuleRepository().save(vendorCostRuleFpo);

		}
		
		// rules that were not passed in are removed
		for(VendorCostRuleFpo oldVendorCostRuleFpo : vendorCostRuleFpoList) {
			getVendorCostRuleRepository().delete(oldVendorCostRuleFpo);
		}

	}



	@FbTransactional
	public void saveVendorCurrency(int vendorId, int currencyId, Double currencyRate) 
	{

		VendorFpo vendorFpo = getVendorRepository().findById(vendorId);

		vendorFpo.setCurrencyId(currencyId);
		// A null rate is stored as 0.0 rather than left unset.
		if(currencyRate == null) {
			vendorFpo.setCurrencyRate(0.0);
		} else {
			vendorFpo.setCurrencyRate(currencyRate.doubleValue());
		}

		VendorFpo savedVendor = getVendorRepository().save(vendorFpo);
		ServerCache.addCacheObject(CacheListType.VENDOR, new VendorSearchImpl(savedVendor));
	}



	/**
	 * Deletes memos and vendor parts first, then adds up the dependency counts from accounting,
	 * purchase orders and tax rates. Only a total of zero deletes the vendor, each address after
	 * its contacts, the account group links and the account, and then removes the cache entry. Any
	 * other total throws "Error Code: 12".
	 */
	@FbTransactional
	public void deleteVendor(int vendorId) throws FBException {
		VendorFpo vendor = getVendorRepository().findById(vendorId);

		int accountId = vendor.getAccountId();

		int results = 0;

		logicMemo.deleteMemos(RecordTypeConst.VENDOR, vendorId);
		
		getVendorPartRepository().deleteByVendorId(vendorId);
		
		
		results += logicAccounting.onVendorDelete(vendorId);
		results += getPoRepository().checkVendorDependencies(vendorId);
		results += logicTaxRate.checkVendorDependencies(vendorId);


		if (results == 0) {
			getVendorRepository().delete(vendor);
			List<AddressFpo> addressList = getAddressRepository().findAllByAccountId(accountId);
			for(AddressFpo address : addressList) {
				List<AddressInformationFpo> addressInformationList = getContactRepository().findAllByAddressId(address.getId());
				for(AddressInformationFpo addressInformation : addressInformationList) {
					getContactRepository().delete(addressInformation);
				}
				getAddressRepository().delete(address);
			}
			
			getAccountGroupRelationRepository().deleteByAccountId(accountId);
			
			getAccountRepository().delete(accountId);
			ServerCache.removeCacheObject(CacheListType.VENDOR, vendorId);
		} else {
			throw new FBException("Error Code: 12");
		}

	}


	@FbReadOnlyTransactional
	public List<AddressFpo> getVendorAddressesObjects(int vendorId) {
		VendorFpo vendor  = getVendorRepository().findById(vendorId);
		return getAddressRepository().findAllByAccountId(vendor.getAccountId());
	}

	/**
	 * Acts only on a purchase order in ISSUED status, pushing each item's unit cost into the
	 * vendor part price with lead time left unchanged. Parts whose vendor part record was created
	 * or renumbered are refreshed in one call. The return value is always 0.
	 */
	@FbTransactional
	public int handlePoUpdate(int poId) {
		List<PurchaseOrderItemFpo> itemList  = getPoItemRepository().findAllByPOId(poId);
		PurchaseOrderFpo poFpo = getPoRepository().findById(poId);
		Set<Integer> partsToUpdate = new HashSet<>();
		
		if(poFpo != null) {
			if (poFpo.getStatusId() == POStatusConst.ISSUED.getId()) {
				for(PurchaseOrderItemFpo poItem : itemList) {
					Money unitCost = poItem.getUnitCost();
					// With multiple currencies, the item cost is divided by the PO's rate. For
					// example, 120 at rate 1.2 becomes 100.
					if(UtilCurrency.isMultiCurrency()) {
						unitCost = unitCost.divide(poFpo.getCurrencyRate());
					}
	
					// The short-circuit means credit-return items never reach
					// updateVendorPartPrice, so they leave pricing untouched.
					if(poItem.getTypeId() != POItemTypeConst.CREDIT_RETURN.getId() && updateVendorPartPrice(poFpo.getVendorId(), poItem.getPartId(), poItem.getVendorPartNum(), unitCost, poItem.getUomId(), 0, false, false) ) {
						partsToUpdate.add(poItem.getPartId());
					}
				}
			}
		}
		
		if(!partsToUpdate.isEmpty()) {
			partModule.listPartsUpdate(partsToUpdate);
		}
		
		return 0;
	}


	/**
	 * Does nothing and returns false unless the PO_UPDATE_VENDOR_PRICING property is on and partId
	 * > 0. The record is matched on vendor, part and UOM. It returns true only when the record is
	 * new or its vendor part number changed. Example: an existing "A1" record called with "A1" and
	 * a new price is saved and returns false.
	 */
	@FbTransactional
	public boolean updateVendorPartPrice(int vendorId, int partId, String vendorPartNum, Money price, int uomId, int leadTime, boolean updateLeadTime, boolean updateLeadTimeOnly) {
		boolean needToUpdate = false;
		if(SystemPropertyConst.PO_UPDATE_VENDOR_PRICING.getBoolean() && partId > 0) {
			VendorPartFpo vendorPartFpo = getVendorPartRepository().findByVendorPartIdAndUOM(vendorId, partId, uomId);
				
			
			if(vendorPartFpo == null)  {
				vendorPartFpo = new VendorPartFpo();
				// A new record must be fully populated, so the flags are overridden and the lead
				// time is taken from the cached vendor.
				updateLeadTimeOnly = false;
				updateLeadTime = true;
				needToUpdate = true;
				
				VendorSearch vendor = CacheListType.VENDOR.getFbData(vendorId);
				leadTime = vendor.getLeadTime();
			}
			
			
			if(!updateLeadTimeOnly) {
				vendorPartFpo.setLastCost(price);
				vendorPartFpo.setVendorId(vendorId);
				vendorPartFpo.setPartId(partId);
				vendorPartFpo.setLastDate(new Date());
				if(!vendorPartNum.equals(vendorPartFpo.getVendorPartNumber())) {
					needToUpdate = true;
				}
				vendorPartFpo.setVendorPartNumber(vendorPartNum);
				
				vendorPartFpo.setUomId(uomId);
			}
			// Lead time is written only when requested or when the record is new.
			// updateLeadTimeOnly skips the cost, number and UOM above.
			if(updateLeadTime) {
				vendorPartFpo.setLeadTime(leadTime);
			}
			
			getVendorPartRepository().save(vendorPartFpo);
		}
		
		return needToUpdate;
	}

	/**
	 * Removes every vendor-part row and cost rule that refers to the part.
	 */
	@FbTransactional
	public void deleteByPartId(int partId) {

		getVendorPartRepository().deleteByPartId(partId);
		getVendorCostRuleRepository().deleteByPartId(partId);
	}

	@FbReadOnlyTransactional
	public List<VendorPartHelper> getByPartId(int partId) {

		return createVendorPartHelpers(getVendorPartRepository().findByPartId(partId));

	}


	/**
	 * Converts records to helpers in the same order and fills the display fields from the PART,
	 * UOM and VENDOR caches by id. An empty input gives an empty list.
	 */
	public static List<VendorPartHelper> createVendorPartHelpers(List<VendorPartFpo> vendorPartFpoList) {

		List<VendorPartHelper> vendorPartHelperList = new ArrayList<>();
		for (VendorPartFpo vendorPartFpo : vendorPartFpoList) {
			VendorPartHelper vendorPartHelper = new VendorPartHelper(vendorPartFpo.getId(),
					vendorPartFpo.getVendorId(), vendorPartFpo.getPartId());

			vendorPartHelper.setDefaultFlag(vendorPartFpo.isDefaultFlag());
			vendorPartHelper.setLastCost(vendorPartFpo.getLastCost());
			vendorPartHelper.setLastDate(vendorPartFpo.getLastDate());
			vendorPartHelper.setLeadTime(vendorPartFpo.getLeadTime());
			vendorPartHelper.setUomId(vendorPartFpo.getUomId());
			vendorPartHelper.setVendorPartNum(vendorPartFpo.getVendorPartNumber());
			vendorPartHelper.setQtyMin(vendorPartFpo.getQtyMin());

			PartSearchImpl part = CacheListType.PART.getFbData(vendorPartFpo.getPartId());
			vendorPartHelper.setPartNum(part.getNumber());
			vendorPartHelper.setPartDescription(part.getDescription());

			UomFpo uom = CacheListType.UOM.getFbData(vendorPartFpo.getUomId());
			vendorPartHelper.setUomName(uom.getName());
			
			VendorSearch vendor = CacheListType.VENDOR.getFbData(vendorPartFpo.getVendorId());
			vendorPartHelper.setVendorName(vendor.getName());

			vendorPartHelperList.add(vendorPartHelper);
		}
		return vendorPartHelperList;
	}

	/**
	 * Orders rules by part id ascending first. reverse flips only the quantity order within a
	 * part, never the part order. For example, with reverse set, part 3 quantities 100, 50, 10
	 * come before part 7's.
	 */
	public static class CostRuleComparator implements Comparator<VendorCostRule> {

		private boolean reverse;

		public CostRuleComparator(boolean reverse) {
			this.reverse = reverse;
		}

		@Override
		public int compare(VendorCostRule r1, VendorCostRule r2) {

			int partCompare = Integer.compare(r1.getPartId(), r2.getPartId());
			if(partCompare != 0) {
				return partCompare;
			}
			int compareValue = r1.getQty().compareTo(r2.getQty());

			if (this.reverse)
				return (compareValue * -1);
			else
				return compareValue;

		}
	}

	/**
	 * Sorts the caller's list in place, largest quantity first within each part. The first match
	 * is then the largest break not above the request. Example: breaks 10, 50, 100 with qty 60
	 * returns the 50 rule. A null list or no match returns null.
	 */
	public static VendorCostRule findBestVendorCostRule(List<VendorCostRule>  rules, Quantity qty, int partId) {

		if(rules != null) {
			// check for vendor discount based on qty requested
			rules.sort(new CostRuleComparator(true));
			for(VendorCostRule rule : rules) {
				if(partId == rule.getPartId() && qty.greaterThanOrEqualTo(rule.getQty())) {
					return rule;
				}
			}
		}

		return null;
	}

	/**
	 * Sorts ascending and looks for the smallest break above the requested qty whose
	 * calculateTotalCost is at most the current total plus the tolerance property. Example: qty
	 * 40, current total 400, tolerance 20, and a 50-unit rule totalling 410. Since 410 ≤ 420, that
	 * rule is returned.
	 */
	public static VendorCostRule findNextBestVendorCostRule(List<VendorCostRule> rules, Quantity qty, int partId, Money currentTotalCost) {
		if(rules == null) {
			return null;
		}

		rules.sort(new CostRuleComparator(false));
		// The tolerance is stored as a string property and parsed with Double.parseDouble. A
		// non-numeric value throws NumberFormatException.
		Money tolerance = new Money(Double.parseDouble(SystemPropertyConst.VENDOR_VENDOR_COST_RULE_TOLERANCE.getString()));

		for(VendorCostRule rule : rules) {
			if(partId == rule.getPartId() && qty.lessThan(rule.getQty())) {
				Money compareCost = tolerance.add(currentTotalCost);
				if(compareCost.greaterThanOrEqualTo(rule.calculateTotalCost())) {
					return rule;
				}
			}
		}

		return null;
	}
	
}
