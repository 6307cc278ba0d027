/*
 * Holds a manufacture order as serializable fields: header data, cost, dates, custom fields, its
 * work orders and memos, and its lines as a flat list of MOItem. The lines form a tree only
 * through each line's parent item id. getChildren, isConfigurationValid and findItem each scan
 * that list in full. isConfigurationValid checks every variable-quantity line against the per-unit
 * limits of its bill item. getTableID tells memo storage which record type to file memos under.
 */
package com.dortevia.fbo.impl.wo;

import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.WO;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The {@link MO} held in plain fields; it travels to clients by serialization.
 */
public class MOImpl implements MO {

    private static final long serialVersionUID = 1L;

    private int id;
    private String num;
    private MOStatusConst status;
    private int revision;
    private int soId;
    private SalesOrder so;
    private LocationGroup locGroup;
    private String note;
    private String url;
    private int qbClassID;
    private String qbClass;
    private String userName;
    /**
     * Starts at Money.ZERO, so a new order reports a zero cost rather than null.
     */
    private Money cost = Money.ZERO;
    private double percentComplete;
    private Date dateCreated;
    private Date dateIssued;
    private Date dateScheduled;
    private Date dateCompleted;
    private Date dateLastModified;
    /**
     * Ascending key order for a new order; setCustomFieldMap replaces the map with the one given.
     */
    private Map<Integer, JsonCustomField> customFieldMap = new TreeMap<>();
    /**
     * Kept flat; parent and child lines are linked only by each MOItem's parent item id.
     */
    private List<MOItem> items = new ArrayList<>();
    private List<WO> workOrders = new ArrayList<>();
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
    public MOStatusConst getStatus() {
        return status;
    }

    @Override
    public void setStatus(MOStatusConst status) {
        this.status = status;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public void setRevision(int revision) {
        this.revision = revision;
    }

    @Override
    public int getSOID() {
        return soId;
    }

    @Override
    public void setSOID(int soId) {
        this.soId = soId;
    }

    @Override
    public SalesOrder getSO() {
        return so;
    }

    @Override
    public void setSO(SalesOrder so) {
        this.so = so;
    }

    @Override
    public LocationGroup getLocGroup() {
        return locGroup;
    }

    @Override
    public void setLocGroup(LocationGroup locGroup) {
        this.locGroup = locGroup;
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
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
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
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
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
    public double getPercentComplete() {
        return percentComplete;
    }

    @Override
    public void setPercentComplete(double percentComplete) {
        this.percentComplete = percentComplete;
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
    public Date getDateIssued() {
        return dateIssued;
    }

    @Override
    public void setDateIssued(Date dateIssued) {
        this.dateIssued = dateIssued;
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
    public Date getDateCompleted() {
        return dateCompleted;
    }

    @Override
    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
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
    public Map<Integer, JsonCustomField> getCustomFieldMap() {
        return customFieldMap;
    }

    @Override
    public void setCustomFieldMap(Map<Integer, JsonCustomField> customFieldMap) {
        this.customFieldMap = customFieldMap;
    }

    @Override
    public List<MOItem> getItems() {
        return items;
    }

    @Override
    public void setItems(List<MOItem> items) {
        this.items = items;
    }

    @Override
    public List<WO> getWorkOrders() {
        return workOrders;
    }

    @Override
    public void setWorkOrders(List<WO> workOrders) {
        this.workOrders = workOrders;
    }

    @Override
    public List<Memo> getMemoList() {
        return memoList;
    }

    @Override
    public void setMemoList(List<Memo> memoList) {
        // No list means no memos (a duplicated order carries none).
        this.memoList = memoList == null ? new ArrayList<>() : memoList;
    }

    @Override
    public void addAllItems(List<MOItem> items) {
        // Appends to the current list rather than replacing it, so calling it twice with the same
        // lines adds them twice; a null argument adds nothing.
        if (items != null) {
            this.items.addAll(items);
        }
    }

    @Override
    public List<MOItem> getChildren(int parentItemId) {
        // Returns a new list on each call, with lines in stored order; passing 0 gives the top
        // lines.
        List<MOItem> children = new ArrayList<>();
        for (MOItem item : items) {
            if (item.getParentItemID() == parentItemId) {
                children.add(item);
            }
        }
        return children;
    }

    @Override
    public boolean isConfigurationValid() {
        for (MOItem item : items) {
            BOMItem bomItem = item.getBomItem();
            // Only lines made from a bill item with a variable quantity and a set quantity are
            // checked; every other line passes.
            if (bomItem == null || !bomItem.isVariableQty() || item.getQtyToFulfill() == null) {
                continue;
            }
            MOItem parent = findItem(item.getParentItemID());
            // The per-unit amount needs a parent with an amount above zero to divide by; without
            // one the line is skipped rather than failed, which also avoids dividing by zero.
            if (parent == null || parent.getQtyToFulfill() == null || !parent.getQtyToFulfill().greaterThanZero()) {
                continue;
            }
            // Worked example: a line to fulfill 12 under a parent to fulfill 4 gives 3 per unit;
            // with min 2 and max 5 it passes, with max 2 or min 4 it fails.
            Quantity qtyPerUnit = item.getQtyToFulfill().divide(parent.getQtyToFulfill());
            // A missing limit counts as zero. A zero minimum rejects only negative amounts, and
            // the test below reads a zero maximum as no upper limit.
            Quantity min = bomItem.getQtyMin() == null ? Quantity.ZERO : bomItem.getQtyMin();
            Quantity max = bomItem.getQtyMax() == null ? Quantity.ZERO : bomItem.getQtyMax();
            // The first line outside its limits ends the scan with false.
            if (qtyPerUnit.lessThan(min) || (max.greaterThanZero() && qtyPerUnit.greaterThan(max))) {
                return false;
            }
        }
        // True means no checked line broke a limit, which includes an order with no lines.
        return true;
    }

    /**
     * Linear search by id that returns the first match; it returns null when no line has that id,
     * and the caller then skips the line.
     */
    private MOItem findItem(int itemId) {
        for (MOItem item : items) {
            if (item.getID() == itemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Memos of a manufacture order are stored under the MO record type.
     */
    @Override
    public int getTableID() {
        return RecordTypeConst.MO.getId();
    }
}
