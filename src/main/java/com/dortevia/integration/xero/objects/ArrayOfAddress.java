/*
 * Wrapper holding a contact's address list; the setter keeps the given list itself, and the list
 * is null until set.
 */
package com.dortevia.integration.xero.objects;

import java.util.List;

/**
 * The addresses of a contact.
 */
public class ArrayOfAddress {

    private List<Address> addressList;

    public List<Address> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<Address> addressList) {
        this.addressList = addressList;
    }
}
