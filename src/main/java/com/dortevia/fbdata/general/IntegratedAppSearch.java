/*
 * Defines the read view of an integrated application used in lists, carrying its status as a name
 * rather than an id.
 */
package com.dortevia.fbdata.general;

import com.dortevia.fbdata.FBData;

import java.util.Date;

/**
 * An integrated application as listed to users: its name, status name and last activity.
 */
public interface IntegratedAppSearch extends FBData {

    String getName();

    /**
     * @return the name of the application's IntegratedApplicationStatusConst
     */
    String getStatus();

    Date getLastActivity();
}
