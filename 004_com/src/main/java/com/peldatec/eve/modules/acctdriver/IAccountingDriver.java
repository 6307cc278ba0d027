/*
 * Declares what an accounting backend driver offers the rest of the application: separate import
 * and export drivers, a company file name and database manager, a connect and close lifecycle, and
 * operations that read accounts or write bills, vendor credits, item receipts and inventory
 * adjustments. Most operations report success as a boolean. A detailed reason is read through the
 * error message and error code getters, which callers can also set or clear. Sales tax, class and
 * inventory tracking flags and the tax code references are pushed in through setters.
 */
package com.peldatec.eve.modules.acctdriver;

import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.QBAccount;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBUtil;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbo.Customer;
import com.dortevia.qbfc.jibx.account.AccountRet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.springframework.context.ApplicationContext;

public interface IAccountingDriver {
    /**
     * Import and export work are split into two further interfaces reached through these getters,
     * so a caller holds one driver object and asks it for the side it needs.
     */
    public IAccountingImportDriver getImportDriver();

    public IAccountingExportDriver getExportDriver();

    public void setUseCurrent(boolean isEnterprise);

    public String getCompanyFilename();

    public void setCompanyFilename(String file);

    public DBManager getDbManager();

    public void setApplicationContext(ApplicationContext context);

    public boolean connect();

    public void closeConnection();

    public void onClose();

    public ArrayList<QBAccount> getAccountList();

    public String getErrorMessage();

    public int getErrorCode();

    public boolean insureItems(ASAccountRecord[] asAccountRecords);

    public boolean createBill(IOrder order);

    public boolean createVendorCredit(IOrder order);

    public boolean adjustInventory(
            int reason,
            Money cost,
            String txnNum,
            Date date,
            ASAccountRecord debitAcct,
            ASAccountRecord creditAcct,
            boolean adjustQty,
            String reasonName,
            IOrderItem orderItem,
            CustomerRecord customer,
            AddressRecord customerLocation);

    public boolean configuredBefore();

    public JournalEntry getJournalEntry(String entryID);

    public Date getLastRestoreTime();

    /**
     * The accounts found come back through the two lists the caller passes in, one for new and one
     * for edited accounts; the boolean result carries no account data.
     */
    public boolean getModifiedAccounts(Date date, ArrayList<QBAccount> newAccts, ArrayList<QBAccount> editAccts);

    public boolean beforeExport();

    public AccountRet createAccount(String name, String accountType, String groupName);

    /**
     * isActive is a boxed Boolean, so null can be passed, and failures surface as a thrown
     * Exception rather than as a false result.
     */
    public void modifyAccount(ASAccountRecord account, String name, Boolean isActive) throws Exception;

    public boolean createItemReceipts(Collection<IOrder> receipts);

    public AccountRet getAccount(String name);

    public boolean isConnected();

    public void setErrorMessage(String message);

    public QBUtil getQBUtil();

    public void setCurTrackingSalesTax(boolean curTrackingSalesTax);

    public void setNonTaxableSalesTaxCodeRef(String nonTaxableSalesTaxCodeRef);

    public void setTaxableSalesTaxCodeRef(String taxableSalesTaxCode);

    public String getNonTaxableSalesTaxCodeRef();

    public void setCurTrackingClasses(boolean curTrackingClasses);

    public void setCurTrackingInventory(boolean curTrackingInventory);

    public void setAccountingModule(AccountingModule accountingModule);

    public AccountingModule getEVEModule();

    public Customer getCustomerBalance(Customer customerQB) throws Exception;

    /**
     * The deprecated overload takes an AddressRecord, while the one below takes an Address from
     * the fbdata package for the same customer record.
     */
    @Deprecated
    public IEntity getEntity(CustomerRecord cr, AddressRecord ar);

    public IEntity getEntity(CustomerRecord cr, Address custAddr);

    public void clearErrorMessage();
}
