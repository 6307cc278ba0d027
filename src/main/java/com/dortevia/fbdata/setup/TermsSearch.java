/*
 * Adds an id setter and name accessors to FBData, which declares the getId that TermsSearchImpl
 * overrides.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBData;

/**
 * A row of the payment terms search list.
 */
public interface TermsSearch extends FBData {

    void setId(int id);

    String getName();

    void setName(String name);
}
