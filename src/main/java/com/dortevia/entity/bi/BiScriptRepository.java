/*
 * Looks up and searches BI scripts with JPQL through the inherited helpers. Name lookups and
 * uniqueness are scoped to the script type. The search matches texts anywhere in the name,
 * description, code and note, adds numbered type and activity filters only when they are given,
 * and wraps each script in a BiScriptSearch.
 */
package com.dortevia.entity.bi;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.bi.BiScriptFpo;
import com.dortevia.fbdata.general.BiScriptSearch;
import com.dortevia.sdk.constants.bi.BiScriptTypeConst;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the BI scripts. A script's name is unique among the scripts of its type.
 */
@Repository
public class BiScriptRepository extends BaseRepository<BiScriptFpo> {

    public BiScriptRepository() {
        super(BiScriptFpo.class);
    }

    /**
     * @return the scripts loaded from the shipped script of this name, the latest version first
     */
    public List<BiScriptFpo> findAllByFbName(String fbName) {
        // Ties on version fall to the higher id, so the first element is the newest row of the
        // newest version.
        return find("SELECT s FROM BiScriptFpo s WHERE s.fbName = ?1 ORDER BY s.fbVersion DESC, s.id DESC", fbName);
    }

    /**
     * @return the script of the type with this name, or null
     */
    public BiScriptFpo findByNameAndType(String name, BiScriptTypeConst type) {
        // A null type returns null without running a query.
        if (type == null) {
            return null;
        }
        return findFirst("SELECT s FROM BiScriptFpo s WHERE s.name = ?1 AND s.typeId = ?2 ORDER BY s.id", name, type.getId());
    }

    /**
     * @return whether no script of the type other than the one with the id has the name
     */
    public boolean isNameUnique(int id, String name, BiScriptTypeConst type) {
        // A null type checks the name only against scripts whose typeId is 0.
        int typeId = type == null ? 0 : type.getId();
        return count("SELECT COUNT(s) FROM BiScriptFpo s WHERE s.name = ?1 AND s.typeId = ?2 AND s.id <> ?3", name, typeId, id) == 0;
    }

    /**
     * @return the scripts whose name, description, code and note contain the given texts (empty
     *         texts match all), of the type and activity when given, by type and name
     */
    public List<BiScriptSearch> getSearchList(String name, String description, BiScriptTypeConst type, String code, String note,
            Boolean active) {
        // ?1 to ?4 are always bound. COALESCE lets a null description, code or note match "%".
        StringBuilder jpql = new StringBuilder("SELECT s FROM BiScriptFpo s WHERE s.name LIKE ?1"
                + " AND COALESCE(s.description, '') LIKE ?2 AND COALESCE(s.code, '') LIKE ?3 AND COALESCE(s.note, '') LIKE ?4");
        List<Object> params = new ArrayList<>();
        params.add(like(name));
        params.add(like(description));
        params.add(like(code));
        params.add(like(note));
        if (type != null) {
            params.add(type.getId());
            // The type becomes ?5; the activity flag is then ?6, or ?5 when no type is given.
            jpql.append(" AND s.typeId = ?").append(params.size());
        }
        if (active != null) {
            params.add(active);
            jpql.append(" AND s.activeFlag = ?").append(params.size());
        }
        jpql.append(" ORDER BY s.typeId, s.name, s.id");
        List<BiScriptSearch> searchList = new ArrayList<>();
        // Each found entity is wrapped, in query order, into a BiScriptSearch.
        for (BiScriptFpo script : find(jpql.toString(), params.toArray())) {
            searchList.add(new BiScriptSearch(script));
        }
        return searchList;
    }

    /**
     * Null or empty becomes "%", which matches anything; otherwise the text is matched anywhere,
     * e.g. "x" becomes "%x%".
     */
    private static String like(String text) {
        return text == null || text.isEmpty() ? "%" : "%" + text + "%";
    }
}
