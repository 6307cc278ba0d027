/*
 * Stand-in for the client of the CardConnect (CardPointe) card processor, through which the Card
 * Connect and Clover Connect gateways authorize, refund and void card payments. The processor
 * cannot be reached from here: every request is recorded and declined. Only a test may set another
 * answer, with setAnswer.
 */
package com.dortevia.integration.cardconnect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the processor's requests (merchid, account, expiry, amount, retref ... as the processor
 * names its fields) for one merchant account at one processor host.
 */
public class CardConnectClient {

    /** Key under which a recorded request holds the operation: auth, terminal, refund or void. */
    public static final String OPERATION = "operation";

    private static final String NOT_AVAILABLE = "The card processor is not available.";

    private static final List<Map<String, String>> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static volatile CardConnectResponse answer;

    private final String host;
    private final String username;

    public CardConnectClient(String host, String username, String password) {
        this.host = host;
        this.username = username;
    }

    public CardConnectResponse authorize(Map<String, String> request) {
        return send("auth", request);
    }

    /**
     * Authorizes with the card that the merchant's terminal reads (or that is keyed in on the
     * terminal), instead of a card in the request.
     */
    public CardConnectResponse authCard(Map<String, String> request) {
        return send("terminal", request);
    }

    public CardConnectResponse refund(Map<String, String> request) {
        return send("refund", request);
    }

    public CardConnectResponse voidTransaction(Map<String, String> request) {
        return send("void", request);
    }

    /**
     * Nothing reaches the host here: the request is only recorded and answered with the set answer
     * or a decline, unlike the client this imitates, which sends it to the processor; the
     * constructor also drops the password.
     */
    private CardConnectResponse send(String operation, Map<String, String> request) {
        Map<String, String> recorded = new LinkedHashMap<>(request);
        recorded.put(OPERATION, operation);
        recorded.put("host", host);
        recorded.put("username", username);
        REQUESTS.add(recorded);
        CardConnectResponse response = answer;
        return response != null ? response : CardConnectResponse.declined(NOT_AVAILABLE);
    }

    /**
     * Sets the answer to every following request; null goes back to declining. For tests only.
     */
    public static void setAnswer(CardConnectResponse response) {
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
