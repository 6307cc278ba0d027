/*
 * Reads the accounting class tree, in which each class points at its parent by parentId.
 * getDepthOfChildren walks down with one query per class. getFullQBClassName walks up with one
 * findById per ancestor until it reaches the root or a missing class. getQBClassTree returns every
 * class in one ordered list for a caller to build the tree from.
 */
package com.dortevia.entity.accounting;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounting.QbClassFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the accounting classes (qbclass). They form a tree under the root class, id 1, which
 * also stands for "no class".
 */
@Repository
public class QbClassRepository extends BaseRepository<QbClassFpo> {

    /** The id of the root class. */
    private static final int ROOT_ID = 1;

    /** The name given for no class. */
    private static final String NO_CLASS = "None";

    public QbClassRepository() {
        super(QbClassFpo.class);
    }

    /**
     * @return the classes right under the class
     */
    public List<QbClassFpo> findAllChildren(int parentId) {
        return find("SELECT c FROM QbClassFpo c WHERE c.parentId = ?1 ORDER BY c.name, c.id", parentId);
    }

    /**
     * @return the first class with the name, under any parent, or null
     */
    public QbClassFpo findByName(String name) {
        return findFirst("SELECT c FROM QbClassFpo c WHERE c.name = ?1 ORDER BY c.id", name);
    }

    /**
     * @return the class with the name right under the parent, or null
     */
    public QbClassFpo findByNameAndParentId(String name, int parentId) {
        return findFirst("SELECT c FROM QbClassFpo c WHERE c.name = ?1 AND c.parentId = ?2 ORDER BY c.id", name, parentId);
    }

    /**
     * @return how many levels of classes lie below the class: 0 for a class without children, 1
     *         when it only has children, and so on
     */
    public int getDepthOfChildren(QbClassFpo qbClassFpo) {
        // A null class or an id below 1 counts as having no children.
        if (qbClassFpo == null || qbClassFpo.getId() < 1) {
            return 0;
        }
        int depth = 0;
        for (QbClassFpo child : findAllChildren(qbClassFpo.getId())) {
            // A class listed as its own child is skipped, so the recursion does not call itself on
            // the same class.
            if (child.getId() != qbClassFpo.getId()) {
                // Keeps the deepest child plus one. If A has child B and B has child C, then C
                // gives 0, B gives 0+1 = 1 and A gives 1+1 = 2.
                depth = Math.max(depth, getDepthOfChildren(child) + 1);
            }
        }
        return depth;
    }

    /**
     * @return the names of the class and its ancestors below the root joined with ':' (e.g.
     *         Region:West), or "None" for no class or an unknown one
     */
    public String getFullQBClassName(int id) {
        // Zero and negative ids name no class, so no query is made.
        if (id <= 0) {
            return NO_CLASS;
        }
        QbClassFpo qbClassFpo = findById(id);
        if (qbClassFpo == null) {
            return NO_CLASS;
        }
        StringBuilder fullName = new StringBuilder(qbClassFpo.getName());
        int parentId = qbClassFpo.getParentId();
        // A parent of 1 or below is the root; the walk also stops at a missing parent.
        for (int depth = 0; parentId > ROOT_ID && depth < 100; depth++) {
            QbClassFpo parent = findById(parentId);
            if (parent == null) {
                break;
            }
            // Each ancestor is put in front, so West under Region under the root becomes
            // Region:West. The cap of 100 steps also ends the walk if the parents form a loop.
            fullName.insert(0, parent.getName() + ":");
            parentId = parent.getParentId();
        }
        return fullName.toString();
    }

    /**
     * @return all classes, the root first, for building the class tree
     */
    public List<QbClassFpo> getQBClassTree() {
        // The CASE sorts the root class, id 1, first. The rest follow grouped by parentId, then by
        // name and id.
        return find("SELECT c FROM QbClassFpo c ORDER BY CASE WHEN c.id = ?1 THEN 0 ELSE 1 END, c.parentId, c.name, c.id", ROOT_ID);
    }
}
