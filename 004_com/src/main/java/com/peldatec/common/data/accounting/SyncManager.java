package com.peldatec.common.data.accounting;

import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.jdbm.DBManager;
import com.dortevia.sdk.constants.AccountingConst;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for getting the changed entries from
 * the accounting system and update them within Factory Bridge.
 * @see com.peldatec.eve.modules.AccountingModule
 */
public class SyncManager implements AccountingConst {

    private Log log = LogFactory.getLog(getClass());

    private AccountingModule accountingModule = null;

    private DBManager dbManager = null;

    private SysPropertiesManager sysPropertiesManager = null;

    private IAccountingDriver accountingDriver;

    private String errorMessage;

    /**
     * 90 days in milliseconds: 1000 * 60 * 60 * 24 * 90 = 7,776,000,000. The 1000L literal makes
     * the product a long, because the result does not fit in an int.
     */
    private long ninetyDays = 1000L * 60 * 60 * 24 * 90;

    /**
     * Evaluates to 0 ms because the last factor is 0.
     */
    private long fiveHours = 1000 * 60 * 60 * 0;

    /**
     * Constructor.
     * @param accountingModule The AccountingModule interface
     * @param accountingDriver The driver instance
     */
    public SyncManager(AccountingModule accountingModule, IAccountingDriver accountingDriver) {
        this.accountingDriver = accountingDriver;
        this.accountingModule = accountingModule;
        dbManager = accountingModule.getDBManager();
        sysPropertiesManager = SysPropertiesManager.getInstance(dbManager);
    }

    /**
     * Sync all tables - accounts, vendors, customers.
     * @return Indicates success or failure
     */
    public boolean syncAll() {
        // One line is added for each failed step, holding the account sync's error message when
        // that step fails. The returned value is false if any step failed.
        StringBuilder errMsgs = new StringBuilder();
        boolean retValue = syncAccounts(false);
        if (!retValue) {
            errMsgs.append(getErrorMessage()).append("\n");
        }
        boolean stepValue = syncCustomers();
        if (!stepValue) {
            retValue = false;
            errMsgs.append("\n");
        }
        stepValue = syncVendors();
        if (!stepValue) {
            retValue = false;
            errMsgs.append("\n");
        }
        errorMessage = errMsgs.toString();
        return retValue;
    }

    /**
     * Sync the account table.
     * @param forceUpdate force a full sync
     * @return indicates success or failure
     */
    public boolean syncAccounts(boolean forceUpdate) {
        boolean retValue = true;
        Date lastSyncTime = AccountingUtil.getLastSyncTime("Acct Last Sync Time Accounts", dbManager);
        Date now = new Date();
        // A full resync runs when forced, when the last sync is older than ninety days, or when
        // the accounting data was restored after the last sync. A restore can change history that
        // an incremental query would not report. The method returns true even if the full sync
        // logs errors.
        if (forceUpdate || lastSyncTime.getTime() < (now.getTime() - ninetyDays) ||
                accountingDriver.getLastRestoreTime().getTime() > lastSyncTime.getTime()) {
            try {
                doFullAccountListSync();
            } catch (FBAccountingException e) {
                return handleException(e);
            }
            return true;
        }

        // Captured before getModifiedAccounts so that the saved sync time never falls after any
        // change the driver could report in this pass.
        Date tmpDateTime = new Date();
        ArrayList<QBAccount> modifiedAccounts = new ArrayList<>();
        ArrayList<QBAccount> deletedAccounts = new ArrayList<>();
        accountingDriver.getModifiedAccounts(lastSyncTime, modifiedAccounts, deletedAccounts);

        ASAccountManager asAccountManager = ASAccountManager.getInstance(dbManager);
        Collection<ASAccountRecord> fbAccounts = asAccountManager.getAll();
        // Local accounts keyed by accounting ID. If two records share an ID, the later one in
        // getAll order wins.
        HashMap<String, ASAccountRecord> fbAccountMap = new HashMap<>(fbAccounts.size());
        for (ASAccountRecord asAccountRecord : fbAccounts) {
            fbAccountMap.put(asAccountRecord.getAccountingID(), asAccountRecord);
        }

        try {
            for (QBAccount qbAccount : modifiedAccounts) {
                // Accounts that are inactive upstream are only deactivated locally, never created,
                // so inactive accounts are never imported.
                if (!qbAccount.isActive()) {
                    if (fbAccountMap.containsKey(qbAccount.getAccountingID())) {
                        ASAccountRecord asAccountRecord = fbAccountMap.get(qbAccount.getAccountingID());
                        asAccountRecord.setActiveFlag(false);
                        accountingModule.saveASAccountRecord(asAccountRecord);
                    }
                    continue;
                }

                ASAccountRecord asAccountRecord;

                if (fbAccountMap.containsKey(qbAccount.getAccountingID())) {
                    asAccountRecord = fbAccountMap.get(qbAccount.getAccountingID());
                } else {
                    asAccountRecord = null;
                    // Search the fbAccountMap by name to see if a
                    // similarly named account exists. If so...reuse this
                    // account.
                    for (ASAccountRecord tempAcc : fbAccountMap.values()) {
                        if (tempAcc.getName().equalsIgnoreCase(qbAccount.getName())) {
                            asAccountRecord = tempAcc;
                        }
                    }
                    if (asAccountRecord == null) {
                        asAccountRecord = asAccountManager.getNewRecord();
                    }
                }

                qbAccountToASAccountRecord(qbAccount, asAccountRecord);

                try {
                    accountingModule.saveASAccountRecord(asAccountRecord);
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                    // Wraps the SQL error so that it reaches the FBAccountingException handler
                    // below. The outer catch turns it into a false result instead of propagating
                    // it.
                    throw new FBAccountingException(e.getMessage(), "Unable to Sync QuickBooks Accounts.", e);
                }
            }
            for (QBAccount qbAccount : deletedAccounts) {
                ASAccountRecord asAccountRecord = fbAccountMap.get(qbAccount.getAccountingID());
                if (asAccountRecord != null) {
                    asAccountRecord.setActiveFlag(false);
                    accountingModule.saveASAccountRecord(asAccountRecord);
                }
            }

            // The time is taken before the driver is queried, so changes made while this sync runs
            // fall inside the next incremental window. fiveHours multiplies by zero, so this
            // subtracts nothing and the stored time is exactly tmpDateTime.
            Date newLastSyncTime = new Date(tmpDateTime.getTime() - fiveHours);
            sysPropertiesManager.setSysProperties("Acct Last Sync Time Accounts", newLastSyncTime.toString(),
                    accountingModule.getTransactionManager(), true, true);
            // Runs after the sync time is written but before commit. If checkDefaults throws,
            // commit is skipped and the method returns false.
            resetAccountReferences();
            // Commits only after all saves, the sync time and the reference resets succeed.
            accountingModule.commit();
        } catch (java.sql.SQLException e) {
            retValue = handleException(e);
        } catch (InvalidTypeException e) {
            retValue = handleException(e);
        } catch (FBAccountingException e) {
            retValue = handleException(e);
        }
        return retValue;
    }

    /**
     * Handle an exception.
     * @param e The exception to handle
     * @return false
     */
    private boolean handleException(Exception e) {
        // The exception message becomes the text that getErrorMessage returns. It may be null.
        setErrorMessage(e.getMessage());
        log.fatal(getErrorMessage());
        e.printStackTrace();
        return false;
    }

    /**
     * Convert a QBAccount object to an ASAccountRecord object.
     * @param qbAccount The initial account
     * @param asAccountRecord The destination AS Account
     */
    private void qbAccountToASAccountRecord(QBAccount qbAccount, ASAccountRecord asAccountRecord) {
        asAccountRecord.setName(qbAccount.getName());
        asAccountRecord.setAccountingID(qbAccount.getAccountingID());
        asAccountRecord.setAccountingHash(qbAccount.getAccountingHash());
        asAccountRecord.setDateCreated(qbAccount.getDateCreated());
        asAccountRecord.setDateLastModified(qbAccount.getDateLastModified());
        asAccountRecord.setTypeID(qbAccount.getAccountType().getID());
        // The active flag is copied from upstream, which reactivates accounts that the full sync
        // deactivated.
        asAccountRecord.setActiveFlag(qbAccount.isActive());
        asAccountRecord.setAccountNumber(qbAccount.getAccountNumber());
    }

    /**
     * Full sync of all accounts.
     */
    private void doFullAccountListSync() {

        // Taken before fetching the full list, for the same reason as the incremental sync time.
        Date tmpDateTime = new Date();
        ASAccountRecord asAccountRecord = null;
        ASAccountManager asAccountManager = ASAccountManager.getInstance(dbManager);

        try {
            ArrayList<QBAccount> qbAccounts = accountingDriver.getAccountList();
            accountingModule.setImportableAccounts(qbAccounts.size());

            ArrayList<ASAccountRecord> fbAccounts = asAccountManager.getAll();
            // Every stored account except the one with ID 0 is deactivated first. Accounts still
            // present upstream are then reactivated by qbAccountToASAccountRecord, so anything
            // absent upstream stays inactive.
            for (ASAccountRecord temp : fbAccounts) {
                asAccountRecord = temp;
                if (asAccountRecord.getID() == 0) {
                    continue;
                }
                asAccountRecord.setActiveFlag(false);
                accountingModule.saveASAccountRecord(asAccountRecord);
            }

            for (QBAccount qbAccount : qbAccounts) {
                try {
                    // Matching order is accounting ID, then name, then a new record. This links
                    // existing local accounts to upstream ones instead of duplicating them.
                    asAccountRecord = asAccountManager.findByAccountingID(qbAccount.getAccountingID());
                    if (asAccountRecord == null) {
                        asAccountRecord = asAccountManager.findByName(qbAccount.getName());
                        if (asAccountRecord == null) {
                            asAccountRecord = asAccountManager.getNewRecord();
                        }
                    }
                    qbAccountToASAccountRecord(qbAccount, asAccountRecord);
                    accountingModule.saveASAccountRecord(asAccountRecord);
                } catch (SQLException e) {
                    log.error("Unable to save an account from the accounting system.", e);
                    if (asAccountRecord != null) {
                        log.error("Importing failed for Account = " + asAccountRecord.toString());
                    }
                }
            }

            // Here commit comes before the sync time and the reference resets, unlike the
            // incremental path.
            accountingModule.commit();
            Date newLastSyncTime = new Date(tmpDateTime.getTime() - fiveHours);
            sysPropertiesManager.setSysProperties("Acct Last Sync Time Accounts", newLastSyncTime.toString(),
                accountingModule.getTransactionManager(), true, true);
            resetAccountReferences();
        } catch (SQLException e) {
            log.error("Unable to get the entire list of accounts from the accounting system.", e);
            if (asAccountRecord != null) {
                log.error("Importing failed for Account = " + asAccountRecord.toString());
            }
        } catch (InvalidTypeException e) {
            e.printStackTrace();
            if (asAccountRecord != null) {
                log.error("Importing failed for Account = " + asAccountRecord.toString());
            }
        }

    }

    /**
     * If the default accounts have been deleted raise an exception indicating
     * that the defaults must be set prior to posting a transaction.
     * Reset any account references when accounts have been deleted.
     * @throws SQLException underlying database error
     */
    private void resetAccountReferences() throws SQLException {
        // Account IDs here are the local record IDs, not accounting IDs, because part and product
        // columns store local IDs.
        ArrayList<Integer> inactiveAcctIDs = getInactiveAccountIDs();
        // Runs before any references are cleared. If a default account is inactive, it throws and
        // no parts or products are changed.
        checkDefaults(inactiveAcctIDs);

        // Remove references to the accounts from the Parts and Products.
        resetPartsIfAcctRefInactive("cogsAccountID", inactiveAcctIDs);
        resetPartsIfAcctRefInactive("inventoryAccountID", inactiveAcctIDs);
        resetPartsIfAcctRefInactive("scrapAccountID", inactiveAcctIDs);
        resetPartsIfAcctRefInactive("varianceAccountID", inactiveAcctIDs);
        resetPartsIfAcctRefInactive("adjustmentAccountID", inactiveAcctIDs);

        resetProductsIfAcctRefInactive("incomeAccountID", inactiveAcctIDs);
    }

    /**
     * Check to see if one of the inactive accounts is a default account
     * in the accounting system.
     * @param inactiveAcctIDs collection of potentially inactive accounts
     * @throws SQLException underlying database error
     */
    private void checkDefaults(ArrayList<Integer> inactiveAcctIDs) throws SQLException {
        ArrayList<String> accountNames = new ArrayList<>();
        // The manager is fetched on every iteration. A match only means that a default-account
        // property holds this ID.
        for (Integer id : inactiveAcctIDs) {
            ASAccountManager asAccountManager = ASAccountManager.getInstance(accountingModule.getDBManager());
            ASAccountRecord asAccountRecord = asAccountManager.findByID(id);
            SysPropertiesRecord rec = accountingModule.findDefaultAccountSettingWithID(id.toString());
            if (rec != null) {
                accountNames.add(asAccountRecord.getName());
            }
        }
        if (accountNames.size() > 0) {
            StringBuffer errorMessage = new StringBuffer("The following Default Accounts have been deleted in QuickBooks: \n");
            for (String account : accountNames) {
                errorMessage.append(account).append("\n");
            }
            errorMessage.append(" In order to export, you will need to reconfigure your default accounts in the Integration Wizard so they all point to valid accounts.");
            // Thrown unchecked past the SQLException signature, and caught by the callers'
            // FBAccountingException handlers.
            throw new FBAccountingException("Default Account Deleted",
                    errorMessage.toString());
        }
    }

    /**
     * Find any parts that point to an inactive account.
     * @param column the reference column
     * @param inactiveAcctIDs Inactive account ids
     * @throws SQLException the underlying database error
     */
    private void resetPartsIfAcctRefInactive(String column, ArrayList<Integer> inactiveAcctIDs) throws SQLException {
        PartManager partManager = PartManager.getInstance(dbManager);
        // Loads parts whose column equals any of the inactive IDs. With an empty list, the result
        // depends on the manager's handling of an empty array.
        Collection<PartRecord> parts = partManager.findRecordsWhereColumnEquals(column, inactiveAcctIDs.toArray());
        for (PartRecord partRecord : parts) {
            boolean modified = false;
            // Only cogsAccountID and inventoryAccountID are cleared. The other column names only
            // log and save nothing. 0 stands for no account reference.
            if (column.equals("cogsAccountID")) {
                partRecord.setCogsAccountID(0);
                modified = true;
            } else if (column.equals("inventoryAccountID")) {
                partRecord.setInventoryAccountID(0);
                modified = true;
            } else {
                log.fatal("Asking to change an account reference I don't know about.");
            }

            if (modified) {
                accountingModule.save(partRecord);
            }
        }
    }

    /**
     * Find any products that point to an inactive account.
     * @param column the reference column
     * @param inactiveAcctIDs Inactive account ids
     * @throws SQLException the underlying database error
     */
    private void resetProductsIfAcctRefInactive(String column, ArrayList<Integer> inactiveAcctIDs) throws SQLException {
        ProductManager productManager = ProductManager.getInstance(dbManager);
        Collection<ProductRecord> products = productManager.findRecordsWhereColumnEquals(column, inactiveAcctIDs.toArray());
        for (ProductRecord productRecord : products) {
            // The record is saved whether or not the column matched.
            if (column.equals("incomeAccountID")) {
                productRecord.setIncomeAccountID(0);
            } else {
                log.fatal("Asking to change an account reference I don't know about.");
            }
            accountingModule.save(productRecord);
        }
    }

    /**
     * Method to get a list of Factory Bridge account ids (not accounting ids) that are no longer
     * active in the accounting system.
     * @return An ArrayList of IDs for accounts in the factory bridge database
     * that are marked as no longer active.
     */
    private ArrayList<Integer> getInactiveAccountIDs() {
        ASAccountManager asAccountManager = ASAccountManager.getInstance(dbManager);
        ArrayList<Integer> inactiveAccountIDs = new ArrayList<>();
        Collection<ASAccountRecord> fbAccounts = asAccountManager.getAll();

        for (ASAccountRecord asAccountRecord : fbAccounts) {
            if (!asAccountRecord.isActiveFlag()) {
                inactiveAccountIDs.add(asAccountRecord.getID());
            }
        }
        
        return inactiveAccountIDs;
    }

    /**
     * Sync customers. Not implemented.
     * @return indicates success of failure
     */
    private boolean syncCustomers() {
        return true;
    }

    /**
     * Sync Vendors. Not implemented.
     * @return indicates success of failure
     */
    private boolean syncVendors() {
        return true;
    }

    /**
     * Return the error message.
     * @return the error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Set the error message.
     * @param errorMessage the error message
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
