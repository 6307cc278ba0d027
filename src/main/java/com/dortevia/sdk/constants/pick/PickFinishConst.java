/*
 * Four outcomes of finishing a pick, carried by constant only, with no stored id.
 */
package com.dortevia.sdk.constants.pick;

/**
 * How much of a pick was finished: all items, some items, the pick was already finished, or none.
 */
public enum PickFinishConst {
    ALL,
    SOMETHING,
    FINISHED,
    NONE
}
