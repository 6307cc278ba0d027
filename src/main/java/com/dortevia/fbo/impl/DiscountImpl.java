/*
 * Holds one discount as plain fields: identity, a type given both as typeID and as type text, a
 * fixed amount and a percentage, active and taxable flags, and expense and income account ids.
 * Every setter stores its value unchecked. Nothing here decides whether the amount or the
 * percentage is the one in effect; both may be set at once.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.Discount;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;

/**
 * The {@link Discount} held in plain fields; it travels to clients by serialization.
 */
public class DiscountImpl implements Discount {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    /**
     * typeID and type are set separately; nothing here derives one from the other.
     */
    private int typeID;
    private String type;
    /**
     * Both start null; a discount read before its setters run has neither an amount nor a
     * percentage.
     */
    private Money amount;
    private Percent percentage;
    private boolean active;
    private boolean taxable;
    /**
     * Both account ids start at zero until set.
     */
    private int expenseAccountID;
    private int incomeAccountID;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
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
    public int getTypeID() {
        return typeID;
    }

    @Override
    public void setTypeID(int typeID) {
        this.typeID = typeID;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Money getAmount() {
        return amount;
    }

    @Override
    public void setAmount(Money amount) {
        this.amount = amount;
    }

    @Override
    public Percent getPercentage() {
        return percentage;
    }

    @Override
    public void setPercentage(Percent percentage) {
        this.percentage = percentage;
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
    public boolean isTaxable() {
        return taxable;
    }

    /**
     * Named setTaxableFlag while the reader is isTaxable; both use the taxable field.
     */
    @Override
    public void setTaxableFlag(boolean taxable) {
        this.taxable = taxable;
    }

    @Override
    public int getExpenseAccountID() {
        return expenseAccountID;
    }

    @Override
    public void setExpenseAccountID(int expenseAccountID) {
        this.expenseAccountID = expenseAccountID;
    }

    @Override
    public int getIncomeAccountID() {
        return incomeAccountID;
    }

    @Override
    public void setIncomeAccountID(int incomeAccountID) {
        this.incomeAccountID = incomeAccountID;
    }
}
