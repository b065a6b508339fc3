/*
 * Orders two objects for ArrayUtil.sort; a positive result places first after second.
 */
package unnamed;

public interface Comparer {

    int compare(Object first, Object second);
}
