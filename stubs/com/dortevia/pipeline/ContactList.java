/*
 * Stand-in for a data type of the Pipeline CRM web service client (generated from the service's
 * WSDL), which is not available; the service cannot be reached from here. Only the members the
 * program uses.
 */
package com.dortevia.pipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts found by a contact list request.
 */
public class ContactList {

    private final List<ContactListItem> contactListItemList = new ArrayList<>();

    public List<ContactListItem> getContactListItemList() {
        return contactListItemList;
    }
}
