/*
 * Stand-in for com.peldatec.qbmscastor.Indicator, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * The indicator of how the card was given (see {@link IndicatorChoice}).
 */
public class Indicator {

    private IndicatorChoice indicatorChoice;

    public void setIndicatorChoice(IndicatorChoice indicatorChoice) {
        this.indicatorChoice = indicatorChoice;
    }

    void writeTo(QbmsXmlWriter writer) {
        if (indicatorChoice != null) {
            indicatorChoice.writeTo(writer);
        }
    }
}
