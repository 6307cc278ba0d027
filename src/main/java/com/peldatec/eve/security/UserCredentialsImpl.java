package com.peldatec.eve.security;

import com.peldatec.common.FishbowlModule;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.Util;
import com.dortevia.sdk.constants.bi.AccessLevelConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The <code>UserCredentialsImpl</code> class represents a user and their security access.
 *
 */
public class UserCredentialsImpl implements UserCredentials {

    private static final long serialVersionUID = 1234567L;

    private int userId;
    private String username;
    private String basePassword;
    private List<String> accessRights;
    private Map<Integer, AccessLevelConst> biAccessRights; // Integer=biReportId, AccessLevelConst=access
    private boolean subscriptionActive;
    private boolean mfaSetupRequired;
    private Integer mfaBypassCountsRemaining;
    private boolean passwordExpired;

    public UserCredentialsImpl() {
    }

    public UserCredentialsImpl(String username) {
        this.setUsername(username);
    }

    /**
     * A user with the password (as the login request gives it) that goes on with the credentials.
     */
    public UserCredentialsImpl(String username, String basePassword) {
        this.setUsername(username);
        this.setBasePassword(basePassword);
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public void setUsername(String username) {
        if (username != null) {
            this.username = username.trim();
        }
    }

    @Override
    public String getBasePassword() {
        return this.basePassword;
    }

    @Override
    public void setBasePassword(String basePassword) {
        this.basePassword = basePassword;
    }

    @Override
    public int getUserId() {
        return this.userId;
    }

    /**
     * The id can only be set while it is still zero or negative. After that, later calls are
     * ignored.
     */
    @Override
    public void setUserId(int userId) {
        if (this.userId <= 0) {
            this.userId = userId;
        }
    }

    @Override
    public boolean isSubscriptionActive() {
        return subscriptionActive;
    }

    @Override
    public void setSubscriptionActive(boolean subscriptionActive) {
        this.subscriptionActive = subscriptionActive;
    }

    /**
     * Replaces the list unconditionally, unlike setAccessRights.
     */
    @Override
    public void resetAccessRights(List<String> aRightsList) {
        this.accessRights = aRightsList;
    }

    /**
     * Only fills the list while it is null or empty, so an existing list is never overwritten
     * here.
     */
    @Override
    public void setAccessRights(List<String> aRightsList) {
        if (Util.isEmpty(this.accessRights)) {
            this.accessRights = aRightsList;
        }
    }

    @Override
    public List<String> getAccessRights() {
        return this.accessRights;
    }

    /**
     * Creates the list lazily, so adding is the one path that works before any list is set.
     */
    @Override
    public void addAccessRight(String aRight) {
        if (this.accessRights == null) {
            this.accessRights = new ArrayList<String>();
        }
        this.accessRights.add(aRight);
    }

    /**
     * The admin username always has report rights. Anyone else needs at least one right starting
     * with "Report-". The rights list must already be set.
     */
    @Override
    public boolean hasReportsRights() {
        if ("admin".equalsIgnoreCase(this.getUsername())) {
            return true;
        }
        for (String right : this.accessRights) {
            if (right.startsWith("Report-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The edition check comes before the admin shortcut, so even admin is refused MO and BOM
     * outside the manufacturing edition.
     */
    @Override
    public boolean hasModuleAccess(String aModuleRight) {
        // MO and BOM modules require the manufacturing edition
        if ((!isManufacturingEdition()) && ((FishbowlModule.MO.getName().equalsIgnoreCase(aModuleRight)
                || (FishbowlModule.BOM.getName().equalsIgnoreCase(aModuleRight)))
        )) {
            return false;
        }

        // If admin, then always return true
        if ("admin".equalsIgnoreCase(this.getUsername())) {
            return true;
        }
        if (FishbowlModule.USER.getName().equals(aModuleRight)) {
            return true;
        }
        if (FishbowlModule.REPORTS.getName().equals(aModuleRight)) {
            return this.hasReportsRights();
        }
        // Only the text before the first '-' is compared. A leading '-' (index 0) leaves the name
        // whole.
        int index = aModuleRight.indexOf('-');
        if (index > 0) {
            aModuleRight = aModuleRight.substring(0, index);
        }
        for (String right : this.accessRights) {
            // Matches on prefix but excludes rights where the name is followed by a space. For
            // example, "Part-View" reduces to "Part" and matches "Part-Edit", but not "Part
            // Tracking".
            if (right.startsWith(aModuleRight) && !right.startsWith(aModuleRight + " ")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setBiAccessRights(Map<Integer, AccessLevelConst> biAccessRights) {
        this.biAccessRights = biAccessRights;
    }

    /**
     * User id 1 always gets VIEW. For others, the map must be set, and missing reports give NONE.
     */
    @Override
    public AccessLevelConst getBiReportAccess(int aReportId) {
        if (this.userId == 1) {
            return AccessLevelConst.VIEW;
        }
        return this.biAccessRights.getOrDefault(aReportId, AccessLevelConst.NONE);
    }

    /**
     * This is an exact-level comparison, not a minimum level.
     */
    @Override
    public boolean hasBiReportAccess(int aReportId, AccessLevelConst level) {
        return getBiReportAccess(aReportId) == level;
    }

    /**
     * The edition is signalled by a marker entry in the access rights list, not by a separate
     * flag.
     */
    @Override
    public boolean isManufacturingEdition() {
        return this.accessRights.contains("IsManufacturing");
    }

    /**
     * Sends the stored password as-is alongside the id and username.
     */
    @Override
    public void addCredentialsToEvent(EVEvent anEvent) {
        anEvent.add("userid", this.getUserId());
        anEvent.add("username", this.getUsername());
        anEvent.add("password", this.getBasePassword());
    }

    @Override
    public void setMfaSetupRequired(boolean required) {
        this.mfaSetupRequired = required;
    }

    @Override
    public boolean isMfaSetupRequired() {
        return mfaSetupRequired;
    }

    @Override
    public void setMfaBypassCountsRemaining(Integer countsRemaining) {
        this.mfaBypassCountsRemaining = countsRemaining;
    }

    @Override
    public Integer getMfaBypassCountsRemaining() {
        return mfaBypassCountsRemaining;
    }

    @Override
    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    @Override
    public void setPasswordExpired(boolean expired) {
        this.passwordExpired = expired;
    }
}
