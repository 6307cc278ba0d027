/*
 * Wraps a single order number for a REST reply. It is held as text rather than an int, so leading
 * zeros and letters in a number are kept.
 */
package com.dortevia.rest.data.common;

import java.io.Serializable;

/**
 * The next order number handed out by auto numbering.
 */
public class NextOrderNumberRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    public NextOrderNumberRest() {
    }

    public NextOrderNumberRest(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
