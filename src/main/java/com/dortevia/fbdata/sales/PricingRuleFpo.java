/*
 * Maps one row of the pricingrule table as a JPA entity. Each optional part of the rule has an
 * Applies flag stored apart from its values, so turning a flag off keeps the values it guards and
 * turning it on again brings them back. What the rule covers is named by two pairs of ints, a type
 * id and an id for products and another pair for customers, with no JPA relation to check them.
 * Apart from plain accessors, clone is the only behaviour: it returns a copy meant to be saved as
 * a new rule.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.fbdata.PercentConverter;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * A pricing rule: a price adjustment (pa: a percentage or amount off a base price), rounding (rnd)
 * and buy-X-get-Y special (spc) that applies to the products and customers it includes, optionally
 * only between two dates (date) or within a quantity range (qty).
 */
@Entity
@Table(name = "pricingrule")
public class PricingRuleFpo extends FbEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Declared 60 characters long and, unlike the discount name, not unique, so two rules may
     * share a name.
     */
    @Column(name = "name", length = 60)
    private String name;

    @Column(name = "description", length = 256)
    private String description = "";

    /**
     * New rules start active, while autoApply and tier2 start false.
     */
    @Column(name = "active")
    private boolean active = true;

    @Column(name = "autoApply")
    private boolean autoApply;

    @Column(name = "tier2")
    private boolean tier2;

    @Column(name = "userId")
    private int userId;

    /**
     * productInclTypeId and productInclId are two independent ints; nothing here keeps them
     * consistent when only one of them changes.
     */
    @Column(name = "productInclTypeId")
    private int productInclTypeId;

    @Column(name = "productInclId")
    private int productInclId;

    /**
     * The customer pair works like the product pair: two separate ints that nothing here ties
     * together.
     */
    @Column(name = "customerInclTypeId")
    private int customerInclTypeId;

    @Column(name = "customerInclId")
    private int customerInclId;

    /**
     * Only a flag: paTypeId, paPercent, paBaseAmountTypeId and paAmount keep their values whether
     * it is true or false.
     */
    @Column(name = "paApplies")
    private boolean paApplies;

    @Column(name = "paTypeId")
    private int paTypeId;

    /**
     * Converted through PercentConverter and starting at Percent.percentZero, like the discount
     * percentage.
     */
    @Convert(converter = PercentConverter.class)
    @Column(name = "paPercent")
    private Percent paPercent = Percent.percentZero;

    @Column(name = "paBaseAmountTypeId")
    private int paBaseAmountTypeId;

    @Column(name = "paAmount")
    private Money paAmount = Money.ZERO;

    /**
     * rndToAmount and rndPMAmount start at Money.ZERO and rndIsMinus starts false, and all of them
     * are stored whatever rndApplies holds.
     */
    @Column(name = "rndApplies")
    private boolean rndApplies;

    @Column(name = "rndTypeId")
    private int rndTypeId;

    @Column(name = "rndToAmount")
    private Money rndToAmount = Money.ZERO;

    /**
     * A separate boolean beside rndPMAmount; changing one leaves the other as it was.
     */
    @Column(name = "rndIsMinus")
    private boolean rndIsMinus;

    @Column(name = "rndPMAmount")
    private Money rndPMAmount = Money.ZERO;

    @Column(name = "dateApplies")
    private boolean dateApplies;

    /**
     * dateBegin and dateEnd are full timestamps, null until set; nothing here checks that
     * dateBegin comes before dateEnd or that both are set when dateApplies is true.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateBegin")
    private Date dateBegin;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateEnd")
    private Date dateEnd;

    @Column(name = "qtyApplies")
    private boolean qtyApplies;

    /**
     * qtyMin and qtyMax both start at Quantity.ZERO and are never compared here, so a minimum
     * above the maximum can be stored.
     */
    @Column(name = "qtyMin")
    private Quantity qtyMin = Quantity.ZERO;

    @Column(name = "qtyMax")
    private Quantity qtyMax = Quantity.ZERO;

    @Column(name = "spcApplies")
    private boolean spcApplies;

    /**
     * spcBuyX and spcGetYFree start at Quantity.ZERO and are set independently of spcApplies.
     */
    @Column(name = "spcBuyX")
    private Quantity spcBuyX = Quantity.ZERO;

    @Column(name = "spcGetYFree")
    private Quantity spcGetYFree = Quantity.ZERO;

    /**
     * Neither date is filled in here; both stay null until a setter runs, and clone carries them
     * over unchanged.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateCreated")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateLastModified")
    private Date dateLastModified;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAutoApply() {
        return autoApply;
    }

    public void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
    }

    public boolean isTier2() {
        return tier2;
    }

    public void setTier2(boolean tier2) {
        this.tier2 = tier2;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getProductInclTypeId() {
        return productInclTypeId;
    }

    public void setProductInclTypeId(int productInclTypeId) {
        this.productInclTypeId = productInclTypeId;
    }

    public int getProductInclId() {
        return productInclId;
    }

    public void setProductInclId(int productInclId) {
        this.productInclId = productInclId;
    }

    public int getCustomerInclTypeId() {
        return customerInclTypeId;
    }

    public void setCustomerInclTypeId(int customerInclTypeId) {
        this.customerInclTypeId = customerInclTypeId;
    }

    public int getCustomerInclId() {
        return customerInclId;
    }

    public void setCustomerInclId(int customerInclId) {
        this.customerInclId = customerInclId;
    }

    public boolean isPaApplies() {
        return paApplies;
    }

    public void setPaApplies(boolean paApplies) {
        this.paApplies = paApplies;
    }

    public int getPaTypeId() {
        return paTypeId;
    }

    public void setPaTypeId(int paTypeId) {
        this.paTypeId = paTypeId;
    }

    public Percent getPaPercent() {
        return paPercent;
    }

    public void setPaPercent(Percent paPercent) {
        this.paPercent = paPercent;
    }

    public int getPaBaseAmountTypeId() {
        return paBaseAmountTypeId;
    }

    public void setPaBaseAmountTypeId(int paBaseAmountTypeId) {
        this.paBaseAmountTypeId = paBaseAmountTypeId;
    }

    public Money getPaAmount() {
        return paAmount;
    }

    public void setPaAmount(Money paAmount) {
        this.paAmount = paAmount;
    }

    public boolean isRndApplies() {
        return rndApplies;
    }

    public void setRndApplies(boolean rndApplies) {
        this.rndApplies = rndApplies;
    }

    public int getRndTypeId() {
        return rndTypeId;
    }

    public void setRndTypeId(int rndTypeId) {
        this.rndTypeId = rndTypeId;
    }

    public Money getRndToAmount() {
        return rndToAmount;
    }

    public void setRndToAmount(Money rndToAmount) {
        this.rndToAmount = rndToAmount;
    }

    public boolean isRndIsMinus() {
        return rndIsMinus;
    }

    public void setRndIsMinus(boolean rndIsMinus) {
        this.rndIsMinus = rndIsMinus;
    }

    public Money getRndPMAmount() {
        return rndPMAmount;
    }

    public void setRndPMAmount(Money rndPMAmount) {
        this.rndPMAmount = rndPMAmount;
    }

    public boolean isDateApplies() {
        return dateApplies;
    }

    public void setDateApplies(boolean dateApplies) {
        this.dateApplies = dateApplies;
    }

    public Date getDateBegin() {
        return dateBegin;
    }

    public void setDateBegin(Date dateBegin) {
        this.dateBegin = dateBegin;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public boolean isQtyApplies() {
        return qtyApplies;
    }

    public void setQtyApplies(boolean qtyApplies) {
        this.qtyApplies = qtyApplies;
    }

    public Quantity getQtyMin() {
        return qtyMin;
    }

    public void setQtyMin(Quantity qtyMin) {
        this.qtyMin = qtyMin;
    }

    public Quantity getQtyMax() {
        return qtyMax;
    }

    public void setQtyMax(Quantity qtyMax) {
        this.qtyMax = qtyMax;
    }

    public boolean isSpcApplies() {
        return spcApplies;
    }

    public void setSpcApplies(boolean spcApplies) {
        this.spcApplies = spcApplies;
    }

    public Quantity getSpcBuyX() {
        return spcBuyX;
    }

    public void setSpcBuyX(Quantity spcBuyX) {
        this.spcBuyX = spcBuyX;
    }

    public Quantity getSpcGetYFree() {
        return spcGetYFree;
    }

    public void setSpcGetYFree(Quantity spcGetYFree) {
        this.spcGetYFree = spcGetYFree;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    /**
     * A copy of the record as a new record (id 0, not stored yet).
     */
    @Override
    public PricingRuleFpo clone() {
        // The covariant return type lets callers use the copy without a cast, and the method is
        // public, which widens Object's protected clone.
        try {
            // Object.clone copies every field by reference, so the copy shares the original's
            // Date, Money, Percent and Quantity objects. A Date changed in place therefore shows
            // on both rules, while a setter that replaces a value affects only one of them.
            PricingRuleFpo copy = (PricingRuleFpo) super.clone();
            // Only the id is reset; name, dateCreated and dateLastModified stay as they were, so a
            // copy saved as it is carries the original's name and dates.
            copy.setId(0);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that do not implement Cloneable; wrapping
            // it in an unchecked exception keeps the checked exception out of clone's signature.
            throw new IllegalStateException(e);
        }
    }
}
