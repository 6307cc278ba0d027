/*
 * A mutable holder: only the name is fixed at construction, and category, description, type, value
 * and editor context are filled in by setters afterwards. Equality and hash use name and category
 * only, so value, type and editor context never affect lookups in sets or maps.
 */
package com.dortevia.gui.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * One row of a property table: a named value of a given type under a category, with a
 * description and the context that picks the editor of its value. The server builds lists of them
 * (such as a user group's rights) for the client to edit, so a property and its value travel by
 * serialization.
 * <p>
 * Properties are equal when their name and category are equal, so a set holds one row per name in
 * each category whatever their values.
 */
public class PropertyTableProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed for the life of the property, as part of its identity.
     */
    private final String name;
    /**
     * Part of the hash: change it only before the property goes into a hash set or serves as a map
     * key, or it will not be found there again.
     */
    private String category;
    private String description;
    private Class<?> type;
    private Object value;
    private Object editorContext;

    public PropertyTableProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param type the class of the value
     */
    public void setType(Class<?> type) {
        this.type = type;
    }

    /**
     * The value; null until one is set.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * @param editorContext the context the property table picks the value's editor by (such as a
     *                      check box for a Boolean); it travels with the property, so it must be
     *                      serializable
     */
    public void setEditorContext(Object editorContext) {
        this.editorContext = editorContext;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass, not instanceof: an instance of a subclass never equals a plain
        // PropertyTableProperty, even with the same name and category.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PropertyTableProperty other = (PropertyTableProperty) o;
        // Nulls count as equal, so two properties with no category and the same name make one row.
        return Objects.equals(name, other.name) && Objects.equals(category, other.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, category);
    }
}
