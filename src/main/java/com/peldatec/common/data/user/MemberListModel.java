package com.peldatec.common.data.user;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model of Comparable members that is kept sorted by natural order unless sorting is turned
 * off. memberItems may be null, which reads as empty.
 */
public class MemberListModel extends AbstractListModel
{
/* ----------------------------------------------------------------------------------------------------------------
 * Private members to this class.
 */
private List<Comparable> memberItems = null;
private boolean sorted = true;

/*----------------------------------------------------------------------------------------------------------------
 * Methods to this object.
 */
protected List<Comparable> getMemberItems()
{
   return memberItems;
}

protected void setMemberItems(List<Comparable> memberItems)
{
   this.memberItems = memberItems;
}

public void setItems(List<Object> newItems)
{
     //Clear list, then take the sizes and set the new list
     clear();
     int newLen = ((null == newItems) ? 0 : newItems.size());
     int oldLen = ((null ==  memberItems) ? 0 : memberItems.size());
     checkNull();
     //Add new items (if any)
     if (null != newItems){
         for (Object o : newItems){
             memberItems.add((Comparable<Object>)o);
         }
     }
     maybeSort();
     //Fire events
     if (newLen > oldLen) {
         fireIntervalAdded(this, oldLen, newLen-1);
     } else if (newLen < oldLen) {
         fireIntervalRemoved(this, newLen, oldLen-1);
     }
     if (oldLen > 0 && newLen > 0) {
         fireContentsChanged(this, 0, newLen-1);
     }
}

/**
 * Sort the member items in place if the {@link #isSorted()} flag is set.
 */
private void maybeSort( )
{
   //If item should be sorted, sort them.
   if (isSorted() && memberItems != null){
       // A null comparator means natural order, so every member must be mutually Comparable or
       // sort throws.
       memberItems.sort(null);
   }
}

/**
 * Clear the contents of the list
 */
public void clear()
{
   int oldLen = (memberItems == null) ? 0 : memberItems.size();
   // Dropping the list, rather than emptying it, also stops a caller-provided list from being
   // changed later.
   memberItems = null;
   if (oldLen > 0) {
       fireIntervalRemoved(this,0,oldLen-1);
   }
}

/**
 * Remove an item from the list.
 *
 * @param index The index of the item that should be removed
 * @return The removed object
 */
public Object removeItem(int index)
{
   // Throws if the list is null or the index is out of range.
   Object item = memberItems.get( index );
   memberItems.remove( index );
   // The contents-changed event spans from the removed index to the new size, so it covers every
   // shifted row.
   fireContentsChanged( this , index , memberItems.size( ) );
   fireIntervalRemoved( this , memberItems.size( ) , memberItems.size( ) );
   return item;
}

/**
 * Remove an item from the list (via the object)
 *
 * @param itemObj The object to execute the removal method against.
 * @return The actual item being removed from the list.
 */
public Object removeItem(Object itemObj)
{
   Comparable item = (Comparable)itemObj;
   checkNull();
   // Returns null and fires nothing when the item is absent; otherwise it removes the first equal
   // item.
   return memberItems.contains(item) ? removeItem(memberItems.indexOf(item)) : null;
}

/**
 * @param item The item to locate in the list.
 * @return the actual item in the list matching the object specified.
 */
public Object getItem(Object item)
{
   Object foundItem = null;
   if ( memberItems != null && item != null )
   {
       for ( Object curItem : memberItems )
       {
           if ( curItem.equals( item ) )
           {
               foundItem = curItem;
               break;
           }
       }
   }
   return foundItem;
}

/**
 * Remove all contents from the list.
 *
 * @return An object array of the contents being removed.
 */
public Object[] removeAll()
{
   checkNull();
   Object[] removed = memberItems.toArray();
   clear();
   return removed;
}

/**
 * Add an item to the list.
 *
 * @param item THe object to add to the member items list.
 */
public void addItem(Object item)
{
   int oldLen;
   if (memberItems == null)
   {
       memberItems = new ArrayList<Comparable>();
       oldLen = 0;
   }
   else
   {
       oldLen = memberItems.size();
   }
   // Sorting after the add may move existing rows, so all old rows are reported as changed and the
   // new last slot as added.
   memberItems.add((Comparable)item);
   maybeSort();
   if (oldLen > 0) {
       fireContentsChanged(this,0,oldLen-1);
   }
   fireIntervalAdded(this,oldLen,oldLen);
}

/**
 * Add all items in an array to the list.
 *
 * @param newItems The items to add.
 */
public void addItems(Object[] newItems)
{
   checkNull();
   int oldLen = memberItems.size();
   // An empty array fires an interval of oldLen to oldLen-1, so listeners get an empty range. A
   // null array throws.
   for (Object item : newItems) {
       memberItems.add((Comparable)item);
   }
   maybeSort();
   if (oldLen > 0) {
       fireContentsChanged(this,0,oldLen-1);
   }
   fireIntervalAdded(this,oldLen,memberItems.size()-1);
}

/**
 * @return The size of member items.
 */
public int getSize()
{
    return (memberItems == null) ? 0 : memberItems.size();
}

/**
 * @param idx The index of the item to retrieve.
 * @return The item at the specified index of the member items.
 */
public Object getElementAt(int idx)
{
    // Throws when the list is null, even though getSize reports 0.
    return memberItems.get(idx);
}

/**
 * @return A copy of the members of the list.
 */
public List<Object> getMemberList()
{
    checkNull();
    // Callers get a copy, so changing it does not affect the model and fires no events.
    return new ArrayList<Object>(memberItems);
}

/**
 * @return The {@link #sorted} parameter.
 */
public boolean isSorted()
{
   return sorted;
}

/**
 * @param sorted The {@link #sorted} parameter to set.  The list of
 * member items will automatically be sorted when this is set to true
 */
public void setSorted(boolean sorted)
{
   boolean wasSorted = isSorted();
   this.sorted = sorted;
   // Sorts only when switching from unsorted to sorted; fires no event, so views must refresh
   // themselves.
   if ( !wasSorted )
   {
       maybeSort();
   }
}

/**
 * Check that a new, fresh list is created if the member items are null.
 */
private void checkNull( )
{
   if ( null == memberItems )
   {
       memberItems = new ArrayList<Comparable>( );
   }
}

}
