package com.peldatec.common.data.accounting;

/**
 * A transaction that is sent to the accounting system and marked once it has been posted there.
 */
public interface IPosted {

    boolean isPosted();

    void setPosted(boolean posted);
}
