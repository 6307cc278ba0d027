/*
 * Works only with files directly in the plugins folder. getAllPluginFiles lists them;
 * getPluginPackageMap reads the class entries of each jar once and caches an unmodifiable map of
 * package to jar, which getAllPluginPackageSet copies into a sorted set. getPluginClassLoader
 * builds a URLClassLoader over the jars and rebuilds it whenever the sorted jar list differs from
 * the one it was built for. The two synchronized methods guard these shared static caches, so a
 * jar added after the first scan reaches the class loader but not the package map.
 */
package com.dortevia.plugins;

import com.peldatec.util.Util;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the plugins installed in the server's plugins folder: their files and the Java packages
 * their jars hold, and loads their classes. The packages are scanned once per run, on first use.
 */
public final class PluginScannerUtil {

    /**
     * Joined by plain concatenation, so Util.FISHBOWL_DIRECTORY must end in a separator for the
     * path to be right.
     */
    private static final String PLUGIN_DIRECTORY = Util.FISHBOWL_DIRECTORY + "plugins" + File.separator;

    /**
     * Null until the first call to getPluginPackageMap, then fixed for the rest of the run.
     */
    private static Map<String, String> pluginPackageMap;

    private static URLClassLoader pluginClassLoader;
    private static List<String> pluginClassLoaderJars;

    private PluginScannerUtil() {
    }

    /**
     * @return the names of the files in the plugins folder, sorted; empty when there is no folder
     */
    public static List<String> getAllPluginFiles() {
        // The filter keeps plain files only, so subfolders and their contents are skipped; list
        // returns null when the folder is missing or cannot be read.
        String[] names = new File(PLUGIN_DIRECTORY).list((dir, name) -> new File(dir, name).isFile());
        if (names == null) {
            return new ArrayList<>();
        }
        // Sorting gives a stable order, which getPluginClassLoader relies on when it compares jar
        // lists with equals.
        Arrays.sort(names);
        return new ArrayList<>(Arrays.asList(names));
    }

    /**
     * @return each package found in the plugin jars, mapped to the name of the jar that holds it
     */
    public static synchronized Map<String, String> getPluginPackageMap() {
        if (pluginPackageMap == null) {
            Map<String, String> map = new HashMap<>();
            for (String fileName : getAllPluginFiles()) {
                // Matches the extension in any case, so a file named Plugin.JAR is scanned too.
                if (!fileName.toLowerCase().endsWith(".jar")) {
                    continue;
                }
                try (JarFile jar = new JarFile(PLUGIN_DIRECTORY + fileName)) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        int slash = name.lastIndexOf('/');
                        // slash > 0 skips classes at the jar's root, such as Main.class, which
                        // have no package name.
                        if (name.endsWith(".class") && slash > 0) {
                            // putIfAbsent keeps the first jar in name order: if a.jar and b.jar
                            // both hold com.x, com.x maps to a.jar.
                            map.putIfAbsent(name.substring(0, slash).replace('/', '.'), fileName);
                        }
                    }
                } catch (IOException e) {
                    // A jar that cannot be read is logged and skipped, and the map is still cached
                    // without its packages.
                    FBLogger.error("Unable to read plugin " + fileName, e);
                }
            }
            pluginPackageMap = Collections.unmodifiableMap(map);
        }
        return pluginPackageMap;
    }

    /**
     * @return the packages found in the plugin jars
     */
    public static Set<String> getAllPluginPackageSet() {
        return new TreeSet<>(getPluginPackageMap().keySet());
    }

    /**
     * The class loader of the plugin jars: it finds the server's own classes first, then those of
     * the jars in the plugins folder. It is made again when the jars in the folder have changed,
     * so that a plugin installed while the server runs can be run by a schedule.
     */
    public static synchronized ClassLoader getPluginClassLoader() {
        List<String> jars = new ArrayList<>();
        for (String fileName : getAllPluginFiles()) {
            if (fileName.toLowerCase().endsWith(".jar")) {
                jars.add(fileName);
            }
        }
        // Compares the whole sorted name list, so adding, removing or renaming a jar rebuilds the
        // loader, while replacing a jar under the same name does not.
        if (pluginClassLoader == null || !jars.equals(pluginClassLoaderJars)) {
            List<URL> urls = new ArrayList<>();
            for (String jar : jars) {
                try {
                    urls.add(new File(PLUGIN_DIRECTORY + jar).toURI().toURL());
                } catch (MalformedURLException e) {
                    // A jar whose URL cannot be made is logged and left out of the loader, yet
                    // still counted in pluginClassLoaderJars.
                    FBLogger.error("Unable to load plugin " + jar, e);
                }
            }
            pluginClassLoader = new URLClassLoader(urls.toArray(new URL[0]), PluginScannerUtil.class.getClassLoader());
            pluginClassLoaderJars = jars;
        }
        return pluginClassLoader;
    }
}
