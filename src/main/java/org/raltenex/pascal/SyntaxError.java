package org.raltenex.pascal;

import unnamed.Lexer;

/**
 * The message names the expected symbol, then what was found; the lexer goes to CompileError.
 */
final class SyntaxError extends CompileError {
    public SyntaxError(String expected, String found, Lexer token) {
        // Both parts are joined as given; a null part prints as "null".
        super(expected + " пропущено, но " + found + " найдено", token);
    }
}
