/*
 * Stand-in for the client of the Run Payments processor, through which the Run Payments gateway
 * takes card and ACH payments. The processor cannot be reached from here: every request is recorded
 * and declined. Only a test may set another answer, with setAnswer.
 */
package com.dortevia.integration.runpayments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the processor's transaction requests (merchant, token, total in cents ...) with the
 * merchant's private API key.
 */
public class RunPaymentsClient {

    /** Key under which a recorded request holds the operation: sale, terminal, refund or reverse. */
    public static final String OPERATION = "operation";

    private static final String NOT_AVAILABLE = "The payment processor is not available.";

    private static final List<Map<String, String>> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static volatile RunPaymentsResponse answer;

    public RunPaymentsClient(String apiKey) {
        // The key signs the requests; none is sent from here.
    }

    public RunPaymentsResponse sale(Map<String, String> request) {
        return send("sale", request);
    }

    /**
     * A sale with the card that the merchant's terminal reads (or that is keyed in on the
     * terminal), instead of a token in the request.
     */
    public RunPaymentsResponse terminalSale(Map<String, String> request) {
        return send("terminal", request);
    }

    public RunPaymentsResponse refund(Map<String, String> request) {
        return send("refund", request);
    }

    /**
     * Cancels a transaction that has not been settled yet.
     */
    public RunPaymentsResponse reverse(Map<String, String> request) {
        return send("reverse", request);
    }

    private RunPaymentsResponse send(String operation, Map<String, String> request) {
        Map<String, String> recorded = new LinkedHashMap<>(request);
        recorded.put(OPERATION, operation);
        REQUESTS.add(recorded);
        RunPaymentsResponse response = answer;
        // Whatever the merchant, token or total, every request gets the same answer: the one a
        // test set, or a decline. The request map is copied first, so later changes by the caller
        // do not alter the record.
        return response != null ? response : RunPaymentsResponse.declined(NOT_AVAILABLE);
    }

    /**
     * Sets the answer to every following request; null goes back to declining. For tests only.
     */
    public static void setAnswer(RunPaymentsResponse response) {
        answer = response;
    }

    /**
     * @return the requests sent so far, oldest first, each with its operation
     */
    public static List<Map<String, String>> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    public static void clearRequests() {
        REQUESTS.clear();
    }
}
