/*
 * Lists every result code the server reports, each constant pairing a numeric status code with an
 * English message pattern. The constructor stores both. getId gives the code, getMessage passes
 * the constant to UtilFbiMessage.formatMessage with no arguments, and getPattern hands the raw
 * pattern to code in this package. GsonParser writes getId and getMessage as statusCode and
 * statusMessage, so a client receives the number and the text, not the constant name. Renaming a
 * constant leaves replies unchanged, while changing an id changes what clients receive.
 */
package com.peldatec.util;

/**
 * Result codes and messages of requests. The id is the status code that integrated applications
 * receive (e.g. in the statusCode of a reply), so each id is fixed and unique. A message may hold
 * the placeholders {0}, {1} ..., which {@link UtilFbiMessage#formatMessage(FbiMessage, Object...)}
 * fills in.
 */
public enum FbiMessage {

    // General results
    SUCCESS(1000, "Success."),
    /**
     * Ids are grouped by area in blocks of a hundred: 1000 for general results, 1100 for login,
     * 1200 for accounting and so on up to 2000 for transfers and returns. Each block is filled
     * from its start, so a new general result would take 1012, the first unused number after
     * DUPLICATE_ORDER_NUMBER.
     */
    UNKNOWN(1001, "An unknown error occurred."),
    GENERAL(1002, "An error occurred."),
    REQUEST_INVALID(1003, "The request is not valid."),
    RESPONSE_INVALID(1004, "The response is not valid."),
    DATABASE_SQL_ERROR(1005, "A database error occurred."),
    DELETE_DEPENDENCIES(1006, "The record cannot be deleted because other records depend on it."),
    /**
     * One placeholder takes the rejected value, so a caller passes that value as the only argument
     * to formatMessage; INVALID_TYPE takes its argument the same way.
     */
    INVALID_STATUS(1007, "The status {0} is not valid."),
    INVALID_TYPE(1008, "The type {0} is not valid."),
    IMPORT_MALFORMED(1009, "The import data is malformed."),
    IMPORT_DATA_WRONG_TYPE(1010, "The import data is not of the expected type."),
    DUPLICATE_ORDER_NUMBER(1011, "The order number {0} is already in use."),

    // Login, sessions and server
    LOGIN_BAD_LOGIN(1100, "The user name or password is not valid."),
    LOGIN_BAD_KEY(1101, "The key is not valid."),
    /**
     * One code covers both a ticket that never existed and one that expired; the message does not
     * say which.
     */
    LOGIN_BAD_TICKET(1102, "The ticket is not valid or has expired."),
    LOGIN_BAD_IA_KEY(1103, "The integrated application key is not valid."),
    LOGIN_IA_NOT_APPROVED(1104, "The integrated application has not been approved."),
    LOGIN_NEW_IA(1105, "The integrated application is new and must be approved."),
    LOGIN_LIMIT(1106, "The number of users allowed to log in has been reached."),
    /**
     * From API_LOGOUT through SERVER_SHUTDOWN the codes report why a session ended rather than why
     * a request failed, yet GsonParser writes them to a client in the same status form.
     */
    API_LOGOUT(1107, "Logged out."),
    API_TIMEOUT(1108, "The session timed out."),
    SERVER_LOGOFF(1109, "The server logged this connection off."),
    SERVER_SHUTDOWN(1110, "The server is shutting down."),
    USER_NOT_FOUND(1111, "The user was not found."),

    // Accounting
    ACCOUNTING_NOT_DEFINED(1200, "No accounting system is defined."),
    ACCOUNTING_NOT_CONFIGURED(1201, "The accounting system is not configured."),
    ACCOUNTING_CONNECTION_FAILED(1202, "Unable to connect to the accounting system."),
    ACCOUNTING_CONNECTION_NULL_RESULT(1203, "The accounting system returned no result."),
    ACCOUNTING_SYNC_ERROR(1204, "The accounting system must be synchronized before continuing."),
    ACCOUNTING_EXPORT_ERROR(1205, "An error occurred while exporting to the accounting system."),

    // Customers, vendors and lists
    CUSTOMER_NOT_FOUND(1300, "Customer {0} was not found."),
    CUSTOMER_INVALID(1301, "The customer is not valid."),
    CUSTOMER_NEEDS_ADDRESS(1302, "Customer {0} needs an address."),
    VENDOR_NOT_FOUND(1303, "Vendor {0} was not found."),
    UNKNOWN_CARRIER(1304, "Carrier {0} was not found."),
    UNKNOWN_CLASS(1305, "Class {0} was not found."),
    CLASS_NOT_UNIQUE(1306, "The class name is not unique."),
    UNKNOWN_SALESMAN(1307, "Salesperson {0} was not found."),
    UNKNOWN_TAX_RATE(1308, "Tax rate {0} was not found."),

    // Parts, products and units of measure
    PART_NOT_FOUND(1400, "Part {0} was not found."),
    PART_NOT_UNIQUE(1401, "The part number is not unique."),
    NOT_INVENTORY_PART(1402, "Part {0} is not an inventory part."),
    PART_REMOVE_OUTSOURCED_REFERENCE(1403, "The part is referenced as an outsourced part and cannot be changed."),
    PART_TRACKING_NOT_FOUND(1404, "The part tracking was not found."),
    PART_TRACKING_NAME_REQUIRED(1405, "A part tracking name is required."),
    PART_TRACKING_ABBR_REQUIRED(1406, "A part tracking abbreviation is required."),
    PART_TRACKING_NAME_DUPLICATE(1407, "The part tracking name {0} is already in use."),
    PART_TRACKING_ABBR_DUPLICATE(1408, "The part tracking abbreviation {0} is already in use."),
    PART_TRACKING_IN_USE(1409, "The part tracking {0} is in use and cannot be changed."),
    PRODUCT_NOT_FOUND(1410, "Product {0} was not found."),
    PRODUCT_NOT_UNIQUE(1411, "The product number is not unique."),
    PR_NOT_FOUND(1412, "The pricing rule was not found."),
    PR_NOT_UNIQUE(1413, "The pricing rule name is not unique."),
    UOM_NOT_FOUND(1414, "Unit of measure {0} was not found."),
    UOM_INVALID(1415, "The unit of measure is not valid."),
    UOM_CANNOT_CONVERT(1416, "There is no conversion between the units of measure."),
    /**
     * Same failure as UOM_CANNOT_CONVERT, but with its own id for the case where the product
     * number was also reset, so a client can tell the two outcomes apart.
     */
    UOM_CANNOT_CONVERT_RESET_PRODUCT_NUM(1417, "There is no conversion between the units of measure; the product number has been reset."),
    UOM_INCOMPATABLE(1418, "The units of measure are not compatible."),
    UOM_NOT_INTEGRAL(1419, "The unit of measure only allows whole quantities."),
    /**
     * UOM_INTEGER_NONINT_VALUE names the unit in {0}, while UOM_NOT_INTEGRAL above gives the same
     * rule without naming it.
     */
    UOM_INTEGER_NONINT_VALUE(1420, "Unit of measure {0} only allows whole quantities."),
    PART_BOM_ERROR(1421, "The part cannot be changed because of its bill of materials."),

    // Inventory, tags and locations
    ADD_INV_FAILED(1500, "Unable to add inventory."),
    MOVE_FAILED(1501, "Unable to move the inventory."),
    YIELD_FAILED(1502, "Unable to yield the inventory."),
    TAG_NOT_FOUND(1503, "Tag {0} was not found."),
    TAG_LOCATION(1504, "The location of tag {0} was not found."),
    TAG_SAVE_FAIL(1505, "Unable to save tag {0}."),
    TAG_AVAIL_QTY(1506, "The tag does not have the quantity available."),
    /**
     * Two placeholders: {0} is the tracking and {1} the location, so callers pass those values in
     * that order.
     */
    TRACKING_NOT_FOUND(1507, "Tracking {0} was not found in location {1}."),
    SERIAL_DUPLICATE(1508, "The serial number is already in use. "),
    /**
     * The plural message has a single placeholder, so every committed serial number goes into the
     * one {0} value.
     */
    SN_COMMITTED(1509, "Serial numbers {0} are committed."),
    QTY_COMMITTED(1510, "The quantity is committed."),
    QTY_LESS_THAN_ZERO(1511, "The quantity cannot be less than zero."),
    QTY_NOT_AVAIL_IN_LOCATION(1512, "The quantity is not available in location {0}."),
    /**
     * {0} is the tag and {1} the part it was expected to match; swapping the arguments swaps them
     * in the text.
     */
    PARTS_DO_NOT_MATCH(1513, "The part of tag {0} does not match part {1}."),
    LOCATION_NOT_FOUND(1514, "Location {0} was not found."),
    LOCATION_NOT_PICKABLE(1515, "Location {0} is not pickable."),
    LOCATION_NOT_RECEIVABLE(1516, "Location {0} is not receivable."),
    NOT_PLF_LOCATION(1517, "Location {0} is not a pickable location."),
    /**
     * LOCATIONGROUP_NOT_FOUND names the group in {0}; LOCATION_GROUP_NOT_FOUND, id 1519, has no
     * placeholder.
     */
    LOCATIONGROUP_NOT_FOUND(1518, "Location group {0} was not found."),
    LOCATION_GROUP_NOT_FOUND(1519, "The location group was not found."),
    LOCATION_GROUP_NO_ACCESS(1520, "You do not have access to location group {0}."),
    LOCATION_GROUP_DIFF_SO(1521, "The location group {0} differs from the location group of the sales order."),

    // Sales orders
    SO_NOT_FOUND(1600, "The sales order was not found."),
    SO_AUTO_NUMBER(1601, "Sales order auto numbering must be enabled to create new orders."),
    SO_KIT_FOLLOW_HEADER(1602, "Kit item {0} must follow its kit header."),
    GENERAL_SO_ERROR(1603, "An error occurred with sales order {0}."),
    GENERAL_PAYMENT_ERROR(1604, "An error occurred with the payment."),

    // Purchasing and receiving
    NO_PO_NUMBER(1700, "A purchase order number is required."),
    CONFIGURABLE_PART_PO(1701, "Configurable part {0} cannot be put on a purchase order."),
    RECEIPT_NOT_FOUND(1702, "Receipt {0} was not found."),
    /**
     * The "changed by another user" codes for receipts, picks, bills of materials, manufacture,
     * work and transfer orders share one wording but keep separate ids. Only the code tells which
     * kind of record was stale.
     */
    RECEIPT_NOT_UP_TO_DATE(1703, "The receipt has been changed by another user; reload it and try again."),
    RECEIVE_TICKET_INVALID(1704, "The receive ticket is not valid."),
    INVALID_RECEIVE_QTY(1705, "The quantity to receive is not valid."),
    MISSING_RECEIVE_LOCATION(1706, "No receiving location was given for part {0}."),
    GENERAL_RECEIVING_ERROR(1707, "An error occurred while receiving."),

    // Picking and shipping
    PICK_NOT_FOUND(1800, "Pick {0} was not found."),
    /**
     * {0} here is a work order number, not a pick number as in PICK_NOT_FOUND.
     */
    PICK_NOT_FOUND_BY_WO_NUM(1801, "No pick was found for work order {0}."),
    PICK_NOT_UP_TO_DATE(1802, "The pick has been changed by another user; reload it and try again."),
    PICK_INVALID(1803, "The pick is not valid."),
    PICK_ITEM_NOT_STARTED(1804, "The pick item has not been started."),
    PICK_ORDER_TYPE_ERROR(1805, "Pick {0} has an order type that cannot be handled."),
    PICK_SAVE_ERROR(1806, "Unable to save the pick."),
    SHIPMENT_NOT_FOUND(1807, "Shipment {0} was not found."),
    SHIPMENT_INVALID(1808, "The shipment is not valid."),
    SHIPMENT_ALREADY_SHIPPED(1809, "Shipment {0} has already been shipped."),
    SHIPMENT_CUSTOMER_HOLD(1810, "Shipment {0} cannot be shipped because the customer is on hold."),
    SHIPMENT_VENDOR_HOLD(1811, "Shipment {0} cannot be shipped because the vendor is on hold."),
    SHIP_GENERAL_ERROR(1812, "An error occurred while shipping."),

    // Manufacturing
    BOM_NOT_FOUND(1900, "The bill of materials was not found."),
    BOM_NOT_UP_TO_DATE(1901, "The bill of materials has been changed by another user; reload it and try again."),
    BOM_IN_USE(1902, "The bill of materials is in use and cannot be changed."),
    BOM_SAVE_ERROR(1903, "Unable to save the bill of materials."),
    BOM_GENERAL_ERROR(1904, "An error occurred with the bill of materials."),
    CONFIGURATION_INVALID(1905, "has a configuration that is not valid."),
    CONFIGURATION_RECURSIVE(1906, "The configuration contains itself."),
    MO_NOT_FOUND(1907, "The manufacture order was not found."),
    MO_NOT_UP_TO_DATE(1908, "The manufacture order has been changed by another user; reload it and try again."),
    MO_SAVE_ERROR(1909, "Unable to save the manufacture order."),
    WO_NOT_FOUND(1910, "The work order was not found."),
    WO_NOT_UP_TO_DATE(1911, "The work order has been changed by another user; reload it and try again."),
    WO_SAVE_ERROR(1912, "Unable to save the work order."),
    WO_GENERAL_ERROR(1913, "An error occurred with the work order."),

    // Transfer orders and returns
    TO_NOT_FOUND(2000, "The transfer order was not found."),
    TO_NOT_UP_TO_DATE(2001, "The transfer order has been changed by another user; reload it and try again."),
    TO_INVALID_TYPE(2002, "The transfer order type is not valid."),
    TO_SAVE_ERROR(2003, "Unable to save the transfer order."),
    /**
     * The semicolon after the last constant ends the list. A new constant goes before it, followed
     * by a comma, or after RMA_NOT_FOUND with the semicolon moved to the new constant.
     */
    RMA_NOT_FOUND(2004, "The RMA was not found.");

    /**
     * The constructor stores id and message as given and does no check, so uniqueness of ids rests
     * on the list above alone.
     */
    private final int id;
    /**
     * The raw pattern, placeholders included; outside this class it is read only through
     * getPattern and, formatted, through getMessage.
     */
    private final String message;

    FbiMessage(int id, String message) {
        this.id = id;
        this.message = message;
    }

    /**
     * The status code of this result.
     */
    public int getId() {
        return id;
    }

    /**
     * The message without its placeholders, e.g. "Part was not found." for "Part {0} was not
     * found.".
     */
    public String getMessage() {
        // Passing no arguments leaves every placeholder without a value. This text is what
        // GsonParser writes as statusMessage, so a reply built from the bare code does not name
        // the record concerned.
        return UtilFbiMessage.formatMessage(this);
    }

    /**
     * The message with its placeholders.
     */
    String getPattern() {
        // Package-private: UtilFbiMessage, in the same package, can read the pattern to fill it
        // in, while code outside the package gets only getId and getMessage.
        return message;
    }
}
