/*
 * Serves two uses. As a category read from Xero it carries its id, name and full list of options;
 * as an entry on a journal line, option holds the one option chosen. getOptionsAsList creates and
 * keeps an empty list when none was set, so options can be read or added without a null check.
 */
package com.dortevia.integration.xero.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A Xero tracking category. On a line it names the category and the option the line is
 * tracked by.
 */
public class TrackingCategory {

    private String trackingCategoryID;
    private String name;
    /**
     * The option a line is tracked by.
     */
    private String option;
    private List<TrackingCategoryOption> options;

    public String getTrackingCategoryID() {
        return trackingCategoryID;
    }

    public void setTrackingCategoryID(String trackingCategoryID) {
        this.trackingCategoryID = trackingCategoryID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    /**
     * @return the options of the category; an empty list when there are none
     */
    public List<TrackingCategoryOption> getOptionsAsList() {
        if (options == null) {
            options = new ArrayList<>();
        }
        return options;
    }
}
