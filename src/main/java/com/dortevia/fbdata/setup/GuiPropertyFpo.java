/*
 * Stores one row per user in the guiproperty table; the unique userId column refuses a second row
 * for the same user.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * The client window settings of one user, kept as the text of a java.util.Properties file.
 */
@Entity
@Table(name = "guiproperty")
public class GuiPropertyFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false, unique = true)
    private int userId;

    /**
     * A large object kept as one text; nothing here parses it, so callers read and replace it
     * whole.
     */
    @Lob
    private String properties;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }
}
