/*
 * Declares the write side of an accounting driver: creating invoices, sales receipts, credit
 * memos, payments and journal entries; making sure customers, vendors and sales reps exist; and
 * deleting or editing transactions already posted. Each write call reports success as a boolean.
 * Transactions to delete are addressed by their transaction ID string.
 */
package com.peldatec.eve.modules.acctdriver;

import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IPayment;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.JournalLine;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.util.Money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface IAccountingExportDriver
{
    /**
     * Besides the order, an invoice takes the lists of POS transaction and post records tied to
     * it.
     */
    public boolean createInvoice(IOrder order, ArrayList<POSTransactionRecord> txnList, ArrayList<PostRecord> postList);

    public boolean createSalesReceipt(IOrder order);

    public boolean createSalesReceipt(IOrder order, boolean calculateSalesReceipt);

    public boolean createCreditMemo(IOrder order);

    public boolean createPayments(List<IPayment> payments);

    public boolean insureCustomerExists(IEntity entity, boolean import2Quickbooks);

    public boolean insureVendorExists(IEntity vendor);

    public boolean createJournalEntries(Collection<JournalEntry> addJournalEntries);

    public boolean createJournalEntry(List<JournalLine> journalLines);

    public boolean deleteJournalEntry(String journalEntryID);

    public boolean deleteItemReceipt(String transID);

    /**
     * itemInvKey is a StringBuilder, which an implementation can append to, and the vendor name
     * and serial lists go alongside the transaction ID.
     */
    public boolean deleteItemReceiptLines(String transID, StringBuilder itemInvKey, List<String> vndNames, List<String> serials);

    /**
     * Delete a bill by transaction ID.
     *
     * @param txnID BillID
     * @return boolean
     */
    public boolean deleteBill(String txnID);

    public boolean deleteBillLines(String txnID, StringBuilder itemInvKey, List<String> vndNames, List<String> serials);

    public boolean deleteInvoice(String transID, List<String> serials);

    public boolean deleteCreditMemo(String transID, List<String> serials);

    public boolean deleteSalesReceipt(String transID, List<String> serials);

    /**
     * The change is given as two account names, an amount and a debit flag, not as journal line
     * objects.
     */
    public boolean editJournalEntry(
            String journalID,
            String otherQuickBooksAccountName,
            String quickBooksAccountName,
            Money amount,
            boolean debit
            );

    public boolean insureSalesmanExists(SysUserRecord user, String internalName);

    public String getSalesRepListID(String internalName);
}
