/*
 * Stand-in for the maker's activation key decoder, which is not available. Every activation key is
 * refused, whatever licence key it is checked against.
 */
package com.dortevia.k;

public class DeAct {

    public DeAct(String activationKey, String licenseKey) {
    }

    public boolean isValid() {
        return false;
    }
}
