package unnamed;

import java.util.Vector;

/**
 * A method reference written "owner/name(params)ret", split into its parts, plus the string
 * helpers the assembler and compiler use: split, replace, join and isNumber.
 */
public final class MemberRef
{
    public String owner;
    public String name;
    public String parameters;
    public String returnType;

    /**
     * The owner is everything before the last '/' ahead of '(', so "java/lang/String/charAt(I)C"
     * gives owner java/lang/String, name charAt, parameters I and return type C.
     */
    public MemberRef(String ref)
    {
        final int open = ref.indexOf('(');
        final int close = ref.indexOf(')', open);
        // The search is bounded at '(', so slashes inside the parameters, as in
        // "(Ljava/lang/String;)V", are ignored.
        final int slash = ref.lastIndexOf('/', open);
        // The reference must have a '/' before '(' and a ')' after it. Otherwise substring throws.
        this.owner = ref.substring(0, slash);
        this.name = ref.substring(slash + 1, open);
        this.parameters = ref.substring(open + 1, close);
        this.returnType = ref.substring(close + 1);
    }

    /**
     * Splits at every occurrence of the separator and keeps empty parts, so n separators give
     * n + 1 parts and an empty string gives one empty part.
     */
    public static String[] split(String s, String separator)
    {
        final Vector parts = new Vector();
        int start = 0;
        int end;
        // "a,,b" split at "," gives "a", "" and "b".
        while ((end = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + separator.length();
        }
        parts.addElement(s.substring(start));
        final String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Replaces every occurrence of from with to, left to right; the replacement text is not
     * searched again.
     */
    public static String replace(String s, String from, String to)
    {
        final StringBuffer sb = new StringBuffer();
        int start = 0;
        int end;
        // Matching resumes after each replaced match. replace("aaa", "aa", "b") gives "ba".
        while ((end = s.indexOf(from, start)) != -1) {
            sb.append(s.substring(start, end)).append(to);
            start = end + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    public static String join(String separator, String[] parts)
    {
        final StringBuffer sb = new StringBuffer();
        // An empty array gives "", and the separator only goes between parts.
        for (int i = 0; i < parts.length; ++i) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * True for a non-empty run of decimal digits, such as a local variable slot number.
     */
    public static boolean isNumber(String s)
    {
        // Character.isDigit also accepts non-ASCII digits.
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); ++i) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
