package com.rendavik.data.types;

/**
 * Null element type.
 * Represents any null
 */
public record FNull(String name) implements DataElement {
}
