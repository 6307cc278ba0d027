/*
 * Maintains the accounting class hierarchy: flat lists with colon-joined full names, a Swing tree
 * model of all classes, and creating, saving and deleting classes. The tree model and its
 * id-to-node map are static and built lazily by getQbClassTree. Every change first updates the
 * server cache entry for the class, then rebuilds the tree through resetQbClassTree, then fires a
 * record-changed event. Class id 1 is the root, shown as "Classes", and any class whose parent id
 * is 1 or lower is top level when full names are built. Saving enforces fewer than five levels,
 * unique names under one parent, and no cycles.
 */
package com.peldatec.eve.modules.logic.accounting;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.producttree.TreeNodeData;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.QBClassModule;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounting.QBClassSearchImpl;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.NodeItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;

import org.springframework.stereotype.Service;

@Service
public class LogicQbClass extends ImplController
{
    /**
     * Shared model, null until getQbClassTree builds it, and set back to null by resetQbClassTree.
     */
    private static DefaultTreeModel tree;
    /**
     * Filled with every class node during a build, attached or not. saveQbClass reads it for its
     * cycle check, so the tree must have been built before an existing class is saved.
     */
    private static HashMap<Integer, NodeItem> parents; // maps node ID to node

    @FbReadOnlyTransactional
    public List<QBClassSearch> getQbClassListData()
    {
        // One parent cache is shared across the whole loop, so each ancestor is fetched from the
        // repository at most once per call.
        Map<Integer, QbClassFpo> classCache = new HashMap<>();
        List<QBClassSearch> searchList = new ArrayList<>();
        for (QbClassFpo qbClassFpo : getQbClassRepository().findAll())
        {
            QBClassSearch search = new QBClassSearchImpl();
            search.setId(qbClassFpo.getId());
            search.setName(qbClassFpo.getName());
            search.setParentId(qbClassFpo.getParentId());
            search.setActiveFlag(qbClassFpo.isActiveFlag());
            search.setFullName(getFullClassName(qbClassFpo, classCache));
            searchList.add(search);
        }
        return searchList;
    }

    private String getFullClassName(QbClassFpo qbClassFpo, Map<Integer, QbClassFpo> cacheQbClass)
    {
        // Recurses up the parent chain and treats a parent id of 1 or less as top level. For
        // example, class "C" under "B", whose parent is 1, gives "B:C".
        if (qbClassFpo.getParentId() <= 1)
            return qbClassFpo.getName();
        else
        {
            int parentId = qbClassFpo.getParentId();
            QbClassFpo parentRecord;
            if (cacheQbClass.containsKey(parentId))
                parentRecord = cacheQbClass.get(parentId);
            else
            {
                parentRecord = getQbClassRepository().findById(parentId);
                cacheQbClass.put(parentRecord.getId(), parentRecord);
            }
            return getFullClassName(parentRecord, cacheQbClass) + ":" + qbClassFpo.getName();
        }
    }

    @FbReadOnlyTransactional
    public String getFullQbClassName(int id)
    {
        // Non-positive ids and ids missing from the server cache give "None". Because this check
        // runs at every level, a missing ancestor shows up as a "None" prefix, such as "None:B".
        if (id <= 0)
            return "None";
        QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(id);
        if (qbClass == null)
            return "None";
        if (qbClass.getParentId() <= 1)
            return qbClass.getName();
        else
            return getFullQbClassName(qbClass.getParentId()) + ":" + qbClass.getName();
    }

    @FbReadOnlyTransactional
    public synchronized DefaultTreeModel getQbClassTree() throws FbiException
    {
        // Returns the existing model, so only the first call after a reset reads the repository.
        if (tree != null)
            return tree;
        parents = new HashMap<>();
        // Classes whose parent has not yet appeared in the row order wait here and are attached
        // after the loop.
        HashMap<Integer, NodeItem> unknownParent = new HashMap<>();
        List<QbClassFpo> qbClassTreeList = getQbClassRepository().getQBClassTree();
        for (QbClassFpo qbClassFpo : qbClassTreeList)
        {
            TreeNodeData tnd = new TreeNodeData(qbClassFpo.getId(), qbClassFpo.getParentId(), qbClassFpo.getName(), "");
            NodeItem ni = new NodeItem(tnd);
            ni.setId(tnd.getID());
            ni.setText(tnd.getName());
            if (qbClassFpo.isActiveFlag())
                ni.setIcon("/icon16/filesystem/folders/folder.png");
            else
                ni.setIcon("/icon16/filesystem/folders/folder_forbidden.png");
            parents.put(tnd.getID(), ni);
            // Id 1 becomes the root, renamed "Classes". It must come before any row whose parent
            // is already known, because those rows are inserted into tree straight away.
            if (tnd.getID() == 1)
            {
                tnd.setName("Classes");
                ni.setText("Classes");
                tree = new DefaultTreeModel(ni);
            }
            else
            {
                NodeItem parentNode = parents.get(tnd.getParentID());
                if (parentNode == null)
                    unknownParent.put(tnd.getID(), ni);
                else
                    tree.insertNodeInto(ni, parentNode, parentNode.getChildCount());
            }
        }
        // By now parents holds every row, so addNode finds each deferred node's parent unless that
        // parent id is absent from the rows altogether.
        for (NodeItem ni : unknownParent.values())
            addNode(unknownParent, ni);
        return tree;
    }

    @FbTransactional
    public void deleteQbClass(int id) throws FbiException
    {
        // Deletion is refused while any sub-class exists, so a branch has to be removed from the
        // leaves up.
        if (getQbClassRepository().findAllChildren(id).size() > 0)
            throw new FbiException(FbiMessage.UNKNOWN, "Can't delete a class that has sub-classes underneath it.");
        for (LocationGroupFpo locationGroupFpo : getLocationGroupRepository().findAllByQBClassId(id))
        {
            // Location groups that used this class are reset to 0, which getFullQbClassName shows
            // as "None".
            locationGroupFpo.setQbClassId(0);
            getLocationGroupRepository().save(locationGroupFpo);
        }
        QbClassFpo qbClassFpo = getQbClassRepository().findById(id);
        getQbClassRepository().delete(qbClassFpo);
        // update the cache
        ServerCache.removeCacheObject(CacheListType.QB_CLASS, id);
        // update the tree
        updateTree();
        // inform all users that the tree has changed
        triggerTreeChanged(qbClassFpo);
    }

    @FbReadOnlyTransactional
    public synchronized void resetQbClassTree() throws FbiException
    {
        // Clearing the field first makes getQbClassTree rebuild from the repository instead of
        // returning the old model.
        tree = null;
        getQbClassTree();
    }

    private synchronized void addNode(HashMap<Integer, NodeItem> unknownParent, NodeItem nd) throws FbiException
    {
        // A null node means the looked-up parent id matched no row, since neither parents nor
        // unknownParent held it; otherwise the node is inserted under its parent.
        if (nd == null)
            throw new FbiException("A necessary parent category was not found");
        TreeNodeData tnd = (TreeNodeData) nd.getUserObject();

        NodeItem parentNode = parents.get(tnd.getParentID());
        if (parentNode == null)
            addNode(unknownParent, unknownParent.get(tnd.getParentID()));
        else
            tree.insertNodeInto(nd, parentNode, parentNode.getChildCount());
    }

    @FbTransactional
    public synchronized QbClassFpo saveQbClass(QbClassFpo qbClassFpo) throws FBException
    {
        // Depth is the parent's level (colons in its full name plus one) plus whatever depth the
        // repository reports for this class's children. For example, parent "A:B:C" gives 3, and a
        // children depth of 2 makes 5, which is rejected.
        if (qbClassFpo.getParentId() > 0)
        {
            String fullParentPath = getFullQbClassName(qbClassFpo.getParentId());
            int levelsDeep = Util.numOfChars(fullParentPath, ':') + 1;
            int depthOfChildren = getQbClassRepository().getDepthOfChildren(qbClassFpo);
            int totalDepth = levelsDeep + depthOfChildren;
            if (totalDepth >= 5)
                throw new FBException("QuickBooks can only handle 5 levels of Classes.");
        }

        if (qbClassFpo.getId() <= 0)
        {
            // New classes must be unique by name under the same parent.
            if (getQbClassRepository().findByNameAndParentId(qbClassFpo.getName(), qbClassFpo.getParentId()) != null)
                throw new FBException(FbiMessage.CLASS_NOT_UNIQUE);
            qbClassFpo.setDateCreated(new Date());
            qbClassFpo = getQbClassRepository().save(qbClassFpo);
        }
        else
        {
            NodeItem newParent = parents.get(qbClassFpo.getParentId());
            NodeItem myself = parents.get(qbClassFpo.getId());
            // Uses the cached tree nodes: the save is refused when this class's node reports the
            // new parent's node as its descendant. Both ids must be present in parents.
            if (myself.isNodeDescendant(newParent))
                throw new FBException("Class cannot be a child of itself.");
            qbClassFpo = getQbClassRepository().save(qbClassFpo);
        }
        // update the cache
        QBClassSearch classSearch = recordToSearch(qbClassFpo);
        // getFullQbClassName reads names from this cache rather than the repository, so this
        // update is what makes the new name visible there.
        ServerCache.addCacheObject(CacheListType.QB_CLASS, classSearch);

        // update the tree
        updateTree();
        // inform all users that the tree has changed
        triggerTreeChanged(qbClassFpo);
        return qbClassFpo;
    }

    @FbReadOnlyTransactional
    public int getQbClassId(String name, boolean create)
    {
        // Full names are resolved starting under the root id 1. -1 means the class was not found
        // and was not created.
        QbClassFpo qbClassFpo = getQbClassByFullName(name, 1, create);
        if (qbClassFpo == null)
            return -1;
        return qbClassFpo.getId();
    }

    @FbReadOnlyTransactional
    public QbClassFpo getQbClass(int id)
    {
        return getQbClassRepository().findById(id);
    }

    /**
     * @param name         expected format: Top:second:child
     * @param createIfMissing if a portion of the name is missing from the database then whether to create it (else null is returned)
     */
    public QbClassFpo getQbClassByFullName(String name, int curParentId, boolean createIfMissing)
    {
        QbClassFpo qbClassFpo = null;
        try
        {
            // Splits at the first colon only. "A:B:C" under parent 1 finds A under 1, then
            // resolves "B:C" under A's id, and so on until no colon is left.
            int separatorId = name.indexOf(":");
            if (separatorId < 0)
            {
                qbClassFpo = getQbClassRepository().findByNameAndParentId(name, curParentId);
                if (qbClassFpo == null && createIfMissing)
                    qbClassFpo = createNewQbClass(name, curParentId);
                return qbClassFpo;
            }
            String parentStr = name.substring(0, separatorId);
            String child = name.substring(separatorId + 1);
            QbClassFpo parentFpo = getQbClassRepository().findByNameAndParentId(parentStr, curParentId);
            // Without createIfMissing, a missing segment ends the walk with null; with it, each
            // missing segment is created under the current parent.
            if (parentFpo == null)
            {
                if (createIfMissing)
                    parentFpo = createNewQbClass(parentStr, curParentId);
                else
                    return null;
            }
            qbClassFpo = getQbClassByFullName(child, parentFpo.getId(), createIfMissing);
        }
        catch (FbiException e)
        {
            // A failed create is only logged; qbClassFpo is still null at that point, so null is
            // returned.
            FBLogger.error(e.getMessage(), e);
        }
        return qbClassFpo;
    }

    private QbClassFpo createNewQbClass(String name, int parentId) throws FbiException
    {
        if (getQbClassRepository().findByNameAndParentId(name, parentId) != null)
            throw new FbiException(FbiMessage.CLASS_NOT_UNIQUE);
        QbClassFpo newQbClassFpo = new QbClassFpo();
        newQbClassFpo.setName(name);
        newQbClassFpo.setActiveFlag(true);
        newQbClassFpo.setParentId(parentId);
        // After the save, the same cache, tree and event steps follow as in saveQbClass.
        newQbClassFpo = getQbClassRepository().save(newQbClassFpo);
        // update the cache
        QBClassSearch classSearch = recordToSearch(newQbClassFpo);
        ServerCache.addCacheObject(CacheListType.QB_CLASS, classSearch);
        // update the tree
        updateTree();
        // inform all users that the tree has changed
        triggerTreeChanged(newQbClassFpo);
        return newQbClassFpo;
    }

    private EVEvent setupTreeTrigger(int id)
    {
        EventLocation src = new EventLocation("", "moduleTriggers", "handlerRecordChanged");
        // The event carries the tree trigger table id and the class id, so record-change handlers
        // can tell which class changed.
        EVEvent event = EVEventUtil.createEvent(src, null, 550, 1);
        event.add("tableID", QBClassModule.SOURCE_TREE_TRIGGER);
        event.add("recordID", id);
        return event;
    }

    private void updateTree()
    {
        try
        {
            // A failed rebuild is logged and swallowed, so the database and cache changes already
            // made still stand and the caller still fires its event.
            resetQbClassTree();
        }
        catch (FbiException e)
        {
            FBLogger.error(e.getMessage(), e);
        }
    }

    private void triggerTreeChanged(QbClassFpo newFpo)
    {
        // Only the record's id goes into the event, which is why deleteQbClass can pass the record
        // it has just deleted.
        getEveModule().hookRecordChanged(setupTreeTrigger(newFpo.getId()));
    }

    /**
     * Builds the search record for a class; the full name is resolved by looking up each parent.
     */
    @FbReadOnlyTransactional
    public QBClassSearch recordToSearch(QbClassFpo qbClassFpo)
    {
        QBClassSearch search = new QBClassSearchImpl();
        search.setId(qbClassFpo.getId());
        search.setActiveFlag(qbClassFpo.isActiveFlag());
        search.setName(qbClassFpo.getName());
        search.setParentId(qbClassFpo.getParentId());
        // Each call starts with an empty parent map, so every ancestor is read from the repository
        // again.
        search.setFullName(getFullClassName(qbClassFpo, new HashMap<>()));
        return search;
    }
}
