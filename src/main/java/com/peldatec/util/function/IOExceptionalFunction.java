/*
 * The one-argument form: a functional interface whose apply may throw IOException directly.
 */
package com.peldatec.util.function;

import java.io.IOException;

/**
 * A function that may fail with an IOException, e.g. one that reads a value from a stream.
 *
 * @param <T> the argument type
 * @param <R> the result type
 */
@FunctionalInterface
public interface IOExceptionalFunction<T, R> {

    R apply(T t) throws IOException;
}
