/*
 * Keeps memos attached to a record, which is identified by a table id taken from the record type
 * plus a record id. updateMemos applies client edits, where empty text means delete. saveMemos
 * inserts or updates each memo in a Memos payload, fills in a missing date or user name, and
 * returns the saved ids. saveAndRemoveMemos then uses those ids to delete every other memo of that
 * record, so the payload becomes the record's full memo set. buildMemoRest saves a single memo
 * from a REST body.
 */
package com.peldatec.eve.modules.logic.extra;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.util.Util;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;
import com.dortevia.rest.data.memo.MemoRest;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LogicMemo extends ImplController {

    @FbTransactional
    public void updateMemos(MemoFpo[] memos, MemoFpo[] deletes, RecordTypeConst recordType, int recordId) {
        //add/update memos
        if (memos == null) {
            // A null array means no edits, so the loop runs zero times.
            memos = new MemoFpo[0];
        }
        for (MemoFpo memo : memos) {
            // Empty text asks for removal. Only a stored row (id above zero) is deleted; an
            // unsaved empty memo is simply skipped.
            if (memo.getMemo().isEmpty()) {
                //delete memo
                if (memo.getId() > 0) {
                    getMemoRepository().delete(memo);
                }
            } else {
                //add update memo
                memo.setRecordId(recordId);
                // Every saved memo is reattached to the given record, whatever table or record it
                // carried before.
                memo.setTableId(recordType.getId());
                getMemoRepository().save(memo);
            }
        }

        //delete memos
        if (deletes == null) {
            deletes = new MemoFpo[0];
        }
        // Rows listed in deletes are removed without any check on their text or owner.
        for (MemoFpo delete : deletes) {
            getMemoRepository().delete(delete);
        }
    }

    @FbTransactional
    public void deleteMemos(RecordTypeConst recordType, int recordId) {
        getMemoRepository().deleteByTableIdAndRecordId(recordType.getId(), recordId);
    }

    @FbReadOnlyTransactional
    public List<MemoFpo> getMemoList(RecordTypeConst recordType, int recordId) {
        // Newest memos come first, ordered by dateCreated descending.
        return getMemoRepository().findAllByTableIdAndRecordId(recordType.getId(), recordId, "dateCreated", "desc");
    }

    @FbReadOnlyTransactional
    public MemoFpo getMemo(int id) {
        return getMemoRepository().findById(id);

    }

    @FbReadOnlyTransactional
    public List<MemoFpo> getAllMemos() {
        return getMemoRepository().findAll();
    }

    public List<Integer> saveMemos(Memos memos) {
        List<Integer> newMemos = new ArrayList<>();
        int tableID = memos.getTableID();
        int recordID = memos.getID();

        for (Memo memo : memos.getMemoList()) {
            // An unknown id yields null and a new memo is created, so sent ids that no longer
            // exist, or that belong to another record, become new rows rather than failing.
            MemoFpo memoFpo = getMemoRepository().findById(memo.getID());
            // A found row is reused only when both its table and its record match the payload. For
            // example, id 12 stored under record 7 but sent with record 8 becomes a new row.
            if (memoFpo == null || memoFpo.getTableId() != tableID || memoFpo.getRecordId() != recordID) {
                memoFpo = new MemoFpo();
            }

            memoFpo.setTableId(tableID);
            memoFpo.setRecordId(recordID);

            Date dateCreated = memo.getDateCreated();
            if (dateCreated == null) {
                // A missing creation date defaults to the current time.
                dateCreated = new Date();
            }
            memoFpo.setDateCreated(dateCreated);

            String userName = memo.getUserName();
            if (userName == null) {
                // A missing user name is taken from the cached user entry for the current user id.
                SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
                userName = sysUserFpo.getUserName();
            }
            memoFpo.setUserName(userName);

            memoFpo.setMemo(memo.getMemo());

            memoFpo = getMemoRepository().save(memoFpo);

            // The id comes from the saved object, so newly created memos report their generated
            // ids.
            newMemos.add(memoFpo.getId());
        }

        return newMemos;
    }

    /**
     * Saves the memos for a record id/record type.
     * Then it deletes all other memo rows in the table that are not sent in the new memos object.
     */
    @FbTransactional
    public void saveAndRemoveMemos(Memos memos) {
        int tableID = memos.getTableID();
        int recordID = memos.getID();

        // Saving must come first, so that ids of newly created rows are in newMemos and survive
        // the cleanup below.
        List<Integer> newMemos = saveMemos(memos);

        // The loop runs over a copy of the query result while rows are deleted; null sort
        // arguments leave the order unspecified.
        List<MemoFpo> currentMemos = new ArrayList<>(getMemoRepository().findAllByTableIdAndRecordId(tableID, recordID, null, null));
        for (MemoFpo memo : currentMemos) {
            // memo.getId() is boxed here, so contains compares ids by value.
            if (!newMemos.contains(memo.getId())) {
                getMemoRepository().delete(memo);
            }
        }

    }

    @FbTransactional
    public MemoRest buildMemoRest(int recordId, RecordTypeConst recordTypeConst, MemoRest memoRest, MemoFpo memoFpo) throws FBRestException {
        // The memo is rejected before any field of memoFpo is changed.
        if (Util.isEmpty(memoRest.getMemo())) {
            throw new FBRestException("The memo is required.");
        }
        memoFpo.setMemo(memoRest.getMemo());
        // The user name is always overwritten with the current user's name, even when an existing
        // memo is edited.
        SysUserFpo sysUserFpo = CacheListType.USER.getFbData(getUserID());
        memoFpo.setUserName(sysUserFpo.getUserName());
        // Only a new memo (id zero or less) gets the record link and a creation date. An existing
        // memo keeps its own, so recordId and recordTypeConst have no effect on it.
        if (memoFpo.getId() <= 0) {
            memoFpo.setRecordId(recordId);
            memoFpo.setTableId(recordTypeConst.getId());
            memoFpo.setDateCreated(new Date());
        }

        return new MemoRest(getMemoRepository().save(memoFpo));
    }
}
