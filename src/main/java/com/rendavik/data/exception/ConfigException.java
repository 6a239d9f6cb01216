package com.rendavik.data.exception;

/**
 * Base unchecked exception for Data errors.
 * Thrown for a bad path, a NaN or infinite double, or an unsupported value;
 * parser and serializer errors extend it, so a caller of Data can catch one type.
 */
public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, so the wrapped failure stays in the stack trace.
     */
    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
