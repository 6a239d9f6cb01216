package com.rendavik.data.types;

/**
 * String element type.
 * Represents any string
 */
public record FString(String name, String value) implements DataElement {

}
