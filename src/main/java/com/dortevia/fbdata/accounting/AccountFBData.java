/*
 * Defines the read-only shape of a cached accounting system account and makes it comparable, so
 * any implementation can go into a sorted list.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.fbdata.FBData;
import com.dortevia.sdk.constants.ASAccountTypeConst;

import java.io.Serializable;

/**
 * The cached view of an account of the linked accounting system, as listed to the clients. Lists
 * of these sort by account name.
 */
public interface AccountFBData extends FBData<AccountFBData>, Serializable, Comparable<AccountFBData> {

    String getName();

    ASAccountTypeConst getType();

    boolean isActiveFlag();

    String getAccountNumber();

    String getAccountingId();
}
