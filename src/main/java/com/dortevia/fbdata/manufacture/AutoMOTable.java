/*
 * Describes one row of the automatic manufacture order list as a serializable data contract, with
 * a setter for every value and the part id serving as the row id.
 */
package com.dortevia.fbdata.manufacture;

import com.dortevia.fbdata.FBData;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A row of the automatic manufacture order list: a part whose quantity has fallen to its reorder
 * point, with the quantity to build (up to its order-up-to level) in one location group.
 * The id is the part id.
 */
public interface AutoMOTable extends FBData, Serializable {

    /**
     * Adds the setter for the id whose getter this interface inherits from FBData.
     */
    void setId(int id);

    String getPartNum();

    void setPartNum(String partNum);

    String getPartDesc();

    void setPartDesc(String partDesc);

    String getAbcCode();

    void setAbcCode(String abcCode);

    int getBomID();

    void setBomID(int bomId);

    int getLocGroupID();

    void setLocGroupID(int locGroupId);

    Quantity getQtyPerBOM();

    void setQtyPerBOM(Quantity qtyPerBom);

    Quantity getQty();

    void setQty(Quantity qty);
}
