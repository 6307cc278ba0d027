/*
 * Maps each symbolic operation to a pair of a module and a method-name string, so a caller can
 * name a target with one enum value instead of two loose values. Each constant hands its pair to
 * the private constructor, which stores the pair in two fields, and the three getters read it
 * back. There is no other state and no required call order. The constants sit in blocks by module,
 * but block order only shapes ordinal() and the order of values(). valueOf() resolves the constant
 * name, never the method string.
 */
package com.peldatec.common;

/**
 * Each constant pairs a module with a method name, and only that pair identifies the target.
 * Several method names repeat across modules, such as "getSearchList", "clone", "getNextNumber",
 * "isNameUnique", "getList", "getDetails", "closeShort", "updateGroup", "getGroupList",
 * "getUserList", "getLocationList", "getProductList" and "getDefaultLocations". A lookup by method
 * name alone can therefore match more than one constant.
 */
public enum MethodConst {

	/**
	 * The only constant with a null module and a null method name. getModuleName() throws
	 * NullPointerException for it, and getModule() and getMethodName() return null, so callers
	 * must check for UNKNOWN before using either value.
	 */
	UNKNOWN                                                  (null, null),
	
	/**
	 * The constant name prefix does not always match the module. Grouping follows the module
	 * argument, not the constant name.
	 */
	ACCOUNTING_CLEAR_ACCOUNTS                                (Module.ACCOUNTING, "clearAccounts"),
	/**
	 * Position in this list fixes each constant's ordinal(): UNKNOWN is 0,
	 * ACCOUNTING_CLEAR_ACCOUNTS is 1 and this one is 2. Inserting a constant anywhere above shifts
	 * every later ordinal by one, so a stored or compared ordinal would then point at a different
	 * operation. Appending after VOID_WO leaves existing ordinals unchanged. Java serializes enum
	 * constants by name(), so renaming a constant affects stored forms, while changing only the
	 * method string does not.
	 */
	ACCOUNTING_CONFIG_BEFORE                                 (Module.ACCOUNTING, "configuredBefore"),
	ACCOUNTING_COUNT_EXPORT_LINES                            (Module.ACCOUNTING, "countExportLines"),
	ACCOUNTING_EXPORT_ALL                                    (Module.ACCOUNTING, "exportAll"),
	ACCOUNTING_MARK_ALL_AS_POSTED                            (Module.ACCOUNTING, "markAllAsPosted"),
	ACCOUNTING_KILL_QUICKBOOKS                               (Module.ACCOUNTING, "killQuickBooks"),
	/**
	 * This create-account entry and the one two lines down sit under ACCOUNTING. The matching
	 * request-token and access-token entries are registered under INTEGRATION further down, so
	 * filtering constants by getModule() puts the two halves in different groups.
	 */
	ACCOUNTING_QBO_CREATE_ACCOUNT                            (Module.ACCOUNTING, "qboCreateAccount"),
	ACCOUNTING_TEST_CONNECTION                               (Module.ACCOUNTING, "testConnection"),
	ACCOUNTING_XERO_CREATE_ACCOUNT                           (Module.ACCOUNTING, "xeroCreateAccount"),
	/**
	 * From here down, the constant names put the verb first and ACCOUNTING in the middle, yet they
	 * still belong to the ACCOUNTING block. A test such as name().startsWith("ACCOUNTING_") finds
	 * only the nine constants above this line and misses these, while getModule() finds all of
	 * them.
	 */
	CHANGE_ACCOUNTING_INFO                                   (Module.ACCOUNTING, "changeAccountingInfo"),
	GET_ACCOUNTING_ASACCOUNT_LIST                            (Module.ACCOUNTING, "getASAccountList"),
	GET_ACCOUNTING_CUR_EXPORT_NUMBERS                        (Module.ACCOUNTING, "getCurExportNumbers"),
	GET_ACCOUNTING_CUR_IMPORT_NUMBERS                        (Module.ACCOUNTING, "getCurImportNumbers"),
	GET_ACCOUNTING_CUSTOMER_BALANCE                          (Module.ACCOUNTING, "getCustomerBalance"),
	GET_ACCOUNTING_INFO                                      (Module.ACCOUNTING, "getAccountingInfo"),
	IMPORT_ACCOUNTING_ITEMS                                  (Module.ACCOUNTING, "importAccountingItems"),
	RESET_ACCOUNTING                                         (Module.ACCOUNTING, "resetAccounting"),
	SET_ACCOUNTING_TEMP                                      (Module.ACCOUNTING, "setAccountingTemp"),
	
	/**
	 * ADDRESS names its list calls LIST_X with method strings shaped getXList, for example
	 * LIST_COUNTRY giving "getCountryList". Other blocks use getListX for their LIST_ constants,
	 * for example LIST_BOM giving "getListBom". The string cannot be built from the constant name
	 * and has to be read through getMethodName().
	 */
	ADD_ADDRESS                                              (Module.ADDRESS, "addAddress"),
	ADD_COUNTRY                                              (Module.ADDRESS, "addCountry"),
	ADD_STATE                                                (Module.ADDRESS, "addState"),
	LIST_ADDRESS                                             (Module.ADDRESS, "getAddressList"),
	LIST_COUNTRY                                             (Module.ADDRESS, "getCountryList"),
	LIST_STATES                                              (Module.ADDRESS, "getStateList"),
	
	/**
	 * "getSearchList" also appears under BI_REPORT, CURRENCY, DATA_EXPORT and PRICING. Compare the
	 * module as well as the method name when telling these apart.
	 */
	GET_BI_SCRIPT_SEARCH_LIST                                (Module.BI_EDITOR, "getSearchList"),
	/**
	 * Several BI_EDITOR strings carry BiScript. "getBiScript" is a leading part of
	 * "getBiScriptHistory", so comparing with startsWith instead of equals would make a
	 * "getBiScriptHistory" string look like GET_BI_SCRIPT.
	 */
	SAVE_BI_SCRIPT                                           (Module.BI_EDITOR, "saveBiScript"),
	DELETE_BI_SCRIPT                                         (Module.BI_EDITOR, "deleteBiScript"),
	GET_BI_SCRIPT                                            (Module.BI_EDITOR, "getBiScript"),
	GET_BI_SCRIPT_HISTORY                                    (Module.BI_EDITOR, "getBiScriptHistory"),
	CLONE_BI_SCRIPT                                          (Module.BI_EDITOR, "cloneBiScript"),
	REPLACE_INCLUDES_BI_SCRIPT                               (Module.BI_EDITOR, "replaceIncludes"),
	GET_BI_SCRIPT_EXPORT_DATA                                (Module.BI_EDITOR, "getExportData"),
	/**
	 * This string reverses the words to "getFileImage" and belongs to BI_EDITOR. It is distinct
	 * from GET_IMAGE and GET_FULL_IMAGE under IMAGE, whose strings are "getImage" and
	 * "getFullImage".
	 */
	GET_IMAGE_FILE                                           (Module.BI_EDITOR, "getFileImage"),
	LIST_BI_SCRIPT                                           (Module.BI_EDITOR, "getListBiScripts"),
	
	/**
	 * BI_REPORT clones with "cloneBiReport" rather than the bare "clone" that PART, PO, PRICING,
	 * PRODUCT and SO share. A lookup for "clone" by string alone therefore returns five constants,
	 * none of them BI_REPORT_CLONE.
	 */
	BI_REPORT_SEARCH_LIST                                    (Module.BI_REPORT, "getSearchList"),
	BI_REPORT_LOAD                                           (Module.BI_REPORT, "loadBiReport"),
	BI_REPORT_CLONE                                          (Module.BI_REPORT, "cloneBiReport"),
	BI_REPORT_SAVE_DATA                                      (Module.BI_REPORT, "saveBiReportData"),
	BI_REPORT_LOAD_DATA                                      (Module.BI_REPORT, "loadBiReportData"),
	BI_REPORT_SAVE                                           (Module.BI_REPORT, "saveBiReport"),
	BI_REPORT_DELETE                                         (Module.BI_REPORT, "deleteBiReport"),
	BI_REPORT_ACCESS_LIST                                    (Module.BI_REPORT, "getBiReportAccessList"),
	BI_REPORT_SAVE_PARAMETERS                                (Module.BI_REPORT, "saveBiReportParameters"),
	
	/**
	 * BOM uses its own "getBomSearchList" rather than the shared "getSearchList". Its search entry
	 * therefore never collides with the five blocks that use the shared string.
	 */
	GET_BOM                                                  (Module.BOM, "getBom"),
	SAVE_BOM                                                 (Module.BOM, "saveBom"),
	GET_BOM_SEARCH_LIST                                      (Module.BOM, "getBomSearchList"),
	DELETE_BOM                                               (Module.BOM, "deleteBom"),
	DUPLICATE_BOM                                            (Module.BOM, "duplicateBom"),
	GET_BOM_ITEM_GROUP                                       (Module.BOM, "getBomItemGroup"),
	GET_BOM_STATISTICS                                       (Module.BOM, "getBomStatistics"),
	LIST_BOM                                                 (Module.BOM, "getListBom"),
	/**
	 * The method name here starts with an upper-case letter, unlike the rest. It is matched
	 * exactly as written.
	 */
	MO_EXIST_BY_BOM_ID                                       (Module.BOM, "MoExistByBomId"),
	
	/**
	 * Calendar strings shorten the word to Cal, as in "deleteCalCategoryByID" and "getCalEvent",
	 * but not uniformly. SAVE_CALENDAR_CATEGORY gives "saveCategory", GET_CALENDAR_ACTIVITIES
	 * gives "getCalendarActivities" and MOVE_CALENDAR_EVENTS gives "moveEvents". The delete
	 * strings end in ByID with an upper-case D, which an exact comparison keeps distinct from
	 * "ById".
	 */
	DELETE_CALENDAR_CATEGORY                                 (Module.CALENDAR, "deleteCalCategoryByID"),
	DELETE_CALENDAR_EVENT                                    (Module.CALENDAR, "deleteCalEventByID"),
	GET_CALENDAR_ACTIVITIES                                  (Module.CALENDAR, "getCalendarActivities"),
	GET_CALENDAR_CATEGORIES                                  (Module.CALENDAR, "getCalCategories"),
	GET_CALENDAR_EVENT                                       (Module.CALENDAR, "getCalEvent"),
	LIST_CALENDAR_CATEGORY                                   (Module.CALENDAR, "getListCalendarCategory"),
	MOVE_CALENDAR_EVENTS                                     (Module.CALENDAR, "moveEvents"),
	SAVE_CALENDAR_EVENT                                      (Module.CALENDAR, "saveCalEvent"),
	SAVE_CALENDAR_CATEGORY                                   (Module.CALENDAR, "saveCategory"),
	SEARCH_CALENDAR_EVENTS                                   (Module.CALENDAR, "searchCalEvents"),

	/**
	 * CARRIER has three list strings, "getCarrierList", "getListCarrier" and
	 * "getListCarrierService". The first two differ only in word order and belong to different
	 * constants, and "getListCarrier" is a leading part of "getListCarrierService".
	 * DELETE_CARRIER_ITEM ends in ITEM, but its string is plain "deleteCarrier".
	 */
	GET_CARRIER_LIST                                         (Module.CARRIER, "getCarrierList"),
	GET_CARRIER_DETAILS                                      (Module.CARRIER, "getCarrierDetails"),
	UPDATE_CARRIER                                           (Module.CARRIER, "updateCarrier"),
	DELETE_CARRIER_ITEM                                      (Module.CARRIER, "deleteCarrier"),
	LIST_CARRIER                                             (Module.CARRIER, "getListCarrier"),
	LIST_CARRIER_SERVICE                                     (Module.CARRIER, "getListCarrierService"),
	
	/**
	 * COMPANY holds both "getCompanyAddresses" and "getCompanyAddressesObjects". The first is a
	 * leading part of the second, so only a whole-string comparison keeps them apart. CUSTOMER and
	 * VENDOR repeat the same pair shape.
	 */
	GET_COMPANY_ADDRESSES_OBJECTS                            (Module.COMPANY, "getCompanyAddressesObjects"),
	GET_COMPANY_ADDRESSES                                    (Module.COMPANY, "getCompanyAddresses"),
	GET_COMPANY_DETAILS                                      (Module.COMPANY, "getCompanyDetails"),
	GET_COMPANY_LIST                                         (Module.COMPANY, "getCompanyList"),
	GET_COMPANY_LG_ADDRESS                                   (Module.COMPANY, "getCompanyLGAddress"),
	/**
	 * The constant name ends in ADDRESSES but the method name is "getLGAddresses". Go by the
	 * string, not the constant name.
	 */
	GET_COMPANY_LG_ADDRESSES                                 (Module.COMPANY, "getLGAddresses"),
	GET_COMPANY_SETUP_DATA                                   (Module.COMPANY, "getSetupData"),
	SET_COMPANY_SETUP_DATA                                   (Module.COMPANY, "setSetupData"),
	UPDATE_COMPANY                                           (Module.COMPANY, "updateCompany"),
	
	/**
	 * The method name "saveXo" does not follow the constant name. The string is the value that is
	 * sent, so keep it exactly as written.
	 */
	CONSIGNMENT_SAVE_TO                                      (Module.CONSIGNMENT, "saveXo"),
	/**
	 * The bare "getDetails" also appears under RMA for GET_RMA_DETAILS. For module CONSIGNMENT
	 * with "getDetails" the match is this constant, and for module RMA it is GET_RMA_DETAILS.
	 * Module.CONSIGNMENT is the only thing that tells the two apart.
	 */
	GET_CONSIGNMENT_DETAILS                                  (Module.CONSIGNMENT, "getDetails"),
	GET_CONSIGNMENT_LIST                                     (Module.CONSIGNMENT, "getConsignmentList"),
	
	/**
	 * CURRENCY is one of the five blocks sharing "getSearchList". Its detail entry is
	 * GET_CURRENCY, whose string "getCurrencyDetails" carries a Details suffix that the constant
	 * name lacks.
	 */
	GET_CURRENCY_SEARCH_LIST                                 (Module.CURRENCY, "getSearchList"),
	SAVE_CURRENCY                                            (Module.CURRENCY, "saveCurrency"),
	DELETE_CURRENCY                                          (Module.CURRENCY, "deleteCurrency"),
	GET_CURRENCY                                             (Module.CURRENCY, "getCurrencyDetails"),
	LIST_CURRENCY                                            (Module.CURRENCY, "getListCurrency"),
	
	/**
	 * CUSTOM_FIELD has near-identical strings. "getCustomFields" is a leading part of
	 * "getCustomFieldsDTO", and "getCustomList" differs from "getCustomLists" by one trailing
	 * letter. GET_CUSTOM_FIELD_LIST maps to "getCustomList", which has no Field in it, so these
	 * strings only stay distinct under an exact, case-sensitive comparison.
	 */
	GET_CUSTOM_FIELD                                         (Module.CUSTOM_FIELD, "getCustomField"),
	GET_CUSTOM_FIELDS                                        (Module.CUSTOM_FIELD, "getCustomFields"),
	GET_CUSTOM_FIELDS_DTO                                    (Module.CUSTOM_FIELD, "getCustomFieldsDTO"),
	GET_CUSTOMFIELD_SEARCH_LIST                              (Module.CUSTOM_FIELD, "getCustomFieldSearchList"),
	/**
	 * The bare names "delete" and "update" get their meaning only from the CUSTOM_FIELD module.
	 */
	DELETE_CUSTOM_FIELD                                      (Module.CUSTOM_FIELD, "delete"),
	UPDATE_CUSTOM_FIELD                                      (Module.CUSTOM_FIELD, "update"),
	ADJUST_SORTORDER_CUSTOM_FIELD                            (Module.CUSTOM_FIELD, "adjustSortOrder"),
	GET_CUSTOM_FIELD_LIST                                    (Module.CUSTOM_FIELD, "getCustomList"),
	GET_CUSTOM_FIELD_LISTS                                   (Module.CUSTOM_FIELD, "getCustomLists"),
	SAVE_CUSTOM_FIELD_LIST                                   (Module.CUSTOM_FIELD, "saveCustomList"),
	DELETE_CUSTOM_FIELD_LIST                                 (Module.CUSTOM_FIELD, "deleteCustomList"),
	LIST_CUSTOM_FIELDS                                       (Module.CUSTOM_FIELD, "getListCustomFields"),
	LIST_CUSTOM_FIELD_LIST                                   (Module.CUSTOM_FIELD, "getListCustomFieldList"),
	
	/**
	 * PICK sits between CUSTOM_FIELD and CUSTOMER. That position only affects ordinal() and the
	 * order of values(). A switch, or a lookup on module plus string, does not depend on it, but
	 * moving the block would change the ordinals of every constant it passes over.
	 */
	GET_PICK                                                 (Module.PICK, "getPick"),
	GET_PICK_CONSUME_ITEM_COSTS                              (Module.PICK, "getConsumeItemCosts"),
	/**
	 * "getLocationList" also belongs to LOCATION. The module decides which one is meant.
	 */
	GET_PICK_LOCATION_LIST                                   (Module.PICK, "getLocationList"),
	GET_PICK_MEMO_LIST                                       (Module.PICK, "getMemoList"),
	/**
	 * The word Map appears only in the constant name. The string is "getPickPreferences".
	 */
	GET_PICK_PREFERENCE_MAP                                  (Module.PICK, "getPickPreferences"),
	GET_PICK_SEARCH_LIST                                     (Module.PICK, "getPickSearchList"),
	GROUP_PICKS                                              (Module.PICK, "groupPicks"),
	SAVE_MASS_PICKS                                          (Module.PICK, "saveMassPicks"),
	SAVE_PICK                                                (Module.PICK, "savePick"),
	UNGROUP_PICKS                                            (Module.PICK, "ungroupPicks"),
	VOID_PICK                                                (Module.PICK, "voidPick"),
	VOID_PICK_ITEMS                                          (Module.PICK, "voidPickItems"),
	
	GET_CUSTOMER_LIST                                        (Module.CUSTOMER, "getCustomerList"),
	GET_CUSTOMER_DETAILS                                     (Module.CUSTOMER, "getCustomerDetails"),
	GET_CUSTOMER_OBJECT                                      (Module.CUSTOMER, "getCustomerObject"),
	/**
	 * UPDATE_CUSTOMER_ITEM and DELETE_CUSTOMER_ITEM end in ITEM, but their strings are
	 * "updateCustomer" and "deleteCustomer". CARRIER, LOCATION and VENDOR use the same ITEM suffix
	 * in constant names that their strings lack.
	 */
	UPDATE_CUSTOMER_ITEM                                     (Module.CUSTOMER, "updateCustomer"),
	DELETE_CUSTOMER_ITEM                                     (Module.CUSTOMER, "deleteCustomer"),
	/**
	 * These two constants drop the GET_ prefix that COMPANY uses in GET_COMPANY_ADDRESSES,
	 * although the strings still start with get. Constant names follow no single scheme across
	 * blocks.
	 */
	CUSTOMER_ADDRESSES                                       (Module.CUSTOMER, "getCustomerAddresses"),
	CUSTOMER_ADDRESSES_OBJECTS                               (Module.CUSTOMER, "getCustomerAddressesObjects"),
	CUSTOMER_EXISTS                                          (Module.CUSTOMER, "customerExists"),
	GET_CUSTOMER_DEFAULT_SALESPERSON                         (Module.CUSTOMER, "getCustomerDefaultSalesperson"),
	/**
	 * CUSTOMER shares "getGroupList" with USER_GROUP. Its own group edits use "accountGroupDelete"
	 * and "accountGroupUpdate", not the "deleteGroup" and "updateGroup" strings used under
	 * USER_GROUP, so the two blocks share only the list string.
	 */
	GET_CUSTOMER_GROUP_LIST                                  (Module.CUSTOMER, "getGroupList"),
	GET_DEFAULT_CUSTOMER_ADDRESS                             (Module.CUSTOMER, "getDefaultCustomerAddress"),
	CUSTOMER_GROUP_DELETE                                    (Module.CUSTOMER, "accountGroupDelete"),
	CUSTOMER_GROUP_UPDATE                                    (Module.CUSTOMER, "accountGroupUpdate"),
	UPDATE_CUSTOMER_CURRENCY                                 (Module.CUSTOMER, "updateCustomerCurrency"),
	LIST_CUSTOMERS                                           (Module.CUSTOMER, "getListCustomers"),
	/**
	 * CUSTOMER reads cards with "getCardsOnFile", while PAYMENT_GATEWAY uses the singular
	 * "loadCardOnFile" and "deleteCardOnFile". Wallet entries split the same way:
	 * "getWalletPayments" here and "loadWalletPayments" there.
	 */
	GET_CUSTOMER_CARDS_ON_FILE                               (Module.CUSTOMER, "getCardsOnFile"),
	GET_CUSTOMER_WALLET_PAYMENTS                             (Module.CUSTOMER, "getWalletPayments"),
	SAVE_CUSTOMER_WALLET                                     (Module.CUSTOMER, "saveWallet"),
	SET_CUSTOMER_JOBS_STATUS                                 (Module.CUSTOMER, "setCustomerJobsStatus"),
	HAS_CUSTOMER_JOBS                                        (Module.CUSTOMER, "hasCustomerJobs"),
	
	/**
	 * DATA_EXPORT mixes verbs. It shares "getSearchList" through GET_DATA_EXPORT_SEARCH_LIST, runs
	 * "runDataExport" and the short "runQuery", and sends "sendDatabase" and "sendLogs".
	 * "getTableColumns" and "getTableList" name tables without any export word.
	 */
	DELETE_DATA_EXPORT                                       (Module.DATA_EXPORT, "deleteDataExport"),
	GET_DATA_EXPORT                                          (Module.DATA_EXPORT, "getDataExport"),
	GET_DATA_EXPORT_SEARCH_LIST                              (Module.DATA_EXPORT, "getSearchList"),
	GET_DATA_EXPORT_SERVER_LOG                               (Module.DATA_EXPORT, "getServerLog"),
	GET_DATA_EXPORT_TABLE_COLUMNS                            (Module.DATA_EXPORT, "getTableColumns"),
	GET_DATA_EXPORT_TABLE_LIST                               (Module.DATA_EXPORT, "getTableList"),
	RUN_DATA_EXPORT                                          (Module.DATA_EXPORT, "runDataExport"),
	RUN_DATA_EXPORT_QUERY                                    (Module.DATA_EXPORT, "runQuery"),
	SAVE_DATA_EXPORT                                         (Module.DATA_EXPORT, "saveDataExport"),
	SEND_DATA_EXPORT_DATABASE                                (Module.DATA_EXPORT, "sendDatabase"),
	SEND_DATA_EXPORT_LOGS                                    (Module.DATA_EXPORT, "sendLogs"),
	
	/**
	 * "getDiscount" is a leading part of "getDiscountObject", and "getAllDiscounts" is a third
	 * read string. The write constants put the verb last, as in DISCOUNT_DELETE and DISCOUNT_SAVE,
	 * while LIST_DISCOUNT and GET_DISCOUNT put it first.
	 */
	LIST_DISCOUNT                                            (Module.DISCOUNT, "getListDiscount"),
	GET_DISCOUNT                                             (Module.DISCOUNT, "getDiscount"),
	GET_DISCOUNT_OBJECT                                      (Module.DISCOUNT, "getDiscountObject"),
	DISCOUNT_GET_ALL                                         (Module.DISCOUNT, "getAllDiscounts"),
	DISCOUNT_DELETE                                          (Module.DISCOUNT, "deleteDiscount"),
	DISCOUNT_SAVE                                            (Module.DISCOUNT, "saveDiscount"),
	
	GET_DROPBOX_AUTHORIZE_URL                                (Module.DROPBOX, "getAuthorizeUrl"),
	CREATE_DROPBOX_ACCESS_TOKEN                              (Module.DROPBOX, "createAccessToken"),
	GET_DROPBOX_MODULE_ASSOCIATIONS                          (Module.DROPBOX, "getModuleAssociations"),
	/**
	 * The constant name is singular, but its string "saveModuleAssociations" is plural. The getter
	 * on the next line maps to the singular "getModuleAssociation", and only a trailing s
	 * separates it from "getModuleAssociations".
	 */
	SAVE_DROPBOX_MODULE_ASSOCIATION                          (Module.DROPBOX, "saveModuleAssociations"),
	GET_DROPBOX_MODULE_ASSOCIATION                           (Module.DROPBOX, "getModuleAssociation"),
	
	GET_IMAGE                                                (Module.IMAGE, "getImage"),
	GET_FULL_IMAGE                                           (Module.IMAGE, "getFullImage"),
	
	/**
	 * Every constant from here to INTEGRATION_UPS_ACCOUNTS uses Module.INTEGRATION, whatever
	 * outside service its name mentions. Grouping by getModule() puts all of them together
	 * regardless of the service prefix in the constant name.
	 */
	INTEGRATION_XERO_CREATE_REQUEST_TOKEN                    (Module.INTEGRATION, "xeroCreateRequestToken"),
	INTEGRATION_XERO_CREATE_ACCESS_TOKEN                     (Module.INTEGRATION, "xeroCreateAccessToken"),
	INTEGRATION_QBO_CREATE_REQUEST_TOKEN                     (Module.INTEGRATION, "qboCreateRequestToken"),
	INTEGRATION_QBO_CREATE_ACCESS_TOKEN                      (Module.INTEGRATION, "qboCreateAccessToken"),
	INTEGRATION_USPS_VALIDATE_ADDRESS                        (Module.INTEGRATION, "validateUspsAddress"),
	INTEGRATION_UPS_SEND_CONFIRM                             (Module.INTEGRATION, "upsSendConfirm"),
	INTEGRATION_UPS_SEND_ACCEPT                              (Module.INTEGRATION, "upsSendAccept"),
	/**
	 * The constant speaks of a classification code, but the string is
	 * "saveCustomerClassification". Its reader a few lines down is "getCustomerClassification",
	 * and neither string names a service.
	 */
	INTEGRATION_UPS_SAVE_CLASSIFICATION_CODE                 (Module.INTEGRATION, "saveCustomerClassification"),
	INTEGRATION_UPS_SEND_VOID                                (Module.INTEGRATION, "upsSendVoid"),
	INTEGRATION_UPS_IS_INTEGRATED                            (Module.INTEGRATION, "isIntegrated"),
	INTEGRATION_UPS_GET_LICENSE_AGREEMENT                    (Module.INTEGRATION, "getUPSLicenseAgreement"),
	INTEGRATION_UPS_GET_CUSTOMER_CLASSIFICATION              (Module.INTEGRATION, "getCustomerClassification"),
	INTEGRATION_UPS_SEND_RATES_REQUEST                       (Module.INTEGRATION, "getUPSRatingsRequest"),
	INTEGRATION_UPS_SEND_RETURN_SHIPMENT                     (Module.INTEGRATION, "upsSendReturnShipment"),
	INTEGRATION_UPS_ACCESS_LICENSE_REQUEST                   (Module.INTEGRATION, "getUPSAccessLicenseRequest"),
	INTEGRATION_UPS_REGISTER                                 (Module.INTEGRATION, "registerWithUPS"),
	INTEGRATION_UPS_UNREGISTER                               (Module.INTEGRATION, "unregisterWithUPS"),
	INTEGRATION_UPS_MANAGE_ACCOUNT                           (Module.INTEGRATION, "manageUPSAccount"),
	INTEGRATION_UPS_REMOVE_ACCOUNT                           (Module.INTEGRATION, "removeUPSAccount"),
	INTEGRATION_UPS_SET_DEFAULT_ACCOUNT                      (Module.INTEGRATION, "setUPSDefaultAccount"),
	INTEGRATION_UPS_GET_LAST_ACCOUNT                         (Module.INTEGRATION, "getLastUPSAccount"),
	INTEGRATION_UPS_ACCOUNTS                                 (Module.INTEGRATION, "getUPSAccounts"),
	
	/**
	 * INVENTORY constant names place the module differently. Some start GET_INVENTORY_, some end
	 * _INVENTORY, and INVENTORY_USER_HAS_ACCESS and INVENTORY_CYCLE_BY_LOCATION lead with it. Only
	 * getModule() groups them reliably.
	 */
	ADD_INVENTORY_TAG                                        (Module.INVENTORY, "addInventoryTag"),
	CHANGE_INVENTORY_COSTING_METHOD                          (Module.INVENTORY, "changeCostingMethod"),
	CHECK_INVENTORY_TAG_NUM                                  (Module.INVENTORY, "checkTagNum"),
	CHECK_INVENTORY_SERIAL_COMMITTED                         (Module.INVENTORY, "checkForCommittedSerialNumber"),
	CYCLE_INVENTORY_TAG                                      (Module.INVENTORY, "cycleTag"),
	/**
	 * "getAutoPO" ends in upper-case PO, while GET_AUTO_PO under REPORT_HELPER uses "getAutoPo".
	 * String.equals is case-sensitive, so the two never match. equalsIgnoreCase would treat them
	 * as one string and leave only the module to separate them.
	 */
	GET_INVENTORY_AUTO_PO                                    (Module.INVENTORY, "getAutoPO"),
	GET_INVENTORY_DETAILS                                    (Module.INVENTORY, "getInventoryDetails"),
	GET_INVENTORY_LOCATION_TAG                               (Module.INVENTORY, "getLocationTagObject"),
	GET_INVENTORY_NUMBERS                                    (Module.INVENTORY, "getInventoryNumbers"),
	GET_INVENTORY_PART_ALL_TAGS                              (Module.INVENTORY, "getPartAllTags"),
	GET_INVENTORY_PART_COGS                                  (Module.INVENTORY, "getPartCOGS"),
	GET_INVENTORY_PART_COST                                  (Module.INVENTORY, "getPartCost"),
	GET_INVENTORY_PART_LIST                                  (Module.INVENTORY, "getInventoryPartList"),
	GET_INVENTORY_PART_LOCATIONS                             (Module.INVENTORY, "getPartLocations"),
	GET_INVENTORY_PART_LOCATION_TAGS                         (Module.INVENTORY, "getPartLocationTags"),
	/**
	 * The string is "getPartFpo", which has nothing of the constant's PART_RECORD in it. This line
	 * is the only place the two are tied together.
	 */
	GET_INVENTORY_PART_RECORD                                (Module.INVENTORY, "getPartFpo"),
	/**
	 * "getQtyInfo" on the next line is a leading part of "getQtyInfoByLocation". A prefix test for
	 * "getQtyInfo" would accept both, while equals accepts only GET_INVENTORY_QTY_INFO.
	 */
	GET_INVENTORY_QTY_BY_LOCATION                            (Module.INVENTORY, "getQtyInfoByLocation"),
	GET_INVENTORY_QTY_INFO                                   (Module.INVENTORY, "getQtyInfo"),
	/**
	 * The constant names use AVAILABLETOSALE and AVAILABLETOPICK without separators, while the
	 * method names are camel case.
	 */
	GET_INVENTORY_QTY_AVAILABLETOSALE                        (Module.INVENTORY, "getQtyAvailableToSale"),
	GET_INVENTORY_QTY_AVAILABLETOPICK                        (Module.INVENTORY, "getQtyAvailableToPick"),
	/**
	 * This string uses the short form "getInvQtys". The other quantity strings in this block all
	 * start with getQty.
	 */
	GET_INVENTORY_QTYS                                       (Module.INVENTORY, "getInvQtys"),
	GET_INVENTORY_TAG                                        (Module.INVENTORY, "getTag"),
	GET_INVENTORY_TAG_DATA_FOR_PART                          (Module.INVENTORY, "getTagDataForPart"),
	GET_INVENTORY_COSTING_DETAILS                            (Module.INVENTORY, "getCostingDetails"),
	GET_NEXT_INVENTORY_TAG_NUM                               (Module.INVENTORY, "getNextTagNum"),
	IS_INVENTORY_SERIAL_VALID                                (Module.INVENTORY, "isSerialValid"),
	/**
	 * "userHasAccess" names no module. No other constant uses that string, so within this enum it
	 * picks out this entry alone.
	 */
	INVENTORY_USER_HAS_ACCESS                                (Module.INVENTORY, "userHasAccess"),
	INVENTORY_CYCLE_BY_LOCATION                              (Module.INVENTORY, "cycleByLocation"),
	MODIFY_INVENTORY_TAG                                     (Module.INVENTORY, "modifyInventoryTag"),
	MODIFY_INVENTORY_TRACKING                                (Module.INVENTORY, "modifyTracking"),
	MOVE_INVENTORY                                           (Module.INVENTORY, "moveInventory"),
	MOVE_INVENTORY_TAG                                       (Module.INVENTORY, "moveInventoryTag"),
	SAVE_INVENTORY_PART_COGS                                 (Module.INVENTORY, "savePartCOGS"),
	SCRAP_INVENTORY                                          (Module.INVENTORY, "scrapInventory"),
	SCRAP_INVENTORY_TAG                                      (Module.INVENTORY, "scrapInventoryTag"),
	UPDATE_NEXT_VALUE_INVENTORY                              (Module.INVENTORY, "updateNextValue"),
	
	/**
	 * LOCATION has three list strings: "getLocationList", "getListOfLocations" and
	 * "getLocationListByGroup". "getLocationList" is a leading part of the last, so
	 * GET_LOCATION_LIST matches only under whole-string equality.
	 */
	GET_LOCATION_LIST                                        (Module.LOCATION, "getLocationList"),
	GET_LOCATION_DETAILS                                     (Module.LOCATION, "getLocationDetails"),
	UPDATE_LOCATION_ITEM                                     (Module.LOCATION, "updateLocation"),
	DELETE_LOCATION_ITEM                                     (Module.LOCATION, "deleteLocation"),
	AUTO_CREATE_LOCATIONS                                    (Module.LOCATION, "autoCreateLocations"),
	/**
	 * "getSortTree" and "saveSortTree" are distinct from QB_CLASS's "getTree" and REPORTS'
	 * "saveReportTree". No tree string is shared between blocks.
	 */
	GET_LOCATION_SORT_TREE                                   (Module.LOCATION, "getSortTree"),
	SAVE_LOCATION_SORT_TREE                                  (Module.LOCATION, "saveSortTree"),
	GET_LOCATION_DEF_LOCS                                    (Module.LOCATION, "getDefaultLocations"),
	GET_LOCATIONS_LIST_BY_GROUP                              (Module.LOCATION, "getLocationListByGroup"),
	/**
	 * The constant name speaks of a size by group, but the method name is
	 * "getLastActiveLocationID". Callers get whatever that method returns.
	 */
	GET_ACTIVE_LOCATION_SIZE_BY_GROUP                        (Module.LOCATION, "getLastActiveLocationID"),
	GET_LOCATION_COMPATIBLE_TAGS                             (Module.LOCATION, "getCompatibleTags"),
	GET_LOCATION_ROW_DATA                                    (Module.LOCATION, "getLocationRowData"),
	/**
	 * "getListOfLocations" is a leading part of "getListOfLocationsIncludeReadOnly" on the next
	 * line. The read-only variant is a separate constant, and LOCATION_GROUP repeats the same
	 * pairing for its user group list.
	 */
	LIST_OF_LOCATIONS                                        (Module.LOCATION, "getListOfLocations"),
	LIST_OF_LOCATIONS_INCLUDE_READ_ONLY                      (Module.LOCATION, "getListOfLocationsIncludeReadOnly"),
	
	/**
	 * "getLocationGroup" is a leading part of "getLocationGroupObject". The short GET_LG_OBJECT
	 * constant maps to the longer of the two.
	 */
	GET_LOCATION_GROUP                                       (Module.LOCATION_GROUP, "getLocationGroup"),
	GET_LG_OBJECT                                            (Module.LOCATION_GROUP, "getLocationGroupObject"),
	LIST_USER_LOCATION_GROUP                                 (Module.LOCATION_GROUP, "getUserLocationGroupList"),
	LIST_USER_LOCATION_GROUP_INCLUDE_READ_ONLY               (Module.LOCATION_GROUP, "getUserLocationGroupListIncludeReadOnly"),
	GET_LOCATION_GROUP_SEARCH_LIST                           (Module.LOCATION_GROUP, "getLocationGroupSearchList"),
	LIST_ENTIRE_LOCATION_GROUP                               (Module.LOCATION_GROUP, "getEntireLocationGroupList"),
	UPDATE_LOCATION_GROUP                                    (Module.LOCATION_GROUP, "updateGroup"),
	/**
	 * GET_USER_HASH is registered under LOCATION_GROUP, not USER. Collecting USER constants by
	 * getModule() leaves it out.
	 */
	GET_USER_HASH                                            (Module.LOCATION_GROUP, "getUserHash"),
	OVER_LG_LIMIT                                            (Module.LOCATION_GROUP, "getOverLGLimit"),
	GET_ADDRESS_LIST_BY_LG                                   (Module.LOCATION_GROUP, "getAddressByLocationGroup"),
	GET_DEFAULT_LOCATION_GROUP_FOR_USER                      (Module.LOCATION_GROUP, "getDefaultLocationGroupIdByUser"),
	
	/**
	 * MO spells the abbreviation in several ways: "deleteMo", "getMo" and "saveMo" use Mo,
	 * "moToPo" starts lower-case, and BOM's MO_EXIST_BY_BOM_ID string starts with "Mo". An exact
	 * comparison treats each spelling as a different string. "getMo" is also a leading part of
	 * "getMoSearchList".
	 */
	AUTO_MO_GET_LIST                                         (Module.MO, "getAutoMoList"),
	CALC_MO_PROJECTED_COST                                   (Module.MO, "calculateProjectedCost"),
	DELETE_MO                                                (Module.MO, "deleteMo"),
	DELETE_MO_ITEMS                                          (Module.MO, "deleteMoItems"),
	DUPLICATE_MO                                             (Module.MO, "duplicateMo"),
	/**
	 * The constant name is shortened, but the method name is "getDefaultManufacturingLocationId".
	 */
	GET_MANUFACTURE_LOC                                      (Module.MO, "getDefaultManufacturingLocationId"),
	GET_MO                                                   (Module.MO, "getMo"),
	GET_MO_LEAD_TIME                                         (Module.MO, "getLeadTime"),
	GET_MO_SEARCH_LIST                                       (Module.MO, "getMoSearchList"),
	MO_TO_PO                                                 (Module.MO, "moToPo"),
	/**
	 * MO_UNLINK_SO gives "unlinkSo", while MO_UNLINK_SO_ITEMS on the next line gives
	 * "unlinkSOItems" with upper-case SO. The two differ in more than the Items suffix, so one
	 * cannot be made from the other by appending text.
	 */
	MO_UNLINK_SO                                             (Module.MO, "unlinkSo"),
	MO_UNLINK_SO_ITEMS                                       (Module.MO, "unlinkSOItems"),
	MO_GET_LINKED_REPAIR_ITEMS                               (Module.MO, "getLinkedRepairItems"),
	SAVE_MO                                                  (Module.MO, "saveMo"),
	
	/**
	 * "getWatch" is a leading part of "getWatches". Only an exact match keeps GET_WATCH from
	 * matching GET_WATCHES.
	 */
	GET_WATCH                                                (Module.MONITOR, "getWatch"),
	SAVE_WATCH                                               (Module.MONITOR, "saveWatch"),
	GET_WATCHES                                              (Module.MONITOR, "getWatches"),
	DELETE_WATCHES                                           (Module.MONITOR, "deleteWatches"),
	DELETE_ALL_WATCHES                                       (Module.MONITOR, "deleteAllWatches"),
	AUTO_CREATE_WATCHES                                      (Module.MONITOR, "autoCreateWatches"),
	
	/**
	 * MY_FISHBOWL holds only this one method.
	 */
	TIMEOUT_REFRESH                                          (Module.MY_FISHBOWL, "timeoutRefresh"),
	
	/**
	 * PART strings often drop the word Part. CHANGE_PART_UOM gives "changeUOM", CHECK_PART_EXISTS
	 * gives "partExists" with the verb moved to the end, and CLONE_PART gives the shared "clone".
	 * getMethodName() is the only source of the exact string.
	 */
	CHANGE_PART_UOM                                          (Module.PART, "changeUOM"),
	CHECK_PART_EXISTS                                        (Module.PART, "partExists"),
	CHECK_PART_FOR_PICKING                                   (Module.PART, "checkForPicking"),
	CHECK_PART_TRACKING_DELETE                               (Module.PART, "checkTrackingDelete"),
	CHECK_PART_UOM                                           (Module.PART, "checkUOM"),
	/**
	 * "clone" is shared with PO, PRICING, PRODUCT and SO, so it is only unique together with the
	 * module.
	 */
	CLONE_PART                                               (Module.PART, "clone"),
	DELETE_PART                                              (Module.PART, "deletePart"),
	/**
	 * "getAutoABC" pairs with "setAutoABC", and "getAutoROP" with "setAutoROP". Each direction is
	 * its own constant.
	 */
	GET_AUTO_ABC                                             (Module.PART, "getAutoABC"),
	GET_AUTO_ROP                                             (Module.PART, "getAutoROP"),
	/**
	 * This uses the same method name as GET_LOCATION_DEF_LOCS, but under PART instead of LOCATION.
	 */
	GET_DEFAULT_LOCATIONS                                    (Module.PART, "getDefaultLocations"),
	GET_LEAD_TIME_VENDOR_PART                                (Module.PART, "getLeadTimeVendorPart"),
	GET_PART                                                 (Module.PART, "getPart"),
	/**
	 * "getDefaultLocationsList" extends the "getDefaultLocations" string of GET_DEFAULT_LOCATIONS,
	 * so a prefix test for the shorter string would also accept this one. Its writer
	 * SAVE_PART_DEFAULT_LOCATIONS uses "saveDefaultLocationsList".
	 */
	GET_PART_DEFAULT_LOCATIONS                               (Module.PART, "getDefaultLocationsList"),
	GET_PART_DETAILS                                         (Module.PART, "getPartDetails"),
	GET_PART_INFO                                            (Module.PART, "getPartInfo"),
	GET_PART_LIST                                            (Module.PART, "getPartList"),
	GET_PART_TRACKING                                        (Module.PART, "getPartTracking"),
	/**
	 * "getProductList" also belongs to PRODUCT through GET_PRODUCT_LIST. This constant routes it
	 * to PART.
	 */
	GET_PARTS_PRODUCT_LIST                                   (Module.PART, "getProductList"),
	GET_VENDOR_PART_LIST                                     (Module.PART, "getVendorPartList"),
	INACTIVATE_PARTS                                         (Module.PART, "inactivateParts"),
	LIST_PARTS                                               (Module.PART, "getListParts"),
	REMOVE_ALL_PART_REORDER                                  (Module.PART, "removeAllPartReorder"),
	SAVE_PART_TRACKING                                       (Module.PART, "savePartTracking"),
	SAVE_PART_DEFAULT_LOCATIONS                              (Module.PART, "saveDefaultLocationsList"),
	/**
	 * SAVE_PART maps to "updatePart", so no constant carries a "savePart" string.
	 * SAVE_PART_TRACKING, by contrast, does use "savePartTracking".
	 */
	SAVE_PART                                                (Module.PART, "updatePart"),
	SET_AUTO_ABC                                             (Module.PART, "setAutoABC"),
	SET_AUTO_ROP                                             (Module.PART, "setAutoROP"),
	UPDATE_PART_COST_SCHEDULE                                (Module.PART, "updatePartCostSchedule"),

	/**
	 * These export and import entries sit apart from the other PART entries but use the same
	 * module.
	 */
	EXPORT_PART_INFO                                         (Module.PART, "exportPartInfo"),
	EXPORT_HEADER_INFO                                       (Module.PART, "exportHeaderInfo"),
	IMPORT_PART_INFO                                         (Module.PART, "importPartInfo"),
	
	/**
	 * PAYMENT_GATEWAY uses load as its read verb, as in "loadPaymentGateway", "loadCardOnFile" and
	 * "loadWalletPayments". The gateway itself is handled by "setupGateway" and "removeGateway".
	 */
	DELETE_CARD_ON_FILE                                      (Module.PAYMENT_GATEWAY, "deleteCardOnFile"),
	DELETE_WALLET_PAYMENT                                    (Module.PAYMENT_GATEWAY, "deleteWalletPayment"),
	LOAD_PAYMENT_GATEWAY                                     (Module.PAYMENT_GATEWAY, "loadPaymentGateway"),
	LOAD_CARD_ON_FILE                                        (Module.PAYMENT_GATEWAY, "loadCardOnFile"),
	LOAD_WALLET_PAYMENTS                                     (Module.PAYMENT_GATEWAY, "loadWalletPayments"),
	REMOVE_GATEWAY                                           (Module.PAYMENT_GATEWAY, "removeGateway"),
	SETUP_GATEWAY                                            (Module.PAYMENT_GATEWAY, "setupGateway"),
	
	/**
	 * The PAYMENT_TERMS strings say Terms without Payment, as in "getTermsList" and "deleteTerms".
	 * "isNameUnique" also appears under SHIP_TERMS and UOM. With that string, PAYMENT_TERMS
	 * resolves to UNIQUE_PAYMENT_TERMS_NAME, SHIP_TERMS to IS_SHIP_TERMS_NAME_UNIQUE and UOM to
	 * UOM_IS_NAME_UNIQUE.
	 */
	GET_PAYMENT_TERMS_LIST                                   (Module.PAYMENT_TERMS, "getTermsList"),
	GET_PAYMENT_TERMS                                        (Module.PAYMENT_TERMS, "getTermsDetails"),
	DELETE_PAYMENT_TERMS                                     (Module.PAYMENT_TERMS, "deleteTerms"),
	LIST_PAYMENT_TERMS                                       (Module.PAYMENT_TERMS, "getListTerms"),
	UNIQUE_PAYMENT_TERMS_NAME                                (Module.PAYMENT_TERMS, "isNameUnique"),
	UPDATE_PAYMENT_TERMS                                     (Module.PAYMENT_TERMS, "updateTerms"),
	
	/**
	 * Several PAYMENT_VIEWER constants name the module, while their strings name a transaction.
	 * DELETE_PAYMENT_VIEWER gives "deleteTransaction", GET_PAYMENT_VIEWER gives "getTransaction"
	 * and LOAD_PAYMENT_VIEWER gives "loadTransaction".
	 */
	DELETE_PAYMENT_VIEWER                                    (Module.PAYMENT_VIEWER, "deleteTransaction"),
	DELETE_PAYMENT_VIEWER_METHOD                             (Module.PAYMENT_VIEWER, "deletePaymentMethod"),
	DELETE_ALL_CC_NUMBERS_PAYMENT_VIEWER                     (Module.PAYMENT_VIEWER, "deleteAllCCNumbers"),
	GET_CC_PAY_INFO_PAYMENT_VIEWER                           (Module.PAYMENT_VIEWER, "getCCPaymentInformation"),
	GET_PAYMENT_VIEWER                                       (Module.PAYMENT_VIEWER, "getTransaction"),
	GET_PAYMENT_VIEWER_METHOD                                (Module.PAYMENT_VIEWER, "getPaymentMethod"),
	GET_PAYMENT_VIEWER_METHODS                               (Module.PAYMENT_VIEWER, "getPaymentMethods"),
	/**
	 * The constant runs POSTTRANSACTION together, while the string is "getPosTransactionDetails"
	 * with mixed-case Pos. SO's SAVE_PAYMENTS uses "updatePOSTransactions" in upper case, and a
	 * case-sensitive comparison keeps these spellings distinct.
	 */
	GET_POSTTRANSACTION_DETAILS_PAYMENT_VIEWER               (Module.PAYMENT_VIEWER, "getPosTransactionDetails"),
	LOAD_PAYMENT_VIEWER                                      (Module.PAYMENT_VIEWER, "loadTransaction"),
	SAVE_PAYMENT_VIEWER_METHOD                               (Module.PAYMENT_VIEWER, "savePaymentMethod"),
	/**
	 * "transactionSearch" puts the noun first, unlike the verb-first strings around it.
	 */
	SEARCH_PAYMENT_VIEWER                                    (Module.PAYMENT_VIEWER, "transactionSearch"),
	
	/**
	 * PLUGIN has get, save and delete strings for data and info, such as "getPluginData",
	 * "savePluginData" and "deletePluginData". Properties have a save and a delete but no get in
	 * this block.
	 */
	DELETE_PLUGIN_DATA                                       (Module.PLUGIN, "deletePluginData"),
	DELETE_PLUGIN_INFO                                       (Module.PLUGIN, "deletePluginInfo"),
	DELETE_PLUGIN_PROPERTIES                                 (Module.PLUGIN, "deletePluginProperties"),
	DOWNLOAD_PLUGIN                                          (Module.PLUGIN, "downloadPlugin"),
	GET_PLUGIN_DATA                                          (Module.PLUGIN, "getPluginData"),
	GET_PLUGIN_INFO                                          (Module.PLUGIN, "getPluginInfo"),
	GET_PLUGIN_LIST                                          (Module.PLUGIN, "getPluginList"),
	/**
	 * Neither PURGE_DATA nor "purgeData" mentions plugins. Its place in this block comes only from
	 * Module.PLUGIN.
	 */
	PURGE_DATA                                               (Module.PLUGIN, "purgeData"),
	SAVE_PLUGIN_DATA                                         (Module.PLUGIN, "savePluginData"),
	SAVE_PLUGIN_INFO                                         (Module.PLUGIN, "savePluginInfo"),
	SAVE_PLUGIN_PROPERTIES                                   (Module.PLUGIN, "savePluginProperties"),
	UNINSTALL_PLUGIN                                         (Module.PLUGIN, "uninstallPlugin"),
	UPDATE_PLUGIN                                            (Module.PLUGIN, "updatePlugin"),
	
	/**
	 * PO strings use upper-case PO, as in "deletePO", "getPO", "getPODetails", "getPOList",
	 * "unissuePO" and "voidPO". "getPO" is a leading part of both "getPODetails" and "getPOList",
	 * so GET_PO needs an exact match.
	 */
	CLONE_PO                                                 (Module.PO, "clone"),
	/**
	 * Under PO, "closeShort" resolves to CLOSE_SHORT_PO_ITEM, and under SO it resolves to
	 * CLOSE_SHORT_SO. TRANSFER_ORDER uses its own "closeShortTO", and SO adds
	 * "closeShortMultipleSo".
	 */
	CLOSE_SHORT_PO_ITEM                                      (Module.PO, "closeShort"),
	DELETE_PO                                                (Module.PO, "deletePO"),
	/**
	 * The prefixes of this constant and the next suggest other areas, but the module is PO.
	 */
	GET_COMPANY_DATA                                         (Module.PO, "getCompanyData"),
	GET_CUSTOMER_FROM_DROP_SHIP                              (Module.PO, "getCustomerFromDropShip"),
	GET_NEXT_PART_ORDER                                      (Module.PO, "getNextPartOrder"),
	/**
	 * "getNextNumber" is shared with SO through GET_NEXT_SO_NUMBER.
	 */
	GET_NEXT_PO_NUMBER                                       (Module.PO, "getNextNumber"),
	GET_PO                                                   (Module.PO, "getPO"),
	GET_PO_DETAILS                                           (Module.PO, "getPODetails"),
	GET_PO_LIST                                              (Module.PO, "getPOList"),
	/**
	 * This constant is registered under PO even though its name speaks of SOs. Grouping by module
	 * puts it with the PO entries, not the SO block.
	 */
	GET_SO_FROM_CUSTOMER_SO                                  (Module.PO, "getSoFromCustomerSo"),
	GET_VALID_PO_NUMS                                        (Module.PO, "getValidPONums"),
	GET_VENDOR_NAME                                          (Module.PO, "getVendorName"),
	GET_VENDOR_PART_IDS                                      (Module.PO, "getVendorPartIDs"),
	UNISSUE_PO                                               (Module.PO, "unissuePO"),
	/**
	 * The ITEM suffix appears only in the constant names of this line and the next. Their strings
	 * are "updateIssuePO" and "updatePO".
	 */
	UPDATE_ISSUE_PO_ITEM                                     (Module.PO, "updateIssuePO"),
	UPDATE_PO_ITEM                                           (Module.PO, "updatePO"),
	VOID_PO                                                  (Module.PO, "voidPO"),
	
	/**
	 * Within PRICING, "getAssocPriceList" and "getListAssocPriceType" differ in word order.
	 * "getAssocPriceTypeList" differs from "getAssocPriceList" only by Type. "getAssocPriceByList"
	 * is a fourth, separate string, so every one of these needs an exact match.
	 */
	CLONE_PRICING                                            (Module.PRICING, "clone"),
	DELETE_ASSOC_PRICE                                       (Module.PRICING, "deleteAssocPrice"),
	DELETE_ASSOC_PRICE_TYPE                                  (Module.PRICING, "deleteAssocPriceType"),
	/**
	 * The method name is "deletePricingImmediate", which differs from the constant name.
	 */
	DELETE_PRICING                                           (Module.PRICING, "deletePricingImmediate"),
	GET_ASSOC_PRICE_BY_LIST                                  (Module.PRICING, "getAssocPriceByList"),
	GET_ASSOC_PRICE_DETAILS                                  (Module.PRICING, "getAssocPriceDetails"),
	GET_ASSOC_PRICE_LIST                                     (Module.PRICING, "getAssocPriceList"),
	GET_ASSOC_PRICE_TYPE_DETAILS                             (Module.PRICING, "getAssocPriceTypeDetails"),
	GET_ASSOC_PRICE_TYPE_LIST                                (Module.PRICING, "getAssocPriceTypeList"),
	GET_LIST_ASSOC_PRICE_TYPE                                (Module.PRICING, "getListAssocPriceType"),
	GET_PRICING_DETAILS                                      (Module.PRICING, "getPricingDetails"),
	GET_PRICING_LIST                                         (Module.PRICING, "getPricingList"),
	GET_PRICING_RULE_LIST                                    (Module.PRICING, "getPricingRuleList"),
	GET_PRICING_RULE_PRODUCTS                                (Module.PRICING, "getPricingRuleProducts"),
	GET_PRICING_SEARCH_LIST                                  (Module.PRICING, "getSearchList"),
	SAVE_ASSOC_PRICE                                         (Module.PRICING, "saveAssocPrice"),
	SAVE_ASSOC_PRICE_TYPE                                    (Module.PRICING, "saveAssocPriceType"),
	SAVE_PRICING                                             (Module.PRICING, "savePricing"),
	/**
	 * SAVE_PRODUCT_PRICES uses Module.PRICING, not PRODUCT, so it groups with the pricing entries.
	 */
	SAVE_PRODUCT_PRICES                                      (Module.PRICING, "saveProductPrices"),
	
	/**
	 * "getProduct" at GET_PRODUCT is a leading part of "getProductList", "getProductDetails",
	 * "getProductTree" and "getProductComboList", all in this block. GET_PRODUCT therefore relies
	 * on whole-string equality.
	 */
	GET_PRODUCT_LIST                                         (Module.PRODUCT, "getProductList"),
	GET_PRODUCT_DETAILS                                      (Module.PRODUCT, "getProductDetails"),
	UPDATE_PRODUCT                                           (Module.PRODUCT, "updateProduct"),
	DELETE_PRODUCT                                           (Module.PRODUCT, "deleteProduct"),
	GET_PRODUCT_TREE                                         (Module.PRODUCT, "getProductTree"),
	/**
	 * The four node constants starting here carry no PRODUCT in their names. Module.PRODUCT is
	 * what ties them to this block.
	 */
	DELETE_TREE_NODE                                         (Module.PRODUCT, "deleteTreeNode"),
	UPDATE_TREE_NODE                                         (Module.PRODUCT, "updateTreeNode"),
	UPDATE_EXISTING_NODE                                     (Module.PRODUCT, "updateExistingNode"),
	MOVE_TREE_NODE                                           (Module.PRODUCT, "moveTreeNode"),
	/**
	 * The Trigger suffix exists only in the string "refreshTreeTrigger", not in the constant name.
	 */
	REFRESH_TREE                                             (Module.PRODUCT, "refreshTreeTrigger"),
	/**
	 * "productExists" uses noun-first order, like PART's "partExists", CUSTOMER's "customerExists"
	 * and VENDOR's "vendorExists". The constant names differ: EXISTS_PRODUCT, CHECK_PART_EXISTS,
	 * CUSTOMER_EXISTS and VENDOR_EXISTS.
	 */
	EXISTS_PRODUCT                                           (Module.PRODUCT, "productExists"),
	CLONE_PRODUCT                                            (Module.PRODUCT, "clone"),
	GET_PRODUCT_COMBO_LIST                                   (Module.PRODUCT, "getProductComboList"),
	GET_PRODUCT                                              (Module.PRODUCT, "getProduct"),
	GET_KIT_ITEMS                                            (Module.PRODUCT, "getKitItems"),
	IS_KIT_CONFIGURABLE                                      (Module.PRODUCT, "isKitConfigurable"),
	GET_ALT_PROD_LIST                                        (Module.PRODUCT, "getAltProductListResults"),
	GET_CORE_PRODUCTS                                        (Module.PRODUCT, "getCoreProducts"),
	INACTIVATE_PRODUCTS                                      (Module.PRODUCT, "inactivateProducts"),
	
	/**
	 * These customer part entries are grouped under PRODUCT, not CUSTOMER.
	 */
	GET_CUSTOMER_PART_LIST_BY_PRODUCT                        (Module.PRODUCT, "getCustomerPartListByProduct"),
	GET_CUSTOMER_PART_LIST_BY_CUSTOMER                       (Module.PRODUCT, "getCustomerPartListByCustomer"),
	GET_CUSTOMER_PART_NUM_BY_CUSTOMER_AND_PRODUCT            (Module.PRODUCT, "getCustomerPartNumByCustomerAndProduct"),
	SAVE_CUSTOMER_PART                                       (Module.PRODUCT, "saveCustomerPart"),
	DELETE_CUSTOMER_PART                                     (Module.PRODUCT, "deleteCustomerPart"),
	UPDATE_CUSTOMER_PART                                     (Module.PRODUCT, "updateCustomerPart"),
	
	/**
	 * LIST_PRODUCTS stands after the customer part entries but still uses Module.PRODUCT. Its
	 * string "getListProducts" follows the getListX pattern.
	 */
	LIST_PRODUCTS                                            (Module.PRODUCT, "getListProducts"),
	
	/**
	 * PROPERTY has singular and plural pairs that an exact comparison must keep apart:
	 * "getProperty" and "getProperties", and "setProperty" and "setProperties". "getIncProperty"
	 * is a leading part of "getIncPropertyNotNull", and GET_PROPERTY_KEYS maps to the bare
	 * "getKeys".
	 */
	DELETE_GUI_PROPERTIES                                    (Module.PROPERTY, "deleteGuiProperties"),
	DELETE_SYSPROPERTIES_ITEM                                (Module.PROPERTY, "deleteSysProperties"),
	GET_ALL_SYSPROPERTIES                                    (Module.PROPERTY, "getAllSysProperties"),
	GET_SYSPROPERTIES_LIST                                   (Module.PROPERTY, "getSysPropertiesList"),
	GET_SYSPROPERTIES_DETAILS                                (Module.PROPERTY, "getSysPropertiesDetails"),
	GET_INC_PROPERTY                                         (Module.PROPERTY, "getIncProperty"),
	GET_INC_PROPERTY_NOT_NULL                                (Module.PROPERTY, "getIncPropertyNotNull"),
	GET_PROPERTY_KEYS                                        (Module.PROPERTY, "getKeys"),
	GET_PROPERTY                                             (Module.PROPERTY, "getProperty"),
	GET_PROPERTIES                                           (Module.PROPERTY, "getProperties"),
	GET_USERPROPERTIES                                       (Module.PROPERTY, "getUserProperties"),
	LOAD_GUI_PROPERTIES                                      (Module.PROPERTY, "loadGuiProperties"),
	SAVE_GUI_PROPERTIES                                      (Module.PROPERTY, "saveGuiProperties"),
	SET_PROPERTY                                             (Module.PROPERTY, "setProperty"),
	SET_PROPERTIES                                           (Module.PROPERTY, "setProperties"),
	SET_USERPROPERTIES                                       (Module.PROPERTY, "setUserProperties"),
	UPDATE_SYSPROPERTIES_ITEM                                (Module.PROPERTY, "updateSysProperties"),
	
	/**
	 * QB_CLASS strings spell the prefix in two cases: "deleteQBClass", "getQBClassID" and
	 * "saveQBClass" use QB, while "getQbClass" and "getListQbClass" use Qb. GET_QBCLASS_TREE maps
	 * to the bare "getTree". Each string matches only as written.
	 */
	DELETE_QBCLASS                                           (Module.QB_CLASS, "deleteQBClass"),
	GET_QBCLASS                                              (Module.QB_CLASS, "getQbClass"),
	GET_QBCLASS_TREE                                         (Module.QB_CLASS, "getTree"),
	GET_QBCLASS_ID                                           (Module.QB_CLASS, "getQBClassID"),
	GET_QBCLASS_LIST                                         (Module.QB_CLASS, "getListQbClass"),
	SAVE_QBCLASS                                             (Module.QB_CLASS, "saveQBClass"),
	
	/**
	 * "getList" at RECEIVING_GET_LIST also appears under RMA. For RECEIVING the match is
	 * RECEIVING_GET_LIST, and for RMA it is GET_RMA_LIST. CREATE_RECEIPTS maps to
	 * "createNewReceipts", with New only in the string.
	 */
	GET_RECEIPT_DETAILS                                      (Module.RECEIVING, "getReceiptDetails"),
	RECEIVING_GET_LIST                                       (Module.RECEIVING, "getList"),
	RECEIVE_ITEMS                                            (Module.RECEIVING, "receiveItems"),
	REJECT_ITEM                                              (Module.RECEIVING, "rejectItem"),
	RECONCILE_ITEMS                                          (Module.RECEIVING, "reconcileItems"),
	RECEIVING_VOID_ITEMS                                     (Module.RECEIVING, "voidItems"),
	RECEIVING_FULFILL_ITEMS                                  (Module.RECEIVING, "fulfillItems"),
	CALCULATE_LANDED_COST                                    (Module.RECEIVING, "calculateLandedCost"),
	CREATE_RECEIPTS                                          (Module.RECEIVING, "createNewReceipts"),
	RECEIVE_ORDER                                            (Module.RECEIVING, "receiveOrder"),
	FIND_CONSUMED_ITEMS                                      (Module.RECEIVING, "findConsumedItems"),
	
	/**
	 * DELETE_REPORT maps to "deleteReportObject". "getReport" at GET_REPORT is a leading part of
	 * "getReportByModule" and "getReportSearchList", so it needs whole-string equality.
	 */
	COPY_REPORT_TREE                                         (Module.REPORTS, "copyReportTree"),
	DELETE_REPORT                                            (Module.REPORTS, "deleteReportObject"),
	DELETE_REPORT_PARAMETERS                                 (Module.REPORTS, "deleteReportParameters"),
	FIND_DUPLICATE_REPORT                                    (Module.REPORTS, "findDuplicateReport"),
	GET_CUSTOM_REPORTS                                       (Module.REPORTS, "getCustomReports"),
	GET_JASPER_PRINT                                         (Module.REPORTS, "getJasperPrint"),
	GET_MODULE_LIST                                          (Module.REPORTS, "getModuleList"),
	GET_MODULE_REPORTS                                       (Module.REPORTS, "getModuleReports"),
	GET_NO_RIGHTS_REPORT                                     (Module.REPORTS, "getNoRightsReport"),
	GET_REPORT                                               (Module.REPORTS, "getReport"),
	GET_REPORT_BY_MODULE                                     (Module.REPORTS, "getReportByModule"),
	GET_REPORT_SEARCH_LIST                                   (Module.REPORTS, "getReportSearchList"),
	/**
	 * GET_SCHEDULED_REPORT, with "getScheduledReport", is under REPORTS, while
	 * FIND_SCHEDULED_REPORT, with "findScheduledReport", is under SCHEDULE. The two differ by verb
	 * and module.
	 */
	GET_SCHEDULED_REPORT                                     (Module.REPORTS, "getScheduledReport"),
	SAVE_REPORT                                              (Module.REPORTS, "saveReport"),
	SAVE_REPORT_TREE                                         (Module.REPORTS, "saveReportTree"),
	SAVE_REPORT_PARAMETERS                                   (Module.REPORTS, "saveReportParameters"),
	SAVE_MODULE_DEFAULT_REPORTS                              (Module.REPORTS, "saveModuleDefaultReports"),
	
	GET_COMPANY_REPORT_ADDRESS                               (Module.REPORT_HELPER, "getCompanyReportAddress"),
	GET_HIGH_VALUE_REPORT                                    (Module.REPORT_HELPER, "getHighValueReport"),
	GET_CUSTOMER_PARENT_NAME                                 (Module.REPORT_HELPER, "getCustomerParentName"),
	GET_ALL_TRACKING_INFO                                    (Module.REPORT_HELPER, "getAllTrackingInfo"),
	/**
	 * The constant names GET_AUTO_PO and GET_INVENTORY_AUTO_PO differ, so valueOf and switch keep
	 * them apart. Their strings differ only in the case of the final letter.
	 */
	GET_AUTO_PO                                              (Module.REPORT_HELPER, "getAutoPo"),
	RUN_PICK_STATUS_HELPER                                   (Module.REPORT_HELPER, "runPickStatusHelper"),
	
	/**
	 * Both constants in this block begin with REQUEST_PROCESSOR_, matching their module. Their
	 * strings "processApiCall" and "doRequest" carry no module word.
	 */
	REQUEST_PROCESSOR_API_CALL                               (Module.REQUEST_PROCESSOR, "processApiCall"),
	REQUEST_PROCESSOR_DO_REQUEST                             (Module.REQUEST_PROCESSOR, "doRequest"),
	
	/**
	 * RMA uses upper-case RMA in "deleteRMA" and "saveRMA". Its list and detail entries use the
	 * bare "getList" and "getDetails" shared with RECEIVING and CONSIGNMENT, so only Module.RMA
	 * separates GET_RMA_LIST and GET_RMA_DETAILS from those.
	 */
	DELETE_RMA                                               (Module.RMA, "deleteRMA"),
	GET_RMA_LIST                                             (Module.RMA, "getList"),
	GET_RMA_DETAILS                                          (Module.RMA, "getDetails"),
	/**
	 * These SO item lookups are registered under RMA, not SO.
	 */
	GET_SO_ITEM                                              (Module.RMA, "getSOItem"),
	GET_SO_ITEMS                                             (Module.RMA, "getSOItemList"),
	GET_SO_ITEMS_BY_TRACKING                                 (Module.RMA, "getSOItemListByTracking"),
	/**
	 * "getTrackingData" is a distinct string from PART's "getPartTracking" and REPORT_HELPER's
	 * "getAllTrackingInfo". No tracking string is shared across modules.
	 */
	GET_TRACKING                                             (Module.RMA, "getTrackingData"),
	LOAD_ORDER_DATA                                          (Module.RMA, "loadOrderData"),
	SAVE_RMA                                                 (Module.RMA, "saveRMA"),
	
	CANCEL_RUNNING_TASK_SCHEDULE                             (Module.SCHEDULE, "cancelRunningTask"),
	DELETE_SCHEDULE                                          (Module.SCHEDULE, "deleteSchedule"),
	DELETE_SCHEDULE_QUEUE_ITEM                               (Module.SCHEDULE, "deleteQueueItem"),
	FIND_SCHEDULED_REPORT                                    (Module.SCHEDULE, "findScheduledReport"),
	GET_SCHEDULE_DETAILS                                     (Module.SCHEDULE, "getSchedule"),
	GET_SCHEDULE_QUEUE_LIST                                  (Module.SCHEDULE, "getQueueList"),
	GET_SCHEDULED_TASK_LIST                                  (Module.SCHEDULE, "getScheduledTaskList"),
	MOVE_SCHEDULE_QUEUE_ITEM                                 (Module.SCHEDULE, "moveQueueItem"),
	RUN_FBSCHEDULE                                           (Module.SCHEDULE, "runFBSchedule"),
	RUN_FBSCHEDULE_EVENT                                     (Module.SCHEDULE, "runFBScheduleEvent"),
	SAVE_SCHEDULE                                            (Module.SCHEDULE, "saveSchedule"),
	/**
	 * "updateExpireSo" is under SCHEDULE, while SO's EXPIRE_SOS maps to "expireOrders". These are
	 * separate constants in separate modules with unrelated strings.
	 */
	UPDATE_EXPIRE_SO_SCHEDULE                                (Module.SCHEDULE, "updateExpireSo"),

	/**
	 * The constant is a list, but the method name is "getFobPointCache". GET_FOB_POINT_LIST is a
	 * separate method.
	 */
	LIST_FOB_POINT                                           (Module.SETTINGS, "getFobPointCache"),
	GET_FOB_POINT_LIST                                       (Module.SETTINGS, "getFobPointList"),
	UPDATE_FOB_POINT                                         (Module.SETTINGS, "updateFobPoint"),
	DELETE_FOB_POINT                                         (Module.SETTINGS, "deleteFobPoint"),
	/**
	 * The integrated-application strings sit under SETTINGS. "isIntegrated" sits under
	 * INTEGRATION, so the two groups do not share a module.
	 */
	GET_INTEGRATED_APPLICATIONS                              (Module.SETTINGS, "getIntegratedApplications"),
	DELETE_INTEGRATED_APPLICATION                            (Module.SETTINGS, "deleteIntegratedApplication"),
	UPDATE_INTEGRATED_APPLICATION                            (Module.SETTINGS, "updateIntegratedApplication"),

	/**
	 * The logging constants shorten Logging to Log in "getLogLevel" and "saveLogLevel". SETTINGS
	 * comes before SERVER here, so block order is not alphabetical and should not be relied on for
	 * lookup.
	 */
	GET_LOGGING_LEVEL                                        (Module.SERVER, "getLogLevel"),
	SAVE_LOGGING_LEVEL                                       (Module.SERVER, "saveLogLevel"),
	GET_CONNECTED_USERS                                      (Module.SERVER, "getConnectedUsers"),
	SEND_MESSAGE                                             (Module.SERVER, "sendMessage"),
	CHECK_FOR_UPDATES                                        (Module.SERVER, "checkForUpdates"),
	CHECK_FOR_NOTIFICATIONS                                  (Module.SERVER, "checkForNotifications"),
	DOWNLOAD_UPDATES                                         (Module.SERVER, "downloadUpdates"),
	UPDATE_LICENSE                                           (Module.SERVER, "updateLicense"),
	GET_SERVER_SETTINGS                                      (Module.SERVER, "getServerSettings"),
	/**
	 * "licenseCheck" reverses the verb order used by "checkForUpdates" and "checkForNotifications"
	 * just above, while the constant name CHECK_LICENSE keeps the verb first.
	 */
	CHECK_LICENSE                                            (Module.SERVER, "licenseCheck"),
	
	/**
	 * "getData" and "saveData" are bare strings that no other constant uses.
	 * SERVER_ADMINISTRATION_DATA has no GET_ prefix, while SAVE_SERVER_ADMINISTRATION does have
	 * SAVE_.
	 */
	SERVER_ADMINISTRATION_DATA                               (Module.SERVER_ADMINISTRATION, "getData"),
	SAVE_SERVER_ADMINISTRATION                               (Module.SERVER_ADMINISTRATION, "saveData"),
	KICK_USER                                                (Module.SERVER_ADMINISTRATION, "kickUser"),
	RESTART_SERVER                                           (Module.SERVER_ADMINISTRATION, "restartServer"),
	RESET_ADMIN_PASSWORD                                     (Module.SERVER_ADMINISTRATION, "resetAdminPassword"),
	
	/**
	 * Several SHIP constants rename their strings. FULFILL_SHIPPING gives "fulfillShippingItems",
	 * SAVE_SHIP gives "saveShipment", SHIP_BY_ORDER gives "shipShipmentByOrder" and SHIP_NOW_LIST
	 * gives "getShipNowList". "getShipDetails" is a leading part of "getShipDetailsForOrder".
	 */
	DELETE_CARTON_TYPE                                       (Module.SHIP, "deleteCartonType"),
	FULFILL_SHIPPING                                         (Module.SHIP, "fulfillShippingItems"),
	GET_CARTON_TYPE_LIST                                     (Module.SHIP, "getCartonTypeList"),
	GET_COUNTRY_CODE                                         (Module.SHIP, "getCountryCode"),
	GET_DCIS_TYPES                                           (Module.SHIP, "getDCISTypes"),
	GET_PACKAGE_TYPES                                        (Module.SHIP, "getPackageTypes"),
	GET_SELECTED_PACKAGE_TYPE_BY_ID                          (Module.SHIP, "getSelectedPackageType"),
	GET_SHIP_DETAILS                                         (Module.SHIP, "getShipDetails"),
	GET_SHIP_DETAILS_FOR_ORDER                               (Module.SHIP, "getShipDetailsForOrder"),
	GET_SHIP_FROM_ADDRESS                                    (Module.SHIP, "getShipFromAddress"),
	GET_SHIP_LIST                                            (Module.SHIP, "getShipList"),
	SAVE_CARTON_TYPE                                         (Module.SHIP, "saveCartonType"),
	SAVE_SHIP                                                (Module.SHIP, "saveShipment"),
	SAVE_SHIPMENTS                                           (Module.SHIP, "saveShipments"),
	SET_STATUS_SHIPPED                                       (Module.SHIP, "setStatusShipped"),
	SHIP_BY_ORDER                                            (Module.SHIP, "shipShipmentByOrder"),
	SHIP_NOW_LIST                                            (Module.SHIP, "getShipNowList"),
	VOID_SHIPMENT                                            (Module.SHIP, "voidShipment"),
	
	/**
	 * This block has three distinct list strings: "getShipTermsList" here, "getAllShipTermsList"
	 * for GET_FULL_SHIP_TERMS_LIST, and "getListShipTerms" for LIST_SHIP_TERMS.
	 */
	GET_SHIP_TERMS_LIST                                      (Module.SHIP_TERMS, "getShipTermsList"),
	GET_FULL_SHIP_TERMS_LIST                                 (Module.SHIP_TERMS, "getAllShipTermsList"),
	LIST_SHIP_TERMS                                          (Module.SHIP_TERMS, "getListShipTerms"),
	UPDATE_SHIP_TERMS                                        (Module.SHIP_TERMS, "updateShipTerms"),
	DELETE_SHIP_TERMS                                        (Module.SHIP_TERMS, "deleteShipTerms"),
	IS_SHIP_TERMS_NAME_UNIQUE                                (Module.SHIP_TERMS, "isNameUnique"),
	
	/**
	 * SO strings mix the case of the abbreviation: "cancelSo", "deleteSO", "getSODetails",
	 * "unissueSO", "voidSO" and "closeShortMultipleSo". Under exact comparison, "deleteSo" matches
	 * no constant here.
	 */
	CANCEL_SO                                                (Module.SO, "cancelSo"),
	CLONE_SO                                                 (Module.SO, "clone"),
	CLOSE_SHORT_SO                                           (Module.SO, "closeShort"),
	CLOSE_SHORT_MULTIPLE_SO                                  (Module.SO, "closeShortMultipleSo"),
	/**
	 * DELETE_REGISTER, GET_REGISTER_NAME, LIST_REGISTER and UPDATE_REGISTER belong to SO even
	 * though no SO appears in their names.
	 */
	DELETE_REGISTER                                          (Module.SO, "deleteRegister"),
	DELETE_SO                                                (Module.SO, "deleteSO"),
	/**
	 * Constants that name several SOs use Orders in their strings. EXPIRE_SOS gives
	 * "expireOrders", GET_SOS_NEEDED_ON gives "getOrdersNeededOn" and ISSUE_SOS gives
	 * "issueOrders".
	 */
	EXPIRE_SOS                                               (Module.SO, "expireOrders"),
	GET_DROP_SHIP_DETAILS                                    (Module.SO, "getDropShipDetails"),
	GET_LINKED_RMA_ITEM                                      (Module.SO, "getLinkedRmaItem"),
	GET_NEXT_SO_NUMBER                                       (Module.SO, "getNextNumber"),
	GET_REGISTER_NAME                                        (Module.SO, "getRegisterName"),
	GET_SO_DETAILS                                           (Module.SO, "getSODetails"),
	GET_SO_DETAIL_ITEMS                                      (Module.SO, "getSODetailItems"),
	GET_SO_INIT_DATA                                         (Module.SO, "getInitData"),
	GET_SO_ITEM_DETAILS                                      (Module.SO, "getSOItemDetails"),
	GET_SO_ITEM_SHIP_TRACK                                   (Module.SO, "getSOItemShipTrack"),
	GET_SO_LIST                                              (Module.SO, "getSOList"),
	GET_SOS_NEEDED_ON                                        (Module.SO, "getOrdersNeededOn"),
	/**
	 * SO appears only in the constant name. The string is "isDuplicateNum".
	 */
	IS_DUPLICATE_SO_NUM                                      (Module.SO, "isDuplicateNum"),
	/**
	 * ISSUE_SO maps to "updateIssueSO", and ISSUE_SOS maps to "issueOrders".
	 */
	ISSUE_SO                                                 (Module.SO, "updateIssueSO"),
	ISSUE_SOS                                                (Module.SO, "issueOrders"),
	LIST_REGISTER                                            (Module.SO, "getListRegister"),
	/**
	 * The QL_ constants map to strings built around QuickList, for example "appendQuickList" and
	 * "loadAllQuickLists". "deleteQuickList" is a leading part of "deleteQuickListItems", so
	 * QL_DELETE needs an exact match.
	 */
	QL_APPEND                                                (Module.SO, "appendQuickList"),
	QL_AVAILABLE                                             (Module.SO, "getAvailableQuickLists"),
	QL_CREATE                                                (Module.SO, "createQuickList"),
	QL_DELETE                                                (Module.SO, "deleteQuickList"),
	QL_DELETE_ITEMS                                          (Module.SO, "deleteQuickListItems"),
	QL_LOAD_ALL                                              (Module.SO, "loadAllQuickLists"),
	/**
	 * The constant name does not match the method it calls, which is "updatePOSTransactions".
	 */
	SAVE_PAYMENTS                                            (Module.SO, "updatePOSTransactions"),
	SAVE_SO                                                  (Module.SO, "updateSO"),
	SAVE_SO_SEARCH                                           (Module.SO, "saveSoSearch"),
	SET_SO_DETAILS                                           (Module.SO, "setSODetails"),
	SO_HAS_SOMETHING_BEEN_POSTED                             (Module.SO, "hasSomethingBeenPosted"),
	/**
	 * The method name uses the short form "so2po".
	 */
	SO_TO_PO                                                 (Module.SO, "so2po"),
	UNISSUE_SO                                               (Module.SO, "unissueSO"),
	UPDATE_REGISTER                                          (Module.SO, "updateRegister"),
	VOID_SO                                                  (Module.SO, "voidSO"),
	
	/**
	 * TAX_RATE constants put the module first, as in TAX_RATE_DELETE_ITEM and
	 * TAX_RATE_UPDATE_ITEM, or inside, as in GET_TAX_RATE. "getTaxRate" is a leading part of
	 * "getTaxRateDetails", "getTaxRateList" and "getTaxRateTypeList".
	 */
	TAX_RATE_DELETE_ITEM                                     (Module.TAX_RATE, "deleteTaxRate"),
	GET_TAX_RATE                                             (Module.TAX_RATE, "getTaxRate"),
	GET_TAX_RATE_DETAILS                                     (Module.TAX_RATE, "getTaxRateDetails"),
	GET_TAX_RATE_LIST                                        (Module.TAX_RATE, "getTaxRateList"),
	GET_LIST_TAX_RATE                                        (Module.TAX_RATE, "getListTaxRate"),
	GET_TAX_RATE_TYPE_LIST                                   (Module.TAX_RATE, "getTaxRateTypeList"),
	TAX_RATE_UPDATE_ITEM                                     (Module.TAX_RATE, "updateTaxRate"),
	
	/**
	 * SAVE_TO maps to "saveTO" under TRANSFER_ORDER, while CONSIGNMENT_SAVE_TO maps to "saveXo"
	 * under CONSIGNMENT. The similar constant names lead to different modules and strings. "getTO"
	 * is a leading part of "getTOSearchList".
	 */
	SAVE_TO                                                  (Module.TRANSFER_ORDER, "saveTO"),
	TO_GET_SEARCH_LIST                                       (Module.TRANSFER_ORDER, "getTOSearchList"),
	DELETE_TO                                                (Module.TRANSFER_ORDER, "deleteTO"),
	GET_TO                                                   (Module.TRANSFER_ORDER, "getTO"),
	UNISSUE_TO                                               (Module.TRANSFER_ORDER, "unissueTO"),
	VOID_TO                                                  (Module.TRANSFER_ORDER, "voidTO"),
	CLOSE_SHORT_TO                                           (Module.TRANSFER_ORDER, "closeShortTO"),
	POPULATE_TO                                              (Module.TRANSFER_ORDER, "populateTO"),
	
	/**
	 * UOM has two uniqueness checks, "isCodeUnique" and "isNameUnique". GET_UOM uses mixed-case
	 * "getUom", while the other UOM strings that name it use upper-case UOM, such as
	 * "getUOMDetails" and "getListUOM".
	 */
	GET_UOM_DETAILS                                          (Module.UOM, "getUOMDetails"),
	UPDATE_UOM                                               (Module.UOM, "updateUOM"),
	DELETE_UOM                                               (Module.UOM, "deleteUOM"),
	UOM_IS_CODE_UNIQUE                                       (Module.UOM, "isCodeUnique"),
	UOM_IS_NAME_UNIQUE                                       (Module.UOM, "isNameUnique"),
	GET_UOM                                                  (Module.UOM, "getUom"),
	IS_CONVERSION_VALID                                      (Module.UOM, "isConversionValid"),
	UOM_GET_SEARCH_LIST                                      (Module.UOM, "getUOMSearchList"),
	LIST_UOM                                                 (Module.UOM, "getListUOM"),
	LIST_UOM_CONVERSION                                      (Module.UOM, "getListUOMConv"),
	
	/**
	 * "getGroupList" also belongs to CUSTOMER, and "getUserList" to USER. The module tells them
	 * apart.
	 */
	GET_USER_GROUP_LIST                                      (Module.USER_GROUP, "getGroupList"),
	GET_USER_GROUP_DETAILS                                   (Module.USER_GROUP, "getGroupDetails"),
	GET_USER_LIST                                            (Module.USER_GROUP, "getUserList"),
	GET_ALL_USER_GROUP_RIGHTS                                (Module.USER_GROUP, "getAllGroupRights"),
	/**
	 * "updateGroup" also belongs to LOCATION_GROUP.
	 */
	USER_GROUP_UPDATE_ITEM                                   (Module.USER_GROUP, "updateGroup"),
	/**
	 * "deleteGroup" is the USER_GROUP delete string. CUSTOMER's group delete uses
	 * "accountGroupDelete", so the two blocks share no delete string.
	 */
	USER_GROUP_DELETE_ITEM                                   (Module.USER_GROUP, "deleteGroup"),
	
	/**
	 * Every USER constant begins with USER_, but so do USER_GROUP_UPDATE_ITEM and
	 * USER_GROUP_DELETE_ITEM under USER_GROUP. name().startsWith("USER_") therefore picks up two
	 * extra constants, while getModule() does not.
	 */
	USER_AUTHENTICATE_USER                                   (Module.USER, "authenticateUser"),
	USER_BROADCAST_MESSAGE                                   (Module.USER, "broadcastMessage"),
	USER_DELETE_USER                                         (Module.USER, "deleteUser"),
	/**
	 * "getUserGroupList" is distinct from USER_GROUP's "getGroupList". Between USER and USER_GROUP
	 * the only shared string is "getUserList": for module USER it resolves to USER_GET_USER_LIST,
	 * and for USER_GROUP to GET_USER_LIST.
	 */
	USER_GET_GROUP_LIST                                      (Module.USER, "getUserGroupList"),
	USER_GET_USER_DETAILS                                    (Module.USER, "getUserDetails"),
	USER_GET_USER_LIST                                       (Module.USER, "getUserList"),
	USER_SET_PASSWORD                                        (Module.USER, "setPassword"),
	USER_UPDATE_USER                                         (Module.USER, "updateUser"),
	/**
	 * The constant says verify, but the method name is "verifyUserOverride".
	 */
	USER_VERIFY_USER                                         (Module.USER, "verifyUserOverride"),
	USER_GET_USER_OBJECTS                                    (Module.USER, "getUserObjects"),
	USER_GET_USER_ACCESS                                     (Module.USER, "getUserAccess"),
	/**
	 * "getListUser" and "getUserList" use the same two words in different order. They belong to
	 * two different constants in this block.
	 */
	USER_LIST_USER                                           (Module.USER, "getListUser"),
	USER_SET_MISSING_DATA                                    (Module.USER, "setMissingData"),
	
	/**
	 * GET_DEFAULT_EMAIL maps to "getEmailDefault" with the words reversed. GET_ADDRESS maps to
	 * "getAddress" under UTIL, not ADDRESS, whose own strings are "addAddress" and
	 * "getAddressList".
	 */
	GET_DEFAULT_EMAIL                                        (Module.UTIL, "getEmailDefault"),
	GET_ADDRESS                                              (Module.UTIL, "getAddress"),
	
	/**
	 * VENDOR repeats the address pair of COMPANY and CUSTOMER. SAVE_VENDOR_PART is here, while
	 * GET_VENDOR_PART_LIST, with "getVendorPartList", is under PART and GET_VENDOR_PART_IDS, with
	 * "getVendorPartIDs", is under PO.
	 */
	GET_VENDOR_ADDRESSES                                     (Module.VENDOR, "getVendorAddresses"),
	GET_VENDOR_ADDRESSES_OBJECTS                             (Module.VENDOR, "getVendorAddressesObjects"),
	GET_VENDOR_DETAILS                                       (Module.VENDOR, "getVendorDetails"),
	GET_VENDOR_LIST                                          (Module.VENDOR, "getVendorList"),
	DELETE_VENDOR_ITEM                                       (Module.VENDOR, "deleteVendor"),
	LIST_VENDORS                                             (Module.VENDOR, "getListVendors"),
	SAVE_VENDOR_PART                                         (Module.VENDOR, "saveVendorPart"),
	UPDATE_VENDOR_CURRENCY                                   (Module.VENDOR, "updateVendorCurrency"),
	UPDATE_VENDOR_ITEM                                       (Module.VENDOR, "updateVendor"),
	VENDOR_EXISTS                                            (Module.VENDOR, "vendorExists"),
	
	/**
	 * WORK_ORDER strings use Wo, as in "getWo", "saveWo" and "voidWo". "getWo" is a leading part
	 * of "getWoDetails", "getWoItemCosts" and "getWoSearchList", and "saveWo" is a leading part of
	 * "saveWoDetails", so each needs an exact match.
	 */
	GET_WO                                                   (Module.WORK_ORDER, "getWo"),
	GET_WO_DETAILS                                           (Module.WORK_ORDER, "getWoDetails"),
	GET_WO_ITEM_COSTS                                        (Module.WORK_ORDER, "getWoItemCosts"),
	GET_WO_SEARCH_LIST                                       (Module.WORK_ORDER, "getWoSearchList"),
	/**
	 * SAVE_ASSIGNED_USERS and START_WORK_ORDERS carry no WO in their constant names.
	 * Module.WORK_ORDER is what places them in this block.
	 */
	SAVE_ASSIGNED_USERS                                      (Module.WORK_ORDER, "saveAssignedUsers"),
	SAVE_WO                                                  (Module.WORK_ORDER, "saveWo"),
	SAVE_WO_DETAILS                                          (Module.WORK_ORDER, "saveWoDetails"),
	/**
	 * "saveWOSearch" uses upper-case WO, unlike the Wo in the other WORK_ORDER strings. SO's
	 * SAVE_SO_SEARCH uses "saveSoSearch" with mixed case.
	 */
	SAVE_WO_SEARCH                                           (Module.WORK_ORDER, "saveWOSearch"),
	START_WORK_ORDERS                                        (Module.WORK_ORDER, "startWorkOrders"),
	/**
	 * The comma before the semicolon is allowed by Java, so a new constant can be appended after
	 * it.
	 */
	VOID_WO                                                  (Module.WORK_ORDER, "voidWo"),;
	
	/**
	 * These are set once in the constructor and never changed afterwards. Only UNKNOWN leaves them
	 * null.
	 */
	private Module module;
	private String methodName;
	
	/**
	 * Enum constructors are always private. Every constant other than UNKNOWN passes a non-null
	 * module and method name.
	 */
	private MethodConst(Module module, String methodName) {
		// Both arguments are stored as given, with no validation. String is immutable, so keeping
		// the literal reference needs no copy. Each constant's pair is fixed once the enum class
		// initializes, since nothing here assigns the fields later.
		this.module = module;
		this.methodName = methodName;
	}
	
	/**
	 * Returns the module reference stored at construction. Grouping constants by this value
	 * collects every entry of a block, wherever it sits in the list and whatever its constant name
	 * says.
	 */
	public Module getModule() {
		return module;
	}
	
	/**
	 * This reads from module without a null check, so calling it on UNKNOWN throws
	 * NullPointerException.
	 */
	public String getModuleName() {
		// The name is fetched from Module.getName() on each call rather than stored in this enum.
		// CLONE_PO and GET_PO both read it from Module.PO, so whatever getName() returns applies
		// to every constant of that module.
		return module.getName();
	}
	
	public String getMethodName() {
		// Returns the literal from the constant's argument list unchanged. SO_TO_PO returns
		// "so2po" and SAVE_PAYMENTS returns "updatePOSTransactions", neither of which can be
		// derived from name().
		return methodName;
	}
	
}
