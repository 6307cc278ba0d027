/*
 * Lets the save code stamp the creation date and the last changing user on any record that
 * implements it.
 */
package com.dortevia.fbdata;

import java.util.Date;

/**
 * A record whose creation date and last changing user are stamped on every save.
 */
public interface FBDataAutoMethods {

    void setDateCreated(Date dateCreated);

    void setLastChangedUserId(int lastChangedUserId);
}
