package com.rendavik.data.types;

/**
 * Boolean element type.
 * Represents any boolean value
 */
public record FBoolean(String name, Boolean value) implements DataElement {

}
