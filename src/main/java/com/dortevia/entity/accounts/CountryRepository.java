/*
 * Looks up countries by name or by code, lowering both the column and the argument. A null
 * argument returns null without a query.
 */
package com.dortevia.entity.accounts;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounts.CountryFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the countries (countryconst). Names and codes compare without regard to case.
 */
@Repository
public class CountryRepository extends BaseRepository<CountryFpo> {

    public CountryRepository() {
        super(CountryFpo.class);
    }

    public CountryFpo findByName(String name) {
        if (name == null) {
            return null;
        }
        return findFirst("SELECT c FROM CountryFpo c WHERE LOWER(c.name) = ?1 ORDER BY c.id", name.toLowerCase());
    }

    public CountryFpo findByCode(String code) {
        if (code == null) {
            return null;
        }
        return findFirst("SELECT c FROM CountryFpo c WHERE LOWER(c.code) = ?1 ORDER BY c.id", code.toLowerCase());
    }

    /**
     * @return the country with the value as its code or, when none has, as its name; or null
     */
    public CountryFpo findByCodeOrName(String value) {
        // The code is tried first, so a value that is one country's code and another country's
        // name returns the country with that code. A null value gets null from both lookups.
        CountryFpo country = findByCode(value);
        return country != null ? country : findByName(value);
    }
}
