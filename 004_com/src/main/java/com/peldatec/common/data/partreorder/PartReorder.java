/*
 * Keeps a part's reorder levels, one per location group, and shapes them into table rows. fillList
 * builds the levels from stored records, naming group ID 0 company wide and other groups from a
 * name map. getTableData filters them by scope, addReorderLevel accepts unsaved levels for groups
 * not already covered, and updateAllLGReorderLevels replaces every level with copies of one
 * template. Removal is only a delete flag, so flagged levels stay in the list and the other
 * methods must skip them.
 */
package com.peldatec.common.data.partreorder;

import com.peldatec.common.tables.partreorder.PartReorderRecord;
import com.dortevia.fbdata.setup.LocationGroup;
import com.jdc.components.TableRowData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class PartReorder implements Serializable
{
	/**
	 * getReorderPoints hands out this same list, so changes a caller makes to it change this
	 * object.
	 */
	ArrayList<PartReorderLevel> reorderLevels = new ArrayList<PartReorderLevel>();

	public static final String PR_COMPANY_WIDE = "Company wide";
	public static final String PR_ALL_LGS = "All Groups";
	public PartReorderLevel getCompanyWide()
	{
		Iterator iter = getReorderPoints().iterator();

		PartReorderLevel prl = null;
		while (iter.hasNext())
		{
			// prl is reset to null on each mismatch, so after the loop it is non-null only when
			// the loop broke on a match.
			prl = (PartReorderLevel) iter.next();
			if (PR_COMPANY_WIDE.equals( prl.getLocationName() ))
			{
				break;
			}
			else
				prl = null;
		}
		// A level that is not found is built fresh with the company wide name but is not added to
		// the list.
		if (prl == null)
		{
			prl = new PartReorderLevel();
			prl.setLocationName( PR_COMPANY_WIDE );
		}
		return prl;
	}

	public PartReorderLevel getAllGroupRecord()
	{
		PartReorderLevel prl = new PartReorderLevel();
		prl.setLocationName( PR_ALL_LGS );
		return prl;
	}
	public void fillList( Collection records, Map<Object, String> locationNames )
	{
		Iterator iter = records.iterator();
		while (iter.hasNext())
		{
			PartReorderRecord rec = (PartReorderRecord) iter.next();
			// Group ID 0 marks a company-wide record; other IDs are looked up as Integer keys, so
			// a group missing from the map gets a null location name.
			if (rec.getLocationGroupID() == 0)
			{
				reorderLevels.add( new PartReorderLevel( rec, PR_COMPANY_WIDE ) );
				continue;
			}
			reorderLevels.add(
				new PartReorderLevel(
					rec,
					locationNames.get( Integer.valueOf( rec.getLocationGroupID() ) ) ) );

		}

	}

	public PartReorderLevel getLevelByLocationGroup( int locationGroupID )
	{
		Iterator iter = reorderLevels.iterator();
		while (iter.hasNext())
		{
			PartReorderLevel temp = (PartReorderLevel) iter.next();
			// Returns the first level for the group, even one already flagged for deletion.
			if(temp.getRecord().getLocationGroupID() == locationGroupID)
			{
				return temp;
			}
		}
		return null;
	}
	public ArrayList getReorderPoints()
	{
		return reorderLevels;
	}
	public PartReorderLevel getReorderLevel( int id )
	{
		// ID 0 always yields a new empty level instead of a search, so unsaved levels in the list,
		// whose IDs are 0, cannot be found here.
		if(id == 0)
			return new PartReorderLevel();

		Iterator iterator = reorderLevels.iterator();
		while (iterator.hasNext())
		{
			PartReorderLevel temp = (PartReorderLevel) iterator.next();
			if (temp.getRecord().getID() == id)
			{
				return temp;
			}
		}
		return null;
	}

	public class PartReorderLevel implements TableRowData, Serializable
	{
		private PartReorderRecord record = null;
		private String locationName = null;
		private boolean delete = false;

		/**
			 * Constructs an empty reorder level. This is used for when
			 * the location group does not have a reorder level.
			 */
		public PartReorderLevel()
		{
			this.record = new PartReorderRecord();
			locationName = "";
		}
		/**
		 * @param record The reorder record.
		 * @param locationName The name of the location group.
		 */
		public PartReorderLevel( PartReorderRecord record, String locationName )
		{
			this.locationName = locationName;
			this.record = record;
		}

		/**
		 * @return The location name, order up to level and reorder point.
		 */
		public Object[] getData()
		{
			// Column order is location name, order up to level, then reorder point.
			Object obj[] = new Object[3];
			obj[0] = locationName;
			obj[1] = this.record.getOrderUptoLevel();
			obj[2] = this.record.getReorderPoint();
			return obj;
		}

		public PartReorderRecord getRecord()
		{
			return this.record;
		}

		public Object[] getData( int row )
		{
			return getData();
		}

		public int getID()
		{
			return this.record.getID();
		}


		/* (non-Javadoc)
		 * @see com.jdc.components.TableRowData#setValueAt(int, java.lang.Object)
		 */
		public void setValueAt( int column, Object value )
		{
		}
		/* (non-Javadoc)
		 * @see com.jdc.components.TableRowData#setValueAt(int, int, java.lang.Object)
		 */
		public void setValueAt( int row, int column, Object value )
		{
		}
		public boolean isDelete()
		{
			return delete;
		}

		public void setDelete( boolean delete )
		{
			this.delete = delete;
		}

		public String getLocationName()
		{
			return locationName;
		}

		public void setLocationName( String locationName )
		{
			this.locationName = locationName;
		}
	}
	public ArrayList<PartReorderLevel> getTableData( boolean reorderByLocationGroup )
	{
		ArrayList<PartReorderLevel> ar = new ArrayList<PartReorderLevel>();

		Iterator iterator = reorderLevels.iterator();
		while (iterator.hasNext())
		{
			PartReorderLevel temp = (PartReorderLevel) iterator.next();
			if(temp.isDelete())
				continue;

			// True returns only group levels (group ID above 0), false only company-wide ones (ID
			// 0); negative group IDs appear in neither.
			if (reorderByLocationGroup && temp.getRecord().getLocationGroupID() > 0)
				ar.add( temp );
			else if (!reorderByLocationGroup && temp.getRecord().getLocationGroupID() == 0) {
				ar.add( temp );
			}
		}
		return ar;
	}

	/**
	 * This is a new PartReorderLevel being added that hasnt been saved yet.
	 *
	 */
	public boolean addReorderLevel( PartReorderLevel level )
	{
		// Only unsaved levels (ID 0) are accepted; a group that already has a live level is
		// rejected, but one whose level is flagged deleted can take a new one.
		if(level.getID() != 0) {
			return false;
		}

		Iterator iterator = reorderLevels.iterator();
		while (iterator.hasNext())
		{
			PartReorderLevel temp = (PartReorderLevel) iterator.next();
			if(temp.isDelete())
				continue;

			if (temp.getRecord().getLocationGroupID() == level.getRecord().getLocationGroupID())
			{
				return false;
			}
		}
		reorderLevels.add( level );
		
		return true;
	}


	/**
	 * @param level
	 * @param locationGroups
	 */
	public void updateAllLGReorderLevels( PartReorderLevel level, ArrayList<LocationGroup> locationGroups )
	{
		// Compares against the literal name, the same value as PR_ALL_LGS that getAllGroupRecord
		// sets; a null location name throws NullPointerException.
		if(!level.getLocationName().equals("All Groups"))
			throw new IllegalArgumentException("level is not for All Location Groups.");

		// Set all to be deleted...
		Iterator iter = getReorderPoints().iterator();
		while (iter.hasNext())
		{
			PartReorderLevel temp = (PartReorderLevel) iter.next();
			// Flagging every level, company wide included, lets the addReorderLevel calls below
			// pass their duplicate check.
			temp.setDelete(true);
		}

		// Now add for each location groups
		iter = locationGroups.iterator();
		while (iter.hasNext())
		{
			LocationGroup lg = (LocationGroup) iter.next();
			// Groups with an ID below 1 are skipped. Example: groups 0, 3 and 5 add two levels,
			// for 3 and 5, each copying the template's reorder point and order up to level.
			if(lg.getId() < 1)
				continue;
			PartReorderRecord prr = new PartReorderRecord();
			prr.setReorderPoint( level.getRecord().getReorderPoint() );
			prr.setOrderUptoLevel( level.getRecord().getOrderUptoLevel() );
			prr.setLocationGroupID(lg.getId());
			addReorderLevel( new PartReorderLevel( prr, lg.toString() ) );
		}
	}
}
