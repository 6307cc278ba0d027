/*
 * Maps the PostFPO fields to the post table, adding no state or behavior of its own.
 */
package com.dortevia.fbdata.accounting;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A single posting (table post); the fields are kept by PostFPO.
 */
@Entity
@Table(name = "post")
public class PostFpo extends PostFPO {

    private static final long serialVersionUID = 1L;
}
