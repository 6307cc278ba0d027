/*
 * Serves and maintains memo records that are attached to other tables' records, each memo linked
 * by a table ID and a record ID. The one client handler, getMemo, looks a memo up by ID through
 * the MemoManager created in onInit, so onInit must run before any method here uses the manager.
 * The other public methods do three jobs: store edited memos and remove deleted ones, drop every
 * memo of one record, and build newest-first summary rows for a list view. The bulk methods print
 * exceptions and return normally instead of passing errors to the caller.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.tables.memo.MemoManager;
import com.peldatec.common.tables.memo.MemoRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

@SuppressWarnings({"deprecation","unchecked"})
public class EveMemoModule extends EVEModule implements ErrorCodes, MesgConst
{
    public static final String MODULE_NAME = "EveMemo";

    public static final String METHOD_GET_RECORD = "getMemo";

    private MemoManager manager = null;

    // Only getMemo is exposed as a handler; the other public methods are not listed here.
    protected String[] getHandlerNames()
    {
        return new String[] { METHOD_GET_RECORD };
    }

    /**
     * Initialize this module.
     */
    public void onInit()
    {
        // Built from the module's DB manager; every other method depends on this field, which
        // stays null until onInit runs.
        manager = new MemoManager(getDBManager());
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

    public EVEvent getMemo(EVEvent aEvent)
    {
        // The response is created first and replaced wholesale on failure, so a caller gets either
        // the memo or an exception event, not both.
        EVEvent ev = EVEventUtil.createResponse(aEvent, 102);
        try
        {
            // Any exception from reading the ID or from the lookup lands in the catch below.
            int lMemoID = aEvent.getInt(KeyConst.MEMO_ID);
            RecordCore memo = getMemo(lMemoID);
            ev.addObject(KeyConst.MEMO, memo);
        }
        catch (Exception e)
        {
            ev = EVEventUtil.exceptionEvent(aEvent, e);
        }
        return ev;
    }

    // For each submitted memo, empty text deletes the stored record, and any other text is
    // re-linked to the given table and record and saved; then every record in deletes is removed.
    // A null array counts as empty. One try covers both loops, so an error is printed and the
    // remaining memos and deletes are not processed.
    public void updateMemos(RecordCore[] memos, RecordCore[] deletes, int tableID, int recordID)
    {
        try
        {
            if (memos == null)
                memos = new RecordCore[0];
            for (RecordCore memo1 : memos)
            {
                MemoRecord memo = manager.getRecord(memo1);

                if (memo.getMemo().equals(""))
                    delete(memo);
                else
                {
                    // The owner IDs come from the arguments and overwrite whatever the submitted
                    // record carried, so each memo ends up attached to the record being saved.
                    memo.setRecordID(recordID);
                    memo.setTableID(tableID);
                    save(memo);
                }
            }

            if (deletes == null)
                deletes = new RecordCore[0];
            for (RecordCore delete : deletes)
            {
                delete(manager.getRecord(delete));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param aEvent EVEvent
     * @param tableID int
     * @param recordID int
     * @deprecated
     */
    @Deprecated
    public void update(EVEvent aEvent, int tableID, int recordID)
    {
        // Both arrays are read under fixed keys; updateMemos treats a null from either read as an
        // empty array.
        RecordCore[] memos = (RecordCore[]) aEvent.getObject(KeyConst.MEMOS);
        RecordCore[] deletes = (RecordCore[]) aEvent.getObject(KeyConst.MEMOS_DELETE);
        update(memos, deletes, tableID, recordID);
    }


    public void update(RecordCore[] memos, RecordCore[] deletes, int tableID, int recordID)
    {
        updateMemos(memos, deletes, tableID, recordID);
    }


    public void deleteMemos(int tableID, int recordID)
    {
        try
        {
            // Every memo that matches both IDs is deleted one at a time; an exception stops the
            // loop after printing and leaves the later memos in place.
            Collection records = manager.findAllByRecord(tableID, recordID);
            for(Iterator iter = records.iterator(); iter.hasNext();)
            {
                MemoRecord memoRecord = (MemoRecord)iter.next();
                delete(memoRecord);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     *
     * @param aEv EVEvent
     * @param aTableID int
     * @param aRecordID int
     * @return boolean
     * @deprecated
     */
    @Deprecated
    public boolean putMemos(EVEvent aEv, int aTableID, int aRecordID)
    {
        // The rows are added under MEMO_LIST only when at least one memo exists; the boolean tells
        // the caller whether anything was added.
        ArrayList list = putMemos(aTableID, aRecordID);
        if (list.size() > 0)
        {
            aEv.addTable(KeyConst.MEMO_LIST, list);
            return true;
        }
        else
            return false;
    }

    // Selects the Memo rows whose tableID and recordID match, newest first, and turns each into an
    // Object[] of date, user name, caption and ID. On any error the exception is printed and the
    // rows gathered so far are returned.
    public ArrayList putMemos(int aTableID, int aRecordID)
    {
        ArrayList list = new ArrayList();
        String[] fields =
            new String[]
                    {
                    "dateCreated",
                    "userName",
                    "memo",
                    "ID"
            };

        String[] cols =
                new String[]
        {
            "tableID",
            "recordID"
        };

        // These values pair with cols by position, so their order must follow cols: tableID first,
        // then recordID.
        Object[] values =
            new Object[]
                    {
                    Integer.valueOf(aTableID), Integer.valueOf(aRecordID)
            };

        try
        {
            ResultSet result = manager.getManager().select("Memo", fields, cols, values,
               "dateCreated desc");
            String memoCaption;

            while (result.next())
            {
                memoCaption = result.getString("memo");
                // The caption is the memo's first line, so "Call back" followed by a newline and
                // "See notes" becomes "Call back". A newline at index 0 gives id 0, which fails
                // the test, so such a memo keeps its full text.
                int id = memoCaption.indexOf('\n');
                if (id > 0) memoCaption = memoCaption.substring(0, id);
                // The SQL timestamp is converted to a plain java.util.Date before it goes into the
                // row.
                Object[] row =
                    new Object[] {
                    new Date(result.getTimestamp("dateCreated").getTime()),
                    result.getString("userName"),
                    memoCaption,
                    Integer.valueOf(result.getInt("ID"))};


                list.add(row);
            }
            // Closes the statement behind the result set once all rows have been read.
            result.getStatement().close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }


    // Returns the raw core of the record found by ID; any lookup exception propagates to the
    // getMemo handler.
    private RecordCore getMemo(int id) throws Exception
    {
        return manager.findByID(id).getCore();
    }


}
