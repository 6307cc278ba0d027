/*
 * Reads and deletes the rows that give a user group an access level on a BI report. It also works
 * out a user's access by joining those rows to the user's group links. Levels are stored as
 * AccessLevelConst ids and turned back into constants only in findAllByUser.
 */
package com.dortevia.entity.bi;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.bi.BiReportAccessFpo;
import com.dortevia.sdk.constants.bi.AccessLevelConst;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the access the user groups have to the BI reports.
 */
@Repository
public class BiReportAccessRepository extends BaseRepository<BiReportAccessFpo> {

    public BiReportAccessRepository() {
        super(BiReportAccessFpo.class);
    }

    public List<BiReportAccessFpo> findAllByReport(int biReportId) {
        return find("SELECT a FROM BiReportAccessFpo a WHERE a.biReportId = ?1 ORDER BY a.id", biReportId);
    }

    public List<BiReportAccessFpo> findAllByGroup(int userGroupId) {
        return find("SELECT a FROM BiReportAccessFpo a WHERE a.userGroupId = ?1 ORDER BY a.id", userGroupId);
    }

    /**
     * @return the access the user has to each report through the user's groups, by report id; a
     *         report reached through several groups gets the highest of their levels
     */
    public Map<Integer, AccessLevelConst> findAllByUser(int userId) {
        // One row per report. MAX over accessLevelId keeps the highest id, so a user in two groups
        // with level ids 1 and 3 on a report gets 3.
        List<Object[]> rows = findValues("SELECT a.biReportId, MAX(a.accessLevelId) FROM BiReportAccessFpo a, UserGroupRelationFpo g"
                + " WHERE g.groupId = a.userGroupId AND g.userId = ?1 GROUP BY a.biReportId", Object[].class, userId);
        Map<Integer, AccessLevelConst> accessMap = new HashMap<>();
        for (Object[] row : rows) {
            // The values come back as Number and are read with intValue. Where getConst returns
            // null, the level becomes NONE.
            AccessLevelConst level = AccessLevelConst.getConst(((Number) row[1]).intValue());
            accessMap.put(((Number) row[0]).intValue(), level == null ? AccessLevelConst.NONE : level);
        }
        // Reports the user reaches through no group are absent from the map rather than mapped to
        // NONE.
        return accessMap;
    }

    @Transactional
    public void deleteByReport(int biReportId) {
        execute("DELETE FROM BiReportAccessFpo a WHERE a.biReportId = ?1", biReportId);
    }

    @Transactional
    public void deleteByUserGroup(int userGroupId) {
        execute("DELETE FROM BiReportAccessFpo a WHERE a.userGroupId = ?1", userGroupId);
    }
}
