/*
 * Serializable bean holding one address for UPS, with a getter and setter per field and no checks,
 * so every field may be null until it is set. Callers fill it and hand it on, as UpsShipment does
 * through its shipTo field.
 */
package com.dortevia.integration.ups;

import java.io.Serializable;

/**
 * An address as UPS takes it: street lines, city, state or province code, postal code and\ncountry code.
 */
public class UpsAddress implements Serializable {

    /**
     * Fixed version for Java serialization; serialized instances stay readable only while this
     * value matches, so change it when the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String attentionName;
    /**
     * The street, one line per row.
     */
    private String addressLines;
    private String city;
    private String stateProvinceCode;
    private String postalCode;
    /**
     * The ISO code of the country, e.g. US.
     */
    private String countryCode;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAttentionName() {
        return attentionName;
    }

    public void setAttentionName(String attentionName) {
        this.attentionName = attentionName;
    }

    public String getAddressLines() {
        return addressLines;
    }

    /**
     * Several street lines share this one string, so a caller must join them before setting it and
     * a reader must split them again.
     */
    public void setAddressLines(String addressLines) {
        this.addressLines = addressLines;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStateProvinceCode() {
        return stateProvinceCode;
    }

    public void setStateProvinceCode(String stateProvinceCode) {
        this.stateProvinceCode = stateProvinceCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
