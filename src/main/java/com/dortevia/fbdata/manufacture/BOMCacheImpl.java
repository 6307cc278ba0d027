/*
 * Implements BOMCache as a plain field holder: every accessor reads or writes one field with no
 * checks or conversions.
 */
package com.dortevia.fbdata.manufacture;

import java.util.ArrayList;
import java.util.List;

/**
 * The serializable BOMCache that the server fills and sends to clients.
 */
public class BOMCacheImpl implements BOMCache {

    /**
     * A fixed serialization id, so instances keep deserializing across field changes that leave
     * this value alone.
     */
    private static final long serialVersionUID = 1L;

    private int id;

    private String num;

    private String desc;

    private boolean active;

    /**
     * The id and string of the auto-create type are stored separately; neither is derived from the
     * other.
     */
    private int autoCreateTypeId;

    private String autoCreateType;

    private boolean config;

    /**
     * Starts as an empty ArrayList, so a fresh cache reports no finished parts instead of null.
     */
    private List<Integer> finishedGoodPartIds = new ArrayList<>();

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getNum() {
        return num;
    }

    @Override
    public void setNum(String num) {
        this.num = num;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getAutoCreateTypeID() {
        return autoCreateTypeId;
    }

    @Override
    public void setAutoCreateTypeID(int autoCreateTypeId) {
        this.autoCreateTypeId = autoCreateTypeId;
    }

    @Override
    public String getAutoCreateType() {
        return autoCreateType;
    }

    @Override
    public void setAutoCreateType(String autoCreateType) {
        this.autoCreateType = autoCreateType;
    }

    @Override
    public boolean isConfig() {
        return config;
    }

    @Override
    public void setConfig(boolean config) {
        this.config = config;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to the result changes this cache
     * entry.
     */
    @Override
    public List<Integer> getFinishedGoodPartIDs() {
        return finishedGoodPartIds;
    }

    /**
     * Keeps the caller's list by reference, so later changes to it show up here, and a null makes
     * getFinishedGoodPartIDs return null.
     */
    @Override
    public void setFinishedGoodPartIDs(List<Integer> finishedGoodPartIds) {
        this.finishedGoodPartIds = finishedGoodPartIds;
    }
}
