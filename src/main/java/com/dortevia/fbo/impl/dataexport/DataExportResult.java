/*
 * Holds a query's output as three lists that start empty rather than null. Callers fill them
 * through the getters or replace them whole through the setters. Nothing here checks that the
 * lists agree in length.
 */
package com.dortevia.fbo.impl.dataexport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a data query: the column headers, the column types and the rows, each row a list
 * of the column values in header order.
 */
public class DataExportResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> headers = new ArrayList<>();
    private List<Class<?>> types = new ArrayList<>();
    /**
     * Each inner list is one row, and its value at index i belongs to headers.get(i) and
     * types.get(i). The getter returns this same list, so adding to what it returns changes the
     * result.
     */
    private List<List<Serializable>> results = new ArrayList<>();

    public List<String> getHeaders() {
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public List<Class<?>> getTypes() {
        return types;
    }

    public void setTypes(List<Class<?>> types) {
        this.types = types;
    }

    public List<List<Serializable>> getResults() {
        return results;
    }

    public void setResults(List<List<Serializable>> results) {
        this.results = results;
    }
}
