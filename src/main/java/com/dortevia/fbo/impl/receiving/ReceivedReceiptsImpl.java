/*
 * Wraps the list of received receipts as a serializable bean; the list starts empty, and the
 * setter stores whatever reference it is given, null included.
 */
package com.dortevia.fbo.impl.receiving;

import com.dortevia.fbo.receiving.ReceivedReceipt;
import com.dortevia.fbo.receiving.ReceivedReceipts;

import java.util.ArrayList;

/**
 * The {@link ReceivedReceipts} held in plain fields; it travels to clients by serialization.
 */
public class ReceivedReceiptsImpl implements ReceivedReceipts {

    private static final long serialVersionUID = 1L;

    private ArrayList<ReceivedReceipt> receivedReceipts = new ArrayList<>();

    @Override
    public ArrayList<ReceivedReceipt> getReceivedReceipts() {
        return receivedReceipts;
    }

    @Override
    public void setReceivedReceipts(ArrayList<ReceivedReceipt> receivedReceipts) {
        this.receivedReceipts = receivedReceipts;
    }

    @Override
    public boolean hasReceivingReceipts() {
        // Null-safe: a null list (possible after setReceivedReceipts(null)) and an empty one both
        // give false, while one receipt or more gives true.
        return receivedReceipts != null && !receivedReceipts.isEmpty();
    }
}
