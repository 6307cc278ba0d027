package com.peldatec.common;

import java.util.List;

/**
 * The modules of the program, each with its display name.
 */
public enum FishbowlModule {
    /**
     * Display names double as lookup keys for getModule, so each must stay unique ignoring case.
     */
    ACCOUNTING     ("Accounting Integration"),
    ADDRESS        ("Address Module"),
    BI_REPORT      ("BI Report"),
    BI_EDITOR      ("BI Editor"),
    BOM            ("Bill of Materials"),
    CALENDAR       ("Calendar"),
    CARRIER        ("Carrier"),
    COMPANY        ("Company"),
    CONSIGNMENT    ("Consignment"),
    CURRENCY       ("Currency"),
    CUSTOM_FIELD   ("Custom Field"),
    CUSTOMER       ("Customer"),
    DASHBOARD_USER ("User Dashboard"),
    DASHBOARD_COMPANY ("Company Dashboard"),
    DASHBOARD_INVENTORY ("Inventory Dashboard"),
    DASHBOARD_MANUFACTURING ("Manufacturing Dashboard"),
    DASHBOARD_PRODUCTION_SCHEDULING ("Production Scheduling"),
    DASHBOARD_PURCHASING ("Purchasing Dashboard"),
    DASHBOARD_SALES ("Sales Dashboard"),
    DATA_EXPORT    ("Data"),
    DISCOUNT       ("Discount"),
    EVE_MEMO       ("EveMemo"),
    HOME           ("Home"),
    IMAGE          ("Image"),
    IMPORT_EXPORT  ("Import / Export"),
    INTEGRATION    ("Integration"),
    INVENTORY      ("Inventory"),
    LOCATION       ("Location"),
    LOCATION_GROUP ("Location Group"),
    MEMO           ("Memo"),
    MONITOR        ("Monitor"),
    MO             ("Manufacture Order"),
    MY_FISHBOWL    ("MyFishbowl"),
    PART           ("Part"),
    FISHBOWL_PAYMENTS ("Fishbowl Payments"),
    PAYMENT_TERMS  ("Payment Terms"),
    PAYMENT_VIEWER ("Payment Viewer"),
    PICK           ("Picking"),
    PLUGIN         ("Plugin"),
    PO             ("Purchase Order"),
    POS            ("Checkout"),
    PRICING        ("Pricing Rule"),
    PRODUCT        ("Product"),
    PROPERTY       ("Property"),
    QB_CLASS       ("Class"),
    RECEIVING      ("Receiving"),
    REPORTS        ("Reports"),
    REPORT_HELPER  ("Report Helpers"),
    REQUEST_PROCESSOR  ("RequestProcessor"),
    RMA            ("RMA"),
    SCHEDULE       ("Schedule"),
    SERVER         ("Server"),
    SERVER_ADMINISTRATION  ("Server Administration"),
    SETTINGS       ("Settings"),
    SHIP           ("Shipping"),
    SHIP_TERMS     ("Shipping Terms"),
    SO             ("Sales Order"),
    TAX_RATE       ("Tax Rate"),
    TRANSFER_ORDER ("Transfer Order"),
    UOM            ("UOM"),
    USER           ("User"),
    USER_GROUP     ("User Group"),
    UTIL           ("Util Module"),
    VENDOR         ("Vendor"),
    WORK_ORDER     ("Work Order");

    // Display name of the module
    private String name;

    private FishbowlModule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Takes a name value String and returns the FishbowlModule associated with
     * it.
     *
     * @param moduleName A string denoting the name of a FishbowlModule.
     * @return The module requested or null if not found.
     */
    public static FishbowlModule getModule(String moduleName) {
        // Linear case-insensitive scan; a null moduleName matches nothing and yields null.
        for (FishbowlModule module : values()) {
            if (module.getName().equalsIgnoreCase(moduleName)) {
                return module;
            }
        }

        return null;
    }

    /**
     * @return Returns a list of rights which are associated with this module.
     */
    public List<AccessRights> getAccessRightList() {
        // Rights come from AccessRights keyed by this module.
        return AccessRights.getModuleRightsList(this);
    }

    /**
     * @return Returns a list of rights names which are associated with this module.
     */
    public String[] getAccessRights() {
        return AccessRights.getAccessRightsList(this);
    }
}
