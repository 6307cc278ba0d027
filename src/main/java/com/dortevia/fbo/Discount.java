package com.dortevia.fbo;

import com.peldatec.util.Money;
import com.peldatec.util.Percent;

import java.io.Serializable;

/**
 * A discount that can stand on an order line: a fixed amount or a percentage (by type), with the
 * accounts it posts to.
 */
public interface Discount extends Serializable {

    int getID();

    void setID(int id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    int getTypeID();

    void setTypeID(int typeID);

    /** The name of the discount type ({@code ItemAdjustTypeConst}). */
    String getType();

    void setType(String type);

    Money getAmount();

    void setAmount(Money amount);

    Percent getPercentage();

    void setPercentage(Percent percentage);

    boolean isActive();

    void setActive(boolean active);

    boolean isTaxable();

    void setTaxableFlag(boolean taxable);

    int getExpenseAccountID();

    void setExpenseAccountID(int expenseAccountID);

    int getIncomeAccountID();

    void setIncomeAccountID(int incomeAccountID);
}
