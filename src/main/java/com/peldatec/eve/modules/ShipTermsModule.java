/*
 * Client-facing endpoints for shipping terms: listing in three shapes, updating the name and
 * active state, deleting, and checking a proposed name for uniqueness, all handed to
 * LogicShipTerms. At start-up the SHIPPING_TERMS server cache is filled once from the full list,
 * keyed by id, and the whole-list call sends the zipped list for that cache type. A delete that
 * fails because records still use the term is turned into a DB_DEPENDENCIES error for the client.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.extra.LogicShipTerms;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.List;
import java.util.Map;

import jakarta.persistence.PersistenceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class ShipTermsModule extends BaseModule
{
    /**
     * getShipTermsList and getAllShipTermsList both return under this key, with different element
     * types.
     */
    public static final String KEY_SHIP_TERMS_LIST = "ShipTermsList";

    /** shipping terms, input - string */
    public static final String KEY_SHIP_TERM = "ShipTerm";

    /** shipping terms id, input - int */
    public static final String KEY_SHIP_TERM_ID = "ShipTermID";

    /** shipping term active flag, input - boolean */
    public static final String KEY_SHIP_TERM_ACTIVE_FLAG = "ShipTerm ActiveFlag";

    /** key for a proposed new ship terms string */
    public static final String KEY_PROPOSED_SHIP_TERM = "ProposedShipTerm";

    /** key used to return, in event, whether the name parameter is unique */
    public static final String KEY_UNIQUE = "isUnique";


    /** Application context bean */
    @Autowired
    private LogicShipTerms logicShipTerms;

    /**
     * Instantiates a new ship terms module.
     */
    public ShipTermsModule()
    {
        setModuleDetails(Module.SHIP_TERMS);
    }

    @Override
    public void onInit()
    {
        super.onInit();
        setupCache();
    }

    /**
     * Fills the server cache with all ship terms if it is still empty.
     */
    private synchronized void setupCache()
    {
        // Returns at once when the cache holds any entry, so a second call keeps the current
        // contents; it is synchronized so two fills cannot interleave.
        Map<Integer, ShipTermFpo> map = ServerCache.getServerCache(CacheListType.SHIPPING_TERMS);
        if (!Util.isEmpty(map)) return;
        for (ShipTermFpo data : logicShipTerms.getAllShipTermsList())
        {
            // Stores the full ShipTermFpo records, keyed by id, as the cached values.
            map.put(data.getId(), data);
        }
    }

    /**
     * Returns the complete shipping terms list as a package (Whole list)
     * <P>
     * Server request/response for <B>MethodConst.LIST_SHIP_TERMS</B>
     * <DL>
     * <DT>out</DT>
     * <DD>FBD_WholeList:String:Packed Format - The complete list of shipping terms</DD>
     * </DL>
     */
    @ClientCalled(methodName = MethodConst.LIST_SHIP_TERMS)
    public EVEvent getListShipTerms(EVEvent event)
    {
        EVEvent res = EVEventUtil.createResponse(event, MSG_COMMAND);
        FBLogger.info("ShipTermsModule.getListShipTerms");
        // Sent as MSG_COMMAND, not MSG_RESPONSE, with the zipped cached list under FBD_WholeList.
        res.addZip("FBD_WholeList", CacheListType.SHIPPING_TERMS.getList());
        return res;
    }

    /**
     * Returns the list of shipping terms
     * <P>
     * Server request/response for <B>MethodConst.GET_SHIP_TERMS_LIST</B>
     * <DL>
     * <DT>out</DT>
     * <DD>ShipTermsList:List:String[] - List of shipping terms</DD>
     * </DL>
     *
     * @see LogicShipTerms#getShipTermsList()
     */
    @ClientCalled(methodName = MethodConst.GET_SHIP_TERMS_LIST)
    public EVEvent getShipTermsList(EVEvent event)
    {
        EVEvent res = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The element type is left open here, and the list goes to addList exactly as returned.
        List<?> list = logicShipTerms.getShipTermsList();
        res.addList(KEY_SHIP_TERMS_LIST, list);
        return res;
    }

    /**
     * Gets a full list of shipping terms data.
     *
     * @see LogicShipTerms#getAllShipTermsList()
     */
    @ClientCalled(methodName = MethodConst.GET_FULL_SHIP_TERMS_LIST)
    public EVEvent getAllShipTermsList(EVEvent event)
    {
        EVEvent res = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // Unlike getShipTermsList, this returns full records, yet under the same key, so the
        // client must know which call it made.
        List<ShipTermFpo> list = logicShipTerms.getAllShipTermsList();
        res.addList(KEY_SHIP_TERMS_LIST, list);
        return res;
    }

    /**
     * Update the shipping terms parameters
     * <P>
     * Server request/response for <B>MethodConst.UPDATE_SHIP_TERMS</B>
     * <DL>
     * <DT>in</DT>
     * <DD>ShipTermID:int - The ID of the shipping terms to update</DD>
     * <DD>ShipTerm:String- The new name</DD>
     * <DD>ShipTerm ActiveFlag - The active state</DD>
     * </DL>
     *
     * @see LogicShipTerms#updateShipTerm(int, String, boolean)
     */
    @ClientCalled(methodName = MethodConst.UPDATE_SHIP_TERMS)
    public EVEvent updateShipTerms(EVEvent event)
    {
        // get the required variables from the event
        int reqID = event.getInt(KEY_SHIP_TERM_ID);
        // The three inputs are read under different keys: the id, the new name, and the active
        // flag, whose key contains a space and must be sent exactly as "ShipTerm ActiveFlag".
        String reqShipTerm = event.getString(KEY_SHIP_TERM);
        boolean active = event.getBoolean(KEY_SHIP_TERM_ACTIVE_FLAG);

        // update the ship term
        logicShipTerms.updateShipTerm(reqID, reqShipTerm, active);
        // Only an empty response comes back; a failed update surfaces as the exception from
        // updateShipTerm.
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }


    /**
     * Delete the shipping term at the given ID.
     * <P>
     * Server request/response for <B>MethodConst.DELETE_SHIP_TERMS</B>
     * <DL>
     * <DT>in</DT>
     * <DD>ShipTerm:int - The ID of the shipping terms to delete</DD>
     * </DL>
     * @throws ExceptionMainFree with errorCode <B>CodeErrorConst.DB_DEPENDENCIES</B> if something of this ship terms is still in use in the database.
     *
     * @see LogicShipTerms#delete(int)
     */
    @ClientCalled(methodName = MethodConst.DELETE_SHIP_TERMS)
    public EVEvent deleteShipTerms(EVEvent event)
    {
        // The id is read from KEY_SHIP_TERM, not KEY_SHIP_TERM_ID, so delete requests must put the
        // id under "ShipTerm".
        int reqID = event.getInt(KEY_SHIP_TERM);

        try
        {
            logicShipTerms.delete(reqID);
        }
        catch (PersistenceException e)
        {
            // A PersistenceException thrown directly is taken to mean the term is still
            // referenced, and becomes DB_DEPENDENCIES with the original as cause.
            throw new ExceptionMainFree(CodeObjectConst.SHIPPING_TERM, CodeErrorConst.DB_DEPENDENCIES, e);
        }
        catch (DataIntegrityViolationException e)
        {
            // Spring's wrapper is converted only when its cause is a PersistenceException; any
            // other integrity violation is rethrown unchanged.
            if (e.getCause() instanceof PersistenceException) throw new ExceptionMainFree(CodeObjectConst.SHIPPING_TERM, CodeErrorConst.DB_DEPENDENCIES, e);
            throw e;
        }

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Return a <B>KEY_UNIQUE</B> indicating if the given name is unique.
     * <P>
     * Server request/response for <B>MethodConst.IS_SHIP_TERMS_NAME_UNIQUE</B>
     * <DL>
     * <DT>in</DT>
     * <DD>ProposedShipTerm:String - The name to be evaluated for uniqueness</DD>
     * <DD>ShipTermID:int - The ID of the shipping terms to be excluded when checking uniqueness</DD>
     * <DT>out</DT>
     * <DD>isUnique:boolean - Indicates whether the name doesn't match any other record besides the excluded one</DD>
     * </DL>
     *
     * @see LogicShipTerms#isNameUnique(String, int)
     */
    @ClientCalled(methodName = MethodConst.IS_SHIP_TERMS_NAME_UNIQUE)
    public EVEvent isNameUnique(EVEvent event)
    {
        String reqShipName = event.getString(KEY_PROPOSED_SHIP_TERM);
        int reqID = event.getInt(KEY_SHIP_TERM_ID);
        boolean isUnique;
        EVEvent res = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The result is added as a boolean under isUnique, and the response carries no other data.
        isUnique = logicShipTerms.isNameUnique(reqShipName, reqID);
        res.add(KEY_UNIQUE, isUnique);
        return res;
    }
}
