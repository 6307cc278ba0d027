/*
 * Holds one memo as a serializable bean: its id, its text, the author's user name and its creation
 * date.
 */
package com.dortevia.fbo;

import java.io.Serializable;
import java.util.Date;

/**
 * A note attached to a record, with who wrote it and when.
 */
public interface Memo extends Serializable {

    int getID();

    void setID(int id);

    String getMemo();

    void setMemo(String memo);

    String getUserName();

    void setUserName(String userName);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);
}
