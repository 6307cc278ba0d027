/*
 * Gson target that holds every status as a plain string. No status or timestamp is parsed or
 * checked here; callers compare and show them as given.
 */
package com.peldatec.eve.modules.logic.payment.data;

/**
 * The state of a merchant's account as the payment enrollment service reports it: whether the
 * account is active, where its underwriting stands, and when the merchant signed the application.
 */
public class StaxMerchantAccountInfo extends StaxResponse {

    private String accountStatus;
    private String underwritingStatus;
    /**
     * Several reasons share this one string, separated by line breaks, so callers split it to list
     * them.
     */
    private String underwritingSubStatus;
    private String underwritingNote;
    private String signatureTimestamp;

    public String getAccountStatus() {
        return accountStatus;
    }

    public String getUnderwritingStatus() {
        return underwritingStatus;
    }

    /**
     * @return the reasons an application is pended, one a line
     */
    public String getUnderwritingSubStatus() {
        return underwritingSubStatus;
    }

    public String getUnderwritingNote() {
        return underwritingNote;
    }

    /**
     * @return when the merchant signed the application; empty while it is not signed
     */
    public String getSignatureTimestamp() {
        return signatureTimestamp;
    }
}
