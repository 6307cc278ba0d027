/*
 * Holds one user's identity, access rights and account flags, and answers permission questions
 * from them. The username is trimmed on entry and the user id can be set only once. The
 * access-rights list is the shared input for hasModuleAccess, hasReportsRights and
 * isManufacturingEdition, and the edition is itself recorded as an entry in that list. Per-report
 * BI levels come from a separate map keyed by report id. addCredentialsToEvent copies the id, name
 * and password into an event so they travel with it.
 */
package com.peldatec.eve.security;

import com.peldatec.common.FishbowlModule;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.Util;
import com.dortevia.sdk.constants.bi.AccessLevelConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Simple class to abstract credentials stored on client and passed in thin
 * client events.
 */
public class UserCredentialsImpl implements UserCredentials
{
	private static final long serialVersionUID = 1234567L;
	private int userId;
	private String username;
	private String basePassword;
	private List<String> accessRights;
	private Map<Integer, AccessLevelConst> biAccessRights;
	private boolean subscriptionActive;
	private boolean mfaSetupRequired;
	private Integer mfaBypassCountsRemaining;
	private boolean passwordExpired;

	public UserCredentialsImpl()
	{
	}

	public UserCredentialsImpl(String username)
	{
		setUsername(username);
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		// A null username is ignored rather than clearing the stored one.
		if (username != null)
		{
			this.username = username.trim();
		}
	}

	public String getBasePassword()
	{
		return basePassword;
	}

	public void setBasePassword(String basePassword)
	{
		this.basePassword = basePassword;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		// A new instance starts at 0, so the first call always takes effect.
		if (this.userId <= 0) this.userId = userId;// once a positive id is set it is kept
	}

	public boolean isSubscriptionActive()
	{
		return subscriptionActive;
	}

	public void setSubscriptionActive(boolean active)
	{
		this.subscriptionActive = active;
	}

	public void resetAccessRights(List<String> accessRights)
	{
		// Replaces the list unconditionally, unlike setAccessRights, which only fills an empty
		// one.
		this.accessRights = accessRights;
	}

	public void setAccessRights(List<String> accessRights)
	{
		// Only takes effect while Util.isEmpty reports the current list as empty, so a second call
		// cannot overwrite rights that are already loaded.
		if (Util.isEmpty(this.accessRights) )
		{
			this.accessRights = accessRights;
		}
	}

	public List<String> getAccessRights()
	{
		return this.accessRights;
	}

	public void addAccessRight(String accessRight) {
		if (this.accessRights == null) {
			this.accessRights = new ArrayList<>();
		}
		// Adds to whatever list is held, including one stored by setAccessRights or
		// resetAccessRights.
		accessRights.add(accessRight);
	}

	public boolean hasReportsRights() {
		// The user named admin, in any letter case, bypasses the list check.
		if ("admin".equalsIgnoreCase(getUsername())) {
			return true;
		}
		for (String right : accessRights) {
			if (right.startsWith("Report-")) {
				return true;
			}
		}
		return false;
	}

	public boolean hasModuleAccess(String module) {
		//check manufacturing edition
		if (!isManufacturingEdition() && (FishbowlModule.MO.getName().equalsIgnoreCase(module) || FishbowlModule.BOM.getName().equalsIgnoreCase(module))) {
			return false;
		}
		if ("admin".equalsIgnoreCase(getUsername())) {
			return true;
		}
		if (FishbowlModule.USER.getName().equals(module)) {
			return true;
		}
		if (FishbowlModule.REPORTS.getName().equals(module)) {
			return hasReportsRights();
		}
		//some rights can be module-action : e.g. Order-Sale
		int index = module.indexOf('-');
		if (index > 0) {
			module = module.substring(0, index);
		}
		for (String right : accessRights) {
			// This excludes rights that continue with a space after the module name: "Order Setup"
			// does not grant "Order", but "Order-Sale" does.
			if (right.startsWith(module) && !right.startsWith(module+' ')) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setBiAccessRights(Map<Integer, AccessLevelConst> biAccessRights)
	{
		this.biAccessRights = biAccessRights;
	}

	@Override
	public AccessLevelConst getBiReportAccess(int reportId)
	{
		// User id 1 gets EDIT_SETTINGS for every report without a map lookup.
		if (this.userId == 1)
		{
			return AccessLevelConst.EDIT_SETTINGS;
		}
		// Report ids missing from the map fall back to NONE.
		return this.biAccessRights.getOrDefault(reportId, AccessLevelConst.NONE);
	}

	@Override
	public boolean hasBiReportAccess(int reportId, AccessLevelConst accessLevel)
	{
		// This is an exact comparison, so any level other than the one requested gives false.
		return this.getBiReportAccess(reportId) == accessLevel;
	}

	public boolean isManufacturingEdition() {
		// The edition flag is stored as a pseudo-right in the access-rights list.
		return accessRights.contains(MANUFACTURING_EDITION);
	}

	public void addCredentialsToEvent(EVEvent event) {
		event.add(KEY_USERID, getUserId());
		event.add(KEY_USERNAME, getUsername());
		event.add(KEY_PASSWORD, getBasePassword());
	}

	public void setMfaSetupRequired(boolean mfaSetupRequired) {
		this.mfaSetupRequired = mfaSetupRequired;
	}

	public boolean isMfaSetupRequired() {
		return mfaSetupRequired;
	}

	@Override
	public void setMfaBypassCountsRemaining(Integer mfaBypassCountsRemaining) {
		this.mfaBypassCountsRemaining = mfaBypassCountsRemaining;
	}

	@Override
	public Integer getMfaBypassCountsRemaining() {
		return mfaBypassCountsRemaining;
	}

	public boolean isPasswordExpired() {
		return passwordExpired;
	}

	public void setPasswordExpired(boolean passwordExpired) {
		this.passwordExpired = passwordExpired;
	}
}
