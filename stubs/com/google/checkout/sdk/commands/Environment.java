/*
 * Stand-in for the Google Checkout client library; the service has been shut down, so no cart can
 * be posted. Only the members the program uses.
 */
package com.google.checkout.sdk.commands;

/**
 * The checkout service a merchant posts to.
 */
public enum Environment {
    SANDBOX,
    PRODUCTION
}
