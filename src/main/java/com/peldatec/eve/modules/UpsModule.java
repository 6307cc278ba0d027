/*
 * Spring bean that, on construction, configures its BaseModule with the Module.UPS details.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.Module;

import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class UpsModule 
	extends BaseModule {
	
	public UpsModule() {
		super();
		// Runs after the base constructor has completed.
		setModuleDetails(Module.UPS);
	}
	
}
