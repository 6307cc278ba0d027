/*
 * A concrete JPA entity that binds the columns inherited from BOMItemFPO to the bomitem table and
 * adds nothing else.
 */
package com.dortevia.fbdata.manufacturing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The BOMItemFPO record stored in the bomitem table; its fields and their meaning are in
 * BOMItemFPO.
 */
@Entity
@Table(name = "bomitem")
public class BomItemFpo extends BOMItemFPO {

    private static final long serialVersionUID = 1L;
}
