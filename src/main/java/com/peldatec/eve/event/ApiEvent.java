/*
 * Adds no fields or behaviour to EVEventImpl; only its runtime type sets these events apart.
 */
package com.peldatec.eve.event;

/**
 * The result of a request of the XML/JSON socket API. The reply has already been written to the
 * caller's stream, so the module that returns it sends no event back (see EVEModule).
 */
public class ApiEvent extends EVEventImpl {

    private static final long serialVersionUID = 1L;
}
