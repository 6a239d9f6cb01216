package com.rendavik.data.exception;

/**
 * Thrown when Data source text cannot be read or parsed.
 */
public class ParserException extends ConfigException {

    public ParserException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level error as the cause of the parse failure.
     */
    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
