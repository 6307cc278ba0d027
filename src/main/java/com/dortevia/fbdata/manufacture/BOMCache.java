/*
 * Defines the cached bill summary as a serializable contract typed to itself through
 * FBData<BOMCache>, with a getter and setter for each value, including a list of finished-good
 * part ids.
 */
package com.dortevia.fbdata.manufacture;

import com.dortevia.fbdata.FBData;

import java.io.Serializable;
import java.util.List;

/**
 * The cached summary of a bill of materials that clients list and look up by id: number,
 * description, auto-create type, active and configurable flags, and the ids of the parts it
 * finishes.
 */
public interface BOMCache extends FBData<BOMCache>, Serializable {

    void setId(int id);

    String getNum();

    void setNum(String num);

    String getDesc();

    void setDesc(String desc);

    boolean isActive();

    void setActive(boolean active);

    /**
     * The auto-create type is carried both as an int id and as a string, and their setters are
     * separate, so nothing keeps the two in step.
     */
    int getAutoCreateTypeID();

    void setAutoCreateTypeID(int autoCreateTypeId);

    String getAutoCreateType();

    void setAutoCreateType(String autoCreateType);

    boolean isConfig();

    void setConfig(boolean config);

    List<Integer> getFinishedGoodPartIDs();

    void setFinishedGoodPartIDs(List<Integer> finishedGoodPartIds);
}
