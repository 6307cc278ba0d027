/*
 * Entity for one cartontype row: a name, three Quantity dimensions with the unit they share, and
 * the default flag. The dimensions start at Quantity.ZERO, so a new type has zero size rather than
 * null values until set.
 */
package com.dortevia.fbdata.shipping;

import com.dortevia.fbdata.FbEntity;
import com.peldatec.util.Quantity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A box size used for shipping cartons. The default carton type gives the size of a new carton on
 * a shipment; at most one carton type is the default.
 */
@Entity
@Table(name = "cartontype")
public class CartonTypeFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "name", length = 60)
    private String name;

    @Column(name = "len")
    private Quantity len = Quantity.ZERO;

    @Column(name = "width")
    private Quantity width = Quantity.ZERO;

    @Column(name = "height")
    private Quantity height = Quantity.ZERO;

    /**
     * Names the unit of len, width and height together; the three values are stored without units
     * of their own.
     */
    @Column(name = "sizeUOM", length = 30)
    private String sizeUOM;

    /**
     * Starts false. setDefaultFlag changes only this row, so clearing the flag on the previous
     * default is left to the caller.
     */
    @Column(name = "defaultFlag")
    private boolean defaultFlag;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Quantity getLen() {
        return len;
    }

    public void setLen(Quantity len) {
        this.len = len;
    }

    public Quantity getWidth() {
        return width;
    }

    public void setWidth(Quantity width) {
        this.width = width;
    }

    public Quantity getHeight() {
        return height;
    }

    public void setHeight(Quantity height) {
        this.height = height;
    }

    public String getSizeUOM() {
        return sizeUOM;
    }

    public void setSizeUOM(String sizeUOM) {
        this.sizeUOM = sizeUOM;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }
}
