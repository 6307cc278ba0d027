/*
 * Pairs a session key with the id of the user it was issued to; both can be read and written.
 */
package com.dortevia.fbo.message;

import java.io.Serializable;

/**
 * The ticket of an API session: the key the client sends with each request and the user it belongs
 * to.
 */
public interface Ticket extends Serializable {

    String getKey();

    void setKey(String key);

    int getUserID();

    void setUserID(int userID);
}
