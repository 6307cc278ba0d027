/*
 * Maps the kititem table to an entity; all stored fields and the last-modified stamp come from
 * KitItemFPO, so changes to a kit line's data belong there.
 */
package com.dortevia.fbdata.product;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * One line of a kit product (kit type KIT_ITEM), or an alternate product of a product (kit type
 * ALT_PRODUCT). The kit item type tells whether the line is a fixed product, a choice among kit
 * options, a discount ...; quantities are in the line's UOM.
 */
@Entity
@Table(name = "kititem")
public class KitItemFpo extends KitItemFPO {

    private static final long serialVersionUID = 1L;
}
