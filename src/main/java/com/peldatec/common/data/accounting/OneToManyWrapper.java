package com.peldatec.common.data.accounting;

import java.util.ArrayList;
import java.util.List;

/**
 * A record read from the accounting system together with the records that belong to it (e.g. a
 * part with its product, reorder levels and vendor part, or a customer with its addresses and
 * contacts). The associations keep the order they were added in; a list added as one association
 * stays one entry.
 */
public class OneToManyWrapper {
    private final Object object;
    private final List<Object> associations = new ArrayList<>();

    public OneToManyWrapper(Object object) {
        this.object = object;
    }

    /**
     * The main record.
     */
    public Object getObject() {
        return object;
    }

    public void addAssociations(Object association) {
        associations.add(association);
    }

    /**
     * The live list of associated records.
     */
    public List<Object> getAssociations() {
        return associations;
    }
}
