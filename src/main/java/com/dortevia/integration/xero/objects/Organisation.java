/*
 * Holds the organisation record read from Xero: its name, registration number, whether it pays
 * tax, and its addresses, phones and external links. It has getters only. The flag and list
 * getters turn missing values into false or an empty list, and each list getter stores the new
 * list back in its field, so callers never see null there.
 */
package com.dortevia.integration.xero.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The Xero organisation of the company.
 */
public class Organisation {

    private String name;
    private String registrationNumber;
    private Boolean paysTax;
    private List<Address> addresses;
    private List<Phone> phones;
    private List<ExternalLink> externalLinks;

    public String getName() {
        return name;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    /**
     * @return whether the organisation pays tax; false when Xero does not say
     */
    public boolean getPaysTax() {
        // A null Boolean, as when the answer leaves the flag out, counts as false; unboxing it
        // directly would throw.
        return paysTax != null && paysTax;
    }

    /**
     * @return the addresses; an empty list when there are none
     */
    public List<Address> getAddressesAsList() {
        // The created list is kept in the field, so items a caller adds stay on this organisation.
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        return addresses;
    }

    /**
     * @return the phone numbers; an empty list when there are none
     */
    public List<Phone> getPhonesAsList() {
        if (phones == null) {
            phones = new ArrayList<>();
        }
        return phones;
    }

    /**
     * @return the external links; an empty list when there are none
     */
    public List<ExternalLink> getExternalLinksAsList() {
        if (externalLinks == null) {
            externalLinks = new ArrayList<>();
        }
        return externalLinks;
    }
}
