/*
 * Default number and date patterns for report formatting, including a day-first date variant, plus
 * keys under which report data, its empty flag and its record id are stored.
 */
package com.peldatec.common;

public interface ReportConst {

	public static final String DECIMAL_DEFAULT_CURRENCY = "$ #,##0.00";
	public static final String DECIMAL_DEFAULT_QTY = "#,##0.#####";
	public static final String DATE_FORMAT_DEFAULT = "MM/dd/yyyy";
	public static final String DATE_FORMAT_DEFAULT_AU = "dd/MM/yyyy";
	
	public static final String KEY_REPORT_EMPTY_FLAG = "reportIsEmpty";
	
	/** Key under which report contents are stored */
	public static final String KEY_REPORT_DATA = "reportData";
	
	public static final String KEY_REPORT_RECORD_ID = "reportRecordID";

}
