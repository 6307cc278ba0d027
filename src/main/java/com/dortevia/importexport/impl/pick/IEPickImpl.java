/*
 * Marks picks as finished from a CSV of pick numbers. doImport reads the rows, uses a leading
 * PickNum header row when present or the one-column default otherwise, looks each number up and
 * finishes each pick found with a positive ID, committing once after all rows. Export yields no
 * rows.
 */
package com.dortevia.importexport.impl.pick;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.picking.PickFPO;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@FishbowlImport(name = "ImportPickingData")
public class IEPickImpl extends IEBaseImpl {

	private static final String defaultFilename = "Pick.csv";
	private static final String exportDescription = "Export information for picking orders generated from sales orders.";
	private static final String importDescription = "Import batch picking information.";
	private static final String exportInstructionFilename = "/importexport/pick/exportPicking.html";
	private static final String importInstructionFilename = "/importexport/pick/importBCPicking.html";
	
	private static final Logger LOGGER = FBLogger.getLogger(IEPickImpl.class);
	/**
	 * One default column, used when the file has no header row and for getDefaultHeader.
	 */
	private String[] defaultHeader = { "PickNum" };
	
	public IEPickImpl() {
		super(defaultFilename, exportDescription, importDescription, exportInstructionFilename, importInstructionFilename);
	}
	@Override
	public boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException {

		List<StringRowData> rows = getRowList(data);
		try {
			// lineNumber is inherited state, reset here so the first-row header check counts from
			// one.
			lineNumber = 0;
			StringRowData header = new StringRowData(defaultHeader);
			for (StringRowData row : rows) {
				lineNumber++;
				// Only the first row can be a header, and only if its first cell contains
				// "PickNum"; otherwise it is imported as data under the default header.
				if (lineNumber == 1 && row.get(0).contains("PickNum")) {
					header = row;
					continue;
				}
				row.setColumnNames(header);
				PickFPO pick = getPickRepository().findByNum(row.get("PickNum"));
				// Pick numbers that are not found, or resolve to a non-positive ID, are skipped
				// without error.
				if (pick != null && pick.getId() > 0) {
					ArrayList<Integer> picks = new ArrayList<Integer>();
					picks.add(pick.getId());
					// Each pick gets its own saveMassPicks call with a one-element list.
					getPickModule().getLogicPick().saveMassPicks(picks, PickStatusConst.FINISHED.getId());
				}
			}
			// Committed once after every row; an FbiException from any row leads to rollback
			// instead and is rethrown wrapped in FBException.
			getTransactionRepository().commit();
			return true;
		} catch (FbiException e) {
			getTransactionRepository().rollback();
			LOGGER.log(Level.ERROR, e.getMessage(), e);
			throw new FBException(e);
		}
	}

	@Override
	public List<StringRowData> doExport(Map args, Integer[] locGrpIDs) {
		// Returns an empty list, so an export produces no rows at all.
		return new ArrayList<StringRowData>();
	}
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		List<StringRowData> headerList = new ArrayList<StringRowData>();
		headerList.add(new StringRowData(defaultHeader));
		return headerList;
	}

}
