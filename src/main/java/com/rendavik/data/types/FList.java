package com.rendavik.data.types;

import java.util.List;

/**
 * List element type.
 * Represents an immutable list of values.
 */
public record FList(String name, List<Object> value) implements DataElement {

    public FList(String name, List<Object> value) {
        this.name = name;
        // List.copyOf throws NullPointerException on a null list or any null item.
        this.value = List.copyOf(value);
    }

}
