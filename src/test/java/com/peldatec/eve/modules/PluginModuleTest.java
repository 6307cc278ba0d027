/*
 * Exercises the server's plugin handling end to end through TestClient: each test compiles the
 * plugin source held in SOURCE into a jar in a temporary folder, installs it by its file URI, and
 * then drives properties, a scheduled run, stored data and info, update, uninstall and the refusal
 * of paths outside the plugin folder. Server startup comes from ScheduleModuleTest, and its
 * schedule helpers create, save and await the run. Results are checked by counting database rows
 * or reading the staged-removal file rather than by trusting replies alone. All tests share one
 * build folder, so every build overwrites the same source and class file and differs only in the
 * jar name.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.Eve;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.integration.LogicPlugins;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.plugins.PluginDataFpo;
import com.dortevia.plugins.ScheduledFishbowlPlugin;
import com.dortevia.fbdata.plugins.PluginInfoFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.sdk.constants.RecordTypeConst;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Plugins (job 7.37) and a plugin run on a schedule (job 8.9): a plugin jar built here is
 * installed from its file, given properties, run by a schedule (its queries and stored data and
 * info go through the plugin base class), updated and uninstalled.
 */
class PluginModuleTest {

    /**
     * Must equal the module name the plugin's constructor sets, because properties, data and info
     * rows are keyed by it and every count below filters the plugin column by this value.
     */
    private static final String PLUGIN = "I11 Stock Note";

    /** Stores the code of the unit the schedule names, the greeting property and a note on a part. */
    private static final String SOURCE = """
            package i11plugin;

            import com.dortevia.plugins.ScheduledFishbowlPlugin;
            import com.dortevia.sdk.constants.RecordTypeConst;
            import com.fasterxml.jackson.databind.node.JsonNodeFactory;
            import java.util.HashMap;
            import java.util.List;
            import java.util.Map;

            public class StockNotePlugin extends ScheduledFishbowlPlugin {
                public StockNotePlugin() {
                    setModuleName("I11 Stock Note");
                }

                @Override
                public void run(HashMap<String, String> arguments) {
                    List<Object> ids = List.of(Integer.valueOf(arguments.get("uom")));
                    String code = new String(runQuery("SELECT code FROM uom WHERE id = ?", ids).get(0).get(0));
                    savePluginData(Map.of("code", code, "greeting", getPluginProperty("greeting")));
                    savePluginDataByGroup("counts", Map.of("runs", String.valueOf(getPluginDataAll("counts").size() + 1)));
                    savePluginInfo(0, "note", 7, RecordTypeConst.PART, JsonNodeFactory.instance.textNode("checked by " + getUsername()));
                }
            }
            """;

    @TempDir
    static Path build;

    /**
     * Starts the server once through ScheduleModuleTest's setup so that TestClient calls and the
     * schedule helpers work; this class adds no setup of its own.
     */
    @BeforeAll
    static void start() {
        ScheduleModuleTest.start();
    }

    @Test
    void installedPluginRunsOnAScheduleWithItsPropertiesAndStoresItsData() throws Exception {
        // The version suffix in the jar name is what the plugin list reports, so the list check
        // below looks for the file name, not the module name.
        File jar = buildPlugin("I11StockNote-1.0.jar");
        // A file: URI of the local jar is passed, so installing reads from disk.
        EVEvent installed = TestClient.call(MethodConst.DOWNLOAD_PLUGIN, r -> r.add(KeyConst.PLUGIN_URL, jar.toURI().toString()));
        assertTrue(installed.getBoolean(KeyConst.SUCCESS));
        assertTrue(TestClient.call(MethodConst.GET_PLUGIN_LIST, r -> { }).getList(KeyConst.PLUGIN_LIST, String.class)
                .contains("I11StockNote-1.0.jar"));

        TestClient.call(MethodConst.SAVE_PLUGIN_PROPERTIES, r -> {
            r.add(KeyConst.NAME, PLUGIN);
            // The "unused" key is sent with an empty value; only the greeting row is checked here,
            // and the final property count later shows no row for the plugin survives.
            r.addMap(KeyConst.PROPERTY_MAP, new HashMap<>(Map.of("greeting", "hello", "unused", "")));
        });
        assertEquals(1, TestClient.count("SELECT COUNT(*) FROM pluginproperty WHERE plugin = ? AND dataKey = 'greeting' AND info = 'hello'", PLUGIN));

        // System.nanoTime keeps schedule names apart across runs against the same database. The
        // argument "uom=2" reaches run() as the map entry uom to "2", which the plugin parses into
        // the query's parameter. The class given here is replaced right after by the compiled
        // plugin class, which the server has to load from the installed jar.
        FbScheduleFpo schedule = ScheduleModuleTest.javaSchedule("i11 plugin " + System.nanoTime(), Object.class, "uom=2");
        schedule.setJavaClass("i11plugin.StockNotePlugin");
        int id = ScheduleModuleTest.save(schedule);
        // The run finishes on its own; waitForHistory waits for the schedule's history, and a
        // plugin that throws fails here rather than at the data checks.
        TestClient.call(MethodConst.RUN_FBSCHEDULE, r -> r.add(KeyConst.SCHEDULE_ID, id));
        assertEquals("Success", ScheduleModuleTest.waitForHistory(id).get(0));

        // A request without a group reads the plugin's data of every group.
        EVEvent data = TestClient.call(MethodConst.GET_PLUGIN_DATA, r -> r.add(KeyConst.NAME, PLUGIN));
        // Keys are built as group + "/" + key, so data saved without a group shows with an empty
        // group name, as in "/code", while the grouped count shows as "counts/runs".
        Map<String, String> stored = new HashMap<>();
        for (PluginDataFpo row : data.getList(KeyConst.PLUGIN_DATA, PluginDataFpo.class)) {
            stored.put(row.getGroupName() + "/" + row.getDataKey(), row.getInfo());
        }
        // "runs" is "1" because the plugin counts the counts group before saving into it: 0 rows +
        // 1; a second run over the kept row would give 2.
        assertEquals(Map.of("/code", "ft", "/greeting", "hello", "counts/runs", "1"), stored);
        // Info is looked up by plugin, record id 7 and the PART table, matching savePluginInfo(0,
        // "note", 7, PART, ...); the reply list comes back under the PLUGIN_DATA key.
        EVEvent info = TestClient.call(MethodConst.GET_PLUGIN_INFO, r -> {
            r.add(KeyConst.NAME, PLUGIN);
            r.add(KeyConst.RecordID, 7);
            r.addObject(KeyConst.TableName, RecordTypeConst.PART);
        });
        List<PluginInfoFpo> infoList = info.getList(KeyConst.PLUGIN_DATA, PluginInfoFpo.class);
        assertEquals(1, infoList.size());
        // The text comes from getUsername in the plugin, so the user the schedule ran as is
        // asserted to be admin.
        assertEquals("checked by admin", infoList.get(0).getInfo().asText());

        // Deletion widens step by step: a list of keys, then one whole group, then every data row
        // of the plugin, each followed by a count of what should be gone.
        TestClient.call(MethodConst.DELETE_PLUGIN_DATA, r -> {
            r.add(KeyConst.NAME, PLUGIN);
            r.addList(KeyConst.PLUGIN_DATA, new ArrayList<>(List.of("greeting")));
        });
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM plugindata WHERE plugin = ? AND dataKey = 'greeting'", PLUGIN));
        TestClient.call(MethodConst.DELETE_PLUGIN_DATA, r -> {
            r.add(KeyConst.NAME, PLUGIN);
            r.add(KeyConst.GROUP, "counts");
        });
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM plugindata WHERE plugin = ? AND groupName = 'counts'", PLUGIN));
        TestClient.call(MethodConst.DELETE_PLUGIN_DATA, r -> r.add(KeyConst.NAME, PLUGIN));
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM plugindata WHERE plugin = ?", PLUGIN));
        TestClient.call(MethodConst.DELETE_PLUGIN_INFO, r -> {
            r.add(KeyConst.NAME, PLUGIN);
            r.addObject(KeyConst.TableName, RecordTypeConst.PART);
        });
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM plugininfo WHERE plugin = ?", PLUGIN));
        // The map's keys name the properties to delete; the count covers every property of the
        // plugin, so it also proves that no row for "unused" remains.
        TestClient.call(MethodConst.DELETE_PLUGIN_PROPERTIES, r -> {
            r.add(KeyConst.NAME, PLUGIN);
            r.addMap(KeyConst.PROPERTY_MAP, new HashMap<>(Map.of("greeting", "")));
        });
        assertEquals(0, TestClient.count("SELECT COUNT(*) FROM pluginproperty WHERE plugin = ?", PLUGIN));
    }

    @Test
    void updateStagesTheOldVersionAndUninstallStagesTheFile() throws Exception {
        File old = buildPlugin("I11Versions-1.0.jar");
        assertTrue(TestClient.call(MethodConst.DOWNLOAD_PLUGIN, r -> r.add(KeyConst.PLUGIN_URL, old.toURI().toString())).getBoolean(KeyConst.SUCCESS));
        File newer = buildPlugin("I11Versions-1.1.jar");

        EVEvent updated = TestClient.call(MethodConst.UPDATE_PLUGIN, r -> r.add(KeyConst.PLUGIN_URL, newer.toURI().toString()));
        assertTrue(updated.getBoolean(KeyConst.SUCCESS));
        assertTrue(new File(LogicPlugins.PLUGIN_DIRECTORY, "I11Versions-1.1.jar").isFile());
        assertTrue(stagedForRemoval().stream().anyMatch(path -> path.endsWith("I11Versions-1.0.jar")));

        // Uninstall takes a bare file name under PLUGIN_URL, not a URI, naming a jar in the plugin
        // folder.
        EVEvent removed = TestClient.call(MethodConst.UNINSTALL_PLUGIN, r -> r.add(KeyConst.PLUGIN_URL, "I11Versions-1.1.jar"));
        assertTrue(removed.getBoolean(KeyConst.SUCCESS));
        assertTrue(stagedForRemoval().stream().anyMatch(path -> path.endsWith("I11Versions-1.1.jar")));

        // updating to the installed file itself stages nothing
        String same = buildPlugin("I11Same-1.0.jar").toURI().toString();
        assertTrue(TestClient.call(MethodConst.DOWNLOAD_PLUGIN, r -> r.add(KeyConst.PLUGIN_URL, same)).getBoolean(KeyConst.SUCCESS));
        // The list is counted before and after because earlier steps and tests leave entries in
        // it; updating to the already installed file must add none.
        int staged = stagedForRemoval().size();
        assertTrue(TestClient.call(MethodConst.UPDATE_PLUGIN, r -> r.add(KeyConst.PLUGIN_URL, same)).getBoolean(KeyConst.SUCCESS));
        assertEquals(staged, stagedForRemoval().size());
    }

    @Test
    void filesOutsideThePluginsFolderAreNotInstalledOrRemoved() throws Exception {
        File jar = buildPlugin("I11Escape-1.0.jar");
        String folderUrl = jar.getParentFile().toURI().toString();
        assertFalse(TestClient.call(MethodConst.DOWNLOAD_PLUGIN, r -> r.add(KeyConst.PLUGIN_URL, folderUrl)).getBoolean(KeyConst.SUCCESS));
        assertFalse(TestClient.call(MethodConst.DOWNLOAD_PLUGIN, r -> r.add(KeyConst.PLUGIN_URL, "no url")).getBoolean(KeyConst.SUCCESS));
        assertFalse(TestClient.call(MethodConst.UNINSTALL_PLUGIN, r -> r.add(KeyConst.PLUGIN_URL, "../bin/eve.properties")).getBoolean(KeyConst.SUCCESS));
    }

    /**
     * Reads the server's staged-removal file as UTF-8 lines; Files.readAllLines throws if the file
     * does not exist yet, so it is only called after something has been staged.
     */
    private static List<String> stagedForRemoval() throws Exception {
        return Files.readAllLines(Path.of(Eve.TEMP_DELETE_SERVER_PLUGIN_FILES), StandardCharsets.UTF_8);
    }

    /** Compiles the plugin against the server's classes and packs it as a plugin jar. */
    private static File buildPlugin(String fileName) throws Exception {
        // The source is written under a folder matching its package, and the file name must match
        // the public class for javac to accept it.
        Path sources = Files.createDirectories(build.resolve("src/i11plugin"));
        Path classes = Files.createDirectories(build.resolve("classes"));
        Path source = Files.writeString(sources.resolve("StockNotePlugin.java"), SOURCE);
        // getSystemJavaCompiler returns null on a runtime without a compiler, so these tests need
        // a JDK.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // The test runner may load the server's classes through a class loader of its own, so the
        // places of the classes the plugin uses are named.
        String classPath = Stream.of(ScheduledFishbowlPlugin.class, RecordTypeConst.class, JsonNodeFactory.class)
                .map(type -> Path.of(URI.create(type.getProtectionDomain().getCodeSource().getLocation().toString())).toString())
                .collect(Collectors.joining(File.pathSeparator));
        // -proc:none turns off annotation processing; null streams send compiler messages to the
        // console, and run returns 0 only when compilation succeeds.
        int result = compiler.run(null, null, null, "-proc:none", "-cp", classPath,
                "-d", classes.toString(), source.toString());
        assertEquals(0, result, "the plugin did not compile");
        File jar = Files.createDirectories(build.resolve("jars")).resolve(fileName).toFile();
        // The jar holds only the one class, with no manifest; the entry path must follow the
        // package so the server can load i11plugin.StockNotePlugin from it.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("i11plugin/StockNotePlugin.class"));
            out.write(Files.readAllBytes(classes.resolve("i11plugin/StockNotePlugin.class")));
            out.closeEntry();
        }
        return jar;
    }
}
