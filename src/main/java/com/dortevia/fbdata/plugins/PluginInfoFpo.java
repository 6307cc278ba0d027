/*
 * Stores a plugin's JSON data attached to one record, found by table name and record id, with
 * plugin, group and channel narrowing the row. The info field passes through JsonNodeConverter, so
 * callers work with a parsed JsonNode while the column holds JSON text.
 */
package com.dortevia.fbdata.plugins;

import com.dortevia.fbdata.FbEntityLong;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * Information a plugin keeps about a record of the program, given by the record's table name
 * (RecordTypeConst table name) and id, optionally under a group (0 for none) and a channel (null
 * for none). Users see it as the record's plugin info. One row per plugin, group, channel and
 * record.
 */
@Entity
@Table(name = "plugininfo")
public class PluginInfoFpo extends FbEntityLong {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false, length = 100)
    private String plugin;

    /**
     * Not marked non-null, unlike plugin and recordId; together with recordId it names the record
     * the info belongs to.
     */
    @Column(length = 64)
    private String tableName;

    @Column(nullable = false)
    private int recordId;

    /**
     * A primitive int, so "no group" is stored as 0, not null.
     */
    @Column(nullable = false)
    private int groupId;

    /**
     * Up to 100 characters; null when the info is not tied to a channel.
     */
    @Column(length = 100)
    private String channelId;

    /**
     * Loaded through JsonNodeConverter: a null or blank column gives a null node, and text that is
     * not valid JSON makes the load fail with IllegalStateException.
     */
    @Lob
    @Convert(converter = JsonNodeConverter.class)
    private JsonNode info;

    public PluginInfoFpo() {
    }

    /**
     * Takes the plugin name last, after the info, even though it is the first stored field; check
     * the argument order when calling.
     */
    public PluginInfoFpo(String tableName, int recordId, int groupId, String channelId, JsonNode info, String plugin) {
        this.tableName = tableName;
        this.recordId = recordId;
        this.groupId = groupId;
        this.channelId = channelId;
        this.info = info;
        this.plugin = plugin;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public JsonNode getInfo() {
        return info;
    }

    public void setInfo(JsonNode info) {
        this.info = info;
    }
}
