package org.raltenex.pascal;

import unnamed.Token;

/**
 * The message names the expected symbol, then what was found; the token goes to CompileError.
 */
final class ExpectedSymbolException extends CompileError {
    public ExpectedSymbolException(String symbol, String pascal, Token token) {
        super(symbol + " пропущено, но " + pascal + " найдено", token);
    }
}
