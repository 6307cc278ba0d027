/*
 * Holds only the root node; the check against a bill containing itself lives in each node's
 * addChild, not here.
 */
package com.dortevia.bom;

/**
 * A tree of bills of materials and their stage bills in which no bill appears under itself; the
 * nodes check this as children are added (see {@link NonRecursiveNode#addChild}).
 */
public class NonRecursiveTree {
    private NonRecursiveNode rootElement;

    public void setRootElement(NonRecursiveNode rootElement) {
        this.rootElement = rootElement;
    }
}
