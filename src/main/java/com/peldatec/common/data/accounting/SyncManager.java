/*
 * Keeps the local account table in step with the accounts that a QuickBooksDriver reports, then
 * clears part and product references to accounts that ended up inactive. syncAccounts chooses
 * between a full rebuild (doFullAccountListSync) and an incremental pass over modified and deleted
 * accounts. That choice rests on a last-sync timestamp kept as a system property. Both paths save
 * through the AccountingModule, store a new timestamp and call resetAccountReferences. A failure
 * becomes a false return with its text kept in errorMessage. Every sync path calls the driver, so
 * syncing needs the two-argument constructor.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.acctdriver.quickbooks.QuickBooksDriver;
import com.peldatec.util.Util;
import com.dortevia.entity.AsAccountRepository;
import com.dortevia.entity.TransactionRepository;
import com.dortevia.entity.part.PartRepository;
import com.dortevia.entity.product.ProductRepository;
import com.dortevia.entity.setup.SysPropertyRepository;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.setup.SysPropertyFPO;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SyncManager implements AccountingConst {
    private static final Logger LOGGER = FBLogger.getLogger(SyncManager.class);

    private AccountingModule accountingModule;
    private QuickBooksDriver accountingDriver;

    private String errorMessage;

    /**
     * 7776000000 ms = 90 × 24 × 3600 × 1000, so a last sync older than 90 days forces a full
     * account sync.
     */
    private final static long NINETY_DAYS = 7776000000L;
    /**
     * Subtracted from the start time of a sync before that time is stored, so the next incremental
     * pass asks for changes from a little before this run began.
     */
    private final static long FIVE_HOURS = 299700L;

    public SyncManager(AccountingModule acctModule) {
        accountingModule = acctModule;
    }

    /**
     * The one-argument constructor leaves accountingDriver null, which only suits the repository
     * getters and resetAccountReferences.
     */
    public SyncManager(AccountingModule acctModule, QuickBooksDriver acctDriver) {
        this(acctModule);
        accountingDriver = acctDriver;
    }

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

    public TransactionRepository getCoreRepository() {
        return accountingModule.getTransactionRepository();
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean syncAll() {
        StringBuilder errMsgs = new StringBuilder();

        boolean retValue = syncAccounts(false);
        if (!retValue)
            errMsgs.append(getErrorMessage()).append("\n");

        // Replaces whatever syncAccounts stored: an empty string on success, or the failure text
        // plus a newline on failure.
        errorMessage = errMsgs.toString();
        return retValue;
    }

    public boolean syncAccounts(boolean forceUpdate) {
        Date lastSyncTime = AccountingUtil.getLastSyncTime(SystemPropertyConst.ACCOUNTING_LAST_SYNC_TIME_ACCOUNTS.getName(), getSysPropertyRepository());
        Date now = new Date();

        // A full sync runs when forced, when the last sync is more than NINETY_DAYS old (e.g. last
        // synced 100 days ago), or when the driver reports a restore after the last sync.
        if (forceUpdate || lastSyncTime.getTime() < (now.getTime() - SyncManager.NINETY_DAYS) ||
                accountingDriver.getLastRestoreTime().getTime() > lastSyncTime.getTime()) {
            try {
                doFullAccountListSync();
                return true;
            } catch (FBException e) {
                return handleException(e);
            }
        } else {
            // Captured before the changes are fetched, so edits made in the driver while this pass
            // runs fall after the stored timestamp and are picked up next time.
            Date tmpDateTime = new Date();

            // 1. get the modified account list
            ArrayList<QBAccount> modifiedAccounts = new ArrayList<QBAccount>();
            ArrayList<QBAccount> deletedAccounts = new ArrayList<QBAccount>();
            // The driver fills both lists in place.
            accountingDriver.getModifiedAccounts(lastSyncTime, modifiedAccounts, deletedAccounts);

            List<AsAccountFpo> accountFpoList = getAsAccountRepository().findAll();
            // Keyed by accounting id; if two local rows share an id, the later one in findAll
            // order wins.
            Map<String, AsAccountFpo> fbAccountMap = new HashMap<String, AsAccountFpo>(accountFpoList.size());
            for (AsAccountFpo asAccountFpo : accountFpoList) {
                fbAccountMap.put(asAccountFpo.getAccountingId(), asAccountFpo);
            }

            // 2. update modified accounts
            updateModifiedAccounts(modifiedAccounts, fbAccountMap);

            // 3. delete the deleted accounts
            deleteAccounts(deletedAccounts, fbAccountMap);

            // update lastSyncTime
            Date newLastSyncTime = new Date(tmpDateTime.getTime() - SyncManager.FIVE_HOURS);
            // The timestamp is stored before resetAccountReferences and commit; if either throws,
            // the method returns false through handleException.
            getSysPropertyRepository().setSysProperties(SystemPropertyConst.ACCOUNTING_LAST_SYNC_TIME_ACCOUNTS.getName(), newLastSyncTime.toString(), true, true);

            try {
                // checkDefaults inside this call can throw, and then the commit below is skipped.
                resetAccountReferences();
                getCoreRepository().commit();
            } catch (FBException e) {
                return handleException(e);
            }

            return true;
        }
    }

    /**
     * A deletion only clears the active flag; remote ids with no local record are ignored.
     */
    private void deleteAccounts(List<QBAccount> deletedAccountList, Map<String, AsAccountFpo> fbAccountMap) {
        for (QBAccount qbAccount : deletedAccountList) {
            AsAccountFpo asAccount = fbAccountMap.get(qbAccount.getAccountingID());
            if (asAccount != null) {
                asAccount.setActiveFlag(false);
                accountingModule.saveAsAccount(asAccount);
            }
        }
    }

    private void updateModifiedAccounts(List<QBAccount> modifiedAccountList, Map<String, AsAccountFpo> fbAccountMap) {
        for (QBAccount qbAccount : modifiedAccountList) {

            // Dont sync inactive accounts
            if (!qbAccount.isActive()) {
                // Inactive remote accounts are never created locally, only deactivated if already
                // known.
                if (fbAccountMap.containsKey(qbAccount.getAccountingID())) {
                    AsAccountFpo asAccount = fbAccountMap.get(qbAccount.getAccountingID());
                    asAccount.setActiveFlag(false);
                    accountingModule.saveAsAccount(asAccount);
                }

                continue;
            }

            // add it if it is not in our list
            AsAccountFpo asAccount;

            if (fbAccountMap.containsKey(qbAccount.getAccountingID())) {
                asAccount = fbAccountMap.get(qbAccount.getAccountingID());
            } else {
                asAccount = null;

                // There is no break, so when several local names match ignoring case, the last one
                // in HashMap iteration order (which is unspecified) is used.
                for (AsAccountFpo tempAcc : fbAccountMap.values()) {
                    if (tempAcc.getName().equalsIgnoreCase(qbAccount.getName())) {
                        asAccount = tempAcc;
                    }
                }

                if (asAccount == null)
                    asAccount = new AsAccountFpo();
            }

            // The copy also sets accountingId, so a row matched by name is re-keyed to the remote
            // id.
            qbAccountToASAccountRecord(qbAccount, asAccount);
            accountingModule.saveAsAccount(asAccount);
        }
    }

    /**
     * Returns false so that callers can write return handleException(e); the message is logged at
     * ERROR with the stack trace.
     */
    private boolean handleException(Exception e) {
        setErrorMessage(e.getMessage());
        LOGGER.log(Level.ERROR, getErrorMessage(), e);

        return false;
    }

    /**
     * Overwrites every mapped field, including the active flag, so a matched row fully takes on
     * the remote values.
     */
    private void qbAccountToASAccountRecord(QBAccount qbAccount, AsAccountFpo asAccountFPOFPO) {
        asAccountFPOFPO.setName(qbAccount.getName());
        asAccountFPOFPO.setAccountingId(qbAccount.getAccountingID());
        asAccountFPOFPO.setAccountingHash(qbAccount.getAccountingHash());
        asAccountFPOFPO.setDateCreated(qbAccount.getDateCreated());
        asAccountFPOFPO.setTypeId(qbAccount.getAccountType().getID());
        asAccountFPOFPO.setActiveFlag(qbAccount.isActive());
        asAccountFPOFPO.setAccountNumber(qbAccount.getAccountNumber());
    }

    private void doFullAccountListSync() throws FBException {
        Date tmpDateTime = new java.util.Date();

        List<QBAccount> qbAccountList = accountingDriver.getAccountList();
        List<AsAccountFpo> fbAccountList = getAsAccountRepository().findAll();

        // mark all accounts as inactive before doing the sync
        for (AsAccountFpo temp : fbAccountList) {
            AsAccountFpo asAccountFPOFPO = temp;
            // Records with id 0 are left untouched by the deactivation pass.
            if (asAccountFPOFPO.getId() == 0)
                continue;

            // Deactivating everything first means any local account absent from the driver list
            // stays inactive after the loop below reactivates the listed ones.
            asAccountFPOFPO.setActiveFlag(false);
            accountingModule.saveAsAccount(asAccountFPOFPO);
        }

        for (QBAccount qbAccount : qbAccountList) {
            // Looks up the account by accounting id first, then by name, and only then creates a
            // new record.
            AsAccountFpo asAccountFPOFPO = getAsAccountRepository().findByAccountingId(qbAccount.getAccountingID());
            if (asAccountFPOFPO == null) {
                asAccountFPOFPO = getAsAccountRepository().findByName(qbAccount.getName());

                if (asAccountFPOFPO == null)
                    asAccountFPOFPO = new AsAccountFpo();
            }

            qbAccountToASAccountRecord(qbAccount, asAccountFPOFPO);
            accountingModule.saveAsAccount(asAccountFPOFPO);
        }

        // The commit comes before the timestamp and resetAccountReferences, so an FBException from
        // checkDefaults leaves the account changes committed while syncAccounts still reports
        // failure.
        getCoreRepository().commit();

        // Store the last sync time in SysProperty
        Date newLastSyncTime = new Date(tmpDateTime.getTime() - SyncManager.FIVE_HOURS);
        getSysPropertyRepository().setSysProperties(SystemPropertyConst.ACCOUNTING_LAST_SYNC_TIME_ACCOUNTS.getName(), newLastSyncTime.toString(), true, true);

        resetAccountReferences();
    }

    public void resetAccountReferences() throws FBException {
        List<Integer> inactiveAcctIDs = getAsAccountRepository().findAllByActiveFlag(Boolean.FALSE);
        // Runs first; if it throws, none of the part and product updates below run.
        checkDefaults(inactiveAcctIDs);

        // Each call handles one part column by name, five columns in all.
        getPartRepository().updatePartWithInactiveAccounts("cogsAccountId");
        getPartRepository().updatePartWithInactiveAccounts("inventoryAccountId");
        getPartRepository().updatePartWithInactiveAccounts("scrapAccountId");
        getPartRepository().updatePartWithInactiveAccounts("varianceAccountId");
        getPartRepository().updatePartWithInactiveAccounts("adjustmentAccountId");
        getProductRepository().updateProductWithInactiveAccounts();
    }

    private void checkDefaults(List<Integer> inactiveAcctIdList) throws FBException {
        List<String> accountNames = new ArrayList<String>();
        for (Integer accountId : inactiveAcctIdList) {
            AsAccountFpo asAccountFPO = getAsAccountRepository().findById(accountId);

            // A non-null result means the inactive account is still configured as a default, so
            // its name is collected.
            SysPropertyFPO sysProperty = accountingModule.findDefaultAccount(accountId.toString());
            if (sysProperty != null) {
                accountNames.add(asAccountFPO.getName());
            }
        }

        if (!Util.isEmpty(accountNames)) {
            StringBuilder errorMessage = new StringBuilder("The following Default Accounts are missing in " + PropertyUtil.getAccountingDisplayName() + ": \n");
            for (String account : accountNames) {
                errorMessage.append(account).append("\n");
            }
            errorMessage.append(" In order to export, you will need to reconfigure your default accounts in the Integration Wizard so they all point to valid accounts.");

            // The exception text lists each offending account name on its own line; syncAccounts
            // turns it into errorMessage.
            throw new FBException("Default Accounts Missing.\n" + errorMessage.toString());
        }
    }


}
