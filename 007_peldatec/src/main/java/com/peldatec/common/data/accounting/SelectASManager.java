/*
 * Keeps a client-side copy of the accounting-system setup and exchanges it with the server through
 * the EVEManager it is given. The setup covers the accounting type, a file name with a flag for
 * using the current file, twenty-one account IDs, an inventory location and two mapping flags.
 * Construction loads the current setup with "getAccountingInfo", copies it into JVM system
 * properties, then refreshes system properties from the server and reads the account IDs back from
 * them. Callers edit values through setters or the AccountType-keyed getAccountID and
 * setAccountID, then call save, which runs only if isValid passes. accountingSystemConnect sends a
 * temporary setting instead, and each failing call returns false and leaves text in errorMessage.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.ErrorHandler;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.Util;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each request blocks in eveManager.sendAndWait, and each instance keeps its own field values.
 * loadData and loadDefaultAccounts also write and read JVM-wide system properties, so those values
 * are shared by every instance in the process.
 */
public class SelectASManager implements MesgConst, AccountingConst {

    private static final Logger LOGGER = FBLogger.getLogger(SelectASManager.class);

    private EVEManager eveManager;
    /**
     * Only the constructor resets this to empty; later successful calls leave the last failure
     * text in place, so it describes a call only when read right after that call returned false.
     */
    private String errorMessage = "";

    /**
     * Keys for getAccountID and setAccountID, one constant for each account ID field below;
     * constant names are matched by the switch statements, so renaming one means editing both
     * switches.
     */
    public enum AccountType {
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

    /**
     * An empty type makes isValid and accountingSystemConnect return false, so a fresh instance is
     * only usable once loadData or setAccountingType fills it.
     */
    private String accountingType = "";
    private String accountingFilename = "";
    /**
     * When true no file name is required; save omits the file name from its request and isValid
     * skips the file name check.
     */
    private boolean useCurrentQBFile = true;
    /**
     * When true, save sends only the "Acct Use Default Accounts" flag and no account IDs, and
     * isValid skips the per-account checks.
     */
    private boolean createAccounts = true;
    /**
     * The value -1 marks an account as unset: it is the default loadDefaultAccounts falls back to,
     * and isValid rejects it for every account when createAccounts is false.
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
    private int shippingIncomeAccountID = -1;
    private int shippingExpenseAccountID = -1;
    private int shippingAccrualAccountID = -1;
    private int inventoryAssetAccountID = -1;
    private int costOfGoodsSoldAccountID = -1;
    private int inventoryAdjustmentAccountID = -1;
    private int scrappedInventoryAccountID = -1;
    private int costVarianceAccountID = -1;

    /**
     * Stays -1 when the property is absent or explicitly empty; save sends it as an int rather
     * than a string, unlike the other values.
     */
    private int inventoryLocationID = -1;
    /**
     * Defaults match loadDefaultAccounts: parts are mapped unless a property says otherwise, and
     * customers are not mapped unless the property is "true".
     */
    private boolean mapParts = true;
    private boolean mapCustomers = false;


    /**
     * Loading starts here, so constructing the object makes blocking server round trips. The
     * boolean from loadData is discarded, so a failed load shows only through getErrorMessage and
     * fields left at their defaults.
     */
    public SelectASManager(EVEManager eveManager)
    {
        super();
        this.eveManager = eveManager;
        this.errorMessage = "";
        loadData();
    }


    /**
     * Sends a request to the "Property"/"getAllSysProperties" destination and passes the reply to
     * eveManager.handleEvent, returning what that reports. Both callers ignore the result and call
     * it just before reading, or just after changing, system properties.
     */
    private boolean reloadSysProperties() {
        //ask the server to reload any system properties it may have
        //that should also be in our list
        EventLocation src = eveManager.getSourceLocation("moduleCommander", "getSystemProperties");
        EventLocation dest = eveManager.getDestLocation("Property", "getAllSysProperties");
        EVEvent event = EVEventUtil.createEvent(src, dest, 101, 1);
        EVEvent reply = eveManager.sendAndWait(event);
        if (eveManager.handleEvent(reply)) {
            return true;
        }
        return false;
    }


    /**
     * Rebuilds every account ID from system properties after asking the server for them again.
     * Each ID is parsed with Integer.parseInt and a "-1" default; for example, with "Acct ID
     * Labor" absent, laborAccountID becomes -1. A non-numeric value throws NumberFormatException
     * out of this method. When it finishes normally it returns true.
     */
    public boolean loadDefaultAccounts() {
        reloadSysProperties();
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

        // Boolean.getBoolean is true only when the named property exists and equals "true"
        // ignoring case, so an absent property turns customer mapping off.
        mapCustomers = Boolean.getBoolean("Acct Map Customers");
        // An absent property keeps mapping on, but any present value other than "true" (ignoring
        // case), such as "yes", turns it off.
        mapParts = (System.getProperty("Acct Map Parts") == null ? true : Boolean.getBoolean("Acct Map Parts"));

        // The "-1" default makes an absent property parse to -1; an explicitly empty value takes
        // the first branch and gives the same -1.
        String invLocID = System.getProperty("Acct InventoryLocationID", "-1");
        if (invLocID == null || invLocID.equals("")) {
            inventoryLocationID = -1;
        } else {
            inventoryLocationID = Integer.parseInt(invLocID);
        }
        return true;
    }


    
    /**
     * Pulls the saved setup from the server. A reply of message type 102 is treated as success
     * here, as everywhere in this class. A missing reply or any other type sets errorMessage, logs
     * it and returns false without touching the fields.
     */
    private boolean loadData()
    {
        EVEvent event = eveManager.createRequest("Accounting", "getAccountingInfo");
        EVEvent response = eveManager.sendAndWait(event);
        if (response == null) {
            errorMessage = "Was not able to receive an event back from the server.  response was null";
            LOGGER.severe(errorMessage);
            return false;
        }
        if (response.getMessageType() == 102) {
            this.accountingType = (String) response.get("Acct Type");
            this.accountingFilename = (String) response.get(PropertyConst.ACCOUNTING_FILENAME.getName());
            this.useCurrentQBFile = (Boolean) response.get("Acct UseCurrent");
            // A missing file name forces the current-file mode. For example, a reply with an empty
            // filename and UseCurrent false ends with useCurrentQBFile true, so isValid will not
            // fail for lack of a file name.
            if (accountingFilename == null || accountingFilename.length() <= 0) {
                this.useCurrentQBFile = true;
            }

            // System.setProperty rejects null values, so a missing type or file name from the
            // reply is simply not copied.
            if (accountingType != null) {
                System.setProperty("Acct Type", accountingType);
            }
            if (accountingFilename != null) {
                System.setProperty(PropertyConst.ACCOUNTING_FILENAME.getName(), accountingFilename);
            }
            System.setProperty("Acct UseCurrent", Boolean.toString(useCurrentQBFile));
            // Runs only on the success path, after the type and file settings have been copied
            // into system properties.
            loadDefaultAccounts();
            return true;
        } else {
            errorMessage = ErrorHandler.getJustTheErrorMessage(response);
            LOGGER.severe(errorMessage);
        }
        return false;
    }

    
    /**
     * Writes the edited setup to the server in two requests: a reset, then the full change. It
     * returns true only when the change request gets a 102 reply, and it refreshes the local file
     * settings from that reply.
     */
    public boolean save()
    {
        if (!isValid()) {
            errorMessage = "The accounting system configuration was not valid.";
            LOGGER.info(errorMessage);
            return false;
        }
        try {

            // Failure of the reset is only logged; the change request is still sent.
            EVEvent event = eveManager.createRequest("Accounting", "resetAccounting");
            EVEvent response = eveManager.sendAndWait(event);
            if (response.getMessageType() != 102) {
                LOGGER.severe("resetAccounting" + ErrorHandler.getJustTheErrorMessage(response));
            }

            event = eveManager.createRequest("Accounting", "changeAccountingInfo");
            event.add("Acct Type", getAccountingType());
            String acctFilename = getAccountingFilename();
            // The flag travels as a string, and the file name is sent only when the current file
            // is not being used, matching what isValid required.
            event.add("Acct UseCurrent", Boolean.toString(useCurrentQBFile));
            if (!useCurrentQBFile) {
                event.add(PropertyConst.ACCOUNTING_FILENAME.getName(), acctFilename);
            }
            // The server is told whether to use its default accounts; the twenty-one explicit IDs
            // below are sent only when it should not.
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

            event.add("Acct InventoryLocationID", inventoryLocationID);
            event.add("Acct Map Parts", Boolean.toString(mapParts));
            event.add("Acct Map Customers", Boolean.toString(mapCustomers));

            // This reply is checked for null, unlike the reset reply above.
            response = eveManager.sendAndWait(event);
            if (response == null) {
                errorMessage = "Was not able to receive an event back from the server.  response was null";
                LOGGER.severe(errorMessage);
                return false;
            }
            if (response.getMessageType() != 102) {
                errorMessage = "" + ErrorHandler.getJustTheErrorMessage(response);
                LOGGER.severe("changeAccountingInfo " + errorMessage);
                return false;
            }
            // The server's reply becomes the new local state. Boolean.valueOf on a null string
            // gives false, so a reply without "Acct UseCurrent" turns the current-file mode off.
            this.accountingFilename = (String) response.get(PropertyConst.ACCOUNTING_FILENAME.getName());
            this.useCurrentQBFile = Boolean.valueOf((String) response.get("Acct UseCurrent"));
            // Refreshes system properties after the change so that a later loadDefaultAccounts
            // reads what the server now holds.
            reloadSysProperties();
            return true;
        } catch (Exception e) {
            errorMessage = "Caught an exception while trying to save the accounting system info.";
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Needs a non-empty type, and a non-empty file name unless the current file is used. When
     * createAccounts is false, every one of the twenty-one IDs must also differ from -1; for
     * example, laborAccountID of -1 alone makes the result false.
     */
    public boolean isValid()
    {
        if (accountingType.equals("") || (!useCurrentQBFile && (accountingFilename == null || accountingFilename.equals("")))) {
            return false;
        }
        if (!createAccounts) {
            if (accountsPayableAccountID == -1 ||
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
                    costVarianceAccountID == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the file name used at the last successful reset. It starts empty, so a first connect
     * with an empty or null file name skips the reset; a first connect with file "X" resets and
     * then stores "X".
     */
    private String curAccountingFilename = "";
    /**
     * Points the server at the chosen type and file for temporary use without saving. It resets
     * the accounting link first only when the file name has changed since the last reset. It
     * returns true only when the "setAccountingTemp" request gets a 102 reply.
     */
    public boolean accountingSystemConnect()
    {
        if (accountingType.equals("")) {
            return false;
        }
        if (!useCurrentQBFile && Util.isEmpty(accountingFilename)) {
            return false;
        }

        // A null name is stored as empty, so null and empty count as the same file when compared
        // with curAccountingFilename.
        if (accountingFilename == null) {
            accountingFilename = "";
        }
        if ((accountingFilename == null || !accountingFilename.equals(curAccountingFilename))) {
            EVEvent event = eveManager.createRequest("Accounting", "resetAccounting");
            // A runtime exception during the reset returns false before curAccountingFilename is
            // updated, so the next call tries the reset again; a non-102 reply is only logged.
            try {
                EVEvent response = eveManager.sendAndWait(event);
                if (response.getMessageType() != 102) {
                    LOGGER.severe(ErrorHandler.getJustTheErrorMessage(response));
                }
            } catch (RuntimeException e) {
                errorMessage = e.getMessage();
                return false;
            }
            curAccountingFilename = accountingFilename;
        }

        // Unlike save, this request always carries the file name, even when it is empty and the
        // current file is used.
        EVEvent event = eveManager.createRequest("Accounting", "setAccountingTemp");
        event.add("Acct Type", accountingType);
        event.add("Acct UseCurrent", Boolean.toString(useCurrentQBFile));
        event.add(PropertyConst.ACCOUNTING_FILENAME.getName(), accountingFilename);
        try {
            EVEvent response = eveManager.sendAndWait(event);
            if (response.getMessageType() == 102) {
                return true;
            }
            errorMessage = ErrorHandler.getJustTheErrorMessage(response);
            LOGGER.severe(errorMessage);
        } catch (RuntimeException e) {
            errorMessage = e.getMessage();
            return false;
        }
        return false;
    }


    /**
     * Returns true only on a 102 reply to "configuredBefore". A missing reply and an error reply
     * both return false with a warning, and errorMessage is the only way to tell them apart.
     */
    public boolean configuredBefore() {
        EVEvent event = eveManager.createRequest("Accounting", "configuredBefore");
        EVEvent response = eveManager.sendAndWait(event);
        if (response == null) {
            errorMessage = "Did not get a response back from ConfigBefore.";
            LOGGER.warning(errorMessage);
            return false;
        }
        if (response.getMessageType() != 102) {
            errorMessage = ErrorHandler.getJustTheErrorMessage(response);
            LOGGER.warning(errorMessage);
            return false;
        }
        return true;
    }

    public String getAccountingType()
    {
        return this.accountingType;
    }


    /**
     * Setting an empty type makes the next isValid and accountingSystemConnect return false.
     */
    public void setAccountingType(String accountingType)
    {
        this.accountingType = accountingType;

    }


    public String getAccountingFilename()
    {
        return this.accountingFilename;
    }


    /**
     * Does not touch curAccountingFilename, so the next accountingSystemConnect compares against
     * it and resets the server link if the name differs.
     */
    public void setAccountingFilename(String accountingFilename)
    {
        this.accountingFilename = accountingFilename;
    }


    public int getAccountsPayableAccountID()
    {
        return accountsPayableAccountID;
    }


    /**
     * The inequality check leaves the result identical to a plain assignment; some setters below
     * assign directly with the same effect.
     */
    public void setAccountsPayableAccountID(int accountsPayableAccountID)
    {
        if (this.accountsPayableAccountID != accountsPayableAccountID) {
            this.accountsPayableAccountID = accountsPayableAccountID;
        }
    }


    public int getAccountsReceivableAccountID()
    {
        return accountsReceivableAccountID;
    }


    public void setAccountsReceivableAccountID(int accountsReceivableAccountID)
    {
        if (this.accountsReceivableAccountID != accountsReceivableAccountID) {
            this.accountsReceivableAccountID = accountsReceivableAccountID;
        }
    }


    public int getCostOfGoodsSoldAccountID()
    {
        return costOfGoodsSoldAccountID;
    }


    public void setCostOfGoodsSoldAccountID(int costOfGoodsSoldAccountID)
    {
        if (this.costOfGoodsSoldAccountID != costOfGoodsSoldAccountID) {
            this.costOfGoodsSoldAccountID = costOfGoodsSoldAccountID;
        }
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }


    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }


    public int getInventoryAssetAccountID()
    {
        return inventoryAssetAccountID;
    }


    public void setInventoryAssetAccountID(int inventoryAssetAccountID)
    {
        if (this.inventoryAssetAccountID != inventoryAssetAccountID) {
            this.inventoryAssetAccountID = inventoryAssetAccountID;
        }
    }


    public int getSalesRetailAccountID()
    {
        return salesRetailAccountID;
    }


    public void setSalesRetailAccountID(int salesRetailAccountID)
    {
        if (this.salesRetailAccountID != salesRetailAccountID) {
            this.salesRetailAccountID = salesRetailAccountID;
        }
    }


    public int getShippingExpenseAccountID()
    {
        return shippingExpenseAccountID;
    }


    public void setShippingExpenseAccountID(int shippingExpenseAccountID)
    {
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
     * Routes the ID to the matching setter; each of the twenty-one constants has its own case. A
     * null type makes the switch throw NullPointerException.
     */
    public void setAccountID(int id, AccountType type) {
        switch (type) {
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
     * Switching this to true lets isValid accept -1 IDs and keeps save from sending them.
     */
    public boolean isCreateAccounts() {
        return createAccounts;
    }

    public void setCreateAccounts(boolean createAccounts) {
        this.createAccounts = createAccounts;
    }

    public boolean isUseCurrentQBFile() {
        return useCurrentQBFile;
    }

    /**
     * Switching this to false makes isValid and accountingSystemConnect require a non-empty file
     * name.
     */
    public void setUseCurrentQBFile(boolean useCurrentQBFile) {
        this.useCurrentQBFile = useCurrentQBFile;
    }

    /**
     * Mirrors setAccountID case for case; every constant returns inside the switch, so the
     * trailing 0 is returned for none of them, and a null type throws NullPointerException.
     */
    public int getAccountID(AccountType type) {
        switch (type) {
            case AccountsPayable: return getAccountsPayableAccountID();
            case AccountsReceivable: return getAccountsReceivableAccountID();
            case COGS: return getCostOfGoodsSoldAccountID();
            case CapitalEquipment: return getCapitalEquipmentAccountID();
            case CostVariance: return getCostVarianceAccountID();
            case DiscountExpense: return getDiscountExpenseAccountID();
            case DiscountIncome: return getDiscountIncomeAccountID();
            case InternelUse: return getInternalUseAccountID();
            case InventoryAdjustment: return getInventoryAdjustmentAccountID();
            case InventoryAsset: return getInventoryAssetAccountID();
            case Labor: return getLaborAccountID();
            case MiscExpense: return getMiscExpenseAccountID();
            case NonInventory: return getNonInventoryAccountID();
            case Overhead: return getOverheadAccountID();
            case SalesRetail: return getSalesRetailAccountID();
            case ScrappedInventory: return getScrappedInventoryAccountID();
            case Service: return getServiceAccountID();
            case ShippingAccrual: return getShippingAccrualAccountID();
            case ShippingExpense: return getShippingExpenseAccountID();
            case ShippingIncome: return getShippingIncomeAccountID();
            case UndepositedFunds: return getUndepositedFundsAccountID();
        }
        return 0;
    }
}
