/*
 * Creates a BaseEntry from the given string with the fixed argument 1.
 */
package unnamed;

public class LabeledEntry extends BaseEntry {
    public LabeledEntry(String str) {
        super(str, 1);
    }
}
