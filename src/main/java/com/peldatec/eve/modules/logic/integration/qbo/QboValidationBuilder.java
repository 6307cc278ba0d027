/*
 * Base for checks that make sure each local record in a map has a matching QBO entity, creating
 * the ones that are missing. checkEntity looks all names up in queries of at most 999 names each.
 * It matches results by upper-case name, stores the QBO id and sync token on each cache object,
 * and returns the unmatched ones. pushEntitiesToQbo then creates those, one at a time or in
 * batches, and writes back their new ids. Subclasses set the entity name and search field, and
 * supply the cache reference, the full entity and the name-extraction logic that the matching
 * depends on.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.util.Util;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.OperationEnum;
import com.intuit.ipp.exception.FMSException;
import com.intuit.ipp.services.BatchOperation;
import com.intuit.ipp.services.QueryResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public abstract class QboValidationBuilder extends ImplController {

  @Autowired
  private QboConnectionDriver connectionDriver;

  /**
   * Used as the table name in queries and as the prefix of error messages; subclasses replace this
   * default in their constructors.
   */
  private String entityName = "INVALID";
  private String searchField = "name";

  protected abstract QboObjectCache.CacheObject buildReference(int fishbowlId);

  protected abstract IntuitEntity buildObject(int fishbowlId);

  /**
   * Must return the name upper-cased with Locale.US, because checkEntity looks results up by the
   * cache name upper-cased that way.
   */
  protected abstract String getObjectName(IEntity entity);

  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }

  public void setSearchField(String searchField) {
    this.searchField = searchField;
  }

  public QboConnectionDriver getConnectionDriver() {
    return connectionDriver;
  }

  /**
   * Chooses between batch and single creation from the DISABLE_QBO_BATCH system property.
   */
  protected void ensureExists(Map<Integer, QboObjectCache.CacheObject> referenceMap) throws QboApiException {
    ensureExists(referenceMap, SystemPropertyConst.DISABLE_QBO_BATCH.getBoolean());
  }

  protected void ensureExists(Map<Integer, QboObjectCache.CacheObject> referenceMap, boolean disableBatch)
      throws QboApiException {
    Map<Integer, QboObjectCache.CacheObject> entitiesToPush = checkEntity(referenceMap);
    if (!entitiesToPush.isEmpty()) {
      pushEntitiesToQbo(entitiesToPush, disableBatch);
    }
  }

  /**
   * Every found entity gets its id and sync token stored, even when validation reports an error
   * for it. Errors from all entities are joined and thrown once after the loop, so nothing is
   * pushed if any found entity fails validation. An empty input builds no query and returns an
   * empty map.
   */
  protected final Map<Integer, QboObjectCache.CacheObject> checkEntity(Map<Integer, QboObjectCache.CacheObject> allEntities)
      throws QboApiException {
    Map<String, IntuitEntity> foundEntityMap = buildEntityMap(allEntities);
    if (allEntities.isEmpty()) {
      return new HashMap<>();
    }

    StringJoiner errorMessages = new StringJoiner("\n");
    Map<Integer, QboObjectCache.CacheObject> entitiesToPush = new HashMap<>();
    for (Map.Entry<Integer, QboObjectCache.CacheObject> cacheObject : allEntities.entrySet()) {
      IntuitEntity foundRef = foundEntityMap.get(cacheObject.getValue().getName().toUpperCase(Locale.US));
      if (foundRef != null) {
        String error = validateEntity(foundRef);
        if (!Util.isEmpty(error)) {
          errorMessages.add(error);
        }
        cacheObject.getValue().setValue(foundRef.getId());
        cacheObject.getValue().setSyncToken(foundRef.getSyncToken());
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
      } else {
        entitiesToPush.put(cacheObject.getKey(), cacheObject.getValue());
      }
    }

    if (!Util.isEmpty(errorMessages)) {
      throw new QboApiException(errorMessages.toString());
    }

    return entitiesToPush;
  }

  /**
   * Default accepts every found entity; an override returns non-empty text to reject one.
   */
  protected String validateEntity(IntuitEntity foundRef) {
    return "";
  }

  /**
   * Queries QBO in batches of up to 999 entities and maps the found entities by upper-case name.
   */
  private Map<String, IntuitEntity> buildEntityMap(Map<Integer, QboObjectCache.CacheObject> allEntities)
      throws QboApiException {

    Map<Integer, QboObjectCache.CacheObject> responseMap = new HashMap<>();
    Map<String, IntuitEntity> entityMap = new HashMap<>();
    for (Map.Entry<Integer, QboObjectCache.CacheObject> entry : allEntities.entrySet()) {
      // The query runs when 999 names have gathered, before the current entry is added. For
      // example, 2000 entries give queries of 999, 999 and then 2 in the final step below.
      if (responseMap.size() >= 999) {

        QueryResult queryResult = findExistingEntity(responseMap);
        if (queryResult == null) {
          continue;
        }
        for (IEntity iEntity : queryResult.getEntities()) {
          entityMap.put(getObjectName(iEntity), (IntuitEntity) iEntity);
        }
        responseMap = new HashMap<>();
      }
      responseMap.put(entry.getKey(), entry.getValue());
    }
    if (responseMap.size() > 0) {
      QueryResult queryResult = findExistingEntity(responseMap);
      if (queryResult != null) {
        for (IEntity iEntity : queryResult.getEntities()) {
          entityMap.put(getObjectName(iEntity), (IntuitEntity) iEntity);
        }
      }
    }

    return entityMap;
  }

  private QueryResult findExistingEntity(Map<Integer, QboObjectCache.CacheObject> allEntities)
      throws QboApiException {
    if (Util.isEmpty(allEntities)) {
      return null;
    }

    // For two vendors this reads SELECT * FROM Vendor WHERE displayName IN ('A','B') ORDERBY
    // displayName MAXRESULTS 2, with the result cap equal to the number of names asked for.
    StringBuilder query = new StringBuilder("SELECT * FROM ").append(entityName).append(" WHERE ").append(searchField)
        .append(" IN (");
    boolean first = true;
    for (QboObjectCache.CacheObject ref : allEntities.values()) {
      if (!first) {
        query.append(",");
      }
      String name = LogicQbo.formatForQuery(ref.getName());
      query.append("'").append(name).append("'");
      first = false;
    }

    query.append(") ORDERBY ").append(searchField).append(" MAXRESULTS ").append(allEntities.size());

    try {
      return connectionDriver.getDataService().executeQuery(query.toString());
    } catch (FMSException e) {
      throw new QboApiException(e);
    }
  }

  /**
   * In single mode the first failure stops the loop; entities created before it keep their stored
   * ids. The error is rethrown with the entity type and name added.
   */
  private void pushEntitiesToQbo(Map<Integer, QboObjectCache.CacheObject> entitiesToPush, boolean disableBatch)
      throws QboApiException {
    if (disableBatch) {
      for (Map.Entry<Integer, QboObjectCache.CacheObject> cacheObject : entitiesToPush.entrySet()) {
        try {
          IntuitEntity entity = buildObject(cacheObject.getKey());
          IntuitEntity responseEntity = connectionDriver.put(entity);
          cacheObject.getValue().setValue(responseEntity.getId());
          cacheObject.getValue().setSyncToken(responseEntity.getSyncToken());
        } catch (QboApiException e) {
          throw new QboApiException(entityName + " Error: " + cacheObject.getValue().getName() + " - " + e.getMessage(),
              e);
        }
        ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
      }
      return;
    }

    Map<QboObjectCache.CacheObject, String> batchIdMap = new HashMap<>();
    BatchOperation entityBatch = new BatchOperation();
    int batchItemCount = 1;
    for (Map.Entry<Integer, QboObjectCache.CacheObject> refEntry : entitiesToPush.entrySet()) {
      IntuitEntity entity = buildObject(refEntry.getKey());

      // Ids run bid1, bid2 and so on. The counter is incremented after use, so it reaches 25 once
      // bid24 is added, and batches hold 24 items. For example, 50 entities go out as 24, 24 and
      // 2.
      String batchItemId = "bid" + batchItemCount++;
      entityBatch.addEntity(entity, OperationEnum.CREATE, batchItemId);
      batchIdMap.put(refEntry.getValue(), batchItemId);
      if (batchItemCount == 25) {
        processEntityBatch(batchIdMap, entityBatch);
        batchIdMap = new HashMap<>();
        entityBatch = new BatchOperation();
        batchItemCount = 1;
      }
    }
    // Sends the remainder. When the count is an exact multiple of 24 this batch is empty and
    // processEntityBatch returns at once.
    processEntityBatch(batchIdMap, entityBatch);
  }

  /**
   * Items without a fault get their new id and sync token stored and are counted. Faults from the
   * same batch are gathered and thrown together afterward, so earlier batches and the successful
   * items of this one stay created and recorded.
   */
  private void processEntityBatch(Map<QboObjectCache.CacheObject, String> batchIdMap, BatchOperation entityBatch)
      throws QboApiException {
    if (Util.isEmpty(entityBatch.getBIds())) {
      return;
    }

    try {
      connectionDriver.getDataService().executeBatch(entityBatch);
    } catch (FMSException e) {
      throw new QboApiException(e);
    }

    StringBuilder errorMessage = new StringBuilder();
    Map<String, IEntity> entityResults = entityBatch.getEntityResult();
    for (Map.Entry<QboObjectCache.CacheObject, String> entry : batchIdMap.entrySet()) {
      QboObjectCache.CacheObject cacheObject = entry.getKey();
      String batchItemId = entry.getValue();
      if (entityBatch.getFault(batchItemId) != null) {
        String error = entityName + " error: " + cacheObject.getName() + " - "
            + QboUtil.buildBatchErrorMessage(entityBatch, batchItemId);
        errorMessage.append(error);
        continue;
      }

      // Update cache object with new QBO ID and Sync Token
      IntuitEntity returnEntity = (IntuitEntity) entityResults.get(batchItemId);
      cacheObject.setValue(returnEntity.getId());
      cacheObject.setSyncToken(returnEntity.getSyncToken());
      ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
    }

    if (!Util.isEmpty(errorMessage)) {
      throw new QboApiException(errorMessage.toString());
    }
  }
}
