/*
 * Puts each account passed to validate into the shared cache's account map by its id, so a
 * repeated id replaces the earlier entry.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.data.accounting.QBCache;
import com.dortevia.fbdata.accounting.AsAccountFpo;

public class LogicQbdAccounts {
  
  private QBCache qbCache;
  
  public LogicQbdAccounts(QBCache qbCache) {
    this.qbCache = qbCache;
  }

  public void validate(AsAccountFpo account) {
    qbCache.getAccountMap().put(account.getId(), account);
  }

}
