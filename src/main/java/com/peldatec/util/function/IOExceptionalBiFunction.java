/*
 * Declares a two-argument functional interface whose single method may throw IOException, so a
 * lambda that reads streams need not wrap that checked exception.
 */
package com.peldatec.util.function;

import java.io.IOException;

/**
 * A two-argument function that may fail with an IOException, e.g. one that reads a value from a
 * response stream and its headers.
 *
 * @param <T> the first argument type
 * @param <U> the second argument type
 * @param <R> the result type
 */
@FunctionalInterface
public interface IOExceptionalBiFunction<T, U, R> {

    R apply(T t, U u) throws IOException;
}
