/*
 * Holds one transfer order item as a table row. It is filled either positionally through setData
 * or from a TransferOrderItem through setToItem. Once an item is attached, most setters also write
 * their value through to that item. getData exposes eight display columns and leaves out the id,
 * typeId and statusId.
 */
package com.peldatec.common.data.to;

import com.peldatec.util.Quantity;
import com.dortevia.fbo.orders.TransferOrderItem;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOItemTypeConst;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.util.Date;

/**
 * TOItemRowData is a container for transfer order items in tables.
 */
public class TOItemRowData implements TableRowData, Serializable
{
/*****************************************************************************************
 * Members of this object.
 */
private int    			id;
private int    			lineNum;
private String 			partNum;
private String 			partDesc;
private Quantity 		qty;
private String 			uom;
private int    			typeId;
private String 			type;
private int    			statusId;
private String 			status;
private Date            dateScheduled;
/**
 * When non-null, the setters for id, lineNum, partNum, partDesc, qty, typeId, statusId and
 * dateScheduled forward to this item; uom, type and status stay local.
 */
private TransferOrderItem	toItem;
/*****************************************************************************************
 * Methods of this object.
 */
/**
 * Set the data object of this TOItemRowData with an array of objects.
 * 
 * @param data Array of objects that fit the signature of TOItemRowData.
 */
public void setData(Object[] data)
{
	// Expects at least eleven elements in this order: id, lineNum, partNum, partDesc, qty, uom,
	// typeId, type, statusId, status, dateScheduled. Unboxing makes a null at index 0, 1, 6 or 8
	// throw NullPointerException. Nothing is forwarded to toItem here.
	id				= ((Integer)data[0]).intValue();
	lineNum			= ((Integer)data[1]).intValue();
	partNum			= (String) data[2];
	partDesc		= (String) data[3];
	qty				= (Quantity) data[4];
	uom				= (String)data[5];
	typeId			= ((Integer)data[6]).intValue();
	type			= (String) data[7];
	statusId		= ((Integer)data[8]).intValue();
	status			= (String)data[9];
	dateScheduled	= (Date) data[10];
}

/**
 * Get the data for this transfer order item.
 * 
 * @return The line number, part, description, qty, uom, type, status and date scheduled.
 */
public Object[] getData( )
{
	// Column 0 is lineNum, not id. qty is turned into a double, so a null qty throws here.
	return new Object[]{lineNum, partNum, partDesc, qty.doubleValue(), uom, type, status, dateScheduled };
}

/**
 * The view argument is ignored, so every view gets the same eight columns.
 */
public Object[] getData(int view)
{
	return getData( );
}

public String toString( )
{
	StringBuilder sb = new StringBuilder( );
	sb.append("ID:\t").append(id);
	sb.append("\nlineNum:\t").append(lineNum);
	sb.append("\npartNum:\t").append(partNum);
	sb.append("\npartDesc:\t").append(partDesc);
	sb.append("\nqty:\t").append(qty);
	sb.append("\nuom:\t").append(uom);
	sb.append("\ntype:\t").append(type);
	sb.append("\nstatus:\t").append(status);
	sb.append("\ndateScheduled:\t").append(dateScheduled);
	return sb.toString( );
}

/**
 * Cell edits from the table are discarded; only the typed setters change the row.
 */
public void setValueAt(int column, Object data){ }

public void setValueAt(int view, int column, Object data){ }

public int getID()
{
	return id;
}

public void setID(int id)
{
	this.id = id;
	if (null != toItem) toItem.setTransferOrderItemID(id);
}

public int getLineNum()
{
	return lineNum;
}

public void setLineNum(int lineNum)
{
	this.lineNum = lineNum;
	if (null != toItem) toItem.setLineItem(lineNum);
}

public String getPartNum()
{
	return partNum;
}

public void setPartNum(String partNum)
{
	this.partNum = partNum;
	// The part number is stored in the item's line-number field, matching how setToItem reads it
	// back.
	if (null != toItem) toItem.setLineNumber(partNum);
}

public String getPartDesc()
{
	return partDesc;
}

public void setPartDesc(String partDesc)
{
	this.partDesc = partDesc;
	if (null != toItem) toItem.setLineDescription(partDesc);
}

public Quantity getQty()
{
	return qty;
}

public void setQty(Quantity qty)
{
	this.qty = qty;
	if (null != toItem) toItem.setQuantityToFulfill(qty);
}

public String getUom()
{
	return uom;
}

public void setUom(String uom)
{
	// Unlike most setters, the unit of measure is not written to toItem.
	this.uom = uom;
}

public int getTypeId()
{
	return typeId;
}

public void setTypeId(int typeId)
{
	this.typeId = typeId;
	// The display name is looked up from the type constant and overwrites any earlier setType
	// value, so a later setType call wins.
	type = TOItemTypeConst.getConstant(typeId).getName();
	if (null != toItem) toItem.setTypeID(typeId);
}

public String getType()
{
	return type;
}

public void setType(String type)
{
	this.type = type;
}

public int getStatusId()
{
	return statusId;
}

public void setStatusId(int statusId)
{
	this.statusId = statusId;
	// As with type, status text comes from the constant for this id and replaces any value given
	// to setStatus.
	status = TOItemStatusConst.getConstant( statusId ).getName();
	if (null != toItem) toItem.setStatusID(statusId);
}

public String getStatus()
{
	return status;
}

public void setStatus(String status)
{
	this.status = status;
}

public Date getDateScheduled()
{
	return dateScheduled;
}

public void setDateScheduled(Date dateScheduled)
{
	this.dateScheduled = dateScheduled;
	if (null != toItem) toItem.setDateScheduled(dateScheduled);
}

public TransferOrderItem getToItem()
{
	return toItem;
}

public void setToItem(TransferOrderItem toItem)
{
	this.toItem = toItem;
	// A null item throws here after toItem is already assigned. Every row field is then refreshed
	// from the item, with uom taken as the code of its unit.
	this.id = toItem.getTransferOrderItemID();
	this.lineNum = toItem.getLineItem();
	this.partNum = toItem.getLineNumber();
	this.partDesc = toItem.getLineDescription();
	this.qty = toItem.getQuantityToFulfill();
	this.uom = toItem.getUOM().getCode();
	this.typeId = toItem.getTypeID();
	this.type = toItem.getType();
	this.statusId = toItem.getStatusID();
	this.status = toItem.getStatusString();
	this.dateScheduled = toItem.getDateScheduled();
}

}
