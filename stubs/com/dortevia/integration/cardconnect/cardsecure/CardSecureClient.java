/*
 * Stand-in for the client of the CardSecure card tokenizer of the CardConnect processor, which
 * turns a card number into a token before a payment. The tokenizer cannot be reached from here:
 * every request is recorded and answered with an error. Only a test may set another answer.
 */
package com.dortevia.integration.cardconnect.cardsecure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardSecureClient {

    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static volatile CardSecureResponse answer;

    /**
     * Asks for the token of a card number.
     */
    public CardSecureResponse tokenizeRequest(String cardNumber) {
        // The card number is only kept in memory; no token is ever made, and all instances share
        // this list and the answer.
        REQUESTS.add(cardNumber);
        CardSecureResponse response = answer;
        return response != null ? response : new CardSecureResponse(true, "The card tokenizer is not available.");
    }

    /**
     * Sets the answer to every following request; null goes back to answering with an error. For
     * tests only.
     */
    public static void setAnswer(CardSecureResponse response) {
        answer = response;
    }

    /**
     * @return the card numbers sent so far, oldest first
     */
    public static List<String> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }
}
