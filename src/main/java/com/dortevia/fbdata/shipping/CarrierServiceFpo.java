/*
 * Entity for one carrierservice row: a name, a code, and active and read-only flags. It is tied to
 * its carrier by a plain int carrierId with no mapped relationship. Neither name nor code is
 * unique on its own column, so the same name or code can appear under different carriers.
 */
package com.dortevia.fbdata.shipping;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A service level of a carrier (for example next day or ground). Its name and its code are unique
 * within its carrier; the code is what carrier integrations and imports match on.
 */
@Entity
@Table(name = "carrierservice")
public class CarrierServiceFpo extends FbEntity<CarrierServiceFpo> {

    private static final long serialVersionUID = 1L;

    @Column(name = "carrierId")
    private int carrierId;

    @Column(name = "name", length = 60)
    private String name;

    /**
     * At most 30 characters, against 60 for the name.
     */
    @Column(name = "code", length = 30)
    private String code;

    /**
     * New services start active; readOnly starts false.
     */
    @Column(name = "activeFlag")
    private boolean activeFlag = true;

    @Column(name = "readOnly")
    private boolean readOnly;

    public int getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
