/*
 * Holds the business contact and location details for a registration, shaped for Gson
 * serialization. The constructor cleans the raw inputs: it strips the phone number down to
 * diallable characters, flattens the first address line onto one line, and converts a non-empty
 * country value. The getters and setters then read or overwrite the stored values with no further
 * checks.
 */
package com.peldatec.eve.modules.logic.payment.data;

import com.peldatec.util.Util;
import com.google.gson.annotations.SerializedName;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Objects;

public class StaxRegistration {

    /**
     * Starts as a fixed plan string and only changes through setPricingPlan.
     */
    private String pricingPlan = "fishbowl";
    private String businessEmail;
    private String email;
    private String businessLocationPhoneNumber;

    @SerializedName("business_location_address_1")
    private String businessLocationAddress1;

    @SerializedName("business_location_address_2")
    private String businessLocationAddress2;

    private String businessLocationAddressCity;
    private String businessLocationAddressState;
    private String businessLocationAddressZip;
    private String businessLocationAddressCountry;

    public StaxRegistration(String businessEmail, String email, String contactPhone, String address1,
            String addressCity, String addressState, String addressZip, String addressCountry) {
        this.businessEmail = businessEmail;
        this.email = email;
        // libphonenumber drops every character that cannot be dialled on a keypad, so "(555)
        // 123-4567" is stored as "5551234567".
        businessLocationPhoneNumber = PhoneNumberUtil.normalizeDiallableCharsOnly(contactPhone);
        // A null address becomes "" rather than null, and each "\n" becomes a space. For example,
        // "12 Main St\nSuite 4" becomes "12 Main St Suite 4". A "\r" is left in place.
        businessLocationAddress1 = java.util.Objects.toString(address1, "").replace("\n", " ");
        businessLocationAddressCity = addressCity;
        businessLocationAddressState = addressState;
        businessLocationAddressZip = addressZip;
        // An empty or missing country leaves the field null instead of passing it to the
        // converter.
        if (!Util.isEmpty(addressCountry)) {
            businessLocationAddressCountry = Util.convertTo3LetterCountryCode(addressCountry);
        }
    }

    public String getPricingPlan() {
        return pricingPlan;
    }

    public void setPricingPlan(String pricingPlan) {
        this.pricingPlan = pricingPlan;
    }

    public String getBusinessEmail() {
        return businessEmail;
    }

    public void setBusinessEmail(String businessEmail) {
        this.businessEmail = businessEmail;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBusinessLocationPhoneNumber() {
        return businessLocationPhoneNumber;
    }

    /**
     * Setters store values as given, skipping the normalization the constructor applies.
     */
    public void setBusinessLocationPhoneNumber(String businessLocationPhoneNumber) {
        this.businessLocationPhoneNumber = businessLocationPhoneNumber;
    }

    public String getBusinessLocationAddress1() {
        return businessLocationAddress1;
    }

    public void setBusinessLocationAddress1(String businessLocationAddress1) {
        this.businessLocationAddress1 = businessLocationAddress1;
    }

    public String getBusinessLocationAddress2() {
        return businessLocationAddress2;
    }

    public void setBusinessLocationAddress2(String businessLocationAddress2) {
        this.businessLocationAddress2 = businessLocationAddress2;
    }

    public String getBusinessLocationAddressCity() {
        return businessLocationAddressCity;
    }

    public void setBusinessLocationAddressCity(String businessLocationAddressCity) {
        this.businessLocationAddressCity = businessLocationAddressCity;
    }

    public String getBusinessLocationAddressState() {
        return businessLocationAddressState;
    }

    public void setBusinessLocationAddressState(String businessLocationAddressState) {
        this.businessLocationAddressState = businessLocationAddressState;
    }

    public String getBusinessLocationAddressZip() {
        return businessLocationAddressZip;
    }

    public void setBusinessLocationAddressZip(String businessLocationAddressZip) {
        this.businessLocationAddressZip = businessLocationAddressZip;
    }

    public String getBusinessLocationAddressCountry() {
        return businessLocationAddressCountry;
    }

    /**
     * Unlike the constructor path, this value is not run through the three-letter country
     * conversion.
     */
    public void setBusinessLocationAddressCountry(String businessLocationAddressCountry) {
        this.businessLocationAddressCountry = businessLocationAddressCountry;
    }

}
