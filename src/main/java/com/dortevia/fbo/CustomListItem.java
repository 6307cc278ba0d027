/*
 * Declares one selectable entry of a custom field's list, held as a serializable id, name and
 * description.
 */
package com.dortevia.fbo;

import java.io.Serializable;

/**
 * One item of a custom field list.
 */
public interface CustomListItem extends Serializable {

    int getID();

    void setID(int id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);
}
