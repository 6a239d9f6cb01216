package com.rendavik.data.types;

/**
 * Double element type.
 * Represents any double
 */
public record FDouble(String name, Double value) implements DataElement {
}
