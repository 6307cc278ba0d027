/*
 * Implements AutoMOTable as a plain field holder: each getter returns one field and each setter
 * stores one, with no checks. The interface's ID-suffixed names such as getBomID map onto fields
 * named with Id, so renaming a field does not change the contract.
 */
package com.dortevia.fbdata.manufacture;

import com.peldatec.util.Quantity;

/**
 * The serializable AutoMOTable that the server fills and sends to clients.
 */
public class AutoMOTableImpl implements AutoMOTable {

    /**
     * A fixed serialization id: a field change that keeps this value still deserializes, leaving
     * fields the sender lacks at their defaults.
     */
    private static final long serialVersionUID = 1L;

    private int id;

    private String partNum;

    private String partDesc;

    private String abcCode;

    private int bomId;

    private int locGroupId;

    /**
     * qtyPerBom and qty have no initial value, so both read null until set, unlike the
     * Quantity.ZERO defaults of the entity classes.
     */
    private Quantity qtyPerBom;

    private Quantity qty;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getPartNum() {
        return partNum;
    }

    @Override
    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    @Override
    public String getPartDesc() {
        return partDesc;
    }

    @Override
    public void setPartDesc(String partDesc) {
        this.partDesc = partDesc;
    }

    @Override
    public String getAbcCode() {
        return abcCode;
    }

    @Override
    public void setAbcCode(String abcCode) {
        this.abcCode = abcCode;
    }

    @Override
    public int getBomID() {
        return bomId;
    }

    @Override
    public void setBomID(int bomId) {
        this.bomId = bomId;
    }

    @Override
    public int getLocGroupID() {
        return locGroupId;
    }

    @Override
    public void setLocGroupID(int locGroupId) {
        this.locGroupId = locGroupId;
    }

    @Override
    public Quantity getQtyPerBOM() {
        return qtyPerBom;
    }

    @Override
    public void setQtyPerBOM(Quantity qtyPerBom) {
        this.qtyPerBom = qtyPerBom;
    }

    @Override
    public Quantity getQty() {
        return qty;
    }

    @Override
    public void setQty(Quantity qty) {
        this.qty = qty;
    }
}
