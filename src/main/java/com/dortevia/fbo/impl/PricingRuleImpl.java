/*
 * Holds one pricing rule and applies it. isValid decides whether the rule covers a given product,
 * customer, quantity and date, checking the active flag first and then product, customer, date
 * range and quantity range in that order. getCalculatedPrice starts from the list price and
 * applies the price adjustment from the chosen base amount, then rounding, then buy-X-get-Y-free,
 * each only when its flag allows. getCalculatedPrice never calls isValid, so a price can be
 * computed for a rule that isValid would reject.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.PricingRule;
import com.dortevia.sdk.constants.CustomerInclTypeConst;
import com.dortevia.sdk.constants.PABaseAmountTypeConst;
import com.dortevia.sdk.constants.PATypeConst;
import com.dortevia.sdk.constants.ProductInclTypeConst;
import com.dortevia.sdk.constants.RndTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The {@link PricingRule} held in plain fields; it travels to clients by serialization.
 */
public class PricingRuleImpl implements PricingRule {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    private boolean active;
    private boolean tier2;
    private boolean autoApply;
    /**
     * Stored as an int and turned into a ProductInclTypeConst on each read through
     * getProductInclType.
     */
    private int productInclTypeID;
    private int productInclID;
    private String productInclStr;
    /**
     * When the include type is not ALL, isValid consults only this list, not productInclID or
     * productInclStr. It starts empty, so such a rule matches no product until ids are added.
     */
    private List<Integer> productInclIDs = new ArrayList<>();
    private int customerInclTypeID;
    private int customerInclID;
    private String customerInclStr;
    /**
     * The same holds for customers: isValid looks only at customerInclIDs, and an empty list with
     * a non-ALL type matches no customer.
     */
    private List<Integer> customerInclIDs = new ArrayList<>();
    private boolean paApplies;
    /**
     * A null paTypeID makes getCalculatedPrice skip the adjustment even when paApplies is true.
     */
    private PATypeConst paTypeID;
    /**
     * Null means the list price is the base amount.
     */
    private PABaseAmountTypeConst paBaseAmountType;
    private Percent paPercent;
    private Money paAmount;
    private boolean rndApplies;
    private int rndTypeID;
    /**
     * Rounding to a step happens only when this is positive; otherwise only the plus/minus amount,
     * if any, is applied.
     */
    private Money rndToAmount;
    private boolean rndIsMinus;
    private Money rndPMAmount;
    private boolean dateApplies;
    private Date dateBegin;
    private Date dateEnd;
    private boolean qtyApplies;
    /**
     * A null qtyMin leaves the lower side open.
     */
    private Quantity qtyMin;
    private Quantity qtyMax;
    private boolean spcApplies;
    /**
     * Free units apply only when both spcBuyX and spcGetYFree are above zero.
     */
    private Quantity spcBuyX;
    private Quantity spcGetYFree;
    private int userID;
    private String username;
    private Date dateCreated;
    private Date dateLastModified;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isTier2() {
        return tier2;
    }

    @Override
    public void setTier2(boolean tier2) {
        this.tier2 = tier2;
    }

    @Override
    public boolean isAutoApply() {
        return autoApply;
    }

    @Override
    public void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
    }

    @Override
    public int getProductInclTypeID() {
        return productInclTypeID;
    }

    @Override
    public void setProductInclTypeID(int productInclTypeID) {
        this.productInclTypeID = productInclTypeID;
    }

    @Override
    public int getProductInclID() {
        return productInclID;
    }

    @Override
    public void setProductInclID(int productInclID) {
        this.productInclID = productInclID;
    }

    @Override
    public String getProductInclStr() {
        return productInclStr;
    }

    @Override
    public void setProductInclStr(String productInclStr) {
        this.productInclStr = productInclStr;
    }

    @Override
    public List<Integer> getProductInclIDs() {
        return productInclIDs;
    }

    @Override
    public void setProductInclIDs(List<Integer> productInclIDs) {
        this.productInclIDs = productInclIDs;
    }

    @Override
    public int getCustomerInclTypeID() {
        return customerInclTypeID;
    }

    @Override
    public void setCustomerInclTypeID(int customerInclTypeID) {
        this.customerInclTypeID = customerInclTypeID;
    }

    @Override
    public int getCustomerInclID() {
        return customerInclID;
    }

    @Override
    public void setCustomerInclID(int customerInclID) {
        this.customerInclID = customerInclID;
    }

    @Override
    public String getCustomerInclStr() {
        return customerInclStr;
    }

    @Override
    public void setCustomerInclStr(String customerInclStr) {
        this.customerInclStr = customerInclStr;
    }

    @Override
    public List<Integer> getCustomerInclIDs() {
        return customerInclIDs;
    }

    @Override
    public void setCustomerInclIDs(List<Integer> customerInclIDs) {
        this.customerInclIDs = customerInclIDs;
    }

    @Override
    public boolean isPaApplies() {
        return paApplies;
    }

    @Override
    public void setPaApplies(boolean paApplies) {
        this.paApplies = paApplies;
    }

    @Override
    public PATypeConst getPaTypeID() {
        return paTypeID;
    }

    @Override
    public void setPaTypeID(PATypeConst paTypeID) {
        this.paTypeID = paTypeID;
    }

    @Override
    public PABaseAmountTypeConst getPaBaseAmountType() {
        return paBaseAmountType;
    }

    @Override
    public void setPaBaseAmountType(PABaseAmountTypeConst paBaseAmountType) {
        this.paBaseAmountType = paBaseAmountType;
    }

    @Override
    public Percent getPaPercent() {
        return paPercent;
    }

    @Override
    public void setPaPercent(Percent paPercent) {
        this.paPercent = paPercent;
    }

    @Override
    public Money getPaAmount() {
        return paAmount;
    }

    @Override
    public void setPaAmount(Money paAmount) {
        this.paAmount = paAmount;
    }

    @Override
    public boolean isRndApplies() {
        return rndApplies;
    }

    @Override
    public void setRndApplies(boolean rndApplies) {
        this.rndApplies = rndApplies;
    }

    @Override
    public int getRndTypeID() {
        return rndTypeID;
    }

    @Override
    public void setRndTypeID(int rndTypeID) {
        this.rndTypeID = rndTypeID;
    }

    @Override
    public Money getRndToAmount() {
        return rndToAmount;
    }

    @Override
    public void setRndToAmount(Money rndToAmount) {
        this.rndToAmount = rndToAmount;
    }

    @Override
    public boolean isRndIsMinus() {
        return rndIsMinus;
    }

    @Override
    public void setRndIsMinus(boolean rndIsMinus) {
        this.rndIsMinus = rndIsMinus;
    }

    @Override
    public Money getRndPMAmount() {
        return rndPMAmount;
    }

    @Override
    public void setRndPMAmount(Money rndPMAmount) {
        this.rndPMAmount = rndPMAmount;
    }

    @Override
    public boolean isDateApplies() {
        return dateApplies;
    }

    @Override
    public void setDateApplies(boolean dateApplies) {
        this.dateApplies = dateApplies;
    }

    @Override
    public Date getDateBegin() {
        return dateBegin;
    }

    @Override
    public void setDateBegin(Date dateBegin) {
        this.dateBegin = dateBegin;
    }

    @Override
    public Date getDateEnd() {
        return dateEnd;
    }

    @Override
    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    @Override
    public boolean isQtyApplies() {
        return qtyApplies;
    }

    @Override
    public void setQtyApplies(boolean qtyApplies) {
        this.qtyApplies = qtyApplies;
    }

    @Override
    public Quantity getQtyMin() {
        return qtyMin;
    }

    @Override
    public void setQtyMin(Quantity qtyMin) {
        this.qtyMin = qtyMin;
    }

    @Override
    public Quantity getQtyMax() {
        return qtyMax;
    }

    @Override
    public void setQtyMax(Quantity qtyMax) {
        this.qtyMax = qtyMax;
    }

    @Override
    public boolean isSpcApplies() {
        return spcApplies;
    }

    @Override
    public void setSpcApplies(boolean spcApplies) {
        this.spcApplies = spcApplies;
    }

    @Override
    public Quantity getSpcBuyX() {
        return spcBuyX;
    }

    @Override
    public void setSpcBuyX(Quantity spcBuyX) {
        this.spcBuyX = spcBuyX;
    }

    @Override
    public Quantity getSpcGetYFree() {
        return spcGetYFree;
    }

    @Override
    public void setSpcGetYFree(Quantity spcGetYFree) {
        this.spcGetYFree = spcGetYFree;
    }

    @Override
    public int getUserID() {
        return userID;
    }

    @Override
    public void setUserID(int userID) {
        this.userID = userID;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public ProductInclTypeConst getProductInclType() {
        // Converted on each call, so a later setProductInclTypeID takes effect at once.
        return ProductInclTypeConst.getConstant(productInclTypeID);
    }

    @Override
    public CustomerInclTypeConst getCustomerInclType() {
        return CustomerInclTypeConst.getConstant(customerInclTypeID);
    }

    @Override
    public boolean isValid(int productID, int customerID, Quantity qty, Date date) {
        // An inactive rule fails before any other check, whatever its lists and ranges hold.
        if (!active) {
            return false;
        }
        ProductInclTypeConst productInclType = getProductInclType();
        // Every type other than ALL requires membership: with a non-ALL type and productInclIDs
        // [4, 9], product 9 passes and product 5 fails. contains matches the boxed productID by
        // value.
        if (productInclType != ProductInclTypeConst.ALL && !productInclIDs.contains(productID)) {
            return false;
        }
        CustomerInclTypeConst customerInclType = getCustomerInclType();
        if (customerInclType != CustomerInclTypeConst.ALL && !customerInclIDs.contains(customerID)) {
            return false;
        }
        // With dateApplies false the date is ignored entirely, so a null date is read only when
        // dateApplies is true.
        if (dateApplies && !isDateInRange(date)) {
            return false;
        }
        // The last check returns directly: with qtyApplies false any quantity, null included,
        // passes.
        return !qtyApplies || isQtyInRange(qty);
    }

    /**
     * The begin date counts from its start and the end date to its end, so a rule that ends on a
     * day still holds all of that day. A missing limit leaves that side open.
     */
    private boolean isDateInRange(Date date) {
        // A null date means the current moment, so passing null tests the rule as of now.
        Date when = date == null ? new Date() : date;
        // Comparing against the start of dateBegin lets any time on the begin day pass, even if
        // dateBegin itself carries a later time of day.
        if (dateBegin != null && when.before(startOfDay(dateBegin))) {
            return false;
        }
        if (dateEnd != null) {
            // The cutoff is midnight after the end day: an end of 15:00 on some day still accepts
            // 23:59 that day and rejects 00:00 the next. Adding one DAY_OF_MONTH lets Calendar
            // roll over month and year ends.
            Calendar dayAfterEnd = Calendar.getInstance();
            dayAfterEnd.setTime(startOfDay(dateEnd));
            dayAfterEnd.add(Calendar.DAY_OF_MONTH, 1);
            return when.before(dayAfterEnd.getTime());
        }
        return true;
    }

    private static Date startOfDay(Date date) {
        // Calendar.getInstance uses the default time zone and locale, so day boundaries follow the
        // JVM's default zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The quantity must reach the minimum; a maximum of zero or less means there is no upper
     * limit.
     */
    private boolean isQtyInRange(Quantity qty) {
        // A null quantity counts as zero, which fails any positive qtyMin: with qtyMin 10, null or
        // 9 is rejected and 10 passes.
        Quantity bought = qty == null ? Quantity.ZERO : qty;
        if (qtyMin != null && bought.lessThan(qtyMin)) {
            return false;
        }
        // With qtyMin 10 and qtyMax 50, the rule accepts 50 and rejects 51; with qtyMax 0, the
        // same rule also accepts 500.
        return qtyMax == null || !qtyMax.greaterThanZero() || bought.lessThanOrEqualTo(qtyMax);
    }

    @Override
    public Money getCalculatedPrice(int productID, Quantity qty, Date date, Money avgCost, Money defaultVendorsCost,
            Money lastCost, Money productPrice, Money stdCost, Money listPrice, Money customerLastPrice) {
        Money price = listPrice == null ? Money.ZERO : listPrice;

        if (paApplies && paTypeID != null) {
            // price is passed as the list price, so an unknown base amount falls back to the
            // null-safe list price rather than to null.
            Money base = getBaseAmount(avgCost, defaultVendorsCost, lastCost, productPrice, stdCost, price);
            switch (paTypeID) {
                case PERCENTAGE:
                    // The percentage is a fraction of the base amount: 0.10 raises 100.00 to
                    // 110.00, -0.10 lowers it to 90.00.
                    double fraction = paPercent == null ? 0 : paPercent.doubleValue();
                    price = base.add(base.multiply(fraction));
                    break;
                case AMOUNT:
                    // AMOUNT adds paAmount to the base, so a negative paAmount lowers it: base
                    // 100.00 with -15.00 gives 85.00. A null paAmount leaves the base unchanged.
                    price = paAmount == null ? base : base.add(paAmount);
                    break;
                case FIXEDPRICE:
                    // FIXEDPRICE ignores the base entirely and uses paAmount as the price, or zero
                    // if paAmount is null.
                    price = paAmount == null ? Money.ZERO : paAmount;
                    break;
                default:
                    // Any other adjustment type leaves the price at the base amount, which may
                    // differ from the list price.
                    price = base;
                    break;
            }
        }

        // Rounding runs after the adjustment, so it acts on the adjusted price. It runs before
        // free units, so the per-unit price from applyFreeUnits is not rounded again.
        if (rndApplies) {
            price = round(price);
        }

        // qty here is not checked against qtyMin or qtyMax; applyFreeUnits uses it as given.
        if (spcApplies) {
            price = applyFreeUnits(price, qty);
        }
        return price;
    }

    /**
     * The amount the adjustment starts from; a base amount that is not known falls back to the
     * list price.
     */
    private Money getBaseAmount(Money avgCost, Money defaultVendorsCost, Money lastCost, Money productPrice,
            Money stdCost, Money listPrice) {
        Money base;
        if (paBaseAmountType == null) {
            base = listPrice;
        } else {
            switch (paBaseAmountType) {
                case AVERAGE_COST:
                    base = avgCost;
                    break;
                case DEFAULT_VENDORS_COST:
                    base = defaultVendorsCost;
                    break;
                case LAST_COST:
                    base = lastCost;
                    break;
                case PRODUCT_PRICE:
                    base = productPrice;
                    break;
                case STANDARD_COST:
                    base = stdCost;
                    break;
                case LIST_PRICE:
                // LIST_PRICE and any unlisted type both use the list price.
                default:
                    base = listPrice;
                    break;
            }
        }
        // Covers a base type whose amount was passed as null: with AVERAGE_COST and a null
        // avgCost, the list price is used instead.
        return base == null ? listPrice : base;
    }

    /**
     * Rounds to a multiple of the round-to amount (up, down or to the nearest by the rule's
     * rounding type), then adds or, with rndIsMinus, subtracts the plus/minus amount: rounding
     * 12.30 up to 1.00 and subtracting 0.01 gives 12.99.
     */
    private Money round(Money price) {
        Money rounded = price;
        // A null or non-positive step skips rounding to a multiple, but the plus/minus amount
        // below still applies.
        if (rndToAmount != null && rndToAmount.isPositive()) {
            RoundingMode mode;
            // UP maps to CEILING and DOWN to FLOOR, which move toward positive and negative
            // infinity, so for negative prices UP moves toward zero. Any other type rounds to the
            // nearest step, with halves going away from zero.
            switch (RndTypeConst.getConstant(rndTypeID)) {
                case UP:
                    mode = RoundingMode.CEILING;
                    break;
                case DOWN:
                    mode = RoundingMode.FLOOR;
                    break;
                case NEAREST:
                default:
                    mode = RoundingMode.HALF_UP;
                    break;
            }
            BigDecimal step = rndToAmount.bigDecimalValue();
            // The quotient is cut to a whole number of steps by the chosen mode: 12.30 in steps of
            // 0.25 is 49.2, giving 50 steps (12.50) with UP and 49 steps (12.25) with DOWN or
            // NEAREST.
            BigDecimal steps = price.bigDecimalValue().divide(step, 0, mode);
            rounded = new Money(steps.multiply(step));
        }
        if (rndPMAmount != null) {
            // The plus/minus amount applies even when no step rounding took place; a null amount
            // adds nothing.
            rounded = rndIsMinus ? rounded.subtract(rndPMAmount) : rounded.add(rndPMAmount);
        }
        return rounded;
    }

    /**
     * Buy X get Y free: of every X + Y units on the line, Y are free, and the unit price is
     * lowered so the line total charges only the units paid for. With X = 2, Y = 1 and 6 units at
     * 10.00, 2 units are free and the unit price becomes 6.66667.
     */
    private Money applyFreeUnits(Money price, Quantity qty) {
        // Any missing or non-positive quantity, X or Y leaves the price as it is.
        if (qty == null || !qty.greaterThanZero() || spcBuyX == null || spcGetYFree == null
                || !spcBuyX.greaterThanZero() || !spcGetYFree.greaterThanZero()) {
            return price;
        }
        Quantity setSize = spcBuyX.add(spcGetYFree);
        // Only whole sets earn free units: with X = 2, Y = 1 and 7 units there are 2 full sets, so
        // 2 units are free and 5 are paid. With only 2 units there is no full set.
        long fullSets = qty.divide(setSize).bigDecimalValue().setScale(0, RoundingMode.FLOOR).longValue();
        if (fullSets <= 0) {
            return price;
        }
        Quantity freeUnits = spcGetYFree.multiply(fullSets);
        Quantity paidUnits = qty.subtract(freeUnits);
        // The unit price is scaled by paidUnits / qty, so the line total at the new unit price
        // equals paying full price for the paid units only; in the 7-unit case it becomes price *
        // 5 / 7.
        return price.multiply(paidUnits).divide(qty);
    }
}
