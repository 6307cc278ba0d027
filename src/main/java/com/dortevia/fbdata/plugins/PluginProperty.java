/*
 * Being a mapped superclass, it gets no table of its own; its three columns are mapped into the
 * table of whichever entity extends it.
 */
package com.dortevia.fbdata.plugins;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Lob;
import jakarta.persistence.MappedSuperclass;

/**
 * The stored fields of the pluginproperty table; PluginPropertyFpo is the entity. A property is a
 * setting of a plugin, a key and its value; the server also keeps each one as the system property
 * "&lt;plugin&gt;-&lt;key&gt;".
 */
@MappedSuperclass
public class PluginProperty extends FbEntity {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false, length = 100)
    private String plugin;

    /**
     * Not null, but with no length given, so it takes the JPA default column length.
     */
    @Column(nullable = false)
    private String dataKey;

    /**
     * Stored as a large object, so the value has no length limit, unlike the 100-character plugin
     * name.
     */
    @Lob
    private String info;

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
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
