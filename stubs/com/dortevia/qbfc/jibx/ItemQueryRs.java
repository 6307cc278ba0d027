/*
 * Stand-in for com.dortevia.qbfc.jibx.ItemQueryRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves. It is the answer to a query of
 * the items of every type.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an item query: one choice per item found, each holding the record of one item
 * type.
 */
public class ItemQueryRs extends ResponseRetCountBase {

    private final List<Choice> choiceList = new ArrayList<>();

    /**
     * The choice at the index, or null past the end of the list.
     */
    public Choice getChoice(int index) {
        return index < choiceList.size() ? choiceList.get(index) : null;
    }

    /**
     * One item found by the query. Which item type it is shows in its selection, one of the
     * *_RET_CHOICE values (see {@link ListDelTypeConst#convert(int)}).
     */
    public static class Choice {

        public static final int ITEM_SERVICE_RET_CHOICE = 0;
        public static final int ITEM_NON_INVENTORY_RET_CHOICE = 1;
        public static final int ITEM_OTHER_CHARGE_RET_CHOICE = 2;
        public static final int ITEM_INVENTORY_RET_CHOICE = 3;
        public static final int ITEM_INVENTORY_ASSEMBLY_RET_CHOICE = 4;
        public static final int ITEM_FIXED_ASSET_RET_CHOICE = 5;
        public static final int ITEM_SUBTOTAL_RET_CHOICE = 6;
        public static final int ITEM_DISCOUNT_RET_CHOICE = 7;
        public static final int ITEM_PAYMENT_RET_CHOICE = 8;
        public static final int ITEM_SALES_TAX_RET_CHOICE = 9;
        public static final int ITEM_SALES_TAX_GROUP_RET_CHOICE = 10;
        public static final int ITEM_GROUP_RET_CHOICE = 11;

        /**
         * No item record is held.
         */
        private static final int CHOICE_NONE_SELECTED = -1;

        private int choiceListSelect = CHOICE_NONE_SELECTED;

        /**
         * Which item type the choice holds.
         */
        public int stateChoiceListSelect() {
            return choiceListSelect;
        }
    }
}
