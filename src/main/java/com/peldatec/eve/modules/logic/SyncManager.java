package com.peldatec.eve.modules.logic;

import com.peldatec.common.data.accounting.AccountingUtil;
import com.peldatec.common.data.accounting.QBAccount;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.logic.accounting.LogicAccounting;
import com.peldatec.util.Util;
import com.dortevia.entity.AsAccountRepository;
import com.dortevia.entity.part.PartRepository;
import com.dortevia.entity.product.ProductRepository;
import com.dortevia.entity.setup.SysPropertyRepository;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.part.PartFpo_;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class determines how the Sync is being done and calls the necessary methods for it.
 */
@Service
public class SyncManager implements AccountingConst {
	/**
	 * 90 days in milliseconds: 90 * 24 * 60 * 60 * 1000 = 7,776,000,000. A last sync older than
	 * this forces a full sync.
	 */
	private static final long NINETY_DAYS = 7776000000L;
	/**
	 * Used as milliseconds, this is 299,700 ms, just under five minutes, not five hours. It is
	 * subtracted from the new sync time so the next incremental query overlaps the previous one.
	 */
	private static final long FIVE_HOURS = 299700L;
	
	@Autowired
	private AccountingModule accountingModule;
	@Autowired
	private LogicAccounting logicAccounting;

	/**
	 * Holds the message of the last handled exception. This is a field on a singleton service, so
	 * concurrent syncs overwrite each other's message.
	 */
	private String errorMessage;

	public PartRepository getPartRepository() {
		return accountingModule.getPartRepository();
	}

	public ProductRepository getProductRepository() {
		return accountingModule.getProductRepository();
	}

	public SysPropertyRepository getSysPropertyRepository() {
		return accountingModule.getSysPropertyRepository();
	}

	public AsAccountRepository getAsAccountRepository() {
		return accountingModule.getAsAccountRepository();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * If it is not a full sync, it will try to retrieve the QBAccounts that have been modified or deleted.
	 * If it is a full sync, it will try to retrieve all the QBAccounts from the QuickBooks and replace the record in
	 *  the Evnt database.
	 * @param fullSync whether to do a full sync (true) or not (false)
	 * @return indicates whether the sync was successful (true) or not (false)
	 */
	@FbTransactional
	public boolean syncAccounts(boolean fullSync) {
		// Read before the check below. Dereferencing it there assumes getLastSyncTime never
		// returns null when fullSync is false.
		Date lastSyncTime = AccountingUtil.getLastSyncTime(SystemPropertyConst.ACCOUNTING_LAST_SYNC_TIME_ACCOUNTS.getName(), getSysPropertyRepository());

		Date now = new Date();
		boolean updateDataCheckPassed = false;
		// An incremental sync needs three things: the caller did not ask for a full sync, the last
		// sync is within 90 days, and QuickBooks has not been restored since that sync. Otherwise
		// it falls through to a full sync.
		if (!fullSync && lastSyncTime.getTime() >= (now.getTime() - NINETY_DAYS))
			if ( LogicAccounting.qbDriver.getLastRestoreTime().getTime() <= lastSyncTime.getTime() ) {
				updateDataCheckPassed = true;
			}
		if(updateDataCheckPassed) {
			// Taken before fetching changes, so anything QuickBooks modifies during this sync is
			// picked up again next time.
			Date tmpDateTime = new Date();
			ArrayList<QBAccount> modifiedAccountList = new ArrayList<>();
			ArrayList<QBAccount> deletedAccountList = new ArrayList<>();
			LogicAccounting.qbDriver.getModifiedAccounts(lastSyncTime, modifiedAccountList, deletedAccountList);

	        // Create a map for access the items
			List<AsAccountFpo> accountFpoList = getAsAccountRepository().findAll();
			// Keyed by accounting id. If two local accounts share an id, only the last one is
			// kept.
			HashMap<String, AsAccountFpo> fbAccountMap = new HashMap<>(accountFpoList.size());
	    	for (AsAccountFpo asAccountFpo : accountFpoList) {
	    		fbAccountMap.put(asAccountFpo.getAccountingId(), asAccountFpo);
	    	}

	    	// Updates run before deletes. An account reported both modified and deleted therefore
	    	// ends up inactive.
	    	updateModifiedAccounts(modifiedAccountList, fbAccountMap);
	    	deleteAccounts(deletedAccountList, fbAccountMap);

			Date newLastSyncTime = new Date(tmpDateTime.getTime() - FIVE_HOURS);    //Set the last sync slightly in the past

			// The sync time is stored as Date.toString(), so getLastSyncTime has to parse that
			// same format.
			getSysPropertyRepository().setSysProperties(SystemPropertyConst.ACCOUNTING_LAST_SYNC_TIME_ACCOUNTS.getName(), newLastSyncTime.toString(), true, true);
			
            // Runs after the sync time is saved. A missing default account still returns false,
            // but the new sync time has already been written in this transaction.
            try {
                resetAccountReferences();
            } catch (FBException e) {
                return handleException(e);
            }
            
            return true;
		}
		
		// Reached both for full syncs and for any failed incremental pre-check.
		try {
		    doFullAccountListSync();
		} catch (FBException e) {
		    return handleException(e);
		}
		
		return true;
	}
	
	/**
	 * Deleted QuickBooks accounts are only deactivated locally, never removed, so references to
	 * them can still be found and reset. Unknown ids are ignored.
	 */
	private void deleteAccounts(List<QBAccount> deletedAccountList, Map<String, AsAccountFpo> fbAccountMap) {
        for (QBAccount qbAccount : deletedAccountList) {
            { // Search for the account
                AsAccountFpo asAccount = fbAccountMap.get(qbAccount.getAccountingID());
                if (asAccount != null) {
                    asAccount.setActiveFlag(Boolean.FALSE);
                    logicAccounting.saveAsAccount(asAccount);
                }
            }
        }
	}
	
	/**
	 * An inactive QuickBooks account only deactivates a matching local account and never creates
	 * one. An active account is matched by accounting id first, then by name ignoring case. If
	 * neither matches, a new record is created.
	 */
	private void updateModifiedAccounts(List<QBAccount> modifiedAccountList, Map<String, AsAccountFpo> fbAccountMap) {
        for( QBAccount qbAccount : modifiedAccountList ) {
            if(!qbAccount.isActive()) {
                if(fbAccountMap.containsKey(qbAccount.getAccountingID())){
                    AsAccountFpo asAccount = fbAccountMap.get(qbAccount.getAccountingID());
                    asAccount.setActiveFlag(Boolean.FALSE);
                    logicAccounting.saveAsAccount(asAccount);
                }
                continue;
            } else {
            	// Editing QB account
                AsAccountFpo asAccount;
                if(fbAccountMap.containsKey(qbAccount.getAccountingID())){
                	asAccount = fbAccountMap.get(qbAccount.getAccountingID());
                } else {
                	asAccount = null;
                	// There is no break, so if several local accounts share the name, the last one
                	// iterated wins. HashMap order is unspecified.
                	for (AsAccountFpo tempAcc : fbAccountMap.values()) {
                		if (tempAcc.getName().equalsIgnoreCase(qbAccount.getName())) {
                    		asAccount = tempAcc;
                		}
                	}

                	if(asAccount == null){
                		asAccount = new AsAccountFpo();
                	}
                }
                qbAccountToASAccountRecord( qbAccount, asAccount );
                logicAccounting.saveAsAccount(asAccount);
            }
		}
	}
	
	/**
	 * Records and logs the message, then returns false so callers can return it directly as the
	 * sync result.
	 */
	private boolean handleException(Exception e) {
        setErrorMessage(e.getMessage());
        FBLogger.error(getErrorMessage(), e);
        return false;
	}
	
    /**
     * Copies every synced field, including accounting id, onto an existing or new record. A name
     * match is thereby re-bound to the QuickBooks id.
     */
    private void qbAccountToASAccountRecord( QBAccount qbAccount, AsAccountFpo asAccountFPOFPO ) {
        asAccountFPOFPO.setName( qbAccount.getName() );
        asAccountFPOFPO.setAccountingId(qbAccount.getAccountingID());
        asAccountFPOFPO.setAccountingHash(qbAccount.getAccountingHash());
        asAccountFPOFPO.setDateCreated( qbAccount.getDateCreated());

        asAccountFPOFPO.setTypeId( qbAccount.getAccountType().getID());
        asAccountFPOFPO.setActiveFlag( qbAccount.isActive() );
        asAccountFPOFPO.setAccountNumber(qbAccount.getAccountNumber());
    }
	
    /**
     * Do a full account list sync and set all the accounts that are in the Evnt database but aren't in the QuickBooks account list to false
     * @throws FBException
     */
    private void doFullAccountListSync() throws FBException {
        Date tmpDateTime = new Date();
        List<QBAccount> qbAccountList = LogicAccounting.qbDriver.getAccountList();
        List<AsAccountFpo> fbAccountList = getAsAccountRepository().findAll();
        // For any FB Account that are not in our service account set them
        // to inactive
        for(AsAccountFpo temp: fbAccountList) {
            AsAccountFpo fpo = temp;
            // Id 0 is the 'no account' placeholder. It must stay active because parts and products
            // reset to 0 point at it.
            if (fpo.getId() == 0)
                continue;// Ignore 'no account'
            // Every other account is deactivated first. The loop below reactivates only those
            // still present in QuickBooks.
            fpo.setActiveFlag(Boolean.FALSE);
            logicAccounting.saveAsAccount(fpo);

        }
        // Add all QuickBooks accounts that are not in our service accounts
        // set them to active
        for( QBAccount qbAccount : qbAccountList ) {
            // Lookup is by accounting id, then by name, then a new record. This mirrors
            // updateModifiedAccounts.
            AsAccountFpo asAccountFpo = getAsAccountRepository().findByAccountingId(qbAccount.getAccountingID()); //Search for the account by Accounting ID
            if( asAccountFpo == null )
                asAccountFpo = getAsAccountRepository().findByName(qbAccount.getName());// If not found by Accounting ID, find by account name
            if( asAccountFpo == null ) {
                asAccountFpo = new AsAccountFpo();
            }
            qbAccountToASAccountRecord( qbAccount, asAccountFpo );
            logicAccounting.saveAsAccount(asAccountFpo);
        }

        Date newLastSyncTime = new Date(tmpDateTime.getTime() - FIVE_HOURS);    //Set the last sync slightly in the past
        getSysPropertyRepository().setSysProperties(SystemPropertyConst.ACCOUNTING_LAST_SYNC_TIME_ACCOUNTS.getName(), newLastSyncTime.toString(), true, true);
        resetAccountReferences();
    }
    
    /**
     * Runs in its own transaction, separate from the caller's.
     */
    @FbNewTransactional
    public void resetAccountReferences() throws FBException {
        List<AsAccountFpo> inactiveAccountList = getAsAccountRepository().findAllByActiveFlag(false); //Get all inActive accounts
        
        // Runs before any references are cleared, so a missing default account aborts with an
        // exception and parts are left untouched.
        checkDefaults(inactiveAccountList);
        
        // Set appropriate accounting code for all the inventory and update any item that reference an inactive account with 0 which means no account
        getPartRepository().updatePartWithInactiveAccounts(PartFpo_.cogsAccountId);
        getPartRepository().updatePartWithInactiveAccounts(PartFpo_.inventoryAccountId);
        getPartRepository().updatePartWithInactiveAccounts(PartFpo_.scrapAccountId);
        getPartRepository().updatePartWithInactiveAccounts(PartFpo_.varianceAccountId);
        getPartRepository().updatePartWithInactiveAccounts(PartFpo_.adjustmentAccountId);
        
        getProductRepository().updateProductWithInactiveAccounts();
    }
    
    /**
     * Shows the default accounts that will no longer exist after a new account list import because they were deleted from QuickBooks
     * as well as a message that tells you that you need to reconfigure your default accounts in the Integration Wizard.
     * @param inactiveAccountList List of Inactive AsAccounts
     * @throws FBException
     */
    private void checkDefaults(List<AsAccountFpo> inactiveAccountList) throws FBException {
        //Get all inactive Default accounts and their names
        List<String> accountNames = new ArrayList<>();
        for( AsAccountFpo asAccountFpo : inactiveAccountList ) {
            // The account id is passed as a string because default accounts are matched by their
            // stored property value.
            SysPropertyFpo sysProperty = this.logicAccounting.findDefaultAccount( Integer.toString( asAccountFpo.getId() ) ) ;
            if( sysProperty!=null ) 
                accountNames.add( asAccountFpo.getName() );
        }
        if( !Util.isEmpty( accountNames ) ) {
            StringBuilder errorMessage = new StringBuilder( "The following Default Accounts are missing in " + PropertyUtil.getAccountingDisplayName() + ": \n" );
            for( String account : accountNames ) {
                errorMessage.append(account).append("\n");
            }
            errorMessage.append( "\nIn order to export, you will need to reconfigure your default accounts in the " 
                    + "Integration Wizard so they all point to valid accounts." );
            throw new FBException( "Default Accounts Missing.\n" + errorMessage.toString() );
        }

    }
	
}
