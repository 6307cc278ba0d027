package com.peldatec.common.data.accounting;

import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.util.Money;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Default class to represent and order or invoice.
 * 
 */
public class Order implements IOrder {

	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	private Logger logger = Logger.getLogger(this.getClass().getName());

	private int id;
	private int orderType;
	private AddressRecord addressRecord;
	private AddressRecord shipToAddressRecord;
	private AddressRecord billToAddressRecord;
	private String memo;
	/**
	 * Defaults to the moment of construction, so an order never set explicitly still has a date.
	 */
	private Date date = new Date();
	private String paymentTerm;
	private String customerPONumber;
	private ASAccountRecord accountsReceivable;
	private ASAccountRecord accountsPayable;

	/**
	 * Indicates that the Order has sales tax or not.
	 */
	private boolean trackingSalesTax = false;

	/**
	 * String representing the Sales Rep. for this order or invoice.
	 */
	private String salesRep = "";

	/**
	 * String representing the Sales Rep. Initials
	 */
	private String salesRepInitials = "";

	/**
	 * A SysUserRecord which is the sales rep.
	 */
	private SysUserRecord salesRepSysUser = null;

	/**
	 * String representing the VendorSalesTaxRef used.
	 */
	private String salesTaxRef;

	/**
	 * The sales rate in the taxing district.
	 */
	private double salesTaxRate = 0.0d;

	/**
	 * String representing the Sales Tax Agency associated with this order.
	 */
	private String salesTaxAgency;

	/**
	 * The associated Customer's, SalesTaxRef from their Vendor record.
	 */
	private String customerSalesTaxRef;

	/**
	 * ShippingAmount for this order or invoice.
	 */
	private Money shippingAmount = new Money(0L);

	/**
	 * String representing the carrier information for this order or invoice.
	 */
	private String carrier = "";

	/**
	 * The FOB point transfer.
	 */
	private String fobPoint = "";

	/**
	 * Boolean indicating whether this order has been posted or not.
	 */
	private boolean posted = false;

	/**
	 * String representing the class.
	 */
	private String qbClass = "";

	/**
	 * ArrayList of OrderItems belonging to this order
	 */
	private ArrayList orderItems = new ArrayList();

	/**
	 * The number of times this order was requested to be created in the financial software. 
	 */
	private int numOfRequests = 1;

	private Date datePosted = null;

	private int transactionID = 0;

	private String editSequence = null;
	private String txnID = null;
	private String refNumber = null;
	private int txnNumber;

	private BaseRecord baseRecord = null;

	private VendorRecord vendor;
	private CustomerRecord customer;

	private PaymentTermsRecord paymentTermsRecord = null;

	private IPayment payment = null;

	/**
	 * Get the ID for the order.
	 * 
	 * @return int
	 */
	public int getId() {
		return id;
	}

	/*
	 * Set the ID for the order.
	 * 
	 * @param id
	 */
	public void setId(int id, int orderType) {
		this.id = id;
		this.orderType = orderType;
	}

	public void add(IOrderItem orderItem) {
		this.orderItems.add(orderItem);
	}

	/**
	 * Iterates the live list; adding an item while iterating throws
	 * ConcurrentModificationException.
	 */
	public Iterator getItemIterator() {
		return this.orderItems.iterator();
	}

	/**
	 * Gets the ArrayList of the OrderItems
	 */
	public List<IOrderItem> getItemList() {
		// Returns the backing list itself, so callers that change it change the order.
		return orderItems;
	}

	/**
	 * The customer and vendor address accessors share one field, so setting either one replaces
	 * the other.
	 */
	public AddressRecord getCustomerAddressRecord() {
		return addressRecord;
	}

	public CustomerRecord getCustomerRecord() {
		return customer;
	}

	/**
	 * Despite its name, the parameter is the customer record; it goes to the customer field, not
	 * the vendor field.
	 */
	public void setCustomerRecord(CustomerRecord vendor) {
		this.customer = vendor;
	}

	public void setCustomerAddressRecord(AddressRecord addressRecord) {
		this.addressRecord = addressRecord;
	}

	public AddressRecord getVendorAddressRecord() {
		return addressRecord;
	}

	public VendorRecord getVendorRecord() {
		return vendor;
	}

	public void setVendorRecord(VendorRecord vendor) {
		this.vendor = vendor;
	}

	/**
	 * Overwrites the same field that setCustomerAddressRecord writes.
	 */
	public void setVendorAddressRecord(AddressRecord addressRecord) {
		this.addressRecord = addressRecord;
	}

	public AddressRecord getShipToAddressRecord() {
		return shipToAddressRecord;
	}

	public void setShipToAddressRecord(AddressRecord addressRecord) {
		shipToAddressRecord = addressRecord;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getCustomerPONumber() {
		return customerPONumber;
	}

	public void setCustomerPONumber(String customerPONumber) {
		this.customerPONumber = customerPONumber;
	}

	/**
	 * Indicates that the Order has sales tax.
	 * 
	 * @return boolean indication.
	 */
	public boolean isTrackingSalesTax() {
		return this.trackingSalesTax;
	}

	public void setTrackingSalesTax(boolean trackingSalesTax) {
		this.trackingSalesTax = trackingSalesTax;
	}

	/**
	 * String representing the VendorSalesTaxRef used.
	 * 
	 * @return
	 */
	public String getSalesTaxRef() {
		return salesTaxRef;
	}

	public void setSalesTaxRef(String salesTaxRef) {
		this.salesTaxRef = salesTaxRef;
	}

	/**
	 * The sales tax rate associated with the Order, in a decimal format. e.g. se 6.3% as .063d 32.158% as .32158d
	 * 
	 * @return The sales rate in the taxing district.
	 */
	public double getSalesTaxRate() {
		return salesTaxRate;
	}

	/**
	 * Set the sales tax rate, in a decimal format. e.g. se 6.3% as .063d 32.158% as .32158d
	 * 
	 * @param salesTaxRate
	 */
	public void setSalesTaxRate(double salesTaxRate) {
		this.salesTaxRate = salesTaxRate;
	}

	/**
	 * Boolean indicating whether this order has been posted or not.
	 */
	public boolean isPosted() {
		return this.posted;
	}

	/**
	 * Sets whether this order has been posted or not.
	 */
	public void setPosted(boolean posted) {
		this.posted = posted;
	}

	public PaymentTermsRecord getPaymentTermsRecord() {
		return paymentTermsRecord;
	}

	public String getPaymentTerm() {
		return paymentTerm;
	}

	/**
	 * The term text and its record are stored together so the two stay consistent.
	 */
	public void setPaymentTerms(String paymentTerm, PaymentTermsRecord paymentTermsRecord) {
		this.paymentTerm = paymentTerm;
		this.paymentTermsRecord = paymentTermsRecord;
	}

	public ASAccountRecord getAccountsReceivable() {
		return accountsReceivable;
	}

	public void setAccountsReceivable(ASAccountRecord accountsReceivable) {
		this.accountsReceivable = accountsReceivable;
	}

	public ASAccountRecord getAccountsPayable() {
		return accountsPayable;
	}

	public void setAccountsPayable(ASAccountRecord accountsPayable) {
		this.accountsPayable = accountsPayable;
	}

	/**
	 * Accessor for the CustomerSalesTaxRef field.
	 * 
	 * @return The associated customerSalesTtaxRef field in a String format.
	 */
	public String getCustomerSalesTaxRef() {
		return this.customerSalesTaxRef;
	}

	/**
	 * Sets the CustomerSaleseTaxRef property.
	 * 
	 * @param customerSalesTaxRef
	 *            A string representing the customer's sales tax ref.
	 */
	public void setCustomerSalesTaxRef(String customerSalesTaxRef) {
		this.customerSalesTaxRef = customerSalesTaxRef;
	}

	/**
	 * Carrier accessor for the Order.
	 * 
	 * @return The carrier information associated with this Order.
	 */
	public String getCarrier() {
		return this.carrier;
	}

	/**
	 * Carrier mutator for the Order.
	 * 
	 * @param carrier
	 *            The carrier information associated with this Order.
	 */
	public void setCarrier(String carrier) {
		if (carrier != null) {
			this.carrier = carrier;
		} else {
			this.carrier = "";
		}
	}

	public String getFOBPoint() {
		return this.fobPoint;
	}

	/**
	 * Null becomes "" so getFOBPoint never returns null.
	 */
	public void setFOBPoint(String fob) {
		if (fob != null) {
			this.fobPoint = fob;
		} else {
			this.fobPoint = "";
		}
	}

	/**
	 * Get sales rep.
	 * 
	 * @return sales rep string
	 */
	public String getSalesRep() {
		return salesRep;
	}

	/**
	 * Set sales rep.
	 * 
	 * @param salesRep
	 *            as a string
	 */
	public void setSalesRep(String salesRep) {
		this.salesRep = salesRep;
	}

	/**
	 * Get sales rep initials.
	 * 
	 * @return sales rep initials
	 */
	public String getSalesRepInitials() {
		return salesRepInitials;
	}

	/**
	 * Set sales rep initials.
	 * 
	 * @param salesRepInitials
	 *            as a string
	 */
	public void setSalesRepInitials(String salesRepInitials) {
		this.salesRepInitials = salesRepInitials;
	}

	/**
	 * Get sales rep sysUserRecord.
	 * 
	 * @return sales rep sysUserRecord representing the sales rep associated with this order.
	 */
	public SysUserRecord getSalesRepSysUser() {
		return salesRepSysUser;
	}

	/**
	 * Sets the salesRep sysUser record.
	 * 
	 * @param sysUserRecord
	 *            The SysUserRecord referencing the Sales Rep.
	 */
	public void setSalesRepSysUser(SysUserRecord sysUserRecord) {
		this.salesRepSysUser = sysUserRecord;
	}

	/**
	 * @return String qbClass
	 */
	public String getQbClass() {
		return qbClass;
	}

	/**
	 * @param qbClass
	 */
	public void setQbClass(String qbClass) {
		this.qbClass = qbClass;
	}

	/**
	 * @return number of times this order was requested to be created in the financial software.
	 */
	public int getNumOfRequests() {
		return numOfRequests;
	}

	public void setNumOfRequests(int numOfRequests) {
		this.numOfRequests = numOfRequests;
	}

	/**
	 * Increments the numOfRequests
	 * 
	 * @return The new numOfRequests
	 */
	public int incNumOfRequests() {
		// Pre-increment, so the returned value already includes this request.
		return ++numOfRequests;
	}

	/**
	 * @return The total for this order by adding the total price of each OrderItem. It also adds in the sales tax on
	 *         taxable items and the ShippingAmount.
	 */
	public Money getTotal() {
		// Type-1 items are subtotals. They repeat amounts already counted in the lines above them,
		// so they are skipped to avoid counting twice.
		Money total = new Money(0L);
		recalculate();
		Money taxableAmount = Money.moneyZero;
		OrderItem orderItem;
		for (Object item : orderItems) {
			orderItem = (OrderItem) item;
			if (orderItem.getOrderItemType() == 1) {
				continue; //skip subtotal items
			}
			total = total.add(orderItem.getTotalPrice());
			// Only items flagged taxable add to the tax base, including any discount line that
			// carries the flag.
			if(orderItem.isTaxable()) {
			    taxableAmount = taxableAmount.add(orderItem.getTotalPrice());
			}
		}
		// Now that we have iterated through all the items, add in sales tax, and any shipping
		total = total.add(taxableAmount.multiply(salesTaxRate));
		total = total.add(shippingAmount);
		// Rounding happens once at the end, so each line's rounded totalPrice is summed before tax
		// is applied.
		total = total.round();

		return total;
	}

	/**
	 * Explicit to string output
	 * 
	 * @return The calling test object's string representation.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Order = ");
		sb.append(getMemo());
		sb.append("\nDate = ");
		sb.append(getDate());
		sb.append("\nShip To Address:");
		sb.append("\n");
		// Assumes a ship-to address has been set.
		sb.append(getShipToAddressRecord().getAddressName());
		sb.append("\n");
		return sb.toString();

	}

	public String getSalesTaxAgency() {
		return salesTaxAgency;
	}

	public void setSalesTaxAgency(String salesTaxAgency) {
		this.salesTaxAgency = salesTaxAgency;
	}

	public IPayment getPayment() {
		return payment;
	}

	public void setPayment(IPayment payment) {
		this.payment = payment;
	}

	public int getOrderType() {
		return orderType;
	}

	public AddressRecord getBillToAddressRecord() {
		return billToAddressRecord;
	}

	public void setBillToAddressRecord(AddressRecord billToAddressRecord) {
		this.billToAddressRecord = billToAddressRecord;
	}

	public Date getDatePosted() {
		return datePosted;
	}

	public void setDatePosted(Date datePosted) {
		this.datePosted = datePosted;
	}

	public int getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(int transactionID) {
		this.transactionID = transactionID;
	}

	/**
	 * Types 2 and 3 both count as discounts. They keep allDiscounts true in recalculate.
	 */
	private boolean isDiscount(OrderItem orderItem) {
		return (orderItem != null) && ((orderItem.getOrderItemType() == 3) || (orderItem.getOrderItemType() == 2));
	}

	private boolean isSubtotal(OrderItem orderItem) {
		// A null item is never a subtotal, so the first item, which has no previous item, is not
		// treated as following a subtotal.
		return (orderItem != null) && (orderItem.getOrderItemType() == 1);
	}

	/**
	 * Calculations based on OrderItem[n-1] for Subtotal, Discount Percentage, Discount Amount. NOTE: If a Discount
	 * Percentage follows 1 or more discounts, then it will use the total from the 'preceding subtotal\ order Item to
	 * calculate
	 */
	public void recalculate() {
		// Running sum of the items since the last subtotal. It resets to zero after each subtotal
		// line.
		Money subtotal = new Money(0L);
		// True while every item since the last subtotal is a discount. A percentage discount then
		// applies to that last subtotal rather than to the item just before it.
		boolean allDiscounts = true;
		OrderItem orderItem = null;
		// Subtotal lines not yet folded into a later subtotal.
		ArrayList<OrderItem> subtotals = new ArrayList<OrderItem>();
		for (Object item : orderItems) {
			OrderItem prevOrderItem = orderItem;
			orderItem = (OrderItem) item;
			if(orderItem == null ) {
			    logger.severe("orderItem was NULL.  We never expected this.  Fix it.");
			}
			// Starts from unit amount times quantity. The branches below override this for
			// subtotal and discount types.
			orderItem.setTotalPrice(orderItem.getTotal());

			if (orderItem.getOrderItemType() == 1) {
				// Two subtotals in a row: the second one equals the sum of all the outstanding
				// subtotals, and the list is then cleared.
				if(isSubtotal(prevOrderItem)) {
					//If preceding orderItem is also a subtotal, add up all the previous subtotal values for setting this Subtotal
					for(OrderItem subtotalItem : subtotals) {
						subtotal =subtotal.add(subtotalItem.getTotalPrice());
					}
					orderItem.setTotalPrice(subtotal);
					subtotals = new ArrayList<OrderItem>();
				} else if(allDiscounts && subtotals.size() > 0) {
					//If the preceding orderItem is a discount, and all previous orderItems were discounts, this
					// subtotal should add just the last previous outstanding discount to the subtotal the previous subtotal to calc its total.
					OrderItem prevSubtotalOrderItem = subtotals.remove(subtotals.size()-1);
					subtotal = subtotal.add(prevSubtotalOrderItem.getTotalPrice());
					orderItem.setTotalPrice(subtotal);
				} else {
					orderItem.setTotalPrice(subtotal);
				}
				// Every subtotal joins the outstanding list, so a later subtotal or percentage
				// discount can use it.
				subtotals.add(orderItem);
				subtotal = new Money(0L);
				allDiscounts  = true;
				continue;
			} else if (orderItem.getOrderItemType() == 3) {
				// A percentage discount as the first item has nothing to apply to, so it keeps the
				// unit-times-quantity total set above.
				if (prevOrderItem != null) {
					Money discount;
					// If only discounts have come since the last subtotal, the base is that
					// subtotal. Otherwise the base is the previous item alone.
					if(allDiscounts && subtotals.size() > 0) {
						OrderItem prevSubtotalOrderItem = subtotals.get(subtotals.size()-1);
						discount = prevSubtotalOrderItem.getTotalPrice().multiply(orderItem.getQuantity());
					} else {
						discount = prevOrderItem.getTotalPrice().multiply(orderItem.getQuantity());	
					}
					discount = discount.negate();
					discount = discount.round();
					orderItem.setUnitAmount(discount);
					orderItem.setTotalPrice(discount);
				}
			} else if (orderItem.getOrderItemType() == 2) {
				orderItem.setTotalPrice(orderItem.getUnitAmount());
			}
			//If the item is not a discount, set allDiscounts to false;
			subtotal = subtotal.add(orderItem.getTotalPrice());
			if(!isDiscount(orderItem)) {
			    allDiscounts = false;
			}
		}
	}

	public void setTxnID(String value) {
		txnID = value;
	}

	public String getTxnID() {
		return txnID;
	}

	public void setTxnNumber(int value) {
		txnNumber = value;
	}

	public int getTxnNumber() {
		return txnNumber;
	}

	public void setEditSequence(String value) {
		editSequence = value;
	}

	public String getEditSequence() {
		return editSequence;
	}

	public void setRefNumber(String value) {
		refNumber = value;
	}

	public String getRefNumber() {
		return refNumber;
	}

	public BaseRecord getBaseRecord() {
		return baseRecord;
	}

	public void setBaseRecord(BaseRecord baseRecord) {
		this.baseRecord = baseRecord;
	}
}
