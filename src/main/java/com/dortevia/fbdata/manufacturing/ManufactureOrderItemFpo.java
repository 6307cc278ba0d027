/*
 * Maps the manufacture order item fields declared in ManufactureOrderItemFPO onto the moitem table
 * as a concrete JPA entity, adding no state of its own.
 */
package com.dortevia.fbdata.manufacturing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The ManufactureOrderItemFPO record stored in the moitem table; its fields and their meaning are
 * in ManufactureOrderItemFPO.
 */
@Entity
@Table(name = "moitem")
public class ManufactureOrderItemFpo extends ManufactureOrderItemFPO {

    private static final long serialVersionUID = 1L;
}
