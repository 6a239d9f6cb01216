package com.rendavik.data.types;

/**
 * Long element type.
 * Represents any long
 */
public record FLong(String name, Long value) implements DataElement {
}
