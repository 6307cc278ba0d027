package com.peldatec.fb.pick;

import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.PartDefaultLocation;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.part.Part;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders candidate locations for a part. The pick location group comes first, then the group name,
 * then the part's default location in the group, then the best tag.
 */
public class PickItemLocationAssignmentComparator implements Comparator<LocationInfo> {

	private int pickLocationGroupId;
	private Map<Integer, Integer> defaultLocationMap;
	
	/**
	 * Takes int representing pick location group id. Locations matching this group will be sorted to the top.
	 * @param pickLocationGroupId
	 */
	public PickItemLocationAssignmentComparator(int pickLocationGroupId, Part part) {
		this.pickLocationGroupId = pickLocationGroupId;
		this.defaultLocationMap = new HashMap<>();
		// Only one default is kept per location group; a later default in the same group
		// overwrites an earlier one.
		for (PartDefaultLocation loc : part.getDefaultLocations()) {
			this.defaultLocationMap.put(loc.getLocation().getLocationGroupID(), loc.getLocation().getLocationID());
		}
	}
	
	/**
	 * Sorts by location group, default location, then by the best tag of each location
	 */
	@Override
	public int compare(LocationInfo loc1, LocationInfo loc2) {
		
		int loc1LgId = loc1.getLocationGroupID();
		int loc2LgId = loc2.getLocationGroupID();
		
		// Sort based on location group
		if(loc1LgId != loc2LgId) {
			if(loc1LgId == this.pickLocationGroupId) {
				return -1;
			} else if(loc2LgId == this.pickLocationGroupId) {
				return 1;
			} else {
				return loc1.getLocationGroupName().compareTo(loc2.getLocationGroupName());
			}
		}
		
		// Same Location Group, what location is the default?
		if (loc1.getLocationID() != loc2.getLocationID()) {
			// Nothing is returned for a shared location ID, so it falls through to the tag
			// comparison.
			if (defaultLocationMap.containsKey(loc1LgId)) {
				Integer defaultLocationId = defaultLocationMap.get(loc1LgId);
				if (loc1.getLocationID() == defaultLocationId) {
					return -1;
				} else if (loc2.getLocationID() == defaultLocationId) {
					return 1;
				}
			}
		}
		
		// Same Location Group, still no default?
		// Default Tag Comparison
		int tagSelection = SystemPropertyConst.PICK_TAG_SELECTION.getInt();
		
		ArrayList<Tag> loc1Tags = loc1.getTagList();
		ArrayList<Tag> loc2Tags = loc2.getTagList();
		
		PickItemTagAssignmentComparator tagAssignmentComparator = new PickItemTagAssignmentComparator(
				this.pickLocationGroupId, tagSelection, defaultLocationMap);
		
		// Each call sorts both locations' tag lists in place, which also changes the order later
		// read in assignTag.
		loc1Tags.sort(tagAssignmentComparator);
		loc2Tags.sort(tagAssignmentComparator);
		
		// This assumes every location has at least one tag; an empty tag list throws here.
		Tag tag1 = loc1Tags.get(0);
		Tag tag2 = loc2Tags.get(0);
		
		return tagAssignmentComparator.compare(tag1, tag2);
	}

}
