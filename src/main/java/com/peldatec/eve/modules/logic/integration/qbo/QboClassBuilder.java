/*
 * Builds QuickBooks Online Class references for every class in the QB_CLASS cache list and creates
 * missing remote Class entities. validate keys a CacheObject holding each class's normalized full
 * name by its local id, adds the map's size to the possible data-validation count, then hands the
 * whole map to the base class's ensureExists. The base class uses buildObject to build entities
 * and getObjectName to name fetched ones.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter.ExportType;
import com.peldatec.eve.modules.logic.integration.qbo.QboObjectCache.CacheObject;
import com.peldatec.util.StringUtil;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.integration.qbo.QboApiException;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.IntuitEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class QboClassBuilder extends QboValidationBuilder {

	/**
	 * Class here resolves to java.lang.Class, whose simple name is "Class", the same as the simple
	 * name of the Intuit Class entity; remote records are searched by fullyQualifiedName.
	 */
	public QboClassBuilder() {
		setEntityName(Class.class.getSimpleName());
		setSearchField("fullyQualifiedName");
	}

	
	public Map<Integer, CacheObject> validate() throws QboApiException {

		Map<Integer, CacheObject> classMap = new HashMap<>();

		for (QBClassSearch fishbowlClass : CacheListType.QB_CLASS.<QBClassSearch> getList()) {

			CacheObject qboClass = buildReference(fishbowlClass.getId());
			classMap.put(fishbowlClass.getId(), qboClass);
		}

		// The count is added before ensureExists runs, so it covers every cached class.
		ImportExportCounter.addNumberPossible(ExportType.DATA_VALIDATION, classMap.size());
		ensureExists(classMap);

		return classMap;
	}


	@Override
	protected String getObjectName(IEntity entity) {

		com.intuit.ipp.data.Class qbClass = (com.intuit.ipp.data.Class) entity;
		// Upper-casing with Locale.US makes the result independent of the server's default locale.
		return qbClass.getFullyQualifiedName().toUpperCase(Locale.US);
	}


	@Override
	protected CacheObject buildReference(int fishbowlId) {

		QBClassSearch classSearch = CacheListType.QB_CLASS.getFbData(fishbowlId);
		return new CacheObject(StringUtil.normalizeText(classSearch.getFullName()));
	}


	@Override
	protected IntuitEntity buildObject(int fishbowlId) {

		QBClassSearch fishbowlClass = CacheListType.QB_CLASS.getFbData(fishbowlId);

		com.intuit.ipp.data.Class qboClass = new com.intuit.ipp.data.Class();
		qboClass.setName(StringUtil.normalizeText(fishbowlClass.getFullName()));
		// Name and fully qualified name both receive the same normalized full name.
		qboClass.setFullyQualifiedName(StringUtil.normalizeText(fishbowlClass.getFullName()));

		return qboClass;
	}


}
