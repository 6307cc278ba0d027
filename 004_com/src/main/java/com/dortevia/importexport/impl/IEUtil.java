/*
 * Holds the shared database handles and import/export helpers as static state, and init must run
 * first because every other method reads the fields it fills. The account methods turn one CSV row
 * into an account address with contact entries, either creating it (createEntity, createContact)
 * or matching it by name (updateEntity, updateContact). getEntityData goes the other way, turning
 * each stored address into one export row. Part-tracking helpers read columns named
 * TRACKING_PREFIX plus the tracking name, and getSerialNums consumes serial rows from a shared
 * iterator. The list helpers load bean names from importExportConf.xml and map list positions to
 * bean names and back.
 */
package com.dortevia.importexport.impl;

import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.tables.accountgroup.AccountGroupManager;
import com.peldatec.common.tables.accountgrouprelation.AccountGroupRelationManager;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.assocprice.AssocPriceManager;
import com.peldatec.common.tables.assocpricetype.AssocPriceTypeManager;
import com.peldatec.common.tables.bom.BOMManager;
import com.peldatec.common.tables.bomitem.BOMItemManager;
import com.peldatec.common.tables.bomitemgroup.BOMItemGroupManager;
import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.contact.ContactManager;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customfield.CustomFieldManager;
import com.peldatec.common.tables.customfieldtype.CustomFieldTypeManager;
import com.peldatec.common.tables.customlist.CustomListManager;
import com.peldatec.common.tables.customlistitem.CustomListItemManager;
import com.peldatec.common.tables.customvarchar.CustomVarCharManager;
import com.peldatec.common.tables.defaultlocation.DefaultLocationManager;
import com.peldatec.common.tables.fobpoint.FOBPointManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.kititem.KitItemManager;
import com.peldatec.common.tables.kitoption.KitOptionManager;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.partcost.PartCostManager;
import com.peldatec.common.tables.partreorder.PartReorderManager;
import com.peldatec.common.tables.parttotracking.PartToTrackingManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.postransaction.POSTransactionManager;
import com.peldatec.common.tables.pricingrule.PricingRuleManager;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.producttotree.ProductToTreeManager;
import com.peldatec.common.tables.producttree.ProductTreeManager;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.receipt.ReceiptManager;
import com.peldatec.common.tables.receiptitem.ReceiptItemManager;
import com.peldatec.common.tables.serial.SerialManager;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.shipcarton.ShipCartonManager;
import com.peldatec.common.tables.shipitem.ShipItemManager;
import com.peldatec.common.tables.shipterms.ShipTermsManager;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.tablereference.TableReferenceManager;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.uom.UOMManager;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.uomconversion.UOMConversionManager;
import com.peldatec.common.tables.uomconversion.UOMConversionRecord;
import com.peldatec.common.tables.usertolg.UserToLGManager;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendorcostrule.VendorCostRuleManager;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.core.common.tables.account.AccountManager;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.FBException;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.CSVUtil;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.accounts.Account;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.accounts.AddressInformationImpl;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.jdc.components.DefaultListItem;
import com.jdc.components.ListItem;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Utilities for Import/Export operations.
 */
public class IEUtil {
	/**
	 * Module passed to init; the DB manager and the Spring application context are read from it,
	 * and getEVEModule returns it.
	 */
	public static EVEModule eveModule = null;
	public static DBManager dbManager = null;
	/**
	 * Built over dbManager in init; getAllPOIDs takes its purchase order list from here.
	 */
	public static CachedLookup cachedLookup = null;

	/**
	 * Column-name prefixes shared with other import/export code; TRACKING_PREFIX is the one this
	 * class joins to part tracking names to form row columns.
	 */
	public static final String CUSTOM_FIELD_PREFIX = "CF-";
	public static final String PRODUCT_CUSTOM_FIELD_PREFIX = "CFP-";
	public static final String TRACKS_PREFIX = "Tracks-";
	public static final String TRACKING_PREFIX = "Tracking-";	
	
	public static final String KEY_TYPE					= "Import Type";
	public static final String KEY_ROW_DATA				= "Import Row Data";
	public static final String KEY_DATE					= "Import Date";
	public static final String KEY_NOTE					= "Import Note";
	public static final String KEY_LOCATIONID			= "Import LocationID";
	public static final String KEY_PRICING_IMPORT_UPDATE = "Import Pricing Update";
		    	              
	/**
	 * Fetched by type from the module's application context in init; the account and address
	 * methods save and look up records through it.
	 */
	public static RepositoryAccounts accountRepository;

    /**
     * Each manager field stays null until init assigns it; all but costManager come from
     * getInstance(dbManager).
     */
    public static AccountGroupManager accountGroupManager;
    public static AccountGroupRelationManager accountGroupRelationManager;
    public static AccountManager accountManager;
    public static AddressManager addressManager;
    public static ASAccountManager asAccountManager;
    public static AssocPriceManager assocPriceManager;
    public static AssocPriceTypeManager assocPriceTypeManager;
    public static BOMManager bomManager;
    public static BOMItemManager bomItemManager;
    public static BOMItemGroupManager bomItemGroupManager;
    public static CarrierManager carrierManager;
    public static CompanyManager companyManager;
    public static ContactManager contactManager;
    public static CostManager costManager;
    public static CustomerManager customerManager;
    public static CustomFieldManager customFieldManager;
    public static CustomFieldTypeManager customFieldTypeManager;
    public static CustomListItemManager customListItemManager;
    public static CustomListManager customListManager;
    public static CustomVarCharManager customVarCharManager;
    public static DefaultLocationManager defaultLocationManager;
    public static FOBPointManager fobPointManager;
    public static ItemAdjustManager itemAdjustManager;
    public static KitItemManager kitItemManager;
    public static KitOptionManager kitOptionManager;
    public static LocationGroupManager locationGroupManager;
    public static LocationManager locationManager;
    public static ObjectToObjectManager objectToObjectManager;
    public static PartManager partManager;
    public static PartCostManager partCostManager;
    public static PartReorderManager partReorderManager;
    public static PartToTrackingManager partToTrackingManager;
    public static PaymentTermsManager paymentTermsManager;
    public static PickManager pickManager;
    public static POItemManager poItemManager;
    public static POManager poManager;
    public static POSTransactionManager posTransactionManager;
    public static PricingRuleManager pricingRuleManager;
    public static ProductManager productManager;
    public static ProductToTreeManager productToTreeManager;
    public static ProductTreeManager productTreeManager;
    public static QBClassManager qbClassManager;
    public static ReceiptItemManager receiptItemManager;
    public static ReceiptManager receiptManager;
    public static SerialManager serialManager;
    public static ShipCartonManager shipCartonManager;
    public static ShipItemManager shipItemManager;
    public static ShipManager shipManager;
    public static ShipTermsManager shipTermsManager;
    public static SOItemManager soItemManager;
    public static SOManager soManager;
    public static SysPropertiesManager sysPropertiesManager;
    public static SysUserManager sysUserManager;
    public static TableReferenceManager tableReferenceManager;
    public static TagManager tagManager;
    public static TaxRateManager taxRateManager;
    public static UOMConversionManager uomConversionManager;
    public static UOMManager uomManager;
    public static UserToLGManager userToLGManager;
    public static VendorManager vendorManager;
    public static VendorCostRuleManager vendorCostRuleManager;
    public static VendorPartsManager vendorPartsManager;
	
	
	/**
	 * Replaced with a fresh context loaded from importExportConf.xml on every call to
	 * getImportExportList or getIEList.
	 */
	public static ListableBeanFactory beanFactory = null;	

    /**
     * Written by getLocationRecord: the group part of the last location string that contained the
     * delimiter, or "" when it had none.
     */
    public static String prevLocGrp = "";
    /**
     * Loaded lazily by findUOMFromImportStr and cleared by init, so a later init with another
     * module reads it again from the new database.
     */
    private static UOMRecord uomEachRecord = null;

	/**
	 * Must be called before any method that uses the static fields; it can be called again with a
	 * new module to rebind them all.
	 */
	public static void init(EVEModule newEveModule) {
		eveModule = newEveModule;
		// dbManager is set before the CachedLookup and the managers are built, because every one
		// of them takes it.
		dbManager = eveModule.getDBManager();
		cachedLookup = new CachedLookup(dbManager);

		// Drops the cached UOM record so it is not served from a database used before this init.
		uomEachRecord = null;

		accountRepository = (RepositoryAccounts)eveModule.getApplicationContext().getBean(RepositoryAccounts.class);

		accountGroupManager = (AccountGroupManager.getInstance(dbManager));
        accountGroupRelationManager = (AccountGroupRelationManager.getInstance(dbManager));
        accountManager = (AccountManager.getInstance(dbManager));
        addressManager = (AddressManager.getInstance(dbManager));
        asAccountManager = (ASAccountManager.getInstance(dbManager));
        assocPriceManager = (AssocPriceManager.getInstance(dbManager));
        assocPriceTypeManager = (AssocPriceTypeManager.getInstance(dbManager));
        bomManager = (BOMManager.getInstance(dbManager));
        bomItemManager = (BOMItemManager.getInstance(dbManager));
        bomItemGroupManager = (BOMItemGroupManager.getInstance(dbManager));
        carrierManager = (CarrierManager.getInstance(dbManager));
        companyManager = (CompanyManager.getInstance(dbManager));
        contactManager = (ContactManager.getInstance(dbManager));
		// Unlike the table managers, CostManager is built from the module itself, and a new one is
		// made on each init.
		costManager = new CostManager(eveModule);
        customerManager = (CustomerManager.getInstance(dbManager));
        customFieldManager = (CustomFieldManager.getInstance(dbManager));
        customFieldTypeManager = (CustomFieldTypeManager.getInstance(dbManager));
        customListItemManager = (CustomListItemManager.getInstance(dbManager));
        customListManager = (CustomListManager.getInstance(dbManager));
        customVarCharManager = (CustomVarCharManager.getInstance(dbManager));
        defaultLocationManager = (DefaultLocationManager.getInstance(dbManager));
        fobPointManager = (FOBPointManager.getInstance(dbManager));
        itemAdjustManager = (ItemAdjustManager.getInstance(dbManager));
        kitItemManager = (KitItemManager.getInstance(dbManager));
		kitOptionManager = KitOptionManager.getInstance(dbManager);
        locationGroupManager = (LocationGroupManager.getInstance(dbManager));
        locationManager = (LocationManager.getInstance(dbManager));
		locationManager = (LocationManager.getInstance(dbManager));
        objectToObjectManager = (ObjectToObjectManager.getInstance(dbManager));
        partManager = (PartManager.getInstance(dbManager));
        partCostManager = (PartCostManager.getInstance(dbManager));
		partReorderManager = PartReorderManager .getInstance(dbManager);
        partToTrackingManager = (PartToTrackingManager.getInstance(dbManager));
        paymentTermsManager = (PaymentTermsManager.getInstance(dbManager));
        pickManager = (PickManager.getInstance(dbManager));
        poItemManager = (POItemManager.getInstance(dbManager));
        poManager = (POManager.getInstance(dbManager));
        posTransactionManager = (POSTransactionManager.getInstance(dbManager));
        pricingRuleManager = (PricingRuleManager.getInstance(dbManager));
        productManager = (ProductManager.getInstance(dbManager));
        productToTreeManager = ProductToTreeManager.getInstance(dbManager);
        productTreeManager = ProductTreeManager.getInstance(dbManager);
        qbClassManager = (QBClassManager.getInstance(dbManager));
        receiptItemManager = (ReceiptItemManager.getInstance(dbManager));
        receiptManager = (ReceiptManager.getInstance(dbManager));
        serialManager = (SerialManager.getInstance(dbManager));
        shipCartonManager = (ShipCartonManager.getInstance(dbManager));
        shipItemManager = (ShipItemManager.getInstance(dbManager));
        shipManager = (ShipManager.getInstance(dbManager));
        shipTermsManager = (ShipTermsManager.getInstance(dbManager));
        soItemManager = (SOItemManager.getInstance(dbManager));
        soManager = (SOManager.getInstance(dbManager));
        sysPropertiesManager = (SysPropertiesManager.getInstance(dbManager));
        sysUserManager = (SysUserManager.getInstance(dbManager));
        tableReferenceManager = (TableReferenceManager.getInstance(dbManager));
        tagManager = (TagManager.getInstance(dbManager));
        taxRateManager = (TaxRateManager.getInstance(dbManager));
        uomConversionManager = (UOMConversionManager.getInstance(dbManager));
        uomManager = (UOMManager.getInstance(dbManager));
        userToLGManager = (UserToLGManager.getInstance(dbManager));
        vendorManager = (VendorManager.getInstance(dbManager));
        vendorCostRuleManager = (VendorCostRuleManager.getInstance(dbManager));
        vendorPartsManager = (VendorPartsManager.getInstance(dbManager));
	}
    
	/**
	 * Creates a new account of the given type, then one address for it from the row's named
	 * columns, with one contact entry for each non-empty contact column. The account is saved
	 * first so that its ID exists for the default-address check and for the final saveAddress
	 * call. Failed state or country lookups come back as SQLException.
	 */
	public static Account createEntity(String addressName, int typeID, StringRowData row) throws SQLException {
		Account					accountRecord = FactoryAccounts.createAccount();
		accountRecord.setType(typeID);
		// The saved record replaces the local one, so the getId calls below use the ID the
		// repository assigned.
		accountRecord = accountRepository.saveAccount(accountRecord);
		
		Address					address = FactoryAccounts.createAddress(); 
		address.setAccount(accountRecord);
		
		// AddressType holds a numeric type ID parsed with Integer.parseInt; a blank or missing
		// value falls back to MAIN_OFFICE, and a non-numeric one throws NumberFormatException.
		String aType = CSVUtil.unwrap(row.get("AddressType")); 
		
		if (aType != null && aType.length() > 0) {
			address.setType(AddressTypeConst.getConstant(Integer.parseInt(aType)));
		} else {
			address.setType(AddressTypeConst.MAIN_OFFICE);
		}		
		
		// The flag is only parsed when the cell has text, so a missing IsDefault column means not
		// default rather than a parse attempt.
		String isDef = CSVUtil.unwrap(row.get("IsDefault")); 
		
		if (isDef != null && isDef.length() > 0) {
			address.setDefaultFlag(row.getBoolean("IsDefault"));
		} else {
			address.setDefaultFlag(false);
		}	
		
		// Only one address per type stays default: any stored address of the same type that has
		// the flag is cleared and saved before the new one is added.
		if (address.isDefaultFlag()) {
			Collection<Address> addresses = accountRepository.getAddressesByAccountID(accountRecord.getId());
						
			for (Address holder : addresses) {												
				// Types are compared by identity of the constant objects.
				if (holder.isDefaultFlag() && holder.getType() == address.getType()) {						
					holder.setDefaultFlag(false);
					accountRepository.saveAddress(holder, accountRecord.getId());	
				}
			}						
		}

		// The address name is used both as the name and as the attention line, and that line later
		// becomes the contact name.
		address.setName(addressName);
		address.setAttn(addressName);
		
		// A missing or blank street is stored as the literal "None"; for example "   " becomes
		// "None".
		String street = CSVUtil.unwrap(row.get("Address"));
		
		if (street == null || street.trim().isEmpty()) {
			street = "None";
		}
		
		address.setStreet(street);
        address.setCity(CSVUtil.unwrap(row.get("City")));
        address.setZip(CSVUtil.unwrap(row.get("Zip")));

		// getState and getCountry throw a plain Exception for unknown values, for example "Unknown
		// state: ZZ". It is wrapped in SQLException so the method's throws clause covers it.
		try {
			State state = getState(row.get("State"), "Unknown state: ", accountRepository);
			address.setState(state);
			Country country = getCountry(row.get("Country"), "Unknown country: ", accountRepository);
			
        	address.setCountry(country);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);			
		}		
		
        // Contact names are capped at 30 characters; a 42-character attention line keeps only its
        // first 30.
        String contactName = address.getAttn();
        if (contactName != null && contactName.length() > 30) {
            contactName = contactName.substring(0, 30);
        }

        // Each call reads the column whose name is its first argument ("Main", "Home" and so on)
        // and adds an entry only when that cell has text.
        createContact("Main", AddressInformationTypeConst.MAIN, contactName, row, address);
        createContact("Home", AddressInformationTypeConst.HOME, contactName, row, address);
        createContact("Work", AddressInformationTypeConst.WORK, contactName, row, address);
        createContact("Mobile", AddressInformationTypeConst.MOBILE, contactName, row, address);
        createContact("Fax", AddressInformationTypeConst.FAX, contactName, row, address);
        createContact("Email", AddressInformationTypeConst.EMAIL, contactName, row, address);
        createContact("Pager", AddressInformationTypeConst.PAGER, contactName, row, address);
        createContact("Web", AddressInformationTypeConst.WEB, contactName, row, address);
        createContact("Other", AddressInformationTypeConst.OTHER, contactName, row, address);

		// The address is saved last so that the contact entries added above are attached when it
		// is stored.
		accountRepository.saveAddress(address, accountRecord.getId());
		
		return accountRecord;
	}    
    
	/**
	 * Appends one contact entry of the given type to the address when the named column has text,
	 * and does nothing otherwise. It does not look for an existing entry, so calling it twice with
	 * the same column adds two entries.
	 */
	public static void createContact(String columnName, AddressInformationTypeConst type, String name, StringRowData row, Address address) throws SQLException {
		String value = CSVUtil.unwrap(row.get(columnName));
		
		if (value != null && value.length() > 0) {
			AddressInformation information = FactoryAccounts.createAddressInformation();
			information.setName(name);
			information.setData(value);
			information.setType(type);
			address.addAddressInformation(information);
			
			return;
		} 
	}    
    
	/**
	 * Creates or updates one named address of an account from a row. An accountID below 1 creates
	 * a new account with type 10; otherwise the account is loaded. The address is matched by
	 * account and name and created when absent. Unlike createEntity, the attention line comes from
	 * the AddressContact column, and return characters are stripped from most fields.
	 */
	public static Account updateEntity(String addressName, StringRowData row, int accountID) throws SQLException {
		Account	account;
		
		if (accountID < 1) {
			account = FactoryAccounts.createAccount();
			account.setType(10);
			account = accountRepository.saveAccount(account);
			// The new account's ID replaces the parameter, so the address lookup and the final
			// save use it.
			accountID = account.getId();
		} else {
			account = accountRepository.getAccount(accountID);
		}
		
		// Because the lookup is by name, importing the same address name again updates that
		// address instead of adding another one.
		Address address = accountRepository.getAddressByAccountIDAndName(accountID, addressName);
		
		if (address == null) {
			address = FactoryAccounts.createAddress();
		}
		
		address.setAccount(account);
		address.setName(addressName);
		
		String aType = CSVUtil.unwrap(row.get("AddressType")); 
		
		if (aType != null && aType.length() > 0) {
			address.setType(AddressTypeConst.getConstant(Integer.parseInt(aType)));
		} else {
			address.setType(AddressTypeConst.MAIN_OFFICE);
		}		
		
		String isDef = CSVUtil.unwrap(row.get("IsDefault")); 
		
		if (isDef != null && isDef.length() > 0) {
			address.setDefaultFlag(row.getBoolean("IsDefault"));
		} else {
			address.setDefaultFlag(false);
		}				
				
		// The lookup is limited to this account and type, and the address itself is skipped by ID,
		// so re-importing a default address does not clear its own flag.
		if (address.isDefaultFlag()) {
			Collection<Address> addresses = accountRepository.getAllAddressesByAccountIDAndType(address.getAccount().getId(), address.getType());

			for (Address holder : addresses) {										
				if (holder.isDefaultFlag() && address.getId() != holder.getId()) {						
					holder.setDefaultFlag(false);
					accountRepository.saveAddress(holder, address.getAccount().getId());
				}
			}							
		}
		
        // The contact name below is taken from this value after return characters are removed,
        // then cut to 30 characters.
        address.setAttn(Util.removeReturnChars(CSVUtil.unwrap(row.get("AddressContact"))));

		String street = CSVUtil.unwrap(row.get("Address"));
		
		if (street == null || street.trim().isEmpty()) {
			street = "None";
		}
		
		address.setStreet(street);
		address.setCity(Util.removeReturnChars(CSVUtil.unwrap(row.get("City"))));		

		// Same wrapping as in createEntity: an unknown state or country ends the update with an
		// SQLException before anything is saved.
		try {
			State state = getState(Util.removeReturnChars(row.get("State")), "Unknown state: ", accountRepository);
			address.setState(state);
			Country country = getCountry(Util.removeReturnChars(row.get("Country")), "Unknown country: ", accountRepository);
			address.setCountry(country);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e);			
		}
		
		address.setZip(Util.removeReturnChars(CSVUtil.unwrap(row.get("Zip"))));

        String contactName = address.getAttn();
        if (contactName != null && contactName.length() > 30) {
            contactName = contactName.substring(0, 30);
        }

        // updateContact edits entries of this list and appends new ones to it, before the address
        // is saved below.
        List<AddressInformation> infoList = address.getAddressInformationList();

        updateContact(account, CSVUtil.unwrap(row.get("Main")), AddressInformationTypeConst.MAIN, contactName, infoList);
        updateContact(account, CSVUtil.unwrap(row.get("Home")), AddressInformationTypeConst.HOME, contactName, infoList);
        updateContact(account, CSVUtil.unwrap(row.get("Work")), AddressInformationTypeConst.WORK, contactName, infoList);
        updateContact(account, CSVUtil.unwrap(row.get("Mobile")), AddressInformationTypeConst.MOBILE, contactName, infoList);
        updateContact(account, CSVUtil.unwrap(row.get("Fax")), AddressInformationTypeConst.FAX, contactName, infoList);
        updateContact(account, CSVUtil.unwrap(row.get("Email")), AddressInformationTypeConst.EMAIL, contactName, infoList);
        updateContact(account, CSVUtil.unwrap(row.get("Pager")), AddressInformationTypeConst.PAGER, contactName, infoList);
        updateContact(account, CSVUtil.unwrap(row.get("Web")), AddressInformationTypeConst.WEB, contactName, infoList);
        updateContact(account, CSVUtil.unwrap(row.get("Other")), AddressInformationTypeConst.OTHER, contactName, infoList);

		accountRepository.saveAddress(address, accountID);
		
		return account;
	}    
    
	/**
	 * Sets one contact entry in infoList. A blank value leaves any existing entry untouched rather
	 * than clearing it. The first entry with the same name and type is overwritten; otherwise a
	 * new one is appended. For example, an existing MAIN entry named "Jo Smith" gets new data when
	 * the name is still "Jo Smith", but a second MAIN entry is added when the name is now "J
	 * Smith".
	 */
	public static void updateContact(Account account, String value, AddressInformationTypeConst contactType, String name, List<AddressInformation> infoList) throws SQLException {
		if (value == null || value.trim().isEmpty()) {
			return;
		}

		Object	o = null;

		for (AddressInformation info : infoList) {
			if (info.getName().equals(name) && info.getType() == contactType) {
				o = info;
				break;
			}
		}

		if (o == null) {
			o = new AddressInformationImpl();
			infoList.add((AddressInformation) o);
		}

		((AddressInformation) o).setAccount(account);
		((AddressInformation) o).setName(name);
		((AddressInformation) o).setData(value);
		((AddressInformation) o).setType(contactType);

		return;
	}
	
	/**
	 * Returns true when LogicAddress finds a default MAIN_OFFICE address among all addresses of
	 * the account.
	 */
	public static Boolean checkMainDefaultExists(int accountID) throws SQLException {
		Address mainDefault = LogicAddress.getDefaultAddressesByType(accountRepository.getAddressesByAccountID(accountID), AddressTypeConst.MAIN_OFFICE, AddressTypeConst.MAIN_OFFICE);
		return (mainDefault != null);
	}


    /**
     *
     * Given a list of vendor list items and a collection of associated
     * VendorPartsRecords, return the default record for the parts.
     *
     * @param vendors	the vendor list items to filter by, or null for no filter
     * @param vendorParts		the data to filter
     * @return the default record, else the first matching record, else null
     */
    public static VendorPartsRecord findDefaultForPartID(ArrayList vendors, Collection vendorParts) {
        // Single pass over the records: the first default record that passes the vendor filter is
        // returned at once, and otherwise the first record that passed is kept. For example, with
        // A (vendor 3) and B (vendor 5, default), vendors [5] gives B and vendors [3] gives A. An
        // empty collection gives null.
        VendorPartsRecord secondChoice = null;

        for (Object vendorPart : vendorParts) {
            VendorPartsRecord vendorPartsRecord = (VendorPartsRecord) vendorPart;

            // The vendor IDs are matched against the getID values of DefaultListItem entries
            // through isIDInList.
            if (vendors == null || isIDInList(vendors, vendorPartsRecord.getVendorID())) {
                if (vendorPartsRecord.isDefaultFlag()) {
                    return vendorPartsRecord;
                }

                if (secondChoice == null) {
                    secondChoice = vendorPartsRecord;
                }
            }
        }

        return secondChoice;
    }

    /**
     * Resolves a UOM string by code first and then by name. For WEIGHT and LENGTH the found record
     * must also have that type, or an FBException is thrown. For any other type, null, "Each" or
     * "ea" (any case) give the cached each record, and other strings are looked up with no type
     * check. An SQLException is rethrown as FBException with an "Unknown UOM" message.
     */
    public static UOMRecord findUOMFromImportStr(String uomStr, UOMTypeConst uomType) throws FBException {
        UOMRecord uomRecord = null;

        try {
            if (uomEachRecord == null) {
                uomEachRecord = uomManager.findByID(1);	// each has an ID of 1
            }

            // if we don't get it from the string, we'll return each
            switch(uomType) {
                case WEIGHT:
                    // The code is tried first, so a string that is the code of one UOM and the
                    // name of another resolves to the code match.
                    uomRecord = uomManager.findByCode(uomStr);
                    if (uomRecord == null) {
                        uomRecord = uomManager.findByName(uomStr);
                        if (uomRecord == null) {
                            throw new FBException("Unknown UOM: " + uomStr);
                        }
                    }
                    // For example, "lb" found with the WEIGHT type is returned, while a LENGTH
                    // unit found for a WEIGHT request throws the "not a Valid Weight UOM" error.
                    if (uomRecord.getUomType() == UOMTypeConst.WEIGHT.getId()) {
                        break;
                    }
                    throw new FBException("UOM " + uomStr + " is not a Valid Weight UOM.");

                case LENGTH:
                    uomRecord = uomManager.findByCode(uomStr);
                    if (uomRecord == null) {
                        uomRecord = uomManager.findByName(uomStr);
                        if (uomRecord == null) {
                            throw new FBException("Unknown UOM: " + uomStr);
                        }
                    }
                    if (uomRecord.getUomType() == UOMTypeConst.LENGTH.getId()) {
                        break;
                    }
                    throw new FBException("UOM " + uomStr + " is not a Valid Size UOM.");

                default:
                    // For example, "EA" returns the each record with no lookup once it is cached,
                    // while "box" goes through the code and name lookups below.
                    if (uomStr == null || uomStr.equalsIgnoreCase("Each") || uomStr.equalsIgnoreCase("ea")) {
                        uomRecord = uomEachRecord;
                    } else {
                        uomRecord = uomManager.findByCode(uomStr);
                        if (uomRecord == null) {
                            uomRecord = uomManager.findByName(uomStr);
                            if (uomRecord == null) {
                                throw new FBException("Unknown UOM: " + uomStr);
                            }
                        }
                        break;
                    }
            }

        } catch (SQLException e) {
            throw new FBException("Unknown UOM: " + uomStr, e);
        }

        return uomRecord;
    }

	public static void testRequiredData(StringRowData row, List<PartTracking> partTrackingList, int lineNum) throws FBException {
		for (PartTracking partTracking : partTrackingList) {
			if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
				// Serial numbers are read from their own rows by getSerialNums, not from a column
				// of this row.
				continue;				// handled separately
			}

			String		value = row.getString(TRACKING_PREFIX + partTracking.getName());

			if (value == null || value.trim().isEmpty()) {
				throw new FBException("The part referenced on line " + lineNum + " tracks " + partTracking.getName() + " and one was not provided.");
			}
		}
	}

	/**
	 * Get the full column list, with a tracking column appended for each non-serial part tracking.
	 */
	public static StringRowData getHeaderWithTracking(ObjectManager objectManager, String[] header) throws SapiException {
		// The tracking columns follow the given header in the order of the object manager's
		// tracking list. For example, header [Part, Qty] with trackings Lot, Serial and Expires
		// gives Part, Qty, Tracking-Lot, Tracking-Expires.
		StringRowData		headerData = new StringRowData(header);

		ArrayList<PartTracking> fullPartTrackingList = objectManager.getPartTrackingList();

		for (PartTracking partTracking : fullPartTrackingList) {
			if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
				continue;				// handled separately
			}

			headerData.append(TRACKING_PREFIX + partTracking.getName());
		}

		return headerData;
	}

	/**
	 * Builds one Tracking holding one item per non-serial tracking, with the cell of its
	 * TRACKING_PREFIX column parsed by the tracking type. Parse failures in the typed getters
	 * surface as ParseException or FBException to the caller.
	 */
	public static Tracking getCommonTracking(StringRowData row, List<PartTracking> partTrackingList) throws FBException, ParseException {
		Tracking		tracking = FBObjectFactory.createTracking();

		for (PartTracking partTracking : partTrackingList) {
			TrackingItem	trackingItem = FBObjectFactory.createTrackingItem();
			trackingItem.setPartTracking(partTracking);

			switch(partTracking.getTrackingType()) {
				case CHECK_BOX:
					trackingItem.setTracking(row.getBoolean(TRACKING_PREFIX + partTracking.getName()));
					break;
				case COUNT:
					trackingItem.setTracking(row.getInteger(TRACKING_PREFIX + partTracking.getName()));
					break;
				case DATE:
				case DATE_EXPIRE:
					trackingItem.setTracking(row.getDate(TRACKING_PREFIX + partTracking.getName()));
					break;
				case MONEY:
					trackingItem.setTracking(row.getMoney(TRACKING_PREFIX + partTracking.getName()));
					break;
				case QUANTITY:
					trackingItem.setTracking(row.getQuantity(TRACKING_PREFIX + partTracking.getName()));
					break;
				// continue goes to the next tracking before addTrackingItem, so serial trackings
				// get no item here.
				case SERIAL_NUM:
					continue;				// handled separately

				case TEXT:
					trackingItem.setTracking(row.get(TRACKING_PREFIX + partTracking.getName()));
					break;
				// Types not listed above still get an item added, but with no tracking value set.
				default:
					break;
			}

			tracking.addTrackingItem(trackingItem);
		}

		return tracking;
	}

	/**
	 * Exports one 19-column row per address of the account, with the given name in the first
	 * column, followed by the address fields and one column per contact type. Addresses are sorted
	 * first so that the row order is stable for a given set of types and flags.
	 */
	public static List<StringRowData> getEntityData(String name, int accountID) throws SQLException {
		List<StringRowData> data = new ArrayList<StringRowData>();

		String			main = "";
		String			homePhone = "";
		String			workPhone = "";
		String			mobile = "";
		String			fax = "";
		String			email = "";
		String			pager = "";
		String			web = "";
		String			other = "";

		List<Address> 	addressList = accountRepository.getAddressesByAccountID(accountID);

		// sort the addresslist descending by type, then by default flag (default addresses first)
		Collections.sort(addressList, new Comparator<Address>() {
			public int compare(Address address1, Address address2) {
				// address2 is compared to address1 rather than the reverse, which gives descending
				// order.
				int						sort = Integer.valueOf(address2.getType().getId()).compareTo(Integer.valueOf(address1.getType().getId()));

				if (sort != 0) {
					return sort;
				}

				// Boolean orders false before true, so the reversed operands put true (default)
				// first.
				return Boolean.valueOf(address2.isDefaultFlag()).compareTo(Boolean.valueOf(address1.isDefaultFlag()));
			}
		});

		for (Address address : addressList) {
			String 	addressName;
			String 	attn;
			String 	addressType;
			String 	isDefault;
			String 	street;
			String 	city;
			String 	state;
			String 	zip;
			String 	country;

			if (address == null) {
				addressName = "";
				attn = "";
				addressType = "50";
				isDefault = "false";
				street = "";
				city = "";
				state = "";
				zip = "";
				country =  "";
			} else {
				addressName = address.getName();
				attn = address.getAttn();
				addressType = Integer.toString(address.getType().getId());
				isDefault = Boolean.toString(address.isDefaultFlag());
				street = address.getStreet();
				city = address.getCity();

				// The state is exported by code and the country by name; either one is "" when not
				// set.
				if (address.getState() != null) {
					state = address.getState().getCode();
				} else {
					state = "";
				}

				zip = address.getZip();

				if (address.getCountry() != null) {
					country = address.getCountry().getName();
				} else {
					country = "";
				}

				// Each contact column holds one value per type, chosen by getAddressInformation.
				main = getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.MAIN);
				homePhone = getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.HOME);
				workPhone = getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.WORK);
				mobile = getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.MOBILE);
				fax = getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.FAX);
				email = getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.EMAIL);
				pager = getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.PAGER);
				web = getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.WEB);
				other = getAddressInformation(address.getAddressInformationList(), AddressInformationTypeConst.OTHER);
			}

			// Column order: name, address name, attention, type ID, default flag, street, city,
			// state, zip, country, then Main, Home, Work, Mobile, Fax, Email, Pager, Web and
			// Other.
			StringRowData row = new StringRowData(new String[] {
                name,  addressName, attn, addressType, isDefault,
                street, city, state, zip, country,
                main, homePhone, workPhone, mobile, fax,
                email, pager, web, other });

			data.add(row);
		}

		return data;
	}

	/**
	 * Splits the string at the first delimiter, taken from the system property "LocGroup
	 * Delimiter" with "-" as default. When the delimiter appears after position 0, the text before
	 * it names a location group matched by findByStartsWith, and the rest is the location name.
	 * For example, "Main-A1" looks up "A1" in group "Main", while "-A1" or "A1" is looked up whole
	 * with group ID 0.
	 */
	public static LocationRecord getLocationRecord(String location, int lineNumber) throws FBException {
		String locationSeparator = System.getProperty("LocGroup Delimiter", "-");
		int locGrpID;

		if (location.indexOf(locationSeparator) > 0) {
			int dashID = location.indexOf(locationSeparator);
			String locationGroup = location.substring(0, dashID);
			// Skipping the delimiter's full length lets a multi-character delimiter work.
			location = location.substring(dashID + locationSeparator.length(), location.length());
			// Set before the group lookup, so it holds the group text even when that lookup then
			// throws.
			prevLocGrp = locationGroup;

			LocationGroupRecord locationGroupRecord = locationGroupManager.findByStartsWith(locationGroup);
			if (locationGroupRecord == null) {
				throw new FBException("Can't find a Location Group: " + locationGroup + " on lineNumber: " + lineNumber);
			}
			locGrpID = locationGroupRecord.getID();
		} else {
			locGrpID = 0;
			prevLocGrp = "";
		}

		LocationRecord locationRecord;
		try {
			locationRecord = locationManager.findByNameLocGrpID(location, locGrpID);
		} catch (SQLException e) {
			locationRecord = null;
		}
		return locationRecord;
	}

	/**
	 * A null or blank string gives null with no error; otherwise the repository must know the
	 * state, or a plain Exception with errorMsg followed by the input is thrown.
	 */
	public static State getState(String stateString, String errorMsg, RepositoryAccounts accountsRepository) throws Exception {
		State state = null;

		if (stateString == null || stateString.trim().isEmpty()) {
			return state;
		}

		state = accountsRepository.getState(stateString);

		if (state == null) {
			throw new Exception(errorMsg + stateString);
		}

		return state;
	}

	/**
	 * Same rule as getState: blank means no country, and an unknown non-blank value throws
	 * errorMsg plus the input.
	 */
	public static Country getCountry(String countryString, String errorMsg, RepositoryAccounts accountsRepository) throws Exception {
		Country country = null;

		if (countryString!= null && !countryString.trim().isEmpty()) {
			country = accountsRepository.getCountry(countryString);

			if (country == null) {
				throw new Exception(errorMsg + countryString);
			}
		}

		return country;
	}

	/**
	 *
	 * @param iter		the iterator to pull serial number data from. This should point to just before the lines
	 *                      with serial number data to find.
	 * @param qty		the quantity of serial numbers to fill for the SerialBoxes
	 * @param lineNum	the line number in the input file we're at currently, for errors
	 * @param snTrackingList the list of the serial tracking types. There are allowed to be multiple SN tracks.
	 * @param tracking	the tracking that receives the serial number tracking item
	 * @return	the number of lines read
	 * @throws Exception
	 */
	public static int getSerialNums(Iterator<StringRowData> iter, Quantity qty, int lineNum, ArrayList<PartTracking> snTrackingList, Tracking tracking) throws Exception {
		// A zero or negative quantity is rejected before any row is read.
		if (qty.lessThanOrEqualTo(0)) { // less than or equal to 0
			throw new IllegalArgumentException("qty must be 1 or greater.");
		}

		ArrayList<SerialBox> serialNums	= new ArrayList<SerialBox>();
		int linesRead = 0;
		StringRowData header = null;

		// Reads until qty boxes are filled or the iterator ends. For example, qty 3 with a header
		// row and three serial rows reads 4 lines and returns 4, so the caller can skip them. If
		// the iterator ends early, fewer boxes are passed to setSerialList.
		while (qty.greaterThan(serialNums.size()) && iter.hasNext()) {
			StringRowData	row = iter.next();
			linesRead++;

			// Checked before the header test, so the header row must also have exactly one filled
			// cell per serial tracking.
			if (row.getNumOfColumnsWithValues() != snTrackingList.size()) {
				throw new Exception("The wrong number of serial numbers was found on line:" + (lineNum + linesRead));
			} else if (linesRead == 1) {
				// test the first line for headers
				String	snType = row.get(0);
				boolean found = false;
				for (PartTracking partTracking : snTrackingList ) {
					// The first row is taken as a header only when its first cell equals a serial
					// tracking name, ignoring case.
					if (partTracking.getName().equalsIgnoreCase(snType)) {
						found = true;
						break;
					}
				}

				if (found) {
					header = row;
					// linesRead already counts the header row, so the returned count includes it
					// even though it makes no box.
					continue;				// we found a header, so the first line is the header row, start tracking on the next
				} else if (row.getNumOfColumnsWithValues() > 1) {
					throw new Exception("A serial number header is required when tracking more than one serial number type on a part. Line:" + (lineNum + linesRead));
				} else {
					// With a single serial tracking and no header, a one-column header naming that
					// tracking is made, and this first row is still used as data.
					header = new StringRowData(new String[] { snTrackingList.get(0).getName() });
				}
			}

			// Applying the header lets the row's cells be read by tracking name below, whatever
			// order the header gave the columns.
			row.setColumnNames(header);

			SerialBox				serialBox = FBObjectFactory.createSerialBox();
			ArrayList<SerialNum>	serialNumList = new ArrayList<SerialNum>();

			for (PartTracking partTracking : snTrackingList) {
				SerialNum				serialNum = FBObjectFactory.createSerialNum();
				serialNum.setPartTracking(partTracking);

				String	serialStr = row.get(partTracking.getName());

				if (serialStr != null && !serialStr.trim().isEmpty()) {
					serialNum.setSerialNum(serialStr.trim());
					serialNumList.add(serialNum);
				} else {
					// Each tracking needs a non-blank serial; stored values are trimmed, so " SN1
					// " is saved as "SN1".
					throw new Exception("An empty serial number was found in the list.  Line:" + (lineNum + linesRead));
				}
			}

			serialBox.setSerialList(serialNumList);
			serialBox.setCommitted(false);
			serialNums.add(serialBox);
		}

		// One tracking item carries every serial box, tied to the first serial tracking together
		// with the requested quantity.
		TrackingItem			trackingItem = FBObjectFactory.createTrackingItem();
		trackingItem.setPartTracking(snTrackingList.get(0));
		trackingItem.setSerialList(qty, serialNums);

		tracking.addTrackingItem(trackingItem);

		return linesRead;
	}

	/**
	 * Short Y/N form of a boolean for export cells.
	 */
	public static String getBooleanShortStr(boolean bool) {
		return (bool ? "Y" : "N");
	}

	/**
	 * Returns the IDs of the cached purchase order list in its iteration order; a null list gives
	 * an empty array.
	 */
	public static int[] getAllPOIDs() throws SQLException {
		int[] poNums;
		Collection poList = cachedLookup.getPOList();

		if (poList == null) {
			poNums = new int[0];
		} else {
			poNums = new int[poList.size()];
			int i = 0;
			Iterator iter = poList.iterator();
			while (iter.hasNext()) {
				PORecord poRecord = (PORecord) iter.next();
				poNums[i++] = poRecord.getID();
			}
		}
		return poNums;
	}

	/**
	 * Lists the bean names from importExportConf.xml that start with prefix, optionally with the
	 * prefix removed and passed through Util.addSpacesToCamelBackStr. For example, with prefix
	 * "Import", "ImportPartCost" becomes "PartCost" before spacing. A new context is loaded and
	 * stored in beanFactory on each call.
	 */
	public static DefaultListModel getImportExportList(String prefix, boolean deletePrefix, boolean addSpaces) {
		DefaultListModel defaultListModel = new DefaultListModel();
		List<String> beanNameList = new ArrayList<String>();

		String confName = "importExportConf.xml";
		beanFactory = new ClassPathXmlApplicationContext(confName);
		String beanNames[] = beanFactory.getBeanDefinitionNames();

		for (String beanName : beanNames) {
			if (beanName.startsWith(prefix)) {
				if (deletePrefix) {
					beanName = beanName.substring(prefix.length());
				}

				if (addSpaces) {
					beanName = Util.addSpacesToCamelBackStr(beanName);
				}
				beanNameList.add(beanName);
			}
		}

		// Sorted after the names are changed, so each model index is the position of the name as
		// displayed.
		Collections.sort(beanNameList);
		int i = 0;
		for (String beanName : beanNameList) {
			defaultListModel.add(i++, beanName);
		}

		return defaultListModel;
	}

	/**
	 * Returns the list position of beanName, or -1 when absent. A DefaultListModel is searched by
	 * its string elements, and any other object is treated as a List of DefaultListItem searched
	 * by value. For lists from getIEList the position equals the item ID, because IDs are given in
	 * order from 0.
	 */
	public static int getIETypeIDByBeanName(String beanName, Object dataMap) {
		int i;
		if (dataMap instanceof DefaultListModel) {
			DefaultListModel defaultListModel = (DefaultListModel) dataMap;
			for (i = 0; i < defaultListModel.getSize(); i++) {
				String bName = (String) defaultListModel.get(i);
				if (beanName.equals(bName)) {
					return i;
				}
			}
			return -1;
		}
		List dataList = (List) dataMap;
		for (i = 0; i < dataList.size(); i++) {
			DefaultListItem item = (DefaultListItem) dataList.get(i);
			if (beanName.equals(item.getValue())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reverse of getIETypeIDByBeanName: id is used as a list index, and "" is returned when id is
	 * not below the size.
	 */
	public static String getIEBeanNameByTypeID(int id, Object dataMap) {
		if (dataMap instanceof DefaultListModel) {
			DefaultListModel defaultListModel = (DefaultListModel) dataMap;
			if (id < defaultListModel.size())
				return (String) defaultListModel.get(id);
			return "";
		}
		List dataList = (List) dataMap;
		if (id < dataList.size()) {
			DefaultListItem item = (DefaultListItem) dataList.get(id);
			return (String) item.getValue();
		}
		return "";
	}

	/**
	 * Same filtering as getImportExportList, but the items keep bean definition order and each
	 * gets its position as ID, starting at 0.
	 */
	public static List<DefaultListItem> getIEList(String prefix, boolean deletePrefix, boolean addSpaces) {
		List<DefaultListItem> beanNameList = new ArrayList<DefaultListItem>();

		String confName = "importExportConf.xml";
		beanFactory = new ClassPathXmlApplicationContext(confName);
		String beanNames[] = beanFactory.getBeanDefinitionNames();

		int count = 0;
		for (String beanName : beanNames) {
			if (beanName.startsWith(prefix)) {
				if (deletePrefix) {
					beanName = beanName.substring(prefix.length());
				}

				if (addSpaces) {
					beanName = Util.addSpacesToCamelBackStr(beanName);
				}
				DefaultListItem item = new DefaultListItem(count++, beanName);
				beanNameList.add(item);
			}
		}

		return beanNameList;
	}

	/**
	 * Drops the first prefix.length() characters of each item value without checking that they
	 * match prefix, then adds spaces; IDs are kept. It expects items built by getIEList with
	 * deletePrefix false.
	 */
	public static List<ListItem> getHumanReadableIEList(List ieList, String prefix) {
		List<ListItem> beanNameList = new ArrayList<ListItem>();

		for (Object o : ieList) {
			DefaultListItem item = (DefaultListItem) o;
			String name = item.getValue().toString();
			name = name.substring(prefix.length());
			name = Util.addSpacesToCamelBackStr(name);

			DefaultListItem newItem = new DefaultListItem(item.getID(), name);

			beanNameList.add(newItem);
		}

		return beanNameList;
	}



	/**
	 *
	 * Use conversion data to convert an amount from a UOM to the
	 * basic measurement. This function just takes the multiply and
	 * divide portion of the conversion calculation.
	 *
	 * @param amt - amount to convert
	 * @param uomc - conversion data
	 * @return the converted amount
	 */
	public static Money convertUOMMoney(Money amt, UOMConversionRecord uomc) {
		// Multiplies before dividing; for example, amount 6 with multiply 1 and factor 3 gives 2.
		return amt.multiply(uomc.getMultiplyD()).divide(uomc.getFactorD());
	}

	/**
	 * Verify that the header contains all of the column names in columns,
	 * ignoring case.
	 *
	 * @param header row data to check
	 * @param columns required column names
	 * @return true if every column is found in the header
	 */
	public static boolean checkColumnsExist(StringRowData header, StringRowData columns) {
		// Each required column is searched for in the whole header ignoring case, and the search
		// stops at the first one missing. For example, header [Part, QTY] with columns [part, Qty,
		// UOM] gives false at UOM, and an empty columns row gives true.
		boolean columnsExist = true;

		for (int i=0;i<columns.size();i++) {
                    String columnName = columns.get(i);
                    boolean columnFound = false;
                    for (int headerIndex=0;headerIndex < header.size();headerIndex++) {
                        String headerName = header.get(headerIndex);
                        if (columnName.equalsIgnoreCase(headerName)) {
                            columnFound = true;
                            break;
                        }
                    }
                    if (!columnFound) {
                        columnsExist = false;
                        break;
                    }
		}

		return(columnsExist);
	}

	/**
	 * Adds one default contact entry named after the address when data is not blank. Other entries
	 * of the same type keep their flags.
	 */
	public static void addAddressInfo(Address address, String data, AddressInformationTypeConst type) {
		if (data == null || data.trim().isEmpty()) {
			return;
		}

		AddressInformation fax = FactoryAccounts.createAddressInformation();
		fax.setType(type);
		fax.setName(address.getName());
		fax.setData(data);
		fax.setDefaultFlag(true);
		address.addAddressInformation(fax);
	}

	/**
	 * Returns the data of the last default entry of the type, or else the first entry with
	 * non-empty data, or "" when there is none. For example, entries "a" (not default), "b"
	 * (default) and "c" (not default) give "b".
	 */
	protected static String getAddressInformation(List<AddressInformation> aiList, AddressInformationTypeConst type) {
		String aiValue = "";

		for (AddressInformation addressInfo : aiList) {
			if (addressInfo.getType() == type) {
				if (aiValue.isEmpty() || addressInfo.isDefaultFlag()) {
					aiValue = addressInfo.getData();
				}
			}
		}

		return aiValue;
	}

    /**
     * A null list gives false. An element that is not a DefaultListItem raises a
     * ClassCastException that is caught as false, even if a later element would match.
     */
    private static boolean isIDInList(ArrayList list, int id) {
        if (list == null) {
            return false;
        }

        try {
            for (Object listItem : list) {
                DefaultListItem defaultListItem = (DefaultListItem) listItem;
                if (defaultListItem.getID() == id) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

	/**
	 * These getters return the static fields set by init and give null before init has run.
	 */
	public static EVEModule getEVEModule() {
		return eveModule;
	}

	public static ASAccountManager getASAccountManager() {
		return asAccountManager;
	}

	public static QBClassManager getQBClassManager() {
		return qbClassManager;
	}
}
