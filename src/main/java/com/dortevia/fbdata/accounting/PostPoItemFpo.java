/*
 * Maps the PostPoItemFPO fields to the postpoitem table, adding no state or behavior of its own.
 */
package com.dortevia.fbdata.accounting;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A line of a purchase order posting (table postpoitem); the fields are kept by PostPoItemFPO.
 */
@Entity
@Table(name = "postpoitem")
public class PostPoItemFpo extends PostPoItemFPO {

    private static final long serialVersionUID = 1L;
}
