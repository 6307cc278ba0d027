/*
 * Checks the registry of import and export types from two sides. The first test reflects over the
 * @Bean methods of ImportExportConfig, fetches each bean through the Part module, and compares the
 * result with the server's import and export name lists. The second test builds the client's
 * export list and checks that it matches the server's export bean list position by position.
 */
package com.dortevia.importexport;

import com.peldatec.common.data.part.ExportManager;
import com.peldatec.eve.modules.BaseModule;
import com.dortevia.importexport.impl.IEUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.util.ClassUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The registry of import and export types (job 9.1): every type the configuration registers is
 * listed (unless hidden) and found by name, and the client's list of export names maps to the same
 * types as the server's list.
 */
class ImportExportRegistryTest {

    @Test
    void everyRegisteredTypeIsListedAndCreatesItsBean() throws Exception {
        BaseModule module = IETestClient.start().getEngine().getModulePool().get("Part");
        List<String> imports = Collections.list(IEUtil.getImportExportList("Import", false, false).elements());
        List<String> exports = Collections.list(IEUtil.getImportExportList("Export", false, false).elements());
        List<String> registered = new ArrayList<>();
        for (Method method : ImportExportConfig.class.getDeclaredMethods()) {
            Bean bean = method.getAnnotation(Bean.class);
            if (bean == null) {
                continue;
            }
            // Only the first declared name of each bean is used as its type name.
            String name = bean.name()[0];
            registered.add(name);
            Object instance = module.getApiInstance(name);
            // The bean must be an instance of the return type declared by its @Bean method.
            assertTrue(method.getReturnType().isInstance(instance), name);
            // A new object for every lookup, so no state is carried from one import to the next.
            assertNotSame(instance, module.getApiInstance(name), name);
            // Spring's getUserClass returns the declared class when the instance is a generated
            // subclass. Without it, the annotations below might not be found on the runtime class.
            Class<?> type = ClassUtils.getUserClass(instance);
            // Names starting with "Import" take the hidden flag from the import annotation; all
            // other names take it from the export annotation.
            boolean hidden = name.startsWith("Import")
                    ? type.getAnnotation(FishbowlImport.class).hidden()
                    : type.getAnnotation(FishbowlExport.class).hidden();
            // A type must appear in its list exactly when it is not hidden. Comparing the two
            // booleans checks both directions.
            assertEquals(!hidden, (name.startsWith("Import") ? imports : exports).contains(name), name);
        }
        // The count pins the total number of @Bean methods, so adding or removing a type means
        // changing this number.
        assertEquals(121, registered.size());
    }

    @Test
    void theClientsExportNamesMapToTheServersTypes() {
        ExportManager client = new ExportManager(null);
        DefaultListModel<String> names = client.getTypes();
        DefaultListModel<String> beans = IEUtil.getImportExportList("Export", false, false);
        // Equal sizes plus equality at every index mean that position i in the client's list is
        // the same type as position i in the server's list.
        assertEquals(beans.size(), names.size());
        for (int i = 0; i < names.size(); i++) {
            assertEquals(beans.get(i), client.getExportTypeAsString(i), names.get(i));
        }
        // A spot check of one display name. The index found for the bean name in the server list
        // must hold the client's spaced display name.
        assertEquals("Part Product And Vendor Pricing", names.get(IEUtil.getIETypeIDByBeanName("ExportPartProductAndVendorPricing", beans)));
    }
}
