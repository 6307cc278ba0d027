/*
 * Stand-in for the Google Checkout client library; the service has been shut down, so no cart can
 * be posted. Only the members the program uses.
 */
package com.google.checkout.sdk.domain;

/**
 * The service's answer to a posted cart: the address where the buyer pays.
 */
public class CheckoutRedirect {

    private final String redirectUrl;

    public CheckoutRedirect(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
