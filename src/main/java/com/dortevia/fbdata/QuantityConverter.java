/*
 * Converts Quantity to and from BigDecimal for every entity field of that type, because autoApply
 * needs no annotation on the fields. A null field is stored as null, and a null column is read
 * back as null.
 */
package com.dortevia.fbdata;

import com.peldatec.util.Quantity;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.math.BigDecimal;

/**
 * Stores every entity field that holds a quantity as a DECIMAL column.
 */
@Converter(autoApply = true)
public class QuantityConverter implements AttributeConverter<Quantity, BigDecimal> {

    @Override
    public BigDecimal convertToDatabaseColumn(Quantity value) {
        return value == null ? null : value.bigDecimalValue();
    }

    @Override
    public Quantity convertToEntityAttribute(BigDecimal value) {
        return value == null ? null : new Quantity(value);
    }
}
