/*
 * Tracks a user's memos for editing and collects the changes to send back. New memos get negative
 * ids and are added to the front of the display list. New and saved memos are held in a map keyed
 * by id, and deleted memos that already had a positive id are held in a separate list. store
 * copies both collections into an event.
 */
package com.peldatec.common.data;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.general.MemoFpo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoBase
{

   /**
    * Holds only the memos added or saved since the last load or clear, keyed by id; getMemos
    * returns these rather than the full list.
    */
   private Map<Integer, MemoFpo> newMemoMap;
   private List<MemoFpo> memoList;
   private List<MemoFpo> deletedMemoList;

   /**
    * Decremented before each use, so new memos get ids -1, -2, and so on. clearMemos and load
    * never reset it, so ids stay unique for the life of the instance.
    */
   private int newMemoCount;

   private String userName;

   public MemoBase()
   {

      newMemoMap = new HashMap<Integer, MemoFpo>();
      memoList = new ArrayList<MemoFpo>();
      deletedMemoList = new ArrayList<MemoFpo>();

      userName = "";
   }

   public void clearMemos()
   {

      newMemoMap = new HashMap<Integer, MemoFpo>();
      deletedMemoList = new ArrayList<MemoFpo>();
      memoList = new ArrayList<MemoFpo>();

   }

   public void load(List<MemoFpo> memoList)
   {

      newMemoMap = new HashMap<Integer, MemoFpo>();
      deletedMemoList = new ArrayList<MemoFpo>();

      // The caller's list is kept rather than copied, so later adds and deletes change that same
      // list.
      this.memoList = memoList;

      if (memoList == null)
      {
         this.memoList = new ArrayList<MemoFpo>();
      }

   }

   public MemoFpo[] getMemos()
   {

      int size = newMemoMap.size();
      return newMemoMap.values().toArray(new MemoFpo[size]);

   }

   public MemoFpo[] getDeleteMemos()
   {

      int size = deletedMemoList.size();
      return deletedMemoList.toArray(new MemoFpo[size]);

   }

   public void store(EVEvent event)
   {

      event.addObject(KeyConst.MEMOS, getMemos());
      event.addObject(KeyConst.MEMOS_DELETE, getDeleteMemos());

   }

   public final List<MemoFpo> getMemoList()
   {
      return memoList;
   }

   public int addNewMemo(final MemoFpo memo)
   {

      memo.setUserName(userName);
      memo.setDateCreated(new Date());

      Integer id = --newMemoCount;
      newMemoMap.put(id, memo);

      memo.setId(id);

      // Putting the newest memo at index 0 keeps the list ordered newest first.
      memoList.add(0, memo);

      return id;
   }

   public void saveMemo(final MemoFpo memo)
   {

      memo.setUserName(userName);
      newMemoMap.put(memo.getId(), memo);

   }

   public void deleteMemo(MemoFpo memo)
   {

      final int id = memo.getId();
      newMemoMap.remove(id);

      // Only positive ids are reported as deletions; a memo with a negative id was created locally
      // and simply drops out of newMemoMap.
      if (id > 0)
      {
         deletedMemoList.add(memo);
      }

      memoList.remove(memo);

   }

   /**
    * Sets the userName.
    * @param userName The userName to set
    */
   public void setUserName(String userName)
   {
      this.userName = userName;
   }
}
