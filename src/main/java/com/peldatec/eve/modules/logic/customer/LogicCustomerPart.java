/*
 * Keeps customer part records, each linking a customer id and a product id to that customer's part
 * number, last purchase date and last price. Saves reject stale updates and duplicate
 * customer/product pairs, and the other lookups and deletes go straight to the repository.
 * updateCustomerPart is driven by one sales order item. It creates, updates or deletes the
 * matching record, then rebuilds the product's search entry with a fresh customer-to-part-number
 * map and puts it in the server cache, so product searches show current part numbers.
 * getAllCustomerParts gives the same data for every product at once.
 */
package com.peldatec.eve.modules.logic.customer;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.customer.CustomerPartFpo;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicCustomerPart extends ImplController
{
	@Autowired
	private LogicProduct logicProduct;

	public void setLogicProduct(LogicProduct logicProduct) {this.logicProduct = logicProduct;}

	public CustomerPartFpo saveCustomerPart(CustomerPartFpo customerPart)
	{
		// An existing id with no stored row means the record was removed elsewhere, so the save is
		// refused as out of date instead of being inserted again.
		if (customerPart.getId() > 0 && getCustomerPartRepository().findById(customerPart.getId()) == null)
			throw new ExceptionMainFree(CodeObjectConst.CUSTOMER_PART, CodeErrorConst.DB_OUT_OF_DATE, new Object[]{""});
		// A new record (id zero or negative) is refused if its customer and product already have a
		// record, so each pair has at most one row.
		if (customerPart.getId() <= 0 && getCustomerPartByCustomerAndProduct(customerPart.getCustomerId(), customerPart.getProductId()) != null)
			throw new ExceptionMainFree(CodeObjectConst.CUSTOMER_PART, CodeErrorConst.DB_DUPLICATE);
		attemptAutoMethods(customerPart);
		return getCustomerPartRepository().save(customerPart);
	}

	public List<CustomerPartFpo> getCustomerPartsByProductId(int productId)
	{
		return getCustomerPartRepository().getCustomerPartsByProductId(productId);
	}

	@FbReadOnlyTransactional
	public Map<Integer, String> getCustomerPartsMapByProductId(int productId)
	{
		List<CustomerPartFpo> customerParts = getCustomerPartsByProductId(productId);
		Map<Integer, String> customerPartNums = new HashMap<Integer, String>();
		for (CustomerPartFpo customerPart : customerParts)
		{
			// Keyed by customer id, so a second row for the same customer and product would
			// overwrite the first in the map.
			customerPartNums.put(customerPart.getCustomerId(), customerPart.getCustomerPartNumber());
		}
		return customerPartNums;
	}

	public Map<Integer, Map<Integer, String>> getAllCustomerParts()
	{
		// Product id maps to a map of customer id to part number; for example rows (product 5,
		// customer 2, "A") and (5, 3, "B") give {5: {2: "A", 3: "B"}}.
		Map<Integer, Map<Integer, String>> customerPartMap = new HashMap<Integer, Map<Integer, String>>();
		List<CustomerPartFpo> customerPartList = getCustomerPartRepository().findAll();

		for(CustomerPartFpo customerPart : customerPartList)
		{
			Map<Integer, String> customerMap;
			if(customerPartMap.containsKey(customerPart.getProductId()))
				customerMap = customerPartMap.get(customerPart.getProductId());
			else
			{
				customerMap = new HashMap<Integer, String>();
				customerPartMap.put(customerPart.getProductId(), customerMap);
			}

			customerMap.put(customerPart.getCustomerId(), customerPart.getCustomerPartNumber());
		}

		return customerPartMap;
	}

	public List<CustomerPartFpo> getCustomerPartsByCustomerId(int customerId)
	{
		return getCustomerPartRepository().getCustomerPartsByCustomerId(customerId);
	}

	public void deleteCustomerPart(int customerPartId)
	{
		getCustomerPartRepository().delete(customerPartId);
	}

	public void deleteCustomerPartByCustomerId(int customerId)
	{
		getCustomerPartRepository().deleteByCustomerId(customerId);
	}

	@FbReadOnlyTransactional
	public CustomerPartFpo getCustomerPartByCustomerAndProduct(int customerId, int productId)
	{
		return getCustomerPartRepository().getCustomerPartByCustomerAndProduct(customerId, productId);
	}

	public void deleteCustomerPartByProductId(int productId)
	{
		getCustomerPartRepository().deleteByProductId(productId);
	}

	public void updateCustomerPart(Date dateLastPurchased, int customerId, SalesOrderItemFpo soItemFpo, Money lastPrice)
	{
		int productId = soItemFpo.getProductId();
		// Items without a product have nothing to record.
		if (productId <= 0)
			return;
		CustomerPartFpo customerPart = getCustomerPartByCustomerAndProduct(customerId, productId);
		if (customerPart == null)
		{
			customerPart = new CustomerPartFpo();
			customerPart.setProductId(productId);
			customerPart.setCustomerId(customerId);
		}
		else if (Util.isEmpty(soItemFpo.getCustomerPartNum()))
		{
			deleteCustomerPart(customerPart.getId());
			ProductSearchImpl productSearch = logicProduct.createProductSearch(productId);
			productSearch.setCustomerPartNums(getCustomerPartsMapByProductId(productId));
			ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
			return;
		}
		if (dateLastPurchased != null)
			customerPart.setDateLastPurchased(dateLastPurchased);
		// The last price is only taken from sale-type items.
		if (lastPrice != null && SOItemTypeConst.isSaleTypeItem(soItemFpo.getTypeId()))
			customerPart.setLastPrice(lastPrice);
		if (!Util.isEmpty(soItemFpo.getCustomerPartNum()))
		{
			customerPart.setCustomerPartNumber(soItemFpo.getCustomerPartNum());
			saveCustomerPart(customerPart);
			ProductSearchImpl productSearch = logicProduct.createProductSearch(productId);
			// The map is read after the save, so the cached search entry includes the number just
			// stored.
			productSearch.setCustomerPartNums(getCustomerPartsMapByProductId(productId));
			ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
		}
	}}
