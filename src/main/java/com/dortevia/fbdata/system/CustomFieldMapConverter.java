/*
 * Converts an entity's custom field map to and from the JSON text in its customFields column. One
 * shared Gson instance and one reflective type token give both directions the same
 * TreeMap<Integer, JsonCustomField> shape. Writing drops entries with a null key or value and
 * writes {} for a null or empty map. Reading turns a null, blank or JSON null column into an empty
 * map.
 */
package com.dortevia.fbdata.system;

import com.dortevia.fbdata.JsonCustomField;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores a record's custom field values as one JSON object keyed by the custom field id, each
 * value an object with "name", "value" and "type", e.g.
 * <code>{"12":{"name":"Color","value":"Red","type":"Text"}}</code>. SQL reads a value with
 * <code>JSON_UNQUOTE(JSON_EXTRACT(t.customFields, '$."12".value'))</code>. Ids without a value
 * are left out; an empty column reads as an empty map.
 */
@Converter
public class CustomFieldMapConverter implements AttributeConverter<TreeMap<Integer, JsonCustomField>, String> {

    /**
     * Gson instances are thread-safe, so one instance serves every conversion.
     */
    private static final Gson GSON = new Gson();

    /**
     * The anonymous TypeToken subclass captures the generic type, so Gson parses keys as Integer
     * and values as JsonCustomField rather than into a map of strings.
     */
    private static final Type MAP_TYPE = new TypeToken<TreeMap<Integer, JsonCustomField>>() {
    }.getType();

    @Override
    public String convertToDatabaseColumn(TreeMap<Integer, JsonCustomField> customFieldMap) {
        // Filtering into a fresh map leaves the entity's own map untouched.
        TreeMap<Integer, JsonCustomField> stored = new TreeMap<>();
        if (customFieldMap != null) {
            for (Map.Entry<Integer, JsonCustomField> entry : customFieldMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    stored.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return GSON.toJson(stored, MAP_TYPE);
    }

    @Override
    public TreeMap<Integer, JsonCustomField> convertToEntityAttribute(String json) {
        if (json == null || json.isBlank()) {
            return new TreeMap<>();
        }
        // Malformed JSON makes Gson throw JsonSyntaxException, which reaches the persistence layer
        // unhandled.
        TreeMap<Integer, JsonCustomField> customFieldMap = GSON.fromJson(json, MAP_TYPE);
        // Gson returns null for the literal text null, which is mapped to an empty map as well.
        return customFieldMap == null ? new TreeMap<>() : customFieldMap;
    }
}
