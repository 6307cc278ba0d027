/*
 * Keeps one static Properties object for the whole process, shared by every caller of the getter,
 * so width entries written by one table are seen by every other table that reads them.
 */
package com.dortevia.gui.misc;

import java.util.Properties;

/**
 * The user's desktop layout settings (such as the column widths of named tables), kept for the
 * whole client session. The server stores them per user as properties text, so they travel as one
 * {@link Properties}.
 */
public final class GUIProperties {

    private static final Properties GUI_PROPERTIES = new Properties();

    private GUIProperties() {
    }

    /**
     * The settings themselves, not a copy: what is put into them is kept for the session, and
     * settings loaded for the user are added to them.
     */
    public static Properties getGuiProperties() {
        return GUI_PROPERTIES;
    }
}
