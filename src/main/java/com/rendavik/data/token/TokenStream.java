/*
 * A cursor over a token list that a parser reads with peek, check, advance and consume; once past
 * the end, peek returns a new EOF token at position -1.
 */
package com.rendavik.data.token;

import com.rendavik.data.exception.ParserException;

import java.util.List;

public final class TokenStream {
    private final List<Token> tokens;
    private int current = 0;

    public TokenStream(List<Token> tokens) {
        this.tokens = tokens;
    }

    public Token peek() {
        if (isAtEnd()) return new Token(TokenType.EOF, null, -1);
        return tokens.get(current);
    }

    public Token advance() {
        if (!isAtEnd()) current++;
        // At the end the cursor stays put, so the last token is returned again.
        return tokens.get(current - 1);
    }

    public boolean check(TokenType type) {
        if (isAtEnd()) return false;
        return peek().type() == type;
    }

    public boolean isAtEnd() {
        return current >= tokens.size();
    }

    public Token consume(TokenType type, String errorMessage) {
        if (check(type)) return advance();
        // The message ends with the current token's toString, e.g. "EOF at -1" once input runs
        // out.
        throw new ParserException(errorMessage + " at position " + peek().position() + ", got: " + peek());
    }

}
