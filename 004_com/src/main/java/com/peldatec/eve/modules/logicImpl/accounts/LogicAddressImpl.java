/*
 * Keeps process-wide maps of states and countries keyed by id, filled from the accounts repository
 * whenever the full lists are read. Adding a country or state saves it, commits, rebuilds the
 * matching map and broadcasts the refreshed list through the message broadcaster set by init.
 * Address list items are built from a direct SQL select, and the default-address lookup loads an
 * account's addresses and hands them to a static helper.
 */
package com.peldatec.eve.modules.logicImpl.accounts;

import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.fb.util.DBUtil;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultListItem;
import com.jdc.components.ListItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LogicAddressImpl implements LogicAddress {

    /**
     * Static, so both maps are shared by every instance; each stays null until the first matching
     * list read or update creates it.
     */
    private static HashMap<Integer, com.dortevia.fbdata.accounts.State> listStateData = null;
    private static HashMap<Integer, com.dortevia.fbdata.accounts.Country> listCountryData = null;

    private RepositoryAccounts repoAccounts;
    private MessageBroadcaster messageBroadcaster;
    private EVETransactionManager eveTransactionManager;

    /**
     * Creates a new instance of LogicAddressImpl
     */
    public LogicAddressImpl(RepositoryAccounts repo, EVETransactionManager etm) {
        this.repoAccounts = repo;
        this.eveTransactionManager = etm;
    }

    /**
     * Must be called before addCountry or addState, because the refresh methods dereference
     * messageBroadcaster.
     */
    public void init(MessageBroadcaster messageHandler) {
        this.messageBroadcaster = messageHandler;
    }

    /**
     * Returns the country list
     */
    @Override
    public List<Country> getCountryList() {
        // Each read overwrites entries with the same id, but an id the repository no longer
        // returns stays in the map until updateCountryList replaces the whole map.
        List<Country> list = repoAccounts.getAllCountries();
        if (listCountryData == null) {
            listCountryData = new HashMap<Integer, Country>();
        }
        for (Country country : list) {
            listCountryData.put(country.getId(), country);
        }
        return list;
    }

    /**
     * Returns the state list
     */
    @Override
    public List<com.dortevia.fbdata.accounts.State> getStateList() {
        List<com.dortevia.fbdata.accounts.State> list = repoAccounts.getAllStates();
        if (listStateData == null) {
            listStateData = new HashMap<Integer, com.dortevia.fbdata.accounts.State>();
        }
        for (com.dortevia.fbdata.accounts.State state : list) {
            listStateData.put(state.getId(), state);
        }
        return list;

    }

    /**
     * Adds a new Country
     */
    @Override
    public Integer addCountry(Country country) {
        // The id is taken from the entity returned by saveCountry, and the refresh and broadcast
        // run only after the commit.
        country = repoAccounts.saveCountry(country);
        eveTransactionManager.commit();
        updateCountryList();
        return country.getId();
    }

    /**
     * add a new State
     */
    @Override
    public Integer addState(com.dortevia.fbdata.accounts.State state) {
        state = repoAccounts.saveState(state);
        eveTransactionManager.commit();
        updateStateList();
        return state.getId();
    }

    /**
     * get the basic Address list
     */
    @Override
    public List<ListItem> getAddressItemList() {
        // At -1 the location-group filter below is skipped, so every address row is listed.
        int defaultLocGrpID = -1;
        ArrayList<ListItem> addresses = new ArrayList<ListItem>();
        SelectHelper helper = new SelectHelper(eveTransactionManager.getDBManager(), "Address");
        helper.addColumn("Address.ID");
        helper.addColumn("Address.name");
        helper.addColumn("Address.typeID");
        if (defaultLocGrpID >= 0) {
            helper.andFilter("Address.locationGroupID", Integer.valueOf(defaultLocGrpID));
        }
        helper.orderBy(new String[] {"name", "typeID"});

        ResultSet result;
        try {
            result = eveTransactionManager.getDBManager().select(helper.toString());
            while ((result.next())) {
                int id = result.getInt("ID");
                // The label joins the name with the type constant's name, for example name "Main"
                // with a type named "Ship" gives "Main [Ship]".
                String label = result.getString("name") + " [" + AddressTypeConst.getConstant(result.getInt("typeID")).getName() + "]";
                DefaultListItem item = new DefaultListItem(id, label);
                addresses.add(item);
            }

            // close the result set
            DBUtil.closeResultSet(result);
        } catch (SQLException e) {
            e.printStackTrace();
            // SQL failures are printed and rethrown as ExceptionMainFree tagged ADDRESS and
            // DB_UNABLE_TO_FIND.
            throw new ExceptionMainFree(CodeObjectConst.ADDRESS,
                    CodeErrorConst.DB_UNABLE_TO_FIND, e, new Object[0]);
        }

        return addresses;
    }

    @Override
    public Address getDefaultAddressByType(int accountID, AddressTypeConst type, int locationGroupID) {
        // All of the account's addresses are loaded, and the choice by type and location group is
        // made by the static helper.
        List<Address> addressList = repoAccounts.getAddressesByAccountID(accountID);

        return com.dortevia.fblogic.accounts.LogicAddress.getDefaultAddressByTypeAndLGID(addressList, type, locationGroupID);

    }

    /**
     * The map is replaced with an empty one first, so states missing from the repository drop out.
     * getStateList then refills it, and a copy of its values is broadcast under SOURCE_STATE_LIST
     * with this server's name.
     */
    private void updateStateList() {
        listStateData = new HashMap<Integer, com.dortevia.fbdata.accounts.State>();

        getStateList();
        messageBroadcaster.broadcastEvent(
                FBDataCacheImpl.recordBroadcastRefresh(messageBroadcaster.getServerName(),
                SOURCE_STATE_LIST, new ArrayList<com.dortevia.fbdata.accounts.State>(listStateData.values())));
    }

    /**
     * Country counterpart of updateStateList: clear, refill through getCountryList, then broadcast
     * a copy under SOURCE_COUNTRY_LIST.
     */
    private void updateCountryList() {
        listCountryData = new HashMap<Integer, Country>();

        getCountryList();
        messageBroadcaster.broadcastEvent(
                FBDataCacheImpl.recordBroadcastRefresh(messageBroadcaster.getServerName(),
                SOURCE_COUNTRY_LIST, new ArrayList<Country>(listCountryData.values())));
    }
}
