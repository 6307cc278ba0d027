/*
 * Stand-in for com.peldatec.qbmscastor.DLogin, one of the qbmsXML message objects of the QuickBooks
 * Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * The desktop login of the application at the merchant service: its application login and the
 * connection ticket the merchant issued to it.
 */
public class DLogin {

    private String applicationLogin;
    private String connectionTicket;

    public void setApplicationLogin(String applicationLogin) {
        this.applicationLogin = applicationLogin;
    }

    public void setConnectionTicket(String connectionTicket) {
        this.connectionTicket = connectionTicket;
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.element("ApplicationLogin", applicationLogin);
        writer.element("ConnectionTicket", connectionTicket);
    }
}
