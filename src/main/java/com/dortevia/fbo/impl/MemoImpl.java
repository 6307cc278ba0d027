/*
 * Holds one memo as plain fields: its id, its text, the user name stored with it and the creation
 * date, all set through unchecked setters.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbo.Memo;

import java.util.Date;

/**
 * The {@link Memo} held in plain fields; it travels to clients by serialization.
 */
public class MemoImpl implements Memo {

    private static final long serialVersionUID = 1L;

    private int id;
    private String memo;
    private String userName;
    /**
     * Starts null; the getter returns the held Date, so changing the returned object changes this
     * memo's date.
     */
    private Date dateCreated;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getMemo() {
        return memo;
    }

    @Override
    public void setMemo(String memo) {
        this.memo = memo;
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
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
