package com.dortevia.plugins;

import java.util.List;

/**
 * A plugin found in the plugin packages. Its name and access rights are offered in the user
 * group rights next to those of the modules.
 */
public interface FBPlugin {

    /**
     * @return the plugin's name, which heads its rights; null leaves the plugin out of the rights
     */
    String getPluginName();

    /**
     * @return the plugin's access rights, each as "&lt;plugin name&gt;-&lt;right&gt;"
     */
    List<String> getAccessRights();
}
