package com.peldatec.eve.modules.logic.sales;
import com.peldatec.common.CacheListType;
import com.peldatec.common.FishbowlModule;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounting.LogicPayment;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.manufacturing.LogicManufactureOrder;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.eve.modules.logic.pricing.LogicPricing;
import com.peldatec.eve.modules.logic.receiving.LogicReceiving;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.eve.modules.validators.ValidatorSalesOrder;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderItemFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.picking.PickItemFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.QuickListItemFpo;
import com.dortevia.fbdata.sales.RegisterFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.transformers.ship.ShipmentTrackingTransformer;
import com.dortevia.fbo.rma.RMA;
import com.dortevia.fbo.rma.RMAItem;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.salesOrder.SalesOrderRest;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PriorityConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.DefaultListItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.hibernate.HibernateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for handling <code>SO</code>s
 */
@Service
public class LogicSalesOrder extends ImplController {

	@Autowired private LogicManufactureOrder logicManufactureOrder;
	@Autowired private LogicMemo logicMemo;
	@Autowired private LogicPricing logicPricing;
	@Autowired private LogicLocationGroup logicLocationGroup;
	@Autowired private LogicPayment logicPayment;
	@Autowired private LogicPick logicPick;
	@Autowired private LogicReceiving logicReceiving;
	@Autowired private LogicSysProperties logicSysProperties;
	@Autowired private ValidatorSalesOrder validatorSalesOrder;



	@FbTransactional
	public void deleteSo(SO so) throws FBException {
		List<SalesOrderItemFpo> soItemFpoList = so.getSoItems().stream()
				.map(SOItem::getSalesOrderItemFpo)
				.collect(Collectors.toList());

		deleteSo(so.getSoFpo(), soItemFpoList);
	}


	private void deleteSo(SalesOrderFpo soFpo, List<SalesOrderItemFpo> soItemFpoList) throws FBException {
		SalesOrderFpo originalSoFpo = (SalesOrderFpo) this.getSoRepository().findById(soFpo.getId());

		// Guards against deleting from a stale copy: if the stored status differs from the
		// caller's, the delete is refused and the user must reload.
		if (originalSoFpo.getStatusId() != soFpo.getStatusId()) {
			throw new FBException("The status of this SO has changed.  Please reload SO " + originalSoFpo.getNum() + ".");
		}

		// An SO with any recorded POS payment cannot be deleted; the payment must be removed or
		// the order voided first.
		List<PosTransactionFpo> payments = this.getPOSTransactionRepository().findAllBySOId(soFpo.getId());
		if (!Util.isEmpty(payments)) {
			throw new FBException("This sales order cannot be deleted because it has an associated payment. Try deleting the payment first or void the order.");
		}

		// Items are deleted before the order row, and picks are cleaned up afterwards, so
		// item-level checks can abort the whole transaction before anything at order level is
		// touched.
		for(SalesOrderItemFpo soItemFpo :  soItemFpoList) {
			this.deleteSoItem(soItemFpo);
		}

		this.logicPick.cleanUpPicks();
		this.logicMemo.deleteMemos(RecordTypeConst.SO, soFpo.getId());

		this.deleteAndFireEvent(soFpo);
	}


	@FbReadOnlyTransactional
	public List<RegisterFpo> getRegisterList() {
		return this.getRegisterRepository().getRegisterList();
	}


	@FbTransactional
	public boolean productDeleting(int productId) {

		for(QuickListItemFpo quickListItemFpoList : this.getQuickListItemRepository().findAllByProductId(productId)) {
			try {
				this.getQuickListItemRepository().delete(quickListItemFpoList);
			}
			catch (HibernateException e) {
				FBLogger.error("Caught exception while trying to delete Quick List item: " + quickListItemFpoList.getId() + " Message: " + e.getMessage(), e);
				// Stops at the first failed delete and reports false; items already deleted in
				// this loop remain deleted unless the surrounding transaction rolls back.
				return false;
			}
		}

		return true;
	}


	@FbTransactional
	public String getNextNumber(String property) {
		String number = this.logicSysProperties.getIncProperty(property);

		// An empty property value means no numbering is configured, so null is returned instead of
		// looping.
		if (Util.isEmpty(number)) {
			return null;
		}

		// Keeps drawing from the incrementing property until the number does not clash with an
		// existing SO; id 0 means no order is excluded from the uniqueness check.
		while (!this.getSoRepository().isSONumUnique(0, number)) {
			number = this.logicSysProperties.getIncProperty(property);
		}

		return number;
	}


	@FbTransactional
	public SalesOrderFpo saveAndFireEvent(SalesOrderFpo soFpo) {
		soFpo = this.getSoRepository().save(soFpo);
		fireModuleChangedEvent(soFpo, FishbowlModule.SO);
		return soFpo;
	}

	@FbTransactional
	public SalesOrderRest createSalesOrderRest(SalesOrderRest soRest) throws FBException {
		SO so = this.validatorSalesOrder.createSo(soRest);
		so = this.saveSo(so);
		final ReferenceObjectRest locationGroupRef = this.validateLocationGroupAccess(so.getSoFpo().getLocationGroupId());

		return this.buildSalesOrderRest(so, locationGroupRef);
	}

	private void deleteAndFireEvent(SalesOrderFpo soFpo) {
		this.getSoRepository().delete(soFpo);
		this.fireModuleChangedEvent(soFpo, FishbowlModule.SO);
	}


	@FbTransactional
	public List<PosTransactionFpo> updatePosTransactions(List<PosTransactionFpo> posTransactionList) {
		for (PosTransactionFpo posTransactionFpo : posTransactionList) {
			PaymentMethodFpo paymentMethodFpo = this.logicPayment.getPaymentMethod(posTransactionFpo.getPaymentMethodId());

			// Confirmation text is cleared for credit card payments before saving, so it is never
			// stored for that payment type.
			if (paymentMethodFpo != null && paymentMethodFpo.isCreditCardType()) {
				posTransactionFpo.setConfirmation("");
			}

			posTransactionFpo.setUserId(this.getUserID());
			this.logicPayment.saveAndFire(posTransactionFpo);
		}
		return posTransactionList;
	}

	/**
	 * Delete a Register record
	 *
	 * @param registerId
	 */
	@FbTransactional
	public void deleteRegister(int registerId) {
		this.getRegisterRepository().delete(this.getRegisterRepository().findById(registerId));

		ServerCache.removeCacheObject(CacheListType.CASH_REGISTER, registerId);
	}

	/**
	 * Update a Register record
	 *
	 * @param agrt
	 * @return
	 */
	@FbTransactional
	public RegisterFpo updateRegister(DefaultListItem agrt) {
		RegisterFpo registerFpo;
		// An id of 0 means a new register; any other id must already exist.
		if (agrt.getID() == 0)
		{
			registerFpo = new RegisterFpo();
		}
		else
		{
			registerFpo = this.getRegisterRepository().findById(agrt.getID());
		}

		registerFpo.setName(agrt.toString());

		// The register's own id is passed so that renaming it to its current name does not count
		// as a duplicate.
		if (!this.getRegisterRepository().isRegisterNameUnique(registerFpo.getId(), registerFpo.getName())) {
			throw new ExceptionMainFree(CodeObjectConst.REGISTER, CodeErrorConst.DB_DUPLICATE, registerFpo.getName());
		}

		RegisterFpo savedRegisterFpo = this.getRegisterRepository().save(registerFpo);

		// The saved instance goes into the cache so that a new register carries its generated id.
		ServerCache.addCacheObject(CacheListType.CASH_REGISTER, savedRegisterFpo);
		return savedRegisterFpo;
	}

	@FbReadOnlyTransactional
	public boolean isCustomerPoNumUnique(int id, String orderNum) {
		return this.getSoRepository().isCustomerPONumUnique(id, orderNum);
	}

	@FbReadOnlyTransactional
	public String getRegisterName(int registerId) {
		// A non-positive id means no register and gives an empty name instead of a lookup.
		if (registerId <= 0 )
		{
			return "";
		}

		RegisterFpo registerFpo = this.getRegisterRepository().findById(registerId);
		return registerFpo.getName();
	}

	@FbTransactional
	public SO setSoDetails(SO so, RMA rma) {
		boolean isDetailsFromDefault = SystemPropertyConst.RMA_SO_DETAILS_FROM_DEFAULT.getBoolean();

		if (SystemPropertyConst.RMA_USE_RMA_NUM.getBoolean()) {

			String soNum = "RMA " + rma.getNumber();
			// Keeps incrementing until no other SO (excluding this one) holds the number, so an
			// RMA that already produced an SO gets "RMA 5-02", "RMA 5-03" and so on.
			while(!this.getSoRepository().isSONumUnique(so.getSoFpo().getId(), soNum)) {
				soNum = LogicSalesOrder.incrementOrderNumber(soNum);
			}

			so.getSoFpo().setNum(soNum);
		}

		int locationGroupId = 0;
		// Copies ship, bill and terms details from the first RMA item that is linked to an
		// existing SO, then stops at that one.
		if (!isDetailsFromDefault) {
			for (RMAItem rmaItem : rma.getRMAItemList()) {
				// link type 20: RMA item to SO item
				List<ObjectToObjectFpo> linkList = this.getObjectToObjectRepository().findByRecord1Table2AndType(RecordTypeConst.RMA_ITEM.getId(), rmaItem.getRMAItemID(), RecordTypeConst.SO_ITEM.getId(), 20);
				if (linkList.isEmpty()) {
					continue;
				}

				SalesOrderItemFpo salesOrderItemFpo = this.getSoItemRepository().findById(linkList.getFirst().getRecordId2());
				SalesOrderFpo soFpo = this.getSoRepository().findById(salesOrderItemFpo.getSoId());
				if (soFpo == null) {
					continue;
				}

				if (PropertyUtil.isUs()) {
					so.setTaxRateId(soFpo.getTaxRateId());
				}

				so.setSalesmanId(soFpo.getSalesmanId());
				so.getSoFpo().setCustomerContact(soFpo.getCustomerContact());
				so.getSoFpo().setPaymentTermsId(soFpo.getPaymentTermsId());
				so.getSoFpo().setShipTermsId(soFpo.getShipTermsId());
				so.getSoFpo().setCarrierId(soFpo.getCarrierId());
				so.getSoFpo().setCarrierServiceId(soFpo.getCarrierServiceId());
				so.getSoFpo().setShipToName(soFpo.getShipToName());
				so.getSoFpo().setShipToAddress(soFpo.getShipToAddress());
				so.getSoFpo().setShipToCity(soFpo.getShipToCity());
				so.getSoFpo().setShipToStateId(soFpo.getShipToStateId());
				so.getSoFpo().setShipToCountryId(soFpo.getShipToCountryId());
				so.getSoFpo().setShipToZip(soFpo.getShipToZip());
				so.getSoFpo().setShipToResidential(soFpo.isShipToResidential());
				so.getSoFpo().setBillToName(soFpo.getBillToName());
				so.getSoFpo().setBillToAddress(soFpo.getBillToAddress());
				so.getSoFpo().setBillToCity(soFpo.getBillToCity());
				so.getSoFpo().setBillToStateId(soFpo.getBillToStateId());
				so.getSoFpo().setBillToCountryId(soFpo.getBillToCountryId());
				so.getSoFpo().setBillToZip(soFpo.getBillToZip());

				locationGroupId = soFpo.getLocationGroupId();
				break;
			}
		}

		CustomerFpo customer = this.getCustomerRepository().findById(rma.getCustomerID());
		// Payment terms and class always come from the customer, overriding any terms copied from
		// the linked order above.
		so.getSoFpo().setPaymentTermsId(customer.getDefaultPaymentTermsId());
		so.setQbClassId(customer.getQbClassId());

		// A setting of 10 prefers the linked order's location group; otherwise the RMA's named
		// group wins when present. The user's default group is the last fallback.
		boolean locationGroupFromOrder = SystemPropertyConst.RMA_SO_LG.getInt() == 10;
		String locationGroupName = rma.getLocationGroup();
		LocationGroupFpo locationGroupFpo = null;
		if (locationGroupName != null && (!locationGroupFromOrder || locationGroupId == 0)) {
			locationGroupFpo = this.getLocationGroupRepository().findByName(locationGroupName);
		} else if (locationGroupFromOrder && locationGroupId > 0) {
			locationGroupFpo = this.getLocationGroupRepository().findById(locationGroupId);
		}

		if (locationGroupFpo == null) {
			locationGroupFpo = this.getLocationGroupRepository().findById(this.logicLocationGroup.getDefaultLocationGroupId(getUserID()));
		}

		so.getSoFpo().setLocationGroupId(locationGroupFpo.getId());

		// The location group's class applies only when the customer has no class of its own.
		if (customer.getQbClassId() == 0) {
			QBClassSearch qbClass = (QBClassSearch) CacheListType.QB_CLASS.getFbData(locationGroupFpo.getQbClassId());

			if (qbClass != null) {
				so.setQbClassId(qbClass.getId());
			}
		}

		so.setPriority(PriorityConst.NORMAL);

		return so;
	}



	/**
	 * Derives the next candidate order number from a trailing "-N" suffix; results stay within 25
	 * characters, and callers loop until the number is unique.
	 */
	public static String incrementOrderNumber(String orderNum) {
		// Fallback when there is no numeric suffix: keep at most 22 characters and append "-02" so
		// the result never exceeds 25, e.g. "RMA 100" becomes "RMA 100-02".
		Supplier<String> defaultIncrementer = () -> orderNum.substring(0, Math.min(orderNum.length(), 22)) + "-02";
		final int lastIndex = orderNum.lastIndexOf('-');

		if (lastIndex == -1) { // There is no '-' in the string
			return defaultIncrementer.get();
		}
		String endChars = orderNum.substring(lastIndex + 1);

		int endNumbers;
		try {
			endNumbers = Integer.parseInt(endChars);
		} catch (NumberFormatException ignore) {
			return defaultIncrementer.get();
		}

		// Pads to at least two digits, so "-1" becomes "-02" and "-99" becomes "-100", making the
		// suffix one character longer.
		String incrementedNumbers = "-%02d".formatted(endNumbers + 1);

		// When the incremented suffix would push the number past 25 characters, the suffix
		// overwrites the tail instead of replacing the old suffix, so the result keeps a length of
		// 25 or less. The left side reduces to lastIndex plus the new suffix length; for example
		// "ORDER-09" with lastIndex 5 gives 5 + 3 = 8, which fits, so the fallthrough yields
		// "ORDER-10".
		if (orderNum.length() - (orderNum.length() - lastIndex) + incrementedNumbers.length() > 25) {
			return orderNum.substring(0, orderNum.length() - incrementedNumbers.length()) + incrementedNumbers;
		}

		return orderNum.substring(0, lastIndex) + incrementedNumbers;
	}


	@FbReadOnlyTransactional
	public ArrayList<String[]> getSoItemShipTrack(int soItemId)
	{
		ArrayList<String[]> trackNumList = new ArrayList<>();

		for (ShipmentTrackingTransformer data : this.getShipItemRepository().findShipmentWithTracking(soItemId)) {
			trackNumList.add(new String[]{data.getCarrierName(), data.getTrackingNum()});
		}

		return trackNumList;
	}


	@FbReadOnlyTransactional
	public Map<Object, Object> getSoItemDetails(int productId, int customerId)
	{
		Map<Object, Object> details = new HashMap<>();
		details.put("pricing manager", this.logicPricing.getPricingManager(productId, customerId));

		ProductFpo product = this.getProductRepository().findById(productId);
		details.put("Product", product);

		PartFpo part;
		// A missing product or part is replaced with an empty PartFpo, so callers always find a
		// non-null value under the part key.
		if (product == null)
		{
			part = new PartFpo();
		}
		else {
			part = this.getPartRepository().findById(product.getPartId());
		}

		if (part == null)
		{
			part = new PartFpo();
		}
		details.put(KeyConst.PART, part);

		return details;
	}



	@FbReadOnlyTransactional
	public Map<Object, ArrayList> getSoDetailItems(int soId)
	{
		HashMap<Object, ArrayList> response = new HashMap<>();

		response.put(KeyConst.MEMO_LIST, (ArrayList) this.logicMemo.getMemoList(RecordTypeConst.SO, soId));
		return response;
	}


	@SuppressWarnings("UnusedAssignment")
	@FbReadOnlyTransactional
	public  String getSoFromCustomerSo(String soNum)
	{
		SalesOrderFpo soFpo = this.getSoRepository().findByNum(soNum);
		if (soFpo == null)
		{
			return null;
		}
		else
		{
			List<SalesOrderItemFpo> soItemList = this.getSoItemRepository().findAllBySOId(soFpo.getId());
			// Returns the order number only when at least one item is a drop ship; otherwise null.
			for (SalesOrderItemFpo soItem : soItemList) {
				SOItemTypeConst SOITypeFC = SOItemTypeConst.getConstant(soItem.getTypeId());
				if (SOITypeFC == SOItemTypeConst.DROP_SHIP) {
					return soFpo.getNum();
				}
			}

		}
		return null;
	}


	@FbReadOnlyTransactional
	public SalesOrderItemFpo getRmaItem(RMAItemLink rmaItemLink) {
		return this.getSoItemRepository().findById(rmaItemLink.getToRecord());
	}


	private void deleteSoItem(SalesOrderItemFpo soItemFpo) throws FBException {
		List<ManufactureOrderItemFpo> moItemList = this.getManufactureOrderItemRepository().findAllBySoItemId(soItemFpo.getId());
		// Fulfilled MO items other than notes block the delete; otherwise every linked MO item is
		// removed along with it.
		boolean includesFullfilled = moItemList.stream()
				.anyMatch(moItem -> moItem.getStatusId() == MOItemStatusConst.FULFILLED.getId()
						&& moItem.getTypeId() != BOMItemTypeConst.NOTE.getId());
		if (includesFullfilled) {
			throw new FBException("This Sales Order is currently linked to a Manufacture Order and cannot be edited unless the associated Manufacture Order is either unissued or unlinked from this Sales Order.");
		}

		// Then perform rest of deletion.
		this.logicManufactureOrder.deleteMoItems(moItemList, true);

		for (PickItemFpo pickItem : this.getPickItemRepository().findAllBySoItemId(soItemFpo.getId())) {
			// A finished pick blocks deletion, but pick items removed earlier in this loop have
			// already been deleted, so the transaction must roll back on the exception.
			if (pickItem.getStatusId() == PickItemStatusConst.FINISHED.getId())
			{
				throw new FBException("SO Item has a Fulfilled Pick. Cannot delete.");
			}
			else
			{
				this.getPickItemRepository().delete(pickItem);
			}
		}

		// link type 30: kit links of the SO item
		for (ObjectToObjectFpo kitLink : this.getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), soItemFpo.getId(), 30)) {
			this.getObjectToObjectRepository().delete(kitLink);
		}

		// link type 20: RMA item links to the SO item
		for (ObjectToObjectFpo rmaLink : this.getObjectToObjectRepository().findByRecord2AndType(RecordTypeConst.SO_ITEM.getId(), soItemFpo.getId(), 20)) {
			this.getObjectToObjectRepository().delete(rmaLink);
		}

		this.logicReceiving.deleteReceiptItemsByOrderItemId(soItemFpo.getSoId(), soItemFpo.getId(), OrderTypeConst.SO.getId());

		this.getSoItemRepository().delete(soItemFpo);
	}


	/**
	 * Load the SO with the given id, or an empty SO when the id is not positive
	 *
	 * @param soId
	 * @param eveModule
	 * @return
	 */
	public static SO loadSO(int soId, BaseModule eveModule) {
		if (eveModule == null) {
			return null;
		}

		SalesOrderFpo soFpo;

		// A non-positive id yields a new, unsaved SalesOrderFpo.
		if (soId > 0) {
			soFpo = eveModule.getSoRepository().findById(soId);
		}
		else {
			soFpo = new SalesOrderFpo();
		}

		return loadSO(soFpo, eveModule);
	}


	public static SO loadSO(SalesOrderFpo soFpo, BaseModule eveModule) {
		SO so = new SO(eveModule, false);
		so.setSoFpo(soFpo);

		List<SalesOrderItemFpo> soItems;

		// Items and the customer are only loaded for a stored order (id > 0); a new order starts
		// with no items.
		if (soFpo.getId() > 0)
		{
			soItems = eveModule.getSoItemRepository().findAllBySOId(soFpo.getId());
		}
		else {
			soItems = new ArrayList<>();
		}

		LogicSalesOrder logicSalesOrder = eveModule.getInstance(LogicSalesOrder.class);
		logicSalesOrder.convertFPOsToSoItems(so, soItems);

		if (soFpo.getId() > 0) {
			CustomerFpo customer = eveModule.getCustomerRepository().findById(soFpo.getCustomerId());
			so.setCustomerName(customer.getName());
			so.setTaxExempt(customer.isTaxExempt());
			so.setCustomerFpo(customer);
		}

		// Loading items may record deletions, and these are cleared so a freshly loaded SO starts
		// with none pending.
		so.clearDeletedItems();

		so.loadBillToAddress();
		so.loadShipToAddress();

		return so;
	}


}
