/*
 * Stand-in for the Google Checkout client library; the service has been shut down, so no cart can
 * be posted. Only the members the program uses.
 */
package com.google.checkout.sdk.commands;

import com.google.checkout.sdk.domain.Money;

import java.math.BigDecimal;

/**
 * A merchant's account at one checkout environment, in one currency.
 */
public class ApiContext {

    private final Environment environment;
    private final String merchantId;
    private final String merchantKey;
    private final String currencyCode;

    public ApiContext(Environment environment, String merchantId, String merchantKey, String currencyCode) {
        this.environment = environment;
        this.merchantId = merchantId;
        this.merchantKey = merchantKey;
        this.currencyCode = currencyCode;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getMerchantId() {
        return merchantId;
    }

    /**
     * An amount in the currency of this merchant.
     */
    public Money makeMoney(double amount) {
        return new Money(currencyCode, BigDecimal.valueOf(amount));
    }

    public CartPoster cartPoster() {
        return new CartPoster(this);
    }
}
