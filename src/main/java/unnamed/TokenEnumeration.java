package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Splits a string on single delimiter chars. Runs of delimiters produce no empty tokens, so "a,,b"
 * split on "," yields "a" and "b".
 */
public final class TokenEnumeration implements Enumeration {

    private TokenEnumeration(String s, String s1, boolean flag) {
        hasSurrogates = false;
        position = 0;
        nextStart = -1;
        nextCached = false;
        string = s;
        length = s.length();
        delimiters = s1;
        // Always false, so delimiters are never returned as tokens.
        returnDelimiters = false;
        initDelimiters();
    }

    public TokenEnumeration(String s, String s1) {
        this(s, s1, false);
    }

    private static int charWidth(int i) {
        if(i >= 65536)
            return 2;
        else
            return 1;
    }

    /**
     * maxChar lets chars above every delimiter skip the indexOf search. With null delimiters it is
     * 0, and scanning then throws NullPointerException.
     */
    private void initDelimiters() {
        if(delimiters == null) {
            maxChar = 0;
            return;
        }
        char max = '\0';
        int i = 0;
        char c;
        for(int j = 0; j < delimiters.length(); j += charWidth(c)) {
            if((c = delimiters.charAt(j)) >= '\uD800' && c <= '\uDBFF') {
                c = delimiters.charAt(j);
                hasSurrogates = true;
            }
            if(max < c) {
                max = c;
            }
            i++;
        }

        maxChar = max;
        // surrogateCodes holds each delimiter char; it is filled only when a high surrogate
        // appears among them.
        if(hasSurrogates) {
            surrogateCodes = new int[i];
            int k = 0;
            for(int l = 0; k < i; k++) {
                char c1 = delimiters.charAt(l);
                surrogateCodes[k] = c1;
                l += charWidth(c1);
            }

        }
    }

    /**
     * Returns the first index at or after i that is not a delimiter, or length.
     */
    private int skipDelimiters(int i) {
        if(delimiters == null)
            throw new NullPointerException();
        int j = i;
        do {
            if(returnDelimiters || j >= length)
                break;
            if(!hasSurrogates) {
                char c = string.charAt(j);
                if(c > maxChar || delimiters.indexOf(c) < 0)
                    break;
                j++;
            } else {
                char c1 = string.charAt(j);
                if(c1 > maxChar || !isSurrogateDelimiter(c1))
                    break;
                j += charWidth(c1);
            }
        } while(true);
        return j;
    }

    private int scanToken(int i) {
        int j = i;
        while(j < length) {
            if(!hasSurrogates) {
                char c = string.charAt(j);
                if(c <= maxChar && delimiters.indexOf(c) >= 0)
                    break;
                j++;
            } else {
                char c1 = string.charAt(j);
                if(c1 <= maxChar && isSurrogateDelimiter(c1))
                    break;
                j += charWidth(c1);
            }
        }

        // With returnDelimiters set, a lone delimiter would become a one-char token.
        if(returnDelimiters && i == j)
            if(!hasSurrogates) {
                char c2 = string.charAt(j);
                if(c2 <= maxChar && delimiters.indexOf(c2) >= 0)
                    j++;
            } else {
                char c3 = string.charAt(j);
                if(c3 <= maxChar && isSurrogateDelimiter(c3))
                    j += charWidth(c3);
            }
        return j;
    }

    private boolean isSurrogateDelimiter(int i) {
        for(int j = 0; j < surrogateCodes.length; j++)
            if(surrogateCodes[j] == i)
                return true;

        return false;
    }

    /**
     * Caches the next token start so nextToken can reuse it instead of scanning again.
     */
    public final boolean hasMoreTokens() {
        nextStart = skipDelimiters(position);
        if(nextStart < length)
            return true;
        else
            return false;
    }

    public final String nextToken() {
        // Uses the cached start if present, then clears it so the next call scans again. At the
        // end it throws NoSuchElementException.
        position = nextStart >= 0 ? nextStart : skipDelimiters(position);
        nextCached = false;
        nextStart = -1;
        if(position >= length) {
            throw new NoSuchElementException();
        } else {
            int i = position;
            position = scanToken(position);
            return string.substring(i, position);
        }
    }

    public final boolean hasMoreElements() {
        return hasMoreTokens();
    }

    public final Object nextElement() {
        return nextToken();
    }

    private String string;
    private String delimiters;
    private boolean returnDelimiters;
    private int maxChar;
    private boolean hasSurrogates;
    private int surrogateCodes[];
    private int position;
    private int length;
    private int nextStart;
    private boolean nextCached;
}
