/*
 * Serves client requests for accounting classes: looking up a class id by name, reading, saving
 * and deleting a class, the class tree, and the full class list. Each request is passed to the
 * LogicQbClass bean, and the answer is a response event built from the incoming one. At start-up
 * the module resets the logic layer's class tree and then fills the shared QB_CLASS server cache
 * once. getListQbClass serves the list from that cache, and the listQbClassUpdate and
 * listQBClassBigRefresh methods keep it current.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.accounting.LogicQbClass;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.List;
import java.util.Map;

import jakarta.persistence.PersistenceException;
import javax.swing.tree.DefaultTreeModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class QBClassModule extends BaseModule
{
    public static final String KEY_CREATE           = "create";
    public static final String KEY_QBCLASS_NAME     = "qbClassName";
    public static final String KEY_QBCLASS_ID       = "qbclassRecordID";

    /**
     * Tree source ids are hash codes of fixed strings, so a client must send the same value as
     * objectID; getTree returns tree data only for SOURCE_TREE_LIST.
     */
    public static final int SOURCE_TREE_LIST     = "qbclassTreeList".hashCode();
    public static final int SOURCE_TREE_TRIGGER  = "qbclassTreeTrigger".hashCode();

    public static final String QBCLASS_SEPARATOR = ":";


    /**
     * Logic layer for methods.
     */
    @Autowired
    private LogicQbClass logicQBClass;

    public QBClassModule()
    {
        // Set the details of the module
        super.setModuleDetails(Module.QB_CLASS);
    }

    @Override
    public void onInit()
    {
        // The base initialisation runs first, then the tree reset, then the cache load; a failed
        // tree reset is only logged, so the cache is still loaded.
        super.onInit();
        updateTree();
        setupCache();
    }


    /**
     * getQbClassRecordID
     *
     * Get qbClass_vrecid based on the qbClassName
     *
     * If the qbClassName does not exist and creation is requested, create a new entry
     *
     * @param event
     * @return
     */
    @ClientCalled(methodName = MethodConst.GET_QBCLASS_ID)
    public EVEvent getQBClassID(EVEvent event)
    {
    	EVEvent response = EVEventUtil.createResponse(event, EVEvent.LIST_UPDATE);
    	
        // The create flag is passed unchanged to the logic layer, which decides whether an unknown
        // name is added; the id it returns goes back under KEY_QBCLASS_ID.
        boolean create = event.getBoolean(QBClassModule.KEY_CREATE);
        String name = event.getString(QBClassModule.KEY_QBCLASS_NAME);
        
    	response.add(KEY_QBCLASS_ID, logicQBClass.getQbClassId(name, create));
    	
    	return response;
    }



    /**
     * *getQBClassDetails
     *
     * return QB class detail information
     *
     * @param event
     * @return
     */
    @ClientCalled(methodName = MethodConst.GET_QBCLASS)
    public EVEvent getQbClass(EVEvent event)
    {
        int               qbClassRecid = event.getInt(KEY_QBCLASS_ID);

        QbClassFpo qbClassFpo = logicQBClass.getQbClass(qbClassRecid);
        EVEvent response = EVEventUtil.createResponse(event, EVEvent.OBJECT_DETAIL);
        response.addObject(KeyConst.QB_CLASS,  qbClassFpo);
        return response;
    }


    /**
     * *saveQBClass
     *
     * create or update QB class detail information
     *
     * @param event
     *          KeyConst.QB_CLASS - QbClassFpo
     * @return
     */
    @ClientCalled(methodName = MethodConst.SAVE_QBCLASS)
    public EVEvent saveQBClass(EVEvent event)
    {
    	EVEvent response = EVEventUtil.createResponse(event, EVEvent.OBJECT_DETAIL);
        try
        {
            QbClassFpo qbClassFpo = event.getObject(KeyConst.QB_CLASS,QbClassFpo.class);
            // The same object handed to saveQbClass is sent back, so anything the logic layer set
            // on it during the save reaches the client.
            logicQBClass.saveQbClass(qbClassFpo);
            response.addObject(KeyConst.QB_CLASS, qbClassFpo);
            return response;
        } catch (FBException e)
        {
            // A save failure is logged with its cause and returned as an exception event whose
            // message is a fixed line followed by the logic layer's text.
            String msg = "Unable to save the class.\n\n" + e.getMessage();
            FBLogger.error(msg, e);
            return EVEventUtil.exceptionEvent(event, new Exception(msg));
        }
    }


    /**
     * *deleteQBClass
     *
     * delete an QB class
     *
     * @param event
     *          KEY_QBCLASS_ID - id of the QB class
     * @return
     */
    @ClientCalled(methodName = MethodConst.DELETE_QBCLASS)
    public EVEvent deleteQBClass(EVEvent event)
    {
        try
        {
        	int  qbClassId = (Integer)event.get(KEY_QBCLASS_ID);
           logicQBClass.deleteQbClass(qbClassId);
        }
        catch (PersistenceException e)
        {
            // A persistence error from the delete is reported as a DB_DEPENDENCIES error for the
            // QB_CLASS object.
            throw new ExceptionMainFree(CodeObjectConst.QB_CLASS,
                    CodeErrorConst.DB_DEPENDENCIES, e);
        }
        catch (DataIntegrityViolationException e)
        {
            // Spring's data-integrity error is mapped the same way only when its direct cause is a
            // persistence error; any other cause is rethrown unchanged.
            if (e.getCause() instanceof PersistenceException )
            {
                throw new ExceptionMainFree(CodeObjectConst.QB_CLASS,
                        CodeErrorConst.DB_DEPENDENCIES, e);
            }
            throw e;
        } catch (FbiException e)
        {
            // A logic-layer failure does not throw; it is logged and returned as an operation
            // warning that carries the message and this class name.
            FBLogger.error(e.getMessage(), e);
            return ErrorHandler.setError(EVEventUtil.createResponse(event, EVEvent.OPERATION_WARNING), e.getMessage(),
                    this.getClass().getName());
        }

       return EVEventUtil.createResponse(event, EVEvent.OBJECT_DETAIL);
    }


    /**
     * Get tree data.
     *
     * @param evIn
     *          Event from client.
     *
     * @return Event with tree data.
     */
    @ClientCalled(methodName = MethodConst.GET_QBCLASS_TREE)
    public EVEvent getTree(EVEvent evIn)
    {
        // Any objectID other than SOURCE_TREE_LIST gets an empty list update; a failure while
        // building the tree is logged and returned as an exception event.
        int objectID = evIn.getInt("objectID");
        DefaultTreeModel qbClassTree;

        if (objectID == SOURCE_TREE_LIST)
        {
            try
            {
                qbClassTree = logicQBClass.getQbClassTree();
            } catch (FbiException e)
            {
                FBLogger.error(e.getMessage(), e);
                return EVEventUtil.exceptionEvent(evIn, e);
            }
        }
        else
        {
            return EVEventUtil.createResponse(evIn, EVEvent.LIST_UPDATE);
        }

        EVEvent evResponse = EVEventUtil.createResponse(evIn, EVEvent.LIST_UPDATE);
        // The tree model goes out under repositoryData, with the source id echoed under objectID.
        evResponse.addObject("repositoryData", qbClassTree);
        evResponse.add("objectID", SOURCE_TREE_LIST);
        return evResponse;
    }


    /**
     * Get list of QB classes
     *
     * @param evIn - In event
     *
     * @return list
     */
    @ClientCalled(methodName = MethodConst.GET_QBCLASS_LIST)
    public EVEvent getListQbClass(EVEvent evIn)
    {
        EVEvent evResponse = EVEventUtil.createResponse(evIn, EVEvent.LIST_UPDATE);
        // The list comes from the QB_CLASS server cache, not the database, so it is only as fresh
        // as setupCache and the update methods have made it.
        evResponse.addZip("FBD_WholeList", CacheListType.QB_CLASS.getList());
        return evResponse;
    }


    /**
     * Update the cached list of QB classes
     * @param changedData - Object of changed data
     */
    public void listQbClassUpdate(QBClassSearch changedData)
    {
        ServerCache.addCacheObject(CacheListType.QB_CLASS, changedData);
    }

    public void listQbClassUpdate(List<QBClassSearch> changedData)
    {
        ServerCache.addCacheList(CacheListType.QB_CLASS, changedData);
    }

    /**
     * List of QB Class has changed.
     * Remove the old list, and setup it with a new values, refresh the cache.
     */
    public void listQBClassBigRefresh()
    {
        // Clearing must come first, because setupCache returns early on a non-empty cache and
        // nothing would be reloaded; the refresh then runs on the reloaded entries.
        ServerCache.clearServerCache(CacheListType.QB_CLASS);
        setupCache();
        ServerCache.refreshCache(CacheListType.QB_CLASS);
    }


    /**
     * Setup the server cache
     */
    private synchronized void setupCache()
    {
        // Synchronized on this module so concurrent callers load one at a time. If the cache holds
        // any entry, nothing is loaded. Otherwise every class from the logic layer is put straight
        // into the returned map, keyed by id, so a later entry with the same id replaces an
        // earlier one.
        Map<Integer, QBClassSearch> cache = ServerCache.getServerCache(CacheListType.QB_CLASS);
        if (!Util.isEmpty(cache))
        {
            return;
        }
        List<QBClassSearch> nameList  = logicQBClass.getQbClassListData();

        for (QBClassSearch qbClassSearch :  nameList)
        {
            cache.put(qbClassSearch.getId(), qbClassSearch);
        }
    }


    private void updateTree()
    {
        try
        {
            logicQBClass.resetQbClassTree();
        }
        catch (FbiException e)
        {
            FBLogger.error(e.getMessage(), e);
        }
    }


    private EVEvent setError(EVEvent evIn, String errorMessage)
    {
        FBLogger.error(errorMessage);
        return ErrorHandler.setError(evIn, errorMessage, this.getClass().getName());
    }
}
