/*
 * Splits a string into tokens separated by any char of a delimiter set, handing them out in order
 * through both tokenizer and Enumeration calls. position marks where scanning resumes, and
 * hasMoreTokens stores the start of the next token in nextStart so a following nextToken reuses it
 * instead of skipping delimiters again. maxChar, the largest delimiter char, lets most
 * non-delimiter chars be rejected without searching the set.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class TokenEnumeration implements Enumeration {

    private TokenEnumeration(String str, String delims, boolean returnDelims) {
        hasSurrogates = false;
        position = 0;
        nextStart = -1;
        nextCached = false;
        string = str;
        // length is fixed here; the string never changes, so every scan stops at this bound.
        length = str.length();
        delimiters = delims;
        returnDelimiters = false;
        initDelimiters();
    }

    public TokenEnumeration(String str, String delims) {
        this(str, delims, false);
    }

    /**
     * Returns 2 only for values from 65536 up; a char is always below that, so callers passing a
     * char advance by one.
     */
    private static int charWidth(int codePoint) {
        if(codePoint >= 65536)
            return 2;
        else
            return 1;
    }

    private void initDelimiters() {
        if(delimiters == null) {
            maxChar = 0;
            return;
        }
        char max = '\0';
        int count = 0;
        char c;
        // Counts the delimiters and finds the largest; a char in the high-surrogate range U+D800
        // to U+DBFF switches lookups to the surrogateCodes array.
        for(int j = 0; j < delimiters.length(); j += charWidth(c)) {
            if((c = delimiters.charAt(j)) >= '\uD800' && c <= '\uDBFF') {
                c = delimiters.charAt(j);
                hasSurrogates = true;
            }
            if(max < c) {
                max = c;
            }
            count++;
        }

        maxChar = max;
        if(hasSurrogates) {
            surrogateCodes = new int[count];
            int k = 0;
            for(int pos = 0; k < count; k++) {
                char c1 = delimiters.charAt(pos);
                surrogateCodes[k] = c1;
                pos += charWidth(c1);
            }

        }
    }

    /**
     * Returns the first index at or after start that is not a delimiter, or length.
     */
    private int skipDelimiters(int start) {
        if(delimiters == null)
            throw new NullPointerException();
        int pos = start;
        do {
            if(returnDelimiters || pos >= length)
                break;
            if(!hasSurrogates) {
                char c = string.charAt(pos);
                // Example: with delimiters " ," maxChar is ',' (44), so 'a' (97) ends the skip at
                // once without calling indexOf.
                if(c > maxChar || delimiters.indexOf(c) < 0)
                    break;
                pos++;
            } else {
                char c = string.charAt(pos);
                if(c > maxChar || !isSurrogateDelimiter(c))
                    break;
                pos += charWidth(c);
            }
        } while(true);
        return pos;
    }

    private int scanToken(int start) {
        int end = start;
        while(end < length) {
            if(!hasSurrogates) {
                char c = string.charAt(end);
                // The token ends at the first delimiter, or at length when none follows.
                if(c <= maxChar && delimiters.indexOf(c) >= 0)
                    break;
                end++;
            } else {
                char c = string.charAt(end);
                if(c <= maxChar && isSurrogateDelimiter(c))
                    break;
                end += charWidth(c);
            }
        }

        if(returnDelimiters && start == end)
            if(!hasSurrogates) {
                char c = string.charAt(end);
                if(c <= maxChar && delimiters.indexOf(c) >= 0)
                    end++;
            } else {
                char c = string.charAt(end);
                if(c <= maxChar && isSurrogateDelimiter(c))
                    end += charWidth(c);
            }
        return end;
    }

    private boolean isSurrogateDelimiter(int c) {
        for(int j = 0; j < surrogateCodes.length; j++)
            if(surrogateCodes[j] == c)
                return true;

        return false;
    }

    public final boolean hasMoreTokens() {
        nextStart = skipDelimiters(position);
        // A string of only delimiters, or an empty one, gives false.
        if(nextStart < length)
            return true;
        else
            return false;
    }

    public final String nextToken() {
        // Example: in "a,,b" with delimiter ",", the first call scans 0 to 1 and returns "a"; the
        // second skips from 1 to 3 and returns "b", leaving position at 4.
        position = nextStart >= 0 ? nextStart : skipDelimiters(position);
        nextCached = false;
        // nextStart is cleared so a stale start is never reused after position moves.
        nextStart = -1;
        if(position >= length) {
            // Thrown when only delimiters, or nothing, remain.
            throw new NoSuchElementException();
        } else {
            int start = position;
            position = scanToken(position);
            return string.substring(start, position);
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
