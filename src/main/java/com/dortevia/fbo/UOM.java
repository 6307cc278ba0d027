/*
 * Declares a unit of measure as a serializable bean together with its conversions to other units.
 * Each UOMConversion names a main unit id and a target unit id, and getConversionTo answers by
 * target id.
 */
package com.dortevia.fbo;

import com.dortevia.sdk.constants.UOMTypeConst;

import java.io.Serializable;
import java.util.List;

/**
 * A unit of measure, optionally with the conversions that lead from it to other units.
 */
public interface UOM extends Serializable {

    int getUomId();

    void setUomId(int uomId);

    String getName();

    void setName(String name);

    String getCode();

    void setCode(String code);

    String getDescription();

    void setDescription(String description);

    /**
     * The kind of unit is held as a UOMTypeConst. Unlike TaxRate and Tag, no separate int type id
     * is kept.
     */
    UOMTypeConst getType();

    void setType(UOMTypeConst type);

    /** True when quantities in this unit must be whole numbers. */
    boolean isIntegral();

    void setIntegral(boolean integral);

    boolean isActive();

    void setActive(boolean active);

    boolean isReadOnly();

    void setReadOnly(boolean readOnly);

    /** The conversions from this unit to others; empty when they were not loaded. */
    List<UOMConversion> getConversionList();

    void setConversionList(List<UOMConversion> conversionList);

    /** The name followed by the code in parentheses, e.g. "Each (ea)". */
    String getNameAndCode();

    /** The conversion from this unit to the given one, or null when there is none. */
    UOMConversion getConversionTo(int toUomId);
}
