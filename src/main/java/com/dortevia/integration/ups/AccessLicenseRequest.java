/*
 * Bundles the company's contact details, its address and the accepted agreement text for the UPS
 * license request, as a plain bean with a getter and setter per field. It implements Serializable,
 * so the object can be written out whole.
 */
package com.dortevia.integration.ups;

import java.io.Serializable;

/**
 * The company's acceptance of the UPS access license agreement, by which UPS gives the company\nthe access license number that its requests carry.
 */
public class AccessLicenseRequest implements Serializable {

    /**
     * Fixed at 1, so stored copies still load after compatible changes such as an added field,
     * which then reads as null.
     */
    private static final long serialVersionUID = 1L;

    private String companyName;
    private String contactName;
    private String title;
    private String email;
    private String phone;
    /**
     * Java serialization throws NotSerializableException for this field if UpsAddress is not
     * Serializable.
     */
    private UpsAddress address;
    /**
     * The agreement text that was accepted, as UPS gave it.
     */
    private String accessLicenseText;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getAccessLicenseText() {
        return accessLicenseText;
    }

    public void setAccessLicenseText(String accessLicenseText) {
        this.accessLicenseText = accessLicenseText;
    }
}
