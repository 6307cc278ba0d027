/*
 * Saves and reads plugin settings stored as PluginPropertyFpo entities, while callers pass in and
 * get back the PluginProperty type; lists are ordered by key and then id, so repeated calls give
 * the same order.
 */
package com.dortevia.entity.plugin;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.plugins.PluginProperty;
import com.dortevia.fbdata.plugins.PluginPropertyFpo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the settings of the plugins.
 */
@Repository
public class PluginPropertyRepository extends BaseRepository<PluginPropertyFpo> {

    public PluginPropertyRepository() {
        super(PluginPropertyFpo.class);
    }

    /**
     * Stores a setting given as PluginProperty: a setting entity is saved as it is, any other
     * PluginProperty is stored as a new setting with its plugin, key and value.
     */
    @Transactional
    public PluginPropertyFpo save(PluginProperty property) {
        // An entity goes straight to the inherited save; any other PluginProperty is copied into a
        // new entity through its constructor, and that copy is what gets stored.
        if (property instanceof PluginPropertyFpo propertyFpo) {
            return save(propertyFpo);
        }
        return save(new PluginPropertyFpo(property));
    }

    /**
     * @return the settings of the plugin, by key
     */
    public List<PluginProperty> findByPlugin(String plugin) {
        // Copying into a new ArrayList turns the List of PluginPropertyFpo into a List of
        // PluginProperty, which the generic types would not allow by a plain assignment.
        return new ArrayList<>(find("SELECT p FROM PluginPropertyFpo p WHERE p.plugin = ?1 ORDER BY p.dataKey, p.id", plugin));
    }

    /**
     * @return the plugin's setting of the key, or null
     */
    public PluginPropertyFpo findByPluginAndKey(String plugin, String dataKey) {
        return findFirst("SELECT p FROM PluginPropertyFpo p WHERE p.plugin = ?1 AND p.dataKey = ?2 ORDER BY p.id", plugin, dataKey);
    }
}
