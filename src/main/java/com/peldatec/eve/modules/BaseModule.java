/*
 * Gives module subclasses one place to reach the data repositories they work with: each repository
 * is a private field that Spring fills by field injection, and subclasses read it through a getter
 * instead of declaring their own injected fields. The class holds no logic of its own; its only
 * state is these references, set when the container wires the bean and afterwards changed only by
 * the setters. Because wiring happens after the constructor has run, subclass code must wait until
 * injection is done, for example a method Spring calls after wiring, before using any getter. Most
 * accessors are final so subclasses cannot redirect them, while a few are left open to override.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.Eve;
import com.dortevia.entity.AsAccountRepository;
import com.dortevia.entity.AuditRepository;
import com.dortevia.entity.CalCategoryRepository;
import com.dortevia.entity.CalEventRepository;
import com.dortevia.entity.CompanyRepository;
import com.dortevia.entity.FbScheduleHistoryRepository;
import com.dortevia.entity.FbScheduleReportParameterRepository;
import com.dortevia.entity.FbScheduleRepository;
import com.dortevia.entity.IntegratedAppRepository;
import com.dortevia.entity.PaymentMethodRepository;
import com.dortevia.entity.accounting.AccountingExportLogRepository;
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
import com.dortevia.entity.bi.BiReportParametersRepository;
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
import com.dortevia.entity.inventory.TiInventoryLogRepository;
import com.dortevia.entity.inventory.TiInventoryLogSnRepository;
import com.dortevia.entity.inventory.TrackingDateRepository;
import com.dortevia.entity.inventory.TrackingDecimalRepository;
import com.dortevia.entity.inventory.TrackingInfoRepository;
import com.dortevia.entity.inventory.TrackingInfoSnRepository;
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
import com.dortevia.entity.part.PartCategoryRepository;
import com.dortevia.entity.part.PartCostRepository;
import com.dortevia.entity.part.PartReorderRepository;
import com.dortevia.entity.part.PartRepository;
import com.dortevia.entity.payment.CardOnFileRepository;
import com.dortevia.entity.payment.PaymentGatewayRepository;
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
import com.dortevia.entity.setup.NotificationRepository;
import com.dortevia.entity.setup.PaymentTermsRepository;
import com.dortevia.entity.setup.ShipTermRepository;
import com.dortevia.entity.setup.SysPropertyRepository;
import com.dortevia.entity.setup.SysUserRepository;
import com.dortevia.entity.setup.TaxRateRepository;
import com.dortevia.entity.setup.TrustedDeviceRepository;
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
import com.dortevia.entity.vendor.VendorCostRuleRepository;
import com.dortevia.entity.vendor.VendorPartRepository;
import com.dortevia.entity.vendor.VendorRepository;
import com.dortevia.entity.view.NextOrderViewRepository;
import com.dortevia.entity.view.PaymentViewRepository;
import com.dortevia.entity.view.TagSerialViewRepository;
import com.dortevia.entity.view.TagTrackingViewRepository;
import com.dortevia.entity.UpsReturnShipmentRepository;
import com.dortevia.entity.PackageTypeRepository;
import com.dortevia.entity.shipping.ShipUpsCartonDetailsRepository;
import com.dortevia.entity.shipping.ShipUpsDetailsRepository;
import com.dortevia.entity.UpsAccountRepository;
import com.dortevia.entity.payment.WalletPaymentRepository;
import com.dortevia.entity.misc.SoItemToMoItemRepository;
import com.dortevia.entity.DeliveryConfirmationRepository;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared base for modules: holds every repository a module may need so subclasses reach them
 * through the getters instead of declaring their own injection points. All fields are filled by
 * Spring field injection after construction, so every getter returns null inside a constructor and
 * in any instance not created by the Spring container.
 */
public abstract class BaseModule extends EVEModule {
	//region Properties
	@Autowired
	private AuditRepository auditRepository;
	@Autowired
	private AddressRepository addressRepository;
	@Autowired
	private AssocPriceRepository assocPriceRepository;
	@Autowired
	private AccountRepository accountRepository;
	@Autowired
	private AccountGroupRepository accountGroupRepository;
	@Autowired
	private AccountGroupRelationRepository accountGroupRelationRepository;
	/**
	 * AsAccountRepository is imported from the root entity package, as are the audit, calendar,
	 * company, schedule, integrated app, payment method, transaction, return shipment, package
	 * type, UPS account and delivery confirmation repositories; the rest come from subpackages.
	 * Moving or renaming a repository type means changing the import, the field, the getter and
	 * any setter together, or this class stops compiling.
	 */
	@Autowired
	private AsAccountRepository asAccountRepository;
	@Autowired
	private AssocPriceTypeRepository assocPriceTypeRepository;
	/**
	 * Field order has no effect on behaviour. Spring injects every annotated field before the bean
	 * is handed out, and no field here reads another, so fields can be reordered or regrouped
	 * without changing what any getter returns.
	 */
	@Autowired
	private BomRepository bomRepository;
	@Autowired
	private BomInstructionItemRepository bomInstructionItemRepository;
	@Autowired
	private BomItemRepository bomItemRepository;
	@Autowired
	private BomItemGroupRepository bomItemGroupRepository;
	@Autowired
	private BomToLocationRepository bomToLocationRepository;
	@Autowired
	private BomItemToLocationRepository bomItemToLocationRepository;
	@Autowired
	private CalEventRepository calEventRepository;
	@Autowired
	private CalCategoryRepository calCategoryRepository;
	@Autowired
	private CarrierRepository carrierRepository;
	@Autowired
	private CarrierServiceRepository carrierServiceRepository;
	@Autowired
	private CompanyRepository companyRepository;
	@Autowired
	private ContactRepository contactRepository;
	@Autowired
	private CostLayerRepository costLayerRepository;
	@Autowired
	private CountryRepository countryRepository;
	@Autowired
	private CurrencyRepository currencyRepository;
	@Autowired
	private CustomFieldRepository customFieldRepository;
	@Autowired
	private CustomFieldTypeRepository customFieldTypeRepository;
	@Autowired
	private CustomListRepository customListRepository;
	@Autowired
	private CustomListItemRepository customListItemRepository;
	/**
	 * The integer, decimal, time stamp and var char custom value repositories have getters below
	 * but no setters, so in this class only injection assigns them. A test that needs a different
	 * instance has to supply it as a bean in the Spring context or set the private field
	 * reflectively.
	 */
	@Autowired
	private CustomIntegerRepository customIntegerRepository;
	@Autowired
	private CustomDecimalRepository customDecimalRepository;
	@Autowired
	private CustomTimeStampRepository customTimeStampRepository;
	@Autowired
	private CustomVarCharRepository customVarCharRepository;
	@Autowired
	private CustomerPartRepository customerPartRepository;
	@Autowired
	private CustomerRepository customerRepository;
	@Autowired
	private CustomerStatusRepository customerStatusRepository;
	@Autowired
	private DataExportRepository dataExportRepository;
	@Autowired
	private DefaultLocationRepository defaultLocationRepository;
	@Autowired
	private DiscountRepository discountRepository;
	@Autowired
	private FobPointRepository fobPointRepository;
	/**
	 * Spring's field injection writes this field directly and never calls
	 * setPluginPropertyRepository. An override of that non-final setter therefore runs only when
	 * code calls it explicitly, never during wiring.
	 */
	@Autowired
	private PluginPropertyRepository pluginPropertyRepository;
	/**
	 * This repository has a getter but no setter, so only Spring injection assigns it.
	 */
	@Autowired
	private PluginInfoRepository pluginInfoRepository;
	@Autowired
	private InventoryLogRepository inventoryLogRepository;
	@Autowired
	private InventoryLogToCostLayerRepository inventoryLogToCostLayerRepository;
	@Autowired
	private TiInventoryLogRepository tiInventoryLogRepository;
	@Autowired
	private TiInventoryLogSnRepository tiInventoryLogSnRepository;
	@Autowired
	private ImageRepository imageRepository;
	@Autowired
	private IntegratedAppRepository integratedAppRepository;
	/**
	 * The payment gateway field is declared among the inventory and kit fields, but its getter and
	 * setter sit much later, after the carton type accessors. Accessors do not follow field order
	 * throughout, so search by name rather than by position.
	 */
	@Autowired
	private PaymentGatewayRepository paymentGatewayRepository;
	@Autowired
	private KitItemRepository kitItemRepository;
	@Autowired
	private KitOptionRepository kitOptionRepository;
	@Autowired
	private LocationRepository locationRepository;
	@Autowired
	private LocationGroupRepository locationGroupRepository;
	@Autowired
	private ManufactureOrderRepository manufactureOrderRepository;
	@Autowired
	private ManufactureOrderItemRepository manufactureOrderItemRepository;
	@Autowired
	private MemoRepository memoRepository;
	@Autowired
	private ModuleRepository moduleRepository;
	@Autowired
	private ObjectToObjectRepository objectToObjectRepository;
	@Autowired
	private OrderHistoryRepository orderHistoryRepository;
	@Autowired
	private PartCostRepository partCostRepository;
	@Autowired
	private PartCostHistoryRepository partCostHistoryRepository;
	@Autowired
	private PartRepository partRepository;
	@Autowired
	private PartCategoryRepository partCategoryRepository;
	@Autowired
	private PartTrackingRepository partTrackingRepository;
	@Autowired
	private PartReorderRepository partReorderRepository;
	@Autowired
	private PartToTrackingRepository partToTrackingRepository;
	@Autowired
	private PaymentTermsRepository paymentTermsRepository;
	@Autowired
	private PaymentMethodRepository paymentMethodRepository;
	/**
	 * Declared with a wildcard type argument, so Spring matches any PaymentViewRepository bean
	 * regardless of its type argument. Callers of the getter cannot rely on a specific element
	 * type.
	 */
	@Autowired
	private PaymentViewRepository<?> paymentViewRepository;
	@Autowired
	private PickRepository pickRepository;
	@Autowired
	private PostRepository postRepository;
	@Autowired
	private PostSoRepository postSoRepository;
	@Autowired
	private PostSoItemRepository postSoItemRepository;
	@Autowired
	private PostPoRepository postPoRepository;
	@Autowired
	private PostPoItemRepository postPoItemRepository;
	@Autowired
	private PostWoRepository postWoRepository;
	@Autowired
	private PostWoItemRepository postWoItemRepository;
	@Autowired
	private PostXoRepository postXoRepository;
	@Autowired
	private PostXoItemRepository postXoItemRepository;
	@Autowired
	private PosTransactionRepository posTransactionRepository;
	/**
	 * TransactionRepository comes from the root entity package while PosTransactionRepository
	 * above comes from the sales package. They are distinct types, so each field is wired to its
	 * own bean and replacing one through its setter leaves the other as injected.
	 */
	@Autowired
	private TransactionRepository transactionRepository;
	@Autowired
	private ProductRepository productRepository;
	@Autowired
	private ProductTreeRepository productTreeRepository;
	@Autowired
	private ProductToTreeRepository productToTreeRepository;
	@Autowired
	private PickItemRepository pickItemRepository;
	/**
	 * This field and the item field below use the short "po" form in their names. That only
	 * matters for Spring's fallback to field names when more than one bean of the type exists;
	 * with a single PurchaseOrderRepository bean, the name plays no part in wiring.
	 */
	@Autowired
	private PurchaseOrderRepository poRepository;
	@Autowired
	private PurchaseOrderItemRepository poItemRepository;
	@Autowired
	private QuickListRepository quickListRepository;
	@Autowired
	private QuickListItemRepository quickListItemRepository;
	@Autowired
	private QbClassRepository qbClassRepository;
	@Autowired
	private ReceiptRepository receiptRepository;
	@Autowired
	private ReceiptItemRepository receiptItemRepository;
	@Autowired
	private ReportRepository reportRepository;
	@Autowired
	private ReportParameterRepository reportParameterRepository;
	@Autowired
	private ReportTreeRepository reportTreeRepository;
	@Autowired
	private RmaRepository rmaRepository;
	@Autowired
	private RmaItemRepository rmaItemRepository;
	@Autowired
	private FbScheduleRepository scheduleRepository;
	@Autowired
	private FbScheduleHistoryRepository scheduleHistoryRepository;
	@Autowired
	private FbScheduleReportParameterRepository scheduleReportParameterRepository;
	@Autowired
	private PricingRuleRepository pricingRuleRepository;
	@Autowired
	private RegisterRepository registerRepository;
	@Autowired
	private SalesOrderRepository soRepository;
	@Autowired
	private SalesOrderItemRepository soItemRepository;
	/**
	 * SerialRepository and SerialNumRepository are separate types from the inventory package, each
	 * with its own field, getter and setter. Swapping one through its setter does not affect the
	 * other.
	 */
	@Autowired
	private SerialRepository serialRepository;
	@Autowired
	private SerialNumRepository serialNumRepository;
	@Autowired
	private ShipRepository shipRepository;
	@Autowired
	private ShipCartonRepository shipCartonRepository;
	/**
	 * The plugin data field is declared among the shipping fields, but its accessors are placed
	 * next to the plugin property accessors near the top of the getter region.
	 */
	@Autowired
	private PluginDataRepository pluginDataRepository;
	@Autowired
	private CartonTypeRepository cartonTypeRepository;
	@Autowired
	private ShipItemRepository shipItemRepository;
	@Autowired
	private ShipTermRepository shipTermRepository;
	@Autowired
	private StateRepository stateRepository;
	@Autowired
	private SysPropertyRepository sysPropertyRepository;
	@Autowired
	private SysUserRepository sysUserRepository;
	@Autowired
	private TagRepository tagRepository;
	/**
	 * Unlike the tag tracking view field below, this field's type carries no type argument, and
	 * its getter and setter keep that form. Callers therefore get a wildcard type from one view
	 * getter and an unparameterised type from the other.
	 */
	@Autowired
	private TagSerialViewRepository tagSerialViewRepository;
	/**
	 * Declared with a wildcard type argument, the same as the payment view repository, and the
	 * getter and setter keep that wildcard.
	 */
	@Autowired
	private TagTrackingViewRepository<?> tagTrackingViewRepository;
	@Autowired
	private NextOrderViewRepository nextOrderViewRepository;
	@Autowired
	private TaxRateRepository taxRateRepository;
	@Autowired
	private TrackingInfoRepository trackingInfoRepository;
	@Autowired
	private TrackingInfoSnRepository trackingInfoSnRepository;
	@Autowired
	private TrackingDateRepository trackingDateRepository;
	@Autowired
	private TrackingDecimalRepository trackingDecimalRepository;
	@Autowired
	private TrackingIntegerRepository trackingIntegerRepository;
	@Autowired
	private TrackingTextRepository trackingTextRepository;
	@Autowired
	private UomRepository uomRepository;
	@Autowired
	private UserAccessRepository userAccessRepository;
	@Autowired
	private UserGroupRepository userGroupRepository;
	@Autowired
	private UserToLgRepository userToLgRepository;
	@Autowired
	private UserGroupRelationRepository userGroupRelationRepository;
	@Autowired
	private UserLogRepository userLogRepository;
	@Autowired
	private UserPropertiesRepository userPropertiesRepository;
	@Autowired
	private VendorRepository vendorRepository;
	@Autowired
	private VendorPartRepository vendorPartRepository;
	@Autowired
	private WalletRepository walletRepository;
	@Autowired
	private CardOnFileRepository cardOnFileRepository;
	@Autowired
	private WatchRepository watchRepository;
	@Autowired
	private WorkOrderRepository workOrderRepository;
	@Autowired
	private WorkOrderItemRepository woItemRepository;
	@Autowired
	private WorkOrderAssignedUsersRepository workOrderAssignedUsersRepository;
	@Autowired
	private XoRepository xoRepository;
	@Autowired
	private XoItemRepository xoItemRepository;
	@Autowired
	private UomConversionRepository uomConversionRepository;
	@Autowired
	private VendorCostRuleRepository vendorCostRuleRepository;
	/**
	 * The return shipment, package type, UPS details and delivery confirmation repositories have
	 * getters only, so injection is the only way they are assigned. The carton details, UPS
	 * account, wallet payment and SoItemToMoItem repositories also have setters. Check this before
	 * writing a test that swaps one of them.
	 */
	@Autowired
	private UpsReturnShipmentRepository upsReturnShipmentRepository;
	@Autowired
	private PackageTypeRepository packageTypeRepository;
	@Autowired
	private ShipUpsCartonDetailsRepository shipUpsCartonDetailsRepository;
	@Autowired
	private ShipUpsDetailsRepository shipUpsDetailsRepository;
	@Autowired
	private UpsAccountRepository upsAccountRepository;
	@Autowired
	private WalletPaymentRepository walletPaymentRepository;
	@Autowired
	private SoItemToMoItemRepository soItemToMoItemRepository;
	@Autowired
	private DeliveryConfirmationRepository deliveryConfirmationRepository;
	/**
	 * This field and the four Bi repositories after it have getters only, so only Spring injection
	 * assigns them.
	 */
	@Autowired
	private GuiPropertyRepository guiPropertyRepository;
	@Autowired
	private BiScriptRepository biScriptRepository;
	@Autowired
	private BiReportRepository biReportRepository;
	@Autowired
	private BiReportAccessRepository biReportAccessRepository;
	@Autowired
	private BiReportParametersRepository biReportParametersRepository;
	/**
	 * Like the BI fields above it, this field is declared in the later part of the list, but it
	 * has a setter. That setter is one of two whose parameter shares the field's name; the other
	 * is the accounting export log setter.
	 */
	@Autowired
	private WorkOrderInstructionRepository workOrderInstructionRepository;
	/**
	 * The notification and trusted device repositories have getters only, and those getters are
	 * not final.
	 */
	@Autowired
	private NotificationRepository notificationRepository;
	@Autowired
	private TrustedDeviceRepository trustedDeviceRepository;
	/**
	 * The getter and setter for this repository are both non-final, as are the plugin data pair
	 * and the part cost history pair. Plugin property has a final getter and a non-final setter.
	 * The notification and trusted device getters are also non-final, and every other accessor
	 * here is final.
	 */
	@Autowired
	private AccountingExportLogRepository accountingExportLogRepository;
	/**
	 * Only Spring injection assigns this field; there is no setter, so it cannot be replaced after
	 * wiring.
	 */
	@Autowired
	private Eve eve;
	//endregion

	//region Getters / Setters
	public final AuditRepository getAuditRepository() {
		// Each getter returns the current field value: the injected instance, whatever a setter
		// last stored, or null before wiring. Nothing is created lazily or cached, so repeated
		// calls return the same reference until a setter runs. The audit repository has only this
		// getter, so its value is always the injected bean.
		return auditRepository;
	}

	public final AddressRepository getAddressRepository() {
		return addressRepository;
	}

	/**
	 * The setters let code outside Spring swap a repository, for example to put in a test double.
	 * Each setter overwrites the injected instance for this module object only.
	 */
	public final void setAddressRepository(AddressRepository value) {
		// Setters store the argument without a null check. Passing null clears the repository, so
		// later getter calls return null, and code that calls a method on the result gets a
		// NullPointerException. Setting a value does not reach other objects that hold the same
		// repository bean.
		addressRepository = value;
	}

	public final AssocPriceRepository getAssocPriceRepository() {
		return assocPriceRepository;
	}

	public final void setAssocPriceRepository(AssocPriceRepository value) {
		assocPriceRepository = value;
	}

	public final AccountRepository getAccountRepository() {
		return accountRepository;
	}

	public final void setAccountRepository(AccountRepository value) {
		accountRepository = value;
	}

	public final AccountGroupRepository getAccountGroupRepository() {
		return accountGroupRepository;
	}

	public final void setAccountGroupRepository(AccountGroupRepository value) {
		accountGroupRepository = value;
	}

	public final AccountGroupRelationRepository getAccountGroupRelationRepository() {
		return accountGroupRelationRepository;
	}

	public final void setAccountGroupRelationRepository(AccountGroupRelationRepository value) {
		accountGroupRelationRepository = value;
	}

	public final AsAccountRepository getAsAccountRepository() {
		return asAccountRepository;
	}

	public final void setAsAccountRepository(AsAccountRepository value) {
		asAccountRepository = value;
	}

	public final AssocPriceTypeRepository getAssocPriceTypeRepository() {
		return assocPriceTypeRepository;
	}

	public final void setAssocPriceTypeRepository(AssocPriceTypeRepository value) {
		assocPriceTypeRepository = value;
	}

	public final BomRepository getBomRepository() {
		return bomRepository;
	}

	public final void setBomRepository(BomRepository value) {
		bomRepository = value;
	}

	public final BomItemRepository getBomItemRepository() {
		return bomItemRepository;
	}

	public final void setBomItemRepository(BomItemRepository value) {
		bomItemRepository = value;
	}

	public final BomInstructionItemRepository getBomInstructionItemRepository() {
		return bomInstructionItemRepository;
	}

	public final void setBomInstructionItemRepository(BomInstructionItemRepository value) {
		bomInstructionItemRepository = value;
	}

	public final BomItemGroupRepository getBomItemGroupRepository() {
		return bomItemGroupRepository;
	}

	public final void setBomItemGroupRepository(BomItemGroupRepository value) {
		bomItemGroupRepository = value;
	}

	public final BomToLocationRepository getBomToLocationRepository() {
		return bomToLocationRepository;
	}

	public final void setBomToLocationRepository(BomToLocationRepository value) {
		bomToLocationRepository = value;
	}

	public final BomItemToLocationRepository getBomItemToLocationRepository() {
		return bomItemToLocationRepository;
	}

	public final void setBomItemToLocationRepository(BomItemToLocationRepository value) {
		bomItemToLocationRepository = value;
	}

	public final CalEventRepository getCalEventRepository() {
		return calEventRepository;
	}

	public final void setCalEventRepository(CalEventRepository value) {
		calEventRepository = value;
	}

	public final CalCategoryRepository getCalCategoryRepository() {
		return calCategoryRepository;
	}

	public final void setCalCategoryRepository(CalCategoryRepository value) {
		calCategoryRepository = value;
	}

	public final CarrierRepository getCarrierRepository() {
		return carrierRepository;
	}

	public final void setCarrierRepository(CarrierRepository value) {
		carrierRepository = value;
	}

	public final CarrierServiceRepository getCarrierServiceRepository() {
		return carrierServiceRepository;
	}

	public final void setCarrierServiceRepository(CarrierServiceRepository value) {
		carrierServiceRepository = value;
	}

	public final CompanyRepository getCompanyRepository() {
		return companyRepository;
	}

	public final void setCompanyRepository(CompanyRepository value) {
		companyRepository = value;
	}

	public final ContactRepository getContactRepository() {
		return contactRepository;
	}

	public final void setContactRepository(ContactRepository value) {
		contactRepository = value;
	}

	public final CostLayerRepository getCostLayerRepository() {
		return costLayerRepository;
	}

	public final void setCostLayerRepository(CostLayerRepository value) {
		costLayerRepository = value;
	}

	public final CountryRepository getCountryRepository() {
		return countryRepository;
	}

	public final void setCountryRepository(CountryRepository value) {
		countryRepository = value;
	}

	public final CurrencyRepository getCurrencyRepository() {
		return currencyRepository;
	}

	public final void setCurrencyRepository(CurrencyRepository value) {
		currencyRepository = value;
	}

	public final CustomFieldRepository getCustomFieldRepository() {
		return customFieldRepository;
	}

	public final void setCustomFieldRepository(CustomFieldRepository value) {
		customFieldRepository = value;
	}

	public final CustomFieldTypeRepository getCustomFieldTypeRepository() {
		return customFieldTypeRepository;
	}

	public final void setCustomFieldTypeRepository(CustomFieldTypeRepository value) {
		customFieldTypeRepository = value;
	}

	public final CustomListRepository getCustomListRepository() {
		return customListRepository;
	}

	public final void setCustomListRepository(CustomListRepository value) {
		customListRepository = value;
	}

	public final CustomListItemRepository getCustomListItemRepository() {
		return customListItemRepository;
	}

	public final void setCustomListItemRepository(CustomListItemRepository value) {
		customListItemRepository = value;
	}

	public final CustomIntegerRepository getCustomIntegerRepository() {
		return customIntegerRepository;
	}

	/**
	 * Because these fields are private and the getters final, a subclass cannot substitute its own
	 * custom decimal, time stamp or var char repository. Its only route is the bean the container
	 * injects.
	 */
	public final CustomDecimalRepository getCustomDecimalRepository() {
		return customDecimalRepository;
	}

	public final CustomTimeStampRepository getCustomTimeStampRepository() {
		return customTimeStampRepository;
	}

	public final CustomVarCharRepository getCustomVarCharRepository() {
		return customVarCharRepository;
	}

	public final CustomerPartRepository getCustomerPartRepository() {
		return customerPartRepository;
	}

	public final void setCustomerPartRepository(CustomerPartRepository value) {
		customerPartRepository = value;
	}

	public final CustomerRepository getCustomerRepository() {
		return customerRepository;
	}

	public final void setCustomerRepository(CustomerRepository value) {
		customerRepository = value;
	}

	public final CustomerStatusRepository getCustomerStatusRepository() {
		return customerStatusRepository;
	}

	public final void setCustomerStatusRepository(CustomerStatusRepository value) {
		customerStatusRepository = value;
	}

	public final DataExportRepository getDataExportRepository() {
		return dataExportRepository;
	}

	public final void setDataExportRepository(DataExportRepository value) {
		dataExportRepository = value;
	}

	public final DefaultLocationRepository getDefaultLocationRepository() {
		return defaultLocationRepository;
	}

	public final void setDefaultLocationRepository(DefaultLocationRepository value) {
		defaultLocationRepository = value;
	}

	public final DiscountRepository getDiscountRepository() {
		return discountRepository;
	}

	public final void setDiscountRepository(DiscountRepository value) {
		discountRepository = value;
	}

	public final FobPointRepository getFobPointRepository() {
		return fobPointRepository;
	}

	public final void setFobPointRepository(FobPointRepository value) {
		fobPointRepository = value;
	}

	public final PluginPropertyRepository getPluginPropertyRepository() {
		return pluginPropertyRepository;
	}

	/**
	 * Unlike most accessors here, this setter is not final, so a subclass can override it. Its
	 * matching getter stays final.
	 */
	public void setPluginPropertyRepository(PluginPropertyRepository value) {
		// Because this setter can be overridden, an override that does not call the base version
		// leaves the field untouched. The final getter above then keeps returning the injected
		// repository, not the value passed in.
		pluginPropertyRepository = value;
	}

	public final PluginInfoRepository getPluginInfoRepository() {
		return pluginInfoRepository;
	}

	/**
	 * Both plugin data accessors are not final, so subclasses may override them. Keep that in mind
	 * before relying on them returning the injected field.
	 */
	public PluginDataRepository getPluginDataRepository() {
		// The explicit this makes no difference here because no local name hides the field. An
		// override of this getter changes the result for every caller, including code that holds
		// the object typed as BaseModule.
		return this.pluginDataRepository;
	}

	public void setPluginDataRepository(PluginDataRepository value) {
		// Spring's field injection assigns pluginDataRepository directly, so an override of this
		// setter runs only on explicit calls. If a subclass overrides the getter but not this
		// setter, a value stored here may never be returned.
		pluginDataRepository = value;
	}

	public final InventoryLogRepository getInventoryLogRepository() {
		return inventoryLogRepository;
	}

	public final void setInventoryLogRepository(InventoryLogRepository value) {
		inventoryLogRepository = value;
	}

	public final InventoryLogToCostLayerRepository getInventoryLogToCostLayerRepository() {
		return inventoryLogToCostLayerRepository;
	}

	public final void setInventoryLogToCostLayerRepository(InventoryLogToCostLayerRepository value) {
		inventoryLogToCostLayerRepository = value;
	}

	public final TiInventoryLogRepository getTiInventoryLogRepository() {
		return tiInventoryLogRepository;
	}

	public final void setTiInventoryLogRepository(TiInventoryLogRepository value) {
		tiInventoryLogRepository = value;
	}

	public final TiInventoryLogSnRepository getTiInventoryLogSnRepository() {
		return tiInventoryLogSnRepository;
	}

	public final void setTiInventoryLogSnRepository(TiInventoryLogSnRepository value) {
		tiInventoryLogSnRepository = value;
	}

	public final ImageRepository getImageRepository() {
		return imageRepository;
	}

	public final void setImageRepository(ImageRepository value) {
		imageRepository = value;
	}

	public final IntegratedAppRepository getIntegratedAppRepository() {
		return integratedAppRepository;
	}

	public final void setIntegratedAppRepository(IntegratedAppRepository value) {
		integratedAppRepository = value;
	}

	public final KitItemRepository getKitItemRepository() {
		return kitItemRepository;
	}

	public final void setKitItemRepository(KitItemRepository value) {
		kitItemRepository = value;
	}

	public final KitOptionRepository getKitOptionRepository() {
		return kitOptionRepository;
	}

	public final void setKitOptionRepository(KitOptionRepository value) {
		kitOptionRepository = value;
	}

	public final LocationRepository getLocationRepository() {
		return locationRepository;
	}

	public final void setLocationRepository(LocationRepository value) {
		locationRepository = value;
	}

	public final LocationGroupRepository getLocationGroupRepository() {
		return locationGroupRepository;
	}

	public final void setLocationGroupRepository(LocationGroupRepository value) {
		locationGroupRepository = value;
	}

	public final ManufactureOrderRepository getManufactureOrderRepository() {
		return manufactureOrderRepository;
	}

	public final void setManufactureOrderRepository(ManufactureOrderRepository value) {
		manufactureOrderRepository = value;
	}

	public final ManufactureOrderItemRepository getManufactureOrderItemRepository() {
		return manufactureOrderItemRepository;
	}

	public final void setManufactureOrderItemRepository(ManufactureOrderItemRepository value) {
		manufactureOrderItemRepository = value;
	}

	public final MemoRepository getMemoRepository() {
		return memoRepository;
	}

	public final void setMemoRepository(MemoRepository value) {
		memoRepository = value;
	}

	public final ModuleRepository getModuleRepository() {
		return moduleRepository;
	}

	/**
	 * The explicit this is not needed here because the parameter is named value, but writing it
	 * does not change the behaviour.
	 */
	public final void setModuleRepository(ModuleRepository value) {
		this.moduleRepository = value;
	}

	public final ObjectToObjectRepository getObjectToObjectRepository() {
		return objectToObjectRepository;
	}

	public final void setObjectToObjectRepository(ObjectToObjectRepository value) {
		objectToObjectRepository = value;
	}

	public final OrderHistoryRepository getOrderHistoryRepository() {
		return orderHistoryRepository;
	}

	public final void setOrderHistoryRepository(OrderHistoryRepository value) {
		orderHistoryRepository = value;
	}

	public final PartCostRepository getPartCostRepository() {
		return partCostRepository;
	}

	public final void setPartCostRepository(PartCostRepository value) {
		partCostRepository = value;
	}

	/**
	 * The part cost history getter and setter are not final, so a subclass override may return
	 * something other than the injected field.
	 */
	public PartCostHistoryRepository getPartCostHistoryRepository() {
		// If a subclass overrides only this getter, calls to setPartCostHistoryRepository still
		// store into the field, but the override may not read it. A test double passed through the
		// setter would then never reach the code using the getter.
		return this.partCostHistoryRepository;
	}

	public void setPartCostHistoryRepository(PartCostHistoryRepository value) {
		partCostHistoryRepository = value;
	}

	public final PartRepository getPartRepository() {
		return partRepository;
	}

	public final void setPartRepository(PartRepository value) {
		partRepository = value;
	}

	public final PartCategoryRepository getPartCategoryRepository() {
		return partCategoryRepository;
	}

	public final void setPartCategoryRepository(PartCategoryRepository value) {
		partCategoryRepository = value;
	}

	/**
	 * PartTrackingRepository and PartToTrackingRepository differ by one word and are separate
	 * fields with separate accessors. getPartTrackingRepository and getPartToTrackingRepository
	 * further down are easy to mix up when editing.
	 */
	public final PartTrackingRepository getPartTrackingRepository() {
		return partTrackingRepository;
	}

	public final void setPartTrackingRepository(PartTrackingRepository value) {
		partTrackingRepository = value;
	}

	public final PartReorderRepository getPartReorderRepository() {
		return partReorderRepository;
	}

	public final void setPartReorderRepository(PartReorderRepository value) {
		partReorderRepository = value;
	}

	public final PartToTrackingRepository getPartToTrackingRepository() {
		return partToTrackingRepository;
	}

	public final void setPartToTrackingRepository(PartToTrackingRepository value) {
		partToTrackingRepository = value;
	}

	public final PaymentTermsRepository getPaymentTermsRepository() {
		return paymentTermsRepository;
	}

	public final void setPaymentTermsRepository(PaymentTermsRepository value) {
		paymentTermsRepository = value;
	}

	public final PaymentMethodRepository getPaymentMethodRepository() {
		return paymentMethodRepository;
	}

	public final void setPaymentMethodRepository(PaymentMethodRepository value) {
		paymentMethodRepository = value;
	}

	public final PaymentViewRepository<?> getPaymentViewRepository() {
		// With the wildcard, methods of the returned repository whose parameter uses the type
		// argument accept only null, and values they return come back as that argument's bound.
		// Callers that need a concrete element type must cast.
		return paymentViewRepository;
	}

	public final void setPaymentViewRepository(PaymentViewRepository<?> value) {
		// This setter accepts a PaymentViewRepository with any type argument. A replacement whose
		// type argument differs from the injected bean's still compiles and is stored without any
		// check.
		paymentViewRepository = value;
	}

	public final PickRepository getPickRepository() {
		return pickRepository;
	}

	public final void setPickRepository(PickRepository value) {
		pickRepository = value;
	}

	public final PostRepository getPostRepository() {
		return postRepository;
	}

	public final void setPostRepository(PostRepository value) {
		postRepository = value;
	}

	/**
	 * Each Post repository type has its own field and accessors, so a module that works with
	 * several kinds of posting reaches each through its own getter. Nothing here links a header
	 * repository to its item repository; replacing one through its setter leaves the other as it
	 * was.
	 */
	public final PostSoRepository getPostSoRepository() {
		return postSoRepository;
	}

	public final void setPostSoRepository(PostSoRepository value) {
		postSoRepository = value;
	}

	public final PostSoItemRepository getPostSoItemRepository() {
		return postSoItemRepository;
	}

	public final void setPostSoItemRepository(PostSoItemRepository value) {
		postSoItemRepository = value;
	}

	public final PostPoRepository getPostPoRepository() {
		return postPoRepository;
	}

	public final void setPostPoRepository(PostPoRepository value) {
		postPoRepository = value;
	}

	public final PostPoItemRepository getPostPoItemRepository() {
		return postPoItemRepository;
	}

	public final void setPostPoItemRepository(PostPoItemRepository value) {
		postPoItemRepository = value;
	}

	public final PostWoRepository getPostWoRepository() {
		return postWoRepository;
	}

	public final void setPostWoRepository(PostWoRepository value) {
		postWoRepository = value;
	}

	public final PostWoItemRepository getPostWoItemRepository() {
		return postWoItemRepository;
	}

	public final void setPostWoItemRepository(PostWoItemRepository value) {
		postWoItemRepository = value;
	}

	public final PostXoRepository getPostXoRepository() {
		return postXoRepository;
	}

	public final void setPostXoRepository(PostXoRepository value) {
		postXoRepository = value;
	}

	public final PostXoItemRepository getPostXoItemRepository() {
		return postXoItemRepository;
	}

	public final void setPostXoItemRepository(PostXoItemRepository value) {
		postXoItemRepository = value;
	}

	public final PosTransactionRepository getPosTransactionRepository() {
		return posTransactionRepository;
	}

	public final void setPosTransactionRepository(PosTransactionRepository value) {
		posTransactionRepository = value;
	}

	/**
	 * Ends the open transaction part-way through a long job and opens the next one.
	 */
	public final TransactionRepository getTransactionRepository() {
		// Like the other getters, this returns the stored field and makes no call on the
		// repository itself.
		return transactionRepository;
	}

	public final void setTransactionRepository(TransactionRepository value) {
		transactionRepository = value;
	}

	public final ProductRepository getProductRepository() {
		return productRepository;
	}

	public final void setProductRepository(ProductRepository value) {
		productRepository = value;
	}

	public final ProductTreeRepository getProductTreeRepository() {
		return productTreeRepository;
	}

	public final void setProductTreeRepository(ProductTreeRepository value) {
		productTreeRepository = value;
	}

	public final ProductToTreeRepository getProductToTreeRepository() {
		return productToTreeRepository;
	}

	public final void setProductToTreeRepository(ProductToTreeRepository value) {
		productToTreeRepository = value;
	}

	public final PickItemRepository getPickItemRepository() {
		return pickItemRepository;
	}

	public final void setPickItemRepository(PickItemRepository value) {
		pickItemRepository = value;
	}

	/**
	 * Purchase orders use the short "Po" name in these accessors while the type is
	 * PurchaseOrderRepository. Search by the type when looking for usages.
	 */
	public final PurchaseOrderRepository getPoRepository() {
		return poRepository;
	}

	public final void setPoRepository(PurchaseOrderRepository value) {
		poRepository = value;
	}

	public final PurchaseOrderItemRepository getPoItemRepository() {
		return poItemRepository;
	}

	public final void setPoItemRepository(PurchaseOrderItemRepository value) {
		poItemRepository = value;
	}

	public final QuickListRepository getQuickListRepository() {
		return quickListRepository;
	}

	public final void setQuickListRepository(QuickListRepository value) {
		quickListRepository = value;
	}

	public final QuickListItemRepository getQuickListItemRepository() {
		return quickListItemRepository;
	}

	public final void setQuickListItemRepository(QuickListItemRepository value) {
		quickListItemRepository = value;
	}

	public final QbClassRepository getQbClassRepository() {
		return qbClassRepository;
	}

	public final void setQbClassRepository(QbClassRepository value) {
		qbClassRepository = value;
	}

	public final ReceiptRepository getReceiptRepository() {
		return receiptRepository;
	}

	public final void setReceiptRepository(ReceiptRepository value) {
		receiptRepository = value;
	}

	public final ReceiptItemRepository getReceiptItemRepository() {
		return receiptItemRepository;
	}

	public final void setReceiptItemRepository(ReceiptItemRepository value) {
		receiptItemRepository = value;
	}

	public final ReportRepository getReportRepository() {
		return reportRepository;
	}

	public final void setReportRepository(ReportRepository value) {
		reportRepository = value;
	}

	public final ReportParameterRepository getReportParameterRepository() {
		return reportParameterRepository;
	}

	public final void setReportParameterRepository(ReportParameterRepository value) {
		reportParameterRepository = value;
	}

	public final ReportTreeRepository getReportTreeRepository() {
		return reportTreeRepository;
	}

	public final void setReportTreeRepository(ReportTreeRepository value) {
		reportTreeRepository = value;
	}

	public final RmaRepository getRmaRepository() {
		return rmaRepository;
	}

	public final void setRmaRepository(RmaRepository value) {
		rmaRepository = value;
	}

	public final RmaItemRepository getRmaItemRepository() {
		return rmaItemRepository;
	}

	public final void setRmaItemRepository(RmaItemRepository value) {
		rmaItemRepository = value;
	}

	/**
	 * Accessors drop the Fb prefix of the schedule repository types, so getScheduleRepository
	 * returns an FbScheduleRepository.
	 */
	public final FbScheduleRepository getScheduleRepository() {
		return scheduleRepository;
	}

	public final void setScheduleRepository(FbScheduleRepository value) {
		scheduleRepository = value;
	}

	public final FbScheduleHistoryRepository getScheduleHistoryRepository() {
		return scheduleHistoryRepository;
	}

	public final void setScheduleHistoryRepository(FbScheduleHistoryRepository value) {
		scheduleHistoryRepository = value;
	}

	public final FbScheduleReportParameterRepository getScheduleReportParameterRepository() {
		return scheduleReportParameterRepository;
	}

	public final void setScheduleReportParameterRepository(FbScheduleReportParameterRepository value) {
		scheduleReportParameterRepository = value;
	}

	public final PricingRuleRepository getPricingRuleRepository() {
		return pricingRuleRepository;
	}

	public final void setPricingRuleRepository(PricingRuleRepository value) {
		pricingRuleRepository = value;
	}

	public final RegisterRepository getRegisterRepository() {
		return registerRepository;
	}

	public final void setRegisterRepository(RegisterRepository value) {
		registerRepository = value;
	}

	/**
	 * Sales orders use the short "So" name in these accessors while the type is
	 * SalesOrderRepository.
	 */
	public final SalesOrderRepository getSoRepository() {
		return soRepository;
	}

	public final void setSoRepository(SalesOrderRepository value) {
		soRepository = value;
	}

	public final SalesOrderItemRepository getSoItemRepository() {
		// The sales order item accessors keep the short "So" form too, pairing getSoItemRepository
		// with SalesOrderItemRepository. SoItemToMoItemRepository near the end of the class is a
		// separate type with its own field.
		return soItemRepository;
	}

	public final void setSoItemRepository(SalesOrderItemRepository value) {
		soItemRepository = value;
	}

	public final SerialRepository getSerialRepository() {
		return serialRepository;
	}

	public final void setSerialRepository(SerialRepository value) {
		serialRepository = value;
	}

	public final SerialNumRepository getSerialNumRepository() {
		return serialNumRepository;
	}

	public final void setSerialNumRepository(SerialNumRepository value) {
		serialNumRepository = value;
	}

	public final ShipRepository getShipRepository() {
		return shipRepository;
	}

	public final void setShipRepository(ShipRepository value) {
		shipRepository = value;
	}

	public final ShipCartonRepository getShipCartonRepository() {
		return shipCartonRepository;
	}

	public final void setShipCartonRepository(ShipCartonRepository value) {
		shipCartonRepository = value;
	}

	public final ShipItemRepository getShipItemRepository() {
		return shipItemRepository;
	}

	public final void setShipItemRepository(ShipItemRepository value) {
		shipItemRepository = value;
	}

	public final ShipTermRepository getShipTermRepository() {
		return shipTermRepository;
	}

	public final void setShipTermRepository(ShipTermRepository value) {
		shipTermRepository = value;
	}

	public final StateRepository getStateRepository() {
		return stateRepository;
	}

	public final void setStateRepository(StateRepository value) {
		stateRepository = value;
	}

	public final SysPropertyRepository getSysPropertyRepository() {
		return sysPropertyRepository;
	}

	public final void setSysPropertyRepository(SysPropertyRepository value) {
		sysPropertyRepository = value;
	}

	public final SysUserRepository getSysUserRepository() {
		return sysUserRepository;
	}

	public final void setSysUserRepository(SysUserRepository value) {
		sysUserRepository = value;
	}

	public final TagRepository getTagRepository() {
		return tagRepository;
	}

	public final void setTagRepository(TagRepository value) {
		tagRepository = value;
	}

	public final TagSerialViewRepository getTagSerialViewRepository() {
		return tagSerialViewRepository;
	}

	public final void setTagSerialViewRepository(TagSerialViewRepository value) {
		tagSerialViewRepository = value;
	}

	public final TagTrackingViewRepository<?> getTagTrackingViewRepository() {
		// This getter returns a wildcard type, like the payment view getter.
		// getTagSerialViewRepository just above returns its type with no type argument, so the two
		// view getters are used differently by callers.
		return tagTrackingViewRepository;
	}

	public final void setTagTrackingViewRepository(TagTrackingViewRepository<?> value) {
		tagTrackingViewRepository = value;
	}

	public final NextOrderViewRepository getNextOrderViewRepository() {
		return nextOrderViewRepository;
	}

	public final void setNextOrderViewRepository(NextOrderViewRepository value) {
		nextOrderViewRepository = value;
	}

	public final TaxRateRepository getTaxRateRepository() {
		return taxRateRepository;
	}

	public final void setTaxRateRepository(TaxRateRepository value) {
		taxRateRepository = value;
	}

	public final TrackingInfoRepository getTrackingInfoRepository() {
		return trackingInfoRepository;
	}

	public final void setTrackingInfoRepository(TrackingInfoRepository value) {
		trackingInfoRepository = value;
	}

	/**
	 * TrackingInfoRepository and TrackingInfoSnRepository are separate types, each with its own
	 * final getter and setter. The date, decimal, integer and text tracking repositories below
	 * follow the same one-field-per-type pattern.
	 */
	public final TrackingInfoSnRepository getTrackingInfoSnRepository() {
		return trackingInfoSnRepository;
	}

	public final void setTrackingInfoSnRepository(TrackingInfoSnRepository value) {
		trackingInfoSnRepository = value;
	}

	public final TrackingDateRepository getTrackingDateRepository() {
		return trackingDateRepository;
	}

	public final void setTrackingDateRepository(TrackingDateRepository value) {
		trackingDateRepository = value;
	}

	public final TrackingDecimalRepository getTrackingDecimalRepository() {
		return trackingDecimalRepository;
	}

	public final void setTrackingDecimalRepository(TrackingDecimalRepository value) {
		trackingDecimalRepository = value;
	}

	public final TrackingIntegerRepository getTrackingIntegerRepository() {
		return trackingIntegerRepository;
	}

	public final void setTrackingIntegerRepository(TrackingIntegerRepository value) {
		trackingIntegerRepository = value;
	}

	public final TrackingTextRepository getTrackingTextRepository() {
		return trackingTextRepository;
	}

	public final void setTrackingTextRepository(TrackingTextRepository value) {
		trackingTextRepository = value;
	}

	public final UomRepository getUomRepository() {
		return uomRepository;
	}

	public final void setUomRepository(UomRepository value) {
		uomRepository = value;
	}

	public final UserAccessRepository getUserAccessRepository() {
		return userAccessRepository;
	}

	public final void setUserAccessRepository(UserAccessRepository value) {
		userAccessRepository = value;
	}

	public final UserGroupRepository getUserGroupRepository() {
		return userGroupRepository;
	}

	public final void setUserGroupRepository(UserGroupRepository value) {
		userGroupRepository = value;
	}

	public final UserToLgRepository getUserToLgRepository() {
		return userToLgRepository;
	}

	public final void setUserToLgRepository(UserToLgRepository value) {
		userToLgRepository = value;
	}

	public final UserGroupRelationRepository getUserGroupRelationRepository() {
		return userGroupRelationRepository;
	}

	public final void setUserGroupRelationRepository(UserGroupRelationRepository value) {
		userGroupRelationRepository = value;
	}

	public final UserLogRepository getUserLogRepository() {
		return userLogRepository;
	}

	public final void setUserLogRepository(UserLogRepository value) {
		userLogRepository = value;
	}

	public final UserPropertiesRepository getUserPropertiesRepository() {
		return userPropertiesRepository;
	}

	public final void setUserPropertiesRepository(UserPropertiesRepository value) {
		userPropertiesRepository = value;
	}

	public final VendorRepository getVendorRepository() {
		return vendorRepository;
	}

	public final void setVendorRepository(VendorRepository value) {
		vendorRepository = value;
	}

	public final VendorPartRepository getVendorPartRepository() {
		return vendorPartRepository;
	}

	public final void setVendorPartRepository(VendorPartRepository value) {
		vendorPartRepository = value;
	}

	public final WalletRepository getWalletRepository() {
		return walletRepository;
	}

	public final void setWalletRepository(WalletRepository value) {
		walletRepository = value;
	}

	public final CardOnFileRepository getCardOnFileRepository() {
		return cardOnFileRepository;
	}

	public final void setCardOnFileRepository(CardOnFileRepository value) {
		cardOnFileRepository = value;
	}

	public final WatchRepository getWatchRepository() {
		return watchRepository;
	}

	public final void setWatchRepository(WatchRepository value) {
		watchRepository = value;
	}

	public final WorkOrderRepository getWorkOrderRepository() {
		return workOrderRepository;
	}

	public final void setWorkOrderRepository(WorkOrderRepository value) {
		workOrderRepository = value;
	}

	/**
	 * Work order items use the short "Wo" name while the type is WorkOrderItemRepository, unlike
	 * getWorkOrderRepository above.
	 */
	public final WorkOrderItemRepository getWoItemRepository() {
		return woItemRepository;
	}

	public final void setWoItemRepository(WorkOrderItemRepository value) {
		woItemRepository = value;
	}

	public final WorkOrderAssignedUsersRepository getWorkOrderAssignedUsersRepository() {
		// Among the accessors for types that start with WorkOrder, only the item pair uses the
		// short "Wo" form. The assigned users and instruction accessors keep the full type name.
		return workOrderAssignedUsersRepository;
	}

	public final void setWorkOrderAssignedUsersRepository(WorkOrderAssignedUsersRepository value) {
		workOrderAssignedUsersRepository = value;
	}

	public final XoRepository getXoRepository() {
		return xoRepository;
	}

	public final void setXoRepository(XoRepository value) {
		xoRepository = value;
	}

	public final XoItemRepository getXoItemRepository() {
		return xoItemRepository;
	}

	public final void setXoItemRepository(XoItemRepository value) {
		xoItemRepository = value;
	}

	public final UomConversionRepository getUomConversionRepository() {
		return uomConversionRepository;
	}

	public final void setUomConversionRepository(UomConversionRepository value) {
		uomConversionRepository = value;
	}

	public final VendorCostRuleRepository getVendorCostRuleRepository() {
		return vendorCostRuleRepository;
	}

	public final void setVendorCostRuleRepository(VendorCostRuleRepository value) {
		vendorCostRuleRepository = value;
	}

	public final CartonTypeRepository getCartonTypeRepository() {
		// The carton type accessors sit here, away from the other shipping accessors, although the
		// field is declared among the shipping fields. Method order has no effect on behaviour.
		return cartonTypeRepository;
	}

	public final void setCartonTypeRepository(CartonTypeRepository value) {
		cartonTypeRepository = value;
	}

	public final PaymentGatewayRepository getPaymentGatewayRepository() {
		return paymentGatewayRepository;
	}

	public final void setPaymentGatewayRepository(PaymentGatewayRepository value) {
		paymentGatewayRepository = value;
	}

	/**
	 * The GUI property and Bi repositories expose getters only. Adding a setter here would be the
	 * only way, other than injection, to replace them.
	 */
	public final GuiPropertyRepository getGuiPropertyRepository() {
		return guiPropertyRepository;
	}

	public final BiScriptRepository getBiScriptRepository() {
		// These four BI getters and the GUI property getter above form the getter-only group
		// described at their fields. All five are final, so short of reflection a subclass can
		// neither override nor reset them, and they return whatever bean the container injected.
		return biScriptRepository;
	}

	public final BiReportRepository getBiReportRepository() {
		return biReportRepository;
	}

	public final BiReportAccessRepository getBiReportAccessRepository() {
		return biReportAccessRepository;
	}

	public final BiReportParametersRepository getBiReportParametersRepository() {
		return biReportParametersRepository;
	}

	public final WorkOrderInstructionRepository getWorkOrderInstructionRepository() {
		// Unlike the BI fields just above, this field can be replaced after wiring through the
		// final setter below.
		return workOrderInstructionRepository;
	}

	/**
	 * The parameter has the same name as the field, so the explicit this is needed. Without it the
	 * assignment would target the parameter and leave the field unchanged.
	 */
	public final void setWorkOrderInstructionRepository(WorkOrderInstructionRepository workOrderInstructionRepository) {
		this.workOrderInstructionRepository = workOrderInstructionRepository;
	}

	/**
	 * Not final, unlike most getters, so a subclass may override it.
	 */
	public NotificationRepository getNotificationRepository() {
		// There is no setter for notifications, so overriding this getter is the only way in this
		// class's API for a subclass to supply a different notification repository. The injected
		// bean stays in the private field either way.
		return notificationRepository;
	}

	/**
	 * Not final, so a subclass may override it. The field has no setter.
	 */
	public TrustedDeviceRepository getTrustedDeviceRepository() {
		// An override of this getter changes the result for every call made through the object,
		// even where it is typed as BaseModule, while the private field keeps the injected trusted
		// device repository.
		return trustedDeviceRepository;
	}

	/**
	 * Both accessors for the accounting export log repository are not final and may be overridden.
	 */
	public AccountingExportLogRepository getAccountingExportLogRepository() {
		// Code that reads the repository through this getter sees a subclass override's result,
		// while the setter below always writes the private field. If a subclass overrides only one
		// of the two, they can disagree.
		return accountingExportLogRepository;
	}

	/**
	 * The parameter has the same name as the field, so the explicit this is required for the
	 * assignment to reach the field.
	 */
	public void setAccountingExportLogRepository(AccountingExportLogRepository accountingExportLogRepository) {
		this.accountingExportLogRepository = accountingExportLogRepository;
	}

	/**
	 * Returns null until Spring has injected the field, for example in a constructor or in an
	 * instance created with new.
	 */
	public final Eve getEve() {
		// Subclass field initializers also run during construction, before injection. An
		// initializer that calls a method on the result of getEve or any other getter would
		// therefore throw a NullPointerException. There is no setter, and the getter is final, so
		// the injected instance is the only value this returns once wiring is done.
		return eve;
	}

	public final UpsReturnShipmentRepository getUpsReturnShipmentRepository() {
		// The return shipment field has no setter, and neither does the package type field whose
		// getter follows, so only injection fills either of them.
		return upsReturnShipmentRepository;
	}

	public final PackageTypeRepository getPackageTypeRepository() {
		return packageTypeRepository;
	}

	public final ShipUpsCartonDetailsRepository getShipUpsCartonDetailsRepository() {
		// The UPS carton details field has both a getter and a final setter, unlike the UPS
		// details field, whose getter follows with no setter.
		return shipUpsCartonDetailsRepository;
	}

	public final void setShipUpsCartonDetailsRepository(ShipUpsCartonDetailsRepository value) {
		shipUpsCartonDetailsRepository = value;
	}

	public final ShipUpsDetailsRepository getShipUpsDetailsRepository() {
		return shipUpsDetailsRepository;
	}

	public final UpsAccountRepository getUpsAccountRepository() {
		return upsAccountRepository;
	}

	public final void setUpsAccountRepository(UpsAccountRepository value) {
		upsAccountRepository = value;
	}

	public final WalletPaymentRepository getWalletPaymentRepository() {
		// WalletPaymentRepository and WalletRepository are separate types from the payment
		// package, each with its own final getter and setter. Replacing one leaves the other as
		// injected.
		return walletPaymentRepository;
	}

	public final void setWalletPaymentRepository(WalletPaymentRepository value) {
		walletPaymentRepository = value;
	}

	public final SoItemToMoItemRepository getSoItemToMoItemRepository() {
		// SoItemToMoItemRepository comes from the misc package, like ObjectToObjectRepository. Its
		// accessors keep the full type name, unlike the shortened So, Po and Wo accessors.
		return soItemToMoItemRepository;
	}

	public final void setSoItemToMoItemRepository(SoItemToMoItemRepository value) {
		soItemToMoItemRepository = value;
	}

	public final DeliveryConfirmationRepository getDeliveryConfirmationRepository() {
		// The delivery confirmation repository has this getter and no setter, so like the other
		// getter-only fields, only the bean the container injects can set it.
		return deliveryConfirmationRepository;
	}
	//endregion
}
