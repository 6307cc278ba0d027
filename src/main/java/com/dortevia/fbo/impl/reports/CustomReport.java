/*
 * Pairs a custom report's name with its last-changed time so a list of reports can be sent by
 * serialization; both values come from the constructor and may be replaced later.
 */
package com.dortevia.fbo.impl.reports;

import java.io.Serializable;

/**
 * A custom report file found in the custom report folder, with the time it was last changed.
 */
public class CustomReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private long lastModified;

    /**
     * The only constructor takes both values, so there is no no-argument form, and nothing checks
     * that the name is non-null.
     */
    public CustomReport(String name, long lastModified) {
        this.name = name;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** When the file was last changed, in milliseconds since 1970 (UTC). */
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
