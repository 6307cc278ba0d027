/*
 * Gathers what registering a UPS user for the company needs: sign-in name and password, contact
 * details, address and an optional shipper account. It is a serializable bean whose fields are set
 * one by one and read back through getters.
 */
package com.dortevia.integration.ups;

import java.io.Serializable;

/**
 * The registration of a UPS user for the company: the user's sign-in, contact and address, and\nthe shipper account to add.
 */
public class RegisterRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    /**
     * Kept as a plain string field and included in serialized copies along with everything else.
     */
    private String password;
    private String name;
    private String companyName;
    private String email;
    private String phone;
    /**
     * The user's address, which must be Serializable for the whole request to serialize.
     */
    private UpsAddress address;
    /**
     * The UPS account to add to the user, or empty to register without one.
     */
    private String shipperAccountNumber;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public UpsAddress getAddress() {
        return address;
    }

    public void setAddress(UpsAddress address) {
        this.address = address;
    }

    public String getShipperAccountNumber() {
        return shipperAccountNumber;
    }

    public void setShipperAccountNumber(String shipperAccountNumber) {
        this.shipperAccountNumber = shipperAccountNumber;
    }
}
