/*
 * Moves a memo between the stored MemoFpo and a REST body. The one-argument constructor copies id,
 * text, author name and creation date from the stored memo, while the empty constructor and
 * setters let a request body fill the object instead.
 */
package com.dortevia.rest.data.memo;

import com.dortevia.fbdata.general.MemoFpo;

import java.io.Serializable;
import java.util.Date;

/**
 * A memo on a record: the text, who wrote it and when. Only the text is read from a request.
 */
public class MemoRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String memo;
    private String username;
    private Date dateCreated;

    public MemoRest() {
    }

    public MemoRest(MemoFpo memoFpo) {
        this.id = memoFpo.getId();
        this.memo = memoFpo.getMemo();
        // Mind the casing: the source getter is getUserName, while this class's field and getter
        // use username.
        this.username = memoFpo.getUserName();
        this.dateCreated = memoFpo.getDateCreated();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
