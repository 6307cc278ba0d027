/*
 * A method annotation kept at run time, by which a module finds the methods a client request may
 * reach, either by handler constant or by the method's own name.
 */
package com.dortevia.util.annotation;

import com.peldatec.common.MethodConst;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a module method that clients may call: it takes the request event and returns the reply.
 * The module dispatches a request to the method whose {@link #methodName()} names the request's
 * handler; a method left at {@code MethodConst.UNKNOWN} answers the handler of its own name.
 * {@link #value()} may spell that name out as the module's constants give it; it must equal the
 * method's name.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ClientCalled {

    String value() default "";

    /**
     * Left at UNKNOWN, the method is matched by its own name rather than by a constant, so
     * renaming the method changes which handler it answers.
     */
    MethodConst methodName() default MethodConst.UNKNOWN;
}
