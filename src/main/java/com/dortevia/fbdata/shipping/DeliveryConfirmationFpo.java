/*
 * Entity for one deliveryconfirmation row holding a short code and a display name, with plain
 * accessors and no checks.
 */
package com.dortevia.fbdata.shipping;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A kind of delivery confirmation that a carrier can be asked for on a carton (none, a signature
 * ...). Cartons store its id.
 */
@Entity
@Table(name = "deliveryconfirmation")
public class DeliveryConfirmationFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Unique across rows and at most 10 characters; the name may be up to 60. Neither column is
     * marked non-null.
     */
    @Column(name = "code", length = 10, unique = true)
    private String code;

    @Column(name = "name", length = 60)
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
