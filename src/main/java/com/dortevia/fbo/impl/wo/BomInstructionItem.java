/*
 * Holds one instruction step of a bill of materials as plain serializable fields: its text, a
 * link, a sort position, custom fields keyed by integer, and optional picture bytes; it has no
 * behaviour beyond getters and setters.
 */
package com.dortevia.fbo.impl.wo;

import com.dortevia.fbdata.JsonCustomField;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * One step of the instructions of a bill of materials, with an optional picture.
 */
public class BomInstructionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    private String details;
    private String url;
    private int sortOrder;
    /**
     * Starts as an empty TreeMap, so a new step walks its custom fields in ascending key order;
     * setCustomFieldMap replaces the map with whatever is passed, null included.
     */
    private Map<Integer, JsonCustomField> customFieldMap = new TreeMap<>();
    /**
     * The array is stored and returned as given, not copied, so a caller that changes its bytes
     * changes the step's picture.
     */
    private byte[] imageBytes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Map<Integer, JsonCustomField> getCustomFieldMap() {
        return customFieldMap;
    }

    public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
        this.customFieldMap = customFieldMap;
    }

    /** The picture of the step; null or empty when it has none. */
    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

}
