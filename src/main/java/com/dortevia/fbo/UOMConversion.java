/*
 * Holds one conversion between two units as a serializable bean. For example, with multiply 12 and
 * factor 1, a quantity of 2 in the main unit gives 2 × 12 / 1 = 24 in the other unit. Multiply and
 * factor are boxed Doubles, so they can be null.
 */
package com.dortevia.fbo;

import java.io.Serializable;

/**
 * A conversion from one unit (the main unit) to another: a quantity in the main unit times
 * multiply, divided by factor, gives the quantity in the other unit.
 */
public interface UOMConversion extends Serializable {

    int getMainUOMID();

    void setMainUOMID(int mainUOMID);

    int getToUOMID();

    void setToUOMID(int toUOMID);

    String getToUOMCode();

    void setToUOMCode(String toUOMCode);

    boolean getToIsIntegral();

    void setToIsIntegral(boolean toIsIntegral);

    Double getMultiply();

    void setMultiply(Double multiply);

    Double getFactor();

    void setFactor(Double factor);
}
