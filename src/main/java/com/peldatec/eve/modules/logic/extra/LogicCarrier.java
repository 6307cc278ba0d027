/*
 * Maintains carriers and their services. It lists them in pages, converts between the Carrier
 * interface and the stored CarrierFpo record, creates and updates carriers with a name-uniqueness
 * check, and deletes them only when nothing refers to them. updateCarrier saves the carrier first
 * so that its id exists before the service list and memos are saved against it. Each save and
 * delete of a carrier or carrier service also updates the matching server cache list.
 */
package com.peldatec.eve.modules.logic.extra;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounts.LogicCompany;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.fb.util.SearchResults;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CarrierSearchImpl;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbo.Carrier;
import com.dortevia.fbo.impl.CarrierImpl;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicCarrier extends ImplController
{
	@Autowired
	private LogicMemo    logicMemo;
	@Autowired
	private LogicCompany logicCompany;
	@Autowired
	private LogicShipping logicShipping;

	public void setLogicMemo(LogicMemo logicMemo) {this.logicMemo = logicMemo;}

	@FbReadOnlyTransactional
	public SearchResults<CarrierSearch> getCarrierList(String name, int activeFlagFilter, int start, int count)
	{
		List<CarrierSearch> list = new ArrayList<CarrierSearch>();

		// The repository result carries both the requested page and the total match count, so
		// callers can page through results.
		SearchResultsTransformer<CarrierFpo> carrierListData = getCarrierRepository().findCarrierList(name, activeFlagFilter, start, count);
		for (CarrierFpo carrier : carrierListData.getResultList())
		{
			list.add(new CarrierSearchImpl(carrier));
		}
		return new SearchResults<CarrierSearch>(carrierListData.getCount(), list);
	}

	/**
	 * Same query as getCarrierList but returns only the page, without the total count.
	 */
	@FbReadOnlyTransactional
	public synchronized List<CarrierSearch> getCarrierListData(String name, int activeFlagFilter, int start, int count)
	{
		List<CarrierSearch>list = new ArrayList<CarrierSearch>();

		List<CarrierFpo> carrierList = getCarrierRepository().findCarrierList(name, activeFlagFilter, start, count).getResultList();
		for (CarrierFpo carrier : carrierList)
		{
			list.add(new CarrierSearchImpl(carrier));
		}

		return list;
	}

	@FbTransactional
	public String deleteCarrier(int carrierId)
	{
		if (carrierId <= 0)
			throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.INVALID_INFORMATION, new Object[]{"", "Carrier id is required."});
		CarrierFpo carrier = getCarrierRepository().findById(carrierId);
		if (carrier == null)
			throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_UNABLE_TO_FIND);
		// An empty string means no dependencies were found. Otherwise the message is returned to
		// the caller and nothing is deleted, rather than an exception being thrown.
		String triggerResult = triggerCarrierDelete(carrierId);
		if (triggerResult.isEmpty())
		{
			// Memos and services tied to the carrier are removed before the carrier row itself.
			logicMemo.deleteMemos(RecordTypeConst.CARRIER, carrierId);
			getCarrierServiceRepository().deleteByCarrier(carrierId);
			getCarrierRepository().delete(carrier);
			ServerCache.removeCacheObject(CacheListType.CARRIER, carrierId);
		}
		return triggerResult;
	}

	@FbReadOnlyTransactional
	public Carrier getCarrierDetails(int id)
	{
		CarrierFpo carrier = getCarrierRepository().findById(id);
		return convertCarrier(carrier);
	}

	@FbTransactional
	public CarrierFpo updateCarrier(Carrier carrier, MemoFpo[] memos, MemoFpo[] deletes, List<CarrierServiceFpo> serviceList)
	{
		CarrierFpo newCarrier;
		// Check for duplicate entries
		CarrierFpo dupeCheck = getCarrierRepository().findByName(carrier.getName());
		if (dupeCheck != null)
		{
			// The name may match only the carrier being updated. A new carrier (id below 1) whose
			// name is already taken is always rejected.
			if (carrier.getID() >= 1 && carrier.getID() == dupeCheck.getId())
			{
				// the name belongs to this same carrier, not a duplicate
			}
			else
			{
				throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_DUPLICATE);
			}
		}
		// For an existing id, convertToFPO loads the stored row and copies the edited fields onto
		// it.
		newCarrier = getCarrierRepository().save(convertToFPO(carrier));
		ServerCache.addCacheObject(CacheListType.CARRIER, new CarrierSearchImpl(newCarrier));
		saveCarrierServices(serviceList, newCarrier.getId());
		logicMemo.updateMemos(memos, deletes, RecordTypeConst.CARRIER, newCarrier.getId());
		return newCarrier;
	}

	/**
	 * Saves every submitted service under the carrier after checking that its name and code are
	 * unique within that carrier. It then deletes each previously stored service missing from the
	 * submitted list, but only if no sales order or shipment uses it; otherwise it throws.
	 * Example: stored services 1, 2 and 3 with submitted 1, 3 and a new one lead to 1 and 3 being
	 * saved, the new one inserted, and service 2 deleted if unreferenced.
	 */
	private void saveCarrierServices(List<CarrierServiceFpo> serviceList, int carrierId)
	{
		// Read before any saves, so newly inserted services never appear in the removal pass.
		List<CarrierServiceFpo> oldServiceList = getCarrierServiceRepository().findByCarrier(carrierId);
		List<Integer> serviceIdList = new ArrayList<>();

		for(CarrierServiceFpo service : serviceList)
		{
			// The service's own id is passed so that it does not clash with its own stored name or
			// code.
			if (!getCarrierServiceRepository().isNameUnique(carrierId, service.getId(), service.getName()))
				throw new ExceptionMainFree(CodeObjectConst.CARRIER_SERVICE, CodeErrorConst.DB_DUPLICATE, new Object[]{service.getName()});
			if (!getCarrierServiceRepository().isCodeUnique(carrierId, service.getId(), service.getCode()))
				throw new ExceptionMainFree(CodeObjectConst.CARRIER_SERVICE, CodeErrorConst.DB_DUPLICATE, new Object[]{service.getCode()});
			service.setCarrierId(carrierId);
			service = getCarrierServiceRepository().save(service);
			ServerCache.addCacheObject(CacheListType.CARRIER_SERVICE, service);
			// The id taken from the saved object, so new services are recorded under the id the
			// save returned.
			serviceIdList.add(service.getId());
		}

		for (CarrierServiceFpo oldService : oldServiceList)
		{
			if (serviceIdList.contains(oldService.getId()))
				continue;
			int dependencyCount = 0;
			dependencyCount += getSoRepository().checkCarrierServiceDeleteDependenciesOnSo(oldService.getId());
			dependencyCount += getShipRepository().checkCarrierServiceDeleteDependenciesOnShip(oldService.getId());
			if(dependencyCount == 0)
			{
				getCarrierServiceRepository().delete(oldService);
				ServerCache.removeCacheObject(CacheListType.CARRIER_SERVICE, oldService.getId());
			}
			else
				throw new ExceptionMainFree(CodeObjectConst.CARRIER_SERVICE, CodeErrorConst.DB_DEPENDENCIES);
		}
	}

	@FbReadOnlyTransactional
	public List<CarrierServiceFpo> getServiceList(int carrierId)
	{
		return getCarrierServiceRepository().findByCarrier(carrierId);
	}

	@FbReadOnlyTransactional
	public List<CarrierServiceFpo> getServiceFullList()
	{
		return getCarrierServiceRepository().findAll();
	}

	protected String triggerCarrierDelete(int carrierId)
	{
		// The checks stop at the first dependency found. Customers, purchase orders, receipts,
		// shipping, sales orders, transfer orders, vendors and the company are all consulted.
		if (logicCompany.hasCarrierDependencies(carrierId) ||
				getCustomerRepository().checkCarrierDependencies(carrierId) > 0 ||
				getPoRepository().checkCarrierDependencies(carrierId) > 0 ||
				getReceiptItemRepository().checkCarrierDependencies(carrierId) > 0 ||
				logicShipping.checkCarrierDependencies(carrierId) ||
				getSoRepository().checkCarrierDeleteDependenciesOnSo(carrierId) > 0 ||
				getXoRepository().checkCarrierDependencies(carrierId) > 0 ||
				getVendorRepository().checkCarrierDependencies(carrierId) > 0)
			return "This carrier is currently being used on the Sales Order or Company module.";
		return "";
	}

	private CarrierFpo convertToFPO(Carrier carrier)
	{
		CarrierFpo record;
		if (carrier.getID() <= 0)
		{
			record = new CarrierFpo();
		}
		else
		{
			record = getCarrierRepository().findById(carrier.getID());
			if (record == null)
			{
				throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_UNABLE_TO_FIND);
			}
		}
		// Ids of zero or below are stored as -1 on new records.
		record.setId(carrier.getID() <= 0 ? -1 : carrier.getID());
		record.setActiveFlag(carrier.isActiveFlag());
		record.setDescription(carrier.getDescription());
		record.setName(carrier.getName());
		record.setReadOnly(carrier.isReadOnly());
		record.setScac(carrier.getScac());
		return record;
	}

	public Carrier convertCarrier(CarrierFpo carrier)
	{
		// Passing null through lets getCarrierDetails return null for an unknown id.
		if (carrier == null)
			return null;
		Carrier object = new CarrierImpl();
		object.setID(carrier.getId());
		object.setActiveFlag(carrier.getActiveFlag());
		object.setDescription(carrier.getDescription());
		object.setName(carrier.getName());
		object.setReadOnly(carrier.getReadOnly());
		object.setScac(carrier.getScac());
		return object;
	}
}
