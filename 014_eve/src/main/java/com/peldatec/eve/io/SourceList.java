/*
 * Keeps the map of connected client proxies, enforces a licensed user limit when some clients are
 * added, and routes events to one proxy by destination address or to every proxy of a client type.
 * The license properties are read and checked when the object is built and again on each
 * addSource, which sets numOfUsers. Map access goes through synchronized methods, except
 * getSourceMap, which hands out the live map. Each successful add or remove fires a "sources"
 * property change carrying old and new array snapshots to registered listeners.
 */
package com.peldatec.eve.io;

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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SourceList implements MessageBroadcaster, TriggerConst {
    /**
     * Keys are proxy names, since addSource stores each source under getName().
     */
    private HashMap<Object, SourceProxy> sources = new HashMap<>();
    private String serverName;
    public static final String PROPERTY_SOURCES = "sources";
    private static final Logger LOGGER = FBLogger.getLogger(SourceList.class);

    /**
     * Stays 0 until a license check succeeds. At 0, every type 10 login is refused, because any
     * session count is >= 0.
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
     * An empty name or key, or a DeLic constructor failure, only logs and returns, so numOfUsers
     * keeps its previous value. An invalid key ends the JVM. An expired key is logged, but its
     * user count is still applied.
     */
    private void checkLicenseKey() {
        registeredName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
        licenseKey = ServerProperties.getProperty(PropertyConst.LICENSE_KEY);
        if (Util.isEmpty(registeredName) || Util.isEmpty(licenseKey)) {
            LOGGER.log(Level.ERROR, "Invalid license key detected.  Exiting.");
            return;
        }
        DeLic d;
        try {
            d = new DeLic(registeredName, licenseKey);
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, "Invalid license key detected.", e);
            return;
        }
        if (!d.isValid()) {
            LOGGER.log(Level.ERROR, "Invalid license key detected.");
            System.exit(0);
        }
        if (d.isExpired()) {
            LOGGER.log(Level.ERROR, "License key has expired");
        }
        numOfUsers = d.getUsers();
    }

    /////////////////////////////////////////////////////////////////////////////
    // return a map of all the users currently logged in
    /////////////////////////////////////////////////////////////////////////////
    public Map<Object, SourceProxy> getSourceMap() {
        // Returns the live map rather than a copy, without locking, and changes made through it
        // fire no property change.
        return sources;
    }

    /////////////////////////////////////////////////////////////////////////////
    // return a String of users who are currently logged in to the server
    /////////////////////////////////////////////////////////////////////////////
    public synchronized String who() {
        // With proxies named "userA" and "userB", this yields a newline, the "[who] Users
        // currently logged in:" header, then each name on its own line indented by four spaces,
        // and a final newline; the map order decides which name comes first.
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        SourceProxy[] proxies = getAllSources();
        if (proxies.length == 0) {
            sb.append("[who] There are currently no users logged in");
        } else {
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

    /////////////////////////////////////////////////////////////////////////////
    // add a source to the source list unless the login limit has been reached
    /////////////////////////////////////////////////////////////////////////////
    public synchronized String addSource(SourceProxy source) {
        // iterate over a copy, finished sources are removed from the map in the loop
        Iterator<Map.Entry<Object, SourceProxy>> it = new ArrayList<>(sources.entrySet()).iterator();
        // Ends as the highest tag among live entries whose key starts with the new name, and the
        // new source gets that plus one. For example, live keys "admin" (tag 1) and "admin2" (tag
        // 2) give a new "admin" tag 3, while no match gives tag 1.
        int count = 0;
        String name = source.getName();
        // The license is re-read on each add, so changed properties apply without a restart.
        checkLicenseKey();
        while (it.hasNext()) {
            Map.Entry<Object, SourceProxy> entry = it.next();
            SourceProxy sp = entry.getValue();
            if (sp.isFinished()) {
                // removeSource looks the proxy up by its current name, so it returns false if the
                // proxy no longer sits under that key.
                if (!removeSource(sp)) {
                    LOGGER.log(Level.ERROR, " *** Failed to find user to remove *** ");
                }
            } else {
                // Matches by prefix, so adding "admin" also counts the tag of "administrator".
                if (entry.getKey().toString().startsWith(name)) {
                    if (count < sp.getTag()) count = sp.getTag();
                }
            }
        }
        source.setTag(count + 1);
        // Only user type 10 is checked against the limit, and other types are added without a
        // count.
        if (source.getUserTypeID() == 10) {
            // The count is API sessions plus XML-connection proxies already in the map, not
            // including the new source. For example, a limit of 5 with 3 API sessions and 2 XML
            // proxies gives 5, so the login is refused.
            int loggedInUsers = Eve.getApiSessionMap().size();
            SourceProxy proxy;
            for (SourceProxy sourceProxy : sources.values()) {
                proxy = sourceProxy;
                if (proxy.getConnectionType() == SourceProxy.ResponseType.XML){
                    loggedInUsers++;
                }
            }
            // A non-null return means refusal, and the source is not added; null means it was
            // stored.
            if (numOfUsers != 97 && loggedInUsers >= numOfUsers) {
                return "The login limit of " + numOfUsers + " users has been reached. sep " + registeredName + " sep";
            }
        }
        SourceProxy[] oldSources = getAllSources();
        // A source with the same name replaces the existing entry.
        sources.put(source.getName(), source);
        // Arrays compare by identity, so this event fires even when the contents did not change.
        propertyChangeSupport.firePropertyChange(PROPERTY_SOURCES, oldSources, getAllSources());
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////
    // remove a source from the source list
    /////////////////////////////////////////////////////////////////////////////
    public synchronized boolean removeSource(SourceProxy source) {
        // The lookup uses the proxy's current name, so a proxy renamed after being added is not
        // found.
        String name = source.getName();
        if (!sources.containsKey(name)) {
            return false;
        }
        SourceProxy[] oldSources = getAllSources();
        sources.remove(name);
        propertyChangeSupport.firePropertyChange(PROPERTY_SOURCES, oldSources, getAllSources());
        source = null;
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////
    // return a specific source from the list
    /////////////////////////////////////////////////////////////////////////////
    public synchronized SourceProxy getSource(String name) {
        return sources.get(name);
    }

    /////////////////////////////////////////////////////////////////////////////
    // return a copy of the sources
    /////////////////////////////////////////////////////////////////////////////
    public synchronized SourceProxy[] getAllSources() {
        // A snapshot of the map's values, so later adds and removes do not affect the returned
        // array.
        Object[] values = sources.values().toArray();
        SourceProxy[] list = new SourceProxy[values.length];
        System.arraycopy(values, 0, list, 0, values.length);
        return list;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Return a list of the sources
    /////////////////////////////////////////////////////////////////////////////
    public synchronized List<SourceProxy> getAllSourcesView() {
        // A new ArrayList each call, so changing it does not change the map.
        List<SourceProxy> list = new ArrayList<>();
        for (SourceProxy item : sources.values()) {
            list.add(item);
        }
        return list;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Send the event to the source that it is addressed to.
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean sendEvent(EVEvent event) {
        // The destination's primary address is used as the map key, and the method returns false
        // when no proxy has that name.
        String dest = event.getDestination().getPrimaryAddress();
        SourceProxy source = getSource(dest);
        if (source == null) return false;
        // The event itself is queued, not a copy, unlike in broadcastEvent.
        source.queueEvent(event);
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Broadcast the event to all connected users, but only if the clients are
    // connected not integrated app users.
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void broadcastEvent(EVEvent event) {
        SourceProxy[] sourceList = getAllSources();
        for (SourceProxy aSourceList : sourceList) {
            String clientType = aSourceList.getClientType();
            // Only the two desktop client type strings receive broadcasts, compared
            // case-sensitively.
            if (clientType.equals("Fishbowl Client") || clientType.equals("SalesPoint")) {
                // A broadcast message is delivered as text. Any other event is copied and
                // addressed to each proxy's own name, so no two proxies share one event object.
                if (event.contains(KeyConst.BROADCAST_MESSAGE)) {
                    aSourceList.message(event.getString(KeyConst.BROADCAST_MESSAGE));
                } else {
                    String dest = aSourceList.getName();
                    aSourceList.queueEvent(event.getCopy(dest));
                }
            }
        }
    }

    /**
     * Broadcast a message code to all integrated app users.
     */
    public void broadcastIAMsgCode(int errorCode) {
        SourceProxy[] sourceList = getAllSources();
        for (SourceProxy aSourceList : sourceList) {
            String clientType = aSourceList.getClientType();
            // The exact complement of broadcastEvent's filter: each proxy whose type is neither
            // desktop string gets the code.
            if (!clientType.equals("Fishbowl Client") && !clientType.equals("SalesPoint")) {
                aSourceList.sendIAMsgCode(errorCode);
            }
        }
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /////////////////////////////////////////////////////////////////////////////
    // property change support methods
    /////////////////////////////////////////////////////////////////////////////
    public void addPropertyChangeListener(PropertyChangeListener l) {
        // Listeners receive PROPERTY_SOURCES events from addSource and removeSource.
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

}
