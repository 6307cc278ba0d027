/*
 * An unchecked exception with only the implicit no-argument constructor, so it carries no text,
 * cause or FbiMessage.
 */
package com.dortevia.util;

/**
 * The unchecked counterpart of {@link FbiException}: a failure of a server request raised where no
 * checked exception can pass. Code that wraps other failures lets it through unwrapped.
 */
public class FbiRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
