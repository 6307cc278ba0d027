/*
 * Persists currencies and looks them up by name, by code or by the home-currency flag, and checks
 * that a name is unique apart from the currency's own row. It builds the currency search list from
 * text and active filters, and collects the ids of the currencies that vendors and customers refer
 * to.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.CurrencyFpo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Stores the currencies (currency). Active filters take 1 for active only, 2 for inactive only and
 * any other value for all.
 */
@Repository
public class CurrencyRepository extends BaseRepository<CurrencyFpo> {

    public CurrencyRepository() {
        super(CurrencyFpo.class);
    }

    public CurrencyFpo findByName(String name) {
        return findFirst("SELECT c FROM CurrencyFpo c WHERE c.name = ?1 ORDER BY c.id", name);
    }

    public CurrencyFpo findByCode(String code) {
        return findFirst("SELECT c FROM CurrencyFpo c WHERE c.code = ?1 ORDER BY c.id", code);
    }

    /**
     * @return the currency marked as the home currency, or null when none is marked
     */
    public CurrencyFpo getDefaultHomeCurrency() {
        // Ordering by id means that if several currencies are marked, the one with the lowest id
        // is returned.
        return findFirst("SELECT c FROM CurrencyFpo c WHERE c.homeCurrency = true ORDER BY c.id");
    }

    /**
     * @return whether no other currency has the name
     */
    public boolean isNameUnique(int currencyId, String name) {
        return count("SELECT COUNT(c) FROM CurrencyFpo c WHERE c.name = ?1 AND c.id <> ?2", name, currencyId) == 0;
    }

    /**
     * The currencies whose name and code contain the texts (a null or empty text matches all), by
     * name.
     */
    public List<CurrencyFpo> findSearchList(String name, String code, int activeFilter) {
        // Both LIKE conditions are always present, and a null or empty text becomes "%%", which
        // matches everything. COALESCE lets currencies with no code match as if the code were
        // empty.
        StringBuilder jpql = new StringBuilder("SELECT c FROM CurrencyFpo c WHERE c.name LIKE ?1 AND COALESCE(c.code, '') LIKE ?2");
        if (activeFilter == 1) {
            jpql.append(" AND c.activeFlag = true");
        } else if (activeFilter == 2) {
            jpql.append(" AND c.activeFlag = false");
        }
        jpql.append(" ORDER BY c.name");
        return find(jpql.toString(), "%" + (name == null ? "" : name) + "%", "%" + (code == null ? "" : code) + "%");
    }

    /**
     * @return the ids of the currencies that vendors and customers use, which the accounting export
     *         has to know
     */
    public Set<Integer> getExportCurrencyList() {
        // UNION removes ids shared by vendors and customers, and ids of 0 or less are left out.
        // The native driver returns some Number type, so each id is read through intValue.
        List<Number> ids = findNative("SELECT v.currencyId FROM vendor v WHERE v.currencyId > 0"
                + " UNION SELECT c.currencyId FROM customer c WHERE c.currencyId > 0");
        Set<Integer> currencyIds = new HashSet<>();
        for (Number id : ids) {
            currencyIds.add(id.intValue());
        }
        return currencyIds;
    }
}
