/*
 * Looks up an export bean in IEUtil's bean factory, either by name or by its index in the Export
 * list that IEUtil supplies. It returns the list that bean produces for eveModule.
 */
package com.dortevia.importexport;

import com.peldatec.eve.modules.EVEModule;
import com.dortevia.importexport.impl.IEUtil;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListModel;

import org.springframework.beans.BeansException;

public class Export {
	private EVEModule eveModule;
	private DefaultListModel defaultListModel = null;

	/**
	 * IEUtil.init runs before the list is fetched, and the list order fixes which index maps to
	 * which bean name.
	 */
	public Export(EVEModule eveModule)
	{
		this.eveModule = eveModule;
		IEUtil.init(eveModule);
		defaultListModel = IEUtil.getImportExportList("Export", false, false);
	}

	/**
	 * Returns null when the bean cannot be found or created, since the BeansException is only
	 * printed.
	 */
	public ArrayList getExportData(int type, HashMap args, Object[] locGrpIDs)
	{
		ArrayList list = null;
		try
		{
			String beanName = getExportTypeAsString(type);
			IExport exportImpl = (IExport) IEUtil.beanFactory.getBean(beanName);
			list = (ArrayList) exportImpl.exportData(eveModule, args, locGrpIDs);
		}
		catch (BeansException e)
		{
			e.printStackTrace();
		}
		return list;
	}

	public ArrayList getExportData(String type, HashMap args, Object[] locGrpIDs)
	{
		ArrayList list = null;
		try
		{
			IExport exportImpl = (IExport) IEUtil.beanFactory.getBean(type);
			list = (ArrayList) exportImpl.exportData(eveModule, args, locGrpIDs);
		}
		catch (BeansException e)
		{
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns an empty string when no list was loaded; an index outside the list throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getExportTypeAsString(int type)
	{
		if (defaultListModel == null) return "";
		return (String) defaultListModel.get(type);
	}
}
