/*
 * Stand-in for EditorContext of the commercial JIDE Grids library, which is not available: the
 * named context by which a property table picks the editor of a value. Only the members the
 * program uses.
 */
package com.jidesoft.grid;

import java.io.Serializable;
import java.util.Objects;

/**
 * A context named by a string. Two contexts of the same name are the same context, also after
 * they have travelled by serialization.
 */
public class EditorContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public EditorContext(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EditorContext)) {
            return false;
        }
        return Objects.equals(name, ((EditorContext) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
