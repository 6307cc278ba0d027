/*
 * A declared ExceptionMain whose message is always built from its codes and arguments.
 */
package com.dortevia.util.exception;

/**
 * An {@link ExceptionMain} that the methods raising it name in their throws clause, so that their
 * callers see it and handle it.
 */
public class ExceptionMainForce extends ExceptionMain {

    private static final long serialVersionUID = 1L;

    public ExceptionMainForce(CodeObjectConst codeObject, CodeErrorConst codeError) {
        // Same as the varargs form called with no arguments: the error's first text is used.
        super(codeObject, codeError, null, new Object[0]);
    }

    public ExceptionMainForce(CodeObjectConst codeObject, CodeErrorConst codeError, Object... args) {
        super(codeObject, codeError, null, args);
    }

    /**
     * Passing a Throwable third selects this constructor, so it becomes the cause, not {0}.
     */
    public ExceptionMainForce(CodeObjectConst codeObject, CodeErrorConst codeError, Throwable cause, Object... args) {
        super(codeObject, codeError, cause, args);
    }
}
