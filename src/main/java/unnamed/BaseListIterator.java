package unnamed;

/**
 * A Cursor over a list, started at an index by ItemList.cursorAt.
 */
public interface BaseListIterator extends Cursor {
}
