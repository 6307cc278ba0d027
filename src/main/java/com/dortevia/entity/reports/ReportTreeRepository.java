/*
 * Finds report tree folders by user, parent and name, and keeps folder names unique within a
 * parent. updateName calls isNameUnique with numbered candidates until one is free, so each try
 * costs one count query.
 */
package com.dortevia.entity.reports;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.reports.ReportTreeFpo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the folders of the report tree.
 */
@Repository
public class ReportTreeRepository extends BaseRepository<ReportTreeFpo> {

    public ReportTreeRepository() {
        super(ReportTreeFpo.class);
    }

    /**
     * @return the shared folders and, for a user id above 0, that user's own folders, by name
     */
    public List<ReportTreeFpo> findAllByUserId(int userId) {
        // Both null and 0 in userId mark a shared folder, so a user id of 0 gives the shared
        // folders only.
        return find("SELECT t FROM ReportTreeFpo t WHERE t.userId IS NULL OR t.userId = 0 OR t.userId = ?1 ORDER BY t.name, t.id",
                userId);
    }

    /**
     * @return the user's own folder (the user's favorites), or null
     */
    public ReportTreeFpo findByUserId(Integer userId) {
        // A null user gives null without running a query.
        if (userId == null) {
            return null;
        }
        return findFirst("SELECT t FROM ReportTreeFpo t WHERE t.userId = ?1 ORDER BY t.id", userId);
    }

    /**
     * @return the folders in the folder (top folders for null), by name
     */
    public List<ReportTreeFpo> findAllByParentId(Integer parentId) {
        if (parentId == null) {
            return find("SELECT t FROM ReportTreeFpo t WHERE t.parentId IS NULL ORDER BY t.name, t.id");
        }
        return find("SELECT t FROM ReportTreeFpo t WHERE t.parentId = ?1 ORDER BY t.name, t.id", parentId);
    }

    /**
     * @return the first folder with this name, or null
     */
    public ReportTreeFpo findByName(String name) {
        return findFirst("SELECT t FROM ReportTreeFpo t WHERE t.name = ?1 ORDER BY t.id", name);
    }

    /**
     * @return whether no stored folder of the user (or no shared folder, for a null user) has the
     *         name in the parent folder
     */
    public boolean isNameUnique(String name, Integer parentId, Integer userId) {
        // Each optional condition adds its value first and then writes ?n with n equal to the list
        // size, so the numbers stay consecutive. Example: parent null and user 5 gives t.name = ?1
        // AND t.parentId IS NULL AND t.userId = ?2.
        StringBuilder jpql = new StringBuilder("SELECT COUNT(t) FROM ReportTreeFpo t WHERE t.name = ?1");
        List<Object> params = new ArrayList<>();
        params.add(name);
        if (parentId == null) {
            jpql.append(" AND t.parentId IS NULL");
        } else {
            params.add(parentId);
            jpql.append(" AND t.parentId = ?").append(params.size());
        }
        // A null user matches only folders with a null userId, not those with userId 0.
        if (userId == null) {
            jpql.append(" AND t.userId IS NULL");
        } else {
            params.add(userId);
            jpql.append(" AND t.userId = ?").append(params.size());
        }
        return count(jpql.toString(), params.toArray()) == 0;
    }

    /**
     * Gives a new folder whose name is taken in its parent folder the first free name of the form
     * "Name (2)", "Name (3)" ...
     */
    public void updateName(ReportTreeFpo reportTree) {
        // The bare name is never checked, and numbering starts at 2. Example: with "Sales (2)"
        // taken, the folder becomes "Sales (3)". The name is only set on the object, not saved.
        String baseName = reportTree.getName();
        int number = 2;
        String name = baseName + " (" + number + ")";
        while (!isNameUnique(name, reportTree.getParentId(), reportTree.getUserId())) {
            number++;
            name = baseName + " (" + number + ")";
        }
        reportTree.setName(name);
    }
}
