/*
 * Mutable bean for one Xero address of a contact, reached through ArrayOfAddress. An AddressType
 * says which kind of address it is, and the street is split over four line fields rather than held
 * as one text as in UpsAddress. No field is checked, so any of them may be null.
 */
package com.dortevia.integration.xero.objects;

/**
 * A Xero address.
 */
public class Address {

    /**
     * Null until set; nothing here stops a list from holding two addresses of the same type.
     */
    private AddressType addressType;
    /**
     * The bean does not shift later lines up when an earlier one is left null, so readers should
     * skip null lines.
     */
    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String addressLine4;
    private String city;
    private String region;
    private String postalCode;
    /**
     * Free text, unlike UpsAddress.countryCode, which holds an ISO code; nothing here converts one
     * into the other.
     */
    private String country;
    private String attentionTo;

    public AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public void setAddressLine3(String addressLine3) {
        this.addressLine3 = addressLine3;
    }

    public String getAddressLine4() {
        return addressLine4;
    }

    public void setAddressLine4(String addressLine4) {
        this.addressLine4 = addressLine4;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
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

    public String getAttentionTo() {
        return attentionTo;
    }

    public void setAttentionTo(String attentionTo) {
        this.attentionTo = attentionTo;
    }
}
