/*
 * Stand-in for HelpManager of the outside help library (com.jdc.help), which is not available:
 * the help window of a desktop program. Only the members the program uses.
 */
package com.jdc.help;

import java.awt.Dimension;

/**
 * Shows help topics from help sets found on the class path.
 */
public interface HelpManager {

    /**
     * Adds the help set of the given name (the resource "name.hs") found through the class loader.
     */
    void addHelpSet(ClassLoader classLoader, String name);

    /**
     * The size of the help window.
     */
    void setSize(Dimension size);

    /**
     * Shows the topic with the given map id in the help window.
     */
    void showHelpID(String id);
}
