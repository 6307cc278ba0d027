/*
 * Gives every stored record type one way to report its integer id.
 */
package com.dortevia.fbdata;

/**
 * A stored record that is known by its integer id. An id below 1 means the record has not been
 * stored yet.
 *
 * @param <T> the record's own class, so that lists and caches of records keep their type
 */
public interface FBData<T> {

    int getId();
}
