/*
 * Runtime retention lets code find client-callable methods, and the request names they answer, by
 * reflection while the server runs.
 */
package com.peldatec.eve.annotations;

import com.peldatec.common.MethodConst;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a module method that clients may call. The method takes the request event and returns the
 * reply; {@link #methodName()} names the request it answers (module and handler name).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ClientCalled {

    /**
     * A method that leaves out methodName gets MethodConst.UNKNOWN.
     */
    MethodConst methodName() default MethodConst.UNKNOWN;
}
