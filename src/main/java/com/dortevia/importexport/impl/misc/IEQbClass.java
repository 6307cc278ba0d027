/*
 * Exports and imports QuickBooks class records as rows of name and active flag, where a name can
 * be a colon-separated path of nested classes. doExport emits a header, then one row per class,
 * using LogicQbClass to build each full path name. importRow checks the path shape, resolves the
 * class through LogicQbClass by full name, saves its active flag and pushes the class's search
 * entry into the server cache.
 */
package com.dortevia.importexport.impl.misc;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name="ImportQuickBooksClass")
@FishbowlExport(name="ExportQuickBooksClass")
public class IEQbClass extends IEBaseImpl
{
	public static final String COL_NAME = "Name";
	public static final String COL_ACTIVE = "Active";

	public static final String[] defaultHeader = {
			COL_NAME, COL_ACTIVE
	};

	protected static final String INSTRUCTION_PATH = "/importexport/misc/qbclass.html";

	@Autowired
	private LogicQbClass logicQbClass;

	/**
	 * Self reference passed to doImport so that row calls reach importRow through the Spring
	 * proxy, where its new-transaction annotation can apply.
	 */
	@Autowired
	private IEQbClass self;

	public IEQbClass() {
		super(
				"QBClass.csv",
				"Export QuickBooks classes.",
				"Import QuickBooks classes.",
				INSTRUCTION_PATH
		);
	}

	@Override
	protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds){
		List<StringRowData> exportedData = new ArrayList<StringRowData>();

		StringRowData header = new StringRowData(defaultHeader);
		exportedData.add(header);

		for (QbClassFpo qbClassFpo : getQbClassRepository().findAll()) {
			StringRowData row = new StringRowData(header.size());
			row.setColumnNames(header);

			// The full path name comes from LogicQbClass by id, the same colon form that importRow
			// parses back.
			String className = logicQbClass.getFullQbClassName(qbClassFpo.getId());
			row.set(COL_NAME, className);
			row.set(COL_ACTIVE, Boolean.toString(qbClassFpo.isActiveFlag()));

			exportedData.add(row);
		}

		return exportedData;
	}

	@Override
	protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
		return doImport(data, args, COL_NAME, defaultHeader, self, null, commitEachLine);
	}

	@Override
	@FbNewTransactional
	public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
		String className = row.get(COL_NAME);
		validateClassName(className);

		// The name is checked before this lookup, so a bad path fails without reaching
		// LogicQbClass; the returned record then has only its active flag changed.
		QbClassFpo qbClassFpo = logicQbClass.getQbClassByFullName(className, 1, true);
		qbClassFpo.setActiveFlag(row.getBoolean(COL_ACTIVE));
		getQbClassRepository().save(qbClassFpo);

		QBClassSearch classSearch = logicQbClass.recordToSearch(qbClassFpo);
		// The cache entry is refreshed after the save, so cached lookups see the new active flag.
		ServerCache.addCacheObject(CacheListType.QB_CLASS, classSearch);
	}

	private void validateClassName(String className) throws FBException {
		// A single name without a colon returns here unchecked; only paths are split and
		// validated.
		int separatorIndex = className.indexOf(":");
		if (separatorIndex < 0) {
			return;
		}

		// Limit -1 keeps trailing empty parts, so "A:B:" splits into A, B and an empty name and is
		// rejected below. "A:B:C:D:E:F" has six parts and fails the five-level limit.
		String[] names = className.split(":", -1);
		if (names.length > 5) {
			throw new FBException("Class cannot be more than 5 levels.");
		}

		// Each level must be 1 to 31 characters; "A::B" fails on its empty middle part.
		for (String name : names) {
			if (Util.isEmpty(name)) {
				throw new FBException("All classes must have a name.");
			} else if (name.length() > 31) {
				throw new FBException("Class names cannot be more than 31 characters.");
			}
		}
	}

	/**
	 * A single header row serves both directions; isImport is not consulted.
	 */
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		List<StringRowData> headerList = new ArrayList<StringRowData>();
		headerList.add(new StringRowData(defaultHeader));
		return headerList;
	}

}
