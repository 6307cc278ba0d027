package com.dortevia.sdk.constants;

/**
 * Marks the classes that take part in exchanging data with an accounting system.
 */
public interface AccountingConst {
}
