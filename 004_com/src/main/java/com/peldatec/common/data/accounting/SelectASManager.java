/*
 * Holds the accounting-system connection settings and a set of default account ids, fills them
 * from the server and from System properties, and sends them back as request events. The
 * constructor calls loadData, which fetches the connection info, copies it into System properties,
 * then calls loadDefaultAccounts to refresh and parse the account ids, where -1 means not set.
 * Callers change values through the setters or the AccountType-keyed setAccountID, then call save,
 * which checks isValid, resets the accounting link and sends changeAccountingInfo.
 * accountingSystemConnect sends only the connection fields, resetting first when the filename
 * differs from the one last connected. The public request methods return false on failure and
 * leave the reason in errorMessage.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.ErrorHandler;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.dortevia.sdk.constants.AccountingConst;

import java.util.logging.Logger;

/**
 * Settings live in mutable fields filled by the constructor's server round trip; account ids hold
 * -1 until loaded or set, and isValid treats -1 as missing.
 */
public class SelectASManager implements MesgConst, AccountingConst {
	
	private Logger logger = Logger.getLogger(getClass().getName());
	
	/**
	 * Every server call in this class goes through this manager, built either with createRequest
	 * or with an explicit source and destination EventLocation, and sent with sendAndWait.
	 */
	private EVEManager eveManager;
	
	/**
	 * Last failure reason; it is written only on failure paths and never cleared on success, so it
	 * is meaningful only after a method returns false.
	 */
	private String errorMessage = "";
	
	/**
	 * Type, filename, location and port mirror the Acct keys in the server reply and in System
	 * properties; an empty location or port is left out of outgoing events.
	 */
	private String accountingType = "";
	private String accountingFilename = "";
	private String accountingLoc = "";
	private String accountingPort = "";
	/**
	 * When true the filename is not sent or required; loadData forces it true when the loaded
	 * filename is null or empty.
	 */
	private boolean useCurrentQBFile = true;
	/**
	 * When true, save asks the server to use default accounts and sends none of the ids below;
	 * when false, isValid requires every id to be set.
	 */
	private boolean createAccounts = true;
	
	/**
	 * Account ids, -1 meaning not chosen; loadDefaultAccounts overwrites all of them from System
	 * properties, so values set earlier through setters are replaced if it runs again.
	 */
	private int accountsPayableAccountID = -1;
	private int accountsReceivableAccountID = -1;
	private int undepositedFundsAccountID = -1;
	
	private int capitalEquipmentAccountID = -1;
	private int internalUseAccountID = -1;
	private int nonInventoryAccountID = -1;
	private int serviceAccountID = -1;
	private int laborAccountID = -1;
	private int overheadAccountID = -1;
	
	private int salesRetailAccountID = -1;
	private int discountIncomeAccountID = -1;
	private int discountExpenseAccountID = -1;
	private int miscExpenseAccountID = -1;
	
	private	int shippingIncomeAccountID = -1;
	private int shippingExpenseAccountID = -1;
	private int shippingAccrualAccountID = -1;
	
	private int inventoryAssetAccountID = -1;
	private int costOfGoodsSoldAccountID = -1;
	private int inventoryAdjustmentAccountID = -1;
	private int scrappedInventoryAccountID = -1;
	private int costVarianceAccountID = -1;
	
	/**
	 * Sent with every save whatever createAccounts says; -1 when the property is missing or empty.
	 */
	private int inventoryLocationID = -1;
	
	/**
	 * Parts mapping starts true and customer mapping false, the same fallbacks loadDefaultAccounts
	 * applies when the properties are absent.
	 */
	private boolean mapParts = true;
	private boolean mapCustomers = false;
	
	/**
	 * Loading happens here and its boolean result is dropped, so a failed load shows only through
	 * getErrorMessage while the fields keep their defaults.
	 */
	public SelectASManager(EVEManager eveManager){
		this.eveManager = eveManager;
		errorMessage = "";
		loadData();
	}
	
	/**
	 * Asks the Property service for all system properties and returns whatever handleEvent returns
	 * for the reply; loadDefaultAccounts and save ignore that result.
	 */
	private boolean reloadSysProperties(){
		EventLocation src = eveManager.getSourceLocation("moduleCommander","getSystemProperties");
		EventLocation dest = eveManager.getDestLocation("Property","getAllSysProperties");
		EVEvent event = EVEventUtil.createEvent(src,dest,101,1);
		EVEvent reply = eveManager.sendAndWait(event);
		return eveManager.handleEvent(reply);
	}
	
	/**
	 * Parses each id from a System property, defaulting to -1; reloadSysProperties runs first so
	 * these reads come after the refresh round trip. A non-numeric value makes Integer.parseInt
	 * throw NumberFormatException out of this method; otherwise it always returns true.
	 */
	public boolean loadDefaultAccounts(){
		// load default data from EVE row system properties
		reloadSysProperties();
		// Keys here must match those used in save exactly, spaces and case included, for example
		// Acct ID cogsAccount for the cost of goods sold id.
		accountsPayableAccountID = Integer.parseInt(System.getProperty("Acct ID accountsPayable", "-1"));
		accountsReceivableAccountID = Integer.parseInt(System.getProperty("Acct ID accountsReceivable", "-1"));
		undepositedFundsAccountID = Integer.parseInt(System.getProperty("Acct ID Undeposited Funds", "-1"));
		
		capitalEquipmentAccountID = Integer.parseInt(System.getProperty("Acct ID Capital Equipment", "-1"));
		internalUseAccountID = Integer.parseInt(System.getProperty("Acct ID Internal Use", "-1"));
		nonInventoryAccountID = Integer.parseInt(System.getProperty("Acct ID Non-Inventory", "-1"));
		serviceAccountID = Integer.parseInt(System.getProperty("Acct ID Service", "-1"));
		laborAccountID = Integer.parseInt(System.getProperty("Acct ID Labor", "-1"));
		overheadAccountID = Integer.parseInt(System.getProperty("Acct ID Overhead", "-1"));
		
		salesRetailAccountID = Integer.parseInt(System.getProperty("Acct ID salesRetail", "-1"));
		discountIncomeAccountID = Integer.parseInt(System.getProperty("Acct ID Discount Income", "-1"));
		discountExpenseAccountID = Integer.parseInt(System.getProperty("Acct ID Discount Expense", "-1"));
		miscExpenseAccountID = Integer.parseInt(System.getProperty("Acct ID Miscellaneous Expense", "-1"));
		
		shippingIncomeAccountID = Integer.parseInt(System.getProperty("Acct ID ShippingIncome", "-1"));
		shippingExpenseAccountID = Integer.parseInt(System.getProperty("Acct ID ShippingExpense", "-1"));
		shippingAccrualAccountID = Integer.parseInt(System.getProperty("Acct ID ShippingAccrual", "-1"));
		
		inventoryAssetAccountID = Integer.parseInt(System.getProperty("Acct ID inventoryAsset", "-1"));
		costOfGoodsSoldAccountID = Integer.parseInt(System.getProperty("Acct ID cogsAccount", "-1"));
		inventoryAdjustmentAccountID = Integer.parseInt(System.getProperty("Acct ID Inventory Adjustment", "-1"));
		scrappedInventoryAccountID = Integer.parseInt(System.getProperty("Acct ID Scrapped Inventory", "-1"));
		costVarianceAccountID = Integer.parseInt(System.getProperty("Acct ID Cost Variance", "-1"));
		
		// Boolean.getBoolean reads the named System property and is true only when its text is
		// true, ignoring case; an absent property gives false.
		mapCustomers = Boolean.getBoolean("Acct Map Customers");
		// default to true
		mapParts = System.getProperty("Acct Map Parts") == null ? true : Boolean.getBoolean("Acct Map Parts");
		// Example: a missing property yields the default "-1" and so -1; a property set to ""
		// takes the else branch and also gives -1, while text such as " 7" with a space makes
		// parseInt throw.
		String invLocID = System.getProperty("Acct InventoryLocationID","-1");
		if (invLocID != null && !invLocID.equals("")){
			inventoryLocationID = Integer.parseInt(invLocID);
		} else {
			inventoryLocationID = -1;
		}
		return true;
	}
	
	/**
	 * Fetches connection settings with getAccountingInfo; any reply type other than 102 stores and
	 * logs the error and returns false before any field is changed.
	 */
	private boolean loadData(){
		
		EVEvent event = eveManager.createRequest("Accounting","getAccountingInfo");
	    EVEvent response = eveManager.sendAndWait(event);
	    if(response.getMessageType()!=102){
	    	errorMessage = ErrorHandler.getJustTheErrorMessage(response);
	    	logger.severe(errorMessage);
	    	return false;
	    }
	    
		// Reply values are cast to String; location and port use underscore keys while the others
		// use spaces, and the same spellings are used in save and in System properties.
		accountingLoc = (String)response.get("Acct_Location");
	    accountingPort = (String)response.get("Acct_Port");
	    accountingType = (String)response.get("Acct Type");
	    accountingFilename = (String)response.get("Acct Filename");
	    useCurrentQBFile = (Boolean)response.get("Acct UseCurrent");
	    
	    // With no filename there is no specific file to open, so the current file is used; for
	    // example Acct Filename null with Acct UseCurrent false ends with useCurrentQBFile true.
	    if (accountingFilename == null || accountingFilename.length() <= 0){
	    	useCurrentQBFile = true;
	    }
	    
	    // Normalised to empty strings because save and accountingSystemConnect call equals on
	    // these fields, and System.setProperty throws on a null value.
	    if (accountingLoc == null) accountingLoc = "";
	    if (accountingPort == null) accountingPort = "";
	    // set system properties again
		System.setProperty("Acct_Location",accountingLoc);
		System.setProperty("Acct_Port",accountingPort);
		// Type and filename are written only when non-null, so a null in the reply leaves any
		// earlier System property value in place.
		if (accountingType != null) System.setProperty("Acct Type",accountingType);
		if (accountingFilename != null) System.setProperty("Acct Filename",accountingFilename);
		System.setProperty("Acct UseCurrent",Boolean.toString(useCurrentQBFile));
	    // load default account data from system properties
		return loadDefaultAccounts();
		
		
	}
	
	/**
	 * Validates first, then sends resetAccounting and, whatever that returns, changeAccountingInfo
	 * carrying the current settings under the same keys loadData and loadDefaultAccounts read.
	 */
	public boolean save(){
		if (!isValid()){
			errorMessage = "The accounting system configuration was not valid.";
			logger.info(errorMessage);
			return false;
		}
			
		try{
		// reset the existing system
		EVEvent event = eveManager.createRequest("Accounting","resetAccounting");
	    EVEvent response = eveManager.sendAndWait(event);
	    // A failed reset is only logged; the change request is still built and sent.
	    if(response.getMessageType()!=102){
	    		logger.severe("resetAccounting"+ErrorHandler.getJustTheErrorMessage(response));
	    }
		
		// move on to the new add request
		event = eveManager.createRequest("Accounting","changeAccountingInfo");
		
		event.add("Acct Type",getAccountingType());
		String acctFilename = getAccountingFilename();
		
		// UseCurrent travels as the text true or false; the filename is added only when a specific
		// file is chosen.
		event.add("Acct UseCurrent",Boolean.toString(useCurrentQBFile));
		if (!useCurrentQBFile){
			event.add("Acct Filename",acctFilename);
		}
		
		if (!accountingLoc.equals("")){
			event.add("Acct_Location",accountingLoc);
		}
		
		if (!accountingPort.equals("")){
			event.add("Acct_Port",accountingPort);
		}
	
		// Example: createAccounts true sends only this flag and no ids; false sends all 21 ids,
		// which isValid has already checked are not -1.
		event.add("Acct Use Default Accounts", Boolean.toString(createAccounts));
		
		if (!createAccounts) {
			event.add("Acct ID accountsPayable", Integer.toString(accountsPayableAccountID));
			event.add("Acct ID accountsReceivable", Integer.toString(accountsReceivableAccountID));
			event.add("Acct ID Undeposited Funds", Integer.toString(undepositedFundsAccountID));
			event.add("Acct ID Capital Equipment", Integer.toString(capitalEquipmentAccountID));
			event.add("Acct ID Internal Use", Integer.toString(internalUseAccountID));
			
			event.add("Acct ID Non-Inventory", Integer.toString(nonInventoryAccountID));
			event.add("Acct ID Service", Integer.toString(serviceAccountID));
			event.add("Acct ID Labor", Integer.toString(laborAccountID));
			event.add("Acct ID Overhead", Integer.toString(overheadAccountID));
			event.add("Acct ID salesRetail", Integer.toString(salesRetailAccountID));
			
			event.add("Acct ID Discount Income", Integer.toString(discountIncomeAccountID));
			event.add("Acct ID Discount Expense", Integer.toString(discountExpenseAccountID));
			event.add("Acct ID Miscellaneous Expense", Integer.toString(miscExpenseAccountID));
			
			event.add("Acct ID ShippingExpense", Integer.toString(shippingExpenseAccountID));
			event.add("Acct ID ShippingAccrual", Integer.toString(shippingAccrualAccountID));
			event.add("Acct ID ShippingIncome", Integer.toString(shippingIncomeAccountID));
			
			event.add("Acct ID inventoryAsset", Integer.toString(inventoryAssetAccountID));
			event.add("Acct ID cogsAccount", Integer.toString(costOfGoodsSoldAccountID));
			event.add("Acct ID Inventory Adjustment", Integer.toString(inventoryAdjustmentAccountID));
			event.add("Acct ID Scrapped Inventory", Integer.toString(scrappedInventoryAccountID));
			event.add("Acct ID Cost Variance", Integer.toString(costVarianceAccountID));
		}
		
		// Added as an int, unlike the string-formatted values around it.
		event.add("Acct InventoryLocationID", inventoryLocationID);
		
		event.add("Acct Map Parts", Boolean.toString(mapParts));
		
		event.add("Acct Map Customers", Boolean.toString(mapCustomers));
	
		
		response = eveManager.sendAndWait(event);
	  
	    if (response == null){
	    	errorMessage = "Was not able to receive an event back from the server.  response was null";
	    	logger.severe(errorMessage);
			return false;
		}
	    if(response.getMessageType()!=102){
	    	errorMessage = "" + ErrorHandler.getJustTheErrorMessage(response);
	    	logger.severe("changeAccountingInfo "+errorMessage);
			return false;
	    }
	    
	   // The server's reply becomes the new filename and file choice; Boolean.valueOf gives false
	   // for null or any text other than true, so a reply without Acct UseCurrent leaves
	   // useCurrentQBFile false.
	   accountingFilename = (String)response.get("Acct Filename");
	   useCurrentQBFile = Boolean.valueOf((String)response.get("Acct UseCurrent"));
	   // Refreshes System properties after the change; the account id fields themselves are not
	   // reread here.
	   reloadSysProperties();
	   return true;
	   
	}catch (Exception e){
		// Any exception from building or sending the events ends here; the stack trace goes to
		// standard error rather than to the logger.
		errorMessage = "Caught an exception while trying to save the accounting system info.";
		e.printStackTrace();
		return false;
	}
	}
	
	/**
	 * Requires a non-empty type, a non-empty filename unless the current file is used, and, when
	 * default accounts are off, all 21 ids other than -1. Example: createAccounts false with only
	 * the cost of goods sold id left at -1 fails, while an id of 0 counts as set.
	 */
	public boolean isValid(){
		// Ensure that all values are set to something.
		if (accountingType == null || accountingType.equals("") || 
				(!useCurrentQBFile && (accountingFilename == null || accountingFilename.equals("")))){
			return false;
		}
		if (!createAccounts &&
				(accountsPayableAccountID == -1 ||
				accountsReceivableAccountID == -1 ||
				undepositedFundsAccountID == -1 ||
				capitalEquipmentAccountID == -1 ||
				internalUseAccountID == -1 ||
				nonInventoryAccountID == -1 ||
				serviceAccountID == -1 ||
				laborAccountID == -1 ||
				overheadAccountID == -1 ||
				salesRetailAccountID == -1 ||
				discountIncomeAccountID == -1 ||
				discountExpenseAccountID == -1 ||
				miscExpenseAccountID == -1 ||
				shippingAccrualAccountID == -1 ||
				shippingExpenseAccountID == -1 ||
				shippingIncomeAccountID == -1 ||
				inventoryAssetAccountID == -1 ||
				costOfGoodsSoldAccountID == -1 ||
				inventoryAdjustmentAccountID == -1 ||
				scrappedInventoryAccountID == -1 ||
				costVarianceAccountID == -1)){
			return false;
		}
		return true;
	}
	
	
	/**
	 * Filename recorded by the last reset in accountingSystemConnect; it starts empty, so the
	 * first connect with a non-empty filename triggers a reset.
	 */
	private String curAccountingFilename = "";
	
	/**
	 * Applies the same type and filename checks as isValid, resets the link when the filename
	 * changed, then sends setAccountingTemp with the connection fields only.
	 */
	public boolean accountingSystemConnect(){
		// ensure that a type is set
		if (accountingType == null || accountingType.equals("")){return false;}
		
		// if not using the current one in QB, and the filename isn't set, then return false
		if (!useCurrentQBFile){
			if (accountingFilename == null || accountingFilename.equals("")){
				return false;
			}
		}
		
		// okay, reset the qb connection if the qb file changed
		if (accountingFilename!=null && 
				!accountingFilename.equals(curAccountingFilename)){
			// Example: recorded name "" and filename "a.qbw" run a reset and record "a.qbw"; a
			// second call with the same name skips it. A reset reply other than 102 is only logged
			// and the name is still recorded, while a RuntimeException returns false and leaves
			// the recorded name unchanged so the next call tries again.
			EVEvent event = eveManager.createRequest("Accounting","resetAccounting");
			try{
			    EVEvent response = eveManager.sendAndWait(event);
			    if(response.getMessageType()!=102){
			    	logger.severe(ErrorHandler.getJustTheErrorMessage(response));
			    }
			} catch (RuntimeException e){
				errorMessage = e.getMessage();
				return false;
			}
			curAccountingFilename = accountingFilename;
		}
		
		// now set the connection information so the client can 
		// connect properly
		EVEvent event = eveManager.createRequest("Accounting","setAccountingTemp");
			
		// Same connection fields and inclusion rules as save, but without account ids, inventory
		// location or mapping flags.
		event.add("Acct Type",accountingType);
		
		event.add("Acct UseCurrent",Boolean.toString(useCurrentQBFile));
		if (!useCurrentQBFile){
			event.add("Acct Filename",accountingFilename);
		}
		
		if (!accountingLoc.equals("")){
			event.add("Acct_Location",accountingLoc);
		}
		
		if (!accountingPort.equals("")){
			event.add("Acct_Port",accountingPort);
		}
			
		// Only a 102 reply counts as connected; a RuntimeException from sending becomes the error
		// message.
		try {
			EVEvent response = eveManager.sendAndWait(event);
		    if(response.getMessageType()==102){
		    	return true;
		    } else {
		    	errorMessage = ErrorHandler.getJustTheErrorMessage(response);
		    	logger.severe(errorMessage);
				return false;
			}
		} catch(RuntimeException e){
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/**
	 * Succeeds only when the reply type is 102; a null reply or any other type sets errorMessage,
	 * logs a warning and returns false.
	 */
	public boolean configuredBefore(){
		EVEvent event = eveManager.createRequest("Accounting","configuredBefore");
		EVEvent response = eveManager.sendAndWait(event);
		
		if (response == null){
			errorMessage = "Did not get a response back from ConfigBefore.";
			logger.warning(errorMessage);
			return false;
		}
		if(response.getMessageType()!=102){
			// set the error message and print it
			errorMessage = ErrorHandler.getJustTheErrorMessage(response);
			logger.warning(errorMessage);
			return false;
		}
		return true;
	}

	public String getAccountingType() {
		return accountingType;
	}

	public void setAccountingType(String accountingType) {
		this.accountingType = accountingType;
	}

	public String getAccountingFilename() {
		return accountingFilename;
	}

	public void setAccountingFilename(String accountingFilename) {
		this.accountingFilename = accountingFilename;
	}

	public int getAccountsPayableAccountID() {
		return accountsPayableAccountID;
	}

	public void setAccountsPayableAccountID(int accountsPayableAccountID) {
		this.accountsPayableAccountID = accountsPayableAccountID;
	}

	public int getAccountsReceivableAccountID() {
		return accountsReceivableAccountID;
	}

	public void setAccountsReceivableAccountID(int accountsReceivableAccountID) {
		this.accountsReceivableAccountID = accountsReceivableAccountID;
	}

	public int getCostOfGoodsSoldAccountID() {
		return costOfGoodsSoldAccountID;
	}

	public void setCostOfGoodsSoldAccountID(int costOfGoodsSoldAccountID) {
		this.costOfGoodsSoldAccountID = costOfGoodsSoldAccountID;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getInventoryAssetAccountID() {
		return inventoryAssetAccountID;
	}

	/**
	 * Assigns only when the value differs, which leaves the same result as a plain assignment.
	 */
	public void setInventoryAssetAccountID(int inventoryAssetAccountID) {
		if (this.inventoryAssetAccountID != inventoryAssetAccountID) {
			this.inventoryAssetAccountID = inventoryAssetAccountID;
		}
	}

	public int getSalesRetailAccountID() {
		return salesRetailAccountID;
	}

	public void setSalesRetailAccountID(int salesRetailAccountID) {
		if (this.salesRetailAccountID != salesRetailAccountID) {
			this.salesRetailAccountID = salesRetailAccountID;
		}
	}

	public int getShippingExpenseAccountID() {
		return shippingExpenseAccountID;
	}

	public void setShippingExpenseAccountID(int shippingExpenseAccountID) {
		if (this.shippingExpenseAccountID != shippingExpenseAccountID) {
			this.shippingExpenseAccountID = shippingExpenseAccountID;
		}
	}
	
	public int getShippingAccrualAccountID() {
		return shippingAccrualAccountID;
	}

	public void setShippingAccrualAccountID(int shippingAccrualAccountID) {
		if (this.shippingAccrualAccountID != shippingAccrualAccountID) {
			this.shippingAccrualAccountID = shippingAccrualAccountID;
		}
	}
	
	public int getShippingIncomeAccountID() {
		return shippingIncomeAccountID;
	}

	public void setShippingIncomeAccountID(int shippingIncomeAccountID) {
		if (this.shippingIncomeAccountID != shippingIncomeAccountID) {
			this.shippingIncomeAccountID = shippingIncomeAccountID;
		}
	}

	public int getInventoryAdjustmentAccountID() {
		return inventoryAdjustmentAccountID;
	}

	public void setInventoryAdjustmentAccountID(int inventoryAdjustmentAccountID) {
		this.inventoryAdjustmentAccountID = inventoryAdjustmentAccountID;
	}

	public int getScrappedInventoryAccountID() {
		return scrappedInventoryAccountID;
	}

	public void setScrappedInventoryAccountID(int scrappedInventoryAccountID) {
		this.scrappedInventoryAccountID = scrappedInventoryAccountID;
	}
	
	public int getCostVarianceAccountID() {
		return costVarianceAccountID;
	}

	public void setCostVarianceAccountID(int costVarianceAccountID) {
		this.costVarianceAccountID = costVarianceAccountID;
	}
	
	public int getInternalUseAccountID() {
		return internalUseAccountID;
	}

	public void setInternalUseAccountID(int internalUseAccountID) {
		if (this.internalUseAccountID != internalUseAccountID) {
			this.internalUseAccountID = internalUseAccountID;
		}
	}

	public int getNonInventoryAccountID() {
		return nonInventoryAccountID;
	}

	public void setNonInventoryAccountID(int nonInventoryAccountID) {
		if (this.nonInventoryAccountID != nonInventoryAccountID) {
			this.nonInventoryAccountID = nonInventoryAccountID;
		}
	}

	public int getServiceAccountID() {
		return serviceAccountID;
	}

	public void setServiceAccountID(int serviceAccountID) {
		if (this.serviceAccountID != serviceAccountID) {
			this.serviceAccountID = serviceAccountID;
		}
	}

	public int getCapitalEquipmentAccountID() {
		return capitalEquipmentAccountID;
	}

	public void setCapitalEquipmentAccountID(int capitalEquipmentAccountID) {
		if (this.capitalEquipmentAccountID != capitalEquipmentAccountID) {
			this.capitalEquipmentAccountID = capitalEquipmentAccountID;
		}
	}

	public int getDiscountIncomeAccountID() {
		return discountIncomeAccountID;
	}

	public void setDiscountIncomeAccountID(int discountIncomeAccountID) {
		if (this.discountIncomeAccountID != discountIncomeAccountID) {
			this.discountIncomeAccountID = discountIncomeAccountID;
		}
	}

	public int getDiscountExpenseAccountID() {
		return discountExpenseAccountID;
	}

	public void setDiscountExpenseAccountID(int discountExpenseAccountID) {
		if (this.discountExpenseAccountID != discountExpenseAccountID) {
			this.discountExpenseAccountID = discountExpenseAccountID;
		}
	}

	public int getMiscExpenseAccountID() {
		return miscExpenseAccountID;
	}

	public void setMiscExpenseAccountID(int miscExpenseAccountID) {
		if (this.miscExpenseAccountID != miscExpenseAccountID) {
			this.miscExpenseAccountID = miscExpenseAccountID;
		}
	}

	public int getLaborAccountID() {
		return laborAccountID;
	}

	public void setLaborAccountID(int laborAccountID) {
		if (this.laborAccountID != laborAccountID) {
			this.laborAccountID = laborAccountID;
		}
	}

	public int getOverheadAccountID() {
		return overheadAccountID;
	}

	public void setOverheadAccountID(int overheadAccountID) {
		if (this.overheadAccountID != overheadAccountID) {
			this.overheadAccountID = overheadAccountID;
		}
	}

	public int getUndepositedFundsAccountID() {
		return undepositedFundsAccountID;
	}

	public void setUndepositedFundsAccountID(int undepositedFundsAccountID) {
		this.undepositedFundsAccountID = undepositedFundsAccountID;
	}
	
	/**
	 * Routes an id to the field for the given type; every current constant has a case, a constant
	 * added without one is silently ignored, and a null type throws NullPointerException from the
	 * switch.
	 */
	public void setAccountID(int id, AccountType type)
	{
		switch (type)
		{
		case AccountsPayable:
			setAccountsPayableAccountID(id);
			break;
		case AccountsReceivable:
			setAccountsReceivableAccountID(id);
			break;
		case COGS:
			setCostOfGoodsSoldAccountID(id);
			break;
		case CapitalEquipment:
			setCapitalEquipmentAccountID(id);
			break;
		case CostVariance:
			setCostVarianceAccountID(id);
			break;
		case DiscountExpense:
			setDiscountExpenseAccountID(id);
			break;
		case DiscountIncome:
			setDiscountIncomeAccountID(id);
			break;
		case InternelUse:
			setInternalUseAccountID(id);
			break;
		case InventoryAdjustment:
			setInventoryAdjustmentAccountID(id);
			break;
		case InventoryAsset:
			setInventoryAssetAccountID(id);
			break;
		case Labor:
			setLaborAccountID(id);
			break;
		case MiscExpense:
			setMiscExpenseAccountID(id);
			break;
		case NonInventory:
			setNonInventoryAccountID(id);
			break;
		case Overhead:
			setOverheadAccountID(id);
			break;
		case SalesRetail:
			setSalesRetailAccountID(id);
			break;
		case ScrappedInventory:
			setScrappedInventoryAccountID(id);
			break;
		case Service:
			setServiceAccountID(id);
			break;
		case ShippingAccrual:
			setShippingAccrualAccountID(id);
			break;
		case ShippingExpense:
			setShippingExpenseAccountID(id);
			break;
		case ShippingIncome:
			setShippingIncomeAccountID(id);
			break;
		case UndepositedFunds:
			setUndepositedFundsAccountID(id);
			break;
		}
	}

	/**
	 * Read by save and isValid to decide whether ids are sent and checked.
	 */
	public boolean isCreateAccounts() {
		return createAccounts;
	}

	public void setCreateAccounts(boolean createAccounts) {
		this.createAccounts = createAccounts;
	}

	/**
	 * When true the filename is neither sent by save or accountingSystemConnect nor required by
	 * isValid.
	 */
	public boolean isUseCurrentQBFile() {
		return useCurrentQBFile;
	}

	public void setUseCurrentQBFile(boolean useCurrentQBFile) {
		this.useCurrentQBFile = useCurrentQBFile;
	}
	
	/**
	 * Mirrors setAccountID; the trailing 0 is reached only for a constant without a case, which
	 * differs from the -1 used for an unset id.
	 */
	public int getAccountID(AccountType type) {
		switch (type)
		{
		case AccountsPayable:
			return getAccountsPayableAccountID();
		case AccountsReceivable:
			return getAccountsReceivableAccountID();
		case COGS:
			return getCostOfGoodsSoldAccountID();
		case CapitalEquipment:
			return getCapitalEquipmentAccountID();
		case CostVariance:
			return getCostVarianceAccountID();
		case DiscountExpense:
			return getDiscountExpenseAccountID();
		case DiscountIncome:
			return getDiscountIncomeAccountID();
		case InternelUse:
			return getInternalUseAccountID();
		case InventoryAdjustment:
			return getInventoryAdjustmentAccountID();
		case InventoryAsset:
			return getInventoryAssetAccountID();
		case Labor:
			return getLaborAccountID();
		case MiscExpense:
			return getMiscExpenseAccountID();
		case NonInventory:
			return getNonInventoryAccountID();
		case Overhead:
			return getOverheadAccountID();
		case SalesRetail:
			return getSalesRetailAccountID();
		case ScrappedInventory:
			return getScrappedInventoryAccountID();
		case Service:
			return getServiceAccountID();
		case ShippingAccrual:
			return getShippingAccrualAccountID();
		case ShippingExpense:
			return getShippingExpenseAccountID();
		case ShippingIncome:
			return getShippingIncomeAccountID();
		case UndepositedFunds:
			return getUndepositedFundsAccountID();
		}
		return 0;
	}
	
	
	/**
	 * Both switches match constants by name, so declaration order carries no meaning here; each
	 * constant maps to one id field and one Acct ID key.
	 */
	public enum AccountType{
		AccountsPayable,
		AccountsReceivable,
		UndepositedFunds,
		
		CapitalEquipment,
		InternelUse,
		NonInventory,
		Service,
		
		Labor,
		Overhead,
		
		SalesRetail,
		
		DiscountIncome,
		DiscountExpense,
		MiscExpense,
		
		ShippingIncome,
		ShippingExpense,
		ShippingAccrual,
		
		InventoryAsset,
		COGS,
		ScrappedInventory,
		InventoryAdjustment,
		CostVariance
	}



	

}
