/*
 * Serializable holder of one user search row. Each accessor reads or writes its field directly
 * with no checks or trimming, so unset names stay null and the id stays 0.
 */
package com.dortevia.fbdata.setup;

import java.io.Serializable;

/**
 * A row of the user search list.
 */
public class UserSearchImpl implements UserSearch, Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String userName;
    private String firstName;
    private String lastName;
    /**
     * Kept apart from firstName and lastName; nothing here builds initials from them, so they hold
     * only what setInitials was given.
     */
    private String initials;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getInitials() {
        return initials;
    }

    @Override
    public void setInitials(String initials) {
        this.initials = initials;
    }
}
