/*
 * Builds a colon-separated customer path by walking parent IDs up through a customer list.
 */
package com.dortevia.brains.sales;

import com.dortevia.fbdata.sales.CustomerSearch;

import java.util.ArrayList;

public class CustomerLogic {

	/**
	 * Example: with East (id 2, parent 1) and North (id 1, parent 0), calling with 2 and Store
	 * gives East:Store, then North:East:Store. A first parentID below 1 returns an empty string.
	 */
	public static String getCustomerParentName(int parentID, String childName, ArrayList<CustomerSearch> custList)
	{
		String parentName = "";
		if (parentID < 1) return parentName;

		CustomerSearch parentData = null;

		for (CustomerSearch cTest : custList)
		{
			if (cTest.getId() == parentID)
			{
				parentData = cTest;
				break;
			}
		}

		if (parentData == null) return parentName;
		else
		{
			if (childName.isEmpty()) parentName = parentData.getName();
			else parentName = parentData.getName() + ":" + childName;

			if (parentData.getParentID() > 0)
				parentName = getCustomerParentName(parentData.getParentID(), parentName, custList);
		}

		return parentName;
	}
}
