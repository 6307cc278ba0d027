/*
 * Builds JPQL over PluginDataFpo rows, keyed by plugin, group name and data key, and runs it
 * through the BaseRepository helpers findFirst, find and execute. The two reads return one row or
 * a sorted list, and delete removes the matching rows in one statement inside a transaction. A
 * filter is appended only when its value is given. Each placeholder number is read from the
 * parameter list's size right after the add, so every ?n in the text lines up with its position in
 * the array.
 */
package com.dortevia.entity.plugin;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.plugins.PluginDataFpo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the values the plugins keep for themselves.
 */
@Repository
public class PluginDataRepository extends BaseRepository<PluginDataFpo> {

    public PluginDataRepository() {
        super(PluginDataFpo.class);
    }

    /**
     * @return the plugin's value under the group ("" or null for none) and key, or null
     */
    public PluginDataFpo find(String plugin, String groupName, String dataKey) {
        // A null group becomes the empty string, so this matches rows stored with an empty group
        // name rather than any group; ordering by id makes the oldest of any duplicate rows the
        // one returned.
        return findFirst("SELECT d FROM PluginDataFpo d WHERE d.plugin = ?1 AND d.groupName = ?2 AND d.dataKey = ?3 ORDER BY d.id",
                plugin, groupName == null ? "" : groupName, dataKey);
    }

    /**
     * @return the plugin's values, of the group and of the key when they are given (null for
     *         any), by group and key
     */
    public List<PluginDataFpo> findAll(String plugin, String groupName, String dataKey) {
        StringBuilder jpql = new StringBuilder("SELECT d FROM PluginDataFpo d WHERE d.plugin = ?1");
        List<Object> params = new ArrayList<>();
        params.add(plugin);
        if (groupName != null) {
            params.add(groupName);
            jpql.append(" AND d.groupName = ?").append(params.size());
        }
        if (dataKey != null) {
            params.add(dataKey);
            jpql.append(" AND d.dataKey = ?").append(params.size());
        }
        // Id comes last so rows sharing a group and key keep a fixed order.
        jpql.append(" ORDER BY d.groupName, d.dataKey, d.id");
        return find(jpql.toString(), params.toArray());
    }

    /**
     * Deletes the plugin's values, of the group and under the keys when they are given (null or
     * no keys for any): with neither, all of the plugin's values. (A request carries an empty
     * group as none.)
     */
    @Transactional
    public void delete(String plugin, String groupName, List<String> dataKeys) {
        StringBuilder jpql = new StringBuilder("DELETE FROM PluginDataFpo d WHERE d.plugin = ?1");
        List<Object> params = new ArrayList<>();
        params.add(plugin);
        if (groupName != null) {
            params.add(groupName);
            jpql.append(" AND d.groupName = ?").append(params.size());
        }
        if (dataKeys != null && !dataKeys.isEmpty()) {
            // The whole key list is bound as a single parameter of IN; an empty list is left out,
            // so with no keys every key of the plugin (and group) is deleted.
            params.add(dataKeys);
            jpql.append(" AND d.dataKey IN ?").append(params.size());
        }
        execute(jpql.toString(), params.toArray());
    }
}
