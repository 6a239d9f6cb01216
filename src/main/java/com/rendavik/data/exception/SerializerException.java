package com.rendavik.data.exception;

/**
 * Thrown when an element tree cannot be written as Data source text.
 */
public class SerializerException extends ConfigException {

    /**
     * Has only a message constructor, so no cause is ever attached.
     */
    public SerializerException(String message) {
        super(message);
    }
}
