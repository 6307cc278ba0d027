/*
 * Holds the xo ids, number, notes, item type and the two Lg strings for one pick item in eight
 * final fields, filled by the constructor and returned unchanged.
 */
package com.dortevia.fbdata.transformers.pick;

import java.io.Serializable;

/**
 * The transfer order, line and location groups of a pick item of a transfer order.
 */
public class XoPickItemTransformer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int xoId;
    private final int xoItemId;
    private final String xoNum;
    private final String xoNote;
    private final String xoItemNote;
    /**
     * An int code stored as given; the class has no lookup that turns it into a name.
     */
    private final int xoItemTypeId;
    /**
     * xoFromLg and xoToLg are both Strings and adjacent in the constructor, so passing them in the
     * wrong order compiles and silently swaps the two values.
     */
    private final String xoFromLg;
    private final String xoToLg;

    public XoPickItemTransformer(int xoId, int xoItemId, String xoNum, String xoNote, String xoItemNote,
            int xoItemTypeId, String xoFromLg, String xoToLg) {
        this.xoId = xoId;
        this.xoItemId = xoItemId;
        this.xoNum = xoNum;
        this.xoNote = xoNote;
        this.xoItemNote = xoItemNote;
        this.xoItemTypeId = xoItemTypeId;
        this.xoFromLg = xoFromLg;
        this.xoToLg = xoToLg;
    }

    public int getXoId() {
        return xoId;
    }

    public int getXoItemId() {
        return xoItemId;
    }

    public String getXoNum() {
        return xoNum;
    }

    public String getXoNote() {
        return xoNote;
    }

    public String getXoItemNote() {
        return xoItemNote;
    }

    public int getXoItemTypeId() {
        return xoItemTypeId;
    }

    public String getXoFromLg() {
        return xoFromLg;
    }

    public String getXoToLg() {
        return xoToLg;
    }
}
