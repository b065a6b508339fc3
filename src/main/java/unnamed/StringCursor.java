/*
 * Gives indexed access to a fixed string; isAtEnd is true for any index at or past its length.
 */
package unnamed;

public class StringCursor {

    public char charAt(int index) {
        return text.charAt(index);
    }

    public boolean isAtEnd(int index) {
        if(index >= text.length())
            return true;
        return false;
    }

    private final String text;

    public StringCursor(String string) {
        text = string;
    }
}
