/*
 * A Spring-managed module whose constructor passes Module.DASHBOARD to the inherited
 * setModuleDetails once base construction completes.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.Module;

import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class DashboardModule extends BaseModule {
    public DashboardModule(){
        super();
        setModuleDetails(Module.DASHBOARD);
    }
}
