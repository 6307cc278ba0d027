/*
 * Serialized body with the user's email, name, password and its confirmation under
 * password_confirmation. It has no getters, and the constructor fills it once.
 */
package com.peldatec.eve.modules.logic.payment.data;

import com.google.gson.annotations.SerializedName;

/**
 * The user part of a Stax enrollment: the person who signs in to the merchant's account.
 */
public class StaxUser {

    private String email;
    private String name;
    private String password;

    @SerializedName("password_confirmation")
    private String passwordConfirmation;

    public StaxUser(String email, String name, String password, String passwordConfirmation) {
        this.email = email;
        this.name = name;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
    }
}
