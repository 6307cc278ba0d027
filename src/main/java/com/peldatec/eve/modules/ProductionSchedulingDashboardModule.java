/*
 * Declares a Spring bean, annotated as both service and controller, that gives itself the
 * production scheduling dashboard module details when constructed.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.Module;

import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class ProductionSchedulingDashboardModule extends BaseModule {

	public ProductionSchedulingDashboardModule() {
		super();
		setModuleDetails(Module.DASHBOARD_PRODUCTION_SCHEDULING);
	}

}
