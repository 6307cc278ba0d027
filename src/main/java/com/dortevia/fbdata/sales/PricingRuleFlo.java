/*
 * Declares a Serializable, read-only view of a pricing rule that has getters only.
 */
package com.dortevia.fbdata.sales;

import java.io.Serializable;

/**
 * A pricing rule as listed to the client: its id, name and description.
 */
public interface PricingRuleFlo extends Serializable {

    int getId();

    String getName();

    String getDescription();
}
