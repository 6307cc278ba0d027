/*
 * Declares the accessors of the cached class view, which QBClassSearchImpl implements as a plain
 * holder; getId is not declared here and comes through FBData.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FBData;

import java.io.Serializable;

/**
 * The cached view of an accounting class: its name, its parent class and its full name, which
 * joins the names of its ancestors below the root with ':' (e.g. Region:West).
 */
public interface QBClassSearch extends FBData<QBClassSearch>, Serializable {

    void setId(int id);

    String getName();

    void setName(String name);

    int getParentId();

    void setParentId(int parentId);

    boolean isActiveFlag();

    void setActiveFlag(boolean activeFlag);

    /**
     * Nothing here derives this value from the name and parentId; it holds whatever the caller
     * last set.
     */
    String getFullName();

    void setFullName(String fullName);
}
