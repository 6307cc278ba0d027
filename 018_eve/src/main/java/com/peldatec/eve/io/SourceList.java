/*
 * Keeps the server's registry of connected client proxies keyed by name, and delivers events to
 * them, either to one named destination or to every proxy of certain client types. Every change to
 * the registry goes through addSource or removeSource. Each takes a getAllSources snapshot before
 * and after the change and fires a "sources" property change with both arrays, so listeners see
 * the old and new membership. The user count read by checkLicenseKey, at construction and again on
 * every addSource, is the limit checkLoginLimit enforces. Methods that read or change the map are
 * synchronized on the instance.
 */
package com.peldatec.eve.io;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.Eve;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.event.TriggerConst;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.k.DeLic;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SourceList implements MessageBroadcaster, TriggerConst {

	/**
	 * Keys are the names addSource stores under. getSource and removeSource look up by name, so a
	 * second source with an existing name replaces the first.
	 */
	private HashMap<Object, SourceProxy> sources = new HashMap<Object, SourceProxy>();
	private String serverName;
	public static final String PROPERTY_SOURCES = "sources";
	/**
	 * Stays 0 until a license check succeeds; a later failed check keeps the value from the last
	 * successful one.
	 */
	private int numOfUsers = 0;
	private String registeredName;
	private String licenseKey;

	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public SourceList(String serverName) {
		setServerName(serverName);
		checkLicenseKey();
	}

	/**
	 * An empty name or key, a DeLic construction failure or an invalid key each return early and
	 * leave numOfUsers unchanged. An expired key is only logged, and its user count is still
	 * applied.
	 */
	private void checkLicenseKey() {
		registeredName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
		licenseKey = ServerProperties.getProperty(PropertyConst.LICENSE_KEY);
		if (Util.isEmpty(registeredName) || Util.isEmpty(licenseKey)) {
			FBLogger.error("Invalid license key detected.  Exiting.");
			return;
		}
		DeLic d = null;
		try {
			d = new DeLic(registeredName, licenseKey);
		} catch (Throwable e) {
			FBLogger.error("Invalid license key detected.", e);
			return;
		}
		if (!d.isValid()) {
			FBLogger.error("Invalid license key detected.");
			return;
		}
		if (d.isExpired()) {
			FBLogger.error("License key has expired");
		}
		numOfUsers = d.getUsers();
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it skip the synchronization
	 * and property events of addSource and removeSource.
	 */
	public Map<Object, SourceProxy> getSourceMap() {
		return sources;
	}

	public synchronized String who() {
		StringBuilder sb = new StringBuilder();

		sb.append('\n');

		SourceProxy[] proxies = getAllSources();
		if (proxies.length == 0)
			sb.append("[who] There are currently no users logged in");
		else {
			sb.append("[who] Users currently logged in:");
			for (SourceProxy proxy : proxies) {
				sb.append('\n');
				sb.append("    ");
				sb.append(proxy.getName());
			}
		}

		sb.append('\n');
		return sb.toString();
	}

	/**
	 * Walks a copy of the entries so finished sources can be purged through removeSource during
	 * the walk. Among unfinished entries whose key starts with the new name, the highest tag is
	 * kept; for example, keys "bob" tag 1 and "bobby" tag 3 give a new "bob" tag 4.
	 */
	public synchronized void addSource(SourceProxy source) throws FBException {

		// iterate over a snapshot, finished sources are removed from the map inside the loop
		Iterator<Map.Entry<Object, SourceProxy>> it = new ArrayList<Map.Entry<Object, SourceProxy>>(sources.entrySet()).iterator();
		int count = 0;
		String name = source.getName();
		checkLicenseKey();
		while (it.hasNext()) {
			Map.Entry<Object, SourceProxy> entry = it.next();
			SourceProxy sp = entry.getValue();
			if (sp.isFinished()) {
				if (removeSource(sp) == false) {
					FBLogger.info(" *** Failed to find user to remove *** ");
				}
			} else if (entry.getKey().toString().startsWith(name)) {
				if (count < sp.getTag()) {
					count = sp.getTag();
				}
			}

		}
		source.setTag(count + 1);

		// Only user type 10 is counted against the limit; checkLoginLimit throws before the put,
		// so a rejected source is never registered and no event fires.
		if (source.getUserTypeID() == 10) {
			checkLoginLimit();
		}

		SourceProxy[] oldSources = getAllSources();
		sources.put(source.getName(), source);
		// Two distinct arrays are never equal to PropertyChangeSupport, so this event always
		// reaches listeners even when membership looks unchanged.
		propertyChangeSupport.firePropertyChange(PROPERTY_SOURCES, oldSources, getAllSources());
	}

	/**
	 * Counts API sessions plus proxies using the XML connection type, before the new source is
	 * added. With numOfUsers 5 and five already counted, the next checked login throws.
	 */
	public synchronized void checkLoginLimit() throws FBException {
		int loggedInUsers = 0;
		loggedInUsers += Eve.getApiSessionMap().size();
		for (SourceProxy proxy : sources.values()) {
			if (proxy.getConnectionType() == SourceProxy.ResponseType.XML) {
				loggedInUsers++;
			}
		}

		// a licensed user count of 97 is not limited
		if (numOfUsers != 97 && loggedInUsers >= numOfUsers)
			throw new FBException("The login limit of " + numOfUsers + " users has been reached.");
	}

	/**
	 * Returns false and fires nothing when no entry has the source's name; otherwise removes
	 * whatever entry holds that name.
	 */
	public synchronized boolean removeSource(SourceProxy source) {
		String name = source.getName();
		if (sources.containsKey(name) == false) {
			return false;
		}

		SourceProxy[] oldSources = getAllSources();

		sources.remove(name);
		propertyChangeSupport.firePropertyChange(PROPERTY_SOURCES, oldSources, getAllSources());
		source = null;

		return true;
	}

	public synchronized SourceProxy getSource(String name) {
		return sources.get(name);
	}

	/**
	 * Copies into a fresh typed array so callers can iterate outside the lock while the map
	 * changes; order follows HashMap iteration.
	 */
	public synchronized SourceProxy[] getAllSources() {
		Object[] values = sources.values().toArray();
		SourceProxy[] list = new SourceProxy[values.length];
		System.arraycopy(values, 0, list, 0, values.length);
		return list;
	}

	public synchronized List<SourceProxy> getAllSourcesView() {

		List<SourceProxy> list = new ArrayList<SourceProxy>();

		for (SourceProxy item : sources.values()) {
			list.add(item);
		}

		return list;
	}

	/**
	 * Delivery is by the destination's primary address matching a registered name; false means no
	 * such source, not a queue failure.
	 */
	@Override
	public boolean sendEvent(EVEvent event) {
		String dest = event.getDestination().getPrimaryAddress();
		SourceProxy source = getSource(dest);
		if (source == null)
			return false;

		source.queueEvent(event);
		return true;
	}

	@Override
	public void broadcastEvent(EVEvent event) {
		SourceProxy[] sourceList = getAllSources();

		for (SourceProxy proxy : sourceList) {
			String clientType = proxy.getClientType();

			if (clientType.equals("Fishbowl Client") || clientType.equals("Checkout")) {

				if (event.contains(KeyConst.BROADCAST_MESSAGE)) {
					proxy.message(event.getString(KeyConst.BROADCAST_MESSAGE));
				} else {
					String dest = proxy.getName();
					proxy.queueEvent(event.getCopy(dest));
				}
			}
		}

		return;
	}

	/**
	 * Reaches exactly the proxies broadcastEvent skips: every client type other than "Fishbowl
	 * Client" and "Checkout".
	 */
	public void broadcastIAMsgCode(int errorCode) {
		SourceProxy[] sourceList = getAllSources();

		for (SourceProxy proxy : sourceList) {
			String clientType = proxy.getClientType();

			if (clientType.equals("Fishbowl Client") || clientType.equals("Checkout")) {

			}

			else {

				proxy.sendIAMsgCode(errorCode);

			}
		}

		return;
	}

	@Override
	public String getServerName() {
		return serverName;
	}

	/**
	 * @param serverName
	 *            the serverName to set
	 */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.removePropertyChangeListener(l);
	}

	/**
	 * Uses two distinct empty arrays, so the event always fires and listeners re-read the registry
	 * themselves.
	 */
	public void firePropertySourcesChange() {
		propertyChangeSupport.firePropertyChange(PROPERTY_SOURCES, new Object[0], new Object[0]);
	}

}
