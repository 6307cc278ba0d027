/*
 * Declares the credentials contract that sessions and events carry. It covers identity and
 * password, the access-rights list and the queries on it, per-report BI access levels, and flags
 * for subscription, MFA setup, MFA bypasses and password expiry. Because it extends Serializable,
 * implementations can be serialized whole.
 */
package com.peldatec.eve.security;

import com.peldatec.eve.event.EVEvent;
import com.dortevia.sdk.constants.bi.AccessLevelConst;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface UserCredentials extends Serializable {

    String KEY_USER_CREDS = "userCreds";
    /**
     * These are the event keys under which addCredentialsToEvent writes the user id, name and
     * password.
     */
    String KEY_USERID = "userid";
    String KEY_USERNAME = "username";
    String KEY_PASSWORD = "password";
    String KEY_LOGIN_RESULTS = "loginResults";

    //access rights constants
    String MANUFACTURING_EDITION = "IsManufacturing";

    String getUsername();
    void setUsername(String username);

    String getBasePassword();
    void setBasePassword(String password);

    int getUserId();
    void setUserId(int userId);

    /**
     * In the shown implementation, reset always replaces the list, while set only fills an empty
     * one.
     */
    void resetAccessRights(List<String> accessRights);
    void setAccessRights(List<String> accessRights);
    List<String> getAccessRights();
    void addAccessRight(String accessRight);

    boolean hasReportsRights();
    boolean hasModuleAccess(String module);
    void setBiAccessRights(Map<Integer, AccessLevelConst> biAccessRights);
    AccessLevelConst getBiReportAccess(int reportId);
    /**
     * The shown implementation requires an exact match with the given level.
     */
    boolean hasBiReportAccess(int reportId, AccessLevelConst accessLevel);

    boolean isManufacturingEdition();

    //helper to place all necessary user credentials into event
    void addCredentialsToEvent(EVEvent event);

    void setSubscriptionActive(boolean active);

    boolean isSubscriptionActive();

    boolean isMfaSetupRequired();

    void setMfaSetupRequired(boolean mfaSetupRequired);

    /**
     * The value is a boxed Integer, so null is a possible value distinct from zero.
     */
    Integer getMfaBypassCountsRemaining();

    void setMfaBypassCountsRemaining(Integer mfaBypassCountsRemaining);

    boolean isPasswordExpired();

    void setPasswordExpired(boolean passwordExpired);

}
