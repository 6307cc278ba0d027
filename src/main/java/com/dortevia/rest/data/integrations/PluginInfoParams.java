/*
 * Holds the plugin, its credential and the optional filters of a plugin info search as a
 * serializable bean with only the implicit constructor. Every field is a reference type and starts
 * null, so a filter the caller never sets is always distinguishable from one set to a value.
 */
package com.dortevia.rest.data.integrations;

import java.io.Serializable;

/**
 * The query of a plugin info search: the plugin and its access token, and the filters (each left
 * out, or null, matches all). The table is a record type's table name or constant name.
 */
public class PluginInfoParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private String plugin;
    /**
     * Serialized along with the filters, since nothing marks this field transient.
     */
    private String authorization;
    private String table;
    /**
     * Boxed Integer, not int, so an absent record or group filter stays null instead of turning
     * into 0; PluginInfoRest holds the same two values as plain int.
     */
    private Integer recordId;
    private Integer groupId;
    /**
     * channelId is a String here and in PluginInfoRest, not a number like the record and group
     * ids.
     */
    private String channelId;

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Integer getRecordId() {
        return recordId;
    }

    public void setRecordId(Integer recordId) {
        this.recordId = recordId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
