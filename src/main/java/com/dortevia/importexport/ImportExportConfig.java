/*
 * Registers, under fixed string names, a Spring factory method for each import or export handler
 * type, so a caller can ask the application context for a handler by name and get a fresh object.
 * Most data kinds come as an Export and an Import pair that build the very same class, so the bean
 * name is the only thing that tells the two apart, and some kinds have only one direction. No
 * method takes arguments or reads shared state; each one only calls a no-argument constructor, so
 * beans can be requested in any order.
 */
package com.dortevia.importexport;

import com.dortevia.importexport.impl.assocprice.IEAssocPriceImpl;
import com.dortevia.importexport.impl.assocprice.IEAssocPriceTypeImpl;
import com.dortevia.importexport.impl.carrier.IECarrierImpl;
import com.dortevia.importexport.impl.customer.IECustomerGroupImpl;
import com.dortevia.importexport.impl.customer.IECustomerImpl;
import com.dortevia.importexport.impl.customer.IECustomerPartsImpl;
import com.dortevia.importexport.impl.customfield.IECustomFieldData;
import com.dortevia.importexport.impl.customfield.IECustomFieldImpl;
import com.dortevia.importexport.impl.customfield.IECustomFieldListImpl;
import com.dortevia.importexport.impl.discount.IEDiscountImpl;
import com.dortevia.importexport.impl.edishipping.IEEDIShippingImpl;
import com.dortevia.importexport.impl.inventory.IECycleCountImpl;
import com.dortevia.importexport.impl.inventory.IEInvMoveImpl;
import com.dortevia.importexport.impl.inventory.IEInvQtyImpl;
import com.dortevia.importexport.impl.inventory.IEScrapImpl;
import com.dortevia.importexport.impl.location.IEDefaultLocationImpl;
import com.dortevia.importexport.impl.location.IELocationImpl;
import com.dortevia.importexport.impl.location.IELocationRenamingImpl;
import com.dortevia.importexport.impl.manufacturing.IEBOMImpl;
import com.dortevia.importexport.impl.manufacturing.IEBOMInstructions;
import com.dortevia.importexport.impl.manufacturing.IEBomDetails;
import com.dortevia.importexport.impl.manufacturing.IEWoSteps;
import com.dortevia.importexport.impl.misc.IECountryState;
import com.dortevia.importexport.impl.misc.IECurrency;
import com.dortevia.importexport.impl.misc.IEMemoData;
import com.dortevia.importexport.impl.misc.IEPartAndProductRenamingImpl;
import com.dortevia.importexport.impl.misc.IEPartAndQuantity;
import com.dortevia.importexport.impl.misc.IEProperties;
import com.dortevia.importexport.impl.misc.IEQbClass;
import com.dortevia.importexport.impl.misc.IESalesOrderHistory;
import com.dortevia.importexport.impl.packing.IEPackingImpl;
import com.dortevia.importexport.impl.part.IEPPPImpl;
import com.dortevia.importexport.impl.part.IEPartCostImpl;
import com.dortevia.importexport.impl.part.IEPartImpl;
import com.dortevia.importexport.impl.part.IEPartStdCostImpl;
import com.dortevia.importexport.impl.part.IEPartUomImpl;
import com.dortevia.importexport.impl.payments.IEPaymentTermsImpl;
import com.dortevia.importexport.impl.payments.IEPaymentsImpl;
import com.dortevia.importexport.impl.pick.IEPickImpl;
import com.dortevia.importexport.impl.po.IEPOImpl;
import com.dortevia.importexport.impl.po.IEPOItemsImpl;
import com.dortevia.importexport.impl.po.IEPOasSOImpl;
import com.dortevia.importexport.impl.pricing.IEPricingImpl;
import com.dortevia.importexport.impl.pricing.IEVendorParts;
import com.dortevia.importexport.impl.product.IEKitItemsImpl;
import com.dortevia.importexport.impl.product.IEProductImpl;
import com.dortevia.importexport.impl.product.IEProductPricing;
import com.dortevia.importexport.impl.product.IEProductTreeCategoriesImpl;
import com.dortevia.importexport.impl.product.IEProductTreeImpl;
import com.dortevia.importexport.impl.receiving.IEReceivingImpl;
import com.dortevia.importexport.impl.reorderlevel.IEReorderLevelImpl;
import com.dortevia.importexport.impl.shipping.IEShipCartonImpl;
import com.dortevia.importexport.impl.shipping.IEShipCartonTracking;
import com.dortevia.importexport.impl.shipping.IEShipImpl;
import com.dortevia.importexport.impl.shoppingcarts.generic.IEGenericSCImpl;
import com.dortevia.importexport.impl.shoppingcarts.miva.IEMivaSCImpl;
import com.dortevia.importexport.impl.shoppingcarts.oscommerce.IEOSCommerceSCImpl;
import com.dortevia.importexport.impl.shoppingcarts.yahoo.IEYahooSCImpl;
import com.dortevia.importexport.impl.so.IESalesOrderDetails;
import com.dortevia.importexport.impl.so.IESalesOrderImpl;
import com.dortevia.importexport.impl.tag.IETagImpl;
import com.dortevia.importexport.impl.taxrate.IETaxRateImpl;
import com.dortevia.importexport.impl.uom.IEUOMConvImpl;
import com.dortevia.importexport.impl.uom.IEUomImpl;
import com.dortevia.importexport.impl.user.IEUserGroupRights;
import com.dortevia.importexport.impl.user.IEUserImpl;
import com.dortevia.importexport.impl.vendor.IEVendorCostRulesImpl;
import com.dortevia.importexport.impl.vendor.IEVendorImpl;
import com.dortevia.importexport.impl.xo.IETransferOrderImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;

@Configuration
@Lazy
public class ImportExportConfig {
    /*
     * Associated Pricing
     */
    @Bean(name = "ExportAssociatedPricing")
    @Scope(value = "prototype")
    public IEAssocPriceImpl getExportAssocPrice() {
        // The bean name comes from the name attribute, not from the method name, so this handler
        // is found as ExportAssociatedPricing and not as getExportAssocPrice. Renaming the method
        // alone changes nothing for callers, while editing the string changes the lookup key.
        return new IEAssocPriceImpl();
    }

    /**
     * This makes the same constructor call as the export bean above, so the two beans differ only
     * in the name registered for them. No flag or argument tells the instance which direction it
     * serves.
     */
    @Bean(name = "ImportAssociatedPricing")
    @Scope(value = "prototype")
    public IEAssocPriceImpl getImportAssocPrice() {
        return new IEAssocPriceImpl();
    }

    /**
     * Bean names are matched exactly, case included. ExportAssociatedPricingType and
     * ExportAssociatedPricing are distinct keys even though one is a prefix of the other, and a
     * lookup returns only the handler registered under the full string.
     */
    @Bean(name = "ExportAssociatedPricingType")
    @Scope(value = "prototype")
    public IEAssocPriceTypeImpl getExportAssocPriceType() {
        return new IEAssocPriceTypeImpl();
    }

    @Bean(name = "ImportAssociatedPricingType")
    @Scope(value = "prototype")
    public IEAssocPriceTypeImpl getImportAssocPriceType() {
        return new IEAssocPriceTypeImpl();
    }

    /*
     * Bill Of Materials
     */
    @Bean(name = "ExportBillOfMaterials")
    @Scope(value = "prototype")
    public IEBOMImpl getExportBillOfMaterials() {
        // Two beans in this class share the IEBOMImpl type. Injecting that type by type alone
        // would find both, and Spring would refuse with an ambiguity error, so a consumer has to
        // pick one by name, for example with a qualifier.
        return new IEBOMImpl();
    }

    @Bean(name = "ImportBillOfMaterials")
    @Scope(value = "prototype")
    public IEBOMImpl getImportBillOfMaterials() {
        return new IEBOMImpl();
    }

    /**
     * Every container request for ExportBillOfMaterialsDetails runs this method again. Two lookups
     * made in the same operation therefore return two distinct IEBomDetails objects, not one
     * shared handler.
     */
    @Bean(name = "ExportBillOfMaterialsDetails")
    @Scope(value = "prototype")
    public IEBomDetails getExportBillOfMaterialsDetails() {
        return new IEBomDetails();
    }

    @Bean(name = "ImportBillOfMaterialsDetails")
    @Scope(value = "prototype")
    public IEBomDetails getImportBillOfMaterialsDetails() {
        return new IEBomDetails();
    }

    /**
     * The method names here use Bom while the bean names use BillOfMaterials. Only the strings in
     * the annotations matter to a lookup, so the method names can change freely.
     */
    @Bean(name = "ExportBillOfMaterialsInstructions")
    @Scope(value = "prototype")
    public IEBOMInstructions getExportBomInstructions() {
        return new IEBOMInstructions();
    }

    @Bean(name = "ImportBillOfMaterialsInstructions")
    @Scope(value = "prototype")
    public IEBOMInstructions getImportBomInstructions() {
        return new IEBOMInstructions();
    }

    /*
     * Custom Fields
     */
    @Bean(name = "ExportCustomFieldLists")
    @Scope(value = "prototype")
    public IECustomFieldListImpl getExportCustomFieldLists() {
        // IECustomFieldListImpl, IECustomFieldImpl and IECustomFieldData are three separate types
        // in this group. The first two have beans for both directions; the third is registered for
        // import only.
        return new IECustomFieldListImpl();
    }

    @Bean(name = "ImportCustomFieldLists")
    @Scope(value = "prototype")
    public IECustomFieldListImpl getImportCustomFieldLists() {
        return new IECustomFieldListImpl();
    }

    @Bean(name = "ExportCustomFields")
    @Scope(value = "prototype")
    public IECustomFieldImpl getExportCustomFields() {
        return new IECustomFieldImpl();
    }

    @Bean(name = "ImportCustomFields")
    @Scope(value = "prototype")
    public IECustomFieldImpl getImportCustomFields() {
        return new IECustomFieldImpl();
    }

    @Bean(name = "ImportCustomFieldData")
    @Scope(value = "prototype")
    public IECustomFieldData getImportCustomFieldData() {
        // ImportCustomFieldData has no Export counterpart in this class. A request for
        // ExportCustomFieldData finds no bean here, and Spring reports that no bean of that name
        // exists unless another configuration registers one.
        return new IECustomFieldData();
    }

    /*
     * Country & State
     */
    @Bean(name = "ExportCountryAndState")
    @Scope(value = "prototype")
    public IECountryState getExportCountryState() {
        // One IECountryState type backs both names in this group, so a country-and-state export
        // and import each get their own new instance of the same class.
        return new IECountryState();
    }

    @Bean(name = "ImportCountryAndState")
    @Scope(value = "prototype")
    public IECountryState getImportCountryState() {
        return new IECountryState();
    }

    /*
     * Customers
     */
    @Bean(name = "ExportCustomers")
    @Scope(value = "prototype")
    public IECustomerImpl getExportCustomers() {
        // The handler is built with new, but Spring invokes this method itself. The container
        // therefore still runs its bean post-processors, such as @Autowired injection, on the
        // returned IECustomerImpl before handing it out.
        return new IECustomerImpl();
    }

    @Bean(name = "ImportCustomers")
    @Scope(value = "prototype")
    public IECustomerImpl getImportCustomers() {
        return new IECustomerImpl();
    }

    /**
     * A direct call to this method on the configuration proxy also goes through the container.
     * Because the bean is prototype-scoped, each direct call returns a new object as well, never a
     * cached one.
     */
    @Bean(name = "ExportCustomerGroupRelations")
    @Scope(value = "prototype")
    public IECustomerGroupImpl getExportCustomerGroupRelations() {
        return new IECustomerGroupImpl();
    }

    @Bean(name = "ImportCustomerGroupRelations")
    @Scope(value = "prototype")
    public IECustomerGroupImpl getImportCustomerGroupRelations() {
        return new IECustomerGroupImpl();
    }

    /*
     * Inventory
     */
    @Bean(name = "ExportCycleCountData")
    @Scope(value = "prototype")
    public IECycleCountImpl getExportCycleCountData() {
        // In this Inventory group, only cycle count data has both directions. The scrap and
        // inventory move beans below are import-only.
        return new IECycleCountImpl();
    }

    @Bean(name = "ImportCycleCountData")
    @Scope(value = "prototype")
    public IECycleCountImpl getImportCycleCountData() {
        return new IECycleCountImpl();
    }

    @Bean(name = "ImportScrapData")
    @Scope(value = "prototype")
    public IEScrapImpl getImportScrapData() {
        return new IEScrapImpl();
    }

    @Bean(name = "ImportInventoryMove")
    @Scope(value = "prototype")
    public IEInvMoveImpl getImportInventoryMove() {
        // No ExportInventoryMove or ExportScrapData bean is declared in this class, so those names
        // resolve only if something else registers them.
        return new IEInvMoveImpl();
    }

    /*
     * Default Locations
     */
    @Bean(name = "ExportDefaultLocations")
    @Scope(value = "prototype")
    public IEDefaultLocationImpl getExportDefaultLocations() {
        // Default locations use IEDefaultLocationImpl, a class separate from IELocationImpl
        // further down. A lookup for ExportDefaultLocations and one for ExportLocations yield
        // different handler types.
        return new IEDefaultLocationImpl();
    }

    @Bean(name = "ImportDefaultLocations")
    @Scope(value = "prototype")
    public IEDefaultLocationImpl getImportDefaultLocations() {
        return new IEDefaultLocationImpl();
    }

    /*
     * Shopping Carts
     */
@Bean(name = "ImportGenericShoppingCart")
@Scope(value = "prototype")
public IEGenericSCImpl getImportGenericShoppingCart() {
    // Every shopping cart bean in this class is import-only: the generic and Yahoo ones here, and
    // the Miva and OSCommerce ones further down under the Carriers header. The header comments
    // only group the code and have no effect on which beans exist.
    return new IEGenericSCImpl();
}

    @Bean(name = "ImportYahooShoppingCart")
    @Scope(value = "prototype")
    public IEYahooSCImpl getImportYahooShoppingCart() {
        return new IEYahooSCImpl();
    }

    /*
     * Shipping
     */
    @Bean(name = "ExportEDIShipping")
    @Scope(value = "prototype")
    public IEEDIShippingImpl getExportEDIShipping() {
        // EDI shipping is export-only here; no ImportEDIShipping bean is declared in this class.
        return new IEEDIShippingImpl();
    }

    /*
     * Inventory & Qty
     */
    @Bean(name = "ExportInventoryQuantities")
    @Scope(value = "prototype")
    public IEInvQtyImpl getExportInventoryQuantities() {
        // The two beans built from IEInvQtyImpl do not follow the Export/Import naming pattern.
        // The export side is ExportInventoryQuantities and the import side is ImportAddInventory,
        // so deriving one name from the other by swapping the prefix finds no bean in this class.
        return new IEInvQtyImpl();
    }

    @Bean(name = "ImportAddInventory")
    @Scope(value = "prototype")
    public IEInvQtyImpl getImportAddInventory() {
        return new IEInvQtyImpl();
    }

    /*
     * Kit Items
     */
    @Bean(name = "ExportKitItems")
    @Scope(value = "prototype")
    public IEKitItemsImpl getExportKitItems() {
        // Kit items follow the usual pair: one IEKitItemsImpl class, a new instance per request,
        // and only the name telling export from import.
        return new IEKitItemsImpl();
    }

    @Bean(name = "ImportKitItems")
    @Scope(value = "prototype")
    public IEKitItemsImpl getImportKitItems() {
        return new IEKitItemsImpl();
    }

    /*
     * Locations
     */
    @Bean(name = "ExportLocations")
    @Scope(value = "prototype")
    public IELocationImpl getExportLocations() {
        return new IELocationImpl();
    }

    @Bean(name = "ImportLocations")
    @Scope(value = "prototype")
    public IELocationImpl getImportLocations() {
        return new IELocationImpl();
    }

    @Bean(name = "ExportLocationRenaming")
    @Scope(value = "prototype")
    public IELocationRenamingImpl getExportLocationRenaming() {
        // Location renaming is registered apart from locations, so asking for ExportLocations
        // never yields the renaming handler, and the reverse holds as well.
        return new IELocationRenamingImpl();
    }

    @Bean(name = "ImportLocationRenaming")
    @Scope(value = "prototype")
    public IELocationRenamingImpl getImportLocationRenaming() {
        return new IELocationRenamingImpl();
    }

    /*
     * Carriers
     */
    @Bean(name = "ExportCarriers")
    @Scope(value = "prototype")
    public IECarrierImpl getExportCarriers() {
        return new IECarrierImpl();
    }

    @Bean(name = "ImportCarriers")
    @Scope(value = "prototype")
    public IECarrierImpl getImportCarriers() {
        return new IECarrierImpl();
    }

    @Bean(name = "ImportMivaShoppingCart")
    @Scope(value = "prototype")
    public IEMivaSCImpl getImportMivaShoppingCart() {
        // This cart bean sits under the Carriers header but builds IEMivaSCImpl. Its placement in
        // the file has no bearing on its name or scope.
        return new IEMivaSCImpl();
    }

    @Bean(name = "ImportOSCommerceShoppingCart")
    @Scope(value = "prototype")
    public IEOSCommerceSCImpl getImportOSCommerceShoppingCart() {
        return new IEOSCommerceSCImpl();
    }

    /*
     * Packing
     */
    @Bean(name = "ImportPackingData")
    @Scope(value = "prototype")
    public IEPackingImpl getImportPackingData() {
        // Packing, picking and shipping data each have only an Import bean in this class. A lookup
        // for their Export names finds no bean here.
        return new IEPackingImpl();
    }

    /*
     * Parts
     */
    @Bean(name = "ExportPart")
    @Scope(value = "prototype")
    public IEPartImpl getExportPart() {
        // Parts take up five pairs in this group: part, part cost, standard cost, IEPPPImpl and
        // part units of measure. Each pair shares one class, built anew per request.
        return new IEPartImpl();
    }

    @Bean(name = "ImportPart")
    @Scope(value = "prototype")
    public IEPartImpl getImportPart() {
        return new IEPartImpl();
    }

    @Bean(name = "ExportPartCost")
    @Scope(value = "prototype")
    public IEPartCostImpl getExportPartCost() {
        return new IEPartCostImpl();
    }

    @Bean(name = "ImportPartCost")
    @Scope(value = "prototype")
    public IEPartCostImpl getImportPartCost() {
        return new IEPartCostImpl();
    }

    @Bean(name = "ExportPartStandardCost")
    @Scope(value = "prototype")
    public IEPartStdCostImpl getExportPartStandardCost() {
        return new IEPartStdCostImpl();
    }

    @Bean(name = "ImportPartStandardCost")
    @Scope(value = "prototype")
    public IEPartStdCostImpl getImportPartStandardCost() {
        return new IEPartStdCostImpl();
    }

    @Bean(name = "ExportPartProductAndVendorPricing")
    @Scope(value = "prototype")
    public IEPPPImpl getExportPartProductAndVendorPricing() {
        return new IEPPPImpl();
    }

    @Bean(name = "ImportPartProductAndVendorPricing")
    @Scope(value = "prototype")
    public IEPPPImpl getImportPartProductAndVendorPricing() {
        return new IEPPPImpl();
    }

    /**
     * IEPartUomImpl is a different class from IEUomImpl, which backs ExportUnitsOfMeasure further
     * down. The two similar-looking names therefore yield unrelated handler types.
     */
    @Bean(name = "ExportPartUnitsOfMeasure")
    @Scope(value = "prototype")
    public IEPartUomImpl getExportPartUnitsOfMeasure() {
        return new IEPartUomImpl();
    }

    @Bean(name = "ImportPartUnitsOfMeasure")
    @Scope(value = "prototype")
    public IEPartUomImpl getImportPartUnitsOfMeasure() {
        return new IEPartUomImpl();
    }

    /*
     * Payments
     */
    @Bean(name = "ExportPaymentData")
    @Scope(value = "prototype")
    public IEPaymentsImpl getExportPaymentData() {
        // Payment data and the payment terms beans further down use separate classes,
        // IEPaymentsImpl and IEPaymentTermsImpl. Each name resolves only to its own type.
        return new IEPaymentsImpl();
    }

    @Bean(name = "ImportPaymentData")
    @Scope(value = "prototype")
    public IEPaymentsImpl getImportPaymentData() {
        return new IEPaymentsImpl();
    }

    /*
     * Picking
     */
    @Bean(name = "ImportPickingData")
    @Scope(value = "prototype")
    public IEPickImpl getImportPickingData() {
        return new IEPickImpl();
    }

    /**
     * ExportProductPricing and its import twin sit under the Picking header but build
     * IEProductPricing. The name string alone decides what a lookup returns.
     */
    @Bean(name = "ExportProductPricing")
    @Scope(value = "prototype")
    public IEProductPricing getExportProductPricing() {
        return new IEProductPricing();
    }

    @Bean(name = "ImportProductPricing")
    @Scope(value = "prototype")
    public IEProductPricing getImportProductPricing() {
        return new IEProductPricing();
    }

    /**
     * The PricingRules beans build IEPricingImpl, a type distinct from IEProductPricing above. The
     * two pricing names never return the same class.
     */
    @Bean(name = "ExportPricingRules")
    @Scope(value = "prototype")
    public IEPricingImpl getExportPricingRules() {
        return new IEPricingImpl();
    }

    @Bean(name = "ImportPricingRules")
    @Scope(value = "prototype")
    public IEPricingImpl getImportPricingRules() {
        return new IEPricingImpl();
    }

    /*
     * Product Tree
     */
    @Bean(name = "ExportProductTree")
    @Scope(value = "prototype")
    public IEProductTreeImpl getExportProductTree() {
        // Product tree and product tree categories are two pairs on two classes. A caller that
        // needs both must request each name separately and gets two unrelated objects.
        return new IEProductTreeImpl();
    }

    @Bean(name = "ImportProductTree")
    @Scope(value = "prototype")
    public IEProductTreeImpl getImportProductTree() {
        return new IEProductTreeImpl();
    }

    @Bean(name = "ExportProductTreeCategories")
    @Scope(value = "prototype")
    public IEProductTreeCategoriesImpl getExportProductTreeCategories() {
        return new IEProductTreeCategoriesImpl();
    }

    @Bean(name = "ImportProductTreeCategories")
    @Scope(value = "prototype")
    public IEProductTreeCategoriesImpl getImportProductTreeCategories() {
        return new IEProductTreeCategoriesImpl();
    }

    /*
     * Purchase Order
     */
    @Bean(name = "ExportPurchaseOrder")
    @Scope(value = "prototype")
    public IEPOImpl getExportPurchaseOrder() {
        // The Purchase Order group also holds transfer orders, plus two export-only beans.
        // ExportPurchaseOrderLineItems and ExportPurchaseOrderAsSalesOrder have no Import names in
        // this class.
        return new IEPOImpl();
    }

    @Bean(name = "ImportPurchaseOrder")
    @Scope(value = "prototype")
    public IEPOImpl getImportPurchaseOrder() {
        return new IEPOImpl();
    }

    @Bean(name = "ExportTransferOrder")
    @Scope(value = "prototype")
    public IETransferOrderImpl getExportTransferOrder() {
        // The transfer order pair is declared under the Purchase Order header but uses its own
        // class, IETransferOrderImpl, not IEPOImpl.
        return new IETransferOrderImpl();
    }

    @Bean(name = "ImportTransferOrder")
    @Scope(value = "prototype")
    public IETransferOrderImpl getImportTransferOrder() {
        return new IETransferOrderImpl();
    }

    @Bean(name = "ExportPurchaseOrderLineItems")
    @Scope(value = "prototype")
    public IEPOItemsImpl getExportPurchaseOrderLineItems() {
        return new IEPOItemsImpl();
    }

    @Bean(name = "ExportPurchaseOrderAsSalesOrder")
    @Scope(value = "prototype")
    public IEPOasSOImpl getExportPurchaseOrderAsSalesOrder() {
        return new IEPOasSOImpl();
    }

    /*
     * Receiving
     */
    @Bean(name = "ExportReceivingData")
    @Scope(value = "prototype")
    public IEReceivingImpl getExportReceivingData() {
        // Receiving data follows the usual pair: the same IEReceivingImpl class, and a fresh
        // object each time either name is requested.
        return new IEReceivingImpl();
    }

    @Bean(name = "ImportReceivingData")
    @Scope(value = "prototype")
    public IEReceivingImpl getImportReceivingData() {
        return new IEReceivingImpl();
    }

    /*
     * Reorder Level
     */
    @Bean(name = "ExportReorderLevels")
    @Scope(value = "prototype")
    public IEReorderLevelImpl getExportReorderLevels() {
        return new IEReorderLevelImpl();
    }

    @Bean(name = "ImportReorderLevels")
    @Scope(value = "prototype")
    public IEReorderLevelImpl getImportReorderLevels() {
        return new IEReorderLevelImpl();
    }

    /*
     * Sales Order
     */
    @Bean(name = "ExportSalesOrder")
    @Scope(value = "prototype")
    public IESalesOrderImpl getExportSalesOrder() {
        // Sales orders have an order-level pair here and a details pair below, both with two
        // directions. The sales order history bean further down is import-only.
        return new IESalesOrderImpl();
    }

    @Bean(name = "ImportSalesOrder")
    @Scope(value = "prototype")
    public IESalesOrderImpl getImportSalesOrder() {
        return new IESalesOrderImpl();
    }

    @Bean(name = "ExportSalesOrderDetails")
    @Scope(value = "prototype")
    public IESalesOrderDetails getExportSalesOrderDetails() {
        return new IESalesOrderDetails();
    }

    @Bean(name = "ImportSalesOrderDetails")
    @Scope(value = "prototype")
    public IESalesOrderDetails getImportSalesOrderDetails() {
        return new IESalesOrderDetails();
    }

    /*
     * Shipping
     */
    @Bean(name = "ImportShippingData")
    @Scope(value = "prototype")
    public IEShipImpl getImportShippingData() {
        // Shipping data has only this Import bean, while the tag information bean after it has
        // only an Export one. Directions are declared per kind, not per group.
        return new IEShipImpl();
    }

    @Bean(name = "ExportTagInformation")
    @Scope(value = "prototype")
    public IETagImpl getExportTagInformation() {
        return new IETagImpl();
    }

    @Bean(name = "ExportTaxRates")
    @Scope(value = "prototype")
    public IETaxRateImpl getExportTaxRates() {
        // Tax rates, unit-of-measure conversions and units of measure below each come as a full
        // pair, with one class shared by the two names of each pair.
        return new IETaxRateImpl();
    }

    @Bean(name = "ImportTaxRates")
    @Scope(value = "prototype")
    public IETaxRateImpl getImportTaxRates() {
        return new IETaxRateImpl();
    }

    @Bean(name = "ExportUnitOfMeasureConversions")
    @Scope(value = "prototype")
    public IEUOMConvImpl getExportUnitOfMeasureConversions() {
        return new IEUOMConvImpl();
    }

    @Bean(name = "ImportUnitOfMeasureConversions")
    @Scope(value = "prototype")
    public IEUOMConvImpl getImportUnitOfMeasureConversions() {
        return new IEUOMConvImpl();
    }

    @Bean(name = "ExportUnitsOfMeasure")
    @Scope(value = "prototype")
    public IEUomImpl getExportUnitsOfMeasure() {
        return new IEUomImpl();
    }

    @Bean(name = "ImportUnitsOfMeasure")
    @Scope(value = "prototype")
    public IEUomImpl getImportUnitsOfMeasure() {
        return new IEUomImpl();
    }

    /*
     * Vendors
     */
    @Bean(name = "ExportVendorParts")
    @Scope(value = "prototype")
    public IEVendorParts getExportVendorParts() {
        // IEVendorParts comes from the pricing package yet is registered under the Vendors header.
        // A class's package has no bearing on the bean name it is found by.
        return new IEVendorParts();
    }

    @Bean(name = "ImportVendorParts")
    @Scope(value = "prototype")
    public IEVendorParts getImportVendorParts() {
        return new IEVendorParts();
    }

    @Bean(name = "ExportVendors")
    @Scope(value = "prototype")
    public IEVendorImpl getExportVendors() {
        return new IEVendorImpl();
    }

    @Bean(name = "ImportVendors")
    @Scope(value = "prototype")
    public IEVendorImpl getImportVendors() {
        return new IEVendorImpl();
    }

    /*
     * Users
     */
    @Bean(name = "ExportUsers")
    @Scope(value = "prototype")
    public IEUserImpl getExportUsers() {
        // User and user group rights beans use separate classes, so ExportUsers and
        // ExportUserGroupRights never return the same type.
        return new IEUserImpl();
    }

    @Bean(name = "ImportUsers")
    @Scope(value = "prototype")
    public IEUserImpl getImportUsers() {
        return new IEUserImpl();
    }

    /*
     * Vendor Cost Rules
     */
    @Bean(name = "ExportVendorCostRules")
    @Scope(value = "prototype")
    public IEVendorCostRulesImpl getExportVendorCostRules() {
        // Vendor cost rules are a separate pair from vendors and vendor parts. Three distinct
        // classes stand behind the three vendor-related names.
        return new IEVendorCostRulesImpl();
    }

    @Bean(name = "ImportVendorCostRules")
    @Scope(value = "prototype")
    public IEVendorCostRulesImpl getImportVendorCostRules() {
        return new IEVendorCostRulesImpl();
    }

    /*
     * Discounts
     */
    @Bean(name = "ExportDiscounts")
    @Scope(value = "prototype")
    public IEDiscountImpl getExportDiscounts() {
        return new IEDiscountImpl();
    }

    @Bean(name = "ImportDiscounts")
    @Scope(value = "prototype")
    public IEDiscountImpl getImportDiscounts() {
        return new IEDiscountImpl();
    }

    /*
     * Payment Terms
     */
    @Bean(name = "ExportPaymentTerms")
    @Scope(value = "prototype")
    public IEPaymentTermsImpl getExportPaymentTerms() {
        return new IEPaymentTermsImpl();
    }

    @Bean(name = "ImportPaymentTerms")
    @Scope(value = "prototype")
    public IEPaymentTermsImpl getImportPaymentTerms() {
        return new IEPaymentTermsImpl();
    }

    /*
     * Product Definitions
     */
    @Bean(name = "ExportProduct")
    @Scope(value = "prototype")
    public IEProductImpl getExportProduct() {
        // Product definitions use IEProductImpl, which is distinct from the pricing, kit and tree
        // handlers registered above under product-related names.
        return new IEProductImpl();
    }

    @Bean(name = "ImportProduct")
    @Scope(value = "prototype")
    public IEProductImpl getImportProduct() {
        return new IEProductImpl();
    }

    /*
     * Part And Product Renaming
     */
    @Bean(name = "ExportPartAndProductRenaming")
    @Scope(value = "prototype")
    public IEPartAndProductRenamingImpl getExportPartAndProductRenaming() {
        // Part and product renaming share one class for both directions, apart from location
        // renaming, which has its own class above.
        return new IEPartAndProductRenamingImpl();
    }

    @Bean(name = "ImportPartAndProductRenaming")
    @Scope(value = "prototype")
    public IEPartAndProductRenamingImpl getImportPartAndProductRenaming() {
        return new IEPartAndProductRenamingImpl();
    }

    /*
     * Customer Parts
     */
    @Bean(name = "ExportCustomerParts")
    @Scope(value = "prototype")
    public IECustomerPartsImpl getExportCustomerParts() {
        return new IECustomerPartsImpl();
    }

    @Bean(name = "ImportCustomerParts")
    @Scope(value = "prototype")
    public IECustomerPartsImpl getImportCustomerParts() {
        return new IECustomerPartsImpl();
    }

    /*
     * Sales Order History
     */
    @Bean(name = "ImportSalesOrderHistory")
    @Scope(value = "prototype")
    public IESalesOrderHistory getImportSalesOrderHistory() {
        // Sales order history has no Export bean in this class.
        return new IESalesOrderHistory();
    }

    /*
     * Properties
     */
    @Bean(name = "ExportProperties")
    @Scope(value = "prototype")
    public IEProperties getExportProperties() {
        return new IEProperties();
    }

    @Bean(name = "ImportProperties")
    @Scope(value = "prototype")
    public IEProperties getImportProperties() {
        return new IEProperties();
    }

    /*
     * QuickBooks Class
     */
    @Bean(name = "ExportQuickBooksClass")
    @Scope(value = "prototype")
    public IEQbClass getExportQbClass() {
        return new IEQbClass();
    }

    @Bean(name = "ImportQuickBooksClass")
    @Scope(value = "prototype")
    public IEQbClass getImportQbClass() {
        return new IEQbClass();
    }

    /*
     * User Group Rights
     */
    @Bean(name = "ExportUserGroupRights")
    @Scope(value = "prototype")
    public IEUserGroupRights getExportUserGroupRights() {
        return new IEUserGroupRights();
    }

    @Bean(name = "ImportUserGroupRights")
    @Scope(value = "prototype")
    public IEUserGroupRights getImportUserGroupRights() {
        return new IEUserGroupRights();
    }

    /*
     * Ship Carton Tracking
     */
    @Bean(name = "ExportShipCartonTracking")
    @Scope(value = "prototype")
    public IEShipCartonTracking getExportShipCartonTracking() {
        // Ship carton tracking has both directions, while the ship carton bean below is
        // export-only.
        return new IEShipCartonTracking();
    }
    @Bean(name = "ImportShipCartonTracking")
    @Scope(value = "prototype")
    public IEShipCartonTracking getImportShipCartonTracking() {
        return new IEShipCartonTracking();
    }

    /*
     * Ship Carton
     */
    @Bean(name = "ExportShipCarton")
    @Scope(value = "prototype")
    public IEShipCartonImpl getExportShipCarton() {
        return new IEShipCartonImpl();
    }

    /*
     * Memo Data
     */
    @Bean(name = "ImportMemoData")
    @Scope(value = "prototype")
    public IEMemoData getImportMemoData() {
        // Declaration order inside the class has no effect on registration or lookup, so listing
        // the import bean before the export one changes nothing.
        return new IEMemoData();
    }

    @Bean(name = "ExportMemoData")
    @Scope(value = "prototype")
    public IEMemoData getExportMemoData() {
        return new IEMemoData();
    }

    /*
     * Currencies
     */
    @Bean(name = "ExportCurrency")
    @Scope(value = "prototype")
    public IECurrency getExportCurrency() {
        return new IECurrency();
    }

    @Bean(name = "ImportCurrency")
    @Scope(value = "prototype")
    public IECurrency getImportCurrency() {
        return new IECurrency();
    }

    /*
     * Part-Qty
     */
    @Bean(name = "ImportPartAndQuantity")
    @Scope(value = "prototype")
    public IEPartAndQuantity getImportPartAndQuantity() {
        // Part-and-quantity data is import-only here; ExportPartAndQuantity is not declared in
        // this class.
        return new IEPartAndQuantity();
    }

    /*
     * Work Order Steps
     */
    @Bean(name = "ExportWorkOrderSteps")
    @Scope(value = "prototype")
    public IEWoSteps getExportWoSteps() {
        // The work order steps pair ends the file and follows the same rule as every method above:
        // prototype scope, a no-argument constructor and a new object per request.
        return new IEWoSteps();
    }

    @Bean(name = "ImportWorkOrderSteps")
    @Scope(value = "prototype")
    public IEWoSteps getImportWoSteps() {
        return new IEWoSteps();
    }

}
