/*
 * Maps a country to table countryconst. A column constraint keeps names unique, and the code is
 * stored in the column abbreviation. The no-argument constructor serves the mapping, and the other
 * builds a country from a name and a code. toString shows the name, so a display shows the country
 * name.
 */
package com.dortevia.fbdata.accounts;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A country that addresses can be in; the code is its two letter abbreviation (e.g. US).
 */
@Entity
@Table(name = "countryconst")
public class CountryFpo extends FbEntity<CountryFpo> {

    private static final long serialVersionUID = 1L;

    @Column(unique = true, length = 64)
    private String name;

    @Column(name = "abbreviation", length = 10)
    private String code;

    public CountryFpo() {
    }

    public CountryFpo(String name, String code) {
        this.name = name;
        this.code = code;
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

    @Override
    public String toString() {
        return name;
    }
}
