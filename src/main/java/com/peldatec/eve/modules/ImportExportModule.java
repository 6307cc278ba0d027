/*
 * Spring-managed module that only registers the import/export identity with the base class, adding
 * no handlers.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.Module;

import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class ImportExportModule extends BaseModule {

    public ImportExportModule() {
        setModuleDetails(Module.IMPORT_EXPORT);
    }

}
