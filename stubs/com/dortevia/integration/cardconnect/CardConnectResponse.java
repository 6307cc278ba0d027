/*
 * Stand-in for the answer of the CardConnect (CardPointe) card processor, which cannot be reached
 * from here. Part of the stand-in client CardConnectClient.
 */
package com.dortevia.integration.cardconnect;

/**
 * The processor's answer to an authorization, refund or void.
 */
public class CardConnectResponse {

    /** Status of an approved request. */
    public static final String APPROVED = "A";
    /** Status of a request to try again later. */
    public static final String RETRY = "B";
    /** Status of a declined request. */
    public static final String DECLINED = "C";

    private final String respstat;
    private final String resptext;
    private final String retref;
    private final String authcode;
    private final String account;
    private final String expiry;
    private final String profileid;
    private final String acctid;

    /**
     * @param respstat  the status: {@link #APPROVED}, {@link #RETRY} or {@link #DECLINED}
     * @param resptext  the processor's text for the status
     * @param retref    the processor's reference of the transaction
     * @param authcode  the authorization code
     * @param account   the masked card number
     * @param expiry    the card's expiry as MMYY
     * @param profileid the stored customer profile, when one was asked for
     * @param acctid    the stored card within the profile
     */
    public CardConnectResponse(String respstat, String resptext, String retref, String authcode, String account,
            String expiry, String profileid, String acctid) {
        this.respstat = respstat;
        this.resptext = resptext;
        this.retref = retref;
        this.authcode = authcode;
        this.account = account;
        this.expiry = expiry;
        this.profileid = profileid;
        this.acctid = acctid;
    }

    /**
     * A declined answer with the given text.
     */
    public static CardConnectResponse declined(String resptext) {
        return new CardConnectResponse(DECLINED, resptext, null, null, null, null, null, null);
    }

    public boolean isApproved() {
        return APPROVED.equals(respstat);
    }

    public String getRespstat() {
        return respstat;
    }

    public String getResptext() {
        return resptext;
    }

    public String getRetref() {
        return retref;
    }

    public String getAuthcode() {
        return authcode;
    }

    public String getAccount() {
        return account;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getProfileid() {
        return profileid;
    }

    public String getAcctid() {
        return acctid;
    }
}
