/*
 * Manages carriers: lookup by name, paged filtered searches, an active-carrier list, deletion and
 * saving. Reads and deletes go through a CarrierManager bound to the transaction manager's
 * database. Full carrier objects are fetched through a Sapi ObjectManager created from the memo
 * module. Deletion first fires a pre-delete trigger and proceeds only if no listener objects,
 * removing memos before the record. Saving checks for a duplicate name, saves, re-reads the
 * carrier by name to get its id for memo updates, commits, and returns a fresh copy.
 */
package com.peldatec.eve.modules.logicImpl.extra;

import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.modules.CarrierModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.EveMemoModule;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.logic.extra.LogicCarrier;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.jdbm.RecordCore;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.CarrierSearchImpl;
import com.dortevia.fbo.Carrier;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sapi.SapiManager;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultListItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LogicCarrierImpl implements LogicCarrier {

	private EVETransactionManager eveTransactionManager;
	private CarrierManager carrierManager;
	private EveMemoModule memoModule;

	public LogicCarrierImpl(EVETransactionManager eveTransactionManager, EveMemoModule memoModule) {
		this.eveTransactionManager = eveTransactionManager;
		// One CarrierManager per instance serves every find, new-record and connect call here.
		this.carrierManager = CarrierManager.getInstance(eveTransactionManager.getDBManager());
		this.memoModule = memoModule;
	}

	/**
	 * Look up a carrier id based upon its name
	 */
	@Override
	public Integer getCarrierID(String name) {
		try {
			CarrierRecord carrier = carrierManager.findByName(name);
			Integer carrierID = carrier.getID();
			return carrierID;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.CARRIER,
					CodeErrorConst.DB_UNABLE_TO_FIND, e, new Object[] {});
		}
	}

	@Override
	public SearchResults<CarrierSearch> getCarrierList(String name, int activeFlagFilter, String orderBy, int start, int count) {
		int resultCount;

		ArrayList<CarrierSearch> list = new ArrayList<>();
		// The query carries the name LIKE filter, the active-flag filter and the ordering;
		// runSelect applies start and count.
		SelectHelper helper = getCarrierListQuery(name, activeFlagFilter, orderBy);

		try {
			ResultSet rs = helper.runSelect(start, count);
			while(rs.next()) {
				CarrierSearch vendor = new CarrierSearchImpl();
				vendor.setId(rs.getInt("ID"));
				vendor.setName(rs.getString("name"));
				vendor.setDescription(rs.getString("description"));
				list.add(vendor);
			}

			DBUtil.closeResultSet(rs);

			resultCount = list.size();
			// The page size is the total only on a first page that came back short. For example,
			// start 0, count 50 and 12 rows gives 12 without a second query, while 50 rows or any
			// start above 0 runs a count query.
			if(resultCount == count || start > 0)
				resultCount = helper.getSelectCount();		// we need to fetch it

		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_UNABLE_TO_FIND, e, new Object[] {});
		}

		return new SearchResults<>(resultCount, list);
	}

	@Override
	public String deleteCarrier(int id) {
		CarrierRecord carrier;
		String triggerResult = null;

		// Checked only when assertions are enabled; otherwise any id goes to findByID.
		assert id > 0 : "Invalid Carrier ID";

		try {
			carrier = carrierManager.findByID(id);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_UNABLE_TO_FIND, e, new Object[] {});
		}

		if (carrier != null) {
			// The result is null when no carrier has this id, "" when it was deleted, and the
			// trigger message when deletion was refused.
			triggerResult = triggerCarrierDelete(id);
			if (triggerResult.equalsIgnoreCase("")) {
				// Memos for this carrier are removed before the record is deleted and the
				// transaction committed.
				memoModule.deleteMemos(CarrierRecord.RECORD_TYPE, id);

				try {
					eveTransactionManager.delete(carrier);
					eveTransactionManager.commit();
				} catch (SQLException e) {
					e.printStackTrace();
					throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_DELETE, e, new Object[] {});
				}
			}
		}
		return triggerResult;
	}

	@Override
	public List<DefaultListItem> getActiveCarrierList() {
		List<DefaultListItem> list = new ArrayList<DefaultListItem>();

		try {
			String[] cols = new String[] {
					"Carrier.ID",
					"Carrier.name"
			};
			SelectHelper helper = new SelectHelper(eveTransactionManager.getDBManager(), "Carrier", cols);
			// Only active carriers are read, and the loop reads them by position, so column 1 is
			// ID and column 2 is name, matching cols.
			helper.andFilter("Carrier.activeFlag", Boolean.TRUE, " = ");
			helper.orderBy("name");

			ResultSet result = eveTransactionManager.getDBManager().select(helper.toString());

			while (result.next()) {
				list.add(new DefaultListItem(result.getInt(1), result.getString(2)));
			}

			//close the result set
			DBUtil.closeResultSet(result);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_UNABLE_TO_FIND, e, new Object[] {});
		}

		return list;
	}

	@Override
	public Carrier getCarrierDetails(int id) {
		assert id > 0 : "Invalid Carrier ID";

		try {
			// Get the most up to date carrier object
			SapiManager sapiManager = SapiFactory.createSapiCreator(memoModule);
			ObjectManager objectManager = sapiManager.createObjectManager();
			Carrier carrier = objectManager.getCarrier(id);

			return carrier;
		} catch (SapiException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_UNABLE_TO_FIND, e, new Object[] {});
		}
	}

	@Override
	public Carrier updateCarrier(RecordCore[] memos, RecordCore[] deletes, Carrier carrier) {
		CarrierRecord temp = null;

		// Verify the carrier name
		try {
			temp = carrierManager.findByName(carrier.getName());
		} catch (SQLException e) {
			// A lookup failure is only printed, so the duplicate check below is skipped and the
			// save continues.
			e.printStackTrace();
		}

		// A name match is a duplicate unless it is this same carrier. Saving a new carrier named
		// "X" when "X" exists as id 7 fails, while updating carrier 7 under the name "X" passes.
		if (temp != null && (carrier.getID() == null  || carrier.getID() < 1 || carrier.getID().intValue() != temp.getID())) {
			/*
			 * If the ID's don't match, we have a duplicate name entry in the
			 * database. We don't want that, so throw the exception.
			 */
			throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_DUPLICATE, new Object[] {});
		}

		try {
			// convertToRecord loads the existing record for a positive id or creates and connects
			// a new one.
			eveTransactionManager.save(convertToRecord(carrier, carrierManager));
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_SAVE, e, new Object[] {});
		}

		ObjectManager objectManager;

		try {
			SapiManager sapiManager = SapiFactory.createSapiCreator(memoModule);
			objectManager = sapiManager.createObjectManager();
			// Re-reading by name gives a new carrier its stored id, which updateMemos needs just
			// below.
			carrier = objectManager.getCarrier(carrier.getName());
		} catch (SapiException e1) {
			e1.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.UNKNOWN, e1, new Object[] {});
		}

		memoModule.updateMemos(memos, deletes, CarrierRecord.RECORD_TYPE, carrier.getID());

		// The carrier save and the memo changes are committed together; the carrier is then read
		// again so the caller gets the committed state.
		eveTransactionManager.commit();

		try {
			Carrier newCarrier = objectManager.getCarrier(carrier.getName());
			return newCarrier;
		} catch (SapiException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_RETRIEVE, e, new Object[] {});
		}
	}

	@Override
	public List<Object[]> getMemosForCarrier(Carrier carrier) {
		// Memos are keyed by the carrier record type and the carrier's id.
		return memoModule.putMemos(CarrierRecord.RECORD_TYPE, carrier.getID());
	}

	/*
	 * ----------------------------------------------------------------------------
	 * Private methods
	 */

	private SelectHelper getCarrierListQuery(String name, int activeFlagFilter, String orderBy) {
		String[] cols = new String[] {
				"name",
				"description",
				"ID"
		};
		
		SelectHelper helper = new SelectHelper(eveTransactionManager.getDBManager(), "Carrier", cols);
		helper.likeClause("Carrier.name", name);

		// A value of 1 keeps active carriers, 2 keeps inactive ones, and any other value applies
		// no active-flag filter.
		switch(activeFlagFilter) {
		case 1:	// active only
			helper.andFilter("Carrier.activeFlag", Boolean.TRUE, " = ");
			break;
		case 2:	// inactive only
			helper.andFilter("Carrier.activeFlag", Boolean.FALSE, " = ");
			break;
		default:	// active/inactive - get all.
			break;
		}

		helper.orderBy(orderBy);

		return helper;
	}

	/**
	 * Fires the delete trigger to check and see if its okay to 
	 * delete a Carrier
	 */
	private String triggerCarrierDelete(int id) {
		// The event carries only the carrier ID, and any nonzero trigger result blocks the delete
		// with a fixed message.
		EVEvent deleteEvent = new EVEventImpl(null, null, 0, 0);
		deleteEvent.add("ID", id);

		int triggerresult = eveTransactionManager.getBroadcaster().fireTrigger(CarrierModule.TRIGGER_DELETE_PRE, deleteEvent);
		String returnme = "";
		if (triggerresult != 0) {
			/*
			 * If one of the triggers were pulled, we have problem on our hands. We don't
			 * want to delete the carrier.
			 */
			returnme = "This carrier is currently being used on the Sales Order or Company module.";
		}

		return returnme;
	}

	/**
	 * Takes in a Carrier and returns a Record version of it.
	 */
	private CarrierRecord convertToRecord(Carrier carrier, CarrierManager carrierManager) {
		CarrierRecord record;

		if (carrier.getID() != null && carrier.getID() > 0) {
			try {
				record = carrierManager.findByID(carrier.getID());
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_UNABLE_TO_FIND, e, new Object[] {});
			}
		} else {
			record = carrierManager.getNewRecord();
			carrierManager.connectRecord(record);
		}

		// A new carrier with a null id is written with ID 0; a negative id is kept as given.
		int id = carrier.getID() == null ? 0 : carrier.getID();
		record.setID(id);
		record.setActiveFlag(carrier.isActiveFlag());
		record.setDescription(carrier.getDescription());
		record.setName(carrier.getName());
		record.setReadOnly(carrier.isReadOnly());
		record.setScac(carrier.getScac());

		return record;
	}
}
