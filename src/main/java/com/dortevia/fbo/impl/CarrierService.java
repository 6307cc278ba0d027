/*
 * Serializable id and name pair for one carrier service, the element type of CarrierImpl's service
 * list.
 */
package com.dortevia.fbo.impl;

import java.io.Serializable;

/**
 * One service of a carrier (e.g. ground or next day air), by id and name.
 */
public class CarrierService implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
