/*
 * Turns an XML event message into an EVEvent. parseMessage reads the root element and fills
 * source, destination, message type and priority from the head element. It then decodes optional
 * user credentials and walks the data element's value, map, array, table and bin children into the
 * event. The shared static encoder must be set through setEncoder before any message with src,
 * dest or user text is parsed, because that text goes to its decodeObject. Values are typed by a
 * type attribute and converted by convertValue; arrays and table rows share one parseArray
 * routine, and every failure reaches the caller as InvalidXMLException.
 */
package com.peldatec.eve.parser;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.util.EncoderDecoderBase;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.util.logging.FBLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;

/**
 * Takes an InputStream containing an XML document and
 * parses it into an EVEvent object.
 */

public class EventParser implements XMLConst {

    private static final Logger LOGGER = FBLogger.getLogger(EventParser.class);


    /**
     * Static, so one encoder serves every parser instance; parseHeader and parseUser pass element
     * text bytes to it, and setEncoder replaces it for all of them at once.
     */
    private static EncoderDecoderBase encoder;

    public static void setEncoder(EncoderDecoderBase encoder) {
        EventParser.encoder = encoder;
    }

    //================================================================
    // Public method to parse input events
    //================================================================

    public EVEvent parseMessage(InputStream input) throws InvalidXMLException {
        EVEvent event = new EVEventImpl();
        // Non-validating builder: only well-formedness is checked, not any DTD or schema.
        SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING, null, null);
        // keep external entities out of parsed messages
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // Base system ID built from the working directory, against which relative references in
        // the document are resolved.
        String url = "file:///" + System.getProperty("user.dir") + '/';
        try {
            Document doc = builder.build(input, url);

            Element root = doc.getRootElement();

            // A missing head or data child passes null into these methods, and the resulting
            // NullPointerException is wrapped by the RuntimeException branch below.
            parseHeader(root.getChild(HEADER), event);
            parseUser(root, event);
            parseData(root.getChild(DATA), event);

            return event;
        } catch (InvalidXMLException ex) {
            // Already carries a parser message, so it is logged and rethrown unchanged rather than
            // wrapped a second time.
            LOGGER.log(Level.ERROR, ex.getMessage(), ex);
            throw ex;
        } catch (JDOMException | IOException | RuntimeException ex) {
            // Parse errors, stream errors and runtime failures such as a ClassCastException from
            // decoding all become InvalidXMLException, with the original as cause.
            LOGGER.log(Level.ERROR, ex.getMessage(), ex);
            throw new InvalidXMLException(ex.getMessage(), ex);
        }
    }

    public EVEvent parseMessage(Document doc) throws InvalidXMLException {
        // Same header, user, data sequence for a document built elsewhere; any other exception,
        // checked or not, is logged and wrapped.
        try {
            EVEvent event = new EVEventImpl();

            Element root = doc.getRootElement();
            parseHeader(root.getChild(HEADER), event);
            parseUser(root, event);
            parseData(root.getChild(DATA), event);

            return event;
        } catch (InvalidXMLException ex ) {
            LOGGER.log(Level.ERROR, ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.ERROR, ex.getMessage(), ex);
            throw new InvalidXMLException(ex.getMessage(), ex);
        }
    }

    public EVEvent wrapMessage(Document doc, DataOutputStream out, String serverName)
            throws InvalidXMLException {
        try {
            // The document is not parsed here: the event gets fixed locations ending at
            // RequestProcessor doRequest on serverName, plus fixed numeric arguments, and carries
            // the document and stream as odd objects for later handling.
            EVEvent event = new EVEventImpl(new EventLocation("Temp Server", "Eve", "SDK Method Request"),
                    new EventLocation(serverName, "RequestProcessor", "doRequest"), 101, 1);

            event.addOddObject("Document", doc);
            event.addOddObject("DataOutputStream", out);
            return event;
        } catch (IOException ex) {
            // IOException can only come from the event construction or addOddObject calls; it is
            // converted to the parser's exception type.
            LOGGER.log(Level.ERROR, ex.getMessage(), ex);
            throw new InvalidXMLException(ex.getMessage(), ex);
        }
    }

    public byte[] parseBinary(Element binary) throws InvalidXMLException {
        if (!binary.getName().equals(BINARY))
            throw new InvalidXMLException(binary.getName(), REASON_UNEXPECTED + "expected " + BINARY);

        // The text is returned as raw bytes in the platform default charset with no decoding;
        // parseData passes them to addEncodedBytes.
        return binary.getText().getBytes();
    }

    public ArrayList parseTable(Element table) throws InvalidXMLException {
        if (!table.getName().equals(TABLE))
            throw new InvalidXMLException(table.getName(), REASON_UNEXPECTED + "expected " + TABLE);

        // A table is a cols element listing column types followed by row elements, and each row is
        // parsed against those types. Example: cols with types int and string and one row with
        // entries 5 and x yields a list holding one Object[] {5, "x"}.
        String name = getAttribute(table, ATTR_NAME, TABLE);
        Element colDef = table.getChild(COLUMN_DEF);
        String[] colTypes = parseColumnDef(colDef, name);

        ArrayList<Object> tableData = new ArrayList<>();    // will use ArrayList rather than Object[]
        List vals = table.getChildren(ROW);
        for (Object val : vals) {
            Object row = parseRow((Element) val, colTypes, name);
            tableData.add(row);
        }

        return tableData;
    }

    /**
     * Column order is the document order of type children, and parseArray checks each row against
     * it index by index. With no type children the result is empty, so a row with any entry fails
     * the too-short check and only entry-less rows pass.
     */
    public String[] parseColumnDef(Element colDef, String location) throws InvalidXMLException {
        ArrayList list = new ArrayList();
        List typeElements = colDef.getChildren(TYPE);
        for (Object typeElement : typeElements) {
            Element type = (Element) typeElement;
            String strValue = getAttribute(type, ATTR_NAME, location);
            list.add(strValue);
        }

        String[] array = new String[list.size()];
        Iterator iterator = list.iterator();
        int i=0;
        while (iterator.hasNext()) {
            array[i] = (String) iterator.next();
            i++;
        }

        return array;
    }


    /**
     * Maps a type name to a component class and fills an array of it by converting each string.
     * int, long, float, double and boolean give primitive arrays; string, date, money and quantity
     * give object arrays. Example: ["1","2"] with type int gives int[]{1,2}.
     */
    public Object createTypedArray(List<Object> list, String type, String location)
            throws InvalidXMLException {
        // make sure this is a known type, and create array thereof
        Class arrayType;
        Object array;
        // nullOK lets convertValue return null for null or empty input; it stays false for
        // primitive types, so a null element raises REASON_MISSING_VALUE before Array.set would
        // have to store it.
        boolean nullOK = false;
        // A blank declared type is treated as string.
        if (type.trim().isEmpty()) {
            type = TYPE_STRING;
        }
        if (type.equals(TYPE_STRING)) {
            arrayType = String.class;
            nullOK = true;
        } else if (type.equals(TYPE_INT))
            arrayType = int.class;
        else if (type.equals(TYPE_LONG))
            arrayType = long.class;
        else if (type.equals(TYPE_FLOAT))
            arrayType = float.class;
        else if (type.equals(TYPE_DOUBLE))
            arrayType = double.class;
        else if (type.equals(TYPE_DATE)) {
            arrayType = Date.class;
            nullOK = true;
        } else if (type.equals(TYPE_MONEY)) {
            arrayType = Money.class;
            nullOK = true;
        } else if (type.equals(TYPE_QUANTITY)) {
            arrayType = Quantity.class;
            nullOK = true;
        } else if (type.equals(TYPE_BOOLEAN))
            arrayType = boolean.class;
        else
            throw new InvalidXMLException(location, REASON_BAD_VALUE + TYPE + " = " + type);

        // iterate over elements and fill array
        try {
            // For a primitive class this creates a primitive array, and Array.set unwraps the
            // boxed value, for example an Integer into an int slot.
            array = Array.newInstance(arrayType, list.size());
            int i = 0;
            for (Object o : list) {
                String strValue = (String) o;
                Object value = convertValue(strValue, type, location, nullOK);
                Array.set(array, i, value);
                i++;
            }

        } catch (InvalidXMLException ex) {
            // Conversion errors keep their own message; anything else thrown by the reflective
            // calls is logged and wrapped with REASON_UNEXPECTED.
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.ERROR, ex.getMessage(), ex);
            throw new InvalidXMLException(location, REASON_UNEXPECTED + ex.getMessage(), ex);
        }
        return array;
    }

    //----------------------------------------------------------------
    // Public method to handle ARRAY objects
    //----------------------------------------------------------------


    public Object parseArray(Element array) throws InvalidXMLException {
        // Passing null types selects array mode; the array's own name attribute becomes the error
        // location and is null when absent.
        return parseArray(array, null, array.getAttributeValue(ATTR_NAME));
    }


    public Object parseRow(Element row, String[] types, String location)
            throws InvalidXMLException {
        // Passing the column types selects row mode in the shared parseArray.
        return parseArray(row, types, location);
    }

    //----------------------------------------------------------------
    // Method to handle both ARRAY elements and ROW elements
    //----------------------------------------------------------------


    protected Object parseArray(Element array, String[] types, String location)
            throws InvalidXMLException {
        // Whether types is null is the only switch between array mode (array tag, element
        // children, optional type attribute) and row mode (row tag, entry children, types taken
        // from cols).
        boolean isArray = types == null;
        String elementName = isArray?ARRAY:ROW;
        if (!array.getName().equals(elementName))
            throw new InvalidXMLException(location, "[parseArray] " + REASON_UNEXPECTED + array.getName());

        // Rows never read a type attribute, so hasType is always false in row mode and each entry
        // is converted individually.
        String type = isArray?array.getAttributeValue(TYPE):null;
        List<Object> elements = new ArrayList<>();
        boolean hasType = type != null;
        Element element;
        String subElementName = isArray?ELEMENT:ENTRY;
        int i=0;
        for (Object o : array.getChildren(subElementName)) {
            element = (Element) o;
            // Without a declared type each child is converted on its own: array elements by their
            // own required type attribute, row entries by the column type at the same index.
            if (!hasType) {
                if (isArray)
                    // if the array has no explicit type then
                    // all its elements must be explicitly typed
                    type = getAttribute(element, TYPE, location);
                else {
                    // Checked before indexing, so a row with more entries than columns throws
                    // instead of running past the types array.
                    if (types.length <= i)
                        throw new InvalidXMLException(location, REASON_UNEXPECTED +" table column def too short");
                    type = types[i];
                }
            }

            Object value;
            // get this tags 'value' and convert it to appropriate type
            String strValue = element.getText();
            // Empty text becomes null whatever the type, so an untyped element may hold null even
            // when its type is int.
            if (strValue.isEmpty()) {
                // this implies nullable... ArrayList can have nulls...
                // but String, Date, Money and Quantity can have nulls regardless
                value = null;
            } else if (hasType) {
                // With a declared type the raw string is kept, and createTypedArray converts all
                // of them once with that type.
                value = strValue;
            } else {
                value = convertValue(strValue, type, location, false);
            }

            elements.add(value);
            i++;
        }

        // Catches rows shorter than the column list; longer rows were already rejected inside the
        // loop.
        if (!isArray && elements.size() != types.length)
            throw new InvalidXMLException(location,
                    REASON_UNEXPECTED +
                            " table column def doesn't match row length");

        // An array with a declared type becomes a typed array;
        // otherwise the individually converted elements are returned as an Object[].
        Object rVal;
        // Example: an array with type long and elements 3 and 4 returns long[]{3,4}; an untyped
        // array with elements typed int and string holding 3 and a returns Object[]{3,"a"}.
        if (hasType) {
            rVal = createTypedArray(elements, type, location);
        }
        else {
            rVal = elements.toArray();
        }

        return rVal;
    }

    //================================================================
    // Methods to handle each type of element
    //================================================================


    public Object convertValue(String strValue, String type, String location, boolean nullOK)
            throws InvalidXMLException
    {
        Object value;

        // Null or empty input gives null only when nullOK is set, otherwise REASON_MISSING_VALUE.
        // Whitespace-only text is not empty and goes on to the parsers.
        if (strValue == null || strValue.isEmpty()) {
            if (nullOK) {
                value = null;
            }
            else {
                throw new InvalidXMLException(location, REASON_MISSING_VALUE);
            }
        }
        else if (type.equals(TYPE_STRING)) {
            value = strValue;
        }
        else {
            // Only NumberFormatException is turned into REASON_BAD_VALUE with the offending text;
            // other exceptions from the Money or Quantity constructors are not caught here.
            try {
                if (type.equals(TYPE_INT)) {
                    value = Integer.valueOf(strValue);
                } else if (type.equals(TYPE_LONG)) {
                    value = Long.valueOf(strValue);
                } else if (type.equals(TYPE_FLOAT)) {
                    value = Float.valueOf(strValue);
                } else if (type.equals(TYPE_DOUBLE)) {
                    value = Double.valueOf(strValue);
                } else if (type.equals(TYPE_DATE)) {
                    // The text is read as epoch milliseconds, so 0 gives the Java epoch instant.
                    value = new Date(Long.parseLong(strValue));
                } else if (type.equals(TYPE_MONEY)) {
                    value = new Money(strValue);
                } else if (type.equals(TYPE_QUANTITY)) {
                    value = new Quantity(strValue);
                } else if (type.equals(TYPE_BOOLEAN)) {
                    // Boolean.valueOf never fails: any text other than true, ignoring case, yields
                    // false.
                    value = Boolean.valueOf(strValue);
                }
                else {
                    // An unrecognised type name fails here even when the text itself is valid.
                    throw new InvalidXMLException(location, REASON_BAD_VALUE + TYPE+" = " + type);
                }
            }
            catch (NumberFormatException ex) {
                throw new InvalidXMLException(location, REASON_BAD_VALUE + strValue, ex);
            }
        }

        return value;
    }

    /**
     * Children are handled by kind, not in document order: all value elements first, then map,
     * array, table and bin, so event.add is called in that order.
     */
    public void parseData(Element data, EVEvent event)
            throws InvalidXMLException
    {
        if (!data.getName().equals(DATA))
            throw new InvalidXMLException(DATA, "[parseData] " + REASON_UNEXPECTED + data.getName());

        String name;
        String type;
        Object value;
        String strValue;

        for (Object o : data.getChildren(VALUE)) {
            Element element = (Element) o;
            name = getAttribute(element, ATTR_NAME, EVENT);
            type = getAttribute(element, ATTR_TYPE, EVENT);
            strValue = getValue(element, name);
            // Scalar values must not be empty, since nullOK is false.
            value = convertValue(strValue, type, name, false);
            try {
                event.add(name, value);
            } catch (InvalidTypeException ex) {
                LOGGER.log(Level.ERROR, ex.getMessage(), ex);
            }
        }

        for (Object o : data.getChildren(MAP)) {
            Element element = (Element) o;
            parseMap(element, event);
        }

        for (Object o : data.getChildren(ARRAY)) {
            Element element = (Element) o;
            name = getAttribute(element, ATTR_NAME, ARRAY);
            value = parseArray(element);
            try {
                event.add(name, value);
            } catch (InvalidTypeException ex) {
                LOGGER.log(Level.ERROR, ex.getMessage(), ex);
            }
        }


        for (Object o : data.getChildren(TABLE)) {
            Element element = (Element) o;
            name = getAttribute(element, ATTR_NAME, TABLE);
            // Tables and binaries go through addTable and addEncodedBytes rather than add, so
            // InvalidTypeException does not apply to them.
            event.addTable(name, parseTable(element));
        }


        for (Object o : data.getChildren(BINARY)) {
            Element element = (Element) o;
            name = getAttribute(element, ATTR_NAME, BINARY);
            value = parseBinary(element);
            event.addEncodedBytes(name, (byte[])value);
        }
    }

    /**
     * Each value child becomes one entry keyed by its name attribute and converted with nullOK
     * true, so empty text stores null. A repeated name keeps the last value because HashMap.put
     * replaces. The map is added under its own name, and rejection by the event aborts the parse.
     */
    public void parseMap(Element e, EVEvent event)
            throws InvalidXMLException
    {
        String mapName = getAttribute(e, ATTR_NAME, DATA);
        Map<String, Object> map = new HashMap<>();

        List values = e.getChildren(VALUE);
        for (Object value : values) {
            Element entry = (Element) value;
            String key = getAttribute(entry, ATTR_NAME, mapName);
            String val = entry.getText();
            String type = getAttribute(entry, ATTR_TYPE, mapName);
            map.put(key, convertValue(val, type, mapName, true));
        }
        try {
            event.add(mapName, map);
        } catch (InvalidTypeException ex) {
            throw new InvalidXMLException(mapName, REASON_BAD_VALUE, ex);
        }
    }

    public void parseUser(Element root, EVEvent event)
            throws InvalidXMLException
    {
        // The user element is optional; without it the event's user is left untouched.
        Element e = root.getChild(USER);
        if (e == null) {
            // No user to parse
            return;
        }

        String strValue = getValue(e);    // USER is the name of the element

        Object value;
        try {
            // The decoded object must be non-null UserCredentials; an object of another class
            // raises ClassCastException, which parseMessage wraps.
            value = encoder.decodeObject(strValue.getBytes());
        } catch (IOException ex) {
            throw new InvalidXMLException(USER, REASON_BAD_VALUE, ex);
        }
        if (value == null) {
            throw new InvalidXMLException(USER, REASON_BAD_VALUE);
        }

        event.setUser((UserCredentials)value);
    }

    public void parseHeader(Element header, EVEvent event)
            throws InvalidXMLException
    {
        // Reads src then dest, whose text the encoder decodes into EventLocation objects, then the
        // integer type and priority attributes. Example: type 3 and priority 5 set message type 3
        // and priority 5; type x throws naming the type attribute.
        if (!header.getName().equals(HEADER))
            throw new InvalidXMLException(HEADER, REASON_UNEXPECTED + header.getName());

        String strValue;
        Object value;
        try {
            // A missing src or dest child passes null to getValue, giving a NullPointerException
            // that parseMessage wraps.
            strValue = getValue(header.getChild(SOURCE));
            value = encoder.decodeObject(strValue.getBytes());
            event.setSource((EventLocation)value);
            strValue = getValue(header.getChild(DEST));
            value = encoder.decodeObject(strValue.getBytes());
            event.setDestination((EventLocation)value);
        }
        catch (IOException ex) {
            // IOExceptions from decoding either location are logged and reported under a combined
            // src or dest location.
            LOGGER.log(Level.ERROR, ex.getMessage(), ex);
            throw new InvalidXMLException("src or dest", "Class cast exception", ex);
        }

        strValue = getAttribute(header, ATTR_TYPE, HEADER);
        try {
            event.setMessageType(Integer.parseInt(strValue));
        } catch (NumberFormatException ex) {
            throw new InvalidXMLException(HEADER, ATTR_TYPE, REASON_BAD_VALUE + strValue, ex);
        }

        strValue = getAttribute(header, ATTR_PRIORITY, HEADER);
        try {
            event.setPriority(Integer.parseInt(strValue));
        } catch (NumberFormatException ex) {
            throw new InvalidXMLException(HEADER, ATTR_PRIORITY, REASON_BAD_VALUE + strValue, ex);
        }
    }

    //================================================================
    // Utility methods for extracting data from the JDOM structures
    //================================================================

    protected final String getAttribute(Element e, String attribute, String location)
            throws InvalidXMLException
    {
        // Absent attributes give REASON_NOT_FOUND and blank ones REASON_MISSING_VALUE, both naming
        // location, element and attribute; a non-blank value is returned untrimmed.
        String strValue = e.getAttributeValue(attribute);
        if (strValue == null)
            throw new InvalidXMLException(location, e.getName(), attribute, REASON_NOT_FOUND);

        if (strValue.trim().isEmpty())
            throw new InvalidXMLException(location, e.getName(), attribute, REASON_MISSING_VALUE);

        return strValue;
    }

    protected final String getValue(Element e) throws InvalidXMLException {
        // The element's name attribute, when present, is the error location; otherwise the tag
        // name is used. Either way empty text is rejected.
        String name = e.getAttributeValue(ATTR_NAME);
        if (name == null)
            return getValue(e, e.getName());
        else {
            String strValue = e.getText();
            if (strValue.isEmpty())
                throw new InvalidXMLException(name, REASON_MISSING_VALUE);
            else
                return strValue;
        }
    }

    protected final String getValue(Element e, String location) throws InvalidXMLException {
        // JDOM getText keeps surrounding whitespace, so only truly empty content fails and blank
        // text is returned as is.
        String strValue = e.getText();
        if (strValue.isEmpty())
            throw new InvalidXMLException(location, REASON_MISSING_VALUE);
        else
            return strValue;
    }
}
