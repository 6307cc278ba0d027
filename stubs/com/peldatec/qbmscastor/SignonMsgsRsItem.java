/*
 * Stand-in for com.peldatec.qbmscastor.SignonMsgsRsItem, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * One sign-on answer of the sign-on messages.
 */
public class SignonMsgsRsItem {

    private final SignonDesktopRs signonDesktopRs;

    SignonMsgsRsItem(SignonDesktopRs signonDesktopRs) {
        this.signonDesktopRs = signonDesktopRs;
    }

    public SignonDesktopRs getSignonDesktopRs() {
        return signonDesktopRs;
    }
}
