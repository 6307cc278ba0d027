/*
 * Makes the discount fields of DiscountFPO a JPA entity in the itemadjust table, adding no fields
 * or behaviour of its own.
 */
package com.dortevia.fbdata.sales;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A discount that can be put on a sales order, as a percentage of the lines above it or as an
 * amount. Stored in the itemadjust table, whose id sales order lines name as itemAdjustId.
 */
@Entity
@Table(name = "itemadjust")
public class DiscountFpo extends DiscountFPO {

    private static final long serialVersionUID = 1L;
}
