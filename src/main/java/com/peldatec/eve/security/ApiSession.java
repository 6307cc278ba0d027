/*
 * Tracks one API login session: a random UUID id, the user's credentials, the last-access time, a
 * ticket, the client address and name, and an optional queue of broadcast events. Broadcasting
 * stays off until initBroadcasting creates the queue. After that, addBroadcast stamps each event
 * with a rising id, and clients poll hasBroadcasts and clearBroadcasts with the last id they saw.
 */
package com.peldatec.eve.security;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class ApiSession implements Serializable {

	/**
	 * This id is fixed when the session is constructed.
	 */
	private final String id = java.util.UUID.randomUUID().toString();
	private UserCredentials userCredentials;
	/**
	 * AtomicLong makes the unsynchronized getter and setter read and write the time atomically.
	 */
	private AtomicLong lastAccess = new AtomicLong(0);
	private String ticket;
	private String ipAddress;
	private String client;
	private ArrayList<EVEvent> broadcastList;
	/**
	 * Event ids start at 1 and keep rising; initBroadcasting does not reset them.
	 */
	private long currentEventId = 1;

	public String getId() {
		return id;
	}

	public UserCredentials getUserCredentials() {
		return userCredentials;
	}

	public void setUserCredentials(UserCredentials userCredentials) {
		this.userCredentials = userCredentials;
	}

	public long getLastAccess() {
		return lastAccess.get();
	}

	public void setLastAccess(long lastAccess) {
		this.lastAccess.set(lastAccess);
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public void initBroadcasting() {
		// Calling this again discards any queued events.
		broadcastList = new ArrayList<>();
	}

	/**
	 * Should always call {@link #initBroadcasting()} before using this method.
	 * @return true if the initiated broadcasting has started
	 */
	public boolean isBroadcasting() {
		return broadcastList != null;
	}

	public synchronized void addBroadcast(EVEvent event) {
		if (broadcastList == null) {
			return;
		}
		event.add(KeyConst.EVENT_ID, currentEventId++);
		broadcastList.add(event);
	}

	/**
	 * Suppose events 1 to 5 are queued and lastId is 3: events 1 to 3 are removed, and a copy of 4
	 * and 5 is returned while they stay queued. If lastId is not found, nothing is removed and
	 * everything is returned. A negative lastId hands over the whole queue and starts a new, empty
	 * one.
	 */
	public synchronized ArrayList<EVEvent> clearBroadcasts(long lastId) {
		if (broadcastList == null) {
			return new ArrayList<>();
		} else if (lastId >= 0) {
			for (int i=0; i < broadcastList.size(); i++) {
				if (broadcastList.get(i).getLong(KeyConst.EVENT_ID) == lastId) {
					broadcastList.subList(0,i+1).clear();
					break;
				}
			}
			return new ArrayList<>(broadcastList);
		}
		ArrayList<EVEvent> temp = broadcastList;
		broadcastList = new ArrayList<>();
		return temp;
	}

	public synchronized boolean hasBroadcasts(long lastId) {
		if (broadcastList == null) {
			return false;
		}
		if (lastId >= 0) {
			for (int i=0; i < broadcastList.size(); i++) {
				if (broadcastList.get(i).getLong(KeyConst.EVENT_ID) == lastId) {
					// This is true only when some event follows the last one seen.
					return i < broadcastList.size()-1;
				}
			}
		}
		// This is reached when lastId is negative or not found; then any queued event counts.
		return !Util.isEmpty(broadcastList);
	}

}
