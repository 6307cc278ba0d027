/*
 * Stand-in for com.peldatec.qbmscastor.SignonMsgsRqItem, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * One sign-on request of the sign-on messages.
 */
public class SignonMsgsRqItem {

    private SignonDesktopRq signonDesktopRq;

    public void setSignonDesktopRq(SignonDesktopRq signonDesktopRq) {
        this.signonDesktopRq = signonDesktopRq;
    }

    void writeTo(QbmsXmlWriter writer) {
        if (signonDesktopRq != null) {
            signonDesktopRq.writeTo(writer);
        }
    }
}
