/*
 * Reads and writes key/value properties, both system-wide and per user, through repositories
 * inherited from ImplController. User properties are always read and written for the user ID that
 * getEveModule() reports, so one user's settings never mix with another's.
 */
package com.peldatec.eve.modules.logic;

import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.fbdata.setup.UserPropertiesFpo;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class UtilityManager extends ImplController {

	public String getSystemProperty(String property) {
		// A missing key returns an empty string, not null, so callers cannot tell an absent
		// property from one stored as empty.
		String value = "";
		SysPropertyFpo sysPropertyFpo = getSysPropertyRepository().findByKey(property);
		if (sysPropertyFpo != null) {
			value = sysPropertyFpo.getSysValue();
		}
		return value;
	}

	@FbReadOnlyTransactional
	public Map<String, String> getSystemProperties(String property) {
		Map<String, String> properties = new HashMap<>();

		// If two rows share a key, the later one overwrites the earlier one in the map.
		for (SysPropertyFpo sysProp : getSysPropertyRepository().getSysPropertiesList(property)) {
			properties.put(sysProp.getSysKey(), sysProp.getSysValue());
		}
		return properties;
	}

	@FbNewTransactional
	public void setSystemProperty(Map<String, String> properties) {
		// Each entry is written separately, but all of them share the one new transaction that
		// this method opens.
		properties.forEach((key, value) -> getSysPropertyRepository().setSysProperties(key, value, true, true));

	}
	
	@FbNewTransactional
	public void setUserProperty(Map<String, String> properties) {
		properties.forEach((key, value) -> getUserPropertiesRepository().setUserProperties(key, value, getEveModule().getUserID()));
	}

	@FbReadOnlyTransactional
	public Map<String, String> getUserProperties(String property) {
		Map<String, String> properties = new HashMap<>();
		// The list is filtered by the current user ID, so a key stored only for other users does
		// not appear in the result.
		List<UserPropertiesFpo> userPropList = getUserPropertiesRepository().getUserPropertiesList(property,getEveModule().getUserID());
		for (UserPropertiesFpo userProperty : userPropList) {
			properties.put(userProperty.getUserKey(),userProperty.getUserValue());
		}
		return properties;
	}

}
