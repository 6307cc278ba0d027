/*
 * Serializable holder of one terms search row. Each accessor reads or writes its field directly
 * with no checks, so a null name is kept as null.
 */
package com.dortevia.fbdata.setup;

import java.io.Serializable;

/**
 * A row of the payment terms search list.
 */
public class TermsSearchImpl implements TermsSearch, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private String name;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
