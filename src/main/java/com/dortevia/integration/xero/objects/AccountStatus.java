/*
 * The two states a Xero account can be in.
 */
package com.dortevia.integration.xero.objects;

/**
 * The status of a Xero account.
 */
public enum AccountStatus {
    ACTIVE,
    ARCHIVED
}
