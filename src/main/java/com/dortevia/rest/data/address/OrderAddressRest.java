/*
 * Carries an order address in REST bodies as six plain strings: name, street, city, state, postal
 * code and country. It can be built empty and filled through setters, or given every field at once
 * through the full constructor. No field is checked or trimmed here, so the rule that a state
 * needs a country is kept by whatever resolves the address, not by this class.
 */
package com.dortevia.rest.data.address;

import java.io.Serializable;

/**
 * An address on an order. Country and state are given by code or by name ("US" or "United States");
 * a state is looked up within the country, so a state needs a country.
 */
public class OrderAddressRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String country;

    public OrderAddressRest() {
    }

    /**
     * Every argument is a String, so their order (name, street, city, state, postal code, country)
     * is the only guard against mixing them up.
     */
    public OrderAddressRest(String name, String street, String city, String state, String postalCode, String country) {
        this.name = name;
        this.street = street;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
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

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
