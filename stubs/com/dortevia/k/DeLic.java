/*
 * Stand-in for the maker's licence key decoder, which is not available. It reads no key: every
 * registered name and licence key is refused. The key is invalid and expired, and carries no
 * version, product, user count or expiry date (all 0).
 */
package com.dortevia.k;

public class DeLic {

    /**
     * Declares the exception that callers catch for a key that cannot be read (the server window
     * catches IllegalAccessException); this stand-in never throws it and refuses every key through
     * {@link #isValid()} instead.
     */
    public DeLic(String registeredName, String licenseKey) throws IllegalAccessException {
    }

    public boolean isValid() {
        return false;
    }

    public boolean isExpired() {
        return true;
    }

    public int getVersion() {
        return 0;
    }

    public int getProduct() {
        return 0;
    }

    public int getUsers() {
        return 0;
    }

    public int getYear() {
        return 0;
    }

    public int getMonth() {
        return 0;
    }

    public int getDay() {
        return 0;
    }
}
