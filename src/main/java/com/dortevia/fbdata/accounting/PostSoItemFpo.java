/*
 * Maps the PostSOItemFPO fields to the postsoitem table, adding no state or behavior of its own.
 */
package com.dortevia.fbdata.accounting;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A line of a sales order posting (table postsoitem); the fields are kept by PostSOItemFPO.
 */
@Entity
@Table(name = "postsoitem")
public class PostSoItemFpo extends PostSOItemFPO {

    private static final long serialVersionUID = 1L;
}
