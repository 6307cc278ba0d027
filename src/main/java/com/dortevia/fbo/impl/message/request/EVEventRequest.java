/*
 * Adds no fields to the base request, so the ticket key is the only value it carries.
 */
package com.dortevia.fbo.impl.message.request;

/**
 * A REST request that runs one server method in the session named by its ticket key; the method
 * takes no arguments from the request.
 */
public class EVEventRequest extends RequestBaseImpl {

    private static final long serialVersionUID = 1L;
}
