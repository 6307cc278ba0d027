/*
 * Maps the PostWOFPO fields to the postwo table, adding no state or behavior of its own.
 */
package com.dortevia.fbdata.accounting;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A work order posting (table postwo); the fields are kept by PostWOFPO.
 */
@Entity
@Table(name = "postwo")
public class PostWoFpo extends PostWOFPO {

    private static final long serialVersionUID = 1L;
}
