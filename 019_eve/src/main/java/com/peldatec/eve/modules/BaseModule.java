/*
 * Gives module classes one shared base that holds a Spring-injected reference to each entity
 * repository they use, plus the Eve instance, so a subclass reaches a repository through an
 * inherited getter instead of declaring its own injection point. Spring fills the private fields
 * by reflection after the object is constructed, because @Autowired sits on the fields and not on
 * the setters or on a constructor. Until that injection has run, for example inside a subclass
 * constructor, every getter returns null. The setters only overwrite the field for this one
 * instance, and all but three accessors are final, so subclasses cannot redirect how a repository
 * is reached. No method here queries, caches or validates anything; data access happens only
 * through the repository objects that the getters hand out.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.Eve;
import com.dortevia.entity.AsAccountRepository;
import com.dortevia.entity.CalCategoryRepository;
import com.dortevia.entity.CalEventRepository;
import com.dortevia.entity.CompanyRepository;
import com.dortevia.entity.DeliveryConfirmationRepository;
import com.dortevia.entity.FBScheduleHistoryRepository;
import com.dortevia.entity.FBScheduleReportParameterRepository;
import com.dortevia.entity.FBScheduleRepository;
import com.dortevia.entity.IntegratedAppRepository;
import com.dortevia.entity.PackageTypeRepository;
import com.dortevia.entity.PaymentMethodRepository;
import com.dortevia.entity.PluginDataRepository;
import com.dortevia.entity.PluginPropertyRepository;
import com.dortevia.entity.TransactionRepository;
import com.dortevia.entity.UPSAccountRepository;
import com.dortevia.entity.UPSReturnShipmentRepository;
import com.dortevia.entity.accounting.CostLayerRepository;
import com.dortevia.entity.accounting.PostPORepository;
import com.dortevia.entity.accounting.PostPoItemRepository;
import com.dortevia.entity.accounting.PostRepository;
import com.dortevia.entity.accounting.PostSOItemRepository;
import com.dortevia.entity.accounting.PostSORepository;
import com.dortevia.entity.accounting.PostXOItemRepository;
import com.dortevia.entity.accounting.PostXORepository;
import com.dortevia.entity.accounting.QBClassRepository;
import com.dortevia.entity.accounts.AccountGroupRelationRepository;
import com.dortevia.entity.accounts.AccountGroupRepository;
import com.dortevia.entity.accounts.AccountRepository;
import com.dortevia.entity.accounts.AddressRepository;
import com.dortevia.entity.accounts.ContactRepository;
import com.dortevia.entity.accounts.CountryRepository;
import com.dortevia.entity.accounts.StateRepository;
import com.dortevia.entity.custom.CustomDecimalRepository;
import com.dortevia.entity.custom.CustomFieldRepository;
import com.dortevia.entity.custom.CustomFieldTypeRepository;
import com.dortevia.entity.custom.CustomIntegerRepository;
import com.dortevia.entity.custom.CustomListItemRepository;
import com.dortevia.entity.custom.CustomListRepository;
import com.dortevia.entity.custom.CustomSetRepository;
import com.dortevia.entity.custom.CustomTimeStampRepository;
import com.dortevia.entity.custom.CustomVarCharLongRepository;
import com.dortevia.entity.custom.CustomVarCharRepository;
import com.dortevia.entity.customer.CustomerPartRepository;
import com.dortevia.entity.customer.CustomerRepository;
import com.dortevia.entity.customer.CustomerStatusRepository;
import com.dortevia.entity.extra.MemoRepository;
import com.dortevia.entity.general.DataExportRepository;
import com.dortevia.entity.inventory.InventoryLogRepository;
import com.dortevia.entity.inventory.InventoryLogToCostLayerRepository;
import com.dortevia.entity.inventory.PartToTrackingRepository;
import com.dortevia.entity.inventory.PartTrackingRepository;
import com.dortevia.entity.inventory.PostWOItemRepository;
import com.dortevia.entity.inventory.PostWORepository;
import com.dortevia.entity.inventory.SerialNumRepository;
import com.dortevia.entity.inventory.SerialRepository;
import com.dortevia.entity.inventory.TIInventoryLogRepository;
import com.dortevia.entity.inventory.TIInventoryLogSnRepository;
import com.dortevia.entity.inventory.TagRepository;
import com.dortevia.entity.inventory.TrackingDateRepository;
import com.dortevia.entity.inventory.TrackingDecimalRepository;
import com.dortevia.entity.inventory.TrackingInfoRepository;
import com.dortevia.entity.inventory.TrackingInfoSnRepository;
import com.dortevia.entity.inventory.TrackingIntegerRepository;
import com.dortevia.entity.inventory.TrackingTextRepository;
import com.dortevia.entity.inventory.WatchRepository;
import com.dortevia.entity.inventory.XOItemRepository;
import com.dortevia.entity.inventory.XORepository;
import com.dortevia.entity.manufacturing.BOMItemGroupRepository;
import com.dortevia.entity.manufacturing.BOMItemRepository;
import com.dortevia.entity.manufacturing.BOMItemToLocationRepository;
import com.dortevia.entity.manufacturing.BOMRepository;
import com.dortevia.entity.manufacturing.BOMToLocationRepository;
import com.dortevia.entity.manufacturing.ManufactureOrderItemRepository;
import com.dortevia.entity.manufacturing.ManufactureOrderRepository;
import com.dortevia.entity.manufacturing.WorkOrderAssignedUsersRepository;
import com.dortevia.entity.manufacturing.WorkOrderItemRepository;
import com.dortevia.entity.manufacturing.WorkOrderRepository;
import com.dortevia.entity.misc.ModuleRepository;
import com.dortevia.entity.misc.ObjectToObjectRepository;
import com.dortevia.entity.misc.OrderHistoryRepository;
import com.dortevia.entity.misc.SoItemToMoItemRepository;
import com.dortevia.entity.part.PartCategoryRepository;
import com.dortevia.entity.part.PartCostRepository;
import com.dortevia.entity.part.PartReorderRepository;
import com.dortevia.entity.part.PartRepository;
import com.dortevia.entity.payment.PaymentGatewayRepository;
import com.dortevia.entity.payment.WalletPaymentRepository;
import com.dortevia.entity.payment.WalletRepository;
import com.dortevia.entity.picking.PickItemRepository;
import com.dortevia.entity.picking.PickRepository;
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
import com.dortevia.entity.sales.POSTransactionRepository;
import com.dortevia.entity.sales.PricingRuleRepository;
import com.dortevia.entity.sales.QuickListItemRepository;
import com.dortevia.entity.sales.QuickListRepository;
import com.dortevia.entity.sales.RMAItemRepository;
import com.dortevia.entity.sales.RMARepository;
import com.dortevia.entity.sales.RegisterRepository;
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
import com.dortevia.entity.setup.UOMConversionRepository;
import com.dortevia.entity.setup.UOMRepository;
import com.dortevia.entity.setup.UserAccessRepository;
import com.dortevia.entity.setup.UserGroupRelationRepository;
import com.dortevia.entity.setup.UserGroupRepository;
import com.dortevia.entity.setup.UserLogRepository;
import com.dortevia.entity.setup.UserPropertiesRepository;
import com.dortevia.entity.setup.UserToLgRepository;
import com.dortevia.entity.shipping.CarrierRepository;
import com.dortevia.entity.shipping.CarrierServiceRepository;
import com.dortevia.entity.shipping.CartonTypeRepository;
import com.dortevia.entity.shipping.FOBPointRepository;
import com.dortevia.entity.shipping.ShipCartonRepository;
import com.dortevia.entity.shipping.ShipItemRepository;
import com.dortevia.entity.shipping.ShipRepository;
import com.dortevia.entity.shipping.ShipUPSCartonDetailsRepository;
import com.dortevia.entity.shipping.ShipUPSDetailsRepository;
import com.dortevia.entity.vendor.VendorCostRuleRepository;
import com.dortevia.entity.vendor.VendorPartRepository;
import com.dortevia.entity.vendor.VendorRepository;
import com.dortevia.entity.view.NextOrderViewRepository;
import com.dortevia.entity.view.PaymentViewRepository;
import com.dortevia.entity.view.TagSerialViewRepository;
import com.dortevia.entity.view.TagTrackingViewRepository;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Because the class is abstract, only concrete subclasses become beans, and Spring still injects
 * these private inherited fields into each of them, since it walks annotated fields up the class
 * hierarchy. A subclass created with new, outside the container, gets none of them and has to fill
 * the ones it needs through the setters, which exist for every field except guiPropertyRepository
 * and eve.
 */
public abstract class BaseModule extends EVEModule {

    @Autowired private AddressRepository addressRepository;
	@Autowired private AssocPriceRepository assocPriceRepository;
	@Autowired private AccountRepository accountRepository;
	@Autowired private AccountGroupRepository accountGroupRepository;
    @Autowired private AccountGroupRelationRepository accountGroupRelationRepository;
	/**
	 * AsAccountRepository is imported from the root entity package, while AccountRepository comes
	 * from the accounts package; they are distinct types with their own getters,
	 * getAsAccountRepository and getAccountRepository, and one cannot be passed where the other is
	 * expected.
	 */
	@Autowired private AsAccountRepository asAccountRepository;
	@Autowired private AssocPriceTypeRepository assocPriceTypeRepository;
	/**
	 * All five BOM repositories are imported from the manufacturing package, and their accessors
	 * spell the prefix as Bom, as in getBomRepository and getBomItemToLocationRepository, even
	 * though the types spell it BOM.
	 */
	@Autowired private BOMRepository bomRepository;
	@Autowired private BOMItemRepository bomItemRepository;
	@Autowired private BOMItemGroupRepository bomItemGroupRepository;
    @Autowired private BOMToLocationRepository bomToLocationRepository; 
    @Autowired private BOMItemToLocationRepository bomItemToLocationRepository; 
	/**
	 * The two calendar repositories, like CompanyRepository, TransactionRepository and the UPS
	 * account types, are imported from the root entity package rather than from a named
	 * subpackage.
	 */
	@Autowired private CalEventRepository calEventRepository;
	@Autowired private CalCategoryRepository calCategoryRepository;	
	@Autowired private CarrierRepository carrierRepository;
	@Autowired private CarrierServiceRepository carrierServiceRepository;	
	@Autowired private CompanyRepository companyRepository;
	@Autowired private ContactRepository contactRepository;
	/**
	 * This field sits among the C fields and is imported from the root package; it is a separate
	 * type from POSTransactionRepository in the sales package, which has its own field and getter
	 * further down.
	 */
	@Autowired private TransactionRepository transactionRepository;
	/**
	 * CostLayerRepository comes from the accounting package, while the related
	 * InventoryLogToCostLayerRepository is imported from the inventory package and declared
	 * further down among the inventory log fields.
	 */
	@Autowired private CostLayerRepository costLayerRepository;
	@Autowired private CountryRepository countryRepository;
    @Autowired private CurrencyRepository currencyRepository;
	/**
	 * The ten custom-package repositories run from here to customVarCharLongRepository, and their
	 * getter and setter pairs appear in the same order further down; the extra whitespace after
	 * private has no effect on injection.
	 */
	@Autowired private	CustomDecimalRepository customDecimalRepository;
	@Autowired private	CustomFieldRepository customFieldRepository;
	@Autowired private	CustomFieldTypeRepository customFieldTypeRepository;
	@Autowired private	CustomIntegerRepository customIntegerRepository;
	@Autowired private	CustomListRepository customListRepository;
	@Autowired private	CustomListItemRepository customListItemRepository;
	@Autowired private	CustomTimeStampRepository customTimeStampRepository;
	@Autowired private	CustomSetRepository customSetRepository;
	@Autowired private	CustomVarCharRepository customVarCharRepository;
	@Autowired private	CustomVarCharLongRepository customVarCharLongRepository;
	/**
	 * The three customer repositories come from the customer package, whereas
	 * CustomerStatusRepository, despite the shared prefix, is also from that package and has its
	 * own final pair like the others.
	 */
	@Autowired private	CustomerPartRepository customerPartRepository;
	@Autowired private	CustomerRepository customerRepository;
	@Autowired private	CustomerStatusRepository customerStatusRepository;
    /**
     * DataExportRepository is the only type imported from the general package.
     */
    @Autowired private DataExportRepository dataExportRepository;
	@Autowired private	DefaultLocationRepository defaultLocationRepository;
	@Autowired private	DeliveryConfirmationRepository deliveryConfirmationRepository;
    @Autowired private DiscountRepository discountRepository;
    @Autowired private FOBPointRepository fobPointRepository;
    /**
     * This field's accessors break the pattern of the class: its getter is final but its setter is
     * not, so a subclass may override setPluginPropertyRepository.
     */
    @Autowired private PluginPropertyRepository pluginPropertyRepository;
    @Autowired private InventoryLogRepository inventoryLogRepository  ;
    @Autowired private InventoryLogToCostLayerRepository inventoryLogToCostLayerRepository ;
    /**
     * The two TI inventory log repositories come from the inventory package, and their accessors
     * are spelled with a Ti prefix, as getTiInventoryLogRepository and
     * getTiInventoryLogSnRepository.
     */
    @Autowired private TIInventoryLogRepository tiInventoryLogRepository;
    @Autowired private TIInventoryLogSnRepository tiInventoryLogSnRepository;
    @Autowired private IntegratedAppRepository integratedAppRepository;
    /**
     * Declared here among the inventory fields, but its getter and setter are the last repository
     * accessors in the class, just before the GUI property and Eve getters.
     */
    @Autowired private PaymentGatewayRepository paymentGatewayRepository;
    @Autowired private KitItemRepository kitItemRepository;
	@Autowired private KitOptionRepository kitOptionRepository;
	@Autowired private LocationRepository locationRepository;
	@Autowired private LocationGroupRepository locationGroupRepository;
	/**
	 * The manufacture order repositories come from the manufacturing package, as do the work order
	 * repositories declared near the end of the field list.
	 */
	@Autowired private ManufactureOrderRepository manufactureOrderRepository;
    @Autowired private ManufactureOrderItemRepository manufactureOrderItemRepository;
	@Autowired private MemoRepository memoRepository;
	@Autowired private ModuleRepository moduleRepository;
	@Autowired private ObjectToObjectRepository objectToObjectRepository;
	@Autowired private OrderHistoryRepository orderHistoryRepository;
	@Autowired private PackageTypeRepository packageTypeRepository;
	/**
	 * PartCost, Part, PartCategory and PartReorder come from the part package, but
	 * PartTrackingRepository and PartToTrackingRepository are imported from the inventory package,
	 * so moving or renaming packages affects the two groups separately.
	 */
	@Autowired private PartCostRepository partCostRepository;
	@Autowired private PartRepository partRepository;
	@Autowired private PartCategoryRepository partCategoryRepository;
	@Autowired private PartTrackingRepository partTrackingRepository;
	@Autowired private PartReorderRepository partReorderRepository;
	@Autowired private PartToTrackingRepository partToTrackingRepository;
	@Autowired private PaymentTermsRepository paymentTermsRepository;
	@Autowired private PaymentMethodRepository paymentMethodRepository;
	/**
	 * PaymentViewRepository comes from the view package, together with the tag serial, tag
	 * tracking and next order view repositories declared further down.
	 */
	@Autowired private PaymentViewRepository paymentViewRepository;
	@Autowired private PickRepository pickRepository;
	/**
	 * PostRepository and the sales, purchase and XO post repositories are imported from the
	 * accounting package, while PostWORepository and PostWOItemRepository come from the inventory
	 * package.
	 */
	@Autowired private PostRepository postRepository;
	/**
	 * The sales post fields are named postSo and postSoItem, so their getters are
	 * getPostSoRepository and getPostSoItemRepository although the types read PostSO.
	 */
	@Autowired private PostSORepository postSoRepository;
	@Autowired private PostSOItemRepository postSoItemRepository ;
	@Autowired private PostPORepository postPoRepository;
	@Autowired private PostPoItemRepository postPoItemRepository;
	@Autowired private PostWORepository postWoRepository;
	@Autowired private PostWOItemRepository postWoItemRepository;
	@Autowired private PostXORepository postXORepository;
	@Autowired private PostXOItemRepository postXOItemRepository;
	/**
	 * The POS transaction field is named posTransactionRepository, so its getter is
	 * getPosTransactionRepository.
	 */
	@Autowired private POSTransactionRepository posTransactionRepository;
	@Autowired private ProductRepository productRepository;
	@Autowired private ProductTreeRepository productTreeRepository;
	@Autowired private ProductToTreeRepository productToTreeRepository;
	@Autowired private PickItemRepository pickItemRepository;
	/**
	 * The purchase order fields are named po and poItem, so their accessors are getPoRepository
	 * and getPoItemRepository rather than following the PurchaseOrder type names.
	 */
	@Autowired private PurchaseOrderRepository poRepository;
	@Autowired private PurchaseOrderItemRepository poItemRepository;
	@Autowired private QuickListRepository quickListRepository;
    @Autowired private QuickListItemRepository quickListItemRepository;
	/**
	 * QBClassRepository is imported from the accounting package, and its accessors are named
	 * getQbClassRepository and setQbClassRepository.
	 */
	@Autowired private QBClassRepository qbClassRepository;
	@Autowired private ReceiptRepository receiptRepository;
	@Autowired private ReceiptItemRepository receiptItemRepository;
	@Autowired private ReportRepository reportRepository;
	@Autowired private ReportParameterRepository reportParameterRepository;
	@Autowired private ReportTreeRepository reportTreeRepository;
	@Autowired private RMARepository rmaRepository;
	@Autowired private RMAItemRepository rmaItemRepository;
    /**
     * These three FB schedule repositories are stored under names without the FB prefix, so code
     * looks them up through getScheduleRepository, getScheduleHistoryRepository and
     * getScheduleReportParameterRepository.
     */
    @Autowired private FBScheduleRepository scheduleRepository;
    @Autowired private FBScheduleHistoryRepository scheduleHistoryRepository;
    @Autowired private FBScheduleReportParameterRepository scheduleReportParameterRepository;
	@Autowired private PricingRuleRepository pricingRuleRepository;
	@Autowired private RegisterRepository registerRepository;
	/**
	 * The sales order fields are named so and soItem, so their getters are getSoRepository and
	 * getSoItemRepository.
	 */
	@Autowired private SalesOrderRepository soRepository;
	@Autowired private SalesOrderItemRepository soItemRepository;
	@Autowired private SerialRepository serialRepository;
	@Autowired private SerialNumRepository serialNumRepository;
	@Autowired private ShipRepository shipRepository;
	@Autowired private ShipCartonRepository shipCartonRepository;
    /**
     * Declared among the shipping fields, but its accessors sit next to the plugin property
     * accessors, and unlike most accessors here neither its getter nor its setter is final.
     */
    @Autowired private PluginDataRepository pluginDataRepository;
    /**
     * CartonTypeRepository comes from the shipping package; its accessors are placed near the end
     * of the class, after the vendor cost rule pair.
     */
    @Autowired private CartonTypeRepository cartonTypeRepository;
	@Autowired private ShipItemRepository shipItemRepository;
	@Autowired private ShipTermRepository shipTermRepository;
	/**
	 * The two UPS detail repositories are imported from the shipping package, while
	 * UPSAccountRepository and UPSReturnShipmentRepository come from the root entity package.
	 */
	@Autowired private ShipUPSDetailsRepository shipUPSDetailsRepository;
	@Autowired private ShipUPSCartonDetailsRepository shipUPSCartonDetailsRepository;
	@Autowired private SoItemToMoItemRepository soItemToMoItemRepository;
	@Autowired private StateRepository stateRepository;
	@Autowired private SysPropertyRepository sysPropertyRepository;
	@Autowired private SysUserRepository sysUserRepository;
	@Autowired private TagRepository tagRepository;
	/**
	 * The tag serial, tag tracking and next order repositories come from the view package, like
	 * PaymentViewRepository.
	 */
	@Autowired private TagSerialViewRepository tagSerialViewRepository;
	@Autowired private TagTrackingViewRepository tagTrackingViewRepository;
	@Autowired private NextOrderViewRepository nextOrderViewRepository;
	@Autowired private TaxRateRepository taxRateRepository;
	/**
	 * The tracking info repository and the typed tracking value repositories for dates, decimals,
	 * integers and text are all imported from the inventory package.
	 */
	@Autowired private TrackingInfoRepository trackingInfoRepository;
    @Autowired private TrackingInfoSnRepository trackingInfoSnRepository;
	@Autowired private TrackingDateRepository trackingDateRepository;
	@Autowired private TrackingDecimalRepository trackingDecimalRepository;
	@Autowired private TrackingIntegerRepository trackingIntegerRepository;
	@Autowired private TrackingTextRepository trackingTextRepository;
	@Autowired private UPSAccountRepository upsAccountRepository;
	@Autowired private UPSReturnShipmentRepository upsReturnShipmentRepository;
	@Autowired private UOMRepository uomRepository;
	@Autowired private UserAccessRepository userAccessRepository;
	@Autowired private UserGroupRepository userGroupRepository;
    /**
     * Declared before userGroupRelationRepository, and its accessors appear in that same order
     * further down.
     */
    @Autowired private UserToLgRepository userToLgRepository;
    @Autowired private UserGroupRelationRepository userGroupRelationRepository;
	@Autowired private UserLogRepository userLogRepository;
	@Autowired private UserPropertiesRepository userPropertiesRepository;
	@Autowired private VendorRepository vendorRepository;
	@Autowired private VendorPartRepository vendorPartRepository;
	@Autowired private WalletRepository walletRepository;
	@Autowired private WalletPaymentRepository walletPaymentRepository;
	@Autowired private WatchRepository watchRepository;
	@Autowired private WorkOrderRepository workOrderRepository;
	/**
	 * The work order item field is named woItemRepository, so its accessors are
	 * getWoItemRepository and setWoItemRepository even though the type is WorkOrderItemRepository.
	 */
	@Autowired private WorkOrderItemRepository woItemRepository;
	@Autowired private WorkOrderAssignedUsersRepository workOrderAssignedUsersRepository;
	@Autowired private XORepository xoRepository;
	@Autowired private XOItemRepository xoItemRepository;
	/**
	 * Declared here, apart from uomRepository, and its accessors are placed after the XO item pair
	 * near the end of the class.
	 */
	@Autowired private UOMConversionRepository uomConversionRepository;
    @Autowired private VendorCostRuleRepository vendorCostRuleRepository;
    /**
     * This repository has a getter but no setter, so the only way this field gets a value is
     * injection; in a module built outside Spring it stays null.
     */
    @Autowired private GuiPropertyRepository guiPropertyRepository;

	/**
	 * The only injected field that is not a repository; like guiPropertyRepository it has a getter
	 * and no setter, so it is set only by injection.
	 */
	@Autowired private Eve eve;
	
	/**
	 * @return the addressRepository
	 */
	public final AddressRepository getAddressRepository() {
		// Returns the field itself, not a copy, so a caller that keeps this reference keeps using
		// it even if setAddressRepository later replaces the field.
		return addressRepository;
	}

	/**
	 * @param addressRepository the addressRepository to set
	 */
	public final void setAddressRepository(AddressRepository addressRepository) {
		// Stores the argument exactly as given, with no null check; passing null makes later
		// getAddressRepository calls return null and moves the failure to the caller's first use
		// of it.
		this.addressRepository = addressRepository;
	}

	/**
	 * Final, like nearly every accessor here, so a subclass cannot override it to hand out a
	 * different repository; substituting one has to go through the setter.
	 */
	public final AssocPriceRepository getAssocPriceRepository() {
		return assocPriceRepository;
	}

	/**
	 * Replaces the reference only in this module instance; other beans that had the same
	 * repository injected keep their own reference.
	 */
	public final void setAssocPriceRepository(AssocPriceRepository assocPriceRepository) {
		this.assocPriceRepository = assocPriceRepository;
	}

	/**
	 * @return the accountRepository
	 */
	public final AccountRepository getAccountRepository() {
		// The value returned is whatever injection or the last setAccountRepository call stored;
		// nothing here falls back to another repository when it is null.
		return accountRepository;
	}

	/**
	 * @param accountRepository the accountRepository to set
	 */
	public final void setAccountRepository(AccountRepository accountRepository) {
		// Has no effect on beans other than this module, and is not annotated, so Spring does not
		// call it during injection; the field annotation is what Spring uses.
		this.accountRepository = accountRepository;
	}

	/**
	 * A plain field read with no side effects, so it can be called any number of times and always
	 * returns the same instance until the setter runs.
	 */
	public final AccountGroupRepository getAccountGroupRepository() {
		return accountGroupRepository;
	}

	/**
	 * Not synchronized, so callers that set this while other threads use the module get no
	 * ordering guarantee from this method itself.
	 */
	public final void setAccountGroupRepository(AccountGroupRepository accountGroupRepository) {
		this.accountGroupRepository = accountGroupRepository;
	}

    public final AccountGroupRelationRepository getAccountGroupRelationRepository() {
        return accountGroupRelationRepository;
    }

    public final void setAccountGroupRelationRepository(AccountGroupRelationRepository accountGroupRelationRepository) {
        this.accountGroupRelationRepository = accountGroupRelationRepository;
    }

    /**
     * Reads the field for the root-package AsAccountRepository, the type kept apart from the
     * accounts-package AccountRepository.
     */
    public final AsAccountRepository getAsAccountRepository() {
		return asAccountRepository;
	}

	/**
	 * Overwrites only the AsAccount field; the accounts-package AccountRepository field is left
	 * unchanged.
	 */
	public final void setAsAccountRepository(AsAccountRepository asAccountRepository) {
		this.asAccountRepository = asAccountRepository;
	}
	
	/**
	 * @return the assocPriceTypeRepository
	 */
	public final AssocPriceTypeRepository getAssocPriceTypeRepository() {
		return assocPriceTypeRepository;
	}

	/**
	 * @param assocPriceTypeRepository the assocPriceTypeRepository to set
	 */
	public final void setAssocPriceTypeRepository(AssocPriceTypeRepository assocPriceTypeRepository) {
		this.assocPriceTypeRepository = assocPriceTypeRepository;
	}

	/**
	 * @return the bomRepository
	 */
	public final BOMRepository getBomRepository() {
		// Returns the BOM repository from the manufacturing package; the related item, group and
		// location repositories each have their own getter below.
		return bomRepository;
	}

	/**
	 * @param bomRepository the bomRepository to set
	 */
	public final void setBomRepository(BOMRepository bomRepository) {
		// Changing this does not touch the BOM item, item group or location repository fields,
		// which must be replaced separately if they should match.
		this.bomRepository = bomRepository;
	}

	/**
	 * @return the bomItemRepository
	 */
	public final BOMItemRepository getBomItemRepository() {
		return bomItemRepository;
	}

	/**
	 * @param bomItemRepository the bomItemRepository to set
	 */
	public final void setBomItemRepository(BOMItemRepository bomItemRepository) {
		this.bomItemRepository = bomItemRepository;
	}

	/**
	 * @return the bomItemGroupRepository
	 */
	public final BOMItemGroupRepository getBomItemGroupRepository() {
		// Final like its neighbours; the only way to give a subclass a different item group
		// repository is setBomItemGroupRepository.
		return bomItemGroupRepository;
	}

	/**
	 * @param bomItemGroupRepository the bomItemGroupRepository to set
	 */
	public final void setBomItemGroupRepository(
			BOMItemGroupRepository bomItemGroupRepository) {
		this.bomItemGroupRepository = bomItemGroupRepository;
	}

	/**
	 * @return the bomToLocationRepository
	 */
	public final BOMToLocationRepository getBomToLocationRepository() {
		return bomToLocationRepository;
	}

	/**
	 * @param bomToLocationRepository the bomToLocationRepository to set
	 */
	public final void setBomToLocationRepository(
			BOMToLocationRepository bomToLocationRepository) {
		this.bomToLocationRepository = bomToLocationRepository;
	}

	/**
	 * @return the bomItemToLocationRepository
	 */
	public final BOMItemToLocationRepository getBomItemToLocationRepository() {
		// Returns the field for BOM item locations, kept separate from the BOM-level location
		// repository returned by getBomToLocationRepository.
		return bomItemToLocationRepository;
	}

	/**
	 * @param bomItemToLocationRepository the bomItemToLocationRepository to set
	 */
	public final void setBomItemToLocationRepository(
			BOMItemToLocationRepository bomItemToLocationRepository) {
		this.bomItemToLocationRepository = bomItemToLocationRepository;
	}

	/**
	 * Has no javadoc, unlike the calendar category getter below, but behaves the same: it returns
	 * the injected field as it currently stands.
	 */
	public final CalEventRepository getCalEventRepository() {
		return calEventRepository;
	}

	public final void setCalEventRepository(
			CalEventRepository calEventRepository) {
		this.calEventRepository = calEventRepository;
	}
	
	/**
	 * @return the calCategoryRepository
	 */
	public final CalCategoryRepository getCalCategoryRepository() {
		return calCategoryRepository;
	}

	/**
	 * @param calCategoryRepository the calCategoryRepository to set
	 */
	public final void setCalCategoryRepository(CalCategoryRepository calCategoryRepository) {
		this.calCategoryRepository = calCategoryRepository;
	}

	/**
	 * @return the carrierRepository
	 */
	public final CarrierRepository getCarrierRepository() {
		return carrierRepository;
	}

	/**
	 * @param carrierRepository the carrierRepository to set
	 */
	public final void setCarrierRepository(CarrierRepository carrierRepository) {
		this.carrierRepository = carrierRepository;
	}

	/**
	 * @return the carrierServiceRepository
	 */
	public final CarrierServiceRepository getCarrierServiceRepository() {
		return carrierServiceRepository;
	}

	/**
	 * @param carrierServiceRepository the carrierServiceRepository to set
	 */
	public final void setCarrierServiceRepository(
			CarrierServiceRepository carrierServiceRepository) {
		this.carrierServiceRepository = carrierServiceRepository;
	}

	/**
	 * @return the companyRepository
	 */
	public final CompanyRepository getCompanyRepository() {
		return companyRepository;
	}

	/**
	 * @param companyRepository the companyRepository to set
	 */
	public final void setCompanyRepository(CompanyRepository companyRepository) {
		this.companyRepository = companyRepository;
	}

	/**
	 * @return the contactRepository
	 */
	public final ContactRepository getContactRepository() {
		return contactRepository;
	}

	/**
	 * @param contactRepository the contactRepository to set
	 */
	public final void setContactRepository(ContactRepository contactRepository) {
		this.contactRepository = contactRepository;
	}

	/**
	 * @return the transactionRepository
	 */
	public final TransactionRepository getTransactionRepository() {
		// Returns the root-package transaction repository, not the POS transaction repository from
		// the sales package.
		return transactionRepository;
	}

	/**
	 * @param transactionRepository the transactionRepository to set
	 */
	public final void setTransactionRepository(TransactionRepository transactionRepository) {
		this.transactionRepository = transactionRepository;
	}
	
	/**
	 * Returns the accounting cost layer repository; the inventory-log-to-cost-layer repository is
	 * reached through getInventoryLogToCostLayerRepository.
	 */
	public final CostLayerRepository getCostLayerRepository() {
		return costLayerRepository;
	}

	public final void setCostLayerRepository(CostLayerRepository costLayerRepository) {
		this.costLayerRepository = costLayerRepository;
	}

	/**
	 * @return the countryRepository
	 */
	public final CountryRepository getCountryRepository() {
		return countryRepository;
	}

	/**
	 * @param countryRepository the countryRepository to set
	 */
	public final void setCountryRepository(CountryRepository countryRepository) {
		this.countryRepository = countryRepository;
	}

    /**
     * @return the currencyRepository
     */
    public final CurrencyRepository getCurrencyRepository() {
        return currencyRepository;
    }

    /**
     * @param currencyRepository the currencyRepository to set
     */
    public final void setCurrencyRepository(CurrencyRepository currencyRepository) {
        this.currencyRepository = currencyRepository;
    }
	/**
	 * Like the other custom value getters that follow, it does no lookup by field type; the caller
	 * decides which of the custom value repositories fits the data it handles.
	 */
	public final CustomDecimalRepository getCustomDecimalRepository() {
		return customDecimalRepository;
	}

	/**
	 * Replacing one custom value repository leaves the field, list and set repositories untouched,
	 * so callers that combine them may need each replaced.
	 */
	public final void setCustomDecimalRepository(
			CustomDecimalRepository customDecimalRepository) {
		this.customDecimalRepository = customDecimalRepository;
	}

	/**
	 * Returns the custom field repository; the repositories for custom field types, lists and list
	 * items each have their own getter below.
	 */
	public final CustomFieldRepository getCustomFieldRepository() {
		return customFieldRepository;
	}

	public final void setCustomFieldRepository(
			CustomFieldRepository customFieldRepository) {
		this.customFieldRepository = customFieldRepository;
	}
	
	/**
	 * Returns the field for custom field types from the custom package.
	 */
	public final CustomFieldTypeRepository getCustomFieldTypeRepository() {
		return customFieldTypeRepository;
	}

	public final void setCustomFieldTypeRepository(
			CustomFieldTypeRepository customFieldTypeRepository) {
		this.customFieldTypeRepository = customFieldTypeRepository;
	}

	

	/**
	 * Returns the integer variant of the custom value repositories, separate from the decimal and
	 * varchar ones.
	 */
	public final CustomIntegerRepository getCustomIntegerRepository() {
		return customIntegerRepository;
	}

	public final void setCustomIntegerRepository(
			CustomIntegerRepository customIntegerRepository) {
		this.customIntegerRepository = customIntegerRepository;
	}

	public final CustomListRepository getCustomListRepository() {
		return customListRepository;
	}

	public final void setCustomListRepository(
			CustomListRepository customListRepository) {
		this.customListRepository = customListRepository;
	}

	/**
	 * Returns the list item repository; the list repository itself is reached through
	 * getCustomListRepository above.
	 */
	public final CustomListItemRepository getCustomListItemRepository() {
		return customListItemRepository;
	}

	public final void setCustomListItemRepository(
			CustomListItemRepository customListItemRepository) {
		this.customListItemRepository = customListItemRepository;
	}

	public final CustomTimeStampRepository getCustomTimeStampRepository() {
		return customTimeStampRepository;
	}

	public final void setCustomTimeStampRepository(
			CustomTimeStampRepository customTimeStampRepository) {
		this.customTimeStampRepository = customTimeStampRepository;
	}

	public final CustomSetRepository getCustomSetRepository() {
		return customSetRepository;
	}

	public final void setCustomSetRepository(
			CustomSetRepository customSetRepository) {
		this.customSetRepository = customSetRepository;
	}

	public final CustomVarCharRepository getCustomVarCharRepository() {
		return customVarCharRepository;
	}

	public final void setCustomVarCharRepository(
			CustomVarCharRepository customVarCharRepository) {
		this.customVarCharRepository = customVarCharRepository;
	}

	/**
	 * Returns the long varchar variant, kept in its own field apart from customVarCharRepository,
	 * so each needs its own getter call.
	 */
	public final CustomVarCharLongRepository getCustomVarCharLongRepository() {
		return customVarCharLongRepository;
	}

	public final void setCustomVarCharLongRepository(
			CustomVarCharLongRepository customVarCharLongRepository) {
		this.customVarCharLongRepository = customVarCharLongRepository;
	}

	public final CustomerPartRepository getCustomerPartRepository() {
		return customerPartRepository;
	}

	public final void setCustomerPartRepository(
			CustomerPartRepository customerPartRepository) {
		this.customerPartRepository = customerPartRepository;
	}

	/**
	 * Returns the customer repository; customer parts and customer statuses have separate fields
	 * and getters beside it.
	 */
	public final CustomerRepository getCustomerRepository() {
		return customerRepository;
	}

	public final void setCustomerRepository(CustomerRepository customerRepository) {
		this.customerRepository = customerRepository;
	}

	public final CustomerStatusRepository getCustomerStatusRepository() {
		return customerStatusRepository;
	}

	public final void setCustomerStatusRepository(
			CustomerStatusRepository customerStatusRepository) {
		this.customerStatusRepository = customerStatusRepository;
	}

    /**
     * Returns the general-package data export repository held in this instance.
     */
    public final DataExportRepository getDataExportRepository() {
        return dataExportRepository;
    }

    public final void setDataExportRepository(DataExportRepository dataExportRepository) {
        this.dataExportRepository = dataExportRepository;
    }

	/**
	 * @return the defaultLocationRepository
	 */
	public final DefaultLocationRepository getDefaultLocationRepository() {
		// Returns the setup-package default location repository, separate from the location and
		// location group repositories further down.
		return defaultLocationRepository;
	}

	/**
	 * @param defaultLocationRepository the defaultLocationRepository to set
	 */
	public final void setDefaultLocationRepository(
			DefaultLocationRepository defaultLocationRepository) {
		this.defaultLocationRepository = defaultLocationRepository;
	}

	/**
	 * @return the deliveryConfirmationRepository
	 */
	public final DeliveryConfirmationRepository getDeliveryConfirmationRepository() {
		return deliveryConfirmationRepository;
	}

	/**
	 * @param deliveryConfirmationRepository the deliveryConfirmationRepository to set
	 */
	public final void setDeliveryConfirmationRepository(
			DeliveryConfirmationRepository deliveryConfirmationRepository) {
		this.deliveryConfirmationRepository = deliveryConfirmationRepository;
	}

	/**
	 * @return the discountRepository
	 */
	public final DiscountRepository getDiscountRepository() {
		return discountRepository;
	}

	/**
	 * @param discountRepository the discountRepository to set
	 */
	public final void setDiscountRepository(DiscountRepository discountRepository) {
		this.discountRepository = discountRepository;
	}

    /**
     * @return the fobPointRepository
     */
    public final FOBPointRepository getFobPointRepository() {
        return fobPointRepository;
    }

    /**
     * @param fobPointRepository the fobPointRepository to set
     */
    public final void setFobPointRepository(
            FOBPointRepository fobPointRepository) {
        this.fobPointRepository = fobPointRepository;
    }

    /**
     * Final, while the matching setter below is not, so a subclass can change how this field is
     * stored but not how it is read.
     */
    public final PluginPropertyRepository getPluginPropertyRepository() {
        return pluginPropertyRepository;
    }

    /**
     * Not final, so a subclass may override it; an override that does not assign the field leaves
     * getPluginPropertyRepository returning the earlier value.
     */
    public void setPluginPropertyRepository(PluginPropertyRepository pluginPropertyRepository) {
        this.pluginPropertyRepository = pluginPropertyRepository;
    }

    /**
     * Not final, unlike nearly every getter here, so a subclass override may return something
     * other than the injected field.
     */
    public PluginDataRepository getPluginDataRepository() {
        return pluginDataRepository;
    }

    /**
     * Also not final; together with the overridable getter this pair is the only one a subclass
     * can fully replace.
     */
    public void setPluginDataRepository(PluginDataRepository pluginDataRepository) {
        this.pluginDataRepository = pluginDataRepository;
    }

    /**
     * @return the inventoryLogRepository
     */
    public final InventoryLogRepository getInventoryLogRepository() {
        // Returns the inventory log repository; the TI inventory log repositories are separate
        // fields with getTi getters below.
        return inventoryLogRepository;
    }

    /**
     * @param inventoryLogRepository the inventoryLogRepository to set
     */
    public final void setInventoryLogRepository(
            InventoryLogRepository inventoryLogRepository) {
        this.inventoryLogRepository = inventoryLogRepository;
    }

    /**
     * @return the inventoryLogToCostLayerRepository
     */
    public final InventoryLogToCostLayerRepository getInventoryLogToCostLayerRepository() {
        // Returns the repository imported from the inventory package that pairs inventory logs
        // with cost layers, distinct from getCostLayerRepository.
        return inventoryLogToCostLayerRepository;
    }

    /**
     * @param inventoryLogToCostLayerRepository the inventoryLogToCostLayerRepository to set
     */
    public final void setInventoryLogToCostLayerRepository(
            InventoryLogToCostLayerRepository inventoryLogToCostLayerRepository) {
        this.inventoryLogToCostLayerRepository = inventoryLogToCostLayerRepository;
    }

	/**
	 * @return the tiInventoryLogRepository
	 */
	public final TIInventoryLogRepository getTiInventoryLogRepository() {
		return tiInventoryLogRepository;
	}

	/**
	 * @param tiInventoryLogRepository the tiInventoryLogRepository to set
	 */
	public final void setTiInventoryLogRepository(
			TIInventoryLogRepository tiInventoryLogRepository) {
		this.tiInventoryLogRepository = tiInventoryLogRepository;
	}

	/**
	 * @return the tiInventoryLogSnRepository
	 */
	public final TIInventoryLogSnRepository getTiInventoryLogSnRepository() {
		// Returns the serial-number variant of the TI inventory log repositories.
		return tiInventoryLogSnRepository;
	}

	/**
	 * @param tiInventoryLogSnRepository the tiInventoryLogSnRepository to set
	 */
	public final void setTiInventoryLogSnRepository(
			TIInventoryLogSnRepository tiInventoryLogSnRepository) {
		this.tiInventoryLogSnRepository = tiInventoryLogSnRepository;
	}

	/**
	 * @return the integratedAppRepository
	 */
	public final IntegratedAppRepository getIntegratedAppRepository() {
		// Returns the root-package integrated app repository held by this module.
		return integratedAppRepository;
	}

	/**
	 * @param integratedAppRepository the integratedAppRepository to set
	 */
	public final void setIntegratedAppRepository(
			IntegratedAppRepository integratedAppRepository) {
		this.integratedAppRepository = integratedAppRepository;
	}

	/**
	 * @return the kitItemRepository
	 */
	public final KitItemRepository getKitItemRepository() {
		return kitItemRepository;
	}

	/**
	 * @param kitItemRepository the kitItemRepository to set
	 */
	public final void setKitItemRepository(KitItemRepository kitItemRepository) {
		this.kitItemRepository = kitItemRepository;
	}

	/**
	 * @return the kitOptionRepository
	 */
	public final KitOptionRepository getKitOptionRepository() {
		return kitOptionRepository;
	}

	/**
	 * @param kitOptionRepository the kitOptionRepository to set
	 */
	public final void setKitOptionRepository(KitOptionRepository kitOptionRepository) {
		this.kitOptionRepository = kitOptionRepository;
	}

	/**
	 * @return the locationRepository
	 */
	public final LocationRepository getLocationRepository() {
		return locationRepository;
	}

	/**
	 * @param locationRepository the locationRepository to set
	 */
	public final void setLocationRepository(LocationRepository locationRepository) {
		this.locationRepository = locationRepository;
	}

	/**
	 * @return the locationGroupRepository
	 */
	public final LocationGroupRepository getLocationGroupRepository() {
		return locationGroupRepository;
	}

	/**
	 * @param locationGroupRepository the locationGroupRepository to set
	 */
	public final void setLocationGroupRepository(
			LocationGroupRepository locationGroupRepository) {
		this.locationGroupRepository = locationGroupRepository;
	}

	/**
	 * @return the manufactureOrderRepository
	 */
	public final ManufactureOrderRepository getManufactureOrderRepository() {
		// Returns the manufacture order repository; its items are reached through
		// getManufactureOrderItemRepository.
		return manufactureOrderRepository;
	}

	/**
	 * @param manufactureOrderRepository the manufactureOrderRepository to set
	 */
	public final void setManufactureOrderRepository(
			ManufactureOrderRepository manufactureOrderRepository) {
		this.manufactureOrderRepository = manufactureOrderRepository;
	}

    /**
     * @return the manufactureOrderItemRepository
     */
    public final ManufactureOrderItemRepository getManufactureOrderItemRepository() {
        return manufactureOrderItemRepository;
    }

    /**
     * @param manufactureOrderItemRepository the manufactureOrderItemRepository to set
     */
    public final void setManufactureOrderItemRepository(
            ManufactureOrderItemRepository manufactureOrderItemRepository) {
        this.manufactureOrderItemRepository = manufactureOrderItemRepository;
    }

	/**
	 * @return the memoRepository
	 */
	public final MemoRepository getMemoRepository() {
		return memoRepository;
	}

	/**
	 * @param memoRepository the memoRepository to set
	 */
	public final void setMemoRepository(MemoRepository memoRepository) {
		this.memoRepository = memoRepository;
	}

	/**
	 * @return the moduleRepository
	 */
	public final ModuleRepository getModuleRepository() {
		return moduleRepository;
	}

	/**
	 * @param moduleRepository the moduleRepository to set
	 */
	public final void setModuleRepository(ModuleRepository moduleRepository) {
		this.moduleRepository = moduleRepository;
	}

	/**
	 * @return the objectToObjectRepository
	 */
	public final ObjectToObjectRepository getObjectToObjectRepository() {
		// Returns the misc-package repository, which sits alongside the module, order history and
		// sales-item-to-MO-item repositories from that package.
		return objectToObjectRepository;
	}

	/**
	 * @param objectToObjectRepository the objectToObjectRepository to set
	 */
	public final void setObjectToObjectRepository(
			ObjectToObjectRepository objectToObjectRepository) {
		this.objectToObjectRepository = objectToObjectRepository;
	}

	/**
	 * @return the orderHistoryRepository
	 */
	public final OrderHistoryRepository getOrderHistoryRepository() {
		return orderHistoryRepository;
	}

	/**
	 * @param orderHistoryRepository the orderHistoryRepository to set
	 */
	public final void setOrderHistoryRepository(
			OrderHistoryRepository orderHistoryRepository) {
		this.orderHistoryRepository = orderHistoryRepository;
	}

	/**
	 * @return the packageTypeRepository
	 */
	public final PackageTypeRepository getPackageTypeRepository() {
		return packageTypeRepository;
	}

	/**
	 * @param packageTypeRepository the packageTypeRepository to set
	 */
	public final void setPackageTypeRepository(
			PackageTypeRepository packageTypeRepository) {
		this.packageTypeRepository = packageTypeRepository;
	}

	/**
	 * @return the partCostRepository
	 */
	public final PartCostRepository getPartCostRepository() {
		return partCostRepository;
	}

	/**
	 * @param partCostRepository the partCostRepository to set
	 */
	public final void setPartCostRepository(PartCostRepository partCostRepository) {
		this.partCostRepository = partCostRepository;
	}

	/**
	 * @return the partRepository
	 */
	public final PartRepository getPartRepository() {
		return partRepository;
	}

	/**
	 * @param partRepository the partRepository to set
	 */
	public final void setPartRepository(PartRepository partRepository) {
		this.partRepository = partRepository;
	}

	/**
	 * @return the partCategoryRepository
	 */
	public final PartCategoryRepository getPartCategoryRepository() {
		return partCategoryRepository;
	}

	/**
	 * @param partCategoryRepository the partCategoryRepository to set
	 */
	public final void setPartCategoryRepository(
			PartCategoryRepository partCategoryRepository) {
		this.partCategoryRepository = partCategoryRepository;
	}

	/**
	 * @return the partTrackingRepository
	 */
	public final PartTrackingRepository getPartTrackingRepository() {
		// Returns the part tracking repository, imported from the inventory package despite the
		// Part prefix.
		return partTrackingRepository;
	}

	/**
	 * @param partTrackingRepository the partTrackingRepository to set
	 */
	public final void setPartTrackingRepository(
			PartTrackingRepository partTrackingRepository) {
		this.partTrackingRepository = partTrackingRepository;
	}

	/**
	 * @return the partReorderRepository
	 */
	public final PartReorderRepository getPartReorderRepository() {
		return partReorderRepository;
	}

	/**
	 * @param partReorderRepository the partReorderRepository to set
	 */
	public final void setPartReorderRepository(
			PartReorderRepository partReorderRepository) {
		this.partReorderRepository = partReorderRepository;
	}

	/**
	 * @return the partToTrackingRepository
	 */
	public final PartToTrackingRepository getPartToTrackingRepository() {
		// Also from the inventory package, like getPartTrackingRepository, not from the part
		// package.
		return partToTrackingRepository;
	}

	/**
	 * @param partToTrackingRepository the partToTrackingRepository to set
	 */
	public final void setPartToTrackingRepository(
			PartToTrackingRepository partToTrackingRepository) {
		this.partToTrackingRepository = partToTrackingRepository;
	}

	/**
	 * @return the paymentTermsRepository
	 */
	public final PaymentTermsRepository getPaymentTermsRepository() {
		return paymentTermsRepository;
	}

	/**
	 * @param paymentTermsRepository the paymentTermsRepository to set
	 */
	public final void setPaymentTermsRepository(
			PaymentTermsRepository paymentTermsRepository) {
		this.paymentTermsRepository = paymentTermsRepository;
	}

	/**
	 * @return the paymentMethodRepository
	 */
	public final PaymentMethodRepository getPaymentMethodRepository() {
		return paymentMethodRepository;
	}

	/**
	 * @param paymentMethodRepository the paymentMethodRepository to set
	 */
	public final void setPaymentMethodRepository(
			PaymentMethodRepository paymentMethodRepository) {
		this.paymentMethodRepository = paymentMethodRepository;
	}

	/**
	 * @return the paymentViewRepository
	 */
	public final PaymentViewRepository getPaymentViewRepository() {
		// Returns the view-package payment repository, separate from the payment terms and payment
		// method repositories above.
		return paymentViewRepository;
	}

	/**
	 * @param paymentViewRepository the paymentViewRepository to set
	 */
	public final void setPaymentViewRepository(
			PaymentViewRepository paymentViewRepository) {
		this.paymentViewRepository = paymentViewRepository;
	}

	/**
	 * @return the pickRepository
	 */
	public final PickRepository getPickRepository() {
		return pickRepository;
	}

	/**
	 * @param pickRepository the pickRepository to set
	 */
	public final void setPickRepository(PickRepository pickRepository) {
		this.pickRepository = pickRepository;
	}

	/**
	 * @return the postRepository
	 */
	public final PostRepository getPostRepository() {
		// Returns the accounting PostRepository, the base type among the post repositories; the
		// per-order post repositories have their own getters.
		return postRepository;
	}

	/**
	 * @param postRepository the postRepository to set
	 */
	public final void setPostRepository(PostRepository postRepository) {
		this.postRepository = postRepository;
	}

	/**
	 * @return the postSoRepository
	 */
	public final PostSORepository getPostSoRepository() {
		// The getter name follows the field name postSoRepository, so a search for PostSO by type
		// name will find the type but not this method name.
		return postSoRepository;
	}

	/**
	 * @param postSoRepository the postSoRepository to set
	 */
	public final void setPostSoRepository(PostSORepository postSoRepository) {
		this.postSoRepository = postSoRepository;
	}

	/**
	 * @return the postSoItemRepository
	 */
	public final PostSOItemRepository getPostSoItemRepository() {
		return postSoItemRepository;
	}

	/**
	 * @param postSoItemRepository the postSoItemRepository to set
	 */
	public final void setPostSoItemRepository(
			PostSOItemRepository postSoItemRepository) {
		this.postSoItemRepository = postSoItemRepository;
	}

	/**
	 * @return the postPoRepository
	 */
	public final PostPORepository getPostPoRepository() {
		return postPoRepository;
	}

	/**
	 * @param postPoRepository the postPoRepository to set
	 */
	public final void setPostPoRepository(PostPORepository postPoRepository) {
		this.postPoRepository = postPoRepository;
	}

	/**
	 * @return the postPoItemRepository
	 */
	public final PostPoItemRepository getPostPoItemRepository() {
		return postPoItemRepository;
	}

	/**
	 * @param postPoItemRepository the postPoItemRepository to set
	 */
	public final void setPostPoItemRepository(
			PostPoItemRepository postPoItemRepository) {
		this.postPoItemRepository = postPoItemRepository;
	}

	/**
	 * @return the postWoRepository
	 */
	public final PostWORepository getPostWoRepository() {
		// Returns the work order post repository, imported from the inventory package, unlike the
		// accounting post repositories around it.
		return postWoRepository;
	}

	/**
	 * @param postWoRepository the postWoRepository to set
	 */
	public final void setPostWoRepository(PostWORepository postWoRepository) {
		this.postWoRepository = postWoRepository;
	}

	/**
	 * @return the postWoItemRepository
	 */
	public final PostWOItemRepository getPostWoItemRepository() {
		return postWoItemRepository;
	}

	/**
	 * @param postWoItemRepository the postWoItemRepository to set
	 */
	public final void setPostWoItemRepository(
			PostWOItemRepository postWoItemRepository) {
		this.postWoItemRepository = postWoItemRepository;
	}

	/**
	 * @return the postXORepository
	 */
	public final PostXORepository getPostXoRepository() {
		return postXORepository;
	}

	/**
	 * @param postXORepository the postXORepository to set
	 */
	public final void setPostXORepository(PostXORepository postXORepository) {
		this.postXORepository = postXORepository;
	}

	/**
	 * @return the postXOItemRepository
	 */
	public final PostXOItemRepository getPostXOItemRepository() {
		return postXOItemRepository;
	}

	/**
	 * @param postXOItemRepository the postXOItemRepository to set
	 */
	public final void setPostXOItemRepository(
			PostXOItemRepository postXOItemRepository) {
		this.postXOItemRepository = postXOItemRepository;
	}

	/**
	 * @return the posTransactionRepository
	 */
	public final POSTransactionRepository getPosTransactionRepository() {
		// Returns the sales-package POS transaction repository, not the root-package
		// TransactionRepository.
		return posTransactionRepository;
	}

	/**
	 * @param posTransactionRepository the posTransactionRepository to set
	 */
	public final void setPosTransactionRepository(
			POSTransactionRepository posTransactionRepository) {
		this.posTransactionRepository = posTransactionRepository;
	}

	/**
	 * @return the productRepository
	 */
	public final ProductRepository getProductRepository() {
		return productRepository;
	}

	/**
	 * @param productRepository the productRepository to set
	 */
	public final void setProductRepository(ProductRepository productRepository) {
		this.productRepository = productRepository;
	}

	/**
	 * @return the productTreeRepository
	 */
	public final ProductTreeRepository getProductTreeRepository() {
		return productTreeRepository;
	}

	/**
	 * @param productTreeRepository the productTreeRepository to set
	 */
	public final void setProductTreeRepository(
			ProductTreeRepository productTreeRepository) {
		this.productTreeRepository = productTreeRepository;
	}

	/**
	 * @return the productToTreeRepository
	 */
	public final ProductToTreeRepository getProductToTreeRepository() {
		// Returns the repository for product-to-tree entries, kept apart from
		// getProductTreeRepository.
		return productToTreeRepository;
	}

	/**
	 * @param productToTreeRepository the productToTreeRepository to set
	 */
	public final void setProductToTreeRepository(
			ProductToTreeRepository productToTreeRepository) {
		this.productToTreeRepository = productToTreeRepository;
	}

	/**
	 * @return the pickItemRepository
	 */
	public final PickItemRepository getPickItemRepository() {
		return pickItemRepository;
	}

	/**
	 * @param pickItemRepository the pickItemRepository to set
	 */
	public final void setPickItemRepository(PickItemRepository pickItemRepository) {
		this.pickItemRepository = pickItemRepository;
	}

	/**
	 * @return the poRepository
	 */
	public final PurchaseOrderRepository getPoRepository() {
		// Named after the field poRepository, so the purchase order repository is found under
		// getPoRepository.
		return poRepository;
	}

	/**
	 * @param poRepository the poRepository to set
	 */
	public final void setPoRepository(PurchaseOrderRepository poRepository) {
		this.poRepository = poRepository;
	}

	/**
	 * @return the poItemRepository
	 */
	public final PurchaseOrderItemRepository getPoItemRepository() {
		// Named after the field poItemRepository and returns the purchase order item repository.
		return poItemRepository;
	}

	/**
	 * @param poItemRepository the poItemRepository to set
	 */
	public final void setPoItemRepository(
			PurchaseOrderItemRepository poItemRepository) {
		this.poItemRepository = poItemRepository;
	}

	/**
	 * @return the quickListRepository
	 */
	public final QuickListRepository getQuickListRepository() {
		return quickListRepository;
	}

	/**
	 * @param quickListRepository the quickListRepository to set
	 */
	public final void setQuickListRepository(
			QuickListRepository quickListRepository) {
		this.quickListRepository = quickListRepository;
	}

    /**
     * @return the quickListItemRepository
     */
    public final QuickListItemRepository getQuickListItemRepository() {
        return quickListItemRepository;
    }

    /**
     * @param quickListItemRepository the quickListItemRepository to set
     */
    public final void setQuickListItemRepository(
            QuickListItemRepository quickListItemRepository) {
        this.quickListItemRepository = quickListItemRepository;
    }

	/**
	 * @return the qbClassRepository
	 */
	public final QBClassRepository getQbClassRepository() {
		// Returns the accounting-package QB class repository under the Qb spelling of its field.
		return qbClassRepository;
	}

	/**
	 * @param qbClassRepository the qbClassRepository to set
	 */
	public final void setQbClassRepository(QBClassRepository qbClassRepository) {
		this.qbClassRepository = qbClassRepository;
	}

	/**
	 * @return the receiptRepository
	 */
	public final ReceiptRepository getReceiptRepository() {
		return receiptRepository;
	}

	/**
	 * @param receiptRepository the receiptRepository to set
	 */
	public final void setReceiptRepository(ReceiptRepository receiptRepository) {
		this.receiptRepository = receiptRepository;
	}

	/**
	 * @return the receiptItemRepository
	 */
	public final ReceiptItemRepository getReceiptItemRepository() {
		return receiptItemRepository;
	}

	/**
	 * @param receiptItemRepository the receiptItemRepository to set
	 */
	public final void setReceiptItemRepository(
			ReceiptItemRepository receiptItemRepository) {
		this.receiptItemRepository = receiptItemRepository;
	}

	/**
	 * @return the reportRepository
	 */
	public final ReportRepository getReportRepository() {
		return reportRepository;
	}

	/**
	 * @param reportRepository the reportRepository to set
	 */
	public final void setReportRepository(ReportRepository reportRepository) {
		this.reportRepository = reportRepository;
	}

	/**
	 * @return the reportParameterRepository
	 */
	public final ReportParameterRepository getReportParameterRepository() {
		return reportParameterRepository;
	}

	/**
	 * @param reportParameterRepository the reportParameterRepository to set
	 */
	public final void setReportParameterRepository(
			ReportParameterRepository reportParameterRepository) {
		this.reportParameterRepository = reportParameterRepository;
	}

	/**
	 * @return the reportTreeRepository
	 */
	public final ReportTreeRepository getReportTreeRepository() {
		// Returns the report tree repository; reports and report parameters have their own getters
		// just above.
		return reportTreeRepository;
	}

	/**
	 * @param reportTreeRepository the reportTreeRepository to set
	 */
	public final void setReportTreeRepository(
			ReportTreeRepository reportTreeRepository) {
		this.reportTreeRepository = reportTreeRepository;
	}

	/**
	 * @return the rmaRepository
	 */
	public final RMARepository getRmaRepository() {
		return rmaRepository;
	}

	/**
	 * @param rmaRepository the rmaRepository to set
	 */
	public final void setRmaRepository(RMARepository rmaRepository) {
		this.rmaRepository = rmaRepository;
	}

	/**
	 * @return the rmaItemRepository
	 */
	public final RMAItemRepository getRmaItemRepository() {
		return rmaItemRepository;
	}

	/**
	 * @param rmaItemRepository the rmaItemRepository to set
	 */
	public final void setRmaItemRepository(RMAItemRepository rmaItemRepository) {
		this.rmaItemRepository = rmaItemRepository;
	}

    /**
     * @return the scheduleRepository
     */
    public final FBScheduleRepository getScheduleRepository() {
        // Named after the field scheduleRepository; the returned type is FBScheduleRepository.
        return scheduleRepository;
    }

    /**
     * @param scheduleRepository the scheduleRepository to set
     */
    public final void setScheduleRepository(
            FBScheduleRepository scheduleRepository) {
        this.scheduleRepository = scheduleRepository;
    }

    /**
     * @return the scheduleHistoryRepository
     */
    public final FBScheduleHistoryRepository getScheduleHistoryRepository() {
        // Returns the FBScheduleHistoryRepository held in the field scheduleHistoryRepository.
        return scheduleHistoryRepository;
    }

    /**
     * @param scheduleHistoryRepository the scheduleHistoryRepository to set
     */
    public final void setScheduleHistoryRepository(
            FBScheduleHistoryRepository scheduleHistoryRepository) {
        this.scheduleHistoryRepository = scheduleHistoryRepository;
    }

    /**
     * @return the scheduleReportParameterRepository
     */
    public final FBScheduleReportParameterRepository getScheduleReportParameterRepository() {
        // Returns the FBScheduleReportParameterRepository, separate from the report-package
        // ReportParameterRepository returned by getReportParameterRepository.
        return scheduleReportParameterRepository;
    }

    /**
     * @param scheduleReportParameterRepository the scheduleReportParameterRepository to set
     */
    public final void setScheduleReportParameterRepository(
            FBScheduleReportParameterRepository scheduleReportParameterRepository) {
        this.scheduleReportParameterRepository = scheduleReportParameterRepository;
    }

	/**
	 * @return the pricingRuleRepository
	 */
	public final PricingRuleRepository getPricingRuleRepository() {
		return pricingRuleRepository;
	}

	/**
	 * @param pricingRuleRepository the pricingRuleRepository to set
	 */
	public final void setPricingRuleRepository(PricingRuleRepository pricingRuleRepository) {
		this.pricingRuleRepository = pricingRuleRepository;
	}

	/**
	 * @return the registerRepository
	 */
	public final RegisterRepository getRegisterRepository() {
		return registerRepository;
	}

	/**
	 * @param registerRepository the registerRepository to set
	 */
	public final void setRegisterRepository(RegisterRepository registerRepository) {
		this.registerRepository = registerRepository;
	}

	/**
	 * @return the soRepository
	 */
	public final SalesOrderRepository getSoRepository() {
		// Named after the field soRepository and returns the sales order repository.
		return soRepository;
	}

	/**
	 * @param soRepository the soRepository to set
	 */
	public final void setSoRepository(SalesOrderRepository soRepository) {
		this.soRepository = soRepository;
	}

	/**
	 * @return the soItemRepository
	 */
	public final SalesOrderItemRepository getSoItemRepository() {
		// Named after the field soItemRepository and returns the sales order item repository.
		return soItemRepository;
	}

	/**
	 * @param soItemRepository the soItemRepository to set
	 */
	public final void setSoItemRepository(SalesOrderItemRepository soItemRepository) {
		this.soItemRepository = soItemRepository;
	}

	/**
	 * @return the serialRepository
	 */
	public final SerialRepository getSerialRepository() {
		return serialRepository;
	}

	/**
	 * @param serialRepository the serialRepository to set
	 */
	public final void setSerialRepository(SerialRepository serialRepository) {
		this.serialRepository = serialRepository;
	}

	/**
	 * @return the serialNumRepository
	 */
	public final SerialNumRepository getSerialNumRepository() {
		return serialNumRepository;
	}

	/**
	 * @param serialNumRepository the serialNumRepository to set
	 */
	public final void setSerialNumRepository(
			SerialNumRepository serialNumRepository) {
		this.serialNumRepository = serialNumRepository;
	}

	/**
	 * @return the shipRepository
	 */
	public final ShipRepository getShipRepository() {
		return shipRepository;
	}

	/**
	 * @param shipRepository the shipRepository to set
	 */
	public final void setShipRepository(ShipRepository shipRepository) {
		this.shipRepository = shipRepository;
	}

	/**
	 * @return the shipCartonRepository
	 */
	public final ShipCartonRepository getShipCartonRepository() {
		return shipCartonRepository;
	}

	/**
	 * @param shipCartonRepository the shipCartonRepository to set
	 */
	public final void setShipCartonRepository(
			ShipCartonRepository shipCartonRepository) {
		this.shipCartonRepository = shipCartonRepository;
	}

	/**
	 * @return the shipItemRepository
	 */
	public final ShipItemRepository getShipItemRepository() {
		return shipItemRepository;
	}

	/**
	 * @param shipItemRepository the shipItemRepository to set
	 */
	public final void setShipItemRepository(ShipItemRepository shipItemRepository) {
		this.shipItemRepository = shipItemRepository;
	}

	/**
	 * @return the shipTermRepository
	 */
	public final ShipTermRepository getShipTermRepository() {
		return shipTermRepository;
	}

	/**
	 * @param shipTermRepository the shipTermRepository to set
	 */
	public final void setShipTermRepository(ShipTermRepository shipTermRepository) {
		this.shipTermRepository = shipTermRepository;
	}

	/**
	 * @return the shipUPSDetailsRepository
	 */
	public final ShipUPSDetailsRepository getShipUPSDetailsRepository() {
		// Returns the shipping-package UPS details repository, separate from the carton-level UPS
		// details repository below.
		return shipUPSDetailsRepository;
	}

	/**
	 * @param shipUPSDetailsRepository the shipUPSDetailsRepository to set
	 */
	public final void setShipUPSDetailsRepository(
			ShipUPSDetailsRepository shipUPSDetailsRepository) {
		this.shipUPSDetailsRepository = shipUPSDetailsRepository;
	}

	/**
	 * @return the shipUPSCartonDetailsRepository
	 */
	public final ShipUPSCartonDetailsRepository getShipUPSCartonDetailsRepository() {
		return shipUPSCartonDetailsRepository;
	}

	/**
	 * @param shipUPSCartonDetailsRepository the shipUPSCartonDetailsRepository to set
	 */
	public final void setShipUPSCartonDetailsRepository(
			ShipUPSCartonDetailsRepository shipUPSCartonDetailsRepository) {
		this.shipUPSCartonDetailsRepository = shipUPSCartonDetailsRepository;
	}

	/**
	 * @return the soItemToMoItemRepository
	 */
	public final SoItemToMoItemRepository getSoItemToMoItemRepository() {
		// Returns the misc-package repository stored in soItemToMoItemRepository.
		return soItemToMoItemRepository;
	}

	/**
	 * @param soItemToMoItemRepository the soItemToMoItemRepository to set
	 */
	public final void setSoItemToMoItemRepository(
			SoItemToMoItemRepository soItemToMoItemRepository) {
		this.soItemToMoItemRepository = soItemToMoItemRepository;
	}

	/**
	 * @return the stateRepository
	 */
	public final StateRepository getStateRepository() {
		return stateRepository;
	}

	/**
	 * @param stateRepository the stateRepository to set
	 */
	public final void setStateRepository(StateRepository stateRepository) {
		this.stateRepository = stateRepository;
	}

	/**
	 * @return the sysPropertyRepository
	 */
	public final SysPropertyRepository getSysPropertyRepository() {
		return sysPropertyRepository;
	}

	/**
	 * @param sysPropertyRepository the sysPropertyRepository to set
	 */
	public final void setSysPropertyRepository(
			SysPropertyRepository sysPropertyRepository) {
		this.sysPropertyRepository = sysPropertyRepository;
	}

	/**
	 * @return the sysUserRepository
	 */
	public final SysUserRepository getSysUserRepository() {
		return sysUserRepository;
	}

	/**
	 * @param sysUserRepository the sysUserRepository to set
	 */
	public final void setSysUserRepository(SysUserRepository sysUserRepository) {
		this.sysUserRepository = sysUserRepository;
	}

	/**
	 * @return the tagRepository
	 */
	public final TagRepository getTagRepository() {
		return tagRepository;
	}

	/**
	 * @param tagRepository the tagRepository to set
	 */
	public final void setTagRepository(TagRepository tagRepository) {
		this.tagRepository = tagRepository;
	}

	/**
	 * @return the tagSerialViewRepository
	 */
	public final TagSerialViewRepository getTagSerialViewRepository() {
		// Returns the view-package tag serial repository, not the inventory-package TagRepository
		// above.
		return tagSerialViewRepository;
	}

	/**
	 * @param tagSerialViewRepository the tagSerialViewRepository to set
	 */
	public final void setTagSerialViewRepository(
			TagSerialViewRepository tagSerialViewRepository) {
		this.tagSerialViewRepository = tagSerialViewRepository;
	}

	/**
	 * @return the tagTrackingViewRepository
	 */
	public final TagTrackingViewRepository getTagTrackingViewRepository() {
		return tagTrackingViewRepository;
	}

	/**
	 * @param tagTrackingViewRepository the tagTrackingViewRepository to set
	 */
	public final void setTagTrackingViewRepository(
			TagTrackingViewRepository tagTrackingViewRepository) {
		this.tagTrackingViewRepository = tagTrackingViewRepository;
	}

    /**
     * @return the nextOrderViewRepository
     */
    public final NextOrderViewRepository getNextOrderViewRepository() {
        // Returns the view-package next order repository held by this module.
        return nextOrderViewRepository;
    }

    /**
     * @param nextOrderViewRepository the nextOrderViewRepository to set
     */
    public final void setNextOrderViewRepository(
            NextOrderViewRepository nextOrderViewRepository) {
        this.nextOrderViewRepository = nextOrderViewRepository;
    }

	/**
	 * @return the taxRateRepository
	 */
	public final TaxRateRepository getTaxRateRepository() {
		return taxRateRepository;
	}

	/**
	 * @param taxRateRepository the taxRateRepository to set
	 */
	public final void setTaxRateRepository(TaxRateRepository taxRateRepository) {
		this.taxRateRepository = taxRateRepository;
	}

	/**
	 * @return the trackingInfoRepository
	 */
	public final TrackingInfoRepository getTrackingInfoRepository() {
		return trackingInfoRepository;
	}

	/**
	 * @param trackingInfoRepository the trackingInfoRepository to set
	 */
	public final void setTrackingInfoRepository(
			TrackingInfoRepository trackingInfoRepository) {
		this.trackingInfoRepository = trackingInfoRepository;
	}

    /**
     * @return the trackingInfoSnRepository
     */
    public final TrackingInfoSnRepository getTrackingInfoSnRepository() {
        // Returns the serial-number variant of the tracking info repository, kept in its own
        // field.
        return trackingInfoSnRepository;
    }

    /**
     * @param trackingInfoSnRepository the trackingInfoSnRepository to set
     */
    public final void setTrackingInfoSnRepository(
            TrackingInfoSnRepository trackingInfoSnRepository) {
        this.trackingInfoSnRepository = trackingInfoSnRepository;
    }

	/**
	 * @return the trackingDateRepository
	 */
	public final TrackingDateRepository getTrackingDateRepository() {
		return trackingDateRepository;
	}

	/**
	 * @param trackingDateRepository the trackingDateRepository to set
	 */
	public final void setTrackingDateRepository(
			TrackingDateRepository trackingDateRepository) {
		this.trackingDateRepository = trackingDateRepository;
	}

	/**
	 * @return the trackingDecimalRepository
	 */
	public final TrackingDecimalRepository getTrackingDecimalRepository() {
		return trackingDecimalRepository;
	}

	/**
	 * @param trackingDecimalRepository the trackingDecimalRepository to set
	 */
	public final void setTrackingDecimalRepository(
			TrackingDecimalRepository trackingDecimalRepository) {
		this.trackingDecimalRepository = trackingDecimalRepository;
	}

	/**
	 * @return the trackingIntegerRepository
	 */
	public final TrackingIntegerRepository getTrackingIntegerRepository() {
		return trackingIntegerRepository;
	}

	/**
	 * @param trackingIntegerRepository the trackingIntegerRepository to set
	 */
	public final void setTrackingIntegerRepository(
			TrackingIntegerRepository trackingIntegerRepository) {
		this.trackingIntegerRepository = trackingIntegerRepository;
	}

	/**
	 * @return the trackingTextRepository
	 */
	public final TrackingTextRepository getTrackingTextRepository() {
		return trackingTextRepository;
	}

	/**
	 * @param trackingTextRepository the trackingTextRepository to set
	 */
	public final void setTrackingTextRepository(
			TrackingTextRepository trackingTextRepository) {
		this.trackingTextRepository = trackingTextRepository;
	}

	/**
	 * @return the upsAccountRepository
	 */
	public final UPSAccountRepository getUpsAccountRepository() {
		// Returns the root-package UPS account repository, unlike the shipping-package UPS detail
		// repositories.
		return upsAccountRepository;
	}

	/**
	 * @param upsAccountRepository the upsAccountRepository to set
	 */
	public final void setUpsAccountRepository(
			UPSAccountRepository upsAccountRepository) {
		this.upsAccountRepository = upsAccountRepository;
	}

	/**
	 * @return the upsReturnShipmentRepository
	 */
	public final UPSReturnShipmentRepository getUpsReturnShipmentRepository() {
		return upsReturnShipmentRepository;
	}

	/**
	 * @param upsReturnShipmentRepository the upsReturnShipmentRepository to set
	 */
	public final void setUpsReturnShipmentRepository(
			UPSReturnShipmentRepository upsReturnShipmentRepository) {
		this.upsReturnShipmentRepository = upsReturnShipmentRepository;
	}

	/**
	 * @return the uomRepository
	 */
	public final UOMRepository getUomRepository() {
		return uomRepository;
	}

	/**
	 * @param uomRepository the uomRepository to set
	 */
	public final void setUomRepository(UOMRepository uomRepository) {
		this.uomRepository = uomRepository;
	}

	/**
	 * @return the userAccessRepository
	 */
	public final UserAccessRepository getUserAccessRepository() {
		return userAccessRepository;
	}

	/**
	 * @param userAccessRepository the userAccessRepository to set
	 */
	public final void setUserAccessRepository(
			UserAccessRepository userAccessRepository) {
		this.userAccessRepository = userAccessRepository;
	}

	/**
	 * @return the userGroupRepository
	 */
	public final UserGroupRepository getUserGroupRepository() {
		return userGroupRepository;
	}

	/**
	 * @param userGroupRepository the userGroupRepository to set
	 */
	public final void setUserGroupRepository(
			UserGroupRepository userGroupRepository) {
		this.userGroupRepository = userGroupRepository;
	}

    /**
     * @return the userToLgRepository
     */
    public final UserToLgRepository getUserToLgRepository() {
        // Returns the setup-package UserToLg repository; its name is used as it stands.
        return userToLgRepository;
    }

    /**
     * @param userToLgRepository the userToLgRepository to set
     */
    public final void setUserToLgRepository(UserToLgRepository userToLgRepository) {
        this.userToLgRepository = userToLgRepository;
    }
	
	/**
	 * @return the userGroupRelationRepository
	 */
	public final UserGroupRelationRepository getUserGroupRelationRepository() {
		return userGroupRelationRepository;
	}

	/**
	 * @param userGroupRelationRepository the userGroupRelationRepository to set
	 */
	public final void setUserGroupRelationRepository(
			UserGroupRelationRepository userGroupRelationRepository) {
		this.userGroupRelationRepository = userGroupRelationRepository;
	}

	/**
	 * @return the userLogRepository
	 */
	public final UserLogRepository getUserLogRepository() {
		return userLogRepository;
	}

	/**
	 * @param userLogRepository the userLogRepository to set
	 */
	public final void setUserLogRepository(UserLogRepository userLogRepository) {
		this.userLogRepository = userLogRepository;
	}

	/**
	 * @return the userPropertiesRepository
	 */
	public final UserPropertiesRepository getUserPropertiesRepository() {
		return userPropertiesRepository;
	}

	/**
	 * @param userPropertiesRepository the userPropertiesRepository to set
	 */
	public final void setUserPropertiesRepository(
			UserPropertiesRepository userPropertiesRepository) {
		this.userPropertiesRepository = userPropertiesRepository;
	}

	/**
	 * @return the vendorRepository
	 */
	public final VendorRepository getVendorRepository() {
		return vendorRepository;
	}

	/**
	 * @param vendorRepository the vendorRepository to set
	 */
	public final void setVendorRepository(VendorRepository vendorRepository) {
		this.vendorRepository = vendorRepository;
	}

	/**
	 * @return the vendorPartRepository
	 */
	public final VendorPartRepository getVendorPartRepository() {
		return vendorPartRepository;
	}

	/**
	 * @param vendorPartRepository the vendorPartRepository to set
	 */
	public final void setVendorPartRepository(
			VendorPartRepository vendorPartRepository) {
		this.vendorPartRepository = vendorPartRepository;
	}

	/**
	 * @return the walletRepository
	 */
	public final WalletRepository getWalletRepository() {
		return walletRepository;
	}

	/**
	 * @param walletRepository the walletRepository to set
	 */
	public final void setWalletRepository(WalletRepository walletRepository) {
		this.walletRepository = walletRepository;
	}

	/**
	 * @return the walletPaymentRepository
	 */
	public final WalletPaymentRepository getWalletPaymentRepository() {
		return walletPaymentRepository;
	}

	/**
	 * @param walletPaymentRepository the walletPaymentRepository to set
	 */
	public final void setWalletPaymentRepository(
			WalletPaymentRepository walletPaymentRepository) {
		this.walletPaymentRepository = walletPaymentRepository;
	}

	/**
	 * @return the watchRepository
	 */
	public final WatchRepository getWatchRepository() {
		return watchRepository;
	}

	/**
	 * @param watchRepository the watchRepository to set
	 */
	public final void setWatchRepository(WatchRepository watchRepository) {
		this.watchRepository = watchRepository;
	}

	/**
	 * @return the workOrderRepository
	 */
	public final WorkOrderRepository getWorkOrderRepository() {
		return workOrderRepository;
	}

	/**
	 * @param workOrderRepository the workOrderRepository to set
	 */
	public final void setWorkOrderRepository(
			WorkOrderRepository workOrderRepository) {
		this.workOrderRepository = workOrderRepository;
	}

	/**
	 * @return the woItemRepository
	 */
	public final WorkOrderItemRepository getWoItemRepository() {
		// Named after the field woItemRepository; the returned type is WorkOrderItemRepository.
		return woItemRepository;
	}

	/**
	 * @param woItemRepository the woItemRepository to set
	 */
	public final void setWoItemRepository(WorkOrderItemRepository woItemRepository) {
		this.woItemRepository = woItemRepository;
	}

    /**
     * @return the workOrderAssignedUsersRepository
     */
    public final WorkOrderAssignedUsersRepository getWorkOrderAssignedUsersRepository() {
        // Returns the manufacturing-package repository for work order assigned users, separate
        // from the work order and work order item getters.
        return workOrderAssignedUsersRepository;
    }

    /**
     * @param workOrderAssignedUsersRepository the workOrderAssignedUsersRepository to set
     */
    public final void setWorkOrderAssignedUsersRepository(
            WorkOrderAssignedUsersRepository workOrderAssignedUsersRepository) {
        this.workOrderAssignedUsersRepository = workOrderAssignedUsersRepository;
    }

	/**
	 * @return the xoRepository
	 */
	public final XORepository getXoRepository() {
		return xoRepository;
	}

	/**
	 * @param xoRepository the xoRepository to set
	 */
	public final void setXoRepository(XORepository xoRepository) {
		this.xoRepository = xoRepository;
	}

	/**
	 * @return the xoItemRepository
	 */
	public final XOItemRepository getXoItemRepository() {
		return xoItemRepository;
	}

	/**
	 * @param xoItemRepository the xoItemRepository to set
	 */
	public final void setXoItemRepository(XOItemRepository xoItemRepository) {
		this.xoItemRepository = xoItemRepository;
	}

	/**
	 * @return the uomConversionRepository
	 */
	public final UOMConversionRepository getUomConversionRepository() {
		// Returns the UOM conversion repository, kept in its own field apart from
		// getUomRepository.
		return uomConversionRepository;
	}

	/**
	 * @param uomConversionRepository the uomConversionRepository to set
	 */
	public final void setUomConversionRepository(
			UOMConversionRepository uomConversionRepository) {
		this.uomConversionRepository = uomConversionRepository;
	}

    /**
     * @return the vendorCostRuleRepository
     */
    public final VendorCostRuleRepository getVendorCostRuleRepository() {
        return vendorCostRuleRepository;
    }

    /**
     * @param vendorCostRuleRepository the vendorCostRuleRepository to set
     */
    public final void setVendorCostRuleRepository(
            VendorCostRuleRepository vendorCostRuleRepository) {
        this.vendorCostRuleRepository = vendorCostRuleRepository;
    }

    /**
     * @return the cartonTypeRepository
     */
    public final CartonTypeRepository getCartonTypeRepository() {
        // Returns the shipping-package carton type repository, placed here apart from the other
        // shipping accessors.
        return cartonTypeRepository;
    }

    /**
     * @param cartonTypeRepository the cartonTypeRepository to set
     */
    public final void setCartonTypeRepository(CartonTypeRepository cartonTypeRepository) {
        this.cartonTypeRepository = cartonTypeRepository;
    }

    /**
     * Returns the payment-package gateway repository, whose field is declared among the inventory
     * fields.
     */
    public final PaymentGatewayRepository getPaymentGatewayRepository() {
        return paymentGatewayRepository;
    }
    /**
     * The parameter is named gatewayRepository rather than the field name, but it is stored in
     * paymentGatewayRepository exactly as the other setters store theirs.
     */
    public final void setPaymentGatewayRepository(
            PaymentGatewayRepository gatewayRepository) {
        this.paymentGatewayRepository = gatewayRepository;
    }

    /**
     * Read-only here, since no setter exists; outside Spring injection the field stays null and
     * this method returns null.
     */
    public final GuiPropertyRepository getGuiPropertyRepository() {
        return guiPropertyRepository;
    }

    /**
     * The only accessor for a non-repository dependency; like getGuiPropertyRepository it has no
     * setter, so the value comes only from injection.
     */
    public final Eve getEve() {
		return eve;
	}
}
