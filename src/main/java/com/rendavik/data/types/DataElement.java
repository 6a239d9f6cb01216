/*
 * The sealed root of the element types, each of which has a name and exposes its payload as an
 * Object through value().
 */
package com.rendavik.data.types;

/**
 * Base sealed interface for all data elements.
 * All data types inherit from this.
 */
public sealed interface DataElement
    permits FBoolean, FDouble, FInteger, FList, FLong, FNode, FString, FBigInteger, FNull {

    String name();

    /**
     * Every permitted record except FNull has a value component whose accessor overrides this
     * method, so only FNull uses this default and gets null.
     */
    default Object value() {
        return switch (this) {
            case FNode node -> node.value();
            case FList list -> list.value();
            case FInteger i -> i.value();
            case FDouble d -> d.value();
            case FBoolean b -> b.value();
            case FString s -> s.value();
            case FBigInteger bi -> bi.value();
            case FNull ignored -> null;
            default -> throw new IllegalStateException("Unknown type");
        };
    }
}
