/*
 * Converts Money to and from BigDecimal for every entity field of that type, because autoApply
 * needs no annotation on the fields. A null field is stored as null, and a null column is read
 * back as null.
 */
package com.dortevia.fbdata;

import com.peldatec.util.Money;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.math.BigDecimal;

/**
 * Stores every entity field that holds an amount of money as a DECIMAL column.
 */
@Converter(autoApply = true)
public class MoneyConverter implements AttributeConverter<Money, BigDecimal> {

    @Override
    public BigDecimal convertToDatabaseColumn(Money value) {
        return value == null ? null : value.bigDecimalValue();
    }

    @Override
    public Money convertToEntityAttribute(BigDecimal value) {
        return value == null ? null : new Money(value);
    }
}
