/*
 * Stores one plugin-owned text value per row, found by plugin name, group name and key. The
 * four-argument constructor fills all fields at once for a new row, while the no-argument
 * constructor and the setters serve loading and editing.
 */
package com.dortevia.fbdata.plugins;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * A value a plugin keeps for itself, under a group name ("" for none) and a key; one value per
 * plugin, group and key.
 */
@Entity
@Table(name = "plugindata")
public class PluginDataFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false, length = 100)
    private String plugin;

    /**
     * Starts as the empty string, not null, matching the non-null column and the "" that means no
     * group.
     */
    @Column(nullable = false)
    private String groupName = "";

    @Column(nullable = false)
    private String dataKey;

    /**
     * Free text of any length, kept as a raw string with no JSON parsing, unlike PluginInfoFpo.
     */
    @Lob
    private String info;

    public PluginDataFpo() {
    }

    public PluginDataFpo(String plugin, String groupName, String dataKey, String info) {
        this.plugin = plugin;
        // A null group is turned into "", so rows made through this constructor always carry a
        // group; setGroupName stores its argument as given.
        this.groupName = groupName == null ? "" : groupName;
        this.dataKey = dataKey;
        this.info = info;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
