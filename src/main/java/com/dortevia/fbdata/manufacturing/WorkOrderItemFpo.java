/*
 * Concrete JPA entity that stores the WorkOrderItemFPO fields in the woitem table, adding no
 * fields of its own.
 */
package com.dortevia.fbdata.manufacturing;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The WorkOrderItemFPO record stored in the woitem table; its fields and their meaning are in
 * WorkOrderItemFPO.
 */
@Entity
@Table(name = "woitem")
public class WorkOrderItemFpo extends WorkOrderItemFPO {

    private static final long serialVersionUID = 1L;
}
