/*
 * Declares the accessors of an order, extending IPosted: customer and vendor with their addresses,
 * ship-to and bill-to addresses, memo, dates and numbers, sales tax settings, payment terms,
 * receivable and payable accounts, carrier, FOB point, sales rep details, totals and an attached
 * IPayment. Apart from add, the setters cover only the posted flag, date posted, transaction id
 * and number, edit sequence, reference number, and currency rate and id.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.util.Money;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.vendor.VendorFpo;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface IOrder extends IPosted
{
    public int getId();

    public void add(IOrderItem item);

    /**
     * Returns a raw Iterator with no element type, while getItemList offers a List typed as
     * IOrderItem.
     */
    public Iterator getItemIterator();

    public AddressFpo getCustomerAddress();

    public CustomerFpo getCustomerFPO();

    public AddressFpo getVendorAddress();

    public VendorFpo getVendorFPO();

    public AddressFpo getShipToAddress();

    public AddressFpo getBillToAddress();

    public String getMemo();

    public Date getDate();

    public String getCustomerPONumber();

    public String getNum();

    public boolean isTrackingSalesTax();

    public String getSalesTaxRef();

    public double getSalesTaxRate();

    public String getCustomerSalesTaxRef();

    public boolean isPosted();

    public void setPosted(boolean posted);

    public PaymentTermsFpo getPaymentTermsFpo();

    public String getPaymentTerm();

    public AsAccountFpo getAccountsReceivable();

    public AsAccountFpo getAccountsPayable();

    public String getCarrier();

    public String getFOBPoint();

    public String getSalesRep();

    public String getSalesRepInitials();

    public SysUserFpo getSalesRepSysUser();

    public String getQbClass();

    public int getNumOfRequests();

    public int incNumOfRequests();

    /**
     * getTotal and getCurrencyTotal both return Money; getCurrencyRate and getCurrencyId below
     * carry the currency details.
     */
    public Money getTotal();

    public Money getCurrencyTotal();

    public String getSalesTaxAgency();

    public IPayment getPayment();

    public Date getDatePosted();

    public void setDatePosted(Date datePosted);

    /**
     * getTransactionID returns an int and is a separate member from the String getTxnID and
     * setTxnID pair and from the int getTxnNumber.
     */
    public int getTransactionID();

    public void setTxnID(String txnId);

    public String getTxnID();

    public void setTxnNumber(int txnNumber);

    public int getTxnNumber();

    public void setEditSequence(String editSequence);

    public String getEditSequence();

    public void setRefNumber(String refNumber);

    public String getRefNumber();

    public List<IOrderItem> getItemList();

    public double getCurrencyRate();

    public void setCurrencyRate(double currencyRate);

    public int getCurrencyId();

    public void setCurrencyId(int currencyId);
}
