/*
 * Maps the transfer order posting to table postxo; every column and accessor comes from PostXOFPO,
 * so field changes belong there.
 */
package com.dortevia.fbdata.accounting;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A transfer order posting (table postxo); the fields are kept by PostXOFPO.
 */
@Entity
@Table(name = "postxo")
public class PostXoFpo extends PostXOFPO {

    private static final long serialVersionUID = 1L;
}
