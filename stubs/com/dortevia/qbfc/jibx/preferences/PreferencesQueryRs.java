/*
 * Stand-in for com.dortevia.qbfc.jibx.preferences.PreferencesQueryRs, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.preferences;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a preferences query.
 */
public class PreferencesQueryRs extends ResponseBase {

    private PreferencesRet preferencesRet;

    public PreferencesRet getPreferencesRet() {
        return preferencesRet;
    }
}
