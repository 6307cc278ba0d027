/*
 * Stand-in for com.peldatec.qbms.QBMSXMLFactory of the QuickBooks Merchant Service payment library,
 * which no registry serves.
 */
package com.peldatec.qbms;

import com.peldatec.qbmscastor.DLogin;
import com.peldatec.qbmscastor.SignonDesktopRq;
import com.peldatec.qbmscastor.SignonMsgsRq;

/**
 * Creates the empty sign-on parts of a request to the merchant service.
 */
public final class QBMSXMLFactory {

    private QBMSXMLFactory() {
    }

    public static SignonMsgsRq createSignonMsgsRq() {
        return new SignonMsgsRq();
    }

    public static SignonDesktopRq createSignonDesktopRq() {
        return new SignonDesktopRq();
    }

    public static DLogin createDLogin() {
        return new DLogin();
    }
}
