/*
 * Declares a Spring service and controller bean whose no-argument constructor passes
 * Module.DASHBOARD_COMPANY to the inherited setModuleDetails.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.Module;

import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({"unused"})
@Controller
public class CompanyDashboardModule extends BaseModule {
	public CompanyDashboardModule() {
		setModuleDetails(Module.DASHBOARD_COMPANY);
	}
}
