/*
 * Holds one tracking value of an item, the part tracking that gives its kind, and the serial boxes
 * and serial quantity used for serial-number tracking. The part tracking's type decides how
 * setTracking(String) turns text into a typed value and how getTrackingString renders it.
 * Serial-number tracking renders the serial list, and every other type renders the single stored
 * value through valueToString. Set the part tracking before passing text, because the conversion
 * reads the type at the time of the call and stored values are never converted again.
 */
package com.dortevia.fbo.impl.tracking;

import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.DateRange;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

/**
 * The {@link TrackingItem} held in plain fields; it travels to clients by serialization.
 */
public class TrackingItemImpl implements TrackingItem {

    private static final long serialVersionUID = 1L;

    private PartTracking partTracking;
    /**
     * Holds whatever the last setter stored: a String, Date, DateRange, Quantity, Money, Integer
     * or Boolean, or null. After a failed parse it holds the raw text even for a typed tracking.
     */
    private Object tracking;
    /**
     * Starts empty, as the quantity below starts at zero; both change only through setSerialList,
     * which keeps the list non-null.
     */
    private ArrayList<SerialBox> serialList = new ArrayList<>();
    private Quantity serialQuantity = Quantity.ZERO;

    @Override
    public PartTracking getPartTracking() {
        return partTracking;
    }

    @Override
    public void setPartTracking(PartTracking partTracking) {
        this.partTracking = partTracking;
    }

    @Override
    public int getPartTrackingID() {
        // 0 stands for no part tracking, so callers get a number even before one is set.
        return partTracking == null ? 0 : partTracking.getID();
    }

    @Override
    public PartTrackingTypeConst getPartTrackingType() {
        // A null type here makes setTracking(String) store the text unchanged.
        return partTracking == null ? null : partTracking.getTrackingType();
    }

    @Override
    public Object getTracking() {
        return tracking;
    }

    /**
     * Text from clients, imports and the tag tracking view is read into the class that the
     * tracking type stores, so that the value can be saved and compared as its type. Blank text
     * clears a value that is not text; text that cannot be read is kept as it is.
     */
    @Override
    public void setTracking(String tracking) {
        PartTrackingTypeConst type = getPartTrackingType();
        // Text tracking, serial-number tracking and an item with no part tracking yet keep the
        // text exactly as given, untrimmed and including empty text.
        if (type == null || type == PartTrackingTypeConst.TEXT || type == PartTrackingTypeConst.SERIAL_NUM) {
            this.tracking = tracking;
            return;
        }
        // For typed tracking, text that Util.isEmpty reports as empty clears the value instead of
        // failing a parse.
        if (Util.isEmpty(tracking)) {
            this.tracking = null;
            return;
        }
        // Only the parsed types see trimmed text; the default branch and the fallback keep the
        // original.
        String text = tracking.trim();
        try {
            switch (type) {
                case DATE:
                case DATE_EXPIRE:
                    this.tracking = Util.parse(text);
                    break;
                case QUANTITY:
                    this.tracking = new Quantity(text);
                    break;
                case MONEY:
                    this.tracking = new Money(text);
                    break;
                case COUNT:
                    // A count is read through Quantity and stored as the Integer given by
                    // intValue.
                    this.tracking = new Quantity(text).intValue();
                    break;
                case CHECK_BOX:
                    // parseBoolean never throws, so any check-box text ends as true or false,
                    // never as raw text.
                    this.tracking = parseBoolean(text);
                    break;
                default:
                    this.tracking = tracking;
                    break;
            }
        } catch (ParseException | RuntimeException e) {
            FBLogger.debug("Tracking value '" + tracking + "' is not a valid " + type.getName() + " value.", e);
            this.tracking = tracking;
        }
    }

    private static Boolean parseBoolean(String text) {
        // Lower-casing with Locale.ROOT keeps matching independent of the default locale; for
        // example "Yes" gives true, while "no", "2" or "on" give false.
        switch (text.toLowerCase(Locale.ROOT)) {
            case "1":
            case "true":
            case "t":
            case "yes":
            case "y":
                return Boolean.TRUE;
            default:
                return Boolean.FALSE;
        }
    }

    @Override
    public void setTracking(Date tracking) {
        this.tracking = tracking;
    }

    @Override
    public void setTracking(DateRange tracking) {
        this.tracking = tracking;
    }

    @Override
    public void setTracking(Quantity tracking) {
        this.tracking = tracking;
    }

    @Override
    public void setTracking(Money tracking) {
        this.tracking = tracking;
    }

    @Override
    public void setTracking(Integer tracking) {
        this.tracking = tracking;
    }

    @Override
    public void setTracking(Boolean tracking) {
        this.tracking = tracking;
    }

    @Override
    public String getTrackingString() {
        if (getPartTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
            // The serial list takes precedence over the tracking field: boxes are joined with ",
            // ", and an empty list gives an empty string.
            StringJoiner joiner = new StringJoiner(", ");
            for (SerialBox serialBox : serialList) {
                joiner.add(serialBox.toString());
            }
            return joiner.toString();
        }
        return valueToString(tracking);
    }

    /**
     * The text of a tracking value: dates in the short date format, numbers without grouping.
     */
    static String valueToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return Util.format((Date) value);
        }
        if (value instanceof DateRange) {
            DateRange range = (DateRange) value;
            // A range renders as the start, " - ", then the end, each through Util.format.
            return Util.format(range.getStartDate()) + " - " + Util.format(range.getEndDate());
        }
        if (value instanceof Quantity) {
            return ((Quantity) value).toStringNoGrouping();
        }
        if (value instanceof Money) {
            return ((Money) value).toStringNoSymbolNoGrouping();
        }
        // Integers, booleans and raw text fall through to toString.
        return value.toString();
    }

    @Override
    public ArrayList<SerialBox> getSerialList() {
        // The live list is returned; changing it changes getTrackingString but not
        // getSerialQuantity.
        return serialList;
    }

    @Override
    public void setSerialList(Quantity quantity, List<SerialBox> serialList) {
        // A null quantity is taken from the list size, so three boxes and no quantity give 3, and
        // both null give 0. A given quantity is kept even if it differs from the list size.
        this.serialQuantity = quantity == null ? new Quantity(serialList == null ? 0 : serialList.size()) : quantity;
        // The list is copied, so later changes to the caller's list are not seen here; null
        // becomes an empty list.
        this.serialList = serialList == null ? new ArrayList<>() : new ArrayList<>(serialList);
    }

    @Override
    public Quantity getSerialQuantity() {
        return serialQuantity;
    }

    @Override
    public TrackingItem clone() {
        return Util.cloneObject(this);
    }

    @Override
    public String toString() {
        String name = partTracking == null ? "" : partTracking.getName();
        // Without part tracking the text starts with ": ".
        return name + ": " + getTrackingString();
    }
}
