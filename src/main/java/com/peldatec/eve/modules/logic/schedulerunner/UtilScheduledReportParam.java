/*
 * Turns a report parameter's stored text value into the typed object a scheduled report run
 * expects. The choice is driven by a panel type derived from the parameter's name and parameter
 * type. Empty filter values become a "%" wildcard, zero, or a list of every known ID. Date and
 * timestamp range bounds are resolved from a companion range parameter. That companion is looked
 * up first in the run's own parameter list and then among the parameters saved for the schedule.
 */
package com.peldatec.eve.modules.logic.schedulerunner;

import com.peldatec.eve.modules.BaseModule;
import com.peldatec.eve.modules.CustomerModule;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.util.Util;
import com.peldatec.util.UtilDateRange;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportParameterFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.fbdata.setup.FbScheduleReportParameterFpo;
import com.dortevia.fbdata.setup.LocationGroup;
import com.dortevia.sdk.constants.reports.ReportParameterPanelTypeConst;
import com.dortevia.sdk.constants.reports.ReportParameterTypeConst;
import com.dortevia.util.DateRange;
import com.jdc.components.ListItem;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UtilScheduledReportParam {
    private static final String WILDCARD = "%";

    /**
     * Throwing here rather than leaving the body empty also blocks instantiation through
     * reflection.
     */
    private UtilScheduledReportParam() {
        throw new IllegalAccessError("You cannot instantiate the scheduled report param util.");
    }

    /**
     * Parameters of ID types run their value through Integer.parseInt, so a non-numeric value
     * throws NumberFormatException instead of falling back. Range cases read the parameter's name
     * from the eleventh character on, so a name shorter than ten characters throws
     * StringIndexOutOfBoundsException.
     */
    public static Object formatValue(ReportParameterFpo parameter, List<ReportParameterFpo> allParameters,
            BaseModule eveModule, FbScheduleFpo schedule) {
        final String value = parameter.getValue();
        final ReportParameterPanelTypeConst panelType = ReportParameterPanelTypeConst
                .getConstant(parameter.getName(), parameter.getParamType());
        switch (panelType) {
            case PART_NUM:
            case WO_NUM:
            case SO_NUM:
            case KIT_NUM:
            case PO_NUM:
            case PRODUCT_NUM:
            case PICK_NUM:
            case TO_NUM:
            case SALES_PERSON:
            case RMA_NUM:
            case CARRIER:
            case MO_NUM:
            case BOM_NUM:
            case ORDER_NUMBERS:
                if (Util.isEmpty(value)) {
                    return WILDCARD;
                }
                return value;
            case PAYMENT_METHOD:
                // Payment methods treat 0 as "not chosen", so both 0 and negative values become
                // the wildcard. The ID cases below only do so for negative values.
                if (Util.isEmpty(value) || Integer.parseInt(value) < 1) {
                    return WILDCARD;
                }
                return value;
            case RECEIPT_ID:
            case SHIP_ID:
            case LOCATION_ID:
            case VENDOR_ID:
            case ACCOUNT_ID:
            case CUSTOMER_ID:
            case QB_CLASS_ID:
                if (Util.isEmpty(value) || Integer.parseInt(value) < 0) {
                    return WILDCARD;
                }
                return value;

            case LOCATION_GROUP_ID:
                // An unset group expands to every group ID, prefixed by "0". For example, groups 3
                // and 7 give "0,3,7".
                if (Util.isEmpty(value) || Integer.parseInt(value) < 0) {
                    final LogicLocationGroup logicLocationGroup = eveModule.getInstance(LogicLocationGroup.class);
                    final List<LocationGroup> locationGroups = logicLocationGroup.getLocationGroupList(-1);
                    final StringBuilder idList = new StringBuilder("0");
                    for (LocationGroup locationGroup : locationGroups) {
                        idList.append(",").append(locationGroup.getId());
                    }
                    return idList.toString();
                }
                return value;
            case BIG_DECIMAL:
                // An empty numeric value becomes the zero of the matching type, while malformed
                // text throws NumberFormatException from the parse.
                if (Util.isEmpty(value)) {
                    return BigDecimal.ZERO;
                }
                return new BigDecimal(value);
            case INTEGER:
                if (Util.isEmpty(value)) {
                    return 0;
                }
                return Integer.valueOf(value);
            case LONG:
                if (Util.isEmpty(value)) {
                    return 0L;
                }
                return Long.valueOf(value);
            case SHORT:
                if (Util.isEmpty(value)) {
                    return (short) 0;
                }
                return Short.valueOf(value);
            case BYTE:
                if (Util.isEmpty(value)) {
                    return (byte) 0;
                }
                return Byte.valueOf(value);
            case FLOAT:
                if (Util.isEmpty(value)) {
                    return 0F;
                }
                return new Float(value);
            case DOUBLE:
                if (Util.isEmpty(value)) {
                    return 0D;
                }
                return new Double(value);
            case STRING:
                // COLUMN parameters are flags, and parseBoolean yields true only for "true" in any
                // case; null and any other text give false.
                if (parameter.getType() == ReportParameterTypeConst.COLUMN) {
                    return Boolean.parseBoolean(value);
                } else if (Util.isEmpty(value)) {
                    return WILDCARD;
                } else {
                    return value;
                }
            case BOOLEAN:
                return Util.isEmpty(value) ? false : Boolean.parseBoolean(value);
            case PRODUCT_TREE_1:
                final List<String> productTreeValues = new ArrayList<>();
                String parent = value;
                // Brackets are stripped and the rest is split on ", ", then padded to at least
                // three entries. "[A, B]" gives ["A", "B", ""], and null or "" gives ["", "", ""],
                // because splitting "" yields one empty string.
                if (parent == null) {
                    parent = "";
                }
                parent = parent.replace("[", "");
                parent = parent.replace("]", "");
                final String[] children = parent.split(", ");
                int count = 0;
                for (String aChildren : children) {
                    productTreeValues.add(aChildren);
                    count++;
                }
                for (; count < 3; count++) {
                    productTreeValues.add("");
                }
                return productTreeValues;
            case CUSTOMER_GROUP_ID:
                if (Util.isEmpty(value) || Integer.parseInt(value) < 0) {
                    final CustomerModule customerModule = eveModule.getInstance(CustomerModule.class);
                    final List<ListItem> customerGroups = customerModule.getGroupList();
                    final StringBuilder idList = new StringBuilder("0");
                    for (ListItem customerGroup : customerGroups) {
                        idList.append(",").append(customerGroup.getID());
                    }
                    return idList.toString();
                }
                return value;
            case TRACKING_1:
                // A null value counts as empty. The result is padded to at least two entries: "abc"
                // gives ["abc", ""].
                final String[] tracking = (value == null ? "" : value).split(";");
                // String.split drops trailing empty strings, so "a;;" splits to ["a"] before
                // padding.
                int counter = 0;
                final List<String> trackingValues = new ArrayList<>();
                for (String trackValue : tracking) {
                    trackingValues.add(trackValue);
                    counter++;
                }
                for (; counter < 2; counter++) {
                    trackingValues.add("");
                }
                return trackingValues;
            case CHECK_BOX:
                // Anything other than "true" or "false" (case ignored) is passed through
                // unchanged, and null is returned as null.
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    return value;
                }
                return Boolean.valueOf(value);

            case DATE:
            case TIMESTAMP:
                // A null value, or one that Util.parse rejects, falls back to the current moment.
                if (value == null) {
                    return new Date();
                }
                try {
                    return Util.parse(value);
                } catch (ParseException ignore) {
                }
                return new Date();
            case COMBO_BOX:
            case SORT:
                return value;
            case DATE_RANGE_1: {
                // The companion name is "dateRangeString" plus whatever follows the parameter
                // name's tenth character. With no companion at all the bound is "".
                final ReportParameterFpo dateRangeString = findMatchingParam(
                        "dateRangeString" + parameter.getName().substring(10), allParameters, eveModule, schedule);
                if (dateRangeString == null) {
                    return "";
                }
                // With no named range but an explicit date, the date itself is used, one second
                // early: midnight on the 5th becomes 23:59:59 on the 4th. A parse failure falls
                // through to the range lookup below.
                if (Util.isEmpty(dateRangeString.getValue()) && !Util.isEmpty(value)) {
                    try {
                        final Date fromDate = Util.parse(value);
                        final Calendar fromCal = Calendar.getInstance();
                        fromCal.setTime(fromDate);
                        fromCal.add(Calendar.SECOND, -1);
                        return fromCal.getTime();
                    } catch (ParseException ignore) {
                    }
                }
                // The range's start, or the earliest supported date when the range gives none, is
                // also moved back one second, just like the explicit date above.
                Date fromDate = UtilDateRange.getFromDate(dateRangeString.getValue());
                if (fromDate == null) {
                    fromDate = DateRange.getFirstDate();
                }
                final Calendar fromCal = Calendar.getInstance();
                fromCal.setTime(fromDate);
                fromCal.add(Calendar.SECOND, -1);
                return fromCal.getTime();
            }

            case DATE_RANGE_2: {
                final ReportParameterFpo dateRangeString2 = findMatchingParam(
                        "dateRangeString" + parameter.getName().substring(10), allParameters, eveModule, schedule);
                if (dateRangeString2 == null) {
                    return "";
                }
                // An explicit end date is widened to the last second of that day: midnight on the
                // 5th plus one day minus one second is 23:59:59 on the 5th.
                if (Util.isEmpty(dateRangeString2.getValue()) && !Util.isEmpty(value)) {
                    try {
                        final Date toDate = Util.parse(value);
                        final Calendar toCal = Calendar.getInstance();
                        toCal.setTime(toDate);
                        toCal.add(Calendar.DATE, 1);
                        toCal.add(Calendar.SECOND, -1);
                        return toCal.getTime();
                    } catch (ParseException ignore) {
                    }
                }
                // Unlike the lower bound, the range's end date is returned without any adjustment.
                Date toDate = UtilDateRange.getToDate(dateRangeString2.getValue());
                if (toDate == null) {
                    toDate = DateRange.getLastDate();
                }
                return toDate;
            }

            case TIMESTAMP_RANGE_1: {
                final ReportParameterFpo timeStampRangeString = findMatchingParam(
                        "timeStampRangeString" + parameter.getName().substring(10), allParameters, eveModule, schedule);
                if (timeStampRangeString == null) {
                    return "";
                }
                // An empty range string is overwritten with "All" on the parameter object itself,
                // so later lookups in the same list see "All". When the companion came from the
                // schedule's saved parameters, the object is fresh and the change stays local.
                if (Util.isEmpty(timeStampRangeString.getValue())) {
                    timeStampRangeString.setValue("All");
                }
                // Timestamp bounds are returned exactly as the range gives them, with no
                // one-second shift.
                Date fromTimeStamp = UtilDateRange.getFromDate(timeStampRangeString.getValue());
                if (fromTimeStamp == null) {
                    fromTimeStamp = DateRange.getFirstDate();
                }
                return fromTimeStamp;
            }

            case TIMESTAMP_RANGE_2: {
                final ReportParameterFpo timeStampRangeString2 = findMatchingParam(
                        "timeStampRangeString" + parameter.getName().substring(10), allParameters, eveModule, schedule);
                if (timeStampRangeString2 == null) {
                    return "";
                }
                if (Util.isEmpty(timeStampRangeString2.getValue())) {
                    timeStampRangeString2.setValue("All");
                }
                Date toTimeStamp = UtilDateRange.getToDate(timeStampRangeString2.getValue());
                if (toTimeStamp == null) {
                    toTimeStamp = DateRange.getLastDate();
                }
                return toTimeStamp;
            }

            case DATE_RANGE_AUTO: {
                // The result always has two entries: this parameter's value, then the companion
                // default's value, with null replaced by "".
                final List<String> dateRangeAutoValues = new ArrayList<>();
                final ReportParameterFpo dateRangeDefault = findMatchingParam(
                        "dateRangeDefault" + parameter.getName().substring(10), allParameters, eveModule, schedule);
                if (dateRangeDefault == null) {
                    return "";
                }
                if (value == null) {
                    dateRangeAutoValues.add("");
                } else {
                    dateRangeAutoValues.add(value);
                }
                if (dateRangeDefault.getValue() == null) {
                    dateRangeAutoValues.add("");
                } else {
                    dateRangeAutoValues.add(dateRangeDefault.getValue());
                }
                return dateRangeAutoValues;
            }

            // These panel types are helpers or companions whose values are consumed through other
            // cases, so they resolve to "".
            case DATE_RANGE_DEFAULT:
            case DATE_RANGE_NONE:
            case DATE_RANGE_NONE_STRING:
            case SORT_NONE:
            case PRODUCT_TREE_2:
            case PATH:
            case FBI_HELPER:
            case TRACKING_2:
            case TRACKING_3:
            case DO_NOT_DISPLAY:
                return "";

            default:
                return "";
        }
    }

    /**
     * Returns the first exact name match from the run's parameters. Otherwise it reads the value
     * saved for this schedule, or returns null when neither source has the name.
     */
    private static ReportParameterFpo findMatchingParam(final String paramName, List<ReportParameterFpo> reportParameters,
            BaseModule eveModule, FbScheduleFpo schedule) {
        for (ReportParameterFpo parameter : reportParameters) {
            if (parameter.getName().equals(paramName)) {
                return parameter;
            }
        }
        final FbScheduleReportParameterFpo savedParameter = eveModule.getScheduleReportParameterRepository()
                .findByNameAndScheduleId(schedule.getId(), paramName);
        if (savedParameter == null) {
            return null;
        }
        // The saved value is wrapped in a new OPTIONAL parameter with ID -1 and an empty report,
        // and it is not added to the caller's list.
        return new ReportParameterFpo(-1, new ReportFpo(), savedParameter.getName(), ReportParameterTypeConst.OPTIONAL, savedParameter.getParamValue());
    }
}
