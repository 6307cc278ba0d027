/*
 * Turns the fields of AsAccountFPO into a stored entity in the asaccount table without adding
 * fields of its own.
 */
package com.dortevia.fbdata.accounting;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * An account of the linked accounting system (table asaccount); the fields are kept by AsAccountFPO.
 */
@Entity
@Table(name = "asaccount")
public class AsAccountFpo extends AsAccountFPO {

    private static final long serialVersionUID = 1L;
}
