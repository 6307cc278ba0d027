/*
 * Holds one set of gateway sign-in values as final strings plus an optional expiry date. Every
 * constructor ends in the five-argument one, and the shorter ones leave the fields they omit null.
 * Only the typeId constructor fills typeId, which is the one field that is not final.
 */
package com.peldatec.eve.modules.logic.payment;

import java.io.Serializable;
import java.util.Date;

/**
 * The credentials a payment gateway signs in with. Each gateway decides what its fields hold
 * (for example an API login, a transaction key and a service address); they are stored encrypted
 * in the gateway record (login, secret, other, other2) with the date the credentials expire.
 * <p>
 * The gateway travels to the desktop client inside its setup and payment panels, so its
 * credentials are serializable.
 */
public class PaymentGatewayCredentials implements Serializable {

    /**
     * Fixes the serialized form's version, so a change to the fields that alters that form needs a
     * new value here.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Left null by every constructor except the one that takes it, and not final because that
     * constructor assigns it after delegating.
     */
    private Integer typeId;
    private final String login;
    private final String secret;
    private final String other;
    private final String other2;
    private final Date dateExpiration;

    public PaymentGatewayCredentials(String login, String secret) {
        this(login, secret, null, null, null);
    }

    public PaymentGatewayCredentials(String login, String secret, String other) {
        this(login, secret, other, null, null);
    }

    /**
     * Credentials that a setup panel gives with the number of the kind of credentials it collects
     * (the number is kept here only; the gateway record does not store it).
     */
    public PaymentGatewayCredentials(Integer typeId, String login, String secret, String other) {
        this(login, secret, other, null, null);
        this.typeId = typeId;
    }

    public PaymentGatewayCredentials(String login, String secret, String other, String other2, Date dateExpiration) {
        this.login = login;
        this.secret = secret;
        this.other = other;
        this.other2 = other2;
        this.dateExpiration = dateExpiration;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public String getLogin() {
        return login;
    }

    public String getSecret() {
        return secret;
    }

    public String getOther() {
        return other;
    }

    public String getOther2() {
        return other2;
    }

    /**
     * @return when the credentials stop working, or null when they do not expire
     */
    public Date getDateExpiration() {
        return dateExpiration;
    }
}
