/*
 * Holds a fixed snapshot of a BI script's listing fields, copied once from a BiScriptFpo in the
 * constructor and read only through getters afterwards. Every field is final and holds only
 * strings, an enum value and booleans, so the snapshot keeps no link back to the entity. A later
 * change to the script does not show here until a new snapshot is built.
 */
package com.dortevia.fbdata.general;

import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.bi.BiScriptFpo;
import com.dortevia.sdk.constants.bi.BiScriptTypeConst;

import java.io.Serializable;

/**
 * A BI script as kept in the script cache and shown in search lists, without its data.
 */
public class BiScriptSearch implements FBData<BiScriptSearch>, Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    private final String name;

    private final String description;

    private final BiScriptTypeConst type;

    private final String code;

    private final String note;

    private final boolean active;

    private final boolean published;

    /**
     * Reads each getter of the given script once. A null script throws NullPointerException on the
     * first call, and the snapshot keeps any nulls that the script's getters return.
     */
    public BiScriptSearch(BiScriptFpo script) {
        this.id = script.getId();
        this.name = script.getName();
        this.description = script.getDescription();
        this.type = script.getType();
        this.code = script.getCode();
        this.note = script.getNote();
        this.active = script.isActive();
        this.published = script.isPublished();
    }

    @Override
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public BiScriptTypeConst getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getNote() {
        return note;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPublished() {
        return published;
    }
}
