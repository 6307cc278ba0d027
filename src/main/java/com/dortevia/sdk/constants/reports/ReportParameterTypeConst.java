/*
 * Plain enum with no ids or names: callers use the constants themselves to tell how each parameter
 * is filled.
 */
package com.dortevia.sdk.constants.reports;

/**
 * How a report parameter is filled: a value the user must give, one the user may give, a column
 * choice that the report resolves to a column, or the printer to print on.
 */
public enum ReportParameterTypeConst {
    REQUIRED,
    OPTIONAL,
    COLUMN,
    PRINTER
}
