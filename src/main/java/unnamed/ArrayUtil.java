/*
 * Parses a char array into an optional extra block and a flags value, and offers static helpers
 * for sorting, copying and printing Object arrays. sort duplicates the input and runs a top-down
 * merge sort that alternates between the duplicate and the input, finishing ranges under 7
 * elements by insertion sort; with a null Comparer it orders through Orderable.orderValue()
 * instead. The public constructor parses first and then stores index, which the private one sets
 * to -1 beforehand.
 */
package unnamed;

public class ArrayUtil {

    public ArrayUtil(int index, char[] chars) {
        this(chars, chars.length);
        this.index = index;
    }

    private ArrayUtil(char[] chars, int len) {
        index = -1;
        parseHeader(chars, len);
    }

    /**
     * Resets data, flags and extra first, so a null or empty array leaves flags at 0 and extra
     * null.
     */
    private void parseHeader(char[] chars, int len) {
        data = chars;
        flags = 0;
        extra = null;
        if(chars == null)
            return;
        if(len == 0)
            return;
        // On a matching header chars[4] is the length of extra, copied from index 6, so the array
        // must hold at least 6 + chars[4] chars or arraycopy throws.
        if(len >= 3 && chars[0] == '|' && chars[2] == 'E' && len >= 6 && chars[3] == 'A') {
            final char extraLength = chars[4];
            extra = new char[extraLength];
            System.arraycopy(chars, 6, extra, 0, extraLength);
        }
        // Steps through records three chars apart, where 'A' adds chars[i+1] to the step and '['
        // adds twice chars[i+1]; for example 'A' with chars[i+1] = 2 moves i from 0 to 5. The
        // first '#' reached sets the 1 bit of flags and ends parsing.
        int i = 0;
        do {
            if(i >= len)
                break;
            switch(chars[i]) {
            default:
                break;

            case '#':
                flags |= 1;
                return;

            case 'A':
                i += chars[i + 1];
                break;

            case '[':
                i += chars[i + 1] << 1;
                break;
            }
            i += 3;
        } while(true);
    }

    private ArrayUtil() {}

    private static void mergeSortRange(Object src[], Object dest[], int low, int high, int offset) {
        int length;
        if((length = high - low) < 7) {
            for(int i = low; i < high; i++)
                for(int j = i; j > low && ((Orderable) dest[j - 1]).orderValue() > 0; j--)
                    swap(dest, j, j - 1);

            return;
        }
        int destLow = low;
        int destHigh = high;
        // offset converts dest positions to src positions; each level swaps the roles of src and
        // dest and negates offset, so both halves come back sorted in src, ready to merge into
        // dest.
        low += offset;
        high += offset;
        int mid = low + high >>> 1;
        mergeSortRange(dest, src, low, mid, -offset);
        mergeSortRange(dest, src, mid, high, -offset);
        if(((Orderable) src[mid - 1]).orderValue() <= 0) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }
        int left = low;
        int right = mid;
        for(int d = destLow; d < destHigh; d++)
            if(right >= high || left < mid && ((Orderable) src[left]).orderValue() <= 0)
                dest[d] = src[left++];
            else
                dest[d] = src[right++];

    }

    private static void swap(Object array[], int i, int j) {
        Object obj = array[i];
        array[i] = array[j];
        array[j] = obj;
    }

    public static void sort(Object array[], Comparer comparer) {
        int length = array.length;
        int from = 0;
        Object original[] = array;
        int newLength = length;
        if(from > length)
            throw new IllegalArgumentException((new StringBuffer()).append(from).append(" > ").append(length).toString());
        Object copy[] = new Object[newLength];
        System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
        if(comparer == null) {
            mergeSortRange(copy, array, 0, array.length, 0);
            return;
        } else {
            mergeSortRangeWith(copy, array, 0, array.length, 0, comparer);
            return;
        }
    }

    private static void mergeSortRangeWith(Object src[], Object dest[], int low, int high, int offset, Comparer comparer) {
        int length;
        // Insertion sort by adjacent swaps; a fully reversed run of 6 elements needs 15 swaps.
        if((length = high - low) < 7) {
            for(int i = low; i < high; i++)
                for(int j = i; j > low && comparer.compare(dest[j - 1], dest[j]) > 0; j--)
                    swap(dest, j, j - 1);

            return;
        }
        int destLow = low;
        int destHigh = high;
        low += offset;
        high += offset;
        int mid = low + high >>> 1;
        mergeSortRangeWith(dest, src, low, mid, -offset, comparer);
        mergeSortRangeWith(dest, src, mid, high, -offset, comparer);
        // When the last element of the left half is not above the first of the right half, the
        // halves are already in order and are copied as one block.
        if(comparer.compare(src[mid - 1], src[mid]) <= 0) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }
        int left = low;
        int right = mid;
        // Ties take from the left half, which keeps equal elements in their input order.
        for(int d = destLow; d < destHigh; d++)
            if(right >= high || left < mid && comparer.compare(src[left], src[right]) <= 0)
                dest[d] = src[left++];
            else
                dest[d] = src[right++];

    }

    public static Object[] copyOf(Object[] original, int n) {
        Object[] copy = new Object[n];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, n));
        return copy;
    }

    public static char[] copyOfChars(char[] original, int n) {
        char[] copy = new char[n];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, n));
        return copy;
    }

    public static String arrayToString(Object[] a) {
        if(a == null)
            return "null";
        // last is -1 only for an empty array; null elements print as null through String.valueOf.
        int last = a.length - 1;
        if(last == -1)
            return "[]";
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        int i = 0;
        do {
            sb.append(String.valueOf(a[i]));
            if(i == last)
                return sb.append(']').toString();
            sb.append(", ");
            i++;
        } while(true);
    }

    char data[];
    char extra[];
    int flags;
    int index;
}
