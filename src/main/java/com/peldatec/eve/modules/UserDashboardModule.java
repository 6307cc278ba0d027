/*
 * Declares a Spring bean, registered as both service and controller, whose constructor passes
 * Module.DASHBOARD_USER to the inherited setModuleDetails.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.Module;

import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class UserDashboardModule extends BaseModule {
	
	public UserDashboardModule() {
		setModuleDetails(Module.DASHBOARD_USER);
	}
}
