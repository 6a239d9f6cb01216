package com.rendavik.data.types;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Node element type.
 * Represents a hierarchical node containing other elements.
 */
public record FNode(String name, List<DataElement> value) implements DataElement {

    /**
     * Copying first means the duplicate check and later lookups see a list the caller can no
     * longer change. A null name makes groupingBy throw NullPointerException.
     */
    public FNode {
        // Make the list immutable
        value = List.copyOf(value);

        // Validate for unique element names
        Map<String, Long> nameCounts = value.stream()
                .collect(Collectors.groupingBy(
                        DataElement::name,
                        Collectors.counting()
                ));

        var duplicateNames = nameCounts.entrySet().stream()
                .filter(e -> e.getValue() > 1)
                .map(Map.Entry::getKey)
                .toList();

        // Names must be unique among direct children only, so getChild's findFirst finds the one
        // match. Nested nodes may reuse names.
        if (!duplicateNames.isEmpty()) {
            throw new IllegalArgumentException(
                    "Duplicate element names in FNode: " + duplicateNames
            );
        }
    }

    /**
     * Get a child element by name.
     */
    public Optional<DataElement> getChild(String childName) {
        return value.stream()
                .filter(e -> e.name().equals(childName))
                .findFirst();
    }

    /**
     * Check if a child element with the given name exists.
     */
    public boolean hasChild(String childName) {
        return value.stream()
                .anyMatch(e -> e.name().equals(childName));
    }
}
