/*
 * Stand-in for the maker's validation code generator, which is not available. The validation code
 * is what a user reads out to the maker to activate by phone; without the generator there is none,
 * so the code is always empty and no activation key can be obtained from it.
 */
package com.dortevia.k;

public class CeVal {

    public CeVal(String licenseKey) {
    }

    /**
     * Always empty.
     */
    public String getValidaiton() {
        return "";
    }
}
