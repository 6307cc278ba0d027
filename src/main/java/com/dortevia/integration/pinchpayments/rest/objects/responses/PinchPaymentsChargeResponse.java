/*
 * Reads Pinch's answer to a charge and picks out two things from it: whether the payment was
 * approved, and which attempt to record. Both compare a status with the same constant, ignoring
 * case.
 */
package com.dortevia.integration.pinchpayments.rest.objects.responses;

import java.util.List;

/**
 * Pinch's answer to a real-time payment: the payment, its status, its payer and its attempts.
 */
public class PinchPaymentsChargeResponse {

    private static final String APPROVED = "approved";

    private String id;
    private String status;
    private PinchPayer payer;
    private List<PinchPaymentAttempt> attempts;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public boolean isApproved() {
        // The constant comes first, so a null status gives false instead of throwing.
        return APPROVED.equalsIgnoreCase(status);
    }

    public PinchPayer getPayer() {
        return payer;
    }

    public List<PinchPaymentAttempt> getAttempts() {
        return attempts;
    }

    /**
     * @return the id of the approved attempt, or of the last attempt when none was approved; null
     *         when there were no attempts
     */
    public String getAttemptId() {
        // Needed because orElse evaluates its argument even when a match exists, so on an empty
        // list attempts.get(-1) would throw.
        if (attempts == null || attempts.isEmpty()) {
            return null;
        }
        // For attempts declined, approved, declined this returns the second id; for failed, failed
        // it falls back to the last, the second.
        return attempts.stream()
                .filter(attempt -> APPROVED.equalsIgnoreCase(attempt.getStatus()))
                .findFirst()
                .orElse(attempts.get(attempts.size() - 1))
                .getId();
    }
}
