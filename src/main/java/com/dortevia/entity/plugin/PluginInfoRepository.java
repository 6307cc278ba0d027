/*
 * Reads and deletes PluginInfoFpo rows, which tie a plugin to a group id, channel id, record id
 * and record type table name. find wants one exact row, so missing ids become 0 and a missing
 * channel or table becomes an IS NULL test. findAll and delete share filter, where a missing value
 * drops its condition instead. The record type is matched by the table name
 * RecordTypeConst.getTableName gives.
 */
package com.dortevia.entity.plugin;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.plugins.PluginInfoFpo;
import com.dortevia.sdk.constants.RecordTypeConst;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the information plugins keep about records of the program.
 */
@Repository
public class PluginInfoRepository extends BaseRepository<PluginInfoFpo> {

    public PluginInfoRepository() {
        super(PluginInfoFpo.class);
    }

    /**
     * @return the plugin's information for exactly this group, channel, record and record type
     *         (null channel and record type match rows without them), or null
     */
    public PluginInfoFpo find(String plugin, Integer groupId, String channelId, Integer recordId, RecordTypeConst table) {
        StringBuilder jpql = new StringBuilder("SELECT i FROM PluginInfoFpo i WHERE i.plugin = ?1 AND i.groupId = ?2 AND i.recordId = ?3");
        List<Object> params = new ArrayList<>();
        params.add(plugin);
        // Null group and record ids are looked up as 0; e.g. groupId null and recordId 7 asks for
        // groupId 0 and recordId 7.
        params.add(groupId == null ? 0 : groupId);
        params.add(recordId == null ? 0 : recordId);
        // An absent channel is tested with IS NULL because comparing with = against a null
        // parameter would match no row.
        if (channelId == null) {
            jpql.append(" AND i.channelId IS NULL");
        } else {
            params.add(channelId);
            jpql.append(" AND i.channelId = ?").append(params.size());
        }
        if (table == null) {
            jpql.append(" AND i.tableName IS NULL");
        } else {
            params.add(table.getTableName());
            jpql.append(" AND i.tableName = ?").append(params.size());
        }
        jpql.append(" ORDER BY i.id");
        return findFirst(jpql.toString(), params.toArray());
    }

    /**
     * @return the plugin's information, of the group, channel, record and record type when they
     *         are given (null for any)
     */
    public List<PluginInfoFpo> findAll(String plugin, Integer groupId, String channelId, Integer recordId, RecordTypeConst table) {
        StringBuilder jpql = new StringBuilder("SELECT i FROM PluginInfoFpo i WHERE i.plugin = ?1");
        List<Object> params = filter(jpql, plugin, groupId, channelId, recordId, table);
        jpql.append(" ORDER BY i.id");
        return find(jpql.toString(), params.toArray());
    }

    /**
     * Deletes the plugin's information of the group, channel, record and record type when they
     * are given (null for any).
     */
    @Transactional
    public void delete(String plugin, Integer groupId, String channelId, Integer recordId, RecordTypeConst table) {
        StringBuilder jpql = new StringBuilder("DELETE FROM PluginInfoFpo i WHERE i.plugin = ?1");
        List<Object> params = filter(jpql, plugin, groupId, channelId, recordId, table);
        execute(jpql.toString(), params.toArray());
    }

    /**
     * Appends one AND condition per argument that is not null to a query the caller has already
     * started with plugin = ?1. It returns the parameters in placeholder order, plugin first. With
     * groupId 5 and a table given, the text gains groupId = ?2 and tableName = ?3. A 0 id counts
     * as given and is matched, unlike null.
     */
    private static List<Object> filter(StringBuilder jpql, String plugin, Integer groupId, String channelId, Integer recordId,
            RecordTypeConst table) {
        List<Object> params = new ArrayList<>();
        params.add(plugin);
        if (groupId != null) {
            params.add(groupId);
            jpql.append(" AND i.groupId = ?").append(params.size());
        }
        if (channelId != null) {
            params.add(channelId);
            jpql.append(" AND i.channelId = ?").append(params.size());
        }
        if (recordId != null) {
            params.add(recordId);
            jpql.append(" AND i.recordId = ?").append(params.size());
        }
        if (table != null) {
            params.add(table.getTableName());
            jpql.append(" AND i.tableName = ?").append(params.size());
        }
        return params;
    }
}
