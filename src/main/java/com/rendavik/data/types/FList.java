package com.rendavik.data.types;

import java.util.List;
import java.util.Objects;

/**
 * List element type.
 * Represents an immutable list of values.
 */
public record FList(String name, List<Objects> value) implements DataElement {

    public FList(String name, List<Objects> value) {
        this.name = name;
        this.value = List.copyOf(value);
    }

}
