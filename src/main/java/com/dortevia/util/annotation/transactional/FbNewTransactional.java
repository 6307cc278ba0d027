package com.dortevia.util.annotation.transactional;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the method in a database transaction of its own, suspending any open one, so its changes
 * are committed even when the caller's transaction rolls back. Any exception rolls it back.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Throwable.class)
public @interface FbNewTransactional {
}
