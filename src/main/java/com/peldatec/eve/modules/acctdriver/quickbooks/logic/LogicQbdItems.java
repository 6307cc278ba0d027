/*
 * Makes sure a named discount, subtotal or other-charge item exists in the accounting company
 * file, and creates it if it is absent. ensureItemExists validates the type, looks the name up
 * through checkItemExists, and then does one of three things: returns, calls addItem, or throws
 * when an existing item has a different type. addItem picks one of three build methods to assemble
 * the add request. It sends the request over the shared connection manager and turns a null
 * response or a non-success status into an FBException. Every item created here carries the same
 * fixed description, and discount and other-charge items also post to the caller's account.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.GenericListRef;
import com.dortevia.qbfc.jibx.ItemQueryRq;
import com.dortevia.qbfc.jibx.ItemQueryRs;
import com.dortevia.qbfc.jibx.ListDelTypeConst;
import com.dortevia.qbfc.jibx.ListQueryWithOwnerID;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.SalesOrPurchase;
import com.dortevia.qbfc.jibx.base.RequestBase;
import com.dortevia.qbfc.jibx.base.ResponseBase;
import com.dortevia.qbfc.jibx.discounts.ItemDiscountAdd;
import com.dortevia.qbfc.jibx.discounts.ItemDiscountAddRq;
import com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeAdd;
import com.dortevia.qbfc.jibx.itemothercharge.ItemOtherChargeAddRq;
import com.dortevia.qbfc.jibx.itemsubtotal.ItemSubtotalAdd;
import com.dortevia.qbfc.jibx.itemsubtotal.ItemSubtotalAddRq;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.util.logging.AccountingLogger;

public class LogicQbdItems {

    private NexusConnectionManager nexus;
    private String nonTaxableSalesTaxCodeRef;
    /**
     * Fixed description put on every item this class creates. Subtotal and discount items carry it
     * as ItemDesc, while other-charge items carry it inside their SalesOrPurchase block.
     */
    private String itemDesc = "DO NOT MODIFY. Required by Fishbowl.";

    /**
     * The tax code list ID is used only for other-charge items, and only when sales-tax tracking
     * is switched on.
     */
    public LogicQbdItems(NexusConnectionManager nexus, String nonTaxableSalesTaxCodeRef) {
        this.nexus = nexus;
        this.nonTaxableSalesTaxCodeRef = nonTaxableSalesTaxCodeRef;
    }

    public void ensureItemExists(String itemName, AsAccountFpo asAccountFpo, ListDelTypeConst itemType) throws FBException {
        // A null or empty name is a no-op, so callers can pass an unset name without checking
        // first, and no lookup or add is sent.
        if (Util.isEmpty(itemName)) {
            return;
        }

        AccountingLogger.debug("Checking item - " + itemName);

        // Only these three types are accepted. The check runs before any request, so addItem's
        // default branch can only ever see ITEM_OTHER_CHARGE.
        if (itemType != ListDelTypeConst.ITEM_DISCOUNT && itemType != ListDelTypeConst.ITEM_SUBTOTAL && itemType != ListDelTypeConst.ITEM_OTHER_CHARGE) {
            throw new FBException("Asking for an item type we're not prepared to handle.");
        }

        ItemQueryRs.Choice itemRet = checkItemExists(itemName);

        // A null result means the name lookup did not succeed, which is taken to mean the item is
        // absent.
        if (itemRet == null) {
            addItem(itemName, asAccountFpo, itemType);
            return;
        }

        // An existing item of the requested type needs nothing. Existing items are never changed,
        // so a type mismatch ends in the exception below. For example, asking for a discount item
        // named X when X already exists as a subtotal throws.
        if (ListDelTypeConst.convert(itemRet.stateChoiceListSelect()) == itemType) {
            return;
        }

        String itemTypeName = ListDelTypeConst.getDisplayName(itemType);

        String message = "Fishbowl is not able to modify items once they have been added to QuickBooks. " +
                "Go to QuickBooks and change the item type associated with the item named '" + itemName + "' to '" + itemTypeName + "'.";
        throw new FBException(message);
    }

    /**
     * Check to see if the item already exists
     *
     * @param itemName
     * @return Will be null if the item doesn't exist, otherwise it will be one of the options
     */
    private ItemQueryRs.Choice checkItemExists(String itemName) {
        ItemQueryRq itemQueryRq = new ItemQueryRq(new ListQueryWithOwnerID(itemName));

        QBXML request = new QBXML(itemQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML response = nexus.send(request);

        ItemQueryRs itemQueryRs = response.getResponse(ItemQueryRs.class);
        // Any non-success status, including the one returned when no item matches, is reported as
        // null. On success only the first returned choice is used.
        if (QbStatusConst.SUCCESS.equalsId(itemQueryRs.getStatusCode())) {
            return itemQueryRs.getChoice(0);
        } else {
            return null;
        }
    }

    private void addItem(String itemName, AsAccountFpo asAccountFpo, ListDelTypeConst itemType) throws FBException {
        AccountingLogger.debug("Adding item - " + itemName);

        RequestBase rb;
        switch (itemType) {
            case ITEM_DISCOUNT:
                rb = buildDiscountItem(itemName, asAccountFpo);
                break;
            case ITEM_SUBTOTAL:
                rb = buildSubtotalItem(itemName);
                break;
            default:
                rb = buildOtherItem(itemName, asAccountFpo);
                break;
        }

        QBXML request = new QBXML(rb, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
        QBXML response = nexus.send(request);

        // A null response means nothing came back from the send, so the item can't be assumed to
        // exist.
        if (response == null) {
            throw new FBException("Unable to add a needed item. (" + itemName + ")");
        }

        ResponseBase responseBase = response.getResponse(ResponseBase.class);

        // The status message from the add response becomes the exception text.
        if (!QbStatusConst.SUCCESS.equalsId(responseBase.getStatusCode())) {
            throw new FBException(responseBase.getStatusMessage());
        }
    }

    private ItemOtherChargeAddRq buildOtherItem(String itemName, AsAccountFpo asAccountFpo) {
        ItemOtherChargeAddRq itemOtherChargeAddRq = new ItemOtherChargeAddRq();

        ItemOtherChargeAdd itemOtherCharge = new ItemOtherChargeAdd();
        itemOtherChargeAddRq.setItemOtherChargeAdd(itemOtherCharge);
        itemOtherCharge.setName(itemName);

        // The sales tax code is attached only when the tax-tracking system property is true;
        // otherwise the request leaves it unset.
        boolean isTrackingSalesTax = SystemPropertyConst.TAX_RATE_TRACKING_SALES_TAX.getBoolean();
        if (isTrackingSalesTax) {
            itemOtherCharge.setSalesTaxCodeRef(new GenericListRef(nonTaxableSalesTaxCodeRef));
        }

        SalesOrPurchase salesOrPurchase = new SalesOrPurchase();
        itemOtherCharge.setSalesOrPurchase(salesOrPurchase);

        salesOrPurchase.setDesc(itemDesc);

        // The item posts to the caller's account, identified by its accounting list ID.
        salesOrPurchase.setAccountRef(new GenericListRef());
        salesOrPurchase.getAccountRef().setListID(asAccountFpo.getAccountingId());

        return itemOtherChargeAddRq;
    }

    private ItemSubtotalAddRq buildSubtotalItem(String itemName) {
        ItemSubtotalAddRq itemSubtotalAddRq = new ItemSubtotalAddRq();

        ItemSubtotalAdd itemSubtotal = new ItemSubtotalAdd();
        itemSubtotalAddRq.setItemSubtotalAdd(itemSubtotal);
        itemSubtotal.setName(itemName);

        // Subtotal items take no account, so asAccountFpo is not needed on this path.
        itemSubtotal.setItemDesc(itemDesc);

        return itemSubtotalAddRq;
    }

    private ItemDiscountAddRq buildDiscountItem(String itemName, AsAccountFpo asAccountFpo) {
        ItemDiscountAddRq itemDiscountAddRq = new ItemDiscountAddRq();

        ItemDiscountAdd itemDiscount = new ItemDiscountAdd();
        itemDiscountAddRq.setItemDiscountAdd(itemDiscount);
        itemDiscount.setName(itemName);

        itemDiscount.setItemDesc(itemDesc);

        // Like other-charge items, discount items post to the caller's account by its list ID.
        itemDiscount.setAccountRef(new GenericListRef());
        itemDiscount.getAccountRef().setListID(asAccountFpo.getAccountingId());

        return itemDiscountAddRq;
    }

}
