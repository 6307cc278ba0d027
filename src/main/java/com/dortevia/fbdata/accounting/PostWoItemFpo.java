/*
 * Maps the PostWOItemFPO fields to the postwoitem table, adding no state or behavior of its own.
 */
package com.dortevia.fbdata.accounting;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A line of a work order posting (table postwoitem); the fields are kept by PostWOItemFPO.
 */
@Entity
@Table(name = "postwoitem")
public class PostWoItemFpo extends PostWOItemFPO {

    private static final long serialVersionUID = 1L;
}
