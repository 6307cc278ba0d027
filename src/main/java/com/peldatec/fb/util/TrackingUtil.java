package com.peldatec.fb.util;

import com.peldatec.eve.modules.BaseModule;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.inventory.TrackingInfoFpo;
import com.dortevia.fbdata.inventory.TrackingInfoSnFpo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.tracking.TagImpl;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.FbiException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is a utility class to handle anything related to the part tracking info that is saved for
 * parts in inventory.
 */
public class TrackingUtil {
	public static void deleteAssocTrackingInfo(RecordTypeConst tableID, int recordID, final BaseModule eveModule) {
		// Serial number rows go first, then the tracking info rows they reference.
		eveModule.getTrackingInfoSnRepository().deleteAllByTableAndRecord(tableID, recordID);
		eveModule.getTrackingInfoRepository().deleteAllByRecordTypeAndRecordId(tableID, recordID);
	}

	public static Tracking subtractSerialNumbers(Tracking t1, Tracking t2) {
		// Works on a clone so t1 is left unchanged; removeAll relies on SerialBox equality.
		Tracking subtractedTracking = t1.clone();
		ArrayList<SerialBox> list1 = subtractedTracking.getSerialList();
		ArrayList<SerialBox> list2 = t2.getSerialList();

		list1.removeAll(list2);
		// The quantity is reset to the number of serial boxes left after removal.
		subtractedTracking.setSerialList(new Quantity(list1.size()), list1);
		return subtractedTracking;
	}

	/**
	 * Sorts the given list of Tags by three fields: part number, location, and tracking value(s).
	 *
	 * @param alTags the tag list to be sorted.
	 */
	public static void sortTagsByLocationTracking(List<Tag> alTags) {
		alTags.sort(new TagComparator());
	}

	/**
	 * Checks to see if the PartTracking of an item matches that of the order item
	 */
	public static boolean isCompatible(Tracking st, Tracking tt) {
		// Null counts as no tracking: null is compatible with null or with a tracking that tracks
		// nothing.
		if (tt == null && st == null)
			return true;

		if (tt == null && !st.isTrackingSomething())
			return true;

		if (st == null && !tt.isTrackingSomething())
			return true;

		// Reached only if exactly one side is null and the other tracks something, so this returns
		// false; both non-null falls through.
		if (tt == null ^ st == null)
			return false;

		return tt.isCompatible(st);
	}

	/**
	 * Returns a Tag with combined SN list and combined Quantity
	 */
	public static Tag combineTags(Tag first, Tag second) {
		Tag tag = null;
		boolean isCompatible = first.isCompatible(second);

		// Returns null when the tags are not compatible or sit in different locations.
		if (isCompatible && first.getLocationID() == second.getLocationID()) {
			tag = new TagImpl();
			tag.setQuantity(first.getQuantity().add(second.getQuantity()));
			tag.setQuantityCommitted(first.getQuantityCommitted().add(second.getQuantityCommitted()));
			tag.setPartID(first.getPartID());
			tag.setPartNumber(first.getPartNumber());
			tag.setLocation(first.getLocation());
			// The combined tag keeps the earlier creation date.
			if (first.getDateCreated().before(second.getDateCreated())) {
				tag.setDateCreated(first.getDateCreated());
			} else {
				tag.setDateCreated(second.getDateCreated());
			}

			// The first tag's Tracking is reused, so adding serials here also changes first's
			// serial list.
			Tracking t = first.getTracking();

			if (first.isSerialized()) {
				ArrayList<SerialBox> list1 = first.getTracking().getSerialList();
				ArrayList<SerialBox> list2 = second.getTracking().getSerialList();
				for (SerialBox sb : list2) {
					list1.add(sb);
				}
				// The serial quantity is set to the summed tag quantity rather than the list size.
				t.setSerialList(first.getQuantity().add(second.getQuantity()), list1);
			}

			tag.setTracking(t);
			tag.setWOID(first.getWOID());
			tag.setWONum(first.getWONum());
		}
		return tag;
	}

	public static boolean tracksSerialNumbers(List<PartTracking> partTrackingList) {
		for (PartTracking partTracking : partTrackingList) {
			if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Will use the Tracking object associated with the recordID parameter to update the Tracking
	 * tables in the database.
	 */
	public static void saveAssocTracking(Tracking tracking, Quantity qty, RecordTypeConst table, int recordID, final BaseModule eveModule) {
		TrackingInfoFpo fpo;
		Quantity bdTemp;
		Money pmTemp;
		boolean bTemp;

		// Nothing is written for a null tracking or an empty item list.
		if ((tracking == null) || Util.isEmpty(tracking.getTrackingItemList()))
			return;

		for (TrackingItem item : tracking.getTrackingItemList()) {
			fpo = new TrackingInfoFpo();
			int id = table.getId();
			fpo.setTableId(id);
			fpo.setRecordId(recordID);
			fpo.setPartTrackingId(item.getPartTracking().getID());

			// Every non-serial row carries the full quantity passed in.
			fpo.setQty(qty);

			switch (item.getPartTrackingType()) {
				case QUANTITY:
					bdTemp = (Quantity) item.getTracking();
					fpo.setInfoDouble(bdTemp.doubleValue());
					break;
				case DATE_EXPIRE:
				case DATE:
					fpo.setInfoDate((Date) item.getTracking());
					break;
				case COUNT:
					fpo.setInfoInteger((Integer) item.getTracking());
					break;
				case MONEY:
					pmTemp = (Money) item.getTracking();
					fpo.setInfoDouble(pmTemp.doubleValue());
					break;
				case CHECK_BOX:
					bTemp = (Boolean) item.getTracking();
					fpo.setInfoInteger(bTemp ? 1 : 0);
					break;
				case SERIAL_NUM:
					// One info row of quantity one per serial box, saved first so its id can link
					// the serial number rows below.
					for (SerialBox box : tracking.getSerialList()) {
						fpo = new TrackingInfoFpo();
						fpo.setTableId(id);
						fpo.setRecordId(recordID);
						fpo.setPartTrackingId(item.getPartTracking().getID());
						fpo.setQty(Quantity.ONE);
						fpo = eveModule.getTrackingInfoRepository().save(fpo);

						for (SerialNum sn : box.getSerialList()) {
							TrackingInfoSnFpo fpo1 = new TrackingInfoSnFpo();
							fpo1.setTrackingInfoId(fpo.getLongId());
							fpo1.setPartTrackingId(sn.getPartTracking().getID());
							fpo1.setSerialNum(sn.getSerialNum());
							eveModule.getTrackingInfoSnRepository().save(fpo1);
						}
					}
					break;
				default:
					fpo.setInfo(item.getTrackingString());
			}
			// For SERIAL_NUM this saves the last box's row again, or an unsaved row when there are
			// no boxes.
			eveModule.getTrackingInfoRepository().save(fpo);
		}
	}

	/**
	 * Return a new Tracking object containing items found in both t1 and t2.
	 */
	public static Tracking getCommonSerialNumbers(Tracking t1, Tracking t2) {
		Tracking t3 = new TrackingImpl();
		// Tracking items come from t1 only; t2 contributes just the shared serial boxes.
		t3.setTrackingItemList(t1.getCommonTrackingItems());
		SerialBox sb12;
		ArrayList<SerialBox> listSerial3 = new ArrayList<>();
		ArrayList<SerialBox> listSerial1 = t1.getSerialList();
		for (SerialBox sb2 : t2.getSerialList()) {
			if (listSerial1.contains(sb2)) {
				// Matching boxes are copied from t2 so the result does not share objects with
				// either input.
				sb12 = Util.cloneObject(sb2);
				listSerial3.add(sb12);
			}
		}

		t3.setSerialList(new Quantity(listSerial3.size()), listSerial3);
		return t3;
	}

	/**
	 * Returns true when a serial number appears more than once in the tracking's serial list, on
	 * one box or on several (the same part tracking and number, ignoring case).
	 */
	public static boolean hasDuplicates(Tracking tracking) {
		Set<SerialNum> serialNumSet = new HashSet<>();
		for (SerialBox serialBox : tracking.getSerialList()) {
			for (SerialNum serialNum : serialBox.getSerialList()) {
				if (!serialNumSet.add(serialNum)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if the serial number list of t1 is a subset of the list of t2. Let's t1 => {1,
	 * 2, 3, 4} and t2 => {1, 2, 3, 4, 5, 6} Now containsGivenSN(t1, t2) would be true.
	 */
	public static boolean containsGivenSN(Tracking t1, Tracking t2) {
		int t1Size = t1.getSerialList().size();
		int t2Size = t2.getSerialList().size();
		// A larger t1 cannot be a subset, so the intersection is skipped.
		if (t1Size > t2Size)
			return false;
		Tracking t3 = getCommonSerialNumbers(t1, t2);
		return t3.getSerialList().size() == t1Size;
	}

	/**
	 * Method check whether the given serial number is already committed/picked in another line item.
	 */
	public static void validatePickSNNotCommitted(List<SerialBox> oldSBList, List<SerialBox> currentSBList)
			throws FbiException {
		if (currentSBList == null || currentSBList.isEmpty())
			return;
		if (oldSBList == null)
			oldSBList = new ArrayList<>();
		for (SerialBox sb : currentSBList) {
			// A committed box is rejected only if it was not already in the old list, so re-saving
			// the same picks passes.
			if (sb.isCommitted() && !oldSBList.contains(sb))
				throw new FbiException(FbiMessage.SN_COMMITTED, UtilFbiMessage.formatMessage(FbiMessage.SN_COMMITTED, sb));
		}
	}

	/**
	 * Helper method which updates every committed status of 'serialList' based on 'updatedSerialList'.
	 */
	public static void updateCommittedStatus(ArrayList<SerialBox> serialList, ArrayList<SerialBox> updatedSerialList) {
		for (SerialBox sb : serialList) {
			if (updatedSerialList.contains(sb)) {
				// indexOf relies on SerialBox equality, the same match as contains.
				SerialBox sbNew = updatedSerialList.get(updatedSerialList.indexOf(sb));
				sb.setCommitted(sbNew.isCommitted());
			}
		}
	}

	public static class TagComparator implements Comparator<Tag> {
		@Override
		public int compare(Tag tag1, Tag tag2) {

			int result = tag1.getPartNumber().compareToIgnoreCase(
					tag2.getPartNumber());

			if (result != 0) {
				return result;
			}

			result = tag1.getLocation().getDisplayName().compareToIgnoreCase(
					tag2.getLocation().getDisplayName());

			if (result != 0) {
				return result;
			}

			// Final tie-break on the tracking text; tags with equal part, location and tracking
			// compare as equal.
			return tag1.getTracking().trackingToString().compareToIgnoreCase(
					tag2.getTracking().trackingToString());
		}
	}

	/**
	 * Helper method which updates the SNList with the list of serial numbers that are passed.
	 */
	public static void updateSNList(List<SerialBox> serialList, List<SerialBox> updatedSNs) {
		for (SerialBox sb : serialList) {
			for (SerialBox updatedSN : updatedSNs) {
				// Matching here is by serial id, not by SerialBox equality; the first match wins.
				if (sb.getSerialID() == updatedSN.getSerialID()) {
					sb.setCommitted(updatedSN.isCommitted());
					sb.setSerialList(updatedSN.getSerialList());
					sb.setTagID(updatedSN.getTagID());
					break;
				}
			}
		}
	}
}
