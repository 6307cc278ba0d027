/*
 * Carries the subject, the kind and the finished user message of an error, built once at
 * construction either from the codes and arguments through ExceptionMainUtil or from given text.
 * Only the failed SQL statement can change afterwards; it reaches getMessage and toString but not
 * getMsgErr.
 */
package com.dortevia.util.exception;

/**
 * The program's error for the user: what it is about ({@link CodeObjectConst}), what went wrong
 * ({@link CodeErrorConst}) and the message built from both and the arguments it was raised with.
 * The server sends it whole to the client, which shows {@link #getMsgErr()}.
 * <p>
 * It is unchecked, so logic code can raise it anywhere, and it is no {@link Exception}: handlers
 * that catch every Exception (and list it beside this error in one catch) let it pass to the
 * module, which turns it into an error reply. Transactions roll back on it.
 */
public abstract class ExceptionMain extends Error {

    /**
     * Error is Serializable and this error travels to the client, so its fields (enums and
     * strings) must stay serializable.
     */
    private static final long serialVersionUID = 1L;

    private final CodeObjectConst codeObject;
    private final CodeErrorConst codeError;
    private final String msgErr;
    private String msgSQL;

    /**
     * An error whose message comes from its codes and arguments.
     */
    protected ExceptionMain(CodeObjectConst codeObject, CodeErrorConst codeError, Throwable cause, Object[] args) {
        super(cause);
        this.codeObject = codeObject;
        this.codeError = codeError;
        // The message is formatted here, so the arguments are not kept and a later change to an
        // argument object does not alter it.
        this.msgErr = ExceptionMainUtil.getErrorMessage(codeObject, codeError, cause, args);
    }

    /**
     * An error whose message is given whole, with what the user can do about it (added on a line
     * of its own when not empty) and the SQL statement concerned, if any.
     */
    protected ExceptionMain(CodeObjectConst codeObject, CodeErrorConst codeError, String msgErr, Throwable cause,
                            String msgSolution, String msgSQL) {
        super(cause);
        this.codeObject = codeObject;
        this.codeError = codeError;
        // Both parts are trimmed: " Bad date " with the solution "Use YYYY-MM-DD" gives "Bad
        // date\nUse YYYY-MM-DD", while a null or blank message gives the solution alone.
        String message = msgErr == null ? "" : msgErr.trim();
        if (msgSolution != null && !msgSolution.trim().isEmpty()) {
            message = message.isEmpty() ? msgSolution.trim() : message + "\n" + msgSolution.trim();
        }
        this.msgErr = message;
        this.msgSQL = msgSQL;
    }

    /**
     * The message for the user.
     */
    public String getMsgErr() {
        return msgErr;
    }

    /**
     * Records the SQL statement that failed; it is added to {@link #getMessage()} for the log, not
     * to the user's message.
     */
    public void setMsgSQL(String msgSQL) {
        this.msgSQL = msgSQL;
    }

    /**
     * The number of the error ({@link CodeErrorConst#getId()}).
     */
    public int getCode() {
        return codeError.getId();
    }

    /**
     * The user's message, followed by the failed SQL statement when one was recorded.
     */
    @Override
    public String getMessage() {
        // A blank statement counts as none, so "  " adds no SQL line.
        if (msgSQL == null || msgSQL.trim().isEmpty()) {
            return msgErr;
        }
        return msgErr + "\nSQL: " + msgSQL;
    }

    @Override
    public String toString() {
        // Shows the constant names, e.g. [TAX_RATE/DB_DUPLICATE], not the display names.
        return getClass().getName() + " [" + codeObject + "/" + codeError + "]: " + getMessage();
    }
}
