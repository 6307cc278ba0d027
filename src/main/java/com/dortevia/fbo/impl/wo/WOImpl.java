/*
 * Holds a work order as serializable fields: header data, location, quantities, users, dates,
 * items and memos. The item list is the hub: finished-good and raw-good views, pickable items,
 * total finished-good cost and consume items are all computed from it on every call, in stored
 * order, and returned as new lists. getLocationID and getLocationGroupId read through the location
 * and fall back to 0 when none is set. isConfigurationValid checks every item's quantities for
 * sign and for whole-number units. getTableID tells memo storage which record type to file memos
 * under.
 */
package com.dortevia.fbo.impl.wo;

import com.dortevia.fbo.Location;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.User;
import com.dortevia.fbo.wo.WO;
import com.dortevia.fbo.wo.WOItem;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The {@link WO} held in plain fields; it travels to clients by serialization.
 */
public class WOImpl implements WO {

    private static final long serialVersionUID = 1L;

    private int id;
    private String num;
    private WOStatusConst status;
    private int moItemID;
    private Location location;
    private int customerID;
    private int priorityID;
    private int calCategoryId;
    private int qbClassID;
    private String qbClass;
    /**
     * The order-level quantities are whole numbers, unlike item quantities, which use Quantity and
     * may hold fractions.
     */
    private int qtyOrdered;
    private int qtyTarget;
    private int qtyScrapped;
    /**
     * Starts at Money.ZERO; getTotalCostFG computes its own total from the items and never updates
     * this field.
     */
    private Money cost = Money.ZERO;
    private String note;
    private User user;
    private List<User> assignedUsers = new ArrayList<>();
    private Date dateCreated;
    private Date dateScheduled;
    private Date dateScheduledToStart;
    private Date dateStarted;
    private Date dateFinished;
    private Date dateLastModified;
    /**
     * Starts empty, and setItems turns a null argument into a new empty list, so the derived views
     * can always iterate it after that setter.
     */
    private List<WOItem> items = new ArrayList<>();
    private List<Memo> memoList = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getNum() {
        return num;
    }

    @Override
    public void setNum(String num) {
        this.num = num;
    }

    @Override
    public WOStatusConst getStatus() {
        return status;
    }

    @Override
    public void setStatus(WOStatusConst status) {
        this.status = status;
    }

    @Override
    public int getMoItemID() {
        return moItemID;
    }

    @Override
    public void setMoItemID(int moItemID) {
        this.moItemID = moItemID;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public int getCustomerID() {
        return customerID;
    }

    @Override
    public void setCustomerID(int customerID) {
        this.customerID = customerID;
    }

    @Override
    public int getPriorityID() {
        return priorityID;
    }

    @Override
    public void setPriorityID(int priorityID) {
        this.priorityID = priorityID;
    }

    @Override
    public int getCalCategoryId() {
        return calCategoryId;
    }

    @Override
    public void setCalCategoryId(int calCategoryId) {
        this.calCategoryId = calCategoryId;
    }

    @Override
    public int getQbClassID() {
        return qbClassID;
    }

    @Override
    public void setQbClassID(int qbClassID) {
        this.qbClassID = qbClassID;
    }

    @Override
    public String getQbClass() {
        return qbClass;
    }

    @Override
    public void setQbClass(String qbClass) {
        this.qbClass = qbClass;
    }

    @Override
    public int getQtyOrdered() {
        return qtyOrdered;
    }

    @Override
    public void setQtyOrdered(int qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    @Override
    public int getQtyTarget() {
        return qtyTarget;
    }

    @Override
    public void setQtyTarget(int qtyTarget) {
        this.qtyTarget = qtyTarget;
    }

    @Override
    public int getQtyScrapped() {
        return qtyScrapped;
    }

    @Override
    public void setQtyScrapped(int qtyScrapped) {
        this.qtyScrapped = qtyScrapped;
    }

    @Override
    public Money getCost() {
        return cost;
    }

    @Override
    public void setCost(Money cost) {
        this.cost = cost;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public List<User> getAssignedUsers() {
        return assignedUsers;
    }

    @Override
    public void setAssignedUsers(List<User> assignedUsers) {
        this.assignedUsers = assignedUsers;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateScheduled() {
        return dateScheduled;
    }

    @Override
    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    @Override
    public Date getDateScheduledToStart() {
        return dateScheduledToStart;
    }

    @Override
    public void setDateScheduledToStart(Date dateScheduledToStart) {
        this.dateScheduledToStart = dateScheduledToStart;
    }

    @Override
    public Date getDateStarted() {
        return dateStarted;
    }

    @Override
    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    @Override
    public Date getDateFinished() {
        return dateFinished;
    }

    @Override
    public void setDateFinished(Date dateFinished) {
        this.dateFinished = dateFinished;
    }

    @Override
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public List<WOItem> getItems() {
        return items;
    }

    @Override
    public List<Memo> getMemoList() {
        return memoList;
    }

    @Override
    public void setMemoList(List<Memo> memoList) {
        // Stores the list as given, null included; unlike setItems, there is no fallback to an
        // empty list, so callers of getMemoList must handle null after a null is set here.
        this.memoList = memoList;
    }

    @Override
    public void setItems(List<WOItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    @Override
    public void addItem(WOItem item) {
        // Appends without any check, so each call adds one entry to every view derived from the
        // items.
        items.add(item);
    }

    @Override
    public int getLocationID() {
        // Reads through the location on every call, so a newly set location shows at once; with no
        // location, both this and getLocationGroupId return 0.
        return location == null ? 0 : location.getLocationID();
    }

    @Override
    public int getLocationGroupId() {
        return location == null ? 0 : location.getLocationGroupID();
    }

    @Override
    public List<WOItem> getItemsFinishedGoods() {
        List<WOItem> finishedGoods = new ArrayList<>();
        for (WOItem item : items) {
            // Each view keeps an item only by its own flag, so an item that is neither a finished
            // nor a raw good appears in neither list.
            if (item.isFinishedGood()) {
                finishedGoods.add(item);
            }
        }
        return finishedGoods;
    }

    @Override
    public List<WOItem> getItemsRawGoods() {
        List<WOItem> rawGoods = new ArrayList<>();
        for (WOItem item : items) {
            if (item.isRawGood()) {
                rawGoods.add(item);
            }
        }
        return rawGoods;
    }

    @Override
    public List<WOItem> getPickableItems() {
        List<WOItem> pickableItems = new ArrayList<>();
        for (WOItem item : getItemsRawGoods()) {
            // Builds on the raw-good view, then keeps items that have a part id above zero and a
            // pick item type marked pickable; a null pick item type counts as not pickable.
            if (item.getPartId() > 0 && item.getPickItemType() != null && item.getPickItemType().isPickable()) {
                pickableItems.add(item);
            }
        }
        return pickableItems;
    }

    @Override
    public Money getTotalCostFG() {
        Money total = Money.ZERO;
        for (WOItem item : getItemsFinishedGoods()) {
            // Items with a null cost are skipped; with no finished goods, or none that has a cost,
            // the total is Money.ZERO. For example, costs of 10.00, 2.50 and null give 12.50.
            if (item.getCost() != null) {
                total = total.add(item.getCost());
            }
        }
        return total;
    }

    @Override
    public List<ConsumeItem> getConsumeItems() {
        List<ConsumeItem> consumeItems = new ArrayList<>();
        for (WOItem item : items) {
            // Flattens each item's consume items into one new list, item by item; an item whose
            // list is null adds nothing.
            if (item.getConsumeItems() != null) {
                consumeItems.addAll(item.getConsumeItems());
            }
        }
        return consumeItems;
    }

    @Override
    public boolean isConfigurationValid() {
        for (WOItem item : items) {
            // The amounts to fulfill, used and scrapped are checked alike, and a null amount is
            // skipped rather than failed.
            Quantity[] quantities = {item.getQtyToFulfill(), item.getQtyUsed(), item.getQtyScrapped()};
            UOM uom = item.getUOM();
            for (Quantity quantity : quantities) {
                if (quantity == null) {
                    continue;
                }
                // An amount fails if it is below zero, or if the item's unit allows only whole
                // amounts and the amount has a fraction. For example, 2.5 fails for an integral
                // unit, passes for any other unit, and -1 always fails. An item with no unit is
                // checked only for sign.
                if (quantity.isNegative() || (uom != null && uom.isIntegral() && !quantity.isIntegral())) {
                    return false;
                }
            }
        }
        // True when no item broke a rule, which includes an order with no items.
        return true;
    }

    /**
     * Memos of a work order are stored under the WO record type.
     */
    @Override
    public int getTableID() {
        return RecordTypeConst.WO.getId();
    }
}
