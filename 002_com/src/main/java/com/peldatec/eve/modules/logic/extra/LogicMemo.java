package com.peldatec.eve.modules.logic.extra;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The memo logic
 */
@Service
public class LogicMemo extends ImplController {
	/**
	 * Update a master record's list of memos.
	 * 
	 * @param memos
	 *            the memos to save
	 * @param recordType
	 *            the record table type
	 * @param recordId
	 *            the ID of the master record
	 */
	@FbTransactional
	public void updateMemos(MemoFpo[] memos,
                            MemoFpo[] deletes, RecordTypeConst recordType, int recordId) {
		if (memos == null) {
			memos = new MemoFpo[0];
		}
		for (MemoFpo memo : memos) {
			// An empty memo text means delete. Memos with id 0 or less were never stored, so they
			// are skipped instead of deleted.
			if (memo.getMemo().isEmpty()) {
				if (memo.getId() > 0) {
					getMemoRepository().delete(memo);
				}
			} else {
				// Every saved memo is attached to the given master record, overriding whatever
				// record and table it carried.
				memo.setRecordId(recordId);
				memo.setTableId(recordType.getId());
				getMemoRepository().save(memo);
			}
		}
		// Null arrays are treated as empty, so callers can pass null to mean nothing to save or
		// nothing to delete.
		if (deletes == null) {
			deletes = new MemoFpo[0];
		}
		for (MemoFpo delete : deletes) {
			getMemoRepository().delete(delete);
		}
	}
	
	/**
	 * This is the old method. 
	 * Please use updateMemos() - this method is deprecated.
	 * 
	 * @param memos
	 *            the memos to save
	 * @param recordType
	 *            the record table type
	 * @param recordId
	 *            the ID of the master record
	 */
	@FbTransactional
	@Deprecated
	public void update(MemoFpo[] memos,
			MemoFpo[] deletes, RecordTypeConst recordType, int recordId) {
	    updateMemos(memos, deletes, recordType, recordId);
	}
	
	/**
	 * Delete memos
	 * 
	 * @param recordType
	 *            the record table type
	 * @param recordId
	 *            the ID of the master record
	 */
	@FbTransactional
	public void deleteMemos(RecordTypeConst recordType, int recordId) {
		getMemoRepository().deleteByTableIdAndRecordId(recordType.getId(), recordId);
	}

	/**
	 * Get a record's memos.
	 * 
	 * @param recordType
	 *            the record table type
	 * @param recordId
	 *            the ID of the master record
	 */
	@FbReadOnlyTransactional
	public List<MemoFpo> getMemoList(RecordTypeConst recordType, int recordId) {
		return getMemoRepository().findAllByTableIdAndRecordId(recordType.getId(), recordId, "dateCreated", "desc");
	}
	
        /**
         * Get all memos
         * 
         * @return all memos
         */
        @FbReadOnlyTransactional
        public List<MemoFpo> getAllMemos() {
            return getMemoRepository().findAll();
        }

	/**
	 * Saves the Record's memos
	 * @param memos
	 * @return the IDs of the saved memos
	 */
	public List<Integer> saveMemos(Memos memos) {
		List<Integer> newMemos = new ArrayList<>();

		int tableID = memos.getTableID();
		int recordID = memos.getID();

		for (Memo memo : memos.getMemoList()) {
			// An unknown or new ID, or one stored under another record or table, creates a fresh memo.
			MemoFpo memoFpo = getMemoRepository().findById(memo.getID());
			if(memoFpo == null || memoFpo.getTableId() != tableID || memoFpo.getRecordId() != recordID) {
				memoFpo = new MemoFpo();
			}
			memoFpo.setTableId(tableID);
			memoFpo.setRecordId(recordID);
			Date dateCreated = memo.getDateCreated();
			// A missing creation date defaults to now.
			if(dateCreated == null) {
			    dateCreated = new Date();
			}
			memoFpo.setDateCreated(dateCreated);
			String userName = memo.getUserName();
			// A missing user name falls back to the current user's name from the user cache.
			if(userName == null) {
			    SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
			    userName = sysUserFpo.getUserName();
			}
			memoFpo.setUserName(userName);
			memoFpo.setMemo(memo.getMemo());

			memoFpo = getMemoRepository().save(memoFpo);
			// The IDs after save are collected so saveAndRemoveMemos can tell which stored memos
			// to keep.
			newMemos.add(memoFpo.getId());
		}

		return newMemos;
	}

	/**
	 * Saves the Record's new list of memos, and removes memos from the db that are not within the new list of memos
	 * @param memos
	 */
	@FbTransactional
	public void saveAndRemoveMemos(Memos memos){
		int tableID = memos.getTableID();
		int recordID = memos.getID();
		
		// Saving must happen before the current list is read, so new memos have IDs and are not
		// deleted. Any stored memo for this record not in the submitted list is then removed, and
		// an empty list removes them all.
		List<Integer> newMemos = saveMemos(memos);
		// The result is copied so the loop below can delete without changing the list it iterates
		// over.
		List<MemoFpo> currentMemos = new ArrayList<>(getMemoRepository()
				.findAllByTableIdAndRecordId(tableID, recordID, null, null));

		for (MemoFpo memo : currentMemos) {
			if (!newMemos.contains(memo.getId())) {
				getMemoRepository().delete(memo);
			}
		}

	}
}
