/*
 * Plain constants with no fields; callers compare them directly.
 */
package com.dortevia.sdk.constants;

/**
 * How card data reached an EMV payment terminal: read from the card or keyed in by hand.
 */
public enum EmvConst {
    CARD,
    MANUAL
}
