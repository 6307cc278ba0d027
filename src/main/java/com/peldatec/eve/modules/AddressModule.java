/*
 * Serves address, country and state requests from clients and keeps in-memory copies of all three
 * record sets. onInit fills each cache once from LogicAddress; the list handlers send the cached
 * list zipped under "FBD_WholeList", while the add handlers pass the decoded record to
 * LogicAddress and reply with the new id or a confirmation message. listAddressBigRefresh reloads
 * the address cache on demand.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.util.logging.FBLogger;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Controller
@Service
public class AddressModule extends BaseModule {

	@Autowired
	private LogicAddress logicAddress;

	public AddressModule() {
		setModuleDetails(Module.ADDRESS);
	}

	/**
	 * Each setup call skips loading when its cache already holds entries, so calling onInit again
	 * does not query LogicAddress again for a filled cache.
	 */
	@Override
	public void onInit() {
		setupAddressCache();
		setupCountryCache();
		setupStateCache();
	}

	@ClientCalled(methodName = MethodConst.LIST_ADDRESS)
	public EVEvent getAddressList(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
		FBLogger.info("AddressModule.getAddressList");
		response.addZip("FBD_WholeList", CacheListType.ADDRESS.getList());
		return response;
	}

	@ClientCalled(methodName = MethodConst.LIST_COUNTRY)
	public EVEvent getCountryList(EVEvent event) {
		// Builds the reply by hand with destination and source swapped so it is addressed to the
		// requester, using NORMAL, whereas getAddressList relies on EVEventUtil.createResponse.
		EVEvent response = new EVEventImpl(event.getDestination(), event.getSource(), MSG_COMMAND,
				NORMAL);
		FBLogger.info("AddressModule.getCountryList");
		response.addZip("FBD_WholeList", CacheListType.COUNTRY.getList());
		return response;
	}

	@ClientCalled(methodName = MethodConst.LIST_STATES)
	public EVEvent getStateList(EVEvent event) {
		EVEvent response = new EVEventImpl(event.getDestination(), event.getSource(), MSG_COMMAND,
				NORMAL);
		FBLogger.info("AddressModule.getStateList");
		response.addZip("FBD_WholeList", CacheListType.STATE.getList());
		return response;
	}

	@ClientCalled(methodName = MethodConst.ADD_COUNTRY)
	public EVEvent addCountry(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		CountryFpo country = event.getObject(KeyConst.COUNTRY_NEW, CountryFpo.class);
		// The id returned by LogicAddress is sent back under COUNTRY_ID so the client can refer to
		// the new record.
		int countryId = logicAddress.addCountry(country);
		response.add(KeyConst.COUNTRY_ID, countryId);
		return response;
	}

	@ClientCalled(methodName = MethodConst.ADD_STATE)
	public EVEvent addState(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		// Decodes STATE_NEW with a fresh StateFpo passed in, unlike addCountry which uses
		// getObject.
		StateFpo state = event.getDecodedInfo(KeyConst.STATE_NEW, new StateFpo());
		int stateId = logicAddress.addState(state);
		response.add(KeyConst.STATE_ID, stateId);
		return response;
	}

	@ClientCalled(methodName = MethodConst.ADD_ADDRESS)
	public EVEvent addAddress(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
		String moduleName = event.getString(KeyConst.MODULE_NAME);
		int contactId = event.getInt(KeyConst.CONTACT_ID);
		AddressFpo address = event.getObject(KeyConst.ADDRESS, AddressFpo.class);
		logicAddress.addAddress(moduleName, contactId, address);
		response.add(KeyConst.MESSAGE, "Address '" + address.getName() + "' saved successfully");
		return response;
	}

	/**
	 * Clearing must come first: setupAddressCache returns early whenever the map it receives is
	 * not empty, so without the clear it would keep the old entries.
	 */
	public void listAddressBigRefresh() {
		ServerCache.clearServerCache(CacheListType.ADDRESS);
		setupAddressCache();
		ServerCache.refreshCache(CacheListType.ADDRESS);
	}

	/**
	 * Synchronized on the module so two concurrent calls cannot both find the map empty and fill
	 * it twice; entries are keyed by id, so a repeated id keeps the last record.
	 */
	private synchronized void setupAddressCache() {
		Map<Integer, AddressFpo> serverCache = ServerCache.getServerCache(CacheListType.ADDRESS);

		if (!Util.isEmpty(serverCache)) {
			return;
		}

		for (AddressFpo address : logicAddress.getAllAddresses()) {
			serverCache.put(address.getId(), address);
		}
	}

	/**
	 * Same load-once pattern as the address cache, applied to countries.
	 */
	private synchronized void setupCountryCache() {
		Map<Integer, CountryFpo> serverCache = ServerCache.getServerCache(CacheListType.COUNTRY);

		if (!Util.isEmpty(serverCache)) {
			return;
		}

		List<CountryFpo> list = logicAddress.getAllCountries();
		for (CountryFpo country : list) {
			serverCache.put(country.getId(), country);
		}
	}

	private synchronized void setupStateCache() {
		Map<Integer, StateFpo> serverCache = ServerCache.getServerCache(CacheListType.STATE);

		if (!Util.isEmpty(serverCache)) {
			return;
		}

		List<StateFpo> list = logicAddress.getAllStates();
		for (StateFpo state : list) {
			serverCache.put(state.getId(), state);
		}
	}
}
