/*
 * Makes sure a named currency exists and is active in QuickBooks, using the shared cache to skip
 * names already handled. ensureCurrencyExists checks the cache first, then sends a query by full
 * name. A non-success status sends it to createCurrency. A found but inactive currency is passed
 * to activateQBCurrency. A name is cached only after a successful add or reactivation, so a
 * currency found already active is queried again on the next call. Every request goes through the
 * nexus connection with stop-on-error.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.data.accounting.QBCache;
import com.peldatec.common.exceptions.FBException;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.ListCore;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.currency.CurrencyAdd;
import com.dortevia.qbfc.jibx.currency.CurrencyAddRq;
import com.dortevia.qbfc.jibx.currency.CurrencyAddRs;
import com.dortevia.qbfc.jibx.currency.CurrencyMod;
import com.dortevia.qbfc.jibx.currency.CurrencyModRq;
import com.dortevia.qbfc.jibx.currency.CurrencyModRs;
import com.dortevia.qbfc.jibx.currency.CurrencyQueryRq;
import com.dortevia.qbfc.jibx.currency.CurrencyQueryRs;
import com.dortevia.qbfc.jibx.currency.CurrencyRet;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.AccountingLogger;

public class LogicQbdCurrency {

  /**
   * Sends the query, add and modify requests.
   */
  private NexusConnectionManager nexus;
  /**
   * Holds the set of currency names already confirmed, shared with other callers of the same
   * cache.
   */
  private QBCache qbCache;

  public LogicQbdCurrency(NexusConnectionManager nexus, QBCache qbCache) {
    this.nexus = nexus;
    this.qbCache = qbCache;
  }

  public void ensureCurrencyExists(CurrencyFpo currency) throws FBException {
    AccountingLogger.debug("Checking currency - " + currency.getName());
    String currencyName = currency.getName();
    // A cached name skips any request to QuickBooks.
    if (qbCache.getCachedCurrencies().contains(currencyName))
      return;

    CurrencyQueryRs currencyQueryRs = executeQueryRequest(nexus, currencyName);
    // Any non-success query status is treated as "not found" and triggers creation.
    if (!QbStatusConst.SUCCESS.equalsId(currencyQueryRs.getStatusCode())) {
      createCurrency(currency);
      return;
    }

    // Only the first returned currency is examined.
    CurrencyRet currencyRet = currencyQueryRs.getCurrencyRetList().get(0);
    // Reactivate the currency if it is inactive
    if (!currencyRet.isActive())
      activateQBCurrency(currencyRet);
  }

  /**
   * The three listed statuses throw with specific messages; any other failure status throws with
   * the QuickBooks message and the name is not cached.
   */
  private void createCurrency(CurrencyFpo currency) {
    AccountingLogger.debug("Creating currency - " + currency.getName());
    CurrencyAdd currencyAdd = new CurrencyAdd();
    currencyAdd.setName(currency.getName());
    currencyAdd.setCurrencyCode(currency.getCode());
    currencyAdd.setActive(true);

    CurrencyAddRq currencyAddRequest = new CurrencyAddRq();
    currencyAddRequest.setCurrencyAdd(currencyAdd);

    QBXML request = new QBXML(currencyAddRequest, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
    QBXML response = nexus.send(request);
    CurrencyAddRs currencyAddRs = response.getResponse(CurrencyAddRs.class);
    int statusCode = currencyAddRs.getStatusCode();
    String statusMessage = currencyAddRs.getStatusMessage();
    // A duplicate name is recognised only when this status comes with this exact message text. Any
    // other message with the same status falls through to the generic throw below.
    if (statusCode == QbStatusConst.OBJECT_CANNOT_BE_ADDED.getId() && statusMessage.contains("This name is already in use with a different currency"))
      throw new ExceptionMainFree(CodeObjectConst.CURRENCY, CodeErrorConst.QB_HAS_DUPLICATE_NAME, new Object[] { currency.getName() });

    // Drops the final character of the QuickBooks message before passing it on.
    if (statusCode == QbStatusConst.STRING_TOO_LONG.getId())
      throw new ExceptionMainFree(CodeObjectConst.CURRENCY, CodeErrorConst.FREE_MESSAGE, new Object[] { statusMessage.substring(0, statusMessage.length() - 1) });

    if (statusCode == QbStatusConst.INVALID_VALUE.getId()) {
      // Keeps the message up to and including its first period, then appends the status constant's
      // name. With no period, indexOf gives -1, so only the status name remains.
      statusMessage = statusMessage.substring(0, statusMessage.indexOf('.') + 1) + QbStatusConst.INVALID_VALUE.getName();
      throw new ExceptionMainFree(CodeObjectConst.CURRENCY, CodeErrorConst.FREE_MESSAGE, new Object[] { statusMessage });
    }

    // Catches any remaining failure status after the specific cases above.
    if (!QbStatusConst.SUCCESS.equalsId(statusCode))
      throw new ExceptionMainFree(CodeObjectConst.CURRENCY, CodeErrorConst.FREE_MESSAGE, new Object[] { statusMessage });

    // Cached only after a successful add, so a failed add is retried on the next call.
    qbCache.getCachedCurrencies().add(currency.getName());
  }

  private CurrencyQueryRs executeQueryRequest(NexusConnectionManager nexus, String currencyName) {
    CurrencyQueryRq currencyQuery = new CurrencyQueryRq();
    currencyQuery.setFullName(currencyName);

    QBXML queryRequest = new QBXML(currencyQuery, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
    QBXML queryResponse = nexus.send(queryRequest);
    return queryResponse.getResponse(CurrencyQueryRs.class);
  }

  private void activateQBCurrency(CurrencyRet currencyRet) throws FBException {
    AccountingLogger.debug("Activating currency - " + currencyRet.getName());
    CurrencyMod currencyMod = new CurrencyMod();
    ListCore listCore = currencyRet.getListCore();
    // Copies only the list id and edit sequence from the returned record to identify which
    // currency to modify.
    currencyMod.setListCore(new ListCore(listCore.getListID(), listCore.getEditSequence()));
    currencyMod.setActive(true);

    CurrencyModRq currencyModRq = new CurrencyModRq();
    currencyModRq.setCurrencyMod(currencyMod);

    QBXML request = new QBXML(currencyModRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
    QBXML response = nexus.send(request);
    CurrencyModRs currencyModRs = response.getResponse(CurrencyModRs.class);
    // On failure the name is not cached.
    if (!QbStatusConst.SUCCESS.equalsId(currencyModRs.getStatusCode())) {
      throw new FBException("Unable to activate currency in QuickBooks. (" + currencyRet.getName() + ")");
    }
    qbCache.getCachedCurrencies().add(currencyRet.getName());
  }
}
