/*
 * Holds an accounting-system setup in memory and moves it between client and server through
 * request and reply events. The constructor pulls the current accounting type, file name and
 * use-current flag from the server and copies them into JVM system properties. It then asks the
 * server for all system properties and fills the account-ID fields from system property constants.
 * Callers edit fields through the setters or the AccountType-keyed setAccountID, then call save,
 * which checks isValid, sends a reset and a change request, and reads the file settings back from
 * the reply. accountingSystemConnect applies the type and file as a temporary setting, and
 * failures that come from a reply or an exception leave their text in errorMessage.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.Util;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.AccountingTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.io.Serializable;

/**
 * Implementing the constant interfaces lets their constants, such as MSG_RESPONSE, be used
 * unqualified. Being Serializable, the non-transient fields, including the error text and the last
 * connected file name, travel with the object, while the event manager is looked up on each call.
 */
public class SelectASManager implements MesgConst, AccountingConst, Serializable {

    /**
     * Text of the last failure. It starts empty and is overwritten by later failures, but a later
     * success does not clear it, so an old message can remain.
     */
    private String errorMessage;
    /**
     * accountingType and accountingFilename are the settings being edited. curAccountingFilename
     * records the file name for which accountingSystemConnect last sent a reset. It starts empty,
     * so a first connect with an empty or null file name sends no reset.
     */
    private String accountingType = "", accountingFilename = "", curAccountingFilename = "";
    /**
     * When useCurrentQBFile is true, save sends no file name and isValid accepts an empty one.
     * When createAccounts is true, save sends no account IDs and isValid skips every account
     * check.
     */
    private boolean useCurrentQBFile = true, createAccounts = true;
    /**
     * Each account ID uses -1 for unset, the value isValid tests for, and loadDefaultAccounts
     * replaces all of them from system properties. inventoryLocationID is saved but never checked
     * by isValid and has no AccountType constant.
     */
    private int accountsPayableAccountID = -1, accountsReceivableAccountID = -1, holdingAccountID = -1, undepositedFundsAccountID = -1, capitalEquipmentAccountID = -1, internalUseAccountID = -1, nonInventoryAccountID = -1, serviceAccountID = -1, laborAccountID = -1, customerPrepaymentAccountId =-1, overheadAccountID = -1, salesRetailAccountID = -1, salesTaxAccountID = -1, discountIncomeAccountID = -1, discountExpenseAccountID = -1, miscExpenseAccountID = -1, shippingIncomeAccountID = -1, shippingExpenseAccountID = -1, shippingAccrualAccountID = -1, inventoryAssetAccountID = -1, costOfGoodsSoldAccountID = -1, inventoryAdjustmentAccountID = -1, scrappedInventoryAccountID = -1, costVarianceAccountID = -1, inventoryLocationID = -1;
    /**
     * Loaded from system properties and sent back by save as the text "true" or "false"; this
     * class has no setter for it.
     */
    private boolean mapCustomers = false;

    public SelectASManager() {
        errorMessage = "";
        // The load runs inside the constructor, so creating the object blocks on server round
        // trips. Its boolean result is dropped: a failure shows only through errorMessage, with
        // the fields left at their defaults.
        loadData();
    }

    /**
     * Fetched fresh on each call instead of being kept in a field, so the manager is not part of
     * this object's serialized state.
     */
    public EVEManager getEveManager() {
        return EVEManagerUtil.getEveManager();
    }

    /**
     * Sends a request for all system properties and blocks for the reply. It returns what
     * handleEvent gives for that reply, and both callers ignore the result.
     */
    private boolean reloadSysProperties() {
        EventLocation src = getEveManager().getSourceLocation("moduleCommander", "getSystemProperties");
        EventLocation dest = getEveManager().getDestLocation(MethodConst.GET_ALL_SYSPROPERTIES);

        EVEvent event = EVEventUtil.createEvent(src, dest, 101, 1);
        EVEvent reply = getEveManager().sendAndWait(event);

        return getEveManager().handleEvent(reply);
    }

    /**
     * Issues the reload first, then overwrites every account ID, the customer-mapping flag and the
     * inventory location from system property constants, replacing any values set through setters.
     * It returns true on every path, whatever the reload reply was.
     */
    public boolean loadDefaultAccounts() {
        reloadSysProperties();

        accountsPayableAccountID = SystemPropertyConst.ACCOUNT_PAYABLE_ID.getInt();
        accountsReceivableAccountID = SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getInt();
        holdingAccountID = SystemPropertyConst.ACCOUNT_HOLDING_ID.getInt();
        undepositedFundsAccountID = SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getInt();
        capitalEquipmentAccountID = SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getInt();
        internalUseAccountID = SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getInt();
        nonInventoryAccountID = SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getInt();
        serviceAccountID = SystemPropertyConst.ACCOUNT_SERVICE_ID.getInt();
        laborAccountID = SystemPropertyConst.ACCOUNT_LABOR_ID.getInt();
        customerPrepaymentAccountId = SystemPropertyConst.ACCOUNT_CUSTOMER_PREPAYMENT_ID.getInt();
        overheadAccountID = SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getInt();
        salesRetailAccountID = SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getInt();
        salesTaxAccountID = SystemPropertyConst.ACCOUNT_SALES_TAX_ID.getInt();
        discountIncomeAccountID = SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getInt();
        discountExpenseAccountID = SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getInt();
        miscExpenseAccountID = SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getInt();
        shippingIncomeAccountID = SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getInt();
        shippingExpenseAccountID = SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getInt();
        shippingAccrualAccountID = SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getInt();
        inventoryAssetAccountID = SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getInt();
        costOfGoodsSoldAccountID = SystemPropertyConst.ACCOUNT_COGS_ID.getInt();
        inventoryAdjustmentAccountID = SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getInt();
        scrappedInventoryAccountID = SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getInt();
        costVarianceAccountID = SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getInt();
        // The customer-mapping flag and the inventory location come from the same source and are
        // overwritten together with the IDs.
        mapCustomers = SystemPropertyConst.ACCOUNTING_MAP_CUSTOMERS.getBoolean();
        inventoryLocationID = SystemPropertyConst.ACCOUNTING_INVENTORY_LOCATIONID.getInt();
        return true;
    }

    /**
     * Reads the accounting type, file name and use-current flag from the server, mirrors them into
     * JVM system properties, then loads the account IDs. It returns false, leaving those settings
     * untouched, when no reply comes back or the reply is not a normal response.
     */
    private boolean loadData() {
        EVEvent event = getEveManager().createRequest(MethodConst.GET_ACCOUNTING_INFO);
        EVEvent response = getEveManager().sendAndWait(event);
        // A null reply means nothing came back, so it is checked before getMessageType is called
        // on it.
        if (response == null) {
            errorMessage = "Did not get a response back from getAccountingInfo.";
            FBLogger.error(errorMessage);
            return false;
        }
        // Any message type other than MSG_RESPONSE is treated as an error reply, and its message
        // is extracted into errorMessage.
        if (response.getMessageType() != MSG_RESPONSE) {
            errorMessage = ErrorHandler.getJustTheErrorMessage(response);
            FBLogger.error(errorMessage);
            return false;
        }

        accountingFilename = (String) response.get(PropertyConst.ACCOUNTING_FILENAME.getName());
        // The reply must hold a Boolean under this key, because the cast result is unboxed into
        // the primitive field.
        useCurrentQBFile = (Boolean) response.get(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName());
        // An empty file name forces use of the current file. For example, a reply with file "" and
        // flag false leaves useCurrentQBFile true, which keeps the pair acceptable to isValid.
        if (Util.isEmpty(accountingFilename))
            useCurrentQBFile = true;

        accountingType = (String) response.get(SystemPropertyConst.ACCOUNTING_TYPE.getName());

        // System.setProperty throws NullPointerException on a null value, so the type and file
        // name are copied only when present.
        if (accountingType != null)
            System.setProperty(SystemPropertyConst.ACCOUNTING_TYPE.getName(), accountingType);

        if (accountingFilename != null)
            System.setProperty(PropertyConst.ACCOUNTING_FILENAME.getName(), accountingFilename);

        // The flag is a primitive and always has a value, so it is written unconditionally as
        // "true" or "false".
        System.setProperty(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), Boolean.toString(useCurrentQBFile));
        // Account IDs load only after the file settings succeed; on the failure returns above they
        // stay at -1.
        loadDefaultAccounts();
        return true;
    }

    /**
     * Validates, resets the accounting link, sends the edited settings and asks for a system
     * property reload. It returns false if validation fails or if the change request gets no
     * normal response.
     */
    public boolean save() {
        if (!isValid()) {
            errorMessage = "The accounting system configuration was not valid.";
            FBLogger.info(errorMessage);
            return false;
        }

        // The reset is sent before the change, and its failure is only logged: save goes on to the
        // change request either way.
        EVEvent resetRequest = getEveManager().createRequest(MethodConst.RESET_ACCOUNTING);
        EVEvent resetResponse = getEveManager().sendAndWait(resetRequest);
        if (resetResponse == null) {
            FBLogger.error(MethodConst.RESET_ACCOUNTING.getMethodName() + " did not get a response back.");
        } else if (resetResponse.getMessageType() != MSG_RESPONSE) {
            FBLogger.error(MethodConst.RESET_ACCOUNTING.getMethodName() + ErrorHandler.getJustTheErrorMessage(resetResponse));
        }

        // Type, use-current flag, inventory location, customer mapping and the
        // use-default-accounts flag are always sent. The file name and account IDs are added only
        // in the branches below.
        EVEvent changeRequest = getEveManager().createRequest(MethodConst.CHANGE_ACCOUNTING_INFO);
        changeRequest.add(SystemPropertyConst.ACCOUNTING_TYPE.getName(), getAccountingType());
        changeRequest.add(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), useCurrentQBFile);
        // With useCurrentQBFile true no file name is sent, so the server keeps whatever it holds.
        if (!useCurrentQBFile) {
            String acctFilename = getAccountingFilename();
            changeRequest.add(PropertyConst.ACCOUNTING_FILENAME.getName(), acctFilename);
        }
        changeRequest.add(SystemPropertyConst.ACCOUNTING_INVENTORY_LOCATIONID.getName(), inventoryLocationID);
        // mapCustomers goes as text, while the other two flags go as booleans and the location as
        // an int.
        changeRequest.add(SystemPropertyConst.ACCOUNTING_MAP_CUSTOMERS.getName(), Boolean.toString(mapCustomers));
        // createAccounts is sent under the use-default-accounts key; when it is false, the
        // explicit IDs follow.
        changeRequest.add(SystemPropertyConst.ACCOUNTING_USE_DEFAULT_ACCOUNTS.getName(), createAccounts);
        // Every ID is sent as decimal text, so an unset one goes as "-1". isValid has already
        // rejected -1 for each ID it requires, but holding, sales tax and customer prepayment may
        // still be -1 when the matching integrated type is absent.
        if (!createAccounts) {
            changeRequest.add(SystemPropertyConst.ACCOUNT_PAYABLE_ID.getName(), Integer.toString(accountsPayableAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_RECEIVABLE_ID.getName(), Integer.toString(accountsReceivableAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_HOLDING_ID.getName(), Integer.toString(holdingAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getName(), Integer.toString(undepositedFundsAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_CAPITAL_EQUIPMENT_ID.getName(), Integer.toString(capitalEquipmentAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_INTERNAL_USE_ID.getName(), Integer.toString(internalUseAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_NON_INVENTORY_ID.getName(), Integer.toString(nonInventoryAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_SERVICE_ID.getName(), Integer.toString(serviceAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_LABOR_ID.getName(), Integer.toString(laborAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_CUSTOMER_PREPAYMENT_ID.getName(), Integer.toString(customerPrepaymentAccountId));
            changeRequest.add(SystemPropertyConst.ACCOUNT_OVERHEAD_ID.getName(), Integer.toString(overheadAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), Integer.toString(salesRetailAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_SALES_TAX_ID.getName(), Integer.toString(salesTaxAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_DISCOUNT_INCOME_ID.getName(), Integer.toString(discountIncomeAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(), Integer.toString(discountExpenseAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), Integer.toString(miscExpenseAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_SHIPPING_EXPENSE_ID.getName(), Integer.toString(shippingExpenseAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), Integer.toString(shippingAccrualAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName(), Integer.toString(shippingIncomeAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(), Integer.toString(inventoryAssetAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_COGS_ID.getName(), Integer.toString(costOfGoodsSoldAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_INVENTORY_ADJUSTMENT_ID.getName(), Integer.toString(inventoryAdjustmentAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_SCRAPPED_INVENTORY_ID.getName(), Integer.toString(scrappedInventoryAccountID));
            changeRequest.add(SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), Integer.toString(costVarianceAccountID));
        }

        // Only the change step can fail save after validation. On a null or error reply the
        // in-memory fields keep their edited values.
        EVEvent changeResponse = getEveManager().sendAndWait(changeRequest);
        if (changeResponse == null) {
            errorMessage = "Did not get a response back from changeAccountingInfo.";
            FBLogger.error(errorMessage);
            return false;
        }
        if (changeResponse.getMessageType() != MSG_RESPONSE) {
            // Prefixing with "" turns a null message into the text "null" instead of leaving
            // errorMessage null.
            errorMessage = "" + ErrorHandler.getJustTheErrorMessage(changeResponse);
            FBLogger.error(MethodConst.CHANGE_ACCOUNTING_INFO.getMethodName() + " " + errorMessage);
            return false;
        }

        // The server's reply sets the stored file name and flag. The file name may come back null,
        // which accountingSystemConnect later treats as empty.
        accountingFilename = (String) changeResponse.get(PropertyConst.ACCOUNTING_FILENAME.getName());
        // Boolean.valueOf yields true only for the text "true", ignoring case; a missing value or
        // any other text gives false.
        useCurrentQBFile = Boolean.valueOf(changeResponse.getString(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName()));

        // The reload is requested only after the change is accepted. Its result is not checked,
        // and save returns true.
        reloadSysProperties();
        return true;
    }

    /**
     * Checks whether the accounting configuration is complete.
     */
    public boolean isValid() {
        // A type is required, and a file name is required unless the current file is used.
        // Example: type "A", useCurrentQBFile false and file "" give false; the same with
        // useCurrentQBFile true passes on to the account checks.
        if (Util.isEmpty(accountingType) || !(useCurrentQBFile || !Util.isEmpty(accountingFilename)))
            return false;

        // Account IDs are checked only when explicit accounts are chosen; with createAccounts
        // true, the result depends on the first rule alone.
        if (!createAccounts) {

            // Payable and receivable are always required here. Holding is required only when
            // AccountingTypeConst.XERO or QBO reports isIntegrated, and sales tax only for XERO.
            if (accountsPayableAccountID == -1 || accountsReceivableAccountID == -1 || (holdingAccountID == -1 && (AccountingTypeConst.XERO.isIntegrated() || AccountingTypeConst.QBO.isIntegrated())) || (salesTaxAccountID == -1 && AccountingTypeConst.XERO.isIntegrated())) {
                return false;
            }

            // Customer prepayment, like sales tax, is required only when XERO is integrated; the
            // other six IDs in this group are always required.
            if (undepositedFundsAccountID == -1 || capitalEquipmentAccountID == -1
                    || internalUseAccountID == -1 || nonInventoryAccountID == -1 || serviceAccountID == -1 || laborAccountID == -1 || (customerPrepaymentAccountId == -1 && AccountingTypeConst.XERO.isIntegrated()))  {
                return false;
            }
            // Each group returns false at the first -1 it finds, and every group must pass to
            // reach true.
            if (overheadAccountID == -1 || salesRetailAccountID == -1 || discountIncomeAccountID == -1 || discountExpenseAccountID == -1 || miscExpenseAccountID == -1) {
                return false;
            }
            if (shippingAccrualAccountID == -1 || shippingExpenseAccountID == -1 || shippingIncomeAccountID == -1) {
                return false;
            }
            // inventoryLocationID is not among these checks, so any value passes.
            if (inventoryAssetAccountID == -1 || costOfGoodsSoldAccountID == -1 || inventoryAdjustmentAccountID == -1 || scrappedInventoryAccountID == -1 || costVarianceAccountID == -1) {
                return false;
            }

            return true;

        } else {
            return true;
        }
    }

    /**
     * Applies the edited type and file as a temporary accounting setting on the server. It first
     * sends a reset whenever the file name differs from the one last connected. It returns false
     * on missing settings, a failed temporary setting, or any runtime exception from either
     * exchange.
     */
    public boolean accountingSystemConnect() {
        if (Util.isEmpty(accountingType)) {
            return false;
        }
        // These two early returns leave errorMessage unchanged.
        if (!useCurrentQBFile && Util.isEmpty(accountingFilename)) {
            return false;
        }
        // A null file name is replaced by empty in the field itself, so both the comparison and
        // the request below see a non-null value.
        if (accountingFilename == null) {
            accountingFilename = "";
        }
        // Example: curAccountingFilename "" and file name "b" send a reset and record "b"; a
        // second call with "b" skips the reset.
        if (!accountingFilename.equals(curAccountingFilename)) {
            EVEvent request = getEveManager().createRequest(MethodConst.RESET_ACCOUNTING);
            try {
                EVEvent response = getEveManager().sendAndWait(request);
                // A reset that returns an error reply is only logged; the file name is still
                // recorded and the call goes on.
                if (response.getMessageType() != MSG_RESPONSE) {
                    FBLogger.error(ErrorHandler.getJustTheErrorMessage(response));
                }
            } catch (RuntimeException e) {
                // A runtime exception during the reset ends the call before curAccountingFilename
                // is updated, so the next call tries the reset again.
                errorMessage = e.getMessage();
                return false;
            }
            curAccountingFilename = accountingFilename;
        }

        // The temporary setting carries only the type, flag and file name; account IDs are not
        // part of it.
        EVEvent request = getEveManager().createRequest(MethodConst.SET_ACCOUNTING_TEMP);
        request.add(SystemPropertyConst.ACCOUNTING_TYPE.getName(), accountingType);
        request.add(SystemPropertyConst.ACCOUNTING_USE_CURRENT.getName(), useCurrentQBFile);
        // The file name is sent even when useCurrentQBFile is true, unlike in save.
        request.add(PropertyConst.ACCOUNTING_FILENAME.getName(), accountingFilename);
        try {
            EVEvent response = getEveManager().sendAndWait(request);

            // An error reply here fails the call, unlike the reset above.
            if (response.getMessageType() != MSG_RESPONSE) {
                errorMessage = ErrorHandler.getJustTheErrorMessage(response);
                FBLogger.error(errorMessage);
                return false;
            }
        } catch (RuntimeException e) {
            errorMessage = e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Asks the server whether accounting was configured before. It returns true only for a normal
     * response, and both failure kinds are logged as warnings rather than errors.
     */
    public boolean configuredBefore() {
        EVEvent request = getEveManager().createRequest(MethodConst.ACCOUNTING_CONFIG_BEFORE);
        EVEvent response = getEveManager().sendAndWait(request);
        // A null reply is checked before its message type is read.
        if (response == null) {
            errorMessage = "Did not get a response back from ConfigBefore.";
            FBLogger.warn(errorMessage);
            return false;
        }

        if (response.getMessageType() != MSG_RESPONSE) {
            errorMessage = ErrorHandler.getJustTheErrorMessage(response);
            FBLogger.warn(errorMessage);
            return false;
        }
        return true;
    }

    /**
     * @return the accountingType
     */
    public String getAccountingType() {
        return accountingType;
    }

    /**
     * @param accountingType the accountingType to set
     */
    public void setAccountingType(String accountingType) {
        this.accountingType = accountingType;
    }

    /**
     * @return the accountingFilename
     */
    public String getAccountingFilename() {
        return accountingFilename;
    }

    /**
     * @param accountingFilename the accountingFilename to set
     */
    public void setAccountingFilename(String accountingFilename) {
        this.accountingFilename = accountingFilename;
    }

    /**
     * @return the accountsPayableAccountID
     */
    public int getAccountsPayableAccountID() {
        return accountsPayableAccountID;
    }

    /**
     * @param accountsPayableAccountID the accountsPayableAccountID to set
     */
    public void setAccountsPayableAccountID(int accountsPayableAccountID) {
        this.accountsPayableAccountID = accountsPayableAccountID;
    }

    /**
     * @return the accountsReceivableAccountID
     */
    public int getAccountsReceivableAccountID() {
        return accountsReceivableAccountID;
    }

    /**
     * @param accountsReceivableAccountID the accountsReceivableAccountID to set
     */
    public void setAccountsReceivableAccountID(int accountsReceivableAccountID) {
        this.accountsReceivableAccountID = accountsReceivableAccountID;
    }

    /**
     * @return the holdingAccountID
     */
    public int getHoldingAccountID() {
        return holdingAccountID;
    }

    /**
     * @param holdingAccountID the holdingAccountID to set
     */
    public void setHoldingAccountID(int holdingAccountID) {
        this.holdingAccountID = holdingAccountID;
    }

    public int getCostOfGoodsSoldAccountID() {
        return costOfGoodsSoldAccountID;
    }

    public void setCostOfGoodsSoldAccountID(int costOfGoodsSoldAccountID) {
        this.costOfGoodsSoldAccountID = costOfGoodsSoldAccountID;
    }


    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return the inventoryAssetAccountID
     */
    public int getInventoryAssetAccountID() {
        return inventoryAssetAccountID;
    }

    /**
     * @param inventoryAssetAccountID the inventoryAssetAccountID to set
     */
    public void setInventoryAssetAccountID(int inventoryAssetAccountID) {
        // The inequality guard ends in the same state as a plain assignment; like the other
        // guarded setters, it does no other work.
        if (this.inventoryAssetAccountID != inventoryAssetAccountID) {
            this.inventoryAssetAccountID = inventoryAssetAccountID;
        }
    }

    /**
     * @return the salesRetailAccountID
     */
    public int getSalesRetailAccountID() {
        return salesRetailAccountID;
    }

    /**
     * @param salesRetailAccountID the salesRetailAccountID to set
     */
    public void setSalesRetailAccountID(int salesRetailAccountID) {
        if (this.salesRetailAccountID != salesRetailAccountID) {
            this.salesRetailAccountID = salesRetailAccountID;
        }
    }

    /**
     * @return the shippingExpenseAccountID
     */
    public int getShippingExpenseAccountID() {
        return shippingExpenseAccountID;
    }

    /**
     * @param shippingExpenseAccountID the shippingExpenseAccountID to set
     */
    public void setShippingExpenseAccountID(int shippingExpenseAccountID) {
        if (this.shippingExpenseAccountID != shippingExpenseAccountID) {
            this.shippingExpenseAccountID = shippingExpenseAccountID;
        }
    }

    /**
     * @return the shippingAccrualAccountID
     */
    public int getShippingAccrualAccountID() {
        return shippingAccrualAccountID;
    }

    /**
     * @param shippingAccrualAccountID the shippingAccrualAccountID to set
     */
    public void setShippingAccrualAccountID(int shippingAccrualAccountID) {
        if (this.shippingAccrualAccountID != shippingAccrualAccountID) {
            this.shippingAccrualAccountID = shippingAccrualAccountID;
        }
    }

    /**
     * @return the shippingIncomeAccountID
     */
    public int getShippingIncomeAccountID() {
        return shippingIncomeAccountID;
    }

    /**
     * @param shippingIncomeAccountID the shippingIncomeAccountID to set
     */
    public void setShippingIncomeAccountID(int shippingIncomeAccountID) {
        if (this.shippingIncomeAccountID != shippingIncomeAccountID) {
            this.shippingIncomeAccountID = shippingIncomeAccountID;
        }
    }


    /**
     * @return the inventoryAdjustmentAccountID
     */
    public int getInventoryAdjustmentAccountID() {
        return inventoryAdjustmentAccountID;
    }

    /**
     * @param inventoryAdjustmentAccountID the inventoryAdjustmentAccountID to
     * set
     */
    public void setInventoryAdjustmentAccountID(int inventoryAdjustmentAccountID) {
        this.inventoryAdjustmentAccountID = inventoryAdjustmentAccountID;
    }

    /**
     * @return the scrappedInventoryAccountID
     */
    public int getScrappedInventoryAccountID() {
        return scrappedInventoryAccountID;
    }

    /**
     * @param scrappedInventoryAccountID the scrappedInventoryAccountID to set
     */
    public void setScrappedInventoryAccountID(int scrappedInventoryAccountID) {
        this.scrappedInventoryAccountID = scrappedInventoryAccountID;
    }

    /**
     * @return the costVarianceAccountID
     */
    public int getCostVarianceAccountID() {
        return costVarianceAccountID;
    }

    /**
     * @param costVarianceAccountID the costVarianceAccountID to set
     */
    public void setCostVarianceAccountID(int costVarianceAccountID) {
        this.costVarianceAccountID = costVarianceAccountID;
    }


    /**
     * @return the internalUseAccountID
     */
    public int getInternalUseAccountID() {
        return internalUseAccountID;
    }

    /**
     * @param internalUseAccountID the internalUseAccountID to set
     */
    public void setInternalUseAccountID(int internalUseAccountID) {
        if (this.internalUseAccountID != internalUseAccountID) {
            this.internalUseAccountID = internalUseAccountID;
        }
    }

    /**
     * @return the nonInventoryAccountID
     */
    public int getNonInventoryAccountID() {
        return nonInventoryAccountID;
    }

    /**
     * @param nonInventoryAccountID the nonInventoryAccountID to set
     */
    public void setNonInventoryAccountID(int nonInventoryAccountID) {
        if (this.nonInventoryAccountID != nonInventoryAccountID) {
            this.nonInventoryAccountID = nonInventoryAccountID;
        }
    }

    /**
     * @return the serviceAccountID
     */
    public int getServiceAccountID() {
        return serviceAccountID;
    }

    /**
     * @param serviceAccountID the serviceAccountID to set
     */
    public void setServiceAccountID(int serviceAccountID) {
        if (this.serviceAccountID != serviceAccountID) {
            this.serviceAccountID = serviceAccountID;
        }
    }


    /**
     * @return the capitalEquipmentAccountID
     */
    public int getCapitalEquipmentAccountID() {
        return capitalEquipmentAccountID;
    }

    /**
     * @param capitalEquipmentAccountID the capitalEquipmentAccountID to set
     */
    public void setCapitalEquipmentAccountID(int capitalEquipmentAccountID) {
        if (this.capitalEquipmentAccountID != capitalEquipmentAccountID) {
            this.capitalEquipmentAccountID = capitalEquipmentAccountID;
        }
    }


    /**
     * @return the discountIncomeAccountID
     */
    public int getDiscountIncomeAccountID() {
        return discountIncomeAccountID;
    }

    /**
     * @param discountIncomeAccountID the discountIncomeAccountID to set
     */
    public void setDiscountIncomeAccountID(int discountIncomeAccountID) {
        if (this.discountIncomeAccountID != discountIncomeAccountID) {
            this.discountIncomeAccountID = discountIncomeAccountID;
        }
    }

    /**
     * @return the discountExpenseAccountID
     */
    public int getDiscountExpenseAccountID() {
        return discountExpenseAccountID;
    }

    /**
     * @param discountExpenseAccountID the discountExpenseAccountID to set
     */
    public void setDiscountExpenseAccountID(int discountExpenseAccountID) {
        if (this.discountExpenseAccountID != discountExpenseAccountID) {
            this.discountExpenseAccountID = discountExpenseAccountID;
        }
    }

    /**
     * @return the miscExpenseAccountID
     */
    public int getMiscExpenseAccountID() {
        return miscExpenseAccountID;
    }

    /**
     * @param miscExpenseAccountID the miscExpenseAccountID to set
     */
    public void setMiscExpenseAccountID(int miscExpenseAccountID) {
        if (this.miscExpenseAccountID != miscExpenseAccountID) {
            this.miscExpenseAccountID = miscExpenseAccountID;

        }
    }

    /**
     * @return the laborAccountID
     */
    public int getLaborAccountID() {
        return laborAccountID;
    }

    /**
     * @param laborAccountID the laborAccountID to set
     */
    public void setLaborAccountID(int laborAccountID) {
        if (this.laborAccountID != laborAccountID) {
            this.laborAccountID = laborAccountID;

        }
    }

    /**
     * @return the customerPrepaymentAccountId
     */
    public int getCustomerPrepaymentAccountId() {
        return customerPrepaymentAccountId;
    }

    /**
     * @param customerPrepaymentAccountId the customerPrepaymentAccountId to set
     */
    public void setCustomerPrepaymentAccountId(int customerPrepaymentAccountId) {
        if (this.customerPrepaymentAccountId != customerPrepaymentAccountId) {
            this.customerPrepaymentAccountId = customerPrepaymentAccountId;

        }
    }

    /**
     * @return the overheadAccountID
     */
    public int getOverheadAccountID() {
        return overheadAccountID;
    }

    /**
     * @param overheadAccountID the overheadAccountID to set
     */
    public void setOverheadAccountID(int overheadAccountID) {
        if (this.overheadAccountID != overheadAccountID) {
            this.overheadAccountID = overheadAccountID;
        }
    }


    /**
     * @return the undepositedFundsAccountID
     */
    public int getUndepositedFundsAccountID() {
        return undepositedFundsAccountID;
    }

    /**
     * @param undepositedFundsAccountID the undepositedFundsAccountID to set
     */
    public void setUndepositedFundsAccountID(int undepositedFundsAccountID) {
        this.undepositedFundsAccountID = undepositedFundsAccountID;
    }

    public int getSalesTaxAccountID() {
        return salesTaxAccountID;
    }

    public void setSalesTaxAccountID(int salesTaxAccountID) {
        this.salesTaxAccountID = salesTaxAccountID;
    }

    /**
     * Routes an ID to the matching field setter. Every AccountType constant has a case, and since
     * there is no default, a constant without a case would leave all fields unchanged. A null type
     * throws NullPointerException when switched on.
     */
    public void setAccountID(int id, AccountType type) {
        switch (type) {
            case AccountsPayable:
                setAccountsPayableAccountID(id);
                break;
            case AccountsReceivable:
                setAccountsReceivableAccountID(id);
                break;
            case Holding:
                setHoldingAccountID(id);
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
            case SalesTax:
                setSalesTaxAccountID(id);
                break;
            case CustomerPrepayment:
                setCustomerPrepaymentAccountId(id);
                break;
        }
    }

    public boolean isCreateAccounts() {
        return createAccounts;
    }

    public void setCreateAccounts(boolean createAccounts) {
        this.createAccounts = createAccounts;
    }

    public boolean isUseCurrentQBFile() {
        return useCurrentQBFile;
    }

    public void setUseCurrentQBFile(boolean useCurrentQBFile) {
        this.useCurrentQBFile = useCurrentQBFile;
    }

    /**
     * @param type the account type
     * @return the Account ID, or 0 for an unknown type
     */
    public int getAccountID(AccountType type){
        // Mirrors setAccountID: each constant returns its field, so -1 means never set or loaded
        // as -1.
        switch (type) {
            case AccountsPayable:
                return getAccountsPayableAccountID();
            case AccountsReceivable:
                return getAccountsReceivableAccountID();
            case Holding:
                return getHoldingAccountID();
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
            case SalesTax:
                return getSalesTaxAccountID();
            case CustomerPrepayment:
                return getCustomerPrepaymentAccountId();
            // No current constant reaches this, since all are cased, and a null type throws before
            // getting here.
            default:
                return 0;
        }
    }

    /**
     * Keys for setAccountID and getAccountID, one for each account-ID field except
     * inventoryLocationID. The constant names, InternelUse included, are matched in those switches
     * exactly as written.
     */
    public enum AccountType {

        AccountsPayable,
        AccountsReceivable,
        Holding,
        UndepositedFunds,
        CapitalEquipment,
        InternelUse,
        NonInventory,
        Service,
        Labor,
        CustomerPrepayment,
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
        CostVariance,
        SalesTax
    }
}
