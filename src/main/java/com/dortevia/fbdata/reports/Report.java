/*
 * Read-only view of a stored report that adds its name and compiled file path to FBData.
 */
package com.dortevia.fbdata.reports;

import com.dortevia.fbdata.FBData;

/**
 * A stored report: a compiled report file with its name and the parameters saved for it.
 */
public interface Report extends FBData {

    String getName();

    /**
     * @return the path of the compiled report file
     */
    String getPath();
}
