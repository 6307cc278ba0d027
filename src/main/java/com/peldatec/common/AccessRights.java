/*
 * Defines the catalogue of permission strings that gate features. Each constant pairs a
 * FishbowlModule with a right text and exposes a combined string: the module's getName() value, a
 * hyphen, then the right text. A check goes from hasAccess into checkAccess, which reads the
 * current UserCredentials from the manager returned by EVEManagerUtil. It then tests the combined
 * string against the user's granted rights, the subscription state and an admin username. Static
 * helpers scan values() in declaration order to list a module's rights or to map a combined string
 * back to its constant, and the nested Constants class supplies the shared right texts and the
 * delimiter.
 */
package com.peldatec.common;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.util.Util;
import com.dortevia.fbdata.reports.ReportFpo;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission checks identify each constant by its combined string, not by its Java name. toString
 * returns the combined string, while name() and valueOf still use the constant name, so code that
 * stores or compares rights must use one form consistently. Declaration order matters here:
 * getModuleRightsList, getAccessRightsList and getAccessRight(String) walk values() in this order.
 * Reordering constants changes the order of the lists and decides which constant is found first
 * when two combined strings are equal.
 */
public enum AccessRights {
    /**
     * Accounting rights use literal texts rather than Constants, and none of these texts starts
     * with View. The subscription gate in checkAccess therefore treats all six like edit rights
     * and refuses them while the subscription is inactive, even when they were granted.
     */
    ACCOUNTING_ACCOUNTING_INTEGRATION(FishbowlModule.ACCOUNTING, "Integration"),
    ACCOUNTING_EXPORT(FishbowlModule.ACCOUNTING, "Export"),
    ACCOUNTING_IMPORT(FishbowlModule.ACCOUNTING, "Import"),
    ACCOUNTING_MARK_AS_POSTED(FishbowlModule.ACCOUNTING, "Mark As Posted"),
    ACCOUNTING_REPOST(FishbowlModule.ACCOUNTING, "Repost"),
    ACCOUNTING_OPTIONS(FishbowlModule.ACCOUNTING, "Options"),

    /**
     * The BI report and BI script rights reuse the shared View, Edit and Delete texts, so their
     * combined strings differ only by module name. Only the VIEW entries add the hyphen-View
     * sequence that lets a right through the subscription gate; the EDIT and DELETE texts do not
     * add it.
     */
    BI_REPORT_VIEW(FishbowlModule.BI_REPORT,
                      AccessRights.Constants.VIEW),
    BI_REPORT_EDIT(FishbowlModule.BI_REPORT,
                      AccessRights.Constants.EDIT),
    BI_REPORT_DELETE(FishbowlModule.BI_REPORT,
                        AccessRights.Constants.DELETE),
    BI_SCRIPT_VIEW(FishbowlModule.BI_EDITOR,
                      AccessRights.Constants.VIEW),
    BI_SCRIPT_EDIT(FishbowlModule.BI_EDITOR,
                      AccessRights.Constants.EDIT),
    BI_SCRIPT_DELETE(FishbowlModule.BI_EDITOR,
                        AccessRights.Constants.DELETE),

    /**
     * BOM_MANUFACTURE and PART_MANUFACTURE share the right text Manufacture and are told apart
     * only by their modules. getAccessRight(String) can separate them only if the two modules'
     * getName() values differ; otherwise BOM_MANUFACTURE, the one declared first, would be
     * returned for both.
     */
    BOM_VIEW(FishbowlModule.BOM,
                AccessRights.Constants.VIEW),
    BOM_EDIT(FishbowlModule.BOM,
                AccessRights.Constants.EDIT),
    BOM_DELETE(FishbowlModule.BOM,
                  AccessRights.Constants.DELETE),
    BOM_OPTIONS(FishbowlModule.BOM,
                   AccessRights.Constants.OPTIONS),
    BOM_MANUFACTURE(FishbowlModule.BOM, "Manufacture"),

    CALENDAR_VIEW(FishbowlModule.CALENDAR,
                     AccessRights.Constants.VIEW),
    CALENDAR_EDIT(FishbowlModule.CALENDAR,
                     AccessRights.Constants.EDIT),
    /**
     * The hyphen inside Category-Edit gives the combined string two hyphens, in the form
     * name-Category-Edit. Code that splits a combined string on the delimiter would get three
     * pieces here instead of two.
     */
    CALENDAR_CATEGORY_EDIT(FishbowlModule.CALENDAR, "Category-Edit"),

    CARRIER_VIEW(FishbowlModule.CARRIER,
                    AccessRights.Constants.VIEW),
    CARRIER_EDIT(FishbowlModule.CARRIER,
                    AccessRights.Constants.EDIT),
    CARRIER_DELETE(FishbowlModule.CARRIER,
                      AccessRights.Constants.DELETE),

    COMPANY_VIEW(FishbowlModule.COMPANY,
                    AccessRights.Constants.VIEW),
    /**
     * The two literals are joined at compile time into Edit Account Info. Splitting a long text
     * across lines with plus still produces a single constant string, and the import and export
     * entries below use the same pattern.
     */
    COMPANY_EDIT_ACCOUNT_INFO(FishbowlModule.COMPANY, "Edit " +
                                                         "Account Info"),
    COMPANY_EDIT_DETAILS(FishbowlModule.COMPANY, "Edit Details"),
    COMPANY_EDIT_ADDRESS(FishbowlModule.COMPANY, "Edit Addresses"),
    COMPANY_EDIT_MEMO(FishbowlModule.COMPANY, "Edit Memos"),
    /**
     * The Edit Custom Fields text comes from Constants here and in most modules, giving combined
     * strings of the form name-Edit Custom Fields. PO_EDIT_CUSTOM_FIELDS below builds its text
     * differently.
     */
    COMPANY_EDIT_CUSTOM(FishbowlModule.COMPANY,
                           AccessRights.Constants
                               .EDIT_CUSTOM_FIELDS),
    COMPANY_OPTIONS(FishbowlModule.COMPANY,
                       AccessRights.Constants.OPTIONS),

    /**
     * The consignment rights name order types directly as TO, PO and SO instead of using the
     * shared texts. Only CONSIGNMENT_OPTIONS reads its text from Constants.
     */
    CONSIGNMENT_INVENTORY(FishbowlModule.CONSIGNMENT, "Inventory"),
    CONSIGNMENT_LOCATION(FishbowlModule.CONSIGNMENT, "Location"),
    CONSIGNMENT_TO(FishbowlModule.CONSIGNMENT, "TO"),
    CONSIGNMENT_PO(FishbowlModule.CONSIGNMENT, "PO"),
    CONSIGNMENT_SO(FishbowlModule.CONSIGNMENT, "SO"),
    CONSIGNMENT_OPTIONS(FishbowlModule.CONSIGNMENT, AccessRights.Constants.OPTIONS),

    CURRENCY_VIEW(FishbowlModule.CURRENCY,
                     AccessRights.Constants.VIEW),
    CURRENCY_EDIT(FishbowlModule.CURRENCY,
                     AccessRights.Constants.EDIT),
    CURRENCY_DELETE(FishbowlModule.CURRENCY,
                       AccessRights.Constants.DELETE),

    CUSTOMER_VIEW(FishbowlModule.CUSTOMER,
                     AccessRights.Constants.VIEW),
    CUSTOMER_EDIT(FishbowlModule.CUSTOMER,
                     AccessRights.Constants.EDIT),
    CUSTOMER_DELETE(FishbowlModule.CUSTOMER,
                       AccessRights.Constants.DELETE),
    CUSTOMER_OPTIONS(FishbowlModule.CUSTOMER,
                        AccessRights.Constants.OPTIONS),
    /**
     * Customer-specific rights such as Override Hold, See All Customers and Card on File are plain
     * texts that do not start with View. While the subscription is inactive they are refused
     * exactly like edit rights.
     */
    CUSTOMER_OVERRIDE_HOLD(FishbowlModule.CUSTOMER, "Override Hold"),
    CUSTOMER_ACCOUNTING(FishbowlModule.CUSTOMER, "Accounting"),
    CUSTOMER_SEE_ALL(FishbowlModule.CUSTOMER, "See All Customers"),
    CUSTOMER_GATEWAY_CARD_ON_FILE(FishbowlModule.CUSTOMER, "Card on File"),

    CUSTOM_FIELD_VIEW(FishbowlModule.CUSTOM_FIELD,
                         AccessRights.Constants.VIEW),
    CUSTOM_FIELD_EDIT(FishbowlModule.CUSTOM_FIELD,
                         AccessRights.Constants.EDIT),
    CUSTOM_FIELD_DELETE(FishbowlModule.CUSTOM_FIELD,
                           AccessRights.Constants.DELETE),
    CUSTOM_FIELD_OPTIONS(FishbowlModule.CUSTOM_FIELD,
                            AccessRights.Constants.OPTIONS),

    /**
     * Every dashboard widget right sits in the DASHBOARD_USER module with its own text.
     * getModuleRightsList(DASHBOARD_USER) therefore returns these thirteen constants in this
     * order, from BI Report through Website.
     */
    DASHBOARD_BI_REPORT(FishbowlModule.DASHBOARD_USER, "BI Report"),
    DASHBOARD_SEND_MESSAGE(FishbowlModule.DASHBOARD_USER, "Send Message"),
    DASHBOARD_OPEN_SO(FishbowlModule.DASHBOARD_USER, "Open Sales Orders"),
    DASHBOARD_OPEN_PO(FishbowlModule.DASHBOARD_USER, "Open Purchase Orders"),
    DASHBOARD_OPEN_TO(FishbowlModule.DASHBOARD_USER, "Open Transfer Orders"),
    DASHBOARD_OPEN_WO(FishbowlModule.DASHBOARD_USER, "Open Work Orders"),
    DASHBOARD_OPEN_RMA(FishbowlModule.DASHBOARD_USER, "Open RMA Orders"),
    DASHBOARD_ITEMS_PICKED(FishbowlModule.DASHBOARD_USER, "Items to be Picked"),
    DASHBOARD_ITEMS_RECEIVED(FishbowlModule.DASHBOARD_USER, "Items to be Received"),
    DASHBOARD_ITEMS_SHIPPED(FishbowlModule.DASHBOARD_USER, "Items to be Shipped"),
    DASHBOARD_QUICK_LINKS(FishbowlModule.DASHBOARD_USER, "Quick Links"),
    DASHBOARD_REPORTS(FishbowlModule.DASHBOARD_USER, "Reports"),
    DASHBOARD_WEBSITE(FishbowlModule.DASHBOARD_USER, "Website"),

    /**
     * Each role dashboard has its own module holding a single View right, so getModuleRightsList
     * for any of these six modules returns a one-element list. Each combined string ends in the
     * hyphen-View sequence, which lets these rights through the subscription gate.
     */
    DASHBOARD_COMPANY_VIEW(FishbowlModule.DASHBOARD_COMPANY, AccessRights.Constants.VIEW),
    DASHBOARD_INVENTORY_VIEW(FishbowlModule.DASHBOARD_INVENTORY, AccessRights.Constants.VIEW),
    DASHBOARD_MANUFACTURING_VIEW(FishbowlModule.DASHBOARD_MANUFACTURING, AccessRights.Constants.VIEW),
    DASHBOARD_PRODUCTION_SCHEDULING_VIEW(FishbowlModule.DASHBOARD_PRODUCTION_SCHEDULING, AccessRights.Constants.VIEW),
    DASHBOARD_PURCHASING_VIEW(FishbowlModule.DASHBOARD_PURCHASING, AccessRights.Constants.VIEW),
    DASHBOARD_SALES_VIEW(FishbowlModule.DASHBOARD_SALES, AccessRights.Constants.VIEW),

    /**
     * These three rights belong to the DATA_EXPORT module even though they use the generic View,
     * Edit and Delete texts. Their combined strings are therefore built from that module's name.
     */
    DATA_VIEW(FishbowlModule.DATA_EXPORT,
                 AccessRights.Constants.VIEW),
    DATA_EDIT(FishbowlModule.DATA_EXPORT,
                 AccessRights.Constants.EDIT),
    DATA_DELETE(FishbowlModule.DATA_EXPORT,
                   AccessRights.Constants.DELETE),

    DISCOUNT_VIEW(FishbowlModule.DISCOUNT,
                     AccessRights.Constants.VIEW),
    DISCOUNT_EDIT(FishbowlModule.DISCOUNT,
                     AccessRights.Constants.EDIT),
    DISCOUNT_DELETE(FishbowlModule.DISCOUNT,
                       AccessRights.Constants.DELETE),

    /**
     * HOME, MY_FISHBOWL and PLUGIN each declare only a View right. A user who holds one of these
     * keeps it through checkAccess even without an active subscription.
     */
    HOME_VIEW(FishbowlModule.HOME,
                 AccessRights.Constants.VIEW),

    /**
     * All import and export rights share one module. getAccessRightsList(IMPORT_EXPORT) returns a
     * long array that starts with the View right and continues in declaration order. Only
     * IMPORT_EXPORT_VIEW has a text that adds the hyphen-View sequence, so each specific import or
     * export right is refused while the subscription is inactive.
     */
    IMPORT_EXPORT_VIEW(FishbowlModule.IMPORT_EXPORT,
                          AccessRights.Constants.VIEW),
    IMPORT_EXPORT_ADD_INVENTORY_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                          "Add Inventory Import"),
    IMPORT_EXPORT_ASSOCIATED_PRICING_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                               "Associated Pricing Export"),
    IMPORT_EXPORT_ASSOCIATED_PRICING_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                               "Associated Pricing Import"),
    IMPORT_EXPORT_ASSOCIATED_PRICING_TYPE_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                    "Associated Pricing Type Export"),
    IMPORT_EXPORT_ASSOCIATED_PRICING_TYPE_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                    "Associated Pricing Type Import"),
    IMPORT_EXPORT_BILL_OF_MATERIALS_DETAILS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                      "Bill Of Materials Details Export"),
    IMPORT_EXPORT_BILL_OF_MATERIALS_DETAILS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                      "Bill Of Materials Details Import"),
    IMPORT_EXPORT_BILL_OF_MATERIALS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Bill Of Materials Export"),
    IMPORT_EXPORT_BILL_OF_MATERIALS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Bill Of Materials Import"),
    IMPORT_EXPORT_BILL_OF_MATERIALS_INSTRUCTIONS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                           "Bill Of Materials Instructions Export"),
    IMPORT_EXPORT_BILL_OF_MATERIALS_INSTRUCTIONS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                           "Bill Of Materials Instructions Import"),
    IMPORT_EXPORT_CARRIERS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                     "Carriers Export"),
    IMPORT_EXPORT_CARRIERS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                     "Carriers Import"),
    IMPORT_EXPORT_COUNTRY_AND_STATE_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Country And State Export"),
    IMPORT_EXPORT_COUNTRY_AND_STATE_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Country And State Import"),
    IMPORT_EXPORT_CURRENCY_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                     "Currency Export"),
    IMPORT_EXPORT_CURRENCY_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                     "Currency Import"),
    IMPORT_EXPORT_CUSTOM_FIELD_DATA_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Custom Field Data Import"),
    IMPORT_EXPORT_CUSTOM_FIELD_LISTS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                               "Custom Field Lists Export"),
    IMPORT_EXPORT_CUSTOM_FIELD_LISTS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                               "Custom Field Lists Import"),
    IMPORT_EXPORT_CUSTOM_FIELDS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                          "Custom Fields Export"),
    IMPORT_EXPORT_CUSTOM_FIELDS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                          "Custom Fields Import"),
    IMPORT_EXPORT_CUSTOMER_GROUP_RELATIONS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                     "Customer Group Relations " +
                                                         "Export"),
    IMPORT_EXPORT_CUSTOMER_GROUP_RELATIONS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                     "Customer Group Relations " +
                                                         "Import"),
    IMPORT_EXPORT_CUSTOMER_PARTS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                           "Customer Parts Export"),
    IMPORT_EXPORT_CUSTOMER_PARTS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                           "Customer Parts Import"),
    IMPORT_EXPORT_CUSTOMERS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Customers Export"),
    IMPORT_EXPORT_CUSTOMERS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Customers Import"),
    IMPORT_EXPORT_CYCLE_COUNT_DATA_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                             "Cycle Count Data Export"),
    IMPORT_EXPORT_CYCLE_COUNT_DATA_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                             "Cycle Count Data Import"),
    IMPORT_EXPORT_DEFAULT_LOCATIONS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Default Locations Export"),
    IMPORT_EXPORT_DEFAULT_LOCATIONS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Default Locations Import"),
    IMPORT_EXPORT_DISCOUNTS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Discounts Export"),
    IMPORT_EXPORT_DISCOUNTS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Discounts Import"),
    /**
     * Some data kinds have a right for only one direction: EDI Shipping has an export right and no
     * import right, and Generic Shopping Cart has only an import right. Code that maps a feature
     * to a right must not assume a matching counterpart exists.
     */
    IMPORT_EXPORT_EDI_SHIPPING_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                         "EDI Shipping Export"),
    IMPORT_EXPORT_GENERIC_SHOPPING_CART_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                  "Generic Shopping Cart Import"),
    IMPORT_EXPORT_INVENTORY_MOVE_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                           "Inventory Move Import"),
    IMPORT_EXPORT_INVENTORY_QUANTITIES_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                 "Inventory Quantities Export"),
    IMPORT_EXPORT_KIT_ITEMS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Kit Items Export"),
    IMPORT_EXPORT_KIT_ITEMS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Kit Items Import"),
    IMPORT_EXPORT_LOCATIONS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Locations Export"),
    IMPORT_EXPORT_LOCATIONS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Locations Import"),
    IMPORT_EXPORT_LOCATION_RENAMING_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Location Renaming Export"),
    IMPORT_EXPORT_LOCATION_RENAMING_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Location Renaming Import"),
    IMPORT_EXPORT_MEMO_DATA_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Memo Data Export"),
    IMPORT_EXPORT_MEMO_DATA_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Memo Data Import"),
    IMPORT_EXPORT_MIVA_SHOPPING_CART_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                               "Miva Shopping Cart Import"),
    IMPORT_EXPORT_OS_COMMERCE_SHOPPING_CART_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                      "OS Commerce Shopping Cart " +
                                                          "Import"),
    IMPORT_EXPORT_PACKING_DATA_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                         "Packing Data Import"),
    IMPORT_EXPORT_PART_AND_PRODUCT_RENAMING_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                      "Part And Product Renaming " +
                                                          "Export"),
    IMPORT_EXPORT_PART_AND_PRODUCT_RENAMING_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                      "Part And Product Renaming " +
                                                          "Import"),
    IMPORT_EXPORT_PART_AND_QUANTITY_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Part And Quantity Import"),
    IMPORT_EXPORT_PART_COST_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Part Cost Export"),
    IMPORT_EXPORT_PART_COST_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Part Cost Import"),
    IMPORT_EXPORT_PART_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                 "Part Export"),
    IMPORT_EXPORT_PART_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                 "Part Import"),
    IMPORT_EXPORT_PART_PRODUCT_AND_VENDOR_PRICING_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                            "Part Product And " +
                                                                "Vendor Pricing " +
                                                                "Export"),
    IMPORT_EXPORT_PART_PRODUCT_AND_VENDOR_PRICING_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                            "Part Product And " +
                                                                "Vendor Pricing " +
                                                                "Import"),
    IMPORT_EXPORT_PART_STANDARD_COST_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                               "Part Standard Cost Export"),
    IMPORT_EXPORT_PART_STANDARD_COST_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                               "Part Standard Cost Import"),
    IMPORT_EXPORT_PART_UNITS_OF_MEASURE_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                  "Part Units Of Measure Export"),
    IMPORT_EXPORT_PART_UNITS_OF_MEASURE_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                  "Part Units Of Measure Import"),
    IMPORT_EXPORT_PAYMENT_DATA_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                         "Payment Data Export"),
    IMPORT_EXPORT_PAYMENT_DATA_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                         "Payment Data Import"),
    IMPORT_EXPORT_PAYMENT_TERMS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                          "Payment Terms Export"),
    IMPORT_EXPORT_PAYMENT_TERMS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                          "Payment Terms Import"),
    IMPORT_EXPORT_PICKING_DATA_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                         "Picking Data Import"),
    IMPORT_EXPORT_PRICING_RULES_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                          "Pricing Rules Export"),
    IMPORT_EXPORT_PRICING_RULES_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                          "Pricing Rules Import"),
    IMPORT_EXPORT_PRODUCT_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                    "Product Export"),
    IMPORT_EXPORT_PRODUCT_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                    "Product Import"),
    IMPORT_EXPORT_PRODUCT_PRICING_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                            "Product Pricing Export"),
    IMPORT_EXPORT_PRODUCT_PRICING_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                            "Product Pricing Import"),
    IMPORT_EXPORT_PRODUCT_TREE_CATEGORIES_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                    "Product Tree Categories " +
                                                        "Export"),
    IMPORT_EXPORT_PRODUCT_TREE_CATEGORIES_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                    "Product Tree Categories " +
                                                        "Import"),
    IMPORT_EXPORT_PRODUCT_TREE_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                         "Product Tree Export"),
    IMPORT_EXPORT_PRODUCT_TREE_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                         "Product Tree Import"),
    IMPORT_EXPORT_PURCHASE_ORDER_AS_SALES_ORDER_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                          "Purchase Order As Sales " +
                                                              "Order Export"),
    IMPORT_EXPORT_PURCHASE_ORDER_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                           "Purchase Order Export"),
    IMPORT_EXPORT_PURCHASE_ORDER_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                           "Purchase Order Import"),
    IMPORT_EXPORT_PURCHASE_ORDER_LINE_ITEMS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                      "Purchase Order Line Items " +
                                                          "Export"),
    IMPORT_EXPORT_QUICK_BOOKS_CLASS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Quick Books Class Export"),
    IMPORT_EXPORT_QUICK_BOOKS_CLASS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Quick Books Class Import"),
    IMPORT_EXPORT_RECEIVING_DATA_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                           "Receiving Data Export"),
    IMPORT_EXPORT_RECEIVING_DATA_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                           "Receiving Data Import"),
    IMPORT_EXPORT_REORDER_LEVELS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                           "Reorder Levels Export"),
    IMPORT_EXPORT_REORDER_LEVELS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                           "Reorder Levels Import"),
    IMPORT_EXPORT_SALES_ORDER_DETAILS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                "Sales Order Details Export"),
    IMPORT_EXPORT_SALES_ORDER_DETAILS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                "Sales Order Details Import"),
    IMPORT_EXPORT_SALES_ORDER_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                        "Sales Order Export"),
    IMPORT_EXPORT_SALES_ORDER_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                        "Sales Order Import"),
    IMPORT_EXPORT_SCRAP_DATA_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                       "Scrap Data Import"),
    IMPORT_EXPORT_SHIP_CARTON_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                        "Ship Carton Export"),
    IMPORT_EXPORT_SHIP_CARTON_TRACKING_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                 "Ship Carton Tracking Export"),
    IMPORT_EXPORT_SHIP_CARTON_TRACKING_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                 "Ship Carton Tracking Import"),
    IMPORT_EXPORT_SHIPPING_DATA_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                          "Shipping Data Import"),
    IMPORT_EXPORT_TAG_INFORMATION_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                            "Tag Information Export"),
    IMPORT_EXPORT_TAX_RATES_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Tax Rates Export"),
    IMPORT_EXPORT_TAX_RATES_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                      "Tax Rates Import"),
    IMPORT_EXPORT_TRANSFER_ORDER_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                           "Transfer Order Export"),
    IMPORT_EXPORT_TRANSFER_ORDER_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                           "Transfer Order Import"),
    IMPORT_EXPORT_UNIT_OF_MEASURE_CONVERSIONS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                                        "Unit Of Measure " +
                                                            "Conversions Export"),
    IMPORT_EXPORT_UNIT_OF_MEASURE_CONVERSIONS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                        "Unit Of Measure " +
                                                            "Conversions Import"),
    IMPORT_EXPORT_UNITS_OF_MEASURE_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                             "Units Of Measure Export"),
    IMPORT_EXPORT_UNITS_OF_MEASURE_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                             "Units Of Measure Import"),
    IMPORT_EXPORT_USERS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                  "Users Export"),
    IMPORT_EXPORT_USERS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                  "Users Import"),
    IMPORT_EXPORT_VENDOR_COST_RULES_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Vendor Cost Rules Export"),
    IMPORT_EXPORT_VENDOR_COST_RULES_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                              "Vendor Cost Rules Import"),
    IMPORT_EXPORT_VENDOR_PARTS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                         "Vendor Parts Export"),
    IMPORT_EXPORT_VENDOR_PARTS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                         "Vendor Parts Import"),
    IMPORT_EXPORT_VENDORS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                    "Vendors Export"),
    IMPORT_EXPORT_VENDORS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                    "Vendors Import"),
    IMPORT_EXPORT_WORK_ORDER_STEPS_EXPORT(FishbowlModule.IMPORT_EXPORT,
                                             "Work Order Steps Export"),
    IMPORT_EXPORT_WORK_ORDER_STEPS_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                             "Work Order Steps Import"),
    IMPORT_EXPORT_YAHOO_SHOPPING_CART_IMPORT(FishbowlModule.IMPORT_EXPORT,
                                                "Yahoo Shopping Cart Import"),

    /**
     * Inventory mixes the generic View, Edit and Options texts with action texts such as Cycle,
     * Add, Move and Scrap. Each action is its own combined string and must be granted separately.
     */
    INVENTORY_VIEW(FishbowlModule.INVENTORY,
                      AccessRights.Constants.VIEW),
    INVENTORY_EDIT(FishbowlModule.INVENTORY,
                      AccessRights.Constants.EDIT),
    INVENTORY_OPTIONS(FishbowlModule.INVENTORY,
                         AccessRights.Constants.OPTIONS),
    INVENTORY_CYCLE(FishbowlModule.INVENTORY, "Cycle"),
    INVENTORY_ADD(FishbowlModule.INVENTORY, "Add"),
    INVENTORY_MOVE(FishbowlModule.INVENTORY, "Move"),
    INVENTORY_SCRAP(FishbowlModule.INVENTORY, "Scrap"),
    /**
     * INVENTORY_SHOW_PART_COST and PART_SHOW_PART_COST carry the same text under different
     * modules. checkAccess looks for the full combined string in the granted-rights collection, so
     * granting one of them does not grant the other.
     */
    INVENTORY_SHOW_PART_COST(FishbowlModule.INVENTORY, "Show Part Cost"),

    LOCATION_GROUP_VIEW(FishbowlModule.LOCATION_GROUP,
                           AccessRights.Constants.VIEW),
    LOCATION_GROUP_EDIT(FishbowlModule.LOCATION_GROUP,
                           AccessRights.Constants.EDIT),
    LOCATION_GROUP_DELETE(FishbowlModule.LOCATION_GROUP,
                             AccessRights.Constants.DELETE),
    LOCATION_GROUP_OPTIONS(FishbowlModule.LOCATION_GROUP,
                              AccessRights.Constants.OPTIONS),

    LOCATION_VIEW(FishbowlModule.LOCATION,
                     AccessRights.Constants.VIEW),
    LOCATION_EDIT(FishbowlModule.LOCATION,
                     AccessRights.Constants.EDIT),
    LOCATION_DELETE(FishbowlModule.LOCATION,
                       AccessRights.Constants.DELETE),
    LOCATION_OPTIONS(FishbowlModule.LOCATION,
                        AccessRights.Constants.OPTIONS),

    /**
     * MO rights combine the generic texts with work-order actions whose texts start with WO. These
     * are separate from the WORK_ORDER module rights at the end of the list, so MO_WO_START and
     * WO_START are different combined strings under different modules.
     */
    MO_VIEW(FishbowlModule.MO,
               AccessRights.Constants.VIEW),
    MO_EDIT(FishbowlModule.MO,
               AccessRights.Constants.EDIT),
    MO_DELETE(FishbowlModule.MO,
                 AccessRights.Constants.DELETE),
    MO_OPTIONS(FishbowlModule.MO,
                  AccessRights.Constants.OPTIONS),
    MO_ISSUE(FishbowlModule.MO, "Issue"),
    MO_AUTO_MO(FishbowlModule.MO, "Auto MO"),
    MO_COST_VIEW(FishbowlModule.MO, "Cost View"),
    MO_WO_ASSIGN_USERS(FishbowlModule.MO, "WO Assign Users"),
    MO_WO_START(FishbowlModule.MO, "WO Start"),
    MO_WO_EDIT(FishbowlModule.MO, "WO Edit"),
    MO_WO_FINISH(FishbowlModule.MO, "WO Finish"),
    MO_QUICK_FULFILL(FishbowlModule.MO, "Quick Fulfill"),
    MO_WO_VOID(FishbowlModule.MO, "WO Void"),
    /**
     * The Can Always Change texts repeat across the MO, PO, SO, PICK and TO groups. Each one is
     * scoped by its module, so a grant under one module has no effect on the others.
     */
    MO_CAN_ALWAYS_MEMOS(FishbowlModule.MO, "Can Always Change Memos"),
    MO_CAN_ALWAYS_NOTES(FishbowlModule.MO, "Can Always Change Notes"),
    MO_CAN_ALWAYS_CUSTOM_FIELDS(FishbowlModule.MO, "Can Always Change Custom Fields"),
    MO_CAN_ALWAYS_WO_NOTES(FishbowlModule.MO, "Can Always Change WO Notes"),
    MO_EDIT_CUSTOM_FIELDS(FishbowlModule.MO,
                             AccessRights.Constants.EDIT_CUSTOM_FIELDS),
    MO_CONSUME_WHEN_SHORT(FishbowlModule.MO, "Consume When Short"),
    /**
     * The same long text appears under WORK_ORDER in WO_ALLOW_FINISHED_GOOD_EXCESS_QTY. The two
     * constants are checked independently because their module names differ.
     */
    MO_ALLOW_FINISHED_GOOD_EXCESS_QTY(FishbowlModule.MO, "Allow Finished Good Quantity To Exceed Original Quantity"),

    MONITOR_VIEW(FishbowlModule.MONITOR,
                    AccessRights.Constants.VIEW),
    MONITOR_EDIT(FishbowlModule.MONITOR,
                    AccessRights.Constants.EDIT),
    MONITOR_DELETE(FishbowlModule.MONITOR,
                      AccessRights.Constants.DELETE),
    MONITOR_OPTIONS(FishbowlModule.MONITOR,
                       AccessRights.Constants.OPTIONS),

    MY_FISHBOWL_VIEW(FishbowlModule.MY_FISHBOWL,
                        AccessRights.Constants.VIEW),

    PART_VIEW(FishbowlModule.PART,
                 AccessRights.Constants.VIEW),
    PART_EDIT(FishbowlModule.PART,
                 AccessRights.Constants.EDIT),
    PART_DELETE(FishbowlModule.PART,
                   AccessRights.Constants.DELETE),
    PART_OPTIONS(FishbowlModule.PART,
                    AccessRights.Constants.OPTIONS),
    PART_MANUFACTURE(FishbowlModule.PART, "Manufacture"),
    PART_ROP(FishbowlModule.PART, "ROP"),
    PART_ABC(FishbowlModule.PART, "ABC"),
    PART_VENDOR(FishbowlModule.PART, "Vendor"),
    PART_ACCOUNTING(FishbowlModule.PART, "Accounting"),
    PART_CONVERT(FishbowlModule.PART, "Convert Non-Inventory"),
    PART_SHOW_PART_COST(FishbowlModule.PART, "Show Part Cost"),
    PART_EDIT_DEFAULT_LOCATIONS(FishbowlModule.PART, "Edit Default Locations"),
    PART_EDIT_UOM(FishbowlModule.PART, "Edit UOM"),

    /**
     * Payment gateway rights are filed under FISHBOWL_PAYMENTS. The module part of their combined
     * strings comes from that module, not from the PAYMENT_GATEWAY prefix of the constant names.
     */
    PAYMENT_GATEWAY_VIEW(FishbowlModule.FISHBOWL_PAYMENTS,
                            AccessRights.Constants.VIEW),
    PAYMENT_GATEWAY_EDIT(FishbowlModule.FISHBOWL_PAYMENTS,
                            AccessRights.Constants.EDIT),

    PAYMENT_TERMS_VIEW(FishbowlModule.PAYMENT_TERMS,
                          AccessRights.Constants.VIEW),
    PAYMENT_TERMS_EDIT(FishbowlModule.PAYMENT_TERMS,
                          AccessRights.Constants.EDIT),
    PAYMENT_TERMS_DELETE(FishbowlModule.PAYMENT_TERMS,
                            AccessRights.Constants.DELETE),

    /**
     * The payment viewer has View, Delete and Options rights and no Edit right, so
     * getModuleRightsList for this module returns three constants.
     */
    PAYMENT_VIEWER_VIEW(FishbowlModule.PAYMENT_VIEWER,
                           AccessRights.Constants.VIEW),
    PAYMENT_VIEWER_DELETE(FishbowlModule.PAYMENT_VIEWER,
                             AccessRights.Constants.DELETE),
    PAYMENT_VIEWER_OPTIONS(FishbowlModule.PAYMENT_VIEWER,
                              AccessRights.Constants.OPTIONS),

    /**
     * PICK declares Edit before View, and PO, PRICING, RMA and VENDOR do the same. The list
     * helpers follow declaration order, so callers must not assume that View comes first in a
     * module's list.
     */
    PICK_EDIT(FishbowlModule.PICK,
                 AccessRights.Constants.EDIT),
    PICK_VIEW(FishbowlModule.PICK,
                 AccessRights.Constants.VIEW),
    PICK_OPTIONS(FishbowlModule.PICK,
                    AccessRights.Constants.OPTIONS),
    PICK_START(FishbowlModule.PICK, "Start"),
    PICK_COMMIT(FishbowlModule.PICK, "Commit"),
    PICK_VOID(FishbowlModule.PICK, "Void"),
    PICK_FINISH(FishbowlModule.PICK, "Finish"),
    PICK_MEMOS(FishbowlModule.PICK, "Can Always Change Memos"),
    PICK_SO_OVER_PICK(FishbowlModule.PICK, "Allow Over Picking For Sales Orders"),
    PICK_WO_OVER_PICK(FishbowlModule.PICK, "Allow Over Picking For Work Orders"),

    PLUGIN_VIEW(FishbowlModule.PLUGIN,
                   AccessRights.Constants.VIEW),

    /**
     * PO texts such as AccessOthers and AutoPO are written without spaces. Grants must match the
     * combined string exactly, so stored grants need this same spelling. SO_OTHERS_SO reuses
     * AccessOthers under the SO module.
     */
    PO_EDIT(FishbowlModule.PO,
               AccessRights.Constants.EDIT),
    PO_DUPLICATE(FishbowlModule.PO,
                    "Duplicate"),
    PO_VIEW(FishbowlModule.PO,
               AccessRights.Constants.VIEW),
    PO_DELETE(FishbowlModule.PO,
                 AccessRights.Constants.DELETE),
    PO_OPTIONS(FishbowlModule.PO,
                  AccessRights.Constants.OPTIONS),
    PO_VOID(FishbowlModule.PO, "Void"),
    PO_ISSUE(FishbowlModule.PO, "Issue"),
    PO_APPROVE_ORDERS(FishbowlModule.PO, "Approve Orders"),
    PO_INVENTORY(FishbowlModule.PO, "Inventory"),
    PO_OTHERS_PO(FishbowlModule.PO, "AccessOthers"),
    PO_CLOSE_SHORT(FishbowlModule.PO, "Close Short"),
    PO_AUTO_PO(FishbowlModule.PO, "AutoPO"),
    PO_CAN_ALWAYS_MEMOS(FishbowlModule.PO, "Can Always Change Memos"),
    PO_CAN_ALWAYS_NOTES(FishbowlModule.PO, "Can Always Change Notes"),
    PO_CAN_ALWAYS_DETAILS(FishbowlModule.PO, "Can Always Change Details"),
    PO_CAN_ALWAYS_ADDRESSES(FishbowlModule.PO, "Can Always Change Addresses"),
    PO_CAN_ALWAYS_CUSTOM_FIELDS(FishbowlModule.PO, "Can Always Change Custom " +
                                                      "Fields"),
    /**
     * Putting a hyphen in front of Edit Custom Fields gives this combined string two hyphens,
     * name--Edit Custom Fields. SO_EDIT_CUSTOM_FIELDS and the others have a single hyphen. Grants
     * and lookups through getAccessRight(String) must use this doubled form, and changing it would
     * stop grants stored in the current form from matching.
     */
    PO_EDIT_CUSTOM_FIELDS(FishbowlModule.PO, "-" +
                                                AccessRights.Constants.EDIT_CUSTOM_FIELDS),
    /**
     * This text starts with View, so its combined string contains the hyphen-View sequence.
     * checkAccess therefore treats this tab right like a view right and lets it through without an
     * active subscription; SO_VIEW_CUSTOM_FIELD_TAB behaves the same way.
     */
    PO_VIEW_CUSTOM_FIELD_TAB(FishbowlModule.PO, "View The Custom Fields Tab"),
    PO_EDIT_PO_NUM(FishbowlModule.PO, "Edit Purchase Order Number"),

    /**
     * POS has View and Options plus transaction actions such as Credit Return, Discount and Void,
     * but no Edit or Delete constant.
     */
    POS_VIEW(FishbowlModule.POS,
                AccessRights.Constants.VIEW),
    POS_OPTIONS(FishbowlModule.POS,
                   AccessRights.Constants.OPTIONS),
    POS_CREDIT_RETURN(FishbowlModule.POS, "Credit Return"),
    POS_DISCOUNT(FishbowlModule.POS, "Discount"),
    POS_EDIT_UNIT_PRICE(FishbowlModule.POS, "Edit Unit and Total Price"),
    POS_PRICE_RULES(FishbowlModule.POS, "Pricing Rules"),
    POS_MISC_ITEMS(FishbowlModule.POS, "Miscellaneous Item"),
    POS_VOID(FishbowlModule.POS, "Void"),
    POS_DROP_SHIP(FishbowlModule.POS, "Drop Ship"),
    POS_EDIT_CUSTOM_FIELDS(FishbowlModule.POS,
                              AccessRights.Constants.EDIT_CUSTOM_FIELDS),

    PRICING_EDIT(FishbowlModule.PRICING,
                    AccessRights.Constants.EDIT),
    PRICING_VIEW(FishbowlModule.PRICING,
                    AccessRights.Constants.VIEW),
    PRICING_DELETE(FishbowlModule.PRICING,
                      AccessRights.Constants.DELETE),

    PRODUCT_VIEW(FishbowlModule.PRODUCT,
                    AccessRights.Constants.VIEW),
    PRODUCT_EDIT(FishbowlModule.PRODUCT,
                    AccessRights.Constants.EDIT),
    PRODUCT_DELETE(FishbowlModule.PRODUCT,
                      AccessRights.Constants.DELETE),
    PRODUCT_OPTIONS(FishbowlModule.PRODUCT,
                       AccessRights.Constants.OPTIONS),
    PRODUCT_PRICING(FishbowlModule.PRODUCT, "Pricing"),
    PRODUCT_ACCOUNTING(FishbowlModule.PRODUCT, "Accounting"),
    PRODUCT_PRODUCT_TREE(FishbowlModule.PRODUCT, "Tree"),

    PROPERTY_VIEW(FishbowlModule.PROPERTY,
                     AccessRights.Constants.VIEW),
    PROPERTY_EDIT(FishbowlModule.PROPERTY,
                     AccessRights.Constants.EDIT),
    PROPERTY_DELETE(FishbowlModule.PROPERTY,
                       AccessRights.Constants.DELETE),

    QB_CLASS_VIEW(FishbowlModule.QB_CLASS,
                     AccessRights.Constants.VIEW),
    QB_CLASS_EDIT(FishbowlModule.QB_CLASS,
                     AccessRights.Constants.EDIT),
    QB_CLASS_DELETE(FishbowlModule.QB_CLASS,
                       AccessRights.Constants.DELETE),
    QB_CLASS_OPTIONS(FishbowlModule.QB_CLASS,
                        AccessRights.Constants.OPTIONS),

    /**
     * Four literals join into Edit Receipt Item Location. This constant is declared first in the
     * receiving group, so it comes before RECEIVING_VIEW in the module's list.
     */
    RECEIVING_EDIT_RECEIPT_ITEM_LOCATION(FishbowlModule.RECEIVING, "Edit " +
                                                                      "Receipt " +
                                                                      "Item " +
                                                                      "Location"),
    RECEIVING_VIEW(FishbowlModule.RECEIVING,
                      AccessRights.Constants.VIEW),
    RECEIVING_OPTIONS(FishbowlModule.RECEIVING,
                         AccessRights.Constants.OPTIONS),
    RECEIVING_VOID(FishbowlModule.RECEIVING, "Void"),
    RECEIVING_RECONCILE(FishbowlModule.RECEIVING, "Reconcile"),
    RECEIVING_ITEM_RECONCILE(FishbowlModule.RECEIVING, "Item Reconcile"),
    RECEIVING_FULFILLMENT(FishbowlModule.RECEIVING, "Fulfillment"),
    RECEIVING_ITEM_FULFILLMENT(FishbowlModule.RECEIVING, "Item Fulfillment"),
    RECEIVING_REJECT(FishbowlModule.RECEIVING, "Reject"),
    RECEIVING_RECEIVE(FishbowlModule.RECEIVING, "Receive"),
    RECEIVING_ITEM_RECEIVE(FishbowlModule.RECEIVING, "Item Receive"),
    /**
     * The text ViewCost has no space, yet its combined string name-ViewCost still contains the
     * hyphen-View sequence. checkAccess uses a substring test, so it treats this cost right as a
     * view right, and a user who holds it keeps it while the subscription is inactive.
     */
    RECEIVING_VIEW_PRICE(FishbowlModule.RECEIVING, "ViewCost"),
    RECEIVING_EDIT_RECEIVE_DATE(FishbowlModule.RECEIVING, "Edit Receive Date"),

    /**
     * REPORTS declares only this one right. Individual reports are checked through
     * hasAccess(ReportFpo, int), which uses the right name that the report supplies rather than a
     * constant here.
     */
    REPORTS_COMPANY_EDIT(FishbowlModule.REPORTS, "CompanyEdit"),

    RMA_EDIT(FishbowlModule.RMA,
                AccessRights.Constants.EDIT),
    RMA_VIEW(FishbowlModule.RMA,
                AccessRights.Constants.VIEW),
    RMA_DELETE(FishbowlModule.RMA,
                  AccessRights.Constants.DELETE),
    RMA_OPTIONS(FishbowlModule.RMA,
                   AccessRights.Constants.OPTIONS),
    RMA_EDIT_CUSTOM_FIELDS(FishbowlModule.RMA,
                              AccessRights.Constants.EDIT_CUSTOM_FIELDS),

    SCHEDULE_VIEW(FishbowlModule.SCHEDULE,
                     AccessRights.Constants.VIEW),
    SCHEDULE_EDIT(FishbowlModule.SCHEDULE,
                     AccessRights.Constants.EDIT),
    SCHEDULE_DELETE(FishbowlModule.SCHEDULE,
                       AccessRights.Constants.DELETE),
    SCHEDULE_RUN(FishbowlModule.SCHEDULE,
                    "Run"),

    /**
     * Setup rights are filed under the SETTINGS module, not a module named after the SETUP prefix.
     * Only SETUP_VIEW adds the hyphen-View sequence; the Edit and Send DB texts are refused while
     * the subscription is inactive.
     */
    SETUP_VIEW(FishbowlModule.SETTINGS,
                  AccessRights.Constants.VIEW),
    SETUP_EDIT_EMAIL(FishbowlModule.SETTINGS, "Edit Email"),
    SETUP_EDIT_FOB_POINT(FishbowlModule.SETTINGS, "Edit FOB Point"),
    SETUP_EDIT_SHIPPING_TERMS(FishbowlModule.SETTINGS, "Edit Shipping Terms"),
    SETUP_EDIT_INTEGRATED_APPS(FishbowlModule.SETTINGS, "Edit Integrated Apps"),
    SETUP_EDIT_PAYMENT_METHOD(FishbowlModule.SETTINGS, "Edit Payment Methods"),
    SETUP_EDIT_DASHBOARDS(FishbowlModule.SETTINGS, "Edit Dashboards"),
    SETUP_SEND_DB(FishbowlModule.SETTINGS, "Send DB"),

    SERVER_ADMINISTRATION_VIEW(FishbowlModule.SERVER_ADMINISTRATION,
                                  AccessRights.Constants.VIEW),
    SERVER_ADMINISTRATION_RESTART_SERVER(FishbowlModule.SERVER_ADMINISTRATION,
                                            "Restart Server"),

    SHIP_VIEW(FishbowlModule.SHIP,
                 AccessRights.Constants.VIEW),
    SHIP_OPTIONS(FishbowlModule.SHIP,
                    AccessRights.Constants.OPTIONS),
    SHIP_PACK(FishbowlModule.SHIP, "Pack"),
    SHIP_VOID(FishbowlModule.SHIP, "Void"),
    SHIP_SHIP(FishbowlModule.SHIP, "Ship"),
    SHIP_VOID_SHIPPED(FishbowlModule.SHIP, "Void Fulfilled Shipments"),
    SHIP_CREATE_CARTON_TYPE(FishbowlModule.SHIP, "Create Carton Type"),
    SHIP_CAN_ALWAYS_EDIT_CARTON_TRACKING(FishbowlModule.SHIP, "Always Edit Carton Tracking Number"),
    SHIP_CAN_ALWAYS_EDIT_ADDRESS(FishbowlModule.SHIP, "Always Edit Address"),
    SHIP_EDIT_BATCH_SHIP_DATE(FishbowlModule.SHIP, "Batch-Edit Ship Date"),
    SHIP_EDIT_SIGNATURE(FishbowlModule.SHIP, "Can Always Update Signature"),

    SO_VIEW(FishbowlModule.SO,
               AccessRights.Constants.VIEW),
    SO_EDIT(FishbowlModule.SO,
               AccessRights.Constants.EDIT),
    SO_OPTIONS(FishbowlModule.SO,
                  AccessRights.Constants.OPTIONS),
    SO_ISSUE(FishbowlModule.SO, "Issue"),
    /**
     * Void/Cancel contains a slash but is still one right text and is compared as a whole. It is
     * not two separate rights.
     */
    SO_VOID(FishbowlModule.SO, "Void/Cancel"),
    SO_DELETE(FishbowlModule.SO,
                 AccessRights.Constants.DELETE),
    SO_DUPLICATE(FishbowlModule.SO, "Duplicate"),
    /**
     * CloseShort is one word here, while PO_CLOSE_SHORT uses Close Short with a space. Code that
     * builds a right string by hand must follow each constant's exact spelling, because matching
     * is by exact string.
     */
    SO_CLOSE_SHORT(FishbowlModule.SO, "CloseShort"),
    SO_MARKUP(FishbowlModule.SO, "Markup"),
    SO_MARGIN(FishbowlModule.SO, "Margin"),
    SO_COST(FishbowlModule.SO, "Cost"),
    SO_OTHERS_SO(FishbowlModule.SO, "AccessOthers"),
    SO_PAYMENT(FishbowlModule.SO, "Payment"),
    SO_CC_REFUND(FishbowlModule.SO, "Refund Credit Card"),
    SO_QUICK_FULFILL(FishbowlModule.SO, "Quick Fulfill"),
    SO_PAYMENT_DEPOSIT_ACCOUNT(FishbowlModule.SO, "Payment Deposit Account"),
    SO_PAYMENT_DATE(FishbowlModule.SO, "Payment Date"),
    SO_PAYMENT_TERMS(FishbowlModule.SO, "Edit Payment Terms"),
    SO_PRICE_OVERRIDE(FishbowlModule.SO, "PriceOverride"),
    SO_APPLY_PRICING_RULE(FishbowlModule.SO, "Apply Pricing Rules"),
    SO_OVERRIDE_DISCOUNT_AMOUNT(FishbowlModule.SO, "Override Discount " +
                                                      "Amount"),
    SO_OVERRIDE_TAX_AMOUNT(FishbowlModule.SO, "Override Flat Tax Amount"),
    SO_INVENTORY(FishbowlModule.SO, "Inventory"),
    SO_EDIT_SALESPERSON(FishbowlModule.SO, "Edit Salesperson"),
    SO_CAN_ALWAYS_MEMOS(FishbowlModule.SO, "Can Always Change Memos"),
    SO_CAN_ALWAYS_NOTES(FishbowlModule.SO, "Can Always Change Notes"),
    SO_CAN_ALWAYS_CUSTOM_FIELDS(FishbowlModule.SO, "Can Always Change Custom " +
                                                      "Fields"),
    SO_CAN_ALWAYS_DETAILS(FishbowlModule.SO, "Can Always Change Details"),
    SO_CAN_ALWAYS_ADDRESS(FishbowlModule.SO, "Can Always Change Addresses"),
    SO_SALES_ORDER_ACCOUNTING(FishbowlModule.SO, "Accounting"),
    SO_EDIT_ITEM_DESCRIPTION(FishbowlModule.SO, "Edit Item Description"),
    SO_EDIT_CUSTOM_FIELDS(FishbowlModule.SO,
                             AccessRights.Constants.EDIT_CUSTOM_FIELDS),
    SO_EXPIRATION(FishbowlModule.SO, "Can Expire Orders"),
    SO_VIEW_CUSTOM_FIELD_TAB(FishbowlModule.SO, "View The Custom Fields Tab"),
    SO_EDIT_SO_NUM(FishbowlModule.SO, "Edit Sales Order Number"),

    TAX_RATE_VIEW(FishbowlModule.TAX_RATE,
                     AccessRights.Constants.VIEW),
    TAX_RATE_EDIT(FishbowlModule.TAX_RATE,
                     AccessRights.Constants.EDIT),
    TAX_RATE_DELETE(FishbowlModule.TAX_RATE,
                       AccessRights.Constants.DELETE),
    TAX_RATE_OPTIONS(FishbowlModule.TAX_RATE,
                        AccessRights.Constants.OPTIONS),

    /**
     * Transfer order rights live in the TRANSFER_ORDER module even though their constant names
     * start with TO. CONSIGNMENT_TO is a different right under CONSIGNMENT.
     */
    TO_VIEW(FishbowlModule.TRANSFER_ORDER,
               AccessRights.Constants.VIEW),
    TO_EDIT(FishbowlModule.TRANSFER_ORDER,
               AccessRights.Constants.EDIT),
    TO_DELETE(FishbowlModule.TRANSFER_ORDER,
                 AccessRights.Constants.DELETE),
    TO_OPTIONS(FishbowlModule.TRANSFER_ORDER,
                  AccessRights.Constants.OPTIONS),
    TO_ISSUE(FishbowlModule.TRANSFER_ORDER, "Issue"),
    TO_EDIT_CUSTOM_FIELDS(FishbowlModule.TRANSFER_ORDER,
                             AccessRights.Constants.EDIT_CUSTOM_FIELDS),
    TO_CAN_ALWAYS_CUSTOM_FIELDS(FishbowlModule.TRANSFER_ORDER,
                                   "Can Always Change Custom Fields"),
    TO_CAN_ALWAYS_CHANGE_MEMOS(FishbowlModule.TRANSFER_ORDER,
                                  "Can Always Change Memos"),

    UOM_VIEW(FishbowlModule.UOM,
                AccessRights.Constants.VIEW),
    UOM_EDIT(FishbowlModule.UOM,
                AccessRights.Constants.EDIT),
    UOM_DELETE(FishbowlModule.UOM,
                  AccessRights.Constants.DELETE),

    USER_GROUP_VIEW(FishbowlModule.USER_GROUP,
                       AccessRights.Constants.VIEW),
    USER_GROUP_EDIT(FishbowlModule.USER_GROUP,
                       AccessRights.Constants.EDIT),
    USER_GROUP_DELETE(FishbowlModule.USER_GROUP,
                         AccessRights.Constants.DELETE),

    USER_VIEW(FishbowlModule.USER,
                 AccessRights.Constants.VIEW),
    USER_EDIT(FishbowlModule.USER,
                 AccessRights.Constants.EDIT),
    USER_DELETE(FishbowlModule.USER,
                   AccessRights.Constants.DELETE),
    USER_EDIT_CUSTOM_FIELDS(FishbowlModule.USER,
                               AccessRights.Constants.EDIT_CUSTOM_FIELDS),
    USER_OPTIONS(FishbowlModule.USER,
                    AccessRights.Constants.OPTIONS),

    VENDOR_EDIT(FishbowlModule.VENDOR,
                   AccessRights.Constants.EDIT),
    VENDOR_VIEW(FishbowlModule.VENDOR,
                   AccessRights.Constants.VIEW),
    VENDOR_DELETE(FishbowlModule.VENDOR,
                     AccessRights.Constants.DELETE),
    VENDOR_OPTIONS(FishbowlModule.VENDOR,
                      AccessRights.Constants.OPTIONS),
    VENDOR_OVERRIDE_MIN_ORDER_AMOUNT(FishbowlModule.VENDOR, "Override Minimum Order Amount"),

    /**
     * WORK_ORDER has View and Edit rights but no Delete or Options right. Like the other texts
     * that start with View, WO_VIEW_ALL_ASSIGNED passes the subscription gate.
     */
    WO_VIEW(FishbowlModule.WORK_ORDER,
               AccessRights.Constants.VIEW),
    WO_EDIT(FishbowlModule.WORK_ORDER,
               AccessRights.Constants.EDIT),
    WO_RESET(FishbowlModule.WORK_ORDER, "Reset Work Order"),
    WO_EDIT_INSTRUCTIONS(FishbowlModule.WORK_ORDER, "Edit Work Order Instructions"),
    WO_START(FishbowlModule.WORK_ORDER, "Start"),
    WO_FINISH(FishbowlModule.WORK_ORDER, "Finish"),
    WO_SKIP_STEPS(FishbowlModule.WORK_ORDER, "Can Skip Steps"),
    WO_VIEW_ALL_ASSIGNED(FishbowlModule.WORK_ORDER, "View All Assigned Work Orders"),
    WO_ASSIGN_USERS(FishbowlModule.WORK_ORDER, "Assign Users"),
    /**
     * The semicolon after this constant ends the constant list. New constants must go before it,
     * and where they are placed decides their position in the lists the helper methods return.
     */
    WO_ALLOW_FINISHED_GOOD_EXCESS_QTY(FishbowlModule.WORK_ORDER, "Allow Finished Good Quantity To Exceed Original " +
                                                                     "Quantity");

    /**
     * These two fields are set once by the constructor and nothing in this enum reassigns them. A
     * constant therefore gives the same combined string for as long as the program runs.
     */
    private FishbowlModule module;
    private String right;

    /**
     * Enum constructors are always private. Every constant above passes a module and a right text
     * here, and that pair is what every check builds on.
     */
    private AccessRights(FishbowlModule module, String right) {
        this.module = module;
        this.right = right;
    }

    public FishbowlModule getModule() {
        return this.module;
    }

    public String getRight() {
        return this.right;
    }

    /**
     * Joins the module name and the right text with the hyphen delimiter; for PO_VIEW this is the
     * PO module's getName() value followed by -View. checkAccess looks for this string in the
     * user's granted rights, getAccessRight(String) matches against it, and toString prints it.
     */
    public String getAccessRight() {
        return this.module.getName() + Constants.ACCESS_DELIMITER + this.right;
    }

    /**
     * The manager is tested first because checkAccess reads the credentials from it. When
     * getEveManager returns null, the call throws UnsupportedOperationException instead of
     * reaching a null dereference, and the message treats that case as running on the server. The
     * static overloads below do not make this test.
     */
    public boolean hasAccess() {
        if (EVEManagerUtil.getEveManager() != null) {
            return checkAccess(this.getAccessRight());
        } else {
            throw new UnsupportedOperationException("This method is not " +
                                                        "available on the server.");
        }
    }

    /**
     * A report owner passes at once: when the report records a user id equal to userId, access is
     * granted without consulting credentials, the subscription or the admin name. For example, a
     * report with user id 7 passes for userId 7. For userId 8, or for a report with no user id,
     * the decision falls to the string overload with the report's right name, and an empty right
     * name yields false.
     */
    public static boolean hasAccess(ReportFpo report, int userId) {
        if (report.getUserId() != null &&
                userId == report.getUserId().intValue()) {
            return true;
        } else {
            return hasAccess(report.getReportRightName());
        }
    }

    /**
     * An empty right string returns false before any credential lookup. Otherwise the call goes
     * straight to checkAccess, so the caller must run where EVEManagerUtil.getEveManager() returns
     * a manager, because checkAccess dereferences that manager without testing it.
     */
    public static boolean hasAccess(String accessRight) {
        if (Util.isEmpty(accessRight)) {
            return false;
        } else {
            return checkAccess(accessRight);
        }
    }

    // Without an active subscription only view rights can be granted; the admin user passes any right.
    private static boolean checkAccess(String accessRight) {
        // The credentials are fetched again on every call; this method keeps no state of its own
        // between checks.
        UserCredentials userCredentials = EVEManagerUtil
                                              .getEveManager()
                                              .getUserCredentials();
        // The first gate refuses access when there are no credentials. Because && binds tighter
        // than ||, the gate also refuses, when the subscription is inactive, any right whose
        // string lacks the hyphen-View sequence. Example: with an inactive subscription, name-Edit
        // fails here even for admin, while name-View goes on to the grant test.
        if (userCredentials == null ||
                !userCredentials.isSubscriptionActive() &&
                    !accessRight.contains(Constants.VIEW_RIGHT)) {
            return false;
        } else if (userCredentials.getAccessRights() == null ||
                       !userCredentials
                            .getAccessRights()
                            .contains(accessRight)) {
            // This branch runs when the right is not in the granted rights or there is no
            // granted-rights collection; then only a username equal to admin, compared ignoring
            // case, passes. The first gate has already run, so admin gets a non-view right only
            // while the subscription is active. With an active subscription, admin passes
            // name-Edit even without a grant; with an inactive one, the same call was refused
            // above.
            return (userCredentials.getUsername() != null) &&
                       userCredentials.getUsername().equalsIgnoreCase("admin");
        } else {
            // This branch is reached only for a granted right. The first gate has already ruled
            // out an inactive subscription combined with a non-view right, so one of these two
            // conditions holds and the result is true. Example: inactive subscription with
            // name-View granted gives true through the second operand.
            return userCredentials.isSubscriptionActive() ||
                       accessRight.contains(Constants.VIEW_RIGHT);
        }
    }

    /**
     * Collects the constants whose module is the same instance as the argument, compared with ==,
     * in declaration order. A module with no constants gives an empty list rather than null. Each
     * call builds a new ArrayList, so the caller may change it without affecting later calls.
     */
    public static List<AccessRights> getModuleRightsList(FishbowlModule module) {
        List<AccessRights> rightList = new ArrayList<AccessRights>();
        for (AccessRights accessRight : AccessRights.values()) {
            if (accessRight.getModule() == module) {
                rightList.add(accessRight);
            }
        }
        return rightList;
    }

    /**
     * Filters the same way as getModuleRightsList but returns the combined strings. For a module
     * with View and Edit constants the result is two strings, ending in -View and -Edit, in
     * declaration order. Passing a zero-length array to toArray lets the list allocate a String
     * array of the right size, and a module with no constants gives a zero-length array.
     */
    public static String[] getAccessRightsList(FishbowlModule module) {
        List<String> rightList = new ArrayList<String>();
        for (AccessRights accessRight : AccessRights.values()) {
            if (accessRight.getModule() == module) {
                rightList.add(accessRight.getAccessRight());
            }
        }
        return rightList.toArray(new String[0]);
    }

    /**
     * Does the reverse of getAccessRight(): a linear scan over values() that compares combined
     * strings with case-sensitive equals, so name-view does not match name-View. Empty input and
     * no match both return null, so callers must handle null. If two constants ever produced the
     * same combined string, the one declared earlier would always be returned.
     */
    public static AccessRights getAccessRight(String accessRightValue) {
        if (Util.isEmpty(accessRightValue)) {
            return null;
        }
        for (AccessRights accessRight : AccessRights.values()) {
            if (accessRight.getAccessRight().equals(accessRightValue)) {
                return accessRight;
            }
        }
        return null;
    }

    /**
     * Printing a constant or joining it into a string gives its combined string, the same form
     * that getAccessRight(String) accepts and that checkAccess looks for in granted rights.
     */
    @Override
    public String toString() {
        return this.getAccessRight();
    }

    /**
     * Holds the right texts shared by the constant arguments above. As compile-time constants they
     * can be read while the enum's own constants are being built. Their private modifiers do not
     * block the enclosing enum, because a nested class shares access with the class around it.
     */
    public static final class Constants {
        private static final String VIEW="View";
        private static final String EDIT="Edit";
        private static final String DELETE="Delete";
        private static final String OPTIONS="Options";
        private static final String EDIT_CUSTOM_FIELDS="Edit Custom Fields";
        /**
         * This delimiter sits between the module name and the right text. Changing it alters every
         * combined string and VIEW_RIGHT together, so grants stored in the old form would stop
         * matching.
         */
        private static final String ACCESS_DELIMITER="-";
        /**
         * checkAccess uses this hyphen-View sequence as a substring test. It matches any combined
         * string that contains it, including rights whose text only starts with View, such as
         * ViewCost or View The Custom Fields Tab.
         */
        public static final String VIEW_RIGHT=ACCESS_DELIMITER + VIEW;

        /**
         * The private constructor keeps the class from being instantiated, so it serves only to
         * hold its static fields.
         */
        private Constants() {
        }
    }
}
