/*
 * Stand-in for com.peldatec.qbmscastor.IndicatorWithoutIsRecurring, one of the qbmsXML message
 * objects of the QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * The indicator of how the card of a refund was given (see
 * {@link IndicatorWithoutIsRecurringChoice}).
 */
public class IndicatorWithoutIsRecurring {

    private IndicatorWithoutIsRecurringChoice indicatorWithoutIsRecurringChoice;

    public void setIndicatorWithoutIsRecurringChoice(IndicatorWithoutIsRecurringChoice indicatorWithoutIsRecurringChoice) {
        this.indicatorWithoutIsRecurringChoice = indicatorWithoutIsRecurringChoice;
    }

    void writeTo(QbmsXmlWriter writer) {
        if (indicatorWithoutIsRecurringChoice != null) {
            indicatorWithoutIsRecurringChoice.writeTo(writer);
        }
    }
}
