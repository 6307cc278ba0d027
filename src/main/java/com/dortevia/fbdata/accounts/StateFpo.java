/*
 * Maps a state to table stateconst with its name, code and country id. The country is only an id,
 * with no linked CountryFpo. AddressFpo shows the code when it is set and the name otherwise, and
 * toString shows the name.
 */
package com.dortevia.fbdata.accounts;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A state, province or region of a country; names and codes are unique within their country.
 */
@Entity
@Table(name = "stateconst")
public class StateFpo extends FbEntity<StateFpo> {

    private static final long serialVersionUID = 1L;

    @Column(length = 64)
    private String name;

    @Column(length = 21)
    private String code;

    /**
     * Stored in the column countryConstId, matching the country table countryconst.
     */
    @Column(name = "countryConstId")
    private int countryId;

    public StateFpo() {
    }

    public StateFpo(String name, String code, int countryId) {
        this.name = name;
        this.code = code;
        this.countryId = countryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCountryID() {
        return countryId;
    }

    public void setCountryID(int countryId) {
        this.countryId = countryId;
    }

    @Override
    public String toString() {
        return name;
    }
}
