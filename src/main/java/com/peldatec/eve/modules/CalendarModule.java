/*
 * Handles client-called calendar requests: each method reads keyed values from the incoming
 * EVEvent, hands them to the injected logic services, and answers with a response built by
 * EVEventUtil.createResponse as MSG_RESPONSE. Calendar event and category saves, lookups, searches
 * and deletes go to LogicCalendar. getCalendarActivities returns the calendar events for a date
 * range and can add work, sales and purchase order lists for the same range. moveEvents picks one
 * kind of record by which key the event holds and reschedules it. The logic services are
 * field-injected by Spring, and two setters can swap the calendar and work order logic.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.eve.modules.logic.misc.LogicCalendar;
import com.peldatec.eve.modules.logic.purchasing.LogicPurchaseOrder;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.manufacture.WOSearch;
import com.dortevia.fbdata.misc.CalCategoryFpo;
import com.dortevia.fbdata.misc.CalEventFpo;
import com.dortevia.fbdata.purchases.POSearch;
import com.dortevia.fbdata.sales.SOSearch;
import com.dortevia.fbdata.sales.SOSearchParams;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class CalendarModule extends BaseModule {

  /**
   * Event keys used by this module. KEY_DATE_START and KEY_DATE_END bound the range in
   * getCalendarActivities, while moveEvents reads KeyConst.DATE_START and KeyConst.DATE_END
   * instead.
   */
  public static final String KEY_DATE_START = "dateStart";
  public static final String KEY_DATE_END = "dateEnd";
  public static final String KEY_PARENT_ID = "parentID";
  public static final String KEY_EVENTS = "calEvents";
  public static final String KEY_EVENT = "calEvent";
  /**
   * Boolean flags in a getCalendarActivities request; each one adds one more order list to the
   * response.
   */
  public static final String KEY_DISPLAY_PO = "displayPO";
  public static final String KEY_DISPLAY_SO = "displaySO";
  public static final String KEY_DISPLAY_WO = "displayWO";

  /**
   * Used in saveCategory both to read the incoming category and as the key for the saved category
   * in the response.
   */
  public static final Object KEY_CATEGORY = "calCategory";
  public static final String KEY_CATEGORIES = "calCategories";
  public static final String KEY_DEFAULT_CATEGORY = "defaultCategory";

  @Autowired
  private LogicCalendar logicCalendar;
  @Autowired
  private LogicSalesOrder logicSalesOrder;
  @Autowired
  private LogicWorkOrder logicWorkOrder;
  @Autowired
  private LogicSysProperties logicSysProperties;
  @Autowired
  private LogicPurchaseOrder logicPurchaseOrder;

  /**
   * Registers the module as Module.CALENDAR through BaseModule.
   */
  public CalendarModule() {
    setModuleDetails(Module.CALENDAR);
  }

  /**
   * Replaces the field-injected instance; requests handled after this call use the new one.
   */
  public void setLogicCalendar(LogicCalendar logicCalendar) {
    this.logicCalendar = logicCalendar;
  }

  public void setLogicWorkOrder(LogicWorkOrder logicWorkOrder) {
    this.logicWorkOrder = logicWorkOrder;
  }

  @ClientCalled(methodName = MethodConst.SAVE_CALENDAR_EVENT)
  public EVEvent saveCalEvent(EVEvent event) {
    // The response carries the object that logicCalendar.saveCalEvent returns, not the one the
    // client sent. It is keyed by KeyConst.CAL_EVENT, whereas getCalEvent and moveEvents answer
    // under KEY_EVENT.
    CalEventFpo calEvent = event.getObject(KeyConst.CAL_EVENT, CalEventFpo.class);
    CalEventFpo retCalEvent = logicCalendar.saveCalEvent(calEvent);

    final EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    response.addObject(KeyConst.CAL_EVENT, retCalEvent);

    return response;
  }

  @ClientCalled(methodName = MethodConst.DELETE_CALENDAR_EVENT)
  public EVEvent deleteCalEventByID(final EVEvent event) {
    int id = event.getInt(KeyConst.ID);
    // The reply carries no data and only acknowledges the delete.
    logicCalendar.deleteCalEvent(id);
    return EVEventUtil.createResponse(event, MSG_RESPONSE);
  }

  @ClientCalled(methodName = MethodConst.DELETE_CALENDAR_CATEGORY)
  public EVEvent deleteCalCategoryByID(EVEvent event) {
    int id = event.getInt(KeyConst.ID);
    // The parent id comes from the local KEY_PARENT_ID key, not from KeyConst, and is passed along
    // with the category id.
    int parentId = event.getInt(KEY_PARENT_ID);
    logicCalendar.deleteCalCategory(id, parentId);
    return EVEventUtil.createResponse(event, MSG_RESPONSE);
  }

  @ClientCalled(methodName = MethodConst.GET_CALENDAR_ACTIVITIES)
  public EVEvent getCalendarActivities(final EVEvent event) {
    final EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

    // The same start and end dates bound the calendar query and each optional order query below.
    Date startDate = event.getObject(KEY_DATE_START, Date.class);
    Date endDate = event.getObject(KEY_DATE_END, Date.class);
    boolean displayWo = event.getBoolean(KEY_DISPLAY_WO);
    boolean displaySo = event.getBoolean(KEY_DISPLAY_SO);
    boolean displayPo = event.getBoolean(KEY_DISPLAY_PO);

    // Calendar events are always added, whatever the three display flags say.
    final List<CalEventFpo> calEvents = logicCalendar.getCalEvents(startDate, endDate);
    response.addList(KEY_EVENTS, calEvents);

    if (displayWo) {
      SearchResults<WOSearch> woEvents = logicWorkOrder.getWoSearchForCalendar(startDate, endDate);
      // Only the result list goes into the response, under the literal key "WOList". The full
      // count in SearchResults is dropped.
      response.addList("WOList", woEvents.getList());
    }

    if (displaySo) {
      // Sales orders are matched by first ship date within the range. The status filter is the id
      // of SOStatusConst.FOR_CALENDAR, turned into a string because the params take a String
      // status.
      SOSearchParams soSearchParams = new SOSearchParams();
      soSearchParams.setDateFirstShipFrom(startDate);
      soSearchParams.setDateFirstShipTo(endDate);
      soSearchParams.setStatus(Integer.toString(SOStatusConst.FOR_CALENDAR.getId()));
      SearchResults<SOSearch> soList = logicSalesOrder.getSoList(soSearchParams);
      response.addList(KeyConst.SO_LIST, soList.getList());
    }

    if (displayPo) {
      // Purchase orders use their own calendar search in LogicPurchaseOrder, and only the list is
      // returned.
      SearchResults<POSearch> poList = logicPurchaseOrder.getPoCalendarSearchList(startDate, endDate);
      response.addList(KeyConst.PO_LIST, poList.getList());
    }

    return response;
  }

  @ClientCalled(methodName = MethodConst.SEARCH_CALENDAR_EVENTS)
  public EVEvent searchCalEvents(final EVEvent event) {
    String name = event.getString(KeyConst.NAME);
    String location = event.getString(KeyConst.LOCATION);
    Date specificDate = event.getDate(KeyConst.DATE_SPECIFIC);

    // Name, location and a specific date are passed together as the search criteria. The matches
    // are returned under KEY_EVENTS, the same key getCalendarActivities uses.
    List<CalEventFpo> calEvents = logicCalendar.searchCalEvents(name, location, specificDate);

    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    response.addList(KEY_EVENTS, calEvents);

    return response;
  }

  @ClientCalled(methodName = MethodConst.GET_CALENDAR_EVENT)
  public EVEvent getCalEvent(final EVEvent event) {
    CalEventFpo calEvent = logicCalendar.getCalEvent(event.getInt(KeyConst.ID));
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    response.addObject(KEY_EVENT, calEvent);

    return response;
  }

  @ClientCalled(methodName = MethodConst.GET_CALENDAR_CATEGORIES)
  public EVEvent getCalCategories(final EVEvent event) {
    List<CalCategoryFpo> categories = logicCalendar.getCalCategories();

    // Loads the current user's properties through getUserID() from BaseModule. The response
    // carries them under "propertyList" alongside all categories.
    Map<String, String> propertiesMap = logicSysProperties.getUserProperties(4, getUserID());
    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

    response.addMap("propertyList", propertiesMap);
    response.addList(KEY_CATEGORIES, categories);

    return response;
  }

  /******************************************************************************************
   * Called by: Client Input Value
   * Description: Saves a calendar category.
   **************************************************************************************/

  @ClientCalled(methodName = MethodConst.SAVE_CALENDAR_CATEGORY)
  public EVEvent saveCategory(EVEvent event) {
    CalCategoryFpo category = event.getObject(KEY_CATEGORY, CalCategoryFpo.class);
    CalCategoryFpo newCategory;
    // An FBException from the save becomes an exception event for the client. In that case no
    // response with a category is built.
    try {
      newCategory = logicCalendar.saveCategory(category);
    } catch (FBException e) {
      return EVEventUtil.exceptionEvent(event, e);
    }

    EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
    response.addObject(KEY_CATEGORY, newCategory);
    return response;
  }

  @ClientCalled(methodName = MethodConst.MOVE_CALENDAR_EVENTS)
  public EVEvent moveEvents(final EVEvent event) {
    // The keys are checked in a fixed order: CAL_EVENT, then "WOID", then SO_ID, then PO_ID. Only
    // the first one present is handled. For example, an event holding both "WOID" and SO_ID
    // updates only the work order dates.
    if (event.contains(KeyConst.CAL_EVENT)) {
      CalEventFpo calEvent = event.getObject(KeyConst.CAL_EVENT, CalEventFpo.class);
      CalEventFpo calEventSaved = logicCalendar.saveCalEvent(calEvent);

      final EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
      response.addObject(KEY_EVENT, calEventSaved);
      return response;
    }

    if (event.contains("WOID")) {
      int woId = event.getInt("WOID");
      // "dateScheduled1" is the scheduled start and "dateScheduled2" the scheduled finish passed
      // to updateWoDates.
      Date dateScheduledToStart = event.getDate("dateScheduled1");
      Date dateScheduledToFinish = event.getDate("dateScheduled2");

      try {
        logicWorkOrder.updateWoDates(woId, dateScheduledToStart, dateScheduledToFinish);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
      } catch (FbiException e) {
        FBLogger.error(e.getMessage(), e);
        return EVEventUtil.exceptionEvent(event, e);
      }
    }

    if (event.contains(KeyConst.SO_ID)) {
      int soId = event.getInt(KeyConst.SO_ID);
      Date dateStart = event.getDate(KeyConst.DATE_START);
      Date dateEnd = event.getDate(KeyConst.DATE_END);
      logicSalesOrder.updateSoDates(soId, dateStart, dateEnd);
    } else if (event.contains(KeyConst.PO_ID)) {
      int poId = event.getInt(KeyConst.PO_ID);
      // A purchase order gets a single scheduled date, taken from DATE_START. DATE_END is not read
      // here.
      Date dateScheduled = event.getDate(KeyConst.DATE_START);
      logicPurchaseOrder.updatePoDates(poId, dateScheduled);
    }

    // Reached after a sales or purchase order update, or when none of the keys is present. In that
    // last case nothing is changed and a plain response still goes back.
    return EVEventUtil.createResponse(event, MSG_RESPONSE);
  }
}
