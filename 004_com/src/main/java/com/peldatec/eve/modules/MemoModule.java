/*
 * Brings the stored memos of one record in line with a list sent from the client, using a
 * MemoManager built in onInit after the parent's own setup. The module registers no handlers and
 * no access keys.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.tables.memo.MemoManager;
import com.peldatec.common.tables.memo.MemoRecord;
import com.peldatec.eve.event.MesgConst;
import com.dortevia.fbo.Memo;
import com.dortevia.fbo.Memos;

import java.sql.SQLException;
import java.util.ArrayList;

@SuppressWarnings({"UnusedDeclaration", "unchecked"})
public class MemoModule extends EVEModule implements ErrorCodes, MesgConst
{
    public static final String MODULE_NAME = "Memo";

    private MemoManager memoManager = null;

    protected String[] getHandlerNames()
    {
        return new String[0];
    }

    /**
     * Return the name of this module.
     */
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    public String[] getAccessList()
    {
        return new String[0];
    }

    /**
     * Initialize this module.
     */
    public void onInit()
    {
        super.onInit();
        memoManager = new MemoManager(getDBManager());
    }


    // Saves or creates each incoming memo, then deletes the record's stored memos that are missing
    // from the list. Example: stored IDs 5, 6 and 7, with incoming 5 plus a new memo saved as 9,
    // leave 5 and 9 and delete 6 and 7. Saving must come first so new memos have IDs before the
    // comparison.
    public void saveMemos(Memos memos) throws SQLException
    {
        ArrayList<Integer> newMemos = new ArrayList<Integer>();
        int tableID = memos.getTableID();
        int recordID = memos.getID();

	    for (Memo memo : memos.getMemoList())
	    {
		    // When findByID returns null, a fresh record is created instead, so memos without a
		    // stored match are inserted.
		    MemoRecord memoRecord = memoManager.findByID(memo.getID());

		    if (memoRecord == null)
			    memoRecord = memoManager.getNewRecord();

		    memoRecord.setTableID(tableID);
		    memoRecord.setRecordID(recordID);
		    memoRecord.setDateCreated(memo.getDateCreated());
		    memoRecord.setUserName(memo.getUserName());
		    memoRecord.setMemo(memo.getMemo());
			save(memoRecord);
		    newMemos.add(memoRecord.getID());
	    }

        // The records still linked to this table and record are fetched after the saves, so they
        // include the ones just written.
        ArrayList<MemoRecord> currentMemos = new ArrayList<MemoRecord>(memoManager.findAllByRecord(tableID, recordID));
	    for (MemoRecord memo : currentMemos)
	    {
		    if (!newMemos.contains(memo.getID()))
			    delete(memo);
	    }
    }
}
