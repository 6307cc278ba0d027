/*
 * Stand-in for the answer of the CardSecure card tokenizer of the CardConnect processor, which
 * cannot be reached from here. Part of the stand-in client CardSecureClient.
 */
package com.dortevia.integration.cardconnect.cardsecure;

/**
 * The tokenizer's answer: the token of the card, or the error text when it failed.
 */
public class CardSecureResponse {

    private final boolean error;
    private final String data;

    public CardSecureResponse(boolean error, String data) {
        this.error = error;
        this.data = data;
    }

    public boolean isError() {
        return error;
    }

    /**
     * @return the token, or the error text when {@link #isError()}
     */
    public String getData() {
        return data;
    }
}
