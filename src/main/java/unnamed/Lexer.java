package unnamed;

/**
 * Splits the text of a StringCursor into tokens. A word (-3) starts with a word character and
 * goes on with word characters, digits and '.', so "end." and "rec.field" are one word; a number
 * (-2) is digits with at most one '.' between digits, signed when a '-' comes right before its
 * first digit (so "x-1" is the word x and the number -1); a quoted string has the quote character
 * as its type and its contents as text; any other character is a token of its own, and -1 ends
 * the text. Skipped characters separate tokens, and the '\n' among them are counted in line.
 */
public class Lexer {
    private static final byte ORDINARY = 0;
    private static final byte SKIP = 1;
    private static final byte WORD = 2;
    private static final byte QUOTE = 3;

    /** The type of the last token read. */
    public int type;

    /** The text of a word or quoted string; null for the other tokens. */
    public String text;

    /** The value of a number; 0 for the other tokens. */
    public double number;

    /** The line being read, counted from 1. */
    public int line;

    private final StringCursor source;
    private int pos;
    private int first;
    private byte[] kinds;
    private boolean ignoreCase;
    private boolean keepNewlines;
    private boolean pushedBack;

    public Lexer(StringCursor source) {
        this.source = source;
        reset();
    }

    /**
     * Back to the start of the text with no character table, so every character is its own token.
     */
    public void reset() {
        kinds = null;
        ignoreCase = keepNewlines = pushedBack = false;
        pos = 0;
        line = 1;
    }

    /**
     * Gives the characters from..to a table in which each is its own token until added as a word,
     * skip or quote character; the add methods take characters of this range only.
     */
    public void setRange(int from, int to) {
        first = from;
        // Replaces the whole table, so marks made before this call are lost. The add methods index
        // the table by c - first.
        kinds = new byte[to - from + 1];
    }

    public void addRange(int from, int to) {
        mark(from, to, WORD);
    }

    public void addChar(char c) {
        mark(c, c, WORD);
    }

    public void addSkipRange(int from, int to) {
        mark(from, to, SKIP);
    }

    public void addQuote(char c) {
        mark(c, c, QUOTE);
    }

    /**
     * With ignoreCase, finish gives a character that is its own token the kind of its other-case
     * letter.
     */
    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /**
     * With keepNewlines a quoted string goes on over line ends and keeps them; without, a line end
     * closes it.
     */
    public void setKeepNewlines(boolean keepNewlines) {
        this.keepNewlines = keepNewlines;
    }

    /**
     * Completes the table once the add calls are done.
     */
    public void finish() {
        // ignoreCase is tested first, so without it finish never touches the table, even when the
        // table is null.
        for (int i = 0; ignoreCase && i < kinds.length; i++) {
            if (kinds[i] == ORDINARY) {
                char c = (char) (first + i);
                // The lower-case kind is tried first. With 'a'..'z' as word characters, 'A' also
                // becomes a word character.
                int kind = kindOf(Character.toLowerCase(c));
                kinds[i] = (byte) (kind != ORDINARY ? kind : kindOf(Character.toUpperCase(c)));
            }
        }
    }

    /**
     * Reads the next token and returns its type; after advance() the last token comes again.
     */
    public int nextType() {
        if (pushedBack) {
            // The pushed-back token comes back with its type, text, number and line unchanged.
            pushedBack = false;
            return type;
        }
        text = null;
        number = 0;
        int c;
        // At the end of the text charAt gives -1, which kindOf treats as ORDINARY, so this loop
        // always stops.
        while (kindOf(c = charAt(pos)) == SKIP) {
            pos++;
            if (c == '\n') {
                line++;
            }
        }
        if (c < 0) {
            return type = -1;
        }
        pos++;
        StringBuffer buf = new StringBuffer();
        int kind = kindOf(c);
        if (kind == WORD) {
            buf.append((char) c);
            // '.' and digits continue a word, so "rec.field" and "x1" are single words.
            while (kindOf(c = charAt(pos)) == WORD || isDigit(c) || c == '.') {
                buf.append((char) c);
                pos++;
            }
            text = buf.toString();
            return type = -3;
        }
        if (kind == QUOTE) {
            int quote = c;
            // Without keepNewlines, a line end stops the string and is left for the next token. A
            // string with no closing quote ends at the end of the text without error.
            while ((c = charAt(pos)) >= 0 && c != quote && (keepNewlines || c != '\n' && c != '\r')) {
                if (c == '\n') {
                    line++;
                }
                buf.append((char) c);
                pos++;
            }
            // The closing quote is consumed only if it is there.
            if (c == quote) {
                pos++;
            }
            text = buf.toString();
            return type = quote;
        }
        // Word characters are checked before this, so digits that were added as word characters
        // never start a number. '-' starts a number only when a digit follows right after it.
        if (isDigit(c) || c == '-' && isDigit(charAt(pos))) {
            boolean dot = false;
            buf.append((char) c);
            // A '.' is taken only once and only when a digit follows it. "1.5.2" reads 1.5, then
            // '.', then 2, and "3." reads 3, then '.'.
            while (isDigit(c = charAt(pos)) || c == '.' && !dot && isDigit(charAt(pos + 1))) {
                dot |= c == '.';
                buf.append((char) c);
                pos++;
            }
            number = Double.parseDouble(buf.toString());
            return type = -2;
        }
        // Any other character is its own type. Character codes are never negative, so they cannot
        // clash with -1, -2 or -3.
        return type = c;
    }

    /**
     * Hands the last token back, so the next nextType() returns it again.
     */
    public void advance() {
        // Only one token can be held back. A second call before nextType changes nothing.
        pushedBack = true;
    }

    /**
     * The name of a token type for error messages.
     */
    public static String tokenName(int type) {
        switch (type) {
        case -3:
            return "идентификатор";
        case -2:
            return "число";
        case -1:
            return "конец файла";
        default:
            return String.valueOf((char) type);
        }
    }

    private void mark(int from, int to, byte kind) {
        for (int c = from; c <= to; c++) {
            kinds[c - first] = kind;
        }
    }

    private int kindOf(int c) {
        // Characters outside the range, and -1 at the end of the text, count as ORDINARY.
        return kinds != null && c >= first && c - first < kinds.length ? kinds[c - first] : ORDINARY;
    }

    /* The character at i, or -1 at the end of the text */
    private int charAt(int i) {
        return source.isAtEnd(i) ? -1 : source.charAt(i);
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }
}
