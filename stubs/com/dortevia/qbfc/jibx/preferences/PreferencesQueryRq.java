/*
 * Stand-in for com.dortevia.qbfc.jibx.preferences.PreferencesQueryRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.preferences;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of the preferences of the company file.
 */
public class PreferencesQueryRq extends RequestBase {
}
