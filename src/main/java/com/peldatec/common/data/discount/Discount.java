/*
 * Wraps one DiscountFpo record and keeps it in step with the server through blocking EVEManager
 * request and reply events. The constructors either build a record locally from defaults or given
 * values, or wrap a record supplied by the caller. setID loads a record by id, save sends the
 * whole record and takes back the copy the server returns, and delete removes it by id. The
 * accessors all read and write that one shared record, and some setters normalise their input.
 * When save or delete fails, the reason is left in errorMessage.
 */
package com.peldatec.common.data.discount;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.eve.event.MesgConst;

import java.util.ArrayList;
import java.util.List;

public class Discount {
    private EVEManager eveManager;
    /**
     * Every accessor reads and writes this record. setID, save and delete replace it entirely, and
     * a failed setID lookup leaves it null.
     */
    private DiscountFpo discountFpo = new DiscountFpo();
    /**
     * Holds the text from the latest failed save or delete. It starts empty, and a later success
     * does not clear it.
     */
    private String errorMessage = "";

    /**
     * Builds the record locally with defaults that pass through the normalising setters. Nothing
     * reaches the server until save is called.
     */
    public Discount(EVEManager eveManager) {
        this.eveManager = eveManager;
        this.setName("New Discount");
        this.setTypeID(ItemAdjustTypeConst.PERCENTAGE.getId());
        this.setPercentage(new Percent("10%"));
    }

    /**
     * The record is kept exactly as given and skips the setter checks, so a negative amount or an
     * unlisted type id stays in it.
     */
    public Discount(EVEManager eveManager, DiscountFpo fpoIn) {
        this.eveManager = eveManager;
        discountFpo = fpoIn;
    }

    /**
     * Wraps each record in list order and gives them all the same manager. An empty list gives an
     * empty result.
     */
    public static List<Discount> getDiscounts(List<DiscountFpo> discountFpoList, EVEManager eveManager) {
        ArrayList<Discount> discounts = new ArrayList<Discount>(discountFpoList.size());
        for (DiscountFpo fpo : discountFpoList) {
            discounts.add(new Discount(eveManager, fpo));
        }
        return discounts;

    }

    /**
     * The values go through the setters. A null amount becomes zero, negative values flip to
     * positive, and an unlisted type becomes the percentage type.
     */
    public Discount(EVEManager eveManager, String name, int type, Money amount,
                    Percent percent) {
        this.eveManager = eveManager;
        this.setName(name);
        this.setTypeID(type);
        this.setAmount(amount);
        this.setPercentage(percent);
    }

    /**
     * An id of zero or below resets to a blank record and returns true without calling the server.
     * Any other id is fetched with a blocking request.
     */
    public boolean setID(int discountID) {
        if (discountID <= 0) { //new discount
            discountFpo = new DiscountFpo();
            return true;
        }
        EVEvent event = eveManager.createRequest(MethodConst.GET_DISCOUNT);
        event.add("keyDiscountID", discountID);
        event = eveManager.sendAndWait(event);
        // If the reply has no record key, the record becomes null and false is returned. The
        // accessors all read the record, so they can't be used until it is replaced.
        if (event.contains("keyDiscountRecord"))
            discountFpo = event.getRawObject("keyDiscountRecord", DiscountFpo.class);
        else
            discountFpo = null;
        // 201 is the error message type
        if (discountFpo == null && event.getMessageType() == MesgConst.MSG_EXCEPTION)
            UtilGui.showErrorMessageDialog(event.getString("errorMessage"), "Discount Error");
        return discountFpo != null;
    }

    public int getID() {
        return discountFpo.getId();
    }

    /**
     * Sends the whole record and blocks until the reply arrives. On success the record is swapped
     * for the returned one, so later reads see the server's copy.
     */
    public boolean save() {

        try {
            EVEvent event = eveManager.createRequest(MethodConst.DISCOUNT_SAVE);
            event.addRawObject("keyDiscountRecord", discountFpo);
            event = eveManager.sendAndWait(event);
            boolean b = false;
            // 102 is the success message type
            if (event.getMessageType() == MesgConst.MSG_RESPONSE) {
                discountFpo = event.getRawObject("keyDiscountRecord", DiscountFpo.class);
                b = true;
            } else {
                // Any reply other than a response counts as failure, and its error code chooses
                // between fixed text and the server's own message.
                int errorCode = event.getInt("errorCode");
                // 11 signals a duplicate name
                if (errorCode == 11) {
                    errorMessage = "The specified Discount Name already exists.  Please select another name.";
                    b = false;
                } else {
                    b = false;
                    errorMessage = event.getString("errorMessage");
                }
            }
            return b;
        } catch (ExceptionMainFree ex) {
            FBLogger.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Sends only the id. On success the record is replaced with a blank one, so this object no
     * longer holds the deleted discount's data.
     */
    public boolean delete() {
        boolean b = false;
        EVEvent event = eveManager.createRequest(MethodConst.DISCOUNT_DELETE);
        event.add("keyDiscountID", getID());
        EVEvent evn = eveManager.sendAndWait(event);
        switch (evn.getMessageType()) {
            case MesgConst.MSG_RESPONSE:
                b = true;
                discountFpo = new DiscountFpo();
                break;
            case MesgConst.MSG_EXCEPTION:
                b = false;
                int errorCode = evn.getInt("errorCode");
                // Codes 1 and 12 take their text from ErrorHandler, and any other code gets a
                // generic message. A reply type that is neither response nor exception returns
                // false and leaves errorMessage unchanged.
                switch (errorCode) {
                    case 1:
                    case 12:
                        errorMessage = ErrorHandler.getExceptionMsg(evn);
                        break;
                    default:
                        errorMessage = "Unable to delete Discount";
                }
        }
        return b;
    }

    /**
     * Reads all eleven fields in the order the DiscountRowData constructor takes them.
     */
    public DiscountRowData getRowData() {
        return new DiscountRowData(
                 getID(),
                 getName(),
                 getDescription(),
                 getTypeID(),
                 getAmount(),
                 getPercentage(),
                getTaxableFlag(),
                getTaxRateID(),
                getIncomeAccountID(),
                getExpenseAccountID(),
                getActiveFlag()
        );
    }

    public String getName() {
        return discountFpo.getName();
    }

    public void setName(String nameIn) {
        discountFpo.setName(nameIn);
    }

    public String getDescription() {
        return discountFpo.getDescription();
    }

    public void setDescription(String desc) {
        discountFpo.setDescription(desc);
    }

    public boolean getTaxableFlag() {
        return discountFpo.getTaxableFlag();
    }

    public void setTaxableFlag(boolean flag) {
        discountFpo.setTaxableFlag(flag);
    }

    public boolean getActiveFlag() {
        return discountFpo.getActiveFlag();
    }

    public void setActiveFlag(boolean flag) {
        discountFpo.setActiveFlag(flag);
    }

    public int getTypeID() {
        return discountFpo.getTypeId();
    }

    public void setTaxRateID(int id) {
        discountFpo.setTaxRateId(id);
    }

    public int getTaxRateID() {
        return discountFpo.getTaxRateId();
    }

    /**
     * Only the amount and percentage type ids are stored as given. Any other id is replaced with
     * the percentage id.
     */
    public void setTypeID(int type) {
        if (type != ItemAdjustTypeConst.AMOUNT.getId() && type != ItemAdjustTypeConst.PERCENTAGE.getId()) {
            type = ItemAdjustTypeConst.PERCENTAGE.getId();
        }
        discountFpo.setTypeId(type);
    }

    public Money getAmount() {
        return discountFpo.getAmount();
    }

    /**
     * A null amount becomes zero and a negative one is negated, so -5.00 is stored as 5.00.
     * Through this setter the stored amount is never negative.
     */
    public void setAmount(Money amount) {
        if(amount == null) {
            amount = new Money(0L);
        }
        if(amount.isNegative()) {
            amount = amount.negate();
        }
        discountFpo.setAmount(amount);
    }

    public Percent getPercentage() {
        return discountFpo.getPercentage();
    }

    /**
     * A negative percentage is negated the same way, so -10% is stored as 10%.
     */
    public void setPercentage(Percent percent) {
        if(percent.isNegative()) {
            percent = percent.negate();
        }
        discountFpo.setPercentage(percent);
    }

    public EVEManager getEveManager() {
        return eveManager;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getIncomeAccountID() {
        return discountFpo.getIncomeAsAccountId();
    }

    public void setIncomeAccountID(int newAccountID) {
        discountFpo.setIncomeAsAccountId(newAccountID);
    }

    public int getExpenseAccountID() {
        return discountFpo.getExpenseAsAccountId();
    }

    public void setExpenseAccountID(int newAccountID) {
        discountFpo.setExpenseAsAccountId(newAccountID);
    }
}
