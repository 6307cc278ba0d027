/*
 * Exposes warehouse pick operations as client-callable handlers. Each handler reads its inputs
 * from an incoming EVEvent by the string keys declared here and hands the work to LogicPick,
 * ObjectManager or LogicMemo. It then copies the results into a new response event built by
 * EVEventUtil.createResponse. Some handlers catch FBException or FbiException, log them in some
 * cases, and return an exception event; the others let errors propagate to the caller. No
 * per-request state is kept, so the three injected logic beans are the only state the handlers
 * share.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.pick.LogicPick;
import com.peldatec.fb.pick.PickItemAssignment;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.warehouse.PickSearch;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.impl.wo.ConsumeItem;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * Spring creates this bean and injects the three logic beans below; the constructor only records
 * which module the instance serves.
 */
@Service
@Controller
public class PickModule extends BaseModule {

    /**
     * Event keys. Several of them (KEY_PICK, KEY_LOC_LIST, KEY_DEFAULT_LOC_MAP,
     * KEY_LIST_PREFERRED_TAGS, KEY_LIST_PICK_IDS, KEY_LIST_PICK_NUMS) also name entries in the
     * maps returned by LogicPick, so changing one string affects both the client protocol and
     * those map lookups.
     */
    public static final String KEY_PICK = "Pick";
    public static final String KEY_PICK_ITEMS = "PickItems";
    public static final String KEY_CONSUME_ITEMS = "ConsumeItems";

    /** The preference. */
    public static final String KEY_PREFERENCE = "Preference";

    /** The default locations. */
    public static final String KEY_DEFAULT_LOC_MAP =
        "Default Location HashMap";

    /**
     * Keys for the id list that groupPicks, ungroupPicks and saveMassPicks read, and for the
     * number list that saveMassPicks returns alongside it.
     */
    public static final String KEY_LIST_PICK_IDS = "ListPickIDs";
    public static final String KEY_LIST_PICK_NUMS = "ListPickNums";
    public static final String KEY_LIST_PREFERRED_TAGS = "ListPreferredTags";
    public static final String KEY_PICK_ID = "PickID";
    public static final String KEY_PICK_NUM = "PickNum";
    public static final String KEY_ORDER_TYPE = "OrderType";
    public static final String KEY_ORDER_NUM = "OrderNum";
    public static final String KEY_ORDER_CARRIER= "OrderCarrier";
    public static final String KEY_PICK_TYPE = "PickType";
    public static final String KEY_PICK_STATUS = "PickStatus";
    public static final String KEY_PRIORITY = "Priority";
    public static final String KEY_USER_NAME = "UserName";
    /**
     * Boolean search filters read by getPickSearchList; each is passed to the search as its own
     * argument.
     */
    public static final String KEY_FULFILLABLE = "OnlyFulfillable";

    public static final String KEY_FULFILLABLE_ENTIRELY =
        "OnlyFulfillableEntirely";

    public static final String KEY_FULFILLABLE_COLUMN = "pickFulfillable";
    public static final String KEY_DATE_SCHEDULED = "DateScheduled";
    public static final String KEY_DATE_SCHEDULED1 = "DateScheduled1";
    public static final String KEY_DATE_SCHEDULED2 = "DateScheduled2";
    /**
     * Read as an int group style in the date-range branch of groupPicks, even though the key text
     * reads like a label.
     */
    public static final String KEY_PICK_GROUP_TYPE = "Group Picks By";
    public static final String KEY_NEW_TAGS_CREATED = "New Tags Created";
    public static final String KEY_LOC_GROUP = "PickLocationGroup";
    public static final String KEY_ORDER_VALUE = "OrderValue";
    public static final String KEY_ALL_PICKS = "allPicks";
    public static final String KEY_PICK_LIST = "pickList";

    /**
     * Flags that steer getPick and savePick: whether to return the first open pick, whether to
     * update assignment data, and whether to send back a reloaded pick.
     */
    public static final String KEY_GET_FIRST_PICK = "getFirstPick";
    public static final String KEY_UPDATE = "updatePickStart";
    public static final String KEY_SHOW_ACTIVE_STATUS = "activeStatus";
    public static final String KEY_RELOAD_PICK = "reloadPick";
    public static final String KEY_LOC_LIST = "Location List";
    public static final String KEY_PART_ID = "Part_ID";

    public static final String KEY_SO_ID = "SO ID";

    /**
     * Integer codes compared against the pick-creation system property in ungroupPicks. The string
     * labels are event keys for the matching boolean flags, not display-only text.
     */
    public static final int PICK_CREATION_ORDER = 1;
    public static final int PICK_CREATION_DATE = 2;
    public static final int PICK_CREATION_ITEM = 3;
    public static final String PICK_CREATION_ORDER_STR = "By Order";
    public static final String PICK_CREATION_DATE_STR =
        "By Item Date Scheduled";
    public static final String PICK_CREATION_ITEM_STR = "By Item";
    public static final String PICK_CREATION_LOCATION_GROUP_STR =
        "By Location Group";
    public static final String PICK_CREATION_LOCATION_TYPE_STR =
        "By Location Type";
    public static final String PICK_CREATION_ITEM_STATUS_STR =
        "By Item Status";

    /**
     * Tag selection modes, each given as an int code and a matching display string.
     */
    public static final int TAG_SELECTION_LIFO = 1;
    public static final int TAG_SELECTION_FIFO = 2;
    public static final int TAG_SELECTION_PICK_TO_CLEAN = 3;
    public static final String TAG_SELECTION_LIFO_STR = "LIFO";
    public static final String TAG_SELECTION_FIFO_STR = "FIFO";
    public static final String TAG_SELECTION_PICK_TO_CLEAN_STR =
        "Pick To Clean";
    public static final int GROUP_STYLE_UNKNOW = 99;
    public static final int PICK_SINGLE_ITEM = 0;
    public static final int PICK_MULTI_ITEM = 1;

    /**
     * ERR_OVER_PICKED is derived as ERR_BASE + 1, i.e. 2487362. ERR_GROUP_STATUS is a separate
     * small code that groupPicks sends as "errorCode" when grouping fails.
     */
    public static final int ERR_BASE = 2487361;

    public static final int ERR_OVER_PICKED = ERR_BASE + 1;
    public static final int ERR_GROUP_STATUS = 101;

    /**
     * Name of the print-ticket property and the three values it may take.
     */
    public static final String PROPERTY_PRINT_TICKET = "PrintPickTicket";
    public static final String PRINT_ALWAYS = "Always";
    public static final String PRINT_NEVER = "Never";
    public static final String PRINT_PROMPT = "Prompt";

    public static final int DEST_TAG_DEFAULT_LOCATION = 0;

    // logic beans
    @Autowired
    private LogicMemo logicMemo;
    @Autowired
    private LogicPick logicPick;
    @Autowired
    private ObjectManager objectManager;

    /**
     * Registers the module identity with the base class before any handler is called.
     */
    public PickModule() {
        setModuleDetails(Module.PICK);
    }

    /**
     * Gives other components access to the same injected LogicPick instance this module uses.
     */
    public LogicPick getLogicPick() {
        return logicPick;
    }

    /**
     * Gets the location list.
     *
     * @param event the event
     *
     * @return the location list
     */
    @ClientCalled(methodName = MethodConst.GET_PICK_LOCATION_LIST)
    public EVEvent getLocationList(EVEvent event) {
        // Under KEY_ALL_PICKS this handler expects pick items, not Pick objects. The same key
        // carries a boolean flag in getPick.
        @SuppressWarnings("unchecked")
        List<PickItem> pickItems =
            event.getList(KEY_ALL_PICKS, PickItem.class);
        // The location-group ids must arrive as an Integer[]; any other array or list type fails
        // the cast with a ClassCastException.
        Integer[] locationGroupIds = (Integer[]) event.getObject(KEY_LOC_LIST);
        // Locations are looked up only for items of the NORMAL pick item type. The result maps a
        // string key to that entry's list of LocationInfo.
        HashMap<String, ArrayList<LocationInfo>> locationList =
            logicPick.getLocationList(pickItems, locationGroupIds,
                PickItemTypeConst.NORMAL.getId(), true);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KEY_LOC_LIST, locationList);

        return response;
    }

    /**
     * No errors are caught here, so any failure in the cost lookup propagates out of the handler.
     */
    @ClientCalled(methodName = MethodConst.GET_PICK_CONSUME_ITEM_COSTS)
    public EVEvent getConsumeItemCosts(EVEvent event) {
        @SuppressWarnings("unchecked")
        List<ConsumeItem> consumeItemList =
            event.getList(KEY_CONSUME_ITEMS, ConsumeItem.class);
        List<Object[]> consumeItemCostList =
            logicPick.getConsumeItemCosts(consumeItemList);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The cost rows go back under KEY_CONSUME_ITEMS, the same key that carried the consume
        // items in the request.
        response.addList(KEY_CONSUME_ITEMS, consumeItemCostList);
        return response;
    }

    /**
     * Void pick.
     *
     * @param event the event
     *
     * @return the EV event
     */
    @ClientCalled(methodName = MethodConst.VOID_PICK)
    public EVEvent voidPick(EVEvent event)  {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        try {
            Pick pick = (Pick)event.getObject(KEY_PICK);
            // A positive KEY_PICK_ID wins. Only when it is zero or negative does the id come from
            // the Pick object, e.g. PickID 0 plus a Pick with id 42 looks up pick 42.
            int pickId = event.getInt(KEY_PICK_ID);
            PickFpo pickFpo = null;

            if (pickId > 0) {
                pickFpo = logicPick.getPickFpo(pickId);
            } else if (pick != null) {
                pickId = pick.getPickID();
                pickFpo = logicPick.getPickFpo(pickId);
            }

            // When neither source yields a pick, or the lookup finds nothing, the not-found error
            // is raised here and ends up in the catch below as an exception event.
            if (pickFpo == null) {
                throw new ExceptionMainFree(CodeObjectConst.PICK,
                    CodeErrorConst.DB_UNABLE_TO_FIND);
            }

            // The detail map returned by voidPick is unpacked by the shared keys. The raw HashMap
            // casts are unchecked, so each entry must hold the type this handler expects.
            Map<String,Object> detailMap = logicPick.voidPick(pickFpo);
            response.addObject(KEY_LOC_LIST, (HashMap)
                detailMap.get(KEY_LOC_LIST));
            response.addObject(PickModule.KEY_DEFAULT_LOC_MAP, (HashMap)
                detailMap.get(PickModule.KEY_DEFAULT_LOC_MAP));
            response.addObject(PickModule.KEY_LIST_PREFERRED_TAGS, (HashMap)
                detailMap.get(PickModule.KEY_LIST_PREFERRED_TAGS));
            response.addObject(KEY_PICK, (Pick) detailMap.get(KEY_PICK));
        } catch (FbiException | FBException e) {
            // The partly filled response is discarded and replaced by an exception event. The
            // error is also logged.
            response = EVEventUtil.exceptionEvent(event, e);
            FBLogger.error(e.getMessage(), e);
        }

        return response;
    }

    /**
     * EVEvent voidPickItems.
     *
     * @param event the event
     * @return the EV event
     */
    @ClientCalled(methodName = MethodConst.VOID_PICK_ITEMS)
    public EVEvent voidPickItems(EVEvent event) {

        try {
            @SuppressWarnings("unchecked")
            List<PickItem> itemList = event.getList(KEY_PICK_ITEMS,
                PickItem.class);
            Pick pick = (Pick) event.getObject(KEY_PICK);

            // Voids the given items of the pick. On success the reply is an empty response,
            // because nothing from the void is sent back.
            logicPick.voidPickItems(itemList, pick);
        } catch (FBException | FbiException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(event, e);
        }

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * EVEvent ungroupPicks.
     *
     * @param event the event
     * @return the EV event
     */
    @ClientCalled(methodName = MethodConst.UNGROUP_PICKS)
    public EVEvent ungroupPicks(EVEvent event) {

        @SuppressWarnings("unchecked")
        List<Integer> pickIdList = event.getList(KEY_LIST_PICK_IDS,
            Integer.class);

        // The pick-creation system property, when positive, overrides the six flags sent by the
        // client.
        int pickCreation = event.getInt(
            SystemPropertyConst.PICK_PICK_CREATION.getName());
        boolean byOrder = event.getBoolean(PICK_CREATION_ORDER_STR);
        boolean byDate = event.getBoolean(PICK_CREATION_DATE_STR);
        boolean byItem = event.getBoolean(PICK_CREATION_ITEM_STR);
        boolean byLGroup = event.getBoolean(PICK_CREATION_LOCATION_GROUP_STR);
        boolean byLType = event.getBoolean(PICK_CREATION_LOCATION_TYPE_STR);
        boolean byItemStatus = event.getBoolean(PICK_CREATION_ITEM_STATUS_STR);

        // A positive setting leaves exactly one of byOrder, byDate and byItem true. Any other
        // positive value falls to default and means by order, e.g. 2 selects only byDate and 5
        // selects only byOrder.
        if (pickCreation > 0) {
            switch (pickCreation) {
                case PICK_CREATION_ORDER:
                    byOrder = true;
                    byDate = false;
                    byItem = false;
                    byLGroup = false;
                    byLType = false;
                    byItemStatus = false;
                    break;

                case PICK_CREATION_DATE:
                    byOrder = false;
                    byDate = true;
                    byItem = false;
                    byLGroup = false;
                    byLType = false;
                    byItemStatus = false;
                    break;

                case PICK_CREATION_ITEM:
                    byOrder = false;
                    byDate = false;
                    byItem = true;
                    byLGroup = false;
                    byLType = false;
                    byItemStatus = false;
                    break;

                default:
                    byOrder = true;
                    byDate = false;
                    byItem = false;
                    byLGroup = false;
                    byLType = false;
                    byItemStatus = false;
                    break;
            }
        } else if (byItem) {
            byOrder = false;
            byDate = false;
            byItem = true;
            byLGroup = false;
            byLType = false;
            byItemStatus = false;
        }

        // The argument order here (order, date, location group, location type, item, item status)
        // is not the order the flags are read in, so keep positions aligned when editing. No
        // errors are caught in this handler.
        logicPick.ungroupPicks(pickIdList, byOrder,
            byDate, byLGroup, byLType, byItem, byItemStatus);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * EVEvent groupPicks.
     *
     * @param event the event
     * @return the EV event
     */
    @ClientCalled(methodName = MethodConst.GROUP_PICKS)
    public EVEvent groupPicks(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        try {
            // Two modes: an explicit list of pick ids, or a scheduled-date range with a group
            // style. Both are capped by the default-pick-orders system property, and both return
            // the id of the resulting pick.
            if (event.contains(KEY_LIST_PICK_IDS)) {
                @SuppressWarnings("unchecked")
                List<Integer> pickIdList = event.getList(KEY_LIST_PICK_IDS,
                    Integer.class);
                int maxOrders = event.getInt(
                    SystemPropertyConst.PICK_DEFAULT_PICK_ORDERS.getName());
                int pickId = logicPick.groupPicks(pickIdList, maxOrders);
                response.add(KEY_PICK_ID, pickId);
            } else {
                Date fromDate = event.getDate(KEY_DATE_SCHEDULED1);
                Date toDate = event.getDate(KEY_DATE_SCHEDULED2);
                int groupStyle = event.getInt(KEY_PICK_GROUP_TYPE);
                int maxOrders = event.getInt(
                    SystemPropertyConst.PICK_DEFAULT_PICK_ORDERS.getName());

                int pickId = logicPick.groupPicks(fromDate, toDate, groupStyle, maxOrders);
                response.add(KEY_PICK_ID, pickId);

            }
        } catch (FBException e) {
            EVEvent error = EVEventUtil.createResponse(event, MSG_EXCEPTION);
            error.add(KeyConst.MESSAGE, e.getMessage());
            error.add("errorCode", ERR_GROUP_STATUS);
            FBLogger.error(e.getMessage(), e);
            return error;
        }
        
        return response; 
    }

    /**
     * EVEvent saveMassPicks.
     *
     * @param event the event
     * @return the EV event
     */
    @ClientCalled(methodName = MethodConst.SAVE_MASS_PICKS)
    public EVEvent saveMassPicks(EVEvent event) {

        @SuppressWarnings("unchecked")
        List<Integer> pickIdList = event.getList(KEY_LIST_PICK_IDS, Integer.class);
        // The target status is read as an Integer and passed unchanged with the id list to the
        // mass save.
        Integer newStatusId = event.getIntValue(KEY_PICK_STATUS);

        try {
            Map<String,Object> retValues = logicPick.saveMassPicks(pickIdList,
                newStatusId);
            EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

            // The logic layer returns parallel lists of pick ids and pick numbers, which are
            // copied through with unchecked casts.
            response.addObject(KEY_LIST_PICK_IDS,
                (ArrayList)retValues.get(KEY_LIST_PICK_IDS));
            response.addObject(KEY_LIST_PICK_NUMS,
                (ArrayList)retValues.get(KEY_LIST_PICK_NUMS));

            return response;
        } catch (FbiException e) {
            return EVEventUtil.exceptionEvent(event, e);
        }
    }

    /**
     * Save pick.
     *
     * @param event the event
     *
     * @return the EV event
     */
    @ClientCalled(methodName = MethodConst.SAVE_PICK)
    public EVEvent savePick(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        try {
            Pick pick = (Pick)event.getObject(KEY_PICK);
            boolean reload = event.getBoolean(KEY_RELOAD_PICK);
            // When the client omits KEY_UPDATE, the assignment update runs by default.
            boolean update = event.contains(KEY_UPDATE)
                ? event.getBoolean(KEY_UPDATE) :  true;
            MemoFpo[] memos = (MemoFpo[])event.getObject(KeyConst.MEMOS);
            MemoFpo[] deletes = (MemoFpo[])event.getObject(KeyConst.MEMOS_DELETE);

            if (pick != null) {
                // Locations are gathered before the save. PickItemAssignment.updateShort receives
                // the pick and these locations, so whatever it changes on the pick is persisted by
                // savePickAndMemos.
                HashMap<String, ArrayList<LocationInfo>> pickLocations =
                    logicPick.getPickLocations(pick);

                if (update) {
                    PickItemAssignment.updateShort(pick, pickLocations);
                }

                // Saves the pick together with the memos to add and the memos to delete, both read
                // from the event as MemoFpo arrays.
                logicPick.savePickAndMemos(pick, memos, deletes);

                // On reload, default locations and preferred tags are computed from the submitted
                // pick. The pick is then fetched again by id and its locations recomputed, and
                // updateShort runs on the fetched copy only to fill the response, so that result
                // is not saved.
                if (reload) {
                    HashMap<String,
                        HashMap<Integer,Integer>> defaultLocHash =
                        logicPick.getDefaultLocationList(pick);
                    HashMap<String,
                        ArrayList<LocationInfo>> preferredTagList =
                        logicPick.getPreferredTagList(pick);
                    Pick updatedPick = objectManager.getPick(pick.getPickID());
                    pickLocations = logicPick.getPickLocations(pick);
                    PickItemAssignment.updateShort(updatedPick, pickLocations);
                    response.addObject(KEY_LOC_LIST, pickLocations);
                    response.addObject(KEY_DEFAULT_LOC_MAP, defaultLocHash);
                    response.addObject(KEY_LIST_PREFERRED_TAGS, preferredTagList);
                    response.addObject(KEY_PICK, updatedPick);
                }
            } else {
                // A missing pick is answered with an exception event and is not logged.
                return EVEventUtil.exceptionEvent(event,
                    new Exception("No Pick passed to Server"));
            }
        } catch (FbiException e) {
            response = EVEventUtil.exceptionEvent(event, e);
            FBLogger.error(e.getMessage(), e);
        }

        return response;
    }

   /**
     * Gets the pick preferences.
     *
     * @param event the event
     *
     * @return the pick preferences
     */
    @ClientCalled(methodName = MethodConst.GET_PICK_PREFERENCE_MAP)
    public EVEvent getPickPreferences(EVEvent event) {
        // The pick is passed to the preference lookup as received, with no null check here.
        Pick pick = (Pick)event.getObject(KEY_PICK);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KEY_PREFERENCE,
            logicPick.getPickItemPreference(pick));

        return response;
    }

    /**
     * Gets the pick.
     *
     * @param event the event
     *
     * @return the pick
     */
    @ClientCalled(methodName = MethodConst.GET_PICK)
    public EVEvent getPick(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        try {
            Pick pick = null;

            // Lookup priority is pick number first, then pick id, then order number with order
            // type. Any other combination fails with the "Not enough information" error.
            if (event.contains(KEY_PICK_NUM)) {
                String pickNum = event.getString(KEY_PICK_NUM);
                pick = objectManager.getPick(pickNum, false);
            } else if (event.contains(KEY_PICK_ID)){
                int pickId = event.getInt(KEY_PICK_ID);
                pick = objectManager.getPick(pickId);
            } else if (event.contains(KEY_ORDER_NUM) &&
                event.contains(KEY_ORDER_TYPE)) {
                int orderId = event.getInt(KEY_ORDER_NUM);
                int orderTypeId = event.getInt(KEY_ORDER_TYPE);
                boolean getAllPicks = event.getBoolean(KEY_ALL_PICKS);
                boolean getFirstPick = event.getBoolean(KEY_GET_FIRST_PICK);

                List<Pick> pickList =
                    objectManager.getPickList(orderId, orderTypeId);

                // We got a bunch of picks
                if (getAllPicks && pickList.size() > 1) {
                    response.addList(KEY_PICK_LIST, pickList);
                } else if (getFirstPick && pickList.size() > 1) {
                    pick = pickList.get(0);

                    for (Pick p : pickList) {
                        if (p.getStatusID() < PickStatusConst.FINISHED.getId()) {
                            pick = p;
                            break;
                        }
                    }
                } else if (pickList.size() > 1) {
                    throw new FBException("There is more than 1 Pick.");
                } else if (pickList.size() == 1){
                    pick = pickList.get(0);
                } else {
                    pick = null;
                }
            } else {
                throw new FBException("Not enough information to obtain Pick.");
            }

            // As in savePick, the assignment update defaults to true when the client omits the
            // key.
            boolean update = true;
            if (event.contains(KEY_UPDATE)) {
                update = event.getBoolean(KEY_UPDATE);
            }

            // addPickDetails returns the same four entries as voidPick, unpacked by the shared
            // keys with unchecked casts.
            Map<String,Object> detailMap = logicPick.addPickDetails(pick, update);

            response.addObject(KEY_LOC_LIST, (HashMap)
                detailMap.get(KEY_LOC_LIST));
            response.addObject(KEY_DEFAULT_LOC_MAP, (HashMap)
                detailMap.get(KEY_DEFAULT_LOC_MAP));
            response.addObject(KEY_LIST_PREFERRED_TAGS, (HashMap)
                detailMap.get(KEY_LIST_PREFERRED_TAGS));
            response.addObject(KEY_PICK, (Pick)
                detailMap.get(KEY_PICK));

            return response;
        } catch (FbiException e) {
            // FbiException replies also carry the exception's status code as "errorCode".
            // FBException replies carry no code.
            EVEvent error = EVEventUtil.exceptionEvent(event, e);
            error.add("errorCode", e.getStatusCode());
            return error;
        } catch (FBException e) {
            return EVEventUtil.exceptionEvent(event, e);
        }
    }

    /**
     * Gets the memo list.
     *
     * @param event the event
     *
     * @return the memo list
     */
    @ClientCalled(methodName = MethodConst.GET_PICK_MEMO_LIST)
    public EVEvent getMemoList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        // Memos are fetched for the pick record type using the int under KEY_PICK_ID.
        response.addList(KeyConst.MEMO_LIST,
            logicMemo.getMemoList(RecordTypeConst.PICK, event.getInt(KEY_PICK_ID)));
        return response;
    }

    /**
     * EVEvent getPickSearchList.
     *
     * @param event        the event
     * @return             List of pick search Recs
     */
    @ClientCalled(methodName = MethodConst.GET_PICK_SEARCH_LIST)
    public EVEvent getPickSearchList(EVEvent event) {
        SearchResults

        <PickSearch> searchResults;
        // Start index and record count page the search. Every other value is a filter passed
        // straight through to LogicPick.
        int start = event.getInt(KeyConst.START_INDEX);
        int count = event.getInt(KeyConst.RECORD_COUNT);
        String pickNum = event.getStringForce(KEY_PICK_NUM);
        String orderNum = event.getStringForce(KEY_ORDER_NUM);
        String pickType = event.getStringForce(KEY_PICK_TYPE);
        String pickStatus = event.getStringForce(KEY_PICK_STATUS);
        String priority = event.getStringForce(KEY_PRIORITY);
        Date startDate = event.getDate(KEY_DATE_SCHEDULED1);
        Date endDate = event.getDate(KEY_DATE_SCHEDULED2);
        String user = event.getStringForce(KEY_USER_NAME);
        boolean fulfillable = event.getBoolean(KEY_FULFILLABLE);
        boolean fulfillableEntirely = event.getBoolean(KEY_FULFILLABLE_ENTIRELY);
        String locationGroup = event.getStringForce(KEY_LOC_GROUP);
        String orderType = event.getStringForce(KEY_ORDER_TYPE);
        String orderValue = event.getStringForce(KEY_ORDER_VALUE);
        String orderCarrier = event.getStringForce(KEY_ORDER_CARRIER);
        int orderCarrierServiceId = event.getInt(KeyConst.CARRIER_SERVICE);
        String partNum = event.getString(KeyConst.PART_NUM);
        String partDesc = event.getString(KeyConst.PART_DESCRIPTION);
        boolean pickFulfillable = event.getBoolean(KEY_FULFILLABLE_COLUMN);
        @SuppressWarnings("unchecked")
        List<CustomField> customFields = event.getList(KeyConst.CUSTOM_FIELDS, CustomField.class);

        // The argument order differs from the read order, since the order filters come before pick
        // type, status and priority. Match positions to the LogicPick signature when adding a
        // filter.
        searchResults = logicPick.getPickSearchList(start, count, pickNum,
            orderNum, orderType, orderValue, orderCarrier, orderCarrierServiceId,
            pickType, pickStatus, priority, startDate, endDate,
            user, fulfillable, fulfillableEntirely, locationGroup, partNum, partDesc,
            pickFulfillable, customFields);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The result count is the full match count from getFullCount, while the list holds only
        // the requested page, e.g. start 0 and count 50 returns at most 50 rows.
        response.add(KeyConst.RESULT_COUNT, searchResults.getFullCount());
        response.addList(KeyConst.SEARCH_RESULTS, searchResults.getList());
        return response;
    }


}
