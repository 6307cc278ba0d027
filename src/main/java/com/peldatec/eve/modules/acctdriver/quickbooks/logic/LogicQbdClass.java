package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.data.accounting.QBCache;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Util;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.qbclass.ClassAdd;
import com.dortevia.qbfc.jibx.qbclass.ClassAddRq;
import com.dortevia.qbfc.jibx.qbclass.ClassAddRs;
import com.dortevia.qbfc.jibx.qbclass.ClassQueryRq;
import com.dortevia.qbfc.jibx.qbclass.ClassQueryRs;
import com.dortevia.qbfc.jibx.qbclass.ClassRet;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.util.logging.AccountingLogger;

public class LogicQbdClass {
  
  private NexusConnectionManager nexus;
  private QBCache qbCache;

  public LogicQbdClass(NexusConnectionManager nexus, QBCache qbCache) {
    this.nexus = nexus;
    this.qbCache = qbCache;
  }
  
  public void setNexus(NexusConnectionManager nexus) {
    this.nexus = nexus;
  }
  
  /**
   * Ensure that the class exists in quickbooks, either by finding it in
   * quickbooks or by creating it there.
   * 
   * @param fullClassName
   *          full name of the class
   * @throws FBException
   *           if the class cannot be found and cannot be created
   */
  public void ensureClassExists(String fullClassName) throws FBException {
    AccountingLogger.debug("Checking QBClass - " + fullClassName);
    // don't allow class lookup or creation requests for empty string.
    if (Util.isEmpty(fullClassName))
      throw new FBException("Fishbowl is trying to create a class in QuickBooks using an empty string.");

    // Trimming happens after the empty check, so a name of only spaces passes that check and is
    // looked up as an empty string.
    fullClassName = fullClassName.trim();
    if (qbCache.getCachedClass().contains(fullClassName))
      return;

    // class is not in cache, ask quickbooks for our class.
    ListQuery listQuery = new ListQuery();
    listQuery.addFullName(fullClassName);

    ClassQueryRq queryRq = new ClassQueryRq();
    queryRq.setListQuery(listQuery);
    QBXML request = new QBXML(queryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
    QBXML response = nexus.send(request);
    ClassQueryRs queryRs = response.getResponse(ClassQueryRs.class);

    // class does not exist try to add it
    if (!QbStatusConst.SUCCESS.equalsId(queryRs.getStatusCode()))
      createQbClass(fullClassName);

    // class exists, add it to the cache and continue.
    qbCache.getCachedClass().add(fullClassName);
  }
  
  private void createQbClass(String fullClassName) throws FBException {
    AccountingLogger.debug("Creating QBClass - " + fullClassName);
    ClassAdd item = new ClassAdd();
    String className = fullClassName;

    // A colon at position zero is not treated as a parent separator, so ":Foo" is sent as one name
    // with no parent.
    int indexOfLastColon = fullClassName.lastIndexOf(':');
    if (indexOfLastColon > 0)
      className = handleParentClass(fullClassName, item, indexOfLastColon);
    // The limit applies to the leaf name only; for "A:B" just "B" is measured.
    if (className.length() > 159)
      throw new FBException("QuickBooks class name must be less than 160 characters.  Trying to reference class = " + fullClassName);

    item.setName(className);
    item.setIsActive(true);

    // make the request to add the class to quickbooks
    ClassAddRq classAddRq = new ClassAddRq();
    classAddRq.setClassAdd(item);
    QBXML request = new QBXML(classAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
    QBXML response = nexus.send(request);
    ClassAddRs classAddRs = response.getResponse(ClassAddRs.class);

    // if class was not filled in or a bad status was returned throw error
    ClassRet qbClass = classAddRs.getClassRet();
    if (qbClass == null || !QbStatusConst.isSuccess(classAddRs.getStatusCode()))
      throw new FBException("Adding the class failed. (" + fullClassName + ")\n" + classAddRs.getStatusMessage());
  }

  /**
   * Recurses through ensureClassExists, so "A:B:C" first ensures "A:B", which first ensures "A",
   * creating missing ancestors top down.
   */
  private String handleParentClass(String fullClassName, ClassAdd item, int indexOfLastColon) throws FBException {
    // QuickBooks can only handle 5 levels of classes.
    if (Util.numOfChars(fullClassName, ':') > 4)
      throw new FBException("QuickBooks can only handle 5 levels of classes.  Trying to reference class = " + fullClassName);

    // Create the parent, if necessary.
    String parentClass = fullClassName.substring(0, indexOfLastColon);
    if (!qbCache.getCachedClass().contains(parentClass))
      ensureClassExists(parentClass);

    // Add a parent reference to the class in question.
    item.setParentRefName(parentClass);
    // Returns the leaf after the last colon, e.g. "A:B:C" gives "C" with parent "A:B".
    return fullClassName.substring(indexOfLastColon + 1, fullClassName.length());
  }
}
