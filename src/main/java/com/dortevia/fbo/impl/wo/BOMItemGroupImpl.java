/*
 * Holds one named group of bill-of-materials items with its prompt and sort order, as plain fields
 * with no logic.
 */
package com.dortevia.fbo.impl.wo;

import com.dortevia.fbo.wo.BOMItemGroup;

/**
 * The {@link BOMItemGroup} held in plain fields; it travels to clients by serialization.
 */
public class BOMItemGroupImpl implements BOMItemGroup {

    private static final long serialVersionUID = 1L;

    /**
     * BOMImpl matches items to a group by this id; an item with a positive group id that no group
     * carries makes the configuration invalid.
     */
    private int id;
    private String name;
    private String prompt;
    private int sortOrder;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getPrompt() {
        return prompt;
    }

    @Override
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

}
