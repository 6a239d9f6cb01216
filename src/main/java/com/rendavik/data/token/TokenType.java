/*
 * Token kinds: four punctuation marks, quoted strings, identifiers and an end marker.
 */
package com.rendavik.data.token;

public enum TokenType {
    LBRACE, // {
    RBRACE, // }
    EQUALS, // =
    SEMICOLON, // ;

    STRING, // "foo" 'bar'

    IDENTIFIER, // [A-Za-z_][A-Za-z0-9_]*

    EOF
}
