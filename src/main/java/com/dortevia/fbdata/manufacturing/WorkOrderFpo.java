/*
 * Concrete JPA entity that stores the WorkOrderFPO fields in the wo table, adding no fields of its
 * own.
 */
package com.dortevia.fbdata.manufacturing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The WorkOrderFPO record stored in the wo table; its fields and their meaning are in WorkOrderFPO.
 */
@Entity
@Table(name = "wo")
public class WorkOrderFpo extends WorkOrderFPO {

    private static final long serialVersionUID = 1L;
}
