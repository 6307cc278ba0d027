/*
 * Holds the stored columns of a discount as a JPA mapped superclass, so its fields go into the
 * table of the entity that extends it and not into a table of their own. Every property is a plain
 * field with a getter and setter; nothing is computed or checked here. A new instance starts
 * active and taxable, with an empty description and zero percentage and amount. Some properties
 * have more than one accessor name, and all of those names reach the same field.
 */
package com.dortevia.fbdata.sales;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.fbdata.PercentConverter;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of a discount (table itemadjust); DiscountFpo is the entity. This class also
 * serves the callers that still name the record DiscountFPO.
 */
@MappedSuperclass
public class DiscountFPO extends FbEntity<DiscountFpo> {

    private static final long serialVersionUID = 1L;

    /**
     * Declared unique and 41 characters long for schema generation; setName checks neither, so a
     * duplicate or overlong name only shows up where the database enforces it.
     */
    @Column(name = "name", length = 41, unique = true)
    private String name;

    @Column(name = "description", length = 256)
    private String description = "";

    /** Percentage or amount (ItemAdjustTypeConst). */
    @Column(name = "typeId")
    private int typeId;

    /**
     * Stored through PercentConverter instead of as a plain column type, and starts at
     * Percent.percentZero, so a new discount reads as no percentage and not as null.
     */
    @Convert(converter = PercentConverter.class)
    @Column(name = "percentage")
    private Percent percentage = Percent.percentZero;

    /**
     * Starts at Money.ZERO, so a discount whose amount was never set reads as zero and not as
     * null.
     */
    @Column(name = "amount")
    private Money amount = Money.ZERO;

    @Column(name = "activeFlag")
    private boolean activeFlag = true;

    @Column(name = "taxableFlag")
    private boolean taxableFlag = true;

    /**
     * The tax rate and account ids are plain ints with no JPA relation, so each is 0 until set and
     * nothing here checks that the row it names exists.
     */
    @Column(name = "taxRateId")
    private int taxRateId;

    @Column(name = "incomeAsAccountId")
    private int incomeAsAccountId;

    @Column(name = "expenseAsAccountId")
    private int expenseAsAccountId;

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

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public Percent getPercentage() {
        return percentage;
    }

    public void setPercentage(Percent percentage) {
        this.percentage = percentage;
    }

    public Money getAmount() {
        return amount;
    }

    public void setAmount(Money amount) {
        this.amount = amount;
    }

    /**
     * isActiveFlag, getActiveFlag and isActive all return this one field, and setActiveFlag and
     * setActive both write it, so callers using either naming always see the same value.
     */
    public boolean isActiveFlag() {
        return activeFlag;
    }

    public boolean getActiveFlag() {
        return activeFlag;
    }

    public boolean isActive() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public void setActive(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    /**
     * isTaxableFlag, getTaxableFlag and isTaxable all read the same field; setTaxableFlag is the
     * only writer.
     */
    public boolean isTaxableFlag() {
        return taxableFlag;
    }

    public boolean getTaxableFlag() {
        return taxableFlag;
    }

    public boolean isTaxable() {
        return taxableFlag;
    }

    public void setTaxableFlag(boolean taxableFlag) {
        this.taxableFlag = taxableFlag;
    }

    public int getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(int taxRateId) {
        this.taxRateId = taxRateId;
    }

    public int getIncomeAsAccountId() {
        return incomeAsAccountId;
    }

    public void setIncomeAsAccountId(int incomeAsAccountId) {
        this.incomeAsAccountId = incomeAsAccountId;
    }

    public int getExpenseAsAccountId() {
        return expenseAsAccountId;
    }

    public void setExpenseAsAccountId(int expenseAsAccountId) {
        this.expenseAsAccountId = expenseAsAccountId;
    }
}
