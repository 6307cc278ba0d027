/*
 * Adds an id setter plus accessors for the user name, first name, last name and initials to
 * FBData, which declares the getId that UserSearchImpl overrides.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBData;

/**
 * A row of the user search list.
 */
public interface UserSearch extends FBData {

    void setId(int id);

    String getUserName();

    void setUserName(String userName);

    String getFirstName();

    void setFirstName(String firstName);

    String getLastName();

    void setLastName(String lastName);

    String getInitials();

    void setInitials(String initials);
}
