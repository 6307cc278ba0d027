/*
 * Holds the three values in final fields that the constructor sets once, so an instance never
 * changes after it is created.
 */
package com.dortevia.fbdata.sales;

/**
 * A pricing rule as listed to the client.
 */
public class PricingRuleFloImpl implements PricingRuleFlo {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final String description;

    public PricingRuleFloImpl(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name;
    }
}
