/*
 * Names each company setting by the key it is stored under and the text it falls back to, and
 * reads its live value as a string, boolean, int or double. Every typed getter goes through
 * getString(), which reads the JVM system property on each call and substitutes the default when
 * the value is null or empty. The typed getters then trim and parse that text, turning a parse
 * failure into a fixed or caller-given fallback. Nothing here writes or caches a value, so call
 * order does not matter and a changed property is seen on the next read.
 */
package com.dortevia.sdk.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * System properties of a company database, stored by name in the sysproperties table (sysKey,
 * sysValue). The server copies every stored property into the JVM system properties when it starts
 * and whenever one is saved, so the getters below read the current value from there; a property
 * that is not set reads as its default value.
 */
public enum SystemPropertyConst {
    /**
     * Keys are passed to System.getProperty exactly as written, so case and inner spaces must
     * match the stored sysKey. A constant's name need not echo its key (ACCOUNTING_TO_BE_EMAILED
     * is stored as "AlwaysSetToBeEmailed"), and changing a key string leaves values saved under
     * the old key unread. Keys must stay unique, since two constants sharing one would read the
     * same value.
     */
    ACCOUNTING_ADD_CUSTOMER_REF_TO_INVENTORY_JE("addCustomerRefToInventoryJE", "true"),
    ACCOUNTING_ADD_DROP_SHIP_TO_INVOICE("Acct AddDropShipToInvoice", "false"),
    ACCOUNTING_ALWAYS_EXPORT_ORDER_SUMMARY("AlwaysExportOrderSummary", "false"),
    ACCOUNTING_APPEND_UNIQUE_ID_TO_SO("Acct AppendUniqueIdToSO", "false"),
    ACCOUNTING_BATCH_POS_RECEIPTS("Acct BatchPOSReceipts", "false"),
    ACCOUNTING_COMPANY("Acct Company", ""),
    ACCOUNTING_COSTING_METHOD("Acct Costing Method", "Average Costing"),
    ACCOUNTING_CREATE_BILL_ON_RECONCILE("Acct CreateBillOnReconcile", "false"),
    ACCOUNTING_DESC_NUMBER("Acct DescNumber", "false"),
    ACCOUNTING_DESC_UOM("Acct DescUOM", "false"),
    /**
     * The default is "10", not a flag, so while unset getInt returns 10 and getBoolean returns
     * false for the same text.
     */
    ACCOUNTING_EXPORT_FB_ORDER_NUM("ExportFBOrderNumToAcctOrderNum", "10"),
    ACCOUNTING_EXPORT_ORDER_ITEM_NOTE("Acct ExportOrderItemNote", "false"),
    ACCOUNTING_EXPORT_SO_NUM_TO_OTHER("ExportSONumToOther", "true"),
    ACCOUNTING_EXPORT_TRACKING_TO_QB("Acct ExportTracking", "true"),
    ACCOUNTING_INCLUDE_FISHBOWL_NUMBERS("Acct IncludeOrderNumbers", "false"),
    /**
     * With a default of "-1", getInteger(5) returns -1 while the property is unset; the argument
     * only comes into play when the text fails to parse.
     */
    ACCOUNTING_INVENTORY_LOCATIONID("Acct InventoryLocationID", "-1"),
    ACCOUNTING_LAST_SYNC_TIME_ACCOUNTS("Acct Last Sync Time Accounts", ""),
    ACCOUNTING_MAP_CUSTOMERS("Acct Map Customers", "false"),
    ACCOUNTING_MATCH_QBD_ROUNDING("Acct MatchQBDRounding", "false"),
    ACCOUNTING_NONTAXABLE_SALES_TAX_CODE_REF("Acct NonTaxableSalesTaxCodeRef", ""),
    ACCOUNTING_NOTES_IN_MEMO_FIELD("Acct NotesInMemoField", "false"),
    ACCOUNTING_NO_SALES_RECEIPT("Acct NoSalesReceipt", "false"),
    ACCOUNTING_OTHER_1("Acct Other1", "0"),
    ACCOUNTING_OTHER_2("Acct Other2", "0"),
    ACCOUNTING_QB_VERSION("QBVersion", ""),
    ACCOUNTING_SEND_PAYMENT_ON_FULFILLED("Acct SendPaymentOnFulfilled", "false"),
    ACCOUNTING_TAXABLE_SALES_TAX_CODE_REF("Acct TaxableSalesTaxCodeRef", ""),
    ACCOUNTING_TO_BE_EMAILED("AlwaysSetToBeEmailed", "false"),
    ACCOUNTING_TO_BE_PRINTED("AlwaysSetToBePrinted", "false"),
    ACCOUNTING_TYPE("Acct Type", "None"),
    ACCOUNTING_USE_CURRENT("Acct UseCurrent", "false"),
    ACCOUNTING_USE_DEFAULT_ACCOUNTS("Acct Use Default Accounts", "false"),
    /**
     * The account ids below all default to "-1" and are stored as whole-number text: a stored "57"
     * reads as 57 through getInt, while "57.0" fails Integer.parseInt and getInt returns 0.
     */
    ACCOUNT_CAPITAL_EQUIPMENT_ID("Acct ID Capital Equipment", "-1"),
    ACCOUNT_COGS_ID("Acct ID cogsAccount", "-1"),
    ACCOUNT_COST_VARIANCE_ID("Acct ID Cost Variance", "-1"),
    ACCOUNT_CUSTOMER_PREPAYMENT_ID("Acct ID Customer Prepayment", "-1"),
    ACCOUNT_DISCOUNT_EXPENSE_ID("Acct ID Discount Expense", "-1"),
    ACCOUNT_DISCOUNT_INCOME_ID("Acct ID Discount Income", "-1"),
    ACCOUNT_HOLDING_ID("Acct ID Holding", "-1"),
    ACCOUNT_INTERNAL_USE_ID("Acct ID Internal Use", "-1"),
    ACCOUNT_INVENTORY_ADJUSTMENT_ID("Acct ID Inventory Adjustment", "-1"),
    ACCOUNT_INVENTORY_ASSET_ID("Acct ID inventoryAsset", "-1"),
    ACCOUNT_LABOR_ID("Acct ID Labor", "-1"),
    ACCOUNT_MISC_EXPENSE_ID("Acct ID Miscellaneous Expense", "-1"),
    ACCOUNT_NON_INVENTORY_ID("Acct ID Non-Inventory", "-1"),
    ACCOUNT_OVERHEAD_ID("Acct ID Overhead", "-1"),
    ACCOUNT_PAYABLE_ID("Acct ID accountsPayable", "-1"),
    ACCOUNT_RECEIVABLE_ID("Acct ID accountsReceivable", "-1"),
    ACCOUNT_SALES_RETAIL_ID("Acct ID salesRetail", "-1"),
    ACCOUNT_SALES_TAX_ID("Acct ID Sales Tax", "-1"),
    ACCOUNT_SCRAPPED_INVENTORY_ID("Acct ID Scrapped Inventory", "-1"),
    ACCOUNT_SERVICE_ID("Acct ID Service", "-1"),
    ACCOUNT_SHIPPING_ACCRUAL_ID("Acct ID ShippingAccrual", "-1"),
    ACCOUNT_SHIPPING_EXPENSE_ID("Acct ID ShippingExpense", "-1"),
    ACCOUNT_SHIPPING_INCOME_ID("Acct ID ShippingIncome", "-1"),
    ACCOUNT_UNDEPOSITEDFUNDS_ID("Acct ID Undeposited Funds", "-1"),
    BOM_DEFAULT_AUTO_CREATE_TYPE("BOM Default Auto Create Type", "10"),
    CLASS_ACCOUNT_TRACKING_CLASSES("Acct TrackingClasses", "false"),
    CLASS_XERO_CATEGORY_NAME("Class Xero Category Name", ""),
    COMPANY_AUTO_REFRESH("Company Auto Refresh", "true"),
    COMPANY_DATA_ACCESS_API("Company Data Access API", "false"),
    COMPANY_IMPORTS_COMMIT_LINE("Commit each import line", "false"),
    COMPANY_LDAP_ACTIVE("LDAP Active", "false"),
    COMPANY_LDAP_DISABLE_FB_PASSWORD("LDAP Disable Password", "false"),
    COMPANY_LDAP_DOMAIN("LDAP Domain", ""),
    COMPANY_LDAP_PASSWORD("LDAP Password", ""),
    /**
     * While the port is unset, getInt returns 389; a stored " 636 " is trimmed before parsing and
     * reads as 636.
     */
    COMPANY_LDAP_PORT("LDAP Port", "389"),
    COMPANY_LDAP_SEARCH("LDAP Search", ""),
    COMPANY_LDAP_SERVER("LDAP Server", ""),
    COMPANY_LDAP_SSL("LDAP SSL", "false"),
    COMPANY_LDAP_USERNAME("LDAP Username", ""),
    COMPANY_PRINT_CO_EMAIL("Print Company Email", "false"),
    COMPANY_PRINT_CO_FAX("Print Company Fax", "false"),
    COMPANY_PRINT_CO_PHONE("Print Company Phone", "false"),
    COMPANY_PRINT_CO_WEBSITE("Print Company Website", "false"),
    COMPANY_USPS_CLIENT_ID("USPS Client ID", ""),
    COMPANY_USPS_CLIENT_SECRET("USPS Client Secret", ""),
    COMPANY_USPS_OAUTH("USPS OAuth", ""),
    COMPANY_USPS_OAUTH_EXPIRATION("USPS OAuth Expiration", ""),
    COMPANY_VALIDATE_CUSTOMER_PO("Validate Customer PO", "false"),
    CSV_EDI_INCLUDE_ITEM_NOTE("CSV EDI Include Item Note", "false"),
    CURRENCY_SOURCE("Currency Source", ""),
    CUSTOM_FIELD_SO_TO_PICK("Custom Fields SO To Pick", "false"),
    /**
     * Limits like this 1000 and the 20 below are read as ints. A stored "1,000" contains a comma,
     * fails to parse, and getInt returns 0, not the default.
     */
    DATA_EXPORT_MAX_SERVER_LOG_LINES("Data Max Server Log Lines", "1000"),
    DATA_EXPORT_SQL_HISTORY_SIZE("Data SQL History Size", "20"),
    DISABLE_QBO_BATCH("Disable QBO Batch", "false"),
    DROPBOX_ACCESS_TOKEN("Dropbox Access Token", ""),
    DROPBOX_INTEGRATED("Dropbox Integrated", "false"),
    EMAIL_ADD_FOOTER("EmailFooter", "true"),
    EMAIL_BCC_ADDRESS("BccAddress", ""),
    EMAIL_BCC_SENT("BccSent", "false"),
    EMAIL_FROM_EMAIL("FromEmail", ""),
    EMAIL_FROM_NAME("FromName", ""),
    EMAIL_SECURE("SecureEmail", ""),
    EMAIL_SMTP_PORT("smtpPort", "25"),
    EMAIL_SMTP_PW("smtpPW", ""),
    EMAIL_SMTP_SERVER("smtpServer", ""),
    EMAIL_SMTP_USER("smtpUser", ""),
    FB_DATA("FBData", ""),
    FB_DEV_TESTING("FBDevTesting", "false"),
    /**
     * The payment method properties default to numeric text ("10", "0") and parse with getInt;
     * getBoolean reads them as false.
     */
    FISHBOWL_PAYMENTS_ALLOWED_PAYMENT_METHOD("Payments Allowed Payment Method", "10"),
    FISHBOWL_PAYMENTS_ALLOW_PARTIAL_PAYMENTS("Payments Allow Partial Payments", "false"),
    FISHBOWL_PAYMENTS_ALLOW_TIPS("Payments Allow Tips", "false"),
    FISHBOWL_PAYMENTS_ONLINE_PAYMENT_METHOD("Payments Online Payment Method", "0"),
    FISHBOWL_PAYMENTS_SCHEDULED_PAYMENT_IMPORT_LAST_RUN("Payments Import Last Run", ""),
    FISHBOWL_PAYMENTS_USE_CARD_ON_FILE("Payments Use Card On File", "false"),
    GOOGLE_ACCESS_TOKEN("Google Access Token", ""),
    GOOGLE_REFRESH_TOKEN("Google Refresh Token", ""),
    HOME_COUNTRY("Home Country", "2"),
    IMAGE_DIR("imageDir", "../images/"),
    IMAGE_MAX_FULL_DIMENSIONS("Image Max Full Dimensions", "1000"),
    IMAGE_MAX_THUMB_DIMENSIONS("Image Max Thumb Dimensions", "100"),
    INVENTORY_REQUIRE_NOTE_ADJUST("Require Note Adjust", "false"),
    INVENTORY_REQUIRE_NOTE_MOVE("Require Note Move", "false"),
    LOCATION_GROUP_REORDER_LG("locationGroupReordering", "false"),
    LOCATION_LEVEL_1_DELIMETER("Loc Level 1 Delimiter", ""),
    LOCATION_LEVEL_1_NAME("Loc Level 1 Name", ""),
    LOCATION_LEVEL_2_DELIMETER("Loc Level 2 Delimiter", ""),
    LOCATION_LEVEL_2_NAME("Loc Level 2 Name", ""),
    LOCATION_LEVEL_3_DELIMETER("Loc Level 3 Delimiter", ""),
    LOCATION_LEVEL_3_NAME("Loc Level 3 Name", ""),
    LOCATION_LEVEL_4_NAME("Loc Level 4 Name", ""),
    LOCATION_LOCATION_LAST_DELETE("LocationLastDelete", ""),
    LOCATION_LOCGROUP_DELIMETER("LocGroup Delimiter", "-"),
    /**
     * Auto-number properties pair a starting number ("1") with an enabled flag ("true"); while
     * unset, the number reads as 1 and the flag as Boolean.TRUE.
     */
    MO_AUTO_NUMBER("Auto MO Number", "1"),
    MO_AUTO_NUMBER_ENABLED("Auto MO Number Enabled", "true"),
    MO_ISSUE_MO_ON_SO_ISSUE("Issue MO On SO Issue", "false"),
    MO_MO_TO_PO_COMBINE("MO To PO Combine", "false"),
    MO_MO_TO_PO_MO_UOM("MO To PO MO UOM", "false"),
    MO_MO_TO_PO_ROUND("MO To PO Round", "false"),
    MO_USE_SO_NUMBER("MO Use SO Number", "false"),
    MULTI_CURRENCY("Multi Currency", "false"),
    ORDER_MANAGER_ORDER_HISTORY_OFF("Order History Off", "false"),
    PART_LAST_DELETE("PartLastDelete", ""),
    PAYMENT_GATEWAY("Payment Gateway", ""),
    PAYMENT_GATEWAY_USE_WALLET("Payment Gateway Use Wallet", "false"),
    PICK_ALLOW_MULTI_LOCATION_GROUP_PICKING("Pick Multi Location Group", "false"),
    PICK_ASSIGN_USER_ON_FINISH("Pick Assign User On Finish", "false"),
    PICK_AUTO_COMMIT_SO("Pick Auto Commit SO", "false"),
    PICK_AUTO_COMMIT_TO("Pick Auto Commit TO", "false"),
    PICK_AUTO_COMMIT_WO("Pick Auto Commit WO", "false"),
    PICK_AUTO_FULFILL_ORDERS("Pick Auto Fulfill Orders", "false"),
    PICK_CUSTOM_FIELDS_TO_SHIP("Pick Custom Fields To Ship", "false"),
    PICK_DEFAULT_PICK_ORDERS("Pick Default Pick Orders", ""),
    /**
     * The pick creation and tag selection defaults "1" and "2" are numbers rather than flags, and
     * getInt reads them as 1 and 2.
     */
    PICK_PICK_CREATION("How Pick Creation is Handled", "1"),
    PICK_TAG_SELECTION("Pick Tag Selection", "2"),
    PICK_UPDATE_PRIORITY_FROM_SO("Pick Update Priority From SO", "false"),
    POS_TOTAL_INCLUDES_TAX("POS Total Includes Tax", "false"),
    POS_TRANSACTION_CARD_REQUIRED_ADDRESS("CCRequiredAddress", "false"),
    POS_TRANSACTION_CARD_REQUIRED_CITY("CCRequiredCity", "false"),
    POS_TRANSACTION_CARD_REQUIRED_COUNTRY_CODE("CCRequiredCountryCode", "false"),
    POS_TRANSACTION_CARD_REQUIRED_NAME_ON_CARD("CCRequiredNameOnCard", "false"),
    POS_TRANSACTION_CARD_REQUIRED_POSTAL_CODE("CCRequiredPostalCode", "false"),
    POS_TRANSACTION_CARD_REQUIRED_SECURITY_CODE("CCRequiredSecurityCode", "false"),
    POS_TRANSACTION_VALIDATE_CC("CCValidateNumber", "true"),
    PO_AUTO_ISSUE_DROP_SHIP("PO Auto Issue Drop Ship", "false"),
    PO_AUTO_NUMBER("Auto PO Number", "1"),
    PO_AUTO_NUMBER_ENABLED("Auto PO Number Enabled", "true"),
    PO_TOTAL_INCLUDES_TAX("PO Total Includes Tax", "false"),
    PO_UPDATE_VENDOR_PRICING("PO Update Vendor Pricing", "false"),
    PRICING_RULE_ALLOW_PRICES_TO_BE_LOWER("Pricing Allow Lower Prices", "true"),
    PRICING_RULE_ALLOW_PRICES_TO_BE_LOWER_TYPE("Pricing Allow Lower Prices Type", "10"),
    PRICING_RULE_TIER_THREE_IS_HIGH("Pricing Tier Three Is High", "false"),
    PRICING_RULE_TIER_TWO_IS_HIGH("Pricing Tier Two Is High", "false"),
    PRODUCT_CORE_MASK("Product Core Mask", ""),
    PROPERTY_COMPANY_NAME("company.name", ""),
    /**
     * These four defaults are pattern text, not numbers or flags, so only getString returns them
     * intact; getInt on them fails to parse and returns 0.
     */
    PROPERTY_CURRENCY("EVNT Currency", "$###,###,##0.00"),
    PROPERTY_LONG_DATE("EVNT LongDate", "MMMM dd, yyyy"),
    PROPERTY_SHORT_DATE("EVNT ShortDate", "MM/dd/yyyy"),
    PROPERTY_TIMESTAMP("EVNT Timestamp", "EEEE MMM dd, yyyy   h:mma"),
    QBO_COUNTRY("QBO Country", ""),
    QBO_INCLUDE_FISHBOWL_NUM("QBO Include Order Number", "0"),
    QBO_INVOICE_CUSTOM_1("QBO Invoice Custom 1", "0"),
    QBO_INVOICE_CUSTOM_2("QBO Invoice Custom 2", "0"),
    QBO_INVOICE_CUSTOM_3("QBO Invoice Custom 3", "0"),
    QBO_USE_FISHBOWL_NUM("QBO Use Order Number", "false"),
    RECEIVING_UPDATE_VENDOR_PRICING("Receiving Update Vendor Pricing", "false"),
    RECEIVING_USE_DEF_RECEIVING_LOC("Receiving Use Default Location", "false"),
    /**
     * Number-pattern defaults like "#,##0.00" are also plain text; getDouble on them fails to
     * parse and returns 0.
     */
    REPORTS_DECIMAL_PRICE("Reports Decimal Price", "#,##0.00"),
    REPORTS_DECIMAL_TOTAL("Reports Decimal Total", "#,##0.00"),
    RMA_RESOLVE_CREDIT("Resolve Credit Item", "0"),
    RMA_SO_DETAILS_FROM_DEFAULT("SO Details From Default", "false"),
    RMA_SO_LG("SO LG From", "10"),
    RMA_USE_RMA_NUM("RMA Use RMA Number", "false"),
    SHIP_AUTO_PACK("Ship Auto Pack", "false"),
    SHIP_BOL_START("Ship BOL Start", "1"),
    SHIP_DEFAULT_CONTAINER("Ship Default Container", ""),
    SHIP_DEFAULT_SIZE_UOM("Ship Default Size UOM", ""),
    SHIP_DEFAULT_WEIGHT_UOM("Ship Default Weight UOM", ""),
    SHIP_DONT_FULFILL_SHIPPING_ITEM("Dont Fulfill Shipping Item", "false"),
    SHIP_FULFILL_FLAT_DISCOUNT("Ship Fulfill Flat Discount", "false"),
    SHIP_FULFILL_SERVICE_ITEM("Ship Fulfill Service Item", "1"),
    SHIP_SSCC_EXT_DIGIT("Ship SSCC Extension Digit", "0"),
    SHIP_SSCC_START("Ship SSCC Start", "1"),
    SHOW_PAYMENT_GATEWAY("Show Payment Gateway", ""),
    SO_AUTO_NUMBER("Auto SO Number", "1"),
    SO_AUTO_NUMBER_ENABLED("Auto SO Number Enabled", "true"),
    SO_CHANGE_TAX_EXEMPT_TAX("SO Change Tax Exempt Tax", "false"),
    SO_CHECK_BOM_ITEMS_INVENTORY("Check BOM Items", "false"),
    SO_DEFAULT_SHIPPING("DefaultShipping", "0"),
    SO_DUP_RULE("SO Duplication Rule", "0"),
    /**
     * With a zero default, getInt returns 0 for an unset property, a stored "0" and unparsable
     * text alike, so getInt cannot tell the three apart; getString shows the raw text.
     */
    SO_EXPIRED_DAYS("SO Expired Days", "0"),
    SO_INSUFF_INVENTORY_COMMITTED_ONLY("SO Insufficient Inventory Committed Only", "false"),
    SO_SHIPPING_COST("SO Shipping Cost", "false"),
    SO_SHIPPING_MARKUP("SO Shipping Markup", "0"),
    SO_SHOW_DIFF_PRICE_AFTER_SAVE("SO Show Price Difference After Save", "false"),
    SO_SHOW_MARK_UP("SO Show Markup", "false"),
    SO_SO_TO_PO_CARRIER("SO To PO Carrier", "false"),
    SO_SO_TO_PO_COMBINE("SO To PO Combine", "false"),
    SO_SO_TO_PO_DESCRIPTION("SO To PO Description", "false"),
    SO_SO_TO_PO_ROUND("SO To PO Round", "false"),
    SO_SO_TO_PO_SO_UOM("SO To PO SO UOM", "false"),
    SO_TOTAL_INCLUDES_TAX("SO Total Includes Tax", "false"),
    SO_TRACKING_SHIPPING("SO Tracking Shipping", "false"),
    SO_USE_CUSTOMER_DEF_SALESMAN("SO Use Customer Default Salesman", "false"),
    SO_USE_SO_ON_DROP_SHIP_CARRIER("SO Use SO On Drop Ship Carrier", "false"),
    SUBSCRIPTION_ACTIVE("Subscription Active", "false"),
    TAX_RATE_CA_ALWAYS_USE_ITEM_TAX_WHEN_ZERO("CA Always Use Item Tax When Zero", "false"),
    TAX_RATE_DEFAULT_TAX("DefaultFlatTax", "0"),
    TAX_RATE_TRACKING_SALES_TAX("Acct TrackingSalesTax", "true"),
    TO_AUTO_NUMBER("AutoTONumber", "1"),
    TO_AUTO_NUMBER_ENABLED("AutoTONumber Enabled", "true"),
    TO_TRANSIT_LG("TransitLG", "1"),
    VENDOR_USE_MIN_QTY_AUTO_GEN_PO("Vendor Use Min Qty Auto Gen PO", "false"),
    VENDOR_VENDOR_AND_CUSTOMER_NOT_UNIQUE("Vendor And Customer Not Unique", "false"),
    /**
     * A stored fraction such as "2.5" reads as 2.5 through getDouble, but Integer.parseInt rejects
     * it and getInt returns 0.
     */
    VENDOR_VENDOR_COST_RULE_TOLERANCE("Vendor Cost Rule Tolerance", "0"),
    XERO_TRANSACTION_STATUS("Xero Transaction Status", "Draft");

    /**
     * The stored key, used unchanged as the System.getProperty key; no trimming or case folding is
     * applied to it.
     */
    private final String name;
    /**
     * Kept as text for every property whatever its type, and parsed again on each typed read; it
     * is never written into the system properties.
     */
    private final String defaultValue;

    /**
     * Defaults are given as strings for every type so that one field serves all the typed getters.
     */
    SystemPropertyConst(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * The key the property is stored under.
     */
    public String getName() {
        return name;
    }

    /**
     * The value the property has while it is not set.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns the current value, the default value when the property is not set.
     */
    public String getString() {
        // Passing the default as the fallback means a stored empty string also reads as the
        // default, not as empty.
        return getString(defaultValue);
    }

    /**
     * Returns the current value, the given value when the property is not set or empty.
     */
    public String getString(String valueIfNotSet) {
        // Read on every call with no cache, so a property set after startup is seen on the next
        // call.
        String value = System.getProperty(name);
        // Only null and the empty string fall back. A value of spaces is returned as is,
        // untrimmed, and a null fallback passed by a caller comes back as null.
        return value == null || value.isEmpty() ? valueIfNotSet : value;
    }

    /**
     * Returns the current value as a boolean; only "true", in any case, is true.
     */
    public Boolean getBoolean() {
        // Trimming lets " TRUE " read as true; "yes", "1" or a numeric default such as "10" read
        // as false. The text is never null here because every constant has a non-null default, so
        // trim cannot throw.
        return Boolean.valueOf(getString().trim());
    }

    /**
     * Returns the current value as an int; 0 when it is not a whole number.
     */
    public int getInt() {
        // Gives the same result as getInteger(): both pass 0 as the fallback.
        return getInteger(0);
    }

    /**
     * Returns the current value as an int; 0 when it is not a whole number.
     */
    public int getInteger() {
        return getInteger(0);
    }

    /**
     * Returns the current value as an int; the given value when the property is not set (and has
     * no default) or does not hold a whole number.
     */
    public int getInteger(int valueIfNotSet) {
        try {
            // The chain is stored value, then the constant's default, then the argument. An unset
            // ACCOUNT_COGS_ID gives -1 whatever argument is passed, while a stored "abc" skips the
            // default and returns the argument. Text beyond int range, such as "3000000000", also
            // throws NumberFormatException and returns the argument.
            return Integer.parseInt(getString().trim());
        } catch (NumberFormatException e) {
            return valueIfNotSet;
        }
    }

    /**
     * Returns the current value as a double; 0 when it is not a number.
     */
    public double getDouble() {
        try {
            // Double.parseDouble also accepts forms like "1e3", "NaN" and "Infinity", so those
            // come back as 1000.0, NaN and infinity; a decimal comma, as in "12,5", fails and
            // gives 0.
            return Double.parseDouble(getString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the names of all system properties.
     */
    public static List<String> getAllProperties() {
        // A new ArrayList is built on each call, so a caller may add to it or sort it without
        // affecting later calls.
        List<String> names = new ArrayList<>();
        for (SystemPropertyConst value : values()) {
            // Only keys are collected, in declaration order, whether or not each property is set;
            // defaults and current values are not included.
            names.add(value.name);
        }
        return names;
    }
}
