/*
 * Converts Percent to and from BigDecimal and passes null through in both directions. Because it
 * lacks autoApply, it applies only to fields that name it.
 */
package com.dortevia.fbdata;

import com.peldatec.util.Percent;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.math.BigDecimal;

/**
 * Stores an entity field that holds a percentage, kept as a fraction (8.25 % is 0.0825), as a
 * DECIMAL column. Percent is a kind of Quantity, so its fields name this converter themselves
 * (the Quantity converter would otherwise apply to them).
 */
@Converter
public class PercentConverter implements AttributeConverter<Percent, BigDecimal> {

    @Override
    public BigDecimal convertToDatabaseColumn(Percent value) {
        return value == null ? null : value.bigDecimalValue();
    }

    @Override
    public Percent convertToEntityAttribute(BigDecimal value) {
        // The column holds the fraction itself, so a stored 0.0825 is read back as the Percent for
        // 8.25 %.
        return value == null ? null : new Percent(value);
    }
}
