package com.peldatec.common.data.accounting;

import com.peldatec.common.CacheListType;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Order implements IOrder {
    private int id;
    private int orderType;
    private AddressFpo address;// used for vendor or customer address
    private AddressFpo shipToAddress;
    private AddressFpo billToAddress;
    private String memo;
    private Date date = new Date();
    private String paymentTerm;
    private String customerPONumber;
    private String num;
    private AsAccountFpo accountsReceivable;
    private AsAccountFpo accountsPayable;
    private boolean trackingSalesTax;
    private String salesRep = "";
    private String salesRepInitials = "";
    private SysUserFpo salesRepSysUser;
    private String salesTaxRef;
    private double salesTaxRate;
    private String salesTaxAgency;
    private String customerSalesTaxRef;
    private Money shippingAmount = new Money( 0L );
    private String carrier = "";
    private String fobPoint = "";
    private boolean posted;
    private String qbClass = "";
    private ArrayList orderItems = new ArrayList();
    private int numOfRequests = 1;
    private Date datePosted;
    private int transactionID;
    private String editSequence;
    private String txnID;
    private String refNumber;
    private int txnNumber;
    private VendorFpo vendor;
    private CustomerFpo customer;
    private PostSoFpo postSoFpo;
    private PostPoFpo postPoFPO;
    private double currencyRate;
    private int currencyId;
    private PaymentTermsFpo paymentTermsFpo;

    @Override
    public PaymentTermsFpo getPaymentTermsFpo() {
        return paymentTermsFpo;
    }

    private IPayment payment;

    /**
     * @return Returns the postSoFPO.
     */
    public PostSoFpo getPostSoFPO() {
        return postSoFpo;
    }

    /**
     * @param postSOFPO The postSOFPO to set.
     */
    public void setPostSoFPO( PostSoFpo postSOFPO ) {
        this.postSoFpo = postSOFPO;
    }

    public PostPoFpo getPostPoFPO() {
        return postPoFPO;
    }

    public void setPostPoFPO(PostPoFpo postPoFPO) {
        this.postPoFPO = postPoFPO;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId( int id, int orderType ) {
        this.id = id;
        this.orderType = orderType;
    }

    @Override
    public void add( IOrderItem orderItem ) {
        orderItems.add( orderItem );
    }

    @Override
    public Iterator getItemIterator() {
        return orderItems.iterator();
    }

    /**
     * @return Returns the order items.
     */
    @Override
    public List<IOrderItem> getItemList() {
        return orderItems;
    }

    @Override
    public AddressFpo getCustomerAddress() {
        return address;
    }

    /**
     * @return Returns the customerFPO.
     */
    @Override
    public CustomerFpo getCustomerFPO() {
        return customer;
    }

    /**
     * @param aCustomerFPO The customerFPO to set.
     */
    public void setCustomerFPO( CustomerFpo aCustomerFPO ) {
        customer = aCustomerFPO;
    }

    public void setCustomerAddress( AddressFpo address ) {
        this.address = address;
    }

    @Override
    public AddressFpo getVendorAddress() {
        return address;
    }

    @Override
    public VendorFpo getVendorFPO() {
        return vendor;
    }

    public void setVendorFPO( VendorFpo record ) {
        vendor = record;
    }

    public void setVendorAddress( AddressFpo address ) {
        this.address = address;
    }

    @Override
    public AddressFpo getShipToAddress() {
        return shipToAddress;
    }

    public void setShipToAddress( AddressFpo address ) {
        shipToAddress = address;
    }

    @Override
    public String getMemo() {
        return memo;
    }

    public void setMemo( String memo ) {
        this.memo = memo;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate( Date date ) {
        this.date = date;
    }

    @Override
    public String getCustomerPONumber() {
        return customerPONumber;
    }

    public void setCustomerPONumber( String customerPONumber ) {
        this.customerPONumber = customerPONumber;
    }

    @Override
    public String getNum() {
        return num;
    }

    public void setNum( String num ) {
        this.num = num;
    }

    @Override
    public boolean isTrackingSalesTax() {
        return trackingSalesTax;
    }

    public void setTrackingSalesTax( boolean trackingSalesTax ) {
        this.trackingSalesTax = trackingSalesTax;
    }

    @Override
    public String getSalesTaxRef() {
        return salesTaxRef;
    }

    public void setSalesTaxRef( String salesTaxRef ) {
        this.salesTaxRef = salesTaxRef;
    }

    @Override
    public double getSalesTaxRate() {
        return salesTaxRate;
    }

    public void setSalesTaxRate( double salesTaxRate ) {
        this.salesTaxRate = salesTaxRate;
    }

    @Override
    public boolean isPosted() {
        return posted;
    }

    @Override
    public void setPosted( boolean posted ) {
        this.posted = posted;
    }

    @Override
    public String getPaymentTerm() {
        return paymentTerm;
    }

    public void setPaymentTerms( String paymentTerm, PaymentTermsFpo paymentTermsFpo ) {
        this.paymentTerm = paymentTerm;
        this.paymentTermsFpo = paymentTermsFpo;
    }

    @Override
    public AsAccountFpo getAccountsReceivable() {
        return accountsReceivable;
    }

    public void setAccountsReceivable( AsAccountFpo accountsReceivable ) {
        this.accountsReceivable = accountsReceivable;
    }

    @Override
    public AsAccountFpo getAccountsPayable() {
        return this.accountsPayable;
    }

    public void setAccountsPayable( AsAccountFpo accountsPayable ) {
        this.accountsPayable = accountsPayable;
    }

    @Override
    public String getCustomerSalesTaxRef() {
        return customerSalesTaxRef;
    }

    public void setCustomerSalesTaxRef( String customerSalesTaxRef ) {
        this.customerSalesTaxRef = customerSalesTaxRef;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    public void setCarrier( String carrier ) {
        if ( carrier != null ) {
            this.carrier = carrier;
        }
        else {
            this.carrier = "";
        }
    }

    @Override
    public String getFOBPoint() {
        return fobPoint;
    }

    public void setFOBPoint( String fobPoint ) {
        if ( fobPoint != null ) {
            this.fobPoint = fobPoint;
        }
        else {
            this.fobPoint = "";
        }
    }

    @Override
    public String getSalesRep() {
        return salesRep;
    }

    public void setSalesRep( String salesRep ) {
        this.salesRep = salesRep;
    }

    /**
     * @return the salesRepInitials
     */
    @Override
    public String getSalesRepInitials() {
        return salesRepInitials;
    }

    /**
     * @param salesRepInitials the salesRepInitials to set
     */
    public void setSalesRepInitials( String salesRepInitials ) {
        this.salesRepInitials = salesRepInitials;
    }

    @Override
    public SysUserFpo getSalesRepSysUser() {
        return this.salesRepSysUser;
    }

    public void setSalesRepSysUser( SysUserFpo sysUserFpo ) {
        this.salesRepSysUser = sysUserFpo;
    }

    @Override
    public String getQbClass() {
        return qbClass;
    }

    public void setQbClass( String qbClass ) {
        this.qbClass = qbClass;
    }

    @Override
    public int getNumOfRequests() {
        return numOfRequests;
    }

    public void setNumOfRequests( int numOfRequests ) {
        this.numOfRequests = numOfRequests;
    }

    @Override
    public int incNumOfRequests() {
        return ++numOfRequests;
    }

    @Override
    public Money getCurrencyTotal() {
        return getTotal( true );
    }

    @Override
    public Money getTotal() {
        return getTotal( false );
    }

    /**
     * Computes the order total; with isMC true the lines use the order's currency rate and the
     * result is multiplied by it before shipping is added. Runs recalculate() first, so line
     * totals and subtotal lines are rebuilt on every call.
     */
    private Money getTotal( boolean isMC ) {
        Money total = Money.ZERO;
        this.recalculate();
        Money taxableAmount = Money.ZERO;
        OrderItem orderItem;
        // Every element is cast to OrderItem, so anything else added through add() will throw
        // ClassCastException here.
        for ( Object o : orderItems ) {
            orderItem = (OrderItem) o;

            // Do not add subtotal order item type
            if ( orderItem.getOrderItemType() == 1 ) {
                continue;
            }

            if ( isMC ) {
                total = total.add( orderItem.getCurrencyTotal( new Quantity( getCurrencyRate() ) ) );
            }
            else {
                total = total.add( orderItem.getTotalPrice() );
            }

            // In the US branch, taxableAmount is the plain sum of taxable lines and is multiplied
            // by the order-wide salesTaxRate later on. In the other branch it already holds the
            // tax itself, built up line by line from each line's own rate.
            if ( PropertyUtil.isUs() ) {
                if ( orderItem.isTaxable() ) {
                    if ( isMC ) {
                        taxableAmount = taxableAmount.add( orderItem.getCurrencyTotal( new Quantity( getCurrencyRate() ) ) );
                    }
                    else {
                        taxableAmount = taxableAmount.add( orderItem.getTotalPrice() );
                    }
                }
            } else {
                if ( orderItem.getOrderItemType() == 5 ) {
                    // type 5 items are left out of the tax calculation
                    continue;
                }
                // Tax
                String taxCode = orderItem.getTaxCode();
                // Only tax ids above 1 are looked up, so ids 0 and 1 add no tax. A line whose rate
                // is not found in the cache also adds nothing, with no error.
                if ( orderItem.getTaxId() > 1 ) {
                    TaxRateSearch taxRate;
                    // For AU the rate is looked up by tax code, ignoring case. Everywhere else it
                    // is looked up by the line's tax id.
                    if ( PropertyUtil.isAu() ) {
                        taxRate = CacheListType.TAX.getByPropertyIgnoreCase( taxCode, TaxRateSearch::getTaxCode );
                    }
                    else {
                        taxRate = CacheListType.TAX.getFbData( orderItem.getTaxId() );
                    }
                    if ( taxRate != null ) {
                        // convert to home currency first then calculate tax
                        if( isMC && !PropertyUtil.isAu()) {
                            // Unit amount times quantity is divided by currencyRate before the
                            // rate is applied, which gives tax in home currency. For example, 10
                            // units at 5 with a rate of 2 and a 10% tax gives 50 / 2 * 0.1 = 2.5.
                            // A zero currencyRate would make this division fail or give an
                            // unusable result.
                            taxableAmount = taxableAmount.add(
                                    orderItem.getUnitAmount()
                                    .multiply( orderItem.getQuantity() ).divide( currencyRate ).
                                    multiply( taxRate.getRate() ) );
                        }
                        else {
                            taxableAmount = taxableAmount
                                    .add( orderItem.getTotalPrice().multiply( taxRate.getRate() ) );
                        }
                    }
                }
            }
        }
        // For AU, taxableAmount already holds tax, so it is added as is. The isMC path never
        // multiplies by the currency rate for AU.
        if ( PropertyUtil.isAu() ) {
             total = total.add( taxableAmount );
        }
        else if ( isMC ) {
            // Here taxableAmount already holds tax and is rounded before being added. The whole
            // subtotal is then converted back with the currency rate.
            if ( PropertyUtil.isCaOrInternational() ) {
                // if CA, round the tax amount first then add to subtotal amount.
                total = total.add( taxableAmount.round() );
            }
            else {
                // The US tax amount is rounded before the total is converted, so it is rounded
                // once, in home currency.
                total = total.add( taxableAmount.multiply( salesTaxRate ).round() );
            }
            total = total.multiply( getCurrencyRate() );
        }
        else {
            if ( PropertyUtil.isUs() ) {
                total = total.add( taxableAmount.multiply( salesTaxRate ) );
            }
            else {
                total = total.add( taxableAmount );
            }
        }
        // shippingAmount is added after any currency conversion, so it is never scaled by the
        // rate.
        total = total.add( shippingAmount );

        // Only the final total is rounded here. Non-MC tax is not rounded separately.
        total = total.round();
        return total;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();

        str.append( "Order = " );
        str.append( getMemo() );
        str.append( "\nDate = " );
        str.append( getDate() );
        str.append( "\nShip To Address:\n" );
        // This throws NullPointerException when no ship-to address has been set.
        str.append( getShipToAddress().getName() );
        str.append( '\n' );

        return str.toString();
    }

    @Override
    public String getSalesTaxAgency() {
        return salesTaxAgency;
    }

    public void setSalesTaxAgency( String salesTaxAgency ) {
        this.salesTaxAgency = salesTaxAgency;
    }

    @Override
    public IPayment getPayment() {
        return payment;
    }

    public void setPayment( IPayment payment ) {
        this.payment = payment;
    }

    public int getOrderType() {
        return orderType;
    }

    @Override
    public AddressFpo getBillToAddress() {
        return billToAddress;
    }

    public void setBillToAddress( AddressFpo billToAddress ) {
        this.billToAddress = billToAddress;
    }

    @Override
    public Date getDatePosted() {
        return datePosted;
    }

    @Override
    public void setDatePosted( Date datePosted ) {
        this.datePosted = datePosted;
    }

    @Override
    public int getTransactionID() {
        return transactionID;
    }

    public void setTransactionID( int transactionID ) {
        this.transactionID = transactionID;
    }

    // types 3 (percentage) and 2 (fixed amount) are discounts
    private boolean isDiscount( OrderItem orderItem ) {
        return orderItem != null && (orderItem.getOrderItemType() == 3
                    || orderItem.getOrderItemType() == 2);
    }

    private boolean isSubtotal( OrderItem orderItem ) {
        return orderItem != null && (orderItem.getOrderItemType() == 1);
    }

    /**
     * Rebuilds each line's total price in list order. Subtotal lines (type 1) take the sum of the
     * lines since the last subtotal. Percentage discounts (type 3) are turned into a negative
     * amount based on the line before them, or on the previous subtotal when only discounts have
     * come since it. Because of this, the order of items matters.
     */
    public void recalculate() {
        Money subtotal = new Money( 0L );
        boolean allDiscounts = true;
        OrderItem orderItem = null, prevOrderItem = null;

        ArrayList<OrderItem> subtotals = new ArrayList<>();
        for ( Object item : orderItems ) {
            prevOrderItem = orderItem;
            orderItem = (OrderItem) item;
            if ( orderItem == null ) {
                FBLogger.error( "orderItem was NULL.  We never expected this.  Fix it." );
                continue;
            }
            // Every line is first reset to its own getTotal(), so values from an earlier run never
            // carry over.
            orderItem.setTotalPrice( orderItem.getTotal() );

            // subtotal line
            if ( orderItem.getOrderItemType() == 1 ) {
                // Two subtotals in a row: the second adds up every subtotal collected so far and
                // then clears the list, giving a total of subtotals.
                if ( isSubtotal( prevOrderItem ) ) {
                    for ( OrderItem subtotalItem : subtotals ) {
                        subtotal = subtotal.add( subtotalItem.getTotalPrice() );
                    }

                    orderItem.setTotalPrice(subtotal);
                    subtotals = new ArrayList<>();
                }
                else {
                    // A subtotal that follows only discount lines folds in the previous subtotal.
                    // For example, a subtotal of 100 followed by a -10 discount gives a new
                    // subtotal of 90.
                    if ( allDiscounts && subtotals.size() > 0 ) {
                        // we have only discounts, so grab previous subtotal and apply discount
                        OrderItem prevSubtotalOrderItem = subtotals.remove( subtotals.size() - 1 );
                        subtotal = subtotal.add( prevSubtotalOrderItem.getTotalPrice() );
                        orderItem.setTotalPrice( subtotal );
                    }
                    else {
                        orderItem.setTotalPrice( subtotal );
                    }
                }

                subtotals.add( orderItem );
                // subtotal restarts at zero and allDiscounts goes back to true, so the next group
                // starts clean.
                subtotal = new Money( 0L );

                allDiscounts = true;
                continue;
            }

            // percentage discount of the previous line or subtotal
            if ( orderItem.getOrderItemType() == 3 ) {
                // A percentage discount on the first line has nothing to apply to and keeps its
                // own getTotal().
                if ( prevOrderItem != null) {
                    Money discount;
                    if ( allDiscounts && subtotals.size() > 0 ) {
                        OrderItem prevSubtotalOrderItem = subtotals.get( subtotals.size() - 1 );
                        // Quantity holds the fraction to discount. For example, a 0.1 on a
                        // subtotal of 200 gives -20.
                        discount = prevSubtotalOrderItem.getTotalPrice().multiply( orderItem.getQuantity() );
                    }
                    else {
                        discount = prevOrderItem.getTotalPrice().multiply(orderItem.getQuantity());
                    }
                    // The amount is negated and rounded so it lowers later subtotals. It is
                    // written back to the unit amount as well as the total price.
                    discount = discount.negate();
                    discount = discount.round();
                    orderItem.setUnitAmount( discount );
                    orderItem.setTotalPrice( discount );
                }
            }
            // fixed amount discount
            else if ( orderItem.getOrderItemType() == 2 ) {
                // A fixed discount uses its unit amount as is. Its sign comes from whoever set
                // that value.
                orderItem.setTotalPrice( orderItem.getUnitAmount() );
            }

            subtotal = subtotal.add( orderItem.getTotalPrice() );

            // Any line that is not a discount ends a discount-only run, so a later subtotal or
            // percentage goes back to summing the lines.
            if ( !isDiscount( orderItem ) ) {
                allDiscounts = false;
            }
        }
    }

    @Override
    public void setTxnID( String value ) {
        this.txnID = value;
    }

    @Override
    public String getTxnID() {
        return this.txnID;
    }

    @Override
    public void setTxnNumber( int value ) {
        this.txnNumber = value;
    }

    @Override
    public int getTxnNumber() {
        return this.txnNumber;
    }

    @Override
    public void setEditSequence( String value ) {
        this.editSequence = value;
    }

    @Override
    public String getEditSequence() {
        return this.editSequence;
    }

    @Override
    public void setRefNumber( String value ) {
        this.refNumber = value;
    }

    @Override
    public String getRefNumber() {
        return this.refNumber;
    }

    @Override
    public double getCurrencyRate() {
        return this.currencyRate;
    }

    @Override
    public void setCurrencyRate( double currencyRate ) {
        this.currencyRate = currencyRate;
    }

    @Override
    public int getCurrencyId() {
        return this.currencyId;
    }

    @Override
    public void setCurrencyId( int currencyId ) {
        this.currencyId = currencyId;
    }
}
