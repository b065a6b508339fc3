/*
 * Passes its constructor argument to ArrayBase and adds no behavior.
 */
package unnamed;

public final class FixedList extends ArrayBase
{
    FixedList(final int n) {
        super(n);
    }
}
