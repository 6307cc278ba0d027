/*
 * Declares only accessor pairs; the server fills an implementation such as PartBOMTableImpl, and
 * the object reaches clients through Java serialization.
 */
package com.dortevia.fbdata.manufacture;

import com.dortevia.fbdata.FBData;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A bill of materials line that uses a part, as listed on the part: the bill, the line's type,
 * group, quantity and unit of measure, and whether the bill is the part's default. The id is the
 * part id.
 */
public interface PartBOMTable extends FBData, Serializable {

    void setId(int id);

    int getBomID();

    void setBomID(int bomId);

    String getBomNum();

    void setBomNum(String bomNum);

    String getBomDesc();

    void setBomDesc(String bomDesc);

    /**
     * These are two separate flags: whether the bill itself is active, and whether it is the
     * part's default bill.
     */
    boolean isActiveBOM();

    void setActiveBOM(boolean activeBom);

    boolean isPartDefault();

    void setPartDefault(boolean partDefault);

    String getItemDesc();

    void setItemDesc(String itemDesc);

    String getItemGroup();

    void setItemGroup(String itemGroup);

    Quantity getItemQty();

    void setItemQty(Quantity itemQty);

    String getItemUOM();

    void setItemUOM(String itemUom);

    int getItemTypeID();

    void setItemTypeID(int itemTypeId);

    String getItemType();

    void setItemType(String itemType);
}
