/**
 * Template of a Pascal record: the compiler renames the class after the record and adds a field
 * for each of its fields.
 */
public class record {
}
