/*
 * Serialized body that nests its three parts under merchant, registration and user. It has no
 * getters, so it is only ever written out, and each part is set once at construction.
 */
package com.peldatec.eve.modules.logic.payment.data;

/**
 * Request body that enrolls a new merchant: the merchant, its registration (business address and
 * contact) and the user who will sign in.
 */
public class StaxEnrollmentRequest {

    private StaxMerchantRequest merchant;
    private StaxRegistration registration;
    private StaxUser user;

    public StaxEnrollmentRequest(StaxMerchantRequest merchant, StaxRegistration registration, StaxUser user) {
        this.merchant = merchant;
        this.registration = registration;
        this.user = user;
    }
}
