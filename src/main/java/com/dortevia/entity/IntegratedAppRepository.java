/*
 * Keeps the API client applications. It looks them up by name, stores them, and removes them or
 * sets their status in bulk by a list of names.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.general.IntegratedAppFPO;
import com.dortevia.fbdata.general.IntegratedAppFpo;
import com.dortevia.sdk.constants.IntegratedApplicationStatusConst;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the applications that use the server's API.
 */
@Repository
public class IntegratedAppRepository extends BaseRepository<IntegratedAppFpo> {

    public IntegratedAppRepository() {
        super(IntegratedAppFpo.class);
    }

    /**
     * Stores an application given as IntegratedAppFPO; only an application entity
     * (IntegratedAppFpo) can be stored.
     */
    @Transactional
    public IntegratedAppFpo save(IntegratedAppFPO integratedApp) {
        // The call resolves to the inherited save(IntegratedAppFpo), not this method, so there is
        // no recursion. Other objects and null go to the exception, which names the application
        // when one is given.
        if (integratedApp instanceof IntegratedAppFpo integratedAppFpo) {
            return save(integratedAppFpo);
        }
        throw new IllegalArgumentException("Only a stored integrated application can be saved: "
                + (integratedApp == null ? null : integratedApp.getName()));
    }

    /**
     * @return the application with this name, or null
     */
    public IntegratedAppFpo findByName(String name) {
        return findFirst("SELECT a FROM IntegratedAppFpo a WHERE a.name = ?1 ORDER BY a.id", name);
    }

    /**
     * @return every application by name; callers show each with the name of its status
     */
    public List<IntegratedAppFpo> getIntegratedAppsWithStatusName() {
        // Sorts by name, with id breaking ties between equal names.
        return find("SELECT a FROM IntegratedAppFpo a ORDER BY a.name, a.id");
    }

    @Transactional
    public void deleteByNames(List<String> names) {
        // Returning early means no query is sent with an empty IN list, and a null list does
        // nothing.
        if (names == null || names.isEmpty()) {
            return;
        }
        execute("DELETE FROM IntegratedAppFpo a WHERE a.name IN ?1", names);
    }

    /**
     * Sets the status of the named applications.
     */
    @Transactional
    public void updateStatus(List<String> names, IntegratedApplicationStatusConst status) {
        if (names == null || names.isEmpty() || status == null) {
            return;
        }
        // Stores the status constant's id in statusId. Names that match no application update
        // nothing, and a null status or list leaves every row unchanged.
        execute("UPDATE IntegratedAppFpo a SET a.statusId = ?1 WHERE a.name IN ?2", status.getId(), names);
    }
}
