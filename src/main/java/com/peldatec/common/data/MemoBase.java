/*
 * Tracks the memos shown for one record and which ones need sending back. load or clearMemos
 * resets the pending state; addNewMemo gives each new memo a negative id, saveMemo queues edits,
 * deleteMemo queues only saved memos for deletion, and store writes both queues to the event.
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
	private Map<Integer,MemoFpo> newMemoMap = new HashMap<Integer,MemoFpo>();
	private List<MemoFpo> memoList = new ArrayList<MemoFpo>();
	private List<MemoFpo> deletedMemoList	= new ArrayList<MemoFpo>();
	/**
	 * Not reset by load or clearMemos, so new ids keep counting down: -1, then -2, and so on.
	 */
	private int newMemoCount;
	
	private String userName = "";

	public void clearMemos()
	{
		newMemoMap = new HashMap<Integer,MemoFpo>();
		deletedMemoList = new ArrayList<MemoFpo>();
		memoList = new ArrayList<MemoFpo>();
	}
	

	public void load(List<MemoFpo> memoList)
	{
		newMemoMap = new HashMap<Integer,MemoFpo>();
		deletedMemoList = new ArrayList<MemoFpo>();
		// The caller's list is kept as is, so later adds and deletes change that same list.
		this.memoList = memoList;
		if (memoList == null)
			this.memoList = new ArrayList<MemoFpo>();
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
		event.addRawObject(KeyConst.MEMOS, getMemos());
		event.addRawObject(KeyConst.MEMOS_DELETE, getDeleteMemos());
	}


	public final List<MemoFpo> getMemoList() { return memoList; }


	public int addNewMemo(MemoFpo memo)
	{
		memo.setUserName(userName);
		memo.setDateCreated(new Date());
		Integer id = --newMemoCount;
		newMemoMap.put(id, memo);
		memo.setId(id);
		// New memos go to the front of the visible list.
		memoList.add(0, memo);
		return id;
	}

	public void saveMemo(MemoFpo memo)
	{
		memo.setUserName(userName);
		newMemoMap.put(memo.getId(), memo);
	}

	public void deleteMemo(MemoFpo memo)
	{
		int id = memo.getId();
		newMemoMap.remove(id);
		// Only saved memos, with ids above 0, are sent for deletion; unsaved ones are just
		// dropped.
		if (id > 0)
			deletedMemoList.add(memo);
		memoList.remove(memo);
	}
	
	public void setUserName(String userName) { this.userName = userName; }

	
}
