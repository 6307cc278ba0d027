/*
 * Maps the PostPOFPO fields to the postpo table and adds a copy method.
 */
package com.dortevia.fbdata.accounting;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A purchase order posting (table postpo); the fields are kept by PostPOFPO.
 */
@Entity
@Table(name = "postpo")
public class PostPoFpo extends PostPOFPO implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * @return a copy of this posting that is not tied to the persistence context
     */
    @Override
    public PostPoFpo clone() {
        try {
            // A shallow copy: the Date and String fields are shared with this posting, not
            // duplicated.
            return (PostPoFpo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
