/*
 * Declares a named option group of a configurable bill as serializable paired accessors;
 * BOMItem.getGroupID puts items in a group and BOMItem.isGroupDefault marks the preselected one.
 */
package com.dortevia.fbo.wo;

import java.io.Serializable;

/**
 * A group of options of a configurable bill of materials, of which one item is chosen (e.g. the
 * colour of a part).
 */
public interface BOMItemGroup extends Serializable {

    int getID();
    void setID(int id);

    String getName();
    void setName(String name);

    /** The question shown when the option is chosen. */
    String getPrompt();
    void setPrompt(String prompt);

    int getSortOrder();
    void setSortOrder(int sortOrder);
}
