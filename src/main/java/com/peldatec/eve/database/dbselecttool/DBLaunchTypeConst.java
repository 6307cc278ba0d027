/*
 * Maps the two database launch type codes to display names and lists them as code/name pairs.
 */
package com.peldatec.eve.database.dbselecttool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class DBLaunchTypeConst {
	public static final int INTERNAL = 10;
	public static final int EXTERNAL = 20;

	/**
	 * A TreeMap keeps the keys sorted, so getList always returns Internal (10) before External
	 * (20); getString returns null for any other code.
	 */
	private static Map<Integer, String> constants = new TreeMap<Integer, String>();
	static {
		constants.put(INTERNAL, "Internal");
		constants.put(EXTERNAL, "External");
	}

	public static String getString(int id) {
		return constants.get(id);
	}

	public static ArrayList<Object[]> getList() {
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		Set<Entry<Integer, String>> set = constants.entrySet();
		Iterator<Entry<Integer, String>> i = set.iterator();
		while (i.hasNext()) {
			Entry<Integer, String> me = i.next();
			list.add(new Object[] { me.getKey(), me.getValue() });
		}
		return list;
	}
}
