package com.peldatec.common.data.partreorder;

import com.dortevia.fbdata.part.PartReorderFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.fbo.impl.part.PartReorderLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds a part's reorder levels, one per location group, with group id 0 standing for the
 * company-wide level.
 */
public class PartReorder implements Serializable
{
    public final static String PR_COMPANY_WIDE = "Company wide";
    public final static String PR_ALL_LGS = "All Groups";
    private List<PartReorderLevel> reorderLevels = new ArrayList<>();

    public PartReorderLevel getCompanyWide()
    {
        // Returns the stored company-wide level if present; otherwise a new level that is not
        // added to the list.
        Iterator iter = getReorderPoints().iterator();
        PartReorderLevel partReorderLevel = null;

        while (iter.hasNext())
        {
            partReorderLevel = (PartReorderLevel) iter.next();
            // Matching is by display name, so a level whose name is not exactly PR_COMPANY_WIDE is
            // never found here.
            if (PartReorder.PR_COMPANY_WIDE.equals(partReorderLevel.getLocationName()))
                break;
            else
                partReorderLevel = null;
        }
        //No company wide level in the list: hand out a fresh one
        if (partReorderLevel == null)
        {
            partReorderLevel = new PartReorderLevel();
            partReorderLevel.setLocationName(PartReorder.PR_COMPANY_WIDE);
        }

        return partReorderLevel;
    }

    /**
     * Creates a new, unsaved level standing for all location groups.
     */
    public PartReorderLevel getAllGroupRecord()
    {
        PartReorderLevel partReorderLevel = new PartReorderLevel();
        partReorderLevel.setLocationName(PartReorder.PR_ALL_LGS);
        return partReorderLevel;
    }

    /**
     * Appends to the existing list without clearing it, so calling twice duplicates levels. A
     * group id missing from locationNames yields a null location name.
     */
    public void fillList(List<PartReorderFpo> fpoList, Map<Object, String> locationNames)
    {
        for (PartReorderFpo partReorderFpo : fpoList)
        {
            if (partReorderFpo.getLocationGroupId() == 0)
                reorderLevels.add(new PartReorderLevel( partReorderFpo, PartReorder.PR_COMPANY_WIDE));
            else
                reorderLevels.add(new PartReorderLevel( partReorderFpo, locationNames.get(partReorderFpo.getLocationGroupId())));
        }
    }

    public List<PartReorderLevel> getReorderPoints()
    {
        return reorderLevels;
    }

    /**
     * Deleted levels are skipped; true returns only per-group levels (id above 0), false only the
     * company-wide level (id 0).
     */
    public List<PartReorderLevel> getTableData(boolean reorderByLocationGroup)
    {
        final List<PartReorderLevel> ar = new ArrayList<PartReorderLevel>();

        for (PartReorderLevel level : reorderLevels)
        {
            if (level.isDelete())
                continue;

            if (reorderByLocationGroup && level.getPartReorderFpo().getLocationGroupId() > 0)
                ar.add(level);
            else if (!reorderByLocationGroup && level.getPartReorderFpo().getLocationGroupId() == 0)
                ar.add(level);
        }

        return ar;
    }

    /**
     * If location group already has reorder point/level then the level is not added to <code>this</code> and <code>false</code> is returned, otherwise, the level is added and <code>true</code> is returned.
     *
     * @param level The Reorder Point/Level to Add
     * @return <code>true</code> if the level was added, <code>false</code> if it already has an ID or its location group already has a level
     */
    public boolean addReorderLevel(PartReorderLevel level)
    {
        // Only unsaved levels, with an ID of -1, can be added.
        if (level.getID() != -1) return false;

        for (Object anAr : reorderLevels)
        {
            PartReorderLevel temp = (PartReorderLevel)anAr;
            // Levels marked deleted do not block a new level for the same group.
            if( ! temp.isDelete() && temp.getPartReorderFpo().getLocationGroupId() == level.getPartReorderFpo().getLocationGroupId()) return false;
        }
        reorderLevels.add(level);
        return true;
    }


    /**
     * Marks every existing level deleted, then adds a new level per location group copying the
     * reorder point and order-up-to level from the given "All Groups" level.
     */
    public void updateAllLGReorderLevels(PartReorderLevel level, List<LocationGroup> locationGroups)
    {
        if (!level.getLocationName().equals(PartReorder.PR_ALL_LGS))
            throw new IllegalArgumentException("level is not for All Location Groups.");

        //Marking existing records as deleted.
        for(Object o : getReorderPoints())
        {
            PartReorderLevel partReorderLevel = (PartReorderLevel) o;
            // Must run before the creation loop: addReorderLevel rejects a group that still has a
            // live level, so without this no new levels would be added.
            partReorderLevel.setDelete(true);
        }

        //Creating records
        for (LocationGroup locationGroup : locationGroups)
        {
            // Ids below 1 are skipped, so no company-wide record (id 0) is created here.
            if(locationGroup.getId() < 1) continue;

            PartReorderFpo partReorderFpo = new PartReorderFpo();
            partReorderFpo.setReorderPoint(level.getPartReorderFpo().getReorderPoint());
            partReorderFpo.setOrderUpToLevel(level.getPartReorderFpo().getOrderUpToLevel());
            partReorderFpo.setLocationGroupId(locationGroup.getId());

            addReorderLevel(new PartReorderLevel(partReorderFpo, locationGroup.toString()));
        }
    }

}
