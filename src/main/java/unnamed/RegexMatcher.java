package unnamed;

/**
 * Matches a whole string against a pattern of plain characters and \d (a digit), each of which
 * may be followed by + (one or more times); "I\\d+" matches "I0" and "I12" but not "I" or "Ix".
 */
public final class RegexMatcher {
    private final String pattern;

    public RegexMatcher(String pattern) {
        this.pattern = pattern;
    }

    public boolean matches(String s) {
        return matchFrom(0, s, 0);
    }

    /* Matches pattern from p against s from i to the end */
    private boolean matchFrom(int p, String s, int i) {
        // An ended pattern matches only at the end of s, so matches tests the whole string.
        if (p == pattern.length()) {
            return i == s.length();
        }
        // An escape takes two pattern characters, so the next atom starts two on.
        int next = pattern.charAt(p) == '\\' ? p + 2 : p + 1;
        boolean repeat = next < pattern.length() && pattern.charAt(next) == '+';
        // The rest is tried after each character taken, shortest run first: "\\d+1" matches "121".
        while (i < s.length() && atomMatches(p, s.charAt(i))) {
            i++;
            if (matchFrom(repeat ? next + 1 : next, s, i)) {
                return true;
            }
            if (!repeat) {
                break;
            }
        }
        // An atom that takes no character fails; + never allows zero repeats.
        return false;
    }

    private boolean atomMatches(int p, char c) {
        if (pattern.charAt(p) != '\\') {
            return c == pattern.charAt(p);
        }
        // A backslash before anything but d matches that character itself.
        return pattern.charAt(p + 1) == 'd' ? c >= '0' && c <= '9' : c == pattern.charAt(p + 1);
    }
}
