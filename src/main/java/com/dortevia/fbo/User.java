/*
 * Serializable bean holding a user's id, user name, first and last name, and initials, with plain
 * getters and setters.
 */
package com.dortevia.fbo;

import java.io.Serializable;

/**
 * A user of the system as handed to clients: id, user name and full name.
 */
public interface User extends Serializable {

    int getID();

    void setID(int id);

    String getUserName();

    void setUserName(String userName);

    String getFirstName();

    void setFirstName(String firstName);

    String getLastName();

    void setLastName(String lastName);

    String getInitials();

    void setInitials(String initials);
}
