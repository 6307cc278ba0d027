/*
 * Serialized with snake_case keys taken from the annotations. Only the contact email can be read
 * back; the company and contact names are write-only.
 */
package com.peldatec.eve.modules.logic.payment.data;

import com.google.gson.annotations.SerializedName;

/**
 * The merchant part of a Stax enrollment: the company and the person to contact.
 */
public class StaxMerchantRequest {

    @SerializedName("company_name")
    private String companyName;

    @SerializedName("contact_name")
    private String contactName;

    @SerializedName("contact_email")
    private String contactEmail;

    public StaxMerchantRequest(String companyName, String contactName, String contactEmail) {
        this.companyName = companyName;
        this.contactName = contactName;
        this.contactEmail = contactEmail;
    }

    public String getContactEmail() {
        return contactEmail;
    }
}
