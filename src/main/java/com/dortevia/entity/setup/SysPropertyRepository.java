/*
 * Reads and writes company-wide settings keyed by text. Lookups go through findByKey, which the
 * value and boolean readers build on, and setSysProperties reuses it to choose between changing an
 * existing row and adding one. Searches come in two forms: a prefix match on the key, and a
 * contains match on key and value that only returns rows clients may read.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the company-wide settings (sysproperties), one row per key.
 */
@Repository
public class SysPropertyRepository extends BaseRepository<SysPropertyFpo> {

    public SysPropertyRepository() {
        super(SysPropertyFpo.class);
    }

    public SysPropertyFpo findByKey(String sysKey) {
        return findFirst("SELECT p FROM SysPropertyFpo p WHERE p.sysKey = ?1 ORDER BY p.id", sysKey);
    }

    public SysPropertyFpo findByKeyAndValue(String sysKey, String sysValue) {
        return findFirst("SELECT p FROM SysPropertyFpo p WHERE p.sysKey = ?1 AND p.sysValue = ?2 ORDER BY p.id", sysKey, sysValue);
    }

    /**
     * @return the value stored under the key, or null when the key is not stored
     */
    public String getSysProperties(String sysKey) {
        SysPropertyFpo property = findByKey(sysKey);
        return property == null ? null : property.getSysValue();
    }

    /**
     * @return whether the value stored under the key is "true" (ignoring case); false when the key
     *         is not stored
     */
    public boolean getBooleanSysProperty(String sysKey) {
        return getBooleanSysProperty(sysKey, false);
    }

    /**
     * @return whether the value stored under the key is "true" (ignoring case), or the default when
     *         the key is not stored
     */
    public boolean getBooleanSysProperty(String sysKey, boolean defaultValue) {
        String value = getSysProperties(sysKey);
        // The value is trimmed first, so " TRUE " reads as true; any other text, such as "yes" or
        // "1", reads as false, and only a missing key yields the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * @return the properties whose key starts with the text, by key
     */
    public List<SysPropertyFpo> getSysPropertiesList(String keyStart) {
        // CONCAT(?1, '%') turns the text into a prefix pattern; a null text becomes empty and so
        // lists every property.
        return find("SELECT p FROM SysPropertyFpo p WHERE p.sysKey LIKE CONCAT(?1, '%') ORDER BY p.sysKey",
                keyStart == null ? "" : keyStart);
    }

    /**
     * The properties clients may read whose key and value contain the texts (a null or empty text
     * matches all), by key.
     */
    public List<SysPropertyFpo> getSysPropertiesByKeyAndValue(String sysKey, String sysValue) {
        StringBuilder jpql = new StringBuilder("SELECT p FROM SysPropertyFpo p WHERE p.readAllowed = true");
        // Each branch numbers its own parameters from ?1, so the placeholders and the values
        // passed to find line up; both texts are trimmed, so " mail " searches for "%mail%".
        if (sysKey != null && !sysKey.trim().isEmpty() && sysValue != null && !sysValue.trim().isEmpty()) {
            jpql.append(" AND p.sysKey LIKE ?1 AND p.sysValue LIKE ?2 ORDER BY p.sysKey");
            return find(jpql.toString(), "%" + sysKey.trim() + "%", "%" + sysValue.trim() + "%");
        }
        if (sysKey != null && !sysKey.trim().isEmpty()) {
            jpql.append(" AND p.sysKey LIKE ?1 ORDER BY p.sysKey");
            return find(jpql.toString(), "%" + sysKey.trim() + "%");
        }
        if (sysValue != null && !sysValue.trim().isEmpty()) {
            jpql.append(" AND p.sysValue LIKE ?1 ORDER BY p.sysKey");
            return find(jpql.toString(), "%" + sysValue.trim() + "%");
        }
        return find(jpql.append(" ORDER BY p.sysKey").toString());
    }

    /**
     * @return whether no other property has the key
     */
    public boolean isPropertyNameUnique(int sysPropertyId, String sysKey) {
        // Leaving out the row's own id lets a property being edited keep its key.
        return count("SELECT COUNT(p) FROM SysPropertyFpo p WHERE p.sysKey = ?1 AND p.id <> ?2", sysKey, sysPropertyId) == 0;
    }

    /**
     * Stores the value under the key with the given read and write permissions, adding the
     * property when the key is not stored yet.
     */
    @Transactional
    public void setSysProperties(String sysKey, String sysValue, boolean readAllowed, boolean writeAllowed) {
        SysPropertyFpo property = findByKey(sysKey);
        if (property == null) {
            property = new SysPropertyFpo();
            // Defaults are applied before the key, value and permissions are set, so they cannot
            // overwrite what the caller passed.
            property.setDefaultValues();
            property.setSysKey(sysKey);
        }
        // An existing row keeps its id and key; only the value and both permissions are replaced,
        // inside the same transaction as the save.
        property.setSysValue(sysValue);
        property.setReadAllowed(readAllowed);
        property.setWriteAllowed(writeAllowed);
        save(property);
    }

    @Transactional
    public void deleteByKey(SystemPropertyConst property) {
        // Every row with the constant's name as key is deleted; a null property throws a
        // NullPointerException before any query runs.
        execute("DELETE FROM SysPropertyFpo p WHERE p.sysKey = ?1", property.getName());
    }
}
