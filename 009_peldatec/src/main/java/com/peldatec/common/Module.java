package com.peldatec.common;

import java.util.List;

/**
 * This enum defines list of ERP modules and their display name.
 */
public enum Module {

    /**
     * Display names must stay unique ignoring case, because getModule matches on them. Renaming
     * one breaks any lookup made with the old name.
     */
    ACCOUNTING("Accounting Integration"),
    ADDRESS("Address Module"),
    BI_REPORT("BI Report"),
    BI_EDITOR("BI Editor"),
    BOM("Bill of Materials"),
    CALENDAR("Calendar"),
    CARRIER("Carrier"),
    COMPANY("Company"),
    CONSIGNMENT("Consignment"),
    CURRENCY("Currency"),
    CUSTOM_FIELD("Custom Field"),
    CUSTOMER("Customer"),
    DASHBOARD("Dashboard"),
    /**
     * The display name "Data" differs from the constant name, so getModule finds this constant by
     * "Data", not by "DATA_EXPORT".
     */
    DATA_EXPORT("Data"),
    DISCOUNT("Discount"),
    EVE_MEMO("EveMemo"),
    HOME("Home"),
    IMAGE("Image"),
    IMPORT_EXPORT("Import / Export"),
    INTEGRATION("Integration"),
    INVENTORY("Inventory"),
    LOCATION("Location"),
    LOCATION_GROUP("Location Group"),
    MEMO("Memo"),
    MONITOR("Monitor"),
    MO("Manufacture Order"),
    MY_FISHBOWL("My Fishbowl"),
    PART("Part"),
    PAYMENT_GATEWAY("Payment Gateway"),
    PAYMENT_TERMS("Payment Terms"),
    PAYMENT_VIEWER("Payment Viewer"),
    PICK("Picking"),
    PLUGIN("Plugin"),
    PO("Purchase Order"),
    POS("Checkout"),
    PRICING("Pricing Rule"),
    PRODUCT("Product"),
    PROPERTY("Property"),
    QB_CLASS("Class"),
    RECEIVING("Receiving"),
    REPORTS("Reports"),
    REPORT_HELPER("Report Helpers"),
    REQUEST_PROCESSOR("RequestProcessor"),
    RMA("RMA"),
    SCHEDULE("Schedule"),
    SERVER("Server"),
    SETTINGS("Settings"),
    SHIP("Shipping"),
    SHIP_TERMS("Shipping Terms"),
    SO("Sales Order"),
    TAX_RATE("Tax Rate"),
    TRANSFER_ORDER("Transfer Order"),
    UOM("UOM"),
    UPS("UPS Ready"),
    USER("User"),
    USER_GROUP("User Group"),
    UTIL("Util Module"),
    VENDOR("Vendor"),
    WORK_ORDER("Work Order");

    private String name;

    Module(String name) {
        this.name = name;
    }

    /**
     * Gets the name of the module.
     *
     * @return The name of the module.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the name of this module. This method can be used in place of {@link #getName()}.
     *
     * @return The name of this module.
     */
    public String toString() {
        // This returns the display name, not the constant name, so Module.valueOf(m.toString())
        // generally fails. Use name() when round-tripping.
        return getName();
    }

    /**
     * The lookup compares against display names, not enum constant names, ignoring case. It
     * returns null when nothing matches, including for a null argument.
     */
    public static Module getModule(String moduleName) {
        for (Module module : Module.values()) {
            if (module.getName().equalsIgnoreCase(moduleName)) {
                return module;
            }
        }
        return null;
    }

    /**
     * Get the list of access rights for this module.
     *
     * @return The list of access rights for this module.
     */
    public List<AccessRights> getAccessRightList() {
        return AccessRights.getModuleRightsList(this);
    }

    /**
     * Get the array of access rights for this module.
     *
     * @return The array of access rights for this module.
     */
    public String[] getAccessRights() {
        return AccessRights.getAccessRightsList(this);
    }
}
