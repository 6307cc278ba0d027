/*
 * Stand-in for com.peldatec.qbmscastor.SignonDesktopRq, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * The sign-on of a desktop application that opens every qbmsXML request.
 */
public class SignonDesktopRq {

    private String clientDateTime;
    private DLogin dLogin;
    private String language;
    private String appID;
    private String appVer;

    public void setClientDateTime(String clientDateTime) {
        this.clientDateTime = clientDateTime;
    }

    public void setDLogin(DLogin dLogin) {
        this.dLogin = dLogin;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    void writeTo(QbmsXmlWriter writer) {
        writer.start("SignonDesktopRq");
        writer.element("ClientDateTime", clientDateTime);
        if (dLogin != null) {
            dLogin.writeTo(writer);
        }
        writer.element("Language", language);
        writer.element("AppID", appID);
        writer.element("AppVer", appVer);
        writer.end("SignonDesktopRq");
    }
}
