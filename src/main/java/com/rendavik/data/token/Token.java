/*
 * Immutable lexer token; toString leaves out null text, giving e.g. "EOF at -1".
 */
package com.rendavik.data.token;

import lombok.NonNull;

public record Token(TokenType type, String value, int position) {
    @Override @NonNull
    public String toString() {
        return type +
                (value != null ? "('" + value + "')" : "") +
                " at " + position;
    }
}
