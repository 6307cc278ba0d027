/*
 * Holds one quick-list item as a table row: the constructor copies the ids and quantity from a
 * QuickListItemFpo and takes the part number, description, customer part number and active flag as
 * separate arguments. getData exposes six cells in a fixed column order, and setValueAt writes
 * back only the selection and quantity cells. An inactive item is marked unavailable, and
 * setSelected ignores changes while that flag is set.
 */
package com.peldatec.common.data.so;

import com.peldatec.util.Quantity;
import com.dortevia.fbdata.sales.QuickListItemFpo;
import com.jdc.components.TableRowData;

import java.io.Serializable;

public class QuickListRowData implements TableRowData, Serializable
{

 private int iD; // quicklist item id
 private int qlID; // quicklist id
 private int productID; //product id
 private Boolean selected; // copy checkbox
 private Quantity quantity;
 private String description;
 private String partNum;
 private String customerPartNum;
 private Boolean unavailable;

//Constructor*****************************************************************************
 public QuickListRowData(QuickListItemFpo quickListItemFpo, String partNum, String partDescription, boolean isActive, String customerPartNum) {
 
  this.iD = quickListItemFpo.getId();
  this.qlID = quickListItemFpo.getQListId();
  this.productID = quickListItemFpo.getProductId();

  // Every row starts unchecked, whether or not it is available.
  this.selected = false;
  this.quantity = quickListItemFpo.getQuantity();

  this.partNum = partNum;
  this.description = partDescription;
  
  this.customerPartNum = customerPartNum;

  
  // Stored as the inverse of isActive: an inactive product gives unavailable = true, which later
  // blocks setSelected.
  this.unavailable = !isActive;

 }

//getData ********************************************************************************
 public Object[] getData() {
  // These indexes define the column order, so setValueAt's columns 0 and 1 must stay the selection
  // and quantity cells.
  Object[] data = new Object[6];
  data[0] = selected;
  data[1] = quantity;
  data[2] = description;
  data[3] = partNum;
  data[4] = customerPartNum;
  data[5] = unavailable;
  return data;
 }

//getData ********************************************************************************
 public Object[] getData(int view) {
  // The view argument is ignored, so every view gets the same six cells.
  return getData();
 }

//getID **********************************************************************************
 public int getID() {
  return iD;
 }

//getSelected*******************************************************************************
 public Boolean getSelected() {
  return (selected);
 }
//setSelected
 public void setSelected(Boolean newValue) {
	// An unavailable row keeps its current selection, so an unchecked inactive item stays
	// unchecked.
	if (!unavailable) this.selected = newValue;

 }
//getQuantity*******************************************************************************
 public Quantity getQuantity() {
  return (quantity);
 }

 public String getPartNum() {
  return (partNum);
 }

 public String getCustomerPartNum() {
  return (customerPartNum);
 }

 public void setCustomerPartNum(String customerPartNum) {
  this.customerPartNum = customerPartNum;
 }

 public int getQlID() {
  return (qlID);
 }
// toString *******************************************************************************
 @Override
 public String toString() {
  StringBuilder rv = new StringBuilder("ID:");
  rv.append(iD);
  rv.append(" qlID:").append(qlID);
  rv.append(" qty:").append(quantity);
  rv.append(" description:").append(description);
  rv.append(" partnum:").append(partNum);
  // A null selection prints as false.
  rv.append(" selected:").append(selected == Boolean.TRUE ? "true" : "false");
  return ( rv.toString() );
 }
 // setValueAt
 public void setValueAt(int column, Object data) {

  // Columns other than 0 and 1 are ignored, and a value of the wrong type makes the cast throw
  // ClassCastException.
  if (column == 0)
   setSelected((Boolean) data);
  else if (column == 1) {
   setQuantity((Quantity) data); //qty

  }
 }

 // setValueAt
 public void setValueAt(int theView, int column, Object data) {
  // The view is ignored, as in getData(int).
  setValueAt(column, data);
 }

 public int getProductID() {
  return (productID);
 }

 public Boolean getUnavailable() {
	return unavailable;
}

public void setUnavailable(Boolean unavailable) {
	this.unavailable = unavailable;
}
 public void setQuantity(Quantity quantity) {
	 this.quantity = quantity;
 }


}
