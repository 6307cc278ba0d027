/*
 * A concrete JPA entity that binds the columns inherited from BOMFPO to the bom table and adds
 * nothing else.
 */
package com.dortevia.fbdata.manufacturing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The BOMFPO record stored in the bom table; its fields and their meaning are in BOMFPO.
 */
@Entity
@Table(name = "bom")
public class BomFpo extends BOMFPO {

    private static final long serialVersionUID = 1L;
}
