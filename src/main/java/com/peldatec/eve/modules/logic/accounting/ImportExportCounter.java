/*
 * Tracks how far accounting imports and exports have got, in static tables shared by every caller
 * in the process: one row per ImportType or ExportType, chosen by the enum's index field. A run
 * first calls clearImportExportCounters, then sets or adds possible counts, increments done counts
 * and marks types done. getExportNumbers and getImportNumbers turn the rows into
 * ProgressInfoRowData for display. Every method is static synchronized, so updates and snapshots
 * take the class lock and do not interleave.
 */
package com.peldatec.eve.modules.logic.accounting;

import com.peldatec.common.data.accounting.ProgressInfoRowData;
import com.dortevia.sdk.constants.AccountingTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.ArrayList;
import java.util.List;

public class ImportExportCounter {
	/**
	 * Column positions within each counter row; every access to the tables goes through these
	 * three constants.
	 */
	private static final int NUM_DONE = 0;
	private static final int NUM_POSSIBLE = 1;
	private static final int DONE_FLAG = 2;

	//One row per import type and one row per export type
    //Each row has 3 components in the following order:
    //  A) number done
    //  B) number possible
    //  C) done flag
    private static int[][] importCounters = new int[ImportType.count()][3];
    /**
     * Tables are sized by count(), which is values().length, so each enum index must be unique and
     * lie between zero and count() minus one, or rows collide or the array index overflows.
     */
    private static int[][] exportCounters = new int[ExportType.count()][3];

    public static synchronized void setDone( ImportType type ){
        importCounters[type.getIndex()][DONE_FLAG] = 1;
    }

    public static synchronized void setDone( ExportType type ){
        exportCounters[type.getIndex()][DONE_FLAG] = 1;
    }

    /**
     * This overwrites the possible count, while addNumberPossible below adds to it.
     */
    public static synchronized void setNumberPossible( ExportType type, int numberPossible ){
        exportCounters[type.getIndex()][NUM_POSSIBLE] = numberPossible;
    }

    /**
     * There is no lower bound here, so more decrements than the possible count drive the value
     * below zero.
     */
    public static synchronized void decrementNumberPossible( ExportType type )    {
        exportCounters[type.getIndex()][NUM_POSSIBLE]--;
    }

    public static synchronized void incrementNumberDone( ImportType type ){
        importCounters[type.getIndex()][NUM_DONE]++;
    }

    public static synchronized void incrementNumberDone(ExportType type) {
        exportCounters[ type.getIndex() ][NUM_DONE]++;
    }

    /**
     * Sets all the counters to zero. If isExport is true, the export done flags are cleared and the import
     * done flags are set; if isExport is false, the import done flags are cleared and the export done flags are set.
     */
    public static synchronized void clearImportExportCounters(boolean isExport){
        // With isExport true, export flags become 0 (not done) and import flags become 1.
        // getImportNumbers then reports everything done while the export runs, and the export side
        // is done only once each type is marked.
        int exportDoneFlag = isExport ? 0 : 1;
        int importDoneFlag = isExport ? 1 : 0;

        for( int i = 0; i < exportCounters.length; i++ ) {
            exportCounters[i][NUM_DONE] = 0;
            exportCounters[i][NUM_POSSIBLE] = 0;
            exportCounters[i][DONE_FLAG] = exportDoneFlag;
        }

        for( int i = 0; i < importCounters.length; i++ ) {
            importCounters[i][NUM_DONE] = 0;
            importCounters[i][NUM_POSSIBLE] = 0;
            importCounters[i][DONE_FLAG] = importDoneFlag;
        }
    }

    public static synchronized void setAllExportingDone() {
        for( int i = 0; i < exportCounters.length; i++ ) {
            exportCounters[i][DONE_FLAG] = 1;
        }
    }

    public static synchronized void setAllImportingDone() {
        for( int i = 0; i < importCounters.length; i++ ) {
            importCounters[i][DONE_FLAG] = 1;
        }
    }

    public static synchronized List<Object> getExportNumbers(){
        List<Object> returnValues = new ArrayList<>();
        List<ProgressInfoRowData> progressInfoList = new ArrayList<>();
        boolean isAllDone = true;
        boolean isDone;
        // Only the types returned by getValues are checked and reported. With Xero integrated,
        // DATA_VALIDATION is skipped, so its flag never holds back isAllDone.
        for (ExportType type : ExportType.getValues()) {
            int index = type.getIndex();
            isDone = (exportCounters[index][DONE_FLAG] != 0);
            if (!isDone) {
                isAllDone = false;
            }
            ProgressInfoRowData rowData = new ProgressInfoRowData(type.getName(), exportCounters[index][NUM_DONE],
                    exportCounters[index][NUM_POSSIBLE], isDone, "Exporting");
            progressInfoList.add(rowData);
        }
        // Callers get a two-element list: the row list at position 0 and the Boolean all-done flag
        // at position 1. They must cast both by position.
        returnValues.add(progressInfoList);
        returnValues.add(isAllDone);
        return returnValues;
    }

    /**
     * Accumulates, so several batches of one export type can each add their own count.
     */
    public static synchronized void addNumberPossible( ExportType type, int numberPossible ) {
        exportCounters[ type.getIndex() ][NUM_POSSIBLE] += numberPossible;
    }


    public static synchronized List<Object> getImportNumbers(){
        List<Object> returnValues = new ArrayList<>();
        List<ProgressInfoRowData> progressInfoList = new ArrayList<>();
        boolean isAllDone = true;
        boolean isDone;
        // The filtered list decides completion. Under Xero without multi-currency, only COMPANY
        // and ACCOUNTS must be marked before isAllDone is true.
        for (ImportType type : ImportType.getValues()) {
            int index = type.getIndex();
            isDone = ( importCounters[index][DONE_FLAG] != 0);
            if (!isDone) {
                isAllDone = false;
            }
            ProgressInfoRowData rowData = new ProgressInfoRowData(type.getName(), importCounters[index][NUM_DONE],
                    importCounters[index][NUM_POSSIBLE], isDone, "Importing");
            progressInfoList.add(rowData);
        }
        returnValues.add(progressInfoList);
        returnValues.add(isAllDone);
        return returnValues;
    }

	public enum ImportType {
	    COMPANY(0, "Company"),
		ACCOUNTS(1, "Accounts"),
        CLASSES(2, "Classes"),
		CUSTOMERS(3, "Customers"),
		VENDORS(4, "Vendors"),
        PARTS(5, "Items"),
		BOM(6, "Bill of Materials"),
		CURRENCIES(7, "Currencies"),
		SALES_ORDERS(8, "Sales Orders"),
		INVOICES(9, "Invoices"),
		PURCHASE_ORDERS(10, "Purchase Orders");

		private final int index;
		private final String name;

		 ImportType( int index, String name) {
			this.index = index;
			this.name = name;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

        public static int count() {
            return ImportType.values().length;
        }

		/**
		 * Xero is checked before QBO, so if both report integrated the Xero list is used. The
		 * array order is the order rows are shown; other setups get every type in declaration
		 * order.
		 */
		public static ImportType[] getValues() {
		    boolean isXero = AccountingTypeConst.XERO.isIntegrated();
		    boolean isQbo = AccountingTypeConst.QBO.isIntegrated();
			boolean isMultiCurrency = SystemPropertyConst.MULTI_CURRENCY.getBoolean();

			if (isXero) {
				if (isMultiCurrency) {
					return new ImportType[] {COMPANY, ACCOUNTS, CURRENCIES};
				}
				return new ImportType[] {COMPANY, ACCOUNTS};
			} else if (isQbo) {
				if (isMultiCurrency) {
					return new ImportType[] {COMPANY, CUSTOMERS, ACCOUNTS, CURRENCIES, CLASSES, VENDORS};
				}
				return new ImportType[] {COMPANY, CUSTOMERS, ACCOUNTS, CLASSES, VENDORS};
			}
			return ImportType.values();
		}
	}

	public enum ExportType {
		CUSTOMERS(0,"Customers"),
		VENDORS(1,"Vendors"),
		BILLS(2,"Bills"),
		VENDOR_CREDITS(3,"Vendor Credits"),
		INVOICES(4,"Invoices"),
		REFUNDS(5,"Credit Memos"),
		SALES_RECEIPTS(6,"Sales Receipts"),
		PAYMENTS(7,"Payments"),
		INVENTORY_ADJUSTMENTS(8,"Inventory Adjustments"),
		MANUFACTURING_ADJUSTMENTS(9,"Manufacturing Adjustments"),
		SHIPPING(10,"Shipping"),
		INVENTORY_RECEIPTS(11,"Item Receipts"),
		RECONCILED_INVENTORY_RECEIPTS(12,"Reconciled Item Receipts"),
		RECONCILED_SHIP_ITEMS(13,"Reconciled Ship Items"),
        MISCELLANEOUS(14,"Misc. Items"),
		DATA_VALIDATION(15, "Data Validation");

		private final int index;
		private final String name;

		ExportType(int index, String name) {
			this.index = index;
			this.name = name;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		/**
		 * A new list is built on each call, so callers may change it without touching the enum.
		 */
		public static List<ExportType> getValues(){
			boolean isXero = AccountingTypeConst.XERO.isIntegrated();
			List<ExportType> exportTypeList = new ArrayList<>();
			for (ExportType exportType : values()) {
				if (exportType == ExportType.DATA_VALIDATION && isXero) {
					continue;
				}
				exportTypeList.add(exportType);
			}
			return exportTypeList;
		}

		public static int count() {
			return ExportType.values().length;
		}
	}


}
