/*
 * Builds a colon-separated customer path from the top ancestor down by recursing up the parent
 * chain, prefixing each ancestor's name; one overload scans a list, the other looks ids up in a
 * map.
 */
package com.dortevia.brains.sales;

import com.dortevia.fbdata.sales.CustomerSearchImpl;

import java.util.List;
import java.util.Map;

public class CustomerLogic {
    // Builds the full "parent:child" name by walking up the parent chain
    public static String getCustomerParentName(int parentID, String childName, List<CustomerSearchImpl> custList) {
        // Ids below 1 mean no parent, so the result is empty.
        if (parentID < 1) return "";
        String parentName;
        for (CustomerSearchImpl parentData : custList) {
            // The first customer with a matching id is used. Example: child "B" and parent 5 named
            // "A" with parent id 0 gives "A:B".
            if (parentData.getId() == parentID) {
                if (childName.isEmpty()) {
                    parentName = parentData.getName();
                } else {
                    parentName = parentData.getName() + ":" + childName;
                }
                if (parentData.getParentID() > 0) parentName = getCustomerParentName(parentData.getParentID(), parentName, custList);
                return parentName;
            }
        }
        // An id that is not found yields an empty string, dropping the child name passed in.
        return "";
    }

    // Same as above, looking the parents up in a map keyed by customer id
    public static String getCustomerParentName(int parentId, String childName, Map<Integer, CustomerSearchImpl> customerMap){
        if (parentId < 1) return "";
        String parentName;
        if(customerMap.containsKey(parentId)){
            CustomerSearchImpl parentData =  customerMap.get(parentId);
            if (childName.isEmpty()) {
                parentName = parentData.getName();
            } else {
                parentName = parentData.getName() + ":" + childName;
            }
            // The joined name is passed on as the new child, so each level adds one prefix.
            if (parentData.getParentID() > 0) parentName = getCustomerParentName(parentData.getParentID(), parentName, customerMap);
            return parentName;
        }
        return "";
    }
}
