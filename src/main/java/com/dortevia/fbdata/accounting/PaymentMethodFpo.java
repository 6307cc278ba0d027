/*
 * Stores payment methods in the paymentmethod table and answers the PaymentMethod contract from
 * those columns. The card test has no column of its own; it is worked out from typeId on every
 * call, so it follows any setTypeId at once.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.sdk.constants.PaymentTypeConst;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A payment method; payments taken with it are deposited to its deposit account when exported.
 */
@Entity
@Table(name = "paymentmethod")
public class PaymentMethodFpo extends FbEntity implements PaymentMethod {

    private static final long serialVersionUID = 1L;

    /**
     * Mapped to a 30-character column; the setter stores a name of any length without checking it.
     */
    @Column(length = 30)
    private String name;

    private int typeId;

    private int depositAccountId;

    /**
     * A new method is active until setActiveFlag(false) is called.
     */
    private boolean activeFlag = true;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getDepositAccountId() {
        return depositAccountId;
    }

    public void setDepositAccountId(int depositAccountId) {
        this.depositAccountId = depositAccountId;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    @Override
    public boolean isCreditCardType() {
        // Looks up the PaymentTypeConst for typeId and compares it by reference with CREDIT_CARD,
        // so any other type gives false.
        return PaymentTypeConst.getConstant(typeId) == PaymentTypeConst.CREDIT_CARD;
    }
}
