/*
 * Holds one bill id in a tree that links upward through parent and downward through children.
 * addChild walks the parent chain before linking, so a bill can never appear below itself on its
 * own branch.
 */
package com.dortevia.bom;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.FbiMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link NonRecursiveTree}: one bill of materials, identified by its id, under the
 * bill that uses it as a stage. A node refuses a child whose id is already on its own path to the
 * root, because that bill would then contain itself.
 */
public class NonRecursiveNode {
    private final NonRecursiveNode parent;
    private final int id;
    private final List<NonRecursiveNode> children = new ArrayList<>();

    /**
     * @param parent the node this one hangs under, null for the root
     * @param id     id of the bill of materials
     */
    public NonRecursiveNode(NonRecursiveNode parent, int id) {
        this.parent = parent;
        this.id = id;
    }

    /**
     * Adds a child, unless its id equals the id of this node or of one of its ancestors.
     *
     * @throws FBException when the child's id is already on the path from this node to the root
     */
    public void addChild(NonRecursiveNode child) throws FBException {
        // Walks from this node up to the root, whose parent is null. Example: with root 5 and
        // child 8, adding 5 or 8 under 8 throws, while adding 3 links it; the same id on another
        // branch is allowed.
        for (NonRecursiveNode node = this; node != null; node = node.parent) {
            if (node.id == child.id) {
                throw new FBException(FbiMessage.CONFIGURATION_RECURSIVE);
            }
        }
        children.add(child);
    }
}
