/*
 * Orders tags for pick assignment so the preferred tag sorts first. Tags are ranked by location
 * group, then by the group's default location, then by earliest expiration date, and last by the
 * configured tag selection rule. A negative result puts tag1 ahead of tag2.
 */
package com.peldatec.fb.pick;

import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.TrackingItem;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class PickItemTagAssignmentComparator implements Comparator<Tag> {
	private int pickLocationGroupID;
	private int tagSelection;
	/**
	 * Maps a location group ID to the location ID treated as that group's default pick location.
	 */
	private Map<Integer, Integer> defaultLocList;

	public PickItemTagAssignmentComparator(int pickLocationGroupID, int tagSelection, Map<Integer, Integer> defaultLocList) {
		this.pickLocationGroupID = pickLocationGroupID;
		this.tagSelection = tagSelection;
		this.defaultLocList = defaultLocList;
	}

	@Override
	public int compare(Tag tag1, Tag tag2) {
		// Check pick location group ID
		int tag1LocationGroupId = tag1.getLocation().getLocationGroupID();
		int tag2LocationGroupId = tag2.getLocation().getLocationGroupID();
		//If location group is different return check
		if (tag1LocationGroupId != tag2LocationGroupId) {
			// Group ties never reach the later checks. For example, with pickLocationGroupID 5, a
			// tag in group 5 beats a tag in group 7 (-1).
			return this.checkLocationGroup(tag1, tag2, tag1LocationGroupId, tag2LocationGroupId);
		}

		//If location is different check for default loc;
		if (tag1.getLocationID() != tag2.getLocationID()) {
			// Both tags share one group here, so tag1's group ID is used for the lookup. A group
			// with no entry falls through to the expiration check.
			if (this.defaultLocList.containsKey(tag1LocationGroupId)) {
				Integer defaultLoc = this.defaultLocList.get(tag1LocationGroupId);
				if (tag1.getLocationID() == defaultLoc.intValue()) {
					return -1;
				}
				if (tag2.getLocationID() == defaultLoc.intValue()) {
					return 1;
				}
			}
		}

		//Check for expiration
		for (TrackingItem trackingItem1 : tag1.getTracking().getExpirationDateItems()) {
			// Stops the expiration comparison when tag2 carries no tracking items. Each of tag1's
			// expiration items is matched to tag2's item with the same part tracking ID, and the
			// earlier date wins.
			if(!tag2.getTracking().hasTrackingItem()) {
				break;
			}
			Date tag1Expiration = (Date) trackingItem1.getTracking();
			Date tag2Expiration = (Date) tag2.getTracking().getTrackingItem(trackingItem1.getPartTrackingID()).getTracking();
			if(tag1Expiration.before(tag2Expiration)) {
				return -1;
			} else if(tag2Expiration.before(tag1Expiration)) {
				return 1;
			}
		}
		
		//Use tag selection to decide
		switch (this.tagSelection) {
			case 1:
				return this.checkTagSelectionLifo(tag1, tag2);
			case 3:
				return tag1.getQuantity().compareTo(tag2.getQuantity());
			default:
				return this.checkTagSelectionFifo(tag1, tag2);
		}
	}

	private int checkTagSelectionFifo(Tag tag1, Tag tag2) {
		if (tag1.getDateCreated().before(tag2.getDateCreated())) {
			return -1;
		}
		if (tag2.getDateCreated().before(tag1.getDateCreated())) {
			return 1;
		}

		return 0;
	}

	private int checkTagSelectionLifo(Tag tag1, Tag tag2) {
		if (tag1.getDateCreated().after(tag2.getDateCreated())) {
			return -1;
		}
		if (tag2.getDateCreated().after(tag1.getDateCreated())) {
			return 1;
		}

		return 0;
	}

	private int checkLocationGroup(Tag t1, Tag t2, int t1LgID, int t2LgID) {
		if (t1LgID == this.pickLocationGroupID) {
			return -1;
		}
		if (t2LgID == this.pickLocationGroupID) {
			return 1;
		}
		// When neither tag is in the pick group, groups sort alphabetically by name.
		return t1.getLocation().getLocationGroupName().compareTo(t2.getLocation().getLocationGroupName());
	}

}
