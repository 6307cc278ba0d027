/*
 * Stand-in for the answer of the Run Payments processor, which cannot be reached from here. Part of
 * the stand-in client RunPaymentsClient.
 */
package com.dortevia.integration.runpayments;

/**
 * The processor's answer to a sale, refund or reversal.
 */
public class RunPaymentsResponse {

    private final boolean approved;
    private final String message;
    private final String id;
    private final String authorization;
    private final String lastFour;
    private final String expiration;
    private final String token;

    /**
     * @param approved      whether the processor approved the request
     * @param message       the processor's text, the reason for a decline
     * @param id            the processor's id of the transaction
     * @param authorization the authorization code
     * @param lastFour      the last four digits of the card or account
     * @param expiration    the card's expiry as MMYY
     * @param token         the stored payment method, when one was asked for
     */
    public RunPaymentsResponse(boolean approved, String message, String id, String authorization, String lastFour,
            String expiration, String token) {
        this.approved = approved;
        this.message = message;
        this.id = id;
        this.authorization = authorization;
        this.lastFour = lastFour;
        this.expiration = expiration;
        this.token = token;
    }

    public static RunPaymentsResponse declined(String message) {
        return new RunPaymentsResponse(false, message, null, null, null, null, null);
    }

    public boolean isApproved() {
        return approved;
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getLastFour() {
        return lastFour;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getToken() {
        return token;
    }
}
