/*
 * Maps the numeric statusCode of a qbXML response to named statuses and tests codes against them.
 * equalsId compares a code with one constant. isSuccess classifies any code by range, so it needs
 * no constant for the code.
 */
package com.dortevia.sdk.constants.quickbooks;

import com.dortevia.sdk.constants.FBConst;

/**
 * Status codes QuickBooks returns in the statusCode of a qbXML response. Codes below 500 are
 * informational: the request was carried out.
 */
public enum QbStatusConst implements FBConst {
    SUCCESS(0, "Status OK"),
    NO_MATCH(1, "No match"),
    STRING_TOO_LONG(3070, "The string is too long"),
    DUPLICATE_NAME(3100, "The name is already in use"),
    OBJECT_NOT_FOUND(3120, "The object cannot be found"),
    INVALID_REFERENCE(3140, "There is an invalid reference"),
    UNABLE_TO_MERGE(3170, "The object cannot be merged"),
    COULD_NOT_DELETE(3171, "The object could not be deleted"),
    COULD_NOT_DELETE_CLOSING_DATE(3172, "The transaction is dated on or before the closing date"),
    OBJECT_CANNOT_BE_ADDED(3180, "The object could not be saved"),
    OUT_OF_DATE(3200, "The edit sequence is out of date"),
    INVALID_VALUE(3210, " The value is not valid."),
    NOT_PROCESSED(3231, "The request has not been processed"),
    REQUEST_NOT_SUPPORTED(3250, "The feature is not enabled or not available in this version of QuickBooks");

    private final int id;
    private final String name;

    QbStatusConst(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * True when the code is this status's.
     */
    public boolean equalsId(int statusCode) {
        // Compares only the number, so a raw response code can be tested without first being
        // turned into a constant.
        return id == statusCode;
    }

    /**
     * True when QuickBooks carried out the request: the informational codes below 500, which
     * include a query that matched nothing.
     */
    public static boolean isSuccess(int statusCode) {
        // The range starts at SUCCESS's id 0, so negative codes fail. NO_MATCH (1) succeeds and
        // STRING_TOO_LONG (3070) fails; a code such as 499, which has no constant, still succeeds.
        return statusCode >= SUCCESS.id && statusCode < 500;
    }
}
