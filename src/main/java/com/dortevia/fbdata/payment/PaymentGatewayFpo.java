/*
 * Keeps the settings of the company's card processor on the paymentgateway table: its name, the
 * class to load, up to four credential strings and an expiration date. The full constructor takes
 * every field at once, and the no-argument one is for JPA. Nothing here encrypts or decrypts:
 * getters return exactly the strings that were stored.
 */
package com.dortevia.fbdata.payment;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The payment gateway (card processor) that the company has set up. Only one is kept: setting up a
 * gateway replaces the stored one. The credentials are stored as the caller encrypted them.
 */
@Entity
@Table(name = "paymentgateway")
public class PaymentGatewayFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Up to 60 characters, the same length as WalletFpo.gatewayName, which names the gateway a
     * wallet belongs to.
     */
    @Column(name = "name", length = 60)
    private String name;

    /** The class of the gateway that the program loads to talk to it. */
    @Column(name = "javaClass", length = 255)
    private String javaClass;

    /** Encrypted by the caller, as are secret, other and other2. */
    @Column(name = "login", length = 1024)
    private String login;

    /**
     * secret, other and other2 share the 1024-character length of login, leaving room for
     * encrypted text that is longer than the plain value.
     */
    @Column(name = "secret", length = 1024)
    private String secret;

    @Column(name = "other", length = 1024)
    private String other;

    @Column(name = "other2", length = 1024)
    private String other2;

    /**
     * Mapped as a full timestamp; null is stored as is, and nothing here compares it with the
     * current date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "dateExpiration")
    private Date dateExpiration;

    public PaymentGatewayFpo() {
    }

    /**
     * The arguments follow the column order; login, secret, other and other2 are all Strings, so
     * passing them in the wrong order still compiles and stores them under the wrong columns.
     */
    public PaymentGatewayFpo(String name, String javaClass, String login, String secret, String other, String other2,
            Date dateExpiration) {
        this.name = name;
        this.javaClass = javaClass;
        this.login = login;
        this.secret = secret;
        this.other = other;
        this.other2 = other2;
        this.dateExpiration = dateExpiration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJavaClass() {
        return javaClass;
    }

    public void setJavaClass(String javaClass) {
        this.javaClass = javaClass;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public String getOther2() {
        return other2;
    }

    public void setOther2(String other2) {
        this.other2 = other2;
    }

    public Date getDateExpiration() {
        return dateExpiration;
    }

    public void setDateExpiration(Date dateExpiration) {
        this.dateExpiration = dateExpiration;
    }
}
