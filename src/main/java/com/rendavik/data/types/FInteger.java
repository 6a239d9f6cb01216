package com.rendavik.data.types;

/**
 * Integer element type.
 * Represents any integer
 */
public record FInteger(String name, Integer value) implements DataElement {

}
