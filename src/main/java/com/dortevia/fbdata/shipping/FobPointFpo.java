/*
 * Binds the FOB point fields to the fobpoint table; all fields come from FOBPointFPO.
 */
package com.dortevia.fbdata.shipping;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A free-on-board point: where the ownership of the goods on an order passes to the buyer.
 */
@Entity
@Table(name = "fobpoint")
public class FobPointFpo extends FOBPointFPO {

    private static final long serialVersionUID = 1L;
}
