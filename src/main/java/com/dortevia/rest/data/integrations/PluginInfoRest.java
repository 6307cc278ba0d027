/*
 * Represents one stored plugin info entry for a REST reply, copied field by field from a
 * PluginInfoFpo by the one-argument constructor. The empty constructor and setters let the same
 * type be filled from a request body instead. The info value is a Jackson JsonNode, so any JSON
 * shape passes through without a fixed schema in this class.
 */
package com.dortevia.rest.data.integrations;

import com.dortevia.fbdata.plugins.PluginInfoFpo;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

/**
 * A piece of information a plugin keeps about a record (the table and record id it belongs to) in a
 * group and channel of its own; the info is free JSON.
 */
public class PluginInfoRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive fields read 0 when the empty constructor is used and no setter runs, so an unset
     * id, record or group can't be told from a real 0 here, unlike the Integer filters of
     * PluginInfoParams.
     */
    private long id;
    private String table;
    private int recordId;
    private int groupId;
    private String channelId;
    private JsonNode info;

    public PluginInfoRest() {
    }

    /**
     * Needs a non-null source, since a null argument fails on the first getter call; table is
     * taken from the source's table name getter.
     */
    public PluginInfoRest(PluginInfoFpo pluginInfoFpo) {
        this.id = pluginInfoFpo.getId();
        this.table = pluginInfoFpo.getTableName();
        this.recordId = pluginInfoFpo.getRecordId();
        this.groupId = pluginInfoFpo.getGroupId();
        this.channelId = pluginInfoFpo.getChannelId();
        this.info = pluginInfoFpo.getInfo();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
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
