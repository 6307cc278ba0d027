/*
 * Maps the PostSOFPO fields to the postso table, adding no state or behavior of its own.
 */
package com.dortevia.fbdata.accounting;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A sales order posting (table postso); the fields are kept by PostSOFPO.
 */
@Entity
@Table(name = "postso")
public class PostSoFpo extends PostSOFPO {

    private static final long serialVersionUID = 1L;
}
