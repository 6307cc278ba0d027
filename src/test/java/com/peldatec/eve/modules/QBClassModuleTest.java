/*
 * Exercises the accounting-class handler through requests and checks the replies and the stored
 * qbclass rows. Classes are made by colon-separated path, saved singly, and read back as a tree
 * and as the cached list. Class id 1 is the seeded root that every top-level class hangs under.
 * The tests check refusals through the raw reply from call, and successes through classId and
 * save, which assert that no error came back.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.jdc.components.NodeItem;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Accounting classes: found or made by full name, saved, shown as a tree and in the cached list
 * with their full names, and deleted; the depth limit and the checks on moving and deleting.
 */
class QBClassModuleTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own base-36 suffix for its
     * top-level names.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);

    @Test
    @SuppressWarnings("unchecked")
    void classesAreMadeByPathSavedListedAndDeleted() throws Exception {
        // One path with create set makes both levels: the region under the root, and East under
        // the region.
        int east = classId("Region " + unique + ":East", true);
        assertTrue(east > 0);
        // The region's id is read from East's stored parent, and the region itself must sit under
        // class 1.
        int region = ((Number) StoredRows.value("SELECT parentId FROM qbclass WHERE id = ?", east)).intValue();
        assertEquals(1, StoredRows.value("SELECT parentId FROM qbclass WHERE id = ?", region));
        assertEquals(east, classId("Region " + unique + ":East", false), "found again without making it");
        // Without create, an unknown path gives -1 rather than an error reply.
        assertEquals(-1, classId("Region " + unique + ":North", false));

        QbClassFpo west = save(qbClass("West", region));
        assertEquals(west.getId(), TestClient.call(MethodConst.GET_QBCLASS, request -> request.add(QBClassModule.KEY_QBCLASS_ID, west.getId()))
                .getObject(KeyConst.QB_CLASS, QbClassFpo.class).getId());
        // The whole cached list comes back zipped under "FBD_WholeList".
        List<QBClassSearch> cached = (List<QBClassSearch>) TestClient.call(MethodConst.GET_QBCLASS_LIST, request -> { }).getZip("FBD_WholeList");
        // The full name joins the path parts with colons.
        assertEquals("Region " + unique + ":West", cached.stream().filter(c -> c.getId() == west.getId()).findFirst().orElseThrow().getFullName());
        assertTrue(cached.stream().anyMatch(c -> c.getId() == 1), "the seeded root class is cached at start");

        EVEvent reply = TestClient.call(MethodConst.GET_QBCLASS_TREE, request -> request.add("objectID", QBClassModule.SOURCE_TREE_LIST));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        NodeItem root = (NodeItem) reply.getObject("repositoryData", DefaultTreeModel.class).getRoot();
        NodeItem regionNode = Collections.list(root.children()).stream().map(NodeItem.class::cast).filter(n -> n.getId() == region).findFirst().orElseThrow();
        // The region has two children: East from the path and West from the save.
        assertEquals(2, regionNode.getChildCount());

        // a class with sub-classes stays; a leaf goes
        reply = TestClient.call(MethodConst.DELETE_QBCLASS, request -> request.add(QBClassModule.KEY_QBCLASS_ID, region));
        // The delete is refused with message type 201 while East and West are still under the
        // region.
        assertEquals(201, reply.getMessageType());
        assertFalse(TestClient.call(MethodConst.DELETE_QBCLASS, request -> request.add(QBClassModule.KEY_QBCLASS_ID, west.getId())).isMessageException());
        assertNull(StoredRows.value("SELECT id FROM qbclass WHERE id = ?", west.getId()));
        cached = (List<QBClassSearch>) TestClient.call(MethodConst.GET_QBCLASS_LIST, request -> { }).getZip("FBD_WholeList");
        assertFalse(cached.stream().anyMatch(c -> c.getId() == west.getId()));
    }

    @Test
    void savingChecksNamesDepthAndCycles() throws Exception {
        // One path makes four levels. E saved under D is the fifth level, and F under E is
        // refused.
        int leaf = classId("A" + unique + ":B:C:D", true);
        assertTrue(leaf > 0);
        QbClassFpo fifth = save(qbClass("E", leaf));
        assertTrue(call(qbClass("F", fifth.getId())).isMessageException(), "a sixth level");
        int a = classId("A" + unique, false);
        // A second class named B under the same parent is refused.
        assertTrue(call(qbClass("B", a)).isMessageException(), "a second B under A");

        QbClassFpo top = TestClient.call(MethodConst.GET_QBCLASS, request -> request.add(QBClassModule.KEY_QBCLASS_ID, a)).getObject(KeyConst.QB_CLASS, QbClassFpo.class);
        int b = classId("A" + unique + ":B", false);
        top.setParentId(b);
        // Moving A under its own child B is refused, and A's stored parent stays the root.
        assertTrue(call(top).isMessageException(), "under its own child");
        assertEquals(1, StoredRows.value("SELECT parentId FROM qbclass WHERE id = ?", a));
    }

    private int classId(String path, boolean create) throws Exception {
        EVEvent reply = TestClient.call(MethodConst.GET_QBCLASS_ID, request -> {
            request.add(QBClassModule.KEY_QBCLASS_NAME, path);
            request.add(QBClassModule.KEY_CREATE, create);
        });
        // Asserting that no error came back lets a returned -1 be read as not found rather than as
        // a failure.
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getInt(QBClassModule.KEY_QBCLASS_ID);
    }

    private QbClassFpo save(QbClassFpo qbClass) throws Exception {
        EVEvent reply = call(qbClass);
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getObject(KeyConst.QB_CLASS, QbClassFpo.class);
    }

    /**
     * Returns the raw reply so a test can check a refusal, while save asserts success.
     */
    private static EVEvent call(QbClassFpo qbClass) throws Exception {
        return TestClient.call(MethodConst.SAVE_QBCLASS, request -> request.addObject(KeyConst.QB_CLASS, qbClass));
    }

    private static QbClassFpo qbClass(String name, int parentId) {
        QbClassFpo qbClass = new QbClassFpo();
        qbClass.setName(name);
        qbClass.setParentId(parentId);
        qbClass.setActiveFlag(true);
        return qbClass;
    }
}
