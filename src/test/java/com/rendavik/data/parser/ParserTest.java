/*
 * Drives Parser directly over strings and checks the FNode tree it returns or the ParserException
 * it throws, including the error text and how each ParserConfig limit is enforced. Settings come
 * from ParserConfig.builder(), and out-of-range settings are refused when a Parser is constructed,
 * not when the builder builds them.
 */
package com.rendavik.data.parser;

import com.rendavik.data.exception.ParserException;
import com.rendavik.data.parser.config.ParserConfig;
import com.rendavik.data.types.FInteger;
import com.rendavik.data.types.FNode;
import com.rendavik.data.types.FString;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ParserTest {

    /**
     * Parses the input and returns the ParserException, so callers can check its message.
     */
    private static ParserException fails(ParserConfig config, String input) {
        return assertThrows(ParserException.class, () -> new Parser(config).parseString(input), input);
    }

    @Test
    void parsesIntoAnFNodeTree() {
        // Punctuation inside quotes stays part of the string, since the lexer reads a quoted run
        // whole.
        var result = new Parser().parseString("server { port = 8080; name = 'a;b{c}'; }");

        assertTrue(result.isSuccess());
        var server = (FNode) result.root().getChild("server").orElseThrow();
        assertEquals(List.of(new FInteger("port", 8080), new FString("name", "a;b{c}")), server.value());
        // Whitespace-only input yields an empty root, not an error.
        assertTrue(new Parser().parseString(" \n\t ").root().value().isEmpty());
    }

    @Test
    void refusesSyntaxErrors() {
        var config = ParserConfig.defaultSettings();
        // Covers a missing semicolon, a missing equals, an unclosed brace, a missing value, an
        // unterminated string, an unknown escape, a backslash at the end and stray closing braces.
        for (String input : new String[]{
                "a = 1", "a 1;", "a { b = 1;", "a = ;", "a = \"open;", "a = 'x\\q';", "a = \"x\\", "}", "a = 1; }"}) {
            fails(config, input);
        }
        // Position 6 is the backslash: the lexer reports two places back after reading both the
        // backslash and the q.
        assertTrue(fails(config, "a = 'x\\q';").getMessage().contains("position 6"));
    }

    @Test
    void refusesInvalidAndReservedKeys() {
        var config = ParserConfig.defaultSettings();
        assertTrue(fails(config, "1a = 1;").getMessage().contains("Invalid key"));
        assertTrue(fails(config, "a-b = 1;").getMessage().contains("Invalid key"));
        // Keys must be bare identifiers, so a quoted key is refused.
        assertTrue(fails(config, "\"a\" = 1;").getMessage().contains("Expected identifier"));
        assertTrue(fails(config, "x { Prototype = 1; }").getMessage().contains("Reserved"));
    }

    @Test
    void refusesDuplicateKeysInBothModes() {
        var strict = ParserConfig.builder().strictMode(true).build();
        assertTrue(fails(strict, "a = 1; a = 2;").getMessage().contains("Duplicate key: a"));
        // Without strict mode, a value and a node under the same name still clash, while equal
        // names in different nodes are fine.
        assertTrue(fails(ParserConfig.defaultSettings(), "n { a = 1; a { } }").getMessage().contains("Duplicate"));
        assertTrue(new Parser(strict).parseString("a { x = 1; } b { x = 2; }").isSuccess());
    }

    @Test
    void collectsErrorsThenThrowsWithTheirCount() {
        var config = ParserConfig.builder().collectErrors(true).build();
        // The count is 3: the missing value, the digit-led key 9, and the missing semicolon after
        // b = 1.
        var e = fails(config, "a = ; good = 1; 9 = 2; n { b = 1 } c = 3;");
        assertEquals("Parsing failed with 3 error(s)", e.getMessage());
        assertTrue(new Parser(config).parseString("a = 1;").isSuccess());
    }

    @Test
    void enforcesLimits() {
        var depth = ParserConfig.builder().maxDepth(2).build();
        // maxDepth 2 allows a node inside a node, and the root holds just a; a third level of
        // nodes fails.
        assertEquals(1, new Parser(depth).parseString("a { b { c = 1; } }").root().value().size());
        assertTrue(fails(depth, "a { b { c { d = 1; } } }").getMessage().contains("depth"));

        var keys = ParserConfig.builder().maxKeyLength(3).build();
        assertTrue(new Parser(keys).parseString("abc = 1;").isSuccess());
        assertTrue(fails(keys, "abcd = 1;").getMessage().contains("Key too long"));

        var strings = ParserConfig.builder().maxStringLength(3).build();
        // The limit counts unescaped characters: \t becomes one tab, so a, tab and c make 3 and
        // pass, while abcd makes 4.
        assertTrue(new Parser(strings).parseString("a = 'a\\tc';").isSuccess());
        assertTrue(fails(strings, "a = 'abcd';").getMessage().contains("too long"));

        var elements = ParserConfig.builder().maxElementsPerNode(2).build();
        // The element limit is per node: root and b each hold two children, and only a third child
        // fails.
        assertTrue(new Parser(elements).parseString("a = 1; b { x = 1; y = 2; }").isSuccess());
        assertTrue(fails(elements, "n { a = 1; b = 2; c = 3; }").getMessage().contains("Too many"));
    }

    @Test
    void refusesUnpairedSurrogates() {
        var config = ParserConfig.defaultSettings();
        // Each input holds a surrogate without its partner, while a matched pair reads back as the
        // same two chars.
        fails(config, "a = '\uD83D';");
        fails(config, "a = '\uDE00x';");
        fails(config, "a = 'x\uD83D");
        assertEquals("\uD83D\uDE00", ((FString) new Parser().parseString("a = '\uD83D\uDE00';")
                .root().value().getFirst()).value());
    }

    @Test
    void refusesOutOfRangeSettings() {
        // Each config holds one value that its range does not allow.
        for (var config : List.of(
                ParserConfig.builder().maxDepth(0).build(),
                ParserConfig.builder().maxFileSize(0).build(),
                ParserConfig.builder().maxKeyLength(10_001).build(),
                ParserConfig.builder().maxStringLength(0).build(),
                ParserConfig.builder().maxElementsPerNode(1_000_001).build())) {
            assertThrows(IllegalArgumentException.class, () -> new Parser(config));
        }
    }
}
