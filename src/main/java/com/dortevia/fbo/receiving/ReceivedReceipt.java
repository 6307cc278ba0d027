/*
 * Describes one slice of a receipt line's quantity: the location id and tag number it went to,
 * whether it was received or rejected, and, for a rejection, who is responsible and why. A
 * ReceivedReceipts groups these slices for one ReceiveItem.
 */
package com.dortevia.fbo.receiving;

import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.ResponsibilityConst;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A quantity of a receipt item received (or rejected) into one location and tag, with its
 * tracking.
 */
public interface ReceivedReceipt extends Serializable {

    /** The type of the receipt item: 10 received, 20 rejected. */
    int getItemType();
    void setItemType(int itemType);

    Quantity getQuantity();
    /**
     * Each slice holds its own quantity; nothing here sums the slices against the line's quantity.
     */
    void setQuantity(Quantity quantity);

    int getLocationID();
    void setLocationID(int locationID);

    long getTagNum();
    void setTagNum(long tagNum);

    /** Who is responsible for a rejection. */
    ResponsibilityConst getResponsible();
    void setResponsible(ResponsibilityConst responsible);

    /** The reason for a rejection. */
    String getReason();
    void setReason(String reason);

    Tracking getTracking();
    void setTracking(Tracking tracking);
}
