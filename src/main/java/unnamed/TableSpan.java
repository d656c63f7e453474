package unnamed;

/**
 * Marks the range of rendered text that holds one table's rows.
 */
public class TableSpan {
}
