package com.peldatec.fb.util;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.client.common.Keys;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.LicenseContractResponse;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Provides access to the last license contract status check obtained from our
 * licensing server. Used internally to prevent frequent checks of same information.
 */
public class LicenseUtil {

	/**
	 * Shared by every caller in the JVM; guarded by the synchronized getter.
	 */
	private static Instant lastCheck = null;
	private static LicenseContractResponse lastResult = null;

	/**
	 * Get and cache the LicenseContractResponse. Cached response lasts for 2 days
	 * if the contract is valid; otherwise it is fetched again on every call.
	 * @param keyInfo typically the current Keys instance
	 * @return the license contract response from the licensing server
	 */
	public static synchronized LicenseContractResponse getLicenseContractResponse(Keys keyInfo) {
		Instant now = Instant.now();
		// Refetches when nothing is cached, the cached contract is not in force, or more than 2
		// days have passed; lastCheck is only non-null once a result was stored.
		if (lastResult == null || !lastResult.inContract() || now.isAfter(lastCheck.plus(2, ChronoUnit.DAYS))) {
			Map<String,String> params = new HashMap<>();
			params.put("key", keyInfo.getLicenseKey());
			// The company name is upper-cased with a fixed locale so the result is the same on any
			// default locale.
			params.put("company", keyInfo.getRegisteredName().toUpperCase(Locale.US)); // make all companies uppercase.
			String jsonResponse = Util.getResponseFromUrl(URLConst.FB_LICENSE_CONTRACT_STATUS.getUrl(), params);
			// Dates in the response are parsed as year-month-day.
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			lastResult = gson.fromJson(jsonResponse, LicenseContractResponse.class);
			// An empty or failed response leaves lastResult null, so the next call tries again.
			if (lastResult == null) {
				throw new RuntimeException("Unable to connect to Fishbowl License Validation server.");
			}
			lastCheck = now;
		}
		return lastResult;
	}

	/**
	 * handy shortcut
	 * @return the current cached response or if needed first check of data
	 */
	public static LicenseContractResponse getLicenseContractResponse() {
		return getLicenseContractResponse(Keys.getServerInstance());
	}

	/**
	 * handy shortcut
	 * @return true if a trial or in contract with the licensing server
	 */
	public static boolean inContract() {
		Keys keyInfo = Keys.getServerInstance();
		// A "TRIAL" registration skips the server check entirely.
		if ("TRIAL".equals(keyInfo.getRegisteredName())) {
			return true;
		}
		return getLicenseContractResponse(keyInfo).inContract();
	}

	/**
	 * Asks the application server through the event manager rather than the licensing server, and
	 * does not touch the cache.
	 */
	public static LicenseContractResponse getLicenseContractResponseFromServer() {
		EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.CHECK_LICENSE);
		EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);
		return response.getRawObject(KeyConst.VALUE, LicenseContractResponse.class);
	}

	/**
	 * shortcut for accessing the feature tracking on server
	 * @param feature set to check for
	 * @return true if a trial or the server reports the feature as available
	 */
	public static boolean featureCheck(String feature) {
		Keys key = Keys.getInstance();
		if ("TRIAL".equals(key.getRegisteredName())) {
			return true;
		}
		Map<String,String> params = new HashMap<>();
		params.put("l", key.getLicenseKey());
		params.put("f", feature);
		String result = Util.getResponseFromUrl(URLConst.FB_FEATURE_CHECK.getUrl(), params);
		return Boolean.parseBoolean(result);
	}
}
