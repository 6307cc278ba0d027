/*
 * An undeclared ExceptionMain that offers coded messages as well as free text, given either as
 * FREE_MESSAGE's single argument or as whole text with a solution and SQL.
 */
package com.dortevia.util.exception;

/**
 * An {@link ExceptionMain} raised from anywhere without being declared. Besides the coded errors it
 * carries plain messages ({@link CodeObjectConst#BLANK}, {@link CodeErrorConst#FREE_MESSAGE}).
 */
public class ExceptionMainFree extends ExceptionMain {

    private static final long serialVersionUID = 1L;

    public ExceptionMainFree(String msgErr) {
        this(msgErr, null);
    }

    public ExceptionMainFree(String msgErr, Throwable cause) {
        // The text is an argument, not a pattern, so quotes and braces in it stay as typed. Runs
        // of spaces still collapse to one, the ends are trimmed and a null text gives an empty
        // message. The cause is kept but its message is not shown.
        super(CodeObjectConst.BLANK, CodeErrorConst.FREE_MESSAGE, cause, new Object[]{msgErr});
    }

    public ExceptionMainFree(CodeObjectConst codeObject, CodeErrorConst codeError) {
        super(codeObject, codeError, null, new Object[0]);
    }

    public ExceptionMainFree(CodeObjectConst codeObject, CodeErrorConst codeError, Throwable cause) {
        super(codeObject, codeError, cause, new Object[0]);
    }

    public ExceptionMainFree(CodeObjectConst codeObject, CodeErrorConst codeError, Object... args) {
        super(codeObject, codeError, null, args);
    }

    public ExceptionMainFree(CodeObjectConst codeObject, CodeErrorConst codeError, Throwable cause, Object... args) {
        super(codeObject, codeError, cause, args);
    }

    /**
     * An error with its own message in place of the code's text, what the user can do about it and
     * the SQL statement concerned (empty when there is none).
     */
    public ExceptionMainFree(CodeObjectConst codeObject, CodeErrorConst codeError, String msgErr, Throwable cause,
                             String msgSolution, String msgSQL) {
        super(codeObject, codeError, msgErr, cause, msgSolution, msgSQL);
    }
}
