/*
 * A catalogue of the errors shown to users, each pairing a fixed number with one or more
 * MessageFormat texts. ExceptionMainUtil picks a text through getMessage by the number of
 * arguments given, formats it and then fills in %OBJECT% and %CAUSE%; ExceptionMain reports the
 * number through getCode.
 */
package com.dortevia.util.exception;

/**
 * The kind of error an {@link ExceptionMain} reports, with the text of its message.
 * <p>
 * A message text is a {@link java.text.MessageFormat} pattern: {0}, {1} ... take the arguments
 * the error was raised with, %OBJECT% takes the name of its {@link CodeObjectConst} and %CAUSE%
 * the message of the exception that caused it. Where the callers raise an error with different
 * numbers of arguments, the error has one text per number of arguments (the last one serving any
 * larger number). The id is the error's number, given as the status code of a failed request.
 */
public enum CodeErrorConst {

    /**
     * Uses two arguments; with only one, {1} is left out and the sentence still ends cleanly, as
     * "You do not have access to view the Part ." is tidied to "...the Part.".
     */
    ACCESS_DENIED(1, "You do not have access to {0} the %OBJECT% {1}."),
    ASSOC_PRICE_TYPE_IN_USE(2, "The %OBJECT% {0} is used by associated prices and cannot be deleted."),
    AUTO_UPDATE(3, "The update could not be completed. %CAUSE%"),
    CANT_AUTO_COMMIT(4, "The %OBJECT% could not be committed automatically. {0}"),
    CANT_AUTO_FINISH(5, "The %OBJECT% could not be finished automatically. %CAUSE%"),
    CLIENT_OUT_OF_DATE(6, "The %OBJECT% {0} was changed by another user. Reload it and try again."),
    COMMUNICATION(7, "Communication with %OBJECT% failed. {0} %CAUSE%"),
    DB_CONNECTION(8, "Unable to connect to the %OBJECT%. %CAUSE%"),
    DB_DELETE(9, "Unable to delete the %OBJECT% {0}."),
    DB_DEPENDENCIES(10, "The %OBJECT% cannot be deleted because other records use it {0}."),
    DB_DUPLICATE(11, "The %OBJECT% {0} already exists."),
    DB_FAILED_EXECUTE(12, "The %OBJECT% query could not be run. {0}"),
    DB_NULL(13, "No %OBJECT% was given."),
    DB_OUT_OF_DATE(14, "The %OBJECT% {0} has been changed by another user since it was loaded. Reload it and try again."),
    DB_RETRIEVE(15, "Unable to load the %OBJECT% from the database. %CAUSE%"),
    DB_SAVE(16, "Unable to save the %OBJECT% {0}. %CAUSE%"),
    DB_UNABLE_TO_FIND(17, "Unable to find the %OBJECT% {0}."),
    DEFAULT(18, "The default %OBJECT% cannot be deleted."),
    DEFAULT_INACTIVE(19, "The default %OBJECT% must be active."),
    DUPLICATE_NUM(20, "The %OBJECT% number {0} is already in use."),
    DUPLICATE_VALUE(21, "A %OBJECT% with the {0} {1} already exists."),
    /**
     * The whole message is the single argument; it goes with the BLANK object, so the text needs
     * no %OBJECT%.
     */
    FREE_MESSAGE(22, "{0}"),
    /**
     * Three texts: no arguments gives the first, one argument the second, and two or more the
     * third, so ("Memo", 255) about a Part reads "The Part Memo is too long; it can hold at most
     * 255 characters.".
     */
    INFORMATION_TOO_LONG(23, "The %OBJECT% information is too long.", "The %OBJECT% {0} is too long.", "The %OBJECT% {0} is too long; it can hold at most {1} characters."),
    INTEGRATION_GENERIC_ERROR(24, "The %OBJECT% integration failed. {0}"),
    INTEGRATION_LOGIN_ERROR(25, "Unable to log in to %OBJECT%. Check the login details of the integration."),
    INVALID(26, "The %OBJECT% is not valid. %CAUSE%"),
    INVALID_INFORMATION(27, "The %OBJECT% {0} has invalid information. {1}"),
    INVALID_INFORMATION_LISTED(28, "The %OBJECT% has invalid information.", "The %OBJECT% {0} has invalid information.", "The %OBJECT% {0} has invalid information: {1}"),
    INVALID_STATE(29, "The %OBJECT% is not in a state that allows this."),
    IN_USE(30, "The %OBJECT% is in use and cannot be changed."),
    JASPER(31, "Unable to fill the %OBJECT% {0}. %CAUSE%"),
    LAST_ACTIVE_LOCATION(32, "The %OBJECT% cannot be moved or changed because it is the last active {0} location of its location group."),
    LOOP(33, "The %OBJECT% would make a kit contain itself."),
    /**
     * Ids do not follow declaration order (this one is 57, between 33 and 34), so the id, not
     * ordinal(), is the stable number; a new constant needs an unused id.
     */
    MISSING_DEFAULT_VENDOR(57, "The %OBJECT% has no default vendor.", "The %OBJECT% {0} has no default vendor."),
    MISSING_INFORMATION(34, "The %OBJECT% is missing required information.", "The %OBJECT% {0} is missing required information.", "The %OBJECT% {0} is missing required information: {1}"),
    MISSING_INFORMATION_LISTED(35, "The %OBJECT% is missing required information.", "The %OBJECT% {0} is required.", "The %OBJECT% {0} is missing {1}."),
    MUST_BE_POSITIVE(36, "The %OBJECT% must be a positive number."),
    /**
     * With no argument the cause's message is shown; with one argument the second text is used,
     * which shows the argument and drops the cause.
     */
    NOT_FOUND(37, "The %OBJECT% was not found. %CAUSE%", "The %OBJECT% was not found: {0}"),
    NOT_INVENTORY(38, "The %OBJECT% is not an inventory part."),
    NUMBER_TOO_SMALL(39, "The %OBJECT% {0} must be greater than {1}."),
    ORDER_NO_VOID_INV_MODIFIED(40, "The %OBJECT% cannot be voided because the inventory it received has been moved or changed."),
    OVER_PICK_INSUFFICIENT_INVENTORY(41, "There is not enough inventory to pick more than ordered for the %OBJECT%."),
    QB_CONCURRENT_CONNECTION(42, "%OBJECT% is in use by {0} since {1}. Only one user at a time can work with the accounting system."),
    QB_HAS_DUPLICATE_NAME(43, "The accounting system already has a %OBJECT% named {0}."),
    QB_NOT_CONNECTED(44, "There is no connection to %OBJECT%. Connect to the company file and try again."),
    QUANTITY_INVALID(45, "The %OBJECT% quantity is not valid. %CAUSE%"),
    REQUIRED(46, "The %OBJECT% {0} is required."),
    SAVE_OUT_OF_DATE(47, "The %OBJECT% has been changed by another user since it was loaded. Reload it and save again."),
    UNKNOWN(48, "An unknown error occurred with the %OBJECT%. %CAUSE%"),
    UOM_CONV_FAIL(49, "Unable to convert %OBJECT% {0}."),
    UOM_CONV_MISSING(50, "There is no UOM conversion for the %OBJECT% {0}."),
    UOM_CONV_MISSING_SOURCE(51, "The %OBJECT% {0} has a UOM on {1} that cannot be converted to its own UOM."),
    UOM_CONV_MISSING_TO_AND_FROM(52, "The %OBJECT% {0} has no UOM conversion between {1} and {2}."),
    /**
     * Placeholders may stand in any order in a text: {1} is the second argument wherever it
     * appears.
     */
    UOM_INACTIVE(53, "The UOM {1} of the %OBJECT% {0} is inactive."),
    UOM_WRONG(54, "The %OBJECT% {0} has a {1} UOM of the wrong type."),
    WRONG_IMPORT(55, "The %OBJECT% {0} cannot be imported here."),
    XML_PARSING(56, "Unable to read or write the %OBJECT%. {0}");

    /**
     * Changing an id changes the code clients receive for that error.
     */
    private final int id;
    /**
     * One text per argument count, starting at zero arguments; every constant gives at least one,
     * which getMessage relies on.
     */
    private final String[] messages;

    /**
     * Texts are MessageFormat patterns, so a single quote in a new text must be written twice and
     * a literal brace must be quoted, or the text is misread.
     */
    CodeErrorConst(int id, String... messages) {
        this.id = id;
        this.messages = messages;
    }

    public int getId() {
        return id;
    }

    /**
     * The message text for an error raised with this many arguments.
     */
    String getMessage(int argumentCount) {
        // Clamps the count into the array: INFORMATION_TOO_LONG with 5 arguments reads index
        // min(5, 2) = 2, a negative count reads index 0, and an error with one text always reads
        // index 0.
        return messages[Math.min(Math.max(argumentCount, 0), messages.length - 1)];
    }
}
