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
        jpql.append(" ORDER BY d.groupName, d.dataKey, d.id");
        return find(jpql.toString(), params.toArray());
    }

    /**
     * Deletes the plugin's values of the group ("" or null for none) under the keys.
     */
    @Transactional
    public void delete(String plugin, String groupName, List<String> dataKeys) {
        if (dataKeys == null || dataKeys.isEmpty()) {
            return;
        }
        execute("DELETE FROM PluginDataFpo d WHERE d.plugin = ?1 AND d.groupName = ?2 AND d.dataKey IN ?3", plugin,
                groupName == null ? "" : groupName, dataKeys);
    }
}
