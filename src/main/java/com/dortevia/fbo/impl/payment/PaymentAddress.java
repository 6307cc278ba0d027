/*
 * Holds one postal address, with a name line, for the billing or shipping part of a gateway
 * request; it is either built empty and filled through setters or built in one call with all seven
 * fields.
 */
package com.dortevia.fbo.impl.payment;

import java.io.Serializable;

/**
 * A billing or shipping address as sent to a payment gateway.
 */
public class PaymentAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String streetAddress;
    /**
     * Second street line; stays null unless it is passed in or set.
     */
    private String streetAddress2;
    private String city;
    private String state;
    private String zip;
    private String country;

    /**
     * Leaves every field null, so callers fill only the parts they have.
     */
    public PaymentAddress() {
    }

    /**
     * All seven parameters are strings in the order name, street, second street line, city, state,
     * zip, country, so swapped arguments still compile; keep this order at every call site.
     */
    public PaymentAddress(String name, String streetAddress, String streetAddress2, String city, String state, String zip,
            String country) {
        this.name = name;
        this.streetAddress = streetAddress;
        this.streetAddress2 = streetAddress2;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getStreetAddress2() {
        return streetAddress2;
    }

    public void setStreetAddress2(String streetAddress2) {
        this.streetAddress2 = streetAddress2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
