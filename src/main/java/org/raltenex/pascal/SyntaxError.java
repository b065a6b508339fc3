package org.raltenex.pascal;

import unnamed.Lexer;

/**
 * The message names the expected symbol, then what was found; the lexer goes to CompileError.
 */
final class SyntaxError extends CompileError {
    public SyntaxError(String symbol, String pascal, Lexer token) {
        super(symbol + " пропущено, но " + pascal + " найдено", token);
    }
}
