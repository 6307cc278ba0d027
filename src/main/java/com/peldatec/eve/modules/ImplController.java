/*
 * Gives subclasses one place to reach the injected feature modules and a base module (BaseModule)
 * that every repository accessor, the user id, the Eve instance and module-changed events pass
 * through. The base module is resolved lazily: the first getEveModule call adopts the injected
 * EveMemoModule unless setEveModule has already supplied another one. A later switch redirects
 * every repository accessor at once, so it has to happen before the calls it should affect.
 * attemptAutoMethods stamps a creation date and the last-changed user on FBData objects, and
 * fireModuleChangedEvent reports a changed object's id under a module name. The validate methods
 * turn access answers into FBRestException with HTTP 403 or 404; the location checks look the
 * record up first, then ask the user-to-location-group repository about the current user.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.AccessRights;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.Eve;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.dortevia.entity.AsAccountRepository;
import com.dortevia.entity.AuditRepository;
import com.dortevia.entity.CalCategoryRepository;
import com.dortevia.entity.CalEventRepository;
import com.dortevia.entity.CompanyRepository;
import com.dortevia.entity.DeliveryConfirmationRepository;
import com.dortevia.entity.FbScheduleHistoryRepository;
import com.dortevia.entity.FbScheduleReportParameterRepository;
import com.dortevia.entity.FbScheduleRepository;
import com.dortevia.entity.IntegratedAppRepository;
import com.dortevia.entity.PackageTypeRepository;
import com.dortevia.entity.PaymentMethodRepository;
import com.dortevia.entity.UpsAccountRepository;
import com.dortevia.entity.UpsReturnShipmentRepository;
import com.dortevia.entity.accounting.CostLayerRepository;
import com.dortevia.entity.accounting.PostPoItemRepository;
import com.dortevia.entity.accounting.PostPoRepository;
import com.dortevia.entity.accounting.PostRepository;
import com.dortevia.entity.accounting.PostSoItemRepository;
import com.dortevia.entity.accounting.PostSoRepository;
import com.dortevia.entity.accounting.PostWoItemRepository;
import com.dortevia.entity.accounting.PostWoRepository;
import com.dortevia.entity.accounting.PostXoItemRepository;
import com.dortevia.entity.accounting.PostXoRepository;
import com.dortevia.entity.accounting.QbClassRepository;
import com.dortevia.entity.accounts.AccountGroupRelationRepository;
import com.dortevia.entity.accounts.AccountGroupRepository;
import com.dortevia.entity.accounts.AccountRepository;
import com.dortevia.entity.accounts.AddressRepository;
import com.dortevia.entity.accounts.ContactRepository;
import com.dortevia.entity.accounts.CountryRepository;
import com.dortevia.entity.accounts.StateRepository;
import com.dortevia.entity.bi.BiReportAccessRepository;
import com.dortevia.entity.bi.BiReportRepository;
import com.dortevia.entity.bi.BiScriptRepository;
import com.dortevia.entity.custom.CustomFieldRepository;
import com.dortevia.entity.custom.CustomFieldTypeRepository;
import com.dortevia.entity.custom.CustomListItemRepository;
import com.dortevia.entity.custom.CustomListRepository;
import com.dortevia.entity.custom.CustomIntegerRepository;
import com.dortevia.entity.custom.CustomDecimalRepository;
import com.dortevia.entity.custom.CustomTimeStampRepository;
import com.dortevia.entity.custom.CustomVarCharRepository;
import com.dortevia.entity.customer.CustomerPartRepository;
import com.dortevia.entity.customer.CustomerRepository;
import com.dortevia.entity.customer.CustomerStatusRepository;
import com.dortevia.entity.extra.MemoRepository;
import com.dortevia.entity.general.DataExportRepository;
import com.dortevia.entity.general.ImageRepository;
import com.dortevia.entity.inventory.InventoryLogRepository;
import com.dortevia.entity.inventory.InventoryLogToCostLayerRepository;
import com.dortevia.entity.inventory.PartCostHistoryRepository;
import com.dortevia.entity.inventory.PartToTrackingRepository;
import com.dortevia.entity.inventory.PartTrackingRepository;
import com.dortevia.entity.inventory.SerialNumRepository;
import com.dortevia.entity.inventory.SerialRepository;
import com.dortevia.entity.inventory.TagRepository;
import com.dortevia.entity.inventory.TrackingDateRepository;
import com.dortevia.entity.inventory.TrackingDecimalRepository;
import com.dortevia.entity.inventory.TrackingInfoRepository;
import com.dortevia.entity.inventory.TrackingIntegerRepository;
import com.dortevia.entity.inventory.TrackingTextRepository;
import com.dortevia.entity.inventory.WatchRepository;
import com.dortevia.entity.inventory.XoItemRepository;
import com.dortevia.entity.inventory.XoRepository;
import com.dortevia.entity.manufacturing.BomInstructionItemRepository;
import com.dortevia.entity.manufacturing.BomItemGroupRepository;
import com.dortevia.entity.manufacturing.BomItemRepository;
import com.dortevia.entity.manufacturing.BomItemToLocationRepository;
import com.dortevia.entity.manufacturing.BomRepository;
import com.dortevia.entity.manufacturing.BomToLocationRepository;
import com.dortevia.entity.manufacturing.ManufactureOrderItemRepository;
import com.dortevia.entity.manufacturing.ManufactureOrderRepository;
import com.dortevia.entity.manufacturing.WorkOrderAssignedUsersRepository;
import com.dortevia.entity.manufacturing.WorkOrderInstructionRepository;
import com.dortevia.entity.manufacturing.WorkOrderItemRepository;
import com.dortevia.entity.manufacturing.WorkOrderRepository;
import com.dortevia.entity.misc.ModuleRepository;
import com.dortevia.entity.misc.ObjectToObjectRepository;
import com.dortevia.entity.misc.OrderHistoryRepository;
import com.dortevia.entity.misc.SoItemToMoItemRepository;
import com.dortevia.entity.part.PartCostRepository;
import com.dortevia.entity.part.PartReorderRepository;
import com.dortevia.entity.part.PartRepository;
import com.dortevia.entity.payment.PaymentGatewayRepository;
import com.dortevia.entity.payment.CardOnFileRepository;
import com.dortevia.entity.payment.WalletPaymentRepository;
import com.dortevia.entity.payment.WalletRepository;
import com.dortevia.entity.picking.PickItemRepository;
import com.dortevia.entity.picking.PickRepository;
import com.dortevia.entity.plugin.PluginDataRepository;
import com.dortevia.entity.plugin.PluginInfoRepository;
import com.dortevia.entity.plugin.PluginPropertyRepository;
import com.dortevia.entity.product.KitItemRepository;
import com.dortevia.entity.product.KitOptionRepository;
import com.dortevia.entity.product.ProductRepository;
import com.dortevia.entity.product.ProductToTreeRepository;
import com.dortevia.entity.product.ProductTreeRepository;
import com.dortevia.entity.purchasing.PurchaseOrderItemRepository;
import com.dortevia.entity.purchasing.PurchaseOrderRepository;
import com.dortevia.entity.receiving.ReceiptItemRepository;
import com.dortevia.entity.receiving.ReceiptRepository;
import com.dortevia.entity.reports.ReportParameterRepository;
import com.dortevia.entity.reports.ReportRepository;
import com.dortevia.entity.reports.ReportTreeRepository;
import com.dortevia.entity.sales.AssocPriceRepository;
import com.dortevia.entity.sales.AssocPriceTypeRepository;
import com.dortevia.entity.sales.DiscountRepository;
import com.dortevia.entity.sales.PosTransactionRepository;
import com.dortevia.entity.TransactionRepository;
import com.dortevia.entity.sales.PricingRuleRepository;
import com.dortevia.entity.sales.QuickListItemRepository;
import com.dortevia.entity.sales.QuickListRepository;
import com.dortevia.entity.sales.RegisterRepository;
import com.dortevia.entity.sales.RmaItemRepository;
import com.dortevia.entity.sales.RmaRepository;
import com.dortevia.entity.sales.SalesOrderItemRepository;
import com.dortevia.entity.sales.SalesOrderRepository;
import com.dortevia.entity.setup.CurrencyRepository;
import com.dortevia.entity.setup.DefaultLocationRepository;
import com.dortevia.entity.setup.GuiPropertyRepository;
import com.dortevia.entity.setup.LocationGroupRepository;
import com.dortevia.entity.setup.LocationRepository;
import com.dortevia.entity.setup.PaymentTermsRepository;
import com.dortevia.entity.setup.ShipTermRepository;
import com.dortevia.entity.setup.SysPropertyRepository;
import com.dortevia.entity.setup.SysUserRepository;
import com.dortevia.entity.setup.TaxRateRepository;
import com.dortevia.entity.setup.UomConversionRepository;
import com.dortevia.entity.setup.UomRepository;
import com.dortevia.entity.setup.UserAccessRepository;
import com.dortevia.entity.setup.UserGroupRelationRepository;
import com.dortevia.entity.setup.UserGroupRepository;
import com.dortevia.entity.setup.UserLogRepository;
import com.dortevia.entity.setup.UserPropertiesRepository;
import com.dortevia.entity.setup.UserToLgRepository;
import com.dortevia.entity.shipping.CarrierRepository;
import com.dortevia.entity.shipping.CarrierServiceRepository;
import com.dortevia.entity.shipping.CartonTypeRepository;
import com.dortevia.entity.shipping.FobPointRepository;
import com.dortevia.entity.shipping.ShipCartonRepository;
import com.dortevia.entity.shipping.ShipItemRepository;
import com.dortevia.entity.shipping.ShipRepository;
import com.dortevia.entity.shipping.ShipUpsCartonDetailsRepository;
import com.dortevia.entity.shipping.ShipUpsDetailsRepository;
import com.dortevia.entity.vendor.VendorCostRuleRepository;
import com.dortevia.entity.vendor.VendorPartRepository;
import com.dortevia.entity.vendor.VendorRepository;
import com.dortevia.entity.view.NextOrderViewRepository;
import com.dortevia.entity.view.PaymentViewRepository;
import com.dortevia.entity.view.TagSerialViewRepository;
import com.dortevia.entity.view.TagTrackingViewRepository;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.FBDataAutoMethods;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.rest.data.common.ReferenceObjectRest;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;

/**
 * The ImplController holds the modules and gives access to the repositories.
 */
public abstract class ImplController {

    /**
     * Not autowired, unlike the modules below. It is filled either through setEveModule or lazily
     * from eveMemoModule in getEveModule.
     */
    private BaseModule eveModule;
    @Autowired private AccountingModule accountingModule;
    @Autowired private AddressModule addressModule;
    /**
     * This class has a getter for this field but no setter, so only injection fills it.
     */
    @Autowired private BOMModule bomModule;
    @Autowired private CarrierModule carrierModule;
    @Autowired private CompanyModule companyModule;
    @Autowired private CustomerModule customerModule;
    @Autowired private CustomFieldModule customFieldModule;
    @Autowired private CurrencyModule currencyModule;
    @Autowired private DiscountModule discountModule;
    /**
     * Besides having its own getter, this module is the fallback base module. getEveModule adopts
     * it the first time eveModule is found null, and from then on repository and user-id calls
     * reach it through eveModule.
     */
    @Autowired private EveMemoModule eveMemoModule;
    @Autowired private ImageModule imageModule;
    @Autowired private InventoryModule inventoryModule;
    @Autowired private LocationModule locationModule;
    @Autowired private LocationGroupModule locationGroupModule;
    @Autowired private MemoModule memoModule;
    @Autowired private MOModule moModule;
    @Autowired private PartModule partModule;
    @Autowired private PickModule pickModule;
    @Autowired private POModule poModule;
    @Autowired private PluginModule pluginModule;
    @Autowired private PaymentViewerModule paymentViewerModule;
    @Autowired private PricingModule pricingModule;
    @Autowired private ProductModule productModule;
    @Autowired private QBClassModule qbClassModule;
    @Autowired private ReceivingModule receivingModule;
    @Autowired private ReportHelperModule reportHelperModule;
    @Autowired private ScheduleModule scheduleModule;
    /**
     * Returned by getSetupModule under that name; this class offers no setter for it.
     */
    @Autowired private SettingsModule setupModule;
    @Autowired private ShipModule shipModule;
    @Autowired private SOModule soModule;
    @Autowired private TaxRateModule taxRateModule;
    /**
     * The payment terms repository accessors further down don't read this field; they go through
     * the base module.
     */
    @Autowired private PaymentTermsModule termsModule;
    @Autowired private TOModule toModule;
    @Autowired private UOMModule uomModule;
    @Autowired private UserModule userModule;
    @Autowired private UserGroupModule userGroupModule;
    @Autowired private VendorModule vendorModule;
    @Autowired private WOModule woModule;
    /**
     * Answers the access checks below. Lazy, because the user logic is itself an ImplController.
     */
    @Autowired @Lazy private LogicUser logicUser;
    
    /*** Base Modules ***/
    
    public final BaseModule getEveModule() {
        // The base module falls back to the injected EveMemoModule whenever no other base module
        // has been set. Setting it to null with setEveModule therefore makes the next call fall
        // back again. If both fields are null, this returns null and every repository accessor
        // below fails when it dereferences it.
        if (eveModule == null) {
            // The fallback is assigned, not just returned, so it sticks. A later setEveMemoModule
            // no longer changes the base module until setEveModule(null) clears eveModule again.
            eveModule = eveMemoModule;
        }
        // Returns the stored reference itself, so a caller that keeps it will not see a later
        // setEveModule switch.
        return eveModule;
    }

    /**
     * Every repository getter and setter in this class goes through the base module. After a
     * switch, repositories set on the previous base module are no longer visible here.
     */
    public final void setEveModule(BaseModule eveModule) {
        // Not synchronised. If this controller object is used by several threads at once, a switch
        // here changes the base module for all of them, and a concurrent getEveModule may see
        // either module.
        this.eveModule = eveModule;
    }
    
    /**
     * Also used by hasAccess and validateLocationGroupAccess, so those checks apply to whichever
     * user the current base module reports.
     */
    public final int getUserID() {
        // The user id comes from whichever base module is current, so it changes if setEveModule
        // switches modules.
        return getEveModule().getUserID();
    }

    /*** Specific Modules ***/
    
    public final AccountingModule getAccountingModule() {
        // Returns the field as it stands, which is null before injection or after
        // setAccountingModule(null).
        return accountingModule;
    }

    /**
     * Replaces only this controller's reference; the injected bean and any other holder of it are
     * untouched. Because the method is final, no subclass can intercept the swap.
     */
    public final void setAccountingModule(AccountingModule accountingModule) {
        this.accountingModule = accountingModule;
    }
    
    public final AddressModule getAddressModule() {
        return addressModule;
    }

    /**
     * Accepts null without a check, after which getAddressModule returns null. The address
     * repository accessors near the end read from the base module and are not affected.
     */
    public final void setAddressModule(AddressModule addressModule) {
        this.addressModule = addressModule;
    }
    
    /**
     * Only injection fills this field; the BOM repositories are read separately from the base
     * module.
     */
    public final BOMModule getBomModule() {
        return bomModule;
    }
    
    public final CarrierModule getCarrierModule() {
        return carrierModule;
    }

    /**
     * Subclasses read the module through getCarrierModule, so the swap takes effect on their next
     * call, while references they already hold keep the old module.
     */
    public final void setCarrierModule(CarrierModule carrierModule) {
        this.carrierModule = carrierModule;
    }

    /**
     * There is no setter for this module. getCompanyRepository, further down, reads from the base
     * module instead of this field.
     */
    public final CompanyModule getCompanyModule() {
        return companyModule;
    }
    
    /**
     * Like every repository accessor here, this reads from the base module, so the result follows
     * setEveModule switches.
     */
    public final CostLayerRepository getCostLayerRepository() {
        return getEveModule().getCostLayerRepository();
    }

    /**
     * Stored in the base module, not in this controller, so it is lost from view if the base
     * module is later switched.
     */
    public final void setCostLayerRepository(CostLayerRepository costLayerRepository) {
        // Resolving the base module first may itself adopt eveMemoModule, so when no other base
        // module was set, the repository is passed to the memo module.
        getEveModule().setCostLayerRepository(costLayerRepository);
    }

    /**
     * Nothing is cached in this controller, so two calls separated by setEveModule can return
     * different repositories.
     */
    public final SysUserRepository getSysUserRepository() {
        return getEveModule().getSysUserRepository();
    }

    public final void setSysUserRepository(SysUserRepository sysUserRepository) {
        getEveModule().setSysUserRepository(sysUserRepository);
    }
    
    /**
     * Filled only by injection. setCurrencyRepository further down changes the base module's
     * repository, not this module.
     */
    public final CurrencyModule getCurrencyModule() {
        return currencyModule;
    }
    
    public final CustomFieldModule getCustomFieldModule() {
        return customFieldModule;
    }

    /**
     * Swaps the custom field module for this controller only. The custom field repositories below
     * are read from the base module, so they don't change with it.
     */
    public final void setCustomFieldModule(CustomFieldModule customFieldModule) {
        this.customFieldModule = customFieldModule;
    }
    
    public final CustomerModule getCustomerModule() {
        return customerModule;
    }

    public final void setCustomerModule(CustomerModule customerModule) {
        this.customerModule = customerModule;
    }
    
    /**
     * @return the DiscountModule
     */
    public final DiscountModule getDiscountModule() {
    	// Only injection fills this field. The discount repository getter and setter go through
    	// the base module instead.
    	return discountModule;
    }
    
    public final EveMemoModule getEveMemoModule() {
        // Returns the injected memo module even when setEveModule has made another module the
        // base, so the result can differ from getEveModule().
        return eveMemoModule;
    }

    public final void setEveMemoModule(EveMemoModule eveMemoModule) {
        // This only changes the fallback. If getEveModule already adopted the previous memo
        // module, eveModule keeps pointing at it, so to make the new module the base, eveModule
        // must also be cleared with setEveModule(null) or set directly.
        this.eveMemoModule = eveMemoModule;
    }
    
    public final ImageModule getImageModule() {
        return imageModule;
    }
    
    public final InventoryModule getInventoryModule() {
        return inventoryModule;
    }
    
    public final void setInventoryModule(InventoryModule inventoryModule) {
        // Takes effect on the next getInventoryModule call. The inventory log, serial and tag
        // repositories come from the base module and stay as they are.
        this.inventoryModule = inventoryModule;
    }
    
    public final LocationModule getLocationModule() {
        // The location checks at the end of this class don't use this module; they read the
        // location repository from the base module.
        return locationModule;
    }
    
    public final LocationGroupModule getLocationGroupModule() {
        // validateLocationGroupAccess doesn't consult this module; it looks groups up through
        // getLocationGroupRepository on the base module.
        return locationGroupModule;
    }
    
    public final MemoModule getMemoModule() {
        // This is separate from getEveMemoModule. The memo repository accessors near the end read
        // from the base module rather than from this field.
        return memoModule;
    }
    
    public final MOModule getMoModule() {
        return moModule;
    }
    
    public final void setMoModule(MOModule moModule) {
        // Replaces the injected module for this controller only. Manufacture order repositories
        // below are read from the base module and don't follow this swap.
        this.moModule = moModule;
    }
    
    public final PartModule getPartModule() {
        return partModule;
    }

    public final void setPartModule(PartModule partModule) {
        // Part, part cost and part tracking repositories are read from the base module, so they
        // are unaffected by a swap here.
        this.partModule = partModule;
    }

    public final PickModule getPickModule() {
        return pickModule;
    }

    public final void setPickModule(PickModule pickModule) {
        // The pick repository and pick item repository setters further down write to the base
        // module instead of touching this field.
        this.pickModule = pickModule;
    }
    
    public final POModule getPoModule() {
        // Purchase order data is reachable two ways: through this injected module, and through
        // getPoRepository and getPoItemRepository on the base module.
        return poModule;
    }
    
    public final PluginModule getPluginModule() {
        return pluginModule;
    }
   
    public final PaymentViewerModule getPaymentViewerModule() {
    	return paymentViewerModule;
    }
    
    public final PricingModule getPricingModule() {
        // There is no setter here. Pricing rules are read separately through
        // getPricingRuleRepository on the base module.
        return pricingModule;
    }
    
    /**
     * @return the ProductModule
     */
    public final ProductModule getProductModule() {
    	return productModule;
    }
    
    /**
     * @param productModule to set the ProductModule to
     */
    public final void setProductModule(final ProductModule productModule) {
    	// The final modifier on the parameter only stops reassignment inside this method; the
    	// field itself stays replaceable.
    	this.productModule = productModule;
    }
    
    /**
     * @return the QBClassModule
     */
    public final QBClassModule getQbClassModule() {
    	return qbClassModule;
    }
    
    /**
     * @param qbClassModule to set the QBClassModule to
     */
    public final void setQbClassModule(QBClassModule qbClassModule) {
    	// Only this controller's reference changes. getQbClassRepository still reads the base
    	// module's repository.
    	this.qbClassModule = qbClassModule;
    }

	public final ReceivingModule getReceivingModule() {
        return receivingModule;
    }
    
    public final ReportHelperModule getReportHelperModule() {
        return reportHelperModule;
    }
    
    public final ScheduleModule getScheduleModule() {
        // The schedule, schedule history and schedule report parameter repositories sit on the
        // base module; this field is only the injected module.
        return scheduleModule;
    }
    
    public final ShipModule getShipModule() {
        return shipModule;
    }
    
    public final void setShipModule(ShipModule shipModule) {
        // The ship, ship item and carton repositories further down are reached through the base
        // module and keep their values when this module is swapped.
        this.shipModule = shipModule;
    }
    
    public final SOModule getSoModule() {
        return soModule;
    }
    
    public final SettingsModule getSetupModule() {
        // Returns the SettingsModule held in setupModule. Only injection fills it.
        return setupModule;
    }

    public final TaxRateModule getTaxRateModule() {
        return taxRateModule;
    }
    
    public final PaymentTermsModule getTermsModule() {
        return termsModule;
    }
    
    public final TOModule getToModule() {
        return toModule;
    }

    public final UOMModule getUomModule() {
        return uomModule;
    }
    
    public final void setUomModule(UOMModule uomModule) {
        // getUomRepository and getUomConversionRepository come from the base module, so this swap
        // leaves them unchanged.
        this.uomModule = uomModule;
    }
    
    public final UserModule getUserModule() {
        // hasAccess doesn't consult this module; its answer comes from logicUser.
        return userModule;
    }
    
    public final UserGroupModule getUserGroupModule() {
        return userGroupModule;
    }

    public final VendorModule getVendorModule() {
        return vendorModule;
    }
    
    public final void setVendorModule(VendorModule vendorModule) {
        this.vendorModule = vendorModule;
    }

    public final WOModule getWoModule() {
        // This is the last of the module getters. Everything after it reads from or writes to the
        // base module instead of a field of this class.
        return woModule;
    }

    /*** Repositories ***/
    
    public final AuditRepository getAuditRepository() {
    	// None of the repository accessors caches its result. Each call reaches getEveModule anew
    	// and may trigger the memo-module fallback there.
    	return getEveModule().getAuditRepository();
    }

    public final AssocPriceRepository getAssocPriceRepository() {
        // Associated prices come from the base module; their types are read through
        // getAssocPriceTypeRepository further down.
        return getEveModule().getAssocPriceRepository();
    }

    public final CustomListRepository getCustomListRepository() {
    	// Getter only. The custom list items further down have both a getter and a setter.
    	return getEveModule().getCustomListRepository();
    }
    
    public final CustomFieldRepository getCustomFieldRepository() {
    	return getEveModule().getCustomFieldRepository();
    }
    
    public final void setCustomFieldRepository(
    		final CustomFieldRepository customFieldRepository) {
    	// Nothing is kept in this controller; the value goes straight to the current base module's
    	// setter.
    	getEveModule().setCustomFieldRepository(customFieldRepository);
    }
    
    public final CustomFieldTypeRepository getCustomFieldTypeRepository() {
    	return getEveModule().getCustomFieldTypeRepository();
    }    
    
	/**
	 * Delegates to the current base module, like every repository accessor in this class.
	 */
	public final XoItemRepository getXoItemRepository() {
		return getEveModule().getXoItemRepository();
	}    
    
    public final PickItemRepository getPickItemRepository() {
        // The pick item and pick repositories come from the base module; the injected PickModule
        // field is a separate path.
        return getEveModule().getPickItemRepository();
    }
    
    public final void setPickItemRepository(final PickItemRepository pickItemRepository) {
    	// Whatever module getEveModule resolves at this moment receives the repository. Calling
    	// setEveModule afterwards means getPickItemRepository reads from a different module.
    	getEveModule().setPickItemRepository(pickItemRepository);
    }
    
	/**
	 * Returns the same base-module repository as getPosTransactionRepository.
	 */
	public final PosTransactionRepository getPOSTransactionRepository() {
		return getEveModule().getPosTransactionRepository();
	}
	
	/**
	 * Writes the same base-module slot as setPosTransactionRepository, so the last call of either
	 * one wins.
	 */
	public final void setPOSTransactionRepository(
			final PosTransactionRepository posTransactionRepository) {
		getEveModule().setPosTransactionRepository(posTransactionRepository);
	}
  
	public final ProductRepository getProductRepository() {
		return getEveModule().getProductRepository();
	}
	
	public final void setProductRepository(final ProductRepository productRepository) {
		// Only the product repository is replaceable from here. The product tree and
		// product-to-tree repositories below have getters only.
		getEveModule().setProductRepository(productRepository);
	}
	
	public final ProductTreeRepository getProductTreeRepository() {
		return getEveModule().getProductTreeRepository();
	}
	
	public final ProductToTreeRepository getProductToTreeRepository() {
		return getEveModule().getProductToTreeRepository();
	}

    /**
     * @return the UpsReturnShipmentRepository
     */
    public final UpsReturnShipmentRepository getUpsReturnShipmentRepository() {
    	return getEveModule().getUpsReturnShipmentRepository();
    }
    
    public final AccountRepository getAccountRepository() {
    	// Getter only here, while the account group repositories below have setters too.
    	return getEveModule().getAccountRepository();
    }

    public final AccountGroupRepository getAccountGroupRepository() {
    	return getEveModule().getAccountGroupRepository();
    }

    public final void setAccountGroupRepository(final AccountGroupRepository accountGroupRepository) {
    	// Goes to the base module current at call time, so it must follow any setEveModule call
    	// that should receive it.
    	getEveModule().setAccountGroupRepository(accountGroupRepository);
    }
    
    public final AccountGroupRelationRepository getAccountGroupRelationRepository() {
    	return getEveModule().getAccountGroupRelationRepository();
    }

    public final void setAccountGroupRelationRepository(final AccountGroupRelationRepository accountGroupRelationRepository) {
    	getEveModule().setAccountGroupRelationRepository(accountGroupRelationRepository);
    }

    public final BomRepository getBomRepository() {
    	// The BOM item, instruction, group and location repositories below have no setters on this
    	// class; only this one does.
    	return getEveModule().getBomRepository();
    }

    public final void setBomRepository(final BomRepository bomRepository) {
    	getEveModule().setBomRepository(bomRepository);
    }
    
    public final IntegratedAppRepository getIntegratedAppRepository() {
    	return getEveModule().getIntegratedAppRepository();
    }
    
    public final BomItemRepository getBomItemRepository() {
    	return getEveModule().getBomItemRepository();
    }

    public final BomInstructionItemRepository getBomInstructionItemRepository() {
    	return getEveModule().getBomInstructionItemRepository();
    }
    
    public final BomItemGroupRepository getBomItemGroupRepository() {
    	return getEveModule().getBomItemGroupRepository();
    }

    public final BomToLocationRepository getBomToLocationRepository() {
    	return getEveModule().getBomToLocationRepository();
    }

    public final BomItemToLocationRepository getBomItemToLocationRepository() {
    	return getEveModule().getBomItemToLocationRepository();
    }
    
    public final CarrierRepository getCarrierRepository() {
    	return getEveModule().getCarrierRepository();
    }

    public final void setCarrierRepository(
    		final CarrierRepository carrierRepository) {
    	// Together with setCarrierServiceRepository below, this can replace the carrier data the
    	// base module hands out, independent of the injected CarrierModule.
    	getEveModule().setCarrierRepository(carrierRepository);
    }
    
    public final CarrierServiceRepository getCarrierServiceRepository() {
    	return getEveModule().getCarrierServiceRepository();
    }

    public final void setCarrierServiceRepository(
    		final CarrierServiceRepository carrierServiceRepository) {
    	getEveModule().setCarrierServiceRepository(carrierServiceRepository);
    }
    
	public final ShipRepository getShipRepository() {
		return getEveModule().getShipRepository();
	}

	public final void setShipRepository(final ShipRepository shipRepository) {
		// The ship, ship item and carton repositories are separate slots on the base module;
		// replacing this one leaves getShipItemRepository and getShipCartonRepository as they
		// were.
		getEveModule().setShipRepository(shipRepository);
	}

	public final ShipItemRepository getShipItemRepository() {
		return getEveModule().getShipItemRepository();
	}
	
	public final void setShipItemRepository(
			final ShipItemRepository shipItemRepository) {
		getEveModule().setShipItemRepository(shipItemRepository);
	}    
    
    public final ShipCartonRepository getShipCartonRepository() {
    	// Getter only, so the carton repository changes only when the base module does.
    	return getEveModule().getShipCartonRepository();
    }
    
    public final ShipTermRepository getShipTermRepository() {
    	return getEveModule().getShipTermRepository();
    }
    
    public final void setShipTermRepository(
    		final ShipTermRepository shipTermRepository) {
    	getEveModule().setShipTermRepository(shipTermRepository);
    }

    public final CompanyRepository getCompanyRepository() {
    	// Not the same path as getCompanyModule: this reads the base module's repository, not the
    	// injected module.
    	return getEveModule().getCompanyRepository();
    }
    
    public final void setCompanyRepository(
    		final CompanyRepository companyRepository) {
    	getEveModule().setCompanyRepository(companyRepository);
    }
    
	public final QuickListRepository getQuickListRepository() {
		return getEveModule().getQuickListRepository();
	}
	
	public final void setQuickListRepository(final QuickListRepository repository) {
		// The parameter is named plainly repository here and in setQuickListItemRepository; both
		// still write to the base module like every other repository setter.
		getEveModule().setQuickListRepository(repository);
	}
	
	public final QuickListItemRepository getQuickListItemRepository() {
		return getEveModule().getQuickListItemRepository();
	}
	
	public final void setQuickListItemRepository(
			final QuickListItemRepository repository) {
		getEveModule().setQuickListItemRepository(repository);
	}
	
    public final QbClassRepository getQbClassRepository() {
    	// Read from the base module and independent of the QBClassModule field, which
    	// setQbClassModule replaces separately.
    	return getEveModule().getQbClassRepository();
    }

    public final void setQbClassRepository(
    		final QbClassRepository qbClassRepository) {
    	getEveModule().setQbClassRepository(qbClassRepository);
    }

    public final ReceiptRepository getReceiptRepository() {
    	// Getter only, while the receipt item repository below can also be set.
    	return getEveModule().getReceiptRepository();
    }

	public final ReceiptItemRepository getReceiptItemRepository() {
    	return getEveModule().getReceiptItemRepository();
	}
	
	public final void setReceiptItemRepository(
			final ReceiptItemRepository receiptItemRepository) {
		getEveModule().setReceiptItemRepository(receiptItemRepository);
	}
	
	public final RegisterRepository getRegisterRepository() {
		return getEveModule().getRegisterRepository();
	}
	   
    public final FbScheduleRepository getScheduleRepository() {
    	// Comes from the base module; the injected ScheduleModule field is not involved.
    	return getEveModule().getScheduleRepository();
    }
    
    public final void setScheduleRepository(final FbScheduleRepository scheduleRepository) {
    	getEveModule().setScheduleRepository(scheduleRepository);
    }

    public final FbScheduleHistoryRepository getScheduleHistoryRepository() {
    	return getEveModule().getScheduleHistoryRepository();
    }
    
    public final void setScheduleHistoryRepository(
    		final FbScheduleHistoryRepository scheduleHistoryRepository) {
    	getEveModule().setScheduleHistoryRepository(scheduleHistoryRepository);
    }
    
    public final TrackingTextRepository getTrackingTextRepository() {
    	// The four tracking value getters (text, date, integer, decimal) are all read from the
    	// base module and have no setters on this class.
    	return getEveModule().getTrackingTextRepository();
    }
    
    public final TrackingDateRepository getTrackingDateRepository() {
    	return getEveModule().getTrackingDateRepository();
    }
    
    public final TrackingIntegerRepository getTrackingIntegerRepository() {
    	return getEveModule().getTrackingIntegerRepository();
    }
    
    public final TrackingDecimalRepository getTrackingDecimalRepository() {
    	return getEveModule().getTrackingDecimalRepository();
    }
    
    public final FbScheduleReportParameterRepository getScheduleReportParameterRepository() {
    	// Getter only; no setter for the schedule report parameters exists on this class.
    	return getEveModule().getScheduleReportParameterRepository();
    }
    
    public final CurrencyRepository getCurrencyRepository() {
    	return getEveModule().getCurrencyRepository();
    }
    
    public final void setCurrencyRepository(
    		final CurrencyRepository currencyRepository) {
    	// Changes the repository on the base module only; the injected CurrencyModule field is not
    	// touched.
    	getEveModule().setCurrencyRepository(currencyRepository);
    }
    
    public final DataExportRepository getDataExportRepository() {
    	return getEveModule().getDataExportRepository();
    }
    
    public final DefaultLocationRepository getDefaultLocationRepository() {
    	// Getter only; default locations change only with the base module.
    	return getEveModule().getDefaultLocationRepository();
    }
    
    public final DiscountRepository getDiscountRepository() {
    	return getEveModule().getDiscountRepository();
    }
    
    public final void setDiscountRepository(
    		final DiscountRepository discountRepository) {
    	// Replaces the base module's repository, not the injected DiscountModule, which has no
    	// setter here.
    	getEveModule().setDiscountRepository(discountRepository);
    }
    
    public final FobPointRepository getFobPointRepository() {
    	return getEveModule().getFobPointRepository();
    }
    
    public final void setFobPointRepository(
    		final FobPointRepository fobPointRepository) {
    	getEveModule().setFobPointRepository(fobPointRepository);
    }

    public final TagRepository getTagRepository() {
    	// The tag, tag serial view and tag tracking view repositories are separate; only the tag
    	// repository can be replaced from this class.
    	return getEveModule().getTagRepository();
    }
    
    public final void setTagRepository(final TagRepository tagRepository) {
    	getEveModule().setTagRepository(tagRepository);
    }
    
    public final TagSerialViewRepository getTagSerialViewRepository() {
    	return getEveModule().getTagSerialViewRepository();
    }
    
    public final TagTrackingViewRepository<?> getTagTrackingViewRepository() {
    	// The wildcard type argument lets callers use the result, but where the type parameter
    	// appears in an argument they can't pass a typed value without a cast.
    	return getEveModule().getTagTrackingViewRepository();
    }
    
    public final NextOrderViewRepository getNextOrderViewRepository() {
    	// Getter only, read from the base module on each call.
    	return getEveModule().getNextOrderViewRepository();
    }
    
    public final TaxRateRepository getTaxRateRepository() {
    	return getEveModule().getTaxRateRepository();
    }
    
    public final void setTaxRateRepository(
    		final TaxRateRepository taxRateRepository) {
    	// Only the base module's repository changes; the injected TaxRateModule keeps its own
    	// state.
    	getEveModule().setTaxRateRepository(taxRateRepository);
    }
    
	public final CustomerPartRepository getCustomerPartRepository() {
		return getEveModule().getCustomerPartRepository();
	}
	
	public final void setCustomerPartRepository(
			final CustomerPartRepository customerPartRepository) {
		getEveModule().setCustomerPartRepository(customerPartRepository);
	}
	
    public final CustomListItemRepository getCustomListItemRepository() {
    	return getEveModule().getCustomListItemRepository();
    }
    
    public final void setCustomListItemRepository(
    		final CustomListItemRepository customListItemRepository) {
    	// Of the custom list repositories, only the items have a setter here; the custom list
    	// itself and the typed custom value repositories below are read-only from this class.
    	getEveModule().setCustomListItemRepository(customListItemRepository);
    }

    public final CustomIntegerRepository getCustomIntegerRepository() {
    	// The four typed custom value getters (integer, decimal, timestamp, varchar) each read
    	// their own base-module repository.
    	return getEveModule().getCustomIntegerRepository();
    }

    public final CustomDecimalRepository getCustomDecimalRepository() {
    	return getEveModule().getCustomDecimalRepository();
    }

    public final CustomTimeStampRepository getCustomTimeStampRepository() {
    	return getEveModule().getCustomTimeStampRepository();
    }

    public final CustomVarCharRepository getCustomVarCharRepository() {
    	return getEveModule().getCustomVarCharRepository();
    }
    
    public final SysPropertyRepository getSysPropertyRepository() {
    	return getEveModule().getSysPropertyRepository();
    }
    
    public final void setSysPropertyRepository(
    		final SysPropertyRepository sysPropertyRepository) {
    	// Goes to the base module current at call time; a base module switched in later keeps its
    	// own system property repository.
    	getEveModule().setSysPropertyRepository(sysPropertyRepository);
    }

    public final PaymentMethodRepository getPaymentMethodRepository() {
    	return getEveModule().getPaymentMethodRepository();
    }
    
    public final PickRepository getPickRepository() {
        // The stray space before the semicolon has no effect; this delegates like the other
        // getters.
        return getEveModule().getPickRepository() ;
    }
    
    public final void setPickRepository(final PickRepository pickRepository) {
    	getEveModule().setPickRepository(pickRepository) ;
    }
     
    public final void setPaymentMethodRepository(
    		final PaymentMethodRepository paymentMethodRepository) {
    	// The payment method setter follows its getter at a distance, with the pick accessors in
    	// between; it still writes the same base-module slot that getPaymentMethodRepository
    	// reads.
    	getEveModule().setPaymentMethodRepository(paymentMethodRepository);
    }
    
    public final PaymentTermsRepository getPaymentTermsRepository() {
    	return getEveModule().getPaymentTermsRepository();
    }

    public final void setPaymentTermsRepository(
    		final PaymentTermsRepository paymentTermsRepository) {
    	// This overload takes a PaymentTermsRepository. Which setPaymentTermsRepository runs is
    	// chosen at compile time by the argument's static type.
    	getEveModule().setPaymentTermsRepository(paymentTermsRepository);
    }
    
    public final PaymentViewRepository getPaymentViewRepository() {
        // The setter for this slot on this class is the PaymentViewRepository overload of
        // setPaymentTermsRepository below.
        return getEveModule().getPaymentViewRepository();
    }
    
    /**
     * This overload takes a PaymentViewRepository and writes it to the base module's payment view
     * repository, not to its payment terms repository.
     */
    public final void setPaymentTermsRepository(
    		final PaymentViewRepository paymentViewRepository) {
    	getEveModule().setPaymentViewRepository(paymentViewRepository);
    }
    
    public final PostWoItemRepository getPostWoItemRepository() {
    	// The posted work order item repository has a getter only, unlike the posted sales order
    	// repository further down.
    	return getEveModule().getPostWoItemRepository();
    }

    public final PartCostRepository getPartCostRepository() {
        return getEveModule().getPartCostRepository();
    }

    public final void setPartCostRepository(
    		final PartCostRepository partCostRepository) {
        // Replaces the base module's part cost repository; the part cost history getter below
        // reads a separate slot and is not affected.
        getEveModule().setPartCostRepository(partCostRepository);
    }
    
    /**
     * @return the PartCostHistoryRepository
     */
    public final PartCostHistoryRepository getPartCostHistoryRepository() {
        return getEveModule().getPartCostHistoryRepository();
    }
    
    public final PartRepository getPartRepository() {
        // The trailing space before the semicolon changes nothing; the part repository comes from
        // the base module like the others.
        return getEveModule().getPartRepository() ;
    }
    
    public final void setPartRepository(final PartRepository partRepository) {
    	getEveModule().setPartRepository(partRepository) ;
    }
    
    public final PostRepository getPostRepository() {
    	// The general posting repository; the posted SO, PO, WO and XO repositories below are
    	// separate slots on the base module.
    	return getEveModule().getPostRepository();
    }
    
    public final void setPostRepository(final PostRepository postRepository) {
    	getEveModule().setPostRepository(postRepository);
    }
    
    public final PosTransactionRepository getPosTransactionRepository() {
    	// getPOSTransactionRepository above reads this same slot.
    	return getEveModule().getPosTransactionRepository();
    }
    
    public final void setPosTransactionRepository(
    		final PosTransactionRepository posTransactionRepository) {
    	// Shares its slot with setPOSTransactionRepository above.
    	getEveModule().setPosTransactionRepository(posTransactionRepository);
    }
    
    public final PostWoRepository getPostWoRepository() {
    	// Getter only, as are the XO posting getters below.
    	return getEveModule().getPostWoRepository();
    }
    
    /**
     * @return the PostXoRepository
     */
    public final PostXoRepository getPostXoRepository() {
    	return getEveModule().getPostXoRepository();
    }
    
    public final PostXoItemRepository getPostXoItemRepository() {
    	return getEveModule().getPostXoItemRepository();
    }
    

    public final PostSoRepository getPostSoRepository() {
        return getEveModule().getPostSoRepository();
    }

    public final void setPostSoRepository(final PostSoRepository postSoRepository) {
        // Among the posting repositories, only the general and SO ones can be set from this class.
        getEveModule().setPostSoRepository(postSoRepository);
    }
    
    public final PostSoItemRepository getPostSoItemRepository() {
        return getEveModule().getPostSoItemRepository();
    }
    
    public final PostPoRepository getPostPoRepository() {
        return getEveModule().getPostPoRepository();
    }
    
    public final PostPoItemRepository getPostPoItemRepository() {
        return getEveModule().getPostPoItemRepository();
    }
    
    public final PluginPropertyRepository getPluginPropertyRepository() {
    	// Getter only; plugin data further down has a setter while plugin properties and plugin
    	// info don't.
    	return getEveModule().getPluginPropertyRepository();
    }

    /**
     * Ends the open transaction part-way through a long job and opens the next one.
     */
    public final TransactionRepository getTransactionRepository() {
    	// This method only returns the base module's transaction repository. Committing or opening
    	// transactions happens in whatever the caller does with it, not in this getter.
    	return getEveModule().getTransactionRepository();
    }
    
    public final PluginInfoRepository getPluginInfoRepository() {
    	return getEveModule().getPluginInfoRepository();
    }

    /**
     * @return the InventoryLogRepository
     */
    public final InventoryLogRepository getInventoryLogRepository() {
    	// Getter only; inventory logs change only with the base module.
    	return getEveModule().getInventoryLogRepository();
    }
    
    /**
     * @return the SerialRepository
     */
    public final SerialRepository getSerialRepository() {
    	// Not the same slot as getSerialNumRepository further down; each reads its own base-module
    	// repository.
    	return getEveModule().getSerialRepository();
    }
    
    /**
     * @return the ObjectToObjectRepository
     */
    public final ObjectToObjectRepository getObjectToObjectRepository() {
    	return getEveModule().getObjectToObjectRepository();
    }
    
    /**
     * @param objectToObjectRepository to set the ObjectToObjectRepository to
     */
    public final void setObjectToObjectRepository(final ObjectToObjectRepository objectToObjectRepository) {
    	// Goes to the base module current at call time, like the other repository setters.
    	getEveModule().setObjectToObjectRepository(objectToObjectRepository);
    }
    
    /**
     * @return the PackageTypeRepository
     */
    public final PackageTypeRepository getPackageTypeRepository() {
    	// Getter only; package types change only with the base module.
    	return getEveModule().getPackageTypeRepository();
    }

    /**
     * Reads the same base-module slot that setShipUpsCartonDetailsRepository writes, despite the
     * different capitalisation of the two method names.
     */
    public final ShipUpsCartonDetailsRepository getShipUPSCartonDetailsRepository() {
       return getEveModule().getShipUpsCartonDetailsRepository();
    }

    public final void setShipUpsCartonDetailsRepository(final ShipUpsCartonDetailsRepository shipUPSCartonDetailsRepository) {
        // Writes the slot that getShipUPSCartonDetailsRepository reads.
        getEveModule().setShipUpsCartonDetailsRepository(shipUPSCartonDetailsRepository);
    }

    public final ShipUpsDetailsRepository getShipUPSDetailsRepository() {
        // Getter only. Unlike the carton details, there is no setter here, so this repository
        // changes only with the base module.
        return getEveModule().getShipUpsDetailsRepository();
    }

    /**
     * @return the locationRepository
     */
    public final LocationRepository getLocationRepository() {
        // Also read by validateLocationAccess(int), so the repository returned here decides which
        // locations that check finds.
        return getEveModule().getLocationRepository();
    }

    /**
     * @param locationRepository to set the locationRepository to
     */
    public final void setLocationRepository(final LocationRepository locationRepository) {
        // Replacing this changes which locations validateLocationAccess(int) can find; when its
        // findById gives null, the check ends in 404.
        getEveModule().setLocationRepository(locationRepository);
    }

    /**
     * @return the locationGroupRepository
     */
    public final LocationGroupRepository getLocationGroupRepository() {
        // validateLocationGroupAccess looks groups up here; when findById gives null for a group,
        // that check ends in 404.
        return getEveModule().getLocationGroupRepository();
    }

    /**
     * @param locationGroupRepository to set the locationGroupRepository to
     */
    public final void setLocationGroupRepository(final LocationGroupRepository locationGroupRepository) {
        // Takes effect for validateLocationGroupAccess on its next call, since that method reads
        // this repository each time rather than caching it.
        getEveModule().setLocationGroupRepository(locationGroupRepository);
    }
    
    /**
     * @return the upsAccountRepository
     */
    public final UpsAccountRepository getUpsAccountRepository() {
        // The UPS account repository has both a getter and a setter, while UPS return shipments
        // above have only a getter.
        return getEveModule().getUpsAccountRepository();
    }

    /**
     * @param upsAccountRepository to set the upsAccountRepository to
     */
    public final void setUpsAccountRepository(final UpsAccountRepository upsAccountRepository) {
        getEveModule().setUpsAccountRepository(upsAccountRepository);
    }
    
    public final PartTrackingRepository getPartTrackingRepository() {
    	// The part tracking, part-to-tracking and part reorder getters have no setters on this
    	// class.
    	return getEveModule().getPartTrackingRepository();
    }
    
    public final PartToTrackingRepository getPartToTrackingRepository() {
    	return getEveModule().getPartToTrackingRepository();
    }
    
    public final PartReorderRepository getPartReorderRepository() {
    	return getEveModule().getPartReorderRepository();
    }
    
    /**
     * @return the WoItemRepository
     */
    public final WorkOrderItemRepository getWoItemRepository() {
    	// The name says WoItem, but it returns a WorkOrderItemRepository, read from the base
    	// module.
    	return getEveModule().getWoItemRepository();
    }
    
    /**
     * @param workOrderItemRepository to set the WoItemRepository to
     */
    public final void setWoItemRepository(final WorkOrderItemRepository workOrderItemRepository) {
    	// Shares its slot with getWoItemRepository; getWorkOrderRepository below reads a separate
    	// one.
    	getEveModule().setWoItemRepository(workOrderItemRepository);
    }
    
    public final WatchRepository getWatchRepository() {
        // Getter only, read from the base module on each call.
        return getEveModule().getWatchRepository();
    }

    public final UomRepository getUomRepository() {
        return getEveModule().getUomRepository();
    }

    public final void setUomRepository(final UomRepository uomRepository) {
    	getEveModule().setUomRepository(uomRepository);
    }
    
    public final XoRepository getXoRepository() {
    	// Along with its setter below, this is one of the few XO accessors that can be replaced;
    	// the XO item getter above is read-only.
    	return getEveModule().getXoRepository();
    }
    
    public final void setXoRepository(final XoRepository xoRepository) {
    	getEveModule().setXoRepository(xoRepository);
    }
    
    public final ManufactureOrderRepository getManufactureOrderRepository() {
    	return getEveModule().getManufactureOrderRepository();
    }
    
    public final void setManufactureOrderRepository(final ManufactureOrderRepository manufactureOrderRepository) {
    	// The injected MOModule field is not affected; only the base module's repository changes.
    	getEveModule().setManufactureOrderRepository(manufactureOrderRepository);
    }
    
    public final ManufactureOrderItemRepository getManufactureOrderItemRepository() {
    	return getEveModule().getManufactureOrderItemRepository();
    }
    
    public final void setManufactureOrderItemRepository(final ManufactureOrderItemRepository manufactureOrderItemRepository) {
    	getEveModule().setManufactureOrderItemRepository(manufactureOrderItemRepository);
    }
    
    public final WorkOrderRepository getWorkOrderRepository() {
    	return getEveModule().getWorkOrderRepository();
    }
    
    public final void setWorkOrderRepository(final WorkOrderRepository workOrderRepository) {
    	// Changes the base module's repository; the injected WOModule field has no setter here and
    	// stays as injected.
    	getEveModule().setWorkOrderRepository(workOrderRepository);
    }
    
    public final CustomerRepository getCustomerRepository() {
    	return getEveModule().getCustomerRepository();
    }

    public final void setCustomerRepository(
    		final CustomerRepository customerRepository) {
    	// The customer status and customer part repositories are separate slots; each has its own
    	// setter.
    	getEveModule().setCustomerRepository(customerRepository);
    }
    
    /**
     * @return the CustomerStatusRepository
     */
    public final CustomerStatusRepository getCustomerStatusRepository() {
    	return getEveModule().getCustomerStatusRepository();
    }
    
    /**
     * @param customerStatusRepository to set the CustomerStatusRepository to
     */
    public final void setCustomerStatusRepository(
    		final CustomerStatusRepository customerStatusRepository) {
    	getEveModule().setCustomerStatusRepository(customerStatusRepository);
    }
    
    public final UserAccessRepository getUserAccessRepository() {
        // Getter only. The access checks in this class don't read it; they use logicUser and the
        // user-to-location-group repository.
        return getEveModule().getUserAccessRepository();
    }
    
    public final UserGroupRepository getUserGroupRepository() {
        return getEveModule().getUserGroupRepository();
    }
        
    public final UserGroupRelationRepository getUserGroupRelationRepository() {
        return getEveModule().getUserGroupRelationRepository();
    }    
    
    public final UserLogRepository getUserLogRepository() {
    	// The user log getter has no setter here, while user properties below do.
    	return getEveModule().getUserLogRepository();
	}
    
    public final UserPropertiesRepository getUserPropertiesRepository() {
    	return getEveModule().getUserPropertiesRepository();
	}

    /**
     * @param userPropertiesRepository to set the UserPropertiesRepository to
     */
    public final void setUserPropertiesRepository(
    		final UserPropertiesRepository userPropertiesRepository) {
    	getEveModule().setUserPropertiesRepository(userPropertiesRepository);
	}
    
	public final UserToLgRepository getUserToLgRepository() {
		// validateLocationGroupAccess asks this repository whether the current user is linked to a
		// group, so it decides who passes those checks.
		return getEveModule().getUserToLgRepository();
	}
	
	/**
	 * @param userToLgRepository the UserToLgRepository to set
	 */
	public final void setUserToLgRepository(final UserToLgRepository userToLgRepository) {
		// A repository set here changes the outcome of every later validateLocationGroupAccess and
		// validateLocationAccess call made through this base module.
		getEveModule().setUserToLgRepository(userToLgRepository);
	}
	
    public final VendorRepository getVendorRepository() {
    	return getEveModule().getVendorRepository();
    }

    public final void setVendorRepository(
    		final VendorRepository vendorRepository) {
    	// Changes the base module's repository only; the injected VendorModule field is separate
    	// and has its own setter above.
    	getEveModule().setVendorRepository(vendorRepository);
    }
    
	public final VendorPartRepository getVendorPartRepository() {
		return getEveModule().getVendorPartRepository();
	}
	
	public final void setVendorPartRepository(
			final VendorPartRepository vendorPartRepository) {
		getEveModule().setVendorPartRepository(vendorPartRepository);
	}
	
	public final void setWalletRepository(final WalletRepository walletRepository) {
		// The setter comes before its getter here, unlike most pairs; both still use the same
		// base-module slot.
		getEveModule().setWalletRepository(walletRepository);
	}
	
    public final WalletRepository getWalletRepository() {
    	return getEveModule().getWalletRepository();
    }
    
	public final void setWalletPaymentRepository(
			final WalletPaymentRepository walletPaymentRepository) {
		// Shares its slot with getWalletPaymentRepository below.
		getEveModule().setWalletPaymentRepository(walletPaymentRepository);
	}
	
    public final WalletPaymentRepository getWalletPaymentRepository() {
    	return getEveModule().getWalletPaymentRepository();
    }

    public final CardOnFileRepository getCardOnFileRepository() {
    	// Getter only; cards on file change only with the base module.
    	return getEveModule().getCardOnFileRepository();
    }

    public final ReportRepository getReportRepository() {
        return getEveModule().getReportRepository();
    }

    public final void setReportRepository(final ReportRepository reportRepository) {
        // The report, report tree and report parameter repositories are separate; the parameter
        // one below has no setter.
        getEveModule().setReportRepository(reportRepository);
    }
    
    public final ContactRepository getContactRepository() {
        return getEveModule().getContactRepository();
    }

    public final void setContactRepository(final ContactRepository contactRepository) {
        // Contacts are kept apart from addresses, each in its own base-module slot with its own
        // setter.
        getEveModule().setContactRepository(contactRepository);
    }

    public final ReportTreeRepository getReportTreeRepository() {
        return getEveModule().getReportTreeRepository();
    }

    public final void setReportTreeRepository(
    		final ReportTreeRepository reportTreeRepository) {
    	getEveModule().setReportTreeRepository(reportTreeRepository);
    }
    
    public final RmaRepository getRmaRepository() {
        return getEveModule().getRmaRepository();
    }

    public final void setRmaRepository(final RmaRepository rmaRepository) {
    	// RMA headers and RMA items below are separate slots, each replaceable on its own.
    	getEveModule().setRmaRepository(rmaRepository);
    }

    public final RmaItemRepository getRmaItemRepository() {
        return getEveModule().getRmaItemRepository();
    }

    public final void setRmaItemRepository(final RmaItemRepository rmaItemRepository) {
    	getEveModule().setRmaItemRepository(rmaItemRepository);
    }
    
    public final ReportParameterRepository getReportParameterRepository() {
    	return getEveModule().getReportParameterRepository();
    }

    public final ModuleRepository getModuleRepository() {
    	// Getter only; modules change only with the base module.
    	return getEveModule().getModuleRepository();
    }

    /**
     * @return the StateRepository
     */
    public final StateRepository getStateRepository() {
    	return getEveModule().getStateRepository();
    }
    
    public final void setStateRepository(final StateRepository stateRepository) {
    	// Goes to the current base module; countries, further down, have their own slot and
    	// setter.
    	getEveModule().setStateRepository(stateRepository);
    }
    
    public final SalesOrderItemRepository getSoItemRepository() {
        return getEveModule().getSoItemRepository();
    }

    public final void setSoItemRepository(
    		final SalesOrderItemRepository salesOrderItemRepository) {
    	// Also changes what getSalesOrderItemRepository returns, since both getters read this same
    	// base-module repository.
    	getEveModule().setSoItemRepository(salesOrderItemRepository);
    }
    
	public final SoItemToMoItemRepository getSoItemToMoItemRepository() {
		return getEveModule().getSoItemToMoItemRepository();
	}
	
	/**
	 * @param soItemToMoItemRepository the soItemToMoItemRepository to set
	 */
	public final void setSoItemToMoItemRepository(final SoItemToMoItemRepository soItemToMoItemRepository) {
		// Writes to the base module current at call time, like every other repository setter here.
		getEveModule().setSoItemToMoItemRepository(soItemToMoItemRepository);
	}
	
    public final CountryRepository getCountryRepository() {
        return getEveModule().getCountryRepository() ;
    }
    
    public final void setCountryRepository(final CountryRepository countryRepository) {
    	// The trailing space before the semicolon has no effect.
    	getEveModule().setCountryRepository(countryRepository) ;
    }
    
    /**
     * @return addressRepository
     */
    public final AddressRepository getAddressRepository() {
        return getEveModule().getAddressRepository();
    }
    
    /**
     * Set the AddressRepository
     * @param addressRepository 
     */
    public final void setAddressRepository(final AddressRepository addressRepository) {
        // Goes to the base module, not to the injected AddressModule, which setAddressModule
        // replaces separately.
        getEveModule().setAddressRepository(addressRepository);
    }	

    /**
     * @return the inventoryLogToCostLayerRepository
     */
    public final InventoryLogToCostLayerRepository getInventoryLogToCostLayerRepository() {
        // Getter only; it is separate from getCostLayerRepository and getInventoryLogRepository.
        return getEveModule().getInventoryLogToCostLayerRepository();
    }

    public final KitItemRepository getKitItemRepository() {
        return getEveModule().getKitItemRepository();
    }

    public final KitOptionRepository getKitOptionRepository() {
        return getEveModule().getKitOptionRepository();
    }
    
    public final PricingRuleRepository getPricingRuleRepository() {
        // Getter only. The injected PricingModule is a separate path with no setter here.
        return getEveModule().getPricingRuleRepository();
    }    
    
    public final SalesOrderRepository getSoRepository() {
        return getEveModule().getSoRepository();
    }

    public final void setSoRepository(final SalesOrderRepository soRepository) {
    	// Affects only the sales order header slot; the item slot changes through
    	// setSoItemRepository.
    	getEveModule().setSoRepository(soRepository);
    }
    
    /**
     * Returns the same repository as getSoItemRepository, since both read the base module's item
     * repository for sales orders.
     */
    public final SalesOrderItemRepository getSalesOrderItemRepository() {
    	return getEveModule().getSoItemRepository();
    }

    public final PurchaseOrderRepository getPoRepository() {
        return getEveModule().getPoRepository();
    }

    public final void setPoRepository(final PurchaseOrderRepository poRepository) {
    	// Together with setPoItemRepository below, this replaces the purchase order data that the
    	// base module hands out, independent of the injected POModule.
    	getEveModule().setPoRepository(poRepository);
    }
    
    public final PurchaseOrderItemRepository getPoItemRepository() {
        return getEveModule().getPoItemRepository();
    }

    public final void setPoItemRepository(
    		final PurchaseOrderItemRepository poItemRepository) {
    	getEveModule().setPoItemRepository(poItemRepository);
    }
    
    public final DeliveryConfirmationRepository getDeliveryConfirmationRepository() {
    	// Getter only; delivery confirmations change only with the base module.
    	return getEveModule().getDeliveryConfirmationRepository();
    }
    
    public final OrderHistoryRepository getOrderHistoryRepository() {
    	return getEveModule().getOrderHistoryRepository();
    }
    
    public final MemoRepository getMemoRepository() {
    	return getEveModule().getMemoRepository();
    }
    
    /**
     * @param memoRepository the MemoRepository to set
     */
    public final void setMemoRepository(final MemoRepository memoRepository) {
    	// Changes the base module's memo repository; neither the injected MemoModule nor
    	// EveMemoModule field is touched.
    	getEveModule().setMemoRepository(memoRepository);
    }
    
    public final TrackingInfoRepository getTrackingInfoRepository() {
        return getEveModule().getTrackingInfoRepository();
    }
    
    public final SerialNumRepository getSerialNumRepository() {
    	// Separate from getSerialRepository above; the two slots are read independently.
    	return getEveModule().getSerialNumRepository();
    }
    
    /**
     * @return the uomConversionRepository
     */
    public final UomConversionRepository getUomConversionRepository() {
        return getEveModule().getUomConversionRepository();
    }

    public final WorkOrderAssignedUsersRepository getWorkOrderAssignedUsersRepository() {
    	// Getter only, read from the base module on each call.
    	return getEveModule().getWorkOrderAssignedUsersRepository();
    }
    
    /**
     * @return the VendorCostRuleRepository
     */
    public final VendorCostRuleRepository getVendorCostRuleRepository() {
    	return getEveModule().getVendorCostRuleRepository();
    }
    
    /**
     * @return the AsAccountRepository
     */
    public final AsAccountRepository getAsAccountRepository() {
    	return getEveModule().getAsAccountRepository();
    }
    
    public final void setAsAccountRepository(final AsAccountRepository asAccountRepository) {
    	// The AS account repository has a setter, while vendor cost rules above have only a
    	// getter.
    	getEveModule().setAsAccountRepository(asAccountRepository);
    }
    
    /**
     * @return the AssocPriceTypeRepository
     */
    public final AssocPriceTypeRepository getAssocPriceTypeRepository() {
    	return getEveModule().getAssocPriceTypeRepository();
    }
    
    /**
     * @return the CalEventRepository
     */
    public final CalEventRepository getCalEventRepository() {
    	return getEveModule().getCalEventRepository();
    }
    
    /**
     * @return the CalCategoryRepository
     */
    public final CalCategoryRepository getCalCategoryRepository() {
    	return getEveModule().getCalCategoryRepository();
    }
    
    /**
     * @param calCategoryRepository the calCategoryRepository to set
     */
    public final void setCalCategoryRepository(final CalCategoryRepository calCategoryRepository) {
    	// Of the calendar repositories, only the category one can be set here; events have a
    	// getter only.
    	getEveModule().setCalCategoryRepository(calCategoryRepository);
    }
    
    /**
     * @return the CartonTypeRepository
     */
    public final CartonTypeRepository getCartonTypeRepository() {
    	return getEveModule().getCartonTypeRepository();
    }
    
    public final void setPluginDataRepository(
    		final PluginDataRepository pluginDataRepository) {
    	// Unlike plugin properties and plugin info, plugin data can be replaced from this class.
    	getEveModule().setPluginDataRepository(pluginDataRepository);
    }
    
    public final PluginDataRepository getPluginDataRepository() {
    	return getEveModule().getPluginDataRepository();
    }
    
    public final void setPaymentGatewayRepository(
    		final PaymentGatewayRepository paymentGatewayRepository) {
    	// The setter comes before its getter here; both use the same base-module slot.
    	getEveModule().setPaymentGatewayRepository(paymentGatewayRepository);
    }
    
    public final PaymentGatewayRepository getPaymentGatewayRepository() {
    	return getEveModule().getPaymentGatewayRepository();
    }
    
    public final GuiPropertyRepository getGuiPropertyRepository() {
        // Getter only; GUI properties change only with the base module.
        return getEveModule().getGuiPropertyRepository();
    }
    
    public final ImageRepository getImageRepository() {
    	return getEveModule().getImageRepository();
    }
    
	/**
	 * @return the BIScriptRepository
	 */
    public final BiScriptRepository getBiScriptRepository() {
    	// The three BI getters have no setters on this class; they change only with the base
    	// module.
    	return getEveModule().getBiScriptRepository();
    }
    
	/**
	 * @return the BiReportRepository
	 */
    public final BiReportRepository getBiReportRepository() {
    	return getEveModule().getBiReportRepository();
    }
    
	/**
	 * @return the BiReportAccessRepository
	 */
    public final BiReportAccessRepository getBiReportAccessRepository() {
    	return getEveModule().getBiReportAccessRepository();
    }

	/**
	 * @return the WorkOrderInstructionRepository
	 */
    public final WorkOrderInstructionRepository getWorkOrderInstructionRepository() {
    	return getEveModule().getWorkOrderInstructionRepository();
    }

	/**
	 * @param workOrderInstructionRepository the workOrderInstructionRepository to set
	 */
    public final void setWorkOrderInstructionRepository(final WorkOrderInstructionRepository workOrderInstructionRepository) {
    	// This is the last repository setter. It goes to the base module current at call time,
    	// like the others.
    	getEveModule().setWorkOrderInstructionRepository(workOrderInstructionRepository);
    }        
        
    /**
     * @return the Eve
     */
    public final Eve getEve() {
        // The Eve instance is taken from the current base module.
        return getEveModule().getEve();
    }
    
    /**
     * Attempt to call Auto Methods on given object.
     * This method will call them only if the object implements {@link FBDataAutoMethods}.
     * @param data 
     */
    protected <T extends FBData> void attemptAutoMethods(final T data) {
        // Only objects implementing FBDataAutoMethods are stamped. Any other FBData, and a null
        // argument (instanceof is false for null), passes through unchanged.
        if (data instanceof FBDataAutoMethods) {
            // The cast can't fail after the instanceof test. data is still used for getId because
            // that method comes from FBData.
            final FBDataAutoMethods newData = (FBDataAutoMethods) data;
            // An id below 1 is taken to mean the object has not been stored yet, so the creation
            // date is set only then. For example, id 0 or -1 gets a new creation date, while id 1
            // or more keeps its existing one.
            if (data.getId() < 1) {
                // Each call makes a fresh Date, so two new objects stamped in one request can
                // differ by a few milliseconds.
                newData.setDateCreated(new Date());
            }
            // Unlike the creation date, the last-changed user is overwritten on every call, new or
            // existing. It is taken from the current base module, so getEveModule() must resolve
            // to a non-null module here.
            newData.setLastChangedUserId(getEveModule().getUserID());
        }
    }
    
    /**
     * Fire a Module changed event for the given object.
     * This method uses the id of the object and the name of the module.
     * @param item to use
     * @param module to use
     */
    protected void fireModuleChangedEvent(final FBData item, 
                                          final Module module) {
    	// Uses the object's id as it is now. For an object not yet stored, that is the id below 1
    	// that attemptAutoMethods treats as new. A null item throws here.
    	fireModuleChangedEvent(item.getId(), module);
    }
    
    /**
     * Fire a Module Changed Event.
     * @param objectId to use
     * @param module to use
     */
	public void fireModuleChangedEvent(final int objectId, 
	                                   final Module module) {
		// Only the module's name is passed on, so two Module instances with the same name produce
		// the same event. A null module throws when its name is read.
		getEveModule().moduleChanged(objectId, module.getName()) ;
	}

    /**
     * Whether the current user has the access right: user id 1 has every right, any other user
     * needs it among the rights of his user groups that the licence allows.
     * @param accessRight to check
     * @return true if the current user has the right
     */
    public boolean hasAccess(final AccessRights accessRight) {
        // The user id is read from the base module before the right's string is read, so a null
        // accessRight ends in NullPointerException rather than a false answer.
        return logicUser.hasAccess(getUserID(), accessRight.getAccessRight());
    }

    /**
     * Refuses the request unless the current user has the access right.
     * @param accessRight the right the request needs
     * @throws FBRestException 403 Forbidden when the user lacks the right
     */
    public void validateAccess(final AccessRights accessRight) throws FBRestException {
        // Asks hasAccess once per call, with nothing cached, so a right granted or withdrawn
        // between requests is picked up on the next check.
        if (!hasAccess(accessRight)) {
            // The message quotes the right's getAccessRight() string, while the detail gives its
            // name(). A caller can match either one, but only the message reads naturally.
            throw new FBRestException(HttpStatus.FORBIDDEN, "Access denied. User does not have the '" + accessRight.getAccessRight() + "' access right.", "Required access right: " + accessRight.name());
        }
    }

    /**
     * Refuses the request unless the current user may change records of the location group.
     * @param locationGroupId of the location group
     * @return the location group's id and name
     * @throws FBRestException 404 Not Found for an unknown group, 403 Forbidden without access
     */
    public ReferenceObjectRest validateLocationGroupAccess(final int locationGroupId) throws FBRestException {
        // Passes false, so a read-only link to the group does not count, and the user needs full
        // access.
        return validateLocationGroupAccess(locationGroupId, false);
    }

    /**
     * Refuses the request unless the current user has access to the location group.
     * @param locationGroupId of the location group
     * @param includeReadOnly true when a read-only link to the group is enough, as when records are only viewed
     * @return the location group's id and name
     * @throws FBRestException 404 Not Found for an unknown group, 403 Forbidden without access
     */
    public ReferenceObjectRest validateLocationGroupAccess(final int locationGroupId, final boolean includeReadOnly) throws FBRestException {
        // Existence is checked before access, so an unknown id gives 404 even for a user with no
        // access to any group.
        final LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(locationGroupId);
        if (locationGroupFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Location group not found.", "Location group ID: " + locationGroupId);
        }
        // The current user comes from the base module, and includeReadOnly is passed through
        // unchanged to the user-to-location-group repository.
        if (!getUserToLgRepository().userHasAccessToLocGrpId(getUserID(), locationGroupId, includeReadOnly)) {
            throw new FBRestException(HttpStatus.FORBIDDEN, "Access denied. User does not have access to the location group.", "Location group ID: " + locationGroupId);
        }
        // The reference is built from the found group's own id and name, not from the argument.
        return new ReferenceObjectRest(locationGroupFpo.getId(), locationGroupFpo.getName());
    }

    /**
     * Refuses the request unless the location exists and the current user may change records of
     * its location group.
     * @param locationId of the location
     * @throws FBRestException 404 Not Found for an unknown location, 403 Forbidden without access
     */
    public void validateLocationAccess(final int locationId) throws FBRestException {
        // A location that findById can't find ends here in 404, before its group is looked at.
        final LocationFpo locationFpo = getLocationRepository().findById(locationId);
        if (locationFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Location not found.", "Location ID: " + locationId);
        }
        // Uses the one-argument group check, so a read-only link to the location's group is not
        // enough. If the group id points at no group, that call throws 404 as well. The returned
        // reference is discarded.
        validateLocationGroupAccess(locationFpo.getLocationGroupId());
    }

    /**
     * As {@link #validateLocationAccess(int)} for the location a request names; a request without
     * a location is refused.
     * @param location the location reference of the request
     * @throws FBRestException 400 Bad Request without a location, else as validateLocationAccess(int)
     */
    public void validateLocationAccess(final ReferenceObjectRest location) throws FBRestException {
        // A null reference is refused before any lookup takes place.
        if (location == null) {
            throw new FBRestException("Must include a location.");
        }
        // Only the id of the reference is used; its other fields are not checked here.
        validateLocationAccess(location.getId());
    }
}
