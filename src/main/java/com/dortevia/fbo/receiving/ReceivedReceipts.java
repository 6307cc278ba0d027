/*
 * Wraps the list of ReceivedReceipt entries for one receipt line; hasReceivingReceipts gives a
 * quick emptiness check over that list.
 */
package com.dortevia.fbo.receiving;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The receipts of one receipt item.
 */
public interface ReceivedReceipts extends Serializable {

    ArrayList<ReceivedReceipt> getReceivedReceipts();
    void setReceivedReceipts(ArrayList<ReceivedReceipt> receivedReceipts);

    /** True when there is at least one receipt. */
    boolean hasReceivingReceipts();
}
