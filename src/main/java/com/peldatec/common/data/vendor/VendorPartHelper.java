package com.peldatec.common.data.vendor;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One vendor-part row for table views; getData, getColumnNames, getColumnWidths and
 * getColumnClasses must stay in the same column order for each view.
 */
public class VendorPartHelper implements TableRowData, Serializable {
    public static final int VIEW_VENDOR = 1;
    public static final int VIEW_PART = 2;
    public static final int VIEW_POITEM = 3;

    private String vendorName;
    private String partNum;
    private String vendorPartNum;
    private String partDescription;
    private String uomName;
    private Date lastDate;
    private boolean defaultFlag;
    private Money lastCost = Money.moneyZero;
    private int leadTime;
    private int uomId;
    private int vendorId;
    private int partId;
    private int id;
    private Quantity qtyMin = Quantity.quantityZero;

    private boolean shouldDelete;

    /**
     * Used only by clone, which fills every field through setData.
     */
    private VendorPartHelper() {
    }

    public VendorPartHelper(int id, int vendorId, int partId) {
        this.id = id;
        this.vendorId = vendorId;
        this.partId = partId;
    }

    /**
     * Sets data from the object
     *
     * @param fromVPH Other VendorPartHelper
     */
    public void setData(VendorPartHelper fromVPH) {
        // Copies field references; Money, Quantity and Date objects are shared with the source,
        // not duplicated.
        this.vendorName = fromVPH.vendorName;
        this.partNum = fromVPH.partNum;
        this.vendorPartNum = fromVPH.vendorPartNum;
        this.partDescription = fromVPH.partDescription;
        this.uomName = fromVPH.uomName;
        this.lastDate = fromVPH.lastDate;
        this.defaultFlag = fromVPH.defaultFlag;
        this.lastCost = fromVPH.lastCost;
        this.leadTime = fromVPH.leadTime;
        this.uomId = fromVPH.uomId;
        this.vendorId = fromVPH.vendorId;
        this.partId = fromVPH.partId;
        this.id = fromVPH.id;
        this.shouldDelete = fromVPH.shouldDelete;
        this.qtyMin = fromVPH.qtyMin;
    }

    /**
     * @return Returns the id.
     */
    public int getID() {
        return id;
    }

    /**
     * @return Returns the vendorId.
     */
    public int getVendorId() {
        return vendorId;
    }

    /**
     * @param vendorId The vendorId to set.
     */
    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    /**
     * @return Returns the partId.
     */
    public int getPartId() {
        return partId;
    }

    /**
     * @param partId The partId to set.
     */
    public void setPartId(int partId) {
        this.partId = partId;
    }

    /**
     * @return Returns the vendorName.
     */
    public String getVendorName() {
        return vendorName;
    }

    /**
     * @param vendorName The vendorName to set.
     */
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    /**
     * @return Returns the partNum.
     */
    public String getPartNum() {
        return partNum;
    }

    /**
     * @param partNum The partNum to set.
     */
    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    /**
     * @return Returns the vendorPartNum.
     */
    public String getVendorPartNum() {
        return vendorPartNum;
    }

    /**
     * @param vendorPartNum The vendorPartNum to set.
     */
    public void setVendorPartNum(String vendorPartNum) {
        this.vendorPartNum = vendorPartNum;
    }

    /**
     * @return Returns the partDescription.
     */
    public String getPartDescription() {
        return partDescription;
    }

    /**
     * @param partDescription The partDescription to set.
     */
    public void setPartDescription(String partDescription) {
        this.partDescription = partDescription;
    }

    /**
     * @return Returns the lastDate.
     */
    public Date getLastDate() {
        return lastDate;
    }

    /**
     * @param lastDate The lastDate to set.
     */
    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    /**
     * @return Returns the defaultFlag.
     */
    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    /**
     * @param defaultFlag The defaultFlag to set.
     */
    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    /**
     * @return Returns the lastCost.
     */
    public Money getLastCost() {
        return lastCost;
    }

    /**
     * @param lastCost The lastCost to set.
     */
    public void setLastCost(Money lastCost) {
        this.lastCost = lastCost;
    }

    /**
     * @return Returns the leadTime.
     */
    public int getLeadTime() {
        return leadTime;
    }

    /**
     * @param leadTime The leadTime to set.
     */
    public void setLeadTime(int leadTime) {
        this.leadTime = leadTime;
    }

    /**
     * @return Returns the uomId.
     */
    public int getUomId() {
        return uomId;
    }

    /**
     * @param uomId The uomId to set.
     */
    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    /**
     * @return Returns the uomName.
     */
    public String getUomName() {
        return uomName;
    }

    /**
     * @param uomName The uomName to set.
     */
    public void setUomName(String uomName) {
        this.uomName = uomName;
    }

    /**
     * @return Returns the shouldDelete.
     */
    public boolean isShouldDelete() {
        return shouldDelete;
    }

    /**
     * @param shouldDelete The shouldDelete to set.
     */
    public void setShouldDelete(boolean shouldDelete) {
        this.shouldDelete = shouldDelete;
    }

    /**
     * @return Returns the qtyMin.
     */
    public Quantity getQtyMin() {
        return qtyMin;
    }

    /**
     * @param qtyMin The qtyMin to set.
     */
    public void setQtyMin(Quantity qtyMin) {
        this.qtyMin = qtyMin;
    }

    /**
     * Returns the first VendorPartHelper matching the vendor, part and UOM.
     *
     * @param items    List of VendorPartHelper objects
     * @param vendorID A vendor Id
     * @param partID   A part Id
     * @param uomID    A UOM Id
     * @return the matching VendorPartHelper, or null if none matches
     */
    public static VendorPartHelper getBestPrice(List items, int vendorID, int partID, int uomID) {
        if (items == null) {
            return null;
        }

        for (Object item : items) {
            VendorPartHelper vph = (VendorPartHelper) item;
            if (vph.getVendorId() == vendorID && vph.getPartId() == partID && vph.getUomId() == uomID) {
                return vph;
            }
        }
        return null;
    }

    /**
     * Gets the default vendor part helper.
     *
     * @param vendorPartHelpers Vendor part helper collection
     * @param vendorID          vendor ID
     * @param partID            part ID
     * @param uomId             UOM id
     * @return the vendor part helper if found, otherwise null
     */
    public static VendorPartHelper getVendorPartHelper(List vendorPartHelpers, int vendorID, int partID, Integer uomId) {
        if (vendorPartHelpers == null) {
            return null;
        }

        VendorPartHelper vendorPartHelper = null;
        VendorPartHelper defaultVendorPartHelper = null;

        for (Object item : vendorPartHelpers) {
            VendorPartHelper vph = (VendorPartHelper) item;
            if (vph.getVendorId() == vendorID && vph.getPartId() == partID) {
                if (uomId != null) {
                    if (uomId.intValue() == vph.getUomId()) {
                        return vph;
                    }
                } else {
                    if (vph.isDefaultFlag()) // get the default one
                    {
                        defaultVendorPartHelper = vph;
                    }

                    if (vendorPartHelper == null) {
                        vendorPartHelper = vph;
                    } // just for the beginning
                }
            }
        }

        if (defaultVendorPartHelper != null) {
            return defaultVendorPartHelper;
        } else {
            return vendorPartHelper;
        }
    }

    /**
     * Gets the row data.
     *
     * @return the array of objects
     */
    public Object[] getData() {

        // Ten columns in the default-view order used by getColumnNames(-1 or any unknown view).
        return new Object[]{getPartNum(), getVendorName(), getVendorPartNum(), getLastCost().toFullString(),
                getUomName(), getLastDate(), getLeadTime(), isDefaultFlag(), getPartDescription(), getQtyMin()};
    }

    /**
     * Gets the row data for the view.
     *
     * @param view View to use
     * @return the array of objects
     */
    public Object[] getData(int view) {
        Object[] row;

        switch (view) {
            case VIEW_VENDOR:
                row = new Object[]{
                        getPartNum(), getVendorPartNum(), getLastCost().toFullString(), getUomName(),
                        getLastDate(), getLeadTime(), getPartDescription(), getQtyMin()
                };
                break;
            case VIEW_PART:
            case VIEW_POITEM:
                row = new Object[]{
                        getVendorName(), getVendorPartNum(), getLastCost().toFullString(), getUomName(),
                        getLastDate(), getLeadTime(), isDefaultFlag(), getQtyMin()
                };
                break;
            default:
                row = getData();
                break;
        }
        return row;
    }

    /**
     * Method required by TableRowData interface. Does nothing for this object.
     */
    public void setValueAt(int column, Object data) {
        // do nothing
    }

    /**
     * Sets the value for the column for the view.
     *
     * @param view   View to use
     * @param column Which column to set (whole number starting at 0)
     * @param data   New data for the cell
     */
    public void setValueAt(int view, int column, Object data) {
        switch (view) {
            case VIEW_VENDOR:
                // Column indexes follow the VIEW_VENDOR row layout; only vendor part number and
                // last cost are editable there.
                if (column == 1) {
                    // this is "Vendor part num"
                    setVendorPartNum((String) data);
                } else if (column == 2) {
                    // this is "Last cost"
                    if (data instanceof String) {
                        // probably empty, can't parse
                        return;
                    }
                    setLastCost((Money) data);
                }
                break;
            case VIEW_PART:
                // In VIEW_PART, column 6 is the default flag; VIEW_POITEM and other views ignore
                // edits.
                if (column == 1) {
                    // this is "Vendor part num"
                    setVendorPartNum((String) data);
                } else if (column == 6) {
                    // this is "Default flag"
                    setDefaultFlag(((Boolean) data).booleanValue());
                }
                break;
        }
    }

    /**
     * Gets the column widths for the particular view.
     *
     * @param view View to use
     * @return the column widths
     */
    public static int[] getColumnWidths(int view) {
        switch (view) {
            case VIEW_VENDOR:
                return new int[]{120, 120, 80, 60, 100, 70, 300, 60};
            case VIEW_PART:
                return new int[]{120, 120, 80, 60, 100, 70, 60, 60};
            case VIEW_POITEM:
                return new int[]{150, 120, 80, 60, 100, 60, 60, 60};
            default:
                return new int[]{120, 120, 80, 60, 100, 70, 60, 150, 120, 60};
        }
    }

    /**
     * Gets the column classes for the particular view.
     *
     * @param view View to use
     * @return the column classes
     */
    public static Class[] getColumnClasses(int view) {
        Class[] row;

        switch (view) {
            case VIEW_VENDOR:
                // One class for each of the eight VIEW_VENDOR columns, in the same order as
                // getData.
                row = new Class[]{
                        String.class, String.class, Float.class, String.class, Date.class, Integer.class, String.class, Quantity.class
                };
                break;
            case VIEW_PART:
            case VIEW_POITEM:
                row = new Class[]{
                        String.class, String.class, Float.class, String.class, Date.class, Integer.class, Boolean.class, Quantity.class
                };
                break;
            default:
                row = new Class[]{
                        String.class, String.class, String.class, Float.class, String.class, Date.class, Integer.class, Boolean.class, String.class, Quantity.class
                };
                break;
        }
        return row;
    }

    /**
     * Gets the column names for the particular view.
     *
     * @param view View to use
     * @return the column names
     */
    public static String[] getColumnNames(int view) {
        switch (view) {
            case VIEW_VENDOR:
                return new String[]{"Part Number", "Vendor Number", "Last Cost", "UOM", "Last Date", "Lead Time", "Description", "Min Qty"};
            case VIEW_PART:
                return new String[]{"Vendor", "Number", "Last Cost", "UOM", "Last Date", "Lead Time", "Default", "Min Qty"};
            case VIEW_POITEM:
                return new String[]{"Vendor", "Vendor Number", "Last Cost", "UOM", "Last Date", "Lead Time", "Default", "Min Qty"};
            default:
                return new String[]{
                        "Part Number", "Vendor", "Vendor Number", "Last Cost", "UOM", "Last Date", "Lead Time", "Default", "Description", "Min Qty"
                };
        }
    }


    /**
     * Returns a copy of this object.
     */
    @Override
    public VendorPartHelper clone() {
        // Returns an independent helper whose mutable field objects are shared with the original.
        VendorPartHelper vph = new VendorPartHelper();

        vph.setData(this);

        return vph;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        final VendorPartHelper that = (VendorPartHelper) o;

        // Compares every field except id, so two rows with different ids but identical data are
        // equal.
        if (defaultFlag != that.defaultFlag)
            return false;
        if (leadTime != that.leadTime)
            return false;
        if (uomId != that.uomId)
            return false;
        if (vendorId != that.vendorId)
            return false;
        if (partId != that.partId)
            return false;
        if (shouldDelete != that.shouldDelete)
            return false;

        if (vendorName != null ? !vendorName.equals(that.vendorName) : that.vendorName != null)
            return false;
        if (partNum != null ? !partNum.equals(that.partNum) : that.partNum != null)
            return false;
        if (vendorPartNum != null ? !vendorPartNum.equals(that.vendorPartNum) : that.vendorPartNum != null)
            return false;
        if (partDescription != null ? !partDescription.equals(that.partDescription) : that.partDescription != null)
            return false;
        if (uomName != null ? !uomName.equals(that.uomName) : that.uomName != null)
            return false;
        if (lastDate != null ? !lastDate.equals(that.lastDate) : that.lastDate != null)
            return false;
        if (qtyMin != null ? !qtyMin.equals(that.qtyMin) : that.qtyMin != null)
            return false;
        return lastCost != null ? lastCost.equals(that.lastCost) : that.lastCost == null;
    }

    @Override
    public int hashCode() {
        // Just use the three id's for the hash
        return getPartId() + (getVendorId() << 8) + (getUomId() << 16);
    }

}
