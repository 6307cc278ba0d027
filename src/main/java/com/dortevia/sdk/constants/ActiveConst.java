/*
 * Plain constants with no fields; ALL applies no active filter.
 */
package com.dortevia.sdk.constants;

/**
 * Filter for active records in searches: only active records, only inactive records, or both.
 */
public enum ActiveConst {
    ACTIVE,
    INACTIVE,
    ALL
}
