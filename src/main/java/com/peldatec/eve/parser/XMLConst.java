/*
 * Defines the string names shared by the XML token-stream parser and writer. These are the value
 * type names, the element and attribute names of an event, and the reason texts given when input
 * is rejected.
 */
package com.peldatec.eve.parser;

/**
 * Constants used by the XML tokenstream Parser/Writer.
 */

public interface XMLConst {

  public static final String TYPE_STRING = "string";
  public static final String TYPE_INT = "int";
  public static final String TYPE_LONG = "long";
  public static final String TYPE_FLOAT = "float";
  public static final String TYPE_DOUBLE = "double";
  public static final String TYPE_DATE = "date";
  public static final String TYPE_BOOLEAN = "boolean";
  public static final String TYPE_MONEY = "money";
  public static final String TYPE_QUANTITY = "quantity";

  /**
   * These are the textual forms of boolean values.
   */
  public static final String TRUE = "true";
  public static final String FALSE = "false";

	public static final String EVENT = "event";

  public static final String HEADER = "head";

	public static final String USER = "user";
	public static final String DATA = "data";
	public static final String DEST = "dest";
	public static final String SOURCE = "src";

  public static final String VALUE = "value";
  public static final String ARRAY = "array";
  public static final String TABLE = "table";
  public static final String MAP = "map";
  /**
   * Binary content is tagged with the short name "bin".
   */
  public static final String BINARY = "bin";
  public static final String RAW = "raw";
  
	public static final String ELEMENT = "element";
  public static final String COLUMN_DEF = "cols";
  public static final String ROW = "row";
  /**
   * This element name has the same text as ATTR_TYPE, so element and attribute are distinguished
   * only by where they appear.
   */
  public static final String TYPE = "type";
  public static final String ENTRY = "entry";

	public static final String ATTR_NAME = "name";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_PRIORITY = "priority";

  public static final String REASON_MISSING_VALUE = "A required value is missing";
  public static final String REASON_NOT_RECOGNIZED = "This element or attribute is not recognized";
  public static final String REASON_NOT_FOUND = "A required element or attribute is missing";
  /**
   * The last two reasons end in ": " so that a detail can be appended.
   */
  public static final String REASON_BAD_VALUE = "The given value is not valid or is of the wrong type: ";
  public static final String REASON_UNEXPECTED = "An unexpected condition or error has occurred: ";

}
