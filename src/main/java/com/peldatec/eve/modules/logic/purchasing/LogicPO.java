/*
 * Purchase-order logic service that checks PO numbers against the PO repository and chooses unused
 * ones, either by scanning upward from a start value or by repeatedly drawing from an incrementing
 * system property. Saving and deleting orders both fire a PO module-changed event, and saving also
 * passes the saved order's id to the vendor logic.
 */
package com.peldatec.eve.modules.logic.purchasing;

import com.peldatec.common.Module;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.util.Util;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LogicPO extends ImplController {

  
  public boolean isPONumUnique(String num) { 
    return getPoRepository().isNumUnique(0, num);
  }

  public List<Integer> getValidPONums(int numberOfNumbers, int firstNumber) {
    List<Integer> out = new ArrayList<>();

    for (int i = 0; i < numberOfNumbers; i++) {
      // Skips taken numbers, so with 5 and 6 taken, getValidPONums(2, 5) returns [7, 8].
      while (!isPONumUnique(Integer.toString(firstNumber))) {
        firstNumber++;
      }

      out.add(firstNumber++);
    }

    return out;
  }

  public String getNextNumber(String property) {
    String out = getEveModule().getInstance(LogicSysProperties.class).getIncProperty(property);

    // An empty property value yields null rather than a number.
    if (Util.isEmpty(out)) {
      return null;
    }

    // Keeps drawing a new property value until the repository reports it unused.
    while (!getPoRepository().isNumUnique(0, out)) {
      out = getEveModule().getInstance(LogicSysProperties.class).getIncProperty(property);
    }

    return out;
  }

  public PurchaseOrderFpo findPOByNumber(String num) {
    return getPoRepository().findByNum(num);
  }

  public PurchaseOrderFpo saveAndFireEvent(PurchaseOrderFpo record) {
    record = getPoRepository().save(record);
    
    EVEvent evt = EVEventUtil.createEvent();
    evt.add("isRecordDeleted", false);
    evt.add("recordID", record.getId());
    
    getEveModule().getInstance(LogicVendor.class).handlePoUpdate(record.getId());
    fireModuleChangedEvent(record, Module.PO);
    return record;
  }

  public void deleteAndFireEvent(PurchaseOrderFpo record) {

    getPoRepository().delete(record);
    fireModuleChangedEvent(record, Module.PO);
  }

}
