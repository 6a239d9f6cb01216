package com.rendavik.data.parser;

import com.rendavik.data.parser.error.ParseError;
import com.rendavik.data.types.FNode;

import java.util.List;

/**
 * Result of a Data parsing operation, containing the root FNode and any errors.
 *
 * @param root   the parsed root FNode (never null)
 * @param errors list of parse errors (defensively copied, may be empty but never null)
 */
public record ParseResult(FNode root, List<ParseError> errors) {

    /**
     * Creates a new ParseResult with defensive copy of the errors list.
     *
     * @throws IllegalArgumentException if root is null
     */
    public ParseResult {
        // Parser builds the root even for empty input, so null signals misuse.
        if (root == null) {
            throw new IllegalArgumentException("root cannot be null");
        }
        // List.copyOf gives an unmodifiable list and throws on a null list or null elements.
        errors = List.copyOf(errors);
    }

    /**
     * Returns whether the parse was successful (no errors).
     *
     * @return true if errors is empty
     */
    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
