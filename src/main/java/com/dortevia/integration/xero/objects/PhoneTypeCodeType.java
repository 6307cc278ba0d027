/*
 * Lists the four kinds a Phone entry can have: DEFAULT, DDI, MOBILE and FAX.
 */
package com.dortevia.integration.xero.objects;

/**
 * The kind of a Xero phone number.
 */
public enum PhoneTypeCodeType {
    DEFAULT,
    DDI,
    MOBILE,
    FAX
}
