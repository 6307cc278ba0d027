/*
 * Saves, lists, looks up and deletes tax rates through the tax rate repository, and keeps the
 * server-side TAX cache in step after each save and delete. A save first validates the incoming
 * rate. It then copies the rate onto a new or loaded record. If the rate is marked default, the
 * default flag is first cleared on the other default rates the repository returns. A delete is
 * refused while orders, order items, receipts or customers refer to the rate, or while it is the
 * default. Static helpers build cache rows from records and search the cache by name or tax code.
 */
package com.peldatec.eve.modules.logic.accounting;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.taxrate.TaxRateListItem;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.converters.accounting.TaxRateConverter;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.DateUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.accounting.TaxRateTransformer;
import com.dortevia.fbo.TaxRate;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.util.UtilXML;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicTaxRate extends ImplController
{

   /**
    * Turns saved or loaded records into the TaxRate objects that the public methods return.
    */
   @Autowired
   private TaxRateConverter taxRateConverter;

   /**
    * UPDATE
    */

   @FbTransactional
   public TaxRate updateTaxRate(TaxRate taxRate)
   {
      // Validation runs before any save, so a rejected rate leaves the repository and the cache
      // untouched.
      updateLogic(taxRate);

      if (taxRate.isDefault())
      {
         List<TaxRateFpo> taxRates = getTaxRateRepository().findDefaultTaxRates();

         for (TaxRateFpo taxRateFpo : taxRates)
         {
            // Skips the rate being saved so its own default flag is not cleared; every other rate
            // the repository returns loses its flag.
            if (taxRateFpo.getId() != taxRate.getID())
            {
               taxRateFpo.setDefaultFlag(false);
               TaxRateFpo savedTaxRate = getTaxRateRepository().save(taxRateFpo);
               // Each demoted rate's cache row is replaced, so the cache does not show two
               // defaults.
               ServerCache.addCacheObject(CacheListType.TAX, getTaxRateSearch(savedTaxRate));
            }
         }
      }

      // The saved record, not the incoming object, is cached and converted, so callers see what
      // the repository stored.
      TaxRateFpo taxRateFpo = getTaxRateRepository().save(getTaxRateFPO(taxRate));
      ServerCache.addCacheObject(CacheListType.TAX, getTaxRateSearch(taxRateFpo));

      return taxRateConverter.toObject(taxRateFpo);
   }

   /**
    * GET Methods for TAX RATES
    */

   @FbReadOnlyTransactional
   public List<TaxRateSearch> getTaxRateList()
   {
      List<TaxRateSearch> list = new ArrayList<>();
      // Passes an empty name and zero for every filter and paging value; the total count is
      // discarded.
      getTaxList("", 0, 0, 0, 0, list);
      return list;
   }

   @FbReadOnlyTransactional
   public SearchResults<TaxRateSearch> getTaxRateList(String name, int activeFlagFilter, int typeId, int start,
         int count)
   {
      List<TaxRateSearch> list = new ArrayList<>();
      int resultCount = getTaxList(name, activeFlagFilter, typeId, start, count, list);
      return new SearchResults<>(resultCount, list);
   }

   /**
    * Fills the caller's list with one cache-style row per record and returns the total used for
    * paging.
    */
   private int getTaxList(String name, int activeFlagFilter, int typeId, int start, int count, List<TaxRateSearch> list)
   {
      SearchResultsTransformer<TaxRateFpo> taxRateData =
            getTaxRateRepository().findTaxRateList(name, activeFlagFilter, typeId, start, count);

      for (TaxRateFpo taxRateFpo : taxRateData.getResultList())
      {
         list.add(getTaxRateSearch(taxRateFpo));
      }

      int resultCount = list.size();

      // A short first page already holds everything, so its size is the total. For example, with
      // start 0 and count 25, 10 rows mean 10 in total. With 25 rows there may be more, and an
      // offset page lacks the earlier rows, so both cases use the repository's count.
      if (resultCount == count || start > 0)
         resultCount = taxRateData.getCount();

      return resultCount;
   }

   @FbReadOnlyTransactional
   public TaxRate getTaxRate(int taxRateId)
   {
      TaxRateFpo taxRateFpo = getTaxRateRepository().findById(taxRateId);
      // Returns null when no record matches; getTaxRateDetails turns that into an exception.
      if (taxRateFpo == null)
      {
         return null;
      }
      return taxRateConverter.toObject(taxRateFpo);
   }

   @FbReadOnlyTransactional
   public TaxRate getTaxRate(String name)
   {
      TaxRateFpo taxRateFpo = getTaxRateRepository().findByName(name);
      if (taxRateFpo == null)
      {
         return null;
      }

      return taxRateConverter.toObject(taxRateFpo);
   }

   @FbReadOnlyTransactional
   public TaxRate getTaxRateDetails(int id, String name)
   {
      TaxRate taxRate;

      // Any id above zero selects lookup by id; zero or a negative id falls back to the name, and
      // that error also carries the name.
      if (id > 0)
      {
         taxRate = getTaxRate(id);
         if (taxRate == null)
         {
            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND);
         }
      }
      else
      {
         taxRate = getTaxRate(name);
         if (taxRate == null)
         {
            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_UNABLE_TO_FIND, name);
         }
      }

      return taxRate;
   }

   @FbReadOnlyTransactional
   public Map<String, Object> getTaxRateTypeList(boolean addVendorList, int taxRateType)
   {
      Map<Integer, String> vendorMap = new HashMap<>();
      List<TaxRateListItem> list = new ArrayList<>();
      List<TaxRateTransformer> taxRateTransformerList = getTaxRateRepository().findTaxRateTypeList(addVendorList, taxRateType);

      for (TaxRateTransformer taxRateInfo : taxRateTransformerList)
      {
         TaxRateListItem taxRateItem =
               new TaxRateListItem(taxRateInfo.getId(), taxRateInfo.getName(), taxRateInfo.getDescription(),
                     taxRateInfo.getRate(), taxRateInfo.getUnitCost(), taxRateInfo.getDefaultFlag());

         // Default rates go to the front. If several are flagged, each later one is placed ahead
         // of the earlier ones.
         if (taxRateItem.isDefaultTaxRate())
            list.add(0, taxRateItem);
         else
            list.add(taxRateItem);

         // The tax agency is set only when vendors are requested. The vendor map is keyed by id,
         // so rates sharing a vendor leave one entry.
         if (addVendorList)
         {
            int vendorId = taxRateInfo.getVendorId();
            taxRateItem.setTaxAgency(vendorId);
            vendorMap.put(vendorId, taxRateInfo.getVendorName());
         }
      }

      Map<String, Object> data = new HashMap<>();
      data.put(KeyConst.SEARCH_RESULTS.getString(), list);
      // The vendors entry is always present and stays empty when addVendorList is false.
      data.put("vendors", vendorMap);
      return data;
   }

   /**
    * DELETE methods for TAXIES
    */

   @FbTransactional
   public void deleteTaxRate(int id)
   {
      TaxRateFpo taxRate = getTaxRateRepository().findById(id);

      // An unknown id is ignored without error and the cache is not touched.
      if (taxRate == null)
         return;

      // The in-use check runs before the default check, so a default rate that is in use reports
      // dependencies.
      if (isTaxRateInUse(taxRate))
         throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_DEPENDENCIES);

      if (taxRate.isDefaultFlag())
         throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DEFAULT);

      getTaxRateRepository().delete(taxRate.getId());

      // Removes the cache row by the same id only after the repository delete.
      ServerCache.removeCacheObject(CacheListType.TAX, id);
   }

   @FbReadOnlyTransactional
   public int checkVendorDependencies(int vendorId)
   {
	  return getTaxRateRepository().findAllByVendorId(vendorId);
   }

   /**
    * Builds the cached row from a record. The numeric type id becomes a TaxRateTypeConst constant,
    * and unit cost is stored as the amount.
    */
   public static TaxRateSearch getTaxRateSearch(TaxRateFpo taxRate)
   {
      TaxRateSearch taxRateSearch = new TaxRateSearch();
      taxRateSearch.setId(taxRate.getId());
      taxRateSearch.setActive(taxRate.isActiveFlag());
      taxRateSearch.setName(taxRate.getName());
      taxRateSearch.setType(TaxRateTypeConst.getConstant(taxRate.getTypeId()));
      taxRateSearch.setTaxCode(taxRate.getCode());
      taxRateSearch.setRate(taxRate.getRate());
      taxRateSearch.setAmount(taxRate.getUnitCost());
      taxRateSearch.setOrderTypeID(taxRate.getOrderTypeId());
      taxRateSearch.setDescription(taxRate.getDescription());
      taxRateSearch.setVendorId(taxRate.getVendorId());
      taxRateSearch.setDefaultFlag(taxRate.isDefaultFlag());
      return taxRateSearch;
   }

   private void updateLogic(TaxRate taxRate)
   {
      // The name is limited by Util.trimString to 31 characters before the rename and uniqueness
      // checks, so those checks compare the form that will be saved.
      taxRate.setName(Util.trimString(taxRate.getName(), 31));

      if (taxRate.getID() > 0)
      {
         // The stored record is read before any change, so it can be compared with the incoming
         // name and modified date.
         TaxRateFpo originalRate = getTaxRateRepository().findById(taxRate.getID());

         // A rename is refused only when sales order line item taxes reference the stored record.
         if (!originalRate.getName().equals(taxRate.getName()))
         {
            if (!Util.isEmpty(getSalesOrderItemRepository().findAllLineItemTaxes(originalRate)))
            {
               throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.IN_USE);
            }
         }
         // Only existing rates get the stale-edit check; new ones have no stored date to compare.
         checkTaxRateOutOfDate(taxRate, originalRate);
      }
      else
      {
         // New rates get the current time as creation date; existing rates keep whatever date the
         // caller sent.
         taxRate.setDateCreated(new Date());
      }

      // Uniqueness is checked for both new and existing rates, after trimming.
      if (!getTaxRateRepository().isNameUnique(taxRate.getID(), taxRate.getName()))
      {
         throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_DUPLICATE);
      }

      // An empty tax code is rejected, and the message carries the rate name.
      if (Util.isEmpty(taxRate.getTaxCode()))
      {
         throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.MISSING_INFORMATION_LISTED,
               taxRate.getName(), "Tax Code");
      }
   }

   private boolean isTaxRateInUse(TaxRateFpo taxRateFpo)
   {
      // Stops at the first reference found; the customer check runs last.
      if (!Util.isEmpty(getSoRepository().findAllByTaxRateId(taxRateFpo.getId())))
         return true;

      if (!Util.isEmpty(getSalesOrderItemRepository().findAllLineItemTaxes(taxRateFpo)))
         return true;

      if (!Util.isEmpty(getSalesOrderItemRepository().findAllByTaxRate(taxRateFpo)))
         return true;

      if (!Util.isEmpty(getPoRepository().findAllByTaxRateId(taxRateFpo.getId())))
         return true;

      if (!Util.isEmpty(getPoItemRepository().findAllByTaxRateId(taxRateFpo.getId())))
         return true;

      if (!Util.isEmpty(getReceiptItemRepository().findAllByTaxRateId(taxRateFpo.getId())))
         return true;

      return getCustomerRepository().existsByTaxRate(taxRateFpo.getId());
   }

   private TaxRateFpo getTaxRateFPO(TaxRate taxRate)
   {
      TaxRateFpo record;

      // An id of zero or below means a new record; otherwise the stored record is loaded and
      // overwritten field by field.
      if (taxRate.getID() <= 0)
         record = new TaxRateFpo();
      else
         record = getTaxRateRepository().findById(taxRate.getID());

      record.setAccountingHash(taxRate.getAccountingHash());
      record.setAccountingId(taxRate.getAccountingID());
      record.setActiveFlag(taxRate.isActive());
      record.setDateCreated(taxRate.getDateCreated());
      record.setDefaultFlag(taxRate.isDefault());
      record.setDescription(taxRate.getDescription());
      record.setId(taxRate.getID());
      record.setName(taxRate.getName());
      record.setCode(taxRate.getTaxCode());
      record.setRate(taxRate.getRate());

      // A null tax account leaves the record's current value in place instead of clearing it.
      if (taxRate.getTaxAccountID() != null)
         record.setTaxAccountId(taxRate.getTaxAccountID());

      record.setTypeId(taxRate.getTypeID());
      record.setUnitCost(taxRate.getUnitCost());
      record.setVendorId(taxRate.getVendorID());

      Integer orderTypeID = taxRate.getOrderTypeID();
      // A missing order type is stored as 0.
      if (orderTypeID == null)
      {
         orderTypeID = 0;
      }
      record.setOrderTypeId(orderTypeID);

      return record;
   }

   protected void checkTaxRateOutOfDate(TaxRate taxRate, TaxRateFpo originalTaxRate)
   {
      // in case time is lost do a format / parse round trip to clean it.
      Date curModifiedDate = UtilXML.parseDate(UtilXML.formatDate(originalTaxRate.getDateLastModified()));
      // When the round trip yields null, for example when no modified date is stored, the stale
      // check is skipped.
      if (curModifiedDate != null)
      {
         // A different date means the stored rate changed after the caller read it, so the save is
         // rejected as out of date.
         if (!DateUtil.isEqual(curModifiedDate, taxRate.getDateLastModified()))
         {
            throw new ExceptionMainFree(CodeObjectConst.TAX_RATE, CodeErrorConst.DB_OUT_OF_DATE, taxRate.getName(), "Tax Code");
         }
      }
   }


   public static TaxRateSearch getTaxRateSearch(String name)
   {
      // Case-insensitive lookup in the TAX cache by name; nothing is read from the repository.
      return CacheListType.TAX.getByPropertyIgnoreCase(name, TaxRateSearch::getName);
   }

   public static TaxRateSearch getTaxRateByCode(String code)
   {
      // Same cache lookup, matched case-insensitively on the tax code.
      return CacheListType.TAX.getByPropertyIgnoreCase(code, TaxRateSearch::getTaxCode);
   }

   @VisibleForTesting
   public static void setListTaxRateData(Map<Integer, TaxRateSearch> listTaxRateData)
   {
      // The cache is cleared first so no old rows remain; a null map leaves it empty.
      ServerCache.clearServerCache(CacheListType.TAX);
      if (listTaxRateData != null)
      {
         ServerCache.getServerCache(CacheListType.TAX).putAll(listTaxRateData);
      }
   }
}
