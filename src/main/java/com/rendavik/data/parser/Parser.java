package com.rendavik.data.parser;

import com.rendavik.data.exception.ParserException;
import com.rendavik.data.parser.config.ParserConfig;
import com.rendavik.data.parser.error.ParseError;
import com.rendavik.data.parser.lexer.Lexer;
import com.rendavik.data.token.Token;
import com.rendavik.data.token.TokenStream;
import com.rendavik.data.token.TokenType;
import com.rendavik.data.types.DataElement;
import com.rendavik.data.types.FBigInteger;
import com.rendavik.data.types.FBoolean;
import com.rendavik.data.types.FDouble;
import com.rendavik.data.types.FInteger;
import com.rendavik.data.types.FLong;
import com.rendavik.data.types.FNode;
import com.rendavik.data.types.FNull;
import com.rendavik.data.types.FString;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data parser implementing a recursive descent parser.
 * <p>
 * This parser converts Data source text into an FNode tree structure.
 * It supports nested nodes and all primitive types.
 * <p>
 * Example usage:
 * <pre>{@code
 * var parser = new Parser();
 * var result = parser.parseString("server { port = 8080; }");
 * if (result.isSuccess()) {
 *     FNode root = result.root();
 * }
 * }</pre>
 */
public final class Parser {

    private static final Logger logger = LoggerFactory.getLogger(Parser.class);

    /** Pattern for validating Data keys. */
    private static final Pattern VALID_KEY_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    private final ParserConfig config;

    /**
     * Creates a new parser with default configuration.
     */
    public Parser() {
        this(ParserConfig.defaultSettings());
    }

    /**
     * Creates a new parser with custom configuration.
     *
     * @param config the parser configuration
     */
    public Parser(ParserConfig config) {
        // Settings are validated here, so a bad configuration fails before any input is read.
        config.validate();
        this.config = config;
    }

    /**
     * Parses a Data file.
     *
     * @param filePath the path to the file (must not be null)
     * @return the parse result
     * @throws IOException              if the file cannot be read
     * @throws IllegalArgumentException if filePath is null
     */
    public ParseResult parseFile(Path filePath) throws IOException {
        validateFile(filePath);
        // Reads the same normalized path that validateFile checked.
        var normalized = filePath.toAbsolutePath().normalize();
        var content = Files.readString(normalized, StandardCharsets.UTF_8);
        return parseString(content);
    }

    /**
     * Parses a Data string.
     *
     * @param input the Data source text (may be null or empty)
     * @return the parse result
     * @throws ParserException if parsing fails or input contains invalid Unicode
     */
    public ParseResult parseString(String input) {
        // Null when not collecting; handleError then throws at the first error.
        var errors = config.isCollectErrors() ? new ArrayList<ParseError>() : null;

        if (input == null || input.isEmpty()) {
            // Only null or empty input takes this path; whitespace-only input still goes through
            // the lexer.
            return new ParseResult(new FNode("root", Collections.emptyList()), List.of());
        }

        // Reject input containing invalid Unicode
        if (Lexer.containsInvalidUnicode(input, logger)) {
            // Thrown outside the try block, so it reaches the caller without being wrapped.
            throw new ParserException("Input contains invalid Unicode characters");
        }

        try {
            var lexer = new Lexer(input, config.getMaxStringLength());
            var stream = new TokenStream(lexer.tokenize());

            var elements = parseNodeChildren(stream, 0, errors);

            // The top-level loop also stops at a stray "}", which is reported here instead of
            // being skipped.
            if (!stream.isAtEnd()) {
                var unexpected = stream.peek();
                handleError(new ParseError("Unexpected content at position " + unexpected.position(),
                        unexpected.position()), errors);
            }

            var finalErrors = errors != null ? errors : List.<ParseError>of();

            // When collecting errors: throw if any were accumulated
            if (config.isCollectErrors() && !finalErrors.isEmpty()) {
                throw new ParserException(
                        String.format("Parsing failed with %d error(s)", finalErrors.size()));
            }

            return new ParseResult(new FNode("root", elements), finalErrors);

        } catch (ParserException e) {
            // Rethrown as is so parser errors are not wrapped twice; any other exception is
            // wrapped below with its cause.
            throw e;
        } catch (Exception e) {
            throw new ParserException("Failed to parse config: " + e.getMessage(), e);
        }
    }

    /**
     * Validates a file for reading.
     *
     * @param filePath the file path
     * @throws IOException              if the path is invalid or the file is inaccessible
     * @throws IllegalArgumentException if filePath is null
     */
    private void validateFile(Path filePath) throws IOException {
        if (filePath == null) {
            throw new IllegalArgumentException("filePath cannot be null");
        }

        var normalized = filePath.toAbsolutePath().normalize();

        // Path traversal protection
        var allowedBase = config.getAllowedBaseDirectory();
        // Path.startsWith compares whole name elements, so /base2 does not count as inside /base;
        // both sides are normalized first.
        if (allowedBase != null && !normalized.startsWith(allowedBase.toAbsolutePath().normalize())) {
            throw new IOException("Access denied: path is outside the allowed directory");
        }

        if (!Files.exists(normalized)) {
            throw new IOException("File does not exist");
        }

        if (!Files.isRegularFile(normalized)) {
            throw new IOException("Path is not a regular file");
        }

        // The size is checked before the file is read into memory.
        long fileSize = Files.size(normalized);
        if (fileSize > config.getMaxFileSize()) {
            throw new ParserException(
                    String.format("File too large: %d bytes (max: %d)", fileSize, config.getMaxFileSize()));
        }

        if (fileSize == 0) {
            logger.warn("Parsing empty file: {}", normalized);
        }
    }

    /**
     * Parses the children of a node (everything between { and }).
     * <p>
     * This method is shared between root-level parsing and nested node parsing.
     *
     * @param stream the token stream
     * @param depth  the current nesting depth
     * @param errors list of errors (may be null if not collecting)
     * @return the list of parsed DataElements
     */
    private List<DataElement> parseNodeChildren(TokenStream stream, int depth, List<ParseError> errors) {
        // Root children run at depth 0, so with maxDepth 2 the body of the third nested node
        // fails; the throw is caught by the caller's per-element handler.
        if (depth > config.getMaxDepth()) {
            throw new ParserException("Maximum nesting depth exceeded");
        }

        List<DataElement> children = new ArrayList<>();
        // Duplicate tracking is per node and only in strict mode; otherwise duplicates stay in the
        // children list in order.
        Set<String> keys = config.isStrictMode() ? new HashSet<>() : null;
        int count = 0;

        while (!stream.isAtEnd() && !stream.check(TokenType.RBRACE)) {
            // Element count limit
            count++;
            // This check sits outside the try block, so exceeding the limit aborts parsing even in
            // collecting mode; failed elements count toward it too.
            if (count > config.getMaxElementsPerNode()) {
                throw new ParserException(
                        "Too many elements in node: limit is " + config.getMaxElementsPerNode());
            }

            try {
                // Parse identifier
                var nameToken = stream.consume(TokenType.IDENTIFIER, "Expected identifier");
                String name = nameToken.value();

                // Validate key
                validateKey(name);

                // Strict mode duplicate check
                if (keys != null && !keys.add(name)) {
                    throw new ParserException(
                            "Duplicate key: " + name + " at position " + nameToken.position());
                }

                if (stream.check(TokenType.LBRACE)) {
                    // Nested node: children followed by }
                    stream.advance(); // consume {
                    var nestedChildren = parseNodeChildren(stream, depth + 1, errors);
                    children.add(new FNode(name, nestedChildren));
                    // If input ends before "}", this consume throws and the element goes through
                    // normal recovery.
                    stream.consume(TokenType.RBRACE, "Expected '}' after node children");
                } else {
                    // Field: name = value ;
                    stream.consume(TokenType.EQUALS, "Expected '=' or '{' after identifier");
                    children.add(parseValue(stream, name));
                    stream.consume(TokenType.SEMICOLON, "Expected ';' after value");
                }
            } catch (ParserException e) {
                // The position is that of the token where parsing stopped, not of the element's
                // start.
                handleError(new ParseError(e.getMessage(), stream.peek().position()), errors);
                // After recovery the stream is just past a ";" or at the node's unmatched "}",
                // which ends the loop.
                recover(stream);
            }
        }

        return children;
    }

    /**
     * Parses a primitive value and returns it as a DataElement.
     *
     * @param stream the token stream
     * @param name   the element name
     * @return the parsed DataElement
     */
    private DataElement parseValue(TokenStream stream, String name) {
        var token = stream.advance();

        return switch (token.type()) {
            case STRING -> new FString(name, token.value());
            // Unquoted values arrive as identifiers and are typed by their text below.
            case IDENTIFIER -> parseIdentifierValue(name, token);
            default -> throw new ParserException(
                    "Expected value at position " + token.position());
        };
    }

    /**
     * Parses an identifier token as a boolean, null, or number.
     * Falls back to FString if the value cannot be parsed as a number.
     *
     * @param name  the element name
     * @param token the identifier token
     * @return the parsed DataElement
     */
    private DataElement parseIdentifierValue(String name, Token token) {
        var value = token.value();

        // Boolean literals (case-insensitive)
        if (value.equalsIgnoreCase("true")) return new FBoolean(name, true);
        if (value.equalsIgnoreCase("false")) return new FBoolean(name, false);

        // Null literal (case-insensitive)
        if (value.equalsIgnoreCase("null")) return new FNull(name);

        // Numeric values: integer vs double determination
        if (value.contains(".")) {
            // Attempt double parsing, fallback to FString
            try {
                return new FDouble(name, Double.parseDouble(value));
            } catch (NumberFormatException e) {
                return new FString(name, value);
            }
        } else {
            // Attempt integer parsing in cascading order: int -> long -> BigInteger -> String
            try {
                // The smallest fitting type wins: 2147483648 becomes FLong and 9223372036854775808
                // becomes FBigInteger.
                return new FInteger(name, Integer.parseInt(value));
            } catch (NumberFormatException e1) {
                try {
                    return new FLong(name, Long.parseLong(value));
                } catch (NumberFormatException e2) {
                    try {
                        return new FBigInteger(name, new BigInteger(value));
                    } catch (NumberFormatException e3) {
                        return new FString(name, value);
                    }
                }
            }
        }
    }

    /**
     * Validates a Data key.
     *
     * @param key the key to validate
     * @throws ParserException if the key is invalid
     */
    private void validateKey(String key) {
        // Length is checked first, so an overlong key is reported as too long even if its format
        // is also invalid.
        if (key.length() > config.getMaxKeyLength()) {
            throw new ParserException("Key too long: " + key.length());
        }

        if (!VALID_KEY_PATTERN.matcher(key).matches()) {
            throw new ParserException("Invalid key format: " + key);
        }

        // Reserved key names
        var lower = key.toLowerCase();
        // This is the same reserved set Data checks on path segments, so any parsed key can also
        // be addressed by path.
        if (lower.equals("__proto__") || lower.equals("constructor") || lower.equals("prototype")) {
            throw new ParserException("Reserved key name: " + key);
        }
    }

    /**
     * Handles an error based on the configured error handling mode.
     *
     * @param error  the error to handle
     * @param errors the list to collect errors in collecting mode
     * @throws ParserException if not collecting errors
     */
    private void handleError(ParseError error, List<ParseError> errors) {
        if (config.isCollectErrors() && errors != null) {
            errors.add(error);
        } else {
            throw new ParserException(error.message());
        }
    }

    /**
     * Recovery method: skips tokens until a semicolon or closing brace is found.
     *
     * @param stream the token stream
     */
    private void recover(TokenStream stream) {
        // Nesting is counted so a braced block inside a bad element is skipped whole; an unmatched
        // "}" is left unconsumed for the enclosing node to close.
        int depth = 0;
        while (!stream.isAtEnd()) {
            var type = stream.peek().type();
            if (type == TokenType.LBRACE) {
                depth++;
                stream.advance();
            } else if (type == TokenType.RBRACE) {
                if (depth == 0) {
                    return;
                }
                depth--;
                stream.advance();
            } else if (type == TokenType.SEMICOLON && depth == 0) {
                stream.advance();
                return;
            } else {
                stream.advance();
            }
        }
    }
}
