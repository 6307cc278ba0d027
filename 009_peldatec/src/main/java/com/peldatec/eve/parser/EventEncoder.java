package com.peldatec.eve.parser;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.security.UserCredentials;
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

import org.apache.log4j.Level;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Encodes an event object into an XML string, using the configured character encoding. <br>
 */
public class EventEncoder implements XMLConst {

	/** This encoder is used for encoding the user credentials and the event source and destination. */
	private static EncoderDecoderBase encoder = null;

	/**
	 * Key currently being encoded, kept only to name the offending entry in error messages; this
	 * makes one encoder instance unsafe to share across concurrent encodes.
	 */
	private String currentElementName;
	
	/**
	 * Specifies the encoding type that this encoder uses to write to streams. The default is UTF-8.
	 */
	private String encodingType = "UTF-8";

	/** Create a new EventEncoder. */
	public EventEncoder() {
		super();
	}

	/**
	 * Sets the <code>ObjectEncoder</code> for this class.
	 * 
	 * @param objectEncoder
	 *            the object encoder for this class.
	 */
	public static void setEncoder(EncoderDecoderBase objectEncoder) {
		encoder = objectEncoder;
	}

	/**
	 * Getter for the encoding type.
	 * @return the encoding type
	 */
	public String getEncodingType() {
		return encodingType;
	}

	/**
	 * Setter for the encoding type.
	 * @param encodingType the encoding type
	 */
	public void setEncodingType(String encodingType) {
		this.encodingType = encodingType;
	}

	/**
	 * Encodes the given event into an XML string.
	 * @param e the event to encode.
	 * @return the XML representation of the event.
	 * @throws InvalidEventException
	 *             when the event cannot be encoded.
	 */
	public String encodeEvent(EVEvent e) throws InvalidEventException {

		Element eventElement = new Element("event");
		
		// Set the head element, priority, messageType, source and destination ...
		Element head = headerElement(e);
		eventElement.addContent(head);
		
		// Serialize any user credentials ...
		UserCredentials user = e.getUser();
		if (user != null) {
			try {
				byte[] bytes = EventEncoder.encoder.encodeObject(user);
				Element userEl = new Element("user");
				// Bytes are turned into text with the platform default charset, not encodingType.
				userEl.setText(new String(bytes));
				eventElement.addContent(userEl);
			} catch (Exception ex) {
				FBLogger.error(ex.getMessage(), ex);
				throw new InvalidEventException("Unable to serialize user credentials: " + ex.getMessage(), ex);
			}
		}
		
		// Set the data element. This contains the data that is held in an event.
		// This data is typically a key/object pair.
		Element dataElement = dataElement(e);
		eventElement.addContent(dataElement);

		// Output this event object to a string
		Format format;
		// Indented output is produced only when INFO logging is enabled, so the size of the XML
		// depends on log configuration.
		if (FBLogger.getLogger().isEnabledFor(Level.INFO)) {
			// Output "pretty" XML, i.e. nice format with indentation.
			format = Format.getPrettyFormat();
			format.setTextMode(Format.TextMode.PRESERVE);
		} else {
			// Output raw XML, i.e. smallest (raw size) output.
			format = Format.getRawFormat();
		}
		format.setEncoding(this.encodingType);

		Document doc = new Document(eventElement);
		XMLOutputter out = new XMLOutputter(format);
		String xml = out.outputString(doc);

		return xml;
	}

	/**
	 * Set up the head element containing the event header information.
	 *
	 * @param e the <code>EVEvent</code> to set up the element for.
	 * @return the <code>Element</code> containing the event's header
	 */
	private Element headerElement(EVEvent e) {
		Element head = new Element("head");
		head.setAttribute("type", Integer.toString(e.getMessageType()));
		head.setAttribute("priority", Integer.toString(e.getPriority()));

		try {
			byte[] bytes;
			Element src = new Element("src");
			bytes = EventEncoder.encoder.encodeObject(e.getSource());
			// A null source or destination is written as an empty element.
			if (bytes != null) {
				src.addContent(new String(bytes));
			}
			head.addContent(src);

			Element dest = new Element("dest");
			bytes = EventEncoder.encoder.encodeObject(e.getDestination());
			if (bytes != null) {
				dest.addContent(new String(bytes));
			}
			head.addContent(dest);
		} catch (IOException ex) {
			FBLogger.error(ex.getMessage(), ex);
		}

		return head;
	}

	/**
	 * Create the col definition element from the first row element, which has all the types. It removes the type attribute
	 * from the row's entries.
	 *  
	 * @param firstRow the first row element
	 * @return the columns element, containing the column types
	 */
	private Element colDefElement(Element firstRow) {
		Element colDef = new Element("cols");
		// The column types come from the first row and are removed from its entries, so each type
		// appears once in the cols element.
		for (Element entry : firstRow.getChildren("entry")) {
			String val = entry.getAttributeValue("type");
			if (val == null) {
				val = firstRow.getAttributeValue("type");
			}
			entry.removeAttribute("type");
			Element col = new Element("type");
			col.setAttribute("name", val);
			colDef.addContent(col);
		}
		return colDef;
	}

	/**
	 * Create an element for a table (java.util.ArrayList).
	 * @param list
	 *            the list to translate into a table of rows and columns.
	 * @param key
	 *            the name of the table
	 * @return the element representation of the <code>ArrayList</code>.
	 * @throws InvalidEventException
	 *             if an invalid event error occurred.
	 */
	private Element tableElement(ArrayList list, String key) throws InvalidEventException {
		Element table = new Element("table");
		table.setAttribute("name", key);

		Iterator itr = list.iterator();
		// An empty list still yields an empty cols element so the table keeps a fixed shape.
		if (!itr.hasNext()) {
			table.addContent(new Element("cols"));
			return table;
		}
		boolean isFirst = true;
		while (itr.hasNext()) {
			Object value = itr.next();
			// A null row cannot be written as an array, so the whole event fails to encode.
			if (value == null) {
				throw new InvalidEventException("Cannot create an array element with a null object");
			}
			Element row = arrayElement(value, null, isFirst);
			if (isFirst) {
				table.addContent(colDefElement(row));
				isFirst = false;
			}
			table.addContent(row);
		}
		return table;
	}

	/**
	 * Create an array element.
	 * @param obj the object to encode, which should be an array.
	 * @param key the name of the array element, or null to encode it as a table row.
	 * @param isRow whether this is the first row of a table
	 * @return the element representation of the array.
	 * @throws InvalidEventException
	 *             when the object isn't an array.
	 */
	private Element arrayElement(Object obj, String key, boolean isRow) throws InvalidEventException {

		String outerName = "array";
		String elementName = "element";
		// A null key marks a table row, which uses row and entry names and has no name attribute.
		boolean isArrayElement = key == null;
		if (isArrayElement) {
			outerName = "row";
			elementName = "entry";
		}

		Element newArray = new Element(outerName);
		// Check for typed arrays ...
		String primitiveDataType = null;

		if (obj instanceof String[]) {
			primitiveDataType = "string";
		} else if (obj instanceof int[]) {
			primitiveDataType = "int";
		} else if (obj instanceof long[]) {
			primitiveDataType = "long";
		} else if (obj instanceof float[]) {
			primitiveDataType = "float";
		} else if (obj instanceof Date[]) {
			primitiveDataType = "date";
		} else if (obj instanceof Money[]) {
			primitiveDataType = "money";
		} else if (obj instanceof Quantity[]) {
			primitiveDataType = "quantity";
		} else if (obj instanceof boolean[]) {
			primitiveDataType = "boolean";
		} else if (!(obj instanceof Object[])) {
			// Not a valid array
			String msg = "The given value is not valid or is of the wrong type: ";
			msg += " (for an array element) ";
			msg += key == null ? obj.getClass().getName() : key;
			throw new InvalidEventException(msg);
		}

		boolean isTyped = primitiveDataType != null;

		try {
			int length = Array.getLength(obj);
			for (int i = 0; i < length; i++) {
				Object value = Array.get(obj, i);
				// Typed arrays set the type once on the outer element, so entries leave it out;
				// entries may be null or empty.
				Element entry = valueElement(value, !isTyped, true);
				entry.setName(elementName);
				if (isArrayElement && !isRow) {
					// No type for rows after the first; the first row's types define the columns.
					entry.removeAttribute("type");
				}
				newArray.addContent(entry);
			}

		} catch (Exception ex) {
			FBLogger.error(ex.getMessage(), ex);
			throw new InvalidEventException(ex);
		}

		if (!isArrayElement) {
			newArray.setAttribute("name", key);
		}
		if (primitiveDataType != null) {
			newArray.setAttribute("type", primitiveDataType);
		}

		return newArray;
	}

	/**
	 * Create a map element.
	 * @param m the map to translate into XML.
	 * @param key
	 *            the name of the map.
	 * @return the Element representation of the map.
	 * @throws InvalidEventException
	 *             thrown for invalid events.
	 */
	private Element mapElement(Map m, String key) throws InvalidEventException {
		Element map = new Element("map");
		map.setAttribute("name", key);

		for (Object element : m.entrySet()) {
			Map.Entry entry = (Map.Entry) element;

			Object entryVal = entry.getValue();
			Element entryElement = valueElement(entryVal, true, true);
			entryElement.setAttribute("name", entry.getKey().toString());

			map.addContent(entryElement);
		}
		return map;
	}

	/**
	 * Creates an Element for a value.
	 * @param obj the object to translate to a value element.
	 * @param writeType
	 *            whether or not to write the type of the value in the element.
	 * @param allowEmpty
	 *            whether or not to allow empty values.
	 * @return the Element representing the value.
	 * @throws InvalidEventException
	 *             thrown when the value is null or blank and empty values are not allowed.
	 */
	private Element valueElement(Object obj, boolean writeType, boolean allowEmpty) throws InvalidEventException {
		String type;
		String strValue;

		// A null becomes an empty string and looks the same as "" once decoded.
		if (obj == null) {
			if (!allowEmpty) {
				throw new InvalidEventException("Element: " + currentElementName + " is null.");
			}
			type = "string";
			strValue = "";
		} else if (obj instanceof String) {
			type = "string";
			strValue = (String) obj;
			if (strValue.isEmpty() && !allowEmpty) {
				throw new InvalidEventException("String: " + currentElementName + " is blank.");
			}
		} else if (obj instanceof Integer) {
			type = "int";
			strValue = obj.toString();
		} else if (obj instanceof Long) {
			type = "long";
			strValue = obj.toString();
		} else if (obj instanceof Float) {
			type = "float";
			strValue = obj.toString();
		} else if (obj instanceof Double) {
			type = "double";
			strValue = obj.toString();
		} else if (obj instanceof Date) {
			type = "date";
			// Dates are written as epoch milliseconds, for example 0 for the epoch itself.
			strValue = Long.toString(((Date) obj).getTime());
		} else if (obj instanceof Money) {
			type = "money";
			strValue = ((Money) obj).toFullString();
		} else if (obj instanceof Quantity) {
			type = "quantity";
			strValue = obj.toString();
		} else if (obj instanceof Boolean) {
			type = "boolean";
			strValue = ((Boolean) obj).booleanValue() ? "true" : "false";
		} else if (obj instanceof byte[]) {
			type = "string";
			strValue = new String((byte[]) obj);
		} else {
			type = "string";
			strValue = obj.toString();
		}

		Element element = new Element("value");
		if (writeType) {
			element.setAttribute("type", type);
		}
		element.setText(strValue);

		return element;
	}

	/**
	 * Creates a value element named by the key.
	 * @param obj the object to encode.
	 * @param key the name of the element.
	 * @return the Element representing the value.
	 * @throws InvalidEventException
	 *             thrown when the value is null or blank.
	 */
	private Element valueElement (Object obj, String key) throws InvalidEventException {
		Element element = valueElement (obj, true, false);
		// Re-add the type after the name so the name attribute comes first.
		Attribute type = element.getAttribute("type");
		element.removeAttribute("type");
		element.setAttribute("name", key);
		element.setAttribute(type);
		return element;
	}

	/**
	 * Create an element for binary data.
	 * @param value
	 *            the binary data.
	 * @param key
	 *            the key to associate with the binary data
	 * @return the Element representing the binary data.
	 * @throws InvalidEventException
	 *             thrown if the binary data is invalid.
	 */
	private Element binElement(byte[] value, String key) throws InvalidEventException {
		// Binary data is written as text with no type, and an empty array is rejected.
		Element element = valueElement(value, false, false);
		element.setName("bin");
		element.setAttribute("name", key);
		return element;
	}

	/**
	 * Creates an Element from an EVEvent, adding values for all the event keys.
	 * @param event the event to create the element for.
	 * @return the Element containing the event data.
	 * @throws InvalidEventException
	 *             when one of the objects in the event is invalid.
	 */
	private Element dataElement(EVEvent event) throws InvalidEventException {
		Element dataElement = new Element("data");

		Iterator keyItr = event.getDataKeys();

		while (keyItr.hasNext()) {
			Object key = keyItr.next();
			Object value = event.get(key);
			String keyValue = key.toString();
			setCurrentElementName(keyValue);

			Element element = null;
			// Null values are skipped entirely, so their keys are absent in the XML.
			if (value != null) {
				// byte[] is checked before the general array case so that binary data is not
				// encoded as an array.
				if (value instanceof byte[]) {
					element = binElement((byte[]) value, keyValue);
				} else if (value.getClass().isArray()) {
					element = arrayElement(value, keyValue, false);
				} else if (value instanceof ArrayList) {
					element = tableElement((ArrayList) value, keyValue);
				} else if (value instanceof Map) {
					element = mapElement((Map) value, keyValue);
				} else {
					element = valueElement(value, keyValue);
				}

				dataElement.addContent(element);
			}
		}
		return dataElement;
	}

	/**
	 * Setter for the current element name
	 * @param name the name to set
	 */
	private void setCurrentElementName(String name) {
		this.currentElementName = name;
	}

}
