/*
 * Rebuilds an EVEvent from XML in the layout EventEncoder writes. Both parseMessage forms read the
 * root's head, then the optional user, then the data element. parseHeader and parseUser decode
 * Base64 serialized locations and credentials through the static encoder, which setEncoder must
 * install first. parseData walks the data element kind by kind, sending arrays and table rows
 * through parseArray and every scalar through convertValue, which maps a type name to a Java
 * value. Failures surface as InvalidXMLException, though some per-entry failures inside data are
 * only logged and that entry skipped.
 */
package com.peldatec.eve.parser;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.EncoderDecoderBase;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.eve.event.MesgConst;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;

/**
 * The <code>EventParser</code> class is used to create the <code>EVEvent</code> from a <code>Document</code> or an input stream.
 * <p>
 *
 * Each XML document contains a header, an optional user and a data part. The data part of a typical XML document looks like the following:
 * 
 *<pre><code>
 *
 *<data>
 *<table name="ANameForThisTable">
 *<cols> <type name="string"/> <type name="string"/> </cols>
 *<row> <entry>TheFirstData</entry> <entry>TheSecondData</entry> </row>
 *<row> <entry>TheThirdData</entry> <entry>TheFourthData</entry> </row>
 *</table>
 *
 *<array name="FloatValue" type="float">
 *<element>33.11</element>
 *<element>44.22</element>
 *<element>55.33</element>
 *</array>
 *
 *<value name="IntegerValue" type="int">1</value>
 *<value name="StringValue" type="string">aString</value>
 *
 *</data>
 * </code></pre>
 *
 * There are two public methods provided to return a EVEvent.
 * <ol>
 * <li><code>parseMessage(org.jdom2.Document doc)</code>creates the EVEvent from a JDOM document.
 * <li><code>parseMessage(java.io.InputStream str)</code> creates the EVEvent from a Input Stream.
 * </ol>
 *
 *
 * @see EVEvent
 */

public class EventParser implements XMLConst {

	/**
	 * the encoder to use
	 */
	private static EncoderDecoderBase encoder;

	/**
	 * the encoder to use
	 */
	public static void setEncoder (EncoderDecoderBase encoderIn) {
		// Static and shared by all parsers; it must decode what the encoder given to EventEncoder
		// produced for src, dest and user.
		encoder = encoderIn;
	}

	/**
	 * Create an event from an xml message.
	 * @param xmlMessage the EVEvent XML document
	 * @return the EVEvent
	 * @exception InvalidXMLException when the xml format is invalid or the required values are missing
	 */
	public EVEvent parseMessage (InputStream xmlMessage) throws InvalidXMLException {
		EVEvent evEvent;
		evEvent = new EVEventImpl(); 
		Document doc;
		// Non-validating parsing with entity expansion turned off, so entity references in the
		// message are not replaced by their content.
		XMLReaders reader = XMLReaders.NONVALIDATING;
		SAXBuilder builder = new SAXBuilder(reader, null, null);
		builder.setExpandEntities(false);
		// Base URI for resolving relative system identifiers: the JVM's working directory.
		String src = "file:///" + System.getProperty("user.dir") + "/";
		try {
			doc = builder.build(xmlMessage, src);
			Element element;
			Element root;
			root = doc.getRootElement();
			// If head or data is missing, getChild returns null and the next parse step throws
			// NullPointerException, which the RuntimeException branch wraps as
			// InvalidXMLException.
			element = root.getChild("head");
			parseHeader(element, evEvent);
			parseUser(root, evEvent);
			element = root.getChild("data");
			parseData(element, evEvent);
		} // end of try
		catch (InvalidXMLException xEx) {
			FBLogger.error(xEx.getMessage(), xEx);
			// Rethrown as is so it is not wrapped a second time.
			throw xEx;
		}
		catch (JDOMException | IOException | RuntimeException jEx) {
			FBLogger.error(jEx.getMessage(), jEx);
			throw new InvalidXMLException(jEx.getMessage(), jEx);
		}
		return evEvent;
	}

	/**
	 * Create an event from an xml Document.
	 * @param xmlMessage the EVEvent XML document
	 * @return the EVEvent
	 * @exception InvalidXMLException when the xml format is invalid or the required values are missing
	 */
	public EVEvent parseMessage (Document xmlMessage) throws InvalidXMLException {
		EVEvent evEvent;
		try {
			// Same head, user, data sequence as the stream form, but any exception other than
			// InvalidXMLException is wrapped.
			evEvent = new EVEventImpl();
			Element element;
			Element root = xmlMessage.getRootElement();
			element = root.getChild("head");
			parseHeader(element, evEvent);
			parseUser(root, evEvent);
			element = root.getChild("data");
			parseData(element, evEvent);
			return evEvent;
		}
		catch (InvalidXMLException e) {
			FBLogger.error(e.getMessage(), e);
			throw e;
		}
		catch (Exception e) {
			FBLogger.error(e.getMessage(), e);
			throw new InvalidXMLException(e.getMessage(), e);
		}
	}

	/**
	 * Wrap an API XML message in an event for sending out
	 * @param doc datagram wrapped in a Document
	 * @param out datagram as a stream
	 * @param serverName the server to send it to
	 * @return the new Event
	 * @exception InvalidXMLException when the event cannot be created
	 */
	public static EVEvent wrapApiMessage (Document doc, DataOutputStream out, String serverName) throws InvalidXMLException {
		// Builds a request event with a fixed source location, a destination at the named server's
		// request processor, request type and normal priority. The document and the output stream
		// are attached under the keys Document and DataOutputStream.
		EVEvent result;
		try {
			result =
				new EVEventImpl(
					new EventLocation("Temp Server", "Eve", "SDK Method Request"),
					new EventLocation(serverName, MethodConst.REQUEST_PROCESSOR_DO_REQUEST),
						MesgConst.MSG_REQUEST,
					MesgConst.NORMAL);
			result.addOddObject("Document", doc);
			result.addOddObject("DataOutputStream", out);
			return result;
		}
		catch (IOException e) {
			FBLogger.error(e.getMessage(), e);
			throw new InvalidXMLException(e.getMessage(), e);
		}
	}

	/**
	 * The bin text is returned as bytes in the platform default charset, mirroring binElement; no
	 * Base64 decoding happens.
	 */
	private byte[] parseBinary(Element bin) throws InvalidXMLException {
		if (!bin.getName().equals("bin")) {
			throw new InvalidXMLException(bin.getName(), "An unexpected condition or error has occurred: expected bin");
		}
		return bin.getText().getBytes();
	}
	/**
	 * The cols element is read first so each row can be converted column by column; the result
	 * holds one Object[] per row, in document order.
	 */
	private ArrayList parseTable(Element element) throws InvalidXMLException {
		if (!element.getName().equals("table")) {
			throw new InvalidXMLException(element.getName(), "An unexpected condition or error has occurred: expected table");
		}
		String tableName = getAttribute(element, "name", "table");
		Element colElement = element.getChild("cols");
		String[] columnDef = parseColumnDef(colElement, tableName);
		ArrayList<Object> tableData = new ArrayList<>();
		for (Object o : element.getChildren("row")) {
			Element rowElement = (Element) o;
			Object row = parseRow(rowElement, columnDef, tableName);
			tableData.add(row);
		}
		return tableData;
	}

	/**
	 * Column type names are kept in document order, and each must be present and non-blank.
	 */
	private String[] parseColumnDef(Element element, String tableName) throws InvalidXMLException {
		ArrayList<String> list = new ArrayList<>();
		for (Object o : element.getChildren("type")) {
			Element el = (Element) o;
			String val = getAttribute(el, "name", tableName);
			list.add(val);
		}
		String[] arr = new String[list.size()];
		int i = 0;
		for (Object o : list) {
			arr[i++] = (String) o;
		}
		return arr;
	}
	/**
	 * Builds a primitive array for int, long, float, double and boolean and an object array for
	 * the other types. For example, type int with ["3","4"] yields int[]{3,4}.
	 */
	private Object createTypedArray(List<Object> list, String dataType, String rootName)
		throws InvalidXMLException {
		Class type = null;
		if (dataType.trim().isEmpty()) {
			// a blank type is treated as string
			dataType = "string";
		}
		// These types are automatically converted to null for empty strings
		boolean allowBlanks = false;
		if (dataType.equals("string")) {
			type = String.class;
			allowBlanks = true;
		}
		else if (dataType.equals("int")) {
			type = Integer.TYPE;
		}
		else if (dataType.equals("long")) {
			type = Long.TYPE;
		}
		else if (dataType.equals("float")) {
			type = Float.TYPE;
		}
		else if (dataType.equals("double")) {
			type = Double.TYPE;
		}
		else if (dataType.equals("date")) {
			type = Date.class;
			allowBlanks = true;
		}
		else if (dataType.equals("money")) {
			type = Money.class;
			allowBlanks = true;
		}
		else if (dataType.equals("quantity")) {
			type = Quantity.class;
			allowBlanks = true;
		}
		else if (dataType.equals("boolean")) {
			type = Boolean.TYPE;
		}
		else {
			throw new InvalidXMLException(rootName, "The given value is not valid or is of the wrong type: type = " + dataType);
		}
		try {
			Object in = Array.newInstance(type, list.size());
			int i = 0;
			Object value;
			for (Object o : list) {
				String element = (String) o;
				// A null member, which comes from empty text, cannot be stored in a primitive
				// array; Array.set then throws and the failure is wrapped below.
				value = element == null ? null : convertValue(element, dataType, rootName, allowBlanks);
				Array.set(in, i, value);
				++i;
			}
			return in;
		}
		catch (InvalidXMLException ie) {
			// Conversion errors pass through unchanged.
			throw ie;
		}
		catch (Exception e) {
			FBLogger.error(e.getMessage(),e);
			throw new InvalidXMLException(rootName, "An unexpected condition or error has occurred: " + e.getMessage(), e);
		}
	}
	private Object parseArray(Element element) throws InvalidXMLException {
		return parseArray(element, null, element.getAttributeValue("name"));
	}

	private Object parseRow(Element row, String[] columnDef, String tableName)
		throws InvalidXMLException {
		return parseArray(row, columnDef, tableName);
	}

	/**
	 * Parses a named array when columnDef is null, otherwise a table row. A typed array keeps the
	 * raw strings and converts them all at once in createTypedArray. An untyped array needs a type
	 * on every element, and a row takes its types from columnDef by position. The result is either
	 * a typed array or an Object[].
	 */
	private Object parseArray(Element element, String[] columnDef, String rootName)
		throws InvalidXMLException {
		boolean isArray = columnDef == null; // it's not a table
		String tagName = isArray ? "array" : "row";
		if (!element.getName().equals(tagName)) {
			throw new InvalidXMLException(rootName, "[parseArray] An unexpected condition or error has occurred: " + element.getName());
		}
		// Rows never take a type from the row element, even though EventEncoder may write one
		// there.
		String dataType = isArray ? element.getAttributeValue("type") : null;
		List<Object> valList = new ArrayList<Object>();
		boolean isTypedArray = dataType != null;
		tagName = isArray ? "element" : "entry";
		int pos = 0;
		for (Object o : element.getChildren(tagName)) {
			Element child = (Element) o;
			if (!isTypedArray) {
				if (isArray) {
					dataType = getAttribute(child, "type", rootName);
				}
				else {
					// With two columns, a third entry fails here, where pos is 2.
					if (columnDef.length <= pos) {
						throw new InvalidXMLException(rootName, "An unexpected condition or error has occurred: " + " table column def too short");
					}
					dataType = columnDef[pos];
				}
			}
			String value = child.getText();
			Object out = null;
			// Empty text stays null without conversion.
			if (value.isEmpty()) {
				// nothing
			}
			else if (isTypedArray) {
				// assume that createTypedArray() will handle conversion
				out = value;
			}
			else {
				out = convertValue(value, dataType, rootName, false);
			}
			valList.add(out);
			++pos;
		}
		// A row shorter than its column list fails here; for example, one entry against two
		// columns.
		if (!isArray && valList.size() != columnDef.length) {
			throw new InvalidXMLException(rootName, "An unexpected condition or error has occurred: " + " table column def doesn't match row length");
		} 
		Object rVal;
		if (isTypedArray) {
			rVal = createTypedArray(valList, dataType, rootName);
		}
		else {
			// Untyped arrays and rows come back as Object[] of boxed values.
			rVal = valList.toArray();
		}
		return rVal;
	}

	/**
	 * Empty text gives null when blanks are allowed and an error otherwise. Then it dispatches on
	 * the exact, case-sensitive type name.
	 */
	private Object convertValue(String value, String dataType, String rootName, boolean allowBlanks) throws InvalidXMLException {
		if (value.isEmpty()) {
			if (allowBlanks) {
				return null;
			}
			throw new InvalidXMLException(rootName, "A required value is missing");
		}
		if (dataType.equals("string")) {
			return value;
		}
		try {
			if (dataType.equals("int")) {
				return Integer.valueOf(value);
			}
			if (dataType.equals("long")) {
				return Long.valueOf(value);
			}
			if (dataType.equals("float")) {
				return Float.valueOf(value);
			}
			if (dataType.equals("double")) {
				return Double.valueOf(value);
			}
			if (dataType.equals("date")) {
				// Dates are epoch milliseconds, matching EventEncoder.
				return new Date(Long.parseLong(value));
			}
			if (dataType.equals("money")) {
				return new Money(value);
			}
			if (dataType.equals("quantity")) {
				return new Quantity(value);
			}
		}
		catch (NumberFormatException e) {
			// A NumberFormatException from any parser above is reported with the offending text,
			// for example int with value abc.
			throw new InvalidXMLException(rootName, "The given value is not valid or is of the wrong type: " + value, e);
		}
		if (dataType.equals("boolean")) {
			// Boolean.valueOf never fails: only true, in any letter case, gives true, and any
			// other text gives false.
			return Boolean.valueOf(value);
		}
		// Unknown type names, such as double[], end here.
		throw new InvalidXMLException(rootName, "The given value is not valid or is of the wrong type: type = " + dataType);
	}

	/**
	 * parse the data part from given XML element, and set its value to the EVEvent.
	 *
	 * @param element the XML element of the data part.
	 * @param evEvent the EVEvent whose data will be set.
	 * @exception InvalidXMLException when the XML element is not the data part or holds invalid values.
	 */
	private void parseData(Element element, EVEvent evEvent) throws InvalidXMLException {
		// Children are processed grouped by kind (value, raw, map, array, table, bin), not in
		// document order. A key that appears under two kinds is added in that order.
		if (!element.getName().equals("data")) {
			throw new InvalidXMLException("data", "[parseData] An unexpected condition or error has occurred: " + element.getName());
		}
		for (Object o : element.getChildren("value")) {
			Element val = (Element) o;
			String name = getAttribute(val, "name", "event");
			String dataType = getAttribute(val, "type", "event");
			// Plain values must have non-empty text; convertValue is then called with blanks
			// disallowed.
			String value = getValue(val, name);
			Object out = convertValue(value, dataType, name, false);
			try {
				evEvent.add(
					name,
					out); 
			}
			catch (InvalidTypeException ex) {
				// An entry the event rejects is logged and skipped; parsing continues.
				FBLogger.error(ex.getMessage(), ex);
			}
		}
		// Raw objects are decoded with EncoderDecoder, matching EventEncoder's raw branch rather
		// than the shared encoder.
		EncoderDecoder enc = new EncoderDecoder();
		for (Object o : element.getChildren("raw")) {
			Element val = (Element) o;
			String name = getAttribute(val, "name", "event");
			String value = val.getText();
			// Raw entries with empty text are skipped without error.
			if (!Util.isEmpty(value)) {
				try {
					evEvent.addRawObject(name, (Serializable) enc.decodeBase64(value));
				}
				catch (IOException ex) {
					// A decode failure is only logged, and that raw entry is dropped.
					FBLogger.error(ex.getMessage(), ex);
				}
			}
		}
		for (Object o : element.getChildren("map")) {
			Element element1 = (Element) o;
			parseMap(element1, evEvent);
		}
		for (Object o : element.getChildren("array")) {
			Element element1 = (Element) o;
			String name = getAttribute(element1, "name", "array");
			Object val = parseArray(element1);
			try {
				evEvent.add(name, val);
			}
			catch (InvalidTypeException ex) {
				FBLogger.error(ex.getMessage(), ex);
			}
		}
		for (Object o : element.getChildren("table")) {
			Element element1 = (Element) o;
			String name = getAttribute(element1, "name", "table");
			// Tables go through addTable rather than add.
			evEvent.addTable(name, parseTable(element1));
		}
		for (Object o : element.getChildren("bin")) {
			Element element1 = (Element) o;
			String name = getAttribute(element1, "name", "bin");
			Object val = parseBinary(element1);
			// Bin data goes through addEncodedBytes.
			evEvent.addEncodedBytes(name, (byte[]) val);
		}
	}

	/**
	 * Every value needs a name and a type, but blank text is allowed and stored as null. Unlike
	 * plain data values, a map the event rejects fails the whole parse.
	 */
	private void parseMap(Element mapElement, EVEvent evEvent) throws InvalidXMLException {
		String mapName = getAttribute(mapElement, "name", "data");
		Map<String, Object> map = new HashMap<String, Object>();
		for (Object o : mapElement.getChildren("value")) {
			Element child = (Element) o;
			String key = getAttribute(child, "name", mapName);
			String value = child.getText();
			String dataType = getAttribute(child, "type", mapName);
			map.put(key, convertValue(value, dataType, mapName, true));
		}
		try {
			evEvent.add(mapName, map);
		}
		catch (InvalidTypeException ex) {
			throw new InvalidXMLException(mapName, "The given value is not valid or is of the wrong type: ", ex);
		}
	}
	/**
	 * The user element is optional; when present, its text must be non-empty and must decode to a
	 * non-null object.
	 */
	private void parseUser(Element element, EVEvent evEvent) throws InvalidXMLException {
		Element userElement = element.getChild("user");
		if (userElement == null) {
			return;
		}
		String value = getValue(userElement);
		UserCredentials user;
		try {
			// The decoded object is cast to UserCredentials; a different class throws
			// ClassCastException, which parseMessage wraps.
			user = (UserCredentials) encoder.decodeBase64(value.getBytes());
		}
		catch	(IOException e) {
			throw new InvalidXMLException("user", "The given value is not valid or is of the wrong type: ", e);
		}
		if (user == null) {
			throw new InvalidXMLException("user", "The given value is not valid or is of the wrong type: ");
		}
		evEvent.setUser(user);
	}

	private void parseHeader(Element element, EVEvent evEvent) throws InvalidXMLException {
		// Reads src and dest, then the type and priority attributes. A missing src or dest makes
		// getChild return null, and the resulting exception is wrapped by parseMessage.
		if (!element.getName().equals("head")) {
			throw new InvalidXMLException("head", "An unexpected condition or error has occurred: " + element.getName());
		}
		try {
				String value = getValue(element.getChild("src"));
				Object obj;
				// Each location must decode to an EventLocation; otherwise the cast throws and
				// parseMessage wraps the error.
				obj = encoder.decodeBase64(value.getBytes());
				evEvent.setSource((EventLocation) obj);
				value = getValue(element.getChild("dest"));
				obj = encoder.decodeBase64(value.getBytes());
				
				evEvent.setDestination((EventLocation) obj);
		}
		catch (IOException ent) {
			FBLogger.error(ent.getMessage(),ent);
			throw new InvalidXMLException("src or dest","Class cast exception", ent);
		}
		// Type and priority must be decimal integers; for example, 3 parses to 3 and high raises
		// InvalidXMLException.
		String  attrValue = getAttribute(element, "type", "head");
		try {
			evEvent.setMessageType(Integer.parseInt(attrValue));
		}
		catch (NumberFormatException e) {
			throw new InvalidXMLException("head", "type", "The given value is not valid or is of the wrong type: "+attrValue, e);
		}
		attrValue = getAttribute(element, "priority", "head");
		try {
			evEvent.setPriority(Integer.parseInt(attrValue));
		}
		catch (NumberFormatException e) {
			throw new InvalidXMLException("head", "priority", "The given value is not valid or is of the wrong type: "+attrValue, e);
		}
	}
	// returns the attribute value, failing with the element and attribute name when it is missing or blank
	private final String getAttribute(Element el, String attr, String elementName) throws InvalidXMLException {
		// The returned value is not trimmed, so a type written as " int " passes this check but
		// matches no name in convertValue.
		String value = el.getAttributeValue(attr);
		if (value == null) {
			throw new InvalidXMLException(elementName, el.getName(), attr, "A required element or attribute is missing"); 
		}
		if (value.trim().isEmpty()) {
			throw new InvalidXMLException(elementName, el.getName(), attr, "A required value is missing"); 
		}
		return value;
	}
	private final String getValue(Element el) throws InvalidXMLException {
		// Error messages use the name attribute when there is one and fall back to the element's
		// tag name, as for src, dest and user.
		String name = el.getAttributeValue("name");
		if (name == null) {
			return getValue(el, el.getName());
		}
		String value = el.getText();
		if (value.isEmpty()) {
			throw new InvalidXMLException(name, "A required value is missing"); 
		}
		return value;
	}
	private final String getValue(Element el, String name) throws InvalidXMLException {
		// Only fully empty text fails; text made only of spaces counts as a value.
		String value = el.getText();
		if (value.isEmpty()) {
			throw new InvalidXMLException(name, "A required value is missing"); 
		}
		return value;
	}
}
