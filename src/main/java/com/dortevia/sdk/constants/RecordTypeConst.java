/*
 * Resolves record types from a stored table id, a table or constant name, or a module name, and
 * returns the facts other records need about each type. getConst(int) is the base lookup, and
 * getModuleNameForCustomFields builds on it. getRecordTypeForCustomField and getRecordTypeForMemo
 * filter by the customFields or memos flag before matching the module name. Every lookup is a
 * linear scan in declaration order that returns null on a miss, so the first matching constant
 * wins.
 */
package com.dortevia.sdk.constants;

/**
 * Record types: the tables whose records other records point to by table id and record id
 * (memos, custom fields, images, tracking, links, inventory log entries). The id is the table id
 * stored in those rows; the ids of the older tables are those of the tablereference table, the
 * ids of the tables added since are the hash code of the table name. The module name is the name
 * the record type goes by in import and export files; the custom field module name is the client
 * module whose access rights cover the record type's custom fields.
 */
public enum RecordTypeConst {
    BOM(97728, "bom", "Bill of Materials", true, false, "Bill of Materials"),
    /**
     * Ids are arbitrary ints and may be negative; nothing here derives them, so an id must be
     * copied exactly as it is stored.
     */
    BOM_INSTRUCTION_ITEM(-1606370591, "bominstructionitem", "Bill of Materials Instruction", true, false, "Bill of Materials"),
    BOM_ITEM(322343754, "bomitem", "Bill of Materials Item", true, false, "Bill of Materials"),
    CARRIER(1975209460, "carrier", "Carrier", false, true, null),
    COMPANY(-776196226, "company", "Company", false, true, null),
    CUSTOMER(2142022944, "customer", "Customer", true, true, "Customer"),
    INVENTORY_LOG(-1081854656, "inventorylog", "Inventory Log", false, false, null),
    LOCATION(-1559972096, "location", "Location", true, false, "Location"),
    MO(3490, "mo", "Manufacture Order", false, true, null),
    MO_ITEM(-1068636235, "moitem", "Manufacture Order Item", false, false, null),
    PART(-2003201472, "part", "Part", true, true, "Part"),
    PART_COST(1056061312, "partcost", "Part Cost", false, false, null),
    PICK(3440673, "pick", "Picking", true, true, "Picking"),
    PICK_ITEM(-1515431424, "pickitem", "Picking Item", false, false, null),
    PO(397076832, "po", "Purchase Order", true, true, "Purchase Order"),
    PO_ITEM(-1200586080, "poitem", "Purchase Order Item", true, false, "Purchase Order"),
    POST(3446944, "post", "Post", false, false, null),
    PRODUCT(97022306, "product", "Product", true, true, "Product"),
    RECEIPT(-2001398668, "receipt", "Receiving", false, false, null),
    RECEIPT_ITEM(1259138490, "receiptitem", "Receiving Item", false, false, null),
    RMA(1424804368, "rma", "RMA", true, false, "RMA"),
    RMA_ITEM(-183091242, "rmaitem", "RMA Item", false, false, null),
    SHIP(-2018340896, "ship", "Shipping", true, false, "Shipping"),
    SHIP_ITEM(1555030112, "shipitem", "Shipping Item", false, false, null),
    SO(1012013120, "so", "Sales Order", true, true, "Sales Order"),
    SO_ITEM(1002104832, "soitem", "Sales Order Item", true, false, "Sales Order"),
    SYS_USER(-104438700, "sysuser", "User", true, true, "User"),
    TAG(258481720, "tag", "Tag", false, false, null),
    USER_GROUP(-1426569332, "usergroup", "User Group", false, true, null),
    VENDOR(-850561568, "vendor", "Vendor", true, true, "Vendor"),
    WO(-1031383360, "wo", "Work Order", true, true, "Work Order"),
    WO_INSTRUCTION(1189586614, "woinstruction", "Work Order Instruction", true, false, "Work Order"),
    WO_ITEM(-355941248, "woitem", "Work Order Item", false, false, null),
    XO(605251168, "xo", "Transfer Order", true, true, "Transfer Order"),
    XO_ITEM(378289056, "xoitem", "Transfer Order Item", false, false, null);

    private final int id;
    private final String tableName;
    /**
     * Used both in import and export and by the two module-name lookups. For item types it differs
     * from the custom field module: PO_ITEM has "Purchase Order Item" here but "Purchase Order" as
     * its customFieldModuleName.
     */
    private final String moduleName;
    private final boolean customFields;
    /**
     * Has no getter; only getRecordTypeForMemo reads it.
     */
    private final boolean memos;
    /**
     * In the listed constants this is null exactly where customFields is false, which is how
     * getModuleNameForCustomFields returns null for tables without custom fields.
     */
    private final String customFieldModuleName;

    RecordTypeConst(int id, String tableName, String moduleName, boolean customFields, boolean memos,
            String customFieldModuleName) {
        this.id = id;
        this.tableName = tableName;
        this.moduleName = moduleName;
        this.customFields = customFields;
        this.memos = memos;
        this.customFieldModuleName = customFieldModuleName;
    }

    public int getId() {
        return id;
    }

    /**
     * The table name as the SQL of the company database spells it, e.g. "soitem".
     */
    public String getTableName() {
        return tableName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public boolean hasCustomFields() {
        return customFields;
    }

    /**
     * Returns the record type with the given table id, or null when no record type has it.
     */
    public static RecordTypeConst getConst(int id) {
        for (RecordTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the record type named by its table name or its constant name (e.g. "soitem" or
     * "SO_ITEM"), ignoring case, or null when the text names none.
     */
    public static RecordTypeConst getConst(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        for (RecordTypeConst value : values()) {
            // Module names are not matched here: "sales order" gives null, while "so" or "SO"
            // gives SO and "so_item" gives SO_ITEM.
            if (value.tableName.equalsIgnoreCase(trimmed) || value.name().equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the record type with custom fields whose module name matches, ignoring case, or null
     * when none does.
     */
    public static RecordTypeConst getRecordTypeForCustomField(String moduleName) {
        for (RecordTypeConst value : values()) {
            // The flag is tested first, so a type that has the module name but no custom fields,
            // such as COMPANY for "Company", gives null. A null moduleName also gives null,
            // because equalsIgnoreCase(null) is false.
            if (value.customFields && value.moduleName.equalsIgnoreCase(moduleName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the record type with memos whose module name matches, ignoring case, or null when
     * none does.
     */
    public static RecordTypeConst getRecordTypeForMemo(String moduleName) {
        for (RecordTypeConst value : values()) {
            // LOCATION has custom fields but no memos, so getRecordTypeForMemo("Location") gives
            // null while getRecordTypeForCustomField("Location") gives LOCATION.
            if (value.memos && value.moduleName.equalsIgnoreCase(moduleName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the name of the client module whose access rights cover the custom fields of the
     * table with the given id (an item table shares its order's module), or null when the table
     * has no custom fields.
     */
    public static String getModuleNameForCustomFields(int tableId) {
        // For example, the id of SO_ITEM finds SO_ITEM, whose customFieldModuleName is "Sales
        // Order". The id of TAG finds TAG, whose value is null, and an unknown id also gives null.
        RecordTypeConst recordType = getConst(tableId);
        return recordType == null ? null : recordType.customFieldModuleName;
    }
}
