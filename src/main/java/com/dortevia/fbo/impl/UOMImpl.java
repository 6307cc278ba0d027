/*
 * Plain data holder for a unit of measure together with its list of outgoing conversions.
 * UOMQuantityImpl asks it for a conversion by target unit ID and then applies the multiply and
 * factor it finds. The list starts empty and can be replaced or set to null, and getConversionTo
 * treats null the same as empty.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMConversion;
import com.dortevia.sdk.constants.UOMTypeConst;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link UOM} held in plain fields; it travels to clients by serialization.
 */
public class UOMImpl implements UOM {

    private static final long serialVersionUID = 1L;

    private int uomId;
    private String name;
    private String code;
    private String description;
    private UOMTypeConst type;
    private boolean integral;
    private boolean active;
    private boolean readOnly;
    /**
     * Starts empty so lookups work on a new object; the getter hands out this same list, so
     * callers adding to it change this unit.
     */
    private List<UOMConversion> conversionList = new ArrayList<>();

    @Override
    public int getUomId() {
        return uomId;
    }

    @Override
    public void setUomId(int uomId) {
        this.uomId = uomId;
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
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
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
    public UOMTypeConst getType() {
        return type;
    }

    @Override
    public void setType(UOMTypeConst type) {
        this.type = type;
    }

    @Override
    public boolean isIntegral() {
        return integral;
    }

    @Override
    public void setIntegral(boolean integral) {
        this.integral = integral;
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
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public List<UOMConversion> getConversionList() {
        return conversionList;
    }

    @Override
    public void setConversionList(List<UOMConversion> conversionList) {
        // Stores the caller's list itself, or null, with no copying.
        this.conversionList = conversionList;
    }

    @Override
    public String getNameAndCode() {
        // For name "Box" and code "BX" gives "Box (BX)"; a null part shows as "null" by string
        // concatenation.
        return name + " (" + code + ")";
    }

    @Override
    public UOMConversion getConversionTo(int toUomId) {
        // A null list, possible through setConversionList, means no conversions, so the method
        // returns null instead of failing.
        if (conversionList != null) {
            // Linear scan that returns the first entry whose target ID matches, so a duplicate
            // target is never seen.
            for (UOMConversion conversion : conversionList) {
                if (conversion.getToUOMID() == toUomId) {
                    return conversion;
                }
            }
        }
        return null;
    }
}
