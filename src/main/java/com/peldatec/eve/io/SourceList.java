/*
 * Keeps a registry of connected sources keyed by name, enforces the licensed login limit and
 * routes events. Each addSource re-reads the license, prunes finished sources and assigns a tag.
 * For user type 10 it also checks the limit. It then stores the source and fires a "sources"
 * property change with snapshots of the old and new sources. sendEvent delivers to one named
 * source. broadcastEvent fans out to client sources and to every API session, while
 * broadcastIAMsgCode goes to the other sources.
 */
package com.peldatec.eve.io;

import com.peldatec.client.common.Keys;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.Eve;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.event.TriggerConst;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.eve.subscription.SubscriptionWorker;
import com.peldatec.util.KeyConst;
import com.peldatec.util.ServerProperties;
import com.peldatec.util.Util;
import com.dortevia.k.DeLic;
import com.dortevia.util.PropertyConst;
import com.dortevia.util.logging.FBLogger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SourceList implements MessageBroadcaster, TriggerConst {

    private HashMap<Object, SourceProxy> sources = new HashMap<>();
    private String serverName;

    public static final String PROPERTY_SOURCES = "sources";
    /**
     * This stays 0 until a license check gets past the validity tests, and each failed check
     * returns early, keeping the previous value. While it is 0, every type-10 login is refused,
     * since the logged-in count is never below 0.
     */
    private int numOfUsers = 0;
    private String registeredName;
    private String licenseKey;
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public SourceList(String serverName) {
        setServerName(serverName);
        checkLicenseKey();
    }

    public void checkLicenseKey() {
        registeredName = ServerProperties.getProperty(PropertyConst.REGISTER_NAME);
        licenseKey = ServerProperties.getProperty(PropertyConst.LICENSE_KEY);

        if (Util.isEmpty(registeredName) || Util.isEmpty(licenseKey)) {
            FBLogger.error("Invalid license key detected.  Exiting.");
            return;
        }

        DeLic license;
        try {
            license = new DeLic(registeredName, licenseKey);
        } catch (Throwable e) {
            FBLogger.error("Invalid license key detected.", e);
            return;
        }

        if (!license.isValid()) {
            FBLogger.error("Invalid license key detected.");
            return;
        } else if (license.isExpired()) {
            // An expired license is only logged, and the user count is still taken from it below.
            FBLogger.error("License key has expired");
        }

        //Subscription user count takes precedence over the licensed count when available
        if (Keys.getServerInstance().isSubscription() && SubscriptionWorker.getUserCount() > 0)
            numOfUsers = SubscriptionWorker.getUserCount();
        else
            numOfUsers = license.getUsers();
    }

    /**
     * Returns the backing map itself, so changes made through it fire no property change event.
     */
    public Map<Object, SourceProxy> getSourceMap() {
        return sources;
    }

    public synchronized void addSource(SourceProxy source) throws FBException {
        // iterate over a copy, since finished sources are removed from the map inside the loop
        Iterator<Map.Entry<Object, SourceProxy>> it = new ArrayList<>(sources.entrySet()).iterator();
        int count = 0;
        String name = source.getName();
        // Re-reading the license on each add lets the limit follow changes in the server
        // properties.
        checkLicenseKey();

        while (it.hasNext()) {
            Map.Entry<Object, SourceProxy> entry = it.next();
            SourceProxy sp = entry.getValue();
            if (sp.isFinished()) {
                if (!removeSource(sp)) {
                    FBLogger.info(" *** Failed to find user to remove *** ");
                }
            } else {
                // The new tag is one more than the highest tag among live sources whose key begins
                // with this name. For example, tags 1 and 3 give 4, and no match gives 1. Because
                // this is a prefix match, a name "bob" also counts a key "bob2".
                if ((entry.getKey().toString()).startsWith(name) && (count < sp.getTag())) {
                    count = sp.getTag();
                }
            }
        }

        source.setTag(count + 1);

        // only user type 10 counts against the login limit
        if (source.getUserTypeID() == 10) {
            checkLoginLimit();
        }

        SourceProxy[] oldSources = getAllSources();
        // A source whose name is already present replaces the old entry under that key. The old
        // snapshot was taken before the put, so listeners see both states.
        sources.put(source.getName(), source);
        propertyChangeSupport.firePropertyChange(PROPERTY_SOURCES, oldSources, getAllSources());
    }

    public synchronized void checkLoginLimit() throws FBException {
        // Each API session counts as one login, plus each source with an XML connection type. The
        // source being added is not in the map yet.
        int loggedInUsers = Eve.getApiSessionMap().size();
        for (SourceProxy proxy : sources.values()) {
            if (proxy.getConnectionType() == SourceProxy.ResponseType.XML) {
                loggedInUsers++;
            }
        }

        //A user count of 97 is not limited
        if (numOfUsers != 97 && loggedInUsers >= numOfUsers) {
            throw new FBException("The login limit of " + numOfUsers + " users has been reached.");
        }
    }

    public synchronized boolean removeSource(SourceProxy source) {
        // Removal goes by name, so whatever entry holds that name is removed, not only this
        // instance. Nothing fires when the name is absent.
        String name = source.getName();
        if (!sources.containsKey(name)) {
            return false;
        }

        SourceProxy[] oldSources = getAllSources();
        sources.remove(name);
        propertyChangeSupport.firePropertyChange(PROPERTY_SOURCES, oldSources, getAllSources());
        return true;
    }

    public synchronized SourceProxy getSource(String name) {
        return sources.get(name);
    }

    public synchronized SourceProxy[] getAllSources() {
        // Copies the values into a new array, so callers can iterate while sources are added or
        // removed. getAllSourcesView instead returns the live view.
        return sources.values().toArray(new SourceProxy[0]);
    }

    public synchronized Collection<SourceProxy> getAllSourcesView() {
        return sources.values();
    }

    @Override
    public boolean sendEvent(EVEvent event) {
        String dest = event.getDestination().getPrimaryAddress();
        SourceProxy source = getSource(dest);
        if (source == null) {
            return false;
        } else {
            source.queueEvent(event);
            return true;
        }
    }

    @Override
    public void broadcastEvent(EVEvent event) {
        for (SourceProxy source : getAllSources()) {
            String clientType = source.getClientType();
            // Only these two client types receive broadcasts. A broadcast message becomes a
            // message() call, and any other event is queued as a copy addressed to the source's
            // name.
            if (clientType.equals("Fishbowl Client") || clientType.equals("Checkout")) {
                if (event.contains(KeyConst.BROADCAST_MESSAGE)) {
                    source.message(event.getString(KeyConst.BROADCAST_MESSAGE));
                } else {
                    String dest = source.getName();
                    source.queueEvent(event.getCopy(dest));
                }
            }
        }

        // Every API session gets a copy of each broadcast, message events included, addressed as
        // user@ip.
        for (ApiSession apiSession : Eve.getApiSessionMap().values()) {
            apiSession.addBroadcast(event.getCopy(apiSession.getUserCredentials().getUsername() + '@' + apiSession.getIpAddress()));
        }
    }

    public void broadcastIAMsgCode(int errorCode) {
        for (SourceProxy source : getAllSources()) {
            String clientType = source.getClientType();
            // This is the reverse of broadcastEvent's filter: the code goes to every source except
            // these two client types, and API sessions are not reached.
            if (clientType.equals("Fishbowl Client") || clientType.equals("Checkout")) {
                continue;
            }
            source.sendIAMsgCode(errorCode);
        }
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    public void firePropertySourcesChange() {
        // Two separate empty arrays are never equal, so this always fires and lets listeners
        // refresh without any source having changed.
        propertyChangeSupport.firePropertyChange(PROPERTY_SOURCES, new Object[0], new Object[0]);
    }
}
