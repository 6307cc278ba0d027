/*
 * Moves system property records between the database and a CSV of key, value and read/write flags.
 * doExport writes a header row, then one row per stored property with the flags as true/false
 * text. importRow updates the property with the row's key or creates it, overwriting the value and
 * both flags. Import rows are keyed on SystemKey and dispatched through the injected self
 * reference.
 */
package com.dortevia.importexport.impl.misc;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.setup.SysPropertyFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name="ImportProperties", hidden=true)
@FishbowlExport(name="ExportProperties", hidden=true)
public class IEProperties extends IEBaseImpl
{
	public static final String COL_SYS_KEY = "SystemKey";
	public static final String COL_SYS_VALUE = "SystemValue";
	public static final String COL_READ_ALLOWED = "ReadAllowed";
	public static final String COL_WRITE_ALLOWED = "WriteAllowed";

	public static final String[] defaultHeader = {
			COL_SYS_KEY, COL_SYS_VALUE, COL_READ_ALLOWED, COL_WRITE_ALLOWED
	};

	protected static final String INSTRUCTION_PATH = "/importexport/misc/properties.html";

	/**
	 * Self reference passed to doImport so that row calls reach importRow through the Spring
	 * proxy, where its new-transaction annotation can apply.
	 */
	@Autowired
	private IEProperties self;

	public IEProperties() {
		super(
				"Properties.csv",
				"Export system properties.",
				"Import system properties.",
				INSTRUCTION_PATH
		);
	}

	@Override
	protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds){
		List<StringRowData> exportedData = new ArrayList<StringRowData>();

		StringRowData header = new StringRowData(defaultHeader);
		exportedData.add(header);

		for (SysPropertyFpo systemProperty : getSysPropertyRepository().findAll()) {
			// Each row is sized to the header and given its column names, so the set calls below
			// can address cells by name.
			StringRowData row = new StringRowData(header.size());
			row.setColumnNames(header);
			row.set(COL_SYS_KEY, systemProperty.getSysKey());
			row.set(COL_SYS_VALUE, systemProperty.getSysValue());
			// Boolean.toString writes "true" or "false", which importRow reads back with
			// getBoolean.
			row.set(COL_READ_ALLOWED, Boolean.toString(systemProperty.isReadAllowed()));
			row.set(COL_WRITE_ALLOWED, Boolean.toString(systemProperty.isWriteAllowed()));

			exportedData.add(row);
		}

		return exportedData;
	}

	@Override
	protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
		return doImport(data, args, COL_SYS_KEY, defaultHeader, self, null, commitEachLine);
	}

	@Override
	@FbNewTransactional
	public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) {
		String sysKey = row.get(COL_SYS_KEY);
		// Rows with a blank key are skipped silently instead of failing the import.
		if (Util.isEmpty(sysKey)) {
			return;
		}

		SysPropertyFpo systemProperty = getSysPropertyRepository().findByKey(sysKey);
		if (systemProperty == null) {
			systemProperty = new SysPropertyFpo();
			systemProperty.setSysKey(sysKey);
		}

		// Every field except the key is overwritten from the row, including with whatever the row
		// returns for blank cells.
		systemProperty.setSysValue(row.get(COL_SYS_VALUE));
		systemProperty.setReadAllowed(row.getBoolean(COL_READ_ALLOWED));
		systemProperty.setWriteAllowed(row.getBoolean(COL_WRITE_ALLOWED));

		getSysPropertyRepository().save(systemProperty);
	}

	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		// The same header serves import and export.
		List<StringRowData> headerList = new ArrayList<StringRowData>();
		headerList.add(new StringRowData(defaultHeader));
		return headerList;
	}

}
