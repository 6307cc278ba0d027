/*
 * Lists the four states a tax rate can report: active, deleted, archived or pending.
 */
package com.dortevia.integration.xero.objects;

/**
 * The status of a Xero tax rate.
 */
public enum TaxRateStatus {
    ACTIVE,
    DELETED,
    ARCHIVED,
    PENDING
}
