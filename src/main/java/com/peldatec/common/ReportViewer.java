/*
 * Contract for a report viewer that is initialized with an event manager, owner and parent frame,
 * loads a report from a file, a module id or a Report object, and then shows, saves or prints it.
 */
package com.peldatec.common;

import com.peldatec.client.common.EVEManager;
import com.dortevia.fbdata.reports.Report;

import java.awt.Frame;
import java.util.Map;

public interface ReportViewer {
	/** The bean name by which to retrieve this from Spring **/
	public static final String BEAN_NAME = "ReportViewer";

	public void init(EVEManager eveManager, Object owner, Frame parentFrame);
	
	public boolean loadReport(String fileName, Map<String, Object> sqlParams, Map<String,Object> params);
	
	public boolean loadReport(int modId, Map<String, Object> params);
	
	public boolean loadReport(Report report, Map<String, Object> sqlParams, Map<String,String> params);

	public void viewDialog();

	public void save() ;

	public void save(String path, String filename);

	public void print();

	public void print(boolean showPrintDialog);

}
