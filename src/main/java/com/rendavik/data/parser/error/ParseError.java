/*
 * A parse failure, pairing a message with a position, that prints as "Error at position 7: msg".
 */
package com.rendavik.data.parser.error;

import lombok.NonNull;

public record ParseError(
        String message,
        int position
) {

    @NonNull
    @Override
    public String toString() {
        return String.format("Error at position %d: %s", position, message);
    }
}
