/*
 * Each constant carries a display name, read through getName and put in place of %OBJECT% when
 * ExceptionMainUtil builds a message; the constant's own name, as ExceptionMain.toString prints
 * it, is what logs show.
 */
package com.dortevia.util.exception;

/**
 * What an {@link ExceptionMain} is about: the kind of record or part of the program that the
 * error concerns. Its name is put into the error's message.
 */
public enum CodeObjectConst {

    ACCOUNTING("Accounting"),
    ADDRESS("Address"),
    ADDRESS_CONTACT("Address Contact"),
    ADDRESS_COUNTRY("Country"),
    ADDRESS_COUNTRY_CODE("Country Code"),
    ADDRESS_STATE("State"),
    ADDRESS_STATE_CODE("State Code"),
    ASSOCIATED_PRICE("Associated Price"),
    ASSOCIATED_PRICE_TYPE("Associated Price Type"),
    BI_SCRIPT("BI Script"),
    /**
     * Empty name: for an error about BLANK whose text holds %OBJECT%, that word is left out, and
     * ExceptionMainUtil then drops any space left before punctuation.
     */
    BLANK(""),
    BOM("Bill of Materials"),
    BOM_ITEM_GROUP("BOM Item Group"),
    CARRIER("Carrier"),
    CARRIER_SERVICE("Carrier Service"),
    CARTON_TYPE("Carton Type"),
    COMPANY("Company"),
    CURRENCY("Currency"),
    CUSTOMER("Customer"),
    CUSTOMER_GROUP("Customer Group"),
    CUSTOMER_PART("Customer Part"),
    CUSTOM_LIST("Custom List"),
    DATABASE("Database"),
    DATA_EXPORT("Data Export"),
    DISCOUNT("Discount"),
    FOBPOINT("FOB Point"),
    HEIGHT("Height"),
    KIT("Kit"),
    KIT_ITEM("Kit Item"),
    LENGTH("Length"),
    LOCATION("Location"),
    LOCATION_GROUP("Location Group"),
    MANUFACTURE_ORDER("Manufacture Order"),
    MEMO("Memo"),
    ORDER_ITEM_TYPE("Order Item Type"),
    PART("Part"),
    PART_COST("Part Cost"),
    PART_TRACKING("Part Tracking"),
    PAYMENT_GATEWAY("Payment Gateway"),
    PAYMENT_METHOD("Payment Method"),
    PAYMENT_TERM("Payment Term"),
    PICK("Pick"),
    PICK_ITEM("Pick Item"),
    PIPELINE("Pipeline"),
    PRODUCT("Product"),
    PRODUCT_TREE("Product Tree"),
    PURCHASE_ORDER("Purchase Order"),
    PURCHASE_ORDER_ITEM("Purchase Order Item"),
    QBO("QuickBooks Online"),
    QB_CLASS("Class"),
    QB_EXPORT("QuickBooks"),
    QUICK_LIST("Quick List"),
    RECEIPT("Receipt"),
    RECEIPT_ITEM("Receipt Item"),
    RECKON("Reckon"),
    REGISTER("Register"),
    REPORT("Report"),
    REPORT_HELPER("Report Helper"),
    REPORT_TREE("Report Tree"),
    RMA("RMA"),
    SALES_ORDER("Sales Order"),
    SALES_ORDER_ITEM("Sales Order Item"),
    SERVER("Server"),
    SHIP("Shipment"),
    SHIPPING_TERM("Shipping Term"),
    SHIP_ITEM("Shipment Item"),
    SYSTEM("System"),
    SYS_PROPERTY("System Property"),
    TAX_AGENCY("Tax Agency"),
    TAX_CODE("Tax Code"),
    TAX_RATE("Tax Rate"),
    TRANSFER_ORDER("Transfer Order"),
    /**
     * Lower case because the name sits mid-sentence: NOT_FOUND with no cause message reads "The
     * record was not found.".
     */
    UNKNOWN("record"),
    UOM("UOM"),
    USER("User"),
    USER_GROUP("User Group"),
    USPS("USPS"),
    VENDOR("Vendor"),
    VENDOR_PART("Vendor Part"),
    WATCH("Watch"),
    WEIGHT("Weight"),
    WIDTH("Width"),
    WORK_ORDER_ASSIGNED_USER("Work Order Assigned User"),
    WORK_ORDER_ITEM("Work Order Item"),
    XERO("Xero"),
    XML("XML");

    /**
     * Holds the display text; distinct from Enum.name(), which gives the constant name such as
     * TAX_RATE.
     */
    private final String name;

    CodeObjectConst(String name) {
        this.name = name;
    }

    /**
     * The name shown in messages, e.g. "Tax Rate". {@link #BLANK} has none; it goes with errors
     * whose message is given whole.
     */
    public String getName() {
        // For example, TAX_RATE with DB_DUPLICATE and the argument "GST" gives "The Tax Rate GST
        // already exists.".
        return name;
    }
}
