/*
 * Maps five integer customer status codes to display labels in one static sorted map filled at
 * class load; lookups read it by code, and getList copies its pairs in code order.
 */
package com.peldatec.common.data.customer;

import com.dortevia.sdk.constants.ConstRef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/*
 * Constants class that defines the customer status values
 * and their display names.
 */
public class CustomerStatus extends Object implements ConstRef {

	public static final int ENTERED = 10;
	public static final int PREFERRED = 20;
	public static final int SALES_HOLD = 30;
	public static final int SHIPMENT_HOLD = 40;
   public static final int ALL_HOLD = 50;

	/**
	 * TreeMap keeps keys ascending, so getList yields 10 through 50 in order.
	 */
	private static Map<Integer, String> constants = new TreeMap<Integer, String>();

	static {
		constants.put(ENTERED,"Normal");
		constants.put(PREFERRED,"Preferred");
		constants.put(SALES_HOLD,"Hold Sales");
		constants.put(SHIPMENT_HOLD,"Hold Shipment");
      constants.put(ALL_HOLD, "Hold All");
	}

	/*
	* gets the String value associated with the
	* enumerated constant value given
	*/
	public static String getConstant(int id){
		// A code with no entry, such as 15, returns null.
		return constants.get(id);
	}

	/**
	 * Delegates to the static lookup, so it gives the same result, null included.
	 */
	public String getString(int id){
		return getConstant(id);
	}

   public static ArrayList<Object[]> getList() {
      ArrayList<Object[]> list = new ArrayList<Object[]>();
      Iterator<Map.Entry<Integer, String>> it = constants.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<Integer, String> next = it.next();
         // Each row is {Integer code, label}, e.g. {30, "Hold Sales"}.
         list.add(new Object[]{next.getKey(), next.getValue()});
      }
      return list;
   }
}
