/*
 * Turns an EVEvent into an XML string whose root, event, holds a head, an optional user and a data
 * element. encodeEvent drives the work. headerElement stores the type and priority as attributes
 * and stores the Base64 forms of source and destination. The user credentials are also Base64
 * encoded. dataElement then sends each data entry, by runtime type, to the bin, array, table, map,
 * raw or value builder. The static encoder is shared by every instance and must be installed
 * through setEncoder before the first call. currentElementName is per-instance state, set before
 * each entry so that error messages can name it.
 */
package com.peldatec.eve.parser;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.EncoderDecoderBase;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
* EventEncoder is used to encode the <code>EVEvent</code> to XML format. It provides a function to encode any type of event to the XML format.
* <p>
*
* There are three parts in a typical Event message: Header, user and Data. Here's a simplified drawing:
* 
* <pre>
*+------------------------------+
*|Header:                       |
*|                              |
*|Source Location -- From       |
*|Destination Location -- To    |
*|Message Type                  |
*|Message Priority              |
*+------------------------------+
*|User                          |
*+------------------------------+
*|Data:                         |
*|                              |
*|   ...                        |
*+------------------------------+
* </pre>
*
* There are several public method to perform the tasks:
* <ol>
* <li><code>encodeEvent(EVEvent evEvent) </code> take in an EVEvent, output an XML encoded String.
* </ol>
* 
* @see  EVEvent
*/

public class EventEncoder implements XMLConst {

	/**
	 * the encoder
	 */
	private static EncoderDecoderBase encoder = null;

	/**
	 * Set the encoder
	 * @param encoder use this encoder
	 */
	public static void setEncoder (EncoderDecoderBase encoder) {
		// The field is static, so one encoder serves every EventEncoder; headerElement and the
		// user step call it directly, so it has to be set before any event is encoded.
		EventEncoder.encoder = encoder;
	}

	/**
	 * Get the encoding type.
	 * <p>
	 * This string will be used to set the output encoding. By default, encoding is set to "UTF-8".
	 * @return the encoding type
	 */
	public String getEncodingType () {
		return encodingType;
	}

	/**
	 * Set encoding type.
	 * @param encodingType the type of encoding used for the XML output
	 */
	public void setEncodingType (String encodingType) {
		// Only handed to the JDOM Format in encodeEvent, so it changes the encoding named in the
		// XML declaration of the returned String, not the String's characters.
		this.encodingType = encodingType;
	}

	/**
	* Encode a EVEvent to a XML String.
	* <p>
	* Procedure:
	* <ol>
	* <li> serialize location objects and set them to "src" "dest" elements.
	* <li> if there are any user information, extract user info. Note a java
	* object will be serialized and converted to a string.
	* <li> encode the data part into XML element.
	* <li> Convert XML elements to a String.
	* </ol>
	*
	* @param evEvent the EVEvent to be encoded.
	* @return a string which contains encoded EVEvent.
	* @exception InvalidEventException when unable to serialize the user information or other parts, throw the exception to the calling method.
	*/
	public String encodeEvent (EVEvent evEvent) throws InvalidEventException {
		Element topElement = null;
		topElement = new Element("event");
		Document doc = null;
		XMLOutputter serializer = null;
		String xmlStr = null;
		// The head goes in first, so the output order is head, user, data.
		topElement.addContent(headerElement(evEvent));
		/*
		* User part
		*/
		UserCredentials user = evEvent.getUser();
		// A null user leaves out the user element entirely; EventParser treats a missing user
		// element as no credentials.
		if (user != null) {
			try {
				// The credentials are serialized and Base64 encoded by the shared encoder; any
				// failure, including an unset encoder, is logged and rethrown as
				// InvalidEventException, which aborts the whole encode.
				byte[] bytes = encoder.encodeBase64(user);
				Element userElement = new Element("user");
				// Base64 output is ASCII, so converting it with the platform default charset keeps
				// it intact.
				userElement.setText(new String(bytes));
				topElement.addContent(userElement);
			}
			catch (Exception e) {
				FBLogger.error(e.getMessage(), e);
				throw new InvalidEventException("Unable to serialize user credentials: " + e.getMessage(), e);
			}
		}
		/*
		* data part
		*/
		topElement.addContent(dataElement(evEvent));
		/*
		* format it
		*/
		Format format;
		// Pretty printing is chosen only when info logging is on; the pretty format trims text by
		// default, and PRESERVE stops that so values with leading or trailing spaces survive.
		if (FBLogger.getLogger().isInfoEnabled()) {
			format = Format.getPrettyFormat();
			format.setTextMode(Format.TextMode.PRESERVE);
		}
		else format = Format.getRawFormat();
		// Applied after the format is chosen so both the pretty and raw formats name the same
		// encoding.
		format.setEncoding(encodingType);
		doc = new Document(topElement);
		serializer = new XMLOutputter(format);
		/*
		*formatted XML document
		*/
		xmlStr = serializer.outputString(doc);
		return xmlStr;
	}

	/**
	*keep the encoding type. It is set to "UTF-8" by default. 
	*/
	private String encodingType = "UTF-8";

	/**
	 * Type and priority become decimal attributes, and the serialized, Base64 encoded source and
	 * destination become the text of src and dest. An IOException is only logged, so the returned
	 * head then lacks the element that failed and everything after it; EventParser needs both src
	 * and dest.
	 */
	private Element headerElement (EVEvent evEvent) {
		Element headerElement = new Element("head");
		headerElement.setAttribute("type", Integer.toString(evEvent.getMessageType()));
		headerElement.setAttribute("priority", Integer.toString(evEvent.getPriority()));
		try {
			Element source = new Element("src");
			byte[] bytes = encoder.encodeBase64(evEvent.getSource());
			// A null result leaves src present but without text.
			if (bytes != null ) {
				source.addContent(new String(bytes));
			}
			headerElement.addContent(source);
			Element destination = new Element("dest");
			Object obj = new String(encoder.encodeBase64(evEvent.getDestination()));
			destination.addContent((String) obj);
			headerElement.addContent(destination);
		}
		catch (IOException e) {
			FBLogger.error(e.getMessage(),e);
		}
		return headerElement;
	}

	/**
	 * Builds the cols element from the first row: each entry's own type wins, else the row's type
	 * is used. For example, String[]{"a","b"} gives a row with type string and untyped entries, so
	 * the result is two type elements named string. Object[]{1,"x"} gives entries typed int and
	 * string, so the result is int then string.
	 */
	private Element colDefElement(Element colElement) {
		Element colDefElement = new Element("cols");
		for (Object o : colElement.getChildren("entry")) {
			Element child = (Element) o;
			String dataType = child.getAttributeValue("type");
			if (dataType == null) {
				dataType = colElement.getAttributeValue("type");
			}
			// Stripping the entry types here means no row in the table carries per-entry types;
			// the cols element is the only place they appear.
			child.removeAttribute("type");
			Element e = new Element("type");
			e.setAttribute("name", dataType);
			colDefElement.addContent(e);
		}
		return colDefElement;
	}

	/**
	 * Each list item must be an array and becomes one row. Only the first row keeps its entry
	 * types long enough for colDefElement to read them, and the cols element is added just before
	 * that row. An empty list yields a table with an empty cols element and no rows.
	 */
	private Element tableElement(ArrayList al, String name) throws InvalidEventException {
		Element tableElement = new Element("table");
		tableElement.setAttribute("name", name);
		Iterator it = al.iterator();
		boolean firstTime; // this is a flag to suppress repetition of datatypes
		if (it.hasNext()) {
			// do the first row
			firstTime = true;
		}
		else {
			// an empty table only gets an empty column definition
			Element e = new Element("cols");
			tableElement.addContent(e);
			return tableElement;
		}
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj == null) {
				throw new InvalidEventException("Cannot create an array element with a null object");
			}
			// Passing a null name makes arrayElement build a row of entry children instead of a
			// named array of element children.
			Element arrayElement = arrayElement(obj, null, firstTime);
			if (firstTime) {
				tableElement.addContent(colDefElement(arrayElement));
				firstTime = false;
			}
			tableElement.addContent(arrayElement);
		}
		return tableElement;
	}

	/**
	 * Writes a named array or, when name is null, a table row. Arrays of String, int, long, float,
	 * Date, Money, Quantity and boolean get one type attribute on the parent and untyped children.
	 * For example, int[]{3,4} named n becomes an array element with name n and type int holding
	 * element children 3 and 4. For Object[], each child carries its own type instead.
	 */
	private Element arrayElement(Object obj, String name, boolean firstTime) throws InvalidEventException {
		String parentTag = "array", childTag = "element";
		boolean isTable = name == null;
		String dType = null;
		if (isTable) {
			parentTag = "row";
			childTag = "entry";
		}
		Element arrayElement = new Element(parentTag);
		if (obj instanceof String[]) {
			dType = "string";
		}
		else if (obj instanceof int[]) {
			dType = "int";
		}
		else if (obj instanceof long[]) {
			dType = "long";
		}
		else if (obj instanceof float[]) {
			dType = "float";
		}
		else if (obj instanceof Date[]) {
			dType = "date";
		}
		else if (obj instanceof Money[]) {
			dType = "money";
		}
		else if (obj instanceof Quantity[]) {
			dType = "quantity";
		}
		else if (obj instanceof boolean[]) {
			dType = "boolean";
		}
		else {
			// Any other primitive array, such as double[] or char[], is not an Object[] and is
			// rejected here along with non-array values.
			if (!(obj instanceof Object[])) {
				throw new InvalidEventException("The given value is not valid or is of the wrong type: " + " (for an array element) " + (name == null ? obj.getClass().getName() : name));
			}
		}
		boolean hasType = (dType != null);
		try {
			Element elementElement;
			int len = Array.getLength(obj);
			for (int i = 0; i < len; ++i) {
				// Children carry a type only when the array has no common type, and allowBlanks
				// true turns null members into empty string values instead of failing.
				elementElement = valueElement(Array.get(obj, i), !hasType, true);
				elementElement.setName(childTag);
				// In tables only the first row keeps entry types, because colDefElement reads them
				// from that row and then removes them.
				if (isTable && !firstTime) {
					elementElement.removeAttribute("type");
				}
				arrayElement.addContent(elementElement);
			}
		}
		catch (Exception e) {
			// Every failure, including an InvalidEventException from valueElement, is logged and
			// wrapped, so callers always get InvalidEventException.
			FBLogger.error(e.getMessage(),e);
			throw new InvalidEventException(e);
		}
		if (!isTable) {
			arrayElement.setAttribute("name", name);
		}
		if (dType != null) {
			arrayElement.setAttribute("type", dType);
		}
		return arrayElement;
	}

	/**
	 * Each entry becomes a typed value element named by the key's toString. A null value is
	 * written as an empty string value, which EventParser reads back as null because map values
	 * allow blanks.
	 */
	private Element mapElement(Map m, String name) throws InvalidEventException {
		Element mapElement = new Element("map");
		mapElement.setAttribute("name", name);
		Element elment;
		for (Object o : m.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			elment = valueElement(entry.getValue(), true, true);
			elment.setAttribute("name", entry.getKey().toString());
			mapElement.addContent(elment);
		}
		return mapElement;
	}

	/**
	* Build a value element, deriving the type from the object's class.
	*/
	private Element valueElement(Object obj, boolean includeType, boolean allowBlanks) throws InvalidEventException {
		// Maps the runtime class to the type names EventParser's convertValue understands;
		// allowBlanks decides whether null and empty strings are accepted.
		String type;
		String value;
		// When blanks are allowed, null is written as an empty string typed string.
		if (obj == null) {
			if (allowBlanks) {
				type = "string";
				value = "";
			}
			else {
				throw new InvalidEventException("Element: " + currentElementName + " is null.");
			}
		}
		else if (obj instanceof String) {
			type = "string";
			value = (String) obj;
			if (value.isEmpty() && (!allowBlanks)) {
				throw new InvalidEventException("String: " + currentElementName + " is blank.");
			}
		}
		else if (obj instanceof Integer) {
			type = "int";
			value = obj.toString();
		}
		else if (obj instanceof Long) {
			type = "long";
			value = obj.toString();
		}
		else if (obj instanceof Float) {
			type = "float";
			value = obj.toString();
		}
		else if (obj instanceof Double) {
			type = "double";
			value = obj.toString();
		}
		else if (obj instanceof Date) {
			type = "date";
			// Dates are written as epoch milliseconds, for example 1000 for one second after the
			// epoch, which EventParser reads back with Long.parseLong.
			value = Long.toString(((Date) obj).getTime());
		}
		else if (obj instanceof Money) {
			type = "money";
			value = ((Money) obj).toFullString();
		}
		else if (obj instanceof Quantity) {
			type = "quantity";
			value = obj.toString();
		}
		else if (obj instanceof Boolean) {
			type = "boolean";
			value = ((Boolean) obj).booleanValue() ? "true" : "false";
		}
		else if (obj instanceof byte[]) {
			type = "string";
			// The bytes are turned into text with the platform default charset.
			value = new String((byte[]) obj);
		}
		else {
			type = "string";
			// Any other object falls back to toString typed string, so the parser gets back a
			// String, not the original class.
			value = obj.toString();
		}
		Element valueElement = new Element("value");
		if (includeType) {
			valueElement.setAttribute("type", type);
		}
		valueElement.setText(value);
		return valueElement;
	}

	private Element valueElement(Object obj, String name) throws InvalidEventException {
		// Blanks are not allowed here, so a null or empty-string top-level value fails with the
		// current element name. The type attribute is removed and re-added so that it follows name
		// in the attribute order.
		Element element = valueElement(obj, true, false);
		Attribute attrType = element.getAttribute("type");
		element.removeAttribute("type");
		element.setAttribute("name", name);
		element.setAttribute(attrType);
		return element;
	}

	/**
	 * Always typed string; the text is expected to be Base64 produced in dataElement.
	 */
	private Element rawElement(String value) throws InvalidEventException {
		if (value == null) {
			throw new InvalidEventException("Element: " + currentElementName + " is null.");
		}
		String type = "string";
		Element valueElement = new Element("raw");
		valueElement.setAttribute("type", type);
		valueElement.setText(value);
		return valueElement;
	}

	private Element rawElement(String value, String name) throws InvalidEventException {
		// Same reordering as the named valueElement: name first, then type.
		Element element = rawElement(value);
		Attribute attrType = element.getAttribute("type");
		element.removeAttribute("type");
		element.setAttribute("name", name);
		element.setAttribute(attrType);
		return element;
	}

	private Element binElement(byte[] value, String name) throws InvalidEventException {
		// A byte array goes through valueElement's byte[] branch without a type, so an empty array
		// is rejected as blank before the element is renamed bin.
		Element element = valueElement(value, false, false);
		element.setName("bin");
		element.setAttribute("name", name);
		return element;
	}

	/**
	* Event data parts. Each non-null data entry of the event is encoded as a value, raw, array, table, map or bin element.
	 *
	 * @return A XML element which contains the data part of EVEvent
	 * @exception	InvalidEventException when a data entry cannot be encoded.
	 * @param evEvent the EVEvent whose data is to be encoded
	 */
	private Element dataElement(EVEvent evEvent) throws InvalidEventException {
		// Entries with a null value are skipped. The checks run in order: byte[], other arrays,
		// ArrayList, Map, EVEvent.Raw, then everything else as a single value.
		Element s = new Element("data");
		EncoderDecoder enc = new EncoderDecoder();
		for (Iterator it = evEvent.getDataKeys(); it.hasNext();) {
			Object key = it.next();
			Object value = evEvent.get(key);
			String keyStr = key.toString();
			// Set before the entry is built so that null or blank failures report this key.
			setCurrentElementName(keyStr);
			if (value == null) {
				continue;
			}
			Element element;
			// Must precede the isArray test, since byte[] is also an array.
			if (value instanceof byte[]) {
				element = binElement((byte[]) value, keyStr);
			}
			else if (value.getClass().isArray()) {
				element = arrayElement(value, keyStr, false);
			}
			else if (value instanceof ArrayList) {
				// Only ArrayList becomes a table; other List types reach the final branch and are
				// written through toString.
				element = tableElement((ArrayList) value, keyStr);
			}
			else if (value instanceof Map) {
				element = mapElement((Map) value, keyStr);
			}
			else if (value instanceof EVEvent.Raw) {
				try {
					// Raw objects use a local EncoderDecoder rather than the shared encoder;
					// EventParser likewise decodes raw entries with EncoderDecoder.
					element = rawElement(enc.encodeBase64String(((EVEvent.Raw) value).object()), keyStr);
				}
				catch (IOException ex) {
					throw new InvalidEventException("Cannot create an element with a unserializable object.", ex);
				}
			}
			else {
				element = valueElement(value, keyStr);
			}
			s.addContent(element);
		}
		return s;
	}
	private void setCurrentElementName(String currentElementName) { this.currentElementName = currentElementName; }
	/**
	 * Holds the key currently being encoded, read only by error messages; because it is instance
	 * state, one EventEncoder should not encode two events at once.
	 */
	private String currentElementName;
}
