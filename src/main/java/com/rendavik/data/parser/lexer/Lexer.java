package com.rendavik.data.parser.lexer;

import com.rendavik.data.exception.ParserException;
import com.rendavik.data.token.Token;
import com.rendavik.data.token.TokenType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Lexer turning Data source text into tokens.
 * <p>
 * Punctuation ({@code { } = ;}) becomes its own token, a quoted string ("..." or '...')
 * becomes one STRING token with its escapes turned back, and any other run of characters
 * becomes one IDENTIFIER token; the parser decides what a bare word means.
 * No EOF token is added: the TokenStream makes its own when it runs out.
 */
public final class Lexer {

    private final String input;
    private final int maxStringLength;
    /**
     * Cursor shared with readString, which leaves it just past the closing quote.
     */
    private int pos = 0;

    /**
     * Creates a new lexer.
     *
     * @param input           the Data source text
     * @param maxStringLength the maximum length of a string value, in characters
     */
    public Lexer(String input, int maxStringLength) {
        this.input = input;
        this.maxStringLength = maxStringLength;
    }

    /**
     * Splits the input into tokens, each with the index of its first character as its position.
     *
     * @return the tokens in order, without a trailing EOF token
     * @throws ParserException on an unterminated string, an unknown escape, or a string that is too long
     */
    public List<Token> tokenize() {
        List<Token> tokens = new ArrayList<>();
        while (pos < input.length()) {
            char c = input.charAt(pos);
            int start = pos;
            switch (c) {
                case '{' -> tokens.add(new Token(TokenType.LBRACE, "{", pos++));
                case '}' -> tokens.add(new Token(TokenType.RBRACE, "}", pos++));
                case '=' -> tokens.add(new Token(TokenType.EQUALS, "=", pos++));
                case ';' -> tokens.add(new Token(TokenType.SEMICOLON, ";", pos++));
                // start is taken before readString moves pos, so the token points at the opening
                // quote.
                case '"', '\'' -> tokens.add(new Token(TokenType.STRING, readString(c), start));
                default -> {
                    if (Character.isWhitespace(c)) {
                        // Whitespace only separates tokens and is never emitted.
                        pos++;
                    } else {
                        while (pos < input.length() && !endsIdentifier(input.charAt(pos))) pos++;
                        tokens.add(new Token(TokenType.IDENTIFIER, input.substring(start, pos), start));
                    }
                }
            }
        }
        return tokens;
    }

    /**
     * Reads a quoted string starting at the opening quote and returns its unescaped value.
     */
    private String readString(char quote) {
        // The opening quote's index, used in the too-long and unterminated messages.
        int start = pos++;
        StringBuilder sb = new StringBuilder();
        // The other quote kind is plain text inside, so 'say "hi"' needs no escapes.
        while (pos < input.length() && input.charAt(pos) != quote) {
            char c = input.charAt(pos++);
            if (c == '\\') {
                // A backslash as the last character ends the loop; the check below then reports an
                // unterminated string.
                if (pos >= input.length()) break;
                char escaped = input.charAt(pos++);
                c = switch (escaped) {
                    case '"', '\'', '\\' -> escaped;
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    case 't' -> '\t';
                    // pos - 2 is the backslash: in a = 'x\q'; pos is 8 after reading q, so
                    // position 6 is reported.
                    default -> throw new ParserException(
                            "Unknown escape sequence '\\" + escaped + "' at position " + (pos - 2));
                };
            }
            sb.append(c);
            // Counts unescaped characters, so 'a\tc' is 3 long; it fails as soon as the limit is
            // passed, not at the end.
            if (sb.length() > maxStringLength) {
                throw new ParserException(
                        "String too long at position " + start + ": limit is " + maxStringLength);
            }
        }
        // Reaching the end means no closing quote was found.
        if (pos >= input.length()) {
            throw new ParserException("Unterminated string starting at position " + start);
        }
        pos++; // closing quote
        return sb.toString();
    }

    private static boolean endsIdentifier(char c) {
        // Lets a=1; split into three tokens with no spaces.
        return Character.isWhitespace(c) || "{}=;\"'".indexOf(c) >= 0;
    }

    /**
     * Checks the input for unpaired surrogates: a high surrogate not followed by a low one,
     * or a low surrogate alone.
     *
     * @param input  the text to check
     * @param logger the logger to warn through when an unpaired surrogate is found
     * @return true if the input holds invalid Unicode
     */
    public static boolean containsInvalidUnicode(String input, Logger logger) {
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A valid pair skips its low half so that half is not judged alone.
            if (Character.isHighSurrogate(c) && i + 1 < input.length()
                    && Character.isLowSurrogate(input.charAt(i + 1))) {
                i++;
            } else if (Character.isSurrogate(c)) {
                // Prints the UTF-16 code unit, e.g. 0xD83D as D83D.
                logger.warn("Unpaired surrogate U+{} at position {}", Integer.toHexString(c).toUpperCase(), i);
                return true;
            }
        }
        return false;
    }
}
