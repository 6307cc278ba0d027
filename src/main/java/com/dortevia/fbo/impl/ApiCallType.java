/*
 * Immutable, serializable wrapper around a request name. toString returns the same name, so the
 * object prints as the name. The constructor does no check, so a null name is stored and toString
 * then returns null.
 */
package com.dortevia.fbo.impl;

import java.io.Serializable;

/**
 * Names an XML/JSON API call when it is run from inside the server (e.g. by a scheduled plugin):
 * the request name, such as the name of the request element, is also the name of the handler bean
 * that runs it.
 */
public class ApiCallType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String requestName;

    public ApiCallType(String requestName) {
        this.requestName = requestName;
    }

    public String getRequestName() {
        return requestName;
    }

    @Override
    public String toString() {
        return requestName;
    }
}
