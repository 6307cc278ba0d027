/*
 * Maps the pluginproperty table to an entity and adds a way to build one from any PluginProperty.
 */
package com.dortevia.fbdata.plugins;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A setting of a plugin (see {@link PluginProperty}).
 */
@Entity
@Table(name = "pluginproperty")
public class PluginPropertyFpo extends PluginProperty {

    private static final long serialVersionUID = 1L;

    public PluginPropertyFpo() {
    }

    /**
     * A new setting with the plugin, key and value of the given one.
     */
    public PluginPropertyFpo(PluginProperty property) {
        // Only the plugin, key and value are copied; nothing inherited from FbEntity, such as its
        // id, is taken over.
        setPlugin(property.getPlugin());
        setDataKey(property.getDataKey());
        setInfo(property.getInfo());
    }
}
