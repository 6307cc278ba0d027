/*
 * Stand-in for com.dortevia.qbfc.jibx.ListDelTypeConst, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves. Its constants are values of the
 * qbXML ListDelType element for accounts and for the item lists.
 */
package com.dortevia.qbfc.jibx;

/**
 * The kind of a QuickBooks list record: an account or one of the item types. It names the lists a
 * deleted-list query covers and tells the type of an item found by an item query.
 */
public enum ListDelTypeConst {
    ACCOUNT("Account", "Account"),
    ITEM_DISCOUNT("ItemDiscount", "Discount"),
    ITEM_FIXED_ASSET("ItemFixedAsset", "Fixed Asset"),
    ITEM_GROUP("ItemGroup", "Group"),
    ITEM_INVENTORY("ItemInventory", "Inventory Part"),
    ITEM_INVENTORY_ASSEMBLY("ItemInventoryAssembly", "Inventory Assembly"),
    ITEM_NON_INVENTORY("ItemNonInventory", "Non-inventory Part"),
    ITEM_OTHER_CHARGE("ItemOtherCharge", "Other Charge"),
    ITEM_PAYMENT("ItemPayment", "Payment"),
    ITEM_SALES_TAX("ItemSalesTax", "Sales Tax Item"),
    ITEM_SALES_TAX_GROUP("ItemSalesTaxGroup", "Sales Tax Group"),
    ITEM_SERVICE("ItemService", "Service"),
    ITEM_SUBTOTAL("ItemSubtotal", "Subtotal");

    private final String value;
    private final String displayName;

    ListDelTypeConst(String value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    /**
     * The name QuickBooks shows for the type, e.g. "Other Charge".
     */
    public static String getDisplayName(ListDelTypeConst type) {
        return type.displayName;
    }

    /**
     * The item type of the record an item query returned, given by the selection of its
     * {@link ItemQueryRs.Choice} ({@link ItemQueryRs.Choice#stateChoiceListSelect()}); null when
     * the choice holds no record.
     */
    public static ListDelTypeConst convert(int choiceListSelect) {
        switch (choiceListSelect) {
            case ItemQueryRs.Choice.ITEM_SERVICE_RET_CHOICE:
                return ITEM_SERVICE;
            case ItemQueryRs.Choice.ITEM_NON_INVENTORY_RET_CHOICE:
                return ITEM_NON_INVENTORY;
            case ItemQueryRs.Choice.ITEM_OTHER_CHARGE_RET_CHOICE:
                return ITEM_OTHER_CHARGE;
            case ItemQueryRs.Choice.ITEM_INVENTORY_RET_CHOICE:
                return ITEM_INVENTORY;
            case ItemQueryRs.Choice.ITEM_INVENTORY_ASSEMBLY_RET_CHOICE:
                return ITEM_INVENTORY_ASSEMBLY;
            case ItemQueryRs.Choice.ITEM_FIXED_ASSET_RET_CHOICE:
                return ITEM_FIXED_ASSET;
            case ItemQueryRs.Choice.ITEM_SUBTOTAL_RET_CHOICE:
                return ITEM_SUBTOTAL;
            case ItemQueryRs.Choice.ITEM_DISCOUNT_RET_CHOICE:
                return ITEM_DISCOUNT;
            case ItemQueryRs.Choice.ITEM_PAYMENT_RET_CHOICE:
                return ITEM_PAYMENT;
            case ItemQueryRs.Choice.ITEM_SALES_TAX_RET_CHOICE:
                return ITEM_SALES_TAX;
            case ItemQueryRs.Choice.ITEM_SALES_TAX_GROUP_RET_CHOICE:
                return ITEM_SALES_TAX_GROUP;
            case ItemQueryRs.Choice.ITEM_GROUP_RET_CHOICE:
                return ITEM_GROUP;
            default:
                return null;
        }
    }

    /**
     * The value as qbXML writes it.
     */
    @Override
    public String toString() {
        return value;
    }
}
