/*
 * Any implementing enum exposes its stored id and display name through these two methods.
 */
package com.dortevia.sdk.constants;

/**
 * A constant with a stored id and a display name. Constant enums implement it so that lists and
 * combo boxes can show any of them the same way.
 */
public interface FBConst {

    int getId();

    String getName();
}
