/*
 * Runtime-retained type annotation that tags a class with an import name, visible through
 * reflection.
 */
package com.dortevia.importexport;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( ElementType.TYPE )
@Retention( RetentionPolicy.RUNTIME )
public @interface FishbowlImport {
    String name( );
    /**
     * Unset, hidden is false.
     */
    boolean hidden( ) default false;
}
