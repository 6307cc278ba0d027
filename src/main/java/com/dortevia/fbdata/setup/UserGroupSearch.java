/*
 * Adds an id setter and name accessors to FBData, which declares the getId that
 * UserGroupSearchImpl overrides.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBData;

/**
 * A row of the user group search list.
 */
public interface UserGroupSearch extends FBData {

    void setId(int id);

    String getName();

    void setName(String name);
}
