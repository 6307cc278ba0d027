/*
 * Maps the fields of PartReorderFPO to the partreorder table as an entity and adds nothing of its
 * own.
 */
package com.dortevia.fbdata.part;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The reorder point and order-up-to level of a part in one location group; location group 0 holds
 * the company-wide levels.
 */
@Entity
@Table(name = "partreorder")
public class PartReorderFpo extends PartReorderFPO {

    private static final long serialVersionUID = 1L;
}
