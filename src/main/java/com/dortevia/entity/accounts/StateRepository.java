/*
 * Looks up states by name or code, either in one country or across all, lowering the column and
 * the argument so case does not matter. The null checks return null before any query. The
 * findByCodeOrName overloads try the code first and fall back to the name.
 */
package com.dortevia.entity.accounts;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounts.StateFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the states and provinces (stateconst). Names and codes compare without regard to case;
 * they are unique within their country only, so the lookups without a country take the first
 * match.
 */
@Repository
public class StateRepository extends BaseRepository<StateFpo> {

    public StateRepository() {
        super(StateFpo.class);
    }

    public List<StateFpo> findAllByCountryId(int countryId) {
        return find("SELECT s FROM StateFpo s WHERE s.countryId = ?1 ORDER BY s.name, s.id", countryId);
    }

    public StateFpo findByName(String name) {
        if (name == null) {
            return null;
        }
        // Across countries, when two states share the name, the one with the lowest id wins.
        return findFirst("SELECT s FROM StateFpo s WHERE LOWER(s.name) = ?1 ORDER BY s.id", name.toLowerCase());
    }

    public StateFpo findByCode(String code) {
        if (code == null) {
            return null;
        }
        return findFirst("SELECT s FROM StateFpo s WHERE LOWER(s.code) = ?1 ORDER BY s.id", code.toLowerCase());
    }

    public StateFpo findByNameAndCountryId(String name, int countryId) {
        if (name == null) {
            return null;
        }
        return findFirst("SELECT s FROM StateFpo s WHERE LOWER(s.name) = ?1 AND s.countryId = ?2 ORDER BY s.id",
                name.toLowerCase(), countryId);
    }

    public StateFpo findByCodeAndCountryId(String code, int countryId) {
        if (code == null) {
            return null;
        }
        return findFirst("SELECT s FROM StateFpo s WHERE LOWER(s.code) = ?1 AND s.countryId = ?2 ORDER BY s.id",
                code.toLowerCase(), countryId);
    }

    /**
     * @return the state with the value as its code or, when none has, as its name; or null
     */
    public StateFpo findByCodeOrName(String value) {
        // Code before name. With no country given, a code used in several countries returns the
        // state with the lowest id.
        StateFpo state = findByCode(value);
        return state != null ? state : findByName(value);
    }

    /**
     * @return the state of the country with the value as its code or, when none has, as its name;
     *         or null
     */
    public StateFpo findByCodeOrName(String value, int countryId) {
        // Limiting both lookups to the country stops a code or name that another country uses from
        // matching there.
        StateFpo state = findByCodeAndCountryId(value, countryId);
        return state != null ? state : findByNameAndCountryId(value, countryId);
    }
}
